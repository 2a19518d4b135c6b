/*
 * Static helpers for a TV and radio app. init stores the Context and Handler that most methods
 * read, so it has to run before they are called. autoLogoutRunnable polls once a minute on that
 * Handler and compares the stored login time with a timeout preference, then hands off to
 * handleAutoLogout. Channel lists are ordered by the user's favorites, and media groups are
 * filtered, walked and flattened from the caches in Storage. Player launchers check the
 * mobile-data preference against the active network before starting a player activity. Dialog
 * builders and screen measurement helpers make up the rest.
 */
package tv.evtaro.android.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import eu.friendstv.android.mobile.R;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import tv.evtaro.android.transport.Storage;

public class Utils {
    private static final String TAG = "Utils";

    public static final String PREFS_LAST_LOGIN_TIME = "last_login_time";

    /**
     * Set only by init. It is used for preferences, resources, system services and for starting
     * activities that are not tied to a calling Activity.
     */
    private static Context context;
    /**
     * Created in init, so it runs posted work on the Looper of the thread that called init.
     * autoLogoutRunnable reschedules itself here.
     */
    public static Handler handler;

    /**
     * Rereads both preferences on every run, so a changed timeout applies from the next check on.
     * For example, with a timeout of 30 and a last login at second 1000, logout happens on the
     * first run at or after second 2800 (1000 + 30 * 60); earlier runs repost themselves.
     */
    public static Runnable autoLogoutRunnable = new Runnable()
    {
        public void run()
        {
            // The timeout is in minutes and defaults to 0. With 0, the first run after a login is
            // recorded logs out at once.
            int timeout = PreferenceManager.getDefaultSharedPreferences(context).getInt("auto_logout_timeout", 0);
            long lastTimestamp = PreferenceManager.getDefaultSharedPreferences(context).getLong(PREFS_LAST_LOGIN_TIME, 0);
            // Current time in seconds, the same unit the stored login time is compared in below.
            long currentTimestamp = System.currentTimeMillis() / 1000;

            // A 0 means no login time is stored: either it was never written or handleAutoLogout
            // removed it. The polling then stops instead of rescheduling.
            if (lastTimestamp == 0) {
                Log.d(TAG, "last login time 0");
                handler.removeCallbacks(this);
            } else {
                if (currentTimestamp >= (lastTimestamp + timeout * 60)) {
                    Log.d(TAG, "auto logout");
                    handleAutoLogout();
                    handler.removeCallbacks(this);
                } else {
                    // Removing before posting leaves one pending copy even if the runnable was
                    // also posted from elsewhere. Otherwise the checks would multiply.
                    handler.removeCallbacks(this);
                    handler.postDelayed(this, 60000);
                }
            }
        }
    };

