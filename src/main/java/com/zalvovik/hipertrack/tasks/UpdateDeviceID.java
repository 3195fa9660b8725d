/*
 * Posts this device's token to the member's web service in the background and hands back the
 * response text. doInBackground reads the member key and user code from login_data and the service
 * base URL from membership_data. It copies them with the token into a JSON body and posts it to
 * that base URL plus RestClient.UPDATE_DEVICE_ID. onPostExecute passes the resulting string,
 * possibly empty, to onTaskDone on the main thread; the execute() parameters are not used.
 */
package com.zalvovik.hipertrack.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.zalvovik.hipertrack.RestClient;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.params.HttpConnectionParams;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the device token for the stored member key and user code, then hands the raw response
 * text to the callback.
 */
public class UpdateDeviceID extends AsyncTask<String, Void, String> {
    /**
     * Used only to open the two preference files in doInBackground.
     */
    Context context;
    private String token;
    private FragmentCallback mFragmentCallback;

    public interface FragmentCallback {
        public void onTaskDone(String restResponse);
    }


    public UpdateDeviceID(Context context, String token, FragmentCallback fragment) {
        this.context = context;
        this.token = token;
        this.mFragmentCallback = fragment;
    }

    @Override
    protected String doInBackground(String... params) {
        String result = "";
        SharedPreferences pref = context.getSharedPreferences("login_data", Context.MODE_PRIVATE);
        String memberKey = pref.getString("memberKey", null);
        String userCode = pref.getString("userCode", null);
        SharedPreferences pref2 = context.getSharedPreferences("membership_data", Context.MODE_PRIVATE);
        String final_url = pref2.getString("member_url_web_services", null);

        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("member_key", memberKey));
        nameValuePairs.add(new BasicNameValuePair("user_code", userCode));
        nameValuePairs.add(new BasicNameValuePair("token", token));

        HttpClient client = new DefaultHttpClient();
        // The 15000 ms limit covers only opening the connection; no limit on reading the response
        // is set here.
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 15000); //Timeout Limit
        JSONObject json = new JSONObject();

        try {

            HttpPost post = new HttpPost(final_url + RestClient.UPDATE_DEVICE_ID);
            // Gives a body such as {"member_key":"DEMO-7F3A","user_code":"JSMITH","token":"..."}.
            // A missing memberKey or userCode is null, and org.json's put removes the key when
            // given null, so that field is left out of the body.
            for (NameValuePair nvp : nameValuePairs) {
                json.put(nvp.getName(), nvp.getValue());
            }

            // The body is encoded as UTF-8, so codes outside Latin-1 reach the server intact; the
            // headers declare JSON both ways.
            post.setEntity(new StringEntity(json.toString(), "UTF-8"));
            post.setHeader("Accept", "application/json");
            post.setHeader("Content-type", "application/json");

            // The status code is not inspected: whatever body comes back is read the same way.
            HttpResponse response = client.execute(post);
            HttpEntity entity = response.getEntity();
            // A response without an entity leaves the result empty; IOException from connecting or
            // reading also leaves it empty.
            if (entity != null) {
                result = RestClient.convertStreamToString(entity.getContent());
            }
        } catch (JSONException | IOException e) {
        }

        // "" when any checked exception is caught or the response has no entity.
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        // A null callback is allowed, and the result is then dropped.
        if (mFragmentCallback != null) {
            mFragmentCallback.onTaskDone(result);
        }
    }
}
