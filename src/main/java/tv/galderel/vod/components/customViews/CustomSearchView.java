/*
 * Recolours the icons and query text of an AppCompat SearchView to the configured text colour,
 * with a half-transparent version of that colour for the hint. The query text uses Montserrat
 * Light at the small size from the display font template, over a faint grey background.
 */
package tv.galderel.vod.components.customViews;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import androidx.appcompat.widget.SearchView;

import tv.galderel.vod.uiconfig.DisplayMgr;
import tv.galderel.vod.uiconfig.UIConfigMgr;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

public class CustomSearchView extends SearchView {

    /**
     * Delegating to the three-argument constructor already applies the styling, so this path runs
     * applyStyling a second time with the same values.
     */
    public CustomSearchView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.searchViewStyle);
        applyStyling(context);
    }

    public CustomSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyStyling(context);
    }

    /**
     * Each lookup relies on the inflated AppCompat search layout containing that id; if an id is
     * absent, findViewById returns null and the call on it throws NullPointerException.
     */
    private void applyStyling(Context context) {
        ((ImageView) findViewById(R.id.search_button)).setColorFilter(UIConfigMgr.getInstance().getColors().textColor);
        ((ImageView) findViewById(R.id.search_go_btn)).setColorFilter(UIConfigMgr.getInstance().getColors().textColor);
        ((ImageView) findViewById(R.id.search_close_btn)).setColorFilter(UIConfigMgr.getInstance().getColors().textColor);
        ((ImageView) findViewById(R.id.search_voice_btn)).setColorFilter(UIConfigMgr.getInstance().getColors().textColor);
        ((ImageView) findViewById(R.id.search_mag_icon)).setColorFilter(UIConfigMgr.getInstance().getColors().textColor);
        SearchView.SearchAutoComplete theTextArea = findViewById(R.id.search_src_text);
        theTextArea.setTextColor(UIConfigMgr.getInstance().getColors().textColor);
        // The hint takes the text colour with 0.5 passed as the alpha factor, so it reads dimmer
        // than typed text.
        theTextArea.setHintTextColor(Helper.withAlpha(UIConfigMgr.getInstance().getColors().textColor, .5f));
        theTextArea.setTypeface(CustomTextView.CustomFont.fromString("MONTSERRAT_LIGHT").asTypeface(context));
        theTextArea.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                DisplayMgr.getInstance().getFontTmpl().sizeSmall);
        // Grey at 0.2 alpha gives a faint backdrop behind the whole search bar.
        setBackgroundColor(Helper.withAlpha(Color.GRAY, 0.2f));
    }

}
