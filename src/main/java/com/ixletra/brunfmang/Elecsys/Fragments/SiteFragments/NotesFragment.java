/*
 * Shows a site's notes in a RecyclerView and lets the user add a note of their own. onCreateView
 * reads the site, token and user details from the fragment arguments and builds the adapter on
 * notesList. It also locks the note editor against typing until the add button is pressed.
 * onViewCreated starts displayNotesList, which fetches the site data on a worker thread and posts
 * each parsed note onto notesList on the main thread. onClick opens, sends or closes the editor,
 * and sending runs insertNewNote, which puts the note at the head of notesList before the POST and
 * takes it out again if the reply status is not 200.
 */
package com.ixletra.brunfmang.Elecsys.Fragments.SiteFragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixletra.brunfmang.Elecsys.Activities.MainActivity;
import com.ixletra.brunfmang.Elecsys.Activities.NoInternetConnection;
import com.ixletra.brunfmang.Elecsys.Adapters.SiteAdapters.SiteNotesAdapter;
import com.ixletra.brunfmang.Elecsys.Data.ApiData;
import com.ixletra.brunfmang.Elecsys.Data.SiteData.NotesListData;
import com.ixletra.brunfmang.watchdogpc.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.nostra13.universalimageloader.utils.IoUtils;

public class NotesFragment extends Fragment implements View.OnClickListener {

    /**
     * Root of the inflated layout, dropped again in onDestroyView.
     */
    private View view = null;
    private Context context;
    private ProgressBar spinner;
    private RecyclerView recyclerNotesView;
    private SiteNotesAdapter mAdapter;
    /**
     * Shared by both tasks and the adapter, and changed only from code that runs on the main
     * thread: runOnUiThread blocks, a main-looper Handler and onPostExecute.
     */
    private List<NotesListData> notesList = new ArrayList<>();
    private ApiData apiData;
    private Boolean isProduction;
    /**
     * Set by displayNotesList and closed twice there: once after parsing and once, quietly, in the
     * finally block.
     */
    private InputStream inputStream;
    /**
     * avatar_url holds the current user's avatar file name from the arguments, and insertNewNote
     * uses it for the new note; the parsing loop declares a local of the same name that hides it.
     */
    private String site_id, token, fullName, userId, avatar_url;
    private MainActivity mainActivity;
    private InputMethodManager imm;

    private EditText addNewEditText;
    private ImageView sendBtn, closeBtn;
    private LinearLayout newNoteArea;
    private CardView noNotesDisplayedCardView;
    private TextView countDown;

