/*
 * A vertical NestedScrollView that hands back gestures which have travelled further sideways than
 * up or down, so children that scroll horizontally keep them. It also forwards every scroll
 * position change to one optional listener. onInterceptTouchEvent sums the absolute x and y travel
 * since the last ACTION_DOWN in shared fields, and each new down resets them. onScrollChanged
 * reports the new and old offsets after the base class has handled them.
 */
package tv.galderel.vod.components.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.core.widget.NestedScrollView;

public class CustomNestedScrollView extends NestedScrollView {

    /**
     * Only one listener is held, so setting a new one replaces the old, and null turns reporting
     * off.
     */
    private EndlessScrollListener scrollListener = null;

    public CustomNestedScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        configureEdgeSlop(context);
    }

    public CustomNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configureEdgeSlop(context);
    }

    private void configureEdgeSlop(Context context) {
        ViewConfiguration.get(context).getScaledEdgeSlop();
    }

    /**
     * The travel sums and the last pointer position carry over between intercept calls within one
     * gesture, and ACTION_DOWN resets them.
     */
    private float totalDx;
    private float totalDy;
    private float lastX;
    private float lastY;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final float x = ev.getX();
        final float y = ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                totalDx = totalDy = 0;
                lastX = ev.getX();
                lastY = ev.getY();
                computeScroll();
                break;
            }
            case MotionEvent.ACTION_MOVE:
                // Absolute steps are summed, so a drag of +10 then -10 in x counts as 20 of
                // horizontal travel, not 0.
                totalDx += Math.abs(x - lastX);
                totalDy += Math.abs(y - lastY);
                lastX = x;
                lastY = y;

                // Mostly horizontal drags are left to the children
                if (totalDx > totalDy)
                    return false;
                break;
        }
        // Other actions, and moves that are mostly vertical, fall through to the base class's own
        // intercept decision.
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null )
            scrollListener.onScrolled(this, l, t, oldl, oldt);
    }

    public void setScrollViewListener(EndlessScrollListener scrollViewListener) {
        this.scrollListener = scrollViewListener;
    }

    public interface EndlessScrollListener {
        void onScrolled(CustomNestedScrollView scrollView, int x, int y, int oldx, int oldy);
    }
}
