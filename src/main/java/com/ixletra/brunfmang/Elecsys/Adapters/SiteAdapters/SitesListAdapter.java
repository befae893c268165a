/*
 * Binds a list of site records to RecyclerView rows, each showing the site's name, alarm count,
 * favorite star and up to five status icons taken from the record's statistics array. Tapping the
 * star changes its colour at once. An AsyncTask then sends the new favorite flag to the server
 * with an HTTP PUT, and on the UI thread it rebuilds that row's record and refreshes the row.
 * Tapping a row's content empties the list and opens the site screen. Both taps first check the
 * network and otherwise start the no-connection screen. The context, siteId and token fields are
 * shared across rows and overwritten by later calls.
 */
package com.ixletra.brunfmang.Elecsys.Adapters.SiteAdapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.ixletra.brunfmang.Elecsys.Activities.NoInternetConnection;
import com.ixletra.brunfmang.Elecsys.Activities.SiteActivities.SiteActivity;
import com.ixletra.brunfmang.Elecsys.Data.ApiData;
import com.ixletra.brunfmang.Elecsys.Data.SiteData.SitesListData;
import com.ixletra.brunfmang.watchdogpc.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SitesListAdapter extends RecyclerView.Adapter<SitesListAdapter.ViewHolder> {

    /**
     * The constructor stores the caller's list reference without copying it, so clearing it here
     * or replacing entries in onPostExecute changes the caller's list too.
     */
    private final List<SitesListData> sitesList;
    /**
     * Starts as the constructor's context and is replaced by each inflated row's context; it is
     * used for resources, toasts, dialogs and starting activities.
     */
    private Context context;
    /**
     * Set only in onCreateViewHolder, which always runs before any row exists to be clicked, so
     * navigateToSiteActivity can rely on it.
     */
    private Context parentContext;
    /**
     * siteId and token hold the values from the most recent star tap; onPostExecute reads token
     * from this field when it runs, not from its own task.
     */
    private String siteId;
    private String token;
    private final ApiData apiData;
    private final Boolean isProduction;

    public SitesListAdapter(Context parent, List<SitesListData> sitesList, ApiData apiData, Boolean isProduction) {
        this.apiData = apiData;
        this.isProduction = isProduction;
        this.context = parent;
        this.sitesList = sitesList;
    }

    /**
     * Looks up the row's views once. isFavSelected holds this holder's current star state, which
     * the star listener flips before the server call.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvSiteName;
        public TextView tvAlarmCount;
        public ImageView ivStarIcon;
        public LinearLayout content_section;
        private final ImageView signal_icon;
        private final ImageView alert_icon;
        private final ImageView power_icon;
        private final ImageView status_place_holder;
        private final ImageView schedule_icon;
        public View view3;
        public RelativeLayout alarmCircle;
        public Boolean isFavSelected;

        public ViewHolder(View RowView) {
            super(RowView);
            tvSiteName = (TextView) RowView.findViewById(R.id.listText);
            tvAlarmCount = (TextView) RowView.findViewById(R.id.alert_number);
            ivStarIcon = (ImageView) RowView.findViewById(R.id.star_icon);
            alarmCircle = (RelativeLayout) RowView.findViewById(R.id.circle);
            content_section = (LinearLayout) RowView.findViewById(R.id.content_section);
            signal_icon = (ImageView) RowView.findViewById(R.id.signal_icon);
            alert_icon = (ImageView) RowView.findViewById(R.id.alert_icon);
            power_icon = (ImageView) RowView.findViewById(R.id.power_icon);
            status_place_holder = (ImageView) RowView.findViewById(R.id.status_place_holder);
            schedule_icon = (ImageView) RowView.findViewById(R.id.schedule_icon);
            view3 = RowView.findViewById(R.id.view3);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int ViewType) {
        // attachToRoot is false because RecyclerView attaches the row itself, while passing parent
        // still applies the XML layout params.
        View Row = LayoutInflater.from(parent.getContext()).inflate(R.layout.sites_listview_row, parent, false);
        parentContext = parent.getContext();
        context = Row.getContext();
        return new ViewHolder(Row);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // position is captured by the listeners below, so they act on the index this row had when
        // it was bound.
        final SitesListData row = sitesList.get(position);
        holder.tvSiteName.setText(row.siteName);
        // alarmCount is a String, so setText shows it as text rather than looking it up as a
        // resource id.
        holder.tvAlarmCount.setText(row.alarmCount);
        String siteStatistics;

        // This is an exact string match: only "0" hides the badge, so a value such as "00" would
        // still show it.
        if (row.alarmCount.equals("0")) {
            holder.alarmCircle.setVisibility(View.GONE);
        } else {
            holder.alarmCircle.setVisibility(View.VISIBLE);
        }

        holder.isFavSelected = row.isFavorite;

        //set the favorite or unselected star icon
        if (row.isFavorite) {
            holder.ivStarIcon.setColorFilter(context.getResources().getColor(R.color.star_selected));
            holder.isFavSelected = true;
        } else {
            holder.ivStarIcon.setColorFilter(context.getResources().getColor(R.color.star_unselected));
            holder.isFavSelected = false;
        }
        //add favorites to the favorite list -- if item is clicked
        holder.ivStarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the star blocks repeat taps while a request is running; onPostExecute
                // enables it again.
                holder.ivStarIcon.setEnabled(false);
                token = row.token;

                siteId = row.siteId;
                if (apiData.isNetworkAvailable(context)) {
                    // The colour flips before the request, and the server's response is never
                    // read, so the star shows the requested state whatever the outcome.
                    if (holder.isFavSelected) {
                        //set favorites icon to unselected
                        holder.ivStarIcon.setColorFilter(context.getResources().getColor(R.color.star_unselected));
                        holder.isFavSelected = false;
                    } else {
                        //set favorites icon to selected if item is clicked
                        holder.ivStarIcon.setColorFilter(context.getResources().getColor(R.color.star_selected));
                        holder.isFavSelected = true;
                    }
                    // Every field the task needs to rebuild the record is copied in, together with
                    // the new flag from holder.isFavSelected.
                    new updateFavorite(siteId, holder.isFavSelected, position, holder.ivStarIcon, row.siteName, row.alarmCount, row.lastUpdated, row.isInterrupt, row.getFullName(), row.getAvatarUrl(), row.getUserId(), row.siteStatistics).execute();
                } else {
                    Intent intent = new Intent(context, NoInternetConnection.class);
                    // NEW_TASK together with CLEAR_TASK replaces the whole back stack with the
                    // no-connection screen, so Back does not return here.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(intent);
                }
            }
        });

        //move to appropriate area when clicking on each list item
        holder.content_section.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (apiData.isNetworkAvailable(context)) {
                    // Making the section unclickable stops a second quick tap from starting a
                    // second SiteActivity.
                    holder.content_section.setClickable(false);
                    navigateToSiteActivity(position);
                } else {
                    Intent intent = new Intent(context, NoInternetConnection.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(intent);
                }
            }
        });

        //show the gray line only below the last item in the list
        if ((this.getItemCount() - 1) == position) {
            holder.view3.setVisibility(View.VISIBLE);
        } else {
            holder.view3.setVisibility(View.GONE);
        }
        // Each statistics entry names its slot through "Type". The first switch maps that string
        // to a slot number, and the second sets that slot's drawable and tap message; unknown
        // types become -1 and are skipped. A missing key throws JSONException, which stops the
        // loop, so entries already handled keep their icons and later ones are not applied.
        try {
            int s;
            int arrLength = row.siteStatistics.length();
            for (int i = 0; i < arrLength; i++) {
                // siteStatistics is declared outside the loop but only ever holds the current
                // entry's type string.
                siteStatistics = row.siteStatistics.getJSONObject(i).getString("Type");
                String imageName = row.siteStatistics.getJSONObject(i).getString("ImageName");
                String helpText = row.siteStatistics.getJSONObject(i).getString("HelpText");
                switch (siteStatistics) {
                    case "LostComm":
                        s = 0;
                        break;
                    case "Alarm":
                        s = 1;
                        break;
                    case "PowerFail":
                        s = 2;
                        break;
                    case "CurrentIntStatus":
                        s = 3;
                        break;
                    case "ScheduleInfo":
                        s = 4;
                        break;
                    default:
                        s = -1;
                }
                switch (s) {
                    case 0:
                        // The drawable is found by the entry's ImageName at run time, so server
                        // data decides which bundled image appears.
                        holder.signal_icon.setImageResource(getIntResourceByName(imageName));
                        onClickShowToast(holder.signal_icon, helpText);
                        break;
                    case 1:
                        holder.alert_icon.setImageResource(getIntResourceByName(imageName));
                        onClickShowToast(holder.alert_icon, helpText);
                        break;
                    case 2:
                        holder.power_icon.setImageResource(getIntResourceByName(imageName));
                        onClickShowToast(holder.power_icon, helpText);
                        break;
                    case 3:
                        holder.status_place_holder.setImageResource(getIntResourceByName(imageName));
                        onClickShowToast(holder.status_place_holder, helpText);
                        break;
                    case 4:
                        holder.schedule_icon.setImageResource(getIntResourceByName(imageName));
                        onClickShowToast(holder.schedule_icon, helpText);
                        break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //get the sitename and site id when site item is clicked and
    //move to the next activity/page
    private void navigateToSiteActivity(int position) {
        //get the data of the clicked row
        SitesListData row = sitesList.get(position);
        //go to the site activity
        Intent intent = new Intent(parentContext, SiteActivity.class);
        intent.putExtra("USERID", row.getUserId());
        intent.putExtra("SITENAME", row.siteName);
        intent.putExtra("SITEID", row.siteId);
        // The token comes from apiData rather than from the row's own token field.
        intent.putExtra("TOKEN", apiData.getAccessToken());
        // A fixed loading text is passed instead of row.lastUpdated.
        intent.putExtra("LASTUPDATED", "Loading...");
        intent.putExtra("FULLNAME", row.getFullName());
        intent.putExtra("AVATARURL", row.getAvatarUrl());

        //set the sitelist to empty; the rows shown are dropped too, so none binds or opens a
        //site from the emptied list before this screen is left
        sitesList.clear();
        notifyDataSetChanged();
        context.startActivity(intent);
    }

    /**
     * Setting the listener replaces any listener from an earlier binding of this recycled icon, so
     * a tap always shows the current row's help text. The schedule icon opens a dialog that cannot
     * be cancelled, so only its button closes it; every other icon shows a short toast.
     */
    private void onClickShowToast(final ImageView image, final String helpText) {
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (image.getId() == R.id.schedule_icon) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(helpText)
                            .setPositiveButton("GOT IT", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    builder.setCancelable(false);
                    builder.create().show();
                } else
                    Toast.makeText(context, helpText, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Resource names in Android are lowercase, so the name is lowercased first; getIdentifier
     * returns 0 when no drawable has that name.
     */
    private int getIntResourceByName(String aString) {
        String packageName = context.getPackageName();
        return context.getResources().getIdentifier(aString.toLowerCase(), "drawable", packageName);
    }

    /**
     * Sends the favorite change on a background thread, then updates the list on the UI thread in
     * onPostExecute.
     */
    private class updateFavorite extends AsyncTask<Void, Void, Void> {

        private final String site_id;
        private final boolean isSelected;
        private final int position;
        private final String siteName;
        private final String alarmCount;
        private final ImageView starIcon;
        private final String lastUpdated;
        private final boolean isInterrupt;
        private final String fullName;
        private final String avatarUrl;
        private final String userId;
        private final JSONArray siteStatistics;

        public updateFavorite(String id, boolean isSelected, final int position, ImageView starIcon, String siteName, String alarmCount, String lastUpdated, boolean isInterrupt, String fullName, String avatarUrl, String userId, JSONArray siteStatistics) {
            this.site_id = id;
            this.isSelected = isSelected;
            this.position = position;
            this.starIcon = starIcon;
            this.lastUpdated = lastUpdated;
            this.alarmCount = alarmCount;
            this.siteName = siteName;
            this.isInterrupt = isInterrupt;
            this.fullName = fullName;
            this.avatarUrl = avatarUrl;
            this.userId = userId;
            this.siteStatistics = siteStatistics;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A new client is created for each request and shut down in finally, so its
            // connections are released even when execute throws.
            DefaultHttpClient client = new DefaultHttpClient();
            // apiData supplies the PUT target and its headers for the production or non-production
            // environment chosen by isProduction.
            HttpPut put = apiData.updateFavoriteListViewSite(isProduction);
            apiData.setRequestHeaderPut(context, isProduction, put);

            try {
                // The capacity of 2 is only a hint; the list grows to hold the three parameters.
                List<NameValuePair> urlParameters = new ArrayList<>(2);
                // String.valueOf sends "true" or "false", form-encoded together with the site id
                // and a fixed "Site" type.
                urlParameters.add(new BasicNameValuePair("Favorite", String.valueOf(isSelected)));
                urlParameters.add(new BasicNameValuePair("SystemId", site_id));
                urlParameters.add(new BasicNameValuePair("Type", "Site"));
                put.setEntity(new UrlEncodedFormEntity(urlParameters));
                // The response is discarded and an IOException is only logged, so onPostExecute
                // still runs and keeps the new flag locally.
                client.execute(put);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                client.getConnectionManager().shutdown();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // A new record is built rather than the old one edited. isSelected becomes its
            // favorite flag, and token is the adapter field from the latest star tap.
            SitesListData newSitesListData = new SitesListData(siteName, site_id, alarmCount, isSelected, lastUpdated, isInterrupt, token, siteStatistics);
            newSitesListData.setIsProduction(isProduction);
            newSitesListData.setFullName(fullName);
            newSitesListData.setAvatarUrl(avatarUrl);
            newSitesListData.setUserId(userId);
            // Position is the one captured when this row was bound; the list entry at that index
            // is replaced, unless opening a site has emptied the list meanwhile.
            if (position < sitesList.size()) {
                sitesList.set(position, newSitesListData);
                SitesListAdapter.this.notifyItemChanged(position);
            }
            // The star is enabled again whether or not the list entry was replaced.
            starIcon.setEnabled(true);
        }
    }

    @Override
    public int getItemCount() {
        // This returns zero once navigateToSiteActivity has cleared the list.
        return sitesList.size();
    }
}
