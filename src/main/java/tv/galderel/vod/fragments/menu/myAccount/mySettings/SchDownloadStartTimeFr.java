/*
 * Lets the user pick the hour at which scheduled downloads start, from a vertical list of the 24
 * whole hours. onCreate fetches the DataStore singleton, onCreateView inflates the layout, and
 * onViewCreated fills the list and hides loading. When the tapped hour differs from the stored
 * start hour, it is written into the download settings, stored in DataStore, persisted through
 * UserDataMgr, and the fragment tagged DownloadSettingsFr is refreshed; the screen then always
 * goes back.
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

import java.util.ArrayList;

import tv.galderel.vod.components.rvSchDownloadTimes.SchDownloadStartTimeAdapter;
import tv.galderel.vod.components.rvSchDownloadTimes.SchDownloadTimeItem;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.UserDataMgr;
import tv.galderel.vod.data.enums.Menu;
import tv.galderel.vod.data.models.download.DownloadSettings;
import tv.galderel.vod.fragments.BaseFragment;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

public class SchDownloadStartTimeFr extends BaseFragment {
    private static final String TAG = SchDownloadStartTimeFr.class.getSimpleName();
    LinearLayout container;
    /**
     * Set in onCreate, which runs before onViewCreated, where the settings are read and written.
     */
    DataStore dataStore;

    public static SchDownloadStartTimeFr newInstance() {
        return new SchDownloadStartTimeFr();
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



        View view = inflater.inflate(R.layout.layout_my_acc_sch_download_start_time, container, false);
        Helper.setDefaultBackground(view);
        this.container = view.findViewById(R.id.llContainer);
        // Keeps a multi-finger gesture from being shared between two children of the container.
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

        String title = dataStore.translate("_Select_a_time_").toUpperCase();
        Helper.setupToolbar(getActivity(), view, title, new Menu.Icon[]{Menu.Icon.IC_CLOSE});

        // RECYCLER VIEW
        RecyclerView rvTimes = view.findViewById(R.id.rvStartTimes);
        // Allowed because the row count is always 24 and does not depend on later adapter changes.
        rvTimes.setHasFixedSize(true);
        LinearLayoutManager llManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        rvTimes.setLayoutManager(llManager);

        Helper.addDividerDecoration(getActivity(), rvTimes);

        
        ArrayList<SchDownloadTimeItem> times = new ArrayList<>();
        // Hours 0 to 23 each get a row; the label is the zero-padded hour plus ":00", so i = 0
        // gives "00:00" and i = 9 gives "09:00".
        for (int i = 0; i < 24; i++) {
            SchDownloadTimeItem item = new SchDownloadTimeItem();
            item.hour = i;
            item.label = String.format("%02d", i) + ":00";
            times.add(item);
        }
        
        SchDownloadStartTimeAdapter startTimeAdapter = new SchDownloadStartTimeAdapter(getActivity(), times, new SchDownloadStartTimeAdapter.OnItemClickListener() {
            @ Override
            public boolean onItemClick(SchDownloadTimeItem item) {
                Log.d(TAG, "onItemClick: " + item.label);
                DownloadSettings settings = dataStore.getDownloadSettings();
                // Only a different hour triggers saving; tapping the stored start hour just closes
                // the picker.
                boolean isChange = (settings.schDownloadStartTime != item.hour);
                if (isChange) {
                    settings.schDownloadStartTime = item.hour;
                    // The settings object is written back to DataStore before UserDataMgr saves
                    // DataStore's copy, so both hold the same start hour.
                    dataStore.setDownloadSettings(settings);
                    UserDataMgr.getInstance().saveDownloadSettings(getActivity(), dataStore.getDownloadSettings());
    
                    // The settings screen is found by its fully qualified class name as the tag
                    // and refreshed so it shows the new start hour.
                    DownloadSettingsFr fr = ((DownloadSettingsFr) getActivity().getSupportFragmentManager().findFragmentByTag("tv.galderel.vod.fragments.menu.myAccount.mySettings.DownloadSettingsFr"));
                    fr.refresh();
                }
                // Navigates back on every tap, after any save and refresh.
                ScreenMgr.getInstance().goBack();
                return false;
            }
        });
        rvTimes.setAdapter(startTimeAdapter);

        ScreenMgr.getInstance().hideLoading();
    }
}
