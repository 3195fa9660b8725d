/*
 * Robolectric tests that run the ticket-details screen and the popup web page as real activities
 * after a demo login, then check what they show, start and return. A ticket is first created by
 * posting a pothole request to the test server's GPSTracker endpoint. The details screen is then
 * opened with the rec_id the server hands back. The web test takes one PopupWebView through URL
 * rewriting, a file chooser round trip, a load error, a JavaScript bridge call and back
 * navigation, then opens a second popup for a service request. The member key, user code and
 * employee values the assertions expect are those of the demo login.
 */
package com.zalvovik.hipertrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

public class TicketAndWebTest extends AppTestBase {

    /**
     * Passes the same value as both ticket and work order number, in view mode. setup() takes the
     * activity through create, start and resume, and idle() then lets work posted during startup
     * run before the caller inspects the views.
     */
    private static RequestDetails openTicket(String ticketNumber) {
        Intent intent = new Intent(app(), RequestDetails.class).putExtra("ticket_number", ticketNumber)
                .putExtra("work_order_number", ticketNumber).putExtra("action", "VIEW");
        RequestDetails details = Robolectric.buildActivity(RequestDetails.class, intent).setup().get();
        idle();
        return details;
    }

    /**
     * Posts a pothole request for the demo member and returns the rec_id the server assigns, so
     * each caller gets a fresh ticket number rather than a fixed one.
     */
    private static String submitted() throws Exception {
        return post("GPSTracker", new JSONObject().put("member_key", "DEMO-7F3A").put("user_code", "JSMITH")
                .put("TaskID", "POTHOLE").put("Address", "12 Main St").put("comments", "Deep hole")).getString("rec_id");
    }

    @Test
    public void ticketShowsItsNumberAndTheServersDescription() throws Exception {
        loginAsDemo();
        String recId = submitted();
        RequestDetails details = openTicket(recId);

        assertEquals("#" + recId, details.getSupportActionBar().getTitle());
        ViewGroup rows = (ViewGroup) ((ViewGroup) details.findViewById(R.id.details_section)).getChildAt(0);
        // The first row's text is the server's task description label plus the submitted comment,
        // which shows the screen filled itself from the lookup answer and not from the intent.
        assertEquals("Pothole in the road: Deep hole", ((TextView) rows.getChildAt(0)).getText().toString());
        // Reassign stays hidden here because this test never sets assign_access, unlike the next
        // test.
        assertEquals(View.GONE, details.findViewById(R.id.iconReassign).getVisibility());

        // Back press ends the screen with result code 5, not RESULT_OK; that is what an activity
        // waiting on this screen receives.
        details.onBackPressed();
        assertEquals(5, shadowOf(details).getResultCode());
        assertTrue(details.isFinishing());
    }

