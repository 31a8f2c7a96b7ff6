package tv.galderel.vod.fragments.account;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static tv.galderel.vod.AppTestSupport.waitFor;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import tv.galderel.vod.AppStartTest;
import tv.galderel.vod.AppTestSupport;
import tv.galderel.vod.MainActivity;
import tv.galderel.vod.auth.AuthMgr;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.fragments.menu.MenuFr;
import tv.telkomone.vod.R;

/** Drives the app's screens as a user does: finds the views the fragments use, types and clicks. */
public final class ScreenDriver {

    private ScreenDriver() {
    }

    /** The app started logged out (START over HOME), as after a first run. */
    public static MainActivity start() throws Exception {
        AppTestSupport.backend();
        AuthMgr.replaceToken(null);
        Method firstRun = AppStartTest.class.getDeclaredMethod("firstRun", boolean.class);
        firstRun.setAccessible(true);
        try {
            return (MainActivity) firstRun.invoke(null, false);
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    /**
     * The window manager shows the activity's window and gives it the focus, as a device does for the
     * window on top (Robolectric leaves it hidden and unfocused; an AutoCompleteTextView shows
     * suggestions only then).
     */
    public static void focusWindow(Activity activity) {
        Object root = activity.getWindow().getDecorView().getViewRootImpl();
        ReflectionHelpers.callInstanceMethod(root, "handleAppVisibility", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        ReflectionHelpers.callInstanceMethod(root, "windowFocusChanged", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        assertTrue("window focused", waitFor(() -> activity.getWindow().getDecorView().hasWindowFocus(), 2000));
    }

    public static boolean showing(ScreenMgr.Type type) {
        ScreenMgr.BackStackItem current = ScreenMgr.getCurrentScreen();
        return current != null && current.type == type;
    }

    /** Waits until the screen of the type is on top with its view, and returns that view. */
    public static View screen(ScreenMgr.Type type) {
        boolean shown = waitFor(() -> {
            ScreenMgr.BackStackItem current = ScreenMgr.getCurrentScreen();
            return current != null && current.type == type && current.fragment.isResumed()
                    && current.fragment.getView() != null;
        }, 30000);
        assertTrue(type + " shown (now " + ScreenMgr.getCurrentScreen() + ")", shown);
        waitFor(() -> false, 200);
        return ScreenMgr.getCurrentScreen().fragment.getView();
    }

    /** Waits until the app is logged in as the user (or any user for null) and HOME shows again. */
    public static void loggedInAt(String username) {
        assertTrue("logged in, home shown", waitFor(() -> AuthMgr.isLoggedIn() && showing(ScreenMgr.Type.HOME)
                && ScreenMgr.getCurrentScreen().fragment.getView() != null, 30000));
        if (username != null) {
            org.junit.Assert.assertEquals(username, AuthMgr.getUsername());
        }
        waitFor(() -> false, 500);
    }

    public static void type(View root, int id, String text) {
        TextView field = root.findViewById(id);
        assertNotNull("field " + root.getResources().getResourceEntryName(id), field);
        field.requestFocus();
        field.setText(text);
    }

    /** Clicks the button the app built from its button template inside the holder. */
    public static void press(View holder) {
        View button = holder.findViewById(R.id.flButtonFrame);
        if (button == null || !button.hasOnClickListeners()) {
            button = holder.findViewById(R.id.flButton);
        }
        assertTrue("button has a click handler", button.performClick());
        waitFor(() -> false, 100);
    }

    /** A touch (down and up) on the view, for rows that react to touches rather than clicks. */
    public static void touch(View view) {
        tap(view, 5, 5);
    }

    /** A touch (down and up) at a point of the view. */
    public static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        waitFor(() -> false, 300);
    }

    /** Waits for the alert dialog the app shows and returns its message. */
    public static String alert() {
        assertTrue("an alert shows", waitFor(() -> shownAlert() != null, 15000));
        return ((TextView) shownAlert().findViewById(R.id.txtDlgMessage)).getText().toString();
    }

    /** Closes the shown alert with its button. */
    public static void closeAlert() {
        Dialog dialog = shownAlert();
        View button = dialog.findViewById(R.id.txtBtnPositive);
        if (button.getVisibility() != View.VISIBLE || !button.hasOnClickListeners()) {
            button = dialog.findViewById(R.id.txtBtnNegative);
        }
        button.performClick();
        assertTrue("alert closed", waitFor(() -> !dialog.isShowing(), 3000));
    }

    public static Dialog shownAlert() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            if (dialog.isShowing()) {
                View message = dialog.findViewById(R.id.txtDlgMessage);
                if (message != null && message.getVisibility() == View.VISIBLE) {
                    return dialog;
                }
            }
        }
        return null;
    }

    /** Opens the menu with the toolbar's menu icon of the current screen and returns the menu's view. */
    public static View openMenu(MainActivity activity) {
        ScreenMgr.getCurrentScreen().fragment.getView().findViewById(R.id.rlImgMenu).performClick();
        assertTrue("menu shown", waitFor(() -> {
            Fragment menu = activity.getSupportFragmentManager().findFragmentByTag(MenuFr.class.getCanonicalName());
            return menu != null && menu.getView() != null && menu.isResumed();
        }, 5000));
        waitFor(() -> false, 200);
        return activity.getSupportFragmentManager().findFragmentByTag(MenuFr.class.getCanonicalName()).getView();
    }

    /** The row (item view) of a list whose txtListItem shows the text; scrolls the list to it. */
    public static View row(RecyclerView list, String text) {
        assertTrue("list filled", waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 10000));
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            final int position = i;
            list.scrollToPosition(position);
            waitFor(() -> list.findViewHolderForAdapterPosition(position) != null, 2000);
            View item = list.findViewHolderForAdapterPosition(position).itemView;
            TextView label = item.findViewById(R.id.txtListItem);
            if (label != null && text.contentEquals(label.getText())) {
                return item;
            }
        }
        throw new AssertionError("no row " + text);
    }
}
