/*
 * Binds a flat list of DisplaySiteInfoModel rows into a RecyclerView, where each row layout holds
 * four sections and onBindViewHolder shows one of them according to the row's dataTypeL: a section
 * title, a multi-line text field, a nested list of family links, or an entry row with a left and a
 * right field. Each prepare method sets the visibility of all four sections, so a recycled row
 * never keeps a section from its earlier binding. The edit pen on the first title row sends taps
 * to onClick, which opens EditSiteInfoActivity with the raw site-info text, the site name and the
 * site id.
 */
package com.ixletra.brunfmang.Elecsys.Fragments.SiteFragments.SiteInfoTab.Adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixletra.brunfmang.Elecsys.Fragments.SiteFragments.SiteInfoTab.EditSiteInfo.EditSiteInfoActivity;
import com.ixletra.brunfmang.Elecsys.Fragments.SiteFragments.SiteInfoTab.Models.DisplaySiteInfoModel;
import com.ixletra.brunfmang.Elecsys.Fragments.SiteFragments.SiteInfoTab.Models.FamilyLink;
import com.ixletra.brunfmang.Elecsys.Fragments.SiteFragments.SiteInfoTab.Models.SiteInfoModel;
import com.ixletra.brunfmang.watchdogpc.R;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;

public class SiteInfoTabAdapter extends RecyclerView.Adapter<SiteInfoTabAdapter.ViewHolder> implements View.OnClickListener {
    private Context mContext;
    private ArrayList<DisplaySiteInfoModel> siteInfoList;
    /**
     * Holds only the adapter of the most recently bound links row; each binding replaces it.
     */
    private ArrayAdapter<FamilyLink> linksAdapter;
    private String siteName;
    /**
     * Raw site-info response text, handed unchanged to the edit screen.
     */
    private String infoList;
    private String siteSysId;
    /**
     * Together with the row position, decides whether the edit pen on the title row is shown.
     */
    private Boolean isSiteEditable;

    public SiteInfoTabAdapter(String infoList,ArrayList<DisplaySiteInfoModel> siteInfoList, Context mContext,String siteName,String siteSysId,Boolean isSiteEditable) {
        this.mContext = mContext;
        this.siteInfoList = siteInfoList;
        this.siteName = siteName;
        this.infoList = infoList;
        this.siteSysId = siteSysId;
        this.isSiteEditable = isSiteEditable;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.site_info_tab_rows_layout, viewGroup, false);
        // Replaces the context given to the constructor with the parent's context, so later
        // resource lookups and startActivity calls use that one.
        mContext = view.getContext();
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {
        String sectionType = siteInfoList.get(position).dataTypeL;

        // Any dataTypeL other than the three named types is drawn as an entry row.
        switch (sectionType){
            case "title":
                prepareTitleSectionHeader(viewHolder,position,siteInfoList.get(position));
                break;
            case "textview":
                prepareTextView(viewHolder,siteInfoList.get(position));
                break;
            case "array":
                prepareArrayLinks(viewHolder,siteInfoList.get(position));
                break;
            default:
                prepareEntryDisplayRow(viewHolder,siteInfoList.get(position));
                break;
        }

    }

