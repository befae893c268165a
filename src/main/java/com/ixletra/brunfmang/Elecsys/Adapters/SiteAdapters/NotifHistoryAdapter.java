/*
 * Shows a site's notification history in a RecyclerView in which one row at a time can expand to
 * show its recipients and message, and further rows are fetched page by page. Tapping a row or its
 * arrow goes through dropDownView, which updates expandedPosition and requests rebinds.
 * onBindViewHolder then expands the chosen row and runs a displayRecipients task, or collapses the
 * others. Binding the last row of the current page starts a loadMore task that appends parsed rows
 * on the main thread. Both task types use the adapter's context, row fields and inputStream field.
 */
package com.ixletra.brunfmang.Elecsys.Adapters.SiteAdapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixletra.brunfmang.Elecsys.Activities.NoInternetConnection;
import com.ixletra.brunfmang.Elecsys.Data.ApiData;
import com.ixletra.brunfmang.Elecsys.Data.SiteData.NotifHistoryListData;
import com.ixletra.brunfmang.watchdogpc.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotifHistoryAdapter extends RecyclerView.Adapter<NotifHistoryAdapter.ViewHolder> {
	private final List<NotifHistoryListData> notifHistoryList;
	/**
	 * Holds the item bound most recently; every call to onBindViewHolder overwrites it.
	 */
	private NotifHistoryListData data;

	/**
	 * Both are set from the item bound most recently. displayRecipients reads row_id when it is
	 * constructed, and loadMore reads token when it runs.
	 */
	private String row_id, token;

	/**
	 * Taken from an inflated row in onCreateViewHolder, so it is set before any bind. It is used
	 * for network checks, starting activities and request headers, and it is cast to Activity to
	 * post to the UI thread.
	 */
	private Context context;

	// position of the expanded view (-1: none, -2: collapsing)
	private int expandedPosition = -1;

	// # of notifications to fetch
	private final int pageSize = 20;

	// number of the last page of notifications requested
	private int pageNum = 0;

	private final Boolean isProduction;
	/**
	 * Shared by both task types; each one stores its response stream here and closes it after
	 * reading.
	 */
	private InputStream inputStream;

	private final ApiData apiData;

	/**
	 * apiData builds the requests and headers and checks the network; isProduction is passed
	 * through to each of those calls.
	 */
	public NotifHistoryAdapter(List<NotifHistoryListData> notifHistoryList, ApiData apiData, Boolean isProduction) {
		this.notifHistoryList = notifHistoryList;
		this.apiData = apiData;
		this.isProduction = isProduction;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.site_communication_history_row, parent, false);
		context = v.getContext();

		return new ViewHolder(v);
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, final int position) {
		// data, row_id and token now describe this position, and the displayRecipients task
		// created below reads row_id.
		data = notifHistoryList.get(position);
		row_id = data.getRowId();
		token = data.getToken();

		holder.summaryText.setText(data.summary);
		holder.timeText.setText(data.time);
		holder.dateText.setText(data.date);
		// The direction icon is hidden for every row in this adapter.
		holder.directionImg.setVisibility(View.GONE);

		// The row body and the arrow both toggle expansion of this position.
		holder.contentArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dropDownView(position);
			}
		});
		holder.arrowImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dropDownView(position);
			}
		});

		// A task is created on every bind but runs only when this row is the expanded one.
		final NotifHistoryAdapter.displayRecipients dR = new NotifHistoryAdapter.displayRecipients(position, token, holder.recipientsTextView, holder.spinner);
		// There are three cases: this row is expanded, another row or no row is expanded, or a
		// collapse is pending (-2).
		if (position == expandedPosition) {
			holder.arrowImg.setRotationX(180);
			holder.llExpandArea.setVisibility(View.VISIBLE);
			// api call to get the recipients of notification
			dR.execute();
		} else if (expandedPosition != -2) {
			holder.arrowImg.setRotationX(0);
			holder.llExpandArea.setVisibility(View.GONE);

			// cancel the recipients task
			if (!dR.isCancelled()) {
				// When offline, the task is not cancelled; instead the NoInternetConnection screen
				// starts with flags that put it in a new task and clear the existing one.
				if (this.apiData.isNetworkAvailable(context)) {
					dR.cancel(true);
				} else {
					Intent intent = new Intent(context, NoInternetConnection.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					context.startActivity(intent);
				}
			}
		} else if (expandedPosition == -2) {
			holder.arrowImg.setRotationX(0);
			holder.llExpandArea.setVisibility(View.GONE);
			// Setting -1 here ends the pending collapse, so the first row bound while the value is
			// -2 clears it, whichever row that is.
			expandedPosition = -1;

			// cancel the recipients task
			if (!dR.isCancelled()) {
				dR.cancel(true);
			}
		}

		// Pages hold pageSize (20) rows, so the last row of the current page is at 19 + 20 *
		// pageNum. With pageNum 0, binding position 19 raises pageNum to 1 and requests page 1,
		// and the next trigger is position 39.
		if (position == ((19 + pageSize * pageNum))) {
			// pageNum is raised before the network check, so when offline this page is never
			// requested and the next trigger is the following boundary.
			pageNum += 1;

			if (this.apiData.isNetworkAvailable(context)) {
				// http call to get 20 more rows of notifications
				loadMore loadmore = new loadMore(pageNum, pageSize, position);
				loadmore.execute();
			} else {
				Intent intent = new Intent(context, NoInternetConnection.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				context.startActivity(intent);
			}

			// The loading row shows only on the row that triggered the fetch; once pageNum has
			// moved on, rebinding that row hides it again.
			holder.loadMore.setVisibility(View.VISIBLE);
		} else
			holder.loadMore.setVisibility(View.GONE);
	}

	/**
	 * Trace: with nothing expanded (-1), tapping row 3 sets 3 and rebinds 3. Tapping 5 then
	 * rebinds 3 so it collapses, sets 5 and rebinds 5. Tapping 5 again sets -2 and rebinds 5,
	 * which collapses it and resets the value to -1. Rebinds are scheduled, so they see the final
	 * expandedPosition.
	 */
	private void dropDownView(int position) {
		// logic to let the currently un-expanded view to be expanded
		if (expandedPosition == position) {
			// hide the content area
			expandedPosition = -2;
		}
		if (expandedPosition >= 0) {
			// update (hide) the old view
			notifyItemChanged(expandedPosition);
			// move expandedPosition over to the newly selected item
			expandedPosition = position;
		} else if (expandedPosition != -2) {
			expandedPosition = position;
		}
		// update (show/hide, depending on expandedPosition)
		notifyItemChanged(position);
	}

	@Override
	public int getItemCount() {
		return notifHistoryList.size();
	}

	public class ViewHolder extends RecyclerView.ViewHolder {
		public ImageView directionImg, arrowImg;
		public TextView summaryText, timeText, dateText, recipientsTextView;
		public RelativeLayout llExpandArea, contentArea;
		public LinearLayout loadMore;
		public ProgressBar spinner;

		public ViewHolder(View v) {
			super(v);
			directionImg = v.findViewById(R.id.direction_img);
			arrowImg = v.findViewById(R.id.arrow_img);
			summaryText = v.findViewById(R.id.summary_text);
			dateText = v.findViewById(R.id.date_text);
			timeText = v.findViewById(R.id.time_text);
			llExpandArea = v.findViewById(R.id.llExpandArea);
			loadMore = v.findViewById(R.id.loadMore);
			contentArea = v.findViewById(R.id.content_area);
			recipientsTextView = v.findViewById(R.id.decoded_summary_text_view);
			spinner = v.findViewById(R.id.progressBar1);
		}
	}

	/**
	 * Parses a timestamp of the form yyyy-MM-dd'T'HH:mm:ss and formats it as day, short month name
	 * and year in the default locale; when parsing fails, it returns the input unchanged.
	 */
	public String returnDate(String str) {
		String format = "yyyy-MM-dd'T'HH:mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		String res = str;
		Date date;
		try {
			date = sdf.parse(str);
			sdf = new SimpleDateFormat("dd MMM yyyy");
			res = sdf.format(date);
		} catch(ParseException e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Parses the same way as returnDate but keeps only the 12-hour time with an AM/PM marker, and
	 * also returns the input unchanged when it does not parse.
	 */
	public String returnTime (String str) {
		String format = "yyyy-MM-dd'T'HH:mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		String res = str;
		Date date;
		try {
			date = sdf.parse(str);
			sdf = new SimpleDateFormat("h:mm a");
			res = sdf.format(date);
		} catch(ParseException e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Fetches the next page of notifications. The constructor does not store its arguments, so the
	 * request uses the adapter's pageNum and pageSize as they are when doInBackground runs.
	 */
	private class loadMore extends AsyncTask<Void, Void, Void> {
		StringBuilder str;
		public loadMore(int pageNum, int pageSize, int position) {

		}

		@Override
		protected Void doInBackground(Void... arg0) {
			HttpClient httpclient = new DefaultHttpClient();
			// The site id comes from the list's first row, which exists because reaching a page
			// boundary means at least 20 rows were bound.
			HttpGet httppost = apiData.loadMoreNotifHistory(isProduction, notifHistoryList.get(0).getSiteId(), pageNum, pageSize);
			apiData.setRequestHeaderGet(context, isProduction, httppost);
			try {
				// making actual connection
				HttpResponse response = httpclient.execute(httppost);
				inputStream = response.getEntity().getContent();
				// reading in return results
				BufferedReader bReader = new BufferedReader(new InputStreamReader(inputStream));

				String line;
				String result = "";
				// Lines are joined without separators, which is enough for a JSON body.
				while ((line = bReader.readLine()) != null) {
					result += line;
				}
				bReader.close();

				// converting to string (Json format)
				if (!result.equals("null")) {
					str = new StringBuilder(result);

					// decoding string
					String newStr = str.toString();
					JSONObject obj = new JSONObject(newStr);
					JSONArray jArray = obj.getJSONArray("Data");

					for (int i = 0; i < jArray.length(); i++) {
						JSONObject objectData = jArray.getJSONObject(i);
						String rowId = objectData.getString("SystemId");
						// The date and the time both come from the same DateSent field.
						String date = returnDate(objectData.getString("DateSent"));
						String time = returnTime(objectData.getString("DateSent"));
						String summary = objectData.getString("Summary");
						final NotifHistoryListData data = new NotifHistoryListData(rowId, date, time, summary);
						// New rows are appended to the same list the caller passed in, so that
						// list grows as well.
						// The token is the one from the row bound most recently.
						data.setToken(token);
						data.setRowId(rowId);

						// Adding the row and notifyDataSetChanged must run on the main thread, so
						// they are posted from this background thread once for each appended row.
						Handler handler = new Handler(Looper.getMainLooper());
						handler.post(new Runnable(){
							@Override
							public void run() {
								notifHistoryList.add(data);
								// refreshing adapter each time iteration is appended into notifHistoryList
								notifyDataSetChanged();
							}
						});
					}
				}
				inputStream.close();
			} catch (IOException | JSONException e) {
				e.printStackTrace();
			} finally {
				// The connection manager is shut down in finally, so the connection is released
				// whether the request succeeded or threw.
				httpclient.getConnectionManager().shutdown();
			}
			return null;
		}
	}


	/**
	 * Loads one notification's recipients and message. onPreExecute shows the spinner,
	 * doInBackground fetches and posts the text, and onPostExecute hides the spinner and shows the
	 * text view. This last step also runs after a failed request, which leaves the earlier text in
	 * place.
	 */
	private class displayRecipients extends AsyncTask<Void, Void, Void> {
		StringBuilder str;
		final ProgressBar spinner;
		final TextView recipientsTextView;
		final String rowId;
		String message;

		displayRecipients(int position, String token, TextView recipientsTextView, ProgressBar spinner) {
			// rowId comes from the adapter's row_id field, which is the row bound just before this
			// task was created; the position and token arguments are not used.
			this.rowId = row_id;
			this.recipientsTextView = recipientsTextView;
			this.spinner = spinner;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			spinner.setVisibility(View.VISIBLE);
			recipientsTextView.setVisibility(View.GONE);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			HttpClient httpclient = new DefaultHttpClient();
			final HttpGet httppost = apiData.displayRecipients(isProduction, rowId);
			apiData.setRequestHeaderGet(context, isProduction, httppost);
			try {
				// making actual connection
				HttpResponse response = httpclient.execute(httppost);
				inputStream = response.getEntity().getContent();
				// reading in return results
				BufferedReader bReader = new BufferedReader(new InputStreamReader(inputStream));

				String line;
				String result = "";
				while ((line = bReader.readLine()) != null) {
					result += line;
				}
				// converting to string (Json format)
				str = new StringBuilder(result);

				// decoding string
				final String newStr = str.toString();
				JSONObject obj = new JSONObject(newStr);
				final String recipients = obj.getString("Recipients");
				// message is a field so that the Runnable below can read it.
				message = obj.getString("Message");

				((Activity) context).runOnUiThread(new Runnable() {
					public void run() {
						if (message.isEmpty())
							recipientsTextView.setText(Html.fromHtml("No Details"));
						else
							recipientsTextView.setText(Html.fromHtml("Sent To: " + recipients + "<br/><br/>Message: " + message));
					}
				});
				bReader.close();

				inputStream.close();
			} catch (IOException | JSONException e) {
				e.printStackTrace();
			} finally {
				httpclient.getConnectionManager().shutdown();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			// Runs on the main thread after doInBackground returns.
			super.onPostExecute(result);
			spinner.setVisibility(View.GONE);
			recipientsTextView.setVisibility(View.VISIBLE);
		}
	}
}
