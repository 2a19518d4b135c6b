/*
 * Checks what a fresh install does at launch. The launcher activity is resolved from the package
 * manager and run, and it must start ActivationActivity and finish itself. The recorded intent
 * then builds the activation screen. That screen's name field, password field and activate button
 * must all be visible, with the button disabled straight after setup.
 */
package tv.evtaro.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import eu.friendstv.android.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /** A fresh install has no certificate: the launcher screen hands over to activation. */
    @Test
    public void launcherOnFreshInstallEndsOnActivation() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The class is loaded from the name in the launch intent, so the test follows whatever
        // activity the manifest marks as launcher.
        Class<?> launcher = Class.forName(launch.getComponent().getClassName());
        Activity main = Robolectric.buildActivity(launcher.asSubclass(Activity.class), launch).setup().get();

        // The start is only recorded by the shadow; nothing runs until the test builds the next
        // activity from this intent.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());

        Activity activation = Robolectric.buildActivity(ActivationActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, activation.findViewById(R.id.name_edit_text).getVisibility());
        assertEquals(View.VISIBLE, activation.findViewById(R.id.password_edit_text).getVisibility());
        View button = activation.findViewById(R.id.activate_button);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertFalse(button.isEnabled());
    }
}
