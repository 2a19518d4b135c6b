/*
 * Keeps the user's favorite TV and radio channel codes, plus JSON objects of stored audio/video
 * stream choices and movie positions, in static fields. These are rebuilt from the strings in
 * Storage.userSettings after each download. init must run first, because every download passes the
 * stored context to Storage. Listeners registered here are called by notifySettingChange with a
 * setting name.
 */
package tv.evtaro.android.mobile;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tv.evtaro.android.transport.CacheManager;
import tv.evtaro.android.transport.Storage;

public class UserSettings {
    /**
     * Set by init and passed to Storage on every download, so downloading before init passes
     * whatever is stored here.
     */
    public static Context context;
    private static final String TAG = "UserSettings";

    public static final String NAME_FAVORITES = "favorites";
    public static final String NAME_FAVORITES_RADIO = "favorites_radio";
    public static final String NAME_AUDIO_STREAMS_TV = "audio_streams_tv";
    public static final String NAME_VIDEO_STREAMS_TV = "video_streams_tv";
    public static final String NAME_AUDIO_STREAMS_MOVIE = "audio_streams_movie";
    public static final String NAME_VIDEO_STREAMS_MOVIE = "video_streams_movie";
    public static final String NAME_MOVIE_POSITIONS = "movie_positions";

    private static List<String> favorites = new ArrayList<>();
    private static List<String> favoritesRadio = new ArrayList<>();
    private static JSONObject tvAudioStreams = new JSONObject();
    private static JSONObject tvVideoStreams = new JSONObject();
    private static JSONObject movieAudioStreams = new JSONObject();
    private static JSONObject movieVideoStreams = new JSONObject();
    private static JSONObject moviePositions = new JSONObject();

    private static List<Listener> listeners = new ArrayList<>();

    public static void init(Context context) {
        UserSettings.context = context;
        downloadUserSettings(CacheManager.Type.WEB);
    }

    /**
     * Same download with an empty completion callback, for callers that don't need to know when it
     * finishes.
     */
    public static void downloadUserSettings(CacheManager.Type cacheType) {
        UserSettings.downloadUserSettings(new Runnable() {
            @Override
            public void run() {

            }
        }, cacheType);
    }

    /**
     * The callback runs only after all seven fields have been rebuilt from Storage.userSettings,
     * so it sees a consistent state; it must not be null.
     */
    public static void downloadUserSettings(final Runnable callback, CacheManager.Type cacheType) {
        Storage.downloadUserSettings(context, new Runnable() {
            @Override
            public void run() {
                updateFavorites();
                updateFavoritesRadio();
                updateTVAudioStreams();
                updateTVVideoStreams();
                updateMovieAudioStreams();
                updateMovieVideoStreams();
                updateMoviePositions();

                callback.run();
            }
        }, cacheType);
    }

    /**
     * Membership is checked by the channel's media_content_code string; with a stored value "a,b",
     * a channel with code "b" counts as a favorite.
     */
    public static boolean isFavoriteChannel(Storage.TvChannel channel) {
        return favorites.contains(channel.media_content_code);
    }

    public static boolean isFavoriteChannelRadio(Storage.RadioChannel channel) {
        return favoritesRadio.contains(channel.media_content_code);
    }

    /**
     * Returns the live list. A download with the setting present swaps in a new list, so a
     * reference held from before no longer reflects the update.
     */
    public static List<String>  getFavorites() {
        return favorites;
    }

    public static List<String>  getFavoritesRadio() {
        return favoritesRadio;
    }

    public static JSONObject getTVAudioStreams() {
        return tvAudioStreams;
    }

    public static JSONObject getTVVideoStreams() {
        return tvVideoStreams;
    }

    public static JSONObject getMovieAudioStreams() {
        return movieAudioStreams;
    }

    public static JSONObject getMovieVideoStreams() {
        return movieVideoStreams;
    }

    public static JSONObject getMoviePositions() {
        return moviePositions;
    }

    public static void updateFavorites() {
        String favoritesString = Storage.userSettings.get(NAME_FAVORITES);
        // A missing setting empties the existing list in place, whereas a present setting replaces
        // the field with a new list.
        if (favoritesString == null) {
            favorites.clear();
        } else {
            // Copied into an ArrayList so the list stays modifiable;
            // Arrays.asList would return a fixed-size list
            ArrayList<String> newFavorites = new ArrayList<>();
            // For example, "a,b" becomes ["a", "b"]; String.split drops empty parts after a
            // trailing comma.
            Collections.addAll(newFavorites, favoritesString.split(","));
            favorites = newFavorites;
        }
    }

    public static void updateFavoritesRadio() {
        String favoritesString = Storage.userSettings.get(NAME_FAVORITES_RADIO);
        if (favoritesString == null) {
            favoritesRadio.clear();
        } else {
            // Same split as for TV favorites, wrapped in a new ArrayList so the result stays
            // modifiable.
            favoritesRadio = new ArrayList<>(Arrays.asList(favoritesString.split(",")));
        }
    }

    public static void updateTVAudioStreams() {
        String settingsString = Storage.userSettings.get(NAME_AUDIO_STREAMS_TV);
        if (settingsString == null) {
            // A missing setting resets this to an empty object. A string that fails to parse is
            // only logged and keeps the previous object; the same pattern is used by the four
            // methods below.
            tvAudioStreams = new JSONObject();
        } else {
            try {
                tvAudioStreams = new JSONObject(settingsString);
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    public static void updateTVVideoStreams() {
        String settingsString = Storage.userSettings.get(NAME_VIDEO_STREAMS_TV);
        if (settingsString == null) {
            tvVideoStreams = new JSONObject();
        } else {
            try {
                tvVideoStreams = new JSONObject(settingsString);
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    public static void updateMovieAudioStreams() {
        String settingsString = Storage.userSettings.get(NAME_AUDIO_STREAMS_MOVIE);
        if (settingsString == null) {
            movieAudioStreams = new JSONObject();
        } else {
            try {
                movieAudioStreams = new JSONObject(settingsString);
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    public static void updateMovieVideoStreams() {
        String settingsString = Storage.userSettings.get(NAME_VIDEO_STREAMS_MOVIE);
        if (settingsString == null) {
            movieVideoStreams = new JSONObject();
        } else {
            try {
                movieVideoStreams = new JSONObject(settingsString);
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    public static void updateMoviePositions() {
        String settingsString = Storage.userSettings.get(NAME_MOVIE_POSITIONS);
        if (settingsString == null) {
            moviePositions = new JSONObject();
        } else {
            try {
                moviePositions = new JSONObject(settingsString);
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * No duplicate check: a listener added twice is notified twice, and each removeListener call
     * removes one occurrence.
     */
    public static void addListener(Listener listener) {
        listeners.add(listener);
    }

    public static void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public static void notifySettingChange(String name) {
        // Listeners are called in the order they were added, on the caller's thread.
        for (Listener listener : listeners)
            listener.userSettingChanged(name);
    }

    public interface Listener {
        void userSettingChanged(String name);
    }
}
