package tv.galderel.vod.components.customViews;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Secondary text such as links; a CustomTextView.
 */
public class TextViewSecondary extends CustomTextView {

    public TextViewSecondary(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
