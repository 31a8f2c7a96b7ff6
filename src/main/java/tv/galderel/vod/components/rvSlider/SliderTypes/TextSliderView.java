/*
 * Builds a banner slide view from the banner template each time the pager asks for one. The
 * banner's name goes into the description text, and its image URL goes to bindEventAndShow, which
 * wires the tap and loads the image. With no banner set, the text stays as the template has it and
 * no image is loaded.
 */
package tv.galderel.vod.components.rvSlider.SliderTypes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import tv.galderel.vod.components.customViews.TextViewBody;
import tv.galderel.vod.data.models.api.Banner;
import tv.telkomone.vod.R;

/**
 * A banner slide: the banner image (banner.imgUrl) with the banner name as its description.
 */
public class TextSliderView extends BaseSliderView {

    public TextSliderView(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        // Inflated with no parent because the pager's container adds the view itself; the template
        // root's layout params are therefore not applied.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.tmpl_slider_banner, null);
        ImageView image = (ImageView) view.findViewById(R.id.slider_image);
        TextViewBody description = (TextViewBody) view.findViewById(R.id.description);
        Banner banner = getBanner();
        String imageUrl = null;
        if (banner != null) {
            description.setText(banner.name);
            imageUrl = banner.imgUrl;
        }
        bindEventAndShow(view, image, imageUrl);
        return view;
    }
}
