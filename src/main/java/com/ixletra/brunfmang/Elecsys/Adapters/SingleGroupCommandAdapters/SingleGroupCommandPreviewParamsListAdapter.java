/*
 * Shows a group command's parameters as label and value rows for preview. When optionSelected is
 * "Schedule" every row is set up; otherwise only rows whose parameterType is "RunNow" or "All"
 * are, and the rest are hidden in place. setupView formats each row by its control type. For a
 * dropdown list with child parameters, when showOnly is true, it inserts the matching child into
 * the shared list right after its parent and posts a full refresh. countChilds is shared by all
 * rows, so that insertion happens at most once for the adapter.
 */
package com.ixletra.brunfmang.Elecsys.Adapters.SingleGroupCommandAdapters;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixletra.brunfmang.Elecsys.Data.GroupCommandData.GroupCommandParamsData;
import com.ixletra.brunfmang.watchdogpc.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SingleGroupCommandPreviewParamsListAdapter extends RecyclerView.Adapter<SingleGroupCommandPreviewParamsListAdapter.ViewHolder> {


    /**
     * Compared with equals on every bind, so it must not be null.
     */
    private final String optionSelected;
    /**
     * The caller's list; dropdown children are inserted into it, so its size can grow while it is
     * shown.
     */
    private final List<GroupCommandParamsData> groupCommandParamsList;
    /**
     * Never reset, so after the first child is inserted no row inserts another.
     */
    private int countChilds = 0;
    /**
     * Unboxed only when a dropdown row has child parameters, so it must not be null then.
     */
    private final Boolean showOnly;

    public SingleGroupCommandPreviewParamsListAdapter(List<GroupCommandParamsData> groupCommandParamsList, String optionSelected, Boolean showOnly) {
        this.groupCommandParamsList = groupCommandParamsList;
        this.optionSelected = optionSelected;
        this.showOnly = showOnly;

    }

    public class ViewHolder extends RecyclerView.ViewHolder{

        public TextView label_text, value_text;
        public LinearLayout whole_row;
        public RelativeLayout container;

        public ViewHolder(View view){
            super(view);

            label_text = (TextView)view.findViewById(R.id.label_text);
            value_text = (TextView)view.findViewById(R.id.value_text);
            whole_row = (LinearLayout) view.findViewById(R.id.whole_row);
            // If the row layout has no view with this id, container is null and every setupView
            // call throws.
            container = (RelativeLayout) view.findViewById(com.google.android.material.R.id.container);

        }
    }

    @NonNull
    @Override
    public SingleGroupCommandPreviewParamsListAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View itemView =  LayoutInflater.from(parent.getContext()).inflate(R.layout.group_command_preview_site_row,
                parent,
                false);

        return new SingleGroupCommandPreviewParamsListAdapter.ViewHolder(itemView);

    }

    @Override
    public void onBindViewHolder(final @NonNull SingleGroupCommandPreviewParamsListAdapter.ViewHolder holder, int position) {

        final GroupCommandParamsData row = this.groupCommandParamsList.get(position);

        if(optionSelected.equals("Schedule")){
            setupView( row, holder, position);
        }else{
            if(row.parameterType.equals("RunNow") || row.parameterType.equals("All")){
                setupView( row, holder, position);
            }else{
                // The row keeps its place and its count in getItemCount, and only its view is
                // hidden. setupView makes it visible again when the holder is reused for a shown
                // row.
                holder.whole_row.setVisibility(View.GONE);
            }
        }

    }

    private void setupView(GroupCommandParamsData row, ViewHolder holder, int position){

        // The holder may have last held another row, so its visibility, value and background are
        // reset first.
        holder.whole_row.setVisibility(View.VISIBLE);
        holder.value_text.setText("");
        holder.container.setBackgroundResource(R.color.white_color);

        switch (row.paramControlType){
            case "toggleswitch":{
                holder.label_text.setText(row.paramLabel + ":");
                // Only the exact string "0" shows Off; any other value, even an empty one, shows
                // On.
                if(row.paramValue.equals("0")){
                    holder.value_text.setText("Off");
                }else{
                    holder.value_text.setText("On");
                }
                break;
            }
            case "label":{
                holder.label_text.setText(row.paramLabel);
                // Label rows show no value, since it was cleared above, and are set apart by the
                // basic background.
                holder.container.setBackgroundResource(R.color.basic_background);
                break;
            }
            case "dropdownlist":{
                try {
                    JSONObject childRow;
                    // The label shows the description of the option whose OptionValue equals the
                    // current value. If several options match, the last one wins. If none match,
                    // the label shows the parameter's label.
                    holder.label_text.setText(row.paramLabel + ":");
                    for (int i = 0; i < row.options.length(); i++) {
                        JSONObject jsonObject = row.options.getJSONObject(i);
                        if (jsonObject.getString("OptionValue").equals(row.paramValue)) {
                            holder.label_text.setText(jsonObject.getString("OptionDescription"));
                        }

                        // This check sits inside the options loop, so it runs once per option;
                        // countChilds keeps it from inserting more than one child.
                        if(row.childParams.length() > 0 && showOnly){
                            for(int j = 0; j < row.childParams.length(); j++){
                                childRow = row.childParams.getJSONObject(j);
                                // For example, with paramValue "2" and children whose
                                // ParentParamValue is "1" and "2", the second child is built and
                                // inserted at position + 1.
                                if(childRow.getString("ParentParamValue").equals(row.paramValue) && countChilds == 0){
                                    GroupCommandParamsData childData = new GroupCommandParamsData(childRow.getString("SystemId"),
                                            childRow.getString("Label"),
                                            childRow.getString("ControlType"),
                                            childRow.getString("Value"),
                                            childRow.getString("ParameterType"),
                                            childRow.getJSONArray("Options"),
                                            childRow.getJSONArray("ChildParameters"),
                                            false,
                                            childRow.getJSONArray("Validations"),
                                            childRow.getBoolean("IsRequired"));

                                    // Rows after position shift down by one, and getItemCount
                                    // grows by one.
                                    groupCommandParamsList.add(position + 1, childData);
                                    countChilds++;
                                    // The list may not be changed while it is being laid out, so
                                    // the rows are redrawn once this bind is over.
                                    new Handler(Looper.getMainLooper()).post(this::notifyDataSetChanged);
                                }
                            }
                        }

                    }
                } catch (JSONException e) {
                    // A missing key or bad entry ends the loop here, and the label keeps whatever
                    // was last set.
                    e.printStackTrace();
                }
                break;
            }
            default:{
                // Any other control type shows the raw value beside the label.
                holder.label_text.setText(row.paramLabel + ":");
                holder.value_text.setText(row.paramValue);
            }
        }


    }

    @Override
    public int getItemCount() {
        return groupCommandParamsList.size();
    }
}
