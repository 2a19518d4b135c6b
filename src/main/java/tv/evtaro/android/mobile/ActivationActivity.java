/*
 * Signs the user in: it sends a name and password to Storage.activateUser, receives a PKCS#12
 * bundle and stores its certificate and private key as DER files in app-private storage. It then
 * starts the main activity. handleActivate disables the inputs and shows a loading view while the
 * request runs, and both callbacks restore them. processActivationXml has BinaryTransport check
 * and load the saved files, starts a user settings download, and fetches customer info for the
 * analytics tracker. When an auto-logout timeout is set, a successful login records its time and
 * restarts the auto-logout runnable. The inner TextWatcher enables the activate button only while
 * both fields have text.
 */
package tv.evtaro.android.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;

import eu.friendstv.android.mobile.R;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.util.Date;

import tv.evtaro.android.transport.BinaryTransport;
import tv.evtaro.android.transport.CacheManager;
import tv.evtaro.android.transport.Storage;

public class ActivationActivity extends AppCompatActivity {

    EditText nameEditText;
    EditText passwordEditText;
    Button activateButton;
    TextInputLayout passwordTextInputLayout;
    ImageButton visibilityButton;
    View loading;
    private static final String TAG = "ActivationActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_activation);
        // Phones are held in portrait, following the sensor; tablets keep the default orientation.
        if (!Utils.isTablet())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        nameEditText = (EditText) findViewById(R.id.name_edit_text);
        passwordEditText = (EditText) findViewById(R.id.password_edit_text);
        activateButton = (Button) findViewById(R.id.activate_button);
        passwordTextInputLayout = (TextInputLayout) findViewById(R.id.password_text_input_layout);
        passwordTextInputLayout.setErrorEnabled(true);
        visibilityButton = (ImageButton) findViewById(R.id.visibility_button);
        // Starts with the "off" icon, which handleVisibilityButton also treats as the hidden state
        // before any tag has been set.
        Utils.setImageButtonEnabled(false, visibilityButton, R.drawable.ic_visibility_off_black_24dp);
        loading = findViewById(R.id.loading);
        // One watcher serves both fields because its check reads both fields, whichever one
        // changed.
        TextWatcher textWatcher = new TextWatcher();
        nameEditText.addTextChangedListener(textWatcher);
        passwordEditText.addTextChangedListener(textWatcher);
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // handleActivate does not use its view argument, so null is passed.
                    handleActivate(null);
                    handled = true;
                }
                return handled;
            }
        });
        passwordEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // a touch in the right padding area toggles password visibility
                if (event.getX() > v.getWidth() - v.getPaddingRight()) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        handleVisibilityButton();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    public void handleActivate(View view) {
        final String name = nameEditText.getText().toString();
        final String password = passwordEditText.getText().toString();
        // Inputs stay disabled until one of the two callbacks runs, which blocks edits and repeat
        // taps while the request is in flight.
        loading.setVisibility(View.VISIBLE);
        toggleViews(false);
        Log.d(TAG, "Storage.activateUser");
        Storage.activateUser(name, password, new Storage.ActivateUserListener() {
            @Override
            public void onSuccess(String p12Password, byte[] p12Data) {
                Log.d(TAG, "ActivateUserListener onSuccess");
                // Views are restored before the keystore is processed, so they come back even if
                // saving fails.
                loading.setVisibility(View.GONE);
                toggleViews(true);
                // Any failure while loading or saving the keystore shows a toast. It also skips
                // starting the main activity and recording the login time.
                try {
                    processActivationXml(p12Password, p12Data);
                } catch (Exception e) {
                    Log.d(TAG, e.getMessage(), e);
                    Toast.makeText(ActivationActivity.this, R.string.error_cannot_save_keystore, Toast.LENGTH_SHORT).show();
                    return;
                }
                Log.d(TAG, "before start TVActivity");
                Utils.startMainActivity();
                Log.d(TAG, "after start TVActivity");
                // Zero, the default, or a negative value means auto-logout is off. Application
                // multiplies this value by 60 and compares it with seconds, so it is in minutes.
                int timeout = PreferenceManager.getDefaultSharedPreferences(ActivationActivity.this).getInt("auto_logout_timeout", 0);
                if (timeout > 0) {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ActivationActivity.this);
                    // Stored in seconds, the unit Application uses when it reads last_login_time
                    // back at startup.
                    long currentTime = System.currentTimeMillis() / 1000L;
                    sp.edit().putLong("last_login_time", currentTime).apply();
                    // The runnable is removed before it is posted, so only one copy waits in the
                    // handler queue.
                    Utils.handler.removeCallbacks(Utils.autoLogoutRunnable);
                    Utils.handler.post(Utils.autoLogoutRunnable);
                    Log.d(TAG, "last login time " + new Date(currentTime * 1000));
                }
            }

            @Override
            public void onError(String errorMessage) {
                Log.d(TAG, "ActivateUserListener onError");
                loading.setVisibility(View.GONE);
                toggleViews(true);
                // The TextWatcher clears this error on the next edit of either field.
                passwordTextInputLayout.setError(errorMessage);
            }
        });
    }

    private void toggleViews(boolean enabled) {
        nameEditText.setEnabled(enabled);
        passwordEditText.setEnabled(enabled);
        activateButton.setEnabled(enabled);
    }

    public void processActivationXml(String p12Password, byte[] p12Data) throws Exception {
        Log.d(TAG, "processActivationXml");
        // Only the first alias is read, and the bundle password also unlocks that entry. If the
        // bundle has no aliases, nextElement throws, and handleActivate's catch turns that into
        // the save-error toast.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] credential = p12Password.toCharArray();
        keyStore.load(new ByteArrayInputStream(p12Data), credential);
        Log.d(TAG, "after keyStore load");
        KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry)keyStore.getEntry(keyStore.aliases().nextElement(), new KeyStore.PasswordProtection(credential));

        // MODE_PRIVATE replaces an existing file, so a new activation overwrites the certificate
        // and key from any earlier one.
        FileOutputStream certOS = openFileOutput("certificate.der", Context.MODE_PRIVATE);
        certOS.write(entry.getCertificate().getEncoded());
        FileOutputStream keyOS = openFileOutput("private_key.der", Context.MODE_PRIVATE);
        keyOS.write(entry.getPrivateKey().getEncoded());
        certOS.close();
        keyOS.close();
        Log.d(TAG, "BinaryTransport.checkCertificate");
        // Runs only after both streams are closed, so BinaryTransport reads complete files.
        BinaryTransport.checkCertificate(this);
        Log.d(TAG, "BinaryTransport.loadCertificate");
        BinaryTransport.loadCertificate(this);
        Log.d(TAG, "UserSettings.downloadUserSettings");
        UserSettings.downloadUserSettings(CacheManager.Type.WEB);
        Log.d(TAG, "Storage.downloadCustomerInfo");
        // The request is asynchronous and this method returns before it answers. The listener then
        // fills the shared Application.customerInfo and tags the tracker with the login as user
        // id.
        Storage.downloadCustomerInfo(new Storage.CustomerInfoListener() {
            @Override
            public void onReceived(Storage.CustomerInfo ci) {
                Application.customerInfo = ci;
                Tracker tracker = ((Application) getApplication()).getTracker();
                tracker.set("&uid", Application.customerInfo.login);
            }
        });
        Log.d(TAG, "processActivationXml end");
    }

    public void handleVisibilityButton() {
        // The tag holds the current icon id; a null tag, before the first toggle, counts as the
        // hidden state.
        Integer drawableRes = (Integer) visibilityButton.getTag();
        if (drawableRes == null)
            drawableRes = R.drawable.ic_visibility_off_black_24dp;
        // Each call swaps icon, tag and input type together. The first tap goes from off to
        // visible and shows the password; the next hides it again.
        if (drawableRes == R.drawable.ic_visibility_black_24dp) {
            visibilityButton.setTag(R.drawable.ic_visibility_off_black_24dp);
            Utils.setImageButtonEnabled(false, visibilityButton, R.drawable.ic_visibility_off_black_24dp);
            passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else if (drawableRes == R.drawable.ic_visibility_off_black_24dp) {
            visibilityButton.setTag(R.drawable.ic_visibility_black_24dp);
            Utils.setImageButtonEnabled(true, visibilityButton, R.drawable.ic_visibility_black_24dp);
            passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }
    }

    /**
     * This name hides android.text.TextWatcher inside the activity, so the interface is written
     * out in full; only onTextChanged does any work.
     */
    class TextWatcher implements android.text.TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            passwordTextInputLayout.setError(null);
            // Re-checked on every keystroke in either field, so clearing one field disables the
            // button at once.
            activateButton.setEnabled(nameEditText.getText().length() > 0 && passwordEditText.getText().length() > 0);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

}
