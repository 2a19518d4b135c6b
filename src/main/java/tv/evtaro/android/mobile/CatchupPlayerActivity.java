/*
 * Ties a Player to the activity lifecycle: onCreate finds the views and builds the Player,
 * onResume calls checkBeforePlay when getPlayer() is null, and onPause calls releasePlayer, which
 * saves the position so the next resume seeks back to it. checkBeforePlay holds playback until the
 * START report succeeds and closes the activity if it fails. Both repeating tasks share one
 * Handler: progressRunnable refreshes the controls every second, and contentWatchingRunnable sends
 * UPDATE reports. releasePlayer removes both tasks before releasing the player.
 */
package tv.evtaro.android.mobile;

import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.ExoPlayer;

import eu.friendstv.android.mobile.R;

import java.util.UUID;

import tv.evtaro.android.transport.Storage;

/**
 * Catch-up player: plays the "media_url" ticket URL of a past programme through Player, with
 * pause/play, a seek bar and the position. When content_watching_notification_period is above 0
 * it reports the programme ("media_content_code") as CATCHUP: START before playing, UPDATE with
 * the position every period seconds and STOP on release.
 */
public class CatchupPlayerActivity extends AppCompatActivity {
    private static final String TAG = "CatchupPlayerActivity";

    public static final String MEDIA_URL = "media_url";
    public static final String MEDIA_CONTENT_CODE = "media_content_code";

    Handler handler = new Handler();
    String url;
    String media_content_code;
    /**
     * A new id is made for each START in checkBeforePlay, and the following UPDATE and STOP
     * reports reuse it. It stays null while the period is 0.
     */
    String sessionId;
    Player player;
    View loadingPlayer;
    View playerControls;
    ImageView pauseButton;
    SeekBar progress;
    TextView endTime;
    TextView currentTime;
    // Position in milliseconds kept across a release, so playback resumes there.
    long playerPosition;

    Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            updateControls();
            // Reschedules itself each second until releasePlayer removes it.
            handler.postDelayed(this, 1000);
        }
    };

    Runnable contentWatchingRunnable = new Runnable() {
        @Override
        public void run() {
            // The player reports milliseconds; contentWatching turns them into whole seconds.
            contentWatching(Storage.ContentWatchingAction.UPDATE, player.getPlayerPosition(),
                    logErrors);
            // The period is re-read on every run; 0 ends the reports.
            if (getPeriod() > 0) handler.postDelayed(this, getPeriod() * 1000);
        }
    };

    Storage.CompletionListener logErrors = new Storage.CompletionListener() {
        @Override
        public void onSuccess() {
        }

        @Override
        public void onError(String errorMessage) {
            Log.e(TAG, errorMessage);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = getIntent().getStringExtra(MEDIA_URL);
        media_content_code = getIntent().getStringExtra(MEDIA_CONTENT_CODE);
        setContentView(R.layout.activity_catchup_player);
        loadingPlayer = findViewById(R.id.loading_player);
        playerControls = findViewById(R.id.player_controls);
        pauseButton = (ImageView) findViewById(R.id.pause);
        progress = (SeekBar) findViewById(R.id.mediacontroller_progress);
        endTime = (TextView) findViewById(R.id.time);
        currentTime = (TextView) findViewById(R.id.time_current);
        SurfaceView videoView = (SurfaceView) findViewById(R.id.video_view);
        // A tap on the picture shows or hides the controls.
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playerControls.setVisibility(playerControls.getVisibility() == View.VISIBLE
                        ? View.GONE : View.VISIBLE);
            }
        });
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player.isPlaying()) player.pause();
                else player.start();
                updateControls();
            }
        });
        // The seek bar is in per-mille of the duration.
        progress.setMax(1000);
        progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
                // updateControls' own setProgress calls also arrive here, and fromUser keeps them
                // from seeking. Example: value 250 with a duration of 3,600,000 ms seeks to
                // 900,000 ms. Multiplying before dividing keeps the precision, and no seek happens
                // while the duration is unknown.
                if (fromUser && player.getPlayerDuration() > 0)
                    player.seekTo(player.getPlayerDuration() * value / 1000);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        // Built once, with the surface holder; each resume and pause plays and releases through
        // this same object.
        player = new Player(videoView.getHolder(), this, new ExoPlayer.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                if (playbackState == ExoPlayer.STATE_READY)
                    loadingPlayer.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A player already running (started after an earlier pause) is kept.
        if (player.getPlayer() == null) checkBeforePlay();
    }

    @Override
    protected void onPause() {
        super.onPause();
        releasePlayer();
    }

    private int getPeriod() {
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getInt(Storage.Keys.CONTENT_WATCHING_NOTIFICATION_PERIOD, 0);
    }

    private void contentWatching(Storage.ContentWatchingAction action, long position,
                                 Storage.CompletionListener listener) {
        // Integer division truncates, so 90,500 ms is reported as 90 seconds.
        Storage.contentWatching(action, media_content_code, Storage.ServiceType.CATCHUP,
                (int) (position / 1000), sessionId, listener);
    }

    private void checkBeforePlay() {
        if (getPeriod() > 0) {
            sessionId = UUID.randomUUID().toString();
            contentWatching(Storage.ContentWatchingAction.START, playerPosition,
                    new Storage.CompletionListener() {
                        @Override
                        public void onSuccess() {
                            play();
                        }

                        @Override
                        public void onError(String errorMessage) {
                            Toast.makeText(CatchupPlayerActivity.this, errorMessage,
                                    Toast.LENGTH_SHORT).show();
                            // When START fails, nothing plays and the activity closes.
                            finish();
                        }
                    });
        } else {
            play();
        }
    }

    private void play() {
        // Closes the radio player so the two do not play at once.
        if (RadioPlayer.mMediaBrowser != null) RadioPlayer.closePlayer();
        loadingPlayer.setVisibility(View.VISIBLE);
        player.playURL(url, true);
        // 0 means start from the beginning. That holds on the first play, because playerPosition
        // is only set in releasePlayer.
        if (playerPosition != 0) player.seekTo(playerPosition);
        handler.post(progressRunnable);
        // The first UPDATE comes one period after playback starts; a period of 30 waits 30,000 ms.
        if (getPeriod() > 0) handler.postDelayed(contentWatchingRunnable, getPeriod() * 1000);
    }

    private void releasePlayer() {
        handler.removeCallbacks(progressRunnable);
        handler.removeCallbacks(contentWatchingRunnable);
        // Callbacks are removed even when nothing is playing. The early return keeps a second
        // release from sending another STOP or overwriting the saved position.
        if (player.getPlayer() == null) return;
        // Read before the release, so that resume can seek back to it and the STOP report can
        // carry it.
        playerPosition = player.getPlayerPosition();
        player.releasePlayer();
        if (getPeriod() > 0)
            contentWatching(Storage.ContentWatchingAction.STOP, playerPosition, logErrors);
    }

    private void updateControls() {
        long position = player.getPlayerPosition();
        long duration = player.getPlayerDuration();
        // Example: position 600,000 of 2,400,000 ms gives 250 per mille. The guard avoids dividing
        // by zero or by a negative value while the duration is unknown.
        if (duration > 0) progress.setProgress((int) (1000 * position / duration));
        currentTime.setText(DateUtils.formatElapsedTime(position / 1000));
        // An unknown (negative) duration is shown as 00:00 instead of a negative time.
        endTime.setText(DateUtils.formatElapsedTime(Math.max(duration, 0) / 1000));
        pauseButton.setImageResource(player.isPlaying()
                ? R.drawable.ic_pause_white_36dp : R.drawable.ic_play_arrow_white_36dp);
    }
}
