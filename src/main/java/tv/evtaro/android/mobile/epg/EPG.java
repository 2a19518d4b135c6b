package tv.evtaro.android.mobile.epg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import eu.friendstv.android.mobile.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.evtaro.android.mobile.BitmapManager;
import tv.evtaro.android.transport.Storage;

/**
 * Landscape guide grid. The left column lists the channels (logo, number, name), the top bar the
 * day and the hours, and each row holds the channel's programmes as cells as long as their
 * duration, from midnight three days before today to midnight three days after. A line marks the
 * current time and the "now" control in the top-left corner scrolls back to it. Dragging scrolls
 * both ways, a pinch zooms the time scale, and taps go to the EPGClickListener.
 */
public class EPG extends View {
    private static final long MINUTE = 60000L;
    private static final long HALF_HOUR = 30 * MINUTE;

    private final float dp = getResources().getDisplayMetrics().density;
    private final int channelWidth = (int) (120 * dp);
    private final int rowHeight = (int) (56 * dp);
    private final int timeBarHeight = (int) (40 * dp);
    private final int padding = (int) (4 * dp);
    // Time scale in pixels per millisecond: 4dp a minute at first, zoomed within 1dp..20dp.
    private float pxPerMs = 4 * dp / MINUTE;
    // Scroll in pixels: from the start of the range and from the top of the first row.
    private float offsetX, offsetY;
    private boolean positioned;
    private long timeStart, timeEnd;
    private EPGDataImpl data;
    private EPGClickListener listener;
    private final Map<String, Bitmap> imageCache = new HashMap<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("EEE dd.MM");
    private final String nowLabel = getResources().getString(R.string.epg_now);
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;

