/*
 * Lays out a TV program guide: an options dropdown, a horizontal day strip, a vertical column of
 * channel logos, an hour ruler and one row of absolutely positioned program cells per channel.
 * Every horizontal size comes from one pixel width per minute. Program cells, the row width and
 * the opening position use second differences divided by 60, while the hour ruler and the day
 * jumps multiply their own values by that width directly. The channels come from EPGEventMgr when
 * it has assets, otherwise from the collection. selectGenre starts a reload through NavAssetMgr
 * instead of rebuilding, and the static addOptionsDropdown also builds TVNowNextFr's dropdown.
 */
package tv.galderel.vod.fragments.collection.tv;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import tv.galderel.vod.components.common.MaterialItem;
import tv.galderel.vod.components.customViews.DialogTVDropDownOptions;
import tv.galderel.vod.components.customViews.TextViewBody;
import tv.galderel.vod.components.rvTVGuide.DataSource;
import tv.galderel.vod.components.rvTVGuide.TVChannelLogoAdapter;
import tv.galderel.vod.components.rvTVGuide.TVGuideDaysHGridAdapter;
import tv.galderel.vod.components.rvTVGuide.TVGuideHourAdapter;
import tv.galderel.vod.components.rvTVGuide.TVGuideHourDataProvider;
import tv.galderel.vod.components.rvTVGuide.TVGuideItem;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.EPGEventMgr;
import tv.galderel.vod.data.NavAssetMgr;
import tv.galderel.vod.data.enums.MaterialViewType;
import tv.galderel.vod.data.enums.Menu;
import tv.galderel.vod.data.models.EPGDayItem;
import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.data.models.api.Collection;
import tv.galderel.vod.data.models.api.EPGEvent;
import tv.galderel.vod.data.models.api.Genre;
import tv.galderel.vod.fragments.BaseFragment;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.fragments.collection.VodCollectionFr;
import tv.galderel.vod.uiconfig.DisplayMgr;
import tv.galderel.vod.uiconfig.UIColors;
import tv.galderel.vod.uiconfig.UIConfigMgr;
import tv.galderel.vod.utilities.DateUtils;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

/**
 * The TV guide of a "tv-guide" collection: the days of the guide, then the channel logos beside
 * a time line of their programs (hours on top). A program opens its detail screen; a logo plays
 * the channel. The options (genre filter, reminders) are behind the three-dot dropdown.
 */
public class TVGuideFr extends BaseFragment {
    private static final String TAG = TVGuideFr.class.getSimpleName();

    /** Width of one minute of the time line, in dp. */
    private static final float MINUTE_DP = 4f;
    /** Height of one channel row, in dp. */
    private static final float ROW_DP = 64f;

    private DataStore dataStore;
    private Collection collection;
    private LinearLayout container;
    private HorizontalScrollView timelineScroll;
    private TVGuideDaysHGridAdapter daysAdapter;
    /**
     * Pixels per minute of the time line; set in constructLayout and read later by the listeners
     * and by addProgram.
     */
    private float minuteWidth;
    /**
     * Row height in whole pixels, truncated from ROW_DP; the logo rows and the program rows both
     * use it, so they line up.
     */
    private int rowHeight;

    public static TVGuideFr newInstance(Collection collection) {
        TVGuideFr fr = new TVGuideFr();
        fr.initFragment();
        // A new guide starts unfiltered.
        collection.activeGenre = null;

        Bundle args = new Bundle();
        args.putSerializable("Collection", collection);
        fr.setArguments(args);

        return fr;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        dataStore = DataStore.getInstance();
        // Unlike WebLinkCollectionFr, the collection is read in onCreate, so it is already set
        // when onViewCreated calls constructLayout.
        collection = (Collection) getArguments().getSerializable("Collection");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.layout_tv_guide, container, false);
        Helper.setDefaultBackground(rootView);

        this.container = (LinearLayout) rootView.findViewById(R.id.llContainer);
        this.container.setMotionEventSplittingEnabled(false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        Helper.setupToolbar(getActivity(), view, null, Menu.Icon.IC_BACK);
        constructLayout();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        ScreenMgr.getInstance().refreshScreen();
    }

