/*
 * Keeps one shared instance: the constructor registers it, getInstance returns it, and it is null
 * until the first construction. refresh caches the width, height, density and orientation, then
 * buildConfig rebuilds every ImageConfig and GridConfig from them. applySettings overwrites the
 * page sizes, ids and image scale. The width getters compute from the cached values and the grid
 * column counts, so their results hold only until the next refresh. Many LayoutConfig fields point
 * at one shared object.
 */
package tv.galderel.vod.uiconfig;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import java.util.ArrayList;

import tv.galderel.vod.data.models.api.ApplicationSetting;
import tv.galderel.vod.utilities.Helper;

/**
 * Screen metrics and layout settings shared by every screen: sizes of the screen, the content
 * column, poster grids and images, page sizes and a few server settings. MainActivity builds it
 * before the first screen and refreshes it when the configuration changes. Widths are in pixels.
 */
public class DisplayMgr {
    private static final String TAG = DisplayMgr.class.getSimpleName();
    /**
     * The most recently constructed DisplayMgr replaces any earlier one here.
     */
    private static DisplayMgr instance;

    /**
     * One image template as the server names it (template + size scale) and its width/height
     * ratio.
     */
    public static class ImageConfig {
        public String tmpl;
        public String size;
        /**
         * Width divided by height: 2.0 / 3.0 for posters and 16.0 / 9.0 for every other template;
         * getBannerHeight divides a width by it.
         */
        public double aspect;

        public ImageConfig(String tmpl, String size, double aspect) {
            this.tmpl = tmpl;
            this.size = size;
            this.aspect = aspect;
        }
    }

    /**
     * Columns and spacing (pixels) of a grid; overlayInfo puts the texts over the poster.
     */
    public static class GridConfig {
        /**
         * A double, so that itemWidth divides without integer truncation.
         */
        public double itemCount;
        // float: the poster grid adapters keep it in a float.
        public float spacing;
        /**
         * Every grid that buildConfig creates passes false.
         */
        public boolean overlayInfo;

        GridConfig(double itemCount, double spacing, boolean overlayInfo) {
            this.itemCount = itemCount;
            this.spacing = (float) spacing;
            this.overlayInfo = overlayInfo;
        }
    }

    /**
     * Text sizes in sp for the TextSizeS/M/L styles (two names for each size).
     */
    public static class FontTmpl {
        public float sizeSmall, sizeMedium, sizeLarge;
        public float textSizeS, textSizeM, textSizeL;

        FontTmpl(float small, float medium, float large) {
            sizeSmall = textSizeS = small;
            sizeMedium = textSizeM = medium;
            sizeLarge = textSizeL = large;
        }
    }

    public static class WelcomeMsg {
        public String title;
        public String message;

        public WelcomeMsg(String title, String message) {
            this.title = title;
            this.message = message;
        }
    }

    /**
     * The image and grid settings. The screens read it under several getter names
     * (getConfig, getLayoutConfig, getImageSizes, ...), all of which return this one object.
     */
    public static class LayoutConfig {
        // image templates
        public ImageConfig poster, posterLandscape, logo, portraitPoster, landscapePoster, channelLogo,
                thumbnail, webLink, banner, image, posterPrimary, posterSecondary, channelImage, assetImage,
                assetImageFallback, channelConfig, posterConfig, thumbConfig, posterRatio, posterSize,
                channelImageSize, imageWidth, imageHeight, channelSize, assetWidth, assetHeight, posterFormat,
                fallbackFormat, channelFormat, aspectRatio, imageSize, channelImageType, assetImageType;
        // grids
        public GridConfig posterGrid, posterLandscapeGrid, verticalGrid, horizontalPosterGrid,
                horizontalWebLinkGrid, verticalPosterGrid, verticalWebLinkGrid, webLinkGrid, grid,
                verticalPoster, posterStyle;
    }