    public EPG(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(14 * dp);
        gestureDetector = new GestureDetector(context,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent e) {
                        return true;
                    }

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                        moveTo(offsetX + dx, offsetY + dy);
                        return true;
                    }

                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        onTap(e.getX(), e.getY());
                        return true;
                    }
                });
        scaleDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        // The time under the fingers stays where it is.
                        long focusTime = timeAt(detector.getFocusX());
                        pxPerMs = Math.max(dp / MINUTE, Math.min(20 * dp / MINUTE,
                                pxPerMs * detector.getScaleFactor()));
                        moveTo((focusTime - timeStart) * pxPerMs
                                - (detector.getFocusX() - channelWidth), offsetY);
                        return true;
                    }
                });
    }

    public void setEPGClickListener(EPGClickListener listener) {
        this.listener = listener;
    }

    public void setEPGData(EPGDataImpl data) {
        this.data = data;
    }

    /**
     * Sets the time range from today's date and redraws. The first call, and any call with
     * scrollToNow, scrolls so that the current time is half an hour from the left edge.
     */
    public void recalculateAndRedraw(boolean scrollToNow) {
        Calendar today = Calendar.getInstance();
        timeStart = new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH),
                today.get(Calendar.DAY_OF_MONTH) - 3).getTimeInMillis();
        timeEnd = new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH),
                today.get(Calendar.DAY_OF_MONTH) + 3).getTimeInMillis();
        if (scrollToNow || !positioned)
            offsetX = (System.currentTimeMillis() - HALF_HOUR - timeStart) * pxPerMs;
        positioned = true;
        moveTo(offsetX, offsetY);
    }

    public void clearEPGImageCache() {
        imageCache.clear();
    }

    private float xOf(long time) {
        return channelWidth + (time - timeStart) * pxPerMs - offsetX;
    }

    private long timeAt(float x) {
        return timeStart + (long) ((x - channelWidth + offsetX) / pxPerMs);
    }

    private int channelCount() {
        return data == null ? 0 : data.getChannelCount();
    }

    /**
     * Scrolls to the offsets, kept within the time range and the rows.
     */
    private void moveTo(float x, float y) {
        offsetX = Math.max(0, Math.min(x,
                (timeEnd - timeStart) * pxPerMs - (getWidth() - channelWidth)));
        offsetY = Math.max(0, Math.min(y,
                channelCount() * rowHeight - (getHeight() - timeBarHeight)));
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        moveTo(offsetX, offsetY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    private void onTap(float x, float y) {
        if (listener == null) return;
        if (y < timeBarHeight) {
            if (x < channelWidth) listener.onResetButtonClicked();
            return;
        }
        int row = (int) ((y - timeBarHeight + offsetY) / rowHeight);
        if (row >= channelCount()) return;
        Storage.TvChannel channel = data.getChannel(row);
        if (x < channelWidth) {
            listener.onChannelClicked(row, channel);
            return;
        }
        long time = timeAt(x);
        List<Storage.TvProgram> events = data.getEvents(row);
        for (int i = 0; i < events.size(); i++) {
            long since = events.get(i).since.getTime();
            if (since <= time && time < since + events.get(i).duration * 1000L) {
                listener.onEventClicked(row, i, events.get(i), channel);
                return;
            }
        }
        listener.onEventClicked(row, -1, null, channel);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        long now = System.currentTimeMillis();
        int first = (int) (offsetY / rowHeight);
        int last = Math.min(channelCount(), first + (getHeight() - timeBarHeight) / rowHeight + 2);
        canvas.drawColor(Color.rgb(0x30, 0x30, 0x30));
        // Programme cells; the one on air now is highlighted.
        for (int row = first; row < last; row++) {
            float top = timeBarHeight + row * rowHeight - offsetY;
            for (Storage.TvProgram event : data.getEvents(row)) {
                long since = event.since.getTime(), till = since + event.duration * 1000L;
                float left = Math.max(xOf(since), channelWidth), right = xOf(till);
                if (right < channelWidth || left > width) continue;
                paint.setColor(since <= now && now < till ? Color.rgb(0x15, 0x65, 0xC0) : Color.DKGRAY);
                canvas.drawRect(left + 1, top + 1, right - 1, top + rowHeight - 1, paint);
                paint.setColor(Color.WHITE);
                drawText(canvas, event.title, left, right, top + 22 * dp);
                drawText(canvas, timeFormat.format(event.since), left, right, top + 44 * dp);
            }
        }
        paint.setColor(Color.RED);
        canvas.drawRect(xOf(now) - dp, timeBarHeight, xOf(now) + dp, getHeight(), paint);
        // Channel column: logo, then number and name.
        for (int row = first; row < last; row++) {
            float top = timeBarHeight + row * rowHeight - offsetY;
            Storage.TvChannel channel = data.getChannel(row);
            paint.setColor(Color.BLACK);
            canvas.drawRect(0, top + 1, channelWidth, top + rowHeight - 1, paint);
            Bitmap logo = getLogo(channel.logo_url);
            if (logo != null)
                canvas.drawBitmap(logo, null, new RectF(padding, top + padding,
                        rowHeight - padding, top + rowHeight - padding), paint);
            paint.setColor(Color.WHITE);
            if (channel.number != 0)
                drawText(canvas, String.valueOf(channel.number), rowHeight, channelWidth, top + 22 * dp);
            drawText(canvas, channel.name, rowHeight, channelWidth, top + 44 * dp);
        }
        // Time bar: the day at the left edge, then a mark every half hour (hour when zoomed out).
        paint.setColor(Color.BLACK);
        canvas.drawRect(0, 0, width, timeBarHeight, paint);
        paint.setColor(Color.WHITE);
        drawText(canvas, dayFormat.format(timeAt(channelWidth)), channelWidth, width, 16 * dp);
        long step = HALF_HOUR * pxPerMs < 60 * dp ? 2 * HALF_HOUR : HALF_HOUR;
        for (long tick = timeAt(channelWidth) / step * step; xOf(tick) < width; tick += step) {
            float x = xOf(tick);
            canvas.drawLine(x, 20 * dp, x, timeBarHeight, paint);
            drawText(canvas, timeFormat.format(tick), x, x + step * pxPerMs, 36 * dp);
        }
        // The "now" control covers the corner.
        paint.setColor(Color.rgb(0xFF, 0x98, 0x00));
        canvas.drawRect(0, 0, channelWidth, timeBarHeight, paint);
        paint.setColor(Color.BLACK);
        drawText(canvas, nowLabel, 0, channelWidth, 26 * dp);
    }

    /**
     * Draws one line of text from the left edge, cut off at the right edge.
     */
    private void drawText(Canvas canvas, String text, float left, float right, float baseline) {
        if (text == null) return;
        canvas.save();
        canvas.clipRect(left, baseline - rowHeight, right - padding, baseline + padding);
        canvas.drawText(text, left + padding, baseline, paint);
        canvas.restore();
    }

    /**
     * Returns the cached logo, or null and starts loading it once.
     */
    private Bitmap getLogo(final String url) {
        if (url == null || url.isEmpty()) return null;
        if (!imageCache.containsKey(url)) {
            imageCache.put(url, null);
            BitmapManager.loadImageInto(url, new BitmapManager.LoadingListener() {
                @Override
                public void onLoadBitmapComplete(Bitmap bmp) {
                    imageCache.put(url, bmp);
                    invalidate();
                }
            });
        }
        return imageCache.get(url);
    }
}
