package tv.galderel.vod.utilities;

import android.content.Context;
import android.graphics.Typeface;

import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.iconics.typeface.ITypeface;

/**
 * Iconics typeface backed by the bundled solid font asset.
 */
public class FaIcon implements ITypeface {
    private static Typeface typeface = null;

    @Override
    public Typeface getTypeface(Context context) {
        // The font is loaded once and shared by all instances. A failed load returns null without
        // caching, so the next call tries again.
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/fa-solid-900.ttf");
            } catch (Exception e) {
                return null;
            }
        }
        return typeface;
    }

    @Override
    public IIcon getIcon(String key) {
        // The key must match an enum constant name exactly, e.g. "fa_heart". Any other key throws
        // IllegalArgumentException.
        return Icon.valueOf(key);
    }

    @Override
    public String c() {
        return "fa";
    }

    public enum Icon implements IIcon {
        fa_heart('\uf004'),
        fa_play('\uf04b'),
        fa_plus('\uf067'),
        fa_info('\uf129');
        ;
        char character;
        private static ITypeface typeface;

        Icon(char character) {
            this.character = character;
        }

        @Override
        public char getCharacter() {
            return character;
        }

        public String getFormattedName() {
            // For fa_play this gives "{fa_play}".
            return "{" + name() + "}";
        }

        public String getName() {
            return name();
        }

        @Override
        public ITypeface getTypeface() {
            if (typeface == null) {
                typeface = new FaIcon();
            }
            return typeface;
        }
    }
}
