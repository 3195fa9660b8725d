/*
 * Sends a member key and member code as a JSON object in an HTTP POST to one fixed absolute
 * endpoint, unlike the sibling tasks that build their URL from a stored base address. The POST
 * runs on the AsyncTask background thread. The raw response body is passed on the main thread to
 * the FragmentCallback given at construction; when a caught exception interrupts the call, the
 * callback gets an empty string instead. Arguments passed to execute are not read.
 */
package com.zalvovik.hipertrack.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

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

public class GetMember extends AsyncTask<String, Void, String> {
    private String memberCode;
    private String memberKey;
    private String _service_type_id;
    private static final String TAG = "";
    Context context;
    private FragmentCallback mFragmentCallback;

    private String authResult = "";

    /**
     * Implemented by the caller to receive the response text; when the callback given is null the
     * result is dropped.
     */
    public interface FragmentCallback {
        public void onTaskDone(String restResponse);
    }


    public GetMember(Context context, String memberKey, String memberCode, FragmentCallback fragment) {
        this.context = context;
        this.mFragmentCallback = fragment;
        this.memberKey = memberKey;
        this.memberCode = memberCode;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... params) {
        String result = "";
        authResult = "";

        // Each pair is copied into the JSONObject below as one key of the body, e.g.
        // {"member_key":k,"member_code":c}. JSONObject.put removes a key whose value is null, so a
        // null key or code is simply absent from the body.
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("member_key", memberKey));
        nameValuePairs.add(new BasicNameValuePair("member_code", memberCode));
        HttpClient client = new DefaultHttpClient();
        // Sets 15 000 ms as the limit for establishing the connection. The client is created for
        // this one call and shut down in finally.
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 15000); //Timeout Limit

        JSONObject json = new JSONObject();
        try {

            HttpPost post = new HttpPost("https://services.example/HWServices/CISService.svc/DoesTownslistExist");
            for (NameValuePair nvp : nameValuePairs) {
                json.put(nvp.getName(), nvp.getValue());
            }

            StringEntity se = new StringEntity(json.toString(), "UTF-8");
            post.setEntity(se);

            post.setHeader("Accept", "application/json");
            post.setHeader("Content-type", "application/json");

            HttpResponse response = client.execute(post);
            HttpEntity entity = response.getEntity();
            // A response without an entity leaves result as the empty string.
            if (entity != null) {
                InputStream istream = entity.getContent();
                result = RestClient.convertStreamToString(istream);
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSON: " + e.toString());

        } catch (UnsupportedEncodingException e) {

        } catch (ClientProtocolException e) {

        } catch (IOException e) {

            // Reached by I/O failures other than UnsupportedEncodingException and
            // ClientProtocolException, which also extend IOException. Those two are caught
            // silently above and must stay ahead of this catch or the code no longer compiles.
            Log.e(TAG, "Http: " + e.toString());

        } finally {
            // Runs on success and failure alike, releasing the connections of this one-off client.
            client.getConnectionManager().shutdown();
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        // onPostExecute runs on the main thread, so the callback may update views directly.
        if (mFragmentCallback != null) {
            mFragmentCallback.onTaskDone(result);
        }
    }




}
