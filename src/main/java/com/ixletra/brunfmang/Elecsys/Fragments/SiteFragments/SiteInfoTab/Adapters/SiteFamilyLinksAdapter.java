/*
 * Lists the sites of a family as rows of a list, drawing every site other than the current one as
 * an underlined, link-coloured name that opens that site's screen. getView decides for each row
 * whether it is a link, and only link rows get a click listener, which calls linkPressed.
 * linkPressed checks the network through ApiData and starts either the site screen, filled with
 * the user's session data, or the no-connection screen.
 */
package com.ixletra.brunfmang.Elecsys.Fragments.SiteFragments.SiteInfoTab.Adapters;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixletra.brunfmang.Elecsys.Activities.NoInternetConnection;
import com.ixletra.brunfmang.Elecsys.Activities.SiteActivities.SiteActivity;
import com.ixletra.brunfmang.Elecsys.Data.ApiData;
import com.ixletra.brunfmang.Elecsys.Fragments.SiteFragments.SiteInfoTab.Models.FamilyLink;
import com.ixletra.brunfmang.watchdogpc.R;

import java.util.List;

public class SiteFamilyLinksAdapter extends ArrayAdapter<FamilyLink> {
    /**
     * Name of the site being shown; a family link with the same name is drawn as plain text and
     * never opens anything.
     */
    private String siteName;
    /**
     * Only Boolean.FALSE turns every row into plain text; true and null both leave links enabled,
     * because getView tests for FALSE alone.
     */
    private Boolean shouldEnableLinks;

    public SiteFamilyLinksAdapter(Context context, List<FamilyLink> links, String siteName,Boolean shouldEnableLinks){
        super(context, R.layout.site_family_link_row, links);

        this.siteName = siteName;
        this.shouldEnableLinks = shouldEnableLinks;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        // A new row is inflated on every call and convertView is not used, so each row's text,
        // colour and listener are set from scratch.
        View listItem = LayoutInflater.from(getContext()).inflate(R.layout.site_family_link_row,viewGroup,false);

        final FamilyLink familyLink = getItem(position);

        ViewHolder viewHolder = new ViewHolder(listItem);

        //Underline links to other sites; the current site is shown as plain text
        final SpannableString content = new SpannableString(familyLink.siteName);
        content.setSpan(new UnderlineSpan(),0,content.length(),0);
        // A row is a link when links are not disabled and its name differs from siteName; for
        // example, with siteName "A" and rows "A" and "B", only "B" is underlined and clickable.
        final boolean isLink = !Boolean.FALSE.equals(shouldEnableLinks) && !siteName.equals(familyLink.siteName);
        viewHolder.siteLink.setText(isLink ? content : familyLink.siteName);
        // The current site, and every row when links are disabled, uses the primary text colour;
        // other sites use the link colour.
        int color = isLink ? getContext().getResources().getColor(R.color.colorPrimary): getContext().getResources().getColor(R.color.primaryText);
        viewHolder.siteLink.setTextColor(color);
        // The listener is set only on rows that are shown as links.
        if (isLink) {
            viewHolder.siteLink.setOnClickListener(v -> linkPressed(familyLink));
        }

        return listItem;
    }

    private void linkPressed(FamilyLink familyLink){
        // Repeats the current-site check from getView, so a call for the site already shown does
        // nothing.
        if (familyLink.siteName.equals(siteName)){
            return;
        }

        ApiData apiData = new ApiData();
        // With a network, SiteActivity gets the tapped site's name and id plus the user id, token,
        // full name and avatar read from ApiData; ISPROD is always true and LASTUPDATED starts as
        // placeholder text.
        if (apiData.isNetworkAvailable(getContext())){
            Intent siteActivity = new Intent(getContext(), SiteActivity.class);
            siteActivity.putExtra("ISPROD", true);
            siteActivity.putExtra("USERID",apiData.getUserId());
            siteActivity.putExtra("SITENAME", familyLink.siteName);
            siteActivity.putExtra("SITEID", familyLink.siteSysId);
            siteActivity.putExtra("TOKEN", apiData.getAccessToken());
            siteActivity.putExtra("LASTUPDATED", "Loading...");
            siteActivity.putExtra("FULLNAME", apiData.getUserFullName());
            siteActivity.putExtra("AVATARURL", apiData.getUserAvatar());
            getContext().startActivity(siteActivity);
        }else {
            Intent intent = new Intent(getContext(), NoInternetConnection.class);
            // NEW_TASK together with CLEAR_TASK starts the no-connection screen in a cleared task,
            // so no earlier screen remains behind it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            getContext().startActivity(intent);
        }

    }
    /**
     * Only looks up the row's TextView; it is built on each getView call and not kept on the row.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{
        public TextView siteLink;

        public ViewHolder(View view) {
            super(view);

            siteLink = view.findViewById(R.id.link_text_view);
        }
    }
}
