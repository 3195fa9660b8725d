/*
 * Loads the user's default profile values from the stored web-service base address and wraps them
 * for the caller. The member key and user code from login_data form the JSON POST body. The
 * background thread also copies memberID from the same preferences into a field. The response text
 * is wrapped in an object under the key UserProfile before being returned. The FragmentCallback
 * gets that wrapped text, or an empty string after a caught failure, on the main thread.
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
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GetUserProfile extends AsyncTask<String, Void, String> {
    /**
     * Filled from login_data during doInBackground, so it holds a value only once the task has
     * run.
     */
    String memberID;
    private String sStatusComment;
    private String status;
    Context context;
    ProgressDialog progressDialog;
    private FragmentCallback mFragmentCallback;

    public interface FragmentCallback {
        public void onTaskDone(String restResponse);
    }


    public GetUserProfile(Context context, FragmentCallback fragment) {

        this.context = context;
        this.mFragmentCallback = fragment;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... params) {
        String result = "";
        HashMap<String, String> hmProfile = new HashMap<>();
        SharedPreferences pref = context.getSharedPreferences("login_data", Context.MODE_PRIVATE);
        String memberKey = pref.getString("memberKey", null);
        String userCode = pref.getString("userCode", null);
        memberID = pref.getString("memberID", null);
        SharedPreferences pref2 = context.getSharedPreferences("membership_data", Context.MODE_PRIVATE);
        String final_url = pref2.getString("member_url_web_services", null);

        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
        // The body is {"member_key":k,"user_code":u}, minus any key whose stored value is null,
        // since JSONObject.put removes null values.
        nameValuePairs.add(new BasicNameValuePair("member_key", memberKey));
        nameValuePairs.add(new BasicNameValuePair("user_code", userCode));

        JSONObject json = new JSONObject();
        hmProfile = new HashMap<>();

        HttpClient client = new DefaultHttpClient();
        // Sets 15 000 ms as the limit for establishing the connection.
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 15000); //Timeout Limit

        try {

            // The stored base must end with a separator, because the path is concatenated directly
            // onto it.
            HttpPost post = new HttpPost(final_url + "hwServices/CISService.svc/UserDefaultValues");
            for (NameValuePair nvp : nameValuePairs) {
                json.put(nvp.getName(), nvp.getValue());
            }

            StringEntity se = new StringEntity(json.toString(), "UTF-8");
            post.setEntity(se);
            post.setHeader("Accept", "application/json");
            post.setHeader("Content-type", "application/json");

            HttpResponse response = client.execute(post);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream istream = entity.getContent();

                result = RestClient.convertStreamToString(istream);
                // Wraps the raw reply so callers get one JSON object, e.g. a reply [{...}] becomes
                // {'UserProfile':[{...}]}. Android's org.json tokenizer accepts the single-quoted
                // key.
                result="{'UserProfile':" + result + "}";

            }
        } catch (JSONException e) {
        } catch (UnsupportedEncodingException e) {
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        } finally {
            // Releases this per-call client's connections on both success and failure.
            client.getConnectionManager().shutdown();
        }

        return result;
    }


    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // The wrapped text reaches the callback on the main thread, only when a callback was
        // given.
        if (mFragmentCallback != null) {

            mFragmentCallback.onTaskDone(result);
        }
    }


}