    /**
     * Kept so the FAB can give the editor back its key input after onCreateView removed it.
     */
    private KeyListener originalKeyListener;
    private FloatingActionButton fab_add_new;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.site_notes_fragment_layout, container, false);

        apiData = new ApiData();
        mainActivity = new MainActivity();
        context = getContext();
        // When the argument is absent this defaults to true, and the value is passed to every
        // ApiData call and to the adapter.
        isProduction = getArguments().getBoolean("ISPROD", true);
        site_id = getArguments().getString("SITEID");
        token = getArguments().getString("TOKEN");
        fullName = getArguments().getString("FULLNAME");
        avatar_url = getArguments().getString("AVATARURL");
        userId = getArguments().getString("USERID");

        spinner = view.findViewById(R.id.progressBar1);

        fab_add_new = view.findViewById(R.id.fabAddNewNote);

        ColorStateList colorStateList = ContextCompat.getColorStateList(context, R.color.fab_add_new_note_ripple_color);
        fab_add_new.setBackgroundTintList(colorStateList);
        fab_add_new.setColorFilter(Color.WHITE);

        recyclerNotesView = view.findViewById(R.id.recyclerNotesView);
        noNotesDisplayedCardView = view.findViewById(R.id.noNotesDisplayedCardView);
        imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        addNewEditText = view.findViewById(R.id.newNoteEditText);
        originalKeyListener = addNewEditText.getKeyListener(); //used to be able to focus text again when clicking FAB
        // With no key listener the field takes no typed input until the FAB handler restores
        // originalKeyListener.
        addNewEditText.setKeyListener(null);
        newNoteArea = view.findViewById(R.id.newNoteArea);
        sendBtn = view.findViewById(R.id.sendBtn);
        closeBtn = view.findViewById(R.id.closeBtn);
        countDown = view.findViewById(R.id.countDown);

        // The adapter is built on notesList itself, which the tasks fill in place and then signal
        // with notifyDataSetChanged.
        mAdapter = new SiteNotesAdapter(notesList, apiData, isProduction);
        final RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context);
        recyclerNotesView.setLayoutManager(mLayoutManager);
        recyclerNotesView.setItemAnimator(new DefaultItemAnimator());
        recyclerNotesView.setAdapter(mAdapter);

        fab_add_new.setOnClickListener(this);
        sendBtn.setOnClickListener(this);
        closeBtn.setOnClickListener(this);

        addNewEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The counter uses the length of the whole text, not the changed span, so a
                // 42-character note shows "42/300" in black. At 300 or more it turns red, but
                // input is not stopped.
                int sum = 0;
                sum += addNewEditText.getText().toString().length();
                countDown.setText(String.valueOf(sum) + "/" + 300);

                if (addNewEditText.getText().toString().length() >= 300){
                    countDown.setTextColor(Color.RED);
                }
                else{
                    countDown.setTextColor(Color.BLACK);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        recyclerNotesView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Scrolling with dy > 0 slides the FAB off by its own size plus 100 px on each
                // axis, so a 56 px button moves 156 px. Scrolling back, or any scroll while five
                // or fewer notes are listed, returns it to its place. A dy of 0 with more than
                // five notes leaves it where it is.
                if (dy > 0){
                    //scroll down
                    fab_add_new.animate().translationY(fab_add_new.getHeight() + 100).translationX(fab_add_new.getWidth() + 100).setInterpolator(new AccelerateInterpolator(2)).start();
                }
                else if (dy < 0 || notesList.size() <= 5){
                    //scroll up
                    fab_add_new.animate().translationY(0).translationX(0).setInterpolator(new DecelerateInterpolator(2)).start();
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Drops the reference so the destroyed view hierarchy is not held by the fragment.
        view = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // The load runs only while attached and with a network. Otherwise the new-task and
        // clear-task flags replace the current activity stack with the no-connection screen.
        if (getActivity() != null && apiData.isNetworkAvailable(context)){
            new displayNotesList().execute();
        }
        else{
            Intent noInternet = new Intent(context, NoInternetConnection.class);
            noInternet.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(noInternet);
        }
    }

    private class displayNotesList extends AsyncTask<Void, Void, Void> {

        /**
         * Stays true unless the whole body is read and handled without an exception, and
         * onPostExecute shows the failure toast from it.
         */
        private boolean loadFailed = true;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            spinner.setVisibility(View.VISIBLE);
            // Disabled while loading so a note cannot be opened before the list is filled;
            // onPostExecute enables it again.
            fab_add_new.setEnabled(false);
        }

        @Override
        protected Void doInBackground(Void... voids) {

            HttpClient httpClient = new DefaultHttpClient(new BasicHttpParams());
            HttpGet httpGet = apiData.getSiteData(isProduction, site_id);
            apiData.setRequestHeaderGet(context, isProduction, httpGet);

            try {

                HttpResponse response = httpClient.execute(httpGet);
                HttpEntity httpEntity = response.getEntity();
                inputStream = httpEntity.getContent();
                // The lines are joined with newlines and the result is trimmed, so a body of
                // "null" followed by a newline still matches the "null" check.
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;

                while ((line = reader.readLine()) != null){
                    sb.append(line + "\n");
                }
                reader.close();
                String result = sb.toString().trim();

                // Counts the notes that will really be added, which are those whose UserId is not
                // the text "null". If three items all have a "null" UserId, nothing is added and
                // the empty card is shown.
                int interator = 0;

                // A body that is exactly the text "null" means there is no site data. Parsing is
                // skipped, and the empty-notes card is shown instead.
                if (!result.equals("null")){
                    JSONObject jsonObject = new JSONObject(result);
                    JSONArray jsonArray = jsonObject.getJSONArray("SiteNotes");
                    for (int i = 0; i < jsonArray.length(); i++){

                        JSONObject jsonItemObject = jsonArray.getJSONObject(i);
                        // getString throws JSONException for a missing key, which ends the loop.
                        // Notes already posted stay in the list and loadFailed stays true.
                        final String userName = jsonItemObject.getString("UserId");
                        final String siteSysId = jsonItemObject.getString("SiteSysId");
                        final String unitSysId = jsonItemObject.getString("UnitSysId");
                        final String time = jsonItemObject.getString("TimeStamp");
                        final String comments = jsonItemObject.getString("Comments");
                        final String firstName = jsonItemObject.getString("FirstName");
                        final String lastName = jsonItemObject.getString("LastName");
                        final String avatar_url = jsonItemObject.getString("AvatarFileName");
                        final int notesId = jsonItemObject.getInt("NotesId");

                        // Converts the server timestamp into the same display form that
                        // insertNewNote uses for new notes.
                        String timeStamp = changeDateFormat(time);

                        if (!userName.equals("null")){
                            interator += 1;
                        }

                        String avatar = "https://portal.example/images/";

                        // A JSON null read with getString comes back as the text "null", which
                        // selects the default avatar; any other value is appended to the image
                        // base path.
                        if (avatar_url.equals("null")){
                            avatar = "https://portal.example/images/Avatars/default.png";
                        }
                        else{
                            avatar += avatar_url;
                        }

                        // The display name is first and last name joined by a space. The userId
                        // given here is the fragment's argument, while the item's own UserId only
                        // decides whether the note is shown.
                        final NotesListData notesListData = new NotesListData(firstName + " " + lastName, unitSysId, timeStamp, comments, avatar, notesId, userId);
                        notesListData.setSiteId(siteSysId);
                        notesListData.setToken(token);

                        // Each note is posted on its own, and runOnUiThread keeps them in array
                        // order. The UserId test is repeated inside so that skipped items never
                        // reach the list.
                        if (getActivity() != null){
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!userName.equals("null")){
                                        notesList.add(notesListData);
                                        mAdapter.notifyDataSetChanged();
                                    }
                                }
                            });
                        }
                        // Every built entry gets the full array length, including entries that
                        // were skipped.
                        notesListData.setArraySize(jsonArray.length());
                    }
                    // Shows the empty card when no item passed the UserId filter, including the
                    // case of an empty SiteNotes array.
                    if (interator == 0 || jsonArray.length() == 0){
                        if (getActivity() != null){
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    noNotesDisplayedCardView.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    }
                }
                else if (getActivity() != null){
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            noNotesDisplayedCardView.setVisibility(View.VISIBLE);
                        }
                    });
                }
                inputStream.close();
                // Reached only after the body was fully parsed and every UI update queued.
                loadFailed = false;
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs on success and after any caught exception, so the stream is closed and the
                // client's connections are released either way.
                IoUtils.closeSilently(inputStream);
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            super.onPostExecute(aVoid);
            spinner.setVisibility(View.GONE);
            fab_add_new.setEnabled(true);
            // The toast is skipped if the fragment has lost its activity during the load.
            if (loadFailed && getActivity() != null){
                Toast.makeText(context, "Could not load notes", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Parses only the leading "yyyy-MM-dd'T'HH:mm" part, because parse(String) stops once the
     * pattern is matched, so trailing seconds are ignored. The month name uses the default locale,
     * and input that cannot be parsed is returned unchanged.
     */
    private String changeDateFormat(String input_date){

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
        try {
            Date date = dateFormat.parse(input_date);
            dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm");
            input_date = dateFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return input_date;
    }

    @Override
    public void onClick(View view) {
        // Each button first needs a network; without one the no-connection screen replaces the
        // stack, as in onViewCreated.
        if (apiData.isNetworkAvailable(context)){
            switch (view.getId()){

                // Opens the editor: hides the empty card, restores typing, shows the input area,
                // focuses it, asks for the keyboard and hides the FAB until a send finishes or the
                // editor is closed.
                case R.id.fabAddNewNote:
                    noNotesDisplayedCardView.setVisibility(View.GONE);
                    addNewEditText.setKeyListener(originalKeyListener);
                    newNoteArea.setVisibility(View.VISIBLE);
                    addNewEditText.requestFocus();
                    imm.showSoftInput(addNewEditText, InputMethodManager.SHOW_IMPLICIT);
                    fab_add_new.setVisibility(View.GONE);
                    break;
                case R.id.sendBtn:
                    // Whitespace-only text is rejected and the area stays open. Other text is sent
                    // trimmed, and the field is cleared in both cases.
                    if (addNewEditText.getText().toString().trim().isEmpty()){

                        Toast.makeText(context, "Empty message", Toast.LENGTH_LONG).show();
                    }
                    else{
                        newNoteArea.setVisibility(View.GONE);
                        imm.hideSoftInputFromWindow(addNewEditText.getWindowToken(), 0);
                        new insertNewNote(addNewEditText.getText().toString().trim()).execute();
                    }
                    addNewEditText.setText("");
                    break;
                // Closing keeps the key listener and leaves any typed text in the field.
                case R.id.closeBtn:
                    fab_add_new.setVisibility(View.VISIBLE);
                    imm.hideSoftInputFromWindow(addNewEditText.getWindowToken(), 0);
                    newNoteArea.setVisibility(View.GONE);
                    break;
            }
        }
        else{
            Intent noInternet = new Intent(context, NoInternetConnection.class);
            noInternet.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(noInternet);
        }
    }

    private class insertNewNote extends AsyncTask<Void, Void, Void> {

        /**
         * Built when the task object is created, on the main thread in onClick. The cast needs the
         * fragment's context to be an AppCompatActivity.
         */
        final ProgressDialog progressDialog = new ProgressDialog((AppCompatActivity)context, R.style.AppTheme_Dark_Dialog);
        private String noteContent;
        private NotesListData new_notes;
        /**
         * Only a reply with status 200 clears this, so an exception or any other status leaves it
         * true and onPostExecute removes the note again.
         */
        private boolean insertFailed = true;

        public insertNewNote (String new_note){
            noteContent = new_note;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("Adding a new note...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = apiData.insertNewNote(isProduction);
            apiData.setRequestHeaderPost(context, isProduction, httpPost);

            try {
                // The note text, the fixed NotesId and an empty UnitSysId are sent with the site
                // id as a UTF-8 form body.
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("Comments", noteContent));
                nameValuePairs.add(new BasicNameValuePair("NotesId", "-1"));
                nameValuePairs.add(new BasicNameValuePair("SiteSysId", site_id));
                nameValuePairs.add(new BasicNameValuePair("UnitSysId", ""));

                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                // The new note is put first and the earlier notes follow it. The list rebuild and
                // adapter refresh are posted to the UI thread before the POST is sent, so the note
                // appears at once. onPostExecute takes it off again if the server did not save it.

                String avatar = "https://portal.example/images/";

                // Builds the avatar from the user's own file name argument, or uses the default
                // image when that argument was not supplied.
                if (avatar_url != null){
                    avatar += avatar_url;
                }
                else{
                    avatar = "https://portal.example/images/Avatars/default.png";
                }

                Calendar calendar = Calendar.getInstance();
                Date currentLocalTime = calendar.getTime();
                DateFormat date = new SimpleDateFormat("dd MMM yyyy HH:mm");
                // Uses the same "dd MMM yyyy HH:mm" form that changeDateFormat gives loaded notes,
                // so the new entry looks like the others.
                String localTime = date.format(calendar.getTime());

                // Kept in a field so onPostExecute can remove this same object if the insert
                // fails.
                new_notes = new NotesListData(fullName, localTime, noteContent, avatar, site_id,"00000000-0000-0000-0000-000000000000", -99999, userId);

                // doInBackground runs on a worker thread, so the list change is posted to the main
                // looper before the request goes out.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Copy, clear, add, then addAll puts the new note at index 0: a list [A,
                        // B] becomes [N, A, B].
                        List<NotesListData> previous_notes = new ArrayList<>(notesList);
                        notesList.clear();
                        notesList.add(new_notes);
                        notesList.addAll(previous_notes);
                        mAdapter.selected++;
                        mAdapter.notifyDataSetChanged();
                    }
                });

                // Only the status is read, so the local entry keeps the fixed ids given above.
                HttpResponse response = httpClient.execute(httpPost);
                // Any status other than 200, such as 500, counts as a failure.
                insertFailed = response.getStatusLine().getStatusCode() != 200;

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
        protected void onPostExecute(Void aVoid) {

            super.onPostExecute(aVoid);
            // The FAB comes back and the dialog closes whatever the result was, so the user can
            // try again.
            fab_add_new.setVisibility(View.VISIBLE);
            progressDialog.dismiss();

            mAdapter.selected++;
            if (insertFailed){
                // Undoes the entry that was put in before the request, refreshes the list and
                // tells the user the note was not saved.
                notesList.remove(new_notes);
                mAdapter.notifyDataSetChanged();
                Toast.makeText(context, "Could not add the note", Toast.LENGTH_LONG).show();
            }
        }
    }
}
