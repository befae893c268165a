/*
 * Lists the user's favourite sites and groups in a RecyclerView and opens the matching screen on
 * tap. A row shows a group pin and the group name when groupId is not the text "null", otherwise a
 * single pin and the site name. Tapping sends a group row to GroupActivity or a site row to
 * SiteActivity, passing the row's ids and names plus the user id, full name and avatar URL the
 * adapter keeps.
 */
package com.ixletra.brunfmang.Elecsys.Adapters.MainAdapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixletra.brunfmang.Elecsys.Activities.GroupActivities.GroupActivity;
import com.ixletra.brunfmang.Elecsys.Activities.SiteActivities.SiteActivity;
import com.ixletra.brunfmang.Elecsys.Data.ApiData;
import com.ixletra.brunfmang.Elecsys.Data.MainData.FavoritesListData;
import com.ixletra.brunfmang.watchdogpc.R;

import java.util.List;

public class FavoriteListAdapter extends RecyclerView.Adapter<FavoriteListAdapter.ViewHolder> {

    private final List<FavoritesListData> favoritesList;
    private final ApiData apiData;
    private final String userId;
    private final String fullName;
    private final String avatarUrl;

    //get the context of each views
    private Context context;

    /**
     * The argument order is fullName, avatar URL, then userId, which differs from the field order,
     * so callers must follow the parameter list.
     */
    public FavoriteListAdapter(List<FavoritesListData> favoritesList, ApiData apiData, String fullName, String avaterUrl, String userId) {
        this.favoritesList = favoritesList;
        this.apiData = apiData;
        this.userId = userId;
        this.fullName = fullName;
        this.avatarUrl = avaterUrl;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.main_favorite_row, parent, false);
        // Kept so click listeners can start activities; RecyclerView creates a holder before
        // binding it, so this is set before any click can happen.
        context = v.getContext();
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        //declare and attach the data to the holder
        final FavoritesListData row = favoritesList.get(position);

        // A groupId equal to the text "null" marks a site row; any other value, even an empty one,
        // is shown as a group.
        if (!row.groupId.equals("null")) {

            holder.siteGroupIcon.setImageResource(R.drawable.group_pin_icon);
            holder.groupSiteName.setText(row.groupName);

        } else {

            holder.siteGroupIcon.setImageResource(R.drawable.single_pin_icon);
            holder.groupSiteName.setText(row.siteName);

        }

        //go to the GroupActivity or SiteActivity when the row is clicked along with its corresponding ID
        holder.rowSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click branch tests groupName, while the icon branch above tests groupId, so
                // the screen opened follows groupName.
                if (!row.groupName.equals("null")) {

                    Intent intent = new Intent(context, GroupActivity.class);
                    intent.putExtra("GROUPNAME", row.groupName);
                    intent.putExtra("GROUPID", row.groupId);
                    // Group screens get the token from apiData, while site screens below take the
                    // row's own token and production flag.
                    intent.putExtra("TOKEN", apiData.getAccessToken());
                    intent.putExtra("FULLNAME", fullName);
                    intent.putExtra("AVATARURL", avatarUrl);
                    intent.putExtra("USERID", userId);
                    context.startActivity(intent);

                } else {

                    Intent intent = new Intent(context, SiteActivity.class);
                    intent.putExtra("ISPROD", row.getIsProduction());
                    intent.putExtra("USERID", userId); //need to send this
                    intent.putExtra("SITENAME", row.siteName);
                    intent.putExtra("SITEID", row.siteId);
                    intent.putExtra("TOKEN", row.getToken());
                    // SiteActivity receives "Loading..." as its last-updated text, so the label
                    // reads as loading until that screen replaces it.
                    intent.putExtra("LASTUPDATED", "Loading...");//so that it's self labled
                    intent.putExtra("FULLNAME", fullName);
                    intent.putExtra("AVATARURL", avatarUrl);
                    context.startActivity(intent);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return favoritesList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        //decalre holder views
        public TextView groupSiteName;
        public ImageView siteGroupIcon;
        public ImageView rightArrowIcon;
        public RelativeLayout rowSection;

        public ViewHolder(View itemView) {
            super(itemView);

            //assign these independent holders to the XML/(View)
            siteGroupIcon = itemView.findViewById(R.id.site_or_group_icon);
            groupSiteName = itemView.findViewById(R.id.group_or_site_name);
            rightArrowIcon = itemView.findViewById(R.id.right_arrow);
            rowSection = itemView.findViewById(R.id.row_section);
        }
    }
}
