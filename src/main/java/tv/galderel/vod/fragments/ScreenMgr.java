package tv.galderel.vod.fragments;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import tv.galderel.vod.components.customViews.DialogDownloadWatchOptions;
import tv.galderel.vod.components.customViews.DialogTVDropDownOptions;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.NavAssetMgr;
import tv.galderel.vod.data.models.AssetVideo;
import tv.galderel.vod.data.models.WebViewData;
import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.data.models.api.Collection;
import tv.galderel.vod.data.models.api.Genre;
import tv.galderel.vod.data.models.api.GenreList;
import tv.galderel.vod.data.models.collection.CollectionStructure;
import tv.galderel.vod.fragments.account.LoginFr;
import tv.galderel.vod.fragments.account.ResendActivationFr;
import tv.galderel.vod.fragments.account.ResetPassFr;
import tv.galderel.vod.fragments.account.ResetPassSuccessFr;
import tv.galderel.vod.fragments.account.SignupFr;
import tv.galderel.vod.fragments.account.StartupFr;
import tv.galderel.vod.fragments.asset.EpisodeAssetFr;
import tv.galderel.vod.fragments.asset.MovieAssetFr;
import tv.galderel.vod.fragments.asset.MusicAssetFr;
import tv.galderel.vod.fragments.asset.SeasonEpisodesAssetFr;
import tv.galderel.vod.fragments.asset.ShowAssetFr;
import tv.galderel.vod.fragments.collection.GenericCollectionFr;
import tv.galderel.vod.fragments.collection.GenreFilterFr;
import tv.galderel.vod.fragments.collection.HomeFr;
import tv.galderel.vod.fragments.collection.RaceArchivesCollectionFr;
import tv.galderel.vod.fragments.collection.VodCollectionFr;
import tv.galderel.vod.fragments.collection.VodInfoCollectionFr;
import tv.galderel.vod.fragments.collection.WebLinkCollectionFr;
import tv.galderel.vod.fragments.collection.tv.TVAssetFr;
import tv.galderel.vod.fragments.collection.tv.TVCollectionFr;
import tv.galderel.vod.fragments.collection.tv.TVGuideFr;
import tv.galderel.vod.fragments.collection.tv.TVNowNextFr;
import tv.galderel.vod.fragments.collection.tv.TVProgramFr;
import tv.galderel.vod.fragments.collection.tv.TVProgramRemindersFr;
import tv.galderel.vod.fragments.menu.AboutFr;
import tv.galderel.vod.fragments.menu.DebugFr;
import tv.galderel.vod.fragments.menu.MenuFr;
import tv.galderel.vod.fragments.menu.PackagesFr;
import tv.galderel.vod.fragments.menu.SearchFr;
import tv.galderel.vod.fragments.menu.WebViewFr;
import tv.galderel.vod.fragments.menu.myAccount.MyAccountFr;
import tv.galderel.vod.fragments.menu.myAccount.myLibrary.AddToMyPlaylistFr;
import tv.galderel.vod.fragments.menu.myAccount.myLibrary.MyLibraryFr;
import tv.galderel.vod.fragments.menu.myAccount.myLibrary.MyPlaylistFr;
import tv.galderel.vod.fragments.menu.myAccount.myLibrary.MyRecordingsFr;
import tv.galderel.vod.fragments.menu.myAccount.myProfile.ChangePasswordFr;
import tv.galderel.vod.fragments.menu.myAccount.myProfile.EditProfileFr;
import tv.galderel.vod.fragments.menu.myAccount.mySettings.AvatarSelectFr;
import tv.galderel.vod.fragments.menu.myAccount.mySettings.DeviceRenameFr;
import tv.galderel.vod.fragments.menu.myAccount.mySettings.DevicesFr;
import tv.galderel.vod.fragments.menu.myAccount.mySettings.DownloadSettingsFr;
import tv.galderel.vod.fragments.menu.myAccount.mySettings.ParentalLevelSelectFr;
import tv.galderel.vod.fragments.menu.myAccount.mySettings.PaymentMethodFr;
import tv.galderel.vod.fragments.menu.myAccount.mySettings.SchDownloadEndTimeFr;
import tv.galderel.vod.fragments.menu.myAccount.mySettings.SchDownloadStartTimeFr;
import tv.galderel.vod.fragments.menu.myAccount.mySettings.SubProfileEditFr;
import tv.galderel.vod.fragments.menu.myAccount.mySettings.SubProfileParentalControlFr;
import tv.galderel.vod.fragments.menu.myAccount.mySettings.SubProfilesFr;
import tv.galderel.vod.fragments.menu.myAccount.myStuff.AccountBalanceFr;
import tv.galderel.vod.fragments.menu.myAccount.myStuff.ActivePackagesFr;
import tv.galderel.vod.fragments.menu.myAccount.myStuff.DownloadsFr;
import tv.galderel.vod.fragments.menu.myAccount.myStuff.DownloadsGenreFilterFr;
import tv.galderel.vod.fragments.menu.myAccount.myStuff.OperatorDataFr;
import tv.galderel.vod.fragments.menu.myAccount.myStuff.PaymentHistoryFr;
import tv.galderel.vod.fragments.menu.myAccount.myStuff.PlaylistFr;
import tv.galderel.vod.fragments.menu.myAccount.myStuff.RedeemVoucherFr;
import tv.galderel.vod.fragments.menu.myAccount.myStuff.RentedOwnedFr;
import tv.galderel.vod.fragments.menu.setup.tenantSettings.CountryListFr;
import tv.galderel.vod.fragments.menu.setup.tenantSettings.PartnerListFr;
import tv.galderel.vod.fragments.menu.setup.tenantSettings.TenantSettingsFr;
import tv.galderel.vod.fragments.splash.CountriesFr;
import tv.galderel.vod.fragments.splash.SplashFr;
import tv.galderel.vod.utilities.Helper;

