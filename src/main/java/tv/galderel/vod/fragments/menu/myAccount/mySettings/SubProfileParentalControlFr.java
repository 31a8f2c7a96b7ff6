/*
 * Lets the user edit the parental control settings of the data store's current sub-profile and
 * save them through AccountMgr. onCreate takes the DataStore, and onCreateView inflates the
 * layout. onViewCreated fills the rows from the stored parental control values and wires the
 * switches, the level row and the Save button. onViewStateRestored then re-syncs row visibility
 * with the master switch, which shows or hides the filter, level and PIN rows. The level row opens
 * the level select screen, and Save reads the level from the data store's rating code, not from
 * this screen's views.
 */
package tv.galderel.vod.fragments.menu.myAccount.mySettings;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.kyleduo.switchbutton.SwitchButton;

import tv.galderel.vod.auth.AccountMgr;
import tv.galderel.vod.components.common.MaterialItem;
import tv.galderel.vod.components.customViews.EditTextFormField;
import tv.galderel.vod.components.customViews.TextViewBody;
import tv.galderel.vod.components.customViews.TextViewLabel;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.enums.MaterialViewType;
import tv.galderel.vod.data.enums.Menu;
import tv.galderel.vod.data.models.api.Rating;
import tv.galderel.vod.data.models.api.SubProfile;
import tv.galderel.vod.fragments.BaseFragment;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.uiconfig.UIColors;
import tv.galderel.vod.uiconfig.UIConfigMgr;
import tv.galderel.vod.utilities.Const;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

public class SubProfileParentalControlFr extends BaseFragment {
    private static final String TAG = SubProfileParentalControlFr.class.getSimpleName();
    /**
     * Kept from onCreateView so that onViewStateRestored can look the rows up again.
     */
    private View rootView;
    private LinearLayout container;
    private RelativeLayout buttonContainer;
    private SwitchButton parentalControlSwitch, filterEnabledSwitch;
    private TextViewBody parentalLevelCode;
    private EditTextFormField parentalPin;
    /**
     * Rating id sent on Save; it starts at -1 and is set only by the ratings scan in the Save
     * handler.
     */
    private int parentalLevelId = -1;
    private DataStore dataStore;

