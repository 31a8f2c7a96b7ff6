/*
 * Builds and runs the account signup screen. onCreate caches the DataStore, onCreateView inflates
 * the layout and keeps its root container, and onViewCreated does the rest of the setup. It fills
 * in translated labels and shows or hides each field according to the DataStore form-field
 * options. It walks the root collection tree to find the terms, campaigns and activation links,
 * and installs a signup button. That button's handler reads every field, checks them in a fixed
 * order, and passes them to AuthMgr.signUp only when all checks pass. updateLayoutParams sizes the
 * container by orientation and runs last, once the container exists.
 */
package tv.galderel.vod.fragments.account;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;

import tv.galderel.vod.auth.AuthMgr;
import tv.galderel.vod.components.common.MaterialItem;
import tv.galderel.vod.components.customViews.CustomAlertDialog;
import tv.galderel.vod.components.customViews.EditTextFormField;
import tv.galderel.vod.components.customViews.TextViewLabel;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.DeodApiClient;
import tv.galderel.vod.data.TenantMgr;
import tv.galderel.vod.data.enums.FormFieldOption;
import tv.galderel.vod.data.enums.FormFieldType;
import tv.galderel.vod.data.enums.MaterialViewType;
import tv.galderel.vod.data.enums.Menu;
import tv.galderel.vod.data.models.WebViewData;
import tv.galderel.vod.data.models.api.Collection;
import tv.galderel.vod.fragments.BaseFragment;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.uiconfig.DisplayMgr;
import tv.galderel.vod.uiconfig.UIConfigMgr;
import tv.galderel.vod.utilities.Const;
import tv.galderel.vod.utilities.Helper;
import tv.galderel.vod.utilities.ImageLoader;
import tv.telkomone.vod.R;

public class SignupFr extends BaseFragment {
    /**
     * Log tag taken from the class's simple name, so it follows a rename of the class.
     */
    private static final String TAG = SignupFr.class.getSimpleName();
    /**
     * Root LinearLayout assigned in onCreateView; updateLayoutParams replaces its layout params,
     * so it must not run before the view is created.
     */
    private LinearLayout container;
    private EditTextFormField firstNameField;
    private EditTextFormField surnameField;
    private EditTextFormField emailField;
    private EditTextFormField mobileField;
    private EditTextFormField usernameField;
    private EditTextFormField passwordField;
    private EditTextFormField address1Field;
    private EditTextFormField address2Field;
    private SwitchButton termsSwitch;
    private SwitchButton campaignsSwitch;
    private ImageView logoImage;
    private TextView signupTitle;
    private TextView headingText;
    /**
     * Filled by the tree walk in onViewCreated; when no matching link exists it becomes a
     * placeholder Collection with only its name set, so the terms link text can still be drawn.
     */
    private Collection termsCollection;
    /**
     * Stays null when no matching link is found, and in that case the campaigns link view is
     * hidden.
     */
    private Collection campaignsCollection;
    /**
     * Read on submit; a selected value equal to "age" (ignoring case) counts as no selection, and
     * the same rule applies to "gender" for the gender spinner.
     */
    private Spinner agesSpinner;
    private Spinner genderSpinner;
    /**
     * Assigned in onCreate, which runs before onViewCreated, where it supplies translations,
     * form-field options and the collection tree.
     */
    private DataStore dataStore;

    /**
     * Only the email and password fields are checked; for whichever of the two has focus, the
     * keyboard is dismissed and the focus cleared. Every link and the signup button call this
     * before acting.
     */
    private void hideKeyboard() {
        if (emailField.hasFocus()) {
            Helper.hideKeyboard(getActivity(), emailField);
            emailField.clearFocus();
        }
        if (passwordField.hasFocus()) {
            Helper.hideKeyboard(getActivity(), passwordField);
            passwordField.clearFocus();
        }
    }

    /**
     * Runs BaseFragment's init on the new instance before handing it out.
     */
    public static SignupFr newInstance() {
        SignupFr frag = new SignupFr();
        frag.init();
        return frag;
    }