/**
 * Shows the app's screens in MainActivity and keeps their back stack.
 *
 * Every screen is a fragment added to the screen container with its canonical class name as tag;
 * the screen below stays added (hidden), so other screens can still find it by tag and it keeps
 * its state. HOME and SPLASH start a new stack; SPLASH is never kept under another screen. The
 * menu (MENU) is a drawer in its own container and not part of the stack; fragments marked as
 * overlays (BaseFragment.initOverlayFragment) are sub-screens over the current screen. PLAYER is
 * no fragment: it starts playback through Helper.checkLicenseAndPlay.
 *
 * Many members exist under several names because the screens call them so; each group has one
 * implementation and the other names call it.
 */
public class ScreenMgr {
    private static final String TAG = ScreenMgr.class.getSimpleName();

    public enum Type {
        SPLASH,
        COUNTRIES,
        START,
        HOME,
        MENU,
        LOGIN,
        SIGNUP,
        FORGOT_PASS,
        RESEND_ACTIVATION_CODE,
        ACTIVATION,
        RESET_PASS_SUCCESS,
        COUNTRY_LIST,
        PARTNER_LIST,
        SETUP,
        DEBUG,
        WEB_VIEW,
        GENRE_FILTER,
        SEARCH,
        ABOUT,
        PACKAGES,
        GENERIC_COLLECTION,
        RACE_ARCHIVES_COLLECTION,
        VOD_COLLECTION,
        VOD_INFO_COLLECTION,
        WEBLINK_COLLECTION,
        TV_COLLECTION,
        TV_NOW_NEXT,
        TV_GUIDE,
        TV_CHANNEL,
        TV_PROGRAM,
        TV_PROGRAM_REMINDERS,
        MOVIE_DETAILS,
        MUSIC_DETAILS,
        SHOW_DETAILS,
        EPISODE_DETAILS,
        SEASON,
        EPISODES,
        PLAYER,
        MY_ACCOUNT,
        MY_LIBRARY,
        MY_PLAYLIST,
        ADD_TO_MY_PLAYLIST,
        MY_ACC_PLAYLIST,
        MY_ACC_RENTED_OWNED,
        MY_ACC_REDEEM_VOUCHER,
        MY_ACC_DOWNLOADS,
        MY_ACC_DOWNLOADS_GENRE_FILTER,
        MY_ACC_DOWNLOAD_SETTINGS,
        MY_ACC_SCH_DOWNLOAD_START_TIME,
        MY_ACC_SCH_DOWNLOAD_END_TIME,
        MY_ACC_ACTIVE_PACKAGES,
        MY_ACC_PAYMENT_HISTORY,
        MY_ACC_ACCOUNT_BALANCE,
        MY_ACC_OPERATOR_DATA,
        MY_ACC_RECORDINGS,
        MY_ACC_EDIT_PROFILE,
        MY_ACC_CHANGE_PASSWORD,
        MY_ACC_PAYMENT_METHOD,
        MY_ACC_SUBPROFILES,
        MY_ACC_SUBPROFILE_EDIT,
        MY_ACC_SUBPROFILE_PARENTAL_CONTROL,
        MY_ACC_PARENTAL_LEVEL_SELECT,
        MY_ACC_AVATAR_SELECT,
        MY_ACC_DEVICES,
        MY_ACC_DEVICE_RENAME
    }

