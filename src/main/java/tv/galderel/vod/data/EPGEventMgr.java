package tv.galderel.vod.data;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;

import tv.galderel.vod.data.models.EPGDayItem;
import tv.galderel.vod.data.models.EPGNowNextEvent;
import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.data.models.api.EPGEvent;
import tv.galderel.vod.data.models.api.EPGProgram;
import tv.galderel.vod.utilities.DateUtils;

/**
 * Builds the EPG timeline for the channels given to loadAssets: hour labels, day items indexed
 * relative to today, and start and end times in epoch seconds.
 */
public class EPGEventMgr {
    private static final String TAG = EPGEventMgr.class.getSimpleName();
    private static EPGEventMgr instance;
    private DataStore dataStore;
    private ArrayList<EPGDayItem> dayItems;
    private long timelineStart = 0;
    private long timelineEnd = 0;
    private ArrayList<Asset> assets = new ArrayList<>();
    private int selectedDay = 0;

    private ArrayList<String> timelineHours;

    /**
     * Each construction replaces the shared instance; getInstance returns null until one exists.
     */
    public EPGEventMgr(Activity activity) {
        instance = this;
        dataStore = DataStore.getInstance();
    }

    public static EPGEventMgr getInstance() {
        return instance;
    }

    public void computeTimeline(String queryStartDate, String queryEndDate) {
        timelineStart = DateUtils.toEpochSeconds(queryStartDate);
        timelineEnd = DateUtils.toEpochSeconds(queryEndDate);

        // Starts at Long.MAX_VALUE so that any event start found is smaller.
        long firstEventStartDateTs = Long.MAX_VALUE;
        // find timeline start, earliest event across all channels
        for (Asset __asset : assets) {
            for (EPGEvent epgEvent : __asset.epgEvents) {
                long currentEventStartDateTs = DateUtils.toEpochSeconds(epgEvent.startDate);
                if (currentEventStartDateTs < firstEventStartDateTs) {
                    firstEventStartDateTs = currentEventStartDateTs;
                }
            }
        }

        Log.d(TAG, "firstEventStartDateTs: " + firstEventStartDateTs);

        /* timeline start date is first event start date */
        if (firstEventStartDateTs != Long.MAX_VALUE) {
            timelineStart = DateUtils.startOfHour(firstEventStartDateTs);
        }

        // Reset to 0 so the maximum is taken only over event end times. If no channel has events,
        // it stays 0.
        timelineEnd = 0;

        // find timeline end, latest last event across all channels
        for (Asset __asset : assets) {
            if (__asset.epgEvents.size() > 0) {
                // Takes the last list entry as the channel's latest event, so each epgEvents list
                // must be in chronological order.
                EPGEvent lastEvent = __asset.epgEvents.get(__asset.epgEvents.size() - 1);
                if (DateUtils.toEpochSeconds(lastEvent.endDate) > timelineEnd) {
                    /* event end date is going to be one second after the midnight */
                    timelineEnd = DateUtils.toEpochSeconds(lastEvent.endDate) - 1;
                }
            }
        }

        /*
        build hour nums
        eg.
        12:00, 13:00, 14:00, 15:00 .....
         */
        timelineHours = new ArrayList<>();
        // The rounded start is included and the end is excluded. A start of 12:00 and an end of
        // 15:59:59 give 12:00, 13:00, 14:00 and 15:00.
        long it = timelineStart;
        while (it < timelineEnd) {
            String hourNum = DateUtils.formatEpoch(it, "HH");
            String timeStr = hourNum + ":00";
            timelineHours.add(timeStr);
            it = it + 60 * 60;
        }

        dayItems = new ArrayList<>();

        long epoch = DateUtils.startOfDay(timelineStart);
        // Because one second is subtracted above, an end of exactly midnight falls on the previous
        // day, so no extra day item appears.
        long lastDayEpoch = DateUtils.startOfDay(timelineEnd);
        int todayIndex = 0;
        int ctr = 0;
        while (epoch <= lastDayEpoch) {
            /* Get only the day name since no need to display the month and day number here */
            String dayName = DateUtils.formatEpoch(epoch, "EEEE");
            // isToday expects milliseconds, hence the factor of 1000. If no day is today,
            // todayIndex stays 0 and the indices are not shifted.
            boolean isToday = android.text.format.DateUtils.isToday(epoch * 1000L);

            if (isToday) {
                todayIndex = ctr;
            }

            EPGDayItem dayItem = new EPGDayItem();
            dayItem.index = ctr;
            // Minutes from timelineStart to this day's midnight, so the first day is zero or
            // negative. A start of 06:00 gives -360, and the next day gives 1080.
            long startOfDayEpoch = epoch - timelineStart;
            dayItem.startTs = (startOfDayEpoch / 60);
            dayItem.name = dayName;
            dayItems.add(dayItem);
            Log.d(TAG, dayName + ":" + epoch);
            ctr++;
            // Days advance to the next local midnight, which may be 23 or 25 hours away.
            epoch = DateUtils.startOfDay(epoch + 36 * 60 * 60);
        }

        /* Based on the index of today, shift the list index to become negative number and positive number
                    -1,0,1, 2,3,4,5
                 TH,FR,SA,SU,MO,TU,WE
         */
        for (EPGDayItem item : dayItems) {
            item.index = item.index - todayIndex;
        }

        Log.d(TAG, "timelineStartEpoch: " + timelineStart);
        Log.d(TAG, "timelineEndEpoch: " + timelineEnd);
    }

