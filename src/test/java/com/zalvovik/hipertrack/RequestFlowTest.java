/*
 * Drives RequestActivity and its two list fragments against the in-process server. Most tests open
 * it the way another app does, with a text/plain ACTION_SEND carrying the session, then call
 * idle() so the list tasks deliver. The fragment in R.id.container tells which screen is showing.
 * The tests cover listing service types and requests, the placeholder row for a member with no
 * types, UTF-8 request bodies, reopening without extras, opening the request form at the stored
 * address, and logging out.
 */
package com.zalvovik.hipertrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.zalvovik.hipertrack.login.LoginActivity;
import com.zalvovik.hipertrack.tasks.GetMemberData;
import com.zalvovik.hipertrack.tasks.GetRequestDetails;
import com.zalvovik.hipertrack.tasks.GetRequestTasks;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class RequestFlowTest extends AppTestBase {

    /**
     * Carries the session extras that Utils.startUploadApp sends, plus a service type and address.
     * A null serviceType leads to the service-type list.
     */
    private static RequestActivity openFromAnotherApp(String memberKey, String serviceType) {
        Intent share = shared(RequestActivity.class, "member_key", memberKey, "user_code", "JSMITH",
                "member_url_web_services", server.url(), "member_url_photo", server.url(), "servicetype", serviceType,
                "address", "12 Main St", "request_city", "Springfield", "request_latitude", "40.22",
                "request_longitude", "-74.76");
        RequestActivity activity = Robolectric.buildActivity(RequestActivity.class, share).setup().get();
        // Lets the fragment's list task deliver before the caller inspects the list.
        idle();
        return activity;
    }

    private static Fragment shown(RequestActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void anotherAppOpensServiceTypesOrThatTypesRequests() {
        RequestActivity types = openFromAnotherApp("DEMO-7F3A", null);
        assertTrue(shown(types) instanceof hwServiceTypeFragment);
        // Opening from another app stores the shared session in login_data and membership_data.
        assertEquals("DEMO-7F3A", types.getSharedPreferences("login_data", 0).getString("memberKey", null));
        assertEquals(server.url(), types.getSharedPreferences("membership_data", 0).getString("member_url_web_services", null));

        // With a type code the requests list shows at once; its ArrayAdapter items are the task
        // descriptions, in server order.
        ListAdapter requests = ((ListFragment) shown(openFromAnotherApp("DEMO-7F3A", "RD"))).getListAdapter();
        assertEquals(2, requests.getCount());
        assertEquals("Pothole in the road", requests.getItem(0));
        assertEquals("Street light out", requests.getItem(1));
    }

    @Test
    public void serviceTypesListedAndATapOpensThatType() {
        RequestActivity activity = openFromAnotherApp("DEMO-7F3A", null);
        ListView list = ((ListFragment) shown(activity)).getListView();
        ListAdapter adapter = list.getAdapter();
        assertEquals(2, adapter.getCount());
        // A null convertView makes the adapter inflate a fresh row, so its texts come only from
        // item 0.
        View roads = adapter.getView(0, null, list);
        assertEquals("Roads", text(roads, R.id.title));
        assertEquals("Potholes, signs and street lights", text(roads, R.id.txt1));

        // The tap goes to the row's flMain view. The resulting startActivityForResult through the
        // fragment is recorded on the host activity's shadow.
        adapter.getView(1, null, list).findViewById(R.id.flMain).performClick();
        Intent next = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RequestActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("SAN", next.getStringExtra("service_type_code"));

        // Replays the captured intent to check that the second screen lists only SAN's requests.
        RequestActivity sanitation = Robolectric.buildActivity(RequestActivity.class, next).setup().get();
        idle();
        assertEquals("Select a Request", sanitation.getSupportActionBar().getTitle());
        ListAdapter requests = ((ListFragment) shown(sanitation)).getListAdapter();
        assertEquals(1, requests.getCount());
        assertEquals("Missed trash pickup", requests.getItem(0));
    }

    @Test
    public void memberWithoutServiceTypesGetsThePlaceholderRow() {
        RequestActivity demo = openFromAnotherApp("DEMO-7F3A", null);
        ListView demoList = ((ListFragment) shown(demo)).getListView();
        // A real DEMO row is kept so it can be passed as a recycled convertView below.
        View usedRow = demoList.getAdapter().getView(0, null, demoList);

        ListView list = ((ListFragment) shown(openFromAnotherApp("HAMLET-2C9B", null))).getListView();
        assertEquals(1, list.getAdapter().getCount());
        // Reusing that row checks that the placeholder empties the recycled title and shows the
        // status text.
        View row = list.getAdapter().getView(0, usedRow, list);
        assertEquals("No services available at this time.", text(row, R.id.txtstatuscode));
        assertEquals(View.VISIBLE, row.findViewById(R.id.txtstatuscode).getVisibility());
        assertEquals("", text(row, R.id.title));
        row.findViewById(R.id.flMain).performClick();
        assertNull(shadowOf(demo).getNextStartedActivityForResult());
    }

    @Test
    public void textOutsideLatin1ReachesTheServerIntact() throws Exception {
        loginAsDemo();
        // Codes and filters outside Latin-1 must arrive intact; each task below posts one of them.
        String userCode = "ŁUKASZ";
        app().getSharedPreferences("login_data", 0).edit().putString("userCode", userCode).commit();
        // Null callbacks are passed because only the bodies the server received are checked.
        new GetRequestTasks(app(), "RD", null, "Łąkowa", null).execute();
        new GetRequestDetails(app(), "1042", null).execute();
        new GetMemberData(app(), "status", "Żółty", null).execute();
        idle();

        // server.received holds the JSON body received for each endpoint name, e.g.
        // GetTaskByServiceTypeCRM for GetRequestTasks.
        assertEquals("Łąkowa", server.received.get("GetTaskByServiceTypeCRM").getString("filter_value"));
        assertEquals(userCode, server.received.get("GetLocateDetail").getString("user_code"));
        assertEquals("Żółty", server.received.get("MemberDataA").getString("member_request_filter"));
    }

    @Test
    public void reopenedWithoutExtrasShowsTheStoredTypesRequests() {
        // Stores SAN as the current type; the screen it opens is not needed.
        openFromAnotherApp("DEMO-7F3A", "SAN");

        // There are no extras, so the type shown must come from what the earlier open stored.
        RequestActivity activity = Robolectric.buildActivity(RequestActivity.class).setup().get();
        idle();
        ListAdapter requests = ((ListFragment) shown(activity)).getListAdapter();
        assertEquals(1, requests.getCount());
        assertEquals("Missed trash pickup", requests.getItem(0));
    }

    @Test
    public void aTappedRequestOpensTheFormAtTheStoredAddress() {
        RequestActivity activity = openFromAnotherApp("DEMO-7F3A", "RD");
        ListView list = ((ListFragment) shown(activity)).getListView();
        // Position 1 indexes the fragment's rowItems: the second RD request, Street light out,
        // with task_id 32.
        list.performItemClick(null, 1, 1);

        Intent form = shadowOf(activity).getNextStartedActivity();
        assertEquals(SubmitRequestActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("32", form.getStringExtra("task_id"));
        assertEquals("STREETLIGHT", form.getStringExtra("task_code"));
        assertEquals("Street light out", form.getStringExtra("task_desc"));
        // The address, city and coordinates come back from login_data, where the share's address
        // extras were stored.
        assertEquals("12 Main St", form.getStringExtra("currentpremise"));
        assertEquals("Springfield", form.getStringExtra("currentcity"));
        assertEquals("40.22", form.getStringExtra("currentlat"));
        assertEquals("-74.76", form.getStringExtra("currentlng"));
    }

    @Test
    public void logoutAsksAndYesClearsTheSession() {
        loginAsDemo();
        RequestActivity activity = Robolectric.buildActivity(RequestActivity.class).setup().get();
        idle();

        // BUTTON_NEGATIVE is the No answer: the session stays and nothing is started.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.logout));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.getSharedPreferences("login_data", 0).getBoolean("loginValid", false));
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.logout));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to logout?", shadowOf(confirm).getMessage());
        // Yes empties both preference files, shows a toast and returns to LoginActivity.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(activity.getSharedPreferences("login_data", 0).getAll().isEmpty());
        SharedPreferences membership = activity.getSharedPreferences("membership_data", 0);
        assertTrue(membership.getAll().isEmpty());
        assertEquals("Logged out", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
