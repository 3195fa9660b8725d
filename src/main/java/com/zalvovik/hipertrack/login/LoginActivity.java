/*
 * Signs a user in to a member's web services and then opens the request screen. A login starts
 * either from the form through doLogin, or from a text/plain ACTION_SEND intent that onResume
 * passes to forcedLogin. Both run an AsyncTask that first resolves the member code with
 * getMembershipData, which stores that member's service URLs in "membership_data", and then posts
 * the credentials to the member's LoginDetail endpoint. On a "success" reply, saveLoginInfo writes
 * the session to "login_data" and GetUserProfile adds profile keys to "membership_data".
 * sendRegistrationToServer then reports the Firebase token, and openMainActivity starts
 * RequestActivity and finishes this screen. The hwProgressDialog field is shared by all of these
 * steps, and onCreate skips the form when both stored validity flags are already true.
 */
package com.zalvovik.hipertrack.login;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.zalvovik.hipertrack.R;
import com.zalvovik.hipertrack.RequestActivity;
import com.zalvovik.hipertrack.RestClient;
import com.zalvovik.hipertrack.tasks.GetUserProfile;
import com.zalvovik.hipertrack.tasks.UpdateDeviceID;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.CookieStore;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.params.HttpConnectionParams;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * Log tag used for the HTTP error and the empty-reply error logged by the login tasks.
     */
    private static final String TAG = "ANDGRAM";

    /**
     * Form fields bound in onCreate, then read by doLogin and again by getLoginAccess in
     * onPreExecute and onPostExecute.
     */
    EditText txtPassword   = null;
    EditText txtUsername   = null;
    EditText txtMember     = null;

    /**
     * Created once in onCreate. Its cookie store is handed to saveLoginInfo after a successful
     * login, while each request in this class builds its own DefaultHttpClient.
     */
    DefaultHttpClient       httpClient;

    /**
     * One dialog slot shared by both login tasks and sendRegistrationToServer; each show replaces
     * the reference, and onDestroy cancels whatever it holds if it is still showing.
     */
    private ProgressDialog hwProgressDialog;

    /**
     * Stay empty unless a login reply carries member_latitude or member_longitude; saveLoginInfo
     * persists whatever these hold at that moment, including values left by an earlier attempt in
     * the same activity.
     */
    String member_latitude = "";
    String member_longitude = "";

    private FirebaseInstanceIdService firebaseInstanceIdService;
    private ActionBar actionbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls below can find the three form
        // fields.
        setContentView(R.layout.login);
        // Permission prompts are requested up front; onCreate does not wait for the user's answer.
        GetPermission();

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        firebaseInstanceIdService = new FirebaseInstanceIdService();

        actionbar = getSupportActionBar();
        actionbar.setHomeButtonEnabled(false);
        actionbar.setBackgroundDrawable(new ColorDrawable(0xff146A00));
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setDisplayHomeAsUpEnabled(false);
        actionbar.setTitle("");
        ActivityCompat.invalidateOptionsMenu(LoginActivity.this);

        // The ids must exist in the login layout, otherwise these fields stay null and doLogin
        // fails when it reads them.
        txtMember   = findViewById(R.id.txtMember);
        txtPassword = findViewById(R.id.txtPassword);
        txtUsername = findViewById(R.id.txtUsername);
        httpClient  = new DefaultHttpClient();

        // Three preference files hold the state: "membership_data" from the member lookup and
        // profile, "login_data" from saveLoginInfo, and "user_data" from shared job details.
        SharedPreferences memberData       = getSharedPreferences("membership_data", Context.MODE_PRIVATE);
        boolean membershipValid            = memberData.getBoolean("membershipValid", false);
        String MEMBER_URL_WEB_SERVICES     = memberData.getString("member_url_web_services", null);

        SharedPreferences loginData        = getSharedPreferences("login_data", Context.MODE_PRIVATE);
        String defaultModule               = loginData.getString("defaultModule", null);
        String memberKey                   = loginData.getString("memberKey", null);
        Boolean loginValid                 = loginData.getBoolean("loginValid", false);

        SharedPreferences townsList        = getSharedPreferences("user_data", Context.MODE_PRIVATE);
        String isProfileLoaded             = townsList.getString("townsList", null);
        Boolean isTownsListValid           = townsList.getBoolean("isTownsListValid", false);

        // Both flags are true only after a member lookup succeeded and saveLoginInfo ran; each new
        // login attempt resets loginValid through clearCookies, so an interrupted attempt shows
        // the form again next time.
        if (membershipValid && loginValid) { //user already logged in

            String refreshedToken = FirebaseInstanceId.getInstance().getToken();

            // Without a token or a stored service URL there is nothing to register, so the app
            // goes straight on; otherwise sendRegistrationToServer runs the device update first,
            // and both paths end in openMainActivity.
            if(refreshedToken == null || MEMBER_URL_WEB_SERVICES == null){
                openMainActivity();
            }else {
                sendRegistrationToServer(refreshedToken);
            }
        }

    }

    // Forced login from shared data

    private void forcedLogin(Intent intent) {

        // With no extras nothing happens. Missing member_code, user_code or password extras become
        // "", which then fails the member lookup or the credential check.
        Bundle bundle = intent.getExtras();

        if (bundle != null) { // with share data

            // These fill the outer f* fields that getForcedLoginAccess reads, so they must be set
            // before the task is executed below.
            fmember     = bundle.getString("member_code", "");
            fusername   = bundle.getString("user_code", "");
            fpassword   = bundle.getString("password", "");

            String servicetype  = bundle.getString("servicetype");
            String jobcode      = bundle.getString("jobcode");
            String recsource    = bundle.getString("recsource");
            String wosoid       = bundle.getString("wosoid");
            String module       = bundle.getString("module");
            String asset_code   = bundle.getString("asset_code");

            /*

                Requestor_Service_Type, Job_Code, Application_Source, Job_ID, Module_Code, Asset_Code.

             */

            SharedPreferences share      = getSharedPreferences("user_data", Context.MODE_PRIVATE);
            SharedPreferences.Editor ds  = share.edit();

            // Extras are stored under different key names, for example the "wosoid" extra becomes
            // "job_id" and "recsource" becomes "rec_source"; an absent extra is passed as null,
            // and SharedPreferences treats a null putString as removing that key.
            ds.putString("service_type_code", servicetype);
            ds.putString("job_code", jobcode);
            ds.putString("rec_source", recsource);
            ds.putString("job_id", wosoid);
            ds.putString("module_code", module);
            ds.putString("asset_code", asset_code);

            // commit writes synchronously, so the job details are stored before the login task
            // starts.
            ds.commit();

            // The base context is what the task later uses for its welcome Toast.
            getForcedLoginAccess gla = new getForcedLoginAccess(getBaseContext());
            gla.execute();

        }

    }

    /**
     * Same login flow as getLoginAccess, but the credentials come from the fields filled by
     * forcedLogin instead of the form.
     */
    private class getForcedLoginAccess extends AsyncTask <String, String, String> {

        JSONObject json;

        CookieStore  cookieStore;
        Context      mContext;

        /**
         * Filled from the server reply in onPostExecute and passed on to saveLoginInfo.
         */
        String member = null, member_url_web_services = null, username = null, password = null, usercode = null, authResult = null, crew_id = null, userPhoto = null;

        String memberKey = null, memberID = null, employeeID = null, employeeName = null, memberName = null, defaultModule = null, sState = null, sCity = null;


        public getForcedLoginAccess (Context context) {

            mContext = context;

        }

        @Override
        protected void onPreExecute() {
            // The dialog is shown only while the activity is not finishing, because showing a
            // dialog on a finishing activity's window would fail.
            if (!LoginActivity.this.isFinishing()) {
                hwProgressDialog = ProgressDialog.show(LoginActivity.this, "", "Logging in...", true);
            }

            // These copies stay on the task. The request itself posts the outer fmember and
            // fusername fields after doInBackground upper-cases them, and sends the password as
            // given.
            this.member = LoginActivity.this.fmember.toUpperCase().trim();
            this.password = LoginActivity.this.fpassword;

            this.username = LoginActivity.this.fusername;

        }

        @Override
        protected String doInBackground(String... params) {

            // An empty string is the failure marker: onPostExecute treats "" as invalid
            // credentials.
            this.authResult =  "";

            // Wipes "login_data" so loginValid stays false until this attempt succeeds.
            clearCookies();

            // The outer fields are upper-cased in place, so the request and saveLoginInfo both see
            // upper-case codes.
            fusername = fusername.toUpperCase();
            fmember   = fmember.toUpperCase();

            // Blocking network call that runs on this background thread; it writes
            // "membership_data" before the read just below.
            getMembershipData(mContext, LoginActivity.this.fmember);

            SharedPreferences memberData = getSharedPreferences("membership_data", Context.MODE_PRIVATE);
            String MEMBER_URL_WEB_SERVICES = memberData.getString("member_url_web_services", null);

            // Three outcomes. For example, an unknown member code leaves membershipValid false,
            // authResult stays "", and onPostExecute shows the invalid-credentials dialog. Being
            // offline gives the same result, and only the third branch posts the login.
            if (!memberData.getBoolean("membershipValid", false)) {
                authResult = "";
            } else if (!RestClient.isOnline(getApplicationContext())) {
                authResult = "";
            } else {

                ArrayList<NameValuePair> postData = new ArrayList<>();
                postData.add(new BasicNameValuePair("member_code", LoginActivity.this.fmember));
                postData.add(new BasicNameValuePair("user_code", LoginActivity.this.fusername));
                postData.add(new BasicNameValuePair("password", LoginActivity.this.fpassword));

                HttpClient httpclient = new DefaultHttpClient();
                // Limits only connection setup to 15000 ms; no read timeout is set on this client.
                HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 15000); //Timeout Limit
                json = new JSONObject();

                try {

                    // The stored base URL is joined directly to the path, so it must end with "/"
                    // for the endpoint to resolve.
                    HttpPost httppost = new HttpPost(MEMBER_URL_WEB_SERVICES + "hwServices/CISService.svc/LoginDetail");


                    // Turns the pairs into one JSON body, such as
                    // {"member_code":"ABC","user_code":"JSMITH","password":"..."}.
                    for (NameValuePair nvp : postData) {
                        json.put(nvp.getName(), nvp.getValue());
                    }

                    StringEntity se = new StringEntity(json.toString(), "UTF-8");
                    httppost.setEntity(se);
                    httppost.setHeader("Accept", "application/json");
                    httppost.setHeader("Content-type", "application/json");

                    HttpResponse response = httpclient.execute(httppost);
                    HttpEntity entity = response.getEntity();

                    // A reply with no body leaves authResult as "".
                    if (entity != null) {
                        authResult = RestClient.convertStreamToString(entity.getContent());
                    }

                } catch (JSONException | UnsupportedEncodingException | ClientProtocolException e) {
                    //
                } catch (IOException e) {
                    Log.e(TAG, "HttpPost error: " + e.toString());
                }

            }

            return this.authResult;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            JSONObject jsonObj;

            // Only a non-empty body is parsed; "" means the lookup, the connectivity check or the
            // request failed.
            if (!"".equals(result)) {

                try {
                    jsonObj = new JSONObject(result);

                    // getString throws when a key is missing, which jumps to the catch below and
                    // shows the invalid-credentials dialog. A reply therefore needs every one of
                    // these keys, whatever its return_message.
                    memberKey = jsonObj.getString("member_key");
                    memberID = jsonObj.getString("member_id");
                    memberName = jsonObj.getString("member_name");
                    employeeID = jsonObj.getString("employee_id");
                    employeeName = jsonObj.getString("employee_name");
                    defaultModule = jsonObj.getString("default_module");
                    userPhoto = jsonObj.getString("photo");

                    crew_id = jsonObj.getString("crew_id");

                    if (jsonObj.has("member_latitude")) {
                        member_latitude = jsonObj.getString("member_latitude");
                    }

                    if (jsonObj.has("member_longitude")) {
                        member_longitude = jsonObj.getString("member_longitude");
                    }

                    // With Android's org.json, a JSON null read through getString comes back as
                    // the text "null", so in that case sCity and sState stay null.
                    if (!"null".equals(jsonObj.getString("city")) && jsonObj.getString("city")!= null) {
                        sCity = jsonObj.getString("city");
                    }

                    if (!"null".equals(jsonObj.getString("state")) && jsonObj.getString("state")!= null) {
                        sState = jsonObj.getString("state");
                    }

                    // Any return_message other than "success" shows the dialog and returns before
                    // anything is saved.
                    if (!jsonObj.getString("return_message").equals("success")) {

                        alertDialogInvalidCredentials();

                        hwProgressDialog.dismiss();

                        return;

                    } else {

                        // Taken from the activity's long-lived client, not from the client that
                        // made the request above.
                        cookieStore = httpClient.getCookieStore();

                        // saveLoginInfo as shown always returns true, so the profile step below
                        // runs after every successful reply.
                        boolean loginSaved = saveLoginInfo(cookieStore, memberKey, memberID, fmember, memberName, employeeID, fusername, employeeName, password, defaultModule, sState, sCity, userPhoto, crew_id);

                        if (loginSaved) {

                            Toast.makeText(mContext, "Welcome to Excellence "+employeeName, Toast.LENGTH_LONG).show();


                            // Read back from preferences after the commit in saveLoginInfo; the
                            // service URL read here decides, inside the callback, whether the
                            // token is registered.
                            SharedPreferences preloginData = getSharedPreferences("login_data", Context.MODE_PRIVATE);
                            memberKey = preloginData.getString("memberKey", null);

                            SharedPreferences memberData = getSharedPreferences("membership_data", Context.MODE_PRIVATE);
                            member_url_web_services = memberData.getString("member_url_web_services", null);

                            // GetUserProfile runs asynchronously. Its callback stores each entry
                            // of the "UserProfile" array in "membership_data", with table_code as
                            // the key and record_code as the value. For example, an entry with
                            // table_code "DEF_MOBILEDASHBOARD" becomes the key that
                            // openMainActivity reads.
                            GetUserProfile gup = new GetUserProfile(LoginActivity.this, new GetUserProfile.FragmentCallback() {
                                @Override
                                public void onTaskDone(String responseString) {

                                    try {

                                        JSONObject object   = new JSONObject(responseString);
                                        JSONArray contacts  = object.getJSONArray("UserProfile");

                                        for (int i = 0; i < contacts.length(); i++) {

                                            String record_code  = contacts.getJSONObject(i).getString("record_code");
                                            String table_code   = contacts.getJSONObject(i).getString("table_code");

                                            SharedPreferences userProfileSettings = getSharedPreferences("membership_data", Context.MODE_PRIVATE);
                                            SharedPreferences.Editor le = userProfileSettings.edit();

                                            le.putString(table_code, record_code);
                                            // Each entry is committed on its own, so a later entry
                                            // with the same table_code overwrites an earlier one.
                                            le.commit();

                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    String refreshedToken = FirebaseInstanceId.getInstance().getToken();

                                    if(refreshedToken == null || member_url_web_services == null){
                                        openMainActivity();
                                    }else {
                                        sendRegistrationToServer(refreshedToken);
                                    }

                                    hwProgressDialog.dismiss();

                                }

                            });

                            gup.execute();
                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    alertDialogInvalidCredentials();
                }

            } else {
                // An empty result covers an unknown member, no connectivity and a failed request
                // alike; all of them show the same message.
                LoginActivity.this.alertDialogInvalidCredentials();
                Log.e(TAG, "Cookie error");
            }

            // Runs on every path that does not return early, including right after the profile
            // task starts, so the dialog closes before that task's callback arrives.
            hwProgressDialog.dismiss();

        }
    }


    /**
     * Marks the session valid and stores the reply fields in "login_data"; onCreate later checks
     * that flag to skip the form. A null argument removes its key under SharedPreferences rules,
     * and the method returns true once commit has been called, whatever commit reports.
     */
    public boolean saveLoginInfo(CookieStore cookieStore, String memberKey, String memberID, String member, String memberName, String employeeID, String userCode, String employeeName, String password, String defaultModule, String state, String city, String userPhoto, String crew_id) {

        SharedPreferences loginData      = getSharedPreferences("login_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor le      = loginData.edit();

        le.putBoolean("loginValid", true);

        le.putString("memberKey", memberKey);
        le.putString("memberCode", member);
        le.putString("memberName", memberName);
        le.putString("memberID", memberID);

        le.putString("employeeID", employeeID);
        le.putString("userCode", userCode);
        le.putString("userName", employeeName);
        le.putString("defaultModule", defaultModule);

        le.putString("memberState", state);
        le.putString("memberCity", city);

        le.putString("userPhoto", userPhoto);

        le.putString("crew_id", crew_id);

        le.putString("member_latitude", member_latitude);
        le.putString("member_longitude", member_longitude);


        // A synchronous commit, so the read of memberKey right after this call sees the new value.
        le.commit();

        return true;
    }


    /**
     * Null until forcedLogin fills them from intent extras; getForcedLoginAccess reads and
     * upper-cases them.
     */
    private String fusername = null, fpassword = null, fmember = null;

    /**
     * Despite its name, this clears every key in the "login_data" preferences rather than any HTTP
     * cookies, then sets loginValid back to false. A login attempt calls it twice: once directly
     * and once inside getMembershipData.
     */
    public void clearCookies() {

        SharedPreferences loginData = getSharedPreferences("login_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor le = loginData.edit();

        le.clear();
        le.putBoolean("loginValid", false);

        le.commit();

    }

    /**
     * Any empty field shows the invalid-credentials dialog and starts no task. The member code is
     * checked before trimming, so a code of " " passes this check and becomes "" in
     * getLoginAccess.onPreExecute, which then fails the member lookup.
     */
    public void doLogin(View view) {

        String member    = txtMember.getText().toString().toUpperCase();
        String password  = txtPassword.getText().toString();
        String username  = txtUsername.getText().toString();

        if ("".equals(member) || member == null) {
            this.alertDialogInvalidCredentials();
        } else if ("".equals(username) || username == null) {
            this.alertDialogInvalidCredentials();
        } else if ("".equals(password) || password == null) {
            this.alertDialogInvalidCredentials();
        } else {

            getLoginAccess getLA = new getLoginAccess(getBaseContext());
            getLA.execute();
        }
    }

    /**
     * Form-driven login: it resolves the member, posts the credentials and saves the session, with
     * the same reply rules as getForcedLoginAccess.
     */
    private class getLoginAccess extends AsyncTask <String, String, String> {

        JSONObject json;

        CookieStore  cookieStore;
        Context      mContext;

        String member = null, member_url_web_services = null, username = null, password = null, memberCode = null, usercode = null, authResult = null, crew_id = null, userPhoto = null;

        String memberKey = null, memberID = null, employeeID = null, employeeName = null, memberName = null, defaultModule = null, sState = null, sCity = null;


        public getLoginAccess (Context context) {

            mContext = context;

        }

        @Override
        protected void onPreExecute() {
            // Unlike the forced path, the dialog here is shown without checking whether the
            // activity is finishing.
            hwProgressDialog = ProgressDialog.show(LoginActivity.this, "", "Logging in...", true);

            // The form is read again at execution time and trimmed, so surrounding spaces in the
            // password are not sent.
            this.member   = txtMember.getText().toString().toUpperCase().trim();
            this.password = txtPassword.getText().toString().trim();
            this.username = txtUsername.getText().toString().trim();

        }

        @Override
        protected String doInBackground(String... params) {

            this.authResult =  "";

            clearCookies();

            // This upper-cased user code is what gets posted and what saveLoginInfo stores.
            usercode  = username.toUpperCase();

            //Membership Validation
            getMembershipData(mContext, this.member);

            SharedPreferences memberData   = getSharedPreferences("membership_data", Context.MODE_PRIVATE);
            String MEMBER_URL_WEB_SERVICES = memberData.getString("member_url_web_services", null);

            if (!memberData.getBoolean("membershipValid", false)) {
                authResult = "";
            } else if (!RestClient.isOnline(getApplicationContext())) {
                authResult = "";
            } else {

                ArrayList<NameValuePair> postData = new ArrayList<>();
                postData.add(new BasicNameValuePair("member_code", this.member));
                postData.add(new BasicNameValuePair("user_code", this.usercode));
                postData.add(new BasicNameValuePair("password", this.password));

                HttpClient httpclient = new DefaultHttpClient();
                // Limits only connection setup to 15000 ms; no read timeout is set on this client.
                HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 15000); //Timeout Limit
                json = new JSONObject();

                try {

                    // The stored base URL must end with "/" because the path is joined to it
                    // directly.
                    HttpPost httppost = new HttpPost(MEMBER_URL_WEB_SERVICES+"hwServices/CISService.svc/LoginDetail");


                    for (NameValuePair nvp : postData) {
                        json.put(nvp.getName(), nvp.getValue());
                    }

                    StringEntity se = new StringEntity(json.toString(), "UTF-8");
                    httppost.setEntity(se);
                    httppost.setHeader("Accept", "application/json");
                    httppost.setHeader("Content-type", "application/json");

                    HttpResponse response = httpclient.execute(httppost);
                    HttpEntity entity = response.getEntity();

                    // A reply with no body leaves authResult as "", which is reported as invalid
                    // credentials.
                    if (entity != null) {
                        authResult = RestClient.convertStreamToString(entity.getContent());
                    }

                } catch (JSONException | UnsupportedEncodingException | ClientProtocolException e) {
                    //
                } catch (IOException e) {
                    Log.e(TAG, "HttpPost error: " + e.toString());
                }

            }

            return this.authResult;
        }
        @Override

        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            JSONObject jsonObj;

            // An empty result means the member lookup failed, the device was offline or the
            // request failed.
            if (!"".equals(result)) {

                try {
                    jsonObj = new JSONObject(result);

                    // A missing key throws and lands in the catch, so the reply must carry all of
                    // these keys.
                    memberKey = jsonObj.getString("member_key");
                    memberID = jsonObj.getString("member_id");
                    // The member code is read from the form again when the reply arrives,
                    // upper-cased, and saved as memberCode.
                    memberCode = txtMember.getText().toString().toUpperCase();
                    memberName = jsonObj.getString("member_name");
                    employeeID = jsonObj.getString("employee_id");
                    employeeName = jsonObj.getString("employee_name");
                    defaultModule = jsonObj.getString("default_module");
                    userPhoto = jsonObj.getString("photo");

                    crew_id = jsonObj.getString("crew_id");

                    if (jsonObj.has("member_latitude")) {
                        member_latitude = jsonObj.getString("member_latitude");
                    }

                    if (jsonObj.has("member_longitude")) {
                        member_longitude = jsonObj.getString("member_longitude");
                    }

                    // With Android's org.json, a JSON null read through getString comes back as
                    // "null", which leaves sCity and sState null.
                    if (!"null".equals(jsonObj.getString("city")) && jsonObj.getString("city")!= null) {
                        sCity = jsonObj.getString("city");
                    }

                    if (!"null".equals(jsonObj.getString("state")) && jsonObj.getString("state")!= null) {
                        sState = jsonObj.getString("state");
                    }

                    // Anything other than "success" shows the dialog and stops before the session
                    // is saved.
                    if (!jsonObj.getString("return_message").equals("success")) {

                        alertDialogInvalidCredentials();

                        hwProgressDialog.dismiss();

                        return;

                    } else {

                        cookieStore = httpClient.getCookieStore();

                        // The password is passed along with the reply fields; loginValid is set to
                        // true here.
                        boolean loginSaved = saveLoginInfo(cookieStore, memberKey, memberID, memberCode, memberName, employeeID, usercode, employeeName, password, defaultModule, sState, sCity, userPhoto, crew_id);

                        if (loginSaved) {

                            Toast.makeText(mContext, "Welcome to Excellence "+employeeName, Toast.LENGTH_LONG).show();


                            // The values are read back after saveLoginInfo's commit; the service
                            // URL decides whether the token is registered in the callback.
                            SharedPreferences preloginData = getSharedPreferences("login_data", Context.MODE_PRIVATE);
                            memberKey = preloginData.getString("memberKey", null);

                            SharedPreferences memberData = getSharedPreferences("membership_data", Context.MODE_PRIVATE);
                            member_url_web_services = memberData.getString("member_url_web_services", null);

                            // Stores each "UserProfile" entry as a table_code key holding its
                            // record_code value in "membership_data", then moves on to token
                            // registration.
                            GetUserProfile gup = new GetUserProfile(LoginActivity.this, new GetUserProfile.FragmentCallback() {
                                @Override
                                public void onTaskDone(String responseString) {

                                    try {

                                        JSONObject object   = new JSONObject(responseString);
                                        JSONArray contacts  = object.getJSONArray("UserProfile");

                                        for (int i = 0; i < contacts.length(); i++) {

                                            String record_code  = contacts.getJSONObject(i).getString("record_code");
                                            String table_code   = contacts.getJSONObject(i).getString("table_code");

                                            SharedPreferences userProfileSettings = getSharedPreferences("membership_data", Context.MODE_PRIVATE);
                                            SharedPreferences.Editor le = userProfileSettings.edit();

                                            le.putString(table_code, record_code);
                                            le.commit();

                                        }

                                    } catch (JSONException e) {
                                        // A malformed profile reply skips the remaining entries,
                                        // but the flow still continues to the main screen.
                                        e.printStackTrace();
                                    }

                                    String refreshedToken = FirebaseInstanceId.getInstance().getToken();

                                    if(refreshedToken == null || member_url_web_services == null){
                                        openMainActivity();
                                    }else {
                                        sendRegistrationToServer(refreshedToken);
                                    }

                                    hwProgressDialog.dismiss();

                                }

                            });

                            gup.execute();
                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    alertDialogInvalidCredentials();
                }

            } else {
                LoginActivity.this.alertDialogInvalidCredentials();
                Log.e(TAG, "Cookie error");
            }

            // Runs on every path that does not return early, closing the dialog as soon as the
            // profile task has started.
            hwProgressDialog.dismiss();

        }

    }

    public void GetUserProfileSettings() {
    }

    public void openSurveyKioskModule() {
    }

    public void openExecutiveModule() {
    }

    /**
     * Leaves the login flow for RequestActivity. CLEAR_TOP with SINGLE_TOP reuses an existing
     * RequestActivity on top of the stack, and finish removes this screen so Back does not return
     * to it.
     */
    public void openMainActivity() {

        SharedPreferences membership  = getSharedPreferences("membership_data", Context.MODE_PRIVATE);
        String DEF_MOBILE_DASHBOARD   = membership.getString("DEF_MOBILEDASHBOARD", "");

        Intent intent = new Intent(this, RequestActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

        finish();

    }

    /**
     * Resolves a member code to its service URLs. This is a blocking network call that must run
     * off the main thread, as both login tasks do. The system property "hipertrack.membership_url"
     * overrides RestClient.MEMBERSHIP_URL as the endpoint.
     */
    public void getMembershipData(Context context, String member) {

        clearCookies();
        // A lookup that fails leaves no earlier member's service URL in use.
        getSharedPreferences("membership_data", Context.MODE_PRIVATE).edit().putBoolean("membershipValid", false).commit();

        String result = null;

        ArrayList<NameValuePair> postData = new ArrayList<>();
        // The code is upper-cased again, so "abc" and "ABC" resolve the same member.
        postData.add(new BasicNameValuePair("member_code", member.toUpperCase()));

        HttpClient httpclient = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 15000); //Timeout Limit
        JSONObject json = new JSONObject();

        try {

            HttpPost httppost = new HttpPost(System.getProperty("hipertrack.membership_url", RestClient.MEMBERSHIP_URL));

            for (NameValuePair nvp : postData) {
                json.put(nvp.getName(), nvp.getValue());
            }

            StringEntity se = new StringEntity(json.toString(), "UTF-8");
            httppost.setEntity(se);
            httppost.setHeader("Accept", "application/json");
            httppost.setHeader("Content-type", "application/json");

            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();

            if (entity != null) {
                InputStream is = entity.getContent();
                result = RestClient.convertStreamToString(is);

                // Every backslash is removed before parsing, so an escaped "\/" in the reply turns
                // into "/" and the stored URLs come out unescaped.
                result = result.replace("\\", "");

                JSONObject jsonObj = new JSONObject(result);

                // All six keys are required; if any is missing, getString throws, the catch below
                // swallows it, and membershipValid stays false from the reset above.
                String member_url                  = jsonObj.getString("member_url");
                String member_url_inspections      = jsonObj.getString("member_url_inspections");
                String member_url_executive        = jsonObj.getString("member_url_executive");
                String member_url_web_services     = jsonObj.getString("member_url_web_services");
                String member_url_photo            = jsonObj.getString("member_url_photo");
                String return_message              = jsonObj.getString("return_message");

                SharedPreferences membershipSettings = getSharedPreferences("membership_data", Context.MODE_PRIVATE);
                SharedPreferences.Editor le = membershipSettings.edit();

                // Only a "success" reply marks the member valid and replaces the five stored URLs;
                // any other message keeps the flag false.
                if (!return_message.equals("success")) {
                    le.putBoolean("membershipValid", false);
                    le.commit();
                } else {

                    CookieStore cookieStore = httpClient.getCookieStore();

                    le.putBoolean("membershipValid", true);
                    le.putString("member_url", member_url);
                    le.putString("member_url_inspections", member_url_inspections);
                    le.putString("member_url_executive", member_url_executive);
                    le.putString("member_url_web_services", member_url_web_services);
                    le.putString("member_url_photo", member_url_photo);

                    le.commit();
                }
            }

        }
        catch (JSONException | IOException e) {
            //
        }

    }

    /**
     * A non-cancelable dialog with a caller-supplied title and message and a single "Try Again"
     * button that only closes it.
     */
    public void alertDialogError(String title, String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title);
        builder.setMessage(message)
                .setCancelable(false)
                .setNegativeButton("Try Again", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }

    /**
     * The one message shown for every login failure: empty fields, unknown member, offline, server
     * rejection or a malformed reply.
     */
    public void alertDialogInvalidCredentials() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Credentials");
        builder.setMessage("Invalid User ID or Password")
                .setCancelable(false)
                .setNegativeButton("Try Again", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }

    /**
     * Forced login is started from here rather than onCreate. It runs every time the activity
     * resumes while still holding a text/plain ACTION_SEND intent.
     */
    @Override
    public void onResume() {
        super.onResume();

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action) && type != null) {

            if ("text/plain".equals(type)) {
                forcedLogin(intent);
            }

        }

    }

    /**
     * A token or URL that is null, or is the literal text "null", skips the device update.
     * Otherwise the dialog stays up until UpdateDeviceID calls back, and both paths end in
     * openMainActivity.
     */
    private void sendRegistrationToServer(String token) {

        SharedPreferences memberData = getSharedPreferences("membership_data", Context.MODE_PRIVATE);
        String MEMBER_URL_WEB_SERVICES = memberData.getString("member_url_web_services", null);

        if ((token != null && !"null".equals(token)) && (MEMBER_URL_WEB_SERVICES != null && !"null".equals(MEMBER_URL_WEB_SERVICES))) {

            hwProgressDialog = ProgressDialog.show(LoginActivity.this, "", "Logging in...", true);

            UpdateDeviceID ud = new UpdateDeviceID(LoginActivity.this, token, new UpdateDeviceID.FragmentCallback() {

                @Override
                public void onTaskDone(String responseString) {

                    // The dialog is closed before the activity finishes, because a dialog still
                    // showing on a finished activity's window would leak.
                    hwProgressDialog.dismiss();

                    openMainActivity();
                }

            });

            ud.execute();

        } else {
            openMainActivity();
        }
    }

    /**
     * A dialog still showing when the activity is destroyed would leak its window, so it is
     * cancelled here.
     */
    @Override
    public void onDestroy(){

        super.onDestroy();

        if(hwProgressDialog != null){
            if (hwProgressDialog.isShowing())
                hwProgressDialog.cancel();
        }
    }

    /**
     * If any of the four permissions is missing, all four are requested together with request code
     * 1; the system only prompts for those not yet granted.
     */
    @SuppressLint("NewApi")
    public void GetPermission(){

        String[] permissions = {
                Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        if(!hasPermission(this, permissions)){

            int requestCode = 1;
            ActivityCompat.requestPermissions(this, permissions, requestCode);

        }
    }

    /**
     * Returns true below API 23, where permissions are granted at install time, and also when
     * context or permissions is null or the array is empty. Otherwise it returns false at the
     * first permission that is not granted.
     */
    public static boolean hasPermission(Context context, String... permissions) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {

            for (String permission : permissions) {

               if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {

                    return false;

                }

            }
        }

        return true;
    }

}
