/*
 * Builds a text-only slide from a TextSliderItem. Colours are set before the text, so they apply
 * even when no item is set. bindEventAndShow gets no image target, so it only wires the tap to the
 * click listener.
 */
package tv.galderel.vod.components.rvSlider.textslider.SliderTypes;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import tv.galderel.vod.components.customViews.TextViewBody;
import tv.galderel.vod.components.rvSlider.SliderTypes.BaseSliderView;
import tv.galderel.vod.data.models.TextSliderItem;
import tv.galderel.vod.uiconfig.UIConfigMgr;
import tv.telkomone.vod.R;

/**
 * A welcome slide: a title and a message, no image.
 */
public class TextSliderView extends BaseSliderView {

    /**
     * Stays null until setTextItem is called, and then the slide keeps the template's title and
     * message text.
     */
    private TextSliderItem textItem;
    /**
     * Only stored; getView does not read it.
     */
    private Bundle bundle;

    public TextSliderView(Context context) {
        super(context);
    }

    public void setTextItem(TextSliderItem textItem) {
        this.textItem = textItem;
    }

    /**
     * Extra data kept with the slide.
     */
    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    @Override
    public View getView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.tmpl_slider_text, null);
        TextViewBody title = (TextViewBody) view.findViewById(R.id.txtSliderTitle);
        TextViewBody message = (TextViewBody) view.findViewById(R.id.txtSliderMessage);
        // Read on each getView, so a slide rebuilt after a config change takes the new colour.
        int textColor = UIConfigMgr.getInstance().getColors().textColor;
        title.setTextColor(textColor);
        message.setTextColor(textColor);
        if (textItem != null) {
            title.setText(textItem.title);
            message.setText(textItem.message);
        }
        // With a null target and URL, only the tap handler is wired; no image is scaled or loaded.
        bindEventAndShow(view, null, null);
        return view;
    }
}
