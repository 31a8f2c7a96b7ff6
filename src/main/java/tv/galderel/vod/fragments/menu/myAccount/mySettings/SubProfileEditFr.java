/*
 * Shows a form for one sub-profile: profile name, name, surname, email, mobile and avatar, filled
 * from DataStore's current sub-profile. A profile whose id is 0 is treated as new, which changes
 * the toolbar title and makes Save call createSubProfile instead of updateSubProfile. Save
 * requires a non-empty profile name, copies the fields into the profile object, and on a
 * successful result refreshes the fragment tagged SubProfilesFr, hides the keyboard and goes back.
 * Tapping the avatar shows loading and asks AccountMgr for avatars unless loading is already
 * showing.
 */
package tv.galderel.vod.fragments.menu.myAccount.mySettings;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import tv.galderel.vod.auth.AccountMgr;
import tv.galderel.vod.components.common.MaterialItem;
import tv.galderel.vod.components.customViews.CustomAlertDialog;
import tv.galderel.vod.components.customViews.EditTextFormField;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.enums.MaterialViewType;
import tv.galderel.vod.data.enums.Menu;
import tv.galderel.vod.data.models.api.SubProfile;
import tv.galderel.vod.fragments.BaseFragment;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.utilities.Helper;
import tv.galderel.vod.utilities.ImageLoader;
import tv.telkomone.vod.R;

public class SubProfileEditFr extends BaseFragment {
    private static final String TAG = SubProfileEditFr.class.getSimpleName();
    LinearLayout container;
    RelativeLayout buttonContainer;
    /**
     * Shared singleton set in onCreate; onViewCreated reads the current sub-profile and
     * translations from it.
     */
    DataStore dataStore;
    
    /**
     * Set in onViewCreated from the profile id and read later by the Save click handler to choose
     * between create and update.
     */
    boolean isCreating;

    public static SubProfileEditFr newInstance() {
        return new SubProfileEditFr();
    }

    @ Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");


