package tv.galderel.vod.components.rvSlider.textslider;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Slide show of the welcome screen's text slides; the same slide show as the banner slider.
 */
public class SliderLayout extends tv.galderel.vod.components.rvSlider.SliderLayout {

    public SliderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
