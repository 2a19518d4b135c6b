package tv.evtaro.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;

import eu.friendstv.android.mobile.R;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ActivationTest extends StubTest {

    @Test
    public void activationStoresCertificateAndStartsLauncher() throws Exception {
        android.content.Intent launcher = activate("anna", "anna123");
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        assertTrue(new File(app.getFilesDir(), "certificate.der").length() > 0);
        assertTrue(new File(app.getFilesDir(), "private_key.der").length() > 0);
    }

    @Test
    public void wrongPasswordShowsErrorAndStays() throws Exception {
        final ActivationActivity activity = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.name_edit_text)).setText("anna");
        ((EditText) activity.findViewById(R.id.password_edit_text)).setText("wrong");
        activity.findViewById(R.id.activate_button).performClick();
        final TextInputLayout layout = (TextInputLayout) activity.findViewById(R.id.password_text_input_layout);
        waitUntil("the error", () -> layout.getError() != null);
        assertEquals(activity.getString(R.string.username_or_password_incorrect), layout.getError().toString());
        assertFalse(new File(activity.getFilesDir(), "certificate.der").exists());
    }
}
