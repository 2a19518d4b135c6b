/*
 * Full-screen video-on-demand player screen. It reads a direct URL or a content code from the
 * launching intent, plays the stream through Player on a SurfaceView, and drives its own seek bar,
 * pause button and overflow menu for audio, quality and subtitles. Playback starts only in
 * NetworkStateReceiver once connectivity is reported, and it is released in onPause or when the
 * network drops; playerPosition carries the position across that release and restart. A content
 * code also turns on several extras: a resume-from-saved-position dialog, position saves every
 * minute, a subtitle list, and per-movie track choices stored in user settings. When the
 * watching-notification period preference is positive, a START, UPDATE, STOP session is reported
 * around playback.
 */
package tv.evtaro.android.mobile;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import eu.friendstv.android.mobile.R;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import tv.evtaro.android.mobile.Player.Track;
import tv.evtaro.android.mobile.subtitle.Caption;
import tv.evtaro.android.mobile.subtitle.FormatSRT;
import tv.evtaro.android.mobile.subtitle.TimedTextObject;
import tv.evtaro.android.mobile.useful.OnSwipeTouchListener;
import tv.evtaro.android.transport.CacheManager;
import tv.evtaro.android.transport.Storage;

public class MoviePlayerActivity extends AppCompatActivity {
    private static final String TAG = "MoviePlayerActivity";
    /**
     * Interval between position saves, and also the delay before the first save after onCreate:
     * 60000 ms, one minute.
     */
    private static final int POSITION_DELAY_MILLIS = 60000;

    public static final String MEDIA_CONTENT_CODE = "media_content_code";
    public static final String MOVIE_URL = "movie_url";
    public static final String FINISH_ON_END = "finish_on_end";
    /**
     * When this extra is true, initPlayerControls hides the overflow button, so the audio, quality
     * and subtitle menus can't be opened.
     */
    public static final String HIDE_AUDIO_STREAMS = "show_audio_streams";

    /**
     * Resume-from-saved-position dialog. titleRunnable rewrites its message each second with the
     * countdown.
     */
    AlertDialog alertDialog;
    Handler handler;
    String url;
    String media_content_code;
    /**
     * Code in this class treats player.getPlayer() == null as "no active playback", before the
     * first start or after releasePlayer.
     */
    Player player;
    View loadingPlayer;
    TextView debugInfoTextView;
    boolean showDebugInfo;
    boolean finishOnEnd;
    boolean hideAudioStreams;
    String originalTitle;

    /**
     * Control adapter over the underlying player, created in immediatelyPlay. It stays null until
     * the first start, and every control method checks for that.
     */
    private MediaController.MediaPlayerControl mPlayer;
    private ViewGroup playerControls;
    PopupMenu popup;
    SeekBar mProgress;
    TextView mEndTime;
    TextView mCurrentTime;
    /**
     * mShowing is true while the control panel is visible. mDragging is true while the user holds
     * the seek bar, which stops the progress refresh from moving the thumb.
     */
    boolean mShowing;
    boolean mDragging;
    StringBuilder mFormatBuilder;
    Formatter mFormatter;
    ImageView mPauseButton;
    ImageView overflowButton;

    /**
     * Current audio and video choices. They are highlighted in the track dialogs and saved per
     * content code in user settings.
     */
    private Track selectedAudioTrack;
    private Track selectedVideoTrack;
    /**
     * Position in milliseconds to restore on the next start. It is captured in onPause and on
     * network loss, set by the resume dialog, and applied by immediatelyPlay.
     */
    private long playerPosition;
    /**
     * Background poller started by selectInitialTracks that waits for the player to become ready.
     * releasePlayer interrupts it.
     */
    private Thread initialTrackSelectorThread;

    SurfaceView videoView;
    ViewGroup videoViewPanel;

    /**
     * Re-hides the system bars. It is posted 3 s after any touch and 3 s after the bars become
     * visible.
     */
    Runnable hideSystemBarsRunnable = new Runnable() {
        @Override
        public void run() {
            hideSystemBars();
        }
    };

    /**
     * Only reschedules itself every 250 ms while debug info is on. releasePlayer removes it.
     */
    Runnable updateDebugInfoRunnable = new Runnable() {
        @Override
        public void run() {
            // Removing before posting keeps at most one pending copy, even if the runnable was
            // also posted from elsewhere.
            handler.removeCallbacks(this);
            handler.postDelayed(this, 250);
        }
    };
    /**
     * Runs each minute, and only when a content code was given. It writes the playback position to
     * user settings.
     */
    private Runnable positionRunnable = new Runnable() {
        @Override
        public void run() {
            long position = player.getPlayerPosition();
            long duration = player.getPlayerDuration();
            if (videoInRange()) { // проверяем что видео еще не закончилось
                // Milliseconds are truncated to whole seconds, so 754321 ms is stored as 754. When
                // the position equals a nonzero duration, the movie has ended and 0 is stored;
                // onCreate treats 0 as no saved position and offers no resume.
                saveMoviePosition((int)(position / 1000));
            } else if (position == duration && position != 0) {
                // уже закончилось - запоминаем позицию в нулевую
                saveMoviePosition(0);
            }
            handler.removeCallbacks(this);
            // It keeps rescheduling until onDestroy removes it.
            handler.postDelayed(this, POSITION_DELAY_MILLIS);
        }
    };

