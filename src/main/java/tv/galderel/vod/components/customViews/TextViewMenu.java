package tv.galderel.vod.components.customViews;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Text of menu entries and toolbar titles; a CustomTextView.
 */
public class TextViewMenu extends CustomTextView {

    public TextViewMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
