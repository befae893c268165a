/*
 * Drives sign-in for the app. On creation it reads session data from four private
 * SharedPreferences stores. If a stored access token and refresh token exist with a nonzero
 * expiry, production mode and no CHANGESERVER extra, it skips the form and forwards straight to
 * MainActivity. Otherwise onClick checks connectivity, login runs validate, and the ResetOperation
 * AsyncTask posts a password-grant form to the endpoint ApiData builds. On a 200 reply,
 * makeGetRequest fetches the user profile and calls onLoginSuccess, while each failure path ends
 * in a UI-thread helper that shows a Snackbar and re-enables the login button.
 */
package com.ixletra.brunfmang.Elecsys.Activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.ixletra.brunfmang.Elecsys.Activities.ForgotPasswordActivities.EnterEmailActivity;
import com.ixletra.brunfmang.Elecsys.Data.ApiData;
import com.ixletra.brunfmang.watchdogpc.R;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The application's login page.
 * Validates the 'login' form's credentials and grants access if correct.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Form widgets are looked up once in onCreate. ResetOperation reads the two text fields again
     * when it builds the request, so their contents at submit time are what gets sent.
     */
    private EditText _usernameText, _passwordText;
    private CheckBox _remember_me;
    private Button _loginButton;
    /**
     * One editor per preferences store, created in onCreate and reused for every later write:
     * loginPrefs holds saveLogin and the username, apiPrefs holds isProd, userPrefs holds the
     * profile, refresh token and expiry, and tokenPrefs holds the access token.
     */
    private SharedPreferences.Editor loginPrefsEditor, apiPrefsEditor, tokenPrefsEditor, userPrefsEditor;
    private GlobalVariables globalVariables;
    /**
     * Shared by makeGetRequest and ResetOperation, which each assign the current response body
     * stream here and close it when done.
     */
    private InputStream inputStream;
    private ProgressDialog progressDialog;
    private Context context;
    private ApiData apiData;
    /**
     * isProduction picks the endpoint set handed to ApiData and follows the toggle.
     * is_remember_me_checked_true mirrors the checkbox and is set from saveLogin before isChecked
     * is first called. clearForm comes from the CLEAR extra.
     */
    private Boolean isProduction, is_remember_me_checked_true, clearForm = false;


    /**
     * Sets up the login page.
     * @param savedInstanceState saved instance
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Base context used for system services, colors and the forgot-password intent.
        context = getBaseContext();

        // Only warns here; setup goes on and the form is still usable.
        if (!isNetworkAvailable()) {
            Snackbar snackbar = Snackbar.make(findViewById(R.id.main_parent), "No Internet Connection", Snackbar.LENGTH_LONG);
            ViewGroup contentLay = (ViewGroup) snackbar.getView();
            contentLay.setBackgroundColor(ContextCompat.getColor(context, R.color.alertColor));
            snackbar.show();
        }

        Typeface typeface = Typeface.create("sans-serif", Typeface.NORMAL);
        TextInputLayout inputLayoutUsername = findViewById(R.id.usernameTextInputLayout);
        inputLayoutUsername.setTypeface(typeface);
        TextInputLayout inputLayoutPassword = findViewById(R.id.passwordTextInputLayout);
        inputLayoutPassword.setTypeface(typeface);

        apiData = new ApiData();
        globalVariables = (GlobalVariables) getApplication();
        _usernameText = findViewById(R.id.input_username);
        _passwordText = findViewById(R.id.input_password);
        _remember_me = findViewById(R.id.input_remember_me_chk);
        _loginButton = findViewById(R.id.btn_login);
        ToggleButton _apiToggle = findViewById(R.id.apiToggle);
        // Flips the toggle once; its final state is set below from isProduction before the
        // listener is attached, so neither change writes to apiPrefs.
        _apiToggle.toggle();

        SharedPreferences loginPrefs = getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        loginPrefsEditor = loginPrefs.edit();

        SharedPreferences apiPrefs = getSharedPreferences("apiPrefs", Context.MODE_PRIVATE);
        apiPrefsEditor = apiPrefs.edit();

        SharedPreferences userPrefs = getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
        userPrefsEditor = userPrefs.edit();

        SharedPreferences tokenPrefs = getSharedPreferences("tokenPrefs", Context.MODE_PRIVATE);
        tokenPrefsEditor = tokenPrefs.edit();

        Intent i = getIntent();
        // Defaults to false when the extra is absent.
        clearForm = i.getBooleanExtra("CLEAR", false);

        // Defaults to 0; any nonzero value blocks the automatic login below.
        int chaServer = i.getIntExtra("CHANGESERVER", 0);
        // Clears three stores but not tokenPrefs. Because apply updates the in-memory values at
        // once, the reads below see the cleared data: expiresIn reads 0 and isProd falls back to
        // true, so no automatic login happens.
        if (clearForm) {
            _usernameText.setText(""); _passwordText.setText("");
            _remember_me.setChecked(false);
            _apiToggle.setVisibility(View.GONE);
            loginPrefsEditor.clear();
            loginPrefsEditor.apply();

            userPrefsEditor.clear();
            userPrefsEditor.apply();

            apiPrefsEditor.clear();
            apiPrefsEditor.apply();
        }

        // The stored expiry chooses the path: negative refreshes the token, nonzero may log in
        // automatically, and 0 (the default) leaves the form in place.
        int expiresIn = userPrefs.getInt("expiresIn", 0);
        String companyId = userPrefs.getString("companyId", "");
        String role = userPrefs.getString("roleId", "");
        String origRefresh = userPrefs.getString("refreshToken", "");
        // Defaults to true when the environment was never chosen.
        isProduction = apiPrefs.getBoolean("isProd", true);
        String accesstoken = tokenPrefs.getString("token", "");
        apiData.setExpiresIn(expiresIn);
        apiData.setIsProduction(isProduction);
        apiData.setAccessToken(accesstoken);

        // A negative expiry asks ApiData to refresh with the saved refresh token; the form is
        // still set up and shown afterwards.
        if (expiresIn < 0) {
            apiData.refreshTokenApi(context, origRefresh);
        }

        else if (expiresIn != 0 && chaServer == 0 && isProduction) {
            // Example: expiresIn 3600, no CHANGESERVER extra, isProd true and both tokens saved
            // goes to MainActivity using only stored profile values, with no network request.
            if (!accesstoken.isEmpty() && !origRefresh.isEmpty()) {
                if (isNetworkAvailable()) {
                    String token, fullName, userId, RoleDisplay, roleId, companyName, companyId1, avatar;
                    token = tokenPrefs.getString("token", "");
                    fullName = userPrefs.getString("fullName", "");
                    userId = userPrefs.getString("userId", "");
                    RoleDisplay = userPrefs.getString("role", "");
                    roleId = userPrefs.getString("roleId", "");
                    companyName = userPrefs.getString("companyName", "");
                    companyId1 = userPrefs.getString("companyId", "");
                    avatar = userPrefs.getString("avatar", "");
                    // Restores the globals that makeGetRequest would otherwise set from the
                    // profile reply.
                    globalVariables.setUserTimeZone(userPrefs.getString("timeZone", ""));
                    globalVariables.setCompanyHasNodes(userPrefs.getBoolean("hasNodes", false));
                    // onLoginSuccess finishes this activity on the UI thread; the rest of onCreate
                    // still runs first.
                    onLoginSuccess(token, fullName, userId, RoleDisplay, roleId, companyName, companyId1, avatar);
                } else {
                    // A stored session but no connection routes to NoInternetConnection and
                    // finishes this page.
                    Intent intent = new Intent(this, NoInternetConnection.class);
                    startActivity(intent);
                    finish();
                }
            }
        }

        // Sets the toggle to the stored environment before its listener exists, so this does not
        // write back to apiPrefs.
        if (isProduction) {
            _apiToggle.setSelected(true);
            _apiToggle.setChecked(true);
        } else {
            _apiToggle.setSelected(false);
            _apiToggle.setChecked(false);
        }

        // Defaults to false; isChecked unboxes this value, so it must be set before isChecked is
        // called below.
        is_remember_me_checked_true = loginPrefs.getBoolean("saveLogin", false);

        // Restores the saved username. Remember-me logins remove the password key, so the password
        // field normally gets the empty default.
        if (isChecked()) {
            _usernameText.setText(loginPrefs.getString("username", ""));
            _passwordText.setText(loginPrefs.getString("password", ""));
            _remember_me.setChecked(true);
            // The environment toggle is made visible only for this exact company id and role
            // string; in every other case its visibility is left as it was.
            if (companyId.equals("56d1f908-35e6-4b40-9bad-ce8ee1dd5135") && role.equals("SysAdmin"))
                _apiToggle.setVisibility(View.VISIBLE);
        }

        // Each change persists isProd immediately, so the next launch reads the chosen environment
        // in onCreate.
        _apiToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The toggle is enabled
                if (isChecked) {
                    isProduction = true;
                    apiPrefsEditor.putBoolean("isProd", true);
                }
                // The toggle is disabled
                else {
                    isProduction = false;
                    apiPrefsEditor.putBoolean("isProd", false);
                }
                apiPrefsEditor.apply();
            }
        });

        // Keeps saveLogin in step with the box. The failure helpers uncheck the box, which through
        // this listener also stores saveLogin as false.
        _remember_me.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    is_remember_me_checked_true = true;
                    loginPrefsEditor.putBoolean("saveLogin", true);
                }
                // The toggle is disabled
                else {
                    is_remember_me_checked_true = false;
                    loginPrefsEditor.putBoolean("saveLogin", false);
                }
                loginPrefsEditor.apply();
            }
        });

        //setup - Listeners
        _usernameText.requestFocus();
        // Keeps the keyboard hidden at launch even though the username field holds focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        _loginButton.setOnClickListener(this);

        // Hides the keyboard as focus leaves either field.
        _usernameText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideSoftKeyboard(v);
                }
            }
        });

        _passwordText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideSoftKeyboard(v);
                }
            }
        });

        TextView passwordForgot = findViewById(R.id.forgot_psw_link);
        passwordForgot.setOnClickListener(this);

        // Created once; ResetOperation configures and shows it, and onPostExecute dismisses it.
        progressDialog = new ProgressDialog(this, R.style.AppTheme_Dark_Dialog);
    }

    /**
     * Uses the view's window token, so any view attached to this window will do.
     */
    public void hideSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Returns the remembered flag, not the checkbox state directly; the two agree through the
     * checkbox listener.
     */
    public boolean isChecked() {
        return is_remember_me_checked_true;
    }

    /**
     * Finishes this page when a started activity returns a successful result.
     * @param requestCode the code the activity was started with
     * @param resultCode whether the result is successful or not (failed)
     * @param data the data returned
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            finish();
        }
    }

    /**
     * Sends the app to the background instead of leaving the login page.
     */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }

    /**
     * Called from onCreate and from the background task, so it posts to the UI thread. It passes
     * the session values as intent extras under these exact keys and finishes, so Back from
     * MainActivity does not return here.
     */
    public void onLoginSuccess(final String token, final String fullName, final String userId, final String RoleDisplay, final String roleId, final String companyName, final String companyId, final String avatar) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                intent.putExtra("ISPROD", isProduction);
                intent.putExtra("TOKEN", token);
                intent.putExtra("FULLNAME", fullName);
                intent.putExtra("ROLE", RoleDisplay);
                intent.putExtra("ROLEID", roleId);
                intent.putExtra("USERID", userId);

                intent.putExtra("COMPANYNAME", companyName);
                intent.putExtra("COMPANYID", companyId);
                intent.putExtra("AVATARURL", avatar);

                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Clears and refocuses the username field and unchecks remember-me, which also stores
     * saveLogin as false.
     */
    public void emptyUsername() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Snackbar snackbar = Snackbar.make(findViewById(R.id.main_parent), "Username is required", Snackbar.LENGTH_LONG);
                ViewGroup contentLay = (ViewGroup) snackbar.getView();
                contentLay.setBackgroundColor(ContextCompat.getColor(context, R.color.alertColor));
                snackbar.show();
                // Re-enables the button that onClick disabled before calling login.
                _loginButton.setEnabled(true);
                _usernameText.setText("");
                _usernameText.requestFocus();
                _remember_me.setChecked(false);
            }
        });
    }

    /**
     * Same pattern as the username case, applied to the password field.
     */
    public void emptyPassword() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Snackbar snackbar = Snackbar.make(findViewById(R.id.main_parent), "Password is required", Snackbar.LENGTH_LONG);
                ViewGroup contentLay = (ViewGroup) snackbar.getView();
                contentLay.setBackgroundColor(ContextCompat.getColor(context, R.color.alertColor));
                snackbar.show();
                _loginButton.setEnabled(true);
                _passwordText.setText("");
                _passwordText.requestFocus();
                _remember_me.setChecked(false);
            }
        });
    }

    /**
     * Reports rejected credentials: clears the password, refocuses it and unchecks remember-me.
     */
    public void onLoginFailed() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Snackbar snackbar = Snackbar.make(findViewById(R.id.main_parent), "Unknown Username or bad Password", Snackbar.LENGTH_LONG);
                ViewGroup contentLay = (ViewGroup) snackbar.getView();
                contentLay.setBackgroundColor(ContextCompat.getColor(context, R.color.alertColor));
                snackbar.show();
                _loginButton.setEnabled(true);
                _passwordText.setText("");
                _passwordText.requestFocus();
                _remember_me.setChecked(false);
            }
        });
    }

    /**
     * Generic failure message; the field contents and the checkbox are left as they are.
     */
    public void onLoginFailedWithServerError() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Snackbar snackbar = Snackbar.make(findViewById(R.id.main_parent), "Oops, something went wrong! Try again?", Snackbar.LENGTH_LONG);
                ViewGroup contentLay = (ViewGroup) snackbar.getView();
                contentLay.setBackgroundColor(ContextCompat.getColor(context, R.color.alertColor));
                snackbar.show();
                _loginButton.setEnabled(true);
            }
        });
    }

    /**
     * Shows a caller-supplied message, such as the error_description of a 400 reply or the text
     * used after a repeated 401.
     */
    public void onLoginFailedWithPasswordServerError(final String errorMessage) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Snackbar snackbar = Snackbar.make(findViewById(R.id.main_parent), errorMessage, Snackbar.LENGTH_LONG);
                ViewGroup contentLay = (ViewGroup) snackbar.getView();
                contentLay.setBackgroundColor(ContextCompat.getColor(context, R.color.alertColor));
                snackbar.show();
                _loginButton.setEnabled(true);
            }
        });
    }

    /**
     * Used when the host name cannot be resolved. It adds an icon beside the Material Snackbar's
     * message text.
     */
    public void onLoginFailedWithBetaError() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Snackbar snackbar = Snackbar.make(findViewById(R.id.main_parent), "Server Error, connect to ExampleNet-WPA and try again.", Snackbar.LENGTH_LONG);
                View sbView = snackbar.getView();
                ViewGroup contentLay = (ViewGroup) snackbar.getView();
                contentLay.setBackgroundColor(ContextCompat.getColor(context, R.color.alertColor));
                TextView textView = sbView.findViewById(R.id.snackbar_text);
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.skull_and_crossbones, 0, 0, 0);
                textView.setCompoundDrawablePadding(getResources().getDimensionPixelOffset(R.dimen.inner_small));
                snackbar.show();
                _loginButton.setEnabled(true);
            }
        });
    }

    /**
     * validates the 'Edit Text' from login form
     * @return True or false is data can be used
     */
    public boolean validate() {
        // Checks the username first, so at most one message appears per attempt. The username is
        // trimmed but the password is not: a username of spaces fails, while a password of spaces
        // passes.
        boolean valid;

        String _username = _usernameText.getText().toString();
        String _password = _passwordText.getText().toString();

        if (_username.trim().isEmpty()) {
            _usernameText.setError("Username is required");
            valid = false;
            emptyUsername();
        } else if (_password.isEmpty()){
            _passwordText.setError("Password is required");
            valid = false;
            emptyPassword();
        }  else {
            _usernameText.setError(null);
            _passwordText.setError(null);
            valid = true;
        }

        return valid;
    }

    /**
     * Listens for button clicks and processes them
     * @param v view of the clicked button
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            // The button is disabled before login to block repeat submits; each failure helper,
            // including the empty-field ones, re-enables it.
            case R.id.btn_login:
                hideSoftKeyboard(v);
                // Offline taps leave the button enabled and start no request.
                if (!isNetworkAvailable()) {
                    Snackbar snackbar = Snackbar.make(findViewById(R.id.main_parent), "No Internet Connection", Snackbar.LENGTH_LONG);
                    ViewGroup contentLay = (ViewGroup) snackbar.getView();
                    contentLay.setBackgroundColor(ContextCompat.getColor(context, R.color.alertColor));
                    snackbar.show();
                } else {
                    _loginButton.setEnabled(false);
                    login();
                }
                break;
            case R.id.forgot_psw_link:
                // Opens password recovery without finishing this page.
                Intent intent = new Intent(context, EnterEmailActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Method that starts the login process
     */
    public void login() {
        // When validation fails, the empty-field helper has already shown the message and
        // re-enabled the button.
        if (validate()) {
            new ResetOperation().execute();
        }
    }

    /**
     * Runs on the background thread from doInBackground. The request and its headers come from the
     * same ApiData instance that just received the tokens, and the token argument is only
     * forwarded to onLoginSuccess.
     */
    private void makeGetRequest(String token) {
        HttpClient httpclient = new DefaultHttpClient();
        HttpGet httpRequest = apiData.makeGetRequest(isProduction);
        apiData.setRequestHeaderGet(context, isProduction, httpRequest);

        String apiResponseGet = "";

        try {
            HttpResponse response = httpclient.execute(httpRequest);
            HttpEntity entity = response.getEntity();
            inputStream = entity.getContent();

            // read response content from inputstream
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(inputStream));
            String bufferedStrChunk = "";

            // Lines are joined without separators, which does not affect JSON parsing.
            while((bufferedStrChunk = bufferedReader.readLine()) != null){
                apiResponseGet += bufferedStrChunk;
            }
            // An empty body produces neither navigation nor a message; the task then ends and the
            // dialog is dismissed.
            if (!apiResponseGet.isEmpty()) {
                // Recognizes an HTML error page by these two substrings and reports a server error
                // instead of parsing it.
                if (apiResponseGet.contains("HTML") && apiResponseGet.contains("failed on Open"))
                    onLoginFailedWithServerError();
                else {
                    JSONObject jsonResponseObjectGet =  (new JSONObject(apiResponseGet));

                    String nameFirst = jsonResponseObjectGet.getString("FirstName");
                    String nameLast = jsonResponseObjectGet.getString("LastName");
                    String RoleDisplay = jsonResponseObjectGet.getString("RoleDisplay");
                    String roleId = jsonResponseObjectGet.getString("RoleId");
                    String userId = jsonResponseObjectGet.getString("UserSysId");
                    String companyName = jsonResponseObjectGet.getString("CompanyName");
                    String companyId = jsonResponseObjectGet.getString("CompanySysId");
                    String avatar = jsonResponseObjectGet.getString("AvatarURL");

                    // Finds the company entry whose SystemId matches the user's company, ignoring
                    // case. If there is no match or the array is empty, hasNodes stays false.
                    JSONArray companies = (JSONArray) jsonResponseObjectGet.get("Companies");

                    boolean hasNodes = false;
                    if (companies.length() > 0) {
                        for (int i = 0; i < companies.length(); i++) {
                            JSONObject object = companies.getJSONObject(i);
                            if (companyId.equalsIgnoreCase(object.getString("SystemId"))) {
                                hasNodes = object.getBoolean("HasNodes");
                                break;
                            }
                        }
                    }

                    String timeZone = jsonResponseObjectGet.getString("TimeZone");
                    globalVariables.setUserTimeZone(timeZone);
                    globalVariables.setCompanyHasNodes(hasNodes);

                    // Navigation is posted to the UI thread before the profile is written; the
                    // commits below still run on this background thread.
                    onLoginSuccess(token, nameFirst + " " + nameLast, userId, RoleDisplay, roleId, companyName, companyId, avatar);

                    userPrefsEditor.putString("fullName", nameFirst + " " + nameLast);
                    userPrefsEditor.putString("userId", userId);
                    userPrefsEditor.putString("role", RoleDisplay);
                    userPrefsEditor.putString("roleId", roleId);
                    userPrefsEditor.putString("companyName", companyName);
                    userPrefsEditor.putString("companyId", companyId);
                    userPrefsEditor.putString("avatar", avatar);
                    userPrefsEditor.putString("timeZone", timeZone);
                    userPrefsEditor.putBoolean("hasNodes", hasNodes);

                    // Tokens and expiry are read back from ApiData, where doInBackground stored
                    // them from the token reply.
                    tokenPrefsEditor.putString("token", apiData.getAccessToken());
                    userPrefsEditor.putString("refreshToken", apiData.getRefreshToken());
                    userPrefsEditor.putInt("expiresIn", apiData.getExpiresIn());

                    // commit writes synchronously, which is acceptable here because this method
                    // runs on a background thread.
                    tokenPrefsEditor.commit();
                    userPrefsEditor.commit();
                }
            }

            inputStream.close();
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            onLoginFailedWithServerError();
        }
    }

    /**
     * Sends the username and password to the authentication API
     */
    public class ResetOperation extends AsyncTask<Void, Void, Void> {
        /**
         * Limits the 401 retry to one repeat per task instance.
         */
        boolean firstTry = true;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog cannot be cancelled, so the user cannot dismiss it while the request is
            // in flight.
            _loginButton.setEnabled(false);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("Authenticating...");

            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            String username = _usernameText.getText().toString();
            String password = _passwordText.getText().toString();

            // Password-grant form fields, URL-encoded as UTF-8 by the entity below.
            List<NameValuePair> data_list = new ArrayList<>();
            data_list.add(new BasicNameValuePair("username", username));
            data_list.add(new BasicNameValuePair("password", password));
            data_list.add(new BasicNameValuePair("client_id", "YOUR_CLIENT_ID"));
            data_list.add(new BasicNameValuePair("grant_type", "password"));
            data_list.add(new BasicNameValuePair("tenant_id", "1"));

            try {
                HttpClient httpclient = new DefaultHttpClient();
                // ApiData chooses the endpoint from isProduction.
                HttpPost httpRequest = apiData.loginAuthenticationApi(isProduction);

                httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(data_list, "UTF-8");
                httpRequest.setEntity(entity);

                HttpResponse httpResponse = httpclient.execute(httpRequest);

                HttpEntity responseEntity = httpResponse.getEntity();
                inputStream = responseEntity.getContent();

                // The status line is text such as "HTTP/1.1 200 OK", and the branches below match
                // codes by substring.
                String status = httpResponse.getStatusLine().toString();

                // Connectivity is checked again after the reply; if there is no connection, a
                // server error is reported without reading the body.
                ConnectivityManager cm =
                        (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                boolean isConnected = activeNetwork != null &&
                        activeNetwork.isConnected();

                if (isConnected) {

                    BufferedReader bufferedReader = new BufferedReader(
                            new InputStreamReader(inputStream, StandardCharsets.UTF_8), 8);
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;

                    while ((line = bufferedReader.readLine()) != null) {
                        // A newline is appended after each line, so the body keeps its line
                        // structure.
                        stringBuilder.append(line).append("\n");
                    }

                    inputStream.close();

                    String responseBody = stringBuilder.toString();

                    // Any 200 body containing the text "error" anywhere is treated as a failure
                    // before JSON parsing.
                    if (status.contains("200")) {
                        try {
                            if (responseBody.contains("error")) {
                                onLoginFailedWithServerError();
                            }
                            else {
                                JSONObject jsonResponseObject = (new JSONObject(responseBody));

                                // ApiData receives the expiry, tokens and flags before
                                // makeGetRequest runs, because that method builds its request
                                // through the same instance.
                                apiData.setExpiresIn(jsonResponseObject.getInt("expires_in"));
                                apiData.setRefreshToken(jsonResponseObject.getString("refresh_token"));
                                apiData.setIsRememberMeChecked(isChecked());
                                apiData.setAccessToken(jsonResponseObject.getString("access_token"));
                                apiData.setIsProduction(isProduction);

                                makeGetRequest(jsonResponseObject.getString("access_token"));

                                // This runs after makeGetRequest has committed the profile. With
                                // the box checked, the tokens and username are kept and the
                                // password key is removed. Otherwise three stores are cleared,
                                // leaving apiPrefs, so the next launch reads expiresIn 0 and shows
                                // the form.
                                if(_remember_me.isChecked()) {
                                    tokenPrefsEditor.putString("token", jsonResponseObject.getString("access_token"));
                                    tokenPrefsEditor.commit();

                                    userPrefsEditor.putString("refreshToken", jsonResponseObject.getString("refresh_token"));
                                    userPrefsEditor.putInt("expiresIn", jsonResponseObject.getInt("expires_in"));
                                    userPrefsEditor.commit();

                                    loginPrefsEditor.putBoolean("saveLogin", true);
                                    loginPrefsEditor.putString("username", username);
                                    loginPrefsEditor.remove("password");
                                    loginPrefsEditor.commit();
                                } else {
                                    tokenPrefsEditor.clear();
                                    tokenPrefsEditor.commit();

                                    loginPrefsEditor.clear();
                                    loginPrefsEditor.commit();

                                    userPrefsEditor.clear();
                                    userPrefsEditor.commit();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else if(status.contains("404")) {
                        onLoginFailedWithServerError();
                    } else if (status.contains("401")) {
                        // retry once before reporting the failure
                        if (firstTry) {
                            firstTry = false;
                            // The nested call reads the fields and posts again on this same
                            // thread. A second 401 then reports the message, because firstTry is
                            // already false.
                            doInBackground();
                        } else {
                            String tokenError = "Oops. Something went wrong, please try again";
                            onLoginFailedWithPasswordServerError(tokenError);
                        }
                    } else if (status.contains("400")) {
                        // Expects a JSON body carrying error_description; a parse failure falls to
                        // the catch below as a server error.
                        JSONObject jsonResponseObject = (new JSONObject(responseBody));

                        String errorDescription = jsonResponseObject.getString("error_description");

                        onLoginFailedWithPasswordServerError(errorDescription);
                    } else {
                        onLoginFailedWithServerError();
                    }
                } else {
                    onLoginFailedWithServerError();
                }
            } catch (UnsupportedEncodingException | ClientProtocolException | IllegalStateException | JSONException e) {
                e.printStackTrace();
                onLoginFailedWithServerError();
            } catch (IOException e) {
                // A DNS failure is recognized by the exception text and gets the dedicated
                // message.
                if(e.toString().contains("No address associated with hostname"))
                    onLoginFailedWithBetaError();
                else
                    onLoginFailedWithServerError();
            } finally {
                try {
                    // Closes the stream on every path, including exceptions thrown before the
                    // explicit close above.
                    if (inputStream != null) inputStream.close();
                } catch (IOException ignored) {
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Runs after every branch; on success the activity is already finishing.
            progressDialog.dismiss();
        }
    }

    /**
     * Counts a connecting network as available, while doInBackground requires a network that is
     * fully connected.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }
}
