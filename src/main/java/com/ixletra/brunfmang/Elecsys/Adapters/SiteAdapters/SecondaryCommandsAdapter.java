/*
 * Shows a command's parameter rows in a RecyclerView, gives each row one control chosen by its
 * controlType, and turns the user's edits into a JSON POST for one site. Each edit builds a fresh
 * SecondaryCommandsListData copy and puts it in place of the row's entry in the shared list. The
 * preview, the validation export and the request all read that list back. The number/text overlay,
 * the analytics tracker and the date/time seeds are shared by every row, and each bind also
 * overwrites the token, command id, site id and action URL fields that the request uses. Sending
 * goes through a preview dialog unless a command button passes the activity's validation; a
 * background task then posts the body and reports success only for a 202 status.
 */
package com.ixletra.brunfmang.Elecsys.Adapters.SiteAdapters;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.InputFilter;
import android.text.InputType;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ixletra.brunfmang.Elecsys.Activities.GlobalVariables;
import com.ixletra.brunfmang.Elecsys.Activities.SiteActivities.SecondaryCommandsActivity;
import com.ixletra.brunfmang.Elecsys.Data.ApiData;
import com.ixletra.brunfmang.Elecsys.Data.GroupCommandData.TwoStringsArray;
import com.ixletra.brunfmang.Elecsys.Data.SiteData.SecondaryCommandsListData;
import com.ixletra.brunfmang.watchdogpc.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.textfield.TextInputLayout;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits the caller's list in place. Listeners capture a row position and later call set with it,
 * so that position must still be in range when the listener fires.
 */
public class SecondaryCommandsAdapter extends RecyclerView.Adapter<SecondaryCommandsAdapter.ViewHolder> {
    /**
     * The caller's list. Each edit replaces one entry through set(position, ...), and validation,
     * preview and sending read the whole list.
     */
    private final List<SecondaryCommandsListData> secondaryCommandsList;
    /**
     * Passed through to ApiData when building the request and its headers.
     */
    private final Boolean isProduction;
    /**
     * Used only in user-facing text and in the analytics action name.
     */
    private final String commandName;
    /**
     * Sent as IsScheduled in the request body.
     */
    private final Boolean isScheduleSelected;
    private final List<SecondaryCommandsListData> newValues = new ArrayList<>();
    private ApiData apiData;
    private ProgressDialog progressDialog;
    private Context context;
    /**
     * token, commSysId and siteId are overwritten on every bind from the bound row. New entries
     * copy token and siteId from here, and the request sends commSysId and siteId from here, so
     * all of them carry the values of whichever row was bound last.
     */
    private String token;
    private String commSysId;
    private String siteId;
    /**
     * Seeded from the clock when a view holder is created, then overwritten by each picker choice.
     * All rows share these fields, so a picker opens on the last date or time picked in any row,
     * and creating another view holder resets them to now.
     */
    private int startYear;
    private int startMonth;
    private int startDay;
    /**
     * Written by the background send and read in onPostExecute. A failed request leaves the
     * earlier value, which is null until some request has returned.
     */
    private HttpResponse response;
    private int startHour;
    private int startMinute;
    private InputMethodManager imm;
    /**
     * screen, insertNumberSection, textViewArea and doneBtn are looked up from the root view, not
     * from the row. One input overlay therefore serves every int and string row, and the row
     * tapped last owns its listeners.
     */
    private RelativeLayout screen;
    private RelativeLayout insertNumberSection;
    private EditText textViewArea;

    private ImageButton doneBtn;

    /**
     * Like the ids above, this is overwritten on each bind. It is both the request target and the
     * ActionUrl written for every row in getDataFromArray.
     */
    private String actionUrl;

    /**
     * Holds the system ids that have a validation error. Each id is paired with an entry in
     * twoStringsArray whose firstString is the id and whose secondString is the message. Both
     * lists are set by notifyErrorMessaging and emptied by getDataFromArray.
     */
    private List<String> errorValidationArray = new ArrayList<>();
    private List<TwoStringsArray> twoStringsArray = new ArrayList<>();

    /**
     * The hosting screen. The command-button path reaches SecondaryCommandsActivity's validation
     * and menu only through an instanceof check on this context, and skips them for any other
     * context.
     */
    private final Context masterContext;
    /**
     * True only from a command button passing validation until that send finishes. While it is
     * true, the preview dialog is skipped.
     */
    private Boolean isDirectSend;

    //Google Analytics
    public static GoogleAnalytics analytics;
    /**
     * Static, so all adapter instances share it, and each onCreateViewHolder call replaces it with
     * a new tracker.
     */
    public static Tracker tracker;

    /**
     * Only stores its arguments. Views, dialogs and analytics are set up later in
     * onCreateViewHolder, which needs a parent view to reach them.
     */
    public SecondaryCommandsAdapter(List<SecondaryCommandsListData> secondaryCommandsList, Boolean isProduction, String commandName, Boolean isScheduleSelected, Context masterContext) {
        this.secondaryCommandsList = secondaryCommandsList;
        this.isProduction = isProduction;
        this.commandName = commandName;
        this.isScheduleSelected = isScheduleSelected;
        this.masterContext = masterContext;
        this.isDirectSend = false;

    }