    @Override
    public void constructLayout() {
        Log.d(TAG, "constructLayout");
        container.removeAllViews();
        LayoutInflater vi = getActivity().getLayoutInflater();

        // Example: at a density of 2, minuteWidth is 8 px and rowHeight is 128 px.
        minuteWidth = DisplayMgr.dpToPx(MINUTE_DP, getActivity());
        rowHeight = (int) DisplayMgr.dpToPx(ROW_DP, getActivity());

        addOptionsDropdown(this, vi, container, collection);

        final EPGEventMgr epg = EPGEventMgr.getInstance();
        // After a genre filter the guide's channels are only in the EPG manager.
        ArrayList<Asset> channels = !Helper.isEmpty(epg.getAssets()) ? epg.getAssets() : collection.assets;
        // A null list from both sources becomes an empty guide: no logos and no program rows.
        if (channels == null) {
            channels = new ArrayList<>();
        }

        // The guide is inflated without attaching and then added explicitly, after the dropdown,
        // so it sits below it.
        View guide = vi.inflate(R.layout.tmpl_tv_guide, container, false);
        container.addView(guide);

        // Days
        RecyclerView rvDays = (RecyclerView) guide.findViewById(R.id.rvDays);
        rvDays.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));
        daysAdapter = new TVGuideDaysHGridAdapter(getActivity(), new TVGuideDaysHGridAdapter.OnItemClickListener() {
            @Override
            public boolean onDayClick(EPGDayItem day) {
                Log.d(TAG, "onDayClick: " + day.name);
                // The day is stored in the EPG manager, and the adapter is refreshed so the day
                // tiles redraw with the new selection.
                epg.setSelectedDay(day.index);
                daysAdapter.notifyDataSetChanged();
                // timelineScroll is only assigned further down, but this runs at click time, after
                // constructLayout has finished. The target is day.startTs × minuteWidth, clamped
                // at 0.
                timelineScroll.smoothScrollTo((int) Math.max(0, day.startTs * minuteWidth), 0);
                return false;
            }
        });
        rvDays.setAdapter(daysAdapter);

        // Channel logos, one row each
        RecyclerView rvChannels = (RecyclerView) guide.findViewById(R.id.rvChannels);
        rvChannels.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        rvChannels.setNestedScrollingEnabled(false);
        rvChannels.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // Each logo row is forced to rowHeight so it stays level with its program row,
                // whose height is set the same way.
                view.getLayoutParams().height = rowHeight;
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
        rvChannels.setAdapter(new TVChannelLogoAdapter(channels, new TVChannelLogoAdapter.OnItemClickListener() {
            @Override
            public boolean onChannelClick(Asset channel) {
                Log.d(TAG, "onChannelClick: " + channel.name);
                NavAssetMgr.getInstance().openAssetForWatch(channel.id);
                return false;
            }
        }));

        // Hours above the programs; a cell is as wide as its minutes.
        RecyclerView rvHours = (RecyclerView) guide.findViewById(R.id.rvHours);
        rvHours.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));
        rvHours.setNestedScrollingEnabled(false);
        rvHours.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // The hour adapter's item views must carry their TVGuideItem as the tag; any other
                // tag fails this cast.
                TVGuideItem item = (TVGuideItem) view.getTag();
                // The leading cell stands for the logo column, which is outside the time line here.
                boolean leading = item.getStart() == 0 && Helper.isEmpty(item.title);
                // Example: an item from 60 to 120 at 8 px per minute is 480 px wide, while the
                // leading cell collapses to 0 px.
                view.getLayoutParams().width = leading ? 0 : (int) ((item.getEnd() - item.getStart()) * minuteWidth);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
        // The hour cells come from a DataSource fed by TVGuideHourDataProvider, which the adapter
        // reads.
        DataSource<TVGuideItem> hours = new DataSource<>();
        hours.setProvider(new TVGuideHourDataProvider(getActivity()));
        TVGuideHourAdapter hourAdapter = new TVGuideHourAdapter();
        hourAdapter.setDataSource(hours);
        rvHours.setAdapter(hourAdapter);

        // Programs
        LinearLayout llPrograms = (LinearLayout) guide.findViewById(R.id.llPrograms);
        long timelineStart = epg.getTimelineStart();
        // Example: a 24-hour timeline is 86400 s, or 1440 minutes, which is 11520 px at 8 px per
        // minute; the width is clamped at 0 below if the end is before the start.
        int timelineWidth = (int) ((epg.getTimelineEnd() - timelineStart) / 60 * minuteWidth);
        for (Asset channel : channels) {
            FrameLayout row = new FrameLayout(getActivity());
            row.setLayoutParams(new LinearLayout.LayoutParams(Math.max(timelineWidth, 0), rowHeight));
            // A channel without events still gets an empty row, so the rows stay aligned with the
            // logo column.
            if (channel.epgEvents != null) {
                for (EPGEvent event : channel.epgEvents) {
                    addProgram(vi, row, channel, event, timelineStart);
                }
            }
            llPrograms.addView(row);
        }

        // The field is only set here, which is why the day click above reads it at click time and
        // not while building.
        timelineScroll = (HorizontalScrollView) guide.findViewById(R.id.hsvTimeline);
        // Open at the current time.
        final int nowX = (int) Math.max(0, (DateUtils.getCurrentTimeSeconds() - timelineStart) / 60 * minuteWidth - rowHeight);
        // The scroll is posted so it runs after layout; before that the scroll view's content has
        // no width and the scroll would be clamped to 0.
        timelineScroll.post(new Runnable() {
            @Override
            public void run() {
                timelineScroll.scrollTo(nowX, 0);
            }
        });

        Helper.setAnalyticsScreen(getActivity(), dataStore.getLocationByTypeAndSlug(collection.type, collection.slug));
    }

    /**
     * Places one program cell in a channel row, with its width and left margin taken from the
     * event's epoch-second times, and colours it as on now when the current time falls inside it.
     */
    private void addProgram(LayoutInflater vi, FrameLayout row, final Asset channel, final EPGEvent event, long timelineStart) {
        long start = DateUtils.toEpochSeconds(event.startDate);
        long end = DateUtils.toEpochSeconds(event.endDate);
        // Events with zero or negative length are skipped and get no cell.
        if (end <= start) {
            return;
        }
        UIColors colors = UIConfigMgr.getInstance().getColors();
        long now = DateUtils.getCurrentTimeSeconds();

        TextViewBody cell = (TextViewBody) vi.inflate(R.layout.tmpl_tv_guide_program_item, row, false);
        // Integer division truncates to whole minutes before scaling. Example: 09:00 to 09:30 is
        // 1800 s, or 30 minutes, which is 240 px at 8 px per minute. A start 90 minutes after the
        // timeline start gives a 720 px left margin, and a start before the timeline gives a
        // negative margin.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) ((end - start) / 60 * minuteWidth), rowHeight);
        lp.leftMargin = (int) ((start - timelineStart) / 60 * minuteWidth);
        cell.setLayoutParams(lp);
        // An event without a program gets an empty label.
        cell.setText(event.program != null ? event.program.title : "");
        // The start is inclusive and the end exclusive, so a program ending exactly now is not
        // highlighted.
        boolean onNow = now >= start && now < end;
        cell.setTextColor(onNow ? colors.highlightTextColor : colors.textColor);
        cell.setBackgroundColor(onNow ? colors.highlightBackgroundColor : colors.normalBackgroundColor);
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap while another screen is opening is ignored; otherwise the lock is taken
                // before the load starts.
                if (ScreenMgr.getInstance().isLocked()) {
                    return;
                }
                ScreenMgr.getInstance().lock();
                // The channel at the program's time opens the program's detail screen.
                NavAssetMgr.getInstance().loadAssetWithParams(channel.id, null, event.startDate, null, null);
            }
        });
        row.addView(cell);
    }

    /**
     * Reloads the guide with the genre chosen in the genre list; the view is rebuilt when the
     * programs have arrived.
     */
    public void selectGenre(Genre genre) {
        // The ALL_GENRES slug clears the filter (null); any other genre filters by its name, not
        // its slug.
        String filter = VodCollectionFr.ALL_GENRES.equals(genre.slug) ? null : genre.name;
        // The filter is recorded on the collection before the reload starts.
        collection.activeGenre = filter;
        NavAssetMgr.getInstance().loadTvGuide(collection, filter);
    }

    /**
     * The options dropdown of the TV screens: shows the active genre and opens the TV options
     * (filter channels, reminders).
     */
    static TextViewBody addOptionsDropdown(BaseFragment fragment, LayoutInflater vi, LinearLayout container, final Collection collection) {
        // Both TV screens pass their own fragment and container; the dropdown is added as the
        // container's next child.
        final DataStore dataStore = DataStore.getInstance();
        // A missing genre list is replaced by an empty list stored on the collection.
        if (collection.genres == null) {
            collection.genres = new ArrayList<>();
        }
        RelativeLayout item = (RelativeLayout) vi.inflate(R.layout.tmpl_dropdown, container, false);
        container.addView(item);
        // The label shows the active genre, or the translated "_All_Genres_" text when there is
        // none.
        String label = collection.getActiveGenre() != null ? collection.getActiveGenre() : dataStore.translate("_All_Genres_");
        final android.app.Activity activity = fragment.getActivity();
        MaterialItem materialItem = new MaterialItem(item, MaterialViewType.DROPDOWN_THREE_DOT, label, true, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are ignored while ScreenMgr reports busy.
                if (ScreenMgr.getInstance().isBusy()) {
                    return;
                }
                DialogTVDropDownOptions.getInstance().show(activity, collection);
            }
        });
        Helper.configureMaterialItem(activity, materialItem);
        // Returns the dropdown's text view so a caller could change the label; both callers here
        // ignore it.
        return (TextViewBody) item.findViewById(R.id.txtDropdown);
    }
}
