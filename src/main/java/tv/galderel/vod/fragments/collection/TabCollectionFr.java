/*
 * Shows the children of a Collection as tabs above a swipeable pager, with one page per child. The
 * Collection and a hide-title flag are stored in the fragment arguments and read back in
 * onViewCreated. The tab bar and the pager share indices and are kept in step in both directions.
 * Each page is a GenericCollectionFr built for the child at the same position.
 */
package tv.galderel.vod.fragments.collection;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import tv.galderel.vod.components.customViews.CustomTextView;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.enums.Menu;
import tv.galderel.vod.data.models.api.Collection;
import tv.galderel.vod.fragments.BaseFragment;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.uiconfig.UIConfigMgr;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

public class TabCollectionFr extends BaseFragment {
    private static final String TAG = TabCollectionFr.class.getSimpleName();
    /**
     * Set in onViewCreated and read by the pager adapter, so the adapter must not be created
     * before it is set.
     */
    protected Collection collection;

    public static TabCollectionFr newInstance(Collection collection) {
        // Same as newInstanceWithTitleFlag with the title shown.
        return newInstanceWithTitleFlag(collection, false);
    }

    public static TabCollectionFr newInstanceWithTitleFlag(Collection collection, boolean hideTitle) {
        TabCollectionFr mFragment = new TabCollectionFr();

        mFragment.initPageFragment();

        Bundle args = new Bundle();
        args.putSerializable("Collection", collection);
        args.putBoolean("IsTitleHidden", hideTitle);
        mFragment.setArguments(args);

        return mFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        DataStore.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View mainView = inflater.inflate(R.layout.layout_collection_tab, container, false);

        Helper.setDefaultBackground(mainView);

        return mainView;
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
        ScreenMgr.getInstance().onScreenResumed();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");

        collection = (Collection) getArguments().getSerializable("Collection");
        boolean hideTitle = getArguments().getBoolean("IsTitleHidden", false);

        // Hides the title row only when the fragment was created with the hide-title flag.
        view.findViewById(R.id.rlTitle).setVisibility(hideTitle ? View.GONE : View.VISIBLE);

        Helper.setupToolbar(getActivity(), view, null, new Menu.Icon[]{Menu.Icon.IC_BACK});

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tabLayout);
        tabLayout.setBackgroundColor(UIConfigMgr.getInstance().getColors().backgroundColor);
        tabLayout.setSelectedTabIndicatorColor(UIConfigMgr.getInstance().getColors().accentColor);
        // Up to three children share the width in fixed mode. Four or more, for example, switch
        // the tab bar to scrolling.
        tabLayout.setTabMode(collection.childs.size() > 3 ? TabLayout.MODE_SCROLLABLE : TabLayout.MODE_FIXED);

        for (int i = 0; i < collection.childs.size(); i++) {
            Collection child = collection.childs.get(i);
            // Each tab gets an inflated custom text view with the child's name and theme colour.
            // The child itself is kept as the tab's tag.
            TextView tv = (CustomTextView) inflater.inflate(R.layout.custom_tab, null);
            tv.setText(child.name);
            tv.setTextColor(UIConfigMgr.getInstance().getColors().textColor);
            TabLayout.Tab tab = tabLayout.newTab();
            tab.setCustomView(tv);
            tab.setTag(child);
            tabLayout.addTab(tab);
        }

        final ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewPager);

        // Uses the child fragment manager, so the page fragments belong to this fragment rather
        // than to the activity.
        TabCollectionPagerAdapter tabCollectionPagerAdapter = new TabCollectionPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(tabCollectionPagerAdapter);

        // Pager swipes move the tab indicator, and the listener below makes tab taps scroll the
        // pager. Tab position i and page i both refer to collection.childs[i].
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition(), true);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        
        finishViewSetup();
    }

    private class TabCollectionPagerAdapter extends FragmentStatePagerAdapter {
        public TabCollectionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Creates a new page fragment for the child at this position; the state adapter keeps
            // it only while it is near the current page.
            return GenericCollectionFr.newInstance(collection.childs.get(position), true);
        }

        @Override
        public int getCount() {
            // Matches the number of tabs added in onViewCreated.
            return collection.childs.size();
        }
    }
}
