package tv.galderel.vod.components.customViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import tv.galderel.vod.R;

/**
 * ViewPager that sizes itself to its tallest child when its height is not exact. A maxHeight
 * attribute can cap that size.
 */
public class HeightWrappingViewPager extends ViewPager {
    private int maxHeight = 0;

    public HeightWrappingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.HeightWrappingViewPager);
        // Index 0 is the first attribute of the styleable. The default 0 means no cap.
        maxHeight = typedArray.getDimensionPixelSize(0, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(heightMeasureSpec);

        // Unspecified means that the ViewPager is in a ScrollView WRAP_CONTENT.
        // At Most means that the ViewPager is not in a ScrollView WRAP_CONTENT.
        if (mode == MeasureSpec.UNSPECIFIED || mode == MeasureSpec.AT_MOST) {

            // super has to be called in the beginning so the child views can be initialized.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int height = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // With a cap, a child may be no taller than maxHeight. Otherwise it measures to
                // whatever height it wants.
                if (maxHeight > 0) {
                    child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST));
                } else {
                    child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                }
                int h = child.getMeasuredHeight();
                if (h > height) height = h;
            }

            // EXACTLY forces the final super call to use the tallest height. For example, children
            // of 120 and 300 px give 300.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
