/*
 * Presents a password-reset form with an identifier field, an activation code field, a new
 * password field and a confirmation field; the identifier is a phone number on mobile clients and
 * an email address otherwise. onCreateView inflates the layout and keeps the container, and
 * onViewCreated then builds the toolbar, fields, resend-code link and activate button before
 * sizing the container through updateLayoutWidth. Pressing the button hides the keyboard, marks
 * ScreenMgr busy and checks the fields in a fixed order, stopping at the first failure with a
 * translated alert. Only when every check passes are the values handed to AuthMgr.resetPassword.
 */
package tv.galderel.vod.fragments.account;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import tv.galderel.vod.auth.AuthMgr;
import tv.galderel.vod.components.common.MaterialItem;
import tv.galderel.vod.components.customViews.CustomAlertDialog;
import tv.galderel.vod.components.customViews.EditTextFormField;
import tv.galderel.vod.components.customViews.TextViewBody;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.enums.MaterialViewType;
import tv.galderel.vod.data.enums.Menu;
import tv.galderel.vod.fragments.BaseFragment;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.uiconfig.DisplayMgr;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

public class ResetPassFr extends BaseFragment {

    private static final String logTag = ResetPassFr.class.getSimpleName();

    private DataStore dataStore;
    private LinearLayout containerLayout;

    private EditTextFormField identifierField;
    private EditTextFormField activationCodeField;
    private EditTextFormField passwordField;
    private EditTextFormField confirmPasswordField;

    /**
     * Hides the soft keyboard for whichever of the four fields has focus and clears that focus.
     * All four fields are assigned in onViewCreated, so calling this earlier would throw a
     * NullPointerException on the first hasFocus call.
     */
    private void hideKeyboard() {
        if (identifierField.hasFocus()) {
            Helper.hideKeyboard(getActivity(), identifierField);
            identifierField.clearFocus();
        }
        if (activationCodeField.hasFocus()) {
            Helper.hideKeyboard(getActivity(), activationCodeField);
            activationCodeField.clearFocus();
        }
        if (passwordField.hasFocus()) {
            Helper.hideKeyboard(getActivity(), passwordField);
            passwordField.clearFocus();
        }
        if (confirmPasswordField.hasFocus()) {
            Helper.hideKeyboard(getActivity(), confirmPasswordField);
            confirmPasswordField.clearFocus();
        }
    }

    /**
     * Creation goes through this factory so that setupArguments from BaseFragment runs on every
     * new instance.
     */
    public static ResetPassFr newInstance() {
        ResetPassFr fragment = new ResetPassFr();
        fragment.setupArguments();
        return fragment;
    }

