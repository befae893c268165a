/*
 * Lets the user edit one node's display name, coordinates and intensity, posts them to the server
 * and hands the edited values back to the caller. onCreate reads the node's fields from the
 * launching Intent, builds one NodeObject and fills the list with six references to it, which the
 * adapter displays. Saving reads list position 0 for intensity, 1 for the name and 2 for latitude
 * and longitude. The save menu item checks the network, shows a blocking progress dialog and runs
 * saveNodeInfo, which posts a JSON body and, on HTTP 200, returns the values through setResult and
 * finishes.
 */
package com.ixletra.brunfmang.Elecsys.Activities.NodesActivities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixletra.brunfmang.Elecsys.Adapters.NodesAdapters.NodeEditListAdapter;
import com.ixletra.brunfmang.Elecsys.Data.ApiData;
import com.ixletra.brunfmang.Elecsys.Fragments.MainFragments.NodesFragments.NodeObject;
import com.ixletra.brunfmang.watchdogpc.R;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NodeEditActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private NodeEditListAdapter mAdapter;
    private ArrayList<NodeObject> nodesList;
    private ApiData apiData;
    private Context context;
    /**
     * Passed to setRequestHeaderPost when the save request is built; defaults to true when the
     * Intent carries no "Server" extra.
     */
    private boolean server;
    /**
     * Node id sent as "Id" in the save request; -1 when the Intent has no "Id" extra.
     */
    private int id;
    private String siteSysId;
    private String serialNumber;
    /**
     * Shared with the adapter and with saveNodeInfo, which dismisses it when the request ends.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.node_edit_layout);

        // The application context is used for the network check, the layout manager, the request
        // headers and the status bar colour.
        context = getApplicationContext();

        Intent intent = getIntent();
        siteSysId = intent.getStringExtra("SiteSysId");
        id = intent.getIntExtra("Id", -1);
        server = intent.getBooleanExtra("Server", true);
        String nodeDisplayName = intent.getStringExtra("Name");
        int intRssi = intent.getIntExtra("RSSI", 0);
        String latitude = intent.getStringExtra("Lat");
        String longitude = intent.getStringExtra("Lng");
        serialNumber = intent.getStringExtra("SerialNumber");
        int nodeIntensity = intent.getIntExtra("Intensity", 0);
        int nodeStatus = intent.getIntExtra("NodeStatus", 0);
        String dateLinked = intent.getStringExtra("DateLinked");
        String dateLastContact = intent.getStringExtra("DateLastContact");
        String nodeColor = intent.getStringExtra("Color");

        // The two null arguments are not filled from the Intent, so they stay null for the whole
        // edit.
        NodeObject node = new NodeObject(null, serialNumber, nodeStatus, latitude, longitude, nodeDisplayName,
                    null, nodeColor, siteSysId, id, intRssi, dateLinked, dateLastContact, nodeIntensity);

        nodesList = new ArrayList<>(6);

        // All six entries are the same object, so a field changed through one position is seen
        // through every position unless the adapter replaces entries.
        nodesList.add(node);
        nodesList.add(node);
        nodesList.add(node);
        nodesList.add(node);
        nodesList.add(node);
        nodesList.add(node);

        apiData = new ApiData();
        // Created before setupAdapter so the adapter receives a non-null dialog.
        progressDialog = new ProgressDialog(this, R.style.AppTheme_Dark_Dialog);

        // Order matters: prepareLayouts must find recyclerView before setupAdapter uses it.
        setUpToolbar();
        prepareLayouts();
        setupAdapter();
    }

    /* Prepare layouts - Find them */
    private void prepareLayouts() {
        recyclerView = findViewById(R.id.nodeEditRecyclerView);
    }

    private void setUpToolbar() {
        Toolbar mToolbar = findViewById(R.id.toolbar);
        setTitle("Edit Node Info");
        mToolbar.setSubtitle("Node");
        setSupportActionBar(mToolbar);

        // The close icon goes through onBackPressed, which finishes without calling setResult, so
        // the caller gets RESULT_CANCELED.
        Drawable upArrow = getResources().getDrawable(R.drawable.ic_close_black);
        upArrow.setColorFilter(getResources().getColor(R.color.white_color), PorterDuff.Mode.SRC_ATOP);
        mToolbar.setNavigationIcon(upArrow);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }});

        /* Changa a cor da barra de status */
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            /*Cor da barra no topo do celular onde estão os ícones sinal, wifi, horário*/
            getWindow().setStatusBarColor(context.getResources().getColor(R.color.colorPrimaryDark));
        }
    }

    private void setupAdapter() {
        mAdapter = new NodeEditListAdapter(nodesList, apiData, progressDialog);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
        recyclerView.setHasFixedSize(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.node_edit_menu, menu);
        // Tints the save icon white to match the toolbar.
        Drawable refresh = menu.findItem(R.id.action_node_edit_save).getIcon();
        refresh.setColorFilter(getResources().getColor(R.color.white_color), PorterDuff.Mode.SRC_ATOP);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This local id is the menu item id and hides the node id field inside this method.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_node_edit_save) {

            // When offline no request is made and only an alert snackbar is shown.
            if(apiData.isNetworkAvailable(context)) {
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage("Saving Info...");
                progressDialog.setCanceledOnTouchOutside(false);
                // The dialog cannot be dismissed by the user, so the screen stays blocked until
                // onPostExecute runs.
                progressDialog.setCancelable(false);
                progressDialog.show();
                new saveNodeInfo().execute();
            }else{
                Snackbar snackbar = Snackbar.make(findViewById(R.id.parent_layout), "No Internet Connection", Snackbar.LENGTH_LONG);
                View snackbarView = snackbar.getView();
                snackbarView.setBackgroundColor(ContextCompat.getColor(this, R.color.alertColor));
                snackbar.show();
            }
        }

        // Returns the superclass result for every item, including save.
        return super.onOptionsItemSelected(item);
    }

    /* Parses values like "12.5 S"; South and West become negative, non-numbers give 0 */
    private double getDoubleFromString(String latitude){
        // Example: "12.5 S" splits into "12.5" and "S", parses to 12.5 and is negated to -12.5; a
        // null argument would throw here.
        String[] split = latitude.split("\\s+");

        double result = 0;

        // A letters-only first token such as "N" gives 0, and an unparsable one such as "12a" also
        // ends as 0 through the catch.
        if(!(Pattern.matches("[a-zA-Z]+", split[0]))){
            try {
                result = Double.parseDouble(split[0]);
            } catch (NumberFormatException e) {
                result = 0;
            }
        }

        // The sign is flipped only for exactly two tokens, so "12 5 S" keeps a positive result.
        if(split.length == 2 && (split[1].equals("S") || split[1].equals("W"))){
            result = result * -1;
        }

        // Values under 0.0001 in magnitude, such as "0.00005", become 0, which makes the save
        // request leave that coordinate out.
        return Math.abs(result) < 0.0001 ? 0 : result;
    }

    private void returnNewInfo() {
        Intent returnIntent = new Intent();
        // The raw strings typed by the user are returned, not the parsed numbers sent to the
        // server.
        returnIntent.putExtra("Latitude", mAdapter.nodeList.get(2).lat);
        returnIntent.putExtra("Longitude", mAdapter.nodeList.get(2).lng);
        returnIntent.putExtra("DisplayName", mAdapter.nodeList.get(1).nodeName);
        returnIntent.putExtra("Intensity", mAdapter.nodeList.get(0).intensity);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Runs the save off the main thread, reading the outer activity's id, siteSysId, serialNumber,
     * server, context and mAdapter.
     */
    private class saveNodeInfo extends AsyncTask<Void, Void, Void> {
        private ApiData apiData;
        /**
         * Stays 0 when the request throws before a response arrives, which onPostExecute treats as
         * an error.
         */
        private int statusCode;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A separate ApiData instance from the activity's, created on the main thread before
            // doInBackground runs.
            apiData = new ApiData();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            HttpClient client = new DefaultHttpClient();
            // Builds the POST for the UnitNode/SetNodeInfo path; setRequestHeaderPost then adds
            // headers that depend on context and the server flag.
            HttpPost post = apiData.genericPostRequest("UnitNode/SetNodeInfo");
            apiData.setRequestHeaderPost(context, server, post);

            try {
                /* Sturecture to inser into the buffer */
                JSONObject jsonSend = new JSONObject();
                // The body has the shape {"Nodes":[{Id, SiteSysId, SerialNumber, Latitude,
                // Longitude, UserAssignedName, Intensity}]}, with one node in the array.
                JSONArray arrayNodes = new JSONArray();
                JSONObject objectNode = new JSONObject();

                objectNode.put("Id", id);
                objectNode.put("SiteSysId", siteSysId);
                objectNode.put("SerialNumber", serialNumber);
                /* If the input isn't a number the getDoubleFromStringFunction will returns the value 0,
                    so the latitude is left out of the request */
                if(getDoubleFromString(mAdapter.nodeList.get(2).lat) != 0){
                    objectNode.put("Latitude", getDoubleFromString(mAdapter.nodeList.get(2).lat));
                }
                /* If the input isn't a number the getDoubleFromStringFunction will returns the value 0,
                    so the longitude is left out of the request */
                if(getDoubleFromString(mAdapter.nodeList.get(2).lng) != 0){
                    objectNode.put("Longitude", getDoubleFromString(mAdapter.nodeList.get(2).lng));
                }
                // The name and intensity are always sent, even when unchanged.
                objectNode.put("UserAssignedName",mAdapter.nodeList.get(1).nodeName);
                objectNode.put("Intensity", mAdapter.nodeList.get(0).intensity);

                /* Put the information in the arrays that will generate the json format*/
                arrayNodes.put(objectNode);
                jsonSend.put("Nodes", arrayNodes);

                /* Insert in the buffer the generated json format */
                StringEntity entity = new StringEntity(jsonSend.toString(), HTTP.UTF_8);
                entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
                post.setEntity(entity);

                HttpResponse response = client.execute(post);
                // Only reached when execute returns a response, so any HTTP status, error codes
                // included, is stored.
                statusCode = response.getStatusLine().getStatusCode();

            } catch (IOException | JSONException e) {
                e.printStackTrace();
            } finally {
                // Runs on success and on failure, releasing the client's connections.
                client.getConnectionManager().shutdown();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Dismissed before branching so the dialog closes on both outcomes.
            progressDialog.dismiss();
            // Only exactly 200 counts as success; for example 204 or 500 shows the error snackbar
            // and keeps the screen open.
            if(statusCode == 200){
                returnNewInfo();
            }else{
                Snackbar snackbar = Snackbar.make(findViewById(R.id.parent_layout), "There was an error, please try again", Snackbar.LENGTH_LONG);
                View snackbarView = snackbar.getView();
                snackbarView.setBackgroundColor(ContextCompat.getColor(context, R.color.alertColor));
                snackbar.show();
            }
        }
    }
}
