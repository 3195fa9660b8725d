/*
 * Requests the image list for one record of a module from the web service, preferring a separate
 * photo service base address when one is stored. The member key from login_data, plus the module
 * name and record id from the constructor, form a JSON POST body sent from the background thread.
 * The raw response, or an empty string after a caught failure, becomes the task's result for
 * onPostExecute.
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

public class TaskGetImages extends AsyncTask<String, Void, String> {
    Context context;
    private String asset_id;
    private String authResult = "";
    private String sModule, module_code, member_key;

    public interface GetJSONListener {
        public void onRemoteCallComplete(String restResponse);
    }


    public TaskGetImages(Context context, String asset_id, String sModule) {
        super();
        this.context = context;
        this.asset_id = asset_id;
        this.sModule = sModule;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected String doInBackground(String... params) {

        authResult = "";
        SharedPreferences pref2 = context.getSharedPreferences("membership_data", Context.MODE_PRIVATE);
        String final_url = pref2.getString("member_url_web_services", null);
        // The "" default lets the check below detect a missing photo address. With no
        // member_url_photo stored, the request goes to member_url_web_services +
        // "hwServices/CISService.svc/GetImages"; when one is stored, that address is used instead.
        String final_url_photo = pref2.getString("member_url_photo", "");
        if ("".equals(final_url_photo)) {
            final_url_photo = final_url;
        }
        SharedPreferences pref = context.getSharedPreferences("login_data", Context.MODE_PRIVATE);
        String memberKey = pref.getString("memberKey", null);

        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();


        // asset_id is sent under the key so_wo_id and sModule under module. JSONObject.put drops
        // any pair whose value is null from the body.
        nameValuePairs.add(new BasicNameValuePair("member_key", memberKey));
        nameValuePairs.add(new BasicNameValuePair("module", sModule));
        nameValuePairs.add(new BasicNameValuePair("so_wo_id", asset_id));

        HttpClient client = new DefaultHttpClient();
        // Sets 15 000 ms as the limit for establishing the connection.
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 15000); //Timeout Limit
        JSONObject json = new JSONObject();
        try {

            HttpPost post = new HttpPost(final_url_photo + "hwServices/CISService.svc/GetImages");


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
            // Shuts down this call's own client on both success and failure.
            client.getConnectionManager().shutdown();
        }

        return authResult;
    }


    @Override
    protected void onPostExecute(String result) {
    }



}
