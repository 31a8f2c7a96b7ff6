package tv.galderel.vod.components.customViews;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Body text: the CustomTextView font and template size, set in layouts with app:customFont.
 */
public class TextViewBody extends CustomTextView {

    public TextViewBody(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Changes only the typeface, by one of the CustomTextView font names, e.g.
     * "MONTSERRAT_SEMI_BOLD".
     */
    public void setFont(Context context, String font) {
        setCustomFont(context, font);
    }

    /**
     * Same as setFont.
     */
    public void setFontFamily(Context context, String font) {
        setCustomFont(context, font);
    }
}