    /**
     * Strictly between 0 and the duration. A position of 0 (not yet started) or one equal to the
     * duration (ended) does not count, so neither is saved as a resume point.
     */
    private boolean videoInRange() {
        long position = player.getPlayerPosition();
        long duration = player.getPlayerDuration();
        return 0 < position && position < duration;
    }

    /**
     * Sets the immersive flags. Setting SYSTEM_UI_FLAG_FULLSCREEN fires the visibility listener in
     * onCreate, which then hides the controls.
     */
    private void hideSystemBars() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LOW_PROFILE
        );
    }

    /**
     * Seconds left on the resume dialog. titleRunnable decrements it from 10: the first tick, 1 s
     * after the dialog opens, shows 9, and the tenth tick reaches 0 and dismisses the dialog.
     */
    int timer = 10;

    Runnable titleRunnable = new Runnable() {
        @Override
        public void run() {
            timer--;
            if (timer != 0) {
                alertDialog.setMessage(originalTitle + " (" + timer + ")");
                handler.removeCallbacks(this);
                handler.postDelayed(this, 1000);
            } else {
                // Dismissing fires the dismiss listener set in onCreate, which removes this
                // runnable.
                alertDialog.dismiss();
            }
        }
    };
    /**
     * Subtitle entries from the server. The list stays empty until downloadSubtitles answers, and
     * it only fills when a content code exists.
     */
    private List<Storage.Subtitle> subtitles = new ArrayList<>();
    private Handler subtitleDisplayHandler = new Handler();
    /**
     * Parsed subtitle track, or null when subtitles are off. The worker thread in changeSubtitle
     * writes it, and subtitleRunnable reads it on the main thread.
     */
    private TimedTextObject currentSrt;
    /**
     * Polls every 100 ms and shows whichever caption covers the current position. It is started
     * once a non-empty subtitle list arrives and removed in onDestroy.
     */
    private Runnable subtitleRunnable = new Runnable() {
        @Override
        public void run() {
            if (currentSrt == null) {
                onTimedText(null);
            } else {
                int currentPosition = (int) player.getPlayerPosition();
                Integer lKey = Integer.valueOf(currentPosition);
                // Captions are keyed by start time in ms, and floorKey gives the latest start at
                // or before the position. With captions at 1000 (ending 3000) and 5000, position
                // 4000 finds 1000, but 4000 is past 3000, so the text is hidden.
                lKey = currentSrt.captions.floorKey(lKey);
                if (lKey != null) {
                    Caption lCurrentCaption = currentSrt.captions.get(lKey);
                    // position is still within the floor caption
                    if (currentPosition <= lCurrentCaption.end.getMilliseconds())
                        onTimedText(lCurrentCaption);
                    else onTimedText(null);
                } else {
                    // The position is before the first caption's start.
                    onTimedText(null);
                }
            }
            // Reposts even when subtitles are off, so a track chosen later appears within about
            // 100 ms.
            subtitleDisplayHandler.postDelayed(this, 100);
        }
    };

    /**
     * A null caption hides the subtitle view. Otherwise the caption content is rendered as HTML.
     */
    public void onTimedText(Caption text) {
        TextView t = (TextView) findViewById(R.id.txtSubtitles);
        if (text == null) {
            // INVISIBLE rather than GONE keeps the view's layout space, so the surrounding layout
            // doesn't shift as captions come and go.
            t.setVisibility(View.INVISIBLE);
            return;
        }
        t.setText(Html.fromHtml(text.content));
        t.setVisibility(View.VISIBLE);
    }

    /**
     * A single tap on the video toggles the system bars. The visibility listener then shows or
     * hides the controls to match.
     */
    class MoviePlayerSwipeTouchListener extends OnSwipeTouchListener {

        public MoviePlayerSwipeTouchListener(Context context) {
            super(context);
        }

        @Override
        public void handleOnSingleTapUp() {
            View decorView = getWindow().getDecorView();
            int uiOptions = decorView.getSystemUiVisibility();
            // The FULLSCREEN flag is set while the bars are hidden. In that case the bars are
            // revealed but the layout flags are kept, so the video area keeps its size.
            boolean fullscreen = (uiOptions & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0;
            if (!fullscreen) {
                hideSystemBars();
            } else {
                decorView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

            }
        }


    }

    /**
     * Reads the intent extras, sets up the resume flow, system UI handling, controls, the Player
     * and subtitles. It does not start playback; the network receiver registered in onResume does.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        showDebugInfo = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("player.debug.info", false);
        url = getIntent().getStringExtra(MOVIE_URL);
        media_content_code = getIntent().getStringExtra(MEDIA_CONTENT_CODE);
        finishOnEnd = getIntent().getBooleanExtra(FINISH_ON_END, false);
        hideAudioStreams = getIntent().getBooleanExtra(HIDE_AUDIO_STREAMS, false);
        setContentView(R.layout.activity_movie_player);
        handler = new Handler();
        // The resume dialog, periodic position saves and subtitles all exist only for content-code
        // playback.
        if (media_content_code != null) {

            originalTitle = getString(R.string.player_watch_from_saved_position);
            handler.postDelayed(positionRunnable, POSITION_DELAY_MILLIS);

            // Once user settings are downloaded, reads the saved seconds for this content code.
            UserSettings.downloadUserSettings(new Runnable() {
                @Override
                public void run() {
                    // optInt returns 0 when no entry exists, and 0 means there is nothing to
                    // resume.
                    final int originalMoviePosition = UserSettings.getMoviePositions().optInt(media_content_code, 0);
                    if (originalMoviePosition != 0) {
                        // The settings download may finish after the activity is closing, so no
                        // dialog is shown then.
                        if (isFinishing()) return;
                        alertDialog = Utils.showConfirmationDialog(MoviePlayerActivity.this, originalTitle + " (" + timer + ")", new Utils.DialogListener() {
                            @Override
                            public void onOK() {
                                // Converts stored seconds back to milliseconds, e.g. 754 becomes
                                // 754000. Before playback started, immediatelyPlay seeks there.
                                playerPosition = originalMoviePosition * 1000;
                                if (player.getPlayer() != null)
                                    player.seekTo(playerPosition);
                            }
                        });
                        // Whether the countdown or the user closes the dialog, the countdown
                        // stops.
                        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                handler.removeCallbacks(titleRunnable);
                            }
                        });
                        // The first countdown tick comes one second after the dialog appears with
                        // the full count.
                        handler.postDelayed(titleRunnable, 1000);
                    }
                }
            }, CacheManager.Type.WEB);

        }
        loadingPlayer = findViewById(R.id.loading_player);
        debugInfoTextView = (TextView) findViewById(R.id.debug_info);
        View decorView = getWindow().getDecorView();
        // Keeps the controls in step with the system bars. Visible bars show the controls and
        // schedule a re-hide after 3 s; in landscape, the controls are also padded by the
        // navigation bar height. Hidden bars hide the controls.
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            public void onSystemUiVisibilityChange(int visibility) {
                Log.d(TAG, "onSystemUiVisibilityChange visibility=" + visibility);
                // A cleared FULLSCREEN flag means the status bar is showing.
                boolean statusBarIsVisible = (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0;
                if (statusBarIsVisible && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    int navigationBarHeight = Utils.getNavigationBarHeight();

                    Log.d(TAG, "navigationBarHeight=" + navigationBarHeight);
                    if (Utils.isTablet()) {
                        // The padding goes on the bottom edge for tablets and the right edge
                        // otherwise, matching where this code expects the navigation bar in
                        // landscape.
                        playerControls.setPadding(playerControls.getPaddingLeft(), playerControls.getPaddingTop(), playerControls.getPaddingRight(), navigationBarHeight);
                    } else {
                        playerControls.setPadding(playerControls.getPaddingLeft(), playerControls.getPaddingTop(),
                                navigationBarHeight, playerControls.getPaddingBottom());
                    }
                } else {
                    // Removes that navigation-bar padding when the bars are hidden or the screen
                    // is in portrait.
                    clearFullscreenPaddingRight();
                }
                if (statusBarIsVisible) {
                    showControls();

                    handler.removeCallbacks(hideSystemBarsRunnable);
                    // Restarts the 3-second auto-hide each time the bars appear.
                    handler.postDelayed(hideSystemBarsRunnable, 3000);
                } else {
                    hideControls();
                }
            }
        });

        // Starts in immersive mode with the same flags that hideSystemBars sets.
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LOW_PROFILE
        );

        videoViewPanel = (ViewGroup) findViewById(R.id.video_view_panel);
        videoView = (SurfaceView) findViewById(R.id.video_view);
        videoView.setOnTouchListener(new MoviePlayerSwipeTouchListener(this));

        // Assigns playerControls, which the visibility listener above dereferences.
        initPlayerControls();

        // Binds Player to the surface. Nothing plays until checkBeforePlay runs from the network
        // receiver.
        player = new Player(videoView.getHolder(), this, new ExoPlayerListener());
        if (media_content_code != null) {
            // Integer.parseInt throws NumberFormatException on a non-numeric code, so the content
            // code must be digits.
            Storage.downloadSubtitles(Integer.parseInt(media_content_code), new Storage.DataListener<List<Storage.Subtitle>>() {
                @Override
                public void onReceived(List<Storage.Subtitle> response) {
                    subtitles = response;
                    // With an empty list, subtitleRunnable is never started.
                    if (!subtitles.isEmpty()) {
                        subtitleDisplayHandler.post(subtitleRunnable);
                        // Language last picked in the subtitle dialog. On a match, that track is
                        // loaded and return ends the search.
                        String lastLanguage = PreferenceManager.getDefaultSharedPreferences(MoviePlayerActivity.this).getString("subtitle language", "");
                        if (!lastLanguage.isEmpty()) {
                            for (Storage.Subtitle subtitle : subtitles) {
                                if (subtitle.language.equals(lastLanguage)) {
                                    changeSubtitle(subtitle);
                                    return;
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Resets the navigation-bar padding on the same side the visibility listener set it. For
     * tablets, despite the name, that is the bottom edge.
     */
    private void clearFullscreenPaddingRight() {
        if (Utils.isTablet()) {
            playerControls.setPadding(playerControls.getPaddingLeft(), playerControls.getPaddingTop(), playerControls.getPaddingRight(), 0);
        } else {
            playerControls.setPadding(playerControls.getPaddingLeft(), playerControls.getPaddingTop(), 0, playerControls.getPaddingBottom());
        }
    }

    /**
     * Remembers the position, saves it to user settings if the activity is finishing, then
     * releases playback and stops listening for connectivity.
     */
    @Override
    protected void onPause() {
        super.onPause();

        Log.d(TAG, "onPause() playerPosition=" + playerPosition + " player.getPlayer()=" + player.getPlayer());

        // With no active player, the earlier playerPosition is kept, for example the one captured
        // on network loss.
        if (player.getPlayer() != null) {
            playerPosition = player.getPlayerPosition();
        }

        // Saves only on a real finish. The minute-by-minute positionRunnable covers ordinary
        // pauses.
        if (isFinishing()) {
            if (videoInRange()) {
                saveMoviePosition((int)(player.getPlayerPosition() / 1000));
            }
        }

        releasePlayer();

        // Balances the registerReceiver call in onResume.
        unregisterReceiver(networkStateReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // CONNECTIVITY_ACTION is a sticky broadcast, so the receiver fires right after
        // registering. That is what starts or restarts playback on every resume.
        registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * When the watching-notification period is positive, a START session is reported first.
     * Playback begins only if it succeeds; on error a toast is shown and the activity finishes.
     */
    private void checkBeforePlay() {
        if (PreferenceManager.getDefaultSharedPreferences(this).getInt(Storage.Keys.CONTENT_WATCHING_NOTIFICATION_PERIOD, 0) > 0) {
            // A new session id per start, reused by the UPDATE reports and the STOP in
            // releasePlayer.
            sessionId = UUID.randomUUID().toString();
            Storage.contentWatching(Storage.ContentWatchingAction.START, media_content_code, Storage.ServiceType.VOD, 0, sessionId,
                new Storage.CompletionListener() {
                    @Override
                    public void onSuccess() {
                        playURL();
                    }

                    @Override
                    public void onError(String errorMessage) {
                        Toast.makeText(MoviePlayerActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            );
        } else {
            playURL();
        }
    }

    /**
     * Shows the loading indicator and picks the stream. With a content code it asks Storage for a
     * VOD ticket and plays the ticket's URL; otherwise it plays the intent's URL directly.
     */
    private void playURL() {
        // An open RadioPlayer is closed before video starts.
        if (RadioPlayer.mMediaBrowser != null) RadioPlayer.closePlayer();
        loadingPlayer.setVisibility(View.VISIBLE);
        if (media_content_code != null) {
            Storage.getVodTicket(media_content_code, new Storage.VodTicketListener() {
                @Override
                public void onTicketReceived(Storage.Ticket ticket) {
                    immediatelyPlay(ticket.url);
                }

                @Override
                public void onTicketError(int errorCode) {
                    Log.e(TAG, "onTicketError errorCode=" + errorCode);
                    // No stream starts on ticket or network errors, so only a toast is shown.
                    Toast.makeText(MoviePlayerActivity.this, R.string.error_video_is_not_available, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onNetworkError() {
                    Toast.makeText(MoviePlayerActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            immediatelyPlay(url);
        }
    }

    /**
     * Starts the stream, then restores the saved position, builds the control adapter, starts the
     * watching updates and begins the initial track selection.
     */
    private void immediatelyPlay(String playerUrl) {
        player.playURL(playerUrl, true);

        if (showDebugInfo) {
            debugInfoTextView.setText("");
            debugInfoTextView.setVisibility(View.VISIBLE);
            handler.post(updateDebugInfoRunnable);
        } else {
            debugInfoTextView.setVisibility(View.GONE);
        }

        // Zero means start from the beginning. Any other value comes from onPause, network loss or
        // the resume dialog.
        if (playerPosition != 0) {
            player.seekTo(playerPosition);
        }

        // Rebuilt on every start, so the controls act on the current underlying player.
        mPlayer = new PlayerControl(player.getPlayer());

        if (PreferenceManager.getDefaultSharedPreferences(this).getInt(Storage.Keys.CONTENT_WATCHING_NOTIFICATION_PERIOD, 0) > 0) {
            // Remove-then-post sends one UPDATE at once; the runnable then reschedules itself.
            handler.removeCallbacks(contentWatchingRunnable);
            handler.post(contentWatchingRunnable);
        }

        selectInitialTracks();
    }

    /**
     * Loads the saved audio and video choices for this content code, falling back to automatic
     * video. A thread then polls every 100 ms until the player is READY and posts the selection to
     * the main thread.
     */
    private void selectInitialTracks() {
        // reading current user settings
        JSONObject audioStreams = UserSettings.getMovieAudioStreams();

        selectedAudioTrack = media_content_code == null ? null :
                Track.deserializeFromString(audioStreams.optString(media_content_code, ""));

        JSONObject videoStreams = UserSettings.getMovieVideoStreams();
        selectedVideoTrack = media_content_code == null ? null :
                Track.deserializeFromString(videoStreams.optString(media_content_code, ""));
        if (selectedVideoTrack == null) {
            // The automatic video choice is built from Player's AUTO group, track and name
            // constants.
            selectedVideoTrack = new Track(C.TRACK_TYPE_VIDEO, Player.GROUP_INDEX_AUTO, Player.TRACK_INDEX_AUTO, Player.TRACK_NAME_AUTO);
        }
        initialTrackSelectorThread = new Thread() {
            @Override
            public void run() {
                while (!isInterrupted()) {
                    // Track lists are only usable once the player reports STATE_READY.
                    if (player.getPlaybackState() == ExoPlayer.STATE_READY) {

                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                // isInterrupted() here is the selector thread's own flag, because
                                // a Runnable has no such method. The thread ends right after this
                                // post, so releasePlayer may find it dead and not interrupt it: a
                                // released player (getPlayer() null) skips the stale selection too.
                                if (isInterrupted() || player.getPlayer() == null) return;

                                // With no saved audio choice, the first audio track is used. If
                                // there is none, audio selection is left untouched.
                                if (selectedAudioTrack == null) {
                                    selectedAudioTrack = player.getFirstAudioTrack();
                                }
                                if (selectedAudioTrack != null) {
                                    player.setSelectedTrack(selectedAudioTrack);
                                }
                                player.setSelectedTrack(selectedVideoTrack);
                            }
                        });
                        // The selection is posted only once, then the thread ends.
                        break;
                    }
                    else {
                        if (isInterrupted()) return;
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                }

            }
        };

        initialTrackSelectorThread.start();
    }

    /**
     * Stops subtitle polling, position saves and the dialog countdown, then releases playback.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        subtitleDisplayHandler.removeCallbacks(subtitleRunnable);
        handler.removeCallbacks(positionRunnable);
        handler.removeCallbacks(titleRunnable);
        releasePlayer();
    }

    /**
     * Called from onPause, onDestroy and on network loss. It stops debug updates and the player,
     * lets the screen sleep, interrupts a pending track selection and stops the watching updates.
     * When the period preference is positive, it also reports STOP for sessionId.
     */
    private void releasePlayer() {
        handler.removeCallbacks(updateDebugInfoRunnable);
        player.releasePlayer();
        releaseKeepScreenOn();
        // Only a live thread needs interrupting. A finished one's posted selection is skipped by
        // the getPlayer() check inside it.
        if (initialTrackSelectorThread != null && initialTrackSelectorThread.isAlive()) {
            initialTrackSelectorThread.interrupt();
        }
        handler.removeCallbacks(contentWatchingRunnable);
        if (PreferenceManager.getDefaultSharedPreferences(this).getInt(Storage.Keys.CONTENT_WATCHING_NOTIFICATION_PERIOD, 0) > 0) {
            Storage.contentWatching(Storage.ContentWatchingAction.STOP, media_content_code, Storage.ServiceType.VOD, 0, sessionId, new Storage.CompletionListener() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError(String errorMessage) {
                    Log.e(TAG, errorMessage);
                }
            });
        }
    }

    /**
     * Any touch anywhere restarts the 3-second auto-hide timer. The result of normal dispatch is
     * returned unchanged.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean result = super.dispatchTouchEvent(ev);

        handler.removeCallbacks(hideSystemBarsRunnable);
        handler.postDelayed(hideSystemBarsRunnable, 3000);

        return result;
    }

    private void acquireKeepScreenOn() {
        Log.d(TAG, "KEEP_SCREEN_ON");
        // The screen stays awake only while playback is ready and playing; the player listener
        // clears the flag otherwise.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void releaseKeepScreenOn() {
        Log.d(TAG, "KEEP_SCREEN_OFF");
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Listener invoked by the player when player state changes.
     *
     */
    class ExoPlayerListener implements ExoPlayer.EventListener {

        @Override
        public void onTimelineChanged(Timeline timeline, @Nullable Object manifest, int reason) {
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
        }

        /**
         * Maps player states to screen behavior. The screen stays awake only while ready and
         * playing, the loading indicator hides on READY, and the end of playback resets the saved
         * position and, with finishOnEnd, closes the screen.
         */
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            Log.d(TAG, "Player state = " + player.getPlayerState(playbackState));

            if (playbackState == ExoPlayer.STATE_READY && player.isPlaying()) {
                acquireKeepScreenOn();
            } else {
                releaseKeepScreenOn();
            }
            if (playbackState == ExoPlayer.STATE_READY) {
                loadingPlayer.setVisibility(View.GONE);
            }
            if (playbackState == ExoPlayer.STATE_ENDED && finishOnEnd) {
                // finish() only schedules closing, so the position reset below still runs.
                finish();
            }
            if (playbackState == ExoPlayer.STATE_ENDED) {
                saveMoviePosition(0);
            }
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            // Playback errors are only logged. The loading indicator stays as it was.
            Log.e(TAG, error.getMessage(), error);
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

        }

		@Override
		public void onSeekProcessed() {
			
		}
    }
    private void showControls() {
        show();
    }

    private void hideControls() {
        hide();
    }


    /**
     * Message id for the progress refresh loop in mHandler.
     */
    private static final int SHOW_PROGRESS = 2;
    /**
     * While the controls are shown, not being dragged and the player is playing, this refreshes
     * progress and reschedules itself at the next whole second. At position 12345 ms, the delay is
     * 1000 - 345 = 655 ms, so the next update lands at 13000.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int pos;
            switch (msg.what) {
                case SHOW_PROGRESS:
                    pos = setProgress();
                    if (!mDragging && mShowing && mPlayer != null && mPlayer.isPlaying()) {
                        msg = obtainMessage(SHOW_PROGRESS);
                        sendMessageDelayed(msg, 1000 - (pos % 1000));
                    }
                    break;
            }
        }
    };

    /**
     * The pause button toggles between playing and paused.
     */
    private View.OnClickListener mPauseListener = new View.OnClickListener() {
        public void onClick(View v) {
            doPauseResume();
        }
    };

    private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        public void onStartTrackingTouch(SeekBar bar) {
            mDragging = true;
            mHandler.removeMessages(SHOW_PROGRESS);
        }

        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            // mPlayer is null until immediatelyPlay runs.
            if (!fromuser || mPlayer == null) {
                // We're not interested in programmatically generated changes to
                // the progress bar's position, nor in drags before playback started.
                return;
            }

            // Progress runs from 0 to 1000, so a 7200000 ms movie dragged to 250 seeks to 1800000
            // ms. The long cast keeps the product from overflowing int. Seeks happen continuously
            // during the drag.
            long newposition = (mPlayer.getDuration() * (long) progress) / 1000L;
            mPlayer.seekTo((int) newposition);
            if (mCurrentTime != null)
                mCurrentTime.setText(stringForTime((int) newposition));
        }

        // Releasing the thumb redraws progress and the pause icon and restarts the refresh loop.
        public void onStopTrackingTouch(SeekBar bar) {
            mDragging = false;
            setProgress();
            updatePausePlay();

            // Ensure that progress is properly updated in the future.
            mHandler.sendEmptyMessage(SHOW_PROGRESS);
        }
    };

    /**
     * Looks up the control views, wires the pause button and seek bar, and builds the overflow
     * popup menu.
     */
    private void initPlayerControls() {
        playerControls = (ViewGroup)findViewById(R.id.player_controls);

        mPauseButton = (ImageView) findViewById(R.id.pause);
        if (mPauseButton != null) {
            mPauseButton.requestFocus();
            mPauseButton.setOnClickListener(mPauseListener);
        }

        overflowButton = (ImageView) findViewById(R.id.overflow_button);

        if (hideAudioStreams) {
            overflowButton.setVisibility(View.GONE);
        }
        // The popup is anchored to the overflow button and is opened by onOverflowClick.
        popup = new PopupMenu(this, overflowButton);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.audio_tracks:
                        showAudioTracks();
                        return true;
                    case R.id.quality:
                        showQuality();
                        return true;
                    case R.id.subtitles:
                        showSubtitles();
                        return true;
                    default:
                        return false;
                }
            }
        });
        popup.getMenuInflater().inflate(R.menu.menu_movie_player, popup.getMenu());

        mProgress = (SeekBar) findViewById(R.id.mediacontroller_progress);
        if (mProgress != null) {
            if (mProgress instanceof SeekBar) {
                mProgress.setOnSeekBarChangeListener(mSeekListener);
                mProgress.getProgressDrawable();
            }
            // A maximum of 1000 makes progress per-mille of the duration, as setProgress and the
            // seek listener assume.
            mProgress.setMax(1000);
        }

        mEndTime = (TextView) findViewById(R.id.time);
        mCurrentTime = (TextView) findViewById(R.id.time_current);
        // One builder is shared by every stringForTime call and is reset each time.
        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
    }

    public void onOverflowClick(View view) {
        popup.show();
    }

    /**
     * Lists the audio tracks and highlights the current one. Picking an entry switches to it and
     * saves the choice for this content code.
     */
    private void showAudioTracks() {
        // No tracks to list before playback started.
        if (player.getPlayer() == null)
            return;
        final List<Track> audioTracks = player.getTracks(C.TRACK_TYPE_AUDIO);
        if (!audioTracks.isEmpty()) {
            // Refreshes the highlight from the player's actual selection whenever tracks exist.
            selectedAudioTrack = player.getSelectedTrack(C.TRACK_TYPE_AUDIO);
        }
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(videoView.getContext());
        builder.setTitle(R.string.dialog_title_select_audio_track)
            .setAdapter(new ArrayAdapter<Track>(this, android.R.layout.simple_list_item_1, audioTracks) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    // Color 0 is transparent, which clears highlights left on recycled rows.
                    view.setBackgroundColor(audioTracks.get(position).equals(selectedAudioTrack) ? Color.LTGRAY : 0);
                    return view;
                }
            },
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.d(TAG, "select audio track " + which);
                    Track track = audioTracks.get(which);
                    player.setSelectedTrack(track);
                    selectedAudioTrack = track;
                    saveAudioStreamsUserSetting();
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // cancel
                }
            });
        android.support.v7.app.AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Same as the audio dialog, but the highlight is the last chosen, saved or automatic video
     * track, not read back from the player.
     */
    private void showQuality() {
        if (player.getPlayer() == null)
            return;
        final List<Track> videoTracks = player.getTracks(C.TRACK_TYPE_VIDEO);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(videoView.getContext());
        builder.setTitle(R.string.dialog_title_select_quality)
                .setAdapter(new ArrayAdapter<Track>(this, android.R.layout.simple_list_item_1, videoTracks) {
                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                View view = super.getView(position, convertView, parent);
                                view.setBackgroundColor(videoTracks.get(position).equals(selectedVideoTrack) ? Color.LTGRAY : 0);
                                return view;
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.d(TAG, "select video track " + which);
                                Track track = videoTracks.get(which);
                                player.setSelectedTrack(track);
                                selectedVideoTrack = track;
                                saveVideoStreamsUserSetting();
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel
                    }
                });
        android.support.v7.app.AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Caps the per-movie map near 1000 entries. At 1000 or more, length - 999 keys are dropped
     * from the iterator's start, so 1000 entries lose 1, and putting this movie gives 1000 again
     * (999 if its own key was dropped). The new JSON is sent to the server.
     */
    private void saveAudioStreamsUserSetting() {
        JSONObject audioStreams = UserSettings.getMovieAudioStreams();
        try {
            if (audioStreams.length() >= 1000) {
                int toRemove = audioStreams.length() - 999;
                for (Iterator<String> iterator = audioStreams.keys(); iterator.hasNext(); ) {
                    iterator.next();
                    iterator.remove();
                    toRemove--;
                    if (toRemove <= 0) break;
                }
            }
            audioStreams.put(media_content_code, selectedAudioTrack.serializeToString());
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        final String newAudioStreamsUserSettingsValue = audioStreams.toString();

        Storage.setUserSetting(UserSettings.NAME_AUDIO_STREAMS_MOVIE, newAudioStreamsUserSettingsValue, new Storage.CompletionListener() {
            @Override
            public void onSuccess() {
                // The local cache is updated only after the server accepts the value.
                Storage.userSettings.put(UserSettings.NAME_AUDIO_STREAMS_MOVIE, newAudioStreamsUserSettingsValue);
                UserSettings.updateMovieAudioStreams();
            }

            @Override
            public void onError(String errorMessage) {
                Toast.makeText(MoviePlayerActivity.this, R.string.error_cannot_save_audio_track, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Same capping and upload as the audio setting, for the video choice.
     */
    private void saveVideoStreamsUserSetting() {
        JSONObject videoStreams = UserSettings.getMovieVideoStreams();
        try {
            if (videoStreams.length() >= 1000) {
                int toRemove = videoStreams.length() - 999;
                for (Iterator<String> iterator = videoStreams.keys(); iterator.hasNext(); ) {
                    iterator.next();
                    iterator.remove();
                    toRemove--;
                    if (toRemove <= 0) break;
                }
            }
            videoStreams.put(media_content_code, selectedVideoTrack.serializeToString());
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        final String newVideoStreamsUserSettingsValue = videoStreams.toString();



        Storage.setUserSetting(UserSettings.NAME_VIDEO_STREAMS_MOVIE, newVideoStreamsUserSettingsValue, new Storage.CompletionListener() {
            @Override
            public void onSuccess() {
                Storage.userSettings.put(UserSettings.NAME_VIDEO_STREAMS_MOVIE, newVideoStreamsUserSettingsValue);
                UserSettings.updateMovieVideoStreams();
            }

            @Override
            public void onError(String errorMessage) {
                Toast.makeText(MoviePlayerActivity.this, R.string.error_cannot_save_video_track, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The first entry is a placeholder with no locale that turns subtitles off; its label depends
     * on whether a track is active. The server list follows it.
     */
    private void showSubtitles() {
        final List<Storage.Subtitle> menuItems = new ArrayList<>();
        menuItems.add(new Storage.Subtitle()
        {
            @Override
            public String toString() {
                if (currentSrt == null)
                    return getString(R.string.player_menu_vod_subtitle_disabled);
                else
                    return getString(R.string.player_menu_vod_subtitle_disable);
            }
        });
        menuItems.addAll(subtitles);

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(videoView.getContext());
        builder.setTitle(R.string.dialog_title_subtitles)
                .setAdapter(new ArrayAdapter<Storage.Subtitle>(this, android.R.layout.simple_list_item_1, menuItems) {
                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                View view = super.getView(position, convertView, parent);

                                Storage.Subtitle subtitle = getItem(position);

                                // Highlights the active language, or the placeholder when
                                // subtitles are off.
                                if (currentSrt != null && currentSrt.language.equals(subtitle.language))
                                    view.setBackgroundColor(Color.LTGRAY);
                                else if (currentSrt == null && subtitle.getLocale() == null)
                                    view.setBackgroundColor(Color.LTGRAY);
                                else
                                    view.setBackgroundColor(0);

                                return view;
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Storage.Subtitle subtitle = menuItems.get(which);
                                // commit() writes the language synchronously, so the choice is
                                // stored before the dialog closes.
                                PreferenceManager.getDefaultSharedPreferences(MoviePlayerActivity.this).edit().putString("subtitle language", subtitle.language).commit();
                                // The placeholder has no locale. Clearing currentSrt makes
                                // subtitleRunnable hide the text on its next tick.
                                if (subtitle.getLocale() == null) {
                                    currentSrt = null;
                                } else {
                                    changeSubtitle(subtitle);
                                }
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel
                    }
                });
        android.support.v7.app.AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Downloads and parses the SRT file on a new thread. On success currentSrt is replaced and
     * shows within one 100 ms poll; any exception is only logged and the previous track stays.
     */
    private void changeSubtitle(final Storage.Subtitle subtitle) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String subtitleUrl = subtitle.url;
                    InputStream is = new URL(subtitleUrl).openStream();
                    FormatSRT formatSRT = new FormatSRT();
                    currentSrt = formatSRT.parseFile(is);
                    currentSrt.language = subtitle.language;
                    Log.w(TAG, subtitleUrl + " srt.warnings=" + currentSrt.warnings);
                } catch (Exception e) {
                    Log.e(TAG, "Exception", e);
                }
            }
        }).start();
    }

    /**
     * Does nothing without a content code. Otherwise it applies the same 1000-entry cap, stores
     * the position in seconds and uploads it; the local cache updates only on success.
     */
    private void saveMoviePosition(int seconds) {
        if (media_content_code == null)
            return;
        JSONObject moviePositions = UserSettings.getMoviePositions();
        try {
            if (moviePositions.length() >= 1000) {
                int toRemove = moviePositions.length() - 999;
                for (Iterator<String> iterator = moviePositions.keys(); iterator.hasNext(); ) {
                    iterator.next();
                    iterator.remove();
                    toRemove--;
                    if (toRemove <= 0) break;
                }
            }
            moviePositions.put(media_content_code, seconds);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        final String newMoviePositionsUserSettingsValue = moviePositions.toString();
        Storage.setUserSetting(UserSettings.NAME_MOVIE_POSITIONS, newMoviePositionsUserSettingsValue, new Storage.CompletionListener() {
            @Override
            public void onSuccess() {
                Storage.userSettings.put(UserSettings.NAME_MOVIE_POSITIONS, newMoviePositionsUserSettingsValue);
                UserSettings.updateMoviePositions();
            }

            @Override
            public void onError(String errorMessage) {
                Toast.makeText(MoviePlayerActivity.this, R.string.error_cannot_save_movie_position, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Toggles play and pause, then updates the button icon.
     */
    private void doPauseResume() {
        // Taps before playback started (no player yet) are ignored.
        if (mPlayer == null) {
            return;
        }
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
        } else {
            mPlayer.start();
        }
        updatePausePlay();
    }

    private void updatePausePlay() {
        if (mPauseButton == null || mPlayer == null) {
            return;
        }
        if (mPlayer.isPlaying()) {
            mPauseButton.setImageResource(R.drawable.ic_pause_white_36dp);
        } else {
            mPauseButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
        }
    }

    /**
     * Formats milliseconds as [h:]mm:ss. For example, 3723000 ms gives "1:02:03" and 754000 ms
     * gives "12:34".
     */
    private String stringForTime(int timeMs) {
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours   = totalSeconds / 3600;

        // The Formatter appends to mFormatBuilder, so it is emptied before each format.
        mFormatBuilder.setLength(0);
        if (hours > 0) {
            return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return mFormatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    /**
     * Draws progress, buffer level and both time labels, and returns the position in ms. It
     * returns 0 with no player or during a drag.
     */
    private int setProgress() {
        if (mPlayer == null || mDragging) {
            return 0;
        }
        int position = mPlayer.getCurrentPosition();
        int duration = mPlayer.getDuration();
        if (mProgress != null) {
            if (duration > 0) {
                // use long to avoid overflow
                long pos = 1000L * position / duration;
                mProgress.setProgress((int) pos);
            }
            int percent = mPlayer.getBufferPercentage();
            // Buffer percent 0 to 100 is scaled by 10 to the 0 to 1000 range.
            mProgress.setSecondaryProgress(percent * 10);
        }

        if (mEndTime != null)
            mEndTime.setText(stringForTime(duration));
        if (mCurrentTime != null)
            mCurrentTime.setText(stringForTime(position));

        return position;
    }

    /**
     * Show the controller on screen.
     */
    public void show() {
        // Only the first show draws progress, focuses pause and reveals the panel. Each call
        // refreshes the icon and kicks the refresh loop.
        if (!mShowing) {
            setProgress();
            if (mPauseButton != null) {
                mPauseButton.requestFocus();
            }
            playerControls.setVisibility(View.VISIBLE);
            mShowing = true;
        }
        updatePausePlay();

        // cause the progress bar to be updated even if mShowing
        // was already true.
        mHandler.sendEmptyMessage(SHOW_PROGRESS);
    }

    /**
     * Hide the controller from the screen.
     */
    public void hide() {
        if (mShowing) {
            // Stops the refresh loop, which would otherwise keep updating hidden views.
            mHandler.removeMessages(SHOW_PROGRESS);
            playerControls.setVisibility(View.GONE);
            mShowing = false;
        }
    }

    BroadcastReceiver networkStateReceiver = new NetworkStateReceiver();

    String sessionId;

    /**
     * Losing connectivity saves the position and releases playback. Regaining it restarts
     * playback, unless mobile data is disallowed and in use, in which case only a popup is shown.
     */
    public class NetworkStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
                Log.d(TAG, "There's no network connectivity");
                if (player.getPlayer() != null)
                    playerPosition = player.getPlayerPosition();
                Log.d(TAG, "no_connectivity playerPosition=" + playerPosition);
                releasePlayer();
            } else {
                Log.d(TAG, "Network connected");
                if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_allow_use_mobile_data", true) && Utils.isMobileData()) {
                    Utils.showMobileDataPopup(MoviePlayerActivity.this);
                } else {
                    Log.d(TAG, "playURL() in onReceive()");
                    // Skips the restart when a player is already active, so repeated broadcasts
                    // don't start a second stream.
                    if (player.getPlayer() == null) {
                        checkBeforePlay();
                    }
                }
            }
        }
    }

    /**
     * Reports an UPDATE with the position in whole seconds, then reschedules itself after the
     * period preference, given in seconds: a period of 30 gives 30000 ms. A period of 0 ends the
     * loop.
     */
    Runnable contentWatchingRunnable = new Runnable() {
        @Override
        public void run() {
            Storage.contentWatching(Storage.ContentWatchingAction.UPDATE, media_content_code, Storage.ServiceType.VOD, (int)(player.getPlayerPosition() / 1000), sessionId, new Storage.CompletionListener() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError(String errorMessage) {
                    Log.e(TAG, errorMessage);
                }
            });

            int delay = PreferenceManager.getDefaultSharedPreferences(MoviePlayerActivity.this).getInt(Storage.Keys.CONTENT_WATCHING_NOTIFICATION_PERIOD, 0);
            if (delay > 0) {
                handler.removeCallbacks(contentWatchingRunnable);
                handler.postDelayed(contentWatchingRunnable, delay * 1000);
            }
        }
    };
}
