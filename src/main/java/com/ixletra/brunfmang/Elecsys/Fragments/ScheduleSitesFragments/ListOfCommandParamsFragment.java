/*
 * Parses the command parameters once per fragment instance in onCreate, so a re-created view
 * reuses the same list. onCreateView then hands that list to the shared preview adapter in
 * show-only mode. It reuses the preview layout and hides the sections it does not fill.
 */
package com.ixletra.brunfmang.Elecsys.Fragments.ScheduleSitesFragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixletra.brunfmang.Elecsys.Adapters.SingleGroupCommandAdapters.SingleGroupCommandPreviewParamsListAdapter;
import com.ixletra.brunfmang.Elecsys.Data.GroupCommandData.GroupCommandParamsData;
import com.ixletra.brunfmang.watchdogpc.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Read-only list of the command parameters whose ParameterType is "Schedule", taken from the
 * "CommandParameters" argument and shown without the title and counts sections.
 */
public class ListOfCommandParamsFragment extends Fragment {

    private View view = null;
    private List<GroupCommandParamsData> commandParameters = new ArrayList<>();

    /**
     * Passed to the adapter as its showOnly flag and never changed here;
     * SingleGroupCommandPreviewFragment passes false to the same adapter.
     */
    private Boolean showOnly = true;

    private RecyclerView recyclerView;
    private SingleGroupCommandPreviewParamsListAdapter mAdapter;

    private Context context;

    private RelativeLayout main_title_section;

    private JSONArray commandParamsArray;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // A JSONException at any entry, such as a missing key or a non-array "Options", ends
            // the loop there. Entries added before it stay, so the list can be partial or empty.
            commandParamsArray = new JSONArray(getArguments().getString("CommandParameters"));
            for (int i = 0; i < commandParamsArray.length(); i++) {
                JSONObject _commandParams = commandParamsArray.getJSONObject(i);

                // Entries of any other ParameterType are skipped. For example, of three entries
                // typed Schedule, RunNow and Schedule, two rows are shown.
                if (_commandParams.getString("ParameterType").equals("Schedule")){
                    // AddedChild is fixed to false here, while the preview fragment reads it from
                    // each entry's JSON.
                    GroupCommandParamsData paramData = new GroupCommandParamsData(_commandParams.getString("SystemId"),
                            _commandParams.getString("Label"),
                            _commandParams.getString("ControlType"),
                            _commandParams.getString("Value"),
                            _commandParams.getString("ParameterType"),
                            _commandParams.getJSONArray("Options"),
                            _commandParams.getJSONArray("ChildParameters"),
                            false,
                            _commandParams.getJSONArray("Validations"),
                            _commandParams.getBoolean("IsRequired"));
                    commandParameters.add(paramData);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.group_command_preview_layout, container, false);

        this.context = getActivity().getApplicationContext();

        recyclerView = view.findViewById(R.id.recyclerView);

        // The option is fixed to "Schedule" to match the filter in onCreate.
        mAdapter = new SingleGroupCommandPreviewParamsListAdapter(commandParameters, "Schedule", showOnly);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);

        main_title_section = view.findViewById(R.id.main_title_section);
        // The layout is shared with SingleGroupCommandPreviewFragment, which fills the title and
        // counts. This list has neither, so both sections are hidden.
        main_title_section.setVisibility(View.GONE);
        view.findViewById(R.id.counts_section).setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        view = null;
    }
}
