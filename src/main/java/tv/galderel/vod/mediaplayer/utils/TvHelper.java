/*
 * Detects a TV device by asking the system UiModeManager whether the current UI mode is
 * television.
 */
package tv.galderel.vod.mediaplayer.utils;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

public class TvHelper {

    /**
     * Whether the app runs on a TV (leanback) device.
     */
    public static boolean isTvDevice(Context context) {
        // If no UiModeManager is returned, the device counts as not a TV.
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager != null
                && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }
}
