/*
 * Binds a list of channel settings to editable RecyclerView rows, choosing a row layout and an
 * editor from each setting's dataType string: free text and numbers, two-option toggles,
 * checkboxes, seek-bar ranges, paired "left:right" values, and option lists. Text and paired
 * values are edited in one shared overlay made of a backdrop, a text area, and done and close
 * buttons; each row's click handler takes that overlay over by reassigning its listeners. Option
 * lists instead open a slide-up fragment inside the hosting screen. Each edit writes the new value
 * into the setting object, keeps its isModified, oldValue and originalOldValue fields consistent
 * so that going back to the earlier value clears the flag, and records the setting in the host's
 * changedSettingsList. The overlay views and the input-method manager are fetched in
 * onCreateViewHolder, so the bind handlers depend on a row having been created first.
 */
package com.ixletra.brunfmang.Elecsys.Features.Unit_Config;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.ixletra.brunfmang.watchdogpc.R;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Adapter whose view types 1 to 6 come from getItemViewType, while onBindViewHolder derives its
 * own numbering from dataType again. Both switches must be kept in step when a type is added: for
 * example "range" is view type 5, which creates a RangeViewHolder, and it is bind case 8, which
 * casts to RangeViewHolder.
 */
public class UnitConfigSettingsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    /**
     * Read by position and mutated in place: edits change fields of its elements, and the adapter
     * never adds or removes entries.
     */
    public List<ChannelObjectSetting> settingsList;
    /**
     * Dimming backdrop behind the shared text overlay; editable text and shunt rows make any touch
     * on it close the overlay.
     */
    private RelativeLayout screen;
    /**
     * Container of the shared overlay; it is shown and hidden together with the backdrop.
     */
    private RelativeLayout insertNumberSection;
    /**
     * Shared commit button; every tap on an editable field replaces its click listener, so it
     * always commits to the field tapped most recently.
     */
    private ImageButton doneBtn;
    /**
     * Shared cancel button, also rebound on each open; it hides the overlay without writing a
     * value.
     */
    private ImageButton closeBtn;
    /**
     * Single text area reused by every text and shunt field; its content, input type and editor
     * listener are reset each time a field opens it.
     */
    private EditText textViewArea;
    /**
     * Overwritten on each onCreateViewHolder with the inflated row's context, then used for
     * colors, toasts, the keyboard and animations.
     */
    private Context context;
    /**
     * Used only to show the keyboard for the overlay; hideSoftKeyBoard gets its own manager from
     * the context instead.
     */
    private InputMethodManager imm;

    /**
     * Host screen that owns changedSettingsList and the fragment manager that holds the slide-up
     * option menu.
     */
    private UnitConfigSettingsList master;
    /**
     * Slide-up panel that showSlideUpMenu animates in and also hands to the menu fragment.
     */
    private RelativeLayout slide_up_layout_setting_list;
    /**
     * Backdrop behind the slide-up panel, faded in by showSlideUpMenu and passed on to the menu
     * fragment.
     */
    private RelativeLayout dark_screen_setting_list;

    /**
     * Stores only the references it is given; the overlay views stay null until the first
     * onCreateViewHolder looks them up.
     */
    public UnitConfigSettingsListAdapter(UnitConfigSettingsList master,List<ChannelObjectSetting> settingsList, RelativeLayout dark_screen_setting_list, RelativeLayout slide_up_layout_setting_list){
        this.settingsList = settingsList;
        this.dark_screen_setting_list = dark_screen_setting_list;
        this.slide_up_layout_setting_list = slide_up_layout_setting_list;
        this.master = master;
    }

    /**
     * Row for text and number settings and for option-list settings; til carries the floating
     * hint, and mainSection is the tappable area that list rows use.
     */
    public class StringViewHolder extends RecyclerView.ViewHolder{
        public TextInputLayout til;

        public EditText stringText;
        public LinearLayout mainSection;
        public ImageView dotsIcon;
        public ImageView adminIcon;

        public StringViewHolder(View view){
            super(view);
            stringText = view.findViewById(R.id.settingText);
            mainSection = view.findViewById(R.id.channel_section);
            dotsIcon = view.findViewById(R.id.unit_config_dots_icon);
            til = view.findViewById(R.id.stringTextLayout);
            adminIcon = view.findViewById(R.id.unit_config_admin_icon);
        }
    }
    /**
     * Row for two-option settings, one button per option.
     */
    public class BitViewHolder extends RecyclerView.ViewHolder{
        public TextView description;
        public Button button1;
        public Button button2;
        public ImageView adminIcon;

        public BitViewHolder(View view){
            super(view);
            button1 = (Button)view.findViewById(R.id.unit_config_button1);
            button2 = (Button)view.findViewById(R.id.unit_config_button2);
            description = view.findViewById(R.id.unit_config_textViewDescription);
            adminIcon = view.findViewById(R.id.unit_config_admin_icon);
        }
    }

    /**
     * Row for on/off settings stored as "1" or "0".
     */
    public class CheckboxViewHolder extends RecyclerView.ViewHolder{
        public CheckBox checkbox;
        public ImageView adminIcon;

        public CheckboxViewHolder(View view){
            super(view);
            checkbox = (CheckBox)view.findViewById(R.id.unit_config_checkbox);
            adminIcon = (ImageView) view.findViewById(R.id.unit_config_admin_icon);
        }
    }
    /**
     * Row for numeric settings shown as a seek bar between min and max bounds, with a units label.
     */
    public class RangeViewHolder extends RecyclerView.ViewHolder{
        public TextView label;
        public TextView units;
        public ImageView adminIcon;
        public TextView minLabel;
        public TextView minAmount;
        public TextView maxLabel;
        public TextView maxAmount;
        public SeekBar seekBar;

        public RangeViewHolder(View view){
            super(view);
            label = (TextView) view.findViewById(R.id.unit_config_range_label);
            units = (TextView) view.findViewById(R.id.unit_config_seekBar_units);
            adminIcon = (ImageView) view.findViewById(R.id.unit_config_admin_icon);
            minLabel = (TextView) view.findViewById(R.id.unit_config_range_min_label);
            maxLabel = (TextView) view.findViewById(R.id.unit_config_range_max_label);
            seekBar = (SeekBar) view.findViewById(R.id.unit_config_seekBar);
            minAmount = (TextView) view.findViewById(R.id.unit_config_range_min);
            maxAmount = (TextView) view.findViewById(R.id.unit_config_range_max);
        }
    }

    /**
     * Row for a value stored as two parts joined by ":", edited as a left and a right field.
     */
    public class ShuntViewHolder extends RecyclerView.ViewHolder{
        public EditText leftText;
        public EditText rightText;
        public LinearLayout mainSection;
        public ImageView adminIcon;
        public TextView label;

        public ShuntViewHolder(View view){
            super(view);
            leftText = view.findViewById(R.id.leftShuntText);
            rightText = view.findViewById(R.id.rightShuntText);
            mainSection = view.findViewById(R.id.channel_section);
            adminIcon = view.findViewById(R.id.unit_config_admin_icon);
            label = (TextView) view.findViewById(R.id.unit_config_shunt_label);
        }
    }

    /**
     * Maps dataType to the layout family: float, int and string share type 1, and list, datatype
     * and any unmatched string get type 4. dataType must not be null, because a switch on a null
     * String throws NullPointerException.
     */
    @Override
    public int getItemViewType(int position){
        String dataType = settingsList.get(position).dataType;
        // The fallback for unknown types, so that onBindViewHolder's default branch receives the
        // StringViewHolder it casts to.
        int viewType = 4;
        switch(dataType){
            case "bit" : viewType = 2; break;
            case "checkbox": viewType = 3; break;
            case "float": viewType = 1; break;
            case "int": viewType = 1; break;
            case "list": viewType = 4;break;
            case "range": viewType = 5; break;
            case "string": viewType = 1; break;
            case "shunt": viewType = 6; break;
            case "datatype": viewType = 4; break;
        }
        return viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        View row;
        // Looked up on every call, so the fields always point at the overlay in the current
        // window.
        screen = parent.getRootView().findViewById(R.id.screen_unit_config_black);
        insertNumberSection = parent.getRootView().findViewById(R.id.unit_config_insert_number_section);
        doneBtn = parent.getRootView().findViewById(R.id.unit_config_doneBtn);
        closeBtn = parent.getRootView().findViewById(R.id.unit_config_closeBtn);
        textViewArea = parent.getRootView().findViewById(R.id.unit_config_text_view_area);

        // No default case is needed, because getItemViewType only ever returns values from 1 to 6,
        // so vh is always set.
        switch(viewType){
            case 1:
                row = LayoutInflater.from(parent.getContext()).inflate(R.layout.unit_config_settings_string_row, parent, false);
                // imm is assigned when a type 1 or type 6 row is created; the overlay editors then
                // reuse it.
                imm = (InputMethodManager) row.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                context = row.getContext();
                vh = new StringViewHolder(row);
                break;
            case 2:
                row = LayoutInflater.from(parent.getContext()).inflate(R.layout.unit_config_settings_bit_row,parent,false);
                context = row.getContext();
                vh = new BitViewHolder(row);
                break;
            case 3:
                row = LayoutInflater.from(parent.getContext()).inflate(R.layout.unit_config_settings_checkbox_row, parent, false);
                context = row.getContext();
                vh = new CheckboxViewHolder(row);
                break;
            case 4:
                // Option-list rows reuse the string layout but skip the input-method manager,
                // because they open a slide-up menu instead of the keyboard.
                row = LayoutInflater.from(parent.getContext()).inflate(R.layout.unit_config_settings_string_row, parent, false);
                context = row.getContext();
                vh = new StringViewHolder(row);
                break;
            case 5:
                row = LayoutInflater.from(parent.getContext()).inflate(R.layout.unit_config_settings_range_row, parent, false);
                context = row.getContext();
                vh = new RangeViewHolder(row);
                break;
            case 6: row = LayoutInflater.from(parent.getContext()).inflate(R.layout.unit_config_settings_shunt_row,parent,false);
                imm = (InputMethodManager) row.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                context = row.getContext();
                vh = new ShuntViewHolder(row);
                break;

        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ChannelObjectSetting row = settingsList.get(position);

        String dataType = row.dataType;
        // The second numbering; -1 for an unknown dataType falls to the default branch, matching
        // getItemViewType's fallback to the string layout.
        int viewType = -1;
        switch(dataType){
            case "string": viewType = 0; break;
            case "float": viewType = 1; break;
            case "int": viewType = 2; break;
            case "bit": viewType = 3; break;
            case "checkbox": viewType = 4; break;
            case "list": viewType = 5;break;
            case "datatype": viewType = 6; break;
            case "range": viewType = 8; break;
            case "shunt": viewType = 9; break;
        }
        switch(viewType){  //viewType 1, 2 is a string also
            case 0:
            case 1:
            case 2: //this is a string
                // The cast holds because string, float and int all map to view type 1, which
                // creates a StringViewHolder.
                StringViewHolder stringHolder = (StringViewHolder) holder;
                stringHolder.dotsIcon.setVisibility(View.GONE);
                stringHolder.stringText.setHint(row.label);
                // A tint from resources is applied to the admin icon on each bind, so a recycled
                // holder never keeps another row's tint.
                int color = context.getResources().getColor(R.color.alertColorTopBar);
                stringHolder.adminIcon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                stringHolder.til.setHint(row.label);
                stringHolder.stringText.setText(row.value);
                // Not focusable, so a tap does not open an inline keyboard; editing goes through
                // the shared overlay instead.
                stringHolder.stringText.setFocusable(false);


                // Only edit level "C", in either case, hides the admin icon; any other level shows
                // it and a tap on it shows a short toast.
                if(row.editLevel.equalsIgnoreCase("C")){
                    stringHolder.adminIcon.setVisibility(View.GONE);
                }else{
                    stringHolder.adminIcon.setVisibility(View.VISIBLE);
                    stringHolder.adminIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Toast.makeText(context, "Admin Field" , Toast.LENGTH_SHORT).show();
                        }
                    });
                }


                // Read-only rows clear the click listener, because a recycled holder may still
                // carry one from an editable row.
                if(!row.readOnly){
                    //for string fields
                    //handles clicking on the text field
                    stringHolder.stringText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Opens the overlay: backdrop, container, text area and done button
                            // all become visible.
                            screen.setVisibility(View.VISIBLE);
                            insertNumberSection.setVisibility(View.VISIBLE);
                            textViewArea.setVisibility(View.VISIBLE);
                            doneBtn.setVisibility(View.VISIBLE);


                            // Input settings are applied on every open, because shunt fields reuse
                            // the same text area and reconfigure it too.
                            textViewArea.setSingleLine();
                            textViewArea.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);

                            // Prefilled with the field's current text and fully selected, so
                            // typing replaces the old value.
                            textViewArea.setText(stringHolder.stringText.getText());
                            textViewArea.selectAll();
                            textViewArea.requestFocus();
                            imm.showSoftInput(textViewArea, InputMethodManager.SHOW_IMPLICIT);
                            // Replacing the listeners on the shared text area and buttons drops
                            // those of any field opened before, so only this row is written on
                            // commit.
                            textViewArea.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                @Override
                                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                    // Only the IME done action commits and consumes the event;
                                    // other actions return false and keep their default handling.
                                    if(actionId == EditorInfo.IME_ACTION_DONE) {
                                        hideSoftKeyBoard(v);
                                        screen.setVisibility(View.GONE);
                                        insertNumberSection.setVisibility(View.GONE);
                                        stringHolder.stringText.setText(textViewArea.getText());
                                        // Example: value "10" edited to "12" stores oldValue "10"
                                        // and sets isModified. A later edit back to "10", in any
                                        // case, matches oldValue, so oldValue returns to
                                        // originalOldValue and the flag clears. An edit to "15"
                                        // instead keeps oldValue "10".
                                        if (!row.isModified) { //not modified yet
                                            row.oldValue = row.value; //store old value
                                            row.isModified = true;
                                        } else { //modified
                                            if (row.oldValue.equalsIgnoreCase(textViewArea.getText().toString())) {
                                                row.oldValue = row.originalOldValue;//revert back to the original value
                                                row.isModified = false; //set to false
                                            }
                                        }
                                        // Written after the comparison, which tests the new text
                                        // against oldValue and not against the current value.
                                        row.value = textViewArea.getText().toString();
                                        // The row is listed even when the edit restored the
                                        // earlier value; isModified is what records whether it
                                        // differs.
                                        addToChangedList(row);
                                        return true;
                                    }
                                    return false;
                                }
                            });

                            // The done button runs the same commit steps as the IME done action,
                            // so both routes update the row the same way.
                            doneBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    hideSoftKeyBoard(view);
                                    screen.setVisibility(View.GONE);
                                    insertNumberSection.setVisibility(View.GONE);
                                    stringHolder.stringText.setText(textViewArea.getText());
                                    if (!row.isModified) { //not modified yet
                                        row.oldValue = row.value; //store old value
                                        row.isModified = true;
                                    } else { //modified
                                        if (row.oldValue.equalsIgnoreCase(textViewArea.getText().toString())) {
                                            row.oldValue = row.originalOldValue;//revert back to the original value
                                            row.isModified = false; //set to false
                                        }
                                    }
                                    row.value = textViewArea.getText().toString();
                                    addToChangedList(row);
                                }
                            });

                            // Cancel hides the overlay and writes nothing; the typed text stays in
                            // the text area until the next open overwrites it.
                            closeBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    hideSoftKeyBoard(view);
                                    screen.setVisibility(View.GONE);
                                    insertNumberSection.setVisibility(View.GONE);
                                }
                            });
                        }

                    });


                    //for the holding section

                    screen.setClickable(true);
                    // While the backdrop is clickable, any touch on it closes the overlay and the
                    // keyboard without committing; returning false leaves the touch to the view's
                    // own handling.
                    screen.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (screen.isClickable()) {
                                screen.setVisibility(View.GONE);
                                insertNumberSection.setVisibility(View.GONE);
                                hideSoftKeyBoard(v);
                            } else {
                                return true;
                            }
                            return false;
                        }

                    });

                }else{
                    stringHolder.stringText.setOnClickListener(null);
                }
                break;

            case 3: //this is type bit
                // Valid because "bit" is view type 2, which creates a BitViewHolder.
                BitViewHolder bitHolder = (BitViewHolder) holder;
                int color1 = context.getResources().getColor(R.color.alertColorTopBar);
                bitHolder.adminIcon.setColorFilter(color1, PorterDuff.Mode.SRC_ATOP);
                bitHolder.description.setText(row.label);

                //determine admin icon visibility
                if(row.editLevel.equalsIgnoreCase("C")){
                    bitHolder.adminIcon.setVisibility(View.GONE);
                }else{
                    bitHolder.adminIcon.setVisibility(View.VISIBLE);
                    bitHolder.adminIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Toast.makeText(context, "Admin Field" , Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                // Keys and display names are split into parallel lists in the map's iteration
                // order: index 0 drives button1 and index 1 drives button2. get(0) and get(1)
                // throw IndexOutOfBoundsException if listOptions has fewer than two entries, and
                // any entries past the second are ignored.
                ArrayList<String> levelValues = new ArrayList<>();
                ArrayList<String> levelNames = new ArrayList<>();

                for (Map.Entry<String, String> entry : row.listOptions.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();

                    levelValues.add(key);
                    levelNames.add(value);
                }

                bitHolder.button1.setText(levelNames.get(0));
                bitHolder.button2.setText(levelNames.get(1));

                // Highlights button1 when the value equals the first key, ignoring case; any other
                // value highlights button2. Example: with keys iterated as "0" then "1" and value
                // "1", button2 is highlighted.
                if(row.value.equalsIgnoreCase(levelValues.get(0))){
                    bitHolder.button1.getBackground().setColorFilter(context.getResources().getColor(R.color.backyard_dotColor),PorterDuff.Mode.SRC_ATOP);
                    bitHolder.button2.getBackground().setColorFilter(context.getResources().getColor(R.color.basic_background),PorterDuff.Mode.SRC_ATOP);


                }else{
                    bitHolder.button1.getBackground().setColorFilter(context.getResources().getColor(R.color.basic_background),PorterDuff.Mode.SRC_ATOP);
                    bitHolder.button2.setBackgroundColor(Color.GREEN);
                    bitHolder.button2.getBackground().setColorFilter(context.getResources().getColor(R.color.backyard_dotColor),PorterDuff.Mode.SRC_ATOP);
                }

                // Read-only toggles only lose clickability; their colors still show the stored
                // value.
                if(row.readOnly){
                    bitHolder.button1.setClickable(false);
                    bitHolder.button2.setClickable(false);
                }else{

                    // Acts only while the first option is selected, so tapping an already selected
                    // button2 does nothing. Changing back counts as a revert when oldValue equals
                    // the second key.
                    bitHolder.button2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(row.value.equalsIgnoreCase(levelValues.get(0))){
                                bitHolder.button1.getBackground().setColorFilter(context.getResources().getColor(R.color.basic_background),PorterDuff.Mode.SRC_ATOP);
                                bitHolder.button2.setBackgroundColor(Color.GREEN);
                                bitHolder.button2.getBackground().setColorFilter(context.getResources().getColor(R.color.backyard_dotColor),PorterDuff.Mode.SRC_ATOP);
                                if (!row.isModified){
                                    row.oldValue = row.value;
                                    row.isModified = true;
                                }else{
                                    if(row.oldValue.equalsIgnoreCase(levelValues.get(1))){
                                        row.oldValue = row.originalOldValue;
                                        row.isModified = false;
                                    }
                                }
                                row.value = levelValues.get(1);
                                addToChangedList(row);
                                // Rebinds every row, so both buttons are recolored from the new
                                // value on the next bind.
                                notifyDataSetChanged();
                            }
                        }
                    });

                    // Mirror of button2: acts only while the second option is selected, and a
                    // revert is detected when oldValue equals the first key.
                    bitHolder.button1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(row.value.equalsIgnoreCase(levelValues.get(1))){
                                bitHolder.button1.getBackground().setColorFilter(context.getResources().getColor(R.color.backyard_dotColor),PorterDuff.Mode.SRC_ATOP);
                                bitHolder.button2.getBackground().setColorFilter(context.getResources().getColor(R.color.basic_background),PorterDuff.Mode.SRC_ATOP);
                                bitHolder.button2.setBackgroundColor(Color.GREEN);
                                if (!row.isModified){
                                    row.oldValue = row.value;
                                    row.isModified = true;
                                }else{
                                    if(row.oldValue.equalsIgnoreCase(levelValues.get(0))){
                                        row.oldValue = row.originalOldValue;
                                        row.isModified = false;
                                    }
                                }
                                row.value = levelValues.get(0);
                                addToChangedList(row);
                                notifyDataSetChanged();
                            }
                        }
                    });
                }
                break;

            case 4: //this is type checkbox
                // Valid because "checkbox" is view type 3, which creates a CheckboxViewHolder.
                CheckboxViewHolder checkboxHolder = (CheckboxViewHolder) holder;

                //adds color to the admin icon
                int color2 = context.getResources().getColor(R.color.alertColorTopBar);
                checkboxHolder.adminIcon.setColorFilter(color2, PorterDuff.Mode.SRC_ATOP);

                //determine admin icon visibility
                if(row.editLevel.equalsIgnoreCase("C")){
                    checkboxHolder.adminIcon.setVisibility(View.GONE);
                }else{
                    checkboxHolder.adminIcon.setVisibility(View.VISIBLE);
                    checkboxHolder.adminIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Toast.makeText(context, "Admin Field" , Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                checkboxHolder.checkbox.setText(row.label);
                // The listener is detached before setChecked, so setting the state of a recycled
                // holder does not run the previous row's listener and flip its value.
                checkboxHolder.checkbox.setOnCheckedChangeListener(null);
                if(row.value.equalsIgnoreCase("1")){//checked when the value is 1
                    checkboxHolder.checkbox.setChecked(true);
                }else{
                    checkboxHolder.checkbox.setChecked(false);
                }

                // Read-only boxes become unclickable; editable ones must be made clickable again,
                // because a recycled holder may have had clicks turned off.
                if(row.readOnly){
                    checkboxHolder.checkbox.setClickable(false);
                }else {
                    checkboxHolder.checkbox.setClickable(true);
                    checkboxHolder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // A checkbox has two states, so every second change returns to the
                            // start and no comparison is needed. Example with value "0": the first
                            // tap stores oldValue "0", sets isModified and makes value "1"; the
                            // second tap restores originalOldValue, clears the flag and makes
                            // value "0".
                            if (!row.isModified) {
                                row.oldValue = row.value;
                                row.isModified = true;
                            } else {
                                row.oldValue = row.originalOldValue;
                                row.isModified = false;
                            }

                            // The new value is flipped from the stored value rather than read from
                            // isChecked; any stored value other than "1" becomes "1".
                            if (row.value.equalsIgnoreCase("1")) {
                                row.value = "0";
                            } else {
                                row.value = "1";
                            }
                            addToChangedList(row);
                        }
                    });
                }
                break;

            case 8: //this is a range datatype
                // Valid because "range" is view type 5, which creates a RangeViewHolder.
                RangeViewHolder rangeHolder = (RangeViewHolder) holder;
                //adds color to the admin icon
                int color3 = context.getResources().getColor(R.color.alertColorTopBar);
                rangeHolder.adminIcon.setColorFilter(color3, PorterDuff.Mode.SRC_ATOP);

                //determine admin icon visibility
                if(row.editLevel.equalsIgnoreCase("C")){
                    rangeHolder.adminIcon.setVisibility(View.GONE);
                }else{
                    rangeHolder.adminIcon.setVisibility(View.VISIBLE);
                    rangeHolder.adminIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Toast.makeText(context, "Admin Field" , Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                rangeHolder.label.setText(row.label);
                String minValueUnit = "";
                String maxValueUnit = "";
                String unit = "";

                // Reads option keys: "max" and "min" set the end labels and the bounds, "unit"
                // writes the current value followed by the unit, "tick" and "step" fall through to
                // an empty case, and other keys are ignored. A missing min or max leaves an empty
                // string, which parses to 0.
                for (Map.Entry<String, String> entry : row.listOptions.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();

                    switch(key){
                        case "max" : rangeHolder.maxAmount.setText(value);  maxValueUnit = value;  break;
                        case "min" : rangeHolder.minAmount.setText(value); minValueUnit = value; break;
                        case "tick" : ;
                        case "step" : ; break;
                        case "unit" : rangeHolder.units.setText(row.value + " " + value);  unit =  value;break;
                    }
                }

                // Detached first, so setMin, setMax and setProgress during binding do not run a
                // recycled listener and mark the row modified.
                rangeHolder.seekBar.setOnSeekBarChangeListener(null);
                // Bounds go through getDoubleFromString and are truncated by the int cast: "7.9"
                // gives 7 and "-2.5" gives -2.
                rangeHolder.seekBar.setMin((int) getDoubleFromString(minValueUnit));
                rangeHolder.seekBar.setMax((int) getDoubleFromString(maxValueUnit));
                rangeHolder.seekBar.setProgress((int) getDoubleFromString(row.value));
                //if the readOnly property is set to true, then make so that the user cannot
                //touch and change the value of the seekbar

                if (row.readOnly){
                    // Consuming every touch keeps the seek bar from receiving drags while it is
                    // still drawn normally.
                    rangeHolder.seekBar.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return true;
                        }
                    });
                }else{
                    // Cleared because a recycled holder may still carry the touch blocker of a
                    // read-only row.
                    rangeHolder.seekBar.setOnTouchListener(null);
                    // The unit is copied into a final local so the anonymous listener can use it.
                    final String unitResult = unit;
                    rangeHolder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        // Kept on the listener instance, which belongs to this one bind.
                        int progressChangedValue = 0;
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // fromUser is not checked, so any progress change counts as an edit.
                            // Drags report every step, so addToChangedList runs many times and its
                            // label check keeps a single entry. Example: value "40" dragged to 41
                            // stores oldValue "40"; dragging back to 40 matches oldValue and
                            // clears the flag.
                            progressChangedValue = progress;
                            //whenever the progress of the seekbar has changed, its new progress
                            //will be stored as its value

                            if(!row.isModified){
                                row.oldValue = row.value;
                                row.isModified = true;
                            }else{
                                if(row.oldValue.equalsIgnoreCase(Integer.toString(progressChangedValue))){
                                    row.oldValue = row.originalOldValue;//revert back to the original value
                                    row.isModified = false; //set to false
                                }
                            }
                            row.value = Integer.toString(progressChangedValue);
                            // The units label is rebuilt from the progress, so it shows the
                            // integer position and not the original text of the value.
                            rangeHolder.units.setText(progressChangedValue + " " + unitResult);

                            addToChangedList(row);
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {}

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {}

                    });
                }
                break;

            case 9: //this is a shunt datatype
                // Valid because "shunt" is view type 6, which creates a ShuntViewHolder.
                ShuntViewHolder shuntHolder = (ShuntViewHolder) holder;

                //Color for admin icon
                int color5 = context.getResources().getColor(R.color.alertColorTopBar);
                shuntHolder.adminIcon.setColorFilter(color5, PorterDuff.Mode.SRC_ATOP);

                //determine admin icon visibility
                if(row.editLevel.equalsIgnoreCase("C")){
                    shuntHolder.adminIcon.setVisibility(View.GONE);
                }else{
                    shuntHolder.adminIcon.setVisibility(View.VISIBLE);
                    shuntHolder.adminIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Toast.makeText(context, "Admin Field" , Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                // Both halves are non-focusable; they are edited through the shared overlay like
                // text rows.
                shuntHolder.leftText.setFocusable(false);
                shuntHolder.rightText.setFocusable(false);

                shuntHolder.label.setText(row.label);

                // The value must contain ":" with text after it. split drops trailing empty
                // strings, so "50" or "50:" yields one element and indexing [1] throws
                // ArrayIndexOutOfBoundsException. Example: "50:75" shows "50" on the left and "75"
                // on the right.
                String[] shuntValues = row.value.split(":");
                shuntHolder.leftText.setText(shuntValues[0]);
                shuntHolder.rightText.setText(shuntValues[1]);
                if(!row.readOnly){
                    //Handles button click events
                    final ShuntViewHolder finalShuntHolder = shuntHolder;
                    shuntHolder.leftText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            screen.setVisibility(View.VISIBLE);
                            insertNumberSection.setVisibility(View.VISIBLE);
                            textViewArea.setVisibility(View.VISIBLE);
                            doneBtn.setVisibility(View.VISIBLE);

                            textViewArea.setSingleLine();
                            textViewArea.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);

                            textViewArea.setText(finalShuntHolder.leftText.getText());
                            textViewArea.selectAll();
                            textViewArea.requestFocus();
                            imm.showSoftInput(textViewArea, InputMethodManager.SHOW_IMPLICIT);
                            textViewArea.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                @Override
                                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                                        hideSoftKeyBoard(v);
                                        screen.setVisibility(View.GONE);
                                        insertNumberSection.setVisibility(View.GONE);
                                        finalShuntHolder.leftText.setText(textViewArea.getText());
                                        // The right part is read again from the current row value
                                        // at commit, so an earlier right-side edit is kept.
                                        // Example: "50:75" with the left edited to "60" becomes
                                        // "60:75".
                                        String[] rightValue = row.value.split(":");

                                        if (!row.isModified) { //not modified yet
                                            row.oldValue = row.value; //store old value
                                            row.isModified = true;
                                        } else { //modified
                                            // Revert detection compares the whole rebuilt pair
                                            // with oldValue, so it only clears the flag when both
                                            // halves match the pre-edit value.
                                            if (row.oldValue.equalsIgnoreCase(textViewArea.getText().toString() + ":" + rightValue[1])) {
                                                row.oldValue = row.originalOldValue;//revert back to the original value
                                                row.isModified = false; //set to false
                                            }
                                        }
                                        row.value = textViewArea.getText().toString() + ":" + rightValue[1];
                                        addToChangedList(row);
                                        return true;

                                    }
                                    return false;
                                }
                            });
                            // Same commit steps as the IME action, for a tap on the shared done
                            // button.
                            doneBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    hideSoftKeyBoard(view);
                                    screen.setVisibility(View.GONE);
                                    insertNumberSection.setVisibility(View.GONE);
                                    finalShuntHolder.leftText.setText(textViewArea.getText());
                                    String[] rightValue = row.value.split(":");

                                    if(!row.isModified){ //not modified yet
                                        row.oldValue = row.value; //store old value
                                        row.isModified = true;
                                    }else{ //modified
                                        if(row.oldValue.equalsIgnoreCase(textViewArea.getText().toString() + ":" + rightValue[1])){
                                            row.oldValue = row.originalOldValue;//revert back to the original value
                                            row.isModified = false; //set to false
                                        }

                                    }
                                    row.value = textViewArea.getText().toString() + ":" + rightValue[1];
                                    addToChangedList(row);


                                }
                            });
                            // Cancel hides the overlay and leaves both the field and the row value
                            // unchanged.
                            closeBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    hideSoftKeyBoard(view);
                                    screen.setVisibility(View.GONE);
                                    insertNumberSection.setVisibility(View.GONE);
                                }
                            });
                        }
                    });

                    // Separate final copy for the right-hand listeners.
                    final ShuntViewHolder finalShuntHolder2 = shuntHolder;
                    // Mirror of the left editor that rewrites only the part after ":". Example:
                    // "50:75" with the right edited to "80" becomes "50:80".
                    shuntHolder.rightText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            screen.setVisibility(View.VISIBLE);
                            insertNumberSection.setVisibility(View.VISIBLE);
                            textViewArea.setVisibility(View.VISIBLE);
                            doneBtn.setVisibility(View.VISIBLE);

                            textViewArea.setSingleLine();
                            textViewArea.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);

                            textViewArea.setText(finalShuntHolder2.rightText.getText());
                            textViewArea.selectAll();
                            textViewArea.requestFocus();
                            imm.showSoftInput(textViewArea, InputMethodManager.SHOW_IMPLICIT);
                            textViewArea.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                @Override
                                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                    if(actionId == EditorInfo.IME_ACTION_DONE) {
                                        hideSoftKeyBoard(v);
                                        screen.setVisibility(View.GONE);
                                        insertNumberSection.setVisibility(View.GONE);
                                        finalShuntHolder2.rightText.setText(textViewArea.getText());
                                        // The left part comes from the current row value, so a
                                        // pending left-side edit is preserved.
                                        String[] leftValue = row.value.split(":");

                                        if (!row.isModified) { //not modified yet
                                            row.oldValue = row.value; //store old value
                                            row.isModified = true;
                                        } else { //modified
                                            if (row.oldValue.equalsIgnoreCase(leftValue[0] + ":" + textViewArea.getText().toString())) {
                                                row.oldValue = row.originalOldValue;//revert back to the original value
                                                row.isModified = false; //set to false
                                            }
                                        }
                                        row.value = leftValue[0] + ":" + textViewArea.getText().toString();
                                        addToChangedList(row);
                                        return true;

                                    }
                                    return false;
                                }
                            });
                            doneBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    hideSoftKeyBoard(view);
                                    screen.setVisibility(View.GONE);
                                    insertNumberSection.setVisibility(View.GONE);
                                    finalShuntHolder2.rightText.setText(textViewArea.getText());

                                    // Read at commit time, after any other edit, for the same
                                    // reason as in the editor action path.
                                    String[] leftValue = row.value.split(":");


                                    if (!row.isModified) { //not modified yet
                                        row.oldValue = row.value; //store old value
                                        row.isModified = true;
                                    } else { //modified
                                        if (row.oldValue.equalsIgnoreCase(leftValue[0] + ":" + textViewArea.getText().toString())) {
                                            row.oldValue = row.originalOldValue;//revert back to the original value
                                            row.isModified = false; //set to false
                                        }
                                    }
                                    row.value = leftValue[0] + ":" + textViewArea.getText().toString();
                                    addToChangedList(row);


                                }
                            });
                            closeBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    hideSoftKeyBoard(view);
                                    screen.setVisibility(View.GONE);
                                    insertNumberSection.setVisibility(View.GONE);
                                }
                            });
                        }
                    });

                    //for the holding section

                    screen.setClickable(true);
                    // Same backdrop handling as the text rows; a touch closes the overlay and
                    // keyboard without committing.
                    screen.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (screen.isClickable()) {
                                screen.setVisibility(View.GONE);
                                insertNumberSection.setVisibility(View.GONE);
                                hideSoftKeyBoard(v);
                            } else {
                                return true;
                            }
                            return false;
                        }

                    });
                }else{
                    // Both halves lose their listeners, so a recycled holder from an editable
                    // shunt row cannot open the overlay.
                    shuntHolder.leftText.setOnClickListener(null);
                    shuntHolder.rightText.setOnClickListener(null);
                }
                break;

            default: //list and other types are picked from the slide up menu
                // Valid because list, datatype and unknown types all use view type 4, which
                // creates a StringViewHolder.
                StringViewHolder listHolder = (StringViewHolder) holder;
                int color4 = context.getResources().getColor(R.color.alertColorTopBar);
                listHolder.adminIcon.setColorFilter(color4, PorterDuff.Mode.SRC_ATOP);
                // Shows the display name stored under the current value's key, not the raw value.
                listHolder.stringText.setText(row.listOptions.get(row.value));

                //determine admin icon visibility
                if(row.editLevel.equalsIgnoreCase("C")){
                    listHolder.adminIcon.setVisibility(View.GONE);
                }else{
                    listHolder.adminIcon.setVisibility(View.VISIBLE);
                    listHolder.adminIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Toast.makeText(context, "Admin Field" , Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                listHolder.stringText.setFocusable(false);
                // The hint is set only on the TextInputLayout here, unlike text rows, which set it
                // on the field as well.
                listHolder.til.setHint(row.label);

                // Read-only list rows are made unclickable in both the row section and the text
                // field.
                if(row.readOnly){
                    listHolder.stringText.setClickable(false);
                    listHolder.mainSection.setClickable(false);
                }else{
                    // Both the row section and the non-focusable text field open the same menu for
                    // this setting.
                    listHolder.mainSection.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showSlideUpMenu(row);
                        }
                    });

                    listHolder.stringText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showSlideUpMenu(row);
                        }
                    });
                }
                break;
        }

    }

    @Override
    public int getItemCount() {
        // One row per setting; the count follows the list passed in, which must not be null.
        return settingsList.size();
    }

    /**
     * Exposes the host screen that was passed to the constructor.
     */
    public UnitConfigSettingsList getMasterContext(){
        return this.master;
    }

    /**
     * Adds the setting to the host's changed list unless an entry with the same label, ignoring
     * case, is already there. Example: with "Gain" listed, editing a setting labelled "gain" adds
     * nothing. The list holds the same object that later edits mutate, so it always sees the
     * latest value.
     */
    private void addToChangedList(ChannelObjectSetting temp){
        //check to make sure this setting has not been added yet
        boolean found = false;
        for(int i = 0; i < master.changedSettingsList.size(); i++){
            if(temp.label.equalsIgnoreCase(master.changedSettingsList.get(i).label)){
                found = true;
                break;
            }
        }
        if(!found){
            master.changedSettingsList.add(temp);
        }
    }

    /**
     * Opens the option menu for one setting: a new menu fragment gets the setting, its options,
     * the two views and the host, and replaces whatever occupies the container, so only one menu
     * is shown at a time. The dark backdrop fades from transparent to opaque over 500 ms with an
     * accelerating curve, playing once, while the panel plays the bottom_up animation and becomes
     * visible.
     */
    private void showSlideUpMenu(ChannelObjectSetting temp){
        UnitConfigSettingListSlideUpMenu settingListSlideUpMenu = new UnitConfigSettingListSlideUpMenu();
        settingListSlideUpMenu.setData(temp, temp.listOptions);
        settingListSlideUpMenu.setViews(dark_screen_setting_list, slide_up_layout_setting_list);
        settingListSlideUpMenu.setMasterActivity(master);

        // commit schedules the transaction rather than running it at once, so the fragment
        // attaches after this method returns.
        master.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container_setting_list, settingListSlideUpMenu).commit();
        dark_screen_setting_list.setVisibility(View.VISIBLE);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(500);
        alphaAnimation.setRepeatCount(0);
        alphaAnimation.setInterpolator(new AccelerateInterpolator());
        alphaAnimation.setRepeatMode(0);
        dark_screen_setting_list.startAnimation(alphaAnimation);

        Animation animation = AnimationUtils.loadAnimation(context, R.anim.bottom_up);
        slide_up_layout_setting_list.startAnimation(animation);
        slide_up_layout_setting_list.setVisibility(View.VISIBLE);
    }

    private int getIntResourceByName(String aString) {
        String packageName = context.getPackageName();
        return context.getResources().getIdentifier(aString.toLowerCase(), "drawable", packageName);
    }

    /**
     * Hides the keyboard for the window of the given view, using a manager fetched from the stored
     * context; a null view is ignored.
     */
    private void hideSoftKeyBoard(View v) {
        if (v != null) {
            InputMethodManager imm =
                    (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Parses the first whitespace-separated token as a double and negates it when the only other
     * token is "S" or "W". Example: "12.5 S" gives -12.5, "abc" gives 0.0 without trying to parse,
     * and "" fails to parse and also gives 0.0.
     */
    private double getDoubleFromString(String text){
        // Leading whitespace yields an empty first token: " 5" splits into "" and "5", so the
        // result is 0.0.
        String [] separated = text.split("\\s+"); //splits text on space
        double parsedText = 0.0;

        // A first token made only of ASCII letters skips parsing; mixed text such as "5V" still
        // tries parseDouble, fails, and falls back to 0.0.
        boolean isLetter = Pattern.matches("[a-zA-Z]+", separated[0]);
        if(!isLetter) {
            try {
                parsedText = Double.parseDouble(separated[0]);
            } catch (Exception e) {
                parsedText = 0.0;

            }
        }

        // if south or west then should be negative 
        if(separated.length == 2){
            if(separated[1].equals("S") || separated[1].equals("W")){
                parsedText *= -1;
            }
        }
        // Values within 0.0001 of zero come back as 0.0, which also turns the -0.0 from "0 S" into
        // 0.0. Example: "0.00005" returns 0.0.
        if(Math.abs(parsedText) < 0.0001) return 0.0;
        return parsedText;
    }
}
