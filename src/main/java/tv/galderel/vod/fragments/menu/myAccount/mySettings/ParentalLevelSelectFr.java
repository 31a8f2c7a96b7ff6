/*
 * Shows the available ratings from DataStore as a vertical list and lets the user pick one as the
 * parental rating level. onCreate takes the DataStore singleton, onCreateView inflates the layout,
 * and onViewCreated sets the toolbar, builds the adapter and hides the loading overlay. A tap
 * stores the picked code only when it differs from the current one, refreshes the fragment tagged
 * SubProfileParentalControlFr so it shows the new level, and always navigates back.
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

import tv.galderel.vod.components.rvParentalLevels.ParentalLevelAdapter;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.enums.Menu;
import tv.galderel.vod.data.models.api.Rating;
import tv.galderel.vod.fragments.BaseFragment;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

public class ParentalLevelSelectFr extends BaseFragment {
    private static final String TAG = ParentalLevelSelectFr.class.getSimpleName();
    LinearLayout container;
    /**
     * Taken in onCreate, which runs before onCreateView and onViewCreated, so it is set by the
     * time the toolbar title and rating list read from it.
     */
    DataStore dataStore;

    public static ParentalLevelSelectFr newInstance() {
        return new ParentalLevelSelectFr();
    }

    @ Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");


        dataStore = DataStore.getInstance();
    }

    @ Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");



        View view = inflater.inflate(R.layout.layout_my_acc_parental_select, container, false);
        Helper.setDefaultBackground(view);
        this.container = view.findViewById(R.id.llContainer);
        // Turning off motion event splitting keeps a multi-finger touch from reaching two children
        // at once, so two rows cannot be tapped together.
        this.container.setMotionEventSplittingEnabled(false);

        return view;
    }

    @ Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");

        super.onDestroyView();
    }

    @ Override
    public void onDetach() {
        Log.d(TAG, "onDetach");


        super.onDetach();
    }

    @ Override
    public void onResume() {
        Log.d(TAG, "onResume");

        super.onResume();
    }


    @ Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");

        String title = dataStore.translate("_Parental_Levels_").toUpperCase();
        Helper.setupToolbar(getActivity(), view, title, new Menu.Icon[]{Menu.Icon.IC_CLOSE});

        // RECYCLER VIEW
        RecyclerView rvParentalLevels = view.findViewById(R.id.rvParentalLevels);
        // Lets RecyclerView skip relayout of the list itself when adapter content changes, since
        // the list's size does not depend on it.
        rvParentalLevels.setHasFixedSize(true);
        LinearLayoutManager llManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        rvParentalLevels.setLayoutManager(llManager);

        Helper.addDividerDecoration(getActivity(), rvParentalLevels);

        ParentalLevelAdapter parentalLevelAdapter = new ParentalLevelAdapter(getActivity(), dataStore.getRatings(), new ParentalLevelAdapter.OnItemClickListener() {
            @ Override
            public boolean onItemClick(Rating item) {
                Log.d(TAG, "onItemClick: " + item.code);
                // Objects.equals treats two null codes as equal, so a null current code and a null
                // item code count as no change and nothing is written.
                boolean isChange = !java.util.Objects.equals(dataStore.getParentalRatingCode(), item.code);
                if (isChange) {
                    dataStore.setParentalRatingCode(item.code);
    
                    // The parent screen is found by its fully qualified class name as the fragment
                    // tag, so it must have been added under exactly that tag.
                    BaseFragment fr = ((BaseFragment) getActivity().getSupportFragmentManager().findFragmentByTag("tv.galderel.vod.fragments.menu.myAccount.mySettings.SubProfileParentalControlFr"));
                    fr.refresh();
                }
                // Runs whether or not the level changed, so tapping the already selected level
                // simply closes this screen.
                ScreenMgr.getInstance().goBack();
                return false;
            }
        });
        rvParentalLevels.setAdapter(parentalLevelAdapter);

        // The loading overlay is cleared only after the adapter is attached, so the list is in
        // place when it disappears.
        ScreenMgr.getInstance().hideLoading();
    }
}
