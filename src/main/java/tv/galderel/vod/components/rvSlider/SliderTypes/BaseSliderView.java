package tv.galderel.vod.components.rvSlider.SliderTypes;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import tv.galderel.vod.data.models.api.Banner;
import tv.galderel.vod.utilities.ImageLoader;

/**
 * One slide of a SliderLayout. Subclasses build the slide's view; a tap on it reports this slide
 * to the click listener.
 */
public abstract class BaseSliderView {

    public enum ScaleType {
        Fit
    }

    public interface OnSliderClickListener {
        void onSliderClick(BaseSliderView slider);
    }

    protected Context context;
    private Banner banner;
    private ScaleType scaleType = ScaleType.Fit;
    private OnSliderClickListener onSliderClickListener;

    protected BaseSliderView(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void setBanner(Banner banner) {
        this.banner = banner;
    }

    public Banner getBanner() {
        return banner;
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public void setOnSliderClickListener(OnSliderClickListener listener) {
        this.onSliderClickListener = listener;
    }

    /**
     * A new view for the slide each time the pager asks for it.
     */
    public abstract View getView();

    /**
     * Wires the tap on the slide view and loads the image url, if any, into target.
     */
    protected void bindEventAndShow(View view, ImageView target, String imageUrl) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onSliderClickListener != null) {
                    onSliderClickListener.onSliderClick(BaseSliderView.this);
                }
            }
        });
        if (target != null) {
            // Fit: the whole image is scaled to fill the slide.
            target.setScaleType(ImageView.ScaleType.FIT_XY);
            if (imageUrl != null && !imageUrl.isEmpty()) {
                ImageLoader.loadImage(target, imageUrl);
            }
        }
    }
}
