/*
 * Edits the user's profile. It prefills name, surname, username, email and mobile from the stored
 * Profile and hides rows that their form-field options switch off. On Save it validates the values
 * and sends them to AccountMgr.editProfile. Whether the client is a mobile client decides what the
 * username stands for: on a mobile client it is the phone number and the email row may show;
 * otherwise it is the email address and the mobile row may show. The listener captures the options
 * read in onViewCreated, so validation follows the options as they were when the view was built.
 */
package tv.galderel.vod.fragments.menu.myAccount.myProfile;

import static android.text.InputType.TYPE_CLASS_PHONE;
import static android.text.InputType.TYPE_CLASS_TEXT;
import static android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;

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
import tv.galderel.vod.data.enums.FormFieldOption;
import tv.galderel.vod.data.enums.FormFieldType;
import tv.galderel.vod.data.enums.MaterialViewType;
import tv.galderel.vod.data.enums.Menu;
import tv.galderel.vod.data.models.api.Profile;
import tv.galderel.vod.fragments.BaseFragment;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.uiconfig.DisplayMgr;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

public class EditProfileFr extends BaseFragment {

    private static final String TAG = EditProfileFr.class.getSimpleName();
    private LinearLayout container;
    private EditTextFormField nameField, surnameField, usernameField, emailField, mobileField;
    private DataStore dataStore;


    public static EditProfileFr newInstance() {
        final EditProfileFr editProfileFr = new EditProfileFr();

        return editProfileFr;
    }

