/*
 * Sets up an AutoCompleteTextView whose typeface and text size come from XML attributes and the
 * shared DisplayMgr font template rather than from platform defaults. The constructor reads the
 * layout's textAppearance reference to pick the template's small, medium or large size. It then
 * requires a customFont attribute naming an enum constant that maps to a font file in the app's
 * assets.
 */
package tv.galderel.vod.components.customViews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.AutoCompleteTextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tv.galderel.vod.uiconfig.DisplayMgr;
import tv.telkomone.vod.R;

public class FontAutoCompleteTextView extends AutoCompleteTextView {
    private String customFontOverride = null;

    public FontAutoCompleteTextView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor preview the view returns here with platform defaults, so neither
        // DisplayMgr nor the asset fonts are touched.
        if (this.isInEditMode()) {
            return;
        }

        DisplayMgr.FontTmpl t = DisplayMgr.getInstance().getFontTmpl();
        float defTextSize = t.textSizeM;

        String textAppearanceValue = readTextAppearance(attrs, -1);
        if (textAppearanceValue != null) {
            // The raw attribute value is a resource reference written as "@" followed by a decimal
            // id; stripping the sign leaves a string Integer.parseInt can read, and a non-numeric
            // value throws NumberFormatException.
            textAppearanceValue = textAppearanceValue.replace("@", "");
            int textAppearance = Integer.parseInt(textAppearanceValue);
            switch (textAppearance) {
                case R.style.TextSizeS: defTextSize = t.textSizeS; break;
                case R.style.TextSizeM: defTextSize = t.textSizeM; break;
                case R.style.TextSizeL: defTextSize = t.textSizeL; break;
                // Any style other than the three TextSize styles falls back to a fixed 60, applied
                // as sp below; with no textAppearance at all the medium size stays.
                default: defTextSize = 60; break;
            }
        }

        String customFont = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "customFont");
        if (customFontOverride != null) {
            customFont = customFontOverride;
        }
        // A missing customFont fails inflation with this exception instead of falling back to a
        // default font.
        if (customFont == null) {
            throw new IllegalArgumentException("You must provide \"customFont\" for your text view");
        }

        // Set custom font
        Typeface tf = CustomFont.fromString(customFont).asTypeface(context);
        setTypeface(tf);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, defTextSize);
    }

    // Returns the raw textAppearance attribute value, or null if the attribute is not set
    private String readTextAppearance(@Nullable AttributeSet attrs, int defStyleAttr) {
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if (attrs.getAttributeNameResource(i) == android.R.attr.textAppearance) {
                return attrs.getAttributeValue(i);
            }
        }

        return null;
    }

    /**
     * Each constant holds a font path relative to the assets folder, loaded fresh on every
     * asTypeface call.
     */
    enum CustomFont {
        MONTSERRAT_LIGHT("fonts/Montserrat-Light.otf"),
        MONTSERRAT_REGULAR("fonts/Montserrat-Regular.otf"),
        MONTSERRAT_SEMI_BOLD("fonts/Montserrat-SemiBold.otf"),
        MONTSERRAT_BOLD("fonts/Montserrat-Bold.otf");

        private final String fileName;

        CustomFont(String asset) {
            this.fileName = asset;
        }

        /**
         * Upper-cases the attribute, so "montserrat_bold" matches MONTSERRAT_BOLD; a name with no
         * matching constant makes valueOf throw IllegalArgumentException.
         */
        static CustomFont fromString(String value) {
            return CustomFont.valueOf(value.toUpperCase());
        }

        public Typeface asTypeface(Context context) {
            return Typeface.createFromAsset(context.getAssets(), fileName);
        }
    }
}