    private void prepareArrayLinks(final ViewHolder viewHolder,DisplaySiteInfoModel displaySiteInfoModel){
        viewHolder.displayEntryLayout.setVisibility(View.GONE);
        viewHolder.titleRowLayout.setVisibility(View.GONE);
        viewHolder.multiLineTextViewRow.setVisibility(View.GONE);

        // The row's valueL is itself parsed as site-info data, and the resulting models are turned
        // into FamilyLink entries.
        ArrayList<SiteInfoModel> siteInfoModels = new SiteInfoModel().setup(displaySiteInfoModel.valueL,true);
        ArrayList<FamilyLink> familyLinks = new DisplaySiteInfoModel().setupLinks(siteInfoModels);

        ViewGroup.LayoutParams params = viewHolder.arrayLinksRow.getLayoutParams();
        // Height is set in pixels from the link count: three links give 95 × 4 = 380, zero links
        // give 95, and exactly one link gives 0, in which case the row is also hidden below.
        params.height = familyLinks.size() == 1 ? 0 : 95 * (familyLinks.size()+1);
        viewHolder.arrayLinksRow.setLayoutParams(params);

        // Links are always enabled here; SiteFamilyLinksAdapter still draws the current site as
        // plain text.
        linksAdapter = new SiteFamilyLinksAdapter(mContext,familyLinks,siteName,true);
        viewHolder.siteFamilyList.setAdapter(linksAdapter);

        viewHolder.arrayLinksRow.setVisibility(familyLinks.size() == 1 ? View.GONE : View.VISIBLE);
    }

    private void prepareTextView(final ViewHolder viewHolder,DisplaySiteInfoModel displaySiteInfoModel){
        viewHolder.displayEntryLayout.setVisibility(View.GONE);
        viewHolder.titleRowLayout.setVisibility(View.GONE);
        viewHolder.multiLineTextViewRow.setVisibility(View.VISIBLE);
        viewHolder.arrayLinksRow.setVisibility(View.GONE);

        // The lock icon appears when the field is not editable.
        viewHolder.lockMulti.setVisibility(displaySiteInfoModel.isEditableL ? View.GONE : View.VISIBLE);

        // The value is trimmed, and the literal text "null" is shown as an empty field.
        viewHolder.multiLineField.setText(displaySiteInfoModel.valueL.trim().equals("null") ? "" : displaySiteInfoModel.valueL.trim());
        viewHolder.multiLineTextLayout.setHint(displaySiteInfoModel.labelL);
    }

    private void prepareEntryDisplayRow(final ViewHolder viewHolder,DisplaySiteInfoModel displaySiteInfoModel){
        viewHolder.displayEntryLayout.setVisibility(View.VISIBLE);
        viewHolder.titleRowLayout.setVisibility(View.GONE);
        viewHolder.multiLineTextViewRow.setVisibility(View.GONE);
        viewHolder.arrayLinksRow.setVisibility(View.GONE);

        // A widthL of 100 means the left field spans the row: the right half and its lock are
        // hidden, though the right hint and text below are still filled in.
        if (displaySiteInfoModel.widthL == 100) {
            viewHolder.rightRelativeLayout.setVisibility(View.GONE);
            viewHolder.leftLock.setVisibility(displaySiteInfoModel.isEditableL ? View.GONE : View.VISIBLE);
        } else {
            viewHolder.rightRelativeLayout.setVisibility(View.VISIBLE);
            viewHolder.leftLock.setVisibility(displaySiteInfoModel.isEditableL ? View.GONE : View.VISIBLE);
            viewHolder.rightLock.setVisibility(displaySiteInfoModel.isEditableR ? View.GONE : View.VISIBLE);
        }

        viewHolder.leftTextLayout.setHint(displaySiteInfoModel.labelL);
        viewHolder.leftTextField.setHint(displaySiteInfoModel.labelL);
        // An empty value or the literal text "null" becomes an empty string before prepareValue
        // formats it together with the field's label.
        String value = !displaySiteInfoModel.valueL.isEmpty() && !displaySiteInfoModel.valueL.equals("null") ? displaySiteInfoModel.valueL: "";

        String preparedValue = displaySiteInfoModel.prepareValue(displaySiteInfoModel.labelL,value);
        viewHolder.leftTextField.setText(preparedValue);

        viewHolder.rightTextLayout.setHint(displaySiteInfoModel.labelR);
        viewHolder.rightTextField.setHint(displaySiteInfoModel.labelR);
        // The right field gets the same empty and "null" handling as the left one.
        String value2 = !displaySiteInfoModel.valueR.isEmpty() && !displaySiteInfoModel.valueR.equals("null") ? displaySiteInfoModel.valueR: "";

        String preparedValue2 = displaySiteInfoModel.prepareValue(displaySiteInfoModel.labelR,value2);
        viewHolder.rightTextField.setText(preparedValue2);

    }

