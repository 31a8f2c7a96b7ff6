// Part of the Cast stand-in (no Cast receiver can be had here): publishes the stand-in receivers
// as media routes, so that the Cast button's chooser lists them; choosing one starts a session,
// disconnecting ends it.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;

import java.util.List;

/**
 * Unlike the real Cast framework, which finds receivers over the network through Play services,
 * this provider offers only the devices passed to publish, and for any other route id
 * onCreateRouteController returns null, so that route has no controller.
 */
class CastRouteProvider extends MediaRouteProvider {
    private final CastContext castContext;
    private List<CastDevice> devices;

    CastRouteProvider(Context context, CastContext castContext) {
        super(context);
        this.castContext = castContext;
    }

    void publish(List<CastDevice> devices, String category) {
        this.devices = devices;
        IntentFilter filter = new IntentFilter();
        filter.addCategory(category);
        MediaRouteProviderDescriptor.Builder builder = new MediaRouteProviderDescriptor.Builder();
        for (CastDevice device : devices) {
            Bundle extras = new Bundle();
            device.putInBundle(extras);
            builder.addRoute(new MediaRouteDescriptor.Builder(device.getDeviceId(), device.getFriendlyName())
                    .addControlFilter(filter)
                    .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                    .setDeviceType(MediaRouter.RouteInfo.DEVICE_TYPE_TV)
                    .setExtras(extras)
                    .setEnabled(true)
                    .build());
        }
        setDescriptor(builder.build());
    }

    @Override
    public RouteController onCreateRouteController(String routeId) {
        for (final CastDevice device : devices) {
            if (device.getDeviceId().equals(routeId)) {
                return new RouteController() {
                    @Override
                    public void onSelect() {
                        castContext.getSessionManager().startSession(device);
                    }

                    @Override
                    public void onUnselect(int reason) {
                        CastSession session = castContext.getSessionManager().getCurrentCastSession();
                        if (session != null && session.getCastDevice().equals(device)) {
                            castContext.getSessionManager().endCurrentSession(
                                    reason == MediaRouter.UNSELECT_REASON_STOPPED);
                        }
                    }
                };
            }
        }
        return null;
    }
}
