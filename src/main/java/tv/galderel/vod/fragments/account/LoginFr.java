/*
 * Builds the sign-in screen and drives three ways to log in: username and password, Google, and
 * Facebook. onCreate prepares the Google client, and onViewCreated wires the form, the navigation
 * links and the social buttons. Each social button first looks for an existing account or token
 * and sends it to AuthMgr.socialLogin; without one it starts the provider's own sign-in. Provider
 * results come back through onActivityResult, which clicks the same button again so the
 * now-present credential is used. Google results are routed by REQUEST_CODE_GOOGLE_SIGN_IN; every
 * other result goes to the Facebook CallbackManager.
 */
package tv.galderel.vod.fragments.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.util.Arrays;

import tv.galderel.vod.auth.AuthMgr;
import tv.galderel.vod.components.common.MaterialItem;
import tv.galderel.vod.components.customViews.CustomAlertDialog;
import tv.galderel.vod.components.customViews.EditTextFormField;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.ProgressDialogMgr;
import tv.galderel.vod.data.TenantMgr;
import tv.galderel.vod.data.enums.MaterialViewType;
import tv.galderel.vod.data.enums.Menu;
import tv.galderel.vod.fragments.BaseFragment;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.uiconfig.DisplayMgr;
import tv.galderel.vod.uiconfig.UIConfigMgr;
import tv.galderel.vod.utilities.Const;
import tv.galderel.vod.utilities.Helper;
import tv.galderel.vod.utilities.ImageLoader;
import tv.telkomone.vod.R;

public class LoginFr extends BaseFragment {

    private static final String TAG = LoginFr.class.getSimpleName();

    private LinearLayout llContainer;
    private EditTextFormField etUsername, etPassword;
    private TextView tvForgotPassword, txtLinkActivate, tvGetStarted;
    private TextView tvCreateAccount, tvAccount, tvSignin;
    private ImageView imgSignInLogo;
    private DataStore dataStore;
    private GoogleSignInClient googleSignInClient;
    private CallbackManager callbackManager;
    private TextView googleSignInView;
    private TextView facebookSignInView;
    /**
     * Request code for the Google sign-in intent; onActivityResult compares against it to tell
     * Google results from Facebook ones.
     */
    public static int REQUEST_CODE_GOOGLE_SIGN_IN = 9001;

    /**
     * initialize() comes from BaseFragment and runs before the fragment is handed out.
     */
    public static LoginFr newInstance() {
        LoginFr fragment = new LoginFr();
        fragment.initialize();
        return fragment;
    }

    /**
     * Any request code other than the Google one is handed to callbackManager, which onViewCreated
     * creates only when a Facebook app id is configured.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_GOOGLE_SIGN_IN) {
            // getSignedInAccountFromIntent wraps the returned intent in a completed Task, so
            // handleSignInResult can read the outcome at once without waiting.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        } else {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The Google client is built here, before any view exists, so the Google button's click
     * handler can use it straight away.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataStore = DataStore.getInstance();
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        // An ID token is requested only when a Google client id is configured; that token is what
        // the Google click handler later sends to socialLogin.
        if (!Helper.isEmpty(DisplayMgr.getInstance().getGoogleClientId())) {
            builder.requestIdToken(DisplayMgr.getInstance().getGoogleClientId());
        }
        googleSignInClient = GoogleSignIn.getClient(getActivity(), builder.requestEmail().build());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View v = inflater.inflate(R.layout.layout_acc_login, container, false);
        Helper.setDefaultBackground(v);

        llContainer = (LinearLayout) v.findViewById(R.id.llContainer);
        // Disabling motion event splitting stops two child controls from receiving separate
        // touches at the same moment.
        llContainer.setMotionEventSplittingEnabled(false);

        return v;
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

        ScreenMgr.getInstance().updateCurrentScreen();
    }

    /**
     * Only a focused field has its keyboard hidden and focus cleared; both fields are assigned in
     * onViewCreated, so this must not run before it.
     */
    private void hideKeyboard() {
        if (etUsername.hasFocus()) {
            Helper.hideKeyboard(getActivity(), etUsername);
            etUsername.clearFocus();
        }

        if (etPassword.hasFocus()) {
            Helper.hideKeyboard(getActivity(), etPassword);
            etPassword.clearFocus();
        }
    }

