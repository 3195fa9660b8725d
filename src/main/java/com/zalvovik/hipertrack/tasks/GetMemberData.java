/*
 * Posts a member data query to the web service whose base address was saved under membership_data.
 * It authenticates with the member key and user code saved under login_data. The two query strings
 * come from the constructor and the request runs in doInBackground. The raw response text, or an
 * empty string after any caught failure, reaches the FragmentCallback on the main thread. An
 * optional blocking progress dialog wraps the call when blnShowDialog is set before the task
 * starts.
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

public class GetMemberData extends AsyncTask<String, Void, String> {
    private String member_request;
    private String member_request_filter;
    Context context;
    private double lLat, lLong;
    private FragmentCallback mFragmentCallback;
    ProgressDialog progressDialog;

    public interface FragmentCallback {
        public void onTaskDone(String restResponse);
    }


    /**
     * Requests member data in the background.
     *
     * @param context               Context
     * @param member_request        member request
     * @param member_request_filter member request filter
     * @param fragment              FragmentCallback
     */
    public GetMemberData(Context context, String member_request, String member_request_filter, FragmentCallback fragment) {
        this.context = context;
        this.mFragmentCallback = fragment;
        this.member_request = member_request;
        this.member_request_filter = member_request_filter;
    }

    /**
     * Package-visible and false by default; callers in this package set it before execute. The
     * same value must still hold at onPostExecute, since dismissal happens only when this is true,
     * and progressDialog stays null if it was false at onPreExecute.
     */
    boolean blnShowDialog;

    @Override
    protected void onPreExecute() {
        if (blnShowDialog)
            progressDialog = ProgressDialog.show(context, "", "Loading...", true);
    }

    @Override
    protected String doInBackground(String... params) {

        // Credentials are read on the background thread at run time, so a login saved after
        // construction is still picked up. Missing entries read as null, and JSONObject.put leaves
        // a null-valued key out of the body.
        SharedPreferences pref = context.getSharedPreferences("login_data", Context.MODE_PRIVATE);

        String memberKey = pref.getString("memberKey", null);
        String userCode = pref.getString("userCode", null);
        SharedPreferences pref2 = context.getSharedPreferences("membership_data", Context.MODE_PRIVATE);

        // The base is joined to the path by plain concatenation, so it must end with a separator:
        // a base ending in "/" gives base + "hwServices/CISService.svc/MemberDataA".
        String final_url = pref2.getString("member_url_web_services", null);
        String result = "";

        // The four pairs become the JSON keys member_key, member_request, member_request_filter
        // and user_code.
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("member_key", memberKey));
        nameValuePairs.add(new BasicNameValuePair("member_request", member_request));
        nameValuePairs.add(new BasicNameValuePair("member_request_filter", member_request_filter));
        nameValuePairs.add(new BasicNameValuePair("user_code", userCode));

        HttpClient client = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 15000); //Timeout Limit

        JSONObject json = new JSONObject();
        try {

            HttpPost post = new HttpPost(final_url + "hwServices/CISService.svc/MemberDataA");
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
            // Closes this call's client connections on both success and failure.
            client.getConnectionManager().shutdown();
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        // Dismissed before the callback runs, so the dialog is gone when the callback's UI work
        // starts.
        if (blnShowDialog)
            progressDialog.dismiss();
        if (mFragmentCallback != null) {
            mFragmentCallback.onTaskDone(result);
        }
    }




}
