/*
 * Shows a site's communication history as rows with a direction icon, summary, date and time, of
 * which at most one is expanded at a time. Expanding a row starts displayCodedSummary, which
 * fetches that row's decoded summary in the background and fills it in as HTML. Binding the last
 * row of the current 20-row page starts loadMore, which fetches the next page and appends its rows
 * on the main thread. Both tasks read fields set during binding (context, token, row_id, pageNum).
 * When no network is found, the NoInternetConnection activity is started in a fresh task.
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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixletra.brunfmang.Elecsys.Activities.NoInternetConnection;
import com.ixletra.brunfmang.Elecsys.Data.ApiData;
import com.ixletra.brunfmang.Elecsys.Data.SiteData.CommHistoryListData;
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

public class CommHistoryAdapter extends RecyclerView.Adapter<CommHistoryAdapter.ViewHolder> {

    private final List<CommHistoryListData> commHistoryList;
    private final ApiData apiData;
    private final Boolean isProduction;
    /**
     * Holds the body stream of the latest request; both tasks assign it before reading.
     */
    private InputStream inputStream;
    /**
     * -1 means no row is expanded, a value of 0 or more is the expanded row's position, and -2
     * means the expanded row was tapped again and is waiting to collapse.
     */
    private int expandedPosition = -1;
    /**
     * Set to the id of the row being bound; displayCodedSummary copies it when constructed.
     */
    private String row_id;
    private final int pageSize = 20;
    /**
     * Counts pages loaded after the first; the next load starts when position pageNum * pageSize +
     * pageSize - 1 is bound.
     */
    private int pageNum = 0;
    /**
     * Taken from the last inflated row. displayCodedSummary casts it to Activity, so the rows must
     * be inflated with an Activity context.
     */
    private Context context;
    /**
     * Token of the last bound row; loadMore gives it to every row it adds.
     */
    private String token;

    public class ViewHolder extends RecyclerView.ViewHolder{
        public ImageView directionImg, arrowImg;
        public TextView summaryText, timeText, dateText;
        public RelativeLayout llExpandArea, contentArea;
        public LinearLayout loadMore;
        public TextView decodedSummaryTextView;
        public ProgressBar spinner;

        public ViewHolder(View view){
            super(view);

            directionImg = (ImageView)view.findViewById(R.id.direction_img);
            arrowImg = (ImageView)view.findViewById(R.id.arrow_img);
            summaryText = (TextView)view.findViewById(R.id.summary_text);
            dateText = (TextView)view.findViewById(R.id.date_text);
            timeText = (TextView)view.findViewById(R.id.time_text);
            llExpandArea = (RelativeLayout)view.findViewById(R.id.llExpandArea);
            loadMore = (LinearLayout)view.findViewById(R.id.loadMore);
            contentArea = (RelativeLayout)view.findViewById(R.id.content_area);
            decodedSummaryTextView = (TextView)view.findViewById(R.id.decoded_summary_text_view);
            spinner = (ProgressBar)view.findViewById(R.id.progressBar1);



        }
    }

    public CommHistoryAdapter(List<CommHistoryListData> commHistoryList, ApiData apiData, Boolean production){
        this.commHistoryList = commHistoryList;
        this.apiData = apiData;
        this.isProduction = production;
    }

    @NonNull
    @Override
    public CommHistoryAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View itemView =  LayoutInflater.from(parent.getContext()).inflate(R.layout.site_communication_history_row,
                parent,
                false);

        this.context = itemView.getContext();

        return new CommHistoryAdapter.ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final @NonNull CommHistoryAdapter.ViewHolder holder, final int position) {

        CommHistoryListData call = commHistoryList.get(position);

        // Both fields must be set before displayCodedSummary is created below, because its
        // constructor reads row_id.
        row_id = call.getRowId();
        token = call.getToken();

        holder.summaryText.setText(call.summary);
        holder.timeText.setText(call.time);
        holder.dateText.setText(call.date);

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

        // Direction "I" shows the inbound icon and "O" the outbound one; any other value sets no
        // image.
        if(call.direction.equals("I")) {
            //Inbound
            holder.directionImg.setImageResource(R.drawable.data_in);
        }else if(call.direction.equals("O")) {
            //Outbound
            holder.directionImg.setImageResource(R.drawable.data_out);
        }

        // A new task is made on each bind, but it is only started when this row is expanded.
        displayCodedSummary codedSummary = new displayCodedSummary(position, token, holder.decodedSummaryTextView, holder.spinner);

        if (position == expandedPosition) {
            holder.llExpandArea.setVisibility(View.VISIBLE);
            holder.arrowImg.setRotationX(180);

            //ASYNC TASK TO RETRIEVE DECODED SUMMARY
            if (apiData.isNetworkAvailable(context)) {
                codedSummary.execute();
            } else {

                //No internet connection so transfer to NoInternetConnection activity
                Intent intent = new Intent(context, NoInternetConnection.class);
                // These flags start the activity as the root of a new task and clear the existing
                // task, so back does not return to this list.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
            }

        } else if (expandedPosition != -2 ){
            holder.arrowImg.setRotationX(0);
            holder.llExpandArea.setVisibility(View.GONE);
            if(!codedSummary.isCancelled()) {
                codedSummary.cancel(true);
            }
        } else if(expandedPosition == -2) {
            holder.arrowImg.setRotationX(0);
            holder.llExpandArea.setVisibility(View.GONE);
            expandedPosition = -1;
            if(!codedSummary.isCancelled()) {
                codedSummary.cancel(true);
            }
        }

        // With pageSize 20, pageNum 0 triggers at position 19, and after the increment pageNum 1
        // triggers at position 39. Because of the increment here, binding row 19 again does not
        // load the same page twice. pageNum advances even when offline.
        if (position == ((pageNum*pageSize)+(pageSize -1))) {//if the last row of the current page is reached
            pageNum ++;

            // loadMore builds its request from the pageNum and pageSize fields, read when it runs,
            // so it asks for the page just counted.
            if(apiData.isNetworkAvailable(context)) {
                //load more data from API
                new loadMore(pageNum, pageSize, position).execute();
            }else{
                //No internet connection so transfer to NoInternetConnection activity
                Intent intent=new Intent(context, NoInternetConnection.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
            }
            // The footer shows only on the row that triggered the load; other rows hide it.
            holder.loadMore.setVisibility(View.VISIBLE);
        }else{
            holder.loadMore.setVisibility(View.GONE);
        }


    }

    /**
     * With -1, tapping row 3 sets 3 and redraws row 3. With 3, tapping row 5 redraws row 3, sets 5
     * and redraws row 5, so row 3 binds closed. With 3, tapping row 3 sets -2 and skips both
     * branches, and the redraw of row 3 closes it and resets the state to -1.
     */
    private void dropDownView(int position){
        if (expandedPosition == position ) {
            expandedPosition = -2;
        }

        if(expandedPosition >= 0){
            notifyItemChanged(expandedPosition);
            expandedPosition = position;
        }else if(expandedPosition != -2) {
            expandedPosition = position;
        }

        notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        return commHistoryList.size();
    }

    /**
     * Parses the yyyy-MM-dd'T'HH:mm pattern and formats the result as day, short month name and
     * year in the default locale. Any text after the minutes is ignored by parse. If parsing
     * fails, the input is returned unchanged.
     */
    private String returnDate(String timestamp){

        SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
        SimpleDateFormat targetFormat = new SimpleDateFormat("dd MMM yyyy");

        Date date;
        try {
            date = originalFormat.parse(timestamp);
            return targetFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return timestamp;

    }

    private String returnTime(String timestamp){

        SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
        // For example, 14:07 becomes "2:07 PM" in an English locale; unparsable input is returned
        // as it is.
        SimpleDateFormat targetFormat = new SimpleDateFormat("h:mm a");

        Date date;
        try {
            date = originalFormat.parse(timestamp);
            return targetFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return timestamp;

    }

    private class loadMore extends AsyncTask<Void, Void, Void> {

        public loadMore(int pageNum, int pageSize, int position) {

        }

        @Override
        protected Void doInBackground(Void... voids) {
            HttpClient client = new DefaultHttpClient();

            HttpGet get = apiData.loadMoreCommHistory(isProduction, commHistoryList.get(0).getSiteId(), pageNum, pageSize);

            apiData.setRequestHeaderGet(context, isProduction, get );

            try {
                HttpResponse response = client.execute(get);
                inputStream = response.getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

                String result = "";
                String line = "";
                while ((line = reader.readLine()) != null) {
                    result = result + line;
                }
                reader.close();

                // A body of the literal text null adds no rows.
                if(!result.equals("null")) {
                    JSONObject jsonResult = new JSONObject(result);
                    JSONArray jsonRoot = jsonResult.getJSONArray("Data");
                    JSONObject jsonChild;
                    for (int i = 0; i < jsonRoot.length(); i++) {
                        jsonChild = jsonRoot.getJSONObject(i);

                        String row_id = jsonChild.getString("SystemId");
                        String direction = jsonChild.getString("Direction");
                        String date = returnDate(jsonChild.getString("TimeStamp"));
                        String time = returnTime(jsonChild.getString("TimeStamp"));
                        String summary = jsonChild.getString("Summary");

                        final CommHistoryListData data = new CommHistoryListData(row_id,direction,date,time,summary);

                        // New rows take the token of the last bound row.
                        data.setToken(token);
                        data.setRowId(row_id);

                        Handler mainHandler = new Handler(Looper.getMainLooper());

                        // Each row is added, and the whole list refreshed, on the main thread,
                        // where RecyclerView data must change. The posts run in order, so rows
                        // keep the server's order.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                commHistoryList.add(data);
                                notifyDataSetChanged();
                            }
                        });
                    }

                }

                //close inputStream
                inputStream.close();

            } catch (IOException | JSONException e) {
                // Errors are only logged, so no rows are added and pageNum stays advanced.
                e.printStackTrace();
            } finally {
                // Runs on every path and releases the client's connections.
                client.getConnectionManager().shutdown();
            }

            return null;
        }
    }

    private  class displayCodedSummary extends AsyncTask<Void, Void, Void> {

        private final String token;
        private final String rowId;
        private final TextView decodedSummaryTextView;
        private final ProgressBar spinner;

        displayCodedSummary(int position, String token , TextView decodedSummary, ProgressBar spinner) {
            this.token = token;
            // row id of the row being bound, fixed before other rows are bound
            this.rowId = row_id;
            this.decodedSummaryTextView = decodedSummary;
            this.spinner = spinner;
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();

            //show progress wheel
            spinner.setVisibility(View.VISIBLE);
            //hide decoded summary text
            decodedSummaryTextView.setVisibility(View.GONE);

        }

        @Override
        protected Void doInBackground(Void... voids) {

            HttpClient client = new DefaultHttpClient();

            HttpGet get = apiData.displayCodedSummary(isProduction, rowId);

            // Sends the token passed in for this row as a bearer token.
            get.addHeader("Authorization", "Bearer " + token);

            try {
                HttpResponse response = client.execute(get);
                inputStream = response.getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

                String result = "";
                String line = "";
                while ((line = reader.readLine()) != null) {
                    result = result + line;
                }

                // The body is parsed once, after all lines are added.
                JSONObject jsonObject = new JSONObject(result);
                // If DecodedSummary is missing, a JSONException skips the update.
                final String decodedSum = jsonObject.getString("DecodedSummary");
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // An empty summary shows "No Details"; any other summary is rendered as
                        // HTML.
                        if(decodedSum.isEmpty()){
                            decodedSummaryTextView.setText("No Details");
                        }else {
                            decodedSummaryTextView.setText(Html.fromHtml(decodedSum));
                        }
                    }
                });

                reader.close();

                //close inputStream
                inputStream.close();



            } catch (IOException | JSONException e) {
                // On failure the text view keeps its earlier text, and onPostExecute still hides
                // the spinner and shows the text.
                e.printStackTrace();
            } finally {
                client.getConnectionManager().shutdown();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result){
            super.onPostExecute(result);

            //Hide spinner
            spinner.setVisibility(View.GONE);

            //bring back decoded summary textview
            decodedSummaryTextView.setVisibility(View.VISIBLE);

        }

    }
}
