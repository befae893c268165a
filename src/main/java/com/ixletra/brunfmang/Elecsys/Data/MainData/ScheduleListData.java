package com.ixletra.brunfmang.Elecsys.Data.MainData;

import org.json.JSONArray;

/**
 * The data structure for the schedule list.
 */

public class ScheduleListData {
    //The contents of the Schedule List.
    public String schedule_title;
    /**
     * The dates are kept as plain strings exactly as passed; nothing here parses them.
     */
    public String start_date;
    public String end_date;
    public String commandName;
    public String CmdInstanceId;
    public String CtrlImage;
    public String companyId;
    /**
     * Both arrays are stored as the references passed in, so later changes to those JSONArray
     * objects show through here.
     */
    public JSONArray listSites;
    public JSONArray commandParameters;
    public String CommandSysId;

    /**
     * The constructor for the schedule list data class.
     *
     * @param schedule_title    The title of the scheduled command.
     * @param start_date        The start date of the scheduled  command
     * @param end_date          The end date of the scheduled command.
     * @param commandName       The name of the command.
     * @param listSites         The list of sites.
     * @param commandParameters The set of command parameters.
     * @param cmdInstanceId     The scheduled command instance ID.
     * @param ctrlImage         The control image.
     * @param companyId         The company ID.
     * @param commandSysId      The command system ID.
     */
    public ScheduleListData(String schedule_title, String start_date, String end_date, String commandName, JSONArray listSites,
                            JSONArray commandParameters, String cmdInstanceId, String ctrlImage, String companyId, String commandSysId) {
        // Every field is public and non-final, so callers can overwrite any of them after
        // construction.
        this.schedule_title = schedule_title;
        this.start_date = start_date;
        this.end_date = end_date;
        this.commandName = commandName;
        this.listSites = listSites;
        this.commandParameters = commandParameters;
        this.CmdInstanceId = cmdInstanceId;
        this.CtrlImage = ctrlImage;
        this.companyId = companyId;
        this.CommandSysId = commandSysId;
    }
}