    private int screenWidth;
    private int screenHeight;
    /**
     * These defaults last only until the constructor's refresh replaces them.
     */
    private float density = 1f;
    private int orientation = Configuration.ORIENTATION_PORTRAIT;
    /**
     * The final field keeps the same LayoutConfig object, but buildConfig assigns new ImageConfig
     * and GridConfig objects to its fields. A reference to one of those inner objects taken
     * earlier keeps the old values.
     */
    private final LayoutConfig config = new LayoutConfig();
    private final FontTmpl fontTmpl = new FontTmpl(12f, 14f, 18f);

    // server settings (ApplicationSetting keys in brackets)
    private int pageSize = 20;                 // "page-size"
    private int assetPageSize = 20;            // "asset-page-size"
    private int webLinkPageSize = 20;          // "weblink-page-size"
    private int heartbeatTimeout = 30;         // "heartbeat-timeout" (seconds)
    private String rootCollectionSlug = "root"; // "root-collection-slug"
    private String imageScale = "1x";          // "image-scale"
    private String googleClientId = "";        // "google-client-id"
    private String facebookAppId = "";         // "facebook-app-id"

    /**
     * Registers this object as the shared instance before it loads the metrics, so getInstance
     * returns it from now on.
     */
    public DisplayMgr(Activity activity) {
        instance = this;
        refresh(activity);
    }

    public static DisplayMgr getInstance() {
        return instance;
    }

