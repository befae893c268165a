/*
 * Builds the rows of a slide-up menu list and handles taps on them, in one of three modes chosen
 * by typeCommands: "site" commands, "group" commands parsed from a JSON argument, or
 * "editSiteInfo" value pickers for country, group, timezone or carrier. onCreate restores the mode
 * strings from saved state and calls prepareSlideUpContent, which fills slideUpMenuArayList and
 * sets a CustomAdapter. onViewCreated then finds the menu and dim overlay in the host's view tree,
 * and hideSlideUpMenu later hides them. onListItemClick checks the network first, handles the
 * "Node Management" and "Cancel" rows by their text, and otherwise hands the row position to the
 * handler for the current mode.
 */
package com.ixletra.brunfmang.Elecsys.Helpers.SlideUpMenu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.ListFragment;

import com.ixletra.brunfmang.Elecsys.Activities.GroupActivities.MultiGroupControlActivity;
import com.ixletra.brunfmang.Elecsys.Activities.GroupActivities.SingleGroupControlActivity;
import com.ixletra.brunfmang.Elecsys.Activities.NoInternetConnection;
import com.ixletra.brunfmang.Elecsys.Activities.NodesActivities.NodeMapsActivity;
import com.ixletra.brunfmang.Elecsys.Activities.SiteActivities.CommunicationHistoryActivity;
import com.ixletra.brunfmang.Elecsys.Activities.SiteActivities.NotificationHistoryActivity;
import com.ixletra.brunfmang.Elecsys.Activities.SiteActivities.SecondaryCommandsActivity;
import com.ixletra.brunfmang.Elecsys.Activities.SiteActivities.SiteActivity;
import com.ixletra.brunfmang.Elecsys.Data.ApiData;
import com.ixletra.brunfmang.Elecsys.Features.Unit_Config.UnitConfigChannelList;
import com.ixletra.brunfmang.Elecsys.Fragments.SiteFragments.SiteInfoTab.EditSiteInfo.EditSiteInfoAdapter;
import com.ixletra.brunfmang.Elecsys.Fragments.SiteFragments.SiteInfoTab.Models.DisplaySiteInfoModel;
import com.ixletra.brunfmang.Elecsys.Fragments.SiteFragments.SiteInfoTab.Models.SiteInfoModel;
import com.ixletra.brunfmang.Elecsys.Helpers.SlideUpMenu.Adapter.CustomAdapter;
import com.ixletra.brunfmang.Elecsys.Helpers.SlideUpMenu.Data.SiteSlideUpRowData;
import com.ixletra.brunfmang.Elecsys.Helpers.SlideUpMenu.Data.SlideUpRowData;
import com.ixletra.brunfmang.watchdogpc.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SlideUpMenuListViewFragment extends ListFragment {

    /**
     * Looked up from the root view, not this fragment's own layout, because the menu and its dim
     * overlay live in the hosting screen.
     */
    private RelativeLayout slide_up_layout, dark_screen;
    private Context context;
    private boolean hasNodes;
    /**
     * Rebuilt on each group-mode tap in onItemClickGroupType and started by the host activity.
     */
    private Intent groupControlActivity = null;
    /**
     * One of "site", "group" or "editSiteInfo"; it picks both the row content and the tap
     * handling, and is kept across recreation through the saved state.
     */
    private String typeCommands;
    private ArrayAdapter<SlideUpRowData> itemsAdapter;
    /**
     * Rows actually shown; the list position of a tap indexes this list, and the handlers rely on
     * it matching their source lists.
     */
    private ArrayList<SlideUpRowData> slideUpMenuArayList = new ArrayList<>();
    /**
     * Source rows for site mode, copied in the same order, so position i here and in the shown
     * list refer to the same command.
     */
    private ArrayList<SiteSlideUpRowData> siteSlideUpArrayList = new ArrayList<>();
    private ArrayList<SiteInfoModel.Group> groups = new ArrayList<>();
    private ArrayList<SiteInfoModel.Country> countries = new ArrayList<>();
    private ArrayList<SiteInfoModel.Carrier> carriers = new ArrayList<>();
    private ArrayList<SiteInfoModel.TimeZone> timeZone = new ArrayList<>();
    /**
     * Parsed group commands, kept so a group tap can look up its SystemId by name.
     */
    private JSONArray array;
    private ApiData apiData;
    /**
     * When set, "Unit Configuration" is launched through this activity so that the activity
     * receives the result.
     */
    private SiteActivity sa = null;
    /**
     * Which of the four edit-site-info lists ("country", "carrier", "timezone", "group") feeds the
     * rows and the selected value.
     */
    private String editSiteInfoType;
    private EditSiteInfoAdapter editSiteInfoAdapter;
    /**
     * Passed back unchanged, with parentIndex, to EditSiteInfoAdapter.updateField when a value is
     * picked.
     */
    private DisplaySiteInfoModel parentRow;
    private Integer parentIndex;

    public SlideUpMenuListViewFragment() {
    }

    /**
     * Sets only context and mode; the source lists stay empty and the group content comes from the
     * fragment arguments.
     */
    public SlideUpMenuListViewFragment(Context context, String type) {
        this.context = context;
        this.typeCommands = type;
    }

    /**
     * Site-mode constructor: the given rows become the menu, and sa is used for the unit
     * configuration result.
     */
    public SlideUpMenuListViewFragment(Context context,
                                       String type,
                                       ArrayList<SiteSlideUpRowData> siteSlideUpArrayList,
                                       SiteActivity sa) {

        this.context = context;
        this.typeCommands = type;
        this.siteSlideUpArrayList = siteSlideUpArrayList;
        this.sa = sa;
    }

    /**
     * Edit-site-info constructor; fieldName becomes editSiteInfoType, and the four lists are the
     * sources read by both row building and getValueSelected.
     */
    public SlideUpMenuListViewFragment(Context context,
                                       String type,
                                       ArrayList<SiteInfoModel.Group> groups,
                                       ArrayList<SiteInfoModel.Country> countries,
                                       ArrayList<SiteInfoModel.Carrier> carriers,
                                       ArrayList<SiteInfoModel.TimeZone> timeZone,
                                       String fieldName,
                                       EditSiteInfoAdapter editSiteInfoAdapter,
                                       DisplaySiteInfoModel parentRow,
                                       Integer parentIndex) {
        this.context = context;
        this.typeCommands = type;
        this.countries = countries;
        this.carriers = carriers;
        this.timeZone = timeZone;
        this.groups = groups;
        this.editSiteInfoType = fieldName;
        this.editSiteInfoAdapter = editSiteInfoAdapter;
        this.parentRow = parentRow;
        this.parentIndex = parentIndex;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment the system recreates comes through the empty constructor: its types come back
        // from the saved state and its context from the host.
        if (savedInstanceState != null) {
            typeCommands = savedInstanceState.getString("typeCommands");
            editSiteInfoType = savedInstanceState.getString("editSiteInfoType");
        }
        // Replaces any constructor context with the host's context, which is available because
        // onCreate runs after attachment.
        context = getContext();
        // Used later for the network check on every tap and for the access token sent with site
        // commands.
        apiData = new ApiData();
        // Rows are built before the view exists; ListFragment keeps the adapter and attaches it
        // once the list view is created.
        prepareSlideUpContent();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the two mode strings are saved; the lists and adapter references passed to the
        // constructors are not part of the saved state.
        outState.putString("typeCommands", typeCommands);
        outState.putString("editSiteInfoType", editSiteInfoType);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //initialization
        slide_up_layout = view.getRootView().findViewById(R.id.slide_up_layout);
        dark_screen = view.getRootView().findViewById(R.id.dark_screen);

        //setting divider line to null for listview
        ListView lv = getListView();
        lv.setDivider(null);
        lv.setVerticalScrollBarEnabled(false);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    /**
     * Fills the slide up menu depending on where it was triggered from
     */
    private void prepareSlideUpContent() {

        // A null typeCommands makes this String switch throw a NullPointerException; any value
        // other than the three cases leaves the list with no adapter.
        switch (typeCommands) {
            case "site":
                //Set slide up menu layout and content when slide up menu is triggered from site
                prepareSlideUpContentFromSite();
                break;
            case "group":
                //Set slide up menu layout and content when slide up menu is triggered from group view
                prepareSlideUpContentFromGroup(getArguments().getString("groupCommandJson"));
                break;
            case "editSiteInfo":
                prepareEditSiteInfoSlideInMenu(editSiteInfoType);
                break;
        }
    }

    /**
     * This method creates the country, carrier, timezone and group slide in menus
     */
    private void prepareEditSiteInfoSlideInMenu(String type) {
        // Clearing first keeps a rebuild from appending a second copy of every row.
        slideUpMenuArayList.clear();
        String name;

        switch(type) {
            case "country":
                for (int i = 0; i < countries.size(); i++) {
                    // Shows only the text before the "##!#!##" separator, so "Canada##!#!##CA"
                    // displays "Canada"; without a separator the whole value is shown, while
                    // getValueSelected still returns the full string.
                    name = countries.get(i).country.split("##!#!##")[0];
                    slideUpMenuArayList.add(new SlideUpRowData(name, "window_knob"));
                }
                break;

            case "group":
                for (int i = 0; i < groups.size(); i++) {
                    name = groups.get(i).groupName.split("##!#!##")[0];
                    slideUpMenuArayList.add(new SlideUpRowData(name, "window_knob"));
                }
                break;

            case "timezone":
                for (int i = 0; i < timeZone.size(); i++) {
                    SiteInfoModel.TimeZone t = timeZone.get(i);
                    // Timezone and carrier rows show their whole field, with no separator split.
                    slideUpMenuArayList.add(new SlideUpRowData(t.description, "window_knob"));
                }
                break;

            case "carrier":
                for (int i = 0; i < carriers.size(); i++) {
                    SiteInfoModel.Carrier c = carriers.get(i);
                    slideUpMenuArayList.add(new SlideUpRowData(c.value, "window_knob"));
                }
                break;
        }



        //sets data adapter to display the slide up menu content
        itemsAdapter = new CustomAdapter(context, slideUpMenuArayList);
        setListAdapter(itemsAdapter);
    }


    /**
     * Prepare slide up menu list view with commands when triggered from site live view
     */
    private void prepareSlideUpContentFromSite() {
        // Copying in order keeps position i aligned with siteSlideUpArrayList index i, which
        // onItemClickSiteType depends on.
        for (int i = 0; i < siteSlideUpArrayList.size(); i++) {
            SiteSlideUpRowData srd = siteSlideUpArrayList.get(i);
            slideUpMenuArayList.add(new SlideUpRowData(srd.commandText, srd.imageName));
        }

        // "Cancel" goes last, so it never shifts the positions of the command rows.
        slideUpMenuArayList.add(new SlideUpRowData("Cancel", "ic_close_grey600"));


        //sets data adapter to display the slide up menu content
        itemsAdapter = new CustomAdapter(context, slideUpMenuArayList);
        setListAdapter(itemsAdapter);
    }

    /**
     * Prepare slide up menu list view with commands when triggered from group view
     */
    private void prepareSlideUpContentFromGroup(String groupJsonArray) {
        try {
            array = new JSONArray(groupJsonArray);

            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject jsonObject = array.getJSONObject(i);

                    // Only primary and secondary actions become rows, so a row's position can
                    // differ from its index in the JSON array.
                    if (jsonObject.getString("CommandType").equals("SecondaryAction")
                            || jsonObject.getString("CommandType").equals("PrimaryAction")) {

                        String imageName = "";

                        // Multi-group control takes the icon from "CtrlImage", any other control
                        // type from "Icon"; reading a missing key throws and that command is
                        // skipped.
                        if (getArguments().getString("ControlType").equals("MultiGroupControl")) {
                            imageName = jsonObject.getString("CtrlImage")+"_group";
                            // The case-sensitive replace changes every "on" substring and runs
                            // before lowercasing, so "lamp_on" becomes "lamp_off_group".
                            imageName = imageName.replace("on","off");
                        } else {
                            imageName = jsonObject.getString("Icon")+"_group";
                            imageName = imageName.replace("on","off");
                        }

                        imageName = imageName.toLowerCase();
                        slideUpMenuArayList.add(new SlideUpRowData(jsonObject.getString("Name"), imageName));

                    }
                } catch (JSONException e) {
                    // A command missing a field gets no row; the rest are still shown.
                    e.printStackTrace();
                }
            }

            // Reached only when the whole string parses as an array; if the outer parse fails, the
            // adapter is still set but with no rows at all.
            slideUpMenuArayList.add(new SlideUpRowData("Cancel", "ic_close_grey600"));


        } catch (JSONException e) {
            e.printStackTrace();
        }

        //sets data adapter to display the slide up menu content
        itemsAdapter = new CustomAdapter(context, slideUpMenuArayList);
        setListAdapter(itemsAdapter);
    }


    /**
     * Implementation of listitem click event
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // With no network, every tap, including "Cancel", opens the no-connection screen instead.
        if (apiData.isNetworkAvailable(context)) {
            // Matched by displayed text before the mode check, so this row opens the node map in
            // every mode.
            if (itemsAdapter.getItem(position).commandText.equals("Node Management")) {
                Intent i = new Intent(context, NodeMapsActivity.class);
                i.putExtra("Server", getArguments().getBoolean("Server"));

                // Any mode other than "site" is treated as a group here and reads "GroupId" from
                // the arguments.
                if (typeCommands.equals("site")) {
                    i.putExtra("ISGROUP", false);
                    i.putExtra("SITEID", getArguments().getString("SiteId"));
                } else {
                    i.putExtra("ISGROUP", true);
                    i.putExtra("GROUPID", getArguments().getString("GroupId"));
                }
                startActivity(i);
            }
            else if (itemsAdapter.getItem(position).commandText.equals("Cancel")) {
                hideSlideUpMenu();
            }
            else if (typeCommands.equals("site")) {
                onItemClickSiteType(position);
                hideSlideUpMenu();
            } else if (typeCommands.equals("group")) {
                onItemClickGroupType(position);
                hideSlideUpMenu();
            } else {
                if (editSiteInfoAdapter != null) {
                    editSiteInfoAdapter.dismissPopupViews(v);
                    editSiteInfoAdapter.updateField(parentIndex, parentRow, getValueSelected(position));
                }
            }
        } else {
            Intent returnIntent = new Intent(context, NoInternetConnection.class);
            // NEW_TASK lets a non-activity context start it, and CLEAR_TASK drops the existing
            // back stack so the app restarts from the no-connection screen.
            returnIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(returnIntent);
        }
    }

    /**
     * gets the string response for each selected list view item being selected.
     */
    private String getValueSelected(int position) {
        // Stays empty when editSiteInfoType matches none of the four lists.
        String result = "";

        switch(editSiteInfoType) {
            case "country":
                result = countries.get(position).country;
                break;
            case "carrier":
                result = carriers.get(position).value;
                break;
            case "timezone":
                result = timeZone.get(position).description;
                break;
            case "group":
                result = groups.get(position).groupName;
                break;
        }

        return result;
    }

    /**
     * supports when itemclicked from site view.
     */
    private void onItemClickSiteType(int position) {

        // Safe to index directly because site rows were copied in order and the trailing "Cancel"
        // row is handled before this is reached.
        SiteSlideUpRowData srd = siteSlideUpArrayList.get(position);
        Intent sCommand = null;

        switch (srd.commandText) {
            case "Communication History":
                sCommand = new Intent(context, CommunicationHistoryActivity.class);
                break;
            case "Notification History":
                sCommand = new Intent(context, NotificationHistoryActivity.class);
                break;
            case "Node Management":
                sCommand = new Intent(context, NodeMapsActivity.class);
                break;
            case "Unit Configuration":
                sCommand = new Intent(context, UnitConfigChannelList.class);
                break;
            // Any other command text is treated as a secondary command and carries its system id
            // and name.
            default:
                sCommand = new Intent(context, SecondaryCommandsActivity.class);
                sCommand.putExtra("ITEMSYSID", srd.commSysId);
                sCommand.putExtra("COMMANDNAME", srd.commandText);
        }

        // These extras are added to every site intent, whichever screen was chosen above.
        sCommand.putExtra("ISPROD", true);
        sCommand.putExtra("SITENAME", getArguments().getString("SiteName"));
        sCommand.putExtra("SITEID", getArguments().getString("SiteId"));
        sCommand.putExtra("TOKEN", apiData.getAccessToken());

        // The case-insensitive match gets request code 2 through SiteActivity so that it receives
        // the result; without sa the screen starts without a result.
        if (srd.commandText.equalsIgnoreCase("Unit Configuration") &&
                sa != null) {
            sa.startActivityForResult(sCommand, 2);
        } else {
            startActivity(sCommand);
        }
    }

    /**
     * supports when itemclicked from group view.
     */
    private void onItemClickGroupType(int position) {

        // The control type picks the target screen and its id extra: GroupId for single control,
        // CompanyID for multi control.
        if (getArguments().getString("ControlType").equals("SingleGroupControl")) {
            groupControlActivity = new Intent(context, SingleGroupControlActivity.class);
            groupControlActivity.putExtra("GroupId", getArguments().getString("GroupId"));
        } else if (getArguments().getString("ControlType").equals("MultiGroupControl")) {

            groupControlActivity = new Intent(context, MultiGroupControlActivity.class);
            groupControlActivity.putExtra("CompanyID", getArguments().getString("CompanyID"));
            try {
                // The rows are filtered by CommandType, so the command is looked up by its name.
                for (int i = 0; i < array.length(); i++) {
                    if (array.getJSONObject(i).optString("Name").equals(itemsAdapter.getItem(position).commandText)) {
                        groupControlActivity.putExtra("CommandId", String.valueOf(array.getJSONObject(i).getString("SystemId")));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        groupControlActivity.putExtra("Server", getArguments().getBoolean("Server"));
        groupControlActivity.putExtra("GroupName", getArguments().getString("GroupName"));
        groupControlActivity.putExtra("CommandName", itemsAdapter.getItem(position).commandText);
        groupControlActivity.putExtra("EditSchedule",false);
        // Started from the host activity with request code 101, so the result goes to the
        // activity, not this fragment.
        getActivity().startActivityForResult(groupControlActivity, 101);

    }

    /**
     * hides the slide up menu when unit or group activities are being selected. closes the slide up menu
     */
    private void hideSlideUpMenu() {
        // The dim overlay is hidden at once without animation, while the menu plays the slide-down
        // animation as it is set to GONE.
        Animation bottomDown = AnimationUtils.loadAnimation(context, R.anim.bottom_down);
        slide_up_layout.startAnimation(bottomDown);
        slide_up_layout.setVisibility(View.GONE);
        dark_screen.setVisibility(View.GONE);
    }

}
