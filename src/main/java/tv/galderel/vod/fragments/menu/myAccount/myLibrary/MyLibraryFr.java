/*
 * Builds a two-tab library screen whose tabs drive a ViewPager, which MyLibraryPagerAdapter fills
 * through the child fragment manager. onViewCreated sets up the toolbar, then inflates one custom
 * text view per tab title. Each view gets state-based text and background colors from the two
 * static helpers, built from UIConfigMgr's palette, and margins scaled by screen density.
 * Listeners on the tabs and the pager keep the two in step, using the tab position directly as the
 * page index, and completeSetup runs last.
 */
package tv.galderel.vod.fragments.menu.myAccount.myLibrary;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import tv.galderel.vod.components.customViews.CustomTextView;
import tv.galderel.vod.components.rvMyLibrary.MyLibraryPagerAdapter;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.enums.Menu;
import tv.galderel.vod.fragments.BaseFragment;
import tv.galderel.vod.uiconfig.UIConfigMgr;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

public class MyLibraryFr extends BaseFragment {

    private static final String TAG = MyLibraryFr.class.getSimpleName();

    private DataStore dataStore;

    /**
     * Android uses the first state set that matches, so the selected entry has to come before the
     * empty set. The empty set matches every state and serves as the fallback; in the other order
     * the selected color would never apply.
     */
    private static ColorStateList createTabTextColor(int normalColor, int selectedColor){
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_selected},
                new int[] { }
        };
        int[] colors = new int[] {
                selectedColor,
                normalColor
        };
        return new ColorStateList(states, colors);
    }

    /**
     * StateListDrawable follows the same first-match rule, and WILD_CARD matches all states, so it
     * has to be added after the selected state.
     */
    private static StateListDrawable createTabBackground(int normalColor, int selectedColor){
        StateListDrawable out = new StateListDrawable();
        out.addState(new int[] {android.R.attr.state_selected}, new ColorDrawable(selectedColor));
        out.addState(StateSet.WILD_CARD, new ColorDrawable(normalColor));
        return out;
    }

    public static MyLibraryFr newInstance() {
        return new MyLibraryFr();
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
        View view = inflater.inflate(R.layout.layout_my_library, container, false);
        Helper.setDefaultBackground(view);
        return view;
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
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");

        String titleName = dataStore.translate("_My_Library_").toUpperCase();
        Helper.setupToolbar(getActivity(), view, titleName, new Menu.Icon[]{Menu.Icon.IC_CLOSE});

        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TabLayout tabLayout = view.findViewById(R.id.tabLayout);
        // The tab bar is painted with the highlight background, the same color a selected tab
        // uses, and that color shows through the margins around each tab.
        tabLayout.setBackgroundColor(UIConfigMgr.getInstance().getColors().highlightBackgroundColor);

        List<String> tabTitles = new ArrayList<>();
        tabTitles.add(dataStore.translate("_My_Playlists_"));
        tabTitles.add(dataStore.translate("_My_Favorites_"));

        int n = tabTitles.size();
        // Margins are based on the system display density: about 1dp on the outer edges and
        // top/bottom, and 0.5dp between neighbouring tabs. At density 3.0 the inner margins become
        // (int)1.5 = 1px and the outer ones 3px; at density 1.0 the inner margins truncate to 0.
        float scale = Resources.getSystem().getDisplayMetrics().density;
        for (int i = 0; i < n; i++){
            // Inflating with a null parent ignores the layout's own root layout attributes, which
            // is why explicit MATCH_PARENT LinearLayout params are set next.
            TextView tvTabTitle = (CustomTextView) layoutInflater.inflate(R.layout.custom_tab, null);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT
            );
            int leftMargin = (int) (scale * 0.5);
            int rightMargin = (int) (scale * 0.5);
            // The first tab gets the full margin on its left and the last tab on its right. With a
            // single title the first branch wins, so its right margin keeps the half value.
            if (i == 0) {
                leftMargin = (int) (scale);
            } else if (i == n - 1){
                rightMargin = (int) (scale);
            }
            int topMargin = (int) (scale);
            int bottomMargin = (int) (scale);
            lp.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
            tvTabTitle.setLayoutParams(lp);
            tvTabTitle.setText(tabTitles.get(i));
            tvTabTitle.setTextColor(createTabTextColor(UIConfigMgr.getInstance().getColors().normalTextColor, UIConfigMgr.getInstance().getColors().highlightTextColor));
            tvTabTitle.setBackground(createTabBackground(UIConfigMgr.getInstance().getColors().normalBackgroundColor, UIConfigMgr.getInstance().getColors().highlightBackgroundColor));
            // Tabs are added in title order, so index 0 is playlists and index 1 is favorites.
            // Because the tab position is used as the page index, the pager's pages have to follow
            // the same order.
            TabLayout.Tab tab = tabLayout.newTab();
            tab.setCustomView(tvTabTitle);
            tabLayout.addTab(tab);
        }

        final ViewPager viewPager = view.findViewById(R.id.viewPager);
        PagerAdapter pagerAdapter = new MyLibraryPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Swiping the pager updates the tabs through this listener. Going from tab to pager is
        // handled in onTabSelected, which takes the page index from tab.getPosition(). The other two callbacks do
        // nothing.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(final TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(final TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(final TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }
        });

        completeSetup();
    }

}
