/*
 * Turns a site-info string into a flat list of rows and lets the user edit them in place. The rows
 * are section titles, single-line entries, multi-line text, nested link lists and a trailing "ADD
 * NEW" button. Edits happen in overlays found in the host's root view: a text entry section with
 * done and close buttons, a slide-up list menu placed in a fragment container, and a date picker
 * dialog. Text and date edits write back through updateField or insertNewStaticField, which change
 * siteInfoList and notify the RecyclerView. The slide-up menu fragment receives this adapter, the
 * row and its index. All overlays share one dimming screen view, and tapping it dismisses
 * whichever overlay is open.
 */
package com.ixletra.brunfmang.Elecsys.Fragments.SiteFragments.SiteInfoTab.EditSiteInfo;

import android.app.DatePickerDialog;
import android.content.Context;
import android.text.InputType;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ixletra.brunfmang.Elecsys.Fragments.SiteFragments.SiteInfoTab.Adapters.SiteFamilyLinksAdapter;
import com.ixletra.brunfmang.Elecsys.Fragments.SiteFragments.SiteInfoTab.Models.DisplaySiteInfoModel;
import com.ixletra.brunfmang.Elecsys.Fragments.SiteFragments.SiteInfoTab.Models.FamilyLink;
import com.ixletra.brunfmang.Elecsys.Fragments.SiteFragments.SiteInfoTab.Models.SiteInfoModel;
import com.ixletra.brunfmang.Elecsys.Helpers.SlideUpMenu.SlideUpMenuListViewFragment;
import com.ixletra.brunfmang.watchdogpc.R;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;

public class EditSiteInfoAdapter extends RecyclerView.Adapter<EditSiteInfoAdapter.ViewHolder> {

    /**
     * Lookup lists for the slide-up menu, parsed once in the constructor and passed to every
     * SlideUpMenuListViewFragment this adapter creates.
     */
    private ArrayList<SiteInfoModel.TimeZone> timeZonesList;
    private ArrayList<SiteInfoModel.Carrier> carrieslist;
    private ArrayList<SiteInfoModel.Country> countrieslist;
    private ArrayList<SiteInfoModel.Group> groupslist;
    /**
     * The rows backing the RecyclerView; the last element is the "ADD NEW" button row, which
     * insertNewStaticField depends on to place new rows before it.
     */
    private ArrayList<DisplaySiteInfoModel> siteInfoList;
    /**
     * Reassigned on every bind of an "array" row, so it only refers to the adapter of the most
     * recently bound link list.
     */
    private ArrayAdapter<FamilyLink> linksAdapter;
    private Context mContext;
    private String siteName;
    private String infoList;
    /**
     * Assigned in initilaizeParentViews, so it is null until the first view holder has been
     * created.
     */
    private InputMethodManager imm;
    /**
     * Rebuilt on every date-picker opening so it captures the row and index that were tapped.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener;

    /**
     * Overlay views shared by all rows, looked up in the host root view rather than in a row; they
     * stay null until onCreateViewHolder has run once.
     */
    private RelativeLayout screen;
    private RelativeLayout insertNumberSection;
    private EditText textViewArea;
    private ImageButton doneBtn;
    private ImageButton closeBtn;
    private RelativeLayout slideInMenu;