    /**
     * Same sizing rule as the password screen: full size and top-aligned in portrait, content
     * width and horizontally centred otherwise; it relies on container having been set in
     * onCreateView.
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

        final View view = inflater.inflate(R.layout.layout_my_acc_edit_profile, container, false);

        Helper.setDefaultBackground(view);

        this.container = view.findViewById(R.id.llContainer);
        this.container.setMotionEventSplittingEnabled(false);

        return view;
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");

        super.onDestroyView();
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

        // ScreenMgr is refreshed on every resume, not only the first.
        ScreenMgr.getInstance().refresh();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");

        // This single flag picks the username hint and keyboard, chooses whether the email or the
        // mobile row may be shown, and decides which value the username replaces on submit.
        Boolean mobileClient = DataStore.getInstance().isMobileClient();

        String navTitle = dataStore.findCollectionName("nav", "link", "edit-profile").toUpperCase();

        Helper.setupToolbar(getActivity(), view, navTitle, new Menu.Icon[]{Menu.Icon.IC_BACK});

        Profile profile = dataStore.getProfile();

        // One option drives both name and surname: FFO_NONE hides both rows, and FFO_REQUIRED
        // makes both mandatory on submit.
        FormFieldOption nameOption = dataStore.getFormFieldOption(FormFieldType.FFT_FULLNAME);

        nameField = Helper.setupFormFieldWithHint(getActivity(), view, "Name", "_name_");
        nameField.setText(profile.name);
        if (nameOption == FormFieldOption.FFO_NONE) view.findViewById(R.id.rlName).setVisibility(View.GONE);

        surnameField = Helper.setupFormFieldWithHint(getActivity(), view, "Surname", "_surname_");
        surnameField.setText(profile.surname);
        if (nameOption == FormFieldOption.FFO_NONE) view.findViewById(R.id.rlSurname).setVisibility(View.GONE);

        // On a mobile client the username gets the mobile hint and a phone keypad; otherwise it
        // gets the email hint and an email text keyboard.
        usernameField = Helper.setupFormFieldWithHint(getActivity(), view, "Username", (mobileClient) ? "_mobile_" : "_email_");
        usernameField.setInputType(mobileClient ? TYPE_CLASS_PHONE : TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        usernameField.setText(profile.username);

        FormFieldOption emailOption = dataStore.getFormFieldOption(FormFieldType.FFT_EMAIL);

        emailField = Helper.setupFormFieldWithHint(getActivity(), view, "Email", "_email_");
        emailField.setInputType(TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailField.setText(profile.email);
        // The email row shows only on a mobile client whose email option is not FFO_NONE, because
        // on other clients the username already supplies the email.
        if (!mobileClient || emailOption == FormFieldOption.FFO_NONE) view.findViewById(R.id.rlEmail).setVisibility(View.GONE);

        FormFieldOption mobileOption = dataStore.getFormFieldOption(FormFieldType.FFT_MOBILE);

        mobileField = Helper.setupFormFieldWithHint(getActivity(), view, "Mobile", "_mobile_");
        mobileField.setInputType(TYPE_CLASS_PHONE);
        mobileField.setText(profile.mobile);
        // The mobile row shows only on a non-mobile client whose mobile option is not FFO_NONE,
        // mirroring the email rule above.
        if (mobileClient || mobileOption == FormFieldOption.FFO_NONE) view.findViewById(R.id.rlMobile).setVisibility(View.GONE);

        RelativeLayout viewContainer = view.findViewById(R.id.tmplRlButton);

        MaterialItem button = new MaterialItem(viewContainer, MaterialViewType.BUTTON_ACCENT_NO_DECO_ROUND, dataStore.translate("_Save_").toUpperCase(), "", false, new View.OnClickListener() {
            @Override
            public void onClick(View sender) {
                // Ignore the click while the screen is busy
                if (ScreenMgr.getInstance().isBusy()) {
                    return;
                } else {
                    ScreenMgr.getInstance().setBusy();
                }

                // Every value is trimmed, so a field holding only spaces counts as empty in the
                // checks below.
                String name = nameField.getText().toString().trim();
                String surname = surnameField.getText().toString().trim();
                String username = usernameField.getText().toString().trim();
                String email = !mobileClient ? username : emailField.getText().toString().trim();
                String mobile = mobileClient ? username : mobileField.getText().toString().trim();

                // Checks run as name, surname, email required, email format, mobile required, then
                // mobile format; the first failure shows its alert and stops the submit.
                if (nameOption == FormFieldOption.FFO_REQUIRED && name.isEmpty()) {
                    String message = dataStore.translate("_name_") + " " + dataStore.translate("_msg_field_is_required_");
                    new CustomAlertDialog(getActivity()).showAlert(message, null);
                    return;
                }

                if (nameOption == FormFieldOption.FFO_REQUIRED && surname.isEmpty()) {
                    String message = dataStore.translate("_surname_") + " " + dataStore.translate("_msg_field_is_required_");
                    new CustomAlertDialog(getActivity()).showAlert(message, null);
                    return;
                }

                if (emailOption == FormFieldOption.FFO_REQUIRED && email.isEmpty()) {
                    String message = dataStore.translate("_email_") + " " + dataStore.translate("_msg_field_is_required_");
                    new CustomAlertDialog(getActivity()).showAlert(message, null);
                    return;
                }

                // The format check applies whenever email is enabled and non-empty, so an optional
                // email may be blank but not malformed.
                if (emailOption != FormFieldOption.FFO_NONE && !email.isEmpty() && !Helper.isValidEmail(email)) {
                    String message = dataStore.translate("_msg_invalid_email_");
                    new CustomAlertDialog(getActivity()).showAlert(message, null);
                    return;
                }

                if (mobileOption == FormFieldOption.FFO_REQUIRED && mobile.isEmpty()) {
                    String message = dataStore.translate("_mobile_") + " " + dataStore.translate("_msg_field_is_required_");
                    new CustomAlertDialog(getActivity()).showAlert(message, null);
                    return;
                }

                // The phone format check runs only when mobile is FFO_REQUIRED; under any other
                // option, non-empty text is sent unchecked.
                if (mobileOption == FormFieldOption.FFO_REQUIRED && !mobile.isEmpty() && !Helper.isValidPhone(mobile)) {
                    String message = dataStore.translate("_mobile_") + " " + dataStore.translate("_msg_invalid_mobile_");
                    new CustomAlertDialog(getActivity()).showAlert(message, null);
                    return;
                }

                Helper.hideKeyboard(getActivity(), sender);

                // Account Manager
                AccountMgr.getInstance().editProfile(sender, username, name, mobile, email, surname, new AccountMgr.OnTaskCompleted() {
                    @Override
                    public void onResult(boolean success) {
                    }
                });
            }
        });

        Helper.configureMaterialItem(getActivity(), button);

        // Sizes the container for the current orientation once the fields and button are in place.
        updateLayout();
    }
}
