/*
 * Builds the details screen for a music asset taken from the shared DataStore. onCreate fetches
 * the DataStore, onCreateView inflates the details layout, and onViewCreated fills it in: toolbar,
 * poster, title, metadata blocks, action buttons and lower sections. Which buttons appear depends
 * on login state, entitlements and packages. The column views and poster are only assigned in
 * onViewCreated, so constructLayout, which sizes them from screen width and orientation, is called
 * at the end of that method. The click listeners read the asset field when they fire, not when
 * they are built.
 */
package tv.galderel.vod.fragments.asset;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;

import tv.galderel.vod.auth.AccountMgr;
import tv.galderel.vod.auth.AuthMgr;
import tv.galderel.vod.components.ComponentFactory;
import tv.galderel.vod.components.common.MaterialItem;
import tv.galderel.vod.components.customViews.TextViewBody;
import tv.galderel.vod.components.customViews.TextViewBodyTitle;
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
import tv.galderel.vod.utilities.Helper;
import tv.galderel.vod.utilities.ImageLoader;
import tv.telkomone.vod.R;

public class MusicAssetFr extends BaseFragment {

    private static final String TAG = ShowAssetFr.class.getSimpleName();
    /**
     * Root container of the inflated layout; only touched in onCreateView, where multi-touch
     * splitting is switched off.
     */
    private LinearLayout container;
    /**
     * The three column views are looked up in onViewCreated and resized in constructLayout. Any
     * call to constructLayout before onViewCreated would find them null.
     */
    private LinearLayout leftColumn;
    private LinearLayout middleColumn;
    private LinearLayout rightColumn;
    /**
     * Created in onViewCreated and resized in constructLayout, so its height follows the column
     * width instead of the image's own size.
     */
    private ImageView poster;
    /**
     * Set in onCreate, which runs before onViewCreated, so every later read sees the singleton.
     */
    private DataStore ds;
    /**
     * Read from the DataStore once per view creation. The share, subscribe and list listeners
     * dereference this field at click time.
     */
    private Asset asset;

    /**
     * Runs BaseFragment's init on the new instance before handing it out, so callers should use
     * this factory rather than the constructor.
     */
    public static MusicAssetFr newInstance() {
        MusicAssetFr fr = new MusicAssetFr();
        fr.init();
        return fr;
    }

