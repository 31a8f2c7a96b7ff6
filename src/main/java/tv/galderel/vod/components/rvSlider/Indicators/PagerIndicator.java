/*
 * Draws page dots for a ViewPager. setViewPager registers a page listener that moves the highlight
 * and builds the first dots. The dots come only from the slide count at the moment redraw runs, so
 * redraw must be called again whenever that count changes.
 */
package tv.galderel.vod.components.rvSlider.Indicators;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

/**
 * A row of dots, one per slide; the dot of the current slide is opaque white, the others half
 * transparent.
 */
public class PagerIndicator extends LinearLayout {

    public enum IndicatorVisibility {
        Visible,
        Invisible
    }

    private ViewPager pager;

    public PagerIndicator(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    /**
     * Each call adds one more page listener, and the listeners from earlier calls stay on the
     * pager.
     */
    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
        redraw();
    }

    public void setIndicatorVisibility(IndicatorVisibility visibility) {
        setVisibility(visibility == IndicatorVisibility.Visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Rebuilds the dots for the pager's current slide count.
     */
    public void redraw() {
        removeAllViews();
        // With no pager or no adapter, the row is left empty.
        if (pager == null || pager.getAdapter() == null) {
            return;
        }
        // 6 dp in pixels; at density 2.0 this gives 12 px dots with 6 px on each side, 24 px per
        // dot.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            View dot = new View(getContext());
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(0xFFFFFFFF);
            dot.setBackground(shape);
            LayoutParams params = new LayoutParams(size, size);
            // Half a dot on each side puts neighbouring dots one dot width apart.
            params.setMargins(size / 2, 0, size / 2, 0);
            addView(dot, params);
        }
        // Marks the current slide here because the pager does not report its starting page through
        // onPageSelected.
        select(pager.getCurrentItem());
    }

    private void select(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            // A position outside 0..count-1 leaves every dot dimmed.
            getChildAt(i).setAlpha(i == position ? 1f : 0.5f);
        }
    }
}
