/*
 * Exposes a Font Awesome solid font from the app's assets to the Iconics library as an icon
 * typeface. The nested Icon enum is the character table: icon lookup, the character map, counts
 * and name lists all come from it. Each Icon points back to one lazily created FaIcon shared by
 * all constants.
 */
package tv.galderel.vod.utilities;

import android.content.Context;
import android.graphics.Typeface;

import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.iconics.typeface.ITypeface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class FaIcon implements ITypeface {
    /**
     * Static, so it is shared by all FaIcon instances and the asset is read only until one load
     * succeeds.
     */
    private static Typeface typeface = null;

    @Override
    public Typeface getTypeface(Context context) {
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/fa-solid-900.ttf");
            } catch (Exception e) {
                // On failure null is returned and the cache stays empty, so the next call tries
                // the asset again.
                return null;
            }
        }
        return typeface;
    }

    @Override
    public IIcon getIcon(String key) {
        // key must be an exact constant name such as "fa_heart". Any other string makes valueOf
        // throw IllegalArgumentException.
        return Icon.valueOf(key);
    }

    @Override
    public String getMappingPrefix() {
        return "fa";
    }

    @Override
    public HashMap<String, Character> getCharacters() {
        // A new map is built on every call, keyed by constant name. getIcons copies its keys
        // again.
        HashMap<String, Character> characters = new HashMap<>();
        for (Icon icon : Icon.values()) {
            characters.put(icon.name(), icon.character);
        }
        return characters;
    }

    @Override
    public String getFontName() {
        return "Font Awesome Solid";
    }

    @Override
    public String getVersion() {
        return "1.0";
    }

    @Override
    public int getIconCount() {
        return Icon.values().length;
    }

    @Override
    public Collection<String> getIcons() {
        return new ArrayList<>(getCharacters().keySet());
    }

    @Override
    public String getAuthor() {
        return "";
    }

    @Override
    public String getUrl() {
        return "";
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public String getLicense() {
        return "";
    }

    @Override
    public String getLicenseUrl() {
        return "";
    }

    public enum Icon implements IIcon {
        fa_heart('\uf004'),
        fa_play('\uf04b'),
        fa_plus('\uf067'),
        fa_info('\uf129');
        ;
        char character;
        /**
         * Shared by all constants and created on the first getTypeface call.
         */
        private static ITypeface typeface;

        Icon(char character) {
            this.character = character;
        }

        @Override
        public char getCharacter() {
            return character;
        }

        public String getFormattedName() {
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
