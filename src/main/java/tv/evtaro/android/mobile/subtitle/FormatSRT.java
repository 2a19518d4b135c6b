package tv.evtaro.android.mobile.subtitle;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SubRip (.srt) parser. Each block is an index line, a "hh:mm:ss,mmm --> hh:mm:ss,mmm" line and
 * the text lines, ended by a blank line. A UTF-8 byte order mark and CRLF line ends are accepted;
 * malformed blocks are skipped and noted in the warnings.
 */
public class FormatSRT {
    private static final Pattern TIMES = Pattern.compile(
            "(\\d+):(\\d\\d):(\\d\\d)[,.](\\d\\d\\d)\\s*-->\\s*(\\d+):(\\d\\d):(\\d\\d)[,.](\\d\\d\\d).*");

    public TimedTextObject parseFile(InputStream is) throws IOException {
        TimedTextObject tto = new TimedTextObject();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        List<String> block = new ArrayList<>();
        int lineNumber = 0;
        String line;
        try {
            do {
                line = reader.readLine();
                lineNumber++;
                if (line != null && lineNumber == 1 && line.startsWith("\uFEFF")) {
                    line = line.substring(1);
                }
                if (line != null && !line.trim().isEmpty()) {
                    block.add(line.trim());
                } else if (!block.isEmpty()) {
                    addCaption(tto, block, lineNumber - block.size());
                    block.clear();
                }
            } while (line != null);
        } finally {
            reader.close();
        }
        return tto;
    }

    private void addCaption(TimedTextObject tto, List<String> block, int lineNumber) {
        Matcher m = TIMES.matcher(block.size() > 2 ? block.get(1) : "");
        if (!m.matches()) {
            tto.warnings += "malformed block at line " + lineNumber + " skipped\n";
            return;
        }
        Caption caption = new Caption();
        caption.content = TextUtils.join("<br/>", block.subList(2, block.size()));
        caption.end = new Time(milliseconds(m, 5));
        tto.captions.put(milliseconds(m, 1), caption);
    }

    private static int milliseconds(Matcher m, int group) {
        return ((Integer.parseInt(m.group(group)) * 60 + Integer.parseInt(m.group(group + 1))) * 60
                + Integer.parseInt(m.group(group + 2))) * 1000 + Integer.parseInt(m.group(group + 3));
    }
}
