/*
 * Turns each server operation into an Apache HTTP request object for the chosen server, leaving
 * the body, execution and response to the caller; the refresh-token call is the one request it
 * sends itself. Routes are appended to a base read from system properties, and text parameters go
 * through encode while numbers are appended as they are. Sign-in state lives in static fields
 * shared by every instance. The header helpers read the access token at call time, so a token
 * stored by any setter or by the refresh task applies to every later request. Most builders take
 * the server as a parameter; a few read the static isProduction instead.
 */
package com.ixletra.brunfmang.Elecsys.Data;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the web API requests and holds the signed-in session.
 *
 * Base address, read on every call:
 *   System property "api.production" (default http://localhost:8080/api/) when production,
 *   System property "api.beta" (default http://localhost:8080/beta/api/) otherwise.
 * Each builder returns base + route, e.g. Site/GetSiteInfo?SiteSysId=5.
 *
 * The session values are static: every screen makes its own ApiData and reads what sign-in set.
 */
public class ApiData {

    /**
     * Used by the generic builders, setNodeInfoWithLinking and the refresh task. In methods with
     * an isProduction parameter that parameter shadows this field, so those follow the caller's
     * value instead.
     */
    public static boolean isProduction = true;

    /**
     * Static, so a token set through one instance is seen by all; written only through the setters
     * below.
     */
    private static String accessToken = "";
    private static String refreshToken = "";
    private static int expiresIn = 0;
    private static String userId = "";
    private static String userFullName = "";
    private static String userAvatar = "";
    private static boolean isRememberMeChecked = false;
    private static Boolean isPrimaryBtnActive = false;

    /**
     * Base address for the given server.
     * @param production true for the production server, false for beta
     * @return the base address, ending with a slash
     */
    private String baseUrl(boolean production) {
        if (production)
            return System.getProperty("api.production", "http://localhost:8080/api/");
        return System.getProperty("api.beta", "http://localhost:8080/beta/api/");
    }

    /**
     * Null becomes an empty parameter; other text is form-encoded, so "a b&c" becomes "a+b%26c"
     * and cannot break the query string.
     */
    private String encode(String value) {
        if (value == null)
            return "";
        // UTF-8 is a charset every Java platform must support, so the raw-value fallback is not
        // expected to run.
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    // ---------------------------------------------------------------- sign-in

    /** POST token (OAuth password grant; the caller posts the form). */
    public HttpPost loginAuthenticationApi(boolean isProduction) {
        return new HttpPost(baseUrl(isProduction) + "token");
    }

    /** GET the signed-in user's profile. */
    public HttpGet makeGetRequest(boolean isProduction) {
        return new HttpGet(baseUrl(isProduction) + "Account/GetUserInfo");
    }

    /** POST the logout; the caller adds the Authorization header and runs it. */
    public HttpPost logoutFromApp(boolean isProduction) {
        return new HttpPost(baseUrl(isProduction) + "Account/Logout");
    }

    /**
     * Asks for a new access token with the refresh token, in the background, and stores the
     * answer here and in the "tokenPrefs"/"userPrefs" preferences the login page reads.
     * @param context context for the preferences
     * @param refreshToken the saved refresh token
     */
    public void refreshTokenApi(Context context, String refreshToken) {
        // Returns at once and the new tokens are stored later on the task's thread, so a request
        // built right after this call still carries the old token.
        new refreshTokenTask(context, refreshToken).execute();
    }

    private class refreshTokenTask extends AsyncTask<Void, Void, Void> {
        private final Context context;
        private final String token;

        refreshTokenTask(Context context, String token) {
            this.context = context;
            this.token = token;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            HttpClient httpclient = new DefaultHttpClient();
            // Reads the static ApiData.isProduction, not a parameter, so the refresh goes to the
            // server last chosen with setIsProduction.
            HttpPost httpRequest = new HttpPost(baseUrl(ApiData.isProduction) + "token");

            List<NameValuePair> data_list = new ArrayList<>();
            // Form fields of an OAuth refresh-token grant, sent URL-encoded by
            // UrlEncodedFormEntity.
            data_list.add(new BasicNameValuePair("grant_type", "refresh_token"));
            data_list.add(new BasicNameValuePair("refresh_token", token));
            data_list.add(new BasicNameValuePair("client_id", "YOUR_CLIENT_ID"));

            try {
                httpRequest.setEntity(new UrlEncodedFormEntity(data_list));
                HttpResponse response = httpclient.execute(httpRequest);
                // The body is read before the status check; any status other than 200 leaves the
                // stored tokens unchanged and reports nothing.
                String responseBody = EntityUtils.toString(response.getEntity());

                if (response.getStatusLine().getStatusCode() == 200) {
                    JSONObject jsonResponseObject = new JSONObject(responseBody);
                    // Values are stored one by one, so a response missing refresh_token or
                    // expires_in has already replaced the access token when the JSONException is
                    // thrown, and neither preferences file is written.
                    setAccessToken(jsonResponseObject.getString("access_token"));
                    setRefreshToken(jsonResponseObject.getString("refresh_token"));
                    setExpiresIn(jsonResponseObject.getInt("expires_in"));

                    SharedPreferences.Editor tokenPrefsEditor = context.getSharedPreferences("tokenPrefs", Context.MODE_PRIVATE).edit();
                    tokenPrefsEditor.putString("token", getAccessToken());
                    // commit writes synchronously, which is acceptable here because this runs on
                    // the background thread.
                    tokenPrefsEditor.commit();

                    SharedPreferences.Editor userPrefsEditor = context.getSharedPreferences("userPrefs", Context.MODE_PRIVATE).edit();
                    userPrefsEditor.putString("refreshToken", getRefreshToken());
                    userPrefsEditor.putInt("expiresIn", getExpiresIn());
                    userPrefsEditor.commit();
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    // ---------------------------------------------------------------- headers

    public void setRequestHeaderGet(Context context, boolean isProduction, HttpGet request) {
        // The token comes from the shared static field at the moment the header is set, not when
        // the request was built.
        request.setHeader("Authorization", "Bearer " + getAccessToken());
        request.setHeader("Content-Type", "application/json");
    }

    /**
     * Adds the Bearer token. The content type comes from the entity the caller sets (JSON
     * StringEntity or form), so it is not fixed here.
     */
    public void setRequestHeaderPost(Context context, boolean isProduction, HttpPost request) {
        // Same token read as for GET; Accept asks for a JSON reply while the caller's entity
        // decides what is sent.
        request.setHeader("Authorization", "Bearer " + getAccessToken());
        request.setHeader("Accept", "application/json");
    }

    /** Same as setRequestHeaderPost: the caller's entity supplies the content type. */
    public void setRequestHeaderPut(Context context, boolean isProduction, HttpPut request) {
        request.setHeader("Authorization", "Bearer " + getAccessToken());
        request.setHeader("Accept", "application/json");
    }

    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network, as in airplane mode, gives null and so false; a network that exists
        // but is still connecting also gives false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    // ---------------------------------------------------------------- generic routes

    /** GET base + route on the server chosen by ApiData.isProduction. */
    public HttpGet genericRequestString(String route) {
        // The route is appended without encoding, so it must already carry its query text in
        // encoded form, e.g. Company/GetCompanies?UserSysId=7.
        return new HttpGet(baseUrl(isProduction) + route);
    }

    /** POST base + route on the server chosen by ApiData.isProduction; the caller sets the body. */
    public HttpPost genericPostRequest(String route) {
        return new HttpPost(baseUrl(isProduction) + route);
    }

    // ---------------------------------------------------------------- lists

    public HttpGet displayCompaniesListView(boolean isProduction, String userId) {
        // userId is encoded, so a null id is sent as an empty UserSysId value.
        return new HttpGet(baseUrl(isProduction) + "Company/GetCompanies?UserSysId=" + encode(userId));
    }

    public HttpGet getCompanyInfo(boolean isProduction, String companyId) {
        return new HttpGet(baseUrl(isProduction) + "Company/GetCompanyInfo?CompanySysId=" + encode(companyId));
    }

    public HttpGet displayGroupsListView(boolean isProduction, String companyId) {
        return new HttpGet(baseUrl(isProduction) + "Group/GetGroups?CompanySysId=" + encode(companyId));
    }

    public HttpGet displayFavoritesListView(boolean isProduction) {
        return new HttpGet(baseUrl(isProduction) + "Favorite/GetFavorites");
    }

    /** PUT; the caller posts the form Favorite, SystemId, Type=Group. */
    public HttpPut updateFavoriteListViewGroups(boolean isProduction) {
        // Shares its address with updateFavoriteListViewSite, so the two differ only in the form
        // body.
        return new HttpPut(baseUrl(isProduction) + "Favorite/SetFavorite");
    }

    /** PUT; the caller posts the form Favorite, SystemId, Type=Site. */
    public HttpPut updateFavoriteListViewSite(boolean isProduction) {
        return new HttpPut(baseUrl(isProduction) + "Favorite/SetFavorite");
    }

    public HttpGet getSearchDataForUser(String value, boolean isProduction, String sortType) {
        // Both values are encoded, so a search for "pump 3" is sent as SearchText=pump+3.
        return new HttpGet(baseUrl(isProduction) + "Search/SearchSites?SearchText=" + encode(value)
                + "&SortType=" + encode(sortType));
    }

    // ---------------------------------------------------------------- site

    public HttpGet getSiteData(boolean isProduction, String siteId) {
        return new HttpGet(baseUrl(isProduction) + "Site/GetSiteData?SiteSysId=" + encode(siteId));
    }

    public HttpGet getCommandStatus(boolean isProduction, String siteId, String cmdInstanceId) {
        return new HttpGet(baseUrl(isProduction) + "Command/GetCommandStatus?SiteSysId=" + encode(siteId)
                + "&CmdInstanceId=" + encode(cmdInstanceId));
    }

    /** POST base + actionUrl (the ActionURL route the server gave with the command). */
    public HttpPost sendSiteCommands(boolean isProduction, String actionUrl) {
        // actionUrl is appended unencoded, exactly as given, so it must be a route relative to the
        // base; Command/Run gives base + Command/Run.
        return new HttpPost(baseUrl(isProduction) + actionUrl);
    }

    public HttpGet displayCommHistoryList(boolean isProduction, String siteId, int pageNum, int pageSize) {
        // Page number and size are appended as plain ints; siteId 5, page 2, size 20 gives
        // ...?SiteSysId=5&PageNumber=2&PageSize=20.
        return new HttpGet(baseUrl(isProduction) + "Site/GetCommunicationHistory?SiteSysId=" + encode(siteId)
                + "&PageNumber=" + pageNum + "&PageSize=" + pageSize);
    }

    public HttpGet loadMoreCommHistory(boolean isProduction, String siteId, int pageNum, int pageSize) {
        // Delegates, so loading more communication history uses the same address as the first page
        // with a different page number.
        return displayCommHistoryList(isProduction, siteId, pageNum, pageSize);
    }

    public HttpGet displayCodedSummary(boolean isProduction, String rowId) {
        return new HttpGet(baseUrl(isProduction) + "Site/GetDecodedSummary?SystemId=" + encode(rowId));
    }

    public HttpGet loadMoreNotifHistory(boolean isProduction, String siteId, int pageNum, int pageSize) {
        // Same query shape as the communication history, on the notification route.
        return new HttpGet(baseUrl(isProduction) + "Site/GetNotificationHistory?SiteSysId=" + encode(siteId)
                + "&PageNumber=" + pageNum + "&PageSize=" + pageSize);
    }

    public HttpGet displayRecipients(boolean isProduction, String rowId) {
        return new HttpGet(baseUrl(isProduction) + "Site/GetNotificationDetails?SystemId=" + encode(rowId));
    }

    // ---------------------------------------------------------------- notes (form posts)

    public HttpPost insertNewNote(boolean isProduction) {
        return new HttpPost(baseUrl(isProduction) + "Notes/SaveNote");
    }

    /**
     * Shares its address with insertNewNote, so the server can only tell an insert from an edit by
     * the form fields the caller posts.
     */
    public HttpPost editNoteAction(boolean isProduction) {
        return new HttpPost(baseUrl(isProduction) + "Notes/SaveNote");
    }

    public HttpPost deleteNote(boolean isProduction) {
        return new HttpPost(baseUrl(isProduction) + "Notes/DeleteNote");
    }

    /**
     * Same address as deleteNote.
     */
    public HttpPost deleteNoteSimple(boolean isProduction) {
        return new HttpPost(baseUrl(isProduction) + "Notes/DeleteNote");
    }

    // ---------------------------------------------------------------- channels

    public HttpGet displayChannelHistoryList(boolean isProduction, String siteId, String channelNum, int pageNum, int pageSize, String startDate) {
        // The channel number is a string here and so is encoded, while displayChannelGraph takes
        // it as an int appended directly; dates are encoded in whatever format the caller passes.
        return new HttpGet(baseUrl(isProduction) + "Channel/GetChannelHistory?SiteSysId=" + encode(siteId)
                + "&ChannelNumber=" + encode(channelNum) + "&PageNumber=" + pageNum + "&PageSize=" + pageSize
                + "&StartDate=" + encode(startDate));
    }

    public HttpGet displayChannelGraph(boolean isProduction, String siteId, int channelNum, String startDate, String endDate) {
        return new HttpGet(baseUrl(isProduction) + "Channel/GetChannelGraph?SiteSysId=" + encode(siteId)
                + "&ChannelNumber=" + channelNum + "&StartDate=" + encode(startDate) + "&EndDate=" + encode(endDate));
    }

    // ---------------------------------------------------------------- group commands and schedules

    public HttpGet getGroupCommands(boolean isProduction, String groupId) {
        return new HttpGet(baseUrl(isProduction) + "Command/GetGroupCommands?GroupSysId=" + encode(groupId));
    }

    public HttpGet getGroupCommandSites(boolean isProduction, String groupId, String commandId) {
        return new HttpGet(baseUrl(isProduction) + "Command/GetGroupCommandSites?GroupSysId=" + encode(groupId)
                + "&CommandSysId=" + encode(commandId));
    }

    public HttpGet GetCompanyCommands(boolean isProduction, String companyId) {
        return new HttpGet(baseUrl(isProduction) + "Command/GetCompanyCommands?CompanySysId=" + encode(companyId));
    }

    public HttpGet GetCommandGroups(boolean isProduction, String companyId, String commandId) {
        return new HttpGet(baseUrl(isProduction) + "Command/GetCommandGroups?CompanySysId=" + encode(companyId)
                + "&CommandSysId=" + encode(commandId));
    }

    public HttpGet GetCompanySchedule(boolean isProduction, String companyId) {
        return new HttpGet(baseUrl(isProduction) + "Schedule/GetCompanySchedule?CompanySysId=" + encode(companyId));
    }

    /** POST; the caller sends the JSON body with CmdInstanceId. */
    public HttpPost UpdateSchedule(boolean isProduction) {
        return new HttpPost(baseUrl(isProduction) + "Schedule/UpdateSchedule");
    }

    // ---------------------------------------------------------------- nodes

    /** POST on the server chosen by ApiData.isProduction; the caller sends a JSON array of nodes. */
    public HttpPost setNodeInfoWithLinking() {
        // Takes no server argument and follows the static isProduction.
        return new HttpPost(baseUrl(isProduction) + "UnitNode/SetNodeInfoWithLinking");
    }

    // ---------------------------------------------------------------- session

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        // Written through the class name because the parameter shadows the static field; the value
        // is then visible to every instance.
        ApiData.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        ApiData.refreshToken = refreshToken;
    }

    public int getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(int expiresIn) {
        ApiData.expiresIn = expiresIn;
    }

    public void setIsProduction(boolean isProduction) {
        // Changes the server for the static-flag builders and the next token refresh; builders
        // given an explicit server are not affected.
        ApiData.isProduction = isProduction;
    }

    public void setIsRememberMeChecked(boolean isRememberMeChecked) {
        ApiData.isRememberMeChecked = isRememberMeChecked;
    }

    public Boolean getIsPrimaryBtnActive() {
        // Boxed Boolean starting false, shared like the other session values.
        return isPrimaryBtnActive;
    }

    public void setIsPrimaryBtnActive(Boolean isPrimaryBtnActive) {
        ApiData.isPrimaryBtnActive = isPrimaryBtnActive;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        ApiData.userId = userId;
    }

    public String getUserFullName() {
        return userFullName;
    }

    public void setUserFullName(String userFullName) {
        ApiData.userFullName = userFullName;
    }

    public String getUserAvatar() {
        return userAvatar;
    }

    public void setUserAvatar(String userAvatar) {
        ApiData.userAvatar = userAvatar;
    }
}
