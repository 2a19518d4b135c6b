/*
 * Keeps a single radio playback shared by all activities through static state: the current channel
 * and stream URL, a media browser connection to MusicService with its controller, and the player
 * views of every activity that shows the player. play decides whether content-watching reports are
 * sent first, startRadioPlayer binds the activity's player view and calls playChannel, and for OTT
 * channels playChannel requests a ticket to get the stream URL. createPlayer then connects the
 * browser or reuses it, and playFromMediaId asks the session to play. Controller callbacks update
 * buttons, spinners and the keep-screen-on flag in every registered view, and a stopped state
 * tears everything down through handleStopped. While the report period preference is positive, a
 * self-rescheduling runnable sends UPDATE reports.
 */
package tv.evtaro.android.mobile;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import eu.friendstv.android.mobile.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import tv.evtaro.android.transport.Storage;

public class RadioPlayer {
    private static final String TAG = "RadioPlayer";

    /**
     * Activity last passed to startRadioPlayer or showRadioPlayerView; its window gets the
     * keep-screen-on flag, it owns the media controller, and it is used to read preferences.
     */
    static Activity activity;

    /**
     * Set only by startRadioPlayer, to the same activity; used to build the browser and controller
     * and, through its application context, to register the network receiver.
     */
    static Context context;
    /**
     * Stream URL of the current channel, taken from the ticket for OTT channels or from the
     * channel itself, and sent as METADATA_KEY_MEDIA_URI.
     */
    static String url;
    /**
     * Null after closePlayer; the logo callback in playFromMediaId checks this to skip playback.
     */
    static Storage.RadioChannel currentChannel;
    /**
     * Random UUID made by playWithCheck, so the START, UPDATE and STOP reports for one playback
     * share it.
     */
    static String sessionId;
    /**
     * Non-null from createPlayer until handleStopped; showRadioPlayerView and the network receiver
     * treat null as no running player.
     */
    static MediaBrowserCompat mMediaBrowser;
    /**
     * Set in onConnected and cleared in onConnectionSuspended, so it is null both before the first
     * connection and while the service is gone.
     */
    static MediaControllerCompat mediaController;
    /**
     * The three lists are parallel: startRadioPlayer and showRadioPlayerView append one entry to
     * each, and handleStopped clears all three together, so index i in each belongs to the same
     * player view.
     */
    static List<View> radioPlayerViews = new ArrayList<>();
    static List<ImageView> playStopButtons = new ArrayList<>();
    static List<View> loadingViews = new ArrayList<>();

    static NetworkStateReceiver networkStateReceiver = new NetworkStateReceiver();

