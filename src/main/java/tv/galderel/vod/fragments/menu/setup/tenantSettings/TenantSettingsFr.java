/*
 * Shows the country and partner selection form and applies a changed selection by restarting the
 * app flow. onViewCreated builds the toolbar, two tappable fields that open the country and
 * partner list screens through ScreenMgr, a Change button and info texts. It fills the fields from
 * the stored user tenant config. The list screens write their choice into the shared TenantMgr and
 * call refreshSelection, which copies the selected names into the fields. The Change button acts
 * only when the selected country or partner differs from the active one: it saves the config, logs
 * out, resets colors, refreshes the display and clears the screen stack before showing the splash
 * screen.
 */
package tv.galderel.vod.fragments.menu.setup.tenantSettings;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import tv.galderel.vod.auth.AuthMgr;
import tv.galderel.vod.components.common.MaterialItem;
import tv.galderel.vod.components.customViews.TextViewBody;
import tv.galderel.vod.components.customViews.TextViewLabel;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.TenantMgr;
import tv.galderel.vod.data.enums.MaterialViewType;
import tv.galderel.vod.data.enums.Menu;
import tv.galderel.vod.data.models.tenant.Partner;
import tv.galderel.vod.data.models.tenant.UserTenantConfig;
import tv.galderel.vod.fragments.BaseFragment;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.uiconfig.DisplayMgr;
import tv.galderel.vod.uiconfig.UIColors;
import tv.galderel.vod.uiconfig.UIConfigMgr;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

public class TenantSettingsFr extends BaseFragment {
    private static final String TAG = TenantSettingsFr.class.getSimpleName();

    private LinearLayout llContainer;
    private RelativeLayout rlBtn;

    private DataStore dataStore;
    private TenantMgr tenantMgr;

    private TextViewBody txtCountry;
    private TextViewBody txtPartner;

    private RelativeLayout rlCountry;
    private RelativeLayout rlPartner;

    public TenantSettingsFr() {
        super();
    }