    private void prepareTitleSectionHeader(final ViewHolder viewHolder, final int position,DisplaySiteInfoModel displaySiteInfoModel){
        viewHolder.displayEntryLayout.setVisibility(View.GONE);
        viewHolder.titleRowLayout.setVisibility(View.VISIBLE);
        viewHolder.multiLineTextViewRow.setVisibility(View.GONE);
        viewHolder.arrayLinksRow.setVisibility(View.GONE);

        viewHolder.sectionTitle.setText(displaySiteInfoModel.labelL);

        viewHolder.editPen.setColorFilter(mContext.getResources().getColor(R.color.colorPrimary));
        // Only the title at position 0 shows the pen, and only when the site is editable; a pen
        // set to GONE takes no taps.
        viewHolder.editPen.setVisibility(position == 0 && isSiteEditable ? View.VISIBLE : View.GONE);
        // setOnClickListener also makes the view clickable again, which undoes the
        // setClickable(false) from an earlier tap whenever the row is rebound.
        viewHolder.editPen.setOnClickListener(this);
    }

    @Override
    public int getItemCount() {
        return siteInfoList.size();
    }


    /**
     * Holds the views of all four sections, since one layout serves every row type.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout rightRelativeLayout;
        public LinearLayout displayEntryLayout, titleRowLayout,multiLineTextViewRow,arrayLinksRow;
        public EditText leftTextField,rightTextField,multiLineField;
        public TextInputLayout leftTextLayout,rightTextLayout,multiLineTextLayout;
        public TextView sectionTitle;
        public ImageView editPen,rightLock,leftLock,lockMulti;
        public ListView siteFamilyList;

        public ViewHolder(View view) {
            super(view);

            rightRelativeLayout = view.findViewById(R.id.right_relative_layout);
            displayEntryLayout = view.findViewById(R.id.site_data_row);
            titleRowLayout = view.findViewById(R.id.title_section_row);
            multiLineTextLayout = view.findViewById(R.id.multi_line_text_layout);
            multiLineTextViewRow = view.findViewById(R.id.multi_line_text_view_section_row);
            arrayLinksRow = view.findViewById(R.id.array_links);

            leftTextField = view.findViewById(R.id.left_text_field);
            leftTextLayout = view.findViewById(R.id.left_text_layout);
            rightTextField = view.findViewById(R.id.right_text_field);
            rightTextLayout = view.findViewById(R.id.right_text_layout);
            multiLineField = view.findViewById(R.id.multi_line_text_field);

            editPen = view.findViewById(R.id.action_edit);
            lockMulti = view.findViewById(R.id.lock_multi);
            rightLock = view.findViewById(R.id.lock_right);
            leftLock = view.findViewById(R.id.lock_left);
            sectionTitle = view.findViewById(R.id.section_title);

            siteFamilyList = view.findViewById(R.id.site_family_links);
        }
    }

    @Override
    public void onClick(View view) {
        // Disabling the pen first stops a second tap from opening another edit screen; it stays
        // disabled until the row is rebound.
        view.setClickable(false);
        switch (view.getId()) {
            case R.id.action_edit:
                Intent editSiteInfoIntent = new Intent(mContext, EditSiteInfoActivity.class);
                Bundle bundle = new Bundle();
                // The edit screen gets the full raw response text, not the parsed rows.
                bundle.putString("infoList",infoList);
                bundle.putString("siteName",siteName);
                bundle.putString("siteSysId",siteSysId);
                editSiteInfoIntent.putExtras(bundle);
                mContext.startActivity(editSiteInfoIntent);

                break;
        }
    }
}
