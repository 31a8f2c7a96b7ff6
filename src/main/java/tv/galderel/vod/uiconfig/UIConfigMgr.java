/*
 * Holds the app-wide color scheme in one UIColors object, which is filled either from built-in
 * defaults or from server-supplied key/value settings. The constructor registers itself as the
 * static instance, creates the colors and loads the defaults. applySettings later overwrites
 * single fields by key and, like resetColors, ends with colors.derive(), so that call always sees
 * the finished base values. Drawables read the scheme through getInstance().getColors(), so a
 * manager must be constructed before any of them draw.
 */
package tv.galderel.vod.uiconfig;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;

import java.util.ArrayList;

import tv.galderel.vod.data.models.api.ApplicationSetting;
import tv.galderel.vod.utilities.Helper;

public class UIConfigMgr {
    private final static String TAG = "UIConfigMgr";
    /**
     * Each constructor call sets this, so the most recently built manager wins. Until the first
     * one is built it stays null, and getInstance returns null.
     */
    private static UIConfigMgr instance;

    /**
     * Assigned once, in the constructor. getColors hands out this same object, so holders of it
     * see later resets and applied settings without fetching it again.
     */
    private UIColors colors;

    public UIConfigMgr(Activity activity) {
        instance = this;
        // colors must exist before resetColors writes into it.
        colors = new UIColors();
        resetColors();
    }

    public static UIConfigMgr getInstance() {
        return instance;
    }

    public UIColors getColors() {
        return colors;
    }

    /**
     * Sets the base fields below to built-in values and then recomputes derived ones. Calling it
     * after applySettings discards every server override.
     */
    public void resetColors() {
        // These are ARGB ints whose alpha byte is 0xff, so every default color is fully opaque.
        colors.introText = 0xff000000;
        colors.background = 0xffE6E6E6;
        colors.backgroundPressed = 0xffD2D2D2;
        colors.backgroundTextTitle = 0xff000000;
        colors.backgroundTextBody = 0xff000000;
        colors.backgroundTextHint = 0xff787878;
        colors.backgroundDivider = 0xffC8C8C8;
        colors.primary = 0xff000000;
        colors.primaryText = 0xffffffff;
        colors.primaryAccent = 0xff01B6ED;
        // primaryTransparency, ratioLow and ratioHigh are floats, not colors. applySettings can
        // override only primaryTransparency, so the two ratios always keep these values.
        colors.primaryTransparency = 0.90f;
        colors.secondary = 0xffDCDCDC;
        colors.secondaryPressed = 0xffC8C8C8;
        colors.secondaryText = 0xff000000;
        colors.accent = 0xff01B6ED;
        colors.accentPressed = 0xff01A3D5;
        colors.accentText = 0xffffffff;
        colors.formField = 0xfff5f5f5;
        colors.formFieldText = 0xff000000;
        colors.formFieldAccent = 0xff01A3D5;
        colors.ratioLow = 0.2f;
        colors.ratioHigh = 0.75f;
        // derive runs last so that it works from the values just set.
        colors.derive();
    }

