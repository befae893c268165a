/*
 * A fragment that shows a one-column list of strings built from JSON in its arguments and returns
 * the tapped string to a target fragment. onCreateView reads the "Type" argument, and
 * preparedataValues fills the shared values list from either the "Carriers" or the "TimeZones"
 * array. The adapter shows that list. A tap sends an Intent carrying the type and the chosen text
 * to the target fragment's onActivityResult, then pops the back stack. The code reads its
 * arguments and target fragment without null checks, so both must be set before the menu is shown.
 */
package com.ixletra.brunfmang.Elecsys.Helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.ixletra.brunfmang.watchdogpc.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditSiteInfoSlideUpMenu extends Fragment implements AdapterView.OnItemClickListener {

    //***Other Objects***
    private ListView listView;
    /**
     * Cleared and refilled in each onCreateView. The adapter wraps this same list, so every entry
     * added here becomes a row.
     */
    private List<String> values = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.edit_site_slide_up_menu, container, false);

        Context context = getContext();

        //***Initializing Views***
        listView = view.findViewById(R.id.list_view);

        //***Preparing Data***
        values.clear();
        // Only "carrier" and "timezone" add rows. Any other type leaves the list empty.
        preparedataValues(getArguments().getString("Type"));

        //***Setting up Adapter***
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.menu_item_layout, R.id.command_text, values);

        //***Attaching adapter to ListView***
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(this);

        return view;
    }

    private void preparedataValues(String typeChanged) {

        // A JSON error stops the loop but keeps rows already added. For example,
        // [{"Value":"A"},{}] shows one row, "A", because getString throws on the second object.
        try {

            switch (typeChanged) {
                case "carrier":
                    JSONArray carriers = new JSONArray(getArguments().getString("Carriers"));

                    for (int i = 0; i < carriers.length(); i++) {

                        JSONObject nextCarrier = carriers.getJSONObject(i);

                        String value = nextCarrier.getString("Value");

                        values.add(value);

                    }
                    break;
                case "timezone":
                    JSONArray timezones = new JSONArray(getArguments().getString("TimeZones"));

                    for (int i = 0; i < timezones.length(); i++) {
                        JSONObject newTimezone = timezones.getJSONObject(i);

                        String description = newTimezone.getString("Description");

                        values.add(description);

                    }
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        // The row position maps straight back into values, so this is the same string that was
        // shown.
        String item = (String) listView.getItemAtPosition(i);

        Intent intent = new Intent();
        intent.putExtra("Type", getArguments().getString("Type"));
        intent.putExtra("Value", item);

        // The result goes directly to the target fragment, using the request code passed to
        // setTargetFragment, instead of through the activity.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);

        // Removes this menu after the result is delivered, so a tap both answers the caller and
        // closes the list.
        getFragmentManager().popBackStack();

    }
}
