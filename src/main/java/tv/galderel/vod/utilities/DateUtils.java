package tv.galderel.vod.utilities;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Date conversions between the backend's ISO-8601 date strings (e.g. "2024-05-01T18:30:00Z" or
 * "2024-05-01T20:30:00+02:00"), epoch seconds and display text. Display text and day/hour
 * boundaries use the device's time zone.
 */
public class DateUtils {
    private static final String TAG = DateUtils.class.getSimpleName();

    /** Display pattern of {@link #formatDate(String)}. */
    private static final String DATE_PATTERN = "dd.MM.yyyy";
    /** Display pattern of {@link #formatTime(String)}. */
    private static final String TIME_PATTERN = "HH:mm";

    /** date, time (seconds optional), fraction (optional), zone "Z" or +hh:mm / +hhmm / +hh (optional). */
    private static final Pattern ISO_DATE = Pattern.compile(
            "^(\\d{4})-(\\d{2})-(\\d{2})(?:[T ](\\d{2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d+))?)?)?\\s*(Z|[+-]\\d{2}(?::?\\d{2})?)?$");

    /** Now, as the backend's date format in UTC, e.g. "2024-05-01T18:30:00Z". */
    public static String getCurrentDateTime() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    public static long getCurrentTimeSeconds() {
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * Epoch seconds of an ISO-8601 date. A date without a zone is taken as device local time.
     * Null, empty or unreadable text gives 0.
     */
    public static long toEpochSeconds(String iso) {
        Long millis = parseMillis(iso);
        return millis == null ? 0L : millis / 1000L;
    }

    /** Start of the (local) hour containing the given epoch second. */
    public static long startOfHour(long epochSeconds) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(epochSeconds * 1000L);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis() / 1000L;
    }

    /** Local midnight of the day containing the given epoch second. */
    public static long startOfDay(long epochSeconds) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(epochSeconds * 1000L);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis() / 1000L;
    }

    /** Formats an epoch second with a SimpleDateFormat pattern, in local time. */
    public static String formatEpoch(long epochSeconds, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(epochSeconds * 1000L));
    }

    /** An ISO-8601 date as local date text, e.g. "01.05.2024". */
    public static String formatDate(String iso) {
        return formatDate(iso, DATE_PATTERN);
    }

    /**
     * An ISO-8601 date formatted with a SimpleDateFormat pattern in local time. Null or empty gives
     * "", unreadable text is returned as it is.
     */
    public static String formatDate(String iso, String pattern) {
        if (iso == null || iso.trim().isEmpty()) {
            return "";
        }
        Long millis = parseMillis(iso);
        if (millis == null) {
            return iso;
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /** An ISO-8601 date as local time of day, e.g. "20:30". */
    public static String formatTime(String iso) {
        return formatDate(iso, TIME_PATTERN);
    }

    private static Long parseMillis(String iso) {
        if (iso == null) {
            return null;
        }
        Matcher m = ISO_DATE.matcher(iso.trim());
        if (!m.matches()) {
            if (!iso.trim().isEmpty()) {
                Log.w(TAG, "Unreadable date: " + iso);
            }
            return null;
        }
        String zone = m.group(8);
        TimeZone timeZone;
        if (zone == null) {
            timeZone = TimeZone.getDefault();
        } else if ("Z".equals(zone)) {
            timeZone = TimeZone.getTimeZone("UTC");
        } else {
            String digits = zone.substring(1).replace(":", "");
            String hours = digits.substring(0, 2);
            String minutes = digits.length() >= 4 ? digits.substring(2, 4) : "00";
            timeZone = TimeZone.getTimeZone("GMT" + zone.charAt(0) + hours + ":" + minutes);
        }
        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.clear();
        calendar.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
                m.group(4) == null ? 0 : Integer.parseInt(m.group(4)),
                m.group(5) == null ? 0 : Integer.parseInt(m.group(5)),
                m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
        long millis = calendar.getTimeInMillis();
        String fraction = m.group(7);
        if (fraction != null) {
            // only the milliseconds count: ".5" is 500 ms, ".1234567" is 123 ms
            String ms = (fraction + "00").substring(0, 3);
            millis += Integer.parseInt(ms);
        }
        return millis;
    }
}
