/*
 * Shows the detail screen for the asset that DataStore holds as current. onViewCreated reads that
 * asset and fills several areas: a title row, a description column, and a section column. The
 * section column holds video buttons, purchase options, a share button and, for logged-in users,
 * playlist and favorites buttons. Which view serves as the section column depends on orientation:
 * llBottom in portrait, llCenterRight otherwise. constructLayout then sizes the two centre columns
 * to match that choice. onCreate must run before onViewCreated, because the latter uses the
 * dataStore field set there.
 */
package tv.galderel.vod.fragments.collection.tv;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import tv.galderel.vod.auth.AccountMgr;
import tv.galderel.vod.auth.AuthMgr;
import tv.galderel.vod.components.ComponentFactory;
import tv.galderel.vod.components.common.MaterialItem;
import tv.galderel.vod.components.customViews.TextViewBody;
import tv.galderel.vod.components.customViews.TextViewBodyTitle;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.DeodApiClient;
import tv.galderel.vod.data.enums.MaterialViewType;
import tv.galderel.vod.data.enums.Menu;
import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.data.models.api.PayPlan;
import tv.galderel.vod.fragments.BaseFragment;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.uiconfig.DisplayMgr;
import tv.galderel.vod.uiconfig.UIConfigMgr;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

public class TVAssetFr extends BaseFragment {
    final private static String TAG = TVAssetFr.class.getSimpleName();
    /**
     * leftColumn and rightColumn are assigned in onViewCreated and read by constructLayout, so
     * constructLayout must not run before onViewCreated has found them. container is set in
     * onCreateView.
     */
    private LinearLayout leftColumn, rightColumn, container;
    private Asset asset;
    private DataStore dataStore;

    /**
     * No arguments bundle is attached, so the asset to show comes from DataStore.getCurrentAsset
     * rather than from this factory.
     */
    public static TVAssetFr newInstance() {
        TVAssetFr fr = new TVAssetFr();
        fr.initFragment();
        return fr;
    }

    @Override
    public void constructLayout() {
        Log.d(TAG, "constructLayout");
        if (DisplayMgr.getInstance().getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            // Usable width is the screen width minus stdPadding4X on each side, with the padding
            // rounded to the nearest pixel by floor(x + 0.5). For example, a 1080 px screen and
            // 32.4 px padding give floor(32.9) = 32 and 1080 - 64 = 1016. In portrait the left
            // column gets all 1016 px and the right column is hidden.
            int totalWidth = (DisplayMgr.getInstance().getScreenWidth() - ((int) Math.floor(getActivity().getResources().getDimension(R.dimen.stdPadding4X) + 0.5d) * 2));
            int w1 = (int) (totalWidth * 1.0d);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w1, LinearLayout.LayoutParams.MATCH_PARENT);
            leftColumn.setLayoutParams(params);
            rightColumn.setVisibility(View.GONE);
        } else {
            int totalWidth = (DisplayMgr.getInstance().getScreenWidth() - ((int) Math.floor(getActivity().getResources().getDimension(R.dimen.stdPadding4X) + 0.5d) * 2));
            // In landscape each column gets half the usable width, for example 1016 gives 508
            // each. The int cast truncates, so an odd total such as 1017 also gives 508 per
            // column, one pixel short of the total.
            int w1 = (int) (totalWidth * 0.5d);

            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(w1, LinearLayout.LayoutParams.MATCH_PARENT);
            leftColumn.setLayoutParams(params1);

            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(w1, LinearLayout.LayoutParams.MATCH_PARENT);
            rightColumn.setLayoutParams(params2);
            rightColumn.setVisibility(View.VISIBLE);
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
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.layout_show_details, container, false);

        // Resize
        Helper.setDefaultBackground(rootView);

        this.container = rootView.findViewById(R.id.llContainer);
        // With splitting off, a multi-touch gesture cannot be divided among different children of
        // the container.
        this.container.setMotionEventSplittingEnabled(false);
        return rootView;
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
        ScreenMgr.getInstance().refreshScreen();
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        // The caller must have set the current asset in DataStore before this fragment is shown,
        // since its fields are read immediately below.
        asset = dataStore.getCurrentAsset();

        dataStore.setOrderQuantity(asset.id);