    /**
     * Sets up every control on the sign-in screen, applying translated labels and tenant colours;
     * the social rows are shown only for providers that have a configured id.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");

        final View rootView = view;
        // isMobile decides whether the username is a phone number or an email, changing both the
        // label key and the keyboard type below.
        final Boolean isMobile = DataStore.getInstance().isMobileClient();

        // setup toolbar
        Helper.setupToolbar(getActivity(), view, "", new Menu.Icon[]{Menu.Icon.IC_BACK});

        LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The sign-in box gets a rounded, semi-transparent grey fill; 0x40 alpha is about 25%
        // opacity.
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(Const.getCornerRadius());
        gradientDrawable.setColor(Color.parseColor("#40808080"));
        view.findViewById(R.id.llContainerSignIn).setBackground(gradientDrawable);


        GradientDrawable userContainergD = new GradientDrawable();
        userContainergD.setStroke(Const.getStrokeWidth(), UIConfigMgr.getInstance().getColors().borderColor);
        userContainergD.setCornerRadius(Const.getCornerRadius());
        view.findViewById(R.id.llUserContainer).setBackground(userContainergD);
        view.findViewById(R.id.userSeperate).setBackgroundColor(UIConfigMgr.getInstance().getColors().borderColor);

        tvSignin = (TextView) view.findViewById(R.id.tvSignin);
        tvSignin.setText(dataStore.translate("_signin_").toUpperCase());
        tvGetStarted = (TextView) view.findViewById(R.id.tvGetStarted);
        tvGetStarted.setText(dataStore.translate("_sign_in_get_started_"));

        // Username
        TextView textView = (TextView) view.findViewById(R.id.lblUsername);
        textView.setText(dataStore.translate(isMobile ? "_mobile_" : "_email_"));
        etUsername = (EditTextFormField) view.findViewById(R.id.etUsername);

        if (isMobile) {
            etUsername.setInputType(InputType.TYPE_CLASS_PHONE);
        } else {
            etUsername.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }

        // Password
        textView = (TextView) view.findViewById(R.id.lblPassword);
        textView.setText(dataStore.translate("_password_"));
        etPassword = (EditTextFormField) view.findViewById(R.id.etPassword);
        etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        // Button sign in
        RelativeLayout rlButton = (RelativeLayout) view.findViewById(R.id.rlBtnSignIn);
        // With attachToRoot true, inflate adds the template to rlButton and returns rlButton
        // itself, so clearing it first leaves the template as its only child.
        rlButton.removeAllViews();

        RelativeLayout item = (RelativeLayout) vi.inflate(R.layout.tmpl_button_no_deco, rlButton, true);
        // The click handler hides the keyboard and returns if clicks are locked; otherwise it
        // locks clicks and checks the fields in order. Example: username "a" with an empty
        // password skips the first alert and shows the password-required message, while two
        // non-empty values go to AuthMgr.login.
        MaterialItem mi = new MaterialItem(item, MaterialViewType.BUTTON_ACCENT_NO_DECO_ROUND, dataStore.translate("_signin_").toUpperCase(), "", false, new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                hideKeyboard();
                if (ScreenMgr.getInstance().isClickLocked()) {
                    return;
                }
                ScreenMgr.getInstance().lockClick();
                String username = etUsername.getText().toString();
                String password = etPassword.getText().toString();

                if (username.isEmpty()) {
                    String msg = dataStore.translate("_username_") + " " + dataStore.translate("_msg_field_is_required_");
                    new CustomAlertDialog(getActivity()).showAlert(msg, null);
                } else if (password.isEmpty()) {
                    String msg = dataStore.translate("_password_") + " " + dataStore.translate("_msg_field_is_required_");
                    new CustomAlertDialog(getActivity()).showAlert(msg, null);
                } else {
                    AuthMgr.getInstance().login(clickedView, username, password);
                }
            }
        });
        Helper.configureMaterialItem(getActivity(), mi);

        // ForgotPassword
        tvForgotPassword = (TextView) view.findViewById(R.id.tvForgotPassword);
        tvForgotPassword.setText(DataStore.getInstance().translate("_msg_title_Forgot_Password_"));

        // Google sign in button
        googleSignInView = (TextView) view.findViewById(R.id.googleSignIn);
        googleSignInView.setText(dataStore.translate("_google_sign_in_"));
        googleSignInView.setTextColor(Color.parseColor("#43bf24"));

        facebookSignInView = (TextView) view.findViewById(R.id.facebookSignIn);
        facebookSignInView.setText(dataStore.translate("_facebook_sign_in_"));
        facebookSignInView.setTextColor(Color.parseColor("#246cbf"));

        TenantMgr tenantMgr = TenantMgr.getInstance();
        imgSignInLogo = (ImageView) view.findViewById(R.id.imgSignInLogo);
        // The partner logo loads only when an active partner exists; otherwise the image view
        // keeps whatever the layout gives it.
        if (tenantMgr.getActivePartner() != null) {
            ImageLoader.loadImage(imgSignInLogo, tenantMgr.getActivePartner().logoLrg);
        }

        // TextView account
        tvAccount = (TextView) view.findViewById(R.id.tvAccount);
        tvAccount.setText(dataStore.translate("_donot_have_account_") + " ");

        tvCreateAccount = (TextView) view.findViewById(R.id.tvCreateAccount);
        tvCreateAccount.setText(dataStore.translate("_create_now_"));

        // activation link
        txtLinkActivate = (TextView) view.findViewById(R.id.txtLinkActivate);
        txtLinkActivate.setText(dataStore.translate("_msg_linktext_activate_your_account_"));

        // When Helper.isEnabled() returns false, both fields are prefilled so the form can be
        // submitted without typing.
        if (!Helper.isEnabled()) {
            etUsername.setText("testuser");
            etPassword.setText("YOUR_PASSWORD");
        }

        // Add click listener to ForgotPassword
        tvForgotPassword.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyboard();
                ScreenMgr.getInstance().showScreen(ScreenMgr.Type.FORGOT_PASS, null, false);
            }
        });

        // Add click listener to create account
        tvCreateAccount.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ScreenMgr.getInstance().showScreen(ScreenMgr.Type.SIGNUP, null, false);
            }
        });

        // Add click listener to activate account link
        txtLinkActivate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyboard();
                ScreenMgr.getInstance().showScreen(ScreenMgr.Type.ACTIVATION, null, false);
            }
        });

        // The "or" divider is hidden only when neither a Google nor a Facebook id is configured;
        // if either provider is available it stays visible.
        if (Helper.isEmpty(DisplayMgr.getInstance().getGoogleClientId()) && Helper.isEmpty(DisplayMgr.getInstance().getFacebookAppId())) {
            view.findViewById(R.id.llOr).setVisibility(View.GONE);
        }

        if (!Helper.isEmpty(DisplayMgr.getInstance().getGoogleClientId())) {
            googleSignInView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A cached Google account means the user has signed in before, so its ID token
                    // is sent straight to the backend; without one the system sign-in screen is
                    // launched instead.
                    GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(getActivity());
                    if (googleSignInAccount != null) {
                        AuthMgr.getInstance().socialLogin(rootView, "google", googleSignInAccount.getIdToken(), new AuthMgr.OnSocialLoginCompleted() {
                            @Override
                            public void onLoginResult(Boolean result) {
                                // On failure the Google client signs out, so the next click finds
                                // no cached account and shows the sign-in screen again.
                                ProgressDialogMgr.getInstance().dismiss();
                                if (!result) {
                                    googleSignInClient.signOut();
                                }
                            }
                        });
                    } else {
                        Intent signInIntent = googleSignInClient.getSignInIntent();
                        // The result comes back to onActivityResult with this request code, and
                        // handleSignInResult then clicks this button again.
                        startActivityForResult(signInIntent, REQUEST_CODE_GOOGLE_SIGN_IN);
                    }
                }
            });
        } else {
            view.findViewById(R.id.llGoogleSignIn).setVisibility(View.GONE);
        }

        if (!Helper.isEmpty(DisplayMgr.getInstance().getFacebookAppId())) {
            // Initialize Facebook Login button
            callbackManager = CallbackManager.Factory.create();

            final LoginButton loginButton = (LoginButton) view.findViewById(R.id.facebookSignInButton);
            // Attaching the LoginButton to this fragment delivers the Facebook login result to
            // this fragment's onActivityResult, which forwards it to callbackManager.
            loginButton.setFragment(this);
            loginButton.setReadPermissions(Arrays.asList(
                    "email", "public_profile"));

            // Success clicks the visible Facebook view, which now finds a current access token;
            // cancel and error only log.
            FacebookCallback<LoginResult> mCallBack = new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    facebookSignInView.performClick();
                }

                @Override
                public void onCancel() {
                    Log.d(TAG, "FacebookCallback:onCancel");
                }

                @Override
                public void onError(FacebookException error) {
                    error.printStackTrace();
                    Log.d(TAG, "FacebookCallback:onError");
                }
            };

            loginButton.registerCallback(callbackManager, mCallBack);

            facebookSignInView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A current token is exchanged through socialLogin while a progress dialog is
                    // shown; with no token, the hidden LoginButton is clicked to start Facebook's
                    // own login.
                    AccessToken accessToken = AccessToken.getCurrentAccessToken();
                    if (accessToken != null) {
                        ProgressDialogMgr.getInstance().show(getActivity());
                        AuthMgr.getInstance().socialLogin(rootView, "facebook", accessToken.getToken(), new AuthMgr.OnSocialLoginCompleted() {
                            @Override
                            public void onLoginResult(Boolean result) {
                                // The dialog is dismissed in both cases; on failure the Facebook
                                // session is also logged out, so the next click goes through
                                // Facebook login again.
                                if (result) {
                                    ProgressDialogMgr.getInstance().dismiss();
                                } else {
                                    ProgressDialogMgr.getInstance().dismiss();
                                    LoginManager.getInstance().logOut();
                                }
                            }
                        });
                    } else {
                        loginButton.performClick();
                    }
                }
            });
        } else {
            view.findViewById(R.id.llFacebookSignIn).setVisibility(View.GONE);
        }

        Helper.setAnalyticsScreen(getActivity(), "Login");

    }

    /**
     * getResult throws ApiException when sign-in failed or was cancelled, and that is only logged.
     * On success, clicking the Google view re-enters its handler, where getLastSignedInAccount now
     * returns the account.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            googleSignInView.performClick();
        } catch (ApiException e) {
            Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
        }
    }
}
