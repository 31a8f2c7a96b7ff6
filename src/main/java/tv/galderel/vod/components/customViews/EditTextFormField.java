/*
 * A single-line EditText for forms, styled from app configuration rather than XML values. Text
 * size is picked from the display font template by the layout's TextSize style, text colour and a
 * half-alpha hint come from the UI colours, and the background is transparent. Input is capped at
 * 50 characters, and the typeface comes from a required customFont attribute. Key events that
 * arrive before the input method handles them go to an optional listener, which decides whether
 * they are consumed.
 */
package tv.galderel.vod.components.customViews;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.widget.EditText;

import tv.galderel.vod.uiconfig.DisplayMgr;
import tv.galderel.vod.uiconfig.UIConfigMgr;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

public class EditTextFormField extends EditText {

    public EditTextFormField(Context context, AttributeSet attrs) {
        super(context, attrs);


        // Layout previews return before any singleton or font asset is accessed.
        if (isInEditMode()) {
            return;
        }

        DisplayMgr.FontTmpl fontTmpl = DisplayMgr.getInstance().getFontTmpl();
        float fontTextSize = fontTmpl.sizeMedium;

        // attrs is used with no null check, so this view must be inflated from XML that carries
        // attributes.
        String textAppearanceResourceId = findTextAppearance(attrs, -1);

        if (textAppearanceResourceId != null) {

            // The raw value is '@' followed by the style's resource id; a value in another form
            // makes parseInt throw NumberFormatException.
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
                // Any other appearance falls back to a fixed 60sp.
                default:
                    fontTextSize = 60;
            }
        }

        setBackgroundColor(Color.TRANSPARENT);
        setTextColor(UIConfigMgr.getInstance().getColors().textColor);
        setHintTextColor(Helper.withAlpha(UIConfigMgr.getInstance().getColors().textColor, .5f));
        setTextSize(TypedValue.COMPLEX_UNIT_SP, fontTextSize);
        // setFilters replaces any filters set from XML, such as android:maxLength, with this
        // single 50-character limit.
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(50);
        setFilters(FilterArray);
        setMaxLines(1);
        setSingleLine(true);

        // No setter overrides this, so the XML attribute alone decides the typeface, and omitting
        // it throws at inflation.
        String customViewFont = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "customFont");

        if (customViewFont == null)
            throw new IllegalArgumentException("You must provide \"customFont\" for your text view");

        setTypeface(CustomFont.fromString(customViewFont).asTypeface(context));

    }

    /**
     * Uses the same names and font files as CustomTextView.CustomFont; names are upper-cased
     * before lookup, and each conversion loads a new Typeface from assets.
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

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyImeChangeListener != null) {
            return keyImeChangeListener.onKeyPreIme(keyCode, event);
        }
        return false;
    }

    public void setKeyImeChangeListener(KeyImeChange keyImeChangeListener) {
        this.keyImeChangeListener = keyImeChangeListener;
    }

    public interface KeyImeChange {
        boolean onKeyPreIme(int keyCode, KeyEvent event);
    }

    /**
     * Null until setKeyImeChangeListener is called; passing null restores default key handling.
     */
    private KeyImeChange keyImeChangeListener;

}
