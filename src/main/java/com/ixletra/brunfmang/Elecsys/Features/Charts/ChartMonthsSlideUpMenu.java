/*
 * Shows a bottom sheet of eight radio buttons for choosing how many months of data ChartActivity
 * charts, from one month up to all. The host must call setViews, setParentChartActivity and
 * setCurrentMonths before the view is created, because onCreateView at once checks the button that
 * matches currentMonths. The buttons are kept exclusive by hand through currentlyChecked. Tapping
 * a new option unchecks the old one, stores the enum, sends the matching month count to the
 * activity and closes the menu. Tapping the option already chosen does nothing.
 */
package com.ixletra.brunfmang.Elecsys.Features.Charts;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.ixletra.brunfmang.watchdogpc.R;

public class ChartMonthsSlideUpMenu extends Fragment {

    /**
     * These are the menu options. Each click listener maps its option to a month count, for
     * example SIX_MONTHS sends 6 and ALL_MONTHS sends 120.
     */
    public enum Months{
        ONE_MONTH, TWO_MONTHS, THREE_MONTHS, SIX_MONTHS, NINE_MONTHS, TWELVE_MONTHS, EIGHTEN_MONTHS, ALL_MONTHS
    }

    private RelativeLayout dark_screen1;
    private RelativeLayout slide_up_layout1;
    private Context context;

    /**
     * The selected option. It must be non-null when the view is created, since the switch in
     * setMonths dereferences it and a null enum there throws.
     */
    private Months currentMonths;

    /**
     * The button shown as selected, or null before setMonths runs. Click handlers compare against
     * it to ignore repeat taps and to uncheck the previous choice.
     */
    private RadioButton currentlyChecked;
    private RadioButton radio1month;
    private RadioButton radio2months;
    private RadioButton radio3months;
    private RadioButton radio6months;
    private RadioButton radio9months;
    private RadioButton radio12months;
    private RadioButton radio18months;
    private RadioButton radioAllmonths;

    private ChartActivity parentChartActivity;