    /**
     * One shown screen: its Type, the data it was opened with, its fragment, the fragment's
     * simple class name (name) and FragmentManager tag (tag = canonical class name), and for the
     * asset screens the id of the asset it shows.
     */
    public static class BackStackItem {
        public Type type;
        public String name;
        public String tag;
        public Object data;
        public Fragment fragment;
        public Integer assetId;
        /** Reload the asset when this screen is shown again (after a purchase page above it). */
        public boolean reloadOnReturn;

        BackStackItem(Type type, Object data, Fragment fragment) {
            this.type = type;
            this.data = data;
            this.fragment = fragment;
            this.name = fragment.getClass().getSimpleName();
            this.tag = fragment.getClass().getCanonicalName();
        }

        @Override
        public String toString() {
            return type + " (" + name + ")";
        }
    }

    private static ScreenMgr instance;

    private final FragmentActivity activity;
    private final int containerId;
    private final int menuContainerId;
    private final ArrayList<BackStackItem> backStack = new ArrayList<>();
    private BackStackItem menuItem;

    /** Simple class name of the screen on top. */
    public String currentScreen = "";

    private boolean locked = false;
    private boolean offlineMode = false;
    private boolean reloadingCurrent = false;
    private boolean reloadingPrevious = false;
    private BackStackItem reloadTarget;
    private BackStackItem poppedItem;
    private long lastInteraction = 0;

    /**
     * @param containerId     the view the screens are added to
     * @param menuContainerId the view above it that takes the menu drawer
     */
    public ScreenMgr(FragmentActivity activity, int containerId, int menuContainerId) {
        instance = this;
        this.activity = activity;
        this.containerId = containerId;
        this.menuContainerId = menuContainerId;
    }

    public static ScreenMgr getInstance() {
        return instance;
    }

    // ------------------------------------------------------------------ back stack access

    /** The screen on top, or null before the first screen. */
    public static BackStackItem getCurrentScreen() {
        if (instance == null || instance.backStack.isEmpty()) {
            return null;
        }
        return instance.backStack.get(instance.backStack.size() - 1);
    }

    /** The screen below the top one, or null. */
    public static BackStackItem getPreviousScreen() {
        if (instance == null || instance.backStack.size() < 2) {
            return null;
        }
        return instance.backStack.get(instance.backStack.size() - 2);
    }

    /** The screen a reload is for (see isReloadingCurrent), otherwise the top screen; or null. */
    public static BackStackItem peekBackStack() {
        if (instance == null) {
            return null;
        }
        if ((instance.reloadingCurrent || instance.reloadingPrevious) && instance.reloadTarget != null
                && instance.backStack.contains(instance.reloadTarget)) {
            return instance.reloadTarget;
        }
        return getCurrentScreen();
    }

