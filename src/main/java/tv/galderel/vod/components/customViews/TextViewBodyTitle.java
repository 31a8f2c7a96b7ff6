package tv.galderel.vod.components.customViews;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Title text of sections, grids and dialogs; a CustomTextView.
 */
public class TextViewBodyTitle extends CustomTextView {

    public TextViewBodyTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Changes only the typeface, by one of the CustomTextView font names, e.g.
     * "MONTSERRAT_SEMI_BOLD".
     */
    public void setFont(Context context, String font) {
        setCustomFont(context, font);
    }
}
