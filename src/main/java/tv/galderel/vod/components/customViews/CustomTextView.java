/*
 * A TextView whose typeface and size come from app configuration rather than from XML values. The
 * size is picked from the display font template according to which of three TextSize styles the
 * layout's textAppearance names. The typeface comes from a required customFont attribute, mapped
 * through the nested enum to a font asset. Built without attributes, it falls back to Montserrat
 * Light at medium size. getTextWidth measures the current text with the same typeface and size,
 * plus one dp.
 */
package tv.galderel.vod.components.customViews;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import tv.galderel.vod.uiconfig.DisplayMgr;
import tv.telkomone.vod.R;

public class CustomTextView extends TextView {

    /**
     * Holds the font name last applied through setCustomFont, or the fallback name when no
     * attributes were given.
     */
    private String customFont = null;

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Layout previews return here, before the DisplayMgr singleton and font assets are
        // touched, and so keep plain TextView styling.
        if (isInEditMode()) {
            return;
        }


        DisplayMgr.FontTmpl fontTmpl = DisplayMgr.getInstance().getFontTmpl();
        float fontTextSize = fontTmpl.sizeMedium;

        if ( attrs != null ) {
            // For a style reference the raw attribute value is '@' followed by the numeric
            // resource id, so stripping '@' gives an id to compare with the R.style constants; a
            // value in any other form makes parseInt throw NumberFormatException.
            String textAppearanceResourceId = findTextAppearance(attrs, -1);


            if (textAppearanceResourceId != null) {

                int textAppearanceId = Integer.parseInt(textAppearanceResourceId.replace("@", ""));
                switch (textAppearanceId) {
                    case R.style.TextSizeS:
                        fontTextSize = fontTmpl.sizeSmall;
                        break;
                    case R.style.TextSizeM:
                        fontTextSize = fontTmpl.sizeMedium;
                        break;
                    case R.style.TextSizeL:
                        fontTextSize = fontTmpl.sizeLarge;
                        break;
                    // Any other textAppearance, including a platform style, gets a fixed 60sp.
                    default:
                        fontTextSize = 60;
                }
            }

            String customViewFont = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "customFont");
            if (customFont != null)
                customViewFont = customFont;
            // A layout that omits app:customFont fails at inflation with this exception.
            if (customViewFont == null)
                throw new IllegalArgumentException("You must provide \"customFont\" for your text view");


            // fromString upper-cases the name, so 'montserrat_bold' works, but a name matching no
            // constant makes valueOf throw IllegalArgumentException.
            setTypeface(CustomFont.fromString(customViewFont).asTypeface(context));
            setTextSize(TypedValue.COMPLEX_UNIT_SP, fontTextSize);
        } else {
            customFont = "MONTSERRAT_LIGHT";
            setTypeface(CustomFont.fromString(customFont).asTypeface(context));
            setTextSize(TypedValue.COMPLEX_UNIT_SP, fontTextSize);
        }
    }

    /**
     * Returns the raw value of the first android:textAppearance attribute, or null when there is
     * none.
     */
    private String findTextAppearance(AttributeSet set, int defaultValue) {
        for (int i = 0; i < set.getAttributeCount(); ++i) {
            if (set.getAttributeNameResource(i) == android.R.attr.textAppearance) {
                return set.getAttributeValue(i);
            }
        }
        return null;
    }

    /**
     * Changes only the typeface, so the text size chosen at construction stays; a null font throws
     * IllegalArgumentException.
     */
    public void setCustomFont(Context context, String font) {
        customFont = font;
        if (font == null)
            throw new IllegalArgumentException("You must provide \"customFont\" for your text view");
        setTypeface(CustomFont.fromString(font).asTypeface(context));
    }

    /**
     * Measures the tight bounds of the current text with a fresh Paint set to this view's typeface
     * and pixel text size, then adds 1dp converted to pixels and truncated. For example, 120px
     * bounds where 1dp is 2.5px gives 122. Padding and compound drawables are not included.
     */
    public int getTextWidth() {
        Paint aPainter = new Paint();
        Rect bounds = new Rect();
        aPainter.setTypeface(getTypeface());
        aPainter.setTextSize(getTextSize());
        String text = getText().toString();
        aPainter.getTextBounds(text, 0, text.length(), bounds);
        int width = bounds.width();
        width += (int) DisplayMgr.getInstance().dpToPx(1.0f, getContext());
        return width;
    }

    /**
     * Maps customFont names to bundled font files; asTypeface loads a new Typeface from assets on
     * every call.
     */
    enum CustomFont {
        MONTSERRAT_LIGHT("fonts/Montserrat-Light.otf"),
        MONTSERRAT_REGULAR("fonts/Montserrat-Regular.otf"),
        MONTSERRAT_SEMI_BOLD("fonts/Montserrat-SemiBold.otf"),
        MONTSERRAT_BOLD("fonts/Montserrat-Bold.otf");

        private final String fileName;

        CustomFont(String fileName) {
            this.fileName = fileName;
        }

        static CustomFont fromString(String value) {
            return valueOf(value.toUpperCase());
        }

        public Typeface asTypeface(Context context) {
            return Typeface.createFromAsset(context.getAssets(), fileName);
        }
    }

}
