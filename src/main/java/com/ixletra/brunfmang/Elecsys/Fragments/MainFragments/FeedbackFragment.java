/*
 * Lets the user type a bug report and posts it to the server's Feedback/Send route. A tap on the
 * send button checks the trimmed text. When it is empty, an error shows on the field. Otherwise an
 * AsyncTask sends it off the main thread, keeping the button disabled until the answer comes back.
 * ApiData builds the request and its headers, using the production flag taken from the fragment's
 * arguments. Success clears the box, and a toast reports either outcome. While this screen shows,
 * the host's three sort menu items are hidden.
 */
package com.ixletra.brunfmang.Elecsys.Fragments.MainFragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.ixletra.brunfmang.Elecsys.Data.ApiData;
import com.ixletra.brunfmang.watchdogpc.R;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The drawer's bug report item: the user writes what went wrong and sends it to the server.
 */
public class FeedbackFragment extends Fragment implements View.OnClickListener {
    /**
     * The application context, used by the request headers and by the toasts in onPostExecute.
     */
    private Context context;
    private ApiData apiData;
    private Boolean isProduction;
    private EditText feedbackText;
    private Button sendButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.feedback_fragment_layout, container, false);
        context = getActivity().getApplicationContext();
        apiData = new ApiData();
        // Defaults to true when the arguments hold no ISPROD entry, and is passed to
        // setRequestHeaderPost on every send.
        isProduction = getArguments().getBoolean("ISPROD", true);

        getActivity().setTitle("Report a Bug");
        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle("");

        feedbackText = view.findViewById(R.id.feedback_text);
        sendButton = view.findViewById(R.id.btn_send_feedback);
        sendButton.setOnClickListener(this);
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Expects the activity's menu to hold all three sort items, because findItem returns null
        // for an item that is missing.
        menu.findItem(R.id.action_sort_by_alert).setVisible(false);
        menu.findItem(R.id.action_sort_by_name).setVisible(false);
        menu.findItem(R.id.action_sort_by_favorites).setVisible(false);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_send_feedback) {
            // Trimmed, so text made only of spaces or newlines counts as empty and shows the error
            // rather than being sent.
            String text = feedbackText.getText().toString().trim();
            if (text.isEmpty()) {
                feedbackText.setError("Please describe the problem");
            } else {
                // A new task is made for each tap, because an AsyncTask instance can be executed
                // only once.
                new sendFeedback(text).execute();
            }
        }
    }

    /**
     * Posts the text as JSON; a 200 answer counts as sent.
     */
    private class sendFeedback extends AsyncTask<Void, Void, Boolean> {
        private final String text;

        sendFeedback(String text) {
            this.text = text;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The button stays disabled while the request is out, so a second tap cannot start a
            // second send until onPostExecute enables it again.
            sendButton.setEnabled(false);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = apiData.genericPostRequest("Feedback/Send");
            apiData.setRequestHeaderPost(context, isProduction, httpPost);
            try {
                JSONObject jsonObject = new JSONObject();
                // The body sent is, for example, {"Message":"app freezes","Type":"Bug"}, with Type
                // always set to Bug.
                jsonObject.put("Message", text);
                jsonObject.put("Type", "Bug");
                StringEntity json = new StringEntity(jsonObject.toString(), "UTF-8");
                json.setContentType("application/json");
                httpPost.setEntity(json);
                HttpResponse response = httpClient.execute(httpPost);
                // Only status 200 counts as sent. Any other code, such as 201 or 500, returns
                // false.
                return response.getStatusLine().getStatusCode() == 200;
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                return false;
            } finally {
                // Runs on every path, whether the request succeeded, failed or threw, so the
                // client's connections are closed each time.
                httpClient.getConnectionManager().shutdown();
            }
        }

        @Override
        protected void onPostExecute(Boolean sent) {
            super.onPostExecute(sent);
            sendButton.setEnabled(true);
            if (sent) {
                // The text is cleared only on success, so a report that failed stays in the box
                // for another try.
                feedbackText.setText("");
                Toast.makeText(context, "Thank you, your report was sent", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, "The report could not be sent, please try again", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
