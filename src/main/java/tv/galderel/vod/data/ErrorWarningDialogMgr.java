/*
 * Shows modal error and warning dialogs on the activity given to the most recently constructed
 * instance, which getInstance hands out. handleError is the entry point for error keys: an invalid
 * refresh token logs the user out, and any other key reaches showError on the UI thread. showError
 * titles the dialog with the translated error string and calls showDialog. showDialog closes any
 * progress dialog and refreshes the current screen before it builds the dialog.
 */
package tv.galderel.vod.data;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;

import tv.galderel.vod.auth.AuthMgr;
import tv.galderel.vod.components.customViews.CustomAlertDialog;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.utilities.Helper;

public class ErrorWarningDialogMgr {
    private static ErrorWarningDialogMgr instance;
    Activity activity;

    public ErrorWarningDialogMgr(Activity activity){
        instance = this;
        this.activity = activity;
    }

    public static ErrorWarningDialogMgr getInstance() {
        return instance;
    }

    public void showError(String errorMessage) {
        showDialog(DataStore.getInstance().translate("_Error_"), null, errorMessage);
    }

    public void showDialog(String title, String subtitle, String message) {
        ProgressDialogMgr.getInstance().dismiss();
        ScreenMgr.getInstance().refreshScreen();
        try {
            DataStore dataStore = DataStore.getInstance();
            CustomAlertDialog customAlertDialog = new CustomAlertDialog(activity);
            // Title and subtitle are set only when non-empty; showError passes a null subtitle, so
            // its dialogs have none.
            if (!Helper.isEmpty(title)) {
                customAlertDialog.setTitle(title);
            }
            if (!Helper.isEmpty(subtitle)) {
                customAlertDialog.setSubtitle(subtitle);
            }
            customAlertDialog.setMessage(message);
            customAlertDialog.setPositiveText(dataStore.translate("_Ok_"));

            final Dialog dialog = customAlertDialog.getDialog();

            /* Close on back key; all key events are consumed */
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        ScreenMgr.getInstance().refreshScreen();
                        dialog.dismiss();
                    }
                    // Returning true for every key means the dialog consumes all key presses, so
                    // back is the only key that closes it.
                    return true;
                }
            });

            customAlertDialog.setPositiveClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ScreenMgr.getInstance().refreshScreen();
                    dialog.cancel();
                }
            });

            // Nothing is shown while the activity is finishing, and an IllegalStateException
            // thrown during setup is only printed.
            if (dialog != null && !activity.isFinishing()) {
                dialog.show();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void handleError(String error_message) {
        // error_message must not be null, since contentEquals is called on it.
        if (error_message.contentEquals("_invalid_refresh_token_")) {
            AuthMgr.getInstance().logout();
        } else {
            // The new thread only posts work to the UI thread, so this method can be called from
            // any thread and the dialog is still built on the UI thread.
            new Thread() {
                @Override
                public void run() {
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            showError(error_message);
                        }
                    });
                }
            }.start();
        }
    }
}