    /**
     * The framework needs a no-argument constructor to recreate the fragment; the wiring setters
     * must then be called again on the new instance.
     */
    public ChartMonthsSlideUpMenu(){
        //Empty constructor required
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chart_months_slide_up_menu, container, false);
        context = getContext();
        prepareCloseMenuBtn(view);
        // Order matters: prepareRadioButtons fills the radio fields that setMonths and clearMonths
        // use, so swapping these calls would touch null buttons.
        prepareRadioButtons(view);
        setMonths();
        return view;
    }

    public void setViews(RelativeLayout dark_screen1, RelativeLayout slide_up_layout1){
        this.dark_screen1 = dark_screen1;
        this.slide_up_layout1 = slide_up_layout1;
    }

    public void setCurrentMonths(Months currentMonths){
        this.currentMonths = currentMonths;
    }

    public void setParentChartActivity(ChartActivity parentChartActivity){
        this.parentChartActivity = parentChartActivity;
    }

    /**
     * Restores the saved selection when the view is built. All buttons are cleared first, then
     * only the one matching currentMonths is checked and remembered. For example, TWELVE_MONTHS
     * checks radio12months and leaves the other seven unchecked.
     */
    private void setMonths(){
        clearMonths();
        switch (currentMonths){
            case ONE_MONTH:
                radio1month.setChecked(true);
                currentlyChecked = radio1month;
                break;
            case TWO_MONTHS:
                radio2months.setChecked(true);
                currentlyChecked = radio2months;
                break;
            case THREE_MONTHS:
                radio3months.setChecked(true);
                currentlyChecked = radio3months;
                break;
            case SIX_MONTHS:
                radio6months.setChecked(true);
                currentlyChecked = radio6months;
                break;
            case NINE_MONTHS:
                radio9months.setChecked(true);
                currentlyChecked = radio9months;
                break;
            case TWELVE_MONTHS:
                radio12months.setChecked(true);
                currentlyChecked = radio12months;
                break;
            case EIGHTEN_MONTHS:
                radio18months.setChecked(true);
                currentlyChecked = radio18months;
                break;
            case ALL_MONTHS:
                radioAllmonths.setChecked(true);
                currentlyChecked = radioAllmonths;
                break;
        }
    }

    /**
     * Unchecks all eight buttons so that only the one set afterwards in setMonths shows as
     * selected.
     */
    private void clearMonths(){
        radio1month.setChecked(false);
        radio2months.setChecked(false);
        radio3months.setChecked(false);
        radio6months.setChecked(false);
        radio9months.setChecked(false);
        radio12months.setChecked(false);
        radio18months.setChecked(false);
        radioAllmonths.setChecked(false);
    }

    private void prepareCloseMenuBtn(final View view){
        ImageButton close_menu_btn = (ImageButton) view.findViewById(R.id.close_menu_btn);
        // The filter color has alpha zero, so the icon keeps its own look.
        close_menu_btn.setColorFilter(Color.argb(0, 0, 0, 0));
        close_menu_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSlideUpMenuMonths(view);
            }
        });
    }
    /**
     * The view argument is unused; the overlay and panel come from setViews, and the activity is
     * told to show its side buttons once the panel is hidden.
     */
    private void closeSlideUpMenuMonths(View view){
        dark_screen1.setVisibility(View.GONE);
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.bottom_down);
        slide_up_layout1.startAnimation(animation);
        slide_up_layout1.setVisibility(View.GONE);
        parentChartActivity.showSideButtons();
    }

    /**
     * Looks up each button and attaches a listener to it. All eight listeners follow one pattern
     * and differ only in the button, the enum value and the month count they send.
     */
    private void prepareRadioButtons(final View view){
        radio1month = (RadioButton) view.findViewById(R.id.radioButton1month);
        radio1month.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the button already selected is ignored, so the menu stays open and the
                // activity gets no call. The RadioButton has already checked itself before its
                // listener runs, so only the previous button needs unchecking.
                if (currentlyChecked != radio1month) {
                    // This guards the case where no button has been recorded as selected yet.
                    if(currentlyChecked != null) currentlyChecked.setChecked(false);
                    currentlyChecked = radio1month;
                    currentMonths = Months.ONE_MONTH;
                    // Only the plain month count goes to the activity. The enum stays in this
                    // menu, and setMonths uses it if the view is built again.
                    parentChartActivity.setNewMonths(1);
                    closeSlideUpMenuMonths(view);
                }
            }
        });

        radio2months = (RadioButton) view.findViewById(R.id.radioButton2months);
        radio2months.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentlyChecked != radio2months) {
                    if(currentlyChecked != null) currentlyChecked.setChecked(false);
                    currentlyChecked = radio2months;
                    currentMonths = Months.TWO_MONTHS;
                    // This follows the same steps as the one-month case, with 2 as the count sent.
                    parentChartActivity.setNewMonths(2);
                    closeSlideUpMenuMonths(view);
                }
            }
        });

        radio3months = (RadioButton) view.findViewById(R.id.radioButton3months);
        radio3months.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentlyChecked != radio3months) {
                    if(currentlyChecked != null) currentlyChecked.setChecked(false);
                    currentlyChecked = radio3months;
                    currentMonths = Months.THREE_MONTHS;
                    parentChartActivity.setNewMonths(3);
                    closeSlideUpMenuMonths(view);
                }
            }
        });

        radio6months = (RadioButton) view.findViewById(R.id.radioButton6months);
        radio6months.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentlyChecked != radio6months) {
                    if(currentlyChecked != null) currentlyChecked.setChecked(false);
                    currentlyChecked = radio6months;
                    currentMonths = Months.SIX_MONTHS;
                    parentChartActivity.setNewMonths(6);
                    closeSlideUpMenuMonths(view);
                }
            }
        });

        radio9months = (RadioButton) view.findViewById(R.id.radioButton9months);
        radio9months.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentlyChecked != radio9months) {
                    if(currentlyChecked != null) currentlyChecked.setChecked(false);
                    currentlyChecked = radio9months;
                    currentMonths = Months.NINE_MONTHS;
                    parentChartActivity.setNewMonths(9);
                    closeSlideUpMenuMonths(view);
                }
            }
        });

        radio12months = (RadioButton) view.findViewById(R.id.radioButton12months);
        radio12months.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentlyChecked != radio12months) {
                    if(currentlyChecked != null) currentlyChecked.setChecked(false);
                    currentlyChecked = radio12months;
                    currentMonths = Months.TWELVE_MONTHS;
                    parentChartActivity.setNewMonths(12);
                    closeSlideUpMenuMonths(view);
                }
            }
        });

        radio18months = (RadioButton) view.findViewById(R.id.radioButton18months);
        radio18months.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentlyChecked != radio18months) {
                    if(currentlyChecked != null) currentlyChecked.setChecked(false);
                    currentlyChecked = radio18months;
                    currentMonths = Months.EIGHTEN_MONTHS;
                    // The enum constant is spelled EIGHTEN_MONTHS and is sent as 18.
                    parentChartActivity.setNewMonths(18);
                    closeSlideUpMenuMonths(view);
                }
            }
        });

        radioAllmonths = (RadioButton) view.findViewById(R.id.radioButtonAll);
        radioAllmonths.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentlyChecked != radioAllmonths) {
                    if(currentlyChecked != null) currentlyChecked.setChecked(false);
                    currentlyChecked = radioAllmonths;
                    currentMonths = Months.ALL_MONTHS;
                    // ALL_MONTHS is sent as 120 rather than as a separate flag, so the activity
                    // receives it as an ordinary month count like the other options.
                    parentChartActivity.setNewMonths(120);
                    closeSlideUpMenuMonths(view);
                }
            }
        });

    }
}