    /**
     * Reads the metrics of the activity's display again and recomputes the grids.
     */
    public void refresh(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        density = metrics.density;
        orientation = activity.getResources().getConfiguration().orientation;
        // Configuration can also report an undefined (0) or square orientation. Any value other
        // than landscape is stored as portrait, so every orientation choice below has only two
        // cases.
        if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
            orientation = Configuration.ORIENTATION_PORTRAIT;
        }
        // Grid column counts depend on orientation and spacing depends on density, so the grids
        // must be rebuilt after each metrics read.
        buildConfig();
        Log.d(TAG, "screen " + screenWidth + "x" + screenHeight + " density " + density + " orientation " + orientation);
    }

    private void buildConfig() {
        // The scale is read once into every template, so a change of imageScale takes effect only
        // after buildConfig runs again.
        String s = imageScale;
        // This chained assignment makes all these names point to one ImageConfig object. Changing
        // a field through any of the names changes it for all of them.
        config.poster = config.portraitPoster = config.posterPrimary = config.posterConfig = config.posterRatio
                = config.posterSize = config.posterFormat = config.aspectRatio = config.imageSize
                = config.assetImage = config.imageWidth = config.imageHeight = config.assetWidth
                = config.assetHeight = config.assetImageType = new ImageConfig("poster", s, 2.0 / 3.0);
        config.posterLandscape = config.landscapePoster = config.posterSecondary = config.assetImageFallback
                = config.fallbackFormat = config.image = new ImageConfig("landscape", s, 16.0 / 9.0);
        config.thumbnail = config.thumbConfig = new ImageConfig("thumbnail", s, 16.0 / 9.0);
        config.logo = new ImageConfig("logo", s, 16.0 / 9.0);
        config.channelLogo = config.channelImage = config.channelConfig = config.channelImageSize
                = config.channelSize = config.channelFormat = config.channelImageType = new ImageConfig("channel-logo", s, 16.0 / 9.0);
        config.webLink = new ImageConfig("weblink", s, 16.0 / 9.0);
        config.banner = new ImageConfig("banner", s, 16.0 / 9.0);

        // Portrait picks the smaller column counts, for example 3 posters per row instead of 5.
        boolean portrait = orientation == Configuration.ORIENTATION_PORTRAIT;
        // 8 dp at the cached density, for example 21 px at a density of 2.625.
        double spacing = dpToPx(8f, density);
        config.posterGrid = config.verticalGrid = config.verticalPosterGrid = config.grid
                = new GridConfig(portrait ? 3 : 5, spacing, false);
        config.posterLandscapeGrid = new GridConfig(portrait ? 2 : 3, spacing, false);
        config.verticalPoster = new GridConfig(1, spacing, false);
        // Holds the same numbers as posterGrid, but it is a separate object.
        config.horizontalPosterGrid = new GridConfig(portrait ? 3 : 5, spacing, false);
        config.horizontalWebLinkGrid = new GridConfig(portrait ? 2 : 4, spacing, false);
        config.verticalWebLinkGrid = config.webLinkGrid = new GridConfig(portrait ? 2 : 4, spacing, false);
        config.posterStyle = new GridConfig(1, spacing, false);
    }

    /**
     * Takes the layout keys from the server settings; unknown keys are left to other managers.
     */
    public void applySettings(ArrayList<ApplicationSetting> settings) {
        // With a null list, every setting keeps its current value.
        if (settings == null) {
            return;
        }
        for (ApplicationSetting setting : settings) {
            // Entries without a key, or whose value Helper.isEmpty reports as empty, are skipped
            // and leave the old value in place.
            if (setting == null || setting.key == null || Helper.isEmpty(setting.value)) {
                continue;
            }
            try {
                switch (setting.key) {
                    // Integer.parseInt runs before the assignment, so a value such as "abc" throws
                    // and the field keeps its previous number. Values of zero and negative values
                    // are stored as given.
                    case "page-size": pageSize = Integer.parseInt(setting.value.trim()); break;
                    case "asset-page-size": assetPageSize = Integer.parseInt(setting.value.trim()); break;
                    case "weblink-page-size": webLinkPageSize = Integer.parseInt(setting.value.trim()); break;
                    case "heartbeat-timeout": heartbeatTimeout = Integer.parseInt(setting.value.trim()); break;
                    case "root-collection-slug": rootCollectionSlug = setting.value.trim(); break;
                    // The rebuild also recreates the grids from the orientation and density that
                    // were cached at the last refresh.
                    case "image-scale": imageScale = setting.value.trim(); buildConfig(); break;
                    case "google-client-id": googleClientId = setting.value.trim(); break;
                    case "facebook-app-id": facebookAppId = setting.value.trim(); break;
                    default: break;
                }
            } catch (NumberFormatException e) {
                // Only NumberFormatException is caught here; the bad entry is logged and the loop
                // goes on to the next setting.
                Log.w(TAG, "settings key: " + setting.key + " value: " + setting.value + " error: " + e.getMessage());
            }
        }
    }

    // ---- metrics

    public int getScreenWidth() { return screenWidth; }

    public int getScreenHeight() { return screenHeight; }

    /**
     * Same values as getScreenWidth and getScreenHeight.
     */
    public int getWidth() { return screenWidth; }

    public int getHeight() { return screenHeight; }

    /**
     * Width of the centred content column of the forms: the whole width in portrait, 60% of it
     * in landscape.
     */
    public int getContentWidth() {
        // For example, a landscape width of 1920 gives (int) 1152.0 = 1152.
        return getOrientation() == Configuration.ORIENTATION_PORTRAIT ? screenWidth : (int) (screenWidth * 0.6);
    }

    /**
     * Configuration.ORIENTATION_PORTRAIT (1) or ORIENTATION_LANDSCAPE (2). The screens treat portrait
     * as "one column".
     */
    public int getOrientation() { return orientation; }

    public int getBannerHeight() {
        // The banner is screen-wide, and its height is rounded half up: 1080 / (16 / 9) = 607.5,
        // and floor(608.0) = 608.
        return (int) Math.floor(screenWidth / config.banner.aspect + 0.5);
    }

    private double padding() {
        // 16 dp of side padding on each edge of the screen.
        return dpToPx(16f, density);
    }

    private double itemWidth(GridConfig grid) {
        // Side padding and the gaps between items are taken off before dividing by the column
        // count. For example, at width 1080 and density 2.625 in portrait with 3 columns: 1080 -
        // 84 - 2 * 21 = 954, and 954 / 3 = 318.
        double usable = screenWidth - 2 * padding() - (grid.itemCount - 1) * grid.spacing;
        return usable / grid.itemCount;
    }

    public double getPosterItemWidth() { return itemWidth(config.posterGrid); }

    public double getPosterLandscapeItemWidth() { return itemWidth(config.posterLandscapeGrid); }

    public double getPortraitPosterWidth() { return itemWidth(config.horizontalPosterGrid); }

    public double getLandscapePosterWidth() { return itemWidth(config.posterLandscapeGrid); }

    public double getGridItemWidth() { return itemWidth(config.horizontalPosterGrid); }

    public double getPosterWidth() { return itemWidth(config.horizontalPosterGrid); }

    public double getInfoItemWidth() { return itemWidth(config.verticalGrid); }

    /**
     * One vertical-grid column less 4 dp on each side: 318 - 21 = 297 in the example above.
     */
    public double getLogoWidth() { return itemWidth(config.verticalGrid) - 2 * dpToPx(4f, density); }

    public double getVerticalPosterWidth() { return itemWidth(config.verticalPosterGrid); }

    public double getThumbnailWidth() { return itemWidth(config.posterLandscapeGrid); }

    public double getHorizontalWebLinkWidth() { return itemWidth(config.horizontalWebLinkGrid); }

    public double getVerticalWebLinkWidth() { return itemWidth(config.verticalWebLinkGrid); }

    /**
     * A fixed 96 dp that does not depend on the screen width, for example 252 px at a density of
     * 2.625.
     */
    public double getChannelColumnWidth() { return dpToPx(96f, density); }

    /**
     * The screen width less both side paddings, for example 1080 - 84 = 996.
     */
    public double getDefaultImageWidth() { return screenWidth - 2 * padding(); }

    /**
     * A fixed limit that changes with neither screen size nor settings.
     */
    public int getHorizontalItemLimit() { return 10; }

    public int getMaxPostersInRow() { return 10; }

    public int getMaxVisibleItems() { return 10; }

    // ---- settings

    public int getPageSize() { return pageSize; }

    public int getAssetPageSize() { return assetPageSize; }

    public int getWebLinkPageSize() { return webLinkPageSize; }

    public int getHeartbeatTimeout() { return heartbeatTimeout; }

    public String getRootCollectionSlug() { return rootCollectionSlug; }

    public String getGoogleClientId() { return googleClientId; }

    public String getFacebookAppId() { return facebookAppId; }

    /**
     * The sizes come from the field initializer: 12, 14 and 18 sp.
     */
    public FontTmpl getFontTmpl() { return fontTmpl; }

    // ---- the layout configuration under all the names the screens use

    public LayoutConfig getConfig() { return config; }

    /**
     * Each of these names returns the same config object as getConfig.
     */
    public LayoutConfig getDisplayConfig() { return config; }

    public LayoutConfig getLayoutConfig() { return config; }

    public LayoutConfig getPosterConfig() { return config; }

    public LayoutConfig getPosterSettings() { return config; }

    public LayoutConfig getImageConfig() { return config; }

    public LayoutConfig getImageConfigs() { return config; }

    public LayoutConfig getImageSizes() { return config; }

    public LayoutConfig getImageSettings() { return config; }

    public LayoutConfig getImageTypes() { return config; }

    public LayoutConfig getLayout() { return config; }

    public LayoutConfig getStructure() { return config; }

    // ---- unit conversion

    private static float dpToPx(float dp, float density) {
        // Uses the density cached at the last refresh, unlike the Context overload, which reads
        // the current display metrics.
        return dp * density;
    }

    public static float dpToPx(float dp, Context context) {
        // With COMPLEX_UNIT_DIP, applyDimension multiplies dp by the metrics' density.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static int dpToPixels(int dp, Context context) {
        // The value is rounded half up: 10 dp at a density of 2.75 gives 27.5 + 0.5, floored to
        // 28.
        return (int) Math.floor(dpToPx((float) dp, context) + 0.5f);
    }

    public float toPixels(int dp, Activity activity) {
        // Reads the activity's current metrics instead of this object's cached density.
        return dpToPx((float) dp, activity);
    }

    /**
     * Pixels back to density independent units.
     */
    public static float toPhysicalSize(int px, Activity activity) {
        // The division is in float: 42 px at a density of 2.625 gives 16.0 dp.
        return px / activity.getResources().getDisplayMetrics().density;
    }
}
