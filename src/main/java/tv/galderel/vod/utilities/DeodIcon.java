/*
 * Maps icon names to characters of a bundled icon font for the Iconics library. The outer class
 * serves the font and the name-to-character table. Both are built lazily in static fields, so
 * every instance shares them. The nested enum holds one character per icon and points back to a
 * single lazily created instance of the outer class, so either side can be reached from the other.
 */
package tv.galderel.vod.utilities;

import android.content.Context;
import android.graphics.Typeface;

import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.iconics.typeface.ITypeface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Iconics typeface of the app's own icons (the "gmd" set), drawn from the bundled font asset
 * fonts/deod-icons.ttf. Each icon is one character of that font.
 */
public class DeodIcon implements ITypeface {
    /**
     * Path inside the app's assets folder, handed to Typeface.createFromAsset.
     */
    private static final String FONT_ASSET = "fonts/deod-icons.ttf";
    private static Typeface typeface = null;
    /**
     * Built on the first getCharacters call from every enum constant and kept for the process,
     * keyed by constant name such as "gmd_menu".
     */
    private static HashMap<String, Character> characters;

    @Override
    public Typeface getTypeface(Context context) {
        // Loaded once and shared. A failed load returns null without caching, so the next call
        // tries again.
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), FONT_ASSET);
            } catch (Exception e) {
                return null;
            }
        }
        return typeface;
    }

    @Override
    public IIcon getIcon(String key) {
        // Enum.valueOf throws IllegalArgumentException for a key that names no constant, so an
        // unknown key fails here rather than returning null.
        return Icon.valueOf(key);
    }

    @Override
    public HashMap<String, Character> getCharacters() {
        if (characters == null) {
            HashMap<String, Character> map = new HashMap<>();
            for (Icon icon : Icon.values()) {
                map.put(icon.name(), icon.character);
            }
            characters = map;
        }
        return characters;
    }

    @Override
    public String getMappingPrefix() {
        // Every Icon constant name starts with this prefix followed by an underscore, so renaming
        // one means renaming the other.
        return "gmd";
    }

    @Override
    public String getFontName() {
        return "Deod Icons";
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
        // A new list is made on each call, so callers may change it without touching the shared
        // table; its order follows the HashMap and is not fixed.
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
        return "Icons of the app";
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
        gmd_angle_down('\u2304'),
        gmd_angle_right('\u203a'),
        gmd_angle_up('\u2303'),
        gmd_debug('\u2699'),
        gmd_exit('\u2715'),
        gmd_left_arrow('\u2190'),
        gmd_menu('\u2630'),
        gmd_minus('\u2212'),
        gmd_minus_circle('\u2296'),
        gmd_plus('+'),
        gmd_reorder('\u2261'),
        gmd_search('\u26b2'),
        gmd_share('\u21aa'),
        gmd_threedot('\u22ee');

        char character;
        private static ITypeface typeface;

        Icon(char character) {
            this.character = character;
        }

        @Override
        public char getCharacter() {
            return character;
        }

        @Override
        public String getFormattedName() {
            // Wraps the name in braces, e.g. gmd_menu gives "{gmd_menu}".
            return "{" + name() + "}";
        }

        @Override
        public String getName() {
            return name();
        }

        @Override
        public ITypeface getTypeface() {
            // One DeodIcon serves all constants; because its font and table are static, any
            // instance would return the same data.
            if (typeface == null) {
                typeface = new DeodIcon();
            }
            return typeface;
        }
    }
}