        // Set Navigation Bar
        Helper.setupToolbar(getActivity(), view, "", new Menu.Icon[]{Menu.Icon.IC_BACK});

        LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ComponentFactory componentFactory = ComponentFactory.getInstance();

        LinearLayout llTop = view.findViewById(R.id.llTop);
        LinearLayout llCenter = view.findViewById(R.id.llCenter);
        leftColumn = view.findViewById(R.id.llCenterLeft);
        rightColumn = view.findViewById(R.id.llCenterRight);
        LinearLayout llBottom = view.findViewById(R.id.llBottom);

        // Layout controlling lefts-right columns assets - section
        LinearLayout detailColumn = null;
        LinearLayout sectionColumn = null;
        // Both branches use llCenterLeft for details; only the section column differs, and in
        // portrait sections drop below the centre row into llBottom.
        if (DisplayMgr.getInstance().getOrientation() == Configuration.ORIENTATION_PORTRAIT) {// If Mobile does not have enough space to display TWO columns
            detailColumn = view.findViewById(R.id.llCenterLeft);
            sectionColumn = view.findViewById(R.id.llBottom);
        } else {
            detailColumn = view.findViewById(R.id.llCenterLeft);
            sectionColumn = view.findViewById(R.id.llCenterRight);
        }


        // Render: Title
        LinearLayout titleLayout = (LinearLayout) vi.inflate(R.layout.tmpl_text_body_title, llTop, false);
        TextViewBodyTitle txtDescription = titleLayout.findViewById(R.id.txtBodyTitle);
        txtDescription.setText(asset.name);
        llTop.addView(titleLayout);

        // Render: Left-Sided Column Information
        if (!Helper.isEmpty(asset.summaryShort)) {
            // Section
            LinearLayout ll = (LinearLayout) vi.inflate(R.layout.tmpl_asset_detail, detailColumn, false);

            // Description
            TextViewBody txtBody = (TextViewBody) vi.inflate(R.layout.tmpl_text_body, detailColumn, false);
            txtBody.setText(this.asset.summaryShort);
            ll.addView(txtBody);

            // leftColumn and detailColumn are the same llCenterLeft view in both layout modes.
            leftColumn.addView(ll);

        }

        // Video buttons are added before anything else in the section column, so they sit above
        // the purchase, share and account buttons.
        componentFactory.addVideoButtons(sectionColumn, this.asset);

        // Render: Entitlement
        if (Helper.isEmpty(asset.entitlements)) {
            // Render: Subscribe now
            if (!Helper.isEmpty(asset.payPlans) || !Helper.isEmpty(asset.packages)) {
                LinearLayout ll = (LinearLayout) vi.inflate(R.layout.tmpl_text_body_title, sectionColumn, false);
                // Top padding uses the same nearest-pixel rounding of stdPadding4X as
                // constructLayout.
                ll.setPadding(0, (int) Math.floor(getActivity().getResources().getDimension(R.dimen.stdPadding4X) + 0.5d), 0, 0);

                TextViewBodyTitle txtSubscribe = ll.findViewById(R.id.txtBodyTitle);
                txtSubscribe.setText(dataStore.translate("_Subscribe_Now_"));
                txtSubscribe.setTextColor(UIConfigMgr.getInstance().getColors().highlightColor);
                sectionColumn.addView(ll);
            }

            // Render: PayPlans
            if (!Helper.isEmpty(asset.payPlans)) {
                Log.d(TAG, "mAsset.payPlans size: " + asset.payPlans.size());
                LinearLayout ll = (LinearLayout) vi.inflate(R.layout.tmpl_detail_section, sectionColumn, false);
                sectionColumn.addView(ll);

                // Set assetId on each PayPlan so that it corresponds to the parent
                for (int i = 0; i < asset.payPlans.size(); i++) {
                    asset.payPlans.get(i).setAssetId(asset.id);
                }

                componentFactory.createPayPlanList(ll, asset.payPlans);
            }

            // Render: Package - Subscribe
            ArrayList<Asset> tmpAssets = asset.packages;
            if (!Helper.isEmpty(tmpAssets)) {
                LinearLayout ll = (LinearLayout) vi.inflate(R.layout.tmpl_detail_section, sectionColumn, false);
                sectionColumn.addView(ll);

                ArrayList<PayPlan> payPlansTmp = new ArrayList<>();
                for (Asset assetTmp : tmpAssets) {
                    // Set assetId on each PayPlan so that it corresponds to the parent
                    for (PayPlan pp : assetTmp.payPlans) {
                        pp.setAssetId(assetTmp.id);
                        payPlansTmp.add(pp);
                    }
                }

                // The section view is added even when no package has plans; the list is built only
                // if at least one plan was collected.
                if (payPlansTmp.size() > 0) {
                    componentFactory.createPayPlanList(ll, payPlansTmp);
                }
            }
        }

