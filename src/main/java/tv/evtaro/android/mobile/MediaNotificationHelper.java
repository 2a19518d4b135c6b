/*
 * Builds the media playback notification from a media session's current state. The session's
 * controller supplies the metadata and the playback state. These pick a single play or stop action
 * and fill the title, artwork and tap target. The helper holds no state, so callers pass a context
 * and a session on each call and must handle a null result.
 */
package tv.evtaro.android.mobile;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import eu.friendstv.android.mobile.R;

public class MediaNotificationHelper {

    private MediaNotificationHelper() {

    }

    /**
     * Returns null when the session has no metadata or no playback state yet, so a caller that
     * posts the notification has to check for null first.
     */
    public static Notification createNotification(Context context, MediaSessionCompat sessionCompat) {
        MediaControllerCompat mediaControllerCompat = sessionCompat.getController();
        MediaMetadataCompat metadataCompat = mediaControllerCompat.getMetadata();
        PlaybackStateCompat stateCompat = mediaControllerCompat.getPlaybackState();
        if (metadataCompat == null || stateCompat == null) {
            return null;
        }

        NotificationCompat.Action action;
        // Only STATE_PLAYING gets the stop button, and that button sends a pause media button
        // event. Every other state, including paused, buffering or stopped, shows play.
        if (stateCompat.getState() == PlaybackStateCompat.STATE_PLAYING) {
            action = new NotificationCompat.Action(R.drawable.ic_stop_white_24dp,
                    context.getString(R.string.label_stop),
                    MediaButtonReceiver.buildMediaButtonPendingIntent(context,
                            PlaybackStateCompat.ACTION_PAUSE));
        } else {
            action = new NotificationCompat.Action(R.drawable.ic_play_arrow_white_24dp,
                    context.getString(R.string.label_play),
                    MediaButtonReceiver.buildMediaButtonPendingIntent(context,
                            PlaybackStateCompat.ACTION_PLAY));
        }

        MediaDescriptionCompat descriptionCompat = metadataCompat.getDescription();
        Bitmap artwork = descriptionCompat.getIconBitmap();

        // Public visibility shows the full content on the lock screen. A tap opens the session's
        // activity, and the timestamp is hidden.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder
                .addAction(action)
                .setSmallIcon(R.drawable.ic_notification)
                .setShowWhen(false)
                .setContentIntent(mediaControllerCompat.getSessionActivity())
                .setContentTitle(descriptionCompat.getTitle())
                .setLargeIcon(artwork)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        return builder.build();
    }
}
