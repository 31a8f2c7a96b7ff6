/*
 * Shows the data store's sub-profiles in a vertical list. The view is a container with the shared
 * recycler template added in code, and onViewCreated sets up the toolbar and the list with a
 * SubProfileAdapter. The search term held in the shared DataStore is cleared both when this
 * fragment is created and when it is destroyed; the parental control screen sends that value on
 * Save and refreshes this fragment, found by its tag, after saving.
 */
package tv.galderel.vod.fragments.menu.myAccount.mySettings;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import tv.galderel.vod.components.rvSubProfile.SubProfileAdapter;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.enums.Menu;
import tv.galderel.vod.fragments.BaseFragment;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

public class SubProfilesFr extends BaseFragment {
    private static final String TAG = SubProfilesFr.class.getSimpleName();
    RecyclerView recyclerView;
    LinearLayout container;
    DataStore dataStore;

    public static SubProfilesFr newInstance() {
        return new SubProfilesFr();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // Taken here because onViewCreated reads the sub-profiles and toolbar title from it.
        dataStore = DataStore.getInstance();
        dataStore.setSearchTerm(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.layout_my_acc_subprofiles, container, false);
        Helper.setDefaultBackground(view);
        this.container = (LinearLayout) view.findViewById(R.id.llContainer);
        this.container.setMotionEventSplittingEnabled(false);
        // Inflated without a parent, so the template root's layout attributes are dropped and the
        // container's defaults apply when it is added.
        View rootView = inflater.inflate(R.layout.tmpl_rv_common, null);
        this.container.addView(rootView);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        String toolbarTitle = dataStore.findCollectionName("nav", "link", "sub-profiles").toUpperCase();
        Helper.setupToolbar(getActivity(), view, toolbarTitle, new Menu.Icon[]{Menu.Icon.IC_BACK});

        recyclerView = (RecyclerView) view.findViewById(R.id.rvCommon);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        // The list's own size is treated as independent of its contents, and nested scrolling is
        // turned off.
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setMotionEventSplittingEnabled(false);
        recyclerView.setFocusable(false);
        Helper.addDividerDecoration(getActivity(), recyclerView);

        SubProfileAdapter adapter = new SubProfileAdapter(getActivity(), dataStore.getSubProfiles());
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dataStore.setSearchTerm(null);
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
