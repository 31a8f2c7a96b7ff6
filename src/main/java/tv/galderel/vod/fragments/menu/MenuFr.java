/*
 * Builds the slide-in navigation menu: a close button, an optional debug button, login or logout
 * actions, and a vertical list of entries. onViewCreated gathers the entries from two navigation
 * collections in the data store. Search comes first, then my-account when signed in, both from the
 * "fixed" node, followed by each child of the "mobile-menu" node. In that node, known slugs map to
 * screen types and any other child becomes a link opened by URL. The setup entry appears only when
 * the tenant data counts more than one active partner. Item taps go through ScreenMgr, which
 * collapses the menu, shows the chosen screen or opens the link. Logout rewrites the offline cache
 * before signing out and returning home.
 */
package tv.galderel.vod.fragments.menu;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.mikepenz.iconics.IconicsDrawable;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import tv.galderel.vod.auth.AuthMgr;
import tv.galderel.vod.components.ComponentFactory;
import tv.galderel.vod.components.customViews.TextViewMenu;
import tv.galderel.vod.components.rvMenu.MenuAdapter;
import tv.galderel.vod.components.rvMenu.MenuItem;
import tv.galderel.vod.data.CollectionMgr;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.TenantMgr;
import tv.galderel.vod.data.UserDataMgr;
import tv.galderel.vod.data.models.api.Collection;
import tv.galderel.vod.data.models.collection.CollectionStructure;
import tv.galderel.vod.data.models.offline.OfflineData;
import tv.galderel.vod.data.models.tenant.Country;
import tv.galderel.vod.data.models.tenant.Partner;
import tv.galderel.vod.fragments.BaseFragment;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.uiconfig.UIColors;
import tv.galderel.vod.uiconfig.UIConfigMgr;
import tv.galderel.vod.utilities.DeodIcon;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

public class MenuFr extends BaseFragment {
    private static final String logTag = MenuFr.class.getSimpleName();

    /* Data */
    private DataStore dataStore;

    /**
     * Sets the view's over-scroll mode to OVER_SCROLL_NEVER, finding both the setter and the
     * constant through reflection on the view's class. Any exception is swallowed, so on failure
     * the view keeps its current mode.
     */
    public static void setOverScrollNever(View v) {
        Class<?> clazz = v.getClass();
        try {
            Method method = clazz.getMethod("setOverScrollMode", Integer.TYPE);
            Field field = clazz.getField("OVER_SCROLL_NEVER");
            int overScrollModeNever = (int)field.get(v);
            method.invoke(v, overScrollModeNever);
        } catch (Exception ignore) {}
    }

    /*
    **  ---------------------------------------------------------------------
    **  Fragment Methods
    **  ---------------------------------------------------------------------
     */
    public static MenuFr newInstance(CollectionStructure cs) {
        MenuFr f = new MenuFr();
        // Flags the fragment as the menu rather than a screen for the base class.
        f.markAsMenu();

        Bundle args = new Bundle();
        args.putSerializable("CollectionStructure", cs);
        f.setArguments(args);

        return f;
    }

    /**
     * Construct layout.
     */
    @Override
    public void constructLayout() {
    }

    /**
     * onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(logTag, "onCreate");
        dataStore = DataStore.getInstance();
    }

    /**
     * onCreateView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(logTag, "onCreateView");
        View v = inflater.inflate(R.layout.layout_top_menu, container, false);

        RelativeLayout rl = (RelativeLayout) v.findViewById(R.id.rlContainer);

        return v;
    }

    /**
     * onDetach.
     */
    @Override
    public void onDetach() {
        Log.d(logTag, "onDetach");
        super.onDetach();
    }

    /**
     * onResume.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d(logTag, "onResume");
    }

    /**
     * onViewCreated.
     */
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        Log.d(logTag, "onViewCreated");

