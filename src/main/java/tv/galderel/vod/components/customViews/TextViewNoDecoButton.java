package tv.galderel.vod.components.customViews;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Text of the plain (no decoration) buttons; a CustomTextView.
 */
public class TextViewNoDecoButton extends CustomTextView {

    public TextViewNoDecoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