    /**
     * Keys that match no branch are ignored, and a key that appears twice ends with its last
     * value. The list must not be null, because the loop itself is outside the try.
     */
    public void applySettings(ArrayList<ApplicationSetting> settings) {

        // Each setting is handled in its own try, so one bad entry loses only that entry and the
        // rest still apply.
        for (ApplicationSetting setting : settings) {
            try {
                // contentEquals compares the whole key exactly and case-sensitively. A null key
                // throws here and is logged by the catch below.
                if (setting.key.contentEquals("color-intro-text")) {
                    // A value that Helper.isEmpty rejects leaves the current color unchanged
                    // rather than clearing it.
                    if (!Helper.isEmpty(setting.value)) {
                        // Color.parseColor expects a leading '#' for hex values, so a bare value
                        // such as "01B6ED" is prefixed first. This rewrites setting.value in the
                        // caller's object, and the log message below then shows the prefixed form.
                        if (!setting.value.startsWith("#")) {
                            setting.value = "#" + setting.value;
                        }

                        // The parsed int is passed through Helper.withAlpha with 1.0f before it is
                        // stored. A string Color.parseColor cannot read throws
                        // IllegalArgumentException, and the field keeps its previous color.
                        colors.introText = Helper.withAlpha(Color.parseColor(setting.value), 1.0f);
                    }
                } else if (setting.key.contentEquals("color-background")) {
                    if (!Helper.isEmpty(setting.value)) {
                        if (!setting.value.startsWith("#")) {
                            setting.value = "#" + setting.value;
                        }

                        colors.background = Helper.withAlpha(Color.parseColor(setting.value), 1.0f);
                    }
                } else if (setting.key.contentEquals("color-background-pressed")) {
                    if (!Helper.isEmpty(setting.value)) {
                        if (!setting.value.startsWith("#")) {
                            setting.value = "#" + setting.value;
                        }

                        colors.backgroundPressed = Helper.withAlpha(Color.parseColor(setting.value), 1.0f);
                    }
                } else if (setting.key.contentEquals("color-background-text-title")) {
                    if (!Helper.isEmpty(setting.value)) {
                        if (!setting.value.startsWith("#")) {
                            setting.value = "#" + setting.value;
                        }

                        colors.backgroundTextTitle = Helper.withAlpha(Color.parseColor(setting.value), 1.0f);
                    }
                } else if (setting.key.contentEquals("color-background-text-body")) {
                    if (!Helper.isEmpty(setting.value)) {
                        if (!setting.value.startsWith("#")) {
                            setting.value = "#" + setting.value;
                        }

                        colors.backgroundTextBody = Helper.withAlpha(Color.parseColor(setting.value), 1.0f);
                    }
                } else if (setting.key.contentEquals("color-background-text-hint")) {
                    if (!Helper.isEmpty(setting.value)) {
                        if (!setting.value.startsWith("#")) {
                            setting.value = "#" + setting.value;
                        }

                        colors.backgroundTextHint = Helper.withAlpha(Color.parseColor(setting.value), 1.0f);
                    }
                } else if (setting.key.contentEquals("color-background-divider")) {
                    if (!Helper.isEmpty(setting.value)) {
                        if (!setting.value.startsWith("#")) {
                            setting.value = "#" + setting.value;
                        }

                        colors.backgroundDivider = Helper.withAlpha(Color.parseColor(setting.value), 1.0f);
                    }
                } else if (setting.key.contentEquals("color-primary")) {
                    if (!Helper.isEmpty(setting.value)) {
                        if (!setting.value.startsWith("#")) {
                            setting.value = "#" + setting.value;
                        }

                        colors.primary = Helper.withAlpha(Color.parseColor(setting.value), 1.0f);
                    }
                } else if (setting.key.contentEquals("color-primary-text")) {
                    if (!Helper.isEmpty(setting.value)) {
                        if (!setting.value.startsWith("#")) {
                            setting.value = "#" + setting.value;
                        }

                        colors.primaryText = Helper.withAlpha(Color.parseColor(setting.value), 1.0f);
                    }
                } else if (setting.key.contentEquals("color-primary-accent")) {
                    if (!Helper.isEmpty(setting.value)) {
                        if (!setting.value.startsWith("#")) {
                            setting.value = "#" + setting.value;
                        }

                        colors.primaryAccent = Helper.withAlpha(Color.parseColor(setting.value), 1.0f);
                    }
                } else if (setting.key.contentEquals("color-primary-transparency")) {
                    if (!Helper.isEmpty(setting.value)) {
                        colors.primaryTransparency = Float.parseFloat(setting.value);
                    }
                } else if (setting.key.contentEquals("color-secondary")) {
                    if (!Helper.isEmpty(setting.value)) {
                        if (!setting.value.startsWith("#")) {
                            setting.value = "#" + setting.value;
                        }

                        colors.secondary = Helper.withAlpha(Color.parseColor(setting.value), 1.0f);
                    }
                } else if (setting.key.contentEquals("color-secondary-pressed")) {
                    if (!Helper.isEmpty(setting.value)) {
                        if (!setting.value.startsWith("#")) {
                            setting.value = "#" + setting.value;
                        }

                        colors.secondaryPressed = Helper.withAlpha(Color.parseColor(setting.value), 1.0f);
                    }
                } else if (setting.key.contentEquals("color-secondary-text")) {
                    if (!Helper.isEmpty(setting.value)) {
                        if (!setting.value.startsWith("#")) {
                            setting.value = "#" + setting.value;
                        }

                        colors.secondaryText = Helper.withAlpha(Color.parseColor(setting.value), 1.0f);
                    }
                } else if (setting.key.contentEquals("color-accent")) {
                    if (!Helper.isEmpty(setting.value)) {
                        if (!setting.value.startsWith("#")) {
                            setting.value = "#" + setting.value;
                        }

                        colors.accent = Helper.withAlpha(Color.parseColor(setting.value), 1.0f);
                    }
                } else if (setting.key.contentEquals("color-accent-pressed")) {
                    if (!Helper.isEmpty(setting.value)) {
                        if (!setting.value.startsWith("#")) {
                            setting.value = "#" + setting.value;
                        }

                        colors.accentPressed = Helper.withAlpha(Color.parseColor(setting.value), 1.0f);
                    }
                } else if (setting.key.contentEquals("color-accent-text")) {
                    if (!Helper.isEmpty(setting.value)) {
                        if (!setting.value.startsWith("#")) {
                            setting.value = "#" + setting.value;
                        }

                        colors.accentText = Helper.withAlpha(Color.parseColor(setting.value), 1.0f);
                    }
                } else if (setting.key.contentEquals("color-form-field")) {
                    if (!Helper.isEmpty(setting.value)) {
                        if (!setting.value.startsWith("#")) {
                            setting.value = "#" + setting.value;
                        }
                        colors.formField = Helper.withAlpha(Color.parseColor(setting.value), 1.0f);
                    }
                } else if (setting.key.contentEquals("color-form-field-text")) {
                    if (!Helper.isEmpty(setting.value)) {
                        if (!setting.value.startsWith("#")) {
                            setting.value = "#" + setting.value;
                        }
                        colors.formFieldText = Helper.withAlpha(Color.parseColor(setting.value), 1.0f);
                    }
                } else if (setting.key.contentEquals("color-form-field-accent")) {
                    if (!Helper.isEmpty(setting.value)) {
                        if (!setting.value.startsWith("#")) {
                            setting.value = "#" + setting.value;
                        }
                        colors.formFieldAccent = Helper.withAlpha(Color.parseColor(setting.value), 1.0f);
                    }
                }
            } catch (Exception e) {
                // Logs the failing key and value and continues with the next setting.
                Log.w(TAG, "settings key: "+setting.key+" value: "+setting.value+"error: "+e.getMessage());
            }
        }
        // Runs once after the loop, so derived values are computed from the final merged set. It
        // also runs when the list is empty or every setting failed.
        colors.derive();
    }
}