        dataStore = DataStore.getInstance();
    }

    @ Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");



        View view = inflater.inflate(R.layout.layout_my_acc_subprofile_edit, container, false);
        Helper.setDefaultBackground(view);
        this.container = view.findViewById(R.id.llContainer);
        // Stops one multi-touch gesture from being split between two child views.
        this.container.setMotionEventSplittingEnabled(false);

        // Holds the Save button, which onViewCreated inflates into it.
        buttonContainer = view.findViewById(R.id.rlBtnContainer);
        return view;
    }

    @ Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");

        super.onDestroyView();
    }

    @ Override
    public void onDetach() {
        Log.d(TAG, "onDetach");


        super.onDetach();
    }

    @ Override
    public void onResume() {
        Log.d(TAG, "onResume");

        super.onResume();
    }


    @ Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");

        SubProfile profile = dataStore.getCurrentSubProfile();
        // if ID = 0 then it is create operation
        isCreating = (profile.id == 0L);

        // The title key depends on the mode, so a new profile shows the create title and an
        // existing one the edit title.
        String title = isCreating
                ? dataStore.translate("_Create_SubProfile_")
                : dataStore.translate("_Edit_SubProfile_");
        Helper.setupToolbar(getActivity(), view, title.toUpperCase(), new Menu.Icon[]{Menu.Icon.IC_BACK});

        // Each field is set up from a name and a translation key for its hint; the returned fields
        // are captured by the Save handler below.
        EditTextFormField profileName = Helper.setupFormFieldWithHint(getActivity(), view, "ProfileName", "_profile_name_");
        EditTextFormField name = Helper.setupFormFieldWithHint(getActivity(), view, "Name", "_name_");
        EditTextFormField surname = Helper.setupFormFieldWithHint(getActivity(), view, "Surname", "_surname_");
        EditTextFormField email = Helper.setupFormFieldWithHint(getActivity(), view, "Email", "_email_");
        EditTextFormField phone = Helper.setupFormFieldWithHint(getActivity(), view, "Mobile", "_mobile_");
        ImageView avatar = view.findViewById(R.id.ivAvatar);
        profileName.setText(profile.profileName);
        name.setText(profile.name);
        surname.setText(profile.surname);
        email.setText(profile.email);
        phone.setText(profile.mobile);
        // The avatar image is loaded only when a URL is present; otherwise the view keeps what the
        // layout gives it.
        if ( ! Helper.isEmpty(profile.avatarUrl))
            ImageLoader.loadImage(avatar, profile.avatarUrl);

        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While loading is showing, further taps do nothing, so repeated taps cannot send
                // several avatar requests.
                if ( ! ScreenMgr.getInstance().isLoading()) {
                    ScreenMgr.getInstance().showLoading();
                    AccountMgr.getInstance().getAvatars();
                }
            }
        });

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // The button template is inflated with attachToRoot false and then added by hand, so it
        // ends up as a child of buttonContainer.
        RelativeLayout root = (RelativeLayout) inflater.inflate(R.layout.tmpl_button_no_deco, buttonContainer, false);
        buttonContainer.addView(root);
        // Wraps the inflated button with its style, its uppercased translated label and the Save
        // click handler; configureMaterialItem applies it afterwards.
        MaterialItem item = new MaterialItem(
                root,
                MaterialViewType.BUTTON_ACCENT_NO_DECO_ROUND,
                dataStore.translate("_Save_").toUpperCase(),
                "",
                false,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isCreating) {
                            // Only an empty string is rejected, so a name made only of spaces
                            // passes this check.
                            if (profileName.getText().toString().isEmpty()) {
                                // The alert joins the translated field name and the required-field
                                // message with a space, and return leaves the profile untouched.
                                String alert = dataStore.translate("_profile_name_") + " " + dataStore.translate("_msg_field_is_required_");
                                CustomAlertDialog cad = new CustomAlertDialog(getActivity());
                                cad.showAlert(alert, null);
                                return;
                            }
                            // The form values are written into the same profile object that
                            // DataStore returned as the current sub-profile.
                            profile.profileName = profileName.getText().toString();
                            profile.name = name.getText().toString();
                            profile.surname = surname.getText().toString();
                            profile.email = email.getText().toString();
                            profile.mobile = phone.getText().toString();

                            // The create call also receives DataStore's search term; the callback
                            // reports only success or failure.
                            AccountMgr.getInstance().createSubProfile(profile, dataStore.getSearchTerm(), new AccountMgr.OnTaskCompleted() {
                                @ Override
                                public void onResult(boolean success) {
                                    // Nothing happens on failure, and also when the fragment is no
                                    // longer attached, since getActivity is needed for the lookups
                                    // below.
                                    if (success && getActivity() != null) {
                                    
                                        // The sub-profiles list is found by its fully qualified
                                        // class name as the tag and refreshed so the new profile
                                        // shows up.
                                        BaseFragment fr = ((BaseFragment) getActivity().getSupportFragmentManager().findFragmentByTag("tv.galderel.vod.fragments.menu.myAccount.mySettings.SubProfilesFr"));
                                        fr.refresh();
    
                                        // The keyboard is hidden and focus cleared before going
                                        // back, so the keyboard does not stay open over the
                                        // previous screen.
                                        Helper.hideKeyboard(getActivity(), profileName);
                                        profileName.clearFocus();

                                        ScreenMgr.getInstance().goBack();
                                    }
                                }
                            });
                        } else {

                            // Same required-name check as in create mode, which returns before any
                            // field is copied.
                            if (profileName.getText().toString().isEmpty()) {
                                String alert = dataStore.translate("_profile_name_") + " " + dataStore.translate("_msg_field_is_required_");
                                CustomAlertDialog cad = new CustomAlertDialog(getActivity());
                                cad.showAlert(alert, null);
                                return;
                            }
                            // Edited values overwrite the profile object's fields before the
                            // update is sent.
                            profile.profileName = profileName.getText().toString();
                            profile.name = name.getText().toString();
                            profile.surname = surname.getText().toString();
                            profile.email = email.getText().toString();
                            profile.mobile = phone.getText().toString();

                            // Unlike create, no search term is passed; only the edited profile
                            // goes to AccountMgr.
                            AccountMgr.getInstance().updateSubProfile(profile, new AccountMgr.OnTaskCompleted() {
                                @ Override
                                public void onResult(boolean success) {
                                    if (success) {
                                        // DataStore is updated before the activity check, so a
                                        // successful update is stored even if this screen has been
                                        // detached.
                                        dataStore.updateSubProfile(profile);
                                        // Stops here when detached, because the fragment lookup,
                                        // keyboard hiding and navigation all need the activity.
                                        if (getActivity() == null) return;
        
                                        // Refreshes the sub-profiles list so it shows the edited
                                        // values before this screen closes.
                                        BaseFragment fr = ((BaseFragment) getActivity().getSupportFragmentManager().findFragmentByTag("tv.galderel.vod.fragments.menu.myAccount.mySettings.SubProfilesFr"));
                                        fr.refresh();
    
                                        Helper.hideKeyboard(getActivity(), profileName);
                                        profileName.clearFocus();

                                        ScreenMgr.getInstance().goBack();
                                    }
                                }
                            });

                        }

                    }
                }
        );
        // Applies the MaterialItem's style and click handler to the inflated button view.
        Helper.configureMaterialItem(getActivity(), item);

        // Called once the form and button are set up; this class's own onViewReady does nothing.
        onViewReady();
    }

    @Override
    public void onViewReady() {}
}