    /**
     * Parses infoList into models, inserts section title rows, appends a button row labelled "ADD
     * NEW" with width 100, and converts the result into display rows; the four lookup strings are
     * parsed separately for the list menus.
     */
    public EditSiteInfoAdapter(String infoList, Context mContext, String siteName, String timeZonesInfo, String carriersInfo, String countriesInfo, String groupsInfo) {
        this.infoList = infoList;
        this.mContext = mContext;
        this.siteName = siteName;
        ArrayList<SiteInfoModel> siteInfoArrayList = new SiteInfoModel().setup(this.infoList, false);
        ArrayList<SiteInfoModel> siteInfoArrayListWithTitleHeaders = new SiteInfoModel().addTitleSectionHeaders(siteInfoArrayList);
        String addTitle = "Add New".toUpperCase();
        SiteInfoModel mSiteInfoModel = new SiteInfoModel(false, "button", addTitle, "", 100);
        // Inserting at size() appends, so the button is always the final row when the adapter
        // starts.
        siteInfoArrayListWithTitleHeaders.add(siteInfoArrayListWithTitleHeaders.size(), mSiteInfoModel);
        this.siteInfoList = new DisplaySiteInfoModel().setup(siteInfoArrayListWithTitleHeaders);
        this.timeZonesList = new SiteInfoModel().setupTimeZones(timeZonesInfo);
        this.carrieslist = new SiteInfoModel().setupCarries(carriersInfo);
        this.countrieslist = new SiteInfoModel().setupCountries(countriesInfo);
        this.groupslist = new SiteInfoModel().setupGroups(groupsInfo);
    }

