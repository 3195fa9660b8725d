/*
 * Asks the web service for the tasks of one service type, narrowed by an action and a filter value
 * given at construction. The member key, the user code and those three strings become keys of a
 * JSON POST body. The body is sent from the background thread to the base address stored under
 * membership_data. The response is kept in authResult and returned, so the FragmentCallback
 * receives the raw text on the main thread, or an empty string when a caught exception stops the
 * call.
 */
package com.zalvovik.hipertrack.tasks;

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

public class GetRequestTasks extends AsyncTask<String, Void, String> {
    Context context;
    private FragmentCallback mFragmentCallback;

    /**
     * authResult holds the response read in doInBackground; _service_type_code is sent under the
     * JSON key service_type.
     */
    private String authResult = "", _service_type_code;
    private String action;
    private String filter_value;

    public interface FragmentCallback {
        public void onTaskDone(String restResponse);
    }


    public GetRequestTasks(Context context, String _service_type_code, String action, String filter_value, FragmentCallback fragment) {
        super();
        this.context = context;
        this.mFragmentCallback = fragment;
        this._service_type_code = _service_type_code;
        this.action = action;
        this.filter_value = filter_value;

    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... params) {
        // Cleared first, so any caught failure before the read leaves "" as the returned value.
        authResult = "";
        SharedPreferences pref2 = context.getSharedPreferences("membership_data", Context.MODE_PRIVATE);
        String final_url = pref2.getString("member_url_web_services", null);

        SharedPreferences pref = context.getSharedPreferences("login_data", Context.MODE_PRIVATE);
        String memberKey = pref.getString("memberKey", null);
        String userCode = pref.getString("userCode", null);

        // The five pairs map one-to-one to JSON keys, with service_type carrying the constructor's
        // _service_type_code. A null among them, such as a missing userCode preference, drops that
        // key, because JSONObject.put removes null values.
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();

        nameValuePairs.add(new BasicNameValuePair("member_key", memberKey));
        nameValuePairs.add(new BasicNameValuePair("user_code", userCode));
        nameValuePairs.add(new BasicNameValuePair("service_type", _service_type_code));
        nameValuePairs.add(new BasicNameValuePair("action", action));
        nameValuePairs.add(new BasicNameValuePair("filter_value", filter_value));

        HttpClient client = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 15000); //Timeout Limit


        JSONObject json = new JSONObject();

        try {

            // Plain concatenation: a stored base ending in "/" gives base +
            // "hwServices/CISService.svc/GetTaskByServiceTypeCRM".
            HttpPost post = new HttpPost(final_url + "hwServices/CISService.svc/GetTaskByServiceTypeCRM");
            for (NameValuePair nvp : nameValuePairs) {
                json.put(nvp.getName(), nvp.getValue());
            }

            StringEntity se = new StringEntity(json.toString(), "UTF-8");
            post.setEntity(se);

            post.setHeader("Accept", "application/json");
            post.setHeader("Content-type", "application/json");

            HttpResponse response = client.execute(post);
            HttpEntity entity = response.getEntity();
            // With no entity, authResult stays the empty string.
            if (entity != null) {
                InputStream istream = entity.getContent();
                authResult = RestClient.convertStreamToString(istream);
            }
        } catch (JSONException e) {

        } catch (UnsupportedEncodingException e) {
        } catch (ClientProtocolException e) {
        } catch (IOException e) {

        } finally {
            // Releases the connections of this per-call client on both success and failure.
            client.getConnectionManager().shutdown();
        }

        return authResult;
    }


    @Override
    protected void onPostExecute(String result) {
        // Delivers the text on the main thread, only when a callback was given.
        if (mFragmentCallback != null) {
            mFragmentCallback.onTaskDone(result);
        }
    }


}
