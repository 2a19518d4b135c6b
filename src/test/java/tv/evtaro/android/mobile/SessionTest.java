/*
 * Covers the activation form's input rules, the home drawer header, logout with confirmation, the
 * automatic logout timer and the bug report from the drawer. Each test activates the account
 * through the base class before building its activities with Robolectric and drives them by
 * clicks, menu actions and synthetic touches. Whether the app is activated is read from the
 * certificate file in the app's files directory, which logout and automatic logout remove.
 */
package tv.evtaro.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.support.v4.widget.DrawerLayout;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import eu.friendstv.android.mobile.R;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.acra.ACRA;
import org.acra.sender.SenderService;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Activation form rules, drawer header, logout, auto-logout and the bug report. */
public class SessionTest extends StubTest {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The certificate file in the files directory is taken as the sign of an activated app.
     */
    static boolean activated() {
        return new File(app().getFilesDir(), "certificate.der").exists();
    }

    /**
     * Runs the menu item's action as if it were picked, without opening the drawer.
     */
    static void drawerItem(Activity activity, int id) {
        ((NavigationView) activity.findViewById(R.id.navigation)).getMenu().performIdentifierAction(id, 0);
    }

    /**
     * Sends a down and an up event at the given x and half the view's height, which the text field
     * treats as one tap at that point.
     */
    static void tap(View view, int x) {
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, view.getHeight() / 2, 0));
    }

    /** The button is enabled only while both fields are filled; a tap on the eye shows and hides the password. */
    @Test
    public void activationFormEnablesButtonAndTogglesPassword() throws Exception {
        ActivationActivity activity = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        EditText name = (EditText) activity.findViewById(R.id.name_edit_text);
        EditText password = (EditText) activity.findViewById(R.id.password_edit_text);
        View button = activity.findViewById(R.id.activate_button);
        TextInputLayout layout = (TextInputLayout) activity.findViewById(R.id.password_text_input_layout);
        name.setText("anna");
        // A name alone keeps the button disabled.
        assertFalse(button.isEnabled());
        password.setText("anna123");
        assertTrue(button.isEnabled());
        layout.setError("old error");
        // Emptying a field disables the button again and clears the error shown under the
        // password.
        name.setText("");
        assertFalse(button.isEnabled());
        assertNull(layout.getError());

        // Idling lets the layout run, so the field has a width from which the eye's position is
        // computed.
        shadowOf(Looper.getMainLooper()).idle();
        View eye = activity.findViewById(R.id.visibility_button);
        // A point inside the right padding, where the eye is drawn; for example width 300 and
        // right padding 40 give x = 280.
        int inEye = password.getWidth() - password.getPaddingRight() / 2;
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        tap(password, inEye);
        // A shown password uses the visible-password variation and drops the masking
        // transformation.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
        assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertTrue(eye.isEnabled());
        // A tap at x = 10 falls on the text, not the eye, so the password stays shown.
        tap(password, 10);
        assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        tap(password, inEye);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        // The eye's enabled state follows whether the password is shown.
        assertFalse(eye.isEnabled());
    }

    /** After activation the home screen's drawer shows the customer's name and "login #account". */
    @Test
    public void homeDrawerHeaderShowsCustomer() throws Exception {
        // Clearing the customer info first makes the wait below see data loaded for this test.
        Application.customerInfo = null;
        MainActivity main = Robolectric.buildActivity(MainActivity.class, activate("anna", "anna123")).setup().get();
        waitUntil("customer info", () -> Application.customerInfo != null);
        NavigationView navigation = (NavigationView) main.findViewById(R.id.navigation);
        ((DrawerLayout) main.findViewById(R.id.drawerLayout)).openDrawer(navigation, false);
        View header = navigation.getHeaderView(0);
        assertEquals("Anna Example", ((TextView) header.findViewById(R.id.title)).getText().toString());
        assertEquals("anna #1001", ((TextView) header.findViewById(R.id.subtitle)).getText().toString());
    }

    /** Logout asks first; cancel keeps the session, OK deactivates, and a later launch asks to activate. */
    @Test
    public void logoutAfterConfirmReturnsToActivation() throws Exception {
        // The launcher intent is kept to start the home screen again after logout.
        Intent launcher = activate("anna", "anna123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        drawerItem(main, R.id.item_logout);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.launcher_settings_logout_confirmation), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling runs the dialog's dismiss work before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activated());
        assertFalse(main.isFinishing());

        drawerItem(main, R.id.item_logout);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming starts the activation screen, finishes home and removes the certificate.
        assertEquals(ActivationActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertFalse(activated());

        MainActivity later = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // A later launch with the same intent goes straight to activation and finishes.
        assertEquals(ActivationActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
        assertTrue(later.isFinishing());
    }

    /** The provider's auto_logout_timeout (60 minutes) after the login time deactivates the app. */
    @Test
    public void autoLogoutFiresAfterProviderTimeout() throws Exception {
        activate("anna", "anna123");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        assertEquals(60, prefs.getInt("auto_logout_timeout", 0));
        long now = System.currentTimeMillis() / 1000;
        // A login 58 minutes ago plus 61 idled seconds stays under the 60-minute timeout, so
        // nothing starts.
        prefs.edit().putLong("last_login_time", now - 58 * 60).apply();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(activated());

        // A login 61 minutes ago is past the timeout, so the next check deactivates the app and
        // opens activation.
        prefs.edit().putLong("last_login_time", now - 61 * 60).apply();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivationActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(activated());
        // The stored login time is removed together with the certificate.
        assertFalse(prefs.contains("last_login_time"));
    }

    /** The drawer's bug report builds an ACRA report and schedules its sender (the mail report). */
    @Test
    public void bugReportStartsMailReport() throws Exception {
        // ACRA keeps its reporter in statics, which still hold the Application of an earlier test in
        // this JVM: bind it to this test's Application as Application.onCreate does.
        Field application = ACRA.class.getDeclaredField("mApplication");
        application.setAccessible(true);
        application.set(null, null);
        ACRA.init(RuntimeEnvironment.getApplication());
        // Reporting is turned off once ACRA is initialised; the report the drawer item asks for is
        // still built and scheduled.
        ACRA.getErrorReporter().setEnabled(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, activate("anna", "anna123")).setup().get();
        JobScheduler scheduler = (JobScheduler) main.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertTrue(scheduler.getAllPendingJobs().isEmpty());
        drawerItem(main, R.id.item_send_bug_report);
        // The report is built off the main thread, so the test waits for its job.
        waitUntil("the report's sender job", () -> !scheduler.getAllPendingJobs().isEmpty());
        List<JobInfo> jobs = scheduler.getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(SenderService.class.getName(), jobs.get(0).getService().getClassName());
        // The report holds the fields of @ReportsCrashes on Application, not ACRA's default set.
        File[] reports = main.getDir("ACRA-unapproved", 0).listFiles();
        assertEquals(1, reports.length);
        String report = new String(Files.readAllBytes(reports[0].toPath()), "UTF-8");
        assertTrue(report.contains("\"MEDIA_CODEC_LIST\""));
        assertFalse(report.contains("\"DISPLAY\""));
    }
}
