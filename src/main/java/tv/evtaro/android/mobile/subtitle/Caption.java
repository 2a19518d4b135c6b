package tv.evtaro.android.mobile.subtitle;

/**
 * One subtitle caption: its text as HTML (lines joined with &lt;br/&gt;) and its end time. The
 * start time is its key in TimedTextObject.captions.
 */
public class Caption {
    public String content;
    public Time end;
}
