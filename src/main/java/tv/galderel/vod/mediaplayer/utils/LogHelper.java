/*
 * Logging helpers for the media player. makeLogTag builds tags from "mp_" plus the class's simple
 * name, cut to fit 23 characters. Each level method and its alias passes to log, which joins the
 * message parts into one string and adds the stack trace of a Throwable.
 */
package tv.galderel.vod.mediaplayer.utils;

import android.util.Log;

/**
 * Log helpers of the media player. Message parts are joined as they come (numbers, flags and
 * Bundles included); a Throwable among them is logged with its stack trace.
 */
public class LogHelper {

    private static final String LOG_PREFIX = "mp_";
    // Log tags may be at most 23 characters long before API 24.
    private static final int MAX_LOG_TAG_LENGTH = 23;

    public static String makeLogTag(Class<?> cls) {
        String name = cls.getSimpleName();
        // Only 20 characters of the name fit after the prefix. "MediaNotificationManager" (24
        // characters) becomes "mp_MediaNotificationMan", while "AlbumArtCache" stays whole as
        // "mp_AlbumArtCache".
        if (name.length() > MAX_LOG_TAG_LENGTH - LOG_PREFIX.length()) {
            return LOG_PREFIX + name.substring(0, MAX_LOG_TAG_LENGTH - LOG_PREFIX.length());
        }
        return LOG_PREFIX + name;
    }

    public static String createTag(Class<?> cls) {
        return makeLogTag(cls);
    }

    public static void debug(String tag, Object... messages) {
        log(tag, Log.DEBUG, null, messages);
    }

    public static void logDebug(String tag, Object... messages) {
        debug(tag, messages);
    }

    public static void warn(String tag, Object... messages) {
        log(tag, Log.WARN, null, messages);
    }

    public static void logWarning(String tag, Object... messages) {
        warn(tag, messages);
    }

    public static void error(String tag, Object... messages) {
        log(tag, Log.ERROR, null, messages);
    }

    public static void error(String tag, Throwable t, Object... messages) {
        log(tag, Log.ERROR, t, messages);
    }

    public static void logError(String tag, Object... messages) {
        error(tag, messages);
    }

    public static void logException(String tag, Throwable t, Object... messages) {
        error(tag, t, messages);
    }

    private static void log(String tag, int level, Throwable t, Object... messages) {
        StringBuilder sb = new StringBuilder();
        if (messages != null) {
            for (Object m : messages) {
                // An explicit Throwable wins; otherwise the first Throwable part is taken for the
                // trace, and later ones are appended as text. Null parts are skipped, e.g.
                // debug(TAG, "x ", null, e) logs "x " followed by e's stack trace.
                if (t == null && m instanceof Throwable) {
                    t = (Throwable) m;
                } else if (m != null) {
                    sb.append(m);
                }
            }
        }
        String message = sb.toString();
        if (t != null) {
            message = message + "\n" + Log.getStackTraceString(t);
        }
        // Writes at the given level, so one path serves debug, warn and error.
        Log.println(level, tag, message);
    }
}
