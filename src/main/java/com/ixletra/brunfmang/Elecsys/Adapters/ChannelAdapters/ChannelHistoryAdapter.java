/*
 * Shows a channel's history readings in a RecyclerView, one row per reading with date, time and
 * value, and fetches more pages from the API as the user scrolls. onBindViewHolder fills a row,
 * turns the value texts "true", "false" and empty into a good or bad icon with the units, and
 * restyles alarm rows. When the last row of the current 20-row page is bound, it bumps pageNum and
 * starts the loadMore task. That task runs the HTTP request off the main thread, parses the JSON
 * Data array into ChannelHistoryData objects, formats each TimeStamp with returnDate and
 * returnTime, and posts each new row back to the main thread to be appended to the shared list.
 * The task also reads shared adapter state: the token, channel number and site id copied from the
 * last bound row, and the context taken from inflated row views.
 */
package com.ixletra.brunfmang.Elecsys.Adapters.ChannelAdapters;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixletra.brunfmang.Elecsys.Data.ApiData;
import com.ixletra.brunfmang.Elecsys.Data.ChannelData.ChannelHistoryData;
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

public class ChannelHistoryAdapter extends RecyclerView.Adapter<ChannelHistoryAdapter.ViewHolder> {

    /**
     * Stored as passed, so the caller's list grows as pages arrive; rows are read by index in
     * onBindViewHolder and appended only on the main thread by loadMore.
     */
    private final List<ChannelHistoryData> channelHistoryList;
    private final ApiData apiData;
    private final Boolean isProduction;

    /**
     * Set in onCreateViewHolder, which RecyclerView runs before any bind; used for colour
     * resources and by loadMore for the request headers.
     */
    private Context context;

    /**
     * Counts the extra pages already requested; a load triggers at position 19 + 20 * pageNum, so
     * with pageNum 0 binding position 19 requests page 1, and position 39 then requests page 2.
     * Only the main thread reads or changes it, which is why the failure path posts its decrement.
     */
    private int pageNum = 0;

    /**
     * Copied from whichever row was bound last; loadMore builds its request from them and stamps
     * them onto every row it adds, so appended rows carry them onward.
     */
    private String token;
    private String channelNum;
    private String siteId;

    public ChannelHistoryAdapter(List<ChannelHistoryData> channelHistoryList, ApiData apiData, Boolean isProduction) {
        this.channelHistoryList = channelHistoryList;
        this.apiData = apiData;
        this.isProduction = isProduction;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.channel_history_row, parent, false);
        context = v.getContext();
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        //declare and attach the data to the holder
        ChannelHistoryData row = channelHistoryList.get(position);

        //get the token, channel number and site id of the row
        token = row.getToken();
        channelNum = row.getChannelNum();
        siteId = row.getSiteId();

        //set the values of each row to object
        holder.date_text.setText(row.date);
        holder.time_text.setText(row.time);
        // The text from getFullValue picks the display mode below: "true", "false" or empty shows
        // an icon with the units instead of the text.
        holder.value_text.setText(row.getFullValue());

        //Custom logic for viewing the Boolean values of True and False on the view
        if (holder.value_text.getText().toString().equals("true")) {

            // The value text is cleared and the icon with the units takes its place; the good
            // drawable marks true, the bad one false or empty.
            holder.value_text.setText("");
            holder.true_false_icon.setVisibility(View.VISIBLE);
            holder.true_false_value_text.setVisibility(View.VISIBLE);
            holder.true_false_value_text.setText(row.units);
            holder.true_false_icon.setImageResource(R.drawable.good);
            holder.true_false_icon.setColorFilter(Color.DKGRAY);

        } else if (holder.value_text.getText().toString().equals("false") || holder.value_text.getText().toString().isEmpty()) {

            holder.value_text.setText("");
            holder.true_false_icon.setVisibility(View.VISIBLE);
            holder.true_false_value_text.setVisibility(View.VISIBLE);
            holder.true_false_value_text.setText(row.units);
            holder.true_false_icon.setImageResource(R.drawable.bad);
            holder.true_false_icon.setColorFilter(Color.DKGRAY);
        } else {

            //hide if it's not a True False Boolean Value
            holder.true_false_value_text.setText("");
            // A recycled holder may still show a boolean icon from an earlier row, so the icon is
            // hidden and its label cleared here.
            holder.true_false_icon.setVisibility(View.GONE);
        }