    @Override
    public EditSiteInfoAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Every row uses the same layout containing all variants; the bind methods decide which
        // section is visible.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.site_info_tab_rows_layout, viewGroup, false);
        // Replaces the constructor's context with the view's, which the date picker dialog and the
        // FragmentActivity cast in displaySlideInMenu then use.
        this.mContext = view.getContext();
        // Runs for each new holder, so the overlay views are looked up again and the screen
        // listener is reassigned every time.
        initilaizeParentViews(viewGroup);
        return new EditSiteInfoAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final EditSiteInfoAdapter.ViewHolder holder, int i) {
        final DisplaySiteInfoModel row = siteInfoList.get(i);
        final int index = i;
        // Only "title", "textview", "button" and "array" have dedicated layouts; every other type,
        // such as "list", "datetime" or "static", is shown as a single-line entry row.
        switch (row.dataTypeL) {
            case "title":
                prepareTitleSectionHeader(holder, i, row); break;
            case "textview":
                prepareTextView(holder, row, index); break;
            case "button":
                prepareAddNewStaticFieldSectionRow(holder, index, row); break;
            case "array":
                prepareArrayLinks(holder, row); break;
            default:
                prepareEntryDisplayRow(holder, row, index);
        }
    }

    /**
     * An "array" row's value is itself parsed as site info and turned into FamilyLink entries
     * shown in a nested ListView.
     */
    private void prepareArrayLinks(EditSiteInfoAdapter.ViewHolder holder, DisplaySiteInfoModel row) {
        holder.displayEntryLayout.setVisibility(View.GONE);
        holder.titleRowLayout.setVisibility(View.GONE);
        holder.multiLineTextViewRow.setVisibility(View.GONE);
        holder.addNewStaticFieldRow.setVisibility(View.GONE);
        boolean isEditable = false;
        ArrayList<SiteInfoModel> linkList = new SiteInfoModel().setup(row.valueL, isEditable);
        ArrayList<FamilyLink> displayLinks = new DisplaySiteInfoModel().setupLinks(linkList);
        ViewGroup.LayoutParams params = holder.arrayLinksRow.getLayoutParams();
        // The nested list gets an explicit pixel height: with exactly one link it is 0 and the row
        // is hidden below; otherwise it is (n + 1) * 95, e.g. 3 links give 380 and 0 links give
        // 95.
        params.height = displayLinks.size() != 1 ? (displayLinks.size() + 1) * 95 : 0;
        holder.arrayLinksRow.setLayoutParams(params);
        linksAdapter = new SiteFamilyLinksAdapter(mContext, displayLinks, siteName, isEditable);
        holder.siteFamilyList.setAdapter(linksAdapter);
        holder.arrayLinksRow.setVisibility(displayLinks.size() == 1 ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows a multi-line field with a lock icon when the row is not editable; tapping it opens the
     * shared text entry popup.
     */
    private void prepareTextView(EditSiteInfoAdapter.ViewHolder holder, final DisplaySiteInfoModel row, final int index) {
        holder.displayEntryLayout.setVisibility(View.GONE);
        holder.titleRowLayout.setVisibility(View.GONE);
        holder.multiLineTextViewRow.setVisibility(View.VISIBLE);
        holder.arrayLinksRow.setVisibility(View.GONE);
        holder.addNewStaticFieldRow.setVisibility(View.GONE);
        holder.lockMulti.setVisibility(!row.isEditableL ? View.VISIBLE : View.GONE);
        // The literal text "null" (after trimming) is shown as an empty field.
        String value = row.valueL.trim().equals("null") ? "" : row.valueL.trim();
        holder.multiLineField.setText(value);
        holder.multiLineTextLayout.setHint(row.labelL);
        holder.multiLineField.setEnabled(row.isEditTextField(row.dataTypeL, row.isEditableL));
        // Not focusable but clickable, so a tap goes to the click listener and the popup instead
        // of editing inline.
        holder.multiLineField.setFocusable(false);
        holder.multiLineField.setClickable(true);
        holder.multiLineField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes false for shouldUpdateLabel, so confirming the popup replaces this row's
                // value rather than inserting a new row.
                displayTextViewEntryPopup(row, holder.multiLineField.getText().toString(), false, index);
            }
        });
    }

    private void prepareEntryDisplayRow(EditSiteInfoAdapter.ViewHolder holder, final DisplaySiteInfoModel row, final Integer index) {
        holder.displayEntryLayout.setVisibility(View.VISIBLE);
        holder.titleRowLayout.setVisibility(View.GONE);
        holder.multiLineTextViewRow.setVisibility(View.GONE);
        holder.arrayLinksRow.setVisibility(View.GONE);
        holder.addNewStaticFieldRow.setVisibility(View.GONE);

        // Hides the right lock icon; it is not needed when editing site info.
        holder.rightRelativeLayout.setVisibility(View.GONE);
        // And now for the left relative layout...
        row.setLockIconAsTrashIconIfNeeded(holder.leftLock, row.dataTypeL, mContext, row.isEditableL);
        // Only rows of type "static" (any case) get a delete listener; others receive null, which
        // also clears a listener left on a recycled holder.
        holder.leftLock.setOnClickListener(!row.dataTypeL.toLowerCase().equals("static") ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteStaticField(index);
            }
        });
        holder.leftTextLayout.setHint(row.labelL);
        holder.leftTextField.setHint(row.labelL);
        // An empty value or the text "null" becomes a single space before prepareValue formats it.
        String labelLValue = (row.valueL.isEmpty() || row.valueL.equals("null")) ? " " : row.valueL;
        String preparedValue = row.prepareValue(row.labelL, labelLValue);
        holder.leftTextField.setText(preparedValue);
        holder.leftTextField.setEnabled(row.isEditTextField(row.dataTypeL, row.isEditableL));
        holder.leftTextField.setFocusable(false);
        holder.leftTextField.setClickable(true);
        holder.leftTextField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picks the editor by type: "list" opens the slide-up menu, "datetime" the date
                // picker, and anything else the text entry popup, prefilled with the field's
                // current text.
                switch (row.dataTypeL) {
                    case "list":
                        displaySlideInMenu(row, index);
                        break;
                    case "datetime":
                        prepareDatePicker(row, index);
                        break;
                    default:
                        displayTextViewEntryPopup(row, holder.leftTextField.getText().toString(), false, index);
                        break;
                }
            }
        });
    }

    /**
     * Title rows show only the section label; the edit pen is hidden while editing.
     */
    private void prepareTitleSectionHeader(EditSiteInfoAdapter.ViewHolder holder, int i, DisplaySiteInfoModel row) {
        holder.displayEntryLayout.setVisibility(View.GONE);
        holder.titleRowLayout.setVisibility(View.VISIBLE);
        holder.multiLineTextViewRow.setVisibility(View.GONE);
        holder.arrayLinksRow.setVisibility(View.GONE);
        holder.addNewStaticFieldRow.setVisibility(View.GONE);
        holder.sectionTitle.setText(row.labelL);
        holder.editPen.setVisibility(View.GONE);
    }

    /**
     * The trailing button row opens the text popup empty with shouldUpdateLabel true, so
     * confirming adds a new static row labelled with the typed text.
     */
    private void prepareAddNewStaticFieldSectionRow(ViewHolder holder, final int i, final DisplaySiteInfoModel row) {
        holder.displayEntryLayout.setVisibility(View.GONE);
        holder.titleRowLayout.setVisibility(View.GONE);
        holder.multiLineTextViewRow.setVisibility(View.GONE);
        holder.arrayLinksRow.setVisibility(View.GONE);
        holder.addNewStaticFieldRow.setVisibility(View.VISIBLE);
        holder.addNewFieldButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayTextViewEntryPopup(row, "", true, i);
            }
        });
    }

    /**
     * The entry field is shared by all rows, so a type not listed here keeps whatever input type
     * the previous popup set.
     */
    private void setTextViewInputType(String _dataType) {
        switch (_dataType) {
            case "static":
            case "textview":
            case "string":
                textViewArea.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE |
                        InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE | InputType.TYPE_CLASS_TEXT);
                break;
            case "int":
            case "float":
                textViewArea.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED |
                        InputType.TYPE_CLASS_NUMBER);
                break;
        }
    }

    /**
     * Finds the overlay views by id from the root of the RecyclerView's hierarchy, so the host
     * layout must contain them.
     */
    private void initilaizeParentViews(final ViewGroup viewGroup) {
        imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        screen = viewGroup.getRootView().findViewById(R.id.screen);
        insertNumberSection = viewGroup.getRootView().findViewById(R.id.insert_number_section);
        textViewArea = viewGroup.getRootView().findViewById(R.id.text_view_area);
        doneBtn = viewGroup.getRootView().findViewById(R.id.doneBtn);
        closeBtn = viewGroup.getRootView().findViewById(R.id.closeBtn);
        slideInMenu = viewGroup.getRootView().findViewById(R.id.slide_up_layout);
        prepareTransparentBackgroundView();
    }

    /**
     * Tapping the dim background closes any open overlay; setting the listener also makes the
     * screen clickable, which dismissPopupViews checks.
     */
    private void prepareTransparentBackgroundView() {
        screen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopupViews(v);
            }
        });
    }

    /**
     * Opens a themed date picker preset to today, using the zero-based month field from Time
     * exactly as DatePickerDialog expects.
     */
    private void prepareDatePicker(final DisplaySiteInfoModel row, final int index) {
        Time today = new Time();
        today.setToNow();
        mDateSetListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // DatePicker months are zero-based
                String newDate = day+"/"+(month + 1)+"/"+year;
                // The string has no zero padding: month index 0 and day 5 give "5/1/" followed by
                // the year.
                updateField(index, row, newDate);
            }
        };

        DatePickerDialog dialog = new DatePickerDialog(mContext, R.style.DialogTheme, mDateSetListener, today.year, today.month, today.monthDay);
        dialog.show();
    }

    /**
     * Inserts before the final "ADD NEW" row. With 10 rows and the button at 9, the new row goes
     * to 9, the size becomes 11, and position 11 - 2 = 9 is notified. Both sides are "static",
     * editable, width 100, labelled with the text and with an empty value.
     */
    public void insertNewStaticField(String text) {
        Integer widthL = 100;
        Integer widthR = 100;
        DisplaySiteInfoModel mNewInfo = new DisplaySiteInfoModel(true, "static", text, "", widthL, true, "static", text, "", widthR);
        siteInfoList.add(siteInfoList.size() - 1, mNewInfo);
        notifyItemInserted(siteInfoList.size() - 2);
    }

    /**
     * After removal, later rows shift down, so they are rebound from index onward to refresh the
     * index each click listener captured.
     */
    public void deleteStaticField(int index) {
        siteInfoList.remove(index);
        notifyItemRemoved(index);
        notifyItemRangeChanged(index, siteInfoList.size());
    }

    /**
     * Builds a replacement row that keeps the old row's flags, types and widths and sets both
     * values to newValue; notifyDataSetChanged then rebinds every row.
     */
    public void updateField(int index, DisplaySiteInfoModel row, String newValue) {
        DisplaySiteInfoModel mUpdatedRow = new DisplaySiteInfoModel(row.isEditableL, row.dataTypeL, row.labelR, newValue, row.widthL, row.isEditableR, row.dataTypeR,
                row.labelR, newValue, row.widthR);
        siteInfoList.set(index, mUpdatedRow);
        notifyDataSetChanged();
    }

    /**
     * Hides the keyboard using the window token of the given view; a null view does nothing.
     */
    private void hideSoftKeyBoard(View v) {
        if (v != null) {
            InputMethodManager mImeMgr = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            mImeMgr.hideSoftInputFromWindow(v.getWindowToken(),0);
        }
    }

    /**
     * Every call replaces the editor, done and close listeners, so only the latest row and
     * position are acted on. Both the keyboard's Done action and the done button trim the text,
     * then insert a new row when shouldUpdateLabel is true or update the row at position
     * otherwise, and finally close the overlay.
     */
    private void displayTextViewEntryPopup(final DisplaySiteInfoModel row, String text, final Boolean shouldUpdateLabel, final int position) {
        displayBackgroundScreen();
        insertNumberSection.setVisibility(View.VISIBLE);
        setTextViewInputType(row.dataTypeL);
        textViewArea.setSingleLine();
        textViewArea.setText(text);
        textViewArea.selectAll();
        textViewArea.requestFocus();
        // SHOW_IMPLICIT asks for the keyboard without forcing it, right after the field takes
        // focus.
        imm.showSoftInput(textViewArea, InputMethodManager.SHOW_IMPLICIT);

        textViewArea.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (shouldUpdateLabel) {
                        insertNewStaticField(textViewArea.getText().toString().trim());
                    } else {
                        updateField(position, row, textViewArea.getText().toString().trim());
                    }
                    dismissPopupViews(v);
                    // Returning true only for IME_ACTION_DONE lets other editor actions keep their
                    // default handling.
                    handled = true;
                }
                return handled;
            }
        });

        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shouldUpdateLabel) {
                    insertNewStaticField(textViewArea.getText().toString().trim());
                } else {
                    updateField(position, row, textViewArea.getText().toString().trim());
                }

                dismissPopupViews(v);
            }
        });

        // Close button was clicked...
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopupViews(v);
            }
        });
    }

    /**
     * Slides the menu panel up and places a new SlideUpMenuListViewFragment in fragment_container.
     * The row label is lowercased and its spaces removed as the key, e.g. "Time Zone" becomes
     * "timezone". The context must be a FragmentActivity or the cast throws.
     * commitAllowingStateLoss lets the transaction go through even after state has been saved.
     */
    private void displaySlideInMenu(final DisplaySiteInfoModel row, final int index) {
        displayBackgroundScreen();
        Animation slideUpAnimation = AnimationUtils.loadAnimation(mContext, R.anim.bottom_up);
        slideInMenu.startAnimation(slideUpAnimation);
        slideInMenu.setVisibility(View.VISIBLE);
        SlideUpMenuListViewFragment slideUpMenu = new SlideUpMenuListViewFragment(mContext, "editSiteInfo", groupslist,
                countrieslist, carrieslist, timeZonesList, row.labelL.toLowerCase().replace(" ", ""), this, row, index);
        ((FragmentActivity)mContext).getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, slideUpMenu)
                .commitAllowingStateLoss();
    }

    public void dismissPopupViews(View v) {
        // The screen is clickable once prepareTransparentBackgroundView has set its listener;
        // until then this method does nothing.
        if (screen.isClickable()) {
            screen.setVisibility(View.GONE);
            Animation slideDownAnimation = AnimationUtils.loadAnimation(mContext, R.anim.bottom_down);

            // isShown also checks the view's ancestors, so only overlays that are actually on
            // screen animate out, and the keyboard is hidden only when the text entry was open.
            if (insertNumberSection.isShown()) {
                insertNumberSection.startAnimation(slideDownAnimation);
                insertNumberSection.setVisibility(View.GONE);
                hideSoftKeyBoard(v);
            }

            if (slideInMenu.isShown()){
                slideInMenu.startAnimation(slideDownAnimation);
                slideInMenu.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the dim background and fades it from fully transparent to opaque over 500 ms, once.
     */
    private void displayBackgroundScreen() {
        screen.setVisibility(View.VISIBLE);
        AlphaAnimation alphaFadeIn = new AlphaAnimation(0.0f,1.0f);
        alphaFadeIn.setDuration(500);
        alphaFadeIn.setRepeatCount(0);
        alphaFadeIn.setInterpolator(new AccelerateInterpolator());
        alphaFadeIn.setRepeatMode(0);
        screen.startAnimation(alphaFadeIn);
    }

    /**
     * Returns the live list the adapter edits, so changes made through it affect the displayed
     * rows.
     */
    public ArrayList<DisplaySiteInfoModel> getDisplaySiteInfoModel() {
        return siteInfoList;
    }

    /**
     * Compares the lowercased left label with label as given, so callers must pass lowercase text;
     * returns the first match or -1.
     */
    public int getIndexOfLabel(String label) {
        int indx = -1;
        for (int i=0; i<siteInfoList.size(); i++) {
            if (siteInfoList.get(i).labelL.toLowerCase().equals(label)) {
                indx = i;
                break;
            }
        }
        return indx;
    }

    /**
     * An index at or past the end yields a new empty model, while a negative index still throws
     * from ArrayList.get.
     */
    public DisplaySiteInfoModel getObjcect(int index) {
        return siteInfoList.size() > index ? siteInfoList.get(index) : new DisplaySiteInfoModel();
    }

    @Override
    public int getItemCount() {
        // The count includes title rows and the trailing button row.
        return siteInfoList.size();
    }

    //ViewHolder
    public class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Each holder carries the views for every row variant; the bind methods show one section
         * and hide the others.
         */
        public RelativeLayout rightRelativeLayout;
        public LinearLayout displayEntryLayout;
        public LinearLayout titleRowLayout;
        public LinearLayout multiLineTextViewRow;
        public LinearLayout addNewStaticFieldRow;
        public LinearLayout arrayLinksRow;

        public EditText multiLineField;

        public TextInputLayout multiLineTextLayout;
        public TextInputLayout leftTextLayout;
        public TextInputLayout rightTextLayout;

        public EditText leftTextField;
        public EditText rightTextField;

        public TextView sectionTitle;

        public ImageView lockMulti;
        public ImageView rightLock;
        public ImageView leftLock;
        public ImageView editPen;

        public ListView siteFamilyList;
        public Button addNewFieldButton;

        public ViewHolder(View v) {
            super(v);
            rightRelativeLayout = v.findViewById(R.id.right_relative_layout);
            displayEntryLayout = v.findViewById(R.id.site_data_row);
            titleRowLayout = v.findViewById(R.id.title_section_row);
            multiLineTextLayout = v.findViewById(R.id.multi_line_text_layout);
            multiLineTextViewRow = v.findViewById(R.id.multi_line_text_view_section_row);
            arrayLinksRow = v.findViewById(R.id.array_links);
            addNewStaticFieldRow = v.findViewById(R.id.add_new_static_field_section_row);
            leftTextField = v.findViewById(R.id.left_text_field);
            leftTextLayout = v.findViewById(R.id.left_text_layout);
            rightTextField = v.findViewById(R.id.right_text_field);
            rightTextLayout = v.findViewById(R.id.right_text_layout);
            multiLineField = v.findViewById(R.id.multi_line_text_field);
            editPen = v.findViewById(R.id.action_edit);
            lockMulti = v.findViewById(R.id.lock_multi);
            rightLock = v.findViewById(R.id.lock_right);
            leftLock = v.findViewById(R.id.lock_left);
            sectionTitle = v.findViewById(R.id.section_title);
            siteFamilyList = v.findViewById(R.id.site_family_links);
            addNewFieldButton = v.findViewById(R.id.add_new_button);
        }
    }
}
