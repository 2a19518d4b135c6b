package tv.evtaro.android.mobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import eu.friendstv.android.mobile.R;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubMiddleware;
import tv.evtaro.android.transport.CacheManager;
import tv.evtaro.android.transport.Storage;

/**
 * Base of the tests that run the app against the stub middleware (stubs/), started once per JVM
 * and reset before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StubTest {

    @Before
    public void startStub() throws Exception {
        StubMiddleware.start();
        StubMiddleware.reset();
        // As in a new process: no favourites left from an earlier test's customer.
        Storage.userSettings.clear();
        UserSettings.updateFavorites();
        UserSettings.updateFavoritesRadio();
        // Application.onCreate loads the provider setting in the background.
        waitUntil("provider setting", () -> Storage.middlewareUrl != null && !Storage.middlewareUrl.toString().isEmpty());
    }

    /** Runs the main looper until the condition holds; the stub answers on real sockets. */
    public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** waitUntil with the main looper's clock moving on, for the players' and the views' delayed posts. */
    public static void waitTicking(String what, Callable<Boolean> condition) throws Exception {
        waitUntil(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.call();
        });
    }

    /** Three other devices of the customer start watching, which fills the stub's session limit. */
    public static void otherDevicesWatching(String code, Storage.ServiceType type) throws Exception {
        final int[] answered = new int[1];
        for (int i = 0; i < 3; i++)
            Storage.contentWatching(Storage.ContentWatchingAction.START, code, type, 0, "other" + i, new Storage.CompletionListener() {
                public void onSuccess() { answered[0]++; }
                public void onError(String error) { }
            });
        waitUntil("the other sessions", () -> answered[0] == 3);
    }

    /** Activates through ActivationActivity as a user does; returns the launcher intent it starts. */
    public static Intent activate(String login, String password) throws Exception {
        ActivationActivity activity = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.name_edit_text)).setText(login);
        ((EditText) activity.findViewById(R.id.password_edit_text)).setText(password);
        activity.findViewById(R.id.activate_button).performClick();
        final Intent[] started = new Intent[1];
        waitUntil("the launcher after activation",
                () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        // Activation does not wait for the settings it asks for; a user reaches a list later.
        final boolean[] settings = new boolean[1];
        UserSettings.downloadUserSettings(() -> settings[0] = true, CacheManager.Type.WEB);
        waitUntil("the settings", () -> settings[0]);
        return started[0];
    }
}
