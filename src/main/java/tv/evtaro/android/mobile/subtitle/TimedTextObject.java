package tv.evtaro.android.mobile.subtitle;

import java.util.TreeMap;

/**
 * A parsed subtitle file: captions keyed by start time in milliseconds, the language set by the
 * caller, and the parser's warnings about blocks it skipped.
 */
public class TimedTextObject {
    public TreeMap<Integer, Caption> captions = new TreeMap<>();
    public String language;
    public String warnings = "";
}
