/*
 * Runs the app end to end under Robolectric. It builds the launcher activity, then follows each
 * activity that screen starts by building the started intent's class. It fills in the login form,
 * clicks sign in and waits for the main screen's home content. Each screen's visible text is
 * printed by walking its view tree, and the side menu's subtree is walked once more at the end.
 */
package com.ralrano;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.gikoomlp.phone.fornet.R;
import com.ralrano.model.flow.MPSFlowPager;
import com.ralrano.testing.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program as the host would: the stand-in server, then the launcher MPSFlowPager under Robolectric, and
 * signs in with the stand-in's account, printing what each screen shows. Run it with the README's start command.
 */
public class StartApp extends AppTest {

    @Test
    public void start() {
        MPSFlowPager flow = Robolectric.buildActivity(MPSFlowPager.class).setup().get();
        settle();
        Activity login = launch(shadowOf(flow).getNextStartedActivity());
        print(login);
        ((EditText) login.findViewById(R.id.login_username_edt)).setText("learner");
        ((EditText) login.findViewById(R.id.login_password_edt)).setText("learner123");
        System.out.println("> sign in as learner / learner123");
        login.findViewById(R.id.login_btn).performClick();
        // Sign-in finishes asynchronously, so the started activity is only peeked until one
        // exists; the next line then consumes it.
        waitUntil("main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        Activity main = launch(shadowOf(login).getNextStartedActivity());
        waitUntil("home page", () -> ((TextView) main.findViewById(R.id.home_urgent_title)).getText().length() > 0);
        print(main);
        System.out.println("  menu: " + ((TextView) main.findViewById(ralrano.core.R.id.username)).getText()
                + ", " + ((TextView) main.findViewById(R.id.companyName)).getText());
        walk(main.findViewById(R.id.slider_menu_parent_view));
    }

    private Activity launch(Intent intent) {
        // setup drives the activity through create, start and resume, so its views exist before
        // settle lets pending work run.
        Activity activity = Robolectric.buildActivity(classOf(intent), intent).setup().get();
        settle();
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        walk(activity.getWindow().getDecorView());
    }

    private static void walk(View v) {
        // An invisible or gone view is skipped along with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // Text wins; an empty field falls back to its hint in parentheses; with neither,
            // nothing prints. An EditText is also bracketed: typed learner prints [learner], and
            // an empty one hinted Password prints [(Password)].
            String text = t.getText().length() > 0 ? t.getText().toString() : t.getHint() == null ? "" : "(" + t.getHint() + ")";
            if (!text.isEmpty()) {
                System.out.println("  " + (v instanceof EditText ? "[" + text + "]" : text));
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                walk(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
