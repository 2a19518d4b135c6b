/*
 * Protocol constants; TYPE fixes the active choice at RTSP.
 */
package tv.evtaro.android.transport.stub;

public class MoviePlayer {
    public static final int TYPE_HTTP = 1;
    public static final int TYPE_RTSP = 2;
    public static final int TYPE = TYPE_RTSP;
}
