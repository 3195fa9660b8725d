/*
 * Checks the first launch: SplashActivity starts LoginActivity, and the login form's three fields
 * are shown.
 */
package com.zalvovik.hipertrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.zalvovik.hipertrack.login.LoginActivity;
import com.zalvovik.hipertrack.login.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends AppTestBase {

    @Test
    public void splashOpensTheLoginForm() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        // Read right after setup(), with no idle() in between.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        // The captured intent is replayed, so LoginActivity is built as Android would start it.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        for (int id : new int[] {R.id.txtMember, R.id.txtUsername, R.id.txtPassword}) {
            // isShown is true only when the view and each of its ancestors are visible and
            // attached.
            assertTrue(login.findViewById(id).isShown());
        }
        assertEquals(View.VISIBLE, login.findViewById(R.id.txtMember).getVisibility());
    }
}