    /**
     * Inflates one row and, on every call, rebuilds the adapter-wide state tied to that row's
     * context: the keyboard service, the progress dialog, ApiData, the tracker, the shared overlay
     * views and the picker seeds. The last call's values win, so every row uses the same dialog
     * and overlay.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.site_secondary_commands_row, parent, false);
        context = rowView.getContext();
        imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Start progress dialog
        progressDialog = new ProgressDialog(context, R.style.AppTheme_Dark_Dialog);

        //Start api connection class
        apiData = new ApiData();

        analytics = GoogleAnalytics.getInstance(context);
        // Hits are queued locally and dispatched every 1800 seconds instead of at once.
        analytics.setLocalDispatchPeriod(1800);
        tracker = analytics.newTracker("UA-XXXXXXXX-X");

        // Searched from the root view because these overlay views belong to the screen layout, not
        // to the row. findViewById returns null if that layout has no such id.
        screen = (RelativeLayout) parent.getRootView().findViewById(androidx.appcompat.R.id.screen);
        insertNumberSection = (RelativeLayout) parent.getRootView().findViewById(R.id.insert_number_section);
        textViewArea = (EditText) parent.getRootView().findViewById(R.id.text_view_area);
        doneBtn = (ImageButton) parent.getRootView().findViewById(R.id.doneBtn);

        // android.text.format.Time gives the current local date and time. Its month field is
        // zero-based, which updateDate corrects for.
        Time now = new Time();
        now.setToNow();

        startYear = now.year;
        startMonth = now.month;
        startDay = now.monthDay;
        startHour = now.hour;
        startMinute = now.minute;

        return new ViewHolder(rowView);
    }

    /**
     * Snapshots the row and copies its shared ids into the adapter fields. It then hides the
     * sections and shows and wires only the control named by controlType. Unknown control types,
     * and rows whose length is zero or less, get no control wired.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final SecondaryCommandsListData row = secondaryCommandsList.get(position);

        // A row shows an error only when its system id is in errorValidationArray. The loop then
        // takes the message from twoStringsArray; if several pairs share the id, the last one
        // wins.
        if (errorValidationArray.contains(row.systemId)) {
            for (int i = 0; i < twoStringsArray.size(); i++) {
                if (twoStringsArray.get(i).firstString.equals(row.systemId)) {
                    holder.error_message_text_view.setText(twoStringsArray.get(i).secondString);
                    holder.error_message_filed.setVisibility(View.VISIBLE);
                }
            }
        } else {
            holder.error_message_filed.setVisibility(View.GONE);
        }

        //Save initial data to assign to new ArrayList
        SecondaryCommandsListData initialData = new SecondaryCommandsListData(row.systemId, row.label, row.controlType, row.viewOrder, row.value, row.options, row.minValidationValue,
                row.maxValidationValue, row.length, row.actionUrl, row.parameterType, row.optionDescription, row.validations, row.isRequired);
        newValues.add(initialData);

        // These are overwritten by every bind, so they hold the last bound row's values. The
        // update paths below copy token and siteId from here onto each new entry.
        token = row.getToken();
        commSysId = row.getCommSystemId();
        siteId = row.getSiteId();
        actionUrl = row.actionUrl;

        holder.title_section.setVisibility(View.GONE);
        holder.single_text_input_layout.setVisibility(View.GONE);
        holder.drop_down_layout.setVisibility(View.GONE);

        //Rows without a length get no control set up
        if (row.length <= 0) {
            return;
        }

        // Each case shows its own section and hides the others, because a recycled holder may
        // still show the previous row's control.
        switch (row.controlType) {
            case "dropdownlist":
                holder.title_section.setVisibility(View.GONE);
                holder.single_text_input_layout.setVisibility(View.GONE);
                holder.drop_down_layout.setVisibility(View.VISIBLE);
                holder.on_off_switch.setVisibility(View.GONE);
                holder.timezone_filed.setVisibility(View.GONE);
                holder.interrupt_layout.setVisibility(View.GONE);
                //Create arrayList to hold spinner data
                setupDropDownMenu(new ArrayList<String>(), new ArrayList<String>(), holder, row);

                holder.drop_down_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int selectedPosition, long id) {
                        // Only the displayed description is checked. Any description containing
                        // "on" in any case stores "1" and anything else stores "0": "Turn On"
                        // gives "1" and "Off" gives "0". The OptionValue read in setupDropDownMenu
                        // is not what gets stored.
                        String optionValue = holder.drop_down_spinner.getSelectedItem().toString();

                        //Check to see if on is selected then it will be 1 and if off is selected it will return 0
                        if (optionValue.toLowerCase().contains("on")) {
                            optionValue = "1";
                        } else {
                            optionValue = "0";
                        }

                        // The selected description text is kept as optionDescription because
                        // previewConfirmationMessage shows it for drop-down rows instead of the
                        // value.
                        SecondaryCommandsListData data = new SecondaryCommandsListData(row.systemId, row.label, row.controlType,
                                row.viewOrder, optionValue, row.options, row.minValidationValue, row.maxValidationValue, row.length, row.actionUrl,
                                row.parameterType, holder.drop_down_spinner.getSelectedItem().toString(), row.validations, row.isRequired);

                        data.setCommSystemId(row.getCommSystemId());
                        data.setToken(token);
                        data.setRowId(row.getRowId());
                        data.setSiteId(siteId);

                        //Update the value in the array
                        secondaryCommandsList.set(position, data);

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                break;
            // Numeric rows are edited through the shared overlay, not in the row itself. The row
            // field is made non-focusable so a tap fires the click listener instead of opening a
            // keyboard on that field.
            case "int":
                holder.title_section.setVisibility(View.GONE);
                holder.single_text_input_layout.setVisibility(View.VISIBLE);
                holder.drop_down_layout.setVisibility(View.GONE);
                holder.on_off_switch.setVisibility(View.GONE);
                holder.timezone_filed.setVisibility(View.GONE);
                holder.interrupt_layout.setVisibility(View.GONE);
                holder.single_filed.setHint(row.label);
                holder.single_edit_text.setText(row.value);
                holder.single_edit_text.setFocusable(false);

                holder.single_edit_text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        screen.setVisibility(View.VISIBLE);

                        insertNumberSection.setVisibility(View.VISIBLE);
                        textViewArea.setSingleLine();
                        // Accepts signed decimals, so text such as "-2.5" can be typed here. No
                        // check against minValidationValue or maxValidationValue happens in this
                        // adapter.
                        textViewArea.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);

                        textViewArea.requestFocus();
                        // The overlay is filled with the row's current text and fully selected, so
                        // typing replaces it. The editor and done-button listeners are reattached
                        // on every tap so that they write to this row's position.
                        textViewArea.setText(holder.single_edit_text.getText());
                        textViewArea.selectAll();
                        imm.showSoftInput(textViewArea, InputMethodManager.SHOW_IMPLICIT);

                        //Override numeric done to send data when done is pressed on keyboard
                        textViewArea.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                                if (actionId == EditorInfo.IME_ACTION_DONE) {
                                    hideSoftKeyBoard(v);
                                    screen.setVisibility(View.GONE);
                                    insertNumberSection.setVisibility(View.GONE);

                                    // The typed text becomes the new value and optionDescription
                                    // is blanked. notifyItemChanged rebinds the row, so its field
                                    // then shows the new text through setText(row.value).
                                    SecondaryCommandsListData data = new SecondaryCommandsListData(row.systemId, row.label, row.controlType,
                                            row.viewOrder, textViewArea.getText().toString().toString(), row.options, row.minValidationValue, row.maxValidationValue, row.length, row.actionUrl,
                                            row.parameterType, "", row.validations, row.isRequired);

                                    data.setCommSystemId(row.getCommSystemId());
                                    data.setToken(token);
                                    data.setRowId(row.getRowId());
                                    data.setSiteId(siteId);

                                    //Update the value in the array
                                    secondaryCommandsList.set(position, data);
                                    notifyItemChanged(position);

                                    return true;
                                }
                                return false;
                            }
                        });

                        //Override done button to send data when it is pressed
                        doneBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                hideSoftKeyBoard(v);
                                screen.setVisibility(View.GONE);
                                insertNumberSection.setVisibility(View.GONE);

                                SecondaryCommandsListData data = new SecondaryCommandsListData(row.systemId, row.label, row.controlType,
                                        row.viewOrder, textViewArea.getText().toString().toString(), row.options, row.minValidationValue, row.maxValidationValue, row.length, row.actionUrl,
                                        row.parameterType, "", row.validations, row.isRequired);

                                data.setCommSystemId(row.getCommSystemId());
                                data.setToken(token);
                                data.setRowId(row.getRowId());
                                data.setSiteId(siteId);

                                //Update the value in the array
                                secondaryCommandsList.set(position, data);
                                notifyItemChanged(position);

                            }
                        });
                    }
                });

                // Any touch on the dimmed backdrop closes the overlay and keyboard without saving,
                // and returning false lets the touch go on. Since screen is made clickable just
                // above, the branch that returns true runs only if something else clears that
                // flag.
                screen.setClickable(true);
                screen.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        if (screen.isClickable()) {
                            screen.setVisibility(View.GONE);
                            insertNumberSection.setVisibility(View.GONE);

                            hideSoftKeyBoard(view);
                            return false;
                        }
                        return true;
                    }
                });

                break;
            // Same overlay flow as the int case but with a text keyboard. The save itself goes
            // through updateStringValue.
            case "string":
                holder.title_section.setVisibility(View.GONE);
                holder.single_text_input_layout.setVisibility(View.VISIBLE);
                holder.drop_down_layout.setVisibility(View.GONE);
                holder.timezone_filed.setVisibility(View.GONE);
                holder.interrupt_layout.setVisibility(View.GONE);
                holder.single_filed.setHint(row.label);
                holder.single_edit_text.setText(row.value);
                holder.on_off_switch.setVisibility(View.GONE);
                holder.single_edit_text.setFocusable(false);
                holder.single_edit_text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        screen.setVisibility(View.VISIBLE);
                        insertNumberSection.setVisibility(View.VISIBLE);
                        // Caps input at 45 characters. The filter stays on the shared overlay
                        // field afterwards, and the int path sets no filters, so a later numeric
                        // edit keeps the same cap.
                        textViewArea.setFilters(new InputFilter[]{new InputFilter.LengthFilter(45)});
                        textViewArea.setSingleLine();
                        textViewArea.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE
                                | InputType.TYPE_CLASS_TEXT);
                        textViewArea.setText(holder.single_edit_text.getText());
                        textViewArea.selectAll();
                        textViewArea.requestFocus();
                        imm.showSoftInput(textViewArea, InputMethodManager.SHOW_IMPLICIT);

                        //Override done to send data when done is pressed on keyboard
                        textViewArea.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                                if (actionId == EditorInfo.IME_ACTION_DONE) {
                                    updateStringValue(v, textViewArea, row, position);
                                    return true;
                                }
                                return false;
                            }
                        });

                        //Override done button to send data when it is pressed
                        doneBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                updateStringValue(v, textViewArea, row, position);
                            }
                        });

                    }
                });

                screen.setClickable(true);
                screen.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        if (screen.isClickable()) {
                            screen.setVisibility(View.GONE);
                            insertNumberSection.setVisibility(View.GONE);

                            hideSoftKeyBoard(view);
                            return false;
                        }
                        return true;
                    }
                });

                break;
            // A heading row with no input. Touching it hides the keyboard, and returning false
            // leaves the touch to the view's normal handling.
            case "label":
                holder.title_section.setVisibility(View.VISIBLE);
                holder.single_text_input_layout.setVisibility(View.GONE);
                holder.drop_down_layout.setVisibility(View.GONE);
                holder.on_off_switch.setVisibility(View.GONE);
                holder.timezone_filed.setVisibility(View.GONE);
                holder.interrupt_layout.setVisibility(View.GONE);
                holder.title_text.setText(row.label);
                holder.title_section.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        hideSoftKeyBoard(view);
                        view.setFocusable(false);
                        view.setFocusableInTouchMode(false);
                        view.setClickable(true);
                        return false;
                    }
                });
                break;
            case "date":
                holder.title_section.setVisibility(View.GONE);
                holder.single_text_input_layout.setVisibility(View.VISIBLE);
                holder.drop_down_layout.setVisibility(View.GONE);
                holder.on_off_switch.setVisibility(View.GONE);
                holder.timezone_filed.setVisibility(View.GONE);
                holder.interrupt_layout.setVisibility(View.GONE);
                holder.single_filed.setHint(row.label);
                holder.single_edit_text.setText(row.value);
                // Stores the trimmed shown value on the list entry itself. updateDate overwrites
                // this text before copying it into the new value.
                row.setText(holder.single_edit_text.getText().toString().trim());

                // On the first touch this hides the keyboard and makes the field non-focusable, so
                // the click that follows opens the date picker instead of text entry. Returning
                // false lets that click happen.
                holder.single_edit_text.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        hideSoftKeyBoard(view);
                        view.setFocusable(false);
                        view.setFocusableInTouchMode(false);
                        view.setClickable(true);
                        return false;
                    }
                });

                holder.single_edit_text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EditText editTextView = (EditText) view;
                        openDatePicker(editTextView, row, position);
                    }
                });

                break;
            // Like the date case, but with a time picker and a timezone note.
            case "time":
                holder.title_section.setVisibility(View.GONE);
                holder.single_text_input_layout.setVisibility(View.VISIBLE);
                holder.drop_down_layout.setVisibility(View.GONE);
                holder.on_off_switch.setVisibility(View.GONE);
                holder.timezone_filed.setVisibility(View.VISIBLE);
                holder.interrupt_layout.setVisibility(View.GONE);
                // The cast requires the application object to be GlobalVariables; otherwise
                // binding a time row throws ClassCastException.
                holder.timezone_text_view.setText("*All times are in " + ((GlobalVariables) context.getApplicationContext()).getUserTimeZone());
                holder.single_filed.setHint(row.label);
                holder.single_edit_text.setText(row.value);
                row.setText(holder.single_edit_text.getText().toString().trim());

                holder.single_edit_text.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        hideSoftKeyBoard(view);
                        view.setFocusable(false);
                        view.setFocusableInTouchMode(false);
                        view.setClickable(true);
                        return false;
                    }
                });

                holder.single_edit_text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openTimePicker(holder.single_edit_text, row, position);
                    }
                });
                break;
            case "toggleswitch":
                holder.title_section.setVisibility(View.GONE);
                holder.single_text_input_layout.setVisibility(View.GONE);
                holder.drop_down_layout.setVisibility(View.GONE);
                holder.timezone_filed.setVisibility(View.GONE);
                holder.interrupt_layout.setVisibility(View.GONE);

                holder.switch_command.setText(row.label);

                holder.on_off_switch.setVisibility(View.VISIBLE);
                holder.switch_command.setOnCheckedChangeListener(null);
                // The old listener was removed just above so that this programmatic setChecked
                // does not run a listener left over from the holder's previous row and write into
                // that row's position.
                setupSwitch(holder.switch_command, row.value);
                holder.switch_command.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        // Checked maps to "1" and unchecked to "0", the same encoding setupSwitch
                        // reads back.
                        String currentValue = String.valueOf(b ? 1 : 0);

                        SecondaryCommandsListData data = new SecondaryCommandsListData(row.systemId, row.label, row.controlType,
                                row.viewOrder, currentValue, row.options, row.minValidationValue, row.maxValidationValue, row.length, row.actionUrl,
                                row.parameterType, "", row.validations, row.isRequired);

                        data.setCommSystemId(row.getCommSystemId());
                        data.setToken(token);
                        data.setRowId(row.getRowId());
                        data.setSiteId(siteId);

                        //Update the value in the array
                        secondaryCommandsList.set(position, data);


                    }
                });

                break;
            // An action button instead of an input. It also asks the activity to turn off its send
            // menu item.
            case "commandButton":
                holder.title_section.setVisibility(View.GONE);
                holder.single_text_input_layout.setVisibility(View.GONE);
                holder.drop_down_layout.setVisibility(View.GONE);
                holder.timezone_filed.setVisibility(View.GONE);
                holder.interrupt_layout.setVisibility(View.VISIBLE);

                holder.interrupt_button.setText(row.label);
                holder.interrupt_button.setTextColor(Color.WHITE);
                if (masterContext instanceof SecondaryCommandsActivity) {
                    ((SecondaryCommandsActivity) masterContext).turnOffSendMenuItem();
                }

                // A label containing "start" in any case picks the first background colour; every
                // other label picks the second.
                if (row.label.toLowerCase().contains("start")) {
                    holder.interrupt_button.setBackgroundColor(Color.parseColor("#388E3C"));
                } else {
                    holder.interrupt_button.setBackgroundColor(Color.parseColor("#D32F2F"));
                }
                holder.interrupt_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        isDirectSend = false;
                        // Written straight onto the list entry, not onto a copy, so both the
                        // validation export and the request see "1" for this row.
                        row.value = "1";

                        if (masterContext instanceof SecondaryCommandsActivity) {
                            try {
                                // getDataFromArray first clears the previous errors, then
                                // runValidation fills the activity's isValidationPass and
                                // errorMessageTexts. If either throws, the check below still reads
                                // those lists as they stand.
                                JSONArray dataFromArray = getDataFromArray();
                                ((SecondaryCommandsActivity) masterContext).runValidation(dataFromArray);

                            } catch (JSONException | ParseException e) {
                                e.printStackTrace();
                            }

                            // An empty isValidationPass means no row failed, so the send goes out
                            // at once with isDirectSend set to skip the preview. Otherwise the
                            // failing rows are redrawn with their messages.
                            if (((SecondaryCommandsActivity) masterContext).isValidationPass.size() == 0) {
                                isDirectSend = true;
                                // setFormData reaches previewConfirmationMessage, which takes the
                                // direct branch because isDirectSend is now true.
                                setFormData();

                            } else {
                                //Display error messaging in specific row
                                notifyErrorMessaging(((SecondaryCommandsActivity) masterContext).isValidationPass, ((SecondaryCommandsActivity) masterContext).errorMessageTexts);
                                //Snackbar saying validation was not successful
                                ((SecondaryCommandsActivity) masterContext).showValidationErrorSnackBar();
                            }
                        }
                    }
                });
                break;
            default:
                return;
        }

    }

    /**
     * Only a value that parses to 1 turns the switch on; "0" or any other integer turns it off.
     * Text that is not an integer, including null, makes parseInt throw NumberFormatException.
     */
    private void setupSwitch(SwitchCompat switchCompat, String value) {
        boolean switch_on = (Integer.parseInt(value) == 1);
        switchCompat.setChecked(switch_on);

    }

