package tv.galderel.vod.components;

import static org.junit.Assert.assertTrue;
import static tv.galderel.vod.AppTestSupport.texts;
import static tv.galderel.vod.AppTestSupport.waitFor;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import androidx.fragment.app.Fragment;

import org.robolectric.shadows.ShadowDialog;

import tv.galderel.vod.AppTestSupport;
import tv.galderel.vod.MainActivity;
import tv.galderel.vod.auth.AuthMgr;
import tv.galderel.vod.components.customViews.DialogDownloadWatchOptions;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.data.models.api.Video;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.telkomone.vod.R;

/** Starts the app for the component tests and finds, reads and clicks the views the components build. */
final class ComponentTestSupport {

    private ComponentTestSupport() {
    }

    /** The started app (HOME), logged in as the user unless it is null. */
    static MainActivity start(String username, String password) throws Exception {
        AppTestSupport.backend();
        MainActivity activity = AppTestSupport.startApp();
        if (username != null) {
            AuthMgr.getInstance().login(activity.getWindow().getDecorView(), username, password);
            assertTrue("logged in", waitFor(() -> AuthMgr.isLoggedIn() && showing(ScreenMgr.Type.HOME)
                    && ScreenMgr.getCurrentScreen().fragment.getView() != null, 30000));
            waitFor(() -> false, 500);
        }
        return activity;
    }

    static boolean showing(ScreenMgr.Type type) {
        ScreenMgr.BackStackItem current = ScreenMgr.getCurrentScreen();
        return current != null && current.type == type;
    }

    /** Waits until a screen of the fragment class is on top with its view, and returns that view. */
    static View screen(Class<? extends Fragment> type) {
        assertTrue(type.getSimpleName() + " shown", waitFor(() -> {
            ScreenMgr.BackStackItem current = ScreenMgr.getCurrentScreen();
            return current != null && type.isInstance(current.fragment) && current.fragment.isResumed()
                    && current.fragment.getView() != null;
        }, 30000));
        waitFor(() -> false, 300);
        return ScreenMgr.getCurrentScreen().fragment.getView();
    }

    static String t(String key) {
        return DataStore.getInstance().translate(key);
    }

    /** The shown text view with exactly this text under root, or null. */
    static TextView find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the button (the nearest clickable view around the text) as a user does. */
    static void click(View root, String text) {
        View view = find(root, text);
        assertTrue("no button " + text + " in " + texts(root), view != null);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        waitFor(() -> false, 300);
    }

    /** The open download/watch options dialog's view, or null. */
    static View optionsDialog() {
        Dialog dialog = DialogDownloadWatchOptions.getInstance().getDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
    }

    /** The button labels of the open download/watch options dialog (empty when it is closed). */
    static List<String> options() {
        View dialog = optionsDialog();
        return dialog == null ? new ArrayList<String>() : texts(dialog.findViewById(R.id.llOptionsButtons));
    }

    /** The alert (CustomAlertDialog) shown last, or null. */
    static Dialog alert() {
        Dialog last = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View message = dialog.findViewById(R.id.txtDlgMessage);
            if (dialog.isShowing() && message != null && message.getVisibility() == View.VISIBLE) {
                last = dialog;
            }
        }
        return last;
    }

    /** Waits for an alert, returns its message and answers it with its positive button. */
    static String answerAlert() {
        assertTrue("an alert shows", waitFor(() -> alert() != null, 10000));
        Dialog dialog = alert();
        String message = ((TextView) dialog.findViewById(R.id.txtDlgMessage)).getText().toString();
        dialog.findViewById(R.id.txtBtnPositive).performClick();
        waitFor(() -> false, 300);
        return message;
    }

    static Video video(String role, String identifier, String quality, boolean audio) {
        Video video = new Video();
        video.role = role;
        video.identifier = identifier;
        video.quality = quality;
        video.isAudio = audio;
        video.format = "hls";
        video.url = "http://localhost:" + AppTestSupport.PORT + "/media/" + role + "/clip.mp4";
        return video;
    }

    /** A small asset with these videos and no entitlements. */
    static Asset asset(int id, Video... videos) {
        Asset asset = new Asset();
        asset.id = id;
        asset.name = asset.title = "Asset " + id;
        asset.type = "movie";
        asset.videos = new ArrayList<>(java.util.Arrays.asList(videos));
        asset.entitlements = new ArrayList<>();
        asset.payPlans = new ArrayList<>();
        return asset;
    }
}
