/*
 * Backs a ListView with company rows, inflating main_company_row only when no recycled row is
 * passed in and then filling its two text views from the item's name and description fields.
 */
package com.ixletra.brunfmang.Elecsys.Adapters.MainAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixletra.brunfmang.Elecsys.Data.MainData.CompaniesListData;
import com.ixletra.brunfmang.watchdogpc.R;

import java.util.List;

/**
 * Shows each company of the companies list with its name and its description.
 */
public class ListViewCompanyAdapter extends ArrayAdapter<CompaniesListData> {

    public ListViewCompanyAdapter(Context context, List<CompaniesListData> items) {
        super(context, R.layout.main_company_row, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is a recycled row; a new one is inflated only when none is offered, with
        // attachToRoot false so the row gets the parent's layout params without being added to it
        // here.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.main_company_row, parent, false);
        }
        CompaniesListData item = getItem(position);
        TextView name = convertView.findViewById(R.id.company_name);
        TextView description = convertView.findViewById(R.id.company_description);
        name.setText(item.name);
        description.setText(item.description);
        return convertView;
    }
}
