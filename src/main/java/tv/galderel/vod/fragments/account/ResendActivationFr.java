/*
 * Shows a form that asks for an email or a mobile number and requests that the account activation
 * code be sent again. onViewCreated chooses the field's hint and keyboard from DataStore's
 * mobile-client flag, checks the value when the Resend button is pressed, and passes it to
 * AuthMgr.sendActivationCode. updateLayoutParams sizes the container for the current orientation
 * and runs once the views are set up.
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

public class ResendActivationFr extends BaseFragment
{

    private static final String TAG = ResendActivationFr.class.getSimpleName();
    private LinearLayout llContainer;
    private EditTextFormField etEmailOrMobile;
    private DataStore dataStore;

    /**
     * Portrait fills the whole parent and pins the content to the top. Other orientations use
     * DisplayMgr's content width and centre the container horizontally. llContainer must already
     * be assigned by onCreateView.
     */
    @Override
    public void updateLayoutParams()
    {
        if (DisplayMgr.getInstance().getOrientation() == Configuration.ORIENTATION_PORTRAIT)
        {
            FrameLayout.LayoutParams llParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            llParams.gravity = Gravity.TOP;
            llContainer.setLayoutParams(llParams);
        }
        else
        {
            FrameLayout.LayoutParams llParams = new FrameLayout.LayoutParams(DisplayMgr.getInstance().getContentWidth(), LinearLayout.LayoutParams.MATCH_PARENT);
            llParams.gravity = Gravity.CENTER_HORIZONTAL;
            llContainer.setLayoutParams(llParams);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        dataStore = DataStore.getInstance();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreateView");
        View v = inflater.inflate(R.layout.layout_acc_resend_activation, container, false);
        Helper.setDefaultBackground(v);

        llContainer = (LinearLayout) v.findViewById(R.id.llContainer);
        llContainer.setMotionEventSplittingEnabled(false);
        return v;
    }

    @Override
    public void onDetach()
    {
        Log.d(TAG, "onDetach");

        super.onDetach();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.d(TAG, "onResume");

        ScreenMgr.getInstance().updateCurrentScreen();
    }

    /**
     * Hides the keyboard only if the single input field has focus; etEmailOrMobile is assigned in
     * onViewCreated.
     */
    private void hideKeyboard()
    {
        if (etEmailOrMobile.hasFocus())
        {
            Helper.hideKeyboard(getActivity(), etEmailOrMobile);
            etEmailOrMobile.clearFocus();
        }
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState)
    {
        Log.d(TAG, "onViewCreated");

        final Boolean isMobile = DataStore.getInstance().isMobileClient();
        String mTitle = dataStore.translate("_msg_title_Resend_Activation_Code_").toUpperCase();

        // setup toolbar
        Helper.setupToolbar(getActivity(), view, mTitle, new Menu.Icon[]{Menu.Icon.IC_BACK});

        TextViewBody info = (TextViewBody) view.findViewById(R.id.txtResendActivationMsg);
        info.setText(DataStore.getInstance().translate("_msg_resend_activation_code_"));

        // The hint key and input type follow the mobile-client flag: phone keypad with the
        // "_mobile_" hint, or email text with the "_email_" hint.
        if (isMobile)
        {
            etEmailOrMobile = Helper.setupFormFieldWithHint(getActivity(), view, "Email", "_mobile_");
            etEmailOrMobile.setInputType(InputType.TYPE_CLASS_PHONE);
        }
        else
        {
            etEmailOrMobile = Helper.setupFormFieldWithHint(getActivity(), view, "Email", "_email_");
            etEmailOrMobile.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }

        RelativeLayout btnResend = (RelativeLayout) view.findViewById(R.id.tmplRlButton);
        // The handler returns early when clicks are locked, otherwise it locks them and validates.
        // An empty value shows "field is required"; a value that fails the phone or email check
        // shows the matching invalid message. For example, an empty entry on a non-mobile client
        // shows the translated "_email_" text, a space, then the required message.
        MaterialItem miSendActivation = new MaterialItem(btnResend, MaterialViewType.BUTTON_ACCENT, dataStore.translate("_Resend_"), "", false, new View.OnClickListener()
        {
            @Override
            public void onClick(View clickedView)
            {
                hideKeyboard();
                if (ScreenMgr.getInstance().isClickLocked())
                {
                    return;
                }
                ScreenMgr.getInstance().lockClick();
                String message = "";
                String emailOrMobile = "";
                if (isMobile)
                {
                    emailOrMobile = etEmailOrMobile.getText().toString();
                    if (emailOrMobile.isEmpty())
                    {
                        message = dataStore.translate("_mobile_") + " " + dataStore.translate("_msg_field_is_required_");
                        new CustomAlertDialog(getActivity()).showAlert(message, null);
                        return;
                    }
                    else if (!Helper.isValidPhone(emailOrMobile))
                    {
                        message = dataStore.translate("_msg_invalid_mobile_");
                        new CustomAlertDialog(getActivity()).showAlert(message, null);
                        return;
                    }
                }
                else
                {
                    emailOrMobile = etEmailOrMobile.getText().toString();
                    if (emailOrMobile.isEmpty())
                    {
                        message = dataStore.translate("_email_") + " " + dataStore.translate("_msg_field_is_required_");
                        new CustomAlertDialog(getActivity()).showAlert(message, null);
                        return;
                    }
                    else if (!Helper.isValidEmail(emailOrMobile))
                    {
                        message = dataStore.translate("_msg_invalid_email_");
                        new CustomAlertDialog(getActivity()).showAlert(message, null);
                        return;
                    }
                }

                // A value that reaches this point has passed the checks above and is sent with the
                // clicked view to AuthMgr.sendActivationCode.
                if (isMobile)
                {
                    AuthMgr.getInstance().sendActivationCode(clickedView, emailOrMobile);
                }
                else
                {
                    AuthMgr.getInstance().sendActivationCode(clickedView, emailOrMobile);
                }
            }
        });
        Helper.configureMaterialItem(getActivity(), miSendActivation);

        // Runs after the views exist, so llContainer is sized for the orientation at creation
        // time.
        updateLayoutParams();
    }
}
