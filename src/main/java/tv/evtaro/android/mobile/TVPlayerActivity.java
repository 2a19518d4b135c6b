/*
 * A channel change runs setChannel, then checkBeforePlay, which opens a watching session first
 * when reporting is on and plays only after the server accepts it. playURL then either plays the
 * direct URL or fetches a ticket first, and immediatelyPlay hands the URL to Player and schedules
 * the periodic UPDATE reports. onResume starts playback only when the intent asked for it, while
 * onPause goes through releasePlayer, which cancels the pending report and sends STOP. The ticket
 * path fields are shared with Player's 403 handling: originalTicketPath is set on each play, and
 * newTicketPath and previousTicketPath on each renewal.
 */
package tv.evtaro.android.mobile;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.ExoPlayer;

import eu.friendstv.android.mobile.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import tv.evtaro.android.mobile.Player.Track;
import tv.evtaro.android.transport.Storage;

/**
 * Live TV player, started by Utils.startTVPlayer. Plays "channel_url", or for an OTT channel
 * ("for_cdn") the URL of a ticket from Storage.requestTicket, through Player on a SurfaceView,
 * with the channel name, its programmes and a strip of all channels (a tap on the picture shows
 * it; a second tap on the channel shown in the summary plays it). Applies the tracks saved in
 * "audio_streams_tv" / "video_streams_tv" and reports watching as LIVE when
 * content_watching_notification_period is above 0. On HTTP 403 of an OTT stream, Player calls
 * back here; a new ticket's path goes to newTicketPath and SYNC_OBJECT wakes the loader.
 */
public class TVPlayerActivity extends AppCompatActivity {
    private static final String TAG = "TVPlayerActivity";

    /**
     * Holds the most recently created activity; onDestroy clears it only while it still points
     * here, so destroying an older instance leaves a newer one in place.
     */
    static TVPlayerActivity instance;

    // A ticket path is the ticket URL up to its last '/'; Player swaps it in the stream URLs.
    String originalTicketPath;
    /**
     * On each renewal this takes newTicketPath's old value, so the last two renewed paths are
     * kept; playURL resets both to null when a channel starts.
     */
    String previousTicketPath;
    String newTicketPath;
    /**
     * Used only for notifyAll after a renewal; the waiting loader is woken even when the new
     * ticket had no URL.
     */
    final Object SYNC_OBJECT = new Object();

    // A video ratio within 5% of the default is shown at the default.
    float default_aspect_ratio = 16f / 9f;
    float aspect_ratio_delta = 0.05f;
    /**
     * Portrait panel height is the screen width divided by this, e.g. 1080 px at 16/9 gives 607
     * px.
     */
    float aspect_ratio = default_aspect_ratio;

    /**
     * Main-thread handler that schedules the repeated watching reports.
     */
    Handler handler = new Handler();
    Player player;
    String url;
    String media_content_code;
    boolean forCdn;
    /**
     * From the intent; when false, nothing plays until a channel is picked in the strip.
     */
    boolean startPlayer;
    /**
     * Cleared on each play, so the saved tracks are applied once per stream, on its first READY.
     */
    boolean tracksSelected;
    /**
     * Generated in checkBeforePlay only when reporting is on; START, UPDATE and STOP of one play
     * share it.
     */
    String sessionId;
    Storage.OttTvChannel ottChannel;
    View loadingPlayer;
    ViewGroup videoViewPanel;
    TextView channelNameView;
    RecyclerView programsView;
    TVPlayerFastSwitchCompound fastSwitch;

    /**
     * Sends UPDATE and reschedules itself, reading the period again each time, so a changed
     * preference applies from the next report.
     */
    Runnable contentWatchingRunnable = new Runnable() {
        @Override
        public void run() {
            contentWatching(Storage.ContentWatchingAction.UPDATE, logErrors);
            handler.postDelayed(this, getPeriod() * 1000);
        }
    };

    /**
     * Listener for reports whose outcome does not affect playback: errors are only logged.
     */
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
        instance = this;
        setContentView(R.layout.activity_tv_player);
        loadingPlayer = findViewById(R.id.loading_player);
        videoViewPanel = (ViewGroup) findViewById(R.id.video_view_panel);
        channelNameView = (TextView) findViewById(R.id.channel_name);
        programsView = (RecyclerView) findViewById(R.id.programs);
        programsView.setLayoutManager(new LinearLayoutManager(this));
        startPlayer = getIntent().getBooleanExtra("start_player", false);
        setChannel(getIntent().getCharSequenceExtra("channel_name"),
                getIntent().getStringExtra("channel_url"),
                getIntent().getStringExtra("media_content_code"),
                getIntent().getBooleanExtra("for_cdn", false));
        layoutVideoPanel(getResources().getConfiguration());

