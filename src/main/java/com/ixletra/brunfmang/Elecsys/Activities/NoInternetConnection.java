/*
 * Lets the user retry after a lost connection. Each tap of the button checks the network again.
 * When it is available, the login screen starts in a fresh task; otherwise a snackbar reports that
 * there is still no connection.
 */
package com.ixletra.brunfmang.Elecsys.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.ixletra.brunfmang.Elecsys.Data.ApiData;
import com.ixletra.brunfmang.watchdogpc.R;
import com.google.android.material.snackbar.Snackbar;

/**
 * Shown when a screen finds no network. "Try again" goes back to the login page once the
 * network is there, and says so when it still is not.
 */
public class NoInternetConnection extends AppCompatActivity implements View.OnClickListener {
    private ApiData apiData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_internet_connection);
        apiData = new ApiData();

        Button retryButton = findViewById(R.id.btn_retry_connection);
        retryButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_retry_connection) {
            if (apiData.isNetworkAvailable(getApplicationContext())) {
                Intent intent = new Intent(this, LoginActivity.class);
                // NEW_TASK with CLEAR_TASK removes every activity in the task, this one included,
                // so back cannot return to a screen that was left without data.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            } else {
                Snackbar.make(findViewById(R.id.no_connection_parent), "Still no Internet Connection", Snackbar.LENGTH_LONG).show();
            }
        }
    }
}
