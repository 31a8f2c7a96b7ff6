// Stand-in for the Cast framework's CastContext (Google Play services and a Cast receiver can't be
// had here). Like the real one it reads the app's OptionsProvider named in the manifest meta-data
// com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME. In place of receivers found
// on the network it offers the receivers it is given: one is present from the start
// (addReceiver is stand-in only). A chosen receiver runs the
// receiver part of RemoteMediaClient.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;

import java.util.ArrayList;
import java.util.List;

public class CastContext {
    public static final String OPTIONS_PROVIDER_CLASS_NAME_KEY =
            "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";

    private static CastContext instance;

    private final Context context;
    private final CastOptions castOptions;
    private final SessionManager sessionManager;
    private final List<CastStateListener> castStateListeners = new ArrayList<>();
    private final List<CastDevice> receivers = new ArrayList<>();
    private final CastRouteProvider routeProvider;
    private final MediaRouteSelector mergedSelector;
    private int castState = CastState.NO_DEVICES_AVAILABLE;
    private int nextReceiverNumber = 1;

    /**
     * Call on the main thread.
     */
    public static synchronized CastContext getSharedInstance(Context context) {
        // Nothing here checks the thread; the real method throws IllegalStateException when called
        // off the main thread.
        if (instance == null) {
            Context appContext = context.getApplicationContext();
            instance = new CastContext(appContext, loadOptionsProvider(appContext).getCastOptions(appContext));
        }
        return instance;
    }

    private CastContext(Context context, CastOptions castOptions) {
        this.context = context;
        this.castOptions = castOptions;
        this.sessionManager = new SessionManager(this);
        // Only the Cast category of the receiver app goes in; the real merged selector also takes
        // those of the OptionsProvider's additional session providers, which this stub never
        // reads.
        this.mergedSelector = new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.categoryForCast(castOptions.getReceiverApplicationId()))
                .build();
        this.routeProvider = new CastRouteProvider(context, this);
        MediaRouter.getInstance(context).addProvider(routeProvider);
        addReceiver("Stand-in Cast receiver");
    }

    private static OptionsProvider loadOptionsProvider(Context context) {
        String className = null;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            className = metaData == null ? null : metaData.getString(OPTIONS_PROVIDER_CLASS_NAME_KEY);
        } catch (PackageManager.NameNotFoundException e) {
            // handled below
        }
        if (className == null) {
            throw new IllegalStateException("The fully qualified name of the implementation of OptionsProvider must be"
                    + " provided as a metadata in the AndroidManifest.xml with key " + OPTIONS_PROVIDER_CLASS_NAME_KEY + ".");
        }
        try {
            return (OptionsProvider) Class.forName(className).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to initialize CastContext.", e);
        }
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public CastOptions getCastOptions() {
        return castOptions;
    }

    public MediaRouteSelector getMergedSelector() {
        return mergedSelector;
    }

    public int getCastState() {
        return castState;
    }

    public void addCastStateListener(CastStateListener listener) {
        if (listener != null && !castStateListeners.contains(listener)) {
            castStateListeners.add(listener);
        }
    }

    public void removeCastStateListener(CastStateListener listener) {
        castStateListeners.remove(listener);
    }

    /**
     * Stand-in only: a receiver with this name comes up on the network.
     */
    public CastDevice addReceiver(String friendlyName) {
        CastDevice device = new CastDevice("stand-in-receiver-" + nextReceiverNumber++, friendlyName);
        // Receivers are only ever added; none leaves, as a real one dropping off the network
        // would.
        receivers.add(device);
        receiversChanged();
        return device;
    }

    private void receiversChanged() {
        routeProvider.publish(new ArrayList<>(receivers), mergedSelector.getControlCategories().get(0));
        if (sessionManager.getCurrentCastSession() == null) {
            setCastState(receivers.isEmpty() ? CastState.NO_DEVICES_AVAILABLE : CastState.NOT_CONNECTED);
        }
    }

    void onSessionEnded(CastSession session) {
        setCastState(receivers.isEmpty() ? CastState.NO_DEVICES_AVAILABLE : CastState.NOT_CONNECTED);
        // A session ended here rather than from the route chooser leaves its route: unselect it.
        MediaRouter router = MediaRouter.getInstance(context);
        MediaRouter.RouteInfo selected = router.getSelectedRoute();
        if (selected.getProvider().getProviderInstance() == routeProvider
                && session.getCastDevice().equals(CastDevice.getFromBundle(selected.getExtras()))) {
            router.unselect(MediaRouter.UNSELECT_REASON_STOPPED);
        }
    }

    void setCastState(int newState) {
        if (newState != castState) {
            castState = newState;
            for (CastStateListener listener : new ArrayList<>(castStateListeners)) {
                listener.onCastStateChanged(newState);
            }
        }
    }
}