        fastSwitch = new TVPlayerFastSwitchCompound(this,
                (RecyclerView) findViewById(R.id.fast_switch),
                (ViewGroup) findViewById(R.id.channel_summary_panel));
        fastSwitch.setAutoHideChannelSummary(true);
        fastSwitch.setListener(new TVPlayerFastSwitchCompound.Listener() {
            @Override
            public void handleOnClick(View view) {
                // The strip's item views carry their TvChannel as tag; an OttTvChannel marks a
                // channel that needs a ticket.
                Storage.TvChannel channel = (Storage.TvChannel) view.getTag();
                fastSwitch.hide();
                // Released before setChannel overwrites media_content_code, so the STOP report
                // still carries the old channel's code.
                releasePlayer();
                setChannel(Utils.getChannelName(channel), channel.url,
                        channel.media_content_code, channel instanceof Storage.OttTvChannel);
                checkBeforePlay();
            }
        });
        Storage.downloadTvChannels(new Runnable() {
            @Override
            public void run() {
                List<Storage.TvChannel> channels = Storage.tvChannelsByGroup.get(Storage.GROUP_ALL_CHANNELS);
                // Without an all-channels group the strip stays without an adapter.
                if (channels == null) return;
                fastSwitch.setAdapter(channels);
                fastSwitch.showCurrentChannelVisible(media_content_code);
            }
        });