    /**
     * The factory runs BaseFragment's initialize before returning the instance.
     */
    public static TenantSettingsFr newInstance() {
        TenantSettingsFr tenantSettingsFr = new TenantSettingsFr();
        tenantSettingsFr.initialize();
        return tenantSettingsFr;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        this.dataStore = DataStore.getInstance();
        // Cached for use by onViewCreated, the Change button handler and refreshSelection.
        this.tenantMgr = TenantMgr.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        View mRoot = inflater.inflate(R.layout.layout_setup_tenant_settings, container, false);
        Helper.setDefaultBackground(mRoot);

        llContainer = (LinearLayout) mRoot.findViewById(R.id.llContainer);
        llContainer.setMotionEventSplittingEnabled(false);
        // This container stays empty until onViewCreated adds the button template to it.
        rlBtn = (RelativeLayout) mRoot.findViewById(R.id.rlBtn);

        return mRoot;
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
        Log.d(TAG, "onResume");
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");

        UIColors colors = UIConfigMgr.getInstance().getColors();

        // The title comes from the nav, gen and setup collection name, upper-cased. There is no
        // translated fallback when it is empty.
        String collectionLabel = dataStore.findCollectionName("nav", "gen", "setup");
        collectionLabel = collectionLabel.toUpperCase();
        Helper.setupToolbar(getActivity(), view, collectionLabel, new Menu.Icon[]{Menu.Icon.IC_CLOSE});

        LinearLayout llCountry = view.findViewById(R.id.llCountry);
        // Both field rows take the themed fieldBackground color from UIConfigMgr.
        Helper.setBackgroundKeepPadding(llCountry, new ColorDrawable(colors.fieldBackground));
        TextViewLabel lblCountry = llCountry.findViewById(R.id.lblCountry);
        lblCountry.setText(this.dataStore.translate("_country_"));

        LinearLayout llPartner = view.findViewById(R.id.llPartner);
        Helper.setBackgroundKeepPadding(llPartner, new ColorDrawable(colors.fieldBackground));
        TextViewLabel lblPartner = llPartner.findViewById(R.id.lblPartner);
        lblPartner.setText(this.dataStore.translate("_partner_"));

        rlCountry = view.findViewById(R.id.rlCountry);
        rlPartner = view.findViewById(R.id.rlPartner);

        // Kept as fields because refreshSelection rewrites them after a list screen returns.
        txtCountry = rlCountry.findViewById(R.id.txtCountry);
        txtPartner = rlPartner.findViewById(R.id.txtPartner);

        TextViewBody txtPartnerUrl = view.findViewById(R.id.txtPartnerUrl);

        ImageView imgDownArrowCountry = rlCountry.findViewById(R.id.imgDownArrowCountry);
        ImageView imgDownArrowPartner = rlPartner.findViewById(R.id.imgDownArrowPartner);
        Helper.setAngleDownIcon(getActivity(), imgDownArrowCountry, colors.iconTint);
        Helper.setAngleDownIcon(getActivity(), imgDownArrowPartner, colors.iconTint);

        this.rlCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Busy guard: setBusy is called before showScreen, so a repeat tap that arrives
                // after it is ignored instead of opening the list again.
                if (ScreenMgr.getInstance().isBusy()) {
                    return;
                }

                ScreenMgr.getInstance().setBusy();
                Log.d(TAG, "Clicked to country form field...");
                ScreenMgr.getInstance().showScreen(ScreenMgr.Type.COUNTRY_LIST, null, false);
            }
        });

        this.rlPartner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ScreenMgr.getInstance().isBusy()) {
                    return;
                }

                ScreenMgr.getInstance().setBusy();
                Log.d(TAG, "Clicked to partner form field...");
                ScreenMgr.getInstance().showScreen(ScreenMgr.Type.PARTNER_LIST, null, false);
            }
        });

        // The partner row is shown only when the selected country has more than one partner; a
        // list of one or zero hides it. This check runs once here, and refreshSelection repeats it
        // after each change.
        if (tenantMgr.getSelectedCountry().partners.size() > 1) {
            this.rlPartner.setVisibility(View.VISIBLE);
        } else {
            this.rlPartner.setVisibility(View.GONE);
        }

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // rlBtn is passed only for layout parameters, with attachToRoot false, and the button is
        // then added explicitly.
        RelativeLayout buttons = (RelativeLayout) inflater.inflate(R.layout.tmpl_button, this.rlBtn, false);
        this.rlBtn.addView(buttons);

        String btnText = this.dataStore.translate("_Change_");
        MaterialItem btnSave = new MaterialItem(buttons, MaterialViewType.BUTTON_ACCENT, btnText, "", false, new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Ids are compared with ==. If both the selected country and partner ids match the
                // active ones, the tap does nothing. For example, selected 3 and 7 against active
                // 3 and 7 returns here, while 3 and 8 goes on to save.
                if (tenantMgr.getSelectedCountry().id == tenantMgr.getActiveCountry().id &&
                    tenantMgr.getSelectedPartner().id == tenantMgr.getActivePartner().id) {
                    return;
                }

                // The config is saved before logout. The screen stack is cleared before SPLASH is
                // shown, so no earlier screen stays in ScreenMgr behind it.
                tenantMgr.saveUserTenantConfig();

                AuthMgr.getInstance().logout();

                UIConfigMgr.getInstance().resetColors();
                DisplayMgr.getInstance().refresh(getActivity());

                ScreenMgr.getInstance().clearScreens();

                ScreenMgr.getInstance().showScreen(ScreenMgr.Type.SPLASH, null, false);
            }
        });
        Helper.configureMaterialItem(getActivity(), btnSave);


        TextViewBody txtInfoTitle = view.findViewById(R.id.txtInfoTitle);
        txtInfoTitle.setText(this.dataStore.translate("_msg_country_partner_selection_title_"));

        TextViewBody txtInfo = view.findViewById(R.id.txtInfo);
        txtInfo.setText(this.dataStore.translate("_msg_country_partner_selection_"));

        // The fields start from the stored config, not from the TenantMgr selection, and a null
        // config leaves both texts as the layout sets them. The partner text is cleared first, so
        // it stays empty when the stored partner is not Active and the selected country has no
        // Active partner.
        final UserTenantConfig userTenantConfig = tenantMgr.readUserTenantConfig();
        if (userTenantConfig != null) {
            txtPartner.setText("");
            txtCountry.setText(userTenantConfig.country.name);
            if (!userTenantConfig.partner.status.contentEquals("Active")) {
                // The replacement name is taken from the selected country's partners, not the
                // stored config's country. Only the text changes; the TenantMgr selection is not
                // touched.
                for (Partner partner : tenantMgr.getSelectedCountry().partners) {
                    if (partner.status.contentEquals("Active")) {
                        txtPartner.setText(partner.name);
                        break;
                    }
                }
            } else {
                txtPartner.setText(userTenantConfig.partner.name);
            }
        }

        // The container is made visible only after every field has been filled.
        llContainer.setVisibility(View.VISIBLE);
    }

    /**
     * CountryListFr and PartnerListFr call this on this instance after changing TenantMgr. The
     * update is posted with a 25 ms delay on a Handler bound to the calling thread's Looper, so it
     * runs after the caller's click handler has returned. It reads the TenantMgr selection rather
     * than the stored config. The partner text is updated only when the country has more than one
     * partner; otherwise the row is hidden and keeps its old text.
     */
    public void refreshSelection() {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                txtCountry.setText(tenantMgr.getSelectedCountry().name);
                if (tenantMgr.getSelectedCountry().partners.size() > 1) {
                    txtPartner.setText(tenantMgr.getSelectedPartner().name);
                    rlPartner.setVisibility(View.VISIBLE);
                } else {
                    rlPartner.setVisibility(View.GONE);
                }
            }
        }, 25);
    }

}
