/*
 * Lists the user's reminders in a vertical RecyclerView. newInstance stores the Collection in the
 * fragment arguments. onViewCreated reads it back, sets up the toolbar and calls constructLayout.
 * constructLayout rebuilds the container contents, loads reminders from UserDataMgr into a
 * ReminderAdapter and reports the analytics screen named from the collection's type and slug.
 * constructLayout needs the container from onCreateView and the collection from onViewCreated, so
 * it must run after both.
 */
package tv.galderel.vod.fragments.collection.tv;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import tv.galderel.vod.components.ComponentFactory;
import tv.galderel.vod.components.rvTVProgramReminders.ReminderAdapter;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.UserDataMgr;
import tv.galderel.vod.data.enums.Menu;
import tv.galderel.vod.data.models.api.Collection;
import tv.galderel.vod.data.models.api.Reminder;
import tv.galderel.vod.fragments.BaseFragment;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.uiconfig.UIConfigMgr;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

public class TVProgramRemindersFr extends BaseFragment {
    private static final String tag = TVProgramRemindersFr.class.getSimpleName();

    private DataStore dataStore;

    private LinearLayout container;

    private RecyclerView remindersList;

    private Collection collection;

    public static TVProgramRemindersFr newInstance(Collection collection) {
        TVProgramRemindersFr fragment = new TVProgramRemindersFr();
        fragment.initFragment();

        Bundle args = new Bundle();
        // Kept in the arguments bundle under "Collection", so the framework restores it when the
        // fragment is recreated.
        args.putSerializable("Collection", collection);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void constructLayout() {
        Log.d(tag, "constructLayout");

        // Clearing first lets constructLayout run again without stacking a second list.
        container.removeAllViews();

        LayoutInflater inflater = getActivity().getLayoutInflater();
        ComponentFactory.getInstance();

        // Inflated with a null parent, so the container gives it default layout params on addView.
        View view = inflater.inflate(R.layout.tmpl_rv_tv_prg_reminders, null);
        container.addView(view);

        remindersList = container.findViewById(R.id.rvReminders);
        remindersList.setLayoutManager(
                new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        remindersList.setHasFixedSize(true);
        remindersList.setNestedScrollingEnabled(false);
        remindersList.setMotionEventSplittingEnabled(false);
        remindersList.setFocusable(false);

        // The drawable is mutated so the size and colour changes below do not reach other users of
        // the shared drawable state.
        GradientDrawable divider = (GradientDrawable) ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.divider_transparent, null).getConstantState().newDrawable().mutate();
        // Each divider is 2 px wide and as tall as the stdPadding2X dimension, coloured from the
        // UI config.
        divider.setSize(2, (int) getActivity().getResources().getDimension(R.dimen.stdPadding2X));
        divider.setColor(UIConfigMgr.getInstance().getColors().dividerColor);
        DividerItemDecoration divide = new DividerItemDecoration(remindersList.getContext(), LinearLayout.VERTICAL);
        divide.setDrawable(divider);
        remindersList.addItemDecoration(divide);

        // Reminders are read when the list is built, so later changes only show after
        // constructLayout runs again.
        ArrayList<Reminder> reminders = UserDataMgr.getInstance().getReminders(getActivity());
        ReminderAdapter reminderAdapter = new ReminderAdapter(reminders,
                new ReminderAdapter.OnItemClickListener() {
                    @Override
                    public boolean onItemClick(Reminder item) {
                        Log.d(tag, "onItemClick: " + item.channel.name);
                        return false;
                    }
                });

        remindersList.setAdapter(reminderAdapter);

        String screenName = dataStore.getLocationByTypeAndSlug(collection.type, collection.slug);
        Helper.setAnalyticsScreen(getActivity(), screenName);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(tag, "onCreate");

        dataStore = DataStore.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(tag, "onCreateView");

        View root = inflater.inflate(R.layout.layout_collection_live_tv, container, false);
        Helper.setDefaultBackground(root);

        this.container = root.findViewById(R.id.llContainer);
        this.container.setMotionEventSplittingEnabled(false);

        return root;
    }

    @Override
    public void onDetach() {
        Log.d(tag, "onDetach");
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(tag, "onResume");

        ScreenMgr.getInstance().refresh();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(tag, "onViewCreated");

        /* Create the Data */
        collection = (Collection) getArguments().getSerializable("Collection");

        /* Create the Toolbar */
        String title = dataStore.translate("_Reminders_").toUpperCase();
        Menu.Icon[] icons = {Menu.Icon.IC_BACK};
        Helper.setupToolbar(getActivity(), view, title, icons);

        /* Create the UI */
        constructLayout();
    }

}
