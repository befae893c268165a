/*
 * Shows a site's stored fields, taken from the fragment's arguments, lets the user edit them, and
 * posts the form to the server when the menu's done item is pressed. Carrier and time zone are not
 * typed: tapping either opens a slide-up picker fragment, which sends its choice back through
 * onActivityResult with request code 100, and the value is written into the field. The save runs
 * on an AsyncTask that reads the fields, sends a URL-encoded POST built through ApiData and, on a
 * 2xx reply, hands RESULT_OK to this fragment's own target, pops the back stack and slides the
 * container away. The views, dialog and InputMethodManager are all set up in onCreateView, before
 * any click or save can use them.
 */
package com.ixletra.brunfmang.Elecsys.Fragments.SiteFragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixletra.brunfmang.Elecsys.Data.ApiData;
import com.ixletra.brunfmang.Elecsys.Helpers.EditSiteInfoSlideUpMenu;
import com.ixletra.brunfmang.watchdogpc.R;
import com.google.android.material.textfield.TextInputLayout;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class EditSiteInfoFragmet extends Fragment implements View.OnClickListener {

    //field UI Component
    private Context context;
    /**
     * Read once in clickableViews for the stored role id, which decides which fields stay
     * editable.
     */
    private SharedPreferences userPrefs;
    private SharedPreferences.Editor userPrefsEditor;
    /**
     * Shown only: never focusable or clickable, and not among the values posted on save.
     */
    private EditText model;
    private EditText serialNumber;
    private EditText unitFirmware;
    private EditText carrier;
    private EditText carrierIP;
    /**
     * Its layout's hint is set to the carrier text, both on load and whenever a carrier is picked.
     */
    private EditText meid;
    private EditText siteName;
    private EditText description;
    private EditText lat;
    private EditText lon;
    private EditText timeZone;

    private TextInputLayout serialNumberLayout;
    private TextInputLayout unitFirmwareLayout;
    private TextInputLayout carrierLayout;
    private TextInputLayout carrierIPLayout;
    private TextInputLayout meidLayout;
    private TextInputLayout siteNameLayout;
    private TextInputLayout descriptionLayout;
    private TextInputLayout latLayout;
    private TextInputLayout lonLayout;
    private TextInputLayout timeZoneLayout;

    private Toolbar toolbar;
    /**
     * Overlay behind the slide-up picker; tapping it closes the picker.
     */
    private RelativeLayout dark_screen;
    private RelativeLayout slide_up_layout;
    /**
     * Looked up in the activity's views, not this fragment's, each time hideCurrentFragment runs.
     */
    private RelativeLayout slide_up_fragment_layout;

    //field Logic variable
    private ApiData apiData;
    private InputMethodManager imm;
    private Animation bottomDown;
    /**
     * Either "carrier" or "timezone"; passed to the picker as "Type" and expected back under the
     * same key.
     */
    private String slideupMenutype;
    /**
     * Not cancelable by touch or back, so it stays up until onPostExecute dismisses it.
     */
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.edit_site_info_fragment_layout, container, false);
        // Kept for later methods, including the save task's toast and the picker animations.
        context = this.getContext();
        apiData = new ApiData();
        dark_screen = (RelativeLayout) view.findViewById(R.id.dark_screen);
        slide_up_layout = (RelativeLayout) view.findViewById(R.id.slide_up_layout);
        progressDialog = new ProgressDialog(getActivity(), R.style.AppTheme_Dark_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Updating Info...");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        // Must run before prepareViewOnClickListener, which uses the EditText fields assigned
        // here; reversed, it would throw a NullPointerException.
        prepareFragmentViews(view);
        prepareViewOnClickListener();
        return view;
    }

    private void prepareSlideUpMenu() {
        dark_screen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSlideUpMenu();
            }
        });
    }

    private void prepareFragmentViews(View view) {
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        // The toolbar field is assigned just above because prepareToolbar reads it.
        prepareToolbar(view);
        // Set before anything can call hideSoftKeyBoard, which checks this field first.
        imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        prepareSlideUpMenu();
        // Layouts come before prepareEditTextsValue, which sets meidLayout's hint.
        prepareTextInputLayouts(view);
        prepareEditTexts(view);
        prepareEditTextsValue();
    }

    public void prepareEditTextsValue() {
        // The arguments must be set by the opener; a missing key gives null, which a TextView
        // shows as empty text.
        Bundle bundle = getArguments();
        model.setText(bundle.getString("model"));
        serialNumber.setText(bundle.getString("serialNumber"));
        unitFirmware.setText(bundle.getString("unitFirmware"));
        carrier.setText(bundle.getString("carrier"));
        carrierIP.setText(bundle.getString("carrierIP"));
        meid.setText(bundle.getString("meid"));
        // For example, a carrier of "X" makes "X" the hint of the meid field.
        meidLayout.setHint(carrier.getText().toString());
        siteName.setText(bundle.getString("siteName"));
        description.setText(bundle.getString("description"));
        // The argument keys "latitude" and "longitude" fill the lat and lon fields.
        lat.setText(bundle.getString("latitude"));
        lon.setText(bundle.getString("longitude"));
        timeZone.setText(bundle.getString("timeZone"));
    }

    private void prepareTextInputLayouts(View view) {
        serialNumberLayout = (TextInputLayout) view.findViewById(R.id.serialNumberLayout);
        unitFirmwareLayout = (TextInputLayout) view.findViewById(R.id.unitFirmwareLayout);
        carrierLayout = (TextInputLayout) view.findViewById(R.id.carrierLayout);
        carrierIPLayout = (TextInputLayout) view.findViewById(R.id.carrierIPLayout);
        meidLayout = (TextInputLayout) view.findViewById(R.id.meidLayout);
        siteNameLayout = (TextInputLayout) view.findViewById(R.id.siteNameLayout);
        descriptionLayout = (TextInputLayout) view.findViewById(R.id.descriptionLayout);
        latLayout = (TextInputLayout) view.findViewById(R.id.latLayout);
        lonLayout = (TextInputLayout) view.findViewById(R.id.lonLayout);
        timeZoneLayout = (TextInputLayout) view.findViewById(R.id.timeZoneLayout);
    }

    private void prepareEditTexts(View view) {
        model = (EditText) view.findViewById(R.id.model);
        serialNumber = (EditText) view.findViewById(R.id.serialNumber);
        unitFirmware = (EditText) view.findViewById(R.id.unitFirmware);
        carrier = (EditText) view.findViewById(R.id.carrier);
        carrierIP = (EditText) view.findViewById(R.id.carrierIP);
        meid = (EditText) view.findViewById(R.id.meid);
        siteName = (EditText) view.findViewById(R.id.siteName);
        description = (EditText) view.findViewById(R.id.description);
        lat = (EditText) view.findViewById(R.id.lat);
        lon = (EditText) view.findViewById(R.id.lon);
        timeZone = (EditText) view.findViewById(R.id.timeZone);
        clickableViews();
    }

    private void clickableViews() {
        model.setFocusable(false);
        model.setClickable(false);
        // Not focusable but clickable, so a tap opens the picker instead of the keyboard.
        carrier.setFocusable(false);
        carrier.setClickable(true);
        timeZone.setFocusable(false);
        timeZone.setClickable(true);
        userPrefs = context.getSharedPreferences("userPrefs", context.MODE_PRIVATE);
        userPrefsEditor = userPrefs.edit();
        // A missing role reads as "", which counts as not sysadmin.
        String userRole = userPrefs.getString("roleId", "");

        // Compared in lower case, so "SysAdmin" keeps the fields enabled. A disabled view does not
        // run its click listener, so other roles also cannot open the carrier picker.
        if (!userRole.toLowerCase().equals("sysadmin")) {
            serialNumber.setEnabled(false);
            unitFirmware.setEnabled(false);
            carrier.setEnabled(false);
            carrierIP.setEnabled(false);
            meid.setEnabled(false);
        }
    }

    /**
     * Only carrier and timeZone do anything in onClick; the others fall to its default branch.
     */
    private void prepareViewOnClickListener() {
        serialNumber.setOnClickListener(this);
        unitFirmware.setOnClickListener(this);
        carrier.setOnClickListener(this);
        carrierIP.setOnClickListener(this);
        meid.setOnClickListener(this);
        siteName.setOnClickListener(this);
        description.setOnClickListener(this);
        lat.setOnClickListener(this);
        lon.setOnClickListener(this);
        timeZone.setOnClickListener(this);
    }

    private void prepareToolbar(View itemView) {
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        // The close icon is tinted white; SRC_ATOP keeps the icon's shape and replaces its colour.
        Drawable backArrow = this.getResources().getDrawable(R.drawable.ic_close_white);
        backArrow.setColorFilter(this.getResources().getColor(R.color.white_color), PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(backArrow);
        // Closing from the navigation icon slides the sheet away without saving.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideCurrentFragment();
            }
        });
        getActivity().setTitle("Edit Info");
        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle("");
        // Without this, onCreateOptionsMenu is never called and the done item would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items added by the host so only the done item shows.
        menu.clear();
        inflater.inflate(R.menu.menu_done, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.done_button:
                // A new task each time, since an AsyncTask instance can be executed only once.
                saveInformationInForm saveInformationInForm = new saveInformationInForm();
                //post the form to the server
                saveInformationInForm.execute();
                return true;
            default:
        }
        return super.onOptionsItemSelected(item);
    }

    private class saveInformationInForm extends AsyncTask<Void, Void, Void> {
        /**
         * Starts false and is set only after a response arrives, so any exception leaves it false.
         */
        private boolean saved;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A fresh client per save, closed in the finally block.
            HttpClient httpClient = new DefaultHttpClient();
            // ApiData builds the request for the Site/SaveSiteInfo path and sets its headers
            // before the body is attached.
            HttpPost httpPost = apiData.genericPostRequest("Site/SaveSiteInfo");
            apiData.setRequestHeaderPost(context, ApiData.isProduction, httpPost);
            try {
                // Keys are the server's field names: lon goes as "Long", and the site id comes
                // from the "siteId" argument rather than a field.
                List nameValuePairs = new ArrayList();
                nameValuePairs.add(new BasicNameValuePair("Carrier", carrier.getText().toString()));
                nameValuePairs.add(new BasicNameValuePair("Description", description.getText().toString()));
                nameValuePairs.add(new BasicNameValuePair("Lat", lat.getText().toString()));
                nameValuePairs.add(new BasicNameValuePair("Long", lon.getText().toString()));
                nameValuePairs.add(new BasicNameValuePair("Name", siteName.getText().toString()));
                nameValuePairs.add(new BasicNameValuePair("SerialNumber", serialNumber.getText().toString()));
                nameValuePairs.add(new BasicNameValuePair("SiteSysId", getArguments().getString("siteId")));
                nameValuePairs.add(new BasicNameValuePair("TimeZone", timeZone.getText().toString()));
                nameValuePairs.add(new BasicNameValuePair("UnitFirmwareVersion", unitFirmware.getText().toString()));
                // Values are form-encoded as UTF-8, so "a b" is sent as "a+b".
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                // Only a 2xx status marks the save as done. Exceptions are printed and leave it
                // unsaved.
                HttpResponse response = httpClient.execute(httpPost);
                int status = response.getStatusLine().getStatusCode();
                // For example, 204 gives true while 302 or 500 gives false.
                saved = status >= 200 && status < 300;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs after success and after either exception, releasing the client's
                // connections.
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Dismissed before either branch so the dialog never stays up.
            progressDialog.dismiss();
            if (!saved) {
                // The form stays open with its edits, so the user can press done again.
                Toast.makeText(context, "Could not update info", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent();
            // getTargetFragment() must be set by whoever opened this fragment, or this line
            // throws. RESULT_OK is sent only when the POST went through.
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
            // The back stack is popped first, then the sheet container is hidden.
            getFragmentManager().popBackStack();
            hideCurrentFragment();
        }
    }

    private void hideCurrentFragment() {
        hideSoftKeyBoard(this.getView());
        // Found through the activity, so the host layout must contain slide_up_full_layout.
        slide_up_fragment_layout = (RelativeLayout) getActivity().findViewById(R.id.slide_up_full_layout);
        bottomDown = AnimationUtils.loadAnimation(context, R.anim.bottom_down);
        slide_up_fragment_layout.startAnimation(bottomDown);
        // Set to GONE right after starting the slide-down animation.
        slide_up_fragment_layout.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.carrier:
                slideupMenutype = "carrier";
                prepareSlideupFragment(slideupMenutype);
                // The keyboard is hidden before the sheet slides up.
                hideSoftKeyBoard(view);
                openSlideUpMenu();
                break;

            case R.id.timeZone:
                slideupMenutype = "timezone";
                prepareSlideupFragment(slideupMenutype);
                hideSoftKeyBoard(view);
                openSlideUpMenu();
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 100 matches the request code given to the picker in prepareSlideupFragment.
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                // A null intent is ignored and the picker stays open.
                if (data != null) {
                    String dataValue = data.getStringExtra("Value");
                    String dataType = data.getStringExtra("Type");
                    updateDataFromSlideUpMenu(dataType, dataValue);
                    closeSlideUpMenu();
                }
            }
        }
    }

    private void updateDataFromSlideUpMenu(String dataType, String dataValue) {
        // The "Type" the picker sends back chooses which field to fill; other values change
        // nothing.
        switch (dataType) {
            case "carrier":
                carrier.setText(dataValue);
                // Keeps the meid hint in step with the newly picked carrier.
                meidLayout.setHint(carrier.getText().toString());
                break;
            case "timezone":
                timeZone.setText(dataValue);
                break;
            default:
                break;
        }
    }

    /**
     * Each tap replaces the previous picker in this fragment's own manager (a target fragment must
     * belong to the same manager). Both JSON lists are passed whatever the type.
     */
    private void prepareSlideupFragment(String slideupMenutype) {
        // The same bundle is used for both picker types.
        Bundle carrierBundle = new Bundle();
        carrierBundle.putString("Type", slideupMenutype);
        carrierBundle.putString("TimeZones", getArguments().getString("timeZonesJson"));
        carrierBundle.putString("Carriers", getArguments().getString("carriersJson"));
        EditSiteInfoSlideUpMenu editSiteInfoSlideUpMenu = new EditSiteInfoSlideUpMenu();
        editSiteInfoSlideUpMenu.setTargetFragment(EditSiteInfoFragmet.this, 100);
        editSiteInfoSlideUpMenu.setArguments(carrierBundle);
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Replaces whatever picker was in fragment_container, so only one exists at a time.
        fragmentTransaction.replace(R.id.fragment_container, editSiteInfoSlideUpMenu).commit();
    }

    private void openSlideUpMenu() {
        // Posting defers the animation to a later pass of the main thread's queue, after the
        // current click handling returns.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                dark_screen.setVisibility(View.VISIBLE);
                // Fades the overlay from clear to opaque once over 500 ms, speeding up toward the
                // end.
                AlphaAnimation anim = new AlphaAnimation(0f, 1f);
                anim.setDuration(500);
                anim.setRepeatCount(0);
                anim.setInterpolator(new AccelerateInterpolator());
                anim.setRepeatMode(0);
                dark_screen.startAnimation(anim);
                Animation bottomUp = AnimationUtils.loadAnimation(context, R.anim.bottom_up);
                slide_up_layout.startAnimation(bottomUp);
                slide_up_layout.setVisibility(View.VISIBLE);
            }
        });
    }

    private void closeSlideUpMenu() {
        // A fresh animation is loaded on each close; the overlay is hidden at once without a fade.
        Animation bottomDown = AnimationUtils.loadAnimation(context, R.anim.bottom_down);
        slide_up_layout.startAnimation(bottomDown);
        slide_up_layout.setVisibility(View.GONE);
        dark_screen.setVisibility(View.GONE);
    }

    private void hideSoftKeyBoard(View view) {
        // getView() can return null once the view is gone, so a null view skips hiding.
        if (imm.isActive() && (view != null)) {
            // This local manager is fetched again from the activity and shadows the field of the
            // same name.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
