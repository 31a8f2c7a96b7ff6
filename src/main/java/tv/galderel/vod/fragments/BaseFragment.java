package tv.galderel.vod.fragments;

import android.content.res.Configuration;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Base of every screen and page fragment. The static factories mark what a new instance is (a
 * screen of ScreenMgr, a tab or pager page, the menu, or an overlay over a screen); ScreenMgr adds
 * screens with their class name as tag. The layout and content hooks are empty here and are
 * overridden by the screens that need them; the layout hooks run again when the configuration
 * (e.g. the orientation) changes.
 */
public class BaseFragment extends Fragment {

    public enum Role {
        SCREEN,
        TAB,
        PAGE,
        MENU,
        OVERLAY
    }

    private Role role = Role.SCREEN;

    public BaseFragment() {
        super();
    }

    /** True for a fragment shown over a screen (closed by ScreenMgr.closeSubScreen). */
    public boolean isOverlay() {
        return role == Role.OVERLAY;
    }

    // ---- what the factories call on a new instance

    public void initialize() {
        role = Role.SCREEN;
    }

    public void init() {
        initialize();
    }

    public void setupArguments() {
        initialize();
    }

    public void initArguments() {
        initialize();
    }

    public void initFragment() {
        initialize();
    }

    public void markAsScreen() {
        initialize();
    }

    /** A page of a pager inside a screen. */
    public void markAsTab() {
        role = Role.TAB;
    }

    /** A collection page that may also be shown inside a pager. */
    public void initPageFragment() {
        role = Role.PAGE;
    }

    public void markAsMenu() {
        role = Role.MENU;
    }

    public void initOverlayFragment() {
        role = Role.OVERLAY;
    }

    // ---- layout hooks (the screens override the one they use)

    public void constructLayout() {
    }

    public void updateLayout() {
    }

    public void updateLayoutParams() {
    }

    public void updateLayoutWidth() {
    }

    public void applyLayout() {
    }

    // ---- content hooks

    public void onViewReady() {
    }

    public void populateContent() {
    }

    public void updateActionButtons() {
    }

    /**
     * Called by a screen at the end of onViewCreated: the screen is built and shown.
     */
    public void finishViewSetup() {
        if (role != Role.TAB && role != Role.PAGE && ScreenMgr.getInstance() != null) {
            ScreenMgr.getInstance().refreshScreen();
        }
    }

    public void completeSetup() {
        finishViewSetup();
    }

    // ---- called by other screens that changed this screen's data

    /**
     * Builds the view again from the current data (DataStore), by detaching and attaching the
     * fragment.
     */
    public void refresh() {
        FragmentManager fm = getFragmentManager();
        if (fm != null && isAdded()) {
            fm.beginTransaction().detach(this).attach(this).commitAllowingStateLoss();
        }
    }

    public void reload() {
        refresh();
    }

    public void invalidateData() {
        refresh();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getView() != null && getActivity() != null) {
            constructLayout();
            updateLayout();
            updateLayoutParams();
            updateLayoutWidth();
            applyLayout();
        }
    }
}
