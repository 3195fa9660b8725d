/*
 * Tests LoginActivity against the in-process server. A good login stores the session and
 * membership settings, registers the device token and opens RequestActivity, while bad input shows
 * one error dialog and starts nothing. Other cases cover a failing membership lookup, a saved
 * session, and another app logging in through ACTION_SEND extras. The permissions the app asks for
 * are granted before each test, so no prompt interrupts the flow.
 */
package com.zalvovik.hipertrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;
import com.zalvovik.hipertrack.login.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

    @Before
    public void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static LoginActivity typeAndLogin(String member, String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        typeLogin(login, member, user, password);
        return login;
    }

    private static void assertOpensRequests(LoginActivity login) {
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(RequestActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        // The server records each registered token under "memberKey/userCode". This checks that
        // the login sent this device's current token for DEMO-7F3A and JSMITH.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), server.tokens.get("DEMO-7F3A/JSMITH"));
    }

    @Test
    public void goodCredentialsLogInAndOpenRequests() {
        // Cleared first because the static server keeps tokens from earlier tests in this class,
        // and a stale entry could let the check pass without a new registration.
        server.tokens.clear();
        // Lowercase codes are typed in, and the stored codes checked below are uppercase.
        LoginActivity login = typeAndLogin("demo", "jsmith", "citizen1");

        assertOpensRequests(login);
        assertEquals("Welcome to Excellence Jane Smith", ShadowToast.getTextOfLatestToast());
        SharedPreferences loginData = login.getSharedPreferences("login_data", 0);
        assertTrue(loginData.getBoolean("loginValid", false));
        assertEquals("DEMO-7F3A", loginData.getString("memberKey", null));
        assertEquals("JSMITH", loginData.getString("userCode", null));
        assertFalse(loginData.contains("password"));
        SharedPreferences membership = login.getSharedPreferences("membership_data", 0);
        assertEquals(server.url(), membership.getString("member_url_web_services", null));
        assertEquals("REQUESTS", membership.getString("DEF_MOBILEDASHBOARD", null));
        assertEquals("NORTH", membership.getString("DEF_SERVICE_AREA", null));
    }

    @Test
    public void emptyFieldWrongPasswordAndUnknownMemberAreRefused() {
        // Each row holds member, user and password: an empty user code, a wrong password and a
        // member code the server does not know must all give the same message.
        String[][] attempts = {{"DEMO", "", "citizen1"}, {"DEMO", "JSMITH", "wrong"}, {"NOWHERE", "JSMITH", "citizen1"}};
        for (String[] attempt : attempts) {
            LoginActivity login = typeAndLogin(attempt[0], attempt[1], attempt[2]);

            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Invalid User ID or Password", shadowOf(dialog).getMessage());
            // Dismissed so that the next attempt's dialog becomes the latest one.
            dialog.dismiss();
            assertFalse(login.getSharedPreferences("login_data", 0).getBoolean("loginValid", false));
            assertNull(shadowOf(login).getNextStartedActivity());
        }

        // A share carrying only text and no credentials must not log in; an alert is expected once
        // idle() has run.
        LoginActivity withoutCredentials = Robolectric.buildActivity(LoginActivity.class,
                shared(LoginActivity.class, Intent.EXTRA_TEXT, "Pothole on Main St")).setup().get();
        idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(shadowOf(withoutCredentials).getNextStartedActivity());
    }

    @Test
    public void failedMembershipLookupDoesNotLogInOnTheLastMembersServer() {
        LoginActivity login = typeAndLogin("DEMO", "JSMITH", "wrong");
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Points the membership lookup at an unreachable local address after a failed DEMO attempt
        // has already run. The HAMLET login must then fail instead of going on with the DEMO
        // member's server.
        System.setProperty("hipertrack.membership_url", "http://127.0.0.1:9/");
        try {
            typeLogin(login, "HAMLET", "CLERK", "hamlet1");
        } finally {
            System.setProperty("hipertrack.membership_url", server.membershipUrl());
        }

        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(login.getSharedPreferences("login_data", 0).getBoolean("loginValid", false));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void savedLoginGoesStraightOn() {
        server.tokens.clear();
        // With a valid saved session, opening LoginActivity goes on to requests without typing and
        // registers the token again.
        loginAsDemo();

        assertOpensRequests(Robolectric.buildActivity(LoginActivity.class).setup().get());
    }

    @Test
    public void anotherAppLogsInWithItsExtras() {
        server.tokens.clear();
        // Credentials and a preselected service type, job code and module arrive as extras in
        // name, value pairs.
        Intent share = shared(LoginActivity.class, "member_code", "demo", "user_code", "jsmith", "password", "citizen1",
                "servicetype", "RD", "jobcode", "J-77", "module", "SR");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, share).setup().get();
        idle();

        assertOpensRequests(login);
        assertEquals("JSMITH", login.getSharedPreferences("login_data", 0).getString("userCode", null));
        // The service type and job code from the share are kept in user_data.
        SharedPreferences userData = login.getSharedPreferences("user_data", 0);
        assertEquals("RD", userData.getString("service_type_code", null));
        assertEquals("J-77", userData.getString("job_code", null));
    }
}
