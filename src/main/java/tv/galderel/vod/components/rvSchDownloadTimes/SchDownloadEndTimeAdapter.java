package tv.galderel.vod.components.rvSchDownloadTimes;

import android.app.Activity;

import java.util.ArrayList;

import tv.galderel.vod.data.DataStore;

/**
 * Lists the hours offered as the scheduled download end time and draws the hour saved in the
 * download settings in the active style.
 */
public class SchDownloadEndTimeAdapter extends SchDownloadStartTimeAdapter {

    public SchDownloadEndTimeAdapter(Activity activity, ArrayList<SchDownloadTimeItem> times, OnItemClickListener listener) {
        super(activity, times, listener);
    }

    @Override
    protected int savedHour() {
        return DataStore.getInstance().getDownloadSettings().schDownloadEndTime;
    }
}