    /**
     * Registered only after the media session connects, and unregistered when the connection is
     * suspended or the player stops. When the network returns, it restarts the current channel
     * unless playback is already playing or paused. The sticky broadcast delivered at registration
     * tells of no change, so it restarts nothing.
     */
    public static class NetworkStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra defaults to false, so a broadcast without it is treated as connected.
            if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
                Log.d(TAG, "There's no network connectivity");
            }
            else {
                Log.d(TAG, "Network connected");
                // Проверяем возможно ли использование мобильной сети
                if (!PreferenceManager
                        .getDefaultSharedPreferences(context)
                        .getBoolean("pref_allow_use_mobile_data", true)
                        && Utils.isMobileData()) {
                    Utils.showMobileDataPopup(activity);
                }
                else {
                    int state = mediaController.getPlaybackState().getState();
                    Log.d(TAG, "play radio in onReceive() state=" + state);
                    if (mMediaBrowser == null)
                        return; // Не запущен ещё радио

                    // Paused is excluded along with playing, so a pause stays in effect when the
                    // network comes back.
                    if (!isInitialStickyBroadcast() && state != PlaybackStateCompat.STATE_PLAYING && state != PlaybackStateCompat.STATE_PAUSED) {
                        playChannel(currentChannel);
                    }
                }
            }
        }

    }
    /**
     * Created on the thread that loads the class; the report runnable runs there.
     */
    static Handler handler = new Handler();
    /**
     * Sends an UPDATE report for the current channel and session, then schedules itself again
     * after the period in seconds. The preference is read on every run, so setting it to 0 ends
     * the chain after the next report.
     */
    static Runnable contentWatchingRunnable = new Runnable() {
        @Override
        public void run() {
            Storage.contentWatching(
                    Storage.ContentWatchingAction.UPDATE,
                    currentChannel.media_content_code,
                    Storage.ServiceType.RADIO, -1,
                    sessionId,
                    new Storage.CompletionListener() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError(String error) {
                            Log.e(TAG, error);
                        }
                    });

            int period = PreferenceManager
                    .getDefaultSharedPreferences(activity)
                    .getInt(Storage.Keys.CONTENT_WATCHING_NOTIFICATION_PERIOD, 0);
            // For example, a period of 30 posts the next run after 30000 ms; removing callbacks
            // first keeps only one pending copy.
            if (period > 0) {
                handler.removeCallbacks(RadioPlayer.contentWatchingRunnable);
                handler.postDelayed(RadioPlayer.contentWatchingRunnable, period * 1000);
            }
        }
    };

    // Receives callbacks from a media broadcaster
    private static MediaBrowserCompat.ConnectionCallback mConnectionCallback =
            new MediaBrowserCompat.ConnectionCallback() {
                // Runs after mMediaBrowser.connect(). The state callback is registered before
                // playback is requested so the first state changes reach the views. On
                // RemoteException the network receiver is not registered.
                @Override
                public void onConnected() {

                    // Get the token for the MediaSession
                    MediaSessionCompat.Token token = mMediaBrowser.getSessionToken();

                    Log.d(TAG, "onConnected: session token " + token);

                    try {
                        // Create a MediaControllerCompat
                        mediaController = new MediaControllerCompat(context, token);

                        // Save the controller
                        MediaControllerCompat.setMediaController(activity, mediaController);
                        mediaController.registerCallback(mControllerCallback);

                        // Start playback of the current channel
                        playFromMediaId();

                        // Registered on the application context so it is independent of whichever
                        // activity currently shows the player.
                        context.getApplicationContext().registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                    }
                    catch (RemoteException e) {
                        Log.e(TAG, "Failed to connect to MediaController", e);
                    }
                }

                // Only logged; mMediaBrowser stays non-null until handleStopped, so createPlayer
                // keeps reusing it.
                @Override
                public void onConnectionFailed() {
                    Log.e(TAG, "onConnectionFailed");
                }

                // Drops the receiver and the controller but keeps the views; both play/pause
                // listeners return early while no controller exists.
                @Override
                public void onConnectionSuspended() {
                    Log.d(TAG, "onConnectionSuspended");
                    context.getApplicationContext().unregisterReceiver(networkStateReceiver);
                    // The Service has crashed. Disable transport controls until it automatically reconnects

                    if (mediaController != null) {
                        mediaController.unregisterCallback(mControllerCallback);
                        MediaControllerCompat.setMediaController(activity, null);
                        mediaController = null;
                    }
                }
            };

    // Receives callbacks from the MediaController
    private static MediaControllerCompat.Callback mControllerCallback =
            new MediaControllerCompat.Callback() {
                @Override
                public void onMetadataChanged(MediaMetadataCompat metadata) {
                }

                // PLAYING shows the stop icon on every button and hides every spinner, STOPPED
                // tears the player down, and PAUSED only swaps the icon to play. Other states,
                // such as buffering, change no views. The screen is kept on only while playing.
                @Override
                public void onPlaybackStateChanged(PlaybackStateCompat state) {
                    Log.d(TAG, "onPlaybackStateChanged state.getState()=" + state.getState());

                    if (state.getState() == PlaybackStateCompat.STATE_PLAYING) {
                        for (ImageView imageView : playStopButtons) {
                            imageView.setImageResource(R.drawable.ic_stop_black_48dp);
                            imageView.setVisibility(View.VISIBLE);
                        }

                        for (View view : loadingViews) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    else if (state.getState() == PlaybackStateCompat.STATE_STOPPED) {
                        handleStopped();
                    }
                    else if (state.getState() == PlaybackStateCompat.STATE_PAUSED) {
                        for (ImageView imageView : playStopButtons) {
                            imageView.setImageResource(R.drawable.ic_play_arrow_black_48dp);
                        }
                    }

                    if (state.getState() == PlaybackStateCompat.STATE_PLAYING) {
                        acquireKeepScreenOn();
                    }
                    else {
                        releaseKeepScreenOn();
                    }
                }

            };

    /**
     * Hides and forgets all player views, drops the controller callback and disconnects the
     * browser. mMediaBrowser is null afterwards (and already on entry when the player is closed
     * before a ticket came), so the next createPlayer connects again and showRadioPlayerView does
     * nothing.
     */
    static void handleStopped() {
        for (View view : radioPlayerViews) {
            view.setVisibility(View.GONE);
        }
        // Cleared so a later startRadioPlayer starts with only its own view.
        radioPlayerViews.clear();
        playStopButtons.clear();
        loadingViews.clear();

        if (mediaController != null)
            mediaController.unregisterCallback(mControllerCallback);

        if (mMediaBrowser != null) {
            // disconnect() does not call onConnectionSuspended, so the receiver goes here.
            if (mMediaBrowser.isConnected())
                context.getApplicationContext().unregisterReceiver(networkStateReceiver);
            mMediaBrowser.disconnect();
            mMediaBrowser = null;
        }

        // Acts on RadioPlayer.activity's window, so an activity must have been set.
        releaseKeepScreenOn();

    }

    /**
     * Asks the session to stop. Returns whether the command was sent, which is false while there
     * is no controller.
     */
    static boolean stopRadioPlayer() {
        Log.d(TAG, "stopRadioPlayer()");

        if (mediaController != null) {
            mediaController.getTransportControls().stop();
            return true;
        }
        return false;
    }

    /**
     * Requests playback with media_content_code as the media id and a bundle holding the title,
     * URI and, when a logo URL exists, the loaded bitmap. With a logo, the request waits for the
     * bitmap to load. It needs mediaController and currentChannel to be set, as they are when
     * createPlayer or onConnected calls it.
     */
    private static void playFromMediaId() {
        if (currentChannel.logo_url != null && !currentChannel.logo_url.isEmpty()) {
            BitmapManager.loadImageInto(currentChannel.logo_url, new BitmapManager.LoadingListener() {
                @Override
                public void onLoadBitmapComplete(Bitmap bitmap) {
                    if (currentChannel == null)
                        return; // Closed while the logo loaded
                    Bundle bundle = new Bundle();
                    bundle.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, currentChannel.name);
                    bundle.putParcelable(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, bitmap);
                    bundle.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, url);

                    mediaController.getTransportControls().playFromMediaId(currentChannel.media_content_code, bundle);
                }
            });
        }
        else {
            Bundle bundle = new Bundle();
            bundle.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, currentChannel.name);
            bundle.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, url);
            mediaController.getTransportControls().playFromMediaId(currentChannel.media_content_code, bundle);
        }
    }

    /**
     * OTT channels get their stream URL from a ticket requested asynchronously, and other channels
     * use their own url at once. Called by startRadioPlayer and by the network receiver.
     */
    static void playChannel(final Storage.RadioChannel channel) {
        if (channel instanceof Storage.OttRadioChannel) {
            Log.d(TAG, String.format(Locale.ROOT, "REQUEST OTT RADIO '%s'", channel.name));
            Storage.requestTicket(
                    (Storage.OttRadioChannel) channel,
                    new Storage.OttRadioTicketListener() {
                        @Override
                        public void onTicketReceived(Storage.OttRadioChannel channel) {
                            String url;
                            // When the ticket is not valid or has no URL, nothing is played.
                            if (channel.ticket.status != Storage.Ticket.Status.VALID_TICKET) {
                                Log.d(TAG, "Failed to get a ticket: it's not valid");
                                return; // TODO handle error here
                            }

                            if (channel.ticket.url != null) {
                                url = channel.ticket.url;
                            }
                            else {
                                Log.d(TAG, "Failed to get ticket: it's NULL");
                                return;
                            }

                            Log.d(TAG, String.format(Locale.ROOT, "PLAY OTT RADIO '%s' @ %s", channel.name, url));
                            // No views left: the player was closed while the ticket was requested.
                            if (!radioPlayerViews.isEmpty())
                                createPlayer(url, channel);
                            channel.ticket.status = Storage.Ticket.Status.NO_TICKET;
                        }
                    }
            );
        }
        else {
            Log.d(TAG, String.format(Locale.ROOT, "PLAY RADIO '%s' @ %s", channel.name, channel.url));
            createPlayer(channel.url, channel);
        }

    }

    /**
     * Records the URL and channel before connecting, because onConnected and playFromMediaId read
     * them from the static fields.
     */
    private static void createPlayer(String url, Storage.RadioChannel currentChannel) {
        RadioPlayer.url = url;
        RadioPlayer.currentChannel = currentChannel;

        // An existing connection is reused; while it connects or is suspended there is no
        // controller yet, and onConnected requests playback. Otherwise connecting starts
        // MusicService, and onConnected requests playback.
        if (mMediaBrowser != null) {
            if (mediaController != null)
                playFromMediaId();
        }
        else {
            mMediaBrowser = new MediaBrowserCompat(
                    context,
                    new ComponentName(context, MusicService.class),
                    mConnectionCallback,
                    null);
            // Starting the service
            mMediaBrowser.connect();
        }

        // When reports are on, the runnable is posted without delay, so an UPDATE goes out at once
        // and then repeats every period. This also restarts the chain after a network restart.
        int period = PreferenceManager
                .getDefaultSharedPreferences(activity)
                .getInt(Storage.Keys.CONTENT_WATCHING_NOTIFICATION_PERIOD, 0);
        if (period > 0) {
            handler.removeCallbacks(RadioPlayer.contentWatchingRunnable);
            handler.post(RadioPlayer.contentWatchingRunnable);
        }
    }

    /**
     * Entry point for choosing a channel. It cancels pending UPDATE reports. With reporting on, it
     * sends STOP for the previous session, if there was a channel, and calls playWithCheck whether
     * or not the STOP succeeds. With a period of 0 it starts the player directly, without reports
     * and without a new session id.
     */
    public static void play(final Storage.RadioChannel channel, final Activity activity) {
        handler.removeCallbacks(RadioPlayer.contentWatchingRunnable);
        int period = PreferenceManager
                .getDefaultSharedPreferences(activity)
                .getInt(Storage.Keys.CONTENT_WATCHING_NOTIFICATION_PERIOD, 0);
        if (period > 0) {
            if (currentChannel != null) {
                Storage.contentWatching(
                        Storage.ContentWatchingAction.STOP,
                        currentChannel.media_content_code,
                        Storage.ServiceType.RADIO, -1,
                        sessionId,
                        new Storage.CompletionListener() {
                            @Override
                            public void onSuccess() {
                                playWithCheck(channel, activity);
                            }

                            @Override
                            public void onError(String error) {
                                Log.e(TAG, error);
                                playWithCheck(channel, activity);
                            }
                        });
            }
            else {
                playWithCheck(channel, activity);
            }
        }
        else
            startRadioPlayer(channel, activity);
    }

    /**
     * Makes a new session id before the START report. The player starts only when START succeeds;
     * on error the message is shown as a toast and nothing plays.
     */
    static void playWithCheck(final Storage.RadioChannel channel, final Activity activity) {
        sessionId = UUID.randomUUID().toString();
        Storage.contentWatching(
                Storage.ContentWatchingAction.START,
                channel.media_content_code,
                Storage.ServiceType.RADIO,
                -1, sessionId,
                new Storage.CompletionListener() {
                    @Override
                    public void onSuccess() {
                        startRadioPlayer(channel, activity);
                    }

                    @Override
                    public void onError(String error) {
                        Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Moves the controller from the previous activity to this one and makes this activity the
     * player's activity and context. It fills the activity's R.id.radio_player view with the
     * channel logo, name and buttons, so the layout must contain that view. Every registered view
     * is put back into the loading state, and then the channel is requested.
     */
    public static void startRadioPlayer(final Storage.RadioChannel channel, final Activity activity) {

        if (RadioPlayer.activity != null)
            MediaControllerCompat.setMediaController(RadioPlayer.activity, null);
        if (mediaController != null)
            MediaControllerCompat.setMediaController(activity, mediaController);

        RadioPlayer.activity = activity;
        // Only this method updates context, so the browser and receiver are tied to the activity
        // that last started a channel.
        RadioPlayer.context = activity;

        final View view = activity.findViewById(R.id.radio_player);

        view.setVisibility(View.VISIBLE);

        ImageView channelLogo = (ImageView) view.findViewById(R.id.channel_logo);
        if (channel.logo_url != null && !channel.logo_url.isEmpty())
            BitmapManager.loadBitmap(channel.logo_url, channelLogo);
        else
            channelLogo.setImageDrawable(null);

        TextView channelName = (TextView) view.findViewById(R.id.channel_name);
        channelName.setText(channel.name);

        ImageView closeButton = (ImageView) view.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePlayer();
            }
        });

        final ImageView playPauseButton = (ImageView) view.findViewById(R.id.play_pause_button);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looks up the controller through the activity at click time, because
                // mediaController may not exist yet when this listener is set, and is gone while
                // the connection is suspended.
                if (MediaControllerCompat.getMediaController(activity) == null)
                    return;
                if (MediaControllerCompat
                        .getMediaController(activity)
                        .getPlaybackState()
                        .getState() == PlaybackStateCompat.STATE_PLAYING) {
                    MediaControllerCompat.getMediaController(activity).getTransportControls().pause();
                } else {
                    MediaControllerCompat.getMediaController(activity).getTransportControls().play();
                }
            }
        });

        View loading = view.findViewById(R.id.loading);

        // Added before playChannel, so an OTT ticket callback finds the list non-empty and goes on
        // to create the player.
        radioPlayerViews.add(view);
        playStopButtons.add(playPauseButton);
        loadingViews.add(loading);

        // Every registered view, not only the new one, shows the spinner until the next PLAYING
        // state.
        for (View loadingView : loadingViews) {
            loadingView.setVisibility(View.VISIBLE);
        }

        for (ImageView imageView : playStopButtons) {
            imageView.setVisibility(View.GONE);
        }

        playChannel(channel);

    }

    /**
     * Attaches the player view of an activity being shown to the running player, as ShopActivity
     * does in onStart, and returns at once when no player exists. Unlike startRadioPlayer, it
     * neither changes context nor starts playback. The keep-screen-on flag is cleared on the old
     * activity's window and set on the new one.
     */
    public static void showRadioPlayerView(Activity activity) {
        if (mMediaBrowser == null)
            return;

        MediaControllerCompat.setMediaController(RadioPlayer.activity, null);
        if (mediaController != null)
            MediaControllerCompat.setMediaController(activity, mediaController);

        releaseKeepScreenOn();

        RadioPlayer.activity = activity;

        acquireKeepScreenOn();

        View view = activity.findViewById(R.id.radio_player);

        view.setVisibility(View.VISIBLE);

        ImageView channelLogo = (ImageView) view.findViewById(R.id.channel_logo);
        if (currentChannel.logo_url != null && !currentChannel.logo_url.isEmpty())
            BitmapManager.loadBitmap(currentChannel.logo_url, channelLogo);
        else
            channelLogo.setImageDrawable(null);

        TextView channelName = (TextView) view.findViewById(R.id.channel_name);
        channelName.setText(currentChannel.name);

        ImageView closeButton = (ImageView) view.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closePlayer();
            }
        });

        final ImageView playPauseButton = (ImageView) view.findViewById(R.id.play_pause_button);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the listener in startRadioPlayer, this reads the static field at click
                // time.
                if (mediaController == null)
                    return; // Suspended connection
                if (mediaController.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING) {
                    mediaController.getTransportControls().pause();
                }
                else {
                    mediaController.getTransportControls().play();
                }
            }
        });

        // The icon comes from the controller state at attach time: the stop icon while playing,
        // otherwise the play icon, including when there is no controller.
        if (mediaController != null && mediaController.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING) {
            playPauseButton.setImageResource(R.drawable.ic_stop_black_48dp);
        }
        else {
            playPauseButton.setImageResource(R.drawable.ic_play_arrow_black_48dp);
        }

        View loading = view.findViewById(R.id.loading);
        // Copies the visibility of the first registered view so the new view matches the current
        // loading or playing display; get(0) needs that entry to exist.
        playPauseButton.setVisibility(playStopButtons.get(0).getVisibility());
        loading.setVisibility(loadingViews.get(0).getVisibility());

        radioPlayerViews.add(view);
        playStopButtons.add(playPauseButton);
        loadingViews.add(loading);

    }

    /**
     * The order matters. Stop is sent, views and the connection are torn down, pending updates are
     * cancelled, and a STOP report is sent for the current session when reports are on. The
     * channel is forgotten last, because the report reads its media_content_code.
     */
    public static void closePlayer() {
        Log.d(TAG, "closePlayer()");
        stopRadioPlayer();
        handleStopped();
        handler.removeCallbacks(contentWatchingRunnable);
        boolean contentWatching = (PreferenceManager
                .getDefaultSharedPreferences(activity)
                .getInt(Storage.Keys.CONTENT_WATCHING_NOTIFICATION_PERIOD, 0) > 0);
        boolean currentChannelExists = (currentChannel != null);
        if (contentWatching & currentChannelExists) {
            Storage.contentWatching(
                    Storage.ContentWatchingAction.STOP,
                    currentChannel.media_content_code,
                    Storage.ServiceType.RADIO,
                    -1,
                    sessionId,
                    new Storage.CompletionListener() {
                        @Override
                        public void onError(String error) {
                            Log.e(TAG, error);
                        }

                        @Override
                        public void onSuccess() {

                        }
                    }
            );
        }

        // With this null, a logo load still in progress skips playback, and because the views were
        // cleared an OTT ticket still pending creates no player.
        currentChannel = null;
    }

    /**
     * Both helpers act on RadioPlayer.activity's window, so they need an activity to have been
     * set.
     */
    private static void acquireKeepScreenOn() {
        Log.d(TAG, "KEEP_SCREEN_ON");
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private static void releaseKeepScreenOn() {
        Log.d(TAG, "KEEP_SCREEN_OFF");
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
