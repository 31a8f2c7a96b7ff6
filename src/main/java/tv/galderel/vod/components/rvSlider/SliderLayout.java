/*
 * A RelativeLayout holding a ViewPager of slides with a dot indicator over its bottom centre.
 * addSlider updates the built-in PagerAdapter and rebuilds the dots. The adapter asks a slide for
 * a fresh view whenever the pager creates that page and records it in slideViews, so the page
 * listener can run the description animation on the newly selected slide. Auto cycling is a
 * Runnable on a main-looper handler that re-posts itself every duration ms. The autoCycle flag
 * remembers whether cycling was asked for, so attaching to a window restarts it and detaching only
 * drops the pending post.
 */
package tv.galderel.vod.components.rvSlider;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import tv.galderel.vod.components.rvSlider.Animations.DescriptionAnimation;
import tv.galderel.vod.components.rvSlider.Indicators.PagerIndicator;
import tv.galderel.vod.components.rvSlider.SliderTypes.BaseSliderView;

/**
 * Slide show: a pager of slides with a dot indicator. It can cycle through the slides on its own
 * (startAutoCycle, every getDuration ms, wrapping to the first slide after the last) and can keep
 * the user from swiping (setSlidingEnableFlag(false)).
 */
public class SliderLayout extends RelativeLayout {

    /**
     * Has only one value; setPresetTransformer ignores its argument.
     */
    public enum Transformer {
        Default
    }

    /**
     * Has only one value; setPresetIndicator ignores its argument and uses the bottom-centre
     * layout.
     */
    public enum PresetIndicators {
        Center_Bottom
    }

    /**
     * The order of addition is the page order.
     */
    private final ArrayList<BaseSliderView> slides = new ArrayList<>();
    // The view shown for each position, while the pager holds it.
    private final SparseArray<View> slideViews = new SparseArray<>();

    private SliderPager pager;
    private PagerIndicator indicator;
    private DescriptionAnimation customAnimation;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Milliseconds each slide stays during auto cycling.
     */
    private long duration = 4000;
    /**
     * Kept across detach so onAttachedToWindow can resume cycling.
     */
    private boolean autoCycle = false;

    private final Runnable cycleTask = new Runnable() {
        @Override
        public void run() {
            // With zero or one slide there is nothing to move to, but the task still re-posts
            // itself, so cycling starts on its own once more slides are added.
            if (slides.size() > 1) {
                // Example: with 3 slides, page 2 goes to (2 + 1) % 3 = 0, wrapping back to the
                // first slide.
                pager.setCurrentItem((pager.getCurrentItem() + 1) % slides.size(), true);
            }
            // Re-posted after every run, so cycling goes on until stopAutoCycle or a detach
            // removes it.
            handler.postDelayed(this, duration);
        }
    };

    private final PagerAdapter adapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return slides.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page is keyed by its own view, which instantiateItem returns as the page
            // object.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // getView builds a new view on each call, so a page the pager recreates gets a new
            // view.
            View view = slides.get(position).getView();
            container.addView(view);
            // Recorded so onPageSelected can find the view to animate; absent until the pager
            // creates that page.
            slideViews.put(position, view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            // Dropped along with the page so that a removed view is never animated.
            slideViews.remove(position);
        }
    };

    public SliderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        pager = new SliderPager(context);
        // A view needs an id for the framework to save and restore its state.
        pager.setId(View.generateViewId());
        pager.setAdapter(adapter);
        // Added before the indicator, so the indicator is drawn on top of the slides.
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        indicator = new PagerIndicator(context);
        addView(indicator);
        setPresetIndicator(PresetIndicators.Center_Bottom);
        // Called after the layout params are set; at this point there are no slides, so no dots
        // are drawn yet.
        indicator.setViewPager(pager);

        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Null when the pager has not created that page, and then no animation runs.
                View view = slideViews.get(position);
                if (customAnimation != null && view != null) {
                    customAnimation.onNextItemAppear(view);
                }
            }
        });
    }

    public void addSlider(BaseSliderView slider) {
        slides.add(slider);
        // ViewPager must be told whenever getCount changes or it throws on its next layout; the
        // dots are then rebuilt for the new count.
        adapter.notifyDataSetChanged();
        indicator.redraw();
    }

    public int getSliderCount() {
        return slides.size();
    }

    public void startAutoCycle() {
        autoCycle = true;
        // The pending post is removed first so repeated calls never leave two posts; the first
        // move comes one full duration after the call.
        handler.removeCallbacks(cycleTask);
        handler.postDelayed(cycleTask, duration);
    }

    public void stopAutoCycle() {
        autoCycle = false;
        // The pending move is dropped and the current slide stays where it is.
        handler.removeCallbacks(cycleTask);
    }

    /**
     * Time each slide stays, in ms. A running cycle restarts with the new time.
     */
    public void setDuration(long duration) {
        this.duration = duration;
        if (autoCycle) {
            // The restart drops the pending post, so after setting 6000 partway through a 4000 ms
            // wait, the next move comes 6000 ms from now.
            startAutoCycle();
        }
    }

    public void setIndicatorVisibility(PagerIndicator.IndicatorVisibility visibility) {
        indicator.setIndicatorVisibility(visibility);
    }

    public void setPresetTransformer(Transformer transformer) {
        // Default: the pager's own plain sliding.
        pager.setPageTransformer(false, null);
    }

    public void setPresetIndicator(PresetIndicators presetIndicator) {
        // Center_Bottom: centred along the bottom edge.
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_BOTTOM);
        params.addRule(CENTER_HORIZONTAL);
        // 8 dp lifts the dots off the bottom edge.
        params.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                getResources().getDisplayMetrics());
        // Replaces the indicator's layout params; it is already a child, so it is laid out again
        // with them.
        indicator.setLayoutParams(params);
    }

    /**
     * The animation runs on each slide as it comes into view.
     */
    public void setCustomAnimation(DescriptionAnimation animation) {
        // Passing null turns the animation off.
        this.customAnimation = animation;
    }

    /**
     * With false the user can't swipe between slides; the auto cycle still moves them.
     */
    public void setSlidingEnableFlag(boolean enabled) {
        // Read on every touch event, so the change takes effect at once.
        pager.slidingEnabled = enabled;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes cycling only if it was running before the view was detached.
        if (autoCycle) {
            startAutoCycle();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // No cycling while off screen; it resumes when attached again.
        handler.removeCallbacks(cycleTask);
        super.onDetachedFromWindow();
    }

    static class SliderPager extends ViewPager {
        boolean slidingEnabled = true;

        SliderPager(Context context) {
            super(context);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            // Returning false while disabled leaves touches to the slide views, so a tap still
            // reaches the slide's click listener.
            return slidingEnabled && super.onInterceptTouchEvent(event);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // While disabled the pager declines the touch, so a swipe never starts a drag.
            return slidingEnabled && super.onTouchEvent(event);
        }
    }
}
