/*
 * Builds the detail screen for the asset that DataStore returns from getPlayerAsset(). That screen
 * shows the poster, title, year and duration, people grouped by role, genres, action buttons,
 * storyline, rating, advisories, season tabs and related posters. onCreate fetches the DataStore,
 * onCreateView inflates the layout, and onViewCreated finds the column containers and fills them
 * according to orientation and login state. After filling them, onViewCreated calls
 * constructLayout, which sizes the columns and poster from the screen width. In portrait the
 * middle column is hidden and its roles shift: the poster goes right, the details go left and the
 * buttons go to the bottom strip. Button handlers hand off to ScreenMgr, CollectionMgr or the
 * share helper.
 */
package tv.galderel.vod.fragments.asset;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import tv.galderel.vod.auth.AuthMgr;
import tv.galderel.vod.components.ComponentFactory;
import tv.galderel.vod.components.common.MaterialItem;
import tv.galderel.vod.components.customViews.CustomTextView;
import tv.galderel.vod.components.customViews.TextViewBody;
import tv.galderel.vod.components.customViews.TextViewBodyTitle;
import tv.galderel.vod.components.rvSeason.SeasonPagerAdapter;
import tv.galderel.vod.data.CollectionMgr;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.DeodApiClient;
import tv.galderel.vod.data.enums.MaterialViewType;
import tv.galderel.vod.data.enums.Menu;
import tv.galderel.vod.data.models.api.Advisory;
import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.data.models.api.Genre;
import tv.galderel.vod.data.models.api.Person;
import tv.galderel.vod.fragments.BaseFragment;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.uiconfig.DisplayMgr;
import tv.galderel.vod.uiconfig.UIConfigMgr;
import tv.galderel.vod.utilities.Helper;
import tv.galderel.vod.utilities.ImageLoader;
import tv.telkomone.vod.R;

public class ShowAssetFr extends BaseFragment{
    private static final String TAG = ShowAssetFr.class.getSimpleName();
    /**
     * Root llContainer from onCreateView. Its motion-event splitting is turned off there.
     */
    private LinearLayout container;
    /**
     * Assigned in onViewCreated and resized later by constructLayout, so it must be set before
     * constructLayout runs.
     */
    private ImageView poster;
    /**
     * leftColumn, middleColumn and rightColumn always hold the llCenterLeft, llCenterMiddle and
     * llCenterRight containers. Which content lands in each depends on orientation, as chosen in
     * onViewCreated.
     */
    private LinearLayout leftColumn;
    private LinearLayout middleColumn;
    private LinearLayout rightColumn;
    private DataStore dataStore;
    /**
     * Read once in onViewCreated. The click listeners read it again at click time to get id and
     * slug.
     */
    private Asset asset;

    /**
     * Order matters because ColorStateList returns the color of the first state set that matches.
     * The empty set matches every state, so it must come after state_selected. Otherwise selected
     * tabs would never get the selected color.
     */
    private static ColorStateList createTextColor(int normal, int selected) {
        int[][] states = new int[][] {
                new int[] {android.R.attr.state_selected},
                new int[] {} };
        int[] colors = new int[] { selected, normal };
        return new ColorStateList(states, colors);
    }

