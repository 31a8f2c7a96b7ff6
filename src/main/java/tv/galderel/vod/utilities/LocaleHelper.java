package tv.galderel.vod.utilities;

import android.app.Activity;

import java.util.Locale;

/** The language the app asks the backend for. */
public class LocaleHelper {

    private static final String DEFAULT_LANGUAGE = "en";

    /** Language code of the device locale (e.g. "en"), "en" when none is set. */
    public static String getLocale(Activity activity) {
        Locale locale = activity.getResources().getConfiguration().locale;
        if (locale == null || locale.getLanguage() == null || locale.getLanguage().isEmpty()) {
            return DEFAULT_LANGUAGE;
        }
        return locale.getLanguage();
    }
}