        SurfaceView videoView = (SurfaceView) findViewById(R.id.video_view);
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fastSwitch.isVisible()) fastSwitch.hide();
                else fastSwitch.show();
            }
        });
        // One Player object serves every channel here; releasePlayer checks and frees its inner
        // player, and the same object is asked to play the next URL.
        player = new Player(videoView.getHolder(), this, new ExoPlayer.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                Log.d(TAG, "Player state = " + player.getPlayerState(playbackState));
                if (playbackState == ExoPlayer.STATE_READY) {
                    loadingPlayer.setVisibility(View.GONE);
                    if (!tracksSelected) selectInitialTracks();
                }
            }
        });
        // Runs on the loading thread, which waits on SYNC_OBJECT until the new ticket is in.
        player.setHttpForbiddenCallback(new Player.HttpForbiddenCallback() {
            @Override
            public void handle() {
                Storage.requestTicket(ottChannel, new Storage.OttTvTicketListener() {
                    @Override
                    public void onTicketReceived(Storage.OttTvChannel channel) {
                        // A ticket without a URL leaves both paths as they were.
                        if (channel.ticket.url != null) {
                            previousTicketPath = newTicketPath;
                            newTicketPath = getTicketPath(channel.ticket.url);
                        }
                        // Reset as in playURL, so the next 403 asks the server again.
                        channel.ticket.status = Storage.Ticket.Status.NO_TICKET;
                        synchronized (SYNC_OBJECT) {
                            SYNC_OBJECT.notifyAll();
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after each return as well, since onPause released the player.
        if (startPlayer) checkBeforePlay();
    }

    @Override
    protected void onPause() {
        super.onPause();
        releasePlayer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) instance = null;
    }

    /**
     * The D-pad's right and left keys reveal the channel strip, then move its highlight; a tap on
     * the highlighted channel plays it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                fastSwitch.changeToRight();
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                fastSwitch.changeToLeft();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        layoutVideoPanel(newConfig);
    }

    private void layoutVideoPanel(Configuration config) {
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
            setVideoViewPanelHeightLandscape();
        else
            setVideoViewPanelHeight();
    }

    /**
     * In portrait the picture spans the screen width at aspect_ratio.
     */
    void setVideoViewPanelHeight() {
        setPanelHeight((int) (getResources().getDisplayMetrics().widthPixels / aspect_ratio));
    }

    /**
     * In landscape the picture fills the screen, pushing the programmes out.
     */
    void setVideoViewPanelHeightLandscape() {
        setPanelHeight(ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private void setPanelHeight(int height) {
        ViewGroup.LayoutParams params = videoViewPanel.getLayoutParams();
        params.height = height;
        videoViewPanel.setLayoutParams(params);
    }

    /**
     * Shows the channel's name and its programmes from the current hour on for a day.
     */
    private void setChannel(CharSequence name, String url, final String code, boolean forCdn) {
        this.url = url;
        this.media_content_code = code;
        this.forCdn = forCdn;
        channelNameView.setText(name);
        // since is the start of the current hour, and one day is added to it for the end: at 14:37
        // the request covers 14:00 today to 14:00 tomorrow.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        Date since = c.getTime();
        c.add(Calendar.DAY_OF_MONTH, 1);
        Storage.downloadEPG(since, c.getTime(), Collections.singletonList(code),
                new Storage.DataListener<Map<String, List<Storage.TvProgram>>>() {
                    @Override
                    public void onReceived(Map<String, List<Storage.TvProgram>> data) {
                        // A channel missing from the answer gets an empty programme list.
                        List<Storage.TvProgram> programs = data.get(code);
                        programsView.setAdapter(new TVPlayerAdapter(programs != null ? programs
                                : new ArrayList<Storage.TvProgram>()));
                    }
                });
    }

    private int getPeriod() {
        // 0 when unset, which turns every watching report off.
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getInt(Storage.Keys.CONTENT_WATCHING_NOTIFICATION_PERIOD, 0);
    }

    private void contentWatching(Storage.ContentWatchingAction action, Storage.CompletionListener listener) {
        // Reads media_content_code and sessionId at call time, so a report for a channel must be
        // sent before setChannel replaces them.
        Storage.contentWatching(action, media_content_code, Storage.ServiceType.LIVE, 0, sessionId, listener);
    }

    private void checkBeforePlay() {
        if (getPeriod() > 0) {
            // A new session id for each start; UPDATE and STOP reuse it.
            sessionId = UUID.randomUUID().toString();
            contentWatching(Storage.ContentWatchingAction.START, new Storage.CompletionListener() {
                @Override
                public void onSuccess() {
                    playURL();
                }

                @Override
                public void onError(String errorMessage) {
                    // A refused START closes the activity without playing.
                    Toast.makeText(TVPlayerActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
        } else {
            playURL();
        }
    }

    private void playURL() {
        // Any open radio browser connection is closed before TV playback starts.
        if (RadioPlayer.mMediaBrowser != null) RadioPlayer.closePlayer();
        loadingPlayer.setVisibility(View.VISIBLE);
        if (forCdn) {
            // A fresh channel object on each play, kept in ottChannel so a 403 requests a ticket
            // for the same channel.
            ottChannel = new Storage.OttTvChannel();
            ottChannel.media_content_code = media_content_code;
            Storage.requestTicket(ottChannel, new Storage.OttTvTicketListener() {
                @Override
                public void onTicketReceived(Storage.OttTvChannel channel) {
                    String ticketUrl = channel.ticket.url;
                    // Reset after use, so a 403 asks for a new ticket.
                    channel.ticket.status = Storage.Ticket.Status.NO_TICKET;
                    if (ticketUrl == null) {
                        Toast.makeText(TVPlayerActivity.this, R.string.error_video_is_not_available, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    originalTicketPath = getTicketPath(ticketUrl);
                    previousTicketPath = null;
                    newTicketPath = null;
                    immediatelyPlay(ticketUrl);
                }
            });
        } else {
            immediatelyPlay(url);
        }
    }

    private static String getTicketPath(String ticketUrl) {
        // Keeps everything up to and including the last slash, e.g. "a/b/c.m3u8" gives "a/b/"; a
        // URL without a slash gives an empty string.
        return ticketUrl.substring(0, ticketUrl.lastIndexOf('/') + 1);
    }

    private void immediatelyPlay(String playerUrl) {
        tracksSelected = false;
        // Ticket renewal in Player is switched on only for OTT channels.
        player.setUpdateTicket(forCdn);
        player.playURL(playerUrl, true);
        // The first UPDATE comes one period after play starts, e.g. a period of 60 posts it after
        // 60000 ms.
        if (getPeriod() > 0) handler.postDelayed(contentWatchingRunnable, getPeriod() * 1000);
    }

    /**
     * Applies the audio and video tracks saved for this channel, if any, once the player is ready.
     */
    private void selectInitialTracks() {
        // Set first, so a later READY of the same stream does not apply the saved tracks again.
        tracksSelected = true;
        // Saved tracks are keyed by channel code; a null result leaves the player's own choice for
        // that kind.
        Track audio = Track.deserializeFromString(UserSettings.getTVAudioStreams().optString(media_content_code, ""));
        if (audio != null) player.setSelectedTrack(audio);
        Track video = Track.deserializeFromString(UserSettings.getTVVideoStreams().optString(media_content_code, ""));
        if (video != null) player.setSelectedTrack(video);
    }

    private void releasePlayer() {
        // Cancelled even when nothing is playing, so no UPDATE outlives the stream.
        handler.removeCallbacks(contentWatchingRunnable);
        // Returns when the inner player is already gone, e.g. after a channel switch, so STOP is
        // sent only once per started stream.
        if (player.getPlayer() == null) return;
        player.releasePlayer();
        if (getPeriod() > 0) contentWatching(Storage.ContentWatchingAction.STOP, logErrors);
    }
}
