/*
 * A list fragment that shows the SlideUpRowData rows through CustomAdapter and reports the tapped
 * row to a target fragment as a sort choice. Row positions 0, 1 and 2 send a "sort" extra of "1",
 * "2" and "3" through the target's onActivityResult. After that the fragment pops the back stack
 * and hides the panel. showSlideUpMenu looks up the panel and dim overlay in the activity and
 * stores them with the context. hideSlideUpMenu reuses those, so showing must come first.
 */
package com.ixletra.brunfmang.Elecsys.Helpers.SlideUpMenu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.ixletra.brunfmang.Elecsys.Helpers.SlideUpMenu.Adapter.CustomAdapter;
import com.ixletra.brunfmang.Elecsys.Helpers.SlideUpMenu.Data.SlideUpRowData;
import com.ixletra.brunfmang.watchdogpc.R;

import java.util.ArrayList;

public class SlideUpMenuFragment extends ListFragment {
    private RelativeLayout slide_up_layout;
    private RelativeLayout dark_screen;
    private Context        context;
    /**
     * Stays empty when the no-argument constructor is used, and the list then shows no rows.
     */
    private ArrayList<SlideUpRowData> arrayList = new ArrayList<>();

    public SlideUpMenuFragment() {
    }

    /**
     * Keeps the caller's list reference, which prepareSlideUpContent hands to the adapter.
     */
    public SlideUpMenuFragment(ArrayList<SlideUpRowData> arr) {
        arrayList = arr;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter takes the host's context, which a fragment recreated by the system also has.
        prepareSlideUpContent(getContext());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ListView listView = getListView();
        // Removing dividers and the scrollbar leaves the row layouts to provide all visual
        // separation.
        listView.setDivider(null);
        listView.setVerticalScrollBarEnabled(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        Intent in = new Intent();
        // Positions past 2 take the default branch, so the intent reaches the target without a
        // "sort" extra.
        switch (position) {
            case 0:
                in.putExtra("sort", "1");
                break;
            case 1:
                in.putExtra("sort", "2");
                break;
            case 2:
                in.putExtra("sort", "3");
                break;
            default:
        }

        // Expects a target fragment and request code set with setTargetFragment before the click.
        // The result is always RESULT_OK.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, in);
        getFragmentManager().popBackStack();
        // Relies on the context and views stored by an earlier showSlideUpMenu call.
        hideSlideUpMenu();
    }

    /**
     * Sets the context and views that hideSlideUpMenu depends on, so it must be called before
     * that is used.
     */
    public void showSlideUpMenu(FragmentActivity activity, Context cont) {
        context = cont;
        slide_up_layout  = activity.findViewById(R.id.slide_up_layout);
        dark_screen = activity.findViewById(androidx.appcompat.R.id.screen);
        dark_screen.setVisibility(View.VISIBLE);

        // slide up menu display
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        // The overlay fades from fully transparent to opaque over 500 ms, once, starting slowly
        // and speeding up.
        fadeIn.setDuration(500);
        fadeIn.setRepeatCount(0);
        fadeIn.setInterpolator(new AccelerateInterpolator());
        fadeIn.setRepeatMode(0);
        dark_screen.startAnimation(fadeIn);

        Animation show = AnimationUtils.loadAnimation(context, R.anim.bottom_up);
        slide_up_layout.startAnimation(show);
        slide_up_layout.setVisibility(View.VISIBLE);

        // Tapping the dim overlay outside the panel closes the menu in the same way as choosing a
        // row.
        dark_screen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSlideUpMenu();
            }
        });
    }

    public void hideSlideUpMenu() {
        // Only the panel is animated out; the overlay disappears at once.
        Animation hide = AnimationUtils.loadAnimation(context, R.anim.bottom_down);
        slide_up_layout.startAnimation(hide);
        slide_up_layout.setVisibility(View.GONE);
        dark_screen.setVisibility(View.GONE);
    }

    private void prepareSlideUpContent(Context context) {
        // The adapter is built from the host's context, and the rows shown are the ones in
        // arrayList at onCreate time.
        CustomAdapter customAdapter = new CustomAdapter(context, arrayList);
        setListAdapter(customAdapter);
    }

}