        //changes the style of the value textview if they descove the alert value
        if (row.status.equals("Alarm")) {
            // Alarm rows get the alert background with white text and a white icon; the Ok and "0"
            // statuses reset to a white background with black text.
            holder.value_text.setBackgroundResource(R.color.alertColor);
            holder.value_text.setTextColor(context.getResources().getColor(R.color.white_color));
            holder.true_false_value_text.setTextColor(context.getResources().getColor(R.color.white_color));
            holder.true_false_icon.setColorFilter(Color.rgb(255, 255, 255));
        } else if (row.status.equals("Ok") || row.status.equals("0")) {
            holder.true_false_value_text.setTextColor(Color.BLACK);
            holder.true_false_icon.setColorFilter(Color.DKGRAY);
            holder.value_text.setBackgroundResource(R.color.white_color);
            holder.value_text.setTextColor(Color.BLACK);
        }

        // Overrides the alarm colours when the reading has a string value; the test is against the
        // text "null", not a Java null, and for Float and Boolean readings loadMore fills
        // stringValue only on alarms.
        if (row.status.equals("Alarm") && !row.stringValue.equals("null")) {
            holder.value_text.setBackgroundResource(R.color.selected_note);
            holder.value_text.setTextColor(Color.BLACK);
        }

        //adds on 20 more recyclerview items to the list
        if (position == 19 + (pageNum * 20)) {
            // Incremented before the task starts, so rebinding this same position, as
            // notifyDataSetChanged does, does not request the same page a second time.
            pageNum++;
            loadMore loadmore = new loadMore(pageNum, 20, position);
            loadmore.execute();
            // Only the row at the page boundary shows the loading indicator; once pageNum has
            // moved on, rebinding that row takes the else branch and hides it.
            holder.loadMore.setVisibility(View.VISIBLE);

        } else {
            holder.loadMore.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return channelHistoryList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        //declare holder variables
        public TextView date_text;
        public TextView time_text;
        public TextView value_text;
        public TextView true_false_value_text;
        public ImageView true_false_icon;
        public LinearLayout loadMore;
        public RelativeLayout value_section;

        public ViewHolder(View itemView) {
            super(itemView);

            //assign these independent holders to the XML/(View)
            date_text = itemView.findViewById(R.id.date_text);
            time_text = itemView.findViewById(R.id.time_text);
            value_text = itemView.findViewById(R.id.value_text);
            true_false_value_text = itemView.findViewById(R.id.value_true_false);
            loadMore = itemView.findViewById(R.id.loadMore);
            true_false_icon = itemView.findViewById(R.id.true_false_icon);
            value_section = itemView.findViewById(R.id.value_section);
        }
    }