    /**
     * Deactivates storage, then clears the login time so any later run of autoLogoutRunnable stops
     * at its zero check. Finally it opens ActivationActivity. FLAG_ACTIVITY_NEW_TASK is needed
     * because the stored context may not be an Activity.
     */
    public static void handleAutoLogout()
    {
        Storage.deactivate();
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(PREFS_LAST_LOGIN_TIME).apply();

        Intent intent = new Intent(context, ActivationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void init(Context ctx)
    {
        context = ctx;
        handler = new Handler();
    }

    //method which returns current program index from channel program list
    public static int getCurrentProgramIndex(List<Storage.TvProgram> programList) {
        // Returns the index of the first program whose end (start in seconds plus duration) is
        // still in the future. It returns -1 for an empty list or when every program has ended.
        // For example, a program starting at 10:00 with duration 3600 ends at 11:00, so at 10:30
        // it is chosen. With programs in start order, this is the one airing now.
        long currentSec = System.currentTimeMillis() / 1000;
        int result = -1;
        for (int i = 0; i < programList.size(); i++) {
            Storage.TvProgram currentProgram = programList.get(i);
            // duration is added as seconds, matching since converted from milliseconds.
            long programEndSec = currentProgram.since.getTime() / 1000 + currentProgram.duration;
            if (programEndSec > currentSec) {
                result = i;
                break;
            }
        }
        return result;
    }

    public static void startMainActivity()
    {
        // The launch intent is the package's launcher entry, the same one the home screen starts.
        Intent mainActivityStartIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Log.d(TAG, "before startMainActivity intent=" + mainActivityStartIntent);
        context.startActivity(mainActivityStartIntent);
        Log.d(TAG, "after startMainActivity");
    }

    public static void setImageButtonEnabled(boolean isEnabled, ImageButton item, int iconResId)
    {
        item.setEnabled(isEnabled);
        Drawable originalIcon = context.getResources().getDrawable(iconResId);
        // Disabled buttons show a gray version of the icon; enabled buttons show it unchanged.
        Drawable icon = (isEnabled ? originalIcon : convertDrawableToGrayScale(originalIcon));
        item.setImageDrawable(icon);
    }

    public static Drawable convertDrawableToGrayScale(Drawable drawable)
    {
        if (drawable == null)
            return null;
        // mutate gives this drawable its own state, so the filter does not tint other drawables
        // loaded from the same resource. SRC_IN paints every non-transparent pixel flat gray and
        // keeps the alpha, so the result is a gray silhouette.
        Drawable res = drawable.mutate();
        res.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
        return res;
    }

    public static int getNavigationBarHeight() {
        Point navigationBarSize = getNavigationBarSize();
        Log.d(TAG, "getNavigationBarSize(this)=" + navigationBarSize);
        // On a tablet it returns y, which is the bar height when the bar is at the bottom.
        // Otherwise it returns x, which is the bar width when the bar is on the side.
        return isTablet() ? navigationBarSize.y : navigationBarSize.x;
    }

    public static boolean isTablet() {
        // Read from a boolean resource, so the value comes from whichever resource set matches the
        // device configuration.
        boolean isTablet = context.getResources().getBoolean(R.bool.isTablet);
        Log.d(TAG, "isTablet=" + isTablet);
        return isTablet;
    }

    public static Point getNavigationBarSize() {
        // The usable size excludes system decorations and the real size includes them. Any
        // difference between the two is where the navigation bar sits.
        Point appUsableSize = getAppUsableScreenSize();
        Point realScreenSize = getRealScreenSize();

        // navigation bar on the side
        if (appUsableSize.x < realScreenSize.x) {
            return new Point(realScreenSize.x - appUsableSize.x, appUsableSize.y);
        }

        // navigation bar at the bottom
        if (appUsableSize.y < realScreenSize.y) {
            return new Point(appUsableSize.x, realScreenSize.y - appUsableSize.y);
        }

        // navigation bar is not present
        return new Point();
    }

    public static Point getAppUsableScreenSize() {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    public static Point getRealScreenSize() {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();

        // getRealSize exists from API 17. APIs 14 to 16 reach the raw size through reflection, and
        // any reflection failure is ignored. Below 14, or after a failure, the size stays (0, 0).
        // Then neither usable dimension is smaller, so getNavigationBarSize reports no bar.
        if (Build.VERSION.SDK_INT >= 17) {
            display.getRealSize(size);
        } else if (Build.VERSION.SDK_INT >= 14) {
            try {
                size.x = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                size.y = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
            } catch (IllegalAccessException e) {} catch (InvocationTargetException e) {} catch (NoSuchMethodException e) {}
        }

        return size;
    }

    /**
     * The context parameter hides the static field, so the dialog is built on the caller's
     * context. Each button forwards to the listener. Closing the dialog with back or an outside
     * touch calls neither callback, because only the buttons are wired.
     */
    public static AlertDialog showConfirmationDialog(Context context, String text, final DialogListener dialogListener)
    {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(text)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialogListener.onOK();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialogListener.onCancel();
                    }
                })
                .create();
        dialog.show();

        return dialog;
    }

    public static float convertPxToDp(float px)
    {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // For example, at density 2.0, 100 px becomes 50 dp.
        float dp = px / metrics.density;
        return dp;
    }

    public static float convertDpToPx(float dp)
    {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // For example, at density 3.0, 24 dp becomes 72 px.
        float px = dp * metrics.density;
        return px;
    }