        UIColors colors = UIConfigMgr.getInstance().getColors();
        // The background combines the configured colour with the configured alpha.
        // setBackgroundKeepPadding is used so the layout's padding survives the background being
        // replaced.
        int opaqueColor = Helper.withAlpha(colors.backgroundColor,
                colors.backgroundAlpha);
        Helper.setBackgroundKeepPadding(v, new ColorDrawable(opaqueColor));

        RelativeLayout rlImgClose = (RelativeLayout) v.findViewById(R.id.rlImgClose);
        ImageView imgClose = (ImageView) rlImgClose.findViewById(R.id.imgClose);
        StateListDrawable stateListDrawable = new StateListDrawable();
        IconicsDrawable closeIcon;

        closeIcon = new IconicsDrawable(getActivity());
        closeIcon.icon(DeodIcon.Icon.gmd_exit);
        closeIcon.color(UIConfigMgr.getInstance().getColors().iconPressedColor);
        closeIcon.sizePx((int) getResources().getDimension(R.dimen.iconFontDp));
        // The pressed state is added before the empty state set. A StateListDrawable uses the
        // first entry whose states match, and an empty set matches every state, so reversing the
        // order would mean the pressed colour is never shown.
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, closeIcon);
        closeIcon = new IconicsDrawable(getActivity());
        closeIcon.icon(DeodIcon.Icon.gmd_exit);
        closeIcon.color(UIConfigMgr.getInstance().getColors().iconColor);
        closeIcon.sizePx((int) getResources().getDimension(R.dimen.iconFontDp));
        stateListDrawable.addState(new int[]{}, closeIcon);
        imgClose.setImageDrawable(stateListDrawable);
        rlImgClose.setVisibility(View.VISIBLE);

        rlImgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View rlImgClose) {
                Log.d(logTag, "rlImgClose");
                // The keyboard is hidden before the menu collapses so it does not stay open over
                // the screen underneath.
                Helper.hideKeyboard(getActivity(), rlImgClose);
                ScreenMgr.getInstance().collapseMenu();
            }
        });

        // Show hidden debug screen.
        if (!Helper.isEnabled()) {
            // Both this condition and the tester check below can hold. In that case addDebugButton
            // runs twice, which only applies the same drawable, visibility and listener again.
            addDebugButton(v);
        }

        if (AuthMgr.isLoggedIn() && dataStore.isAllowedTester(AuthMgr.getUsername())) {
            addDebugButton(v);
        }

        LinearLayout llLoginSignup = (LinearLayout) v.findViewById(R.id.llLoginSignup);
        LinearLayout llLogout = (LinearLayout) v.findViewById(R.id.llLogout);

        // Exactly one of the two action rows is visible, chosen from the sign-in state when the
        // view is built.
        if (AuthMgr.isLoggedIn()) {
            llLoginSignup.setVisibility(View.GONE);
            llLogout.setVisibility(View.VISIBLE);
        } else {
            llLoginSignup.setVisibility(View.VISIBLE);
            llLogout.setVisibility(View.GONE);
        }

        // Show setup if more than one app is active.
        int appsCount = 0;
        // Counts active partners across all countries. For example, two countries with one partner
        // each whose status is exactly "Active" give 2, which makes the setup entry visible below.
        // The comparison is case-sensitive.
        for (Country country : TenantMgr.getInstance().getCountries()) {
            for (Partner partner : country.partners) {
                if (partner.status.contentEquals("Active")) {
                    ++appsCount;
                }
            }
        }

        // Setup recycler view data.
        ArrayList<MenuItem> menuItems = new ArrayList<>();

        // Find collection by slug.
        Collection fixedCollection = dataStore.findCollection("nav", "fixed");
        // Without a fixed node, neither search nor my-account is added.
        if (fixedCollection != null) {
            Collection chlidCollection = dataStore.findCollectionByTypeAndSlug(
                    fixedCollection, "link", "search");
            if (chlidCollection != null) {
                // The search entry gets an empty title rather than the collection's name.
                menuItems.add(new MenuItem("", ScreenMgr.Type.SEARCH));
            }

            if (AuthMgr.isLoggedIn()) {
                chlidCollection = dataStore.findCollectionByTypeAndSlug(
                        fixedCollection, "gen", "my-account");
                if (chlidCollection != null) {
                    menuItems.add(new MenuItem(chlidCollection.name.toUpperCase(),
                            ScreenMgr.Type.MY_ACCOUNT));
                }
            }
        }

        Collection mobileMenuCollection = dataStore.findCollection("nav", "mobile-menu");
        if (mobileMenuCollection != null) {
            // Entries keep the order of the node's children, and names are upper-cased for
            // display. Any child whose slug is not packages, about or setup becomes a link item
            // whose URL is its locationSlug; the click handler opens that URL instead of switching
            // screens.
            for (Collection packagesCollection : mobileMenuCollection.childs) {
                    if (packagesCollection.slug.contentEquals("packages")) {
                        menuItems.add(new MenuItem(packagesCollection.name.toUpperCase(),
                                ScreenMgr.Type.PACKAGES
                        ));
                    } else if (packagesCollection.slug.contentEquals("about")) {
                        menuItems.add(new MenuItem(packagesCollection.name.toUpperCase(),
                                ScreenMgr.Type.ABOUT));
                    } else if (packagesCollection.slug.contentEquals("setup")) {
                        if (appsCount > 1) {
                            menuItems.add(
                                    new MenuItem(packagesCollection.name.toUpperCase(),
                                            ScreenMgr.Type.SETUP));
                        }
                    } else {
                        menuItems.add(new MenuItem(packagesCollection.name.toUpperCase(),
                                packagesCollection.locationSlug));
                    }
            }
        }

        RecyclerView rvMenu = (RecyclerView) v.findViewById(R.id.rvCommon);
        RecyclerView.LayoutManager layoutManager =
                new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        rvMenu.setLayoutManager(layoutManager);
        rvMenu.setHasFixedSize(true);
        rvMenu.setNestedScrollingEnabled(false);
        rvMenu.setMotionEventSplittingEnabled(false);
        rvMenu.setFocusable(false);
        setOverScrollNever(rvMenu);

        ShapeDrawable dividerDrawable = new ShapeDrawable();
        // A zero-size drawable makes DividerItemDecoration reserve no height between rows and draw
        // nothing visible.
        dividerDrawable.setIntrinsicHeight(0);
        dividerDrawable.setIntrinsicWidth(0);
        new ShapeDrawable().getPaint().setColor(Color.TRANSPARENT);

        DividerItemDecoration dividerItemDecoration =
                new DividerItemDecoration(rvMenu.getContext(), DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(dividerDrawable);
        rvMenu.addItemDecoration(dividerItemDecoration);

        MenuAdapter adapter = new MenuAdapter(
                getActivity(), menuItems, new MenuAdapter.OnItemClickListener() {
            @Override
            public boolean onItemClick(MenuItem item) {
                // An item without a URL is a screen entry. Tapping the entry for the screen
                // already showing only closes the menu. Packages closes the menu and shows the
                // all-packages collection through CollectionMgr. Every other screen type is shown
                // through ScreenMgr.
                if (Helper.isEmpty(item.getUrl())) {
                    ScreenMgr.getInstance();
                    if (ScreenMgr.getCurrentScreen().type == item.getScreenType()) {
                        ScreenMgr.getInstance().collapseMenu();
                    } else if (item.getScreenType() == ScreenMgr.Type.PACKAGES) {
                        ScreenMgr.getInstance().collapseMenu();
                        Collection packageCollection = dataStore.findAllPackagesCollection();
                        CollectionMgr.getInstance().showCollection(packageCollection);
                    } else {
                        ScreenMgr.getInstance().show(item.getScreenType(), null, true);
                    }
                } else {
                    // A link item closes the menu first, then hands its URL to the component
                    // factory.
                    ScreenMgr.getInstance().collapseMenu();
                    ComponentFactory.getInstance().openUrl(item.getUrl());
                }
                return false;
            }
        });
        rvMenu.setAdapter(adapter);

        TextView txtBtnLogin = (TextViewMenu) v.findViewById(R.id.txtBtnLogin);
        TextView txtBtnLogout = (TextViewMenu) v.findViewById(R.id.txtBtnLogout);
        // The button labels come from translation keys, so they follow the data store's resource
        // strings.
        txtBtnLogin.setText(DataStore.getInstance().translate("_LOGIN_"));
        txtBtnLogout.setText(DataStore.getInstance().translate("_LOGOUT_"));

        txtBtnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(logTag, "btnLogin");
                // Collapse menu layout
                ScreenMgr.getInstance().collapseMenu();
                ScreenMgr.getInstance().show(ScreenMgr.Type.LOGIN, null, false);
            }
        });
        txtBtnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(logTag, "btnLogout");
                /* Clear offline user data from shared preferences */
                SharedPreferences.Editor editor = getActivity().getSharedPreferences("tv.galderel.vod",
                        Context.MODE_PRIVATE).edit();
                DataStore store = DataStore.getInstance();
                // Replaces the saved offline snapshot with one that keeps app settings, resource
                // strings and the root collection but has no user. commit() writes synchronously,
                // and this runs before the user data is cleared and the session ends.
                OfflineData offlineData = new OfflineData();
                offlineData.appSettings = store.getApplicationSettings();
                offlineData.resourceStrings = store.getResourceStrings();
                offlineData.rootCollection = store.getRootCollection();
                offlineData.user = null;
                editor.putString("OfflineData", new Gson().toJson(offlineData)).commit();
                // Log out user.
                UserDataMgr.getInstance().clearUserData(getActivity());
                // Sign-out runs after the snapshot is written, so the store could still supply its
                // data above. The back stack is then cleared so Back cannot return to screens from
                // the signed-in session before home is shown.
                AuthMgr.getInstance().logout();
                // Clear back stack
                ScreenMgr.getInstance().clearBackStack();
                // Show home
                ScreenMgr.getInstance().show(ScreenMgr.Type.HOME, null, false);
            }
        });

        constructLayout();
    }

    /**
     * Shows the debug icon with the same pressed/normal ordering as the close icon and makes it
     * open the debug screen. Calling it again just repeats the same setup on the same views.
     */
    public void addDebugButton(View v) {
        RelativeLayout rlImgDebug = (RelativeLayout) v.findViewById(R.id.rlImgDebug);
        ImageView imgDebug = (ImageView) rlImgDebug.findViewById(R.id.imgDebug);
        StateListDrawable stateListDrawable = new StateListDrawable();

        IconicsDrawable debugIcon = new IconicsDrawable(getActivity());
        debugIcon.icon(DeodIcon.Icon.gmd_debug);
        debugIcon.color(UIConfigMgr.getInstance().getColors().iconPressedColor);
        debugIcon.sizePx((int) getActivity().getResources().getDimension(R.dimen.iconFontDp));
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, debugIcon);

        debugIcon = new IconicsDrawable(getActivity());
        debugIcon.icon(DeodIcon.Icon.gmd_debug);
        debugIcon.color(UIConfigMgr.getInstance().getColors().iconColor);
        debugIcon.sizePx((int) getActivity().getResources().getDimension(R.dimen.iconFontDp));
        stateListDrawable.addState(new int[]{}, debugIcon);

        imgDebug.setImageDrawable(stateListDrawable);
        rlImgDebug.setVisibility(View.VISIBLE);
        rlImgDebug.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(logTag, "rlImgDebug");
                ScreenMgr.getInstance().show(ScreenMgr.Type.DEBUG, null, true);
            }
        });
    }
}
