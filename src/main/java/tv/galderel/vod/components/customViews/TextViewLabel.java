package tv.galderel.vod.components.customViews;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Label text of form fields and settings rows; a CustomTextView.
 */
public class TextViewLabel extends CustomTextView {

    public TextViewLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
