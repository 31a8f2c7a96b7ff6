/*
 * Keeps at most one progress dialog alive and tracks it in the dialog and messageView fields. The
 * dialog is built in code from a LinearLayout holding an indeterminate ProgressBar and a TextView.
 * show reuses a dialog already showing for the same activity and only swaps its text; otherwise it
 * closes the old one, builds a new one and shows it. hide clears both fields, so a later show
 * always rebuilds. The static instance is the last one constructed.
 */
package tv.galderel.vod.data;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import tv.galderel.vod.uiconfig.UIColors;
import tv.galderel.vod.uiconfig.UIConfigMgr;

/**
 * The one "loading" dialog of the app: a spinner with an optional message over the current
 * screen. show replaces the message of a dialog already showing; hide and dismiss close it and do
 * nothing when none is showing. MainActivity creates it.
 */
public class ProgressDialogMgr {
    private static final String TAG = ProgressDialogMgr.class.getSimpleName();
    private static ProgressDialogMgr instance;

    /**
     * The activity given at construction: show(String) always uses it, while show(Activity) can
     * target another one.
     */
    private Activity activity;
    private Dialog dialog;
    private TextView messageView;

    public ProgressDialogMgr(Activity activity) {
        instance = this;
        this.activity = activity;
    }

    public static ProgressDialogMgr getInstance() {
        return instance;
    }

    public void show(String message) {
        show(activity, message);
    }

    public void show(Activity activity) {
        show(activity, null);
    }

    private void show(Activity owner, String message) {
        if (owner == null || owner.isFinishing()) {
            return;
        }
        // Comparing owners matters: a dialog still showing for an earlier activity is closed and
        // rebuilt for the new one instead of being updated.
        if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == owner) {
            setMessage(message);
            return;
        }
        // Closing first keeps only one dialog on screen.
        hide();
        dialog = build(owner);
        // Runs after build, so messageView already points at the new dialog's TextView.
        setMessage(message);
        try {
            dialog.show();
        } catch (RuntimeException e) {
            // the window of a closing activity can no longer take a dialog
            Log.w(TAG, "show: " + e.getMessage());
            // Clearing dialog makes isShowing false and makes the next show build again.
            dialog = null;
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void hide() {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (RuntimeException e) {
                Log.w(TAG, "hide: " + e.getMessage());
            }
            // Both fields are cleared even when dismiss threw, so the manager never holds on to a
            // dead dialog.
            dialog = null;
            messageView = null;
        }
    }

    public void dismiss() {
        hide();
    }

    private void setMessage(String message) {
        if (messageView != null) {
            messageView.setText(message == null ? "" : message);
            // A null or empty message hides the text view and leaves only the spinner, as
            // show(Activity) does.
            messageView.setVisibility(message == null || message.isEmpty() ? android.view.View.GONE : android.view.View.VISIBLE);
        }
    }

    private Dialog build(Activity owner) {
        Dialog dlg = new Dialog(owner);
        dlg.setOwnerActivity(owner);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Neither the back key nor an outside touch closes it; only hide or dismiss does.
        dlg.setCancelable(false);
        dlg.setCanceledOnTouchOutside(false);

        int textColor = Color.WHITE;
        // Falls back to white text when no UIConfigMgr exists yet.
        UIConfigMgr uiConfigMgr = UIConfigMgr.getInstance();
        if (uiConfigMgr != null) {
            UIColors colors = uiConfigMgr.getColors();
            textColor = colors.primaryText;
        }

        LinearLayout layout = new LinearLayout(owner);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        // 16 dp of padding converted to pixels, e.g. 32 px at density 2.0.
        int pad = (int) (16 * owner.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);

        ProgressBar progressBar = new ProgressBar(owner);
        progressBar.setIndeterminate(true);
        layout.addView(progressBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        messageView = new TextView(owner);
        messageView.setTextColor(textColor);
        messageView.setGravity(Gravity.CENTER);
        layout.addView(messageView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        dlg.setContentView(layout);
        if (dlg.getWindow() != null) {
            // A transparent window background, so only the spinner and text appear over the
            // screen.
            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dlg;
    }
}
