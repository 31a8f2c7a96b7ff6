/*
 * Shows the recording quota and a list of assets on one screen, built from a layout plus a shared
 * list template. onCreate caches the DataStore singleton, and onCreateView inflates the layout and
 * appends the list template to the container. onViewCreated then sets the toolbar and fills the
 * total, used and remaining durations from the stored metadata. It also wires a vertical list
 * whose adapter receives a copy of the navigation assets. Tapping a row hands that asset's ids and
 * container position to NavAssetMgr, and onViewCreated depends on both earlier steps having run.
 */
package tv.galderel.vod.fragments.menu.myAccount.myLibrary;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import tv.galderel.vod.components.common.ContainerAdapter;
import tv.galderel.vod.components.customViews.TextViewBody;
import tv.galderel.vod.components.rvMyLibrary.MyRecordingsAdapter;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.NavAssetMgr;
import tv.galderel.vod.data.enums.Menu;
import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.data.models.api.MetaData;
import tv.galderel.vod.fragments.BaseFragment;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

public class MyRecordingsFr extends BaseFragment {

    private static final String TAG = MyRecordingsFr.class.getSimpleName();
    /**
     * Root linear layout of the inflated screen; onCreateView appends the list template to it, so
     * the RecyclerView is found inside it later.
     */
    private LinearLayout container;
    private RecyclerView recyclerView;
    private TextViewBody totalLabel, totalValue, usedLabel, usedValue, remainingLabel, remainingValue;
    /**
     * Assigned in onCreate and read throughout onViewCreated for the title, translations, metadata
     * and assets.
     */
    private DataStore dataStore;


    /**
     * Factory that calls the inherited initArguments before the fragment is returned.
     */
    public static MyRecordingsFr newInstance() {
        final MyRecordingsFr myRecordingsFr = new MyRecordingsFr();

        myRecordingsFr.initArguments();

        return myRecordingsFr;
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

        final View view = inflater.inflate(R.layout.layout_my_acc_recordings, container, false);

        Helper.setDefaultBackground(view);

        this.container = view.findViewById(R.id.llContainer);
        // With splitting off, a multi-touch gesture is not dispatched to two children at once, so
        // two children cannot be pressed together.
        this.container.setMotionEventSplittingEnabled(false);

        // Inflated with no parent and then added, so the template root's own layout params are
        // dropped and the container supplies default ones; rvCommon inside it is looked up in
        // onViewCreated.
        View child = inflater.inflate(R.layout.tmpl_rv_common, null);
        this.container.addView(child);

        return view;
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

        String navTitle = dataStore.findCollectionName("nav", "link", "my-recordings").toUpperCase();

        Helper.setupToolbar(getActivity(), view, navTitle, new Menu.Icon[]{Menu.Icon.IC_BACK});

        totalLabel = view.findViewById(R.id.lblTotal);
        totalValue = view.findViewById(R.id.txtTotal);
        usedLabel = view.findViewById(R.id.lblUsed);
        usedValue = view.findViewById(R.id.txtUsed);
        remainingLabel = view.findViewById(R.id.lblRemaining);
        remainingValue = view.findViewById(R.id.txtRemaining);

        // The metadata holds the quota as seconds; Helper.formatDuration turns each of the three
        // values into display text.
        MetaData metaData = dataStore.getMetaData();

        totalLabel.setText(dataStore.translate("_total_"));
        totalValue.setText(Helper.formatDuration(metaData.totalSeconds));
        usedLabel.setText(dataStore.translate("_used_"));
        usedValue.setText(Helper.formatDuration(metaData.usedSeconds));
        remainingLabel.setText(dataStore.translate("_remaining_"));
        remainingValue.setText(Helper.formatDuration(metaData.remainingSeconds));

        recyclerView = view.findViewById(R.id.rvCommon);

        // Config Recycler View
        LinearLayoutManager llm_common = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

        recyclerView.setLayoutManager(llm_common);
        // Declares that adapter changes do not alter the RecyclerView's own size, so it can skip
        // re-measuring itself when items change.
        recyclerView.setHasFixedSize(true);
        // With nested scrolling off, the list does not share its scroll with a nested-scrolling
        // parent.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setMotionEventSplittingEnabled(false);
        recyclerView.setFocusable(false);

        Helper.addDividerDecoration(getActivity(), recyclerView);

        // The adapter gets its own ArrayList, so later additions to or removals from DataStore's
        // list do not reach the displayed rows.
        ContainerAdapter<ContainerAdapter.ItemViewHolder, Asset> adapter = new MyRecordingsAdapter(new ArrayList<>(dataStore.getNavAssets()));

        adapter.setEditMode(false);

        adapter.setOnItemClickListener(new ContainerAdapter.OnItemClickListener<Asset>() {
            @Override
            public boolean onAddClick() {
                Log.d(TAG, "onCreateItemClick");

                return false;
            }

            @Override
            public boolean onItemClick(Asset asset) {
                Log.d(TAG, "onViewItemClick: " + asset.title);

                // Passes the asset id, its EPG event id and its container type, playlist id and
                // position; asset.epgEvent must be non-null for every tapped row.
                NavAssetMgr.getInstance().
                        loadAssetWithParams(asset.id, asset.epgEvent.id, asset.getContainerType(), asset.getContainerPlaylistId(), asset.getContainerPosition());

                return false;
            }
        });
        recyclerView.setAdapter(adapter);
    }
}