    public int getSelectedDay(){
        return selectedDay;
    }
    /**
     * Reads channels from the data store's alternate collection, not from the assets passed to
     * loadAssets. Returns one entry per channel.
     */
    public ArrayList<EPGNowNextEvent> getNowNextEvents() {
        /*
        Retrieve the EPG events of each channel here and create EPGNowNextEvent to be used to render data on EPG Main Screen.
        And return the list.
         */
        /* Get a list of channels */
        ArrayList<Asset> channelAssets = dataStore.getAlternateCollection().assets;

        ArrayList<Asset> assets = channelAssets;

        ArrayList<EPGNowNextEvent> epgNowNextEvents = new ArrayList<>();
        for (Asset __asset : assets) {
            /* Create a default empty event */
            EPGEvent emptyEpgEvent = new EPGEvent();
            emptyEpgEvent.id = __asset.id;
            emptyEpgEvent.startDate = "";
            emptyEpgEvent.endDate = "";
            emptyEpgEvent.program = new EPGProgram();
            emptyEpgEvent.program.id = -1;
            emptyEpgEvent.program.programTypes = new ArrayList<>();
            emptyEpgEvent.program.title = "";
            EPGNowNextEvent epgNowNextEvent = new EPGNowNextEvent();
            epgNowNextEvent.channelId = __asset.id;
            // Both slots share one placeholder, with program id -1 and empty strings. It is kept
            // when no event matches.
            epgNowNextEvent.now = emptyEpgEvent;
            epgNowNextEvent.next = emptyEpgEvent;

            for (EPGEvent epgEvent : __asset.epgEvents) {
                long nowTs = System.currentTimeMillis() / 1000L;
                long startDateTs = DateUtils.toEpochSeconds(epgEvent.startDate);
                long endDateTs = DateUtils.toEpochSeconds(epgEvent.endDate);

                Log.d(TAG, "startDateTs: " + startDateTs);
                Log.d(TAG, "endDateTs: " + endDateTs);
                Log.d(TAG, "nowTs: " + nowTs);

                if (nowTs >= startDateTs && nowTs <= endDateTs) {
                    epgNowNextEvent.now = epgEvent;
                    // Minutes left are truncated, so 119 seconds remaining shows 1.
                    epgNowNextEvent.nowDurationTxt = DateUtils.formatDate(epgEvent.startDate, "HH:mm") + " . " + ((endDateTs - nowTs)/60) + " " + dataStore.translate("_min_left_");
                    epgNowNextEvent.playedPercentage =  (float) (nowTs - startDateTs) / (endDateTs - startDateTs);
                    Log.d(TAG, "epgNowNextEvent.playedPercentage: " + epgNowNextEvent.playedPercentage);
                }

                // An event starting exactly now fills both now and next. The loop stops at the
                // first event starting at or after now, so events must be sorted by start.
                if (nowTs <= startDateTs) {
                    epgNowNextEvent.next = epgEvent;
                    epgNowNextEvent.nextDurationTxt = DateUtils.formatDate(epgEvent.startDate, "HH:mm");
                    break;
                }
            }

            epgNowNextEvents.add(epgNowNextEvent);
        }
        return epgNowNextEvents;
    }

    public ArrayList<EPGDayItem> getDayItems() {
        // Returns an empty list before the first computeTimeline, and after that the stored list
        // itself rather than a copy.
        return dayItems == null ? new ArrayList<>() : dayItems;
    }

    public ArrayList<String> getTimelineHours() {
        return timelineHours == null ? new ArrayList<>() : timelineHours;
    }

    /** The channels (with their events) the timeline was last computed for. */
    public ArrayList<Asset> getAssets() {
        return assets;
    }

    public long getTimelineEnd() {
        return timelineEnd;
    }

    public long getTimelineStart() {
        return timelineStart;
    }

    public void setSelectedDay(int selectedDay){
        this.selectedDay = selectedDay;
    }

    /**
     * Keeps the caller's list by reference and resets the selected day before recomputing.
     */
    public void loadAssets(ArrayList<Asset> assets, String queryStartDate, String queryEndDate){
        setSelectedDay(0);
        this.assets = assets;
        computeTimeline(queryStartDate, queryEndDate);
    }

    /**
     * Copies the events last loaded onto the matching channels of the alternate collection, which
     * getNowNextEvents reads, so the now/next rows show the fresh events.
     */
    public void updateCurrentEvents() {
        if (dataStore.getAlternateCollection() == null || dataStore.getAlternateCollection().assets == null || assets == null) {
            return;
        }
        for (Asset channel : dataStore.getAlternateCollection().assets) {
            for (Asset loaded : assets) {
                if (loaded.id == channel.id) {
                    channel.epgEvents = loaded.epgEvents;
                }
            }
        }
    }
}
