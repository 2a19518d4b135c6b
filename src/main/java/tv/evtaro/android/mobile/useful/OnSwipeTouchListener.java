package tv.evtaro.android.mobile.useful;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that feeds a view's touches to a GestureDetector; subclasses override the
 * gesture handlers they need (a single tap calls handleOnSingleTapUp).
 */
public class OnSwipeTouchListener implements View.OnTouchListener {
    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claims the gesture, or the view gets no further events of it.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                handleOnSingleTapUp();
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    public void handleOnSingleTapUp() {
    }
}
