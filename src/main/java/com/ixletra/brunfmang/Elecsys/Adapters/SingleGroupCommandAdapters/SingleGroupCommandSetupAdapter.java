/*
 * Renders a list of command parameters as form rows and keeps edits in that same list, usually by
 * replacing the entry at a row's position with a new GroupCommandParamsData that holds the new
 * value. Each row shows one control chosen by its control type. Int and string values are typed
 * into an overlay input area taken from the host layout, and date and time values come from picker
 * dialogs that share one set of start fields. A dropdown selection can insert, swap or remove a
 * child row directly after its parent. A command button validates through the hosting fragment,
 * then either sends the list or passes errors back through notifyErrorMessaging.
 */
package com.ixletra.brunfmang.Elecsys.Adapters.SingleGroupCommandAdapters;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.Time;
import android.text.style.ImageSpan;
import android.view.Gravity;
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

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.ixletra.brunfmang.Elecsys.Activities.GlobalVariables;
import com.ixletra.brunfmang.Elecsys.Data.GroupCommandData.GroupCommandParamsData;
import com.ixletra.brunfmang.Elecsys.Data.GroupCommandData.TwoStringsArray;
import com.ixletra.brunfmang.Elecsys.Fragments.MultiGroupControlFragments.MultiGroupCommandSetupFragment;
import com.ixletra.brunfmang.Elecsys.Fragments.SingleGroupControlFragments.SingleGroupCommandSetupFragment;
import com.ixletra.brunfmang.watchdogpc.R;
import com.google.android.material.textfield.TextInputLayout;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Context, the input manager, the overlay views and the picker start values are fields set in
 * onCreateViewHolder. They exist only after the first holder is created, and every bind and helper
 * below relies on them.
 */
public class SingleGroupCommandSetupAdapter extends RecyclerView.Adapter<SingleGroupCommandSetupAdapter.ViewHolder> {

    /**
     * The caller's list, mutated in place through set, add and remove, so the caller and
     * sendDirectCommand see every edit. Its size is the item count, hidden rows included.
     */
    private final List<GroupCommandParamsData> arrayGroupCommandParams;
    /**
     * Filter for rows: only rows whose parameterType equals this value or is "All" get a control.
     * "RunNow" also enables the one-time submit prompt.
     */
    private final String commandType;
    /**
     * Together with commandType "RunNow", turns on the submit prompt shown on the first bound row.
     */
    private final Boolean runNowBtn;
    /**
     * Host that validates and sends. Only the two setup fragment types are handled. With any other
     * host, a command button click only sets the row value to "1".
     */
    private final Fragment masterFragment;

    /**
     * System ids of rows that failed validation. A bound row whose id is listed here looks up its
     * message in twoStringsArray.
     */
    private List<String> errorValidationArray = new ArrayList<>();
    /**
     * Pairs read as system id (firstString) and message text (secondString) for the rows listed in
     * errorValidationArray.
     */
    private List<TwoStringsArray> twoStringsArray = new ArrayList<>();
    /**
     * Picker state shared by every date and time row. It is reset to the current time in each
     * onCreateViewHolder and overwritten by each pick, so a picker opens at the last value chosen
     * in any row.
     */
    private int startMinute, startHour, startDay, startMonth, startYear;
    /**
     * Taken from the row view inflated in onCreateViewHolder, and null before the first holder
     * exists.
     */
    private Context context;
    private InputMethodManager imm;
    /**
     * Views outside the row, found from the parent's root view. screen is a backdrop whose touch
     * closes the overlay, insertNumberSection holds the shared input, and navigationView is hidden
     * while the input is open.
     */
    private RelativeLayout screen, insertNumberSection, navigationView;
    private EditText textViewArea;
    private ImageButton closeBtn, doneBtn;
    /**
     * Set once the first Schedule row shows its divider, so later Schedule rows leave theirs as
     * they are. Nothing in this class resets it.
     */
    private Boolean dividerShown = false;
    /**
     * Reset to false on each command button click, and set true only after validation passed and
     * sendDirectCommand was called.
     */
    private Boolean isDirectSend = false;
    private RecyclerView recyclerView;
    /**
     * Counts how often the RunNow prompt was drawn. The prompt is drawn only while this is 0, so
     * at most one row gets it.
     */
    private int doneOnce = 0;

    /**
     * Keeps the list reference rather than a copy, so edits made by this adapter show up in the
     * caller's list.
     */
    public SingleGroupCommandSetupAdapter(List<GroupCommandParamsData> arrayGroupCommandParams, String commandType, Boolean runNowBtn, Fragment masterFragment) {
        this.arrayGroupCommandParams = arrayGroupCommandParams;
        this.commandType = commandType;
        this.runNowBtn = runNowBtn;
        this.masterFragment = masterFragment;
    }

