/*
 * Shadows, registered through the test's @Config, that join framework media sessions to their
 * controllers through two static maps keyed by session token. A session is registered when its
 * callback is set, and its metadata and extras are pushed to every controller of the same token. A
 * controller joins its token's list when constructed and copies what the session last set, so one
 * made later still starts with the current values. Transport calls find the session through the
 * controller's token and post the matching callback method on the session's handler, so
 * setCallback must come before any transport call.
 */
package tv.galderel.vod.mediaplayer;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's media sessions keep their metadata and extras from the controllers of their token,
 * and its controllers' transport controls don't reach the session: these shadows hand both over
 * as Android does (on the session's handler, to the callback the session was given).
 */
public final class SessionShadows {
    private SessionShadows() {
    }

    /**
     * Holds sessions registered by setCallback; the shown code never removes entries.
     */
    private static final Map<MediaSession.Token, MediaSession> sessions = new HashMap<>();
    private static final Map<MediaSession.Token, List<Controller>> controllers = new HashMap<>();

    /**
     * The list is created on first use, so a controller made before its session registers still
     * receives later updates.
     */
    private static List<Controller> controllers(MediaSession.Token token) {
        return controllers.computeIfAbsent(token, t -> new ArrayList<>());
    }

    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct
        void setCallback(MediaSession.Callback callback, Handler handler);

        @Direct
        void setMetadata(MediaMetadata metadata);

        @Direct
        void setExtras(Bundle extras);
    }

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @RealObject
        private MediaSession session;
        MediaSession.Callback callback;
        Handler handler;
        MediaMetadata metadata;
        Bundle extras;

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            reflector(SessionReflector.class, session).setCallback(callback, handler);
            this.callback = callback;
            // A null handler means the main looper, so a transport call always has a handler to
            // post to.
            this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
            // Only setCallback registers the session; until it does, controllers cannot copy its
            // values and transport calls cannot reach it.
            sessions.put(session.getSessionToken(), session);
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            reflector(SessionReflector.class, session).setMetadata(metadata);
            // Kept for controllers made later, which copy it in their constructor.
            this.metadata = metadata;
            for (Controller controller : controllers(session.getSessionToken())) {
                controller.setMetadata(metadata);
                // Each controller of the token both stores the metadata and announces it to its
                // callbacks.
                controller.executeOnMetadataChanged(metadata);
            }
        }

        @Implementation
        protected void setExtras(Bundle extras) {
            reflector(SessionReflector.class, session).setExtras(extras);
            this.extras = extras;
            for (Controller controller : controllers(session.getSessionToken())) {
                controller.setExtras(extras);
                for (MediaController.Callback callback : controller.getCallbacks()) {
                    // Extras callbacks run at once on the calling thread, unlike transport calls,
                    // which are posted.
                    callback.onExtrasChanged(extras);
                }
            }
        }
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @Implementation
        protected void __constructor__(Context context, MediaSession.Token token) {
            super.__constructor__(context, token);
            // The controller is listed before the lookup, so it receives later setMetadata and
            // setExtras calls even when the session is not registered yet.
            controllers(token).add(this);
            MediaSession session = sessions.get(token);
            if (session != null) {
                Session shadow = org.robolectric.shadow.api.Shadow.extract(session);
                // Copies whatever the session last set; that is null when nothing has been set
                // yet.
                setMetadata(shadow.metadata);
                setExtras(shadow.extras);
            }
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class TransportControls {
        @RealObject
        private MediaController.TransportControls controls;

        private void send(Consumer<MediaSession.Callback> call) {
            // this$0 is the field Java gives an inner-class instance for its enclosing object,
            // here the MediaController these controls belong to.
            MediaController controller = ReflectionHelpers.getField(controls, "this$0");
            MediaSession session = sessions.get(controller.getSessionToken());
            Session shadow = org.robolectric.shadow.api.Shadow.extract(session);
            // Posted rather than called, so the session's callback runs later on the session
            // handler's thread; callers must wait for its effect, as the tests do with waitFor.
            shadow.handler.post(() -> call.accept(shadow.callback));
        }

        @Implementation
        protected void play() {
            send(MediaSession.Callback::onPlay);
        }

        @Implementation
        protected void pause() {
            send(MediaSession.Callback::onPause);
        }

        @Implementation
        protected void stop() {
            send(MediaSession.Callback::onStop);
        }

        @Implementation
        protected void seekTo(long position) {
            send(callback -> callback.onSeekTo(position));
        }

        @Implementation
        protected void skipToNext() {
            send(MediaSession.Callback::onSkipToNext);
        }

        @Implementation
        protected void skipToPrevious() {
            send(MediaSession.Callback::onSkipToPrevious);
        }
    }
}
