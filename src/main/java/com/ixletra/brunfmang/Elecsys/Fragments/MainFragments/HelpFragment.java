/*
 * Shows the help screen, where a phone number text and a call button both open the dialer with a
 * fixed number. The setup happens in onViewCreated: it titles the action bar "Help", clears its
 * subtitle, wires both click listeners to this fragment and records an analytics screen view.
 * onPrepareOptionsMenu hides the sort items of the shared menu, and setupUI makes touches on the
 * toolbar hide the soft keyboard.
 */
package com.ixletra.brunfmang.Elecsys.Fragments.MainFragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.ixletra.brunfmang.watchdogpc.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class HelpFragment extends Fragment implements View.OnClickListener {
    /* Settings */
    private Context context;
    private FloatingActionButton fab_phone;
    private TextView main_content, phone_number;

    /* Google Analytics*/
    public static GoogleAnalytics analytics; // Google Analytics
    public static Tracker tracker; // Google Analytics

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context outlives the activity and is used only for the color lookup and
        // for analytics.
        context = getActivity().getApplicationContext();
        // Attaches the keyboard-hiding touch listener to the activity's toolbar and to each of its
        // children.
        setupUI(getActivity().findViewById(R.id.toolbar));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.help_fragment_layout, container, false);
        return view;
    }

    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getActivity().setTitle("Help");
        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle("");
        // Without this call, onPrepareOptionsMenu is not invoked for this fragment.
        setHasOptionsMenu(true);

        main_content = (TextView) view.findViewById(R.id.main_content);
        phone_number = (TextView) view.findViewById(R.id.phone_number);
        fab_phone = (FloatingActionButton) view.findViewById(R.id.fab_call);

        // The button tint comes from a color state list resource, so its color can change with the
        // button's pressed state.
        ColorStateList colorStateList = ContextCompat.getColorStateList(context, R.color.fab_call_ripple_color);
        fab_phone.setBackgroundTintList(colorStateList);

        phone_number.setOnClickListener(this);
        // Both views share one listener, and onClick does not check which of them was tapped.
        fab_phone.setOnClickListener(this);

        /* Google Analytics */
        analytics = GoogleAnalytics.getInstance(context);
        // Hits are batched and dispatched every 1800 seconds. Because this runs in onViewCreated,
        // a screen view is sent each time the view is created, including on return from the back
        // stack.
        analytics.setLocalDispatchPeriod(1800);

        tracker = analytics.newTracker("UA-00000000-0"); // Replace this with actual tracker id
        tracker.setScreenName("Help");
        tracker.send(new HitBuilders.ScreenViewBuilder().build()); // Google Analytics
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Disable all unwanted options
        MenuItem menuAlert = menu.findItem(R.id.action_sort_by_alert);
        MenuItem menuName = menu.findItem(R.id.action_sort_by_name);
        MenuItem menuFavorite = menu.findItem(R.id.action_sort_by_favorites);

        // Hides the sort items of the shared menu, which have no use on this screen.
        menuFavorite.setVisible(false);
        menuAlert.setVisible(false);
        menuName.setVisible(false);
    }

    @Override
    public void onClick(View v) {
        // ACTION_DIAL opens the dialer with the number filled in but leaves placing the call to
        // the user, so no call permission is needed.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:5555550100"));
        startActivity(intent);
    }

    @SuppressLint("ClickableViewAccessibility")
    public void setupUI(View view) {
        // EditText views are skipped so touching an input keeps its keyboard. The listener returns
        // false, so the touch still reaches normal handling.
        if (!(view instanceof EditText) && view != null) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard((AppCompatActivity) getActivity());
                    return false;
                }
            });
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    public void hideSoftKeyboard(AppCompatActivity aCompactActivity) {
        if (aCompactActivity != null) {
            InputMethodManager imm = (InputMethodManager) aCompactActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The decor view's token covers the whole window, so the keyboard is hidden whichever
            // view has focus.
            imm.hideSoftInputFromWindow(aCompactActivity.getWindow().getDecorView().getWindowToken(), 0);
        }
    }

}