    /**
     * Splits channels into favorites and the rest, with each group keeping input order. Favorites
     * are then sorted by their position in the user's favorites list. For example, favorites [B,
     * A] and channels [A, C, B] give [B, A, C], or [B, A] when favoritesOnly is set.
     */
    public static List<Storage.TvChannel> sortTVChannels(List<Storage.TvChannel> channels, Map<String, List<Storage.TvProgram>> mapCodeToProgramList, boolean favoritesOnly) {
        final List<String> allFavorites = UserSettings.getFavorites();
        List<Storage.TvChannel> sortedList = new ArrayList<Storage.TvChannel>();
        List<Storage.TvChannel> favoriteChannels = new ArrayList<Storage.TvChannel>();
        List<Storage.TvChannel> nonFavoriteChannels = new ArrayList<Storage.TvChannel>();

        for (Storage.TvChannel currentChannel : channels) {
            if (UserSettings.isFavoriteChannel(currentChannel)) {
                favoriteChannels.add(currentChannel);
            } else {
                nonFavoriteChannels.add(currentChannel);
            }
        }
        Collections.sort(favoriteChannels, new Comparator<Storage.TvChannel>() {
            public int compare(Storage.TvChannel left, Storage.TvChannel right) {
                // indexOf gives -1 for a code missing from the favorites list, which sorts it
                // ahead of every listed one. Collections.sort is stable, so ties keep input order.
                return compareIntegers(allFavorites.indexOf(left.media_content_code), allFavorites.indexOf(right.media_content_code));
            }
            private int compareIntegers(int first, int second) {
                return first < second ? -1
                        : first == second ? 0 : 1;
            }
        });

        // The favorites list itself becomes the result, and non-favorites are appended to it.
        sortedList = favoriteChannels;

        if (!favoritesOnly) {
            sortedList.addAll(nonFavoriteChannels);
        }

        return sortedList;
    }

    public static List<Storage.RadioChannel> sortRadioChannels(List<Storage.RadioChannel> radioChannels, boolean favoritesOnly)
    {
        // Same algorithm as sortTVChannels, using the radio favorites list and the radio favorite
        // check.
        final List<String> allFavorites = UserSettings.getFavoritesRadio();
        List<Storage.RadioChannel> sortedList = new ArrayList<Storage.RadioChannel>();
        List<Storage.RadioChannel> favoriteChannels = new ArrayList<Storage.RadioChannel>();
        List<Storage.RadioChannel> nonFavoriteChannels = new ArrayList<Storage.RadioChannel>();

        for(Storage.RadioChannel currentChannel : radioChannels) {
            if (UserSettings.isFavoriteChannelRadio(currentChannel)) {
                favoriteChannels.add(currentChannel);
            } else {
                nonFavoriteChannels.add(currentChannel);
            }
        }
        Collections.sort(favoriteChannels, new Comparator<Storage.RadioChannel>() {
            public int compare(Storage.RadioChannel left, Storage.RadioChannel right) {
                return compareIntegers(allFavorites.indexOf(left.media_content_code), allFavorites.indexOf(right.media_content_code));
            }
            private int compareIntegers(int first, int second) {
                return first < second ? -1
                        : first == second ? 0 : 1;
            }
        });

        sortedList = favoriteChannels;

        if (!favoritesOnly) {
            sortedList.addAll(nonFavoriteChannels);
        }

        return sortedList;
    }

