package tv.evtaro.android.mobile;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import com.google.android.exoplayer2.ExoPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Background radio playback that RadioPlayer connects to: a media session that plays the URL it is
 * given through Player, publishes the playback state and the station metadata, and keeps the
 * media notification in the foreground while playing.
 */
public class MusicService extends MediaBrowserServiceCompat {
    private static final String TAG = "MusicService";
    private static final int NOTIFICATION_ID = 1;

    private MediaSessionCompat session;
    private Player player;

    @Override
    public void onCreate() {
        super.onCreate();
        session = new MediaSessionCompat(this, TAG);
        session.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        session.setCallback(new SessionCallback());
        // The notification opens the radio screen.
        session.setSessionActivity(PendingIntent.getActivity(this, 0,
                new Intent(this, RadioActivity.class), PendingIntent.FLAG_IMMUTABLE));
        // RadioPlayer reads the state as soon as it connects, so there is one from the start.
        setState(PlaybackStateCompat.STATE_NONE);
        setSessionToken(session.getSessionToken());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Play and pause from the notification arrive here through MediaButtonReceiver.
        MediaButtonReceiver.handleIntent(session, intent);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (player != null)
            player.releasePlayer();
        session.release();
        super.onDestroy();
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        return new BrowserRoot(TAG, null);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        result.sendResult(new ArrayList<MediaBrowserCompat.MediaItem>());
    }

    /**
     * Publishes the state. Playing puts the service in the foreground with the notification,
     * paused leaves the notification (now with play) in place, any other state removes it.
     */
    private void setState(int state) {
        session.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP)
                .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1)
                .build());
        if (state == PlaybackStateCompat.STATE_PLAYING) {
            startForeground(NOTIFICATION_ID, MediaNotificationHelper.createNotification(this, session));
        }
        else if (state == PlaybackStateCompat.STATE_PAUSED) {
            stopForeground(false);
            NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, MediaNotificationHelper.createNotification(this, session));
        }
        else {
            stopForeground(true);
        }
    }

    private class SessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            Log.d(TAG, "onPlayFromMediaId " + mediaId);
            session.setMetadata(new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, extras.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE))
                    .putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, (Bitmap) extras.getParcelable(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON))
                    .build());
            if (player != null)
                player.releasePlayer();
            player = new Player(null, MusicService.this, new PlayerListener());
            player.playURL(extras.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI), true);
            session.setActive(true);
            // Started as well as bound, so playback outlives the activity that connected.
            startService(new Intent(MusicService.this, MusicService.class));
        }

        @Override
        public void onPlay() {
            if (player != null)
                player.start();
        }

        @Override
        public void onPause() {
            if (player != null)
                player.pause();
        }

        @Override
        public void onStop() {
            if (player != null) {
                player.releasePlayer();
                player = null;
            }
            setState(PlaybackStateCompat.STATE_STOPPED);
            stopSelf();
        }
    }

    /**
     * Playing is published only once the stream is ready; a pause is published as soon as asked.
     */
    private class PlayerListener implements ExoPlayer.EventListener {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            if (!playWhenReady)
                setState(PlaybackStateCompat.STATE_PAUSED);
            else if (playbackState == ExoPlayer.STATE_READY)
                setState(PlaybackStateCompat.STATE_PLAYING);
        }
    }
}
