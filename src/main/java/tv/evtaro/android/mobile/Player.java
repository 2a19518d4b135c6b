/*
 * Plays one URL through an ExoPlayer instance on an optional SurfaceHolder, picking a DASH,
 * SmoothStreaming, HLS or progressive source from the URI and reading it through a read-only cache
 * that sits over a custom HTTP data source. playURL must run first, because it builds the user
 * agent, data source factory, track selector and player that most other methods use; releasePlayer
 * clears them again. Tracks are passed to callers as Track values holding renderer type, group
 * index and track index, with -1/-1 meaning automatic video selection. When ticket updating is on,
 * CustomHttpDataSource rewrites ticket paths published by TVPlayerActivity.instance. On a 403 it
 * invokes the forbidden callback and waits on the activity's sync object before it retries. Video
 * size changes push an aspect ratio and panel height back into the activity when the context is a
 * TVPlayerActivity.
 */
package tv.evtaro.android.mobile;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.offline.FilteringManifestParser;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.hls.playlist.DefaultHlsPlaylistParserFactory;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifestParser;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;
import com.google.common.base.Predicate;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Each playURL call builds a fresh player and track selector into the fields below, and
 * releasePlayer frees the current one; the surface callbacks keep the player's video surface in
 * step with the holder's lifetime.
 */
public class Player implements SurfaceHolder.Callback {

    private static final String TAG = "Player";

    /**
     * Set in playURL before any factory is built, because buildHttpDataSourceFactory captures its
     * value at build time; before playURL it is null.
     */
    String userAgent;
    private Handler mainHandler;
    private DataSource.Factory dataSourceFactory;
    private SimpleExoPlayer player;
    private EventLogger eventLogger;
    /**
     * Read by CustomHttpDataSource.open on every request; it gates both the ticket path rewrite
     * and the 403 wait-and-retry.
     */
    private boolean updateTicket;
    /**
     * Invoked on a 403 only while updateTicket is true; with no callback set, the 403 is rethrown
     * straight away.
     */
    private HttpForbiddenCallback httpForbiddenCallback;

    /**
     * Added to each player built by playURL, so it receives that player's state and error events.
     */
    com.google.android.exoplayer2.Player.EventListener listener;
    SurfaceHolder surfaceHolder;
    private Context context;

    private static final String DOWNLOAD_CONTENT_DIRECTORY = "downloads";
    /**
     * Static so every Player in the process shares one SimpleCache: SimpleCache allows only one
     * instance per folder, so a second instance over the same directory would fail.
     */
    private static Cache downloadCache;
    private File downloadDirectory;

    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();

    /**
     * Created in playURL and set to null by releasePlayer; the track methods below dereference it,
     * so they need a prepared player.
     */
    private DefaultTrackSelector trackSelector;

    /**
     * A null holder skips callback registration, and playURL then attaches no video surface.
     */
    public Player(SurfaceHolder surfaceHolder, Context context, com.google.android.exoplayer2.Player.EventListener listener) {
        this.surfaceHolder = surfaceHolder;
        this.context = context;
        this.listener = listener;
        if (surfaceHolder != null)
            surfaceHolder.addCallback(this);
    }

    /**
     * Takes effect on the next request, because each CustomHttpDataSource reads the outer field
     * when it opens.
     */
    public void setUpdateTicket(boolean updateTicket) {
        this.updateTicket = updateTicket;
    }

    public void setHttpForbiddenCallback(HttpForbiddenCallback cb) {
        this.httpForbiddenCallback = cb;
    }

    /**
     * The begin flag becomes play-when-ready, so playback either starts as soon as enough is
     * buffered or the player prepares paused.
     */
    public void playURL(String url, boolean begin) {
        Log.d(TAG, "PLAY URL " + url);
        Uri uri = Uri.parse(url);
        String applicationName = context.getApplicationInfo()
                .loadLabel(context.getPackageManager()).toString();
        userAgent = Util.getUserAgent(context, applicationName);

        // The no-argument Handler binds to the calling thread's Looper, so playURL must run on a
        // thread that has one.
        mainHandler = new Handler();
        // Built after userAgent is set, because the HTTP factory inside it captures the user agent
        // at this point.
        dataSourceFactory = buildDataSourceFactory();

        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context);
        // Adaptive selection lets the selector switch between the video tracks of one group as
        // measured bandwidth changes.
        ExoTrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory();

        trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

        player = new SimpleExoPlayer.Builder(context, renderersFactory).setTrackSelector(trackSelector).build();
        // The movie player polls the state from its own thread; 2.14 throws there, where 2.9 only warned.
        player.setThrowsWhenUsingWrongThread(false);
        player.addListener(listener);

        eventLogger = new EventLogger(trackSelector);
        player.addAnalyticsListener(eventLogger);

        // Covers a surface that already exists; surfaceCreated attaches surfaces created later.
        if (surfaceHolder != null)
            player.setVideoSurfaceHolder(surfaceHolder);
        player.setPlayWhenReady(begin);
        player.addVideoListener(new PlayerVideoListener());
        // With no override extension the type comes from the URI alone, so a path ending in .m3u8
        // yields an HLS source and one ending in .mpd a DASH source.
        MediaSource mediaSource = buildMediaSource(uri, null);
        player.prepare(mediaSource);

    }

    /**
     * Every factory reads through dataSourceFactory, so manifests, playlists and media segments
     * all pass through the cache and the custom HTTP source. With no stream keys given, the
     * filtering parsers return each parsed manifest as it is.
     */
    private MediaSource buildMediaSource(Uri uri, @Nullable String overrideExtension) {
        @C.ContentType int type = Util.inferContentType(uri, overrideExtension);
        switch (type) {
            case C.TYPE_DASH:
                return new DashMediaSource.Factory(dataSourceFactory)
                        .setManifestParser(
                                new FilteringManifestParser<>(
                                        new DashManifestParser(), null))
                        .createMediaSource(uri);
            case C.TYPE_SS:
                return new SsMediaSource.Factory(dataSourceFactory)
                        .setManifestParser(
                                new FilteringManifestParser<>(
                                        new SsManifestParser(), null))
                        .createMediaSource(uri);
            case C.TYPE_HLS:
                return new HlsMediaSource.Factory(dataSourceFactory)
                        .setPlaylistParserFactory(
                                new DefaultHlsPlaylistParserFactory())
                        .createMediaSource(uri);
            case C.TYPE_OTHER:
                return new ProgressiveMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(uri);
            // Reached only for a content type outside the four handled above.
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }


    /**
     * Creates the cache lazily in a downloads subfolder of the app's files directory;
     * NoOpCacheEvictor never removes entries, so the cache grows only through whatever writes into
     * it.
     */
    private synchronized Cache getDownloadCache() {
        if (downloadCache == null) {
            File downloadContentDirectory = new File(getDownloadDirectory(), DOWNLOAD_CONTENT_DIRECTORY);
            downloadCache = new SimpleCache(downloadContentDirectory, new NoOpCacheEvictor());
        }
        return downloadCache;
    }

    /**
     * getExternalFilesDir returns null when shared storage is not available, and the internal
     * files directory is used then; the result is kept for later calls.
     */
    private File getDownloadDirectory() {
        if (downloadDirectory  == null) {
            downloadDirectory = context.getExternalFilesDir(null);
            if (downloadDirectory  == null) {
                downloadDirectory  = context.getFilesDir();
            }
        }
        return downloadDirectory;
    }


    /**
     * Layers the read-only cache over DefaultDataSourceFactory, which handles local, asset and
     * content URIs itself and sends http and https through the custom HTTP factory.
     */
    public DataSource.Factory buildDataSourceFactory() {
        return buildReadOnlyCacheDataSource(new DefaultDataSourceFactory(context, buildHttpDataSourceFactory()), getDownloadCache());
    }

    /**
     * A null sink factory means nothing is written to the cache: reads are served from cached
     * spans when present and from upstream otherwise. FLAG_IGNORE_CACHE_ON_ERROR makes the rest of
     * a request bypass the cache after a cache read error.
     */
    private static CacheDataSourceFactory buildReadOnlyCacheDataSource(
            DefaultDataSourceFactory upstreamFactory, Cache cache) {
        return new CacheDataSourceFactory(cache, upstreamFactory,
                new FileDataSourceFactory(),
                /* cacheWriteDataSinkFactory= */ null,
                CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR,
                /* eventListener= */ null);
    }

    /**
     * The returned factory keeps the userAgent value current at this call.
     */
    public HttpDataSource.Factory buildHttpDataSourceFactory() {
        return new CustomHttpDataSourceFactory(userAgent);
    }

    /**
     * Bandwidth-metered factories use the stock DefaultHttpDataSourceFactory, so requests made
     * through them get no ticket rewrite and no 403 handling.
     */
    private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
        return buildDataSourceFactory(useBandwidthMeter ? BANDWIDTH_METER : null);
    }

    public DataSource.Factory buildDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        return new DefaultDataSourceFactory(context, bandwidthMeter,
                buildHttpDataSourceFactory(bandwidthMeter));
    }

    public HttpDataSource.Factory buildHttpDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        return new DefaultHttpDataSourceFactory(userAgent, bandwidthMeter);
    }


    /**
     * Reattaches the holder when its surface is recreated.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        if (player != null)
            player.setVideoSurfaceHolder(surfaceHolder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    /**
     * Detaches the surface before it is destroyed, so the player stops rendering into it.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        if (player != null)
            player.setVideoSurfaceHolder(null);
    }


    /**
     * Reports the play-when-ready intent, so it is also true while the player is buffering.
     */
    public boolean isPlaying() {
        return player != null && player.getPlayWhenReady();
    }

    public void start() {
        if (player != null)
            player.setPlayWhenReady(true);
    }

    public void pause() {
        if (player != null)
            player.setPlayWhenReady(false);
    }


    /**
     * Position in milliseconds; needs a player built by playURL.
     */
    public void seekTo(long position) {
        player.seekTo(position);
    }

    /**
     * Finds the first renderer whose type matches the track, then either clears that renderer's
     * overrides for the automatic video entry or pins the given group and track. For example,
     * Track(video, 0, 2) pins track 2 of group 0 on the video renderer.
     */
    public void setSelectedTrack(Track track) {

        int rendererType = track.trackType;
        int groupIndex = track.groupIndex;
        int trackIndex = track.trackIndex;

        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        // Stays -1 with null tracks when the selector has no mapped track info yet or no renderer
        // of that type exists.
        int rendererIndex = -1;
        TrackGroupArray tracks = null;
        if (mappedTrackInfo != null) {
            for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
                if (player.getRendererType(i) == rendererType) {
                    rendererIndex = i;
                    tracks = mappedTrackInfo.getTrackGroups(i);
                    break;
                }
            }
        }

        // The -1/-1 entry produced by getTracks; clearing overrides hands the video renderer back
        // to adaptive selection.
        if (rendererType == C.TRACK_TYPE_VIDEO && (groupIndex == GROUP_INDEX_AUTO && trackIndex == TRACK_INDEX_AUTO)) {
            trackSelector.setParameters(trackSelector.buildUponParameters().clearSelectionOverrides(rendererIndex));
            return;
        }

        DefaultTrackSelector.SelectionOverride override = new DefaultTrackSelector.SelectionOverride(groupIndex, trackIndex);
        trackSelector.setParameters(trackSelector.buildUponParameters()
                .setSelectionOverride(rendererIndex, tracks, override));
    }


    /**
     * Both selects and returns the first track of the first non-empty audio group, so calling it
     * changes what plays. It returns null when there is no mapped info, no audio renderer or only
     * empty groups.
     */
    public Track getFirstAudioTrack() {

        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        int rendererIndex = -1;
        TrackGroupArray tracks = null;
        if (mappedTrackInfo != null) {
            for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
                if (player.getRendererType(i) == C.TRACK_TYPE_AUDIO) {
                    rendererIndex = i;
                    tracks = mappedTrackInfo.getTrackGroups(i);
                    break;
                }
            }
        }

        if (tracks != null) {
            for (int groupIndex = 0; groupIndex < tracks.length; groupIndex++) {
                TrackGroup trackGroup = tracks.get(groupIndex);
                if (trackGroup.length > 0) {
                    int trackIndex = 0;
                    DefaultTrackSelector.SelectionOverride override = new DefaultTrackSelector.SelectionOverride(groupIndex, trackIndex);
                    trackSelector.setParameters(trackSelector.buildUponParameters()
                            .setSelectionOverride(rendererIndex, tracks, override));
                    // For audio the name is the language code, such as "en"; an undetermined
                    // language becomes "unknown".
                    String trackName = buildTrackName(trackGroup.getFormat(trackIndex));
                    return new Track(C.TRACK_TYPE_AUDIO, groupIndex, trackIndex, trackName);
                }
            }
        }
        return null;
    }

    /**
     * Reports only the first track of the current override, with an empty name. Without an
     * override the track selector makes its own default choice, and this returns null.
     */
    public Track getSelectedTrack(int rendererType) {
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        int rendererIndex = -1;
        TrackGroupArray tracks = null;
        if (mappedTrackInfo != null) {
            for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
                if (player.getRendererType(i) == rendererType) {
                    rendererIndex = i;
                    tracks = mappedTrackInfo.getTrackGroups(i);
                    break;
                }
            }
        }
        DefaultTrackSelector.Parameters params = trackSelector.getParameters();
        // An override is stored per renderer index and exact track group array, so one set against
        // a different group array is not found here.
        DefaultTrackSelector.SelectionOverride override = params.getSelectionOverride(rendererIndex, tracks);
        if (override == null)
            return null;
        return new Track(rendererType, override.groupIndex, override.tracks[0], "");
    }


    /**
     * Flattens every group of the first matching renderer into Track entries whose indices
     * setSelectedTrack can turn back into an override. For example, one video group of three
     * formats yields four entries, the last being "auto".
     */
    public List<Track> getTracks(int rendererType) {

        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        TrackGroupArray tracks = null;
        if (mappedTrackInfo != null) {
            for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
                if (player.getRendererType(i) == rendererType) {
                    tracks = mappedTrackInfo.getTrackGroups(i);
                    break;
                }
            }
        }

        // Used only to label the log lines.
        String rtype = "";
        if (rendererType == C.TRACK_TYPE_AUDIO)
            rtype = "audio";
        else if (rendererType == C.TRACK_TYPE_VIDEO)
            rtype = "video";

        List<Track> tracksData = new ArrayList<>();

        if (tracks != null)
            for (int i = 0; i < tracks.length; ++i) {
                final TrackGroup group = tracks.get(i);
                for (int j = 0; j < group.length; j++) {
                    Log.d(TAG, rtype + " track " + j + " " + group.getFormat(j));
                    String trackName = buildTrackName(group.getFormat(j));
                    Track track = new Track(rendererType, i, j, trackName);
                    tracksData.add(track);
                }
            }

        // Appended last even when no video tracks were found, so a video list always has at least
        // this entry.
        if (rendererType == C.TRACK_TYPE_VIDEO) {
            Track autoTrack = new Track(rendererType, Player.GROUP_INDEX_AUTO, Player.TRACK_INDEX_AUTO, TRACK_NAME_AUTO);
            tracksData.add(autoTrack);
        }

        Log.d(TAG, rtype.toUpperCase() + " TRACKS COUNT " + tracksData.size());
        return tracksData;
    }


    /**
     * Real group and track indices start at 0, so -1 cannot clash with a listed track.
     */
    public final static int GROUP_INDEX_AUTO = -1;
    public final static int TRACK_INDEX_AUTO = -1;
    public final static String TRACK_NAME_AUTO = "auto";


    /**
     * For example, a 1280x720 video format gives "1280x720", an audio format tagged "und" gives
     * "unknown", and a text format always gives "unknown".
     */
    public static String buildTrackName(Format format) {
        String trackName;
        if (MimeTypes.isVideo(format.sampleMimeType)) {
            trackName = buildResolutionString(format);
        } else if (MimeTypes.isAudio(format.sampleMimeType)) {
            trackName = buildLanguageString(format);
        } else {
            trackName = "";
        }

        return trackName.length() == 0 ? "unknown" : trackName;
    }

    /**
     * Format.NO_VALUE marks an unknown dimension, and either one missing yields an empty string.
     */
    private static String buildResolutionString(Format format) {
        return format.width == Format.NO_VALUE || format.height == Format.NO_VALUE
                ? ""
                : format.width + "x" + format.height;
    }

    /**
     * "und" is the ISO 639 code for an undetermined language, so it is treated like no language.
     */
    private static String buildLanguageString(Format format) {
        return TextUtils.isEmpty(format.language) || "und".equals(format.language)
                ? "" : format.language;
    }


    /**
     * Identifies a track by renderer type, group index and track index; the name is only for
     * display.
     */
    public static class Track {

        int trackType;
        int groupIndex;
        int trackIndex;
        String trackName;

        public Track(int trackType, int groupIndex, int trackIndex, String trackName) {
            this.trackType = trackType;
            this.groupIndex = groupIndex;
            this.trackIndex = trackIndex;
            this.trackName = trackName;
        }

        @Override
        public String toString() {
            return trackName;
        }

        /**
         * The name is left out of equality, so a deserialized Track with an empty name equals the
         * named entry from getTracks with the same indices.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Track track = (Track) o;

            if (trackType != track.trackType) return false;
            if (groupIndex != track.groupIndex) return false;
            return trackIndex == track.trackIndex;
        }

        @Override
        public int hashCode() {
            // Built from the same three fields as equals, so equal tracks hash alike.
            int result = trackType;
            result = 31 * result + groupIndex;
            result = 31 * result + trackIndex;
            return result;
        }

        /**
         * Track(1, 0, 3, "en") becomes "1,0,3"; the name is not stored.
         */
        public String serializeToString() {
            return trackType + "," + groupIndex + "," + trackIndex;
        }

        /**
         * "1,0,3" yields Track(1, 0, 3, "") and "2,-1,-1" parses to the automatic indices. An
         * empty string or fewer than three parts yields null, fields past the third are ignored,
         * and a non-numeric part throws NumberFormatException.
         */
        public static Track deserializeFromString(String s) {
            if (s.isEmpty())
                return null;
            String[] arr = s.split(",");
            if (arr.length < 3)
                return null;
            int trackType = Integer.parseInt(arr[0]);
            int groupIndex = Integer.parseInt(arr[1]);
            int trackIndex = Integer.parseInt(arr[2]);
            return new Track(trackType, groupIndex, trackIndex, "");
        }
    }

    /**
     * After this, start, pause, isPlaying and the position and duration getters are no-ops or
     * return defaults, and a second call does nothing.
     */
    public void releasePlayer() {

        if (player != null) {
            player.release();
            player = null;
            trackSelector = null;
            eventLogger = null;
        }
    }


    class PlayerVideoListener implements VideoListener {

        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            Log.d(TAG, "onVideoSizeChanged() width=" + width + " height=" + height +
                    " unappliedRotationDegrees=" + unappliedRotationDegrees + " pixelWidthHeightRatio=" + pixelWidthHeightRatio);
            // Display aspect applies the pixel ratio; for example, 1440x1080 with a pixel ratio of
            // 1.333 gives about 1.778.
            float aspect_ratio = (width * pixelWidthHeightRatio) / height;
            Log.d(TAG, "onVideoSizeChanged() aspect_ratio=" + aspect_ratio);

            if (context instanceof TVPlayerActivity) {
                TVPlayerActivity activity = (TVPlayerActivity) context;
                // Relative difference from the activity's default; with a default of 1.778 and a
                // measured 1.75, delta is 0.028 / 1.75, about 0.016, and the default is kept when
                // that is within aspect_ratio_delta.
                float delta = Math.abs(aspect_ratio - activity.default_aspect_ratio) / aspect_ratio;
                if (delta <= activity.aspect_ratio_delta)
                    activity.aspect_ratio = activity.default_aspect_ratio;
                else
                    activity.aspect_ratio = aspect_ratio;

                // Only portrait and landscape resize the panel; any other orientation value leaves
                // it as it is.
                int orientation = activity.getResources().getConfiguration().orientation;

                Log.d(TAG, "onVideoSizeChanged() orientation=" + orientation);

                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    activity.setVideoViewPanelHeight();
                } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    activity.setVideoViewPanelHeightLandscape();
                }
            }
        }

        @Override
        public void onRenderedFirstFrame() {
        }
    }


    /**
     * open calls handle on a 403 and then waits on TVPlayerActivity.instance.SYNC_OBJECT, so
     * whatever handle starts must notify that object for loading to continue.
     */
    interface HttpForbiddenCallback {
        void handle();
    }

    /**
     * Turns a player state constant into its name for logging; any other value gives
     * "STATE_UNKNOWN".
     */
    public String getPlayerState(int state) {
        switch (state) {

            case ExoPlayer.STATE_IDLE:
                return "STATE_IDLE";

            case ExoPlayer.STATE_BUFFERING:
                return "STATE_BUFFERING";

            case ExoPlayer.STATE_READY:
                return "STATE_READY";

            case ExoPlayer.STATE_ENDED:
                return "STATE_ENDED";
        }
        return "STATE_UNKNOWN";
    }

    /**
     * Returns 0 before playURL and after release.
     */
    public long getPlayerPosition() {
        return player != null ? player.getCurrentPosition() : 0;
    }

    public long getPlayerDuration() {
        // While a player exists, the player itself may report C.TIME_UNSET when the duration is
        // not known yet.
        return player != null ? player.getDuration() : 0;
    }

    public int getPlaybackState() {
        return player.getPlaybackState();
    }

    /**
     * Null before playURL and after releasePlayer.
     */
    public ExoPlayer getPlayer() {
        return player;
    }

    public void setVolume(float volume) {
        player.setVolume(volume);
    }

    public void stop() {
        player.stop();
    }

    /**
     * An inner class, so every instance reads the enclosing Player's updateTicket and
     * httpForbiddenCallback.
     */
    class CustomHttpDataSource extends DefaultHttpDataSource {

        /**
         * Kept per data source instance, and the factory creates a new instance for each data
         * source it hands out, so the 10-second window only spans retries made through the same
         * instance.
         */
        long lastForbiddenErrorTimestamp;
        String TAG = "CustomHttpDataSource";

        public CustomHttpDataSource(String userAgent, @Nullable Predicate<String> contentTypePredicate) {
            super(userAgent);
            setContentTypePredicate(contentTypePredicate);
        }

        public CustomHttpDataSource(String userAgent, @Nullable Predicate<String> contentTypePredicate, int connectTimeoutMillis, int readTimeoutMillis) {
            super(userAgent, connectTimeoutMillis, readTimeoutMillis);
            setContentTypePredicate(contentTypePredicate);
        }

        public CustomHttpDataSource(String userAgent, @Nullable Predicate<String> contentTypePredicate, int connectTimeoutMillis, int readTimeoutMillis, boolean allowCrossProtocolRedirects, @Nullable RequestProperties defaultRequestProperties) {
            super(userAgent, connectTimeoutMillis, readTimeoutMillis, allowCrossProtocolRedirects, defaultRequestProperties);
            setContentTypePredicate(contentTypePredicate);
        }

        /**
         * This and the following overrides up to clearAllRequestProperties only delegate to
         * DefaultHttpDataSource.
         */
        @Nullable
        @Override
        public Uri getUri() {
            return super.getUri();
        }

        @Override
        public Map<String, List<String>> getResponseHeaders() {
            return super.getResponseHeaders();
        }

        @Override
        public void setRequestProperty(String name, String value) {
            super.setRequestProperty(name, value);
        }

        @Override
        public void clearRequestProperty(String name) {
            super.clearRequestProperty(name);
        }

        @Override
        public void clearAllRequestProperties() {
            super.clearAllRequestProperties();
        }

        /**
         * Rewrites the ticket path in the request URI, opens it, and on a 403 with updating on,
         * waits for a new ticket and retries through a recursive call.
         */
        @Override
        public long open(DataSpec dataSpec) throws HttpDataSourceException {

            try {

                // The rewrite runs only once the activity has published a new ticket path.
                if (updateTicket && TVPlayerActivity.instance != null && TVPlayerActivity.instance.newTicketPath != null) {
                    String urlSrc = dataSpec.uri.toString();
                    // With an original path of /t/A/ and a new path of /t/B/, a URI ending in
                    // /t/A/seg1.ts becomes one ending in /t/B/seg1.ts. The second replace catches
                    // URIs that still carry the path from an earlier swap.
                    String urlReplace = urlSrc.replace(TVPlayerActivity.instance.originalTicketPath,
                            TVPlayerActivity.instance.newTicketPath);

                    if(TVPlayerActivity.instance.previousTicketPath != null) {
                        urlReplace = urlReplace.replace(TVPlayerActivity.instance.previousTicketPath, TVPlayerActivity.instance.newTicketPath);
                    }
                    // withUri keeps the rest of the DataSpec, such as position, length and
                    // headers, and changes only the URI.
                    dataSpec = dataSpec.withUri(Uri.parse(urlReplace));
                }

                long length = super.open(dataSpec);
                return length;

            } catch (HttpDataSourceException ex) {

                Log.e(TAG, "open() " + ex.getMessage());

                if(ex instanceof InvalidResponseCodeException) {
                    InvalidResponseCodeException ie = (InvalidResponseCodeException)ex;
                    // Only a 403 with a callback and updating on is retried; every other failure
                    // falls through to the rethrow below.
                    if(ie.responseCode == 403 && httpForbiddenCallback != null && updateTicket) {

                        long currentTimeMillis = System.currentTimeMillis();
                        if((lastForbiddenErrorTimestamp != 0) && (currentTimeMillis - lastForbiddenErrorTimestamp < 10000)) {
                            // another 403 within 10 seconds: give up instead of retrying again
                            lastForbiddenErrorTimestamp = currentTimeMillis;
                            throw ex;
                        }

                        // Recorded before the callback, so if the retried open is forbidden again
                        // inside the window, it rethrows instead of waiting again.
                        lastForbiddenErrorTimestamp = currentTimeMillis;

                        httpForbiddenCallback.handle();

                        // wait needs the monitor of the object it waits on. The retry reruns the
                        // rewrite with the activity's current paths, and an interrupt is logged
                        // and ends in the original 403 being rethrown.
                        synchronized (TVPlayerActivity.instance.SYNC_OBJECT) {
                            try {
                                TVPlayerActivity.instance.SYNC_OBJECT.wait();
                                return open(dataSpec);
                            } catch (InterruptedException e) {
                                Log.e(TAG, e.getMessage(), e);
                            }
                        }
                    }
                }
                throw ex;
            }
        }

        /**
         * read and close only log a failure and rethrow it unchanged.
         */
        @Override
        public int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException {
            try {
                return super.read(buffer, offset, readLength);
            } catch (HttpDataSourceException ex) {
                Log.d(TAG, "read() " + ex.getMessage(), ex);
                throw ex;
            }
        }

        @Override
        public void close() throws HttpDataSourceException {
            try {
                super.close();
            } catch (HttpDataSourceException ex) {
                Log.e(TAG, "close() " + ex.getMessage(), ex);
                throw ex;
            }
        }
    }

    /**
     * Builds CustomHttpDataSource in place of the stock HTTP source; it is an inner class because
     * that data source needs an enclosing Player.
     */
    public class CustomHttpDataSourceFactory extends HttpDataSource.BaseFactory {

        private final String userAgent;
        @Nullable
        private final TransferListener listener;
        private final int connectTimeoutMillis;
        private final int readTimeoutMillis;
        private final boolean allowCrossProtocolRedirects;

        public CustomHttpDataSourceFactory(String userAgent) {
            this(userAgent, null);
        }

        public CustomHttpDataSourceFactory(String userAgent, @Nullable TransferListener listener) {
            // Defaults are an 8000 ms connect timeout, an 8000 ms read timeout, and no redirects
            // that switch between http and https.
            this(userAgent, listener, 8000, 8000, false);
        }

        public CustomHttpDataSourceFactory(String userAgent, int connectTimeoutMillis, int readTimeoutMillis, boolean allowCrossProtocolRedirects) {
            this(userAgent, null, connectTimeoutMillis, readTimeoutMillis, allowCrossProtocolRedirects);
        }

        public CustomHttpDataSourceFactory(String userAgent, @Nullable TransferListener listener, int connectTimeoutMillis, int readTimeoutMillis, boolean allowCrossProtocolRedirects) {
            this.userAgent = userAgent;
            this.listener = listener;
            this.connectTimeoutMillis = connectTimeoutMillis;
            this.readTimeoutMillis = readTimeoutMillis;
            this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
        }

        /**
         * Called for every data source the base factory hands out, so each one starts with a zero
         * 403 timestamp. The null predicate means response content types are not checked, and the
         * default request properties are the base factory's shared set.
         */
        @Override
        protected DefaultHttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {
            CustomHttpDataSource dataSource = new CustomHttpDataSource(this.userAgent, null, this.connectTimeoutMillis, this.readTimeoutMillis, this.allowCrossProtocolRedirects, defaultRequestProperties);
            if (this.listener != null) {
                dataSource.addTransferListener(this.listener);
            }

            return dataSource;
        }
    }
}