    public Fragment findFragmentByTag(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    // ------------------------------------------------------------------ opening screens

    /**
     * Opens the screen of the type. data is what that screen is opened with (a Collection,
     * Asset, WebViewData, GenreList, genre list, or the AssetVideo to play for PLAYER).
     * With replace the current screen is closed first, unless it is the bottom one.
     */
    public void showScreen(Type type, Object data, boolean replace) {
        Log.d(TAG, "showScreen " + type + " replace=" + replace);
        if (activity.isFinishing()) {
            Log.d(TAG, "activity is finishing, " + type + " not shown");
            return;
        }
        locked = false;

        if (type == Type.PLAYER) {
            Helper.checkLicenseAndPlay(activity, (AssetVideo) data);
            return;
        }
        if (type == Type.MENU) {
            if (menuItem != null) {
                closeDrawer();
            } else {
                openMenu(data);
            }
            return;
        }

        closeDrawer();
        Fragment fragment = createFragment(type, data);
        BackStackItem item = new BackStackItem(type, data, fragment);
        item.assetId = currentAssetId(type);

        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        if (type == Type.HOME || type == Type.SPLASH) {
            removeAll(ft);
        } else {
            BackStackItem top = getCurrentScreen();
            if (top != null && (top.type == Type.SPLASH || (replace && backStack.size() > 1))) {
                backStack.remove(top);
                ft.remove(top.fragment);
            }
        }
        closeSubScreens(ft);

        BackStackItem below = getCurrentScreen();
        if (below != null) {
            ft.hide(below.fragment);
        }
        ft.add(containerId, fragment, item.tag);
        ft.commitAllowingStateLoss();
        backStack.add(item);
        updateCurrentName();
    }

    public void show(Type type, Object data, boolean replace) {
        showScreen(type, data, replace);
    }

    public void openScreen(Type type, Object data, boolean replace) {
        showScreen(type, data, replace);
    }

    public void navigateTo(Type type, Object data, boolean replace) {
        showScreen(type, data, replace);
    }

    public void navigate(Type type, Object data, boolean replace) {
        showScreen(type, data, replace);
    }

    public void loadScreen(Type type, Object data, boolean replace) {
        showScreen(type, data, replace);
    }

    @SuppressWarnings("unchecked")
    private Fragment createFragment(Type type, Object data) {
        switch (type) {
            case SPLASH: return SplashFr.newInstance();
            case COUNTRIES: return CountriesFr.newInstance();
            case START: return StartupFr.newInstance();
            case HOME: return HomeFr.newInstance();
            case LOGIN: return LoginFr.newInstance();
            case SIGNUP: return SignupFr.newInstance();
            case FORGOT_PASS: return ResetPassFr.newInstance();
            case RESEND_ACTIVATION_CODE: return new ResendActivationFr();
            // the reset screen takes the activation code: it activates the account and sets its password
            case ACTIVATION: return ResetPassFr.newInstance();
            case RESET_PASS_SUCCESS: return ResetPassSuccessFr.newInstance();
            case COUNTRY_LIST: return CountryListFr.newInstance();
            case PARTNER_LIST: return PartnerListFr.newInstance();
            case SETUP: return TenantSettingsFr.newInstance();
            case DEBUG: return DebugFr.newInstance();
            case WEB_VIEW: return WebViewFr.newInstance((WebViewData) data);
            case GENRE_FILTER: return GenreFilterFr.newInstance((GenreList) data);
            case SEARCH: return SearchFr.newInstance(data instanceof CollectionStructure ? (CollectionStructure) data : null);
            case ABOUT: return AboutFr.newInstance();
            case PACKAGES: return PackagesFr.newInstance((Collection) data);
            case GENERIC_COLLECTION: return GenericCollectionFr.newInstance((Collection) data, false);
            case RACE_ARCHIVES_COLLECTION: return RaceArchivesCollectionFr.newInstance((Collection) data);
            case VOD_COLLECTION: return VodCollectionFr.newInstance((Collection) data);
            case VOD_INFO_COLLECTION: return VodInfoCollectionFr.newInstance((Collection) data);
            case WEBLINK_COLLECTION: return WebLinkCollectionFr.newInstance((Collection) data);
            case TV_COLLECTION: return TVCollectionFr.newInstance((Collection) data);
            case TV_NOW_NEXT: return TVNowNextFr.newInstance((Collection) data);
            case TV_GUIDE: return TVGuideFr.newInstance((Collection) data);
            case TV_CHANNEL: return TVAssetFr.newInstance();
            case TV_PROGRAM: return TVProgramFr.newInstance();
            case TV_PROGRAM_REMINDERS: return TVProgramRemindersFr.newInstance((Collection) data);
            case MOVIE_DETAILS: return MovieAssetFr.newInstance();
            case MUSIC_DETAILS: return MusicAssetFr.newInstance();
            case SHOW_DETAILS: return ShowAssetFr.newInstance();
            case EPISODE_DETAILS: return EpisodeAssetFr.newInstance();
            case SEASON:
            case EPISODES: return SeasonEpisodesAssetFr.newInstance();
            case MY_ACCOUNT: return MyAccountFr.newInstance();
            case MY_LIBRARY: return MyLibraryFr.newInstance();
            case MY_PLAYLIST: return MyPlaylistFr.newInstance();
            case ADD_TO_MY_PLAYLIST: return AddToMyPlaylistFr.newInstance((Asset) data);
            case MY_ACC_PLAYLIST: return PlaylistFr.create();
            case MY_ACC_RENTED_OWNED: return RentedOwnedFr.create();
            case MY_ACC_REDEEM_VOUCHER: return RedeemVoucherFr.create();
            case MY_ACC_DOWNLOADS: return DownloadsFr.newInstance();
            case MY_ACC_DOWNLOADS_GENRE_FILTER: return DownloadsGenreFilterFr.newInstance((ArrayList<Genre>) data);
            case MY_ACC_DOWNLOAD_SETTINGS: return DownloadSettingsFr.newInstance();
            case MY_ACC_SCH_DOWNLOAD_START_TIME: return SchDownloadStartTimeFr.newInstance();
            case MY_ACC_SCH_DOWNLOAD_END_TIME: return SchDownloadEndTimeFr.newInstance();
            case MY_ACC_ACTIVE_PACKAGES: return ActivePackagesFr.newInstance();
            case MY_ACC_PAYMENT_HISTORY: return PaymentHistoryFr.newInstance();
            case MY_ACC_ACCOUNT_BALANCE: return AccountBalanceFr.newInstance();
            case MY_ACC_OPERATOR_DATA: return OperatorDataFr.newInstance();
            case MY_ACC_RECORDINGS: return MyRecordingsFr.newInstance();
            case MY_ACC_EDIT_PROFILE: return EditProfileFr.newInstance();
            case MY_ACC_CHANGE_PASSWORD: return ChangePasswordFr.newInstance();
            case MY_ACC_PAYMENT_METHOD: return PaymentMethodFr.newInstance();
            case MY_ACC_SUBPROFILES: return SubProfilesFr.newInstance();
            case MY_ACC_SUBPROFILE_EDIT: return SubProfileEditFr.newInstance();
            case MY_ACC_SUBPROFILE_PARENTAL_CONTROL: return SubProfileParentalControlFr.newInstance();
            case MY_ACC_PARENTAL_LEVEL_SELECT: return ParentalLevelSelectFr.newInstance();
            case MY_ACC_AVATAR_SELECT: return AvatarSelectFr.newInstance();
            case MY_ACC_DEVICES: return DevicesFr.newInstance();
            case MY_ACC_DEVICE_RENAME: return DeviceRenameFr.newInstance();
            default:
                throw new IllegalArgumentException("no screen for " + type);
        }
    }

    /**
     * The id of the asset an asset screen shows: NavAssetMgr puts it in a DataStore slot per
     * screen type just before opening the screen.
     */
    private Integer currentAssetId(Type type) {
        DataStore dataStore = DataStore.getInstance();
        Asset asset;
        switch (type) {
            case MOVIE_DETAILS: asset = dataStore.getHomeAsset(); break;
            case SHOW_DETAILS: asset = dataStore.getPlayerAsset(); break;
            case MUSIC_DETAILS: asset = dataStore.getDetailAsset(); break;
            case TV_CHANNEL: asset = dataStore.getCarouselAsset(); break;
            case TV_PROGRAM: asset = dataStore.getGridAsset(); break;
            case SEASON:
            case EPISODES: asset = dataStore.getPendingAsset(); break;
            case EPISODE_DETAILS: asset = dataStore.getShelfAsset(); break;
            default: asset = null; break;
        }
        return asset != null ? asset.id : null;
    }

    private void openMenu(Object data) {
        Fragment fragment = MenuFr.newInstance(data instanceof CollectionStructure ? (CollectionStructure) data : null);
        menuItem = new BackStackItem(Type.MENU, data, fragment);
        activity.getSupportFragmentManager().beginTransaction()
                .add(menuContainerId, fragment, menuItem.tag)
                .commitAllowingStateLoss();
    }

    private void removeAll(FragmentTransaction ft) {
        for (BackStackItem item : backStack) {
            ft.remove(item.fragment);
        }
        backStack.clear();
        reloadTarget = null;
        reloadingCurrent = false;
        reloadingPrevious = false;
    }

    private void updateCurrentName() {
        BackStackItem top = getCurrentScreen();
        currentScreen = top != null ? top.name : "";
    }

    // ------------------------------------------------------------------ going back

    /**
     * Back: closes the menu if it is open, else a sub-screen, else the current screen. On the
     * bottom screen it closes the app.
     */
    public void goBack() {
        locked = false;
        if (hasDrawerOpen()) {
            closeDrawer();
            return;
        }
        if (hasSubScreen()) {
            closeSubScreen();
            return;
        }
        if (backStack.size() <= 1) {
            activity.finish();
            return;
        }
        BackStackItem top = backStack.remove(backStack.size() - 1);
        BackStackItem revealed = getCurrentScreen();
        activity.getSupportFragmentManager().beginTransaction()
                .remove(top.fragment)
                .show(revealed.fragment)
                .commitAllowingStateLoss();
        updateCurrentName();

        if (revealed.reloadOnReturn) {
            revealed.reloadOnReturn = false;
            reloadAsset(revealed);
        }
    }

    public void closeScreen() {
        goBack();
    }

    public void closeCurrentScreen() {
        goBack();
    }

    /**
     * Takes the screen of the reload (peekBackStack) off the stack, or else the top screen; a
     * following reloadCurrent/reloadPrevious opens it again. Used by NavAssetMgr after it put the
     * new data in the screen's DataStore slot.
     */
    public void popBackStack() {
        BackStackItem item = peekBackStack();
        if (item == null) {
            return;
        }
        boolean wasTop = item == getCurrentScreen();
        backStack.remove(item);
        poppedItem = item;
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        ft.remove(item.fragment);
        BackStackItem top = getCurrentScreen();
        if (wasTop && top != null && !(reloadingCurrent || reloadingPrevious)) {
            ft.show(top.fragment);
        }
        ft.commitAllowingStateLoss();
        updateCurrentName();
    }

    public void popScreen() {
        popBackStack();
    }

    /** Opens the screen popped by popBackStack again on top, so it shows the new data. */
    public void reloadCurrent() {
        BackStackItem item = poppedItem;
        endReload();
        if (item != null) {
            showScreen(item.type, item.data, false);
        }
    }

    /**
     * Opens the screen popped by popBackStack again under the screen on top, so it shows the new
     * data when the user comes back to it.
     */
    public void reloadPrevious() {
        BackStackItem item = poppedItem;
        endReload();
        if (item == null) {
            return;
        }
        BackStackItem top = getCurrentScreen();
        if (top == null) {
            showScreen(item.type, item.data, false);
            return;
        }
        Fragment fragment = createFragment(item.type, item.data);
        BackStackItem reloaded = new BackStackItem(item.type, item.data, fragment);
        reloaded.assetId = currentAssetId(item.type);
        activity.getSupportFragmentManager().beginTransaction()
                .add(containerId, fragment, reloaded.tag)
                .hide(fragment)
                .commitAllowingStateLoss();
        backStack.add(backStack.size() - 1, reloaded);
    }

    public boolean isReloadingCurrent() {
        return reloadingCurrent;
    }

    public boolean isReloadingPrevious() {
        return reloadingPrevious;
    }

    private void endReload() {
        reloadingCurrent = false;
        reloadingPrevious = false;
        reloadTarget = null;
        poppedItem = null;
        locked = false;
    }

    /**
     * Asks NavAssetMgr for the asset of the screen again; it then reloads the screen (see
     * popBackStack).
     */
    private void reloadAsset(BackStackItem item) {
        if (item.assetId == null || NavAssetMgr.getInstance() == null) {
            return;
        }
        reloadTarget = item;
        reloadingCurrent = item == getCurrentScreen();
        reloadingPrevious = !reloadingCurrent;
        NavAssetMgr.getInstance().loadAsset(item.assetId);
    }

    /**
     * A purchase page is about to open over the current (asset) screen: that screen is loaded
     * again when the user comes back to it, so it shows the new entitlements.
     */
    public void onTransactionStarted() {
        BackStackItem top = getCurrentScreen();
        if (top != null) {
            top.reloadOnReturn = true;
        }
    }

    // ------------------------------------------------------------------ TV screens

    /** The channel list (TV_COLLECTION) or the now/next list is on top. */
    public boolean isShowingTvPlayer() {
        BackStackItem top = getCurrentScreen();
        return top != null && (top.type == Type.TV_COLLECTION || top.type == Type.TV_NOW_NEXT);
    }

    public boolean isShowingTvGuide() {
        BackStackItem top = getCurrentScreen();
        return top != null && top.type == Type.TV_GUIDE;
    }

    /**
     * Opens the TV screen of the collection CollectionMgr just stored as alternate collection
     * (types "tv", "tv-now-next", "tv-guide"), in place of the one popped before.
     */
    public void reloadTvPlayer() {
        Collection collection = DataStore.getInstance().getAlternateCollection();
        poppedItem = null;
        if (collection == null || collection.type == null) {
            return;
        }
        if (collection.type.contentEquals("tv-now-next")) {
            showScreen(Type.TV_NOW_NEXT, collection, false);
        } else if (collection.type.contentEquals("tv-guide")) {
            showScreen(Type.TV_GUIDE, collection, false);
        } else {
            showScreen(Type.TV_COLLECTION, collection, false);
        }
    }

    public void reloadTvGuide() {
        reloadTvPlayer();
    }

    // ------------------------------------------------------------------ stack reset

    /**
     * Closes every screen above the bottom one (and the menu and sub-screens).
     */
    public void clearBackStack() {
        closeDrawer();
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        closeSubScreens(ft);
        while (backStack.size() > 1) {
            ft.remove(backStack.remove(backStack.size() - 1).fragment);
        }
        BackStackItem bottom = getCurrentScreen();
        if (bottom != null) {
            ft.show(bottom.fragment);
        }
        ft.commitAllowingStateLoss();
        endReload();
        updateCurrentName();
    }

    public void clearScreens() {
        clearBackStack();
    }

    public void clearStack() {
        clearBackStack();
    }

    /** Starts the app over from the splash screen (e.g. after logging out). */
    public void restart() {
        clearBackStack();
        showScreen(Type.SPLASH, null, false);
    }

    // ------------------------------------------------------------------ menu, sub-screens, overlays

    public boolean hasDrawerOpen() {
        return menuItem != null;
    }

    public void closeDrawer() {
        if (menuItem != null) {
            Fragment fragment = menuItem.fragment;
            menuItem = null;
            activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    public void collapseMenu() {
        closeDrawer();
    }

    private List<BaseFragment> subScreens() {
        ArrayList<BaseFragment> list = new ArrayList<>();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BaseFragment && ((BaseFragment) fragment).isOverlay()
                    && fragment.isAdded() && !fragment.isRemoving()) {
                list.add((BaseFragment) fragment);
            }
        }
        return list;
    }

    /** A fragment marked as overlay is shown over the current screen. */
    public boolean hasSubScreen() {
        return !subScreens().isEmpty();
    }

    public void closeSubScreen() {
        List<BaseFragment> list = subScreens();
        if (!list.isEmpty()) {
            activity.getSupportFragmentManager().beginTransaction()
                    .remove(list.get(list.size() - 1))
                    .commitAllowingStateLoss();
        }
    }

    /** Shows a fragment marked as overlay over the current screen; back closes it. */
    public void showSubScreen(BaseFragment fragment) {
        locked = false;
        activity.getSupportFragmentManager().beginTransaction()
                .add(containerId, fragment, fragment.getClass().getCanonicalName())
                .commitAllowingStateLoss();
    }

    private void closeSubScreens(FragmentTransaction ft) {
        for (BaseFragment fragment : subScreens()) {
            ft.remove(fragment);
        }
    }

    /**
     * Closes everything shown over the current screen: the menu, sub-screens and the download /
     * TV option dialogs.
     */
    public void closeOverlay() {
        closeDrawer();
        List<BaseFragment> list = subScreens();
        if (!list.isEmpty()) {
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            for (BaseFragment fragment : list) {
                ft.remove(fragment);
            }
            ft.commitAllowingStateLoss();
        }
        if (DialogDownloadWatchOptions.getInstance() != null) {
            DialogDownloadWatchOptions.getInstance().dismiss();
        }
        if (DialogTVDropDownOptions.getInstance() != null) {
            DialogTVDropDownOptions.getInstance().dismiss();
        }
    }

    public void dismissOverlays() {
        closeOverlay();
    }

    public void clearOverlays() {
        closeOverlay();
    }

    public void dismissInfoScreen() {
        closeOverlay();
    }

    // ------------------------------------------------------------------ click / navigation lock

    /** True while a click started something that is not finished (a new screen, a request). */
    public boolean isLocked() {
        return locked;
    }

    public void lock() {
        locked = true;
    }

    public void unlock() {
        locked = false;
    }

    public boolean isClickLocked() { return isLocked(); }

    public void lockClick() { lock(); }

    public boolean isClickBlocked() { return isLocked(); }

    public void blockClicks() { lock(); }

    public boolean isBusy() { return isLocked(); }

    public void setBusy() { lock(); }

    public void markBusy() { lock(); }

    public boolean isNavigationLocked() { return isLocked(); }

    public void lockNavigation() { lock(); }

    public void releaseNavigation() { unlock(); }

    public boolean isLoading() { return isLocked(); }

    public void showLoading() { lock(); }

    public void hideLoading() { unlock(); }

    /** A dialog was closed (e.g. a validation message): what it stopped may be tried again. */
    public void onDialogClosed() {
        unlock();
    }

    /** A server request failed: the click that started it is over, and so is a pending reload. */
    public void onRequestError() {
        endReload();
    }

    /** The user used a dialog of the current screen. */
    public void notifyInteraction() {
        lastInteraction = System.currentTimeMillis();
    }

    // ------------------------------------------------------------------ screen shown

    /**
     * Called by a screen when it has been shown (onResume / end of onViewCreated): the
     * navigation that opened it is over.
     */
    public void refresh() {
        locked = false;
        updateCurrentName();
    }

    public void refreshScreen() { refresh(); }

    public void updateScreen() { refresh(); }

    public void updateUi() { refresh(); }

    public void updateCurrentScreen() { refresh(); }

    public void onScreenResumed() { refresh(); }

    public void onScreenShown() { refresh(); }

    public void onScreenReady() { refresh(); }

    public void initHandler() { refresh(); }

    public void pushScreenLevel() { refresh(); }

    // ------------------------------------------------------------------ offline mode

    public void setOfflineMode(boolean offlineMode) {
        this.offlineMode = offlineMode;
    }

    public boolean isOfflineMode() {
        return offlineMode;
    }

    public boolean isOffline() {
        return isOfflineMode();
    }
}
