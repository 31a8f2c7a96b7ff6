/*
 * Collects the old, new and confirmed passwords and submits them to AccountMgr.changePassword.
 * onCreate caches DataStore, and onCreateView inflates the layout and keeps its container.
 * onViewCreated sets the toolbar, binds the three form fields, builds the Save button and sizes
 * the container through updateLayout. A Save click drops field focus, takes the ScreenMgr busy
 * flag and validates the fields in a fixed order, stopping with an alert at the first failure. It
 * then sends the request, and the fields are emptied only when the callback reports success.
 */
package tv.galderel.vod.fragments.menu.myAccount.myProfile;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import tv.galderel.vod.auth.AccountMgr;
import tv.galderel.vod.components.common.MaterialItem;
import tv.galderel.vod.components.customViews.CustomAlertDialog;
import tv.galderel.vod.components.customViews.EditTextFormField;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.enums.MaterialViewType;
import tv.galderel.vod.data.enums.Menu;
import tv.galderel.vod.fragments.BaseFragment;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.uiconfig.DisplayMgr;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

public class ChangePasswordFr extends BaseFragment {

    private static final String TAG = ChangePasswordFr.class.getSimpleName();
    private LinearLayout container;
    private EditTextFormField oldPasswordField, newPasswordField, confirmPasswordField;
    private DataStore dataStore;

    /**
     * Each field is checked on its own, so only the one holding focus has its keyboard hidden and
     * focus cleared; the others are left as they are.
     */
    private void clearFieldFocus() {
        if (oldPasswordField.hasFocus()) {
            Helper.hideKeyboard(getActivity(), oldPasswordField);
            oldPasswordField.clearFocus();
        }

        if (newPasswordField.hasFocus()) {
            Helper.hideKeyboard(getActivity(), newPasswordField);
            newPasswordField.clearFocus();
        }

        if (confirmPasswordField.hasFocus()) {
            Helper.hideKeyboard(getActivity(), confirmPasswordField);
            confirmPasswordField.clearFocus();
        }
    }

    /**
     * Plain factory; unlike the recordings screen it does not call initArguments.
     */
    public static ChangePasswordFr newInstance() {
        final ChangePasswordFr changePasswordFr = new ChangePasswordFr();

        return changePasswordFr;
    }

    /**
     * Portrait fills the parent and pins the form to the top; landscape narrows it to DisplayMgr's
     * content width and centres it. It reads the container field, so it works only after
     * onCreateView has run.
     */
    @Override
    public void updateLayout() {
        if (DisplayMgr.getInstance().getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);

            params.gravity = Gravity.TOP;

            container.setLayoutParams(params);
        } else {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    DisplayMgr.getInstance().getContentWidth(),
                    FrameLayout.LayoutParams.MATCH_PARENT);

            params.gravity = Gravity.CENTER_HORIZONTAL;

            container.setLayoutParams(params);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

        dataStore = DataStore.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        final View view = inflater.inflate(R.layout.layout_my_acc_change_pass, container, false);

        Helper.setDefaultBackground(view);

        this.container = view.findViewById(R.id.llContainer);
        this.container.setMotionEventSplittingEnabled(false);

        return view;
    }

    @Override
    public void onDetach() {
        Log.d(TAG, "onDetach");

        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // ScreenMgr is refreshed every time this screen returns to the front, not just on first
        // display.
        ScreenMgr.getInstance().refresh();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");

        String navTitle = dataStore.findCollectionName("nav", "link", "change-password").toUpperCase();

        Helper.setupToolbar(getActivity(), view, navTitle, new Menu.Icon[]{Menu.Icon.IC_BACK});

        // Each call takes a field name and the translation key that labels it; the same keys form
        // the required-field alerts in the click handler.
        oldPasswordField = Helper.setupFormField(getActivity(), view, "OldPassword", "_old_password_");
        newPasswordField = Helper.setupFormField(getActivity(), view, "NewPassword", "_new_password_");
        confirmPasswordField = Helper.setupFormField(getActivity(), view, "ConfirmNewPassword", "_confirm_new_password_");

        RelativeLayout viewContainer = view.findViewById(R.id.tmplRlButton);

        // The Save label is translated and then upper-cased; the listener holds all the submit
        // logic.
        MaterialItem button = new MaterialItem(viewContainer, MaterialViewType.BUTTON_ACCENT_NO_DECO_ROUND, dataStore.translate("_Save_").toUpperCase(), "", false, new View.OnClickListener() {
            @Override
            public void onClick(View sender) {
                // Runs before the busy check, so focus and keyboard are dropped even when the
                // click is then ignored.
                clearFieldFocus();

                // Ignore the click while the screen is busy
                if (ScreenMgr.getInstance().isBusy()) {
                    return;
                } else {
                    // The flag is taken before validation, so further taps during the checks or
                    // the request fall into the return above.
                    ScreenMgr.getInstance().setBusy();
                }

                String oldPassword = oldPasswordField.getText().toString();
                String newPassword = newPasswordField.getText().toString();
                String confirmPassword = confirmPasswordField.getText().toString();

                // Checks run in the order old, new, confirm, then match; with the old field empty
                // and the confirmation mismatched, only the old-password alert appears.
                if (oldPassword.isEmpty()) {
                    String message = dataStore.translate("_old_password_") + " " + dataStore.translate("_msg_field_is_required_");
                    new CustomAlertDialog(getActivity()).showAlert(message, null);
                    return;
                }

                if (newPassword.isEmpty()) {
                    String message = dataStore.translate("_new_password_") + " " + dataStore.translate("_msg_field_is_required_");
                    new CustomAlertDialog(getActivity()).showAlert(message, null);
                    return;
                }

                if (confirmPassword.isEmpty()) {
                    String message = dataStore.translate("_confirm_new_password_") + " " + dataStore.translate("_msg_field_is_required_");
                    new CustomAlertDialog(getActivity()).showAlert(message, null);
                    return;
                }

                // The texts are not trimmed and contentEquals compares exact characters, so new
                // "abc" against confirm "abc " fails here.
                if (!confirmPassword.contentEquals(newPassword)) {
                    String message = dataStore.translate("_msg_confirm_password_error_");
                    new CustomAlertDialog(getActivity()).showAlert(message, null);
                    return;
                }

                Helper.hideKeyboard(getActivity(), sender);

                // Account Manager
                AccountMgr.getInstance().changePassword(oldPassword, newPassword, confirmPassword, new AccountMgr.OnTaskCompleted() {
                    @Override
                    public void onResult(boolean success) {
                        // The fields are cleared only on success; a failed request keeps what the
                        // user typed.
                        if (success) {
                            oldPasswordField.setText("");
                            newPasswordField.setText("");
                            confirmPasswordField.setText("");
                        }
                    }
                });
            }
        });

        Helper.configureMaterialItem(getActivity(), button);

        // Applies orientation-dependent sizing now that container has been set in onCreateView.
        updateLayout();
    }
}
