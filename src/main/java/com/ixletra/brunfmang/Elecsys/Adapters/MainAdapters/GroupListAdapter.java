/*
 * Shows a flattened tree of groups in a RecyclerView, where each row's depth picks one of three
 * layouts and its shown flag either hides or reveals the row. The list order carries the tree: a
 * group's descendants sit directly after it with greater depths, and the expand button walks
 * forward over them to show the direct children or hide the whole subtree. Tapping a row opens
 * GroupActivity if a network is available, otherwise a no-connection screen. The star flips the
 * favorite state at once, then updateFavorite sends it with a PUT and replaces the row's data when
 * done. The context field is captured when holders are created and is then used by binding and by
 * every click handler.
 */
package com.ixletra.brunfmang.Elecsys.Adapters.MainAdapters;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixletra.brunfmang.Elecsys.Activities.GroupActivities.GroupActivity;
import com.ixletra.brunfmang.Elecsys.Activities.NoInternetConnection;
import com.ixletra.brunfmang.Elecsys.Data.ApiData;
import com.ixletra.brunfmang.Elecsys.Data.MainData.GroupsListData;
import com.ixletra.brunfmang.watchdogpc.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class GroupListAdapter extends RecyclerView.Adapter<GroupListAdapter.ViewHolder> {

    private final List<GroupsListData> groupsList;
    private final ApiData apiData;
    /**
     * Taken from the inflated view in onCreateViewHolder, so it is set before any bind; binding
     * reads colors from it and the click handlers use it for the network check and for starting
     * activities.
     */
    private Context context;
    private int shownHeight;
    /**
     * token and group_id are shared by all rows and overwritten on each star click; each
     * updateFavorite gets its own copies through its constructor.
     */
    private String token;
    private String group_id;

    public GroupListAdapter(List<GroupsListData> groupsList, ApiData apiData) {
        this.groupsList = groupsList;
        this.apiData = apiData;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // viewType is the row depth from getItemViewType, so depth 0 uses the top-level layout and
        // depths 1 and 2 use the two sub-row layouts.
        switch(viewType)
        {
            case 0:
                View view0 = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_group_row, parent, false);
                context = view0.getContext();
                return new ViewHolder(view0);
            case 1:
                View view1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_group_row_sub1, parent, false);
                context = view1.getContext();
                return new ViewHolder(view1);
            case 2:
                View view2 = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_group_row_sub2, parent, false);
                context = view2.getContext();
                return new ViewHolder(view2);

            default:
                return null;

        }
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        final GroupsListData row = groupsList.get(position);
        // Hidden rows keep their adapter position but have every part set to GONE, so they take no
        // visible space and the list can expand in place without inserting items.
        if(!row.getShown()) {
            holder.group_row.setVisibility(View.GONE);
            holder.star_icon.setVisibility(View.GONE);
            holder.group_name.setVisibility(View.GONE);
            holder.alert_number.setVisibility(View.GONE);
            holder.circle.setVisibility(View.GONE);
            holder.content_section.setVisibility(View.GONE);
            holder.content_section1.setVisibility(View.GONE);
            holder.flipBtn.setVisibility(View.GONE);
            holder.icons_section.setVisibility(View.GONE);
            holder.view2.setVisibility(View.GONE);
        } else {
            holder.group_row.setVisibility(View.VISIBLE);
            holder.star_icon.setVisibility(View.VISIBLE);
            holder.group_name.setVisibility(View.VISIBLE);
            holder.alert_number.setVisibility(View.VISIBLE);
            holder.content_section.setVisibility(View.VISIBLE);
            holder.content_section1.setVisibility(View.VISIBLE);
            holder.circle.setVisibility(View.VISIBLE);
            holder.flipBtn.setVisibility(View.VISIBLE);
            holder.icons_section.setVisibility(View.VISIBLE);
            holder.view2.setVisibility(View.VISIBLE);
        }
        // The expand button appears only on shown rows that have at least one subgroup and a depth
        // below 2, which means rows at depths 0 and 1.
        if(!row.getShown() || row.getSubGroups() == null || row.getSubGroups().size() <= 0 || row.getDepth() >= 2) {
            holder.flipBtn.setVisibility(View.GONE);
        } else {
            holder.flipBtn.setVisibility(View.VISIBLE);
            // The arrow direction is taken from the next row: if the first child is visible, the
            // row counts as expanded and the arrow is turned 180 degrees.
            if(groupsList.get(position+1).getShown()) {
                holder.flipBtn.setRotation(180);
            } else {
                holder.flipBtn.setRotation(0);
            }
        }

        holder.group_name.setText(row.name);
        holder.alert_number.setText(row.alarm_count);
        // alarm_count is a String, so the badge depends on its text; for example "3" shows the
        // circle and "0" hides it. Hidden rows never show the circle.
        if(row.getShown() && !row.alarm_count.equals("0"))
            holder.circle.setVisibility(View.VISIBLE);
        else
            holder.circle.setVisibility(View.GONE);

        // Holders are recycled, so the per-holder favorite flag is reset from the row data on
        // every bind.
        holder.isFavSelected = row.isFavorite;

        if (row.isFavorite) {
            holder.star_icon.setColorFilter(context.getResources().getColor(R.color.star_selected));
            holder.isFavSelected = true;

        } else {
            holder.star_icon.setColorFilter(context.getResources().getColor(R.color.groups_star_unselected));
            holder.isFavSelected = false;
        }

        holder.content_section.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (GroupListAdapter.this.apiData.isNetworkAvailable(context)) {
                    // The section is made unclickable before GroupActivity starts, so later taps
                    // on this holder do not start it again.
                    holder.content_section.setClickable(false);
                    Intent intent = new Intent(context, GroupActivity.class);
                    intent.putExtra("GROUPNAME", row.name);
                    intent.putExtra("GROUPID", row.getGroupId());
                    intent.putExtra("TOKEN", apiData.getAccessToken());
                    intent.putExtra("FULLNAME", row.getFullName());
                    intent.putExtra("AVATARURL", row.getAvatarUrl());
                    intent.putExtra("USERID", row.getUserId());

                    context.startActivity(intent);
                } else {
                    Intent intent = new Intent(context, NoInternetConnection.class);
                    // CLEAR_TASK together with NEW_TASK starts the no-connection screen in a fresh
                    // task and removes the activities already open.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        });

        holder.star_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The star stays disabled until onPostExecute re-enables it, so each holder has at
                // most one favorite update running.
                holder.star_icon.setEnabled(false);
                token = row.getToken();
                group_id = row.getGroupId();

                if (GroupListAdapter.this.apiData.isNetworkAvailable(context)) {
                    // Color and flag change before the server answers; if the PUT does not
                    // succeed, the row rebuilt in onPostExecute brings back the old state on the
                    // next bind.
                    if (holder.isFavSelected) {
                        holder.star_icon.setColorFilter(context.getResources().getColor(R.color.groups_star_unselected));
                        holder.isFavSelected = false;
                    } else {
                        holder.star_icon.setColorFilter(context.getResources().getColor(R.color.star_selected));
                        holder.isFavSelected = true;
                    }

                    // send the new favorite state to the server
                    new updateFavorite(token, group_id, holder.isFavSelected, row.isProduction, position, holder.star_icon, row.name, row.alarm_count, row.getFullName(), row.getAvatarUrl(), row.getUserId(), row.getShown(), row.getDepth()).execute();
                } else {
                    Intent intent = new Intent(context, NoInternetConnection.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        });

        holder.flipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int mParentDepth = row.getDepth();
                int i = 1;
                GroupsListData nextRowData = groupsList.get(position+1);

                // A hidden next row means the group is collapsed. Expanding walks the descendants
                // and shows only those at depth+1. For example, a depth-0 parent at position 4
                // followed by depths 1, 2, 1, 0 shows positions 5 and 7, leaves 6 hidden, and
                // stops at 8.
                if(!nextRowData.getShown()) {
                    while (nextRowData != null && nextRowData.getDepth() > mParentDepth) {
                        if(nextRowData.getDepth() == mParentDepth + 1) {
                            nextRowData.setShown(true);

                            notifyItemChanged(position + i);
                        }
                        i++;
                        // Past the end of the list the next row becomes null, and the while test
                        // ends the walk.
                        nextRowData = position+i < groupsList.size() ? groupsList.get(position + i) : null;
                    }

                    holder.flipBtn.setRotation(180);
                } else {
                    // Collapsing hides every descendant, not only the direct children, so a later
                    // expand again shows only the first level.
                    while (nextRowData != null && nextRowData.getDepth() > mParentDepth) {
                        nextRowData.setShown(false);
                        notifyItemChanged(position + i);
                        i++;
                        nextRowData = position+i < groupsList.size() ? groupsList.get(position + i) : null;
                    }

                    holder.flipBtn.setRotation(0);
                }
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // Depth serves as the view type, matching the cases in onCreateViewHolder.
        return groupsList.get(position).getDepth();
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows.
        return groupsList != null ? groupsList.size() : 0;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView group_name;
        public ImageView star_icon;
        /**
         * Null until the first bind sets it from the row's isFavorite.
         */
        public Boolean isFavSelected;
        public TextView alert_number;
        public RelativeLayout circle;
        public LinearLayout content_section;
        public ImageButton flipBtn;
        public RelativeLayout icons_section;
        public RelativeLayout group_row;
        public RelativeLayout content_section1;
        public View view2;

        public ViewHolder(View itemView) {
            super(itemView);

            star_icon = itemView.findViewById(R.id.star_icon);
            group_name = itemView.findViewById(R.id.tvGroupName);
            alert_number = itemView.findViewById(R.id.alert_number);
            circle = itemView.findViewById(R.id.circle);
            content_section = itemView.findViewById(R.id.content_section);
            flipBtn = itemView.findViewById(R.id.expandBtn);
            icons_section = itemView.findViewById(R.id.icons_section);
            group_row = itemView.findViewById(R.id.group_row);
            content_section1 = itemView.findViewById(R.id.content_section1);
            view2 = itemView.findViewById(R.id.view2);
            isFavSelected = null;
        }
    }

    /**
     * Sends the new favorite state with a PUT, then swaps the row for a fresh GroupsListData built
     * from values captured at click time, keeping the row's current shown flag and, if the PUT
     * failed, its previous favorite state.
     */
    private class updateFavorite extends AsyncTask<Void, Void, Void> {
        private final String token;
        private final String group_id;
        private final Boolean isSelected;
        private final Boolean isProd;
        private final int position;
        /**
         * Built in onPostExecute and stored in groupsList in place of the old row.
         */
        GroupsListData data;
        private final ImageView starIcon;
        private final String alarmCount;
        private final String groupName;
        private final Boolean isShown;
        private final int depth;
        private final String fullName;
        private final String avatarUrl;
        private final String userId;
        /**
         * Stays false unless the PUT returns a 2xx status, so an exception also leaves it false.
         */
        private boolean saved;

        public updateFavorite(String token, String group_id, boolean selected, boolean isProd, int position, ImageView starIcon, String groupName, String alarmCount, String fullName, String avatarUrl, String userId, boolean isShown, int depth) {
            this.token = token;
            this.group_id = group_id;
            this.isSelected = selected;
            this.isProd = isProd;
            this.position = position;
            this.starIcon = starIcon;
            this.alarmCount = alarmCount;
            this.groupName = groupName;
            this.fullName = fullName;
            this.avatarUrl = avatarUrl;
            this.userId = userId;
            this.isShown = isShown;
            this.depth = depth;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            // apiData builds the PUT request based on isProd; here the bearer token is added and
            // the form body is set.
            HttpPut httpPut = apiData.updateFavoriteListViewGroups(isProd);

            httpPut.addHeader("Authorization", "Bearer " + this.token);

            try {
                List<NameValuePair> nameValuePairs = new ArrayList<>(2);
                nameValuePairs.add(new BasicNameValuePair("Favorite", String.valueOf(isSelected)));
                nameValuePairs.add(new BasicNameValuePair("SystemId", group_id));
                nameValuePairs.add(new BasicNameValuePair("Type", "Group"));
                // Sends a form-encoded body where Favorite is "true" or "false", SystemId is the
                // group id and Type is always "Group".
                UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(nameValuePairs);
                httpPut.setEntity(formEntity);

                HttpResponse response = httpClient.execute(httpPut);
                int status = response.getStatusLine().getStatusCode();
                // Any 2xx counts as saved; for example 204 gives true and 401 gives false.
                saved = status >= 200 && status < 300;
                if (response.getEntity() != null) {
                    // Reads the response body to the end so the connection is released before the
                    // manager is shut down.
                    response.getEntity().consumeContent();
                }

            } catch (IOException e) {
                // An IOException is only logged; onPostExecute then keeps the row's previous
                // favorite state.
                e.printStackTrace();
            } finally {
                // Runs in finally, so the client's connections are closed after success and after
                // an IOException alike.
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            // Runs on the UI thread at the position captured at click time, so the list must not
            // have shifted in the meantime. For example, isSelected true with saved false stores
            // false.
            data = new GroupsListData(groupName, alarmCount, saved ? isSelected : !isSelected, isProd, groupsList.get(position).getShown(), depth);
            data.setFullName(fullName);
            data.setAvatarUrl(avatarUrl);
            data.setUserId(userId);
            // The token comes from apiData at completion, not from the row's token captured at
            // click time.
            data.setToken(apiData.getAccessToken());
            data.setGroupId(this.group_id);
            data.setSubGroups(groupsList.get(position).getSubGroups());
            data.setParentId(groupsList.get(position).getParentId());
            groupsList.set(position, data);
            // Rebinding redraws the star from the new isFavorite and resets holder.isFavSelected
            // to match it.
            notifyItemChanged(position);
            starIcon.setEnabled(true);
        }
    }

}