    @Test
    public void noTicketNumberSaysItDoesNotExistAndAssignAccessShowsReassign() {
        loginAsDemo();
        // Written after loginAsDemo and before the activity is built, so the value is in place
        // when the screen reads it.
        app().getSharedPreferences("login_data", 0).edit().putString("assign_access", "TRUE").commit();
        RequestDetails details = openTicket("");

        assertEquals("This locate ticket does not exist. Please contact support.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(View.VISIBLE, details.findViewById(R.id.iconReassign).getVisibility());
    }

    @Test
    public void cameraIconStartsThePhotoAppWithTheTicket() throws Exception {
        // The package manager learns of a photo app activity that accepts plain-text ACTION_SEND,
        // so the intent started by the camera icon can resolve to it; without this,
        // resolveActivity would find nothing to compare.
        ComponentName cam = new ComponentName("com.zalvovik.cam", "com.zalvovik.cam.Upload");
        IntentFilter sharing = new IntentFilter(Intent.ACTION_SEND);
        sharing.addCategory(Intent.CATEGORY_DEFAULT);
        sharing.addDataType("text/plain");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(cam);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(cam, sharing);
        loginAsDemo();
        RequestDetails details = openTicket("1042");

        details.findViewById(R.id.iconCamera).performClick();
        Intent upload = shadowOf(details).getNextStartedActivity();
        assertEquals(cam, upload.resolveActivity(app().getPackageManager()));
        assertEquals("DEMO-7F3A", upload.getStringExtra("member_key"));
        assertEquals("JSMITH", upload.getStringExtra("user_code"));
        // Both URL extras equal the test server's root URL, which is the value the server gives
        // for every member URL key at registration.
        assertEquals(server.url(), upload.getStringExtra("member_url_photo"));
        assertEquals(server.url(), upload.getStringExtra("member_url_web_services"));
        assertEquals("1042", upload.getStringExtra("ticket_number"));
        assertEquals("SO", upload.getStringExtra("module"));
    }

    @Test
    public void webPageCarriesTheMembersValuesAndBackReturnsTheJob() {
        loginAsDemo();
        Intent intent = new Intent(app(), PopupWebView.class).putExtra("requested_url", "http://127.0.0.1:9/page.aspx?id=7")
                .putExtra("dashboard_mode", "UPLOAD").putExtra("jobcode", "J-77").putExtra("module", "SR");
        PopupWebView popup = Robolectric.buildActivity(PopupWebView.class, intent).setup().get();
        WebView webView = popup.findViewById(R.id.webView);
        ShadowWebView page = shadowOf(webView);
        // The page already has a query, so mi, ei, en and uID are appended with '&'; the space in
        // en is left unencoded.
        assertEquals("http://127.0.0.1:9/page.aspx?id=7&mi=12&ei=501&en=Jane Smith&uID=JSMITH", page.getLastLoadedUrl());

        // A same-host link with no query gets '?' and an extra ec parameter that the first load
        // lacks. The outside host in the next step is loaded unchanged.
        page.getWebViewClient().shouldOverrideUrlLoading(webView, "http://127.0.0.1:9/next.aspx");
        assertEquals("http://127.0.0.1:9/next.aspx?mi=12&ei=501&en=Jane Smith&ec=JSMITH&uID=JSMITH", page.getLastLoadedUrl());
        page.getWebViewClient().shouldOverrideUrlLoading(webView, "http://outside.example/help.html");
        assertEquals("http://outside.example/help.html", page.getLastLoadedUrl());

        // A one-slot array lets the lambda store the chosen Uris where the test can read them once
        // the result is delivered.
        Uri[][] chosen = new Uri[1][];
        page.getWebChromeClient().onShowFileChooser(webView, uris -> chosen[0] = uris, null);
        // The chooser is started for a result. Sending RESULT_OK with a data Uri back through
        // receiveResult hands that single Uri to the callback.
        Intent chooser = shadowOf(popup).getNextStartedActivityForResult().intent;
        shadowOf(popup).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        assertEquals(Uri.parse("content://media/1"), chosen[0][0]);

        // Error code -2 is WebViewClient.ERROR_HOST_LOOKUP, and it makes the page switch to the
        // bundled no-connection asset.
        page.getWebViewClient().onReceivedError(webView, -2, "host lookup", "http://127.0.0.1:9/next.aspx");
        assertEquals("file:///android_asset/NoInternetConnection.htm", page.getLastLoadedUrl());

        ((PopupWebView.DemoJavaScriptInterface) page.getJavascriptInterface("demo")).initPopupURL("cost.aspx?wo=7");
        // idle() lets anything the bridge call posted run before the started activity is read. The
        // relative path is resolved against the server URL plus hwmCMMS/.
        idle();
        Intent more = shadowOf(popup).getNextStartedActivity();
        assertEquals(server.url() + "hwmCMMS/cost.aspx?wo=7", more.getStringExtra("requested_job_cost_url"));

        popup.onBackPressed();
        // Back returns RESULT_OK carrying the job code and module that were passed in, unlike the
        // code 5 of RequestDetails.
        assertEquals(Activity.RESULT_OK, shadowOf(popup).getResultCode());
        assertEquals("J-77", shadowOf(popup).getResultIntent().getStringExtra("jobcode"));
        assertEquals("SR", shadowOf(popup).getResultIntent().getStringExtra("module"));

        // This popup uses srURL instead of requested_url. The current address goes right after the
        // trailing address=, followed by svcTypeCode and then the same member parameters.
        Intent serviceRequest = new Intent(app(), PopupWebView.class).putExtra("srURL", "http://127.0.0.1:9/sr.aspx?address=")
                .putExtra("currentAddress", "12 Main St").putExtra("service_type", "RD");
        WebView srPage = Robolectric.buildActivity(PopupWebView.class, serviceRequest).setup().get().findViewById(R.id.webView);
        assertEquals("http://127.0.0.1:9/sr.aspx?address=12 Main St&svcTypeCode=RD&mi=12&ei=501&en=Jane Smith&uID=JSMITH",
                shadowOf(srPage).getLastLoadedUrl());
    }
}
