/*
 * Walks the app screen by screen from SplashActivity. Each intent the current screen starts is
 * built into a new activity, which is idled and printed as an indented tree of its visible
 * TextViews. When that activity holds the login form and a login was given, the login is typed in.
 * The loop ends once a screen starts nothing more.
 */
package com.zalvovik.hipertrack;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalvovik.hipertrack.login.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start command: launches the app from SplashActivity as Android would, follows the
 * activities it starts, and prints what each screen shows. With -Dlogin=MEMBER/USER/PASSWORD it
 * types that login into the form and presses Login. The app talks to the stand-in server, which
 * runs in-process.
 */
public class ShowApp extends AppTestBase {

    @Test
    public void start() throws ClassNotFoundException {
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // With no property the split gives [""], length 1, so nothing is typed;
        // "DEMO/JSMITH/citizen1" gives three parts.
        String[] login = System.getProperty("login", "").split("/");
        for (Intent next = shadowOf(screen).getNextStartedActivity(); next != null; next = shadowOf(screen).getNextStartedActivity()) {
            // An intent with no component, such as an implicit one, cannot be built into an
            // activity class and is skipped.
            if (next.getComponent() == null) {
                continue;
            }
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
            idle();
            print(screen);
            // typeLogin presses Login, so the screen that login starts becomes the loop's next
            // intent.
            if (login.length == 3 && screen.findViewById(R.id.txtMember) != null) {
                typeLogin(screen, login[0], login[1], login[2]);
            }
        }
    }

    private static void print(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName() + ": "
                + ((AppCompatActivity) screen).getSupportActionBar().getTitle());
        View content = screen.findViewById(android.R.id.content);
        // A fixed 480 by 800 pixel size, so the tree is measured and laid out before it is walked.
        content.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        content.layout(0, 0, 480, 800);
        print(content, "  ");
    }

    private static void print(View view, String indent) {
        // A hidden or gone view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText and Button extend TextView, so fields print along with their hints.
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(indent + view.getClass().getSimpleName() + " \"" + text.getText() + "\""
                    + (text.getHint() == null ? "" : " (" + text.getHint() + ")"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
