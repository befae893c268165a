/*
 * Lets the user edit a site note and submits the change as a replacement note. onCreate reads the
 * note, site, user and token from the intent, fills the editor and keeps a live "n/300" character
 * counter. The submit button checks the network and starts twoActions, asking for confirmation
 * first when the text is unchanged or empty. That task runs the other tasks' doInBackground
 * methods one after another on its own worker thread: it posts the text as a new note and
 * refetches the site's note count. Only if the post returned HTTP 200 does it delete the old note
 * and refetch again. It then returns RESULT_OK with result 100 to the caller and finishes.
 */
package com.ixletra.brunfmang.Elecsys.Activities.SiteActivities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ixletra.brunfmang.Elecsys.Activities.NoInternetConnection;
import com.ixletra.brunfmang.Elecsys.Adapters.SiteAdapters.SiteNotesAdapter;
import com.ixletra.brunfmang.Elecsys.Data.ApiData;
import com.ixletra.brunfmang.watchdogpc.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditNoteActivity extends AppCompatActivity {
    private Context context;

    private TextView countDown;
    private ImageView editBtn;
    private EditText editTextContent;
    //Number of notes of the site, as known and as last fetched from the server
    private int arraySize, newArraySize;
    private String siteId, token, userId;
    private String oldContent;

    /**
     * Id of the note being replaced; twoActions passes it to deleteNoteSimple after the new copy
     * has been posted.
     */
    private int noteId;

    private String content;

    private ApiData apiData;
    private Boolean isProduction;
    private SiteNotesAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_note);

        //Declares the context of the application
        context = getApplicationContext();
        //Creates a new instance of apiData
        apiData = new ApiData();

        countDown = (TextView) findViewById(R.id.countDownEdit);
        editTextContent = (EditText) findViewById(R.id.editNoteEditText);
        editBtn = (ImageView) findViewById(R.id.submitEditNote);

        //Retrieves the information from the intent
        Intent m_intent = getIntent();
        isProduction = m_intent.getBooleanExtra("ISPROD", true);
        // The intent must carry CONTENT, because getString returns null for a missing key and trim
        // would then throw. The trimmed value is what later edits are compared against.
        oldContent = m_intent.getExtras().getString("CONTENT").trim();
        m_intent.getExtras().getInt("POSITION");
        siteId = m_intent.getExtras().getString("SITEID");
        // A missing NOTEID reads as 0 through Bundle.getInt.
        noteId = m_intent.getExtras().getInt("NOTEID");
        token = m_intent.getExtras().getString("TOKEN");
        userId = m_intent.getExtras().getString("USERID");

        //Declares the current array size
        arraySize = m_intent.getExtras().getInt("ARRAYSIZE");
        newArraySize = arraySize;

        //Displays information the the user
        editTextContent.setText(oldContent);
        // The counter is set once here because the TextWatcher below fires only on later edits;
        // for example, a 42-character note shows "42/300".
        countDown.setText(editTextContent.getText().toString().length() + "/300");

        editTextContent.requestFocus();

        setupToolBar();

        //Updates the character counter as the text changes
        editTextContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                // The int addition is evaluated before the string concatenation, so 42 characters
                // still display as "42/300".
                countDown.setText(editTextContent.getText().toString().length() + 0 + "/300");

                // The counter turns red at 300 characters or more and turns back to white below
                // that.
                if (editTextContent.getText().toString().length() >= 300) {
                    countDown.setTextColor(Color.RED);
                } else {
                    countDown.setTextColor(Color.WHITE);
                }
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });

        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The network is checked on each tap; when offline, the user is sent to
                // NoInternetConnection with the task cleared, and NEW_TASK is required because the
                // context is the application context.
                if (apiData.isNetworkAvailable(context)) {
                    //If the initial content was not change at all
                    if (oldContent.equals(editTextContent.getText().toString().trim())) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                        // Not cancelable, so the dialog can only be left through CANCEL or OK.
                        builder.setCancelable(false);
                        builder.setTitle("No changes have been made to the note").setMessage("Are you sure you want to submit the note?  Just the date will be updated.")
                                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                }).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new twoActions(token, noteId).execute();
                            }
                        });
                        builder.create().show();
                    } else if (editTextContent.getText().toString().trim().isEmpty()) {
                        //If the content is empty, it restores the old content and asks before sending the task
                        editTextContent.setText(oldContent);
                        // The old text is put back before this dialog appears, so OK reposts the
                        // original content as a new note and deletes the old one: the note keeps
                        // its text and only its date changes.
                        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                        builder.setCancelable(false);
                        builder.setTitle("Note cannot be empty").setMessage("Are you sure you want to submit the note?  Just the date will be updated.")
                                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                }).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new twoActions(token, noteId).execute();
                            }
                        });
                        builder.create().show();
                    } else {
                        // Changed, non-empty text is submitted at once, without a dialog.
                        new twoActions(token, noteId).execute();
                    }
                } else {
                    Intent noInternet = new Intent(context, NoInternetConnection.class);
                    noInternet.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(noInternet);
                    finish();
                }
            }
        });
    }

    private void setupToolBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // If the layout has no toolbar view, the method returns and the support action bar is left
        // unset.
        if (toolbar == null) return;
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        } else {
            toolbar.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    //Forces the keyboard to appear in front for the user to type faster
    public void showSoftKeyboard(View view) {
        if (view.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Finishing here sets no result, so the caller receives RESULT_CANCELED.
        finish();
        return false;
    }

    /**
     * Submits the edited text as a new note, then deletes the old note
     */
    private class twoActions extends AsyncTask<Void, Void, Void> {
        private final String token;
        private final int noteId;
        /**
         * Built when the task is constructed, which happens on the UI thread inside the click
         * handlers, using this activity's window and the dark dialog style.
         */
        ProgressDialog progressDialog = new ProgressDialog(EditNoteActivity.this, R.style.AppTheme_Dark_Dialog);

        public twoActions(String token, int noteId)  {
            this.token = token;
            this.noteId = noteId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            super.onPreExecute();
            // The button stays disabled until onPostExecute, so a second tap cannot start another
            // post-and-delete sequence while this one runs.
            editBtn.setEnabled(false);

            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("Updating note...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            //Automatically closes keyboard
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // The keyboard is hidden only when the input method reports that it is taking text;
            // the decor view's window token is used, so no particular field is needed.
            if (imm.isAcceptingText()) { // verify if the soft keyboard is open
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            //Posts the text inside editTextContent as a new note
            editNoteAction postAction = new editNoteAction();
            // Calling doInBackground directly runs the request synchronously on this thread
            // instead of starting another task, so postAction.posted is already final when it is
            // read below.
            postAction.doInBackground();

            // Each step runs here in turn, before this task finishes: post new note, recount,
            // delete old note, recount.
            new getObjArray(0).doInBackground();

            // The new note is posted before the old one is deleted, and the old one is kept if the
            // post failed or the server refused it.
            if (postAction.posted) {
                // deleteNoteSimple receives the id captured when twoActions was created, which is
                // the note being replaced, not the one just posted.
                new deleteNoteSimple(token, noteId).doInBackground();

                new getObjArray(0).doInBackground();
            }

            return null;
        }

        /**
         * Once it is done, it dismisses the progress dialog and returns the result
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The dialog is dismissed and RESULT_OK with result 100 is returned whether or not the
            // post or the delete succeeded.
            progressDialog.dismiss();
            editBtn.setEnabled(true);

            Intent returnIntent = new Intent();
            returnIntent.putExtra("result", 100);
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }
    }

    /**
     * Asynchronous task
     * Uses HttpGet to check the size of the array in the server
     * Compare the array size given and if it is smaller, it gets updated
     * */
    private class getObjArray extends AsyncTask<Void, Void, Void> {
        /**
         * Only type 0 updates the stored count.
         */
        private final int type;

        public getObjArray(int type) {
            this.type = type;
        }

        /**
         * Implements all the task in AsyncTask in the background
         * */
        @Override
        protected Void doInBackground(Void... params) {
            // Each call opens its own client; the GET request for the site's data comes from
            // ApiData and gets its headers from setRequestHeaderGet before it is executed.
            DefaultHttpClient httpClient = new DefaultHttpClient(new BasicHttpParams());

            HttpGet get = apiData.getSiteData(isProduction, siteId);

            apiData.setRequestHeaderGet(getApplicationContext(), isProduction, get);

            try {
                HttpResponse httpResponse = httpClient.execute(get);
                InputStream inputStream = httpResponse.getEntity().getContent();

                // The reader decodes UTF-8 through an 8-character buffer and appends a newline
                // after each line, so the body keeps its line structure.
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8), 8);
                StringBuilder sb = new StringBuilder();
                try {
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                } finally {
                    reader.close();
                }
                String result = sb.toString();

                JSONObject jsonObject = new JSONObject(result);
                // The note count is the length of the SiteNotes array; a missing key, or a body
                // that is not a JSON object, throws JSONException, which is printed and leaves
                // both counts unchanged.
                JSONArray jsonArray = jsonObject.getJSONArray("SiteNotes");

                // For example, with arraySize 3, the fetch after the post returns 4 notes and sets
                // both counts to 4; the fetch after the delete returns 3, so newArraySize becomes
                // 3 while arraySize stays 4.
                newArraySize = jsonArray.length();

                // Raises the stored count when the server holds more notes; it never re-queues itself.
                if (newArraySize > arraySize && type == 0) {
                    //Updates the array
                    arraySize = newArraySize;
                }

                inputStream.close();

            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

    }

    private class deleteNoteSimple extends AsyncTask<Void, Void, Void> {
        private final int noteId;

        public deleteNoteSimple(String token, int noteId) {
            this.noteId = noteId;
        }

        @Override
        protected Void doInBackground(Void... params) {

            DefaultHttpClient httpClient = new DefaultHttpClient(new BasicHttpParams());

            HttpPost post = apiData.deleteNoteSimple(isProduction);

            apiData.setRequestHeaderPost(context, isProduction, post);

            //Request post to delete the note
            try {
                // The delete is a form-encoded POST that names the note (NotesId), the site
                // (SystemId) and the user (UserSysId); the request is executed but its response is
                // not read.
                List<NameValuePair> param = new ArrayList<>(2);

                param.add(new BasicNameValuePair("NotesId", String.valueOf(this.noteId)));
                param.add(new BasicNameValuePair("SystemId", siteId));
                param.add(new BasicNameValuePair("UserSysId", userId));

                post.setEntity(new UrlEncodedFormEntity(param));
                httpClient.execute(post);

            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

    }

    /**
     * Asynchronous task
     * HttpPost is used to store the note to the database
     */
    private class editNoteAction extends AsyncTask<Void, Void, Void> {
        /**
         * False until a response arrives with status 200, and it stays false when the request
         * throws; twoActions reads it to decide whether to delete the old note.
         */
        private boolean posted;

        /**
         * Implements all the task in AsyncTask in the background
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = apiData.editNoteAction(isProduction);

                apiData.setRequestHeaderPost(context, isProduction, httpPost);

                //Adds the edited text as a new note
                List<NameValuePair> param = new ArrayList<>(2);
                //-1 to represent a new note
                param.add(new BasicNameValuePair("Comments", editTextContent.getText().toString().trim()));
                param.add(new BasicNameValuePair("NotesId", "-1"));
                param.add(new BasicNameValuePair("SiteSysId", siteId));
                param.add(new BasicNameValuePair("UnitSysId", ""));

                // The parameters are form-encoded with UTF-8, so note text outside ASCII is
                // percent-encoded from its UTF-8 bytes.
                httpPost.setEntity(new UrlEncodedFormEntity(param, "UTF-8"));
                // Only the status code is checked: any code other than 200, including other 2xx
                // codes, counts as a failure and keeps the old note.
                posted = httpClient.execute(httpPost).getStatusLine().getStatusCode() == 200;

            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }
}