    /**
     * In portrait the container fills its parent and is pinned to the top; in any other
     * orientation it takes DisplayMgr's content width and is centred horizontally, with full
     * height in both cases. It reads containerLayout, so it only works once onCreateView has run.
     */
    @Override
    public void updateLayoutWidth() {
        if (DisplayMgr.getInstance().getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
            );
            layoutParams.gravity = Gravity.TOP;
            containerLayout.setLayoutParams(layoutParams);
        } else {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                            DisplayMgr.getInstance().getContentWidth(),
                            FrameLayout.LayoutParams.MATCH_PARENT
            );
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            containerLayout.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(logTag, "onCreate");
        // Cached here because onViewCreated and the button handler both translate texts through
        // it.
        dataStore = DataStore.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_acc_pass_reset, container, false);
        Helper.setDefaultBackground(view);
        containerLayout = (LinearLayout) view.findViewById(R.id.llContainer);
        // With splitting disabled, a second finger is delivered to the child the first finger
        // touched, so two controls in the form cannot be pressed at the same time.
        containerLayout.setMotionEventSplittingEnabled(false);
        return view;
    }

    @Override
    public void onDetach() {
        Log.d(logTag, "onDetach");
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(logTag, "onResume");
        // Tells ScreenMgr on every resume that this screen is the visible one again.
        ScreenMgr.getInstance().onScreenResumed();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(logTag, "onViewCreated");
        // Read once and captured by the click handler, so the same value picks both the identifier
        // field setup below and the validation path used on submit.
        final Boolean isMobile = DataStore.getInstance().isMobileClient();
        final String appNameText = dataStore.translate("_msg_title_Reset_Password_").toUpperCase();
        Helper.setupToolbar(getActivity(), view, appNameText, new Menu.Icon[]{Menu.Icon.IC_BACK});
        TextViewBody txtAccResetPassMsg = (TextViewBody) view.findViewById(R.id.txtResetPassMsg);
        txtAccResetPassMsg.setText(DataStore.getInstance().translate("_msg_reset_password_"));

        // Both branches use the same "Email" field key; only the hint and the keyboard differ,
        // with a phone keypad on mobile and an email keyboard otherwise.
        if (isMobile) {
            identifierField = Helper.setupFormFieldWithHint(getActivity(), view, "Email", "_mobile_");
            identifierField.setInputType(InputType.TYPE_CLASS_PHONE);
        } else {
            identifierField = Helper.setupFormFieldWithHint(getActivity(), view, "Email", "_email_");
            identifierField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }
        activationCodeField = Helper.setupActivationCodeField(getActivity(), view);
        passwordField = Helper.setupFormField(getActivity(), view, "Password", "_password_");
        confirmPasswordField = Helper.setupFormField(getActivity(), view, "ConfirmPassword", "_confirm_password_");
        // Hides the keyboard first, so it does not stay open over the screen being shown.
        Helper.setupLinkText(getActivity(), view, "ResendActivationCode", "_msg_linktext_resend_activation_code_", ScreenMgr.Type.RESEND_ACTIVATION_CODE, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                ScreenMgr.getInstance().showScreen(ScreenMgr.Type.RESEND_ACTIVATION_CODE, null, false);
            }
        });

        // Button
        RelativeLayout templateRlButton = (RelativeLayout) view.findViewById(R.id.tmplRlButton);
        MaterialItem btnActivate = new MaterialItem(templateRlButton, MaterialViewType.BUTTON_ACCENT, dataStore.translate("_Activate_"), "", false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                // A tap is ignored while ScreenMgr reports busy; otherwise the screen is marked
                // busy before any validation starts.
                if (ScreenMgr.getInstance().isBusy()) {
                    return;
                }
                ScreenMgr.getInstance().setBusy();

                String activationCode = activationCodeField.getText().toString();
                String password = passwordField.getText().toString();
                String confirmPassword = confirmPasswordField.getText().toString();

                // Only the variable matching isMobile is filled; the other stays empty and is
                // never read.
                String mobile = "";
                String email = "";

                if (isMobile) {
                    mobile = identifierField.getText().toString();
                } else {
                    email = identifierField.getText().toString();
                }

                // Checks run in this order: identifier required, identifier format, activation
                // code, password, confirmation, then match. For example, an empty email combined
                // with an empty password shows only the email-required alert.
                if (isMobile) {
                    if (mobile.isEmpty()) {
                        String msg = dataStore.translate("_mobile_") + " " + dataStore.translate("_msg_field_is_required_");
                        new CustomAlertDialog(getActivity()).showAlert(msg, null);
                        return;
                    }
                } else {
                    if (email.isEmpty()) {
                        String msg = dataStore.translate("_email_") + " " + dataStore.translate("_msg_field_is_required_");
                        new CustomAlertDialog(getActivity()).showAlert(msg, null);
                        return;
                    }
                }

                if (isMobile) {
                    if (Helper.isValidPhone(mobile) == false) {
                        String msg = dataStore.translate("_msg_invalid_mobile_");
                        new CustomAlertDialog(getActivity()).showAlert(msg, null);
                        return;
                    }
                } else {
                    if (Helper.isValidEmail(email) == false) {
                        String msg = dataStore.translate("_msg_invalid_email_");
                        new CustomAlertDialog(getActivity()).showAlert(msg, null);
                        return;
                    }
                }

                if (activationCode.isEmpty()) {
                    String msg = dataStore.translate("_activation_code_") + " " + dataStore.translate("_msg_field_is_required_");
                    new CustomAlertDialog(getActivity()).showAlert(msg, null);
                    return;
                }

                if (password.isEmpty()) {
                    String msg = dataStore.translate("_password_") + " " + dataStore.translate("_msg_field_is_required_");
                    new CustomAlertDialog(getActivity()).showAlert(msg, null);
                    return;
                }

                if (confirmPassword.isEmpty()) {
                    String msg = dataStore.translate("_confirm_password_") + " " + dataStore.translate("_msg_field_is_required_");
                    new CustomAlertDialog(getActivity()).showAlert(msg, null);
                    return;
                }

                // contentEquals compares exact characters, so "abc" and "abc " count as a mismatch
                // and the request is not sent.
                if (!confirmPassword.contentEquals(password)) {
                    String msg = dataStore.translate("_msg_confirm_password_error_");
                    new CustomAlertDialog(getActivity()).showAlert(msg, null);
                    return;
                }

                // Resetting if everything is fine
                if (isMobile) {
                    // The same resetPassword call takes either identifier in the same argument
                    // position, so AuthMgr is not told whether it received a phone number or an
                    // email.
                    AuthMgr.getInstance().resetPassword(v, mobile, activationCode, password, confirmPassword);
                } else {
                    AuthMgr.getInstance().resetPassword(v, email, activationCode, password, confirmPassword);
                }
            }
        });
        Helper.configureMaterialItem(getActivity(), btnActivate);
        // Runs last, after onCreateView has set containerLayout, so the initial width matches the
        // current orientation.
        updateLayoutWidth();
    }

}