    /**
     * Fills the description list and the parallel value list from row.options, so index i in one
     * matches index i in the other. A JSONException stops filling at the failing option and keeps
     * the options read so far.
     */
    private void setupDropDownMenu(ArrayList<String> letters, ArrayList<String> options_descriptions, ViewHolder holder, SecondaryCommandsListData row) {
        ArrayList<String> spinner_dropdown;
        spinner_dropdown = options_descriptions;

        // Populate array list of options
        try {
            for (int i = 0; i < row.options.length(); i++) {
                JSONObject options = row.options.getJSONObject(i);
                spinner_dropdown.add(options.getString("OptionDescription"));
                letters.add(options.getString("OptionValue"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //Create adapter to present the options in the drop down menu
        ArrayAdapter<String> spinner_adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, spinner_dropdown);
        // Uses the context saved by the most recent onCreateViewHolder call.
        holder.drop_down_spinner.setAdapter(spinner_adapter);

        //loop to find position where default value sits on options list
        for (int i = 0; i < letters.size(); i++) {
            // Selects the option whose OptionValue equals the row's value. If several match, the
            // last one wins; if none match, the spinner keeps its first item. For example, values
            // ["0","1"] with value "1" select index 1.
            if (letters.get(i).equals(row.value)) {
                holder.drop_down_spinner.setSelection(i);
            }
        }
    }

    /**
     * Read from the live list on every call, so the count follows any change to
     * secondaryCommandsList.
     */
    @Override
    public int getItemCount() {
        return secondaryCommandsList.size();
    }

    /**
     * Caches the row layout's views once, so binding can switch sections without repeated lookups.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        //Single Text Field Party
        public EditText single_edit_text;
        //Double Text Field Party
        public EditText first_edit_text;
        public EditText second_edit_text;
        public LinearLayout single_text_input_layout;
        public TextInputLayout single_filed;
        public TextInputLayout first_filed;
        public TextInputLayout second_filed;
        public LinearLayout double_text_input_layout;
        public LinearLayout drop_down_layout;
        public RelativeLayout row;
        //Drop Down Menu
        public Spinner drop_down_spinner;
        //Title Section
        public LinearLayout title_section;
        public TextView title_text;
        //Switch
        public SwitchCompat switch_command;
        public LinearLayout on_off_switch;
        //Error messaging
        public LinearLayout error_message_filed;
        public TextView error_message_text_view;

        //Time zone
        public LinearLayout timezone_filed;
        public TextView timezone_text_view;

        //Interrupt button
        public RelativeLayout interrupt_layout;
        public Button interrupt_button;

        /**
         * Every id is looked up whether or not this row type uses it. findViewById yields null for
         * any id missing from site_secondary_commands_row.
         */
        public ViewHolder(View rowView) {
            super(rowView);
            single_edit_text = (EditText) rowView.findViewById(R.id.single_edit_text);
            first_edit_text = (EditText) rowView.findViewById(R.id.first_edit_text);
            second_edit_text = (EditText) rowView.findViewById(R.id.second_edit_text);
            single_text_input_layout = (LinearLayout) rowView.findViewById(R.id.single_text_input_layout);
            single_filed = (TextInputLayout) rowView.findViewById(R.id.single_filed);
            first_filed = (TextInputLayout) rowView.findViewById(R.id.first_filed);
            second_filed = (TextInputLayout) rowView.findViewById(R.id.second_filed);
            double_text_input_layout = (LinearLayout) rowView.findViewById(R.id.double_text_input_layout);
            drop_down_layout = (LinearLayout) rowView.findViewById(R.id.drop_down_layout);
            row = (RelativeLayout) rowView.findViewById(R.id.row);
            drop_down_spinner = (Spinner) rowView.findViewById(R.id.drop_down_spinner);
            title_section = (LinearLayout) rowView.findViewById(R.id.title_section);
            title_text = (TextView) rowView.findViewById(R.id.title_text);
            switch_command = (SwitchCompat) rowView.findViewById(R.id.switch_command);
            on_off_switch = (LinearLayout) rowView.findViewById(R.id.on_off_switch);
            error_message_filed = (LinearLayout) rowView.findViewById(R.id.error_message_filed);
            error_message_text_view = (TextView) rowView.findViewById(R.id.error_message_text_view);
            timezone_filed = (LinearLayout) rowView.findViewById(R.id.timezone_filed);
            timezone_text_view = (TextView) rowView.findViewById(R.id.timezone_text_view);

            interrupt_layout = (RelativeLayout) rowView.findViewById(R.id.interrupt_layout);
            interrupt_button = (Button) rowView.findViewById(R.id.interrupt_button);

        }
    }

    //Functions to reinforce the fact that keyboard will be dismissed once the field is out of focus
    private void hideSoftKeyBoard(View v) {
        // A null view is ignored. The keyboard is closed for the window of the given view, so any
        // view in the same window will do.
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * The command id, token, rowId and site are copied onto the new entry, as the other update
     * paths do: notifyDataSetChanged rebinds every row, and each bind takes the adapter's command,
     * token and site from its entry.
     */
    private void updateStringValue(View v, EditText textViewArea, SecondaryCommandsListData row, int position) {
        // Closes the overlay and keyboard before saving, as the int path does. The entry is then
        // replaced with the typed text as its value and a blank optionDescription.
        hideSoftKeyBoard(v);
        screen.setVisibility(View.GONE);
        insertNumberSection.setVisibility(View.GONE);

        SecondaryCommandsListData data = new SecondaryCommandsListData(row.systemId, row.label, row.controlType,
                row.viewOrder, textViewArea.getText().toString(), row.options, row.minValidationValue, row.maxValidationValue, row.length, row.actionUrl,
                row.parameterType, "", row.validations, row.isRequired);
        data.setCommSystemId(row.getCommSystemId());
        data.setToken(token);
        data.setRowId(row.getRowId());
        data.setSiteId(siteId);

        //Update the value in the array
        secondaryCommandsList.set(position, data);
        notifyDataSetChanged();
    }

    //Date picker methods
    private void openDatePicker(final EditText editTextPicker, final SecondaryCommandsListData row, final int position) {
        // The picked date goes into the shared start fields before updateDate runs, so the next
        // date picker in any row opens on it.
        DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                startYear = year;
                startMonth = month;
                startDay = dayOfMonth;
                updateDate(editTextPicker, row, position);
            }
        };
        // Opens on the shared start fields, which hold today's date until a date is picked.
        DatePickerDialog datePickerDialog = new DatePickerDialog(context, R.style.DialogTheme2, dateSetListener, startYear, startMonth, startDay);
        datePickerDialog.show();
    }

    /**
     * Writes the shared date fields as MM/dd/yyyy into the field and into the list entry. This
     * text is the value that gets sent.
     */
    private void updateDate(EditText dateEditText, SecondaryCommandsListData row, int position) {
        String monthDropZero;
        String dayDropZero;
        // DatePicker months are zero-based, so one is added. A startMonth below 9 means a
        // one-digit month, which gets a leading zero. For example, startMonth 2 and startDay 5
        // produce "03/05/" followed by the year.
        int currentMonth = startMonth + 1;

        if (startMonth < 9) {
            monthDropZero = String.format("%02d", currentMonth);
        } else {
            monthDropZero = String.valueOf(currentMonth);
        }
        if (startDay < 10) {
            dayDropZero = String.format("%02d", startDay);
        } else {
            dayDropZero = String.valueOf(startDay);
        }

        // Month index 10 with day 14 gives "11/14/" plus the year, with no padding needed.
        dateEditText.setText(monthDropZero + "/" + dayDropZero + "/" + startYear);
        // The text goes onto the current entry first and is then read back through getText into
        // the new entry's value.
        row.setText(dateEditText.getText().toString());

        SecondaryCommandsListData data = new SecondaryCommandsListData(row.systemId, row.label, row.controlType,
                row.viewOrder, row.getText(), row.options, row.minValidationValue, row.maxValidationValue, row.length, row.actionUrl,
                row.parameterType, "", row.validations, row.isRequired);

        data.setCommSystemId(row.getCommSystemId());
        data.setToken(token);
        data.setRowId(row.getRowId());
        data.setSiteId(siteId);

        //Update the value in the array
        secondaryCommandsList.set(position, data);
        // The rebind shows row.value, which now holds the same text already set on the field.
        notifyItemChanged(position);

    }

    /**
     * Stores the chosen hour and minute in the shared start fields before writing them to the row,
     * so the next time picker opens on them.
     */
    private void openTimePicker(final EditText editTextPicker, final SecondaryCommandsListData row, final int position) {
        TimePickerDialog.OnTimeSetListener timePickerDialog = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int i, int j) {
                startHour = i;
                startMinute = j;
                updateStartTime(editTextPicker, row, position);
            }
        };
        // The last argument selects the 24-hour view, so hours run from 0 to 23 and no AM/PM is
        // kept.
        new TimePickerDialog(context, R.style.DialogTheme2, timePickerDialog, startHour, startMinute, true).show();

    }

    /**
     * Formats the shared time fields as HH:mm, padding single digits. Hour 7 and minute 5 give
     * "07:05"; hour 14 and minute 30 give "14:30". This text becomes the row's new value.
     */
    private void updateStartTime(EditText timeEditText, SecondaryCommandsListData row, int position) {
        String hourFormat = "";
        String minuteFormat = "";
        if (startHour < 10) {
            hourFormat = String.format("%02d", startHour);
        } else {
            hourFormat = String.valueOf(startHour);
        }
        if (startMinute < 10) {
            minuteFormat = String.format("%02d", startMinute);
        } else {
            minuteFormat = String.valueOf(startMinute);
        }

        timeEditText.setText(hourFormat + ":" + minuteFormat);
        row.setText(timeEditText.getText().toString());

        SecondaryCommandsListData data = new SecondaryCommandsListData(row.systemId, row.label, row.controlType,
                row.viewOrder, row.getText(), row.options, row.minValidationValue, row.maxValidationValue, row.length, row.actionUrl,
                row.parameterType, "", row.validations, row.isRequired);

        data.setCommSystemId(row.getCommSystemId());
        data.setToken(token);
        data.setRowId(row.getRowId());
        data.setSiteId(siteId);

        //Update the value in the array
        secondaryCommandsList.set(position, data);
        notifyItemChanged(position);
    }

    /**
     * Sends the current list through the preview step. While isDirectSend is false, that step asks
     * for confirmation first.
     */
    public void setFormData() {
        previewConfirmationMessage(secondaryCommandsList);
    }

    /**
     * Builds the preview text row by row. A null value adds the confirmation question, a blank
     * value is left out, and any other value adds one line. The dialog is shown only when
     * isDirectSend is false; otherwise the send starts at once.
     */
    private void previewConfirmationMessage(final List<SecondaryCommandsListData> formData) {
        String confirmationMessage = "";

        for (int i = 0; i < formData.size(); i++) {
            SecondaryCommandsListData data = formData.get(i);
            // A null value adds the whole question each time, so two null rows repeat it twice.
            if (data.value != null) {
                if (!data.value.trim().equals("")) {
                    //Display the value
                    if (data.controlType.equals("toggleswitch")) {
                        // A switch value of 0 reads as Off and any other integer as On. For
                        // example, label "Pump" with value "1" adds "Pump:", three tabs and "On".
                        String value = "";
                        if (Integer.parseInt(data.value) == 0) {
                            value = "Off";
                        } else {
                            value = "On";
                        }
                        if (!data.label.trim().equals("")) {
                            confirmationMessage += data.label + ":\t\t\t" + value + "\n\n";
                        } else {
                            confirmationMessage += data.value + "\n\n";
                        }
                    } else {
                        // Drop-down rows show only the description saved when the option was
                        // selected, not their label or their stored "1"/"0" value.
                        if (data.controlType.equals("dropdownlist")) {
                            confirmationMessage += data.optionDescription + "\n\n";
                        } else {
                            // Labelled rows show the label, three tabs and the value, e.g.
                            // "Delay:" then "30"; unlabelled rows show just the value.
                            if (!data.label.trim().equals("")) {
                                confirmationMessage += data.label + ":\t\t\t" + data.value + "\n\n";
                            } else {
                                confirmationMessage += data.value + "\n\n";
                            }
                        }
                    }
                }
            } else {
                // Display a message else that the command is going to the unit
                confirmationMessage += "Are you sure you want to send the " + commandName + " command to the unit?";
            }
        }

        if (!isDirectSend) {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Preview Confirmation")
                    .setMessage(confirmationMessage)
                    .setPositiveButton("Submit", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The analytics event is sent before the request starts, so it counts
                            // attempts whatever the server answers.
                            tracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Secondary Command - " + commandName).build());
                            new sendSiteCommands().execute();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            // Not cancelable, so the dialog closes only through Submit or Cancel.
            builder.setCancelable(false);
            builder.create().show();

        } else {
            tracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Secondary Command - " + commandName).build());
            new sendSiteCommands().execute();
        }
    }

    /**
     * Posts the command in the background and reports the result on the UI thread. The progress
     * dialog stays up from onPreExecute until onPostExecute.
     */
    private class sendSiteCommands extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // progressDialog exists once a view holder has been created; this check covers a send
            // before that.
            if (progressDialog != null) {
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage("Submitting form...");
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            HttpClient httpClient = new DefaultHttpClient();

            // The target comes from actionUrl, so it is the URL of the last bound row.
            HttpPost httpPost = apiData.sendSiteCommands(isProduction, actionUrl);
            apiData.setRequestHeaderPost(context, isProduction, httpPost);

            try {
                JSONObject siteCommandsJson = new JSONObject();
                JSONArray parametersArrayJson = new JSONArray();
                JSONArray siteIdsJsonArray = new JSONArray();

                // The body holds CommandSysId, a one-element ListSiteSysId array with siteId,
                // IsScheduled, and CommandParameters. JSONArray.put returns the array itself,
                // which is why the call can be passed inline.
                siteCommandsJson.put("CommandSysId", commSysId);
                siteCommandsJson.put("ListSiteSysId", siteIdsJsonArray.put(siteId));
                siteCommandsJson.put("IsScheduled", isScheduleSelected);


                // Each parameter sends its rowId as SystemId, not the systemId that
                // getDataFromArray exports. String.valueOf turns a null value into "null", so null
                // rows pass this filter. JSONObject.put with a null Value then drops that key,
                // leaving only SystemId.
                for (int i = 0; i < getItemCount(); i++) {
                    SecondaryCommandsListData data = secondaryCommandsList.get(i);
                    if (!String.valueOf(data.value).trim().equals("")) {
                        JSONObject parameterJson = new JSONObject();
                        parameterJson.put("SystemId", data.getRowId());
                        parameterJson.put("Value", data.value);
                        parametersArrayJson.put(parameterJson);
                    }
                }
                siteCommandsJson.put("CommandParameters", parametersArrayJson);

                // Sends a UTF-8 body with an application/json content type.
                StringEntity jsonData = new StringEntity(siteCommandsJson.toString(), HTTP.UTF_8);
                jsonData.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
                httpPost.setEntity(jsonData);
                response = httpClient.execute(httpPost);


            } catch (Exception e) {
                // Any failure is only printed. response keeps its earlier value, and onPostExecute
                // decides from that.
                e.printStackTrace();
            } finally {
                // Shutting down the connection manager releases this client's connections whether
                // or not the request succeeded.
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void s) {
            super.onPostExecute(s);
            // Resetting this sends later requests back through the preview path.
            isDirectSend = false;

            progressDialog.dismiss();
            // Success means the status line text contains "202", e.g. "HTTP/1.1 202 Accepted". A
            // 200 or a missing response shows the error dialog.
            if (response != null && response.getStatusLine().toString().contains("202")) {
                successMessage();

            } else {
                errorMessage();
            }
        }
    }

    /**
     * Confirms the send. OK finishes the activity, which requires context to be an Activity.
     */
    private void successMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(commandName)
                .setMessage(commandName + " Action successfully sent.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Kill activity
                        ((Activity) context).finish();
                    }
                });
        // Not cancelable, so leaving the dialog always goes through OK and closes the screen.
        builder.setCancelable(false);
        builder.create().show();

    }

    /**
     * Try again only closes the dialog and leaves the form as it was, so the user sends again from
     * it. Cancel closes the screen.
     */
    private void errorMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Error")
                .setMessage("Server Error occurred while attempting " + commandName + " Action.")
                .setPositiveButton("Try again", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((Activity) context).finish();
                    }
                });
        builder.setCancelable(false);
        builder.create().show();
    }

    //Display error messaging in specific row
    public void notifyErrorMessaging(List<String> errorValidationArray, List<TwoStringsArray> twoStringsArray) {
        // Keeps the caller's lists by reference, not as copies, so later changes on either side
        // are shared. notifyDataSetChanged rebinds every row, so each row shows or hides its
        // message.
        this.errorValidationArray = errorValidationArray;
        this.twoStringsArray = twoStringsArray;
        notifyDataSetChanged();
    }

    /**
     * Exports every row in full for the activity's validation, after clearing the stored error
     * lists so old messages vanish on the next rebind. When those are the lists passed to
     * notifyErrorMessaging, this empties the caller's lists too.
     */
    public JSONArray getDataFromArray() {
        //Clearing out the error message so that the error does not pull back
        errorValidationArray.clear();
        twoStringsArray.clear();

        JSONArray siteCommandsJson = new JSONArray();
        for (int i = 0; i < secondaryCommandsList.size(); i++) {
            SecondaryCommandsListData data = secondaryCommandsList.get(i);
            JSONObject parameterJson = new JSONObject();
            try {
                parameterJson.put("SystemId", data.systemId);
                parameterJson.put("Label", data.label);
                parameterJson.put("ControlType", data.controlType);
                parameterJson.put("ViewOrder", data.viewOrder);
                parameterJson.put("Value", data.value);

                parameterJson.put("Options", data.options);
                parameterJson.put("MinValidationValue", data.minValidationValue);
                parameterJson.put("MaxValidationValue", data.maxValidationValue);
                parameterJson.put("Length", data.length);
                // ActionUrl comes from the adapter field, so every row carries the last bound
                // row's URL instead of its own.
                parameterJson.put("ActionUrl", actionUrl);
                parameterJson.put("ParameterType", data.parameterType);
                parameterJson.put("OptionDescription", data.optionDescription);
                parameterJson.put("Validations", data.validations);
                parameterJson.put("IsRequired", data.isRequired);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A row whose put failed is still appended, with the keys written before the failure.
            siteCommandsJson.put(parameterJson);
        }

        return siteCommandsJson;
    }

}