    @Override
    public void constructLayout() {
        Log.d(TAG, "constructLayout");
        int gutter;
        if (DisplayMgr.getInstance().getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            // Adding 0.5 before floor rounds the dimension to the nearest pixel, e.g. 32.6 becomes
            // 33 and 32.4 becomes 32.
            gutter = (int)Math.floor(getActivity().getResources().getDimension(R.dimen.stdPadding4X) + 0.5);
            int w = DisplayMgr.getInstance().getScreenWidth() - (gutter * 2);
            middleColumn.setVisibility(View.GONE);
            LinearLayout.LayoutParams lp;
            double cnt = 0.5;
            lp = new LinearLayout.LayoutParams((int) (w * cnt), LinearLayout.LayoutParams.MATCH_PARENT);
            leftColumn.setLayoutParams(lp);
            // Poster width matches its column; height is that width divided by the configured
            // poster aspect value, then truncated. With width 508 and aspect 0.5, the height is
            // 1016.
            lp = new LinearLayout.LayoutParams((int) (w * cnt), (int)((w * cnt) / DisplayMgr.getInstance().getImageSettings().posterRatio.aspect));
            poster.setLayoutParams(lp);
            lp = new LinearLayout.LayoutParams((int) (w * cnt), LinearLayout.LayoutParams.MATCH_PARENT);
            rightColumn.setLayoutParams(lp);
        } else {
            gutter = (int) Math.floor(getActivity().getResources().getDimension(R.dimen.stdPadding4X) + 0.5);
            int w1 = DisplayMgr.getInstance().getScreenWidth() - (gutter * 2);
            LinearLayout.LayoutParams lp;
            double cnt = 0.3;
            lp = new LinearLayout.LayoutParams((int) (w1 * cnt), LinearLayout.LayoutParams.MATCH_PARENT);
            leftColumn.setLayoutParams(lp);
            lp = new LinearLayout.LayoutParams((int) (w1 * cnt), (int)((w1 * cnt) / DisplayMgr.getInstance().getImageSettings().posterRatio.aspect));
            poster.setLayoutParams(lp);
            // Set back to visible because a previous portrait pass may have hidden it, and the
            // same view is reused.
            middleColumn.setVisibility(View.VISIBLE);
            lp = new LinearLayout.LayoutParams((int) (w1 * cnt), LinearLayout.LayoutParams.MATCH_PARENT);
            middleColumn.setLayoutParams(lp);
            // The right column takes the remaining 40 percent, so the three shares add up to the
            // full usable width before truncation.
            cnt = 0.4;
            lp = new LinearLayout.LayoutParams((int) (w1 * cnt), LinearLayout.LayoutParams.MATCH_PARENT);
            rightColumn.setLayoutParams(lp);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        ds = DataStore.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // Inflated without attaching (false) because the fragment framework adds the returned view
        // to the parent itself.
        View vi = inflater.inflate(R.layout.layout_show_details, container, false);
        Helper.setDefaultBackground(vi);
        this.container = (LinearLayout) vi.findViewById(R.id.llContainer);
        // Disabling splitting keeps a second finger from delivering a touch to another child, so
        // two buttons cannot be pressed at once.
        this.container.setMotionEventSplittingEnabled(false);
        return vi;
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
        // Called on every resume, not just the first, so the shared screen chrome is refreshed
        // when the user returns to this screen.
        ScreenMgr.getInstance().updateUi();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        // The detail asset must already be stored in the DataStore; a null value fails on the next
        // line when its id is read.
        this.asset = ds.getDetailAsset();
        ds.setOrderQuantity(this.asset.id);

        String title = this.ds.translate("_MUSIC_").toUpperCase();

        Menu.Icon[] icons = {
                Menu.Icon.IC_BACK
        };
        Helper.setupToolbar(getActivity(), view, title, icons);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
        ComponentFactory cFactory = ComponentFactory.getInstance();

        LinearLayout topLayout = (LinearLayout) view.findViewById(R.id.llTop);
        LinearLayout centerLayout = (LinearLayout) view.findViewById(R.id.llCenter);
        leftColumn = (LinearLayout) view.findViewById(R.id.llCenterLeft);
        middleColumn = (LinearLayout) view.findViewById(R.id.llCenterMiddle);
        rightColumn = (LinearLayout) view.findViewById(R.id.llCenterRight);
        LinearLayout bottomLayout = (LinearLayout) view.findViewById(R.id.llBottom);

        LinearLayout viewPoster, viewBody, viewButton;

        // Orientation decides which column gets which content. Portrait puts the poster right, the
        // text left and the buttons in the bottom strip. Landscape puts the poster left, the text
        // in the middle and the buttons right.
        if (DisplayMgr.getInstance().getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            viewPoster = (LinearLayout) view.findViewById(R.id.llCenterRight);
            viewBody = (LinearLayout) view.findViewById(R.id.llCenterLeft);
            viewButton = (LinearLayout) view.findViewById(R.id.llBottom);
        } else {
            viewPoster = (LinearLayout) view.findViewById(R.id.llCenterLeft);
            viewBody = (LinearLayout) view.findViewById(R.id.llCenterMiddle);
            viewButton = (LinearLayout) view.findViewById(R.id.llCenterRight);
        }

        // poster
        String poster_url = Helper.getImageUrl(this.asset.images, DisplayMgr.getInstance().getImageSettings().posterRatio, DisplayMgr.getInstance().getImageSettings().posterSize);
        // Inflated against viewPoster so the template's layout attributes resolve, but attached by
        // the explicit addView call below.
        this.poster = (ImageView) inflater.inflate(R.layout.tmpl_poster, viewPoster, false);
        this.poster.setAdjustViewBounds(true);
        viewPoster.addView(this.poster);
        ImageLoader.loadImage(this.poster, poster_url);

        // top
        LinearLayout viewBodyTitle = (LinearLayout) inflater.inflate(R.layout.tmpl_text_body_title, topLayout, false);
        TextViewBodyTitle title_of_asset = (TextViewBodyTitle) viewBodyTitle.findViewById(R.id.txtBodyTitle);
        title_of_asset.setText(this.asset.name);
        topLayout.addView(viewBodyTitle);

        // bullet info
        String bullet = "";
        if (this.asset.year > 0) {
            bullet += this.asset.year;
            if (this.asset.duration > 0) {
                bullet += " . ";
            }
        }
        if (this.asset.duration > 0) {
            bullet += this.asset.duration / 60 + " " + ds.translate("_min_");
        }
        // When neither year nor duration is positive the string stays empty and no block is added.
        if (!bullet.isEmpty()) {
            LinearLayout bullets = (LinearLayout) inflater.inflate(R.layout.tmpl_asset_detail, viewBody, false);
            // Inflated with no parent, so the template root's layout attributes are not applied;
            // the LinearLayout gives it default params when added.
            View root = inflater.inflate(R.layout.tmpl_text_body, null, false);
            TextViewBody text = (TextViewBody) root;
            text.setText(bullet);
            bullets.addView(text);
            viewBody.addView(bullets);
        }

        // persons
        if (!Helper.isEmpty(this.asset.persons)) {
            // Collects distinct roles in order of first appearance. Persons [A singer, B composer,
            // C singer] yield roles [singer, composer], so each role gets one block even when its
            // persons are not adjacent in the list.
            ArrayList<String> roles = new ArrayList<>();
            for (Person person : this.asset.persons) {
                if (!roles.contains(person.role)) {
                    roles.add(person.role);
                }
            }
            for (String role : roles) {
                LinearLayout persons = (LinearLayout) inflater.inflate(R.layout.tmpl_asset_detail, viewBody, false);
                View role_name = inflater.inflate(R.layout.tmpl_text_body, persons, false);
                ((TextViewBody) role_name).setFont(getActivity(), "MONTSERRAT_SEMI_BOLD");
                persons.addView(role_name);
                Log.d(TAG, "person.role: " + role);
                // Gathers every person with the current role. For "singer" in the example above
                // this is A then C, keeping the list order.
                ArrayList<Person> subpersons = new ArrayList<>();
                subpersons.clear();
                for (Person person : this.asset.persons) {
                    if (person.role.contentEquals(role)) {
                        subpersons.add(person);
                    }
                }
                for (Person subperson : subpersons) {
                    View root = inflater.inflate(R.layout.tmpl_text_body, null, false);
                    TextViewBody text = (TextViewBody) root;
                    text.setText(subperson.name);
                    persons.addView(text);
                }
                ((TextViewBody) role_name).setText(ds.translate("_" + role + (subpersons.size() > 1 ? "s_" : "_")));
                viewBody.addView(persons);
            }
        }

        // genres
        if (!Helper.isEmpty(this.asset.genres)) {
            LinearLayout genres = (LinearLayout) inflater.inflate(R.layout.tmpl_asset_detail, viewBody, false);
            View genres_title = inflater.inflate(R.layout.tmpl_text_body, genres, false);
            ((TextViewBody) genres_title).setFont(getActivity(), "MONTSERRAT_SEMI_BOLD");
            ((TextViewBody) genres_title).setText(ds.translate("_genres_"));
            genres.addView(genres_title);

            for (Genre genre : this.asset.genres) {
                View root = inflater.inflate(R.layout.tmpl_text_body, null, false);
                TextViewBody text = (TextViewBody) root;
                text.setText(genre.name);
                genres.addView(text);
            }
            viewBody.addView(genres);
        }

        // actions
        if (!AuthMgr.isLoggedIn()) {
            LinearLayout bController = (LinearLayout) inflater
                    .inflate(R.layout.tmpl_detail_section, viewButton, false);
            viewButton.addView(bController);
            View b = inflater.inflate(R.layout.tmpl_button, bController, false);
            bController.addView(b);
            MaterialItem mLogin = new MaterialItem(b, MaterialViewType.BUTTON_ACCENT, ds.translate("_Login_"), false, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ScreenMgr.getInstance().show(ScreenMgr.Type.LOGIN, null, false);
                }
            });
            Helper.configureMaterialItem(getActivity(), mLogin);
        }

