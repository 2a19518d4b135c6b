/*
 * Sets up the app when its process starts. onCreate creates the analytics tracker and initializes
 * Utils, CacheManager, Storage, UserSettings and BitmapManager. It asks Storage for an IPTV
 * provider and activates the one returned, and it downloads customer info into the static
 * customerInfo field, which ActivationActivity also writes. ACRA crash reporting is initialized
 * and then switched off. If an auto-logout timeout in minutes is set, it compares the stored last
 * login time with the current time and either logs out at once or schedules the auto-logout
 * runnable.
 */
package tv.evtaro.android.mobile;

import android.app.ActivityManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import eu.friendstv.android.mobile.R;

import java.util.Date;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.annotation.ReportsCrashes;

import tv.evtaro.android.transport.CacheManager;
import tv.evtaro.android.transport.Storage;

/**
 * Crash reports carry only the listed fields plus the last 1000 logcat lines with time stamps.
 */
@ReportsCrashes(
        customReportContent = {
                ReportField.ANDROID_VERSION,
                ReportField.APP_VERSION_NAME,
                ReportField.PHONE_MODEL,
                ReportField.BRAND,
                ReportField.MEDIA_CODEC_LIST,
                ReportField.LOGCAT
        },
        logcatArguments = { "-t", "1000", "-v", "time" },
        mailTo = "bugreport@vendor.example"
)
public class Application extends android.app.Application {

    private static final String TAG = "Application";
    private Tracker tracker;
    // Stays null until a customer info listener fires; this class and ActivationActivity both
    // write it.
    public static Storage.CustomerInfo customerInfo;

    @Override
    public void onCreate() {
        // Created before the customer info request below, whose listener writes the user id into
        // this tracker.
        tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
        tracker.enableAdvertisingIdCollection(true);
        super.onCreate();
        printInfo();
        Utils.init(this);
        CacheManager.init(this);
        // Errors are ignored, so in that case no provider is activated by this request.
        Storage.getIptvProvider(Storage.IptvProvider.NO_PROVIDER, new Storage.IptvProviderListener() {
            @Override
            public void onProviderReceived(String identifier, Storage.IptvProvider provider) {
                Storage.setActivatedIptvProvider(provider);
            }

            @Override
            public void onError(String identifier, ErrorCode errorCode) {

            }
        });
        Storage.init(this);
        UserSettings.init(this);
        BitmapManager.init(this);
        Storage.downloadCustomerInfo(new Storage.CustomerInfoListener() {
            @Override
            public void onReceived(Storage.CustomerInfo ci) {
                Application.customerInfo = ci;
                tracker.set("&uid", customerInfo.login);
            }
        });
        ACRA.init(this);
        // Reporting is turned off right after init and stays off until setEnabled(true) is called.
        ACRA.getErrorReporter().setEnabled(false);
        // In seconds, the same unit ActivationActivity uses when it stores last_login_time.
        long currentTime = System.currentTimeMillis() / 1000L;
        int timeout = PreferenceManager.getDefaultSharedPreferences(this).getInt("auto_logout_timeout", 0);
        if (timeout > 0) {
            long lastLoginTimeSeconds = PreferenceManager.getDefaultSharedPreferences(this).getLong("last_login_time", 0L);
            if (lastLoginTimeSeconds == 0L)
                Log.d(TAG, "last login time 0");
            else
                Log.d(TAG, "last login time " + new Date(lastLoginTimeSeconds * 1000L));
            // A stored value of 0 means no login was recorded, so nothing is scheduled.
            if (lastLoginTimeSeconds > 0) {
                // With the last login at 1000 s and a timeout of 5 minutes, the deadline is 1300.
                // From 1300 on the user is logged out at once; before that the runnable is posted.
                if (currentTime >= lastLoginTimeSeconds + timeout * 60) {
                    Log.d(TAG, "auto logout");
                    Utils.handleAutoLogout();
                }
                else
                    Utils.handler.post(Utils.autoLogoutRunnable);
            }
        }
    }

    public Tracker getTracker() {
        return this.tracker;
    }

    private void printInfo() {
        Log.d(TAG, "displayMetrics " + getResources().getDisplayMetrics());
        Log.d(TAG, "maxMemory=" + Runtime.getRuntime().maxMemory());
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        Log.d(TAG, "getMemoryClass=" + am.getMemoryClass());
        Log.d(TAG, "getLargeMemoryClass=" + am.getLargeMemoryClass());
    }
}
