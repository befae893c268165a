/*
 * Shows a site's channel readings in a list and runs the site's primary command from a floating
 * button. On view creation, displayChannelList parses the site JSON from the arguments, adds each
 * channel to channelList on the UI thread, and wires the first PrimaryAction command to the button
 * through setPrimaryAction. A press snapshots the current values and posts the command with
 * sendPrimaryCommands. On a 202 reply, a Timer polls getCommandStatus every 3 s, at most 36 times.
 * When the command completes, updateLastUpdatedTitle reads the site again, displayChannelList
 * reloads the channels, and CompareArraysData marks rows whose value changed; commandStatus,
 * checkCompleted, cmdInstanceId and countRequests carry state between these tasks and the timer
 * thread.
 */
package com.ixletra.brunfmang.Elecsys.Fragments.SiteFragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixletra.brunfmang.Elecsys.Activities.NoInternetConnection;
import com.ixletra.brunfmang.Elecsys.Activities.SiteActivities.SiteActivity;
import com.ixletra.brunfmang.Elecsys.Adapters.SiteAdapters.SiteDataAdapter;
import com.ixletra.brunfmang.Elecsys.Data.ApiData;
import com.ixletra.brunfmang.Elecsys.Data.SiteData.ChannelsListData;
import com.ixletra.brunfmang.watchdogpc.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Needs the arguments ISPROD, SITEID, TOKEN, SITENAME and DATA_STRING, and must be hosted by
 * SiteActivity, whose apiData it borrows.
 */
public class DataFragment extends Fragment {

    /**
     * actionUrl is taken from the site's command list and used as the command POST target.
     * cmdInstanceId is the POST reply with quotes removed, which the status poll needs.
     */
    private String actionUrl, cmdInstanceId, siteName;
    private ApiData apiData;

	private CardView noSitesDisplayedCardView;
	private FloatingActionButton primaryActionFab;
	private RecyclerView recyclerView;
	private SiteDataAdapter mAdapter;
    private ProgressBar spinner;
    private Timer timer;
    private HttpResponse response;
	private List<ChannelsListData> channelList = new ArrayList<>();
    private Context context;
    private Boolean isProduction, hasPrimaryCommand = false, isAnLGPUnit = false, hasGraph;
    /**
     * countNumOfRows counts channels with a real name added in the current load. countRequests
     * counts status polls for the current command and is reset on every press.
     */
    private int countNumOfRows = 0, countRequests = 0;
    /**
     * commandStatus becomes true once the status reply says Completed or Failed, which ends
     * polling. checkCompleted is true only for Completed.
     */
    private boolean commandStatus = false, checkCompleted = false;
    private String site_id, primaryCommandName, primarySysId, token;
    /**
     * Group names already given a heading in the current load, so each group is headed only once.
     */
    private List<String> titles = new ArrayList<>();
    private List<List<String>> oldDataArray = new ArrayList<>();
	/**
	 * Indexes of rows whose value changed after a command. It is handed to every adapter built by
	 * setUpAdapter, so it must stay the same list object.
	 */
	private List<Integer> rowsChanged = new ArrayList<>();
    private InputStream inputStream;
    private getCommandStatus getCommandStatus;
    private sendPrimaryCommands sendPrimaryCommands;
    private View view = null;

