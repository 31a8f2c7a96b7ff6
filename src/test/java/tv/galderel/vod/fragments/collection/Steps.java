package tv.galderel.vod.fragments.collection;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static tv.galderel.vod.AppTestSupport.waitFor;

import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.robolectric.shadows.ShadowDialog;

import tv.galderel.vod.AppTestSupport;
import tv.galderel.vod.MainActivity;
import tv.galderel.vod.auth.AuthMgr;
import tv.galderel.vod.data.CollectionMgr;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.fragments.account.ScreenDriver;
import tv.telkomone.vod.R;

/** Steps shared by the screen tests of collections, assets and my account. */
public final class Steps {

    private Steps() {
    }

    /** The app started, START closed with Back, on HOME; logged in as the user unless null. */
    public static MainActivity home(String username, String password) throws Exception {
        MainActivity activity = ScreenDriver.start();
        activity.onBackPressed();
        ScreenDriver.screen(ScreenMgr.Type.HOME);
        if (username != null) {
            AuthMgr.getInstance().login(null, username, password);
            ScreenDriver.loggedInAt(username);
        }
        return activity;
    }

    /** Opens a collection of the navigation tree as the menu and rows do, and returns its screen. */
    public static View open(String slug, ScreenMgr.Type type) {
        DataStore store = DataStore.getInstance();
        CollectionMgr.getInstance().showCollection(store.findCollectionBySlug(store.getRootCollection(), slug));
        return ScreenDriver.screen(type);
    }

    /** The shown view whose text is the label (any case). */
    public static View find(View root, String label) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && label.equalsIgnoreCase(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Fails on a shown text under the view drawn dark, which the app's dark background hides. */
    public static void readable(View root) {
        if (root.getVisibility() != View.VISIBLE) {
            return;
        }
        if (root instanceof TextView && ((TextView) root).length() > 0) {
            assertTrue(((TextView) root).getText() + " readable", Color.luminance(((TextView) root).getCurrentTextColor()) > 0.4f);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            readable(((ViewGroup) root).getChildAt(i));
        }
    }

    /** Clicks the button or row that shows the label, as a user taps it. */
    public static void tap(View root, String label) {
        View view = find(root, label);
        assertNotNull("no " + label + " in " + AppTestSupport.texts(root), view);
        click(view);
    }

    /** Clicks the view, or the nearest view above it that takes clicks, or touches its list row. */
    public static void click(View view) {
        String label = view.toString();
        while (view != null && !view.hasOnClickListeners()) {
            if (view.getParent() instanceof RecyclerView) {
                ScreenDriver.touch(view);
                return;
            }
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        assertNotNull(label + " reacts to no click", view);
        view.performClick();
        waitFor(() -> false, 100);
    }

    /** Touches the item at the position of a list once the list shows it. */
    public static View item(RecyclerView list, int position) {
        assertTrue("item " + position, waitFor(() -> list.getAdapter() != null
                && list.getAdapter().getItemCount() > position && list.findViewHolderForAdapterPosition(position) != null, 10000));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Presses the list item at the position: its button, or a touch on the row. */
    public static void press(RecyclerView list, int position) {
        View row = item(list, position);
        View button = row.findViewById(R.id.flButton);
        if (button != null && button.hasOnClickListeners()) {
            button.performClick();
            waitFor(() -> false, 100);
        } else {
            ScreenDriver.touch(row);
        }
    }

    public static int count(RecyclerView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** Every list under the view. */
    public static List<RecyclerView> lists(View root) {
        List<RecyclerView> res = new ArrayList<>();
        if (root instanceof RecyclerView) {
            res.add((RecyclerView) root);
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                res.addAll(lists(((ViewGroup) root).getChildAt(i)));
            }
        }
        return res;
    }

    /** Types the text into the input of the shown dialog and presses its positive button. */
    public static void answer(String text) {
        assertTrue("input dialog", waitFor(() -> inputDialog() != null, 5000));
        Dialog dialog = inputDialog();
        ((EditText) dialog.findViewById(R.id.etContent)).setText(text);
        dialog.findViewById(R.id.txtBtnPositive).performClick();
        waitFor(() -> false, 200);
    }

    private static Dialog inputDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View input = dialog.isShowing() ? dialog.findViewById(R.id.etContent) : null;
            if (input != null && input.getVisibility() == View.VISIBLE) {
                return dialog;
            }
        }
        return null;
    }

    /** Whether the backend's answer to the GET comes to hold the text (within 5 s). */
    public static boolean server(String path, String text) {
        return waitFor(() -> {
            try {
                return api(path).contains(text);
            } catch (Exception e) {
                return false;
            }
        }, 5000);
    }

    /** The backend's answer (JSON text) to a GET of the logged-in user, for what a change left there. */
    public static String api(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(AppTestSupport.backend().baseUrl() + "api/" + path).openConnection();
        c.setRequestProperty("Authorization", "Bearer " + AuthMgr.getToken().accessToken);
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, StandardCharsets.UTF_8.name())) {
            return s.useDelimiter("\\A").hasNext() ? s.next() : "";
        }
    }
}
