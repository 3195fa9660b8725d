/*
 * Shared Robolectric setup for the app's tests: one in-process CisServer per test class, built
 * from stubs/cis-data.json, plus helpers that create a session, drive the login form, build share
 * intents and call the server directly. startServer points the membership lookup property at the
 * server before any test runs. runTasksAtOnce makes each AsyncTask's background work run on the
 * calling thread. A test therefore starts a screen or task, then calls idle() so the queued
 * results and other main-looper work run.
 */
package com.zalvovik.hipertrack;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import cisservice.CisServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs the app in Robolectric against the CISService stand-in on 127.0.0.1. AsyncTasks run their
 * background work at once; idle() then delivers their results on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Static, so every test in a class shares its state, including the tokens, requests, photos
     * and received maps the tests read.
     */
    static CisServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new CisServer("stubs/cis-data.json", 0);
        // LoginTest later swaps this property for an unreachable address to make the membership
        // lookup fail, then restores this value.
        System.setProperty("hipertrack.membership_url", server.membershipUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void runTasksAtOnce() {
        // With Runnable::run, execute() performs doInBackground at once on the calling thread, and
        // only the post-execute step waits on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static void idle() {
        // Runs everything queued on the paused main looper, which is where AsyncTask results land.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The session that a login as JSMITH of DEMO leaves. */
    static void loginAsDemo() {
        // Writes the keys a successful login stores, so screens opened afterwards behave as logged
        // in; all three membership URLs point at the server.
        app().getSharedPreferences("login_data", 0).edit().putBoolean("loginValid", true)
                .putString("memberKey", "DEMO-7F3A").putString("userCode", "JSMITH").putString("memberID", "12")
                .putString("employeeID", "501").putString("userName", "Jane Smith").commit();
        app().getSharedPreferences("membership_data", 0).edit().putBoolean("membershipValid", true)
                .putString("member_url", server.url()).putString("member_url_web_services", server.url())
                .putString("member_url_photo", server.url()).commit();
    }

    /** Types a login into LoginActivity's form and presses its button. */
    static void typeLogin(Activity screen, String member, String user, String password) {
        ((EditText) screen.findViewById(R.id.txtMember)).setText(member);
        ((EditText) screen.findViewById(R.id.txtUsername)).setText(user);
        ((EditText) screen.findViewById(R.id.txtPassword)).setText(password);
        // The button is taken to be the last child of txtMember's parent, so a view added after it
        // in the layout would be clicked instead.
        ViewGroup form = (ViewGroup) screen.findViewById(R.id.txtMember).getParent();
        form.getChildAt(form.getChildCount() - 1).performClick();
        // Lets the login tasks deliver before the caller checks the outcome.
        idle();
    }

    static Intent shared(Class<?> target, String... extras) {
        Intent intent = new Intent(app(), target).setAction(Intent.ACTION_SEND).setType("text/plain");
        // Extras come as name, value pairs: shared(X, "a", "1", "b", "2") puts a=1 and b=2. An odd
        // count throws ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return intent;
    }

    static JSONObject post(String endpoint, JSONObject body) throws Exception {
        // Calls an endpoint without going through the app: post("GetLocateDetail", body) goes to
        // server.url() + "hwServices/CISService.svc/GetLocateDetail".
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + "hwServices/CISService.svc/" + endpoint).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // HttpURLConnection throws IOException on an error status here, so a failing endpoint
        // fails the test instead of returning a body.
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}
