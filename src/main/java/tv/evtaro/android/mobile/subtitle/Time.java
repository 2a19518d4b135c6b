package tv.evtaro.android.mobile.subtitle;

/**
 * A subtitle time, in milliseconds from the start of the media.
 */
public class Time {
    private final int milliseconds;

    public Time(int milliseconds) {
        this.milliseconds = milliseconds;
    }

    public int getMilliseconds() {
        return milliseconds;
    }
}