    public static AlertDialog showFirstTimeDialog(final String dialogId, final @StringRes int htmlTextId,
                                                  final Activity activity, @DrawableRes int imageId)
    {
        // The preference keyed by dialogId defaults to true, so the dialog shows until the user
        // presses the got-it button. It returns null when the dialog was already acknowledged.
        // Closing it any other way leaves the flag set, so the next call shows it again.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        if (prefs.getBoolean(dialogId, true))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            LayoutInflater inflater = activity.getLayoutInflater();
            View contentView = inflater.inflate(R.layout.first_time_dialog, null);

            // An image id of 0 means no image, and the layout's image view is left as inflated.
            if (imageId != 0)
                ((ImageView) contentView.findViewById(R.id.image_view)).setImageResource(imageId);

            ((TextView) contentView.findViewById(R.id.text_view)).setText(Html.fromHtml(activity.getString(htmlTextId),
                    new Html.ImageGetter() {
                        @Override
                        public Drawable getDrawable(String source) {
                            // The img src in the HTML must be the name of a drawable resource in
                            // this package. It is looked up by name, not loaded from a path.
                            int id = activity.getResources().getIdentifier(source, "drawable", activity.getPackageName());
                            Drawable res = activity.getResources().getDrawable(id);
                            // Drawables start with empty bounds, so without this the inline image
                            // would be drawn at zero size.
                            res.setBounds(0, 0, res.getIntrinsicWidth(), res.getIntrinsicHeight());
                            return res;
                        }
                    }, null));

            builder.setView(contentView)
                   .setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           // The shown flag is cleared only here, on the positive button.
                           prefs.edit().putBoolean(dialogId, false).apply();
                       }
                   });

            AlertDialog dialog = builder.create();
            dialog.show();

            return dialog;
        }
        else
            return null;
    }

    public static boolean isInMediaGroup(String mediaGroups, long groupCode)
    {
        // mediaGroups is a comma-separated list of decimal codes, and null means no groups. Each
        // entry must parse as a long, or parseLong throws. For example, "3,7" with groupCode 7
        // returns true.
        String[] codes = (mediaGroups != null ? mediaGroups.split(",") : new String[]{});
        for (String code : codes) {
            if (Long.parseLong(code) == groupCode)
                return true;
        }
        return false;
    }

    public static boolean isInMediaGroup(Storage.TvChannel channel, List<Long> groupCodes)
    {
        // True when any of the channel's codes appears in groupCodes.
        String[] codes = (channel.media_groups != null ? channel.media_groups.split(",") : new String[]{});
        for (String code : codes) {
            if (groupCodes.contains(Long.parseLong(code)))
                return true;
        }
        return false;
    }

    public static List<Long> getGroupWithAllInnerSubgroups(long id) {
        // The id is a group id, not a group code. Its own code comes from cachedTVGroups, and
        // descendants come only from the available groups. If the id is not in the cache, its code
        // is skipped but its descendants are still collected.
        List<Storage.MediaGroup> fullListOfGroup = getAvailableGroups();
        List<Long> result = new ArrayList<Long>();

        for (Storage.MediaGroup cur : Storage.cachedTVGroups) {
            if (cur.id == id) {
                result.add(cur.group_code);
                break;
            }
        }

        addChilds(id, fullListOfGroup, result);

        return result;
    }

    /**
     * Depth-first over parent_id links, adding each child's code before that child's own
     * descendants. Id 0 marks the root parent, so a child with id 0 is not descended into; that
     * would add the top-level groups again. Parent links must form a tree for the recursion to
     * end.
     */
    private static void addChilds(long groupId, List<Storage.MediaGroup> fullListOfGroup, List<Long> result) {
        List<Storage.MediaGroup> childs = new ArrayList<Storage.MediaGroup>();

        for (Storage.MediaGroup cur : fullListOfGroup) {
            if (cur.parent_id == groupId)
                childs.add(cur);
        }

        for (Storage.MediaGroup cur : childs) {
            result.add(cur.group_code);
            if (cur.id != 0)
                addChilds(cur.id, fullListOfGroup, result);
        }
    }

    /**
     * Builds a pre-order list starting from root parent 0. Top-level groups get level 0 and each
     * nesting adds one. The level field is written on the shared group objects. Groups whose
     * parent chain never reaches 0 are left out.
     */
    public static List<Storage.MediaGroup> sortByHierarchy(List<Storage.MediaGroup> groups, Map<Long, List<Storage.MediaGroup>> mapParentIdToGroups) {
        List<Storage.MediaGroup> sortedList = new ArrayList<Storage.MediaGroup>();

        // Starting level -1 makes the first children level 0.
        addChilds(0, -1, groups, sortedList, mapParentIdToGroups);

        return sortedList;
    }

    private static void addChilds(long groupId, int level, List<Storage.MediaGroup> groups, List<Storage.MediaGroup> sortedList, Map<Long, List<Storage.MediaGroup>> mapParentIdToGroups) {
        List<Storage.MediaGroup> childs = new ArrayList<Storage.MediaGroup>();

        for (Storage.MediaGroup cur : groups) {
            if (cur.parent_id == groupId)
                childs.add(cur);
        }

        // Only parents that have children get an entry, so a caller can use containsKey to test
        // whether a group has children.
        if (!childs.isEmpty())
            mapParentIdToGroups.put(groupId, childs);

        for (Storage.MediaGroup cur : childs) {
            sortedList.add(cur);
            cur.level = level + 1;
            if (cur.id != 0)
                addChilds(cur.id, cur.level, groups, sortedList, mapParentIdToGroups);
        }
    }

    public static List<Storage.MediaGroup> getAvailableGroups()
    {
        List<Storage.MediaGroup> result = new ArrayList<Storage.MediaGroup>();

        Map<Long, Storage.MediaGroup> availableMapCodeToGroup = new HashMap<Long, Storage.MediaGroup>();
        Map<Long, Storage.MediaGroup> availableMapIdToGroup = new HashMap<Long, Storage.MediaGroup>();

        for (Storage.MediaGroup group : Storage.cachedTVGroups) {
            availableMapCodeToGroup.put(group.group_code, group);
            availableMapIdToGroup.put(group.id, group);
        }

        List<Storage.TvChannel> allTVChannels = Storage.tvChannelsByGroup.get(Storage.GROUP_ALL_CHANNELS);
        Set<Long> availableCodes = new HashSet<Long>();
        for (Storage.TvChannel channel : allTVChannels) {
            String[] codes = (channel.media_groups != null ? channel.media_groups.split(",") : new String[]{});
            for (String code : codes) {
                Long codeLong = Long.parseLong(code);
                availableCodes.add(codeLong);

                Storage.MediaGroup group = availableMapCodeToGroup.get(codeLong);
                if (group != null) {
                    // Climbs to the root so every ancestor of a used group stays visible. Each
                    // parent_id on the way must belong to a cached group, or the lookup returns
                    // null.
                    while( group.parent_id != 0) {
                        group = availableMapIdToGroup.get(group.parent_id);
                        availableCodes.add(group.group_code);
                    }
                }
            }
        }

        // Walking the cache instead of the code set drops codes that channels mention but for
        // which no group object exists.
        for (Storage.MediaGroup cur : Storage.cachedTVGroups) {
            if (availableCodes.contains(cur.group_code))
                result.add(cur);
        }

        Collections.sort(result, new Comparator<Storage.MediaGroup>() {
            @Override
            public int compare(Storage.MediaGroup lhs, Storage.MediaGroup rhs) {
                // String.compareTo orders by character code, so uppercase names come before
                // lowercase ones: for example, "Zeta" sorts ahead of "alpha".
                return lhs.name.compareTo(rhs.name);
            }
        });

        return result;
    }

    public static List<Storage.MediaGroup> getAvailableGroupsRadio()
    {
        List<Storage.MediaGroup> result = new ArrayList<Storage.MediaGroup>();

        Map<Long, Storage.MediaGroup> availableMapCodeToGroup = new HashMap<Long, Storage.MediaGroup>();
        Map<Long, Storage.MediaGroup> availableMapIdToGroup = new HashMap<Long, Storage.MediaGroup>();

        for (Storage.MediaGroup group : Storage.cachedRadioGroups) {
            availableMapCodeToGroup.put(group.group_code, group);
            availableMapIdToGroup.put(group.id, group);
        }

        List<Storage.RadioChannel> allRadioChannels = Storage.cachedRadioChannels;
        Set<Long> availableCodes = new HashSet<Long>();
        for (Storage.RadioChannel channel : allRadioChannels) {
            String[] codes = (channel.media_groups != null ? channel.media_groups.split(",") : new String[]{});
            for (String code : codes) {
                Long codeLong = Long.parseLong(code);
                availableCodes.add(codeLong);

                Storage.MediaGroup group = availableMapCodeToGroup.get(codeLong);
                if (group != null) {
                    while( group.parent_id != 0) {
                        group = availableMapIdToGroup.get(group.parent_id);
                        availableCodes.add(group.group_code);
                    }
                }
            }
        }

        for (Storage.MediaGroup cur : Storage.cachedRadioGroups) {
            if (availableCodes.contains(cur.group_code))
                result.add(cur);
        }

        Collections.sort(result, new Comparator<Storage.MediaGroup>() {
            @Override
            public int compare(Storage.MediaGroup lhs, Storage.MediaGroup rhs) {
                return lhs.name.compareTo(rhs.name);
            }
        });

        return result;
    }

    public static Set<Storage.MediaGroup> getOpenedMediaGroups(long groupId, List<Storage.MediaGroup> availableGroups)
    {
        Map<Long, Storage.MediaGroup> availableMapIdToGroup = new HashMap<Long, Storage.MediaGroup>();

        for (Storage.MediaGroup group : availableGroups) {
            availableMapIdToGroup.put(group.id, group);
        }

        Set<Storage.MediaGroup> result = new HashSet<Storage.MediaGroup>();

        Storage.MediaGroup group = availableMapIdToGroup.get(groupId);
        while( group.parent_id != 0) {
            group = availableMapIdToGroup.get(group.parent_id);
            result.add(group);
        }

        return result;
    }

    /**
     * Any network type other than Wi-Fi counts as mobile, and so does no active network
     * (getActiveNetworkInfo returns null then).
     */
    public static boolean isMobileData()
    {
        ConnectivityManager conManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conManager.getActiveNetworkInfo();
        boolean result = !(info != null && info.getType() == ConnectivityManager.TYPE_WIFI);
        Log.d(TAG, "isMobileData()=" + result);
        return result;
    }

    public static void startRadioPlayer(Storage.RadioChannel radioChannel, Activity activity)
    {
        // The preference defaults to true, so mobile data is allowed unless the user turned it
        // off. Playback is blocked only when it is off and isMobileData is true. The same check
        // guards each player launcher below.
        boolean allowUseMobileData = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_allow_use_mobile_data", true);
        if (!allowUseMobileData && isMobileData())
        {
            showMobileDataPopup(activity);
        }
        else
        {
            RadioPlayer.play(radioChannel, activity);
        }
    }

    public static void startTVPlayer(Storage.TvChannel tvChannel, Activity activity)
    {
        boolean allowUseMobileData = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_allow_use_mobile_data", true);
        if (!allowUseMobileData && isMobileData())
        {
            showMobileDataPopup(activity);
        }
        else
        {
            startTVPlayerActivity(tvChannel, activity);
        }
    }

    private static void startTVPlayerActivity(Storage.TvChannel tvChannel, Activity activity)
    {
        // for_cdn is true only when the channel is a Storage.OttTvChannel.
        Intent tvPlayerActivityIntent = new Intent(context, TVPlayerActivity.class);
        tvPlayerActivityIntent.putExtra("channel_name", getChannelName(tvChannel));
        tvPlayerActivityIntent.putExtra("channel_url", tvChannel.url);
        tvPlayerActivityIntent.putExtra("media_content_code", tvChannel.media_content_code);
        tvPlayerActivityIntent.putExtra("start_player", true);
        tvPlayerActivityIntent.putExtra("for_cdn", tvChannel instanceof Storage.OttTvChannel);
        activity.startActivity(tvPlayerActivityIntent);
    }

    public static void startMoviePlayer(String mediaContentCode, String url, Activity activity)
    {
        boolean allowUseMobileData = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_allow_use_mobile_data", true);
        if (!allowUseMobileData && isMobileData())
        {
            showMobileDataPopup(activity);
        }
        else
        {
            startMoviePlayerActivity(mediaContentCode, url, activity);
        }
    }

    public static void startCatchupPlayer(String mediaContentCode, String url, Activity activity)
    {
        boolean allowUseMobileData = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_allow_use_mobile_data", true);
        if (!allowUseMobileData && isMobileData())
        {
            showMobileDataPopup(activity);
        }
        else
        {
            startCatchupPlayerActivity(mediaContentCode, url, activity);
        }
    }

    private static void startMoviePlayerActivity(String mediaContentCode, String url, Activity activity)
    {
        // With a content code, the URL is built from the middleware host. Without one, the given
        // URL plays directly, and the player is asked to finish at the end and hide audio stream
        // choices.
        if (mediaContentCode != null) {
            String movieUrl = getMovieUrl(mediaContentCode);
            Intent moviePlayerActivityIntent = new Intent(context, MoviePlayerActivity.class);
            moviePlayerActivityIntent.putExtra(MoviePlayerActivity.MOVIE_URL, movieUrl);
            moviePlayerActivityIntent.putExtra(MoviePlayerActivity.MEDIA_CONTENT_CODE, mediaContentCode);
            activity.startActivity(moviePlayerActivityIntent);
        } else {
            Intent moviePlayerActivityIntent = new Intent(context, MoviePlayerActivity.class);
            moviePlayerActivityIntent.putExtra(MoviePlayerActivity.MOVIE_URL, url);
            moviePlayerActivityIntent.putExtra(MoviePlayerActivity.FINISH_ON_END, true);
            moviePlayerActivityIntent.putExtra(MoviePlayerActivity.HIDE_AUDIO_STREAMS, true);
            activity.startActivity(moviePlayerActivityIntent);
        }
    }

    private static void startCatchupPlayerActivity(String mediaContentCode, String url, Activity activity)
    {
        Intent catchupActivityIntent = new Intent(context, CatchupPlayerActivity.class);
        catchupActivityIntent.putExtra(CatchupPlayerActivity.MEDIA_URL, url);
        catchupActivityIntent.putExtra(CatchupPlayerActivity.MEDIA_CONTENT_CODE, mediaContentCode);
        activity.startActivity(catchupActivityIntent);
    }

    private static String getMovieUrl(String media_content_code) {
        // Only the host of middlewareUrl is used, so its scheme and port are dropped and plain
        // http is always used. Locale.ROOT keeps the formatting independent of the device locale.
        return String.format(Locale.ROOT, "http://%s/media-content/%s/playlist.m3u8", Storage.middlewareUrl.getHost(), media_content_code);
    }

    /**
     * Callback pair for showConfirmationDialog. onOK must be implemented and onCancel does nothing
     * unless overridden.
     */
    abstract static class DialogListener
    {
        abstract void onOK();
        void onCancel() {

        }
    }

    public static void showMobileDataPopup(final Activity activity)
    {
        // The positive button opens SettingsActivity, where the user can change the mobile-data
        // preference. The negative button only closes the popup.
        new AlertDialog.Builder(activity)
            .setMessage(R.string.mobile_data_popup)
            .setPositiveButton(R.string.mobile_data_open_settings, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Intent intent = new Intent(context, SettingsActivity.class);
                    activity.startActivity(intent);
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            })
            .create()
            .show();
    }

    public static CharSequence getChannelName(Storage.TvChannel tvChannel)
    {
        CharSequence result = tvChannel.name;
        // Number 0 means no number, and the plain name is returned. Otherwise the number is
        // right-aligned to 3 characters with &nbsp; so the spaces survive HTML in the monospace
        // <tt> span. For example, 7 becomes "&nbsp;&nbsp;7". The name is escaped so its characters
        // show as written.
        if (tvChannel.number != 0) {
            String channelText = String.format("%3d", tvChannel.number).replace(" ", "&nbsp;");
            result = Html.fromHtml("<tt>" + channelText + "</tt>: " + TextUtils.htmlEncode(tvChannel.name));
        }
        return result;
    }

    public static boolean isMainThread()
    {
        // True when the calling thread's Looper is the main Looper. A thread without a Looper gets
        // null, so the result is false.
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
