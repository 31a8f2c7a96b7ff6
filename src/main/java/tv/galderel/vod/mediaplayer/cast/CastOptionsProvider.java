/*
 * Builds the Cast framework options: the receiver application id comes from a string resource,
 * saved sessions are resumed and the reconnection service is on. Passing null notification options
 * turns off the framework's own media notification, leaving it to MediaNotificationManager.
 */
package tv.galderel.vod.mediaplayer.cast;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;

import java.util.List;

import tv.telkomone.vod.R;

public class CastOptionsProvider implements OptionsProvider {

    @Override
    public CastOptions getCastOptions(Context context) {
        CastMediaOptions.Builder cmob = new CastMediaOptions.Builder();
        cmob.setNotificationOptions(null);
        CastMediaOptions castMediaOptions = cmob.build();

        CastOptions.Builder cob = new CastOptions.Builder();
        cob.setResumeSavedSession(true);
        cob.setEnableReconnectionService(true);
        cob.setReceiverApplicationId(context.getString(R.string.chromecastAppId));
        cob.setCastMediaOptions(castMediaOptions);

        return cob.build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // Null here means no extra session providers beyond the default Cast one.
        return null;
    }
}
