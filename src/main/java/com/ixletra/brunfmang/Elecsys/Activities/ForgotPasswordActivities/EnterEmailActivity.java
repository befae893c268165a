/*
 * Sends a password-reset request for an address the user typed and shows the reply. onClick starts
 * sendEmail with the trimmed text. The task disables the button, posts the address as the form
 * field Email to Account/ForgotPassword on the server chosen in onCreate, and extracts the reply's
 * Message. onPostExecute shows that text, or a fixed error text, and enables the button again.
 */
package com.ixletra.brunfmang.Elecsys.Activities.ForgotPasswordActivities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixletra.brunfmang.Elecsys.Data.ApiData;
import com.ixletra.brunfmang.watchdogpc.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The login page's "forgot password" link: the user enters an e-mail address, it is sent to the
 * server, and the server's answer is shown.
 */
public class EnterEmailActivity extends AppCompatActivity implements View.OnClickListener {
    private EditText emailText;
    private Button sendButton;
    private TextView answerText;
    private ApiData apiData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_email);
        apiData = new ApiData();
        // The server is the one the login page's toggle chose, kept in apiPrefs.
        apiData.setIsProduction(getSharedPreferences("apiPrefs", MODE_PRIVATE).getBoolean("isProd", true));

        emailText = findViewById(R.id.input_email);
        sendButton = findViewById(R.id.btn_send_email);
        answerText = findViewById(R.id.email_answer_text);
        sendButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_send_email) {
            // An empty field is still sent; trim removes only the surrounding whitespace.
            new sendEmail(emailText.getText().toString().trim()).execute();
        }
    }

    /**
     * Posts the e-mail address and returns the "Message" of the server's answer.
     */
    private class sendEmail extends AsyncTask<Void, Void, String> {
        private final String email;

        sendEmail(String email) {
            this.email = email;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Disabled on the UI thread before the request, so repeated taps cannot start a second
            // request while one is running.
            sendButton.setEnabled(false);
        }

        @Override
        protected String doInBackground(Void... params) {
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = apiData.genericPostRequest("Account/ForgotPassword");
            // The content type is set by hand to match the UTF-8 form entity built below.
            httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            List<NameValuePair> data = new ArrayList<>();
            data.add(new BasicNameValuePair("Email", email));
            try {
                // UrlEncodedFormEntity percent-encodes the address, so characters such as + and @
                // reach the server intact.
                httpPost.setEntity(new UrlEncodedFormEntity(data, "UTF-8"));
                HttpResponse response = httpClient.execute(httpPost);
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), StandardCharsets.UTF_8));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                reader.close();
                // A reply that is not a JSON object, or that has no Message, throws JSONException
                // and ends in the catch below.
                return new JSONObject(builder.toString()).getString("Message");
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                // This text is shown in place of a server message for any network or parse error.
                return "Oops, something went wrong! Try again?";
            }
        }

        @Override
        protected void onPostExecute(String message) {
            super.onPostExecute(message);
            answerText.setText(message);
            answerText.setVisibility(View.VISIBLE);
            sendButton.setEnabled(true);
        }
    }
}