    public static SubProfileParentalControlFr newInstance() {
        return new SubProfileParentalControlFr();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // Must run before onViewCreated, which reads dataStore throughout.
        dataStore = DataStore.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // Inflated with attachToRoot false, because the fragment manager adds the returned view to
        // its parent itself.
        this.rootView = inflater.inflate(R.layout.layout_my_acc_subprofile_parental_control, container, false);
        Helper.setDefaultBackground(rootView);
        this.container = (LinearLayout) this.rootView.findViewById(R.id.llContainer);
        // Touches go to one child at a time, so two rows can't be tapped at once.
        this.container.setMotionEventSplittingEnabled(false);
        this.buttonContainer = (RelativeLayout) this.rootView.findViewById(R.id.rlBtn);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        UIColors colors = UIConfigMgr.getInstance().getColors();
        String toolbarTitle = dataStore.findCollectionName("nav", "link", "parental-control").toUpperCase();
        Helper.setupToolbar(getActivity(), view, toolbarTitle, new Menu.Icon[]{Menu.Icon.IC_BACK});

        // A single drawable, with the configured corner radius, stroke and background colour, is
        // used as the background of the status, filter and level rows.
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(Const.getCornerRadius());
        gd.setStroke(Const.getStrokeWidth(), colors.borderColor);
        gd.setColor(colors.backgroundColor);

        RelativeLayout rlParentalStatus = (RelativeLayout) view.findViewById(R.id.rlParentalStatus);
        Helper.setBackgroundKeepPadding(rlParentalStatus, gd);
        TextViewLabel lblParentalStatus = (TextViewLabel) rlParentalStatus.findViewById(R.id.lblParentalStatus);
        lblParentalStatus.setText(dataStore.translate("_status_"));

        RelativeLayout rlFilterEnabled = (RelativeLayout) view.findViewById(R.id.rlFilterEnabled);
        Helper.setBackgroundKeepPadding(rlFilterEnabled, gd);
        TextViewLabel lblFilterEnabled = (TextViewLabel) rlFilterEnabled.findViewById(R.id.lblFilterEnabled);
        lblFilterEnabled.setText(dataStore.translate("_filter_enabled_"));

        RelativeLayout rlActiveParentalLevel = (RelativeLayout) view.findViewById(R.id.rlActiveParentalLevel);
        Helper.setBackgroundKeepPadding(rlActiveParentalLevel, gd);
        TextViewBody txtParentalLevelCode = (TextViewBody) rlActiveParentalLevel.findViewById(R.id.txtParentalLevelCode);
        parentalLevelCode = txtParentalLevelCode;
        // Shows the rating code the data store holds now; Save uses that same stored value, not
        // this text.
        parentalLevelCode.setText(dataStore.getParentalRatingCode());

        RelativeLayout rlParentalPin = (RelativeLayout) view.findViewById(R.id.rlParentalPin);
        parentalPin = Helper.setupFormField(getActivity(), view, "ParentalPin", "_pin_code_");

        //set parental pin field input max length to 4
        InputFilter[] FilterArray = parentalPin.getFilters();
        // setFilters replaces every filter, so the existing ones are copied into an array one slot
        // longer and the length filter goes in the last slot; e.g. with two filters already set,
        // the new array has three and the length filter sits at index 2.
        InputFilter[] newFilterArray = new InputFilter[FilterArray.length + 1];
        System.arraycopy(FilterArray, 0, newFilterArray, 0, FilterArray.length);
        // Numeric keyboard, with the typed digits masked as a password.
        parentalPin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

        InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(4);
        newFilterArray[FilterArray.length] = lengthFilter;
        parentalPin.setFilters(newFilterArray);

        LinearLayout llParentalLevel = (LinearLayout) view.findViewById(R.id.llParentalLevel);
        TextViewLabel lblParentalLevel = (TextViewLabel) llParentalLevel.findViewById(R.id.lblParentalLevel);
        lblParentalLevel.setText(dataStore.translate("_level_"));


        ImageView imageView = (ImageView) rlActiveParentalLevel.findViewById(R.id.imgDownArrow);
        Helper.setAngleDownIcon(getActivity(), imageView, UIConfigMgr.getInstance().getColors().borderColor);

        // Both switches start from the stored parental control values; the stored PIN fills the
        // field below.
        parentalControlSwitch = Helper.setupSwitchButton(getActivity(), view, "ParentalControl", dataStore.getParentalControl().parentalControl);
        filterEnabledSwitch = Helper.setupSwitchButton(getActivity(), view, "FilterEnabled", dataStore.getParentalControl().filterEnabled);

        parentalPin.setText(dataStore.getParentalControl().parentalPin);

        // Initial visibility follows the stored flag; the listener is set only afterwards, so it
        // plays no part in this setup.
        if (dataStore.getParentalControl().parentalControl) {
            rlFilterEnabled.setVisibility(View.VISIBLE);
            rlActiveParentalLevel.setVisibility(View.VISIBLE);
            rlParentalPin.setVisibility(View.VISIBLE);
        } else {
            rlFilterEnabled.setVisibility(View.GONE);
            rlActiveParentalLevel.setVisibility(View.GONE);
            rlParentalPin.setVisibility(View.GONE);
        }

        // Keeps the three dependent rows in step with the master switch as the user toggles it;
        // the filter switch and PIN keep their values while hidden, so Save still sends them.
        parentalControlSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    rlFilterEnabled.setVisibility(View.VISIBLE);
                    rlActiveParentalLevel.setVisibility(View.VISIBLE);
                    rlParentalPin.setVisibility(View.VISIBLE);
                } else {
                    rlFilterEnabled.setVisibility(View.GONE);
                    rlActiveParentalLevel.setVisibility(View.GONE);
                    rlParentalPin.setVisibility(View.GONE);
                }
            }
        });

        rlActiveParentalLevel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap while the screen manager is locked is ignored; the lock is taken before
                // navigating so a second quick tap can't open the screen twice.
                if(!ScreenMgr.getInstance().isLocked()){
                    ScreenMgr.getInstance().lock();
                    Log.d(TAG, "Clicked to parental level...");
                    ScreenMgr.getInstance().navigate(ScreenMgr.Type.MY_ACC_PARENTAL_LEVEL_SELECT, null, false);
                }

            }
        });

        // Cleared first so only one Save button sits in the container; the template is then
        // inflated straight into it with attachToRoot true, so the returned layout is the
        // container itself.
        buttonContainer.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.tmpl_button_no_deco, buttonContainer, true);
        MaterialItem materialItem = new MaterialItem(layout, MaterialViewType.BUTTON_ACCENT_NO_DECO_ROUND, dataStore.translate("_Save_").toUpperCase(), "", false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finds the id of the rating whose code equals the data store's current code; if
                // several match, the last one wins, and if none does, parentalLevelId is left as
                // it was. E.g. a match with id 3 sends 3, and a match with id 0 sends null.
                for (Rating r : dataStore.getRatings()) {
                    if (r.code.contentEquals(dataStore.getParentalRatingCode())) {
                        parentalLevelId = r.id;
                    }
                }

                final SubProfile subProfile = dataStore.getCurrentSubProfile();

                // Sends the switch states, the typed PIN of up to 4 digits, the level id or null,
                // and the data store's search term for this sub-profile.
                AccountMgr.getInstance().setParentalControl(
                        subProfile,
                        parentalControlSwitch.isChecked(),
                        filterEnabledSwitch.isChecked(),
                        parentalPin.getText().toString(),
                        parentalLevelId <= 0 ? null : parentalLevelId, // 0: the "no level" entry, -1: no match
                        dataStore.getSearchTerm(),
                        new AccountMgr.OnTaskCompleted() {
                            @Override
                            public void onResult(boolean status) {
                                // Nothing is done on failure. On success, editing the active
                                // sub-profile clears the back stack and restarts from the splash
                                // screen; any other sub-profile refreshes the list screen found by
                                // its tag and goes back.
                                if(status){
                                    if(subProfile.current){
                                        ScreenMgr.getInstance().clearBackStack();
                                        ScreenMgr.getInstance().navigate(ScreenMgr.Type.SPLASH, null, false);
                                    }else{
                                        // The result may arrive after the fragment has left its
                                        // activity, and then there is no fragment manager to
                                        // reach.
                                        if (getActivity() == null) return;
                                        ((BaseFragment) getActivity().getSupportFragmentManager().findFragmentByTag("tv.galderel.vod.fragments.menu.myAccount.mySettings.SubProfilesFr")).refresh();
                                        ScreenMgr.getInstance().goBack();
                                    }
                                }
                            }
                        }
                );
            }
        });

        Helper.configureMaterialItem(getActivity(), materialItem);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // A refresh (detach/attach, as after a level is picked) gives the switch back as the user
        // left it, without a call to its listener: the rows follow the switch.
        int rows = parentalControlSwitch.isChecked() ? View.VISIBLE : View.GONE;
        // The rows are locals of onViewCreated, so they are looked up again from rootView; both
        // rootView and the switch are already set, since this callback runs after onViewCreated.
        rootView.findViewById(R.id.rlFilterEnabled).setVisibility(rows);
        rootView.findViewById(R.id.rlActiveParentalLevel).setVisibility(rows);
        rootView.findViewById(R.id.rlParentalPin).setVisibility(rows);
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
    }

    @Override
    public void onDetach() {
        Log.d(TAG, "onDetach");
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        super.onDestroyView();
    }

}