    /**
     * Inflates one row and, as a side effect, refreshes the adapter-wide context, input manager
     * and overlay views from the parent's root view, then resets the picker start fields to now.
     * Each new holder repeats this, so a picker opened after a holder was created starts at the
     * current time.
     */
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // Inflate the row view that is handed to the ViewHolder
        View listItem = layoutInflater.inflate(R.layout.group_command_setup_parameters_row, parent, false);
        context = listItem.getContext();
        imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        screen = (RelativeLayout) parent.getRootView().findViewById(R.id.screen);// Get the screen root layout
        insertNumberSection = (RelativeLayout) parent.getRootView().findViewById(R.id.insert_number_section);// Get the input area from rootview
        navigationView = (RelativeLayout) parent.getRootView().findViewById(R.id.navigationView);// Get the navigation section layout
        textViewArea = (EditText) parent.getRootView().findViewById(R.id.text_view_area);
        doneBtn = (ImageButton) parent.getRootView().findViewById(R.id.doneBtn);
        closeBtn = (ImageButton) parent.getRootView().findViewById(R.id.closeBtn);
        recyclerView = (RecyclerView) parent.getRootView().findViewById(R.id.recyclerView);

        // Time.month is zero-based, as DatePickerDialog expects. Time.hour runs 0 to 23, matching
        // the 24-hour time picker opened later.
        Time startTime = new Time();
        startTime.setToNow();
        startYear = startTime.year;
        startMonth = startTime.month;
        startDay = startTime.monthDay;
        startHour = startTime.hour;
        startMinute = startTime.minute;
        return new ViewHolder(listItem);
    }

    /**
     * Binds in three passes: the error area from the validation lists, then the control for the
     * row's control type (or hides the row), then the RunNow prompt, which can override
     * visibility. Listeners capture this row and position, and most of them store a new object at
     * that position instead of editing the captured row.
     */
    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        final GroupCommandParamsData row = arrayGroupCommandParams.get(position);
        // For a failed row, every pair whose id matches sets the message and shows the area. With
        // duplicate ids, the text of the last matching pair is shown.
        if (errorValidationArray.contains(row.paramSysId)) {
            for (int i = 0; i < twoStringsArray.size(); i++) {
                if (twoStringsArray.get(i).firstString.equals(row.paramSysId)) {
                    holder.error_message_text_view.setText(twoStringsArray.get(i).secondString);
                    holder.error_message_filed.setVisibility(View.VISIBLE);
                }
            }
        } else {
            holder.error_message_filed.setVisibility(View.GONE);
        }

        // Only rows whose parameterType equals commandType or is "All" get their controls set up
        // below. getItemCount still counts the others, and they are hidden.
        if (this.commandType.equals(row.parameterType) || row.parameterType.equals("All")) {
            holder.row.setVisibility(View.VISIBLE);

            // Only the first Schedule row bound after the adapter is created turns its divider on,
            // as tracked by dividerShown.
            if (row.parameterType.equals("Schedule")) {
                if (!dividerShown) {
                    holder.divider.setVisibility(View.VISIBLE);
                    dividerShown = true;
                }
            }

            // Each case sets all six section visibilities, because a recycled holder may still
            // show the sections of another control type.
            switch (row.paramControlType) {
                case "dropdownlist":
                    holder.title_section.setVisibility(View.GONE);
                    holder.single_text_input_layout.setVisibility(View.GONE);
                    holder.drop_down_layout.setVisibility(View.VISIBLE);
                    holder.on_off_switch.setVisibility(View.GONE);
                    holder.timezone_filed.setVisibility(View.GONE);
                    holder.interrupt_layout.setVisibility(View.GONE);

                    // values and labels are filled in parallel from row.options, so spinner index
                    // n maps to values.get(n).
                    final ArrayList<String> values = new ArrayList<>();
                    ArrayList<String> labels = new ArrayList<>();

                    setupDropDownMenu(values, labels, holder, row, position);

                    // Runs on each selection. It first stores the chosen value in the parent's
                    // list entry, then uses childParams to keep at most one child row, at position
                    // + 1, whose ParentParamValue equals that value.
                    holder.drop_down_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position2, long id) {
                            // The branches below still read the captured row, so addedChild is the
                            // flag from bind time, not from this new object.
                            GroupCommandParamsData newRow = new GroupCommandParamsData(row.paramSysId, row.paramLabel, row.paramControlType, values.get(position2), row.parameterType, row.options, row.childParams, row.addedChild, row.validations, row.isRequired);
                            arrayGroupCommandParams.set(position, newRow);
                            // thereIsChildWithTheValue records whether any child matched the
                            // value, and goOnce lets only the first matching child be inserted or
                            // swapped in. An empty childParams array makes isNull(0) true, which
                            // skips all child handling.
                            try {
                                // If the Child Params are there
                                if (!row.childParams.isNull(0)) {
                                    Boolean thereIsChildWithTheValue = false;
                                    Boolean goOnce = false;
                                    // Loop through all the child Params In parent.
                                    for (int i2 = 0; i2 < row.childParams.length(); i2++) {
                                        // Get the child param from array.
                                        JSONObject secondLvl = row.childParams.getJSONObject(i2);
                                        // If the drop down value is one of the childParamValue.
                                        if (values.get(position2).toString().equals(secondLvl.getString("ParentParamValue"))) {
                                            // Get The Child Param and set object.
                                            GroupCommandParamsData childParam = new GroupCommandParamsData(
                                                    secondLvl.getString("SystemId"),
                                                    secondLvl.getString("Label"),
                                                    secondLvl.getString("ControlType"),
                                                    secondLvl.getString("Value"),
                                                    secondLvl.getString("ParameterType"),
                                                    secondLvl.getJSONArray("Options"),
                                                    secondLvl.getJSONArray("ChildParameters"),
                                                    secondLvl.getBoolean("AddedChild"),
                                                    secondLvl.getJSONArray("Validations"),
                                                    secondLvl.getBoolean("IsRequired")
                                            );
                                            // if the parent doesn't have any child added, then add the child to the parent array
                                            if (!row.addedChild && !goOnce) {
                                                // Create new dropDown parent
                                                GroupCommandParamsData newDropDownRow = new GroupCommandParamsData(row.paramSysId, row.paramLabel, row.paramControlType, values.get(position2).toString(), row.parameterType, row.options, row.childParams, true, row.validations, row.isRequired);
                                                // Replace old dropDown parent with new dropDown parent
                                                arrayGroupCommandParams.set(position, newDropDownRow);
                                                // Add child to array under the dropDown parent
                                                arrayGroupCommandParams.add(position + 1, childParam);
                                                // Refresh spefific rows.
                                                notifyItemInserted(position + 1);
                                                // The second argument is an item count, so this
                                                // refreshes from the parent to the end of the list,
                                                // rebinding rows whose positions shifted. Example:
                                                // with 5 rows and the parent at 1, the child lands
                                                // at 2 and rows 1 onward rebind.
                                                notifyItemRangeChanged(position, arrayGroupCommandParams.size());
                                                goOnce = true;
                                            } else if (row.addedChild && !goOnce) {
                                                // Replace the old childParam only when the slot at
                                                // position + 1 holds another parameter, so a redraw
                                                // keeps the value typed in the same child.
                                                if (!arrayGroupCommandParams.get(position + 1).paramSysId.equals(childParam.paramSysId)) {
                                                    // Example: a parent at 3 has child A shown at 4.
                                                    // Picking a value mapped to child B puts B at 4,
                                                    // while picking a value mapped to A again leaves row
                                                    // 4 untouched.
                                                    arrayGroupCommandParams.set(position + 1, childParam);
                                                    // Refresh only specific rows.
                                                    notifyItemChanged(position + 1);
                                                }
                                                // Here the slot at position + 1 already holds this
                                                // parent's child, so it is kept or overwritten rather
                                                // than inserted and the list length stays the same.
                                                goOnce = true;
                                            }
                                            // Set for any match, so a parent whose value still has
                                            // a child keeps its child row below.
                                            thereIsChildWithTheValue = true;
                                        }
                                    }
                                    // If the parent drop down list has a child and selected object has no childParams that matches the value, remove the childParam
                                    if (row.addedChild) {
                                        if (!thereIsChildWithTheValue) {
                                            // Set the parent drop down list back to addedChild: False
                                            GroupCommandParamsData newDropDownRow = new GroupCommandParamsData(row.paramSysId, row.paramLabel, row.paramControlType, values.get(position2).toString(), row.parameterType, row.options, row.childParams, false, row.validations, row.isRequired);
                                            // Replace old dropDown parent with new dropDown parent with child set to false.
                                            arrayGroupCommandParams.set(position, newDropDownRow);
                                            // Remove the child from the arrayList.
                                            arrayGroupCommandParams.remove(position + 1);
                                            // Refresh all rows.
                                            notifyDataSetChanged();
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                // A malformed child object ends this loop early. The parent's new
                                // value was already stored before the loop.
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                    break;
                case "label":
                    holder.title_section.setVisibility(View.VISIBLE);
                    holder.single_text_input_layout.setVisibility(View.GONE);
                    holder.drop_down_layout.setVisibility(View.GONE);
                    holder.on_off_switch.setVisibility(View.GONE);
                    holder.timezone_filed.setVisibility(View.GONE);
                    holder.interrupt_layout.setVisibility(View.GONE);
                    // Label rows only show text. Touching one hides the keyboard and makes the
                    // section non-focusable but clickable, and returning false leaves the touch
                    // unconsumed.
                    holder.title_text.setText(row.paramLabel);
                    holder.title_section.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            hideSoftKeyBoard(v);// Hide the keyboard if its open
                            v.setFocusable(false);
                            v.setFocusableInTouchMode(false);
                            v.setClickable(true);
                            return false;
                        }
                    });
                    break;
                case "int":
                    holder.title_section.setVisibility(View.GONE);
                    holder.single_text_input_layout.setVisibility(View.VISIBLE);
                    holder.drop_down_layout.setVisibility(View.GONE);
                    holder.on_off_switch.setVisibility(View.GONE);
                    holder.timezone_filed.setVisibility(View.GONE);
                    holder.interrupt_layout.setVisibility(View.GONE);
                    // The field itself is not focusable, so a tap opens the shared overlay input
                    // instead of typing in the row.
                    holder.single_filed.setHint(row.paramLabel);
                    holder.single_edit_text.setText(row.paramValue);
                    holder.single_edit_text.setFocusable(false);
                    holder.single_edit_text.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Opening the overlay hides navigation. Done, close and a touch on the
                            // backdrop each restore these three views.
                            screen.setVisibility(View.VISIBLE);
                            insertNumberSection.setVisibility(View.VISIBLE);
                            navigationView.setVisibility(View.GONE);
                            textViewArea.setSingleLine();
                            // The input type allows a sign and a decimal point, so the stored
                            // value may be any typed number text. Nothing here parses it.
                            textViewArea.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                            textViewArea.setText(holder.single_edit_text.getText());
                            textViewArea.selectAll();
                            textViewArea.requestFocus();
                            // Show the keyboard for the input area.
                            imm.showSoftInput(textViewArea, InputMethodManager.SHOW_IMPLICIT);
                            // The editor, done and close listeners are replaced on each open, so
                            // they always write to the row that was tapped last.
                            textViewArea.setOnEditorActionListener(new TextView.OnEditorActionListener() {//Done btn on Keyboard
                                @Override
                                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                                        updateIntValue(v, textViewArea, row, position);
                                        return true;
                                    }
                                    return false;
                                }
                            });
                            doneBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    updateIntValue(v, textViewArea, row, position);
                                }
                            });
                            closeBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    hideSoftKeyBoard(v);
                                    screen.setVisibility(View.GONE);
                                    insertNumberSection.setVisibility(View.GONE);
                                    navigationView.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    });
                    // Re-registered on every int or string bind. A touch on the backdrop closes
                    // the overlay without saving the typed text, and returning false leaves the
                    // touch unconsumed. When screen is not clickable, the touch is consumed and
                    // the overlay stays.
                    screen.setClickable(true);
                    screen.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (screen.isClickable()) {
                                screen.setVisibility(View.GONE);
                                insertNumberSection.setVisibility(View.GONE);
                                hideSoftKeyBoard(v);// Hide the keyboard if its open
                                navigationView.setVisibility(View.VISIBLE);
                                return false;
                            } else {
                                return true;
                            }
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
                    holder.single_filed.setHint(row.paramLabel);
                    holder.single_edit_text.setText(row.paramValue);

                    // setText keeps the values in the array when we scroll between fields
                    row.setText(holder.single_edit_text.getText().toString().trim());

                    // The touch makes the field non-focusable so no keyboard appears, and
                    // returning false still lets the click below open the picker.
                    holder.single_edit_text.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            hideSoftKeyBoard(v);// Hide the keyboard if its open
                            v.setFocusable(false);
                            v.setFocusableInTouchMode(false);
                            v.setClickable(true);
                            return false;
                        }
                    });
                    // Open the date picker.
                    holder.single_edit_text.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Convert View to Edit Text.
                            EditText dateText = (EditText) v;
                            openDatePicker(dateText, row, position);
                        }
                    });
                    break;
                case "time":
                    holder.title_section.setVisibility(View.GONE);
                    holder.single_text_input_layout.setVisibility(View.VISIBLE);
                    holder.drop_down_layout.setVisibility(View.GONE);
                    holder.on_off_switch.setVisibility(View.GONE);
                    holder.timezone_filed.setVisibility(View.VISIBLE);
                    holder.interrupt_layout.setVisibility(View.GONE);
                    // The time zone note comes from the application object. That object must be a
                    // GlobalVariables, or the cast throws.
                    holder.timezone_text_view.setText("*All times are in " + ((GlobalVariables) context.getApplicationContext()).getUserTimeZone());
                    holder.single_filed.setHint(row.paramLabel);
                    holder.single_edit_text.setText(row.paramValue);

                    // setText keeps the values in the array when we scroll between fields
                    row.setText(holder.single_edit_text.getText().toString().trim());

                    holder.single_edit_text.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            hideSoftKeyBoard(v);// Hide the keyboard if its open
                            v.setFocusable(false);
                            v.setFocusableInTouchMode(false);
                            v.setClickable(true);
                            return false;
                        }
                    });
                    // Open the time picker.
                    holder.single_edit_text.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Passes the holder's field rather than the clicked view as the date
                            // case does; both refer to the same EditText.
                            openTimePicker(holder.single_edit_text, row, position);
                        }
                    });
                    break;
                case "toggleswitch":
                    holder.title_section.setVisibility(View.GONE);
                    holder.single_text_input_layout.setVisibility(View.GONE);
                    holder.drop_down_layout.setVisibility(View.GONE);
                    holder.on_off_switch.setVisibility(View.VISIBLE);
                    holder.timezone_filed.setVisibility(View.GONE);
                    holder.interrupt_layout.setVisibility(View.GONE);
                    holder.switch_command.setText(row.paramLabel);
                    // The listener of the row this holder last held is cleared, so setupSwitch
                    // does not write into that row; this bind's listener is set after it. The
                    // stored value is "1" when checked and "0" otherwise.
                    holder.switch_command.setOnCheckedChangeListener(null);
                    // The value must be an integer string; see setupSwitch.
                    setupSwitch(holder.switch_command, row.paramValue);
                    holder.switch_command.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            int switchValue = 0;
                            if (isChecked) {
                                switchValue = 1;
                            } else {
                                switchValue = 0;
                            }
                            // A new object is stored, so the captured row keeps its bind-time
                            // value.
                            GroupCommandParamsData newRow = new GroupCommandParamsData(row.paramSysId, row.paramLabel, row.paramControlType, String.valueOf(switchValue), row.parameterType, row.options, row.childParams, row.addedChild, row.validations, row.isRequired);
                            arrayGroupCommandParams.set(position, newRow);
                        }
                    });
                    break;
                case "commandButton":
                    holder.title_section.setVisibility(View.GONE);
                    holder.single_text_input_layout.setVisibility(View.GONE);
                    holder.drop_down_layout.setVisibility(View.GONE);
                    holder.on_off_switch.setVisibility(View.GONE);
                    holder.timezone_filed.setVisibility(View.GONE);
                    holder.interrupt_layout.setVisibility(View.VISIBLE);
                    holder.interrupt_button.setText(row.paramLabel);
                    holder.interrupt_button.setTextColor(Color.WHITE);
                    // Binding any command button row switches off the host fragment's bottom
                    // buttons.
                    if (masterFragment instanceof SingleGroupCommandSetupFragment) {
                        ((SingleGroupCommandSetupFragment) masterFragment).turnOffBottomButtons();
                    } else if (masterFragment instanceof MultiGroupCommandSetupFragment) {
                        ((MultiGroupCommandSetupFragment) masterFragment).turnOffBottomButtons();
                    }
                    // A label containing "start" in any letter case gets one background color, and
                    // every other label gets the other.
                    if (row.paramLabel.toLowerCase().contains("start")) {
                        holder.interrupt_button.setBackgroundColor(Color.parseColor("#388E3C"));
                    } else {
                        holder.interrupt_button.setBackgroundColor(Color.parseColor("#D32F2F"));
                    }

                    holder.interrupt_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Sets paramValue on the captured row object directly, unlike the
                            // other controls, which store a new object.
                            isDirectSend = false;
                            row.paramValue = "1";
                            if (masterFragment instanceof SingleGroupCommandSetupFragment) {
                                // runValidation receives the JSON from getDataFromArray, which
                                // first clears the error lists. An empty isValidationPass
                                // afterwards means validation passed, and the list itself is sent.
                                // Otherwise the fragment's id and message lists go to
                                // notifyErrorMessaging to show per-row errors. A JSON or parse
                                // exception is printed, and the size check still runs.
                                try {
                                    ((SingleGroupCommandSetupFragment) masterFragment).runValidation(getDataFromArray());
                                } catch (JSONException | ParseException e) {
                                    e.printStackTrace();
                                }
                                if (((SingleGroupCommandSetupFragment) masterFragment).isValidationPass.size() == 0) {
                                    isDirectSend = true;
                                    ((SingleGroupCommandSetupFragment) masterFragment).sendDirectCommand(arrayGroupCommandParams);
                                } else {
                                    notifyErrorMessaging(((SingleGroupCommandSetupFragment) masterFragment).isValidationPass, ((SingleGroupCommandSetupFragment) masterFragment).errorMessageTexts);
                                    ((SingleGroupCommandSetupFragment) masterFragment).showValidationErrorSnackBar();
                                }
                            } else if (masterFragment instanceof MultiGroupCommandSetupFragment) {
                                // Same validate, then send or show errors flow for the multi-group
                                // host.
                                try {
                                    ((MultiGroupCommandSetupFragment) masterFragment).runValidation(getDataFromArray());
                                } catch (JSONException | ParseException e) {
                                    e.printStackTrace();
                                }
                                if (((MultiGroupCommandSetupFragment) masterFragment).isValidationPass.size() == 0) {
                                    isDirectSend = true;
                                    ((MultiGroupCommandSetupFragment) masterFragment).sendDirectCommand(arrayGroupCommandParams);
                                } else {
                                    notifyErrorMessaging(((MultiGroupCommandSetupFragment) masterFragment).isValidationPass, ((MultiGroupCommandSetupFragment) masterFragment).errorMessageTexts);
                                    ((MultiGroupCommandSetupFragment) masterFragment).showValidationErrorSnackBar();
                                }
                            }
                        }
                    });
                    break;
                case "string":
                    holder.title_section.setVisibility(View.GONE);
                    holder.single_text_input_layout.setVisibility(View.VISIBLE);
                    holder.drop_down_layout.setVisibility(View.GONE);
                    holder.on_off_switch.setVisibility(View.GONE);
                    holder.timezone_filed.setVisibility(View.GONE);
                    holder.interrupt_layout.setVisibility(View.GONE);
                    holder.single_filed.setHint(row.paramLabel);
                    holder.single_edit_text.setText(row.paramValue);
                    holder.single_edit_text.setFocusable(false);
                    holder.single_edit_text.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            screen.setVisibility(View.VISIBLE);
                            insertNumberSection.setVisibility(View.VISIBLE);
                            navigationView.setVisibility(View.GONE);
                            // Limits the shared input area to 45 characters. The int case sets no
                            // filter of its own.
                            textViewArea.setFilters(new InputFilter[]{new InputFilter.LengthFilter(45)});
                            textViewArea.setSingleLine();
                            textViewArea.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE);
                            textViewArea.setText(holder.single_edit_text.getText());
                            textViewArea.selectAll();
                            textViewArea.requestFocus();
                            // Show the keyboard for the input area.
                            imm.showSoftInput(textViewArea, InputMethodManager.SHOW_IMPLICIT);
                            textViewArea.setOnEditorActionListener(new TextView.OnEditorActionListener() {//Done btn on Keyboard
                                @Override
                                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                                        updateStringValue(v, textViewArea, row, position);
                                        return true;
                                    }
                                    return false;
                                }
                            });
                            doneBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    updateStringValue(v, textViewArea, row, position);
                                }
                            });
                            closeBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    hideSoftKeyBoard(v);
                                    screen.setVisibility(View.GONE);
                                    insertNumberSection.setVisibility(View.GONE);
                                    navigationView.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    });
                    // Same backdrop handling as the int case: a touch closes the overlay and
                    // discards the typed text.
                    screen.setClickable(true);
                    screen.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (screen.isClickable()) {
                                screen.setVisibility(View.GONE);
                                insertNumberSection.setVisibility(View.GONE);
                                hideSoftKeyBoard(v);// Hide the keyboard if its open
                                navigationView.setVisibility(View.VISIBLE);
                                return false;
                            } else {
                                return true;
                            }
                        }
                    });
                    break;
                // An unknown control type leaves the row visible with every section hidden.
                default:
                    holder.title_section.setVisibility(View.GONE);
                    holder.single_text_input_layout.setVisibility(View.GONE);
                    holder.drop_down_layout.setVisibility(View.GONE);
                    holder.on_off_switch.setVisibility(View.GONE);
                    holder.timezone_filed.setVisibility(View.GONE);
                    holder.interrupt_layout.setVisibility(View.GONE);
                    break;
            }

        } else {
            // Rows of another parameter type stay in the list and in getItemCount but are hidden.
            holder.row.setVisibility(View.GONE);
        }

        // Checked on every bind after the control setup, so it can re-show a row hidden above.
        // doneOnce limits the prompt to one row. Every other bind hides the prompt and sets the
        // list's basic background.
        if (commandType.equals("RunNow") && runNowBtn && doneOnce == 0) {
            // Shown even when the row itself is of the other parameter type.
            holder.row.setVisibility(View.VISIBLE);
            holder.click_next_text_view.setVisibility(View.VISIBLE);
            // Sets the row's minimum height to the display height less 1000 pixels. Example: a
            // 2400-pixel-tall display gives a minimum of 1400 pixels.
            holder.row.setMinimumHeight(context.getResources().getDisplayMetrics().heightPixels - 1000);
            holder.row.setBackgroundColor(Color.TRANSPARENT);
            holder.click_next_text_view.setText(iconInString());
            recyclerView.setBackgroundColor(context.getResources().getColor(R.color.white_color));
            // setForegroundGravity on a View needs API level 23 (M) or later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                recyclerView.setForegroundGravity(Gravity.CENTER);
            }
            doneOnce += 1;
        } else {
            holder.click_next_text_view.setVisibility(View.GONE);
            recyclerView.setBackgroundColor(context.getResources().getColor(R.color.basic_background));
        }
    }

    /**
     * Replaces the single '@' in the text with the send icon at its intrinsic size. The span runs
     * from indexOf("@") to one past it, so it covers just that character.
     */
    private SpannableString iconInString() {
        SpannableString spannableString = new SpannableString("Press @ to submit the form.");
        Drawable d = context.getResources().getDrawable(R.drawable.ic_send_grey600);
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
        spannableString.setSpan(span, spannableString.toString().indexOf("@"), spannableString.toString().indexOf("@") + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Counts every row, hidden ones included, so adapter positions equal list indexes.
     */
    @Override
    public int getItemCount() {
        return arrayGroupCommandParams.size()
                ;
    }

    /**
     * Looks up every view of one row layout once, so each bind only toggles visibility and sets
     * values.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextInputLayout single_filed, first_filed, second_filed;
        public LinearLayout single_text_input_layout, on_off_switch, drop_down_layout, double_text_input_layout, title_section, error_message_filed, timezone_filed;
        public RelativeLayout row, interrupt_layout;
        public EditText single_edit_text, first_edit_text, second_edit_text;
        public Spinner drop_down_spinner;
        public TextView title_text, click_next_text_view, error_message_text_view, timezone_text_view;
        public View divider;
        public SwitchCompat switch_command;
        public Button interrupt_button;


        public ViewHolder(View itemView) {
            super(itemView);
            this.single_edit_text = itemView.findViewById(R.id.single_edit_text);
            this.first_edit_text = itemView.findViewById(R.id.first_edit_text);
            this.second_edit_text = itemView.findViewById(R.id.second_edit_text);
            this.single_text_input_layout = itemView.findViewById(R.id.single_text_input_layout);
            this.single_filed = itemView.findViewById(R.id.single_filed);
            this.first_filed = itemView.findViewById(R.id.first_filed);
            this.second_filed = itemView.findViewById(R.id.second_filed);
            this.double_text_input_layout = itemView.findViewById(R.id.double_text_input_layout);
            this.on_off_switch = itemView.findViewById(R.id.on_off_switch);
            this.drop_down_layout = itemView.findViewById(R.id.drop_down_layout);
            this.row = itemView.findViewById(R.id.row);
            this.drop_down_spinner = itemView.findViewById(R.id.drop_down_spinner);
            this.title_section = itemView.findViewById(R.id.title_section);
            this.title_text = itemView.findViewById(R.id.title_text);
            // The divider's id in the row layout is view2.
            this.divider = itemView.findViewById(R.id.view2);
            this.switch_command = itemView.findViewById(R.id.switch_command);
            this.click_next_text_view = itemView.findViewById(R.id.click_next_text_view);
            this.error_message_filed = itemView.findViewById(R.id.error_message_filed);
            this.error_message_text_view = itemView.findViewById(R.id.error_message_text_view);
            this.timezone_filed = itemView.findViewById(R.id.timezone_filed);
            this.timezone_text_view = itemView.findViewById(R.id.timezone_text_view);
            this.interrupt_layout = itemView.findViewById(R.id.interrupt_layout);
            this.interrupt_button = itemView.findViewById(R.id.interrupt_button);
        }
    }

    /**
     * Hides the keyboard of the window that holds the given view, and does nothing for a null
     * view. It fetches its own InputMethodManager, so it needs only context to be set.
     */
    private void hideSoftKeyBoard(View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Opens a themed date picker at the shared start fields. On confirm it overwrites those
     * fields, and updateDate writes the text and the list entry.
     */
    private void openDatePicker(final EditText dateText, final GroupCommandParamsData row, final int position) {
        DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Store the user's date.
                startYear = year;
                startMonth = monthOfYear;
                startDay = dayOfMonth;
                // Pass the editText.
                updateDate(dateText, row, position);
            }
        };
        // Open the date picker with the saved year, month and day.
        DatePickerDialog dp = new DatePickerDialog(context, R.style.DialogTheme, date, startYear, startMonth, startDay);
        dp.show();
    }

    /**
     * Formats the date as month/day/year, with month and day padded to two digits. The picker
     * month is zero-based, so 1 is added.
     */
    private void updateDate(EditText dateText, final GroupCommandParamsData row, int position) {
        String selectedMonth, selectedDay;
        // startMonth below 9 means a shown month of 1 to 9, which needs padding. Example: 8
        // becomes "09", while 9 becomes "10" without padding.
        if (startMonth < 9) {
            selectedMonth = String.format("%02d", (startMonth + 1));// Picker month is zero-based
        } else {
            selectedMonth = String.valueOf((startMonth + 1));// Picker month is zero-based
        }
        if (startDay < 10) {
            selectedDay = String.format("%02d", startDay);
        } else {
            selectedDay = String.valueOf(startDay);
        }
        dateText.setText(selectedMonth + "/" + selectedDay + "/" + startYear + "");
        // Sets the captured row's text first, then replaces the list entry with a new object whose
        // value is that text.
        row.setText(dateText.getText().toString());
        GroupCommandParamsData newRow = new GroupCommandParamsData(row.paramSysId, row.paramLabel, row.paramControlType, row.getText(), row.parameterType, row.options, row.childParams, row.addedChild, row.validations, row.isRequired);
        arrayGroupCommandParams.set(position, newRow);
    }

    /**
     * The final true selects 24-hour mode, so hours arrive as 0 to 23 and no AM/PM is stored.
     */
    private void openTimePicker(final EditText timeText, final GroupCommandParamsData row, final int position) {
        TimePickerDialog.OnTimeSetListener time = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                startHour = hourOfDay;
                startMinute = minute;
                updateStartTime(timeText, row, position);
            }
        };
        TimePickerDialog tp = new TimePickerDialog(context, R.style.DialogTheme, time, startHour, startMinute, true);
        tp.show();
    }

    /**
     * Writes hour:minute with both parts zero-padded. Example: hour 7 and minute 5 give "07:05",
     * and hour 14 and minute 30 give "14:30".
     */
    private void updateStartTime(EditText timeText, final GroupCommandParamsData row, int position) {
        String selectedHour;
        String selectedMinute;

        if (startHour < 10) {
            selectedHour = String.format("%02d", (startHour));
        } else {
            selectedHour = String.valueOf(startHour);
        }

        if (startMinute < 10) {
            selectedMinute = String.format("%02d", startMinute);
        } else {
            selectedMinute = String.valueOf(startMinute);
        }
        timeText.setText(selectedHour + ":" + selectedMinute + "");
        row.setText(timeText.getText().toString());
        GroupCommandParamsData newRow = new GroupCommandParamsData(row.paramSysId, row.paramLabel, row.paramControlType, row.getText(), row.parameterType, row.options, row.childParams, row.addedChild, row.validations, row.isRequired);
        arrayGroupCommandParams.set(position, newRow);
    }

    /**
     * Closes the overlay and stores the overlay's text as-is as the row's value, then rebinds
     * every row so the field shows it. The text is not parsed, so an empty entry stores an empty
     * string.
     */
    private void updateIntValue(View v, EditText textView, GroupCommandParamsData row, int position) {
        hideSoftKeyBoard(v);
        screen.setVisibility(View.GONE);
        insertNumberSection.setVisibility(View.GONE);
        GroupCommandParamsData newRow = new GroupCommandParamsData(row.paramSysId, row.paramLabel, row.paramControlType, textView.getText().toString().toString(), row.parameterType, row.options, row.childParams, row.addedChild, row.validations, row.isRequired);
        arrayGroupCommandParams.set(position, newRow);
        navigationView.setVisibility(View.VISIBLE);
        notifyDataSetChanged();
    }

    /**
     * Same steps as updateIntValue for text rows. The 45-character filter has already limited the
     * text.
     */
    private void updateStringValue(View v, EditText textView, GroupCommandParamsData row, int position) {
        hideSoftKeyBoard(v);
        screen.setVisibility(View.GONE);
        insertNumberSection.setVisibility(View.GONE);
        GroupCommandParamsData newRow = new GroupCommandParamsData(row.paramSysId, row.paramLabel, row.paramControlType, textView.getText().toString().toString(), row.parameterType, row.options, row.childParams, row.addedChild, row.validations, row.isRequired);
        arrayGroupCommandParams.set(position, newRow);
        navigationView.setVisibility(View.VISIBLE);
        notifyDataSetChanged();
    }

    /**
     * Fills the caller's lists from options, with OptionDescription for labels and OptionValue for
     * values, then binds the labels to the spinner and selects the entry whose value equals the
     * row's value. A JSON error stops filling at that option. With duplicate values the last match
     * is selected, and with no match the selection is left unchanged.
     */
    private void setupDropDownMenu(ArrayList<String> values, ArrayList<String> labels, ViewHolder holder, GroupCommandParamsData row, int position) {
        try {
            for (int i = 0; i < row.options.length(); i++) {
                // Get the option at this index
                JSONObject obj = row.options.getJSONObject(i);
                // Add the option description to the labels
                labels.add(obj.getString("OptionDescription"));
                // Add the option value to the values
                values.add(obj.getString("OptionValue"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ArrayAdapter dataAdapter = new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, labels);
        holder.drop_down_spinner.setAdapter(dataAdapter);

        for (int i = 0; i < values.size(); i++) {
            if (values.get(i).equals(row.paramValue)) {
                holder.drop_down_spinner.setSelection(i);
            }
        }
    }

    /**
     * Only a value that parses to 1 checks the switch, and any other integer unchecks it. The
     * value must be integer text, since Integer.parseInt throws NumberFormatException on empty or
     * non-numeric input.
     */
    private void setupSwitch(SwitchCompat switch_command, String value) {
        if (Integer.parseInt(value) == 1) {
            switch_command.setChecked(true);
        } else {
            switch_command.setChecked(false);
        }
    }

    /**
     * Keeps the given lists by reference and rebinds every row so the error areas follow them. A
     * later getDataFromArray clears these same lists, which then belong to the caller.
     */
    public void notifyErrorMessaging(List<String> errorValidationArray, List<TwoStringsArray> twoStringsArray) {
        this.errorValidationArray = errorValidationArray;
        this.twoStringsArray = twoStringsArray;
        notifyDataSetChanged();
    }

    /**
     * Clears the error state, then turns each row, hidden ones included, into one JSON object. The
     * object uses the keys read from child JSON plus IsVisible, and AddedChild is always written
     * as false.
     */
    public JSONArray getDataFromArray() {
        errorValidationArray.clear();
        twoStringsArray.clear();
        JSONArray masterArray = new JSONArray();
        for (int i = 0; i < getItemCount(); i++) {
            GroupCommandParamsData row = arrayGroupCommandParams.get(i);
            // Edits the child JSON objects in place, so each row's own childParams also ends up
            // with AddedChild set to false.
            for (int i2 = 0; i2 < row.childParams.length(); i2++) {
                try {
                    JSONObject obj1 = row.childParams.getJSONObject(i2);
                    obj1.put("AddedChild", false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            JSONObject obj = new JSONObject();
            try {
                obj.put("SystemId", row.paramSysId);
                obj.put("Label", row.paramLabel);
                obj.put("ControlType", row.paramControlType);
                obj.put("Value", row.paramValue);
                obj.put("ParameterType", row.parameterType);
                obj.put("Options", row.options);
                obj.put("IsVisible", row.isVisible);
                obj.put("ChildParameters", row.childParams);
                obj.put("AddedChild", false);
                obj.put("Validations", row.validations);
                obj.put("IsRequired", row.isRequired);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            masterArray.put(obj);
        }
        return masterArray;
    }


}