    /**
     * Portrait fills the parent and pins the container to the top. Any other orientation uses
     * DisplayMgr's content width and centers the container horizontally; for example, a content
     * width of 800 gives an 800-pixel column centered on the screen. The container must already be
     * inflated.
     */
    @Override
    public void updateLayoutParams() {
        // 1 = portrait
        if (DisplayMgr.getInstance().getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.TOP;
            container.setLayoutParams(lp);
        } else {
            int cW = DisplayMgr.getInstance().getContentWidth();
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(cW, FrameLayout.LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            container.setLayoutParams(lp);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached here so that onViewCreated and the click handlers share one reference.
        dataStore = DataStore.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.layout_acc_signup, container, false);
        Helper.setDefaultBackground(view);
        // The cast assumes llContainer in layout_acc_signup is a LinearLayout, which is what
        // updateLayoutParams works on.
        this.container = (LinearLayout) view.findViewById(R.id.llContainer);
        // Stops a multi-touch gesture from being split across two child views, so two fields or
        // buttons can't receive touches at once.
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
        // Tells ScreenMgr that this screen is now the one in front.
        ScreenMgr.getInstance().onScreenResumed();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        // Decides whether the username is a phone number or an email address. It is final because
        // the signup click handler reads it later, and the ternaries below unbox it.
        final Boolean isMobile = DataStore.getInstance().isMobileClient();
        // Toolbar with an empty title and only a back icon.
        Helper.setupToolbar(getActivity(), view, "", new Menu.Icon[]{Menu.Icon.IC_BACK});

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TenantMgr tenantMgr = TenantMgr.getInstance();

        // Setup UI
        // Setup logo
        logoImage = (ImageView) view.findViewById(R.id.imgSignupLogo);
        // The logo loads only when an active partner is set; otherwise the image view keeps
        // whatever the layout gives it.
        if (tenantMgr.getActivePartner() != null) {
            ImageLoader.loadImage(logoImage, tenantMgr.getActivePartner().logoLrg);
        }

        // Setup heading
        signupTitle = (TextView) view.findViewById(R.id.tvSignup);
        signupTitle.setText(dataStore.translate("_SIGN_UP_").toUpperCase());
        signupTitle.setTextColor(UIConfigMgr.getInstance().getColors().titleColor);

        headingText = (TextView) view.findViewById(R.id.tvHeading);
        headingText.setText(dataStore.translate("_signup_heading_msg_"));

        // Setup text fields
        GradientDrawable boxGD = new GradientDrawable();
        boxGD.setStroke(Const.getBorderWidth(), UIConfigMgr.getInstance().getColors().borderColor);
        boxGD.setCornerRadius(Const.getCornerRadius());

        // The full-name option controls both the first-name and surname rows: REQUIRED adds " *"
        // to each label and NONE hides both rows.
        FormFieldOption firstNameFFO = dataStore.getFormFieldOption(FormFieldType.FFT_FULLNAME);

        view.findViewById(R.id.llFirstName).setBackground(boxGD);
        TextView lblFirstName = (TextView) view.findViewById(R.id.lblFirstName);
        lblFirstName.setText(dataStore.translate("_name_") + (firstNameFFO == FormFieldOption.FFO_REQUIRED ? " *" : ""));
        firstNameField = (EditTextFormField) view.findViewById(R.id.etFirstName);
        if (firstNameFFO == FormFieldOption.FFO_NONE) {
            (view.findViewById(R.id.rlFirstName)).setVisibility(View.GONE);
        }

        view.findViewById(R.id.llSurname).setBackground(boxGD);
        TextView lblSurname = (TextView) view.findViewById(R.id.lblSurname);
        lblSurname.setText(dataStore.translate("_surname_") + (firstNameFFO == FormFieldOption.FFO_REQUIRED ? " *" : ""));
        surnameField = (EditTextFormField) view.findViewById(R.id.etSurname);
        if (firstNameFFO == FormFieldOption.FFO_NONE) {
            (view.findViewById(R.id.rlSurname)).setVisibility(View.GONE);
        }

        view.findViewById(R.id.llUsername).setBackground(boxGD);
        TextView lblUsername = (TextView) view.findViewById(R.id.lblUsername);
        // The username is always marked required. Its label and keyboard type switch together:
        // mobile clients get a phone keyboard, other clients an email keyboard.
        lblUsername.setText((isMobile ? dataStore.translate("_mobile_") : dataStore.translate("_email_")) + " *");
        usernameField = (EditTextFormField) view.findViewById(R.id.etUsername);
        usernameField.setInputType(isMobile ? InputType.TYPE_CLASS_PHONE : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        FormFieldOption emailFFO = dataStore.getFormFieldOption(FormFieldType.FFT_EMAIL);
        view.findViewById(R.id.llEmail).setBackground(boxGD);
        TextView lblEmail = (TextView) view.findViewById(R.id.lblEmail);
        lblEmail.setText(dataStore.translate("_email_") + (emailFFO == FormFieldOption.FFO_REQUIRED ? " *" : ""));
        emailField = (EditTextFormField) view.findViewById(R.id.etEmail);
        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // On non-mobile clients the username already is the email, so the separate email row is
        // shown only on mobile clients, and only when the email option isn't NONE.
        if (isMobile == false || emailFFO == FormFieldOption.FFO_NONE) {
            (view.findViewById(R.id.rlEmail)).setVisibility(View.GONE);
        }

        FormFieldOption mobileFFO = dataStore.getFormFieldOption(FormFieldType.FFT_MOBILE);
        view.findViewById(R.id.llMobile).setBackground(boxGD);
        TextView lblMobile = (TextView) view.findViewById(R.id.lblMobile);
        lblMobile.setText(dataStore.translate("_mobile_") + (mobileFFO == FormFieldOption.FFO_REQUIRED ? " *" : ""));
        mobileField = (EditTextFormField) view.findViewById(R.id.etMobile);
        mobileField.setInputType(InputType.TYPE_CLASS_PHONE);
        // The mirror of the email rule: mobile clients enter their phone number as the username,
        // so this row appears only on other clients whose mobile option isn't NONE.
        if (isMobile == true || mobileFFO == FormFieldOption.FFO_NONE) {
            (view.findViewById(R.id.rlMobile)).setVisibility(View.GONE);
        }

        view.findViewById(R.id.llPassword).setBackground(boxGD);
        TextView lblPassword = (TextView) view.findViewById(R.id.lblPassword);
        // Always marked required, whatever the form-field options say; the submit handler enforces
        // this too.
        lblPassword.setText(dataStore.translate("_password_") + " *");
        passwordField = (EditTextFormField) view.findViewById(R.id.etPassword);
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        // One address option covers both address lines, but only the first line can be marked
        // required.
        FormFieldOption addressFFO = dataStore.getFormFieldOption(FormFieldType.FFT_ADDRESS);

        view.findViewById(R.id.llAddress1).setBackground(boxGD);
        TextView lblAddress1 = (TextView) view.findViewById(R.id.lblAddress1);
        lblAddress1.setText(dataStore.translate("_address_one_") + (addressFFO == FormFieldOption.FFO_REQUIRED ? " *" : ""));
        address1Field = (EditTextFormField) view.findViewById(R.id.etAddress1);
        // Hides the field box llAddress1 rather than an rl row as the name fields do.
        if (addressFFO == FormFieldOption.FFO_NONE) {
            (view.findViewById(R.id.llAddress1)).setVisibility(View.GONE);
        }

        view.findViewById(R.id.llAddress2).setBackground(boxGD);
        TextView lblAddress2 = (TextView) view.findViewById(R.id.lblAddress2);
        lblAddress2.setText(dataStore.translate("_address_two_"));
        address2Field = (EditTextFormField) view.findViewById(R.id.etAddress2);
        // Address line two shares line one's visibility and is never validated.
        if (addressFFO == FormFieldOption.FFO_NONE) {
            (view.findViewById(R.id.llAddress2)).setVisibility(View.GONE);
        }

        // Setup age and gender
        FormFieldOption ageFFO = dataStore.getFormFieldOption(FormFieldType.FFT_AGE);
        RelativeLayout rlAge = (RelativeLayout) view.findViewById(R.id.rlAge);
        ImageView imageAge = (ImageView) rlAge.findViewById(R.id.imgAgeArrow);
        Helper.setAngleDownIcon(getActivity(), imageAge, UIConfigMgr.getInstance().getColors().borderColor);
        TextViewLabel lblAge = (TextViewLabel) view.findViewById(R.id.lblAge);
        lblAge.setText(dataStore.translate("_age_"));
        // INVISIBLE rather than GONE keeps the hidden half taking up its space, so the other field
        // stays where it is in the shared age/gender row.
        if (ageFFO == FormFieldOption.FFO_NONE) {
            rlAge.setVisibility(View.INVISIBLE);
            lblAge.setVisibility(View.INVISIBLE);
        }

        FormFieldOption genderFFO = dataStore.getFormFieldOption(FormFieldType.FFT_GENDER);
        RelativeLayout rlGender = (RelativeLayout) view.findViewById(R.id.rlGender);
        ImageView imageGender = (ImageView) rlGender.findViewById(R.id.imgGenderArrow);
        Helper.setAngleDownIcon(getActivity(), imageGender, UIConfigMgr.getInstance().getColors().borderColor);
        TextViewLabel lblGender = (TextViewLabel) view.findViewById(R.id.lblGender);
        lblGender.setText(dataStore.translate("_gender_"));
        if (genderFFO == FormFieldOption.FFO_NONE) {
            rlGender.setVisibility(View.INVISIBLE);
            lblGender.setVisibility(View.INVISIBLE);
        }
        (view.findViewById(R.id.sepAgeGender)).setBackgroundColor(UIConfigMgr.getInstance().getColors().borderColor);

        LinearLayout llAgeGender = (LinearLayout) view.findViewById(R.id.llAgeGender);
        llAgeGender.setBackground(boxGD);
        // The whole row, separator included, collapses only when both age and gender are NONE.
        if (ageFFO == FormFieldOption.FFO_NONE && genderFFO == FormFieldOption.FFO_NONE) {
            llAgeGender.setVisibility(View.GONE);
        }

        agesSpinner = (Spinner) view.findViewById(R.id.spinnerAges);
        genderSpinner = (Spinner) view.findViewById(R.id.spinnerGender);

        // Both spinners use the fixed Const arrays; their selected items are read as strings on
        // submit.
        ArrayAdapter<String> agesAdapter = new ArrayAdapter<String>(getActivity(), R.layout.custom_spinner, Const.AGES);
        agesSpinner.setAdapter(agesAdapter);

        ArrayAdapter<String> gendersAdapter = new ArrayAdapter<String>(getActivity(), R.layout.custom_spinner, Const.GENDERS);
        genderSpinner.setAdapter(gendersAdapter);

        // Setup terms and conditions
        TextViewLabel termsLabel = (TextViewLabel) view.findViewById(R.id.lblTerms);
        termsLabel.setText(DataStore.getInstance().translate("_msg_linktext_terms_conditions_"));
        // Both switches start unchecked; only the terms switch must be turned on before
        // submitting.
        termsSwitch = Helper.setupSwitchButton(getActivity(), view, "Terms", false);

        TextViewLabel campaignsLabel = (TextViewLabel) view.findViewById(R.id.lblCampaigns);
        campaignsLabel.setText(DataStore.getInstance().translate("_msg_linktext_campaigns_accepted_"));
        campaignsSwitch = Helper.setupSwitchButton(getActivity(), view, "Campaigns", false);

        // Find terms and campaigns collections
        for (Collection navCollection : dataStore.getRootCollection().childs) {
            if (navCollection.type.contentEquals("nav") && navCollection.slug.contentEquals("mobile-menu")) {
                for (Collection groupCollection : navCollection.childs) {
                    if (groupCollection.type.contentEquals("gen") && groupCollection.slug.contentEquals("about")) {
                        for (Collection linkCollection : groupCollection.childs) {
                            if (linkCollection.type.contentEquals("link") && linkCollection.slug.contentEquals("terms-conditions")) {
                                termsCollection = linkCollection;
                            }
                            if (linkCollection.type.contentEquals("link") && linkCollection.slug.contentEquals("campaigns-acceptance")) {
                                campaignsCollection = linkCollection;
                            }
                        }
                    }
                }
            }
        }

        // Fallback so the link below has a name to show even when the menu tree has no terms
        // entry.
        if (termsCollection == null) {
            termsCollection = new Collection();
            termsCollection.name = "Terms & Conditions";
        }

        Helper.setupLinkText(getActivity(), view, "Terms", termsCollection.name, null, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SignupFr.this.hideKeyboard();
                // The URL is base host + language + "/" + locationSlug + "?ml=true"; for host H,
                // language L and slug S this gives "HL/S?ml=true", so the base host must end with
                // its own separator.
                String stringURL = DeodApiClient.getBaseHost() + DeodApiClient.getLanguage() + "/" + termsCollection.locationSlug + "?ml=true";
                Log.d(TAG, stringURL);
                WebViewData wvd = new WebViewData(termsCollection.name, stringURL);
                ScreenMgr.getInstance().showScreen(ScreenMgr.Type.WEB_VIEW, wvd, false);
            }
        });

        // The campaigns link is wired only when a matching collection was found; otherwise its
        // view is hidden.
        if (campaignsCollection != null) {
            Helper.setupLinkText(getActivity(), view, "CampaignsAcceptance", campaignsCollection.name, null, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SignupFr.this.hideKeyboard();
                    String stringURL = DeodApiClient.getBaseHost() + DeodApiClient.getLanguage() + "/" + campaignsCollection.locationSlug + "?ml=true";
                    Log.d(TAG, stringURL);
                    WebViewData wvd = new WebViewData(campaignsCollection.name, stringURL);
                    ScreenMgr.getInstance().showScreen(ScreenMgr.Type.WEB_VIEW, wvd, false);
                }
            });
        } else {
            (view.findViewById(R.id.txtLinkCampaignsAcceptance)).setVisibility(View.GONE);
        }

        // Setup link text
        Helper.setupLinkText(getActivity(), view, "Login", "_msg_linktext_login_now_", ScreenMgr.Type.LOGIN, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SignupFr.this.hideKeyboard();
                ScreenMgr.getInstance().showScreen(ScreenMgr.Type.LOGIN, null, true);
            }
        });

        // Show the activation link only if the account menu offers it
        for (Collection navCollection : dataStore.getRootCollection().childs) {
            if (navCollection.type.contentEquals("nav") && navCollection.slug.contentEquals("fixed")) {
                for (Collection groupCollection : navCollection.childs) {
                    if (groupCollection.type.contentEquals("gen") && groupCollection.slug.contentEquals("account")) {
                        for (Collection linkCollection : groupCollection.childs) {
                            if (linkCollection.type.contentEquals("link") && linkCollection.slug.contentEquals("activate")) {
                                Helper.setupLinkText(getActivity(), view, "Activate", "_msg_linktext_activate_your_account_", ScreenMgr.Type.ACTIVATION, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        SignupFr.this.hideKeyboard();
                                        ScreenMgr.getInstance().showScreen(ScreenMgr.Type.ACTIVATION, null, false);
                                    }
                                });
                                break;
                            }
                        }
                    }
                }
            }
        }

        // Setup signup button
        RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.rlBtnSignup);
        // Clears the placeholder and inflates the button template into it. With attachToRoot true,
        // inflate returns the same root, so the cast keeps rl pointing at that layout.
        rl.removeAllViews();
        rl = (RelativeLayout) inflater.inflate(R.layout.tmpl_button_no_deco, rl, true);
        Helper.configureMaterialItem(getActivity(), new MaterialItem(rl, MaterialViewType.BUTTON_ACCENT_NO_DECO_ROUND, dataStore.translate("_SIGN_UP_").toUpperCase(), "", false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SignupFr.this.hideKeyboard();
                // Taps are ignored while ScreenMgr reports clicks blocked; otherwise blocking is
                // turned on before any checks run.
                if (ScreenMgr.getInstance().isClickBlocked() == true) return;
                ScreenMgr.getInstance().blockClicks();
                String firstName = firstNameField.getText().toString().trim();
                String surname = surnameField.getText().toString().trim();
                String username = usernameField.getText().toString().trim();
                // The username fills whichever contact field the client type hides. A mobile
                // client sends username as mobile and takes email from the email field; any other
                // client sends username as email and takes mobile from the mobile field.
                String email = isMobile ? emailField.getText().toString().trim() : username;
                String mobile = isMobile ? username : mobileField.getText().toString().trim();
                // The password is left untrimmed, so leading and trailing spaces are kept as part
                // of it.
                String password = passwordField.getText().toString();

                String age = agesSpinner.getSelectedItem().toString();
                String gender = genderSpinner.getSelectedItem().toString();
                String address1 = address1Field.getText().toString().trim();
                String address2 = address2Field.getText().toString().trim();

                // Checks run in a fixed order: name, surname, email, email format, mobile, mobile
                // format, password, age, gender, address, terms. The first one that fails shows
                // its alert and returns, so only one error appears at a time.
                if (firstNameFFO == FormFieldOption.FFO_REQUIRED && firstName.isEmpty()) {
                    String errMsg = dataStore.translate("_name_") + " " + dataStore.translate("_msg_field_is_required_");
                    new CustomAlertDialog(getActivity()).showAlert(errMsg, null);
                    return;
                }

                // The surname is gated by the full-name option, the same one that controls the
                // first name.
                if (firstNameFFO == FormFieldOption.FFO_REQUIRED && surname.isEmpty()) {
                    String errMsg = dataStore.translate("_surname_") + " " + dataStore.translate("_msg_field_is_required_");
                    new CustomAlertDialog(getActivity()).showAlert(errMsg, null);
                    return;
                }

                if (emailFFO == FormFieldOption.FFO_REQUIRED && email.isEmpty()) {
                    String errMsg = dataStore.translate("_email_") + " " + dataStore.translate("_msg_field_is_required_");
                    new CustomAlertDialog(getActivity()).showAlert(errMsg, null);
                    return;
                }

                // The email format is checked whenever the email option isn't NONE and a value is
                // present, even when the field is optional.
                if (emailFFO != FormFieldOption.FFO_NONE && !email.isEmpty() && !Helper.isValidEmail(email)) {
                    String errMsg = dataStore.translate("_msg_invalid_email_");
                    new CustomAlertDialog(getActivity()).showAlert(errMsg, null);
                    return;
                }

                if (mobileFFO == FormFieldOption.FFO_REQUIRED && mobile.isEmpty()) {
                    String errMsg = dataStore.translate("_mobile_") + " " + dataStore.translate("_msg_field_is_required_");
                    new CustomAlertDialog(getActivity()).showAlert(errMsg, null);
                    return;
                }

                // Unlike the email check, the phone format is checked only when mobile is
                // REQUIRED.
                if (mobileFFO == FormFieldOption.FFO_REQUIRED && !mobile.isEmpty() && !Helper.isValidPhone(mobile)) {
                    String errMsg = dataStore.translate("_mobile_") + " " + dataStore.translate("_msg_invalid_mobile_");
                    new CustomAlertDialog(getActivity()).showAlert(errMsg, null);
                    return;
                }

                if (password.isEmpty()) {
                    String errMsg = dataStore.translate("_password_") + " " + dataStore.translate("_msg_field_is_required_");
                    new CustomAlertDialog(getActivity()).showAlert(errMsg, null);
                    return;
                }

                // A spinner value equal to "age" (ignoring case) counts as unselected; the alert
                // text starts with fixed English "Age " rather than a translation.
                if (ageFFO == FormFieldOption.FFO_REQUIRED && age.equalsIgnoreCase("age")) {
                    String errMsg = "Age " + dataStore.translate("_msg_field_is_required_");
                    new CustomAlertDialog(getActivity()).showAlert(errMsg, null);
                    return;
                }

                if (genderFFO == FormFieldOption.FFO_REQUIRED && gender.equalsIgnoreCase("gender")) {
                    String errMsg = "Gender " + dataStore.translate("_msg_field_is_required_");
                    new CustomAlertDialog(getActivity()).showAlert(errMsg, null);
                    return;
                }

                if (addressFFO == FormFieldOption.FFO_REQUIRED && address1.isEmpty()) {
                    String errMsg = dataStore.translate("_address_one_") + " " + dataStore.translate("_msg_field_is_required_");
                    new CustomAlertDialog(getActivity()).showAlert(errMsg, null);
                    return;
                }

                // Not accepting the terms shows a titled error dialog whose OK button just cancels
                // it, leaving the form as it was.
                if (termsSwitch.isChecked() == false) {
                    CustomAlertDialog alert = new CustomAlertDialog(getActivity());
                    alert.setTitle(dataStore.translate("_Error_"));
                    alert.setMessage(DataStore.getInstance().translate("_msg_accept_terms_conditions_"));
                    alert.setPositiveText(dataStore.translate("_Ok_"));

                    final Dialog dialog = alert.getDialog();
                    alert.setPositiveClick(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.cancel();
                        }
                    });
                    dialog.show();
                    return;
                }

                // A numeric selection such as "25" becomes 25; anything non-numeric, such as the
                // "Age" placeholder, leaves null, which signUp receives as the age.
                Integer agesAsNumber = null;
                try {
                    agesAsNumber = Integer.parseInt(age);
                } catch (Exception e) {
                    // no numeric age selected
                }
                // The email and username are both passed, so on non-mobile clients the same value
                // goes in twice. The clicked view v is handed over as well.
                AuthMgr.getInstance().signUp(v, firstName, surname, email, mobile, username, password, agesAsNumber, gender, address1, address2, campaignsSwitch.isChecked());
            }
        }));
        // Runs after the container field is set in onCreateView, so the first layout already
        // matches the current orientation.
        updateLayoutParams();

        // Reports this screen to analytics under the name "Register".
        Helper.setAnalyticsScreen(getActivity(), "Register");
    }
}
