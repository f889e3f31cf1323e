package standin;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.renbevia.stampit.Home;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: starts the app from its launcher, Home, on Robolectric (the device's
 * stand-in here) with the stand-ins wired in, and prints the screens it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        StandIns.setUp(RuntimeEnvironment.getApplication());
        Activity home = Robolectric.setupActivity(Home.class);
        System.out.println("Started " + home.getLocalClassName() + " with the buttons \""
                + ((TextView) home.findViewById(com.renbevia.stampit.R.id.btn_stamp)).getText() + "\" and \""
                + ((TextView) home.findViewById(com.renbevia.stampit.R.id.btn_verify)).getText() + "\"");
        Intent next = shadowOf(home).getNextStartedActivity();
        System.out.println(next == null ? "A profile is registered: Home stays on screen"
                : "No profile is registered yet: Home opened " + next.getComponent().getShortClassName());
    }
}