        {
            // Share
            LinearLayout ll = (LinearLayout) vi.inflate(R.layout.tmpl_detail_section, sectionColumn, false);
            sectionColumn.addView(ll);

            View item = vi.inflate(R.layout.tmpl_button, ll, false);
            ll.addView(item);

            // Set Button Item
            MaterialItem btnItem = new MaterialItem(item, MaterialViewType.BUTTON_SECONDARY, (dataStore.translate("_Share_")), false, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(TAG, "onclick SHARE");
                    // The URL is the base host and language joined directly, then "/search/", id,
                    // "/" and slug. Any separator between host and language must therefore come
                    // from those two values.
                    String assetUrl = DeodApiClient.getBaseHost() + DeodApiClient.getLanguage() + "/search/" + asset.id + "/" + asset.slug;
                    Helper.shareText(getActivity(), assetUrl);
                }
            });
            Helper.configureMaterialItem(getActivity(), btnItem);
        }


        // Logged-in users: Playlist | Favorites
        if (AuthMgr.isLoggedIn()) {

            {
                // Add To PlayList
                LinearLayout ll = (LinearLayout) vi.inflate(R.layout.tmpl_detail_section, sectionColumn, false);
                sectionColumn.addView(ll);

                View item = vi.inflate(R.layout.tmpl_button, ll, false);
                ll.addView(item);

                // Set Button Item
                MaterialItem btnItem = new MaterialItem(item, MaterialViewType.BUTTON_SECONDARY, (dataStore.translate("_Add_To_My_Playlist_")), false, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.d(TAG, "onclick ADD TO PLAYLIST");

                        // The container list holds only "playlists". The playlist modal opens only
                        // after getContainers reports success, and on failure nothing is shown.
                        AccountMgr.getInstance().getContainers(new ArrayList<String>() {{
                            add("playlists");
                        }}, new AccountMgr.OnTaskCompleted() {
                            @Override
                            public void onResult(boolean status) {
                                if (status) {
                                    // Display Menu Modal for Playlists
                                    ScreenMgr.getInstance().showScreen(ScreenMgr.Type.ADD_TO_MY_PLAYLIST, asset, false);
                                }
                            }
                        });
                    }
                });
                Helper.configureMaterialItem(getActivity(), btnItem);
            }

            {
                // Add To Favorites
                LinearLayout ll = (LinearLayout) vi.inflate(R.layout.tmpl_detail_section, sectionColumn, false);
                sectionColumn.addView(ll);

                View item = vi.inflate(R.layout.tmpl_button, ll, false);
                ll.addView(item);

                // Set Button Item
                MaterialItem btnItem = new MaterialItem(item, MaterialViewType.BUTTON_SECONDARY, (dataStore.translate("_Add_To_My_Favorites_")), false, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.d(TAG, "onclick ADD TO FAVORITES");

                        AccountMgr.getInstance().addToContainerByCode("favorites", asset.id, new AccountMgr.OnTaskCompleted() {
                            @Override
                            public void onResult(boolean status) {
                                // The callback can arrive after the fragment has left its
                                // activity, so getActivity is checked before showing the toast.
                                // Failure shows no message.
                                if (status && getActivity() != null) {
                                    Toast.makeText(getActivity(), dataStore.translate("_msg_add_to_favorites_success_"), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
                Helper.configureMaterialItem(getActivity(), btnItem);
            }

        }

        // constructLayout comes last because it resizes leftColumn and rightColumn, which were
        // assigned earlier in this method.
        ScreenMgr.getInstance().refreshScreen();
        constructLayout();

        // The analytics screen name is the asset type and name joined by a colon.
        String analyticName = asset.type + ":" + asset.name;
        Helper.setAnalyticsScreen(getActivity(), analyticName);
    }
}
