/*
 * A bottom-sheet behavior that claims any touch landing on the sheet but outside every registered
 * view, so only the registered views get their own touches while the rest of the sheet keeps them.
 * All other touches go to the standard BottomSheetBehavior handling. Each hit test compares raw
 * screen coordinates with a view's drawing rectangle shifted to its on-screen position.
 */
package tv.evtaro.android.mobile;

import android.content.Context;
import android.graphics.Rect;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

class CustomBottomSheetBehavior extends BottomSheetBehavior {

    public static final String TAG = "CustomBottomSheetBehavior";

    /**
     * Scratch buffers shared by both hit tests; each call overwrites them, so no allocation
     * happens per touch event.
     */
    Rect outRect = new Rect();
    int[] location = new int[2];

    View[] views;
    View contentView;

    public CustomBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent,
                                         View child,
                                         MotionEvent event) {
        // Consume touches on the sheet itself that do not hit any of the registered views
        if (inViewInBounds(child, (int)event.getRawX(), (int)event.getRawY()) && !inViewInBounds(views, (int)event.getRawX(), (int)event.getRawY())) {
            // Returning true claims the event for this behavior without consulting the superclass.
            return true;
        }

        return super.onInterceptTouchEvent(parent, child, event);
    }

    private boolean inViewInBounds(View view, int x, int y){
        view.getDrawingRect(outRect);
        view.getLocationOnScreen(location);
        // The drawing rectangle is in the view's own coordinates, so shifting it by the screen
        // location puts it in the same space as getRawX and getRawY.
        outRect.offset(location[0], location[1]);
        return outRect.contains(x, y);
    }

    /**
     * True as soon as any view contains the point; an empty array gives false.
     */
    private boolean inViewInBounds(View[] views, int x, int y){

        for (View view: views) {
            view.getDrawingRect(outRect);
            view.getLocationOnScreen(location);
            outRect.offset(location[0], location[1]);
            if (outRect.contains(x, y)) return true;
        }

        return false;

    }

    /**
     * The array is walked on every intercepted touch, so it must be set before the sheet receives
     * touches.
     */
    public void setViews(View[] views){
        this.views = views;
    }

    public void setContentView(View contentView) {
        this.contentView = contentView;
    }
}