    /**
     * StateListDrawable also picks the first matching entry, so the WILD_CARD fallback is added
     * after the selected state. A selected tab therefore shows the selected color, and any other
     * tab shows the normal one.
     */
    private static StateListDrawable createTabBackground(int normal, int selected) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(selected));
        stateListDrawable.addState(StateSet.WILD_CARD, new ColorDrawable(normal));
        return stateListDrawable;
    }

    /**
     * Runs BaseFragment's init() on the new instance before returning it, so callers get an
     * initialized fragment.
     */
    public static ShowAssetFr newInstance() {
        ShowAssetFr f = new ShowAssetFr();
        f.init();
        return f;
    }

    /**
     * Sizes columns and poster from the screen width minus padding on both sides. It relies on
     * onViewCreated having already assigned poster and the three column fields.
     */
    @Override
    public void constructLayout() {
        Log.d(TAG, "constructLayout");
        // Adding 0.5 before floor rounds the dimension to the nearest pixel. For example, 31.6
        // becomes 32, and width is then the screen width minus 64.
        final int padding = (int) Math.floor(getActivity().getResources().getDimension(R.dimen.stdPadding4X) + 0.5);
        final int width  = DisplayMgr.getInstance().getScreenWidth() - (2 * padding);
        // Orientation 1: two columns, otherwise three columns
        if(DisplayMgr.getInstance().getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            middleColumn.setVisibility(View.GONE);
            // Portrait splits width in half. A 984 px width gives 492 px each to the left and
            // right columns.
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams((int) (0.5 * width), LinearLayout.LayoutParams.MATCH_PARENT);
            leftColumn.setLayoutParams(llp);

            // Poster height is its width divided by the configured aspect ratio. With 492 px of
            // width and an aspect of 0.5, the height would be 984 px.
            llp = new LinearLayout.LayoutParams((int) (0.5 * width), (int) (0.5 * width / DisplayMgr.getInstance().getPosterSettings().aspectRatio.aspect));
            poster.setLayoutParams(llp);

            llp = new LinearLayout.LayoutParams((int) (0.5 * width), LinearLayout.LayoutParams.MATCH_PARENT);
            rightColumn.setLayoutParams(llp);
        } else {
            // Landscape uses 30/30/40 shares. A 1000 px width gives 300, 300 and 400 px, with the
            // poster 300 px wide in the left column.
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams((int) (0.3 * width), LinearLayout.LayoutParams.MATCH_PARENT);
            leftColumn.setLayoutParams(llp);

            llp = new LinearLayout.LayoutParams((int) (0.3 * width), (int) (0.3 * width / DisplayMgr.getInstance().getPosterSettings().aspectRatio.aspect));
            poster.setLayoutParams(llp);

            // Set back to VISIBLE explicitly because the portrait branch hides this column.
            middleColumn.setVisibility(View.VISIBLE);
            llp = new LinearLayout.LayoutParams((int) (0.3 * width), LinearLayout.LayoutParams.MATCH_PARENT);
            middleColumn.setLayoutParams(llp);


            llp = new LinearLayout.LayoutParams((int) (0.4 * width), LinearLayout.LayoutParams.MATCH_PARENT);
            rightColumn.setLayoutParams(llp);
        }
    }

    //region Override Methods
    //Life-Cycle Management  Methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // Cached here because onViewCreated and the click listeners read from it.
        dataStore = DataStore.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.layout_show_details, container, false);
        Helper.setDefaultBackground(view);
        // The layout root is inflated without attaching. The fragment framework attaches the
        // returned view.
        this.container = (LinearLayout) view.findViewById(R.id.llContainer);
        // Stops one touch sequence from being split across several children. Two buttons in this
        // container cannot then be pressed at the same moment.
        this.container.setMotionEventSplittingEnabled(false);
        return  view;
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
        // Also called at the end of onViewCreated, so the screen is refreshed both after the views
        // are built and on every resume.
        ScreenMgr.getInstance().refreshScreen();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The player asset must already be in DataStore. Every section below dereferences it
        // without a null check.
        asset = dataStore.getPlayerAsset();
        String title = dataStore.translate("_SHOW_").toUpperCase();
        Helper.setupToolbar(getActivity(), view, title, new Menu.Icon[]{Menu.Icon.IC_BACK});

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ComponentFactory componentFactory = ComponentFactory.getInstance();

        LinearLayout llTop = (LinearLayout) view.findViewById(R.id.llTop);
        LinearLayout llCenter = (LinearLayout) view.findViewById(R.id.llCenter);
        leftColumn = (LinearLayout) view.findViewById(R.id.llCenterLeft);
        middleColumn = (LinearLayout) view.findViewById(R.id.llCenterMiddle);
        rightColumn = (LinearLayout) view.findViewById(R.id.llCenterRight);
        LinearLayout llBottom = (LinearLayout) view.findViewById(R.id.llBottom);

        // left holds the poster, middle the details, right the buttons
        LinearLayout left;
        LinearLayout middle;
        LinearLayout right;

        // Remaps roles by orientation. In portrait the poster goes in the right center column,
        // details in the left, and buttons in the bottom strip, leaving the hidden middle column
        // empty.
        if(DisplayMgr.getInstance().getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            left = (LinearLayout) view.findViewById(R.id.llCenterRight);
            middle = (LinearLayout) view.findViewById(R.id.llCenterLeft);
            right = (LinearLayout) view.findViewById(R.id.llBottom);
        } else {
            left = (LinearLayout) view.findViewById(R.id.llCenterLeft);
            middle = (LinearLayout) view.findViewById(R.id.llCenterMiddle);
            right = (LinearLayout) view.findViewById(R.id.llCenterRight);
        }

        String strImage = Helper.getImageUrl(asset.images, DisplayMgr.getInstance().getPosterSettings().aspectRatio, DisplayMgr.getInstance().getPosterSettings().imageSize);
        poster = (ImageView) inflater.inflate(R.layout.tmpl_poster, left, false);
        // A provisional size only. constructLayout at the end of this method replaces the poster's
        // layout params with the computed size.
        poster.getLayoutParams().width = 1400;
        poster.getLayoutParams().height = 1400;
        poster.setAdjustViewBounds(true);

        left.addView(poster);
        ImageLoader.loadImage(poster, strImage);

        LinearLayout item;

        item = (LinearLayout) inflater.inflate(R.layout.tmpl_text_body_title, llTop, false);
        TextViewBodyTitle tvTitle = (TextViewBodyTitle) item.findViewById(R.id.txtBodyTitle);
        tvTitle.setText(asset.name);
        llTop.addView(item);

        // Joins year and duration with " . " only when both are present. Duration is divided by 60
        // with integer division, so 2019 and 5430 give "2019 . 90" plus the translated minutes
        // label. With both at zero the string stays empty and no row is added.
        String result = "";
        if(asset.year > 0) {
            result += asset.year;
            if(asset.duration > 0)
                result += " . ";
        }
        if(asset.duration > 0)
            result +=asset.duration / 60 + " " + dataStore.translate("_min_");

        if(!result.isEmpty()) {
            item = (LinearLayout) inflater.inflate(R.layout.tmpl_asset_detail, middle, false);
            TextViewBody body = (TextViewBody) inflater.inflate(R.layout.tmpl_text_body, null, false);
            body.setText(result);
            item.addView(body);
            middle.addView(item);
        }

        // Collects distinct roles in order of first appearance. This gives one row per role even
        // if persons are listed out of order.
        if(!Helper.isEmpty(asset.persons)) {
            ArrayList<String> roles = new ArrayList<>();
            for(Person p : asset.persons) {
                if(!roles.contains(p.role)) {
                    roles.add(p.role);
                }
            }

            for(String roleStr : roles) {
                item = (LinearLayout) inflater.inflate(R.layout.tmpl_asset_detail, middle, false);
                // The heading view is added first but its text is set later. The plural form
                // depends on how many persons share the role.
                TextViewBody body = (TextViewBody) inflater.inflate(R.layout.tmpl_text_body, item, false);
                body.setFont(getActivity(), "MONTSERRAT_SEMI_BOLD");
                item.addView(body);

                Log.d(TAG, "person.role: " + roleStr);
                ArrayList<Person> persons = new ArrayList<>();

                persons.clear();
                for(Person p : asset.persons) {
                    if(p.role.contentEquals(roleStr)) {
                        persons.add(p);
                    }
                }
                for(Person p : persons) {
                    TextViewBody personView = (TextViewBody) inflater.inflate(R.layout.tmpl_text_body, null, false);
                    personView.setText(p.name);
                    item.addView(personView);
                }
                // The translation key is the role wrapped in underscores, with an "s" added for
                // more than one person. For example, role "director" with two persons looks up
                // "_directors_", and with one it looks up "_director_".
                body.setText(dataStore.translate("_" + roleStr + (persons.size() > 1 ? "s_" : "_")));
                middle.addView(item);
            }
        }

        if(!Helper.isEmpty(asset.genres)) {
            item = (LinearLayout) inflater.inflate(R.layout.tmpl_asset_detail, middle, false);
            TextViewBody body = (TextViewBody) inflater.inflate(R.layout.tmpl_text_body, item, false);
            body.setFont(getActivity(), "MONTSERRAT_SEMI_BOLD");
            body.setText(dataStore.translate("_genres_"));
            item.addView(body);
            for(Genre g : asset.genres) {
                body = (TextViewBody) inflater.inflate(R.layout.tmpl_text_body, null, false);
                body.setText(g.name);
                item.addView(body);
            }
            middle.addView(item);
        }

        // Guests see only a Login button in the button area, which opens the LOGIN screen.
        if(!AuthMgr.isLoggedIn()) {
            item = (LinearLayout) inflater.inflate(R.layout.tmpl_detail_section, right, false);
            right.addView(item);
            View button = inflater.inflate(R.layout.tmpl_button, item, false);
            item.addView(button);
            MaterialItem itemLogin = new MaterialItem(button, MaterialViewType.BUTTON_ACCENT, dataStore.translate("_Login_"), false, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ScreenMgr.getInstance().showScreen(ScreenMgr.Type.LOGIN, null, false);
                }
            });
            Helper.configureMaterialItem(getActivity(), itemLogin);
        }

        // The subscribe button appears only for a logged-in user who holds no entitlement for the
        // asset while packages are offered.
        if(AuthMgr.isLoggedIn() && Helper.isEmpty(asset.entitlements) && !Helper.isEmpty(asset.packages)) {
            boolean isEduvod = false;
            for(Asset pack : asset.packages) {
                // Any package with slug "eduvod" changes the button to Activate, which opens the
                // asset. Otherwise the button is Subscribe and shows the collection of all
                // packages.
                if(pack.slug.equals("eduvod")) {
                    isEduvod = true;
                    break;
                }
            }

            // A separate final copy is needed because isEduvod is reassigned in the loop, and the
            // anonymous listener can only capture effectively final locals.
            final boolean finalIsEduvod = isEduvod;

            item = (LinearLayout) inflater.inflate(R.layout.tmpl_detail_section, right, false);
            right.addView(item);
            View button = inflater.inflate(R.layout.tmpl_button, item, false);
            item.addView(button);
            MaterialItem itemEdoDuct = new MaterialItem(button, MaterialViewType.BUTTON_SECONDARY, isEduvod ? dataStore.translate("_Activate_Now_") : dataStore.translate("_Subscribe_Now_"), false, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "onclick Subscribe !!");
                    if(finalIsEduvod) {
                        CollectionMgr.getInstance().openAsset(asset.id);
                    } else {
                        CollectionMgr.getInstance().showCollection(dataStore.findAllPackagesCollection());
                    }
                }
            });
            Helper.configureMaterialItem(getActivity(), itemEdoDuct);
        }

        // Under the same no-entitlement condition as the subscribe button, pay plans get their own
        // section. This can appear alongside the subscribe button.
        if(AuthMgr.isLoggedIn() && Helper.isEmpty(asset.entitlements) && !Helper.isEmpty(asset.payPlans)) {
            item = (LinearLayout) inflater.inflate(R.layout.tmpl_detail_section, right, false);
            right.addView(item);
            // Each plan is stamped with this asset's id before the list is built, so every plan
            // refers back to this asset.
            for(int i = 0; i < asset.payPlans.size(); ++i) {
                asset.payPlans.get(i).setAssetId(asset.id);
            }
            componentFactory.createPayPlanList(item, asset.payPlans);
        }

        item = (LinearLayout) inflater.inflate(R.layout.tmpl_detail_section, right, false);
        right.addView(item);
        View button = inflater.inflate(R.layout.tmpl_button, item, false);
        item.addView(button);
        MaterialItem itemShare = new MaterialItem(button, MaterialViewType.BUTTON_SECONDARY, dataStore.translate("_Share_"), false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onclick SHARE");

                // Built when clicked, from the API base host, the current language, and the
                // asset's id and slug, in the form host + language + "/search/" + id + "/" + slug.
                String url = DeodApiClient.getBaseHost() + DeodApiClient.getLanguage() + "/search/" + asset.id + "/" + asset.slug;
                Helper.shareText(getActivity(), url);
            }
        });
        Helper.configureMaterialItem(getActivity(), itemShare);

        if(!Helper.isEmpty(asset.summaryLong)) {
            // Inflating against middle only supplies LinearLayout layout params. The row itself is
            // added to llBottom, which is also a LinearLayout, so the params still fit.
            item = (LinearLayout) inflater.inflate(R.layout.tmpl_asset_detail, middle, false);
            TextViewBody body = (TextViewBody) inflater.inflate(R.layout.tmpl_text_body, item, false);
            body.setFont(getActivity(), "MONTSERRAT_SEMI_BOLD");
            body.setText(dataStore.translate("_storyline_"));
            item.addView(body);
            body = (TextViewBody) inflater.inflate(R.layout.tmpl_text_body, null, false);
            body.setText(asset.summaryLong);
            item.addView(body);
            llBottom.addView(item);
        }

        if (asset.rating != null) {
            item = (LinearLayout) inflater.inflate(R.layout.tmpl_asset_detail, middle, false);
            TextViewBody body = (TextViewBody) inflater.inflate(R.layout.tmpl_text_body, item, false);
            body.setFont(getActivity(), "MONTSERRAT_SEMI_BOLD");
            body.setText(dataStore.translate("_parental_rating_"));
            item.addView(body);
            body = (TextViewBody) inflater.inflate(R.layout.tmpl_text_body, null, false);
            // Only the rating code is shown under the translated parental rating heading.
            body.setText(asset.rating.code);
            item.addView(body);
            llBottom.addView(item);
        }

        if(!Helper.isEmpty(asset.advisories)) {
            item = (LinearLayout) inflater.inflate(R.layout.tmpl_asset_detail, middle, false);
            TextViewBody body = (TextViewBody) inflater.inflate(R.layout.tmpl_text_body, item, false);
            body.setFont(getActivity(), "MONTSERRAT_SEMI_BOLD");
            body.setText(dataStore.translate("_advisories_"));
            item.addView(body);
            for(Advisory advisory : asset.advisories) {
                body = (TextViewBody) inflater.inflate(R.layout.tmpl_text_body, null, false);
                // Each advisory line reads as its code in parentheses followed by its name.
                body.setText("(" + advisory.code + ") " + advisory.name);
                item.addView(body);
            }
            llBottom.addView(item);
        }

        // Only child assets of type "season" or "race-day" become tabs. numOfSeasons always equals
        // seasons.size().
        if(!Helper.isEmpty(asset.childs)) {
            ArrayList<Asset> seasons = new ArrayList<>();
            int numOfSeasons = 0;
            for(Asset season : asset.childs) {
                if(season.type.contentEquals("season") || season.type.contentEquals("race-day")) {
                    seasons.add(season);
                    ++numOfSeasons;
                }
            }
            if(numOfSeasons > 0) {
                // Display density is the dp-to-pixel factor from the system display metrics. At
                // density 2, the margins below are 2 px for 1 dp and 1 px for 0.5 dp.
                float px = Resources.getSystem().getDisplayMetrics().density;



                item = (LinearLayout) inflater.inflate(R.layout.tmpl_tab_layout, llBottom, false);
                TabLayout tabLayout = (TabLayout) item.findViewById(R.id.tabLayout);

                tabLayout.setBackgroundColor(UIConfigMgr.getInstance().getColors().highlightColor);

                // Tabs are created in the same order as the seasons list. The same list feeds the
                // pager adapter, so tab position i matches page i.
                for (int i = 0; i < numOfSeasons; ++i) {
                    CustomTextView tab = (CustomTextView) inflater.inflate(R.layout.custom_tab, null);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    // The first tab gets a full left margin, the last one (unless it is also the first) a full right margin
                    layoutParams.setMargins(0 == i ? (int) (px * 1) : (int)(px * 0.5), (int) (px * 1), 0 != i && numOfSeasons - 1 == i ? (int) (px * 1) : (int)(px * 0.5), (int) (px * 1));
                    tab.setLayoutParams(layoutParams);

                    tab.setText(seasons.get(i).title);
                    // Selected tabs get the selected text color and the highlight background.
                    // Unselected tabs get the normal text color and the background color, matching
                    // the strip's highlight color.
                    tab.setTextColor(createTextColor(UIConfigMgr.getInstance().getColors().textColor, UIConfigMgr.getInstance().getColors().selectedTextColor));
                    tab.setBackground(createTabBackground(UIConfigMgr.getInstance().getColors().backgroundColor, UIConfigMgr.getInstance().getColors().highlightColor));

                    TabLayout.Tab t = tabLayout.newTab();
                    t.setCustomView(tab);
                    tabLayout.addTab(t);
                }
                final ViewPager viewPager = (ViewPager) item.findViewById(R.id.viewPager);
                // Pages are created through this fragment's child fragment manager, tying their
                // lifecycle to this screen.
                SeasonPagerAdapter pagerAdapter = new SeasonPagerAdapter(getChildFragmentManager(), seasons);
                viewPager.setAdapter(pagerAdapter);
                // Two listeners keep tabs and pager in sync in both directions. Swiping updates
                // the selected tab, and tapping a tab moves the pager.
                viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
                tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        viewPager.setCurrentItem(tab.getPosition());
                    }
                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {}
                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {}
                });

                llBottom.addView(item);
            }
        }

        if(!Helper.isEmpty(asset.related)) {
            // Related assets become a horizontal poster grid under a translated "more like this"
            // heading, added to llBottom like the other bottom sections.
            LinearLayout rr = (LinearLayout) inflater.inflate(R.layout.tmpl_asset_detail, middle, false);
            TextViewBody body = (TextViewBody) inflater.inflate(R.layout.tmpl_text_body, rr, false);
            body.setFont(getActivity(), "MONTSERRAT_SEMI_BOLD");
            body.setText(dataStore.translate("_more_like_this_"));
            rr.addView(body);

            componentFactory.addHorizontalPosterGrid(rr, asset.related, 0);

            llBottom.addView(rr);
        }

        ScreenMgr.getInstance().refreshScreen();
        // Must run after the poster and column fields are assigned above. It replaces the
        // provisional 1400 px poster size with the width-based size.
        constructLayout();
        // The analytics screen name is the asset type and name joined by a colon, such as
        // "movie:Title".
        Helper.setAnalyticsScreen(getActivity(), asset.type + ":" + asset.name);
    }
}
