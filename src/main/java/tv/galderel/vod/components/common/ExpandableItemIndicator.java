/*
 * A FrameLayout that hands every expand/collapse state change to an Impl object, which is created
 * and initialized exactly once by whichever constructor runs.
 */
package tv.galderel.vod.components.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Expand/collapse arrow of an expandable list group. The drawing is done by
 * ExpandableItemIndicatorImpl.
 */
public class ExpandableItemIndicator extends FrameLayout {

    /**
     * Seam between the view and its drawing code; init receives the view itself as thiz so the
     * implementation can work on it.
     */
    static abstract class Impl {
        public abstract void init(Context context, AttributeSet attrs, int defStyleAttr, ExpandableItemIndicator thiz);

        public abstract void setExpandedState(boolean isExpanded, boolean animate);
    }

    private Impl impl;

    public ExpandableItemIndicator(Context context) {
        super(context);
        onInit(context, null, 0);
    }

    public ExpandableItemIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        onInit(context, attrs, 0);
    }

    public ExpandableItemIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        onInit(context, attrs, defStyleAttr);
    }

    /**
     * All three constructors end here, so impl is set before setExpandedState can be called; the
     * one-argument constructor passes null attrs and style 0.
     */
    private void onInit(Context context, AttributeSet attrs, int defStyleAttr) {
        impl = new ExpandableItemIndicatorImpl();
        impl.init(context, attrs, defStyleAttr, this);
    }

    /**
     * Only delegates; both flags reach the implementation unchanged.
     */
    public void setExpandedState(boolean isExpanded, boolean animate) {
        impl.setExpandedState(isExpanded, animate);
    }
}
