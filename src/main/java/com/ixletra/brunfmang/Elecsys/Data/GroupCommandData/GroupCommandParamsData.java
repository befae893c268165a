/*
 * Describes one command parameter: its control type, current value, and the JSON arrays of
 * options, child parameters and validations. It also keeps a separate text value set through
 * setText.
 */
package com.ixletra.brunfmang.Elecsys.Data.GroupCommandData;

import org.json.JSONArray;

public class GroupCommandParamsData {
    public String paramSysId;
    public String paramLabel;
    public String paramControlType;
    public String paramValue;
    public String parameterType;
    public JSONArray options;
    public JSONArray childParams;
    public Boolean addedChild;
    public JSONArray validations;
    /**
     * Not set by the constructor, so it stays null until assigned directly.
     */
    public Boolean isVisible;
    public Boolean isRequired;

    /**
     * Kept apart from paramValue and only set through setText, so it is null until then.
     */
    private String text;

    public GroupCommandParamsData(String paramSysId, String paramLabel, String paramControlType, String paramValue, String parameterType, JSONArray options, JSONArray childParams, boolean addedChild, JSONArray validations, boolean isRequired) {
        this.paramSysId = paramSysId;
        this.paramLabel = paramLabel;
        this.paramControlType = paramControlType;
        this.paramValue = paramValue;
        this.parameterType = parameterType;
        this.options = options;
        this.childParams = childParams;
        this.addedChild = addedChild;
        this.validations = validations;
        this.isRequired = isRequired;
    }

    public void setText(String text) {this.text = text;}

    public String getText() {
        return this.text;
    }
}
