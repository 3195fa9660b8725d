/*
 * Fetches the detail record for one request filter value from the stored web-service base address.
 * The member key and user code come from login_data, the base URL from membership_data and the
 * filter from the constructor. They go as one JSON POST from the background thread. The response
 * body, or an empty string when a caught exception or a missing entity stops the read, is
 * delivered to the FragmentCallback on the main thread.
 */
package com.zalvovik.hipertrack.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.zalvovik.hipertrack.RestClient;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.ClientProtocolException;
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

import org.json.JSONException;
import org.json.JSONObject;

public class GetRequestDetails extends AsyncTask<String, Void, String> {
    private String member_request_filter;
    Context context;
    private double lLat, lLong;
    private FragmentCallback mFragmentCallback;

    /**
     * The single method receives the raw response text; parsing it is left to the implementer.
     */
    public interface FragmentCallback {
        public void onTaskDone(String restResponse);

    }


    /**
     * Requests the locate details in the background.
     *
     * @param context               Context
     * @param member_request_filter member request filter
     * @param fragment              FragmentCallback
     */
    public GetRequestDetails(Context context, String member_request_filter, FragmentCallback fragment) {
        this.context = context;
        this.mFragmentCallback = fragment;
        this.member_request_filter = member_request_filter;
    }

    ProgressDialog progressDialog;

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... params) {

        // Preferences are read inside doInBackground, so values saved after the task was built
        // still apply. A missing entry gives null, and JSONObject.put leaves such a key out of the
        // body.
        SharedPreferences pref = context.getSharedPreferences("login_data", Context.MODE_PRIVATE);
        String memberKey = pref.getString("memberKey", null);
        String userCode = pref.getString("userCode", null);
        SharedPreferences pref2 = context.getSharedPreferences("membership_data", Context.MODE_PRIVATE);
        // The path is appended directly, so the stored base needs its trailing separator: a base
        // ending in "/" gives base + "hwServices/CISService.svc/GetLocateDetail".
        String final_url = pref2.getString("member_url_web_services", null);
        String result = "";

        // Yields a body like {"member_key":k,"member_request_filter":f,"user_code":u} once the
        // loop below copies each pair into the JSONObject.
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("member_key", memberKey));
        nameValuePairs.add(new BasicNameValuePair("member_request_filter", member_request_filter));
        nameValuePairs.add(new BasicNameValuePair("user_code", userCode));

        HttpClient client = new DefaultHttpClient();
        // Sets 15 000 ms as the limit for establishing the connection.
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 15000); //Timeout Limit

        JSONObject json = new JSONObject();
        try {

            HttpPost post = new HttpPost(final_url + "hwServices/CISService.svc/GetLocateDetail");
            for (NameValuePair nvp : nameValuePairs) {
                json.put(nvp.getName(), nvp.getValue());
            }

            StringEntity se = new StringEntity(json.toString(), "UTF-8");
            post.setEntity(se);

            post.setHeader("Accept", "application/json");
            post.setHeader("Content-type", "application/json");

            HttpResponse response = client.execute(post);
            HttpEntity entity = response.getEntity();
            // With no entity, result stays the empty string.
            if (entity != null) {
                InputStream istream = entity.getContent();
                result = RestClient.convertStreamToString(istream);
            }
        } catch (JSONException e) {

        } catch (UnsupportedEncodingException e) {

        } catch (ClientProtocolException e) {

        } catch (IOException e) {

        } finally {
            // Shuts down this call's own client on both success and failure.
            client.getConnectionManager().shutdown();
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs on the main thread with the text returned by doInBackground; nothing is delivered
        // when no callback was given.
        if (mFragmentCallback != null) {
            mFragmentCallback.onTaskDone(result);
        }
    }


}