    /**
     * Static, so each new view of this fragment replaces the tracker used by every instance.
     */
    public static GoogleAnalytics analytics;
    public static Tracker tracker;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.site_data_fragment_layout, container, false);

        context = getActivity().getApplicationContext();
        analytics = GoogleAnalytics.getInstance(context);
        // Local hits are batched and sent every 1800 seconds, which is 30 minutes.
        analytics.setLocalDispatchPeriod(1800);
        tracker = analytics.newTracker("UA-XXXXXXXX-X");

        // The cast throws if the fragment is hosted by any other activity.
        apiData = ((SiteActivity) getActivity()).apiData;
		spinner = view.findViewById(R.id.progressBar1);
		primaryActionFab = view.findViewById(R.id.primary_action_fab);
		primaryActionFab.setBackgroundTintList(ContextCompat.getColorStateList(context,R.color.fab_primary_action_ripple_color));
		recyclerView = view.findViewById(R.id.recyclerView);
		noSitesDisplayedCardView = view.findViewById(R.id.noSitesDisplayedTextView);

        isProduction = getArguments().getBoolean("ISPROD");
        site_id = getArguments().getString("SITEID");
        token = getArguments().getString("TOKEN");
        siteName = getArguments().getString("SITENAME");

		// Binds the list before any load starts, so channels posted by displayChannelList have an
		// adapter to notify.
		setUpAdapter();

		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				// Scrolling down always hides the button. Scrolling up shows it only when the site
				// has a primary command and has no lighting calendar, and otherwise hides it.
				if (dy > 0)
					primaryActionFab.hide();
				else if (dy < 0) {
					if (hasPrimaryCommand){
						if (hasPrimaryCommand && !isAnLGPUnit)
							primaryActionFab.show();
						else
							primaryActionFab.hide();
					}
				}
			}
		});

		// Created up front so onDestroy can cancel it even when no command was ever sent.
		timer = new Timer();	

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		view = null;
	}

	@Override
    public void onResume() {
		super.onResume();
		// Redraws the rows on return, since channelList may have been changed while the fragment
		// was paused.
		mAdapter.notifyDataSetChanged();
    }

    /**
     * Builds a new adapter over the same channelList and rowsChanged lists. Later changes to those
     * lists appear on notify, and a rebuild lets the adapter read rowsChanged afresh.
     */
    private void setUpAdapter(){
        mAdapter = new SiteDataAdapter(channelList, isProduction,  rowsChanged);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// The intent is started from the application context, which Android requires to carry
		// NEW_TASK. CLEAR_TASK also drops the current back stack.
		if ((getActivity() == null) || !apiData.isNetworkAvailable(context)){
			Intent intent = new Intent(context, NoInternetConnection.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(intent);
		} else {
			// Group headings are worked out again from scratch for this load.
			titles.clear();

			displayChannelList mDisplayChannelList;
			// A null string makes the task parse DATA_STRING from the arguments instead of freshly
			// fetched data.
			mDisplayChannelList = new displayChannelList(null);
			mDisplayChannelList.execute();
		}
    }

	/**
	 * Only the one listed system id makes the button visible with the polling icon; any other id
	 * leaves its look unchanged. The click handler is set for every id. The UI change is posted to
	 * the UI thread because this method is also called from background parsing.
	 */
	private void setPrimaryAction(final String commandName, final String commSysId){
        switch (commSysId) {
            case "17017118-11b1-4f92-adc0-84c3b7727d84":
        		if (getActivity() != null){
		            getActivity().runOnUiThread(new Runnable() {
		                @Override
		                public void run() {
		                    primaryActionFab.setVisibility(View.VISIBLE);
		                    primaryActionFab.setImageResource(R.drawable.polling);
		                }
		            });
        		}
	        break;
            default:
        }

        primaryActionFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event label reads the field primaryCommandName, not the commandName
                // parameter.
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Action")
                        .setAction("Primary Command - " + primaryCommandName)
                        .build());
                firePrimaryAction(commSysId);
            }
        });
	}

  /**
   * The order matters. The snapshot is taken before the command runs, so the later comparison sees
   * pre-command values. The flags are reset so the new poll loop does not stop at once on the
   * previous result. The button is disabled so a second press cannot start a parallel command.
   */
  private void firePrimaryAction(String commSysId) {
    apiData.setIsPrimaryBtnActive(true);
    storeOldDataArray();

    commandStatus = false;
    countRequests = 0;

    primaryActionFab.setEnabled(false);
    primaryActionFab.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.fab_primary_action_in_action_color));
    // The spin marks the command as running. It is cleared when polling ends or the POST fails.
    Animation animation = AnimationUtils.loadAnimation(context, R.anim.rotate);
    primaryActionFab.startAnimation(animation);

    sendPrimaryCommands = new sendPrimaryCommands(commSysId);
    sendPrimaryCommands.execute();
  }

  /**
   * Each entry is a pair [channel number, value text]. The previous command's snapshot is dropped
   * first.
   */
  private void storeOldDataArray() {
    oldDataArray.clear();
    for (int i = 0; i < channelList.size(); i++) {
      String temp_channelNumber = String.valueOf(channelList.get(i).channel_num);
      String temp_channelValue = channelList.get(i).channelValue;
      // Channel numbers are stored as text so they can be matched with equals against the reloaded
      // rows.
      oldDataArray.add(Arrays.asList(temp_channelNumber, temp_channelValue));
    }
  }

  /**
   * For each new row i, every snapshot entry with the same channel number is checked, and i is
   * added when the value text differs. Example: snapshot [["3","12.0 V"]] and new row 0 on channel
   * 3 with "12.5 V" puts 0 into rowsChanged. Channels missing from the snapshot are never marked,
   * and a channel number repeated in the snapshot can add the same row more than once.
   */
  private void CompareArraysData(List<ChannelsListData> channelListTemp) {

    for (int i = 0; i < channelListTemp.size(); i++) {
      String temp_channelNumberChannelList = String.valueOf(channelListTemp.get(i).channel_num);
      String temp_channelValueChannelList = channelListTemp.get(i).channelValue;

      for (int j = 0; j < oldDataArray.size(); j++) {
        String temp_channelNumberOldData = oldDataArray.get(j).get(0);
        String temp_channelValueOldData = oldDataArray.get(j).get(1);

        if (temp_channelNumberChannelList.equals(temp_channelNumberOldData)) {
          if (!temp_channelValueChannelList.equals(temp_channelValueOldData)) {
            rowsChanged.add(i);
          }
        }
      }
    }
    // A new adapter is built before notifying so the list redraws with the changed rows.
    setUpAdapter();
    mAdapter.notifyDataSetChanged();
  }

    /**
     * The dialog can't be cancelled, so the user must press Ok to leave it.
     */
    private void failedMessage() {
		AlertDialog.Builder myAlertDialogBuilder = new AlertDialog.Builder(getActivity());
		myAlertDialogBuilder
		.setTitle(primaryCommandName + " Action Failed").setMessage("Please try again later.")
		.setPositiveButton("Ok",new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		myAlertDialogBuilder.setCancelable(false);
		AlertDialog alertDialog = myAlertDialogBuilder.create();
		alertDialog.show();
	}

	private void errorMessage() {
		AlertDialog.Builder myAlertDialogBuilder = new AlertDialog.Builder(getActivity());
		myAlertDialogBuilder
		.setTitle("Error").setMessage("Server Error occurred while attempting action.")
		.setPositiveButton("Try again",new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Retries with the stored primarySysId, which repeats the snapshot, reset and
				// POST.
				firePrimaryAction(primarySysId);
			}
		})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();// cancel dialog box
			}
		});

		myAlertDialogBuilder.setCancelable(false);
		AlertDialog alertDialog = myAlertDialogBuilder.create();
		alertDialog.show();
	}

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Clears the active-command flag in ApiData and stops any poll loop still scheduled on the
    // timer.
    apiData.setIsPrimaryBtnActive(false);
    timer.cancel();
  }

  /**
   * Polls the status of cmdInstanceId and decides the outcome by looking for substrings in the raw
   * reply body. If the request throws, the flags stay as they were, so the timer keeps polling
   * until its 36-request limit.
   */
  private class getCommandStatus extends AsyncTask<Void, Void, Void> {

    String line, result = null;

        @Override
        protected Void doInBackground(Void... params) {
            HttpClient httpclient = new DefaultHttpClient();
            // cmdInstanceId must already be set by sendPrimaryCommands, or the status request
            // names no command.
            HttpGet httpget = apiData.getCommandStatus(isProduction, site_id, cmdInstanceId);
            apiData.setRequestHeaderGet(context, isProduction, httpget);

            try {
                HttpResponse myResponse = httpclient.execute(httpget);
                inputStream = myResponse.getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
                StringBuilder sb = new StringBuilder();
                while ((line = reader.readLine()) != null){
                    sb.append(line + "\n");
                }

                reader.close();
                result = sb.toString();

                // Completed is checked first, so a reply containing both words counts as success.
                if (result.contains("Completed")) {
                    commandStatus = true;
                    checkCompleted = true;
                    apiData.setIsPrimaryBtnActive(false);
                }
                else if (result.contains("Failed")) {
                    commandStatus = true;
                    checkCompleted = false;
                    apiData.setIsPrimaryBtnActive(false);
                }
                else {
                    commandStatus = false;
                    checkCompleted = false;
                }

                inputStream.close();

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs in finally so the connections are released on errors as well.
                httpclient.getConnectionManager().shutdown();
            }

            return null;
        }

    @Override
    protected void onPostExecute(Void result){
      super.onPostExecute(result);
    }
  }

	/**
	 * Posts the command for this site. Its onPostExecute starts the poll loop when the reply is
	 * 202, or else shows the retry dialog.
	 */
	public class sendPrimaryCommands extends AsyncTask<Void, Void, Void> {
		private String commSysId;

		public sendPrimaryCommands(String commSysId){ this.commSysId = commSysId; }

		@Override
		protected Void doInBackground(Void... params) {
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpPost httpPost = apiData.sendSiteCommands(isProduction, actionUrl);
			apiData.setRequestHeaderPost(context, isProduction, httpPost);
			response = null;

			try {
				// Body sent: {"CommandSysId": id, "ListSiteSysId": [site_id], "IsScheduled":
				// false, "CommandParameters": []}. JSONArray.put returns the array, so it can be
				// passed inline.
				JSONObject myJsonObject = new JSONObject();
				JSONArray mJSONArrayCommandParameters	= new JSONArray();
				JSONArray mJSONArraySiteSysId = new JSONArray();
				myJsonObject.put("CommandSysId", commSysId);
				myJsonObject.put("ListSiteSysId", mJSONArraySiteSysId.put(site_id));
				myJsonObject.put("IsScheduled", false);
				myJsonObject.put("CommandParameters", mJSONArrayCommandParameters);

				StringEntity se = new StringEntity(myJsonObject.toString());
				se.setContentType(new BasicHeader("Content-Type", "application/json"));
				httpPost.setEntity(se);
				response = httpclient.execute(httpPost);
				String responseBody = EntityUtils.toString(response.getEntity());
				// The reply is a JSON string, so stripping the quotes leaves the bare instance id.
				// Example: "\"abc\"" becomes abc.
				cmdInstanceId = responseBody.replace("\"", "");

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e){
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result){
			super.onPostExecute(result);

			if (response != null && response.getStatusLine().toString().contains("202")) {// 202: command accepted, poll its status
				// Replaces the field, so onDestroy cancels this polling timer.
				timer = new Timer();
				// Each tick starts a status task without waiting for it, so a result is seen by a
				// later tick. Ticks at 0, 3, …, 105 s send the 36 polls, and the tick at 108 s
				// ends the loop if no final status has come.
				timer.scheduleAtFixedRate(new TimerTask() {
					@Override
					public void run() {
						// The second test means commandStatus is false, that is, no final status
						// has been seen yet.
						if ((countRequests < 36) && (!commandStatus == true)) {//keep trying
							getCommandStatus = new getCommandStatus();
							getCommandStatus.execute();
							countRequests++;
						} else {
							//timer stop
							cancel();
							// Runs on the timer thread, so button changes are posted to the UI
							// thread. The button is restored on every way out of the loop.
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									primaryActionFab.clearAnimation();
									primaryActionFab.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.fab_primary_action_ripple_color));
									primaryActionFab.setEnabled(true);
									setPrimaryAction(primaryCommandName, primarySysId);
								}
							});

							// 36 polls without Completed or Failed count as a failed command.
							if (!commandStatus) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										failedMessage();
										timer.cancel();
										setPrimaryAction(primaryCommandName, primarySysId);
									}
								});
							} else if (checkCompleted){//check condition compare array
								try {
									// This holds the timer thread for 3 s before the site data is
									// read again for the comparison.
									Thread.sleep(3000);
								} catch (Exception ex) {
								}

								// Reads the site again; the reload then compares values with the
								// pre-command snapshot.
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										timer.cancel();
										setPrimaryAction(primaryCommandName, primarySysId);
										updateLastUpdatedTitle mUpdateLastUpdatedTitle = new updateLastUpdatedTitle();
										mUpdateLastUpdatedTitle.execute();
									}
								});

							} else {
								// The reply said Failed.
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										failedMessage();
										timer.cancel();
										setPrimaryAction(primaryCommandName, primarySysId);
									}
								});
							}
						}
					}
				}, 0, 3000);//3 secs

			} else {
				// The POST threw or did not return 202. The dialog offers a retry, and the button
				// is restored either way.
				errorMessage();
				primaryActionFab.clearAnimation();
				primaryActionFab.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.fab_primary_action_ripple_color));
				primaryActionFab.setEnabled(true);
				setPrimaryAction(primaryCommandName, primarySysId);
			}
		}
	}

	/**
	 * Reads the site's data again after a completed primary command. It shows the new last contact
	 * and reloads the channels from that data, which are then compared with the snapshot.
	 */
	private class updateLastUpdatedTitle extends AsyncTask<Void, Void, Void> {
		private String lastUpdatedResult, siteDataResult;

		@Override
		protected void onPreExecute() {
			// A placeholder subtitle marks the last-contact time as unknown while the request
			// runs.
			super.onPreExecute();
			((AppCompatActivity)getActivity()).getSupportActionBar().setSubtitle("--/--/---- --:--");
		}

		@Override
		protected Void doInBackground(Void... params) {
            DefaultHttpClient httpclient = new DefaultHttpClient(new BasicHttpParams());
            org.apache.http.client.methods.HttpGet httpget = apiData.getSiteData(isProduction, site_id);
            apiData.setRequestHeaderGet(context, isProduction, httpget);

            String result = null;
            String line;

            try {
                HttpResponse myResponse = httpclient.execute(httpget);
                inputStream = myResponse.getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
                StringBuilder sb = new StringBuilder();

                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }

                reader.close();
                result = sb.toString();

                // A literal "null" body leaves both fields null, so onPostExecute clears the
                // subtitle and keeps the current channels.
                if (!result.equals("null")) {
                    JSONObject myJsonObject = new JSONObject(result);
                    // A missing LastContact throws JSONException before siteDataResult is set,
                    // which skips the reload.
                    lastUpdatedResult = myJsonObject.getString("LastContact");
                    siteDataResult = result;
                }

                inputStream.close();
                return null;

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			((AppCompatActivity)getActivity()).getSupportActionBar().setSubtitle(lastUpdatedResult);
			// The list, group headings and row count are emptied before parsing, so the reload
			// rebuilds the rows instead of adding duplicates.
			if (siteDataResult != null) {
				titles.clear();
				channelList.clear();
				countNumOfRows = 0;
				mAdapter.notifyDataSetChanged();
				new displayChannelList(siteDataResult).execute();
			}
		}

	}//calling Task end

	//async task for dataFragment
	private class displayChannelList extends AsyncTask<Void, Void, Void> {
		// The site's data read again after a primary command, or null for the data the tab opened with.
		private String newDataString;

		/**
		 * Nullable; see the field above.
		 */
		public displayChannelList(String newDataString){ this.newDataString = newDataString; }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The button stays off until parsing finishes, so a command can't be sent against
                // a half-built list.
                primaryActionFab.setEnabled(false);
                spinner.setVisibility(View.VISIBLE);
            }

            @Override
            protected Void doInBackground(Void... params) {
                String dataString = newDataString != null ? newDataString : getArguments().getString("DATA_STRING");
                try {
                    // A literal "null" body means there is nothing to show, and only the spinner
                    // handling in onPostExecute runs.
                    if (!dataString.equals("null")) {
                        JSONObject myJsonObject = new JSONObject(dataString);
                        JSONArray mJSONArrayChannels = myJsonObject.getJSONArray("Channels");

                        // An empty Channels array shows the empty-state card and hides the button.
                        if ((mJSONArrayChannels.length() == 0) && (getActivity() != null)){
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    noSitesDisplayedCardView.setVisibility(View.VISIBLE);
                                    primaryActionFab.setVisibility(View.GONE);
                                }
                            });
                        }

                        for (int i = 0; i < mJSONArrayChannels.length(); i++){
                            JSONObject channels = mJSONArrayChannels.getJSONObject(i);

                            final String channel_name = channels.getString("Description");
                            String channel_info = channels.getString("Status");
                            String channel_value = channels.getString("FloatValue");
                            String description_units = channels.getString("Units");
                            String channel_valueAux = channels.getString("StringValue");
                            String timeStamp = channels.getString("TimeStamp");
                            final int channel_num = channels.getInt("ChannelNumber");
                            String channel_location_temp = channels.getString("SiteGroup");

                            // Value text: a numeric FloatValue is shown with one decimal in the
                            // default locale format, for example 23.456 becomes "23.5". A
                            // FloatValue of "null" or one that doesn't parse falls back to
                            // StringValue, and a StringValue of "null" becomes "".
                            if (channel_value.equals("null")){
                                if (channel_valueAux.equals("null"))
                                    channel_valueAux = "";
                            }
                            else{
                                try {
                                    float parsedValue = Float.parseFloat(channel_value);
                                    channel_valueAux = String.format("%.1f", parsedValue);
                                }catch (NumberFormatException e){
                                    if (channel_valueAux.equals("null"))
                                        channel_valueAux = "";
                                }
                            }

                            if (description_units.equals("null"))
                                description_units = "";
                            // Units are joined with a space, for example "23.5" and "V" give "23.5
                            // V". With no units the text ends in a trailing space.
                            channel_valueAux += " " + description_units;

                            final String channel_value_value = channel_valueAux;
                            final String channel_status = channel_info;

                            final String channel_time_stamp = timeStamp;
                            // first channel of a group keeps the group name, later ones are marked Empty
                            final String channel_location_name;
                            // A channel whose name is "null" does not claim its group, so the next
                            // named channel gets the heading. Example: groups A, A, B give "A",
                            // "Empty", "B". Any group containing "Hide" is labelled "Hide"
                            // instead.
                            if (!channel_location_temp.contains("Hide") && !titles.contains(channel_location_temp) && !channel_name.equals("null")){
                                channel_location_name = channel_location_temp;
                                titles.add(channel_location_name);
                            }
                            else if (channel_location_temp.contains("Hide"))
                               channel_location_name = "Hide";
                            else
                               channel_location_name = "Empty";

                            // Reused for each channel. It holds the last channel's value
                            // afterwards.
                            hasGraph = channels.getBoolean("IsGraphable");
                            final ChannelsListData channel = new ChannelsListData(channel_name, channel_value_value, channel_status, channel_time_stamp, channel_num, channel_location_name, hasGraph, description_units);

                            // The list is changed only on the UI thread, so the adapter never sees
                            // it change mid-layout. Channels whose name is "null" are parsed but
                            // not added.
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!channel_name.equals("null")) {
                                            countNumOfRows++;
                                            channel.setToken(token);
                                            channel.setSiteId(site_id);
                                            channel.setSiteName(siteName);
                                            channelList.add(channel);
                                            mAdapter.notifyDataSetChanged();
                                        }
                                    }
                                });
                            }

                            // Posted after the add for the same channel, so it runs after it and
                            // sees the updated count.
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if ((countNumOfRows == 0) || (channelList.size() == 0)) {
                                            noSitesDisplayedCardView.setVisibility(View.VISIBLE);
                                            primaryActionFab.setVisibility(View.GONE);
                                        } else {
                                            noSitesDisplayedCardView.setVisibility(View.GONE);
                                            primaryActionFab.setEnabled(true);
                                            primaryActionFab.setColorFilter(Color.WHITE);
                                        }
                                    }
                                });
                            }
                        }

                        //identify command
                        JSONArray mJSONArraySiteCommands = myJsonObject.getJSONArray("SiteCommands");
                        // Stops at the first PrimaryAction. actionUrl is overwritten by each
                        // command visited, so it ends as that command's URL, or the last command's
                        // when none matches. An empty array leaves hasPrimaryCommand unchanged.
                        for (int i = 0; i < mJSONArraySiteCommands.length(); i++){
                            JSONObject commands = mJSONArraySiteCommands.getJSONObject(i);

                            actionUrl = commands.getString("ActionURL");

                            String commType = commands.getString("CommandType");
                            if (commType.equals("PrimaryAction")){
                                primaryCommandName = commands.getString("Name");
                                primarySysId=commands.getString("SystemId");
                                setPrimaryAction(primaryCommandName, primarySysId);
                                hasPrimaryCommand = true;
                                break;
                            }
                            else
                                hasPrimaryCommand = false;
                        }

                        //identify lighting calendar
                        isAnLGPUnit = !myJsonObject.isNull("LightingCalendar");
                    }
                } catch (JSONException e){
                    // A parse error stops the rest of the parse. Channels already posted stay in
                    // the list, and the command and calendar fields keep their earlier values.
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                spinner.setVisibility(View.GONE);
                // A site with a lighting calendar never shows the button; for other sites it is
                // re-enabled once loading ends.
                if (isAnLGPUnit)
                    primaryActionFab.setVisibility(View.GONE);
                else
                    primaryActionFab.setEnabled(true);
                // Channels reloaded after a primary command are compared with the snapshot taken before it.
                if (newDataString != null)
                    CompareArraysData(channelList);
            }

	}//calling Task end
}
