package com.ixletra.brunfmang.Elecsys.Fragments.SiteFragments.SiteInfoTab.EditSiteInfo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.ixletra.brunfmang.Elecsys.Fragments.SiteFragments.EditSiteInfoFragmet;
import com.ixletra.brunfmang.Elecsys.Fragments.SiteFragments.SiteInfoTab.Models.SiteInfoModel;
import com.ixletra.brunfmang.watchdogpc.R;

import java.util.Locale;

/**
 * Edit screen of the site info tab, started by SiteInfoTabAdapter with the extras "infoList" (the
 * Site/GetSiteInfo answer), "siteName" and "siteSysId". It hosts EditSiteInfoFragmet in its
 * slide_up_full_layout, filling the form's arguments from the info rows. The form reports its save
 * to the fragment that opened it, and closes by sliding that layout away: then this screen ends.
 */
public class EditSiteInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_site_info);

        final View slideUpFullLayout = findViewById(R.id.slide_up_full_layout);
        slideUpFullLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (slideUpFullLayout.getVisibility() == View.GONE && !isFinishing()) {
                    finish();
                }
            }
        });

        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            Bundle formArguments = new Bundle();
            formArguments.putString("siteId", extras.getString("siteSysId"));
            formArguments.putString("siteName", extras.getString("siteName"));
            // The site info answer holds no choice lists, so the carrier and time zone pickers
            // open empty.
            formArguments.putString("carriersJson", "[]");
            formArguments.putString("timeZonesJson", "[]");

            // Each info row whose label the form shows fills that field; "null" is shown empty, as
            // on the info tab.
            for (SiteInfoModel row : new SiteInfoModel().setup(extras.getString("infoList"), false)) {
                String key = formKey(row.label);
                if (key != null) {
                    formArguments.putString(key, row.value.trim().equals("null") ? "" : row.value.trim());
                }
            }

            SaveResultFragment saveResult = new SaveResultFragment();
            getSupportFragmentManager().beginTransaction().add(saveResult, "saveResult").commitNow();

            EditSiteInfoFragmet editSiteInfoFragmet = new EditSiteInfoFragmet();
            editSiteInfoFragmet.setArguments(formArguments);
            editSiteInfoFragmet.setTargetFragment(saveResult, 1);
            getSupportFragmentManager().beginTransaction().add(R.id.slide_up_full_layout, editSiteInfoFragmet).commit();
        }
    }

    /** The form argument for an info row's label, or null when the form has no such field. */
    private static String formKey(String label) {
        switch (label.toLowerCase(Locale.ROOT).replace(" ", "")) {
            case "model": return "model";
            case "serialnumber": return "serialNumber";
            case "unitfirmware": return "unitFirmware";
            case "carrier": return "carrier";
            case "carrierip": return "carrierIP";
            case "meid": return "meid";
            case "sitename": return "siteName";
            case "description": return "description";
            case "latitude": return "latitude";
            case "longitude": return "longitude";
            case "timezone": return "timeZone";
            default: return null;
        }
    }

    /** The fragment the form reports its save to: the screen answers RESULT_OK once saved. */
    public static class SaveResultFragment extends Fragment {
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            getActivity().setResult(resultCode, data);
        }
    }
}
