/*
 * Fills an expandable-item indicator with a single image view and swaps its arrow icon to match
 * the state. Expanded shows an up arrow in the accent color, and collapsed shows a down arrow in
 * the secondary color. init must run before setExpandedState, because it stores the context and
 * the image view that the icons use.
 */
package tv.galderel.vod.components.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.mikepenz.iconics.IconicsDrawable;

import tv.galderel.vod.uiconfig.UIConfigMgr;
import tv.galderel.vod.utilities.DeodIcon;
import tv.telkomone.vod.R;

@TargetApi(21)
class ExpandableItemIndicatorImpl extends ExpandableItemIndicator.Impl {
    Context context;
    private AppCompatImageView imageView;

    @Override
    public void init(Context context, AttributeSet attrs, int defStyleAttr, ExpandableItemIndicator parent) {
        this.context = context;
        // With attachToRoot set to true, inflate returns the parent, so the image view is looked
        // up inside the parent.
        View view = LayoutInflater.from(context).inflate(R.layout.widget_expandable_item_indicator, parent, true);
        this.imageView = view.findViewById(R.id.image_view);
    }

    @Override
    public void setExpandedState(boolean expanded, boolean animate) {
        // The animate flag is not read, so the icon changes at once, and a new drawable is built
        // on every call.
        if (expanded ) {
            IconicsDrawable drawable = new IconicsDrawable(context);
            drawable.icon(DeodIcon.Icon.gmd_angle_up);
            drawable.color(UIConfigMgr.getInstance().getColors().accentColor);
            drawable.sizePx((int) context.getResources().getDimension(R.dimen.iconFontDp));
            this.imageView.setImageDrawable(drawable);
        }
        else {
            IconicsDrawable drawable = new IconicsDrawable(context);
            drawable.icon(DeodIcon.Icon.gmd_angle_down);
            drawable.color(UIConfigMgr.getInstance().getColors().secondaryColor);
            drawable.sizePx((int) context.getResources().getDimension(R.dimen.iconFontDp));
            this.imageView.setImageDrawable(drawable);
        }
    }
}
