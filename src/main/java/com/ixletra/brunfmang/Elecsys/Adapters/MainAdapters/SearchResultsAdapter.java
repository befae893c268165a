/*
 * Renders search results as collapsible sections, one per result type (User, Group, Site, Unit),
 * in a RecyclerView. Each bind scans the whole list to collect the types present and count the
 * rows of each type. It then fills the row's title and content, sets visibility from the row's
 * flags and points the arrow by the adapter-wide open flag for that type. Tapping a title flips
 * that flag and rewrites a run of list entries with the new shown state through showHideRows,
 * which notifies each changed row so it rebinds. Tapping the content of a Group, Site or Unit row
 * starts the matching screen, or the offline screen when there is no network.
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

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.ixletra.brunfmang.Elecsys.Activities.GroupActivities.GroupActivity;
import com.ixletra.brunfmang.Elecsys.Activities.NoInternetConnection;
import com.ixletra.brunfmang.Elecsys.Activities.SiteActivities.SiteActivity;
import com.ixletra.brunfmang.Elecsys.Data.ApiData;
import com.ixletra.brunfmang.Elecsys.Data.MainData.SearchResultsListData;
import com.ixletra.brunfmang.watchdogpc.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

// Search tab main searchbox results
public class SearchResultsAdapter  extends RecyclerView.Adapter<SearchResultsAdapter.ViewHolder> {

    /**
     * Stored by reference and changed here: binding and showHideRows replace entries in place with
     * rebuilt copies, so the caller's list reflects the current shown state.
     */
    private final List<SearchResultsListData> resultsList;
    /**
     * Scratch slot for the most recently rebuilt entry; it is overwritten on each rebuild and only
     * used just before being stored back into resultsList.
     */
    private SearchResultsListData data;

    /**
     * Set afresh each time a holder is created, then read by the intent helpers for the network
     * check, the access token and starting activities.
     */
    private ApiData apiData;
    private Context context;

    /**
     * Per-type row counts, recomputed from the whole list on every bind; the title click listeners
     * read them at click time, so they hold whatever the last bind counted.
     */
    private int userTotal = 0, groupTotal = 0, siteTotal = 0, unitTotal = 0;

    // Section Titles
    private final List<String> titles;

    // Open state of each section
    private Boolean usersSectionOpen = false;
    /**
     * These flags belong to the adapter, not to rows, so every title row of one type shares one
     * arrow direction; all start closed.
     */
    private Boolean groupsSectionOpen = false;
    private Boolean sitesSectionOpen = false;
    private Boolean unitsSectionOpen = false;

    // constructor
    public SearchResultsAdapter(List<SearchResultsListData> resultsList) {
        this.resultsList = resultsList;
        // Filled during binding with each distinct resultType; its size decides whether sections
        // can collapse.
        titles = new ArrayList<>();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // show layout
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.search_result_row, parent, false);

        // Because this runs per created holder, context always comes from the most recently
        // inflated row view.
        apiData = new ApiData();
        context = view.getContext();

        // Clearing here does no harm, since each bind rebuilds the set from the full list before
        // reading it.
        titles.clear();

        // Needs a view with id searchView under the root; otherwise findViewById returns null and
        // clearFocus throws.
        SearchView searchView = parent.getRootView().findViewById(R.id.searchView);
        searchView.clearFocus();

        return new SearchResultsAdapter.ViewHolder(view);
    }

    // Bind result data to the row
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {

        // get result data
        SearchResultsListData data = resultsList.get(position);

        // Get section titles
        for(int i = 0; i < resultsList.size(); i++) {
            // Collects distinct types in first-seen order; a list of User, User, Site gives titles
            // [User, Site]. This scan over all results runs again for every bound row.
            if(!titles.contains(resultsList.get(i).resultType)) {
                titles.add(resultsList.get(i).resultType);
            }
        }

        // Hide section title if necessary
        if(data.titleShown) {
            // Only rows flagged titleShown display a header; the others show their content alone.
            holder.sectionTitle.setVisibility(View.VISIBLE);
        }
        else {
            holder.sectionTitle.setVisibility(View.GONE);
        }

        // Reset item count
        userTotal = 0;
        groupTotal = 0;
        siteTotal = 0;
        unitTotal = 0;

        // Get item totals for each section
        for (int i = 0; i < getItemCount(); i++) {
            // Types other than the four known names are not counted, and below they leave the
            // row's texts as the recycled holder last had them.
            switch (resultsList.get(i).resultType) {
                case "User":
                    userTotal++;
                    break;
                case "Group":
                    groupTotal++;
                    break;
                case "Site":
                    siteTotal++;
                    break;
                case "Unit":
                    unitTotal++;
                    break;
            }
        }

        // Set correct text for section rows
        switch (data.resultType) {
            case "User":
                holder.mainText.setText(data.userName);
                holder.secondaryText.setText(data.userRole);
                // Reads "Users (3)" when three User entries exist; the plural is the type name
                // with "s" appended.
                holder.titleText.setText(data.resultType + "s (" + String.valueOf(userTotal) + ")");
                break;
            case "Group":
                holder.mainText.setText(data.groupName);
                holder.secondaryText.setText(data.companyName);
                holder.titleText.setText(data.resultType + "s (" + String.valueOf(groupTotal) + ")");
                break;
            case "Site":
                holder.mainText.setText(data.siteName);
                holder.secondaryText.setText(data.groupName);
                holder.titleText.setText(data.resultType + "s (" + String.valueOf(siteTotal) + ")");
                break;
            case "Unit":
                // Unit rows show the same site and group names as Site rows.
                holder.mainText.setText(data.siteName);
                holder.secondaryText.setText(data.groupName);
                holder.titleText.setText(data.resultType + "s (" + String.valueOf(unitTotal) + ")");
                break;
        }

        // show children if only one tag type
        if(titles.size() == 1) {
            // With only one type present there is nothing to collapse, so the arrow is hidden and
            // the content forced visible.
            holder.arrowImg.setVisibility(View.GONE);
            holder.sectionContent.setVisibility(View.VISIBLE);
            // The entry is rebuilt with true passed after titleShown and stored back, so the list
            // records this row as shown; the local data still refers to the old object for the
            // rest of this bind.
            this.data = new SearchResultsListData(resultsList.get(position).resultType,
                    resultsList.get(position).companySysId,
                    resultsList.get(position).groupSysId,
                    resultsList.get(position).groupName,
                    resultsList.get(position).userName,
                    resultsList.get(position).userRole,
                    resultsList.get(position).siteName,
                    resultsList.get(position).userSysId,
                    resultsList.get(position).siteSysId,
                    resultsList.get(position).companyName,
                    resultsList.get(position).titleShown,
                    true,
                    resultsList.get(position).avatarUrl,
                    resultsList.get(position).isProduction);
            resultsList.set(position, this.data);
        }
        else {
            // With several types, visibility follows the row's own shown flag, which showHideRows
            // rewrites when a title is tapped.
            if(data.rowShown) {
                holder.sectionContent.setVisibility(View.VISIBLE);
            }
            else {
                holder.sectionContent.setVisibility(View.GONE);
            }
        }


        // Set correct arrow direction for section title
        switch (data.resultType) {
            case "User":
                // Rotation 180 marks an open section and 0 a closed one, matching what the click
                // listener sets.
                if(usersSectionOpen) {
                    holder.arrowImg.setRotation(180);
                }
                else {
                    holder.arrowImg.setRotation(0);
                }
                break;
            case "Group":
                if(groupsSectionOpen) {
                    holder.arrowImg.setRotation(180);
                }
                else {
                    holder.arrowImg.setRotation(0);
                }
                break;
            case "Site":
                if(sitesSectionOpen) {
                    holder.arrowImg.setRotation(180);
                }
                else {
                    holder.arrowImg.setRotation(0);
                }
                break;
            case "Unit":
                if(unitsSectionOpen) {
                    holder.arrowImg.setRotation(180);
                }
                else {
                    holder.arrowImg.setRotation(0);
                }
                break;
        }

        // Get image of avatar
        String imgUrl;
        // The text "null" in any letter case counts as no avatar, as do null and empty values; all
        // three fall back to the default avatar image.
        if(data.avatarUrl != null && !data.avatarUrl.isEmpty() && !data.avatarUrl.equalsIgnoreCase("null")) {
            imgUrl = "https://connect.example/images/" + data.avatarUrl;
        }
        else {
            imgUrl = "https://connect.example/images/Avatars/default.png";
        }

        // Set avatar image
        if(data.resultType.equals("User")) {
            holder.avatarImg.setVisibility(View.VISIBLE);
            // Only User rows display an avatar; the image loader loads the image into the holder's
            // view.
            ImageLoader.getInstance().displayImage(imgUrl, holder.avatarImg);
        }
        else {
            holder.avatarImg.setVisibility(View.GONE);
        }

        // Captured for the listeners, which also keep position as it was at this bind.
        final SearchResultsListData row = data;

        // Show/Hide rows when section title is clicked
        holder.sectionTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Open Users/Hide groups, etc.
                switch (row.resultType) {
                    case "User":
                        // Each branch flips the shared flag before calling showHideRows, so the
                        // rows get the new state: opening writes shown, closing writes hidden.
                        if (usersSectionOpen) {
                            holder.arrowImg.setRotation(0);
                            usersSectionOpen = false;
                            // The range starts at the tapped title row and spans the type's total;
                            // a User title at position 0 with userTotal 3 rewrites entries 0, 1
                            // and 2.
                            showHideRows(position, position + userTotal, usersSectionOpen);
                        } else {
                            holder.arrowImg.setRotation(180);
                            usersSectionOpen = true;
                            showHideRows(position, position + userTotal, usersSectionOpen);
                        }
                        break;
                    case "Group":
                        if (groupsSectionOpen) {
                            holder.arrowImg.setRotation(0);
                            groupsSectionOpen = false;
                            showHideRows(position, position + groupTotal, groupsSectionOpen);
                        } else {
                            holder.arrowImg.setRotation(180);
                            groupsSectionOpen = true;
                            showHideRows(position, position + groupTotal, groupsSectionOpen);
                        }
                        break;
                    case "Site":
                        if (sitesSectionOpen) {
                            holder.arrowImg.setRotation(0);
                            sitesSectionOpen = false;
                            showHideRows(position, position + siteTotal, sitesSectionOpen);
                        } else {
                            holder.arrowImg.setRotation(180);
                            sitesSectionOpen = true;
                            showHideRows(position, position + siteTotal, sitesSectionOpen);
                        }
                        break;
                    case "Unit":
                        if (unitsSectionOpen) {
                            holder.arrowImg.setRotation(0);
                            unitsSectionOpen = false;
                            showHideRows(position, position + unitTotal, unitsSectionOpen);
                        } else {
                            holder.arrowImg.setRotation(180);
                            unitsSectionOpen = true;
                            showHideRows(position, position + unitTotal, unitsSectionOpen);
                        }
                        break;
                }

                // update UI
                notifyItemChanged(position);

            }
        });

        // Go to selected site/group/unit
        holder.sectionContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Open Sites, Units, Etc
                switch (row.resultType) {
                    case "Group":
                        intentGroup(row.groupName, row.groupSysId, row.userName, row.avatarUrl, row.userSysId);
                        break;
                    case "Site":
                    case "Unit":
                        intentSiteOrUnit(
                                row.isProduction,
                                row.userSysId, row.siteName,
                                row.siteSysId, "--/--/----", row.userName, row.avatarUrl);
                        break;
                }
            }
        });

    }

    // Selected site or unit
    private void intentSiteOrUnit(boolean isProd, String userSysId, String siteName, String siteSysId, String lastUpdated, String fullName, String avatarUrl) {
        // Go to selected site/unit
        if (apiData.isNetworkAvailable(context)) {
            // Extras carry the site identity, the production flag, the access token and the user's
            // name, id and avatar under fixed keys.
            Intent intent = new Intent(context, SiteActivity.class);
            intent.putExtra("ISPROD", isProd);
            intent.putExtra("USERID", userSysId);
            intent.putExtra("SITENAME", siteName);
            intent.putExtra("SITEID", siteSysId);
            intent.putExtra("TOKEN", apiData.getAccessToken());
            intent.putExtra("LASTUPDATED", lastUpdated);
            intent.putExtra("FULLNAME", fullName);
            intent.putExtra("AVATARURL", avatarUrl);
            context.startActivity(intent);
        } else {
            Intent i = new Intent(context, NoInternetConnection.class);
            // CLEAR_TASK together with NEW_TASK empties the current task, so the offline screen
            // starts alone and Back cannot return to the results.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(i);
        }
    }

    // Selected group
    private void intentGroup(String groupname, String groupSysID, String fullName, String avatarUrl, String userId) {
        // Go to selected group
        if (apiData.isNetworkAvailable(context)) {
            // Unlike the site path, group extras carry no production flag or last-updated value.
            Intent intent = new Intent(context, GroupActivity.class);
            intent.putExtra("GROUPNAME", groupname);
            intent.putExtra("GROUPID", groupSysID);
            intent.putExtra("TOKEN", apiData.getAccessToken());
            intent.putExtra("FULLNAME", fullName);
            intent.putExtra("AVATARURL", avatarUrl);
            intent.putExtra("USERID", userId);
            context.startActivity(intent);
        } else {
            Intent i = new Intent(context, NoInternetConnection.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(i);
        }
    }


    // get item count from list
    @Override
    public int getItemCount() {
        return resultsList.size();
    }

    // Show or Hide child rows of main section title
    private void showHideRows(int position, int itemsCount, boolean rowsShown) {
        // The end index is exclusive, so itemsCount is an end position rather than a count; rows
        // are matched by index only, so the right entries change only when the section is
        // contiguous and begins at position.
        for(int i = position; i < itemsCount; i++) {
            data = new SearchResultsListData(resultsList.get(i).resultType,
                    resultsList.get(i).companySysId,
                    resultsList.get(i).groupSysId,
                    resultsList.get(i).groupName,
                    resultsList.get(i).userName,
                    resultsList.get(i).userRole,
                    resultsList.get(i).siteName,
                    resultsList.get(i).userSysId,
                    resultsList.get(i).siteSysId,
                    resultsList.get(i).companyName,
                    resultsList.get(i).titleShown,
                    rowsShown,
                    resultsList.get(i).avatarUrl,
                    resultsList.get(i).isProduction);
            // Each entry is replaced by a rebuilt copy carrying rowsShown, then notified so that
            // its next bind applies the new visibility.
            resultsList.set(i, data);

            // Update UI
            notifyItemChanged(i);
        }
    }

    // Holds the views of a result row
    public class ViewHolder extends RecyclerView.ViewHolder {

        /*
         * Defines the views that a user will interact with
         */

        public TextView titleText;
        public TextView mainText;
        public TextView secondaryText;
        public RelativeLayout sectionTitle;
        public RelativeLayout sectionContent;
        public ImageView arrowImg;
        public CircleImageView avatarImg;

        public ViewHolder(View itemView) {
            super(itemView);
            // The views are looked up once per holder and reused across every later bind.
            this.titleText = itemView.findViewById(R.id.text_view_title);
            this.mainText = itemView.findViewById(R.id.main_text);
            this.secondaryText = itemView.findViewById(R.id.secondary_text);
            this.sectionTitle = itemView.findViewById(R.id.section_title);
            this.sectionContent = itemView.findViewById(R.id.row_content);
            this.arrowImg = itemView.findViewById(R.id.arrow_img);
            this.avatarImg = itemView.findViewById(R.id.user_avatar);
        }

    }


}
