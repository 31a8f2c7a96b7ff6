package tv.galderel.vod.utilities;

import android.content.Context;
import android.content.res.Resources;

import tv.telkomone.vod.R;

/** App-wide constants and settings. */
public class Const {

    /** Age choices of the sign-up form; the first entry is the "no choice" label. */
    public static final String[] AGES = buildAges(13, 99);

    /** Gender choices of the sign-up form; the first entry is the "no choice" label. */
    public static final String[] GENDERS = {"Gender", "Male", "Female", "Other"};

    /** Race archive location labels; the first entry stands for all locations. */
    public static final String[] RACE_LOCATIONS = {"All", "SA Races", "International Races"};

    private static final float CORNER_RADIUS_DP = 4f;
    private static final float STROKE_WIDTH_DP = 1f;
    private static final float BORDER_WIDTH_DP = 1f;

    /** The root URL of the backend: the tenants (operators) list, string resource {@code tenants_url}. */
    public static String getTenantsUrl(Context context) {
        return context.getString(R.string.tenants_url);
    }

    /** Corner radius of boxes and buttons, in pixels. */
    public static float getCornerRadius() {
        return dpToPx(CORNER_RADIUS_DP);
    }

    /** Stroke width of form fields and outlined buttons, in pixels (at least 1). */
    public static int getStrokeWidth() {
        return Math.max(1, Math.round(dpToPx(STROKE_WIDTH_DP)));
    }

    /** Border width of grouped sections, in pixels (at least 1). */
    public static int getBorderWidth() {
        return Math.max(1, Math.round(dpToPx(BORDER_WIDTH_DP)));
    }

    private static float dpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    private static String[] buildAges(int from, int to) {
        String[] ages = new String[to - from + 2];
        ages[0] = "Age";
        for (int age = from; age <= to; age++) {
            ages[age - from + 1] = String.valueOf(age);
        }
        return ages;
    }
}