        // Only logged-in users without entitlements see subscription options. They get a button if
        // the asset has packages and a pay-plan list if it has pay plans.
        if (AuthMgr.isLoggedIn() && Helper.isEmpty(this.asset.entitlements)) {
            ArrayList<Asset> mypackages = this.asset.packages;
            if (!Helper.isEmpty(mypackages)) {
                boolean eduvod = false;
                // Stops at the first package whose slug equals "eduvod"; one match is enough to
                // switch the button to the activation path.
                for (Asset mypackage : mypackages) {
                    if (mypackage.slug.equals("eduvod")) {
                        eduvod = true;
                        break;
                    }
                }
                // Final copy so the anonymous click listener can read the flag; it chooses both
                // the label and the action.
                final boolean captured = eduvod;
                LinearLayout bController = (LinearLayout) inflater
                        .inflate(R.layout.tmpl_detail_section, viewButton, false);
                viewButton.addView(bController);
                View b = inflater.inflate(R.layout.tmpl_button, bController, false);
                bController.addView(b);
                MaterialItem mSubscriptionStatus = new MaterialItem(b, MaterialViewType.BUTTON_SECONDARY, ds.translate(captured  ? "_Activate_Now_" : "_Subscribe_Now_"), false, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, "onclick Subscribe !!");
                        // The activation path opens this asset through CollectionMgr; the
                        // subscribe path shows the collection of all packages instead.
                        if (captured) {
                            CollectionMgr.getInstance().openAsset(asset.id);
                        } else {
                            CollectionMgr.getInstance().showCollection(ds.findAllPackagesCollection());
                        }
                    }
                });
                Helper.configureMaterialItem(getActivity(), mSubscriptionStatus);
            }

            if (!Helper.isEmpty(this.asset.payPlans)) {
                LinearLayout sub = (LinearLayout) inflater.inflate(R.layout.tmpl_detail_section, viewButton, false);
                viewButton.addView(sub);
                // Each plan is stamped with this asset's id before the list is built, so the plans
                // carry the asset they were offered for.
                for (int i = 0; i < this.asset.payPlans.size(); i++) {
                    this.asset.payPlans.get(i).setAssetId(this.asset.id);
                }
                cFactory.createPayPlanList(sub, this.asset.payPlans);
            }

        }
        // Video buttons are added for every user after the subscription section, so they appear
        // below it in the button column.
        cFactory.addVideoButtons(viewButton, this.asset);

        LinearLayout actions = (LinearLayout) inflater.inflate(R.layout.tmpl_detail_section, viewButton, false);
        viewButton.addView(actions);
        View fShare = inflater.inflate(R.layout.tmpl_button, actions, false);
        actions.addView(fShare);
        MaterialItem mShare = new MaterialItem(fShare, MaterialViewType.BUTTON_SECONDARY, ds.translate("_Share_"), false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onclick SHARE");
                // Builds the link from the API base host, the current language, then "/search/",
                // the asset id and the slug. Id 42 with slug "song" ends in "/search/42/song".
                String url = DeodApiClient.getBaseHost() + DeodApiClient.getLanguage() + "/search/" + asset.id + "/" + asset.slug;
                Helper.shareText(getActivity(), url);
            }
        });
        Helper.configureMaterialItem(getActivity(), mShare);

        // Playlist and favorites buttons need an account, so they are built only for logged-in
        // users.
        if (AuthMgr.isLoggedIn()) {
            LinearLayout bController = (LinearLayout) inflater
                    .inflate(R.layout.tmpl_detail_section, viewButton, false);
            viewButton.addView(bController);
            View b = inflater.inflate(R.layout.tmpl_button, bController, false);
            bController.addView(b);
            MaterialItem mAddPlaylist = new MaterialItem(b, MaterialViewType.BUTTON_SECONDARY, ds.translate("_Add_To_My_Playlist_"), false, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "onclick ADD TO PLAYLIST");
                    // Loads the user's "playlists" containers first. The add-to-playlist screen
                    // opens with this asset only when that load reports success.
                    AccountMgr.getInstance().getContainers(new ArrayList<String>() {{
                                                    add("playlists");
                                                }},
                            new AccountMgr.OnTaskCompleted(){
                                @Override
                                public void onResult(boolean result) {
                                    if (result) {
                                        ScreenMgr.getInstance().show(ScreenMgr.Type.ADD_TO_MY_PLAYLIST, asset, false);
                                    }
                                }
                            });
                }
            });
            Helper.configureMaterialItem(getActivity(), mAddPlaylist);

            bController = (LinearLayout) inflater
                    .inflate(R.layout.tmpl_detail_section, viewButton, false);
            viewButton.addView(bController);
            b = inflater.inflate(R.layout.tmpl_button, bController, false);
            bController.addView(b);
            MaterialItem mAddFavorites = new MaterialItem(b, MaterialViewType.BUTTON_SECONDARY, ds.translate("_Add_To_My_Favorites_"), false, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "onclick ADD TO FAVORITES");
                    // Adds the asset id to the "favorites" container and confirms with a short
                    // toast on success.
                    AccountMgr.getInstance().addToContainerByCode("favorites", asset.id, new AccountMgr.OnTaskCompleted() {
                        @Override
                        public void onResult(boolean result) {
                            // The callback may arrive after the fragment has left its activity;
                            // the null check skips the toast in that case.
                            if (result && getActivity() != null) {
                                Toast.makeText(getActivity(), ds.translate("_msg_add_to_favorites_success_"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            });
            Helper.configureMaterialItem(getActivity(), mAddFavorites);
        }

        // bottom
        if (!Helper.isEmpty(this.asset.summaryLong)) {
            LinearLayout storyline = (LinearLayout) inflater
                    .inflate(R.layout.tmpl_asset_detail, viewBody, false);
            View storyline_title = inflater.inflate(R.layout.tmpl_text_body, storyline, false);
            ((TextViewBody) storyline_title).setFont(getActivity(), "MONTSERRAT_SEMI_BOLD");
            ((TextViewBody) storyline_title).setText(ds.translate("_storyline_"));
            storyline.addView(storyline_title);

            View root = inflater.inflate(R.layout.tmpl_text_body, null, false);
            TextViewBody text = (TextViewBody) root;
            text.setText(this.asset.summaryLong);
            storyline.addView(text);
            bottomLayout.addView(storyline);
        }

        // Only the rating's code is shown, under a translated heading; a null rating skips the
        // whole section.
        if (this.asset.rating != null) {
            LinearLayout parental_rating = (LinearLayout) inflater
                    .inflate(R.layout.tmpl_asset_detail, viewBody, false);
            View parental_rating_title = inflater.inflate(R.layout.tmpl_text_body, parental_rating, false);
            ((TextViewBody) parental_rating_title).setFont(getActivity(), "MONTSERRAT_SEMI_BOLD");
            ((TextViewBody) parental_rating_title).setText(ds.translate("_parental_rating_"));
            parental_rating.addView(parental_rating_title);

            View root = inflater.inflate(R.layout.tmpl_text_body, null, false);
            TextViewBody text = (TextViewBody) root;
            text.setText(this.asset.rating.code);
            parental_rating.addView(text);
            bottomLayout.addView(parental_rating);
        }

        if (!Helper.isEmpty(this.asset.advisories)) {
            LinearLayout advisories = (LinearLayout) inflater
                    .inflate(R.layout.tmpl_asset_detail, viewBody, false);
            View advisories_title = inflater.inflate(R.layout.tmpl_text_body, advisories, false);
            ((TextViewBody) advisories_title).setFont(getActivity(), "MONTSERRAT_SEMI_BOLD");
            ((TextViewBody) advisories_title).setText(ds.translate("_advisories_"));
            advisories.addView(advisories_title);

            for (Advisory adv : this.asset.advisories) {
                View root = inflater.inflate(R.layout.tmpl_text_body, null, false);
                TextViewBody text = (TextViewBody) root;
                // Each advisory is shown as its code in parentheses followed by its name, e.g.
                // "(code) name".
                text.setText("(" + adv.code + ") " + adv.name);
                advisories.addView(text);
            }
            bottomLayout.addView(advisories);
        }

        if (!Helper.isEmpty(this.asset.related)) {
            LinearLayout related = (LinearLayout) inflater
                    .inflate(R.layout.tmpl_asset_detail, viewBody, false);
            View related_title = inflater.inflate(R.layout.tmpl_text_body, related, false);
            ((TextViewBody) related_title).setFont(getActivity(), "MONTSERRAT_SEMI_BOLD");
            ((TextViewBody) related_title).setText(ds.translate("_more_like_this_"));
            related.addView(related_title);
            // Related assets are shown in a horizontal poster grid under a "more like this"
            // heading.
            cFactory.addHorizontalPosterGrid(related, this.asset.related, 0);
            bottomLayout.addView(related);
        }

        // Runs after all views exist. constructLayout must follow the lookup of the columns and
        // the poster creation above, or it would touch null fields.
        ScreenMgr.getInstance().updateUi();
        constructLayout();
        // The analytics screen name joins the asset type and name with a colon.
        Helper.setAnalyticsScreen(getActivity(), this.asset.type + ":" + this.asset.name);
    }

}
