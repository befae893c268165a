/*
 * Captures one GPS fix for a single node, posts it to the server, then hands the coordinates back
 * to the launching screen. onCreate reads the node Id, site id and server flag from the intent.
 * The location button starts GPS updates through getLocation, whose listener stores the first fix
 * in newLocation, shows it via setLocationTexts and stops updates. The set button, visible only
 * after a fix, runs saveNodeLocation; a 200 reply triggers returnNewLocation, which sets RESULT_OK
 * with the coordinates and finishes. The location wait and the save share one progress dialog.
 */
package com.ixletra.brunfmang.Elecsys.Activities.NodesActivities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.ixletra.brunfmang.Elecsys.Data.ApiData;
import com.ixletra.brunfmang.watchdogpc.R;

import java.io.IOException;
import java.io.InputStream;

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

public class SetNodeLocationActivity extends AppCompatActivity{

    private Button setButton;
    private LocationManager locationManager;
    private ProgressDialog progressDialog;
    /**
     * Latest fix from the listener, read by the save task and returnNewLocation; the set button
     * stays hidden until a fix is stored here.
     */
    private Location newLocation;
    private LocationListener locationListener;
    private Context context;
    private ApiData apiData;
    private TextView latTV, longTV, validity;
    /**
     * Node id from the "Id" extra, -1 when the extra is absent.
     */
    private int id;
    /**
     * From the "Server" extra, default true; passed to the header setup of the save request.
     */
    private boolean server;
    private String siteSysId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_node_location);

        context = getApplicationContext();
        Intent intent = getIntent();
        siteSysId = intent.getStringExtra("SiteSysId");
        id = intent.getIntExtra("Id", -1);
        server = intent.getBooleanExtra("Server", true);

        apiData = new ApiData();
        // Built with the activity because a dialog needs an activity window.
        progressDialog = new ProgressDialog(this,
                R.style.AppTheme_Dark_Dialog);

        prepareLayouts();
    }

    @Override
    protected void onDestroy() {
        // Stops GPS updates still pending when the screen closes before a fix arrives, so the
        // listener does not outlive the activity.
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
        super.onDestroy();
    }

    private void prepareLayouts() {

        Button locationButton = findViewById(R.id.buttonGetLocation);

        latTV = findViewById(R.id.textViewLat);
        // Everything except the location button starts hidden; a fix reveals the coordinates and
        // the set button.
        latTV.setText("");
        latTV.setVisibility(View.INVISIBLE);
        longTV = findViewById(R.id.textViewLong);
        longTV.setText("");
        longTV.setVisibility(View.INVISIBLE);
        validity = findViewById(R.id.textViewValidity);
        validity.setVisibility(View.INVISIBLE);
        setButton = findViewById(R.id.buttonSetLocation);
        setButton.setVisibility(View.INVISIBLE);

        setUpToolbar();

        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides any earlier error before a new attempt.
                validity.setVisibility(View.INVISIBLE);
                getLocation();
            }
        });

        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validity.setVisibility(View.INVISIBLE);
                // With no network, the tap does nothing and no message is shown.
                if (apiData.isNetworkAvailable(context)) {
                    new saveNodeLocation().execute();
                }
            }
        });
    }

    private void setUpToolbar() {
        //set toolbar specifications
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setTitle("Node Location");
        toolbar.setSubtitle("Set node location");
        setSupportActionBar(toolbar);
        Drawable mDrawable = getResources().getDrawable(R.drawable.ic_arrow_left_white);
        mDrawable.setColorFilter(getResources().getColor(R.color.white_color), PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(mDrawable);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(context.getResources().getColor(R.color.colorPrimaryDark));
        }
    }

    // Requests GPS updates, asking for location permissions first if they are missing
    private void getLocation() {

        // The dialog is configured here but shown only once updates are actually requested.
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Getting Location...");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);

        locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);
        // A new listener is created on each tap and replaces the field, so removeUpdates always
        // acts on the newest one.
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(final Location location) {
                newLocation = location;
                setLocationTexts(location.getLatitude(), location.getLongitude());

            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {

            }

            @Override
            public void onProviderEnabled(String s) {

            }

            @Override
            public void onProviderDisabled(String s) {
                // Turning GPS off during the wait opens a dialog that either sends the user to
                // settings or stops the wait.
                locationSettingsDialog();

            }

        };
        // Permissions are requested when fine location is missing, since GPS updates need it.
        // Otherwise updates are requested.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // This branch only asks for permissions under request code 10 and starts no updates,
            // so updates begin on a later tap after permission is granted; below API 23 it does
            // nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.INTERNET},
                        10);
            }

        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Minimum interval 500 ms and minimum distance 0, so the first fix is
                    // delivered as soon as GPS has one; setLocationTexts stops further updates
                    // after it.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER
                            , 500, 0, locationListener);
                   progressDialog.show();

                }
            });
        }
    }

    private void locationSettingsDialog(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SetNodeLocationActivity.this);

        alertDialogBuilder.setTitle("Location Settings");
        alertDialogBuilder.
                setMessage("Location is disabled. Please turn on your location in Settings.")
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Leaves updates registered, so a fix can still arrive once the user
                        // enables location and comes back.
                        Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(settingsIntent);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel ends the wait: updates stop and the progress dialog closes.
                        locationManager.removeUpdates(locationListener);
                        progressDialog.dismiss();
                        dialog.dismiss();

                    }
                });

        alertDialogBuilder.setCancelable(false);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }


    /**
     * Formats signed degrees as a magnitude plus a hemisphere letter: -33.92 becomes "33.92 S" and
     * 18.42 becomes "18.42 E". A value of exactly 0 falls into the S or W branch.
     */
    private void setLocationTexts(double lat, double longt) {

        String latT, longT;
        if (lat>0) {
            latT = String.valueOf(lat) + " N"; //North or positive
        } else {
            latT = String.valueOf(lat * -1) + " S"; // South or negative

        }
        if (longt>0) {
            longT = String.valueOf(longt) + " E"; //East or positive
        } else {
            longT = String.valueOf(longt * -1) + " W"; //West or negative

        }

        // Stops after the first fix, so each tap of the location button yields one reading.
        locationManager.removeUpdates(locationListener);
        latTV.setText(latT);
        latTV.setVisibility(View.VISIBLE);
        longTV.setText(longT);
        longTV.setVisibility(View.VISIBLE);
        setButton.setVisibility(View.VISIBLE);
        progressDialog.dismiss();

    }

    private class saveNodeLocation extends AsyncTask<Void, Void, Void> {

        private ApiData apiData;
        private InputStream inputStream;
        /**
         * Stays 0 when the request throws, so onPostExecute takes the error branch.
         */
        private int statusCode;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            apiData = new ApiData();
            progressDialog.setMessage("Saving Location...");
            progressDialog.show();

        }

        @Override
        protected Void doInBackground(Void... voids) {

            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = apiData.genericPostRequest("UnitNode/SetNodeInfo");
            apiData.setRequestHeaderPost(context, server, httpPost);

            try {
                // The body has the shape {"Nodes":[{"Id","SiteSysId","Latitude","Longitude"}]}
                // with one node; newLocation is set here because the set button appears only after
                // a fix.
                JSONObject mainObject = new JSONObject();
                JSONArray array = new JSONArray();
                JSONObject node = new JSONObject();

                node.put("Id", id);
                node.put("SiteSysId", siteSysId);
                node.put("Latitude", newLocation.getLatitude());
                node.put("Longitude", newLocation.getLongitude());
                array.put(node);
                mainObject.put("Nodes", array);

                StringEntity postString = new StringEntity(mainObject.toString());
                postString.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
                httpPost.setEntity(postString);
                HttpResponse response1 = httpClient.execute(httpPost);
                statusCode = response1.getStatusLine().getStatusCode();
                if (response1.getEntity() != null) {
                    // Drains the response body so the connection can be released before shutdown.
                    response1.getEntity().consumeContent();
                }


            } catch (IOException | JSONException e) {
                e.printStackTrace();
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();

            // Only a 200 returns to the caller; any other outcome keeps the screen open with an
            // error line so the user can retry.
            if (statusCode == 200) {
                returnNewLocation();
            } else {
                validity.setText("There was an error, please try again");
                validity.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The caller receives Latitude and Longitude as double extras with RESULT_OK; leaving any
     * other way keeps the default RESULT_CANCELED.
     */
    private void returnNewLocation() {

        Intent returnIntent = new Intent();
        returnIntent.putExtra("Latitude", newLocation.getLatitude());
        returnIntent.putExtra("Longitude", newLocation.getLongitude());
        setResult(RESULT_OK, returnIntent);
        finish();
    }
}