    //formats the timestamp so that I only display Day Month and Year
    public String returnDate(String dateChange) {

        // The pattern reads only up to minutes; DateFormat.parse starts at the beginning and
        // ignores trailing text, so timestamps with seconds still parse. Output is day, short
        // month name and year.
        SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
        SimpleDateFormat output = new SimpleDateFormat("dd MMM yyyy");

        try {
            Date convertedDate = input.parse(dateChange);
            dateChange = output.format(convertedDate);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        // On a ParseException the input comes back unchanged, so the row shows the raw timestamp.
        return dateChange;
    }

    //formats the timestamp so that I only display the time "7:22 PM"
    public String returnTime(String timeChange) {

        // Same input pattern as returnDate; the output uses a 12-hour clock with AM/PM, so 14:05
        // becomes 2:05 PM, and an unparseable value is returned as given.
        SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
        SimpleDateFormat output = new SimpleDateFormat("h:mm a");

        try {
            Date convertedDate = input.parse(timeChange);
            timeChange = output.format(convertedDate);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return timeChange;
    }

    //assyncTask to load more itmes
    private class loadMore extends AsyncTask<Void, Void, Void> {

        /**
         * Shadows the adapter's pageNum and holds the page this task requests, fixed at
         * construction; the failure path therefore names ChannelHistoryAdapter.this.pageNum to
         * roll back the adapter's counter.
         */
        private final int pageNum;
        private final int pageSize;

        //gets the count
        public loadMore(int pageNum, int pageSize, int assigner) {
            this.pageNum = pageNum;
            this.pageSize = pageSize;
        }

        //gets the next page of items from the api
        @Override
        protected Void doInBackground(Void... params) {

            HttpClient httpclient = new DefaultHttpClient();

            //get the array of data needed from the API by passing my objects to the api's request parameter
            HttpGet get = apiData.displayChannelHistoryList(isProduction, siteId, channelNum, pageNum, pageSize, "01/01/2001");
            // Headers come from apiData using the adapter context, which onCreateViewHolder has
            // set by the time any row can trigger a load.
            apiData.setRequestHeaderGet(context, isProduction, get);

            try {
                HttpResponse response = httpclient.execute(get);
                InputStream is = response.getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();

                //read the stream and output it to a StringBuilder as a variable Line
                String line;
                // Lines are joined without separators; in JSON a line break can only be whitespace
                // between tokens, so the parse is unaffected.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();

                //assign this long StringBuilder to the string
                String json = sb.toString();

                //a null check
                if (!json.equals("null")) {

                    //assign an array out of the string we parsed
                    JSONObject jsonObj = new JSONObject(json);
                    // A body that is not an object or lacks a Data array throws JSONException and
                    // falls to the catch; a body of exactly "null" was skipped above.
                    JSONArray data = jsonObj.getJSONArray("Data");
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject row = data.getJSONObject(i);

                        //retrive the values from each key and give it a value
                        String systemId = row.getString("SystemId");
                        String dataType = row.getString("DataType");
                        String status = row.getString("Status");
                        // Defaults stay for fields the type does not use: string_value null,
                        // boolean false and float -99.99; a DataType other than the three handled
                        // keeps all three defaults.
                        String string_value = null;
                        Boolean boolean_value = false;
                        float float_value = -99.99f;

                        //Depending on the datatype String, Boolean or Float, conditionally change the content of the Row
                        switch (dataType) {

                            case "String":

                                string_value = row.getString("StringValue");
                                break;

                            case "Float":

                                // Float and Boolean readings take StringValue only in Alarm
                                // status; onBindViewHolder checks it to choose the alarm colours.
                                if (status.equals("Alarm")) {
                                    string_value = row.getString("StringValue");
                                } else {
                                    string_value = null;
                                }
                                float_value = (float) row.getDouble("FloatValue");
                                break;

                            case "Boolean":

                                if (status.equals("Alarm")) {
                                    string_value = row.getString("StringValue");
                                } else {
                                    string_value = null;
                                }
                                boolean_value = row.getBoolean("BooleanValue");
                                break;
                        }

                        String units = row.getString("Units");
                        String precision = row.getString("Precision");
                        Boolean visible = row.getBoolean("Visible");
                        // Both helpers parse the same TimeStamp separately, one for the date
                        // column and one for the time column.
                        String date = returnDate(row.getString("TimeStamp"));
                        String time = returnTime(row.getString("TimeStamp"));

                        final ChannelHistoryData channelInfo = new ChannelHistoryData(systemId, string_value, boolean_value, float_value, dataType, units, precision, visible, date, time, status);

                        // New rows get the adapter's token, channel and site, so binding them
                        // later leaves those adapter fields unchanged.
                        channelInfo.setToken(token);
                        channelInfo.setChannelNum(channelNum);
                        channelInfo.setSiteId(siteId);

                        // Each row is posted to the main thread separately; the RecyclerView reads
                        // the list there, and appending from this background thread would race
                        // with binding.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                //add the row and refresh the list on the main thread
                                channelHistoryList.add(channelInfo);
                                notifyDataSetChanged();
                            }
                        });
                    }
                }
                // Only reached on success; after an exception the connection manager shutdown releases it.
                is.close();
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                // On a network or JSON error the counter is rolled back on the main thread, where
                // onBindViewHolder also uses it, so the boundary position retries the same page.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        //let the page be requested again when its row is bound next
                        ChannelHistoryAdapter.this.pageNum--;
                    }
                });
            } finally {
                // Runs on every path and closes this task's connections; each task builds its own
                // client.
                httpclient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

}
