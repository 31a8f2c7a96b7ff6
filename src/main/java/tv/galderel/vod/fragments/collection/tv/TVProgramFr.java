/*
 * Shows the details of one TV programme: titles, air time with recording status, short and long
 * descriptions, video buttons, pay plans, recording and reminder toggles, and a share button. All
 * data is read from the DataStore singleton in onViewCreated: the carousel asset, its EPG event,
 * and the grid asset. onViewCreated then fills the info and section containers and ends with
 * constructLayout, which sizes the columns for the current orientation. updateActionButtons
 * rebuilds the recording and reminder buttons from the EPG event's actions list. Each successful
 * AccountMgr call swaps the action strings in that list and calls updateActionButtons again, so
 * the list is the shared state that decides which button label appears.
 */
package tv.galderel.vod.fragments.collection.tv;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import tv.galderel.vod.auth.AccountMgr;
import tv.galderel.vod.components.ComponentFactory;
import tv.galderel.vod.components.common.MaterialItem;
import tv.galderel.vod.components.customViews.TextViewBody;
import tv.galderel.vod.components.customViews.TextViewBodyTitle;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.DeodApiClient;
import tv.galderel.vod.data.enums.MaterialViewType;
import tv.galderel.vod.data.enums.Menu;
import tv.galderel.vod.data.models.api.ApiResponse;
import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.data.models.api.AssetEPGEvent;
import tv.galderel.vod.data.models.api.PayPlan;
import tv.galderel.vod.fragments.BaseFragment;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.uiconfig.DisplayMgr;
import tv.galderel.vod.utilities.DateUtils;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

public class TVProgramFr extends BaseFragment {
    private static final String tag = TVProgramFr.class.getSimpleName();

    private DataStore dataStore;

    private LinearLayout container;

    /**
     * Carousel asset from DataStore. It supplies the header name, the EPG event, the video
     * buttons, the entitlements and the pay plans or packages.
     */
    private Asset asset;
    /**
     * Grid asset from DataStore. It supplies the second title, both descriptions, the share link
     * and the analytics screen name.
     */
    private Asset program;
    /**
     * EPG event of the carousel asset. Its actions strings decide which recording and reminder
     * buttons are built, and successful calls edit those strings in place.
     */
    private AssetEPGEvent epgEvent;
    private LinearLayout leftColumn;
    private LinearLayout rightColumn;
    /**
     * Always the left column. sectionContainer is the bottom container in portrait and the right
     * column otherwise.
     */
    private LinearLayout infoContainer;
    private LinearLayout sectionContainer;
    /**
     * Holds the recording button that is currently shown, so updateActionButtons can remove it
     * before adding a new one. The same holds for reminderButton.
     */
    private View recordingButton;
    /**
     * Created once in onViewCreated and kept for the fragment's view lifetime. Only the button
     * inside it is swapped.
     */
    private LinearLayout recordingSection;
    private LinearLayout reminderSection;
    private View reminderButton;

    /**
     * Takes no arguments; the programme to show is read from DataStore when the view is created.
     */
    public static TVProgramFr newInstance() {
        TVProgramFr fragment = new TVProgramFr();
        fragment.initFragment();
        return fragment;
    }

    /**
     * Needs leftColumn and rightColumn, which onViewCreated assigns, so it must only run after
     * them. onViewCreated calls it as its last layout step.
     */
    @Override
    public void constructLayout() {
        Log.d(tag, "constructLayout");

        // Portrait uses one column that takes the whole padded width, and the right column is
        // hidden. Otherwise the padded width is split 60/40 between the left and right
        // columns.
        if (DisplayMgr.getInstance().getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            // Adding 0.5 before flooring rounds the dimension to the nearest pixel, so a value of
            // 47.6 px becomes a margin of 48.
            int margin = (int) Math.floor(getActivity().getResources().getDimension(R.dimen.stdPadding4X) + 0.5);
            int pw = DisplayMgr.getInstance().getScreenWidth() - (2 * margin);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) (pw * 1.0), LinearLayout.LayoutParams.MATCH_PARENT);
            leftColumn.setLayoutParams(layoutParams);
            rightColumn.setVisibility(View.GONE);
        } else {
            int margin = (int) Math.floor(getActivity().getResources().getDimension(R.dimen.stdPadding4X) + 0.5);
            int pw = DisplayMgr.getInstance().getScreenWidth() - (2 * margin);

            // Truncating splits the padded width 60/40. For example, a 1080 px screen with 48 px
            // margins gives pw 984, a left column of 590 (from 590.4) and a right column of 393
            // (from 393.6).
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) (pw * 0.6), LinearLayout.LayoutParams.MATCH_PARENT);
            leftColumn.setLayoutParams(layoutParams);
            rightColumn.setVisibility(View.VISIBLE);
            layoutParams = new LinearLayout.LayoutParams((int) (pw * 0.4), LinearLayout.LayoutParams.MATCH_PARENT);
            rightColumn.setLayoutParams(layoutParams);
        }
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

        View root = inflater.inflate(R.layout.layout_program_details, container, false);
        Helper.setDefaultBackground(root);

        // Disabling splitting sends a multi-touch gesture to one child only, so two buttons in the
        // container cannot be pressed at once.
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

        // Refreshed again on each resume, not only when the view is first built.
        ScreenMgr.getInstance().refresh();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(tag, "onViewCreated");

        /* Create the Data */
        asset = dataStore.getCarouselAsset();

        epgEvent = asset.epgEvent;

        program = dataStore.getGridAsset(); // Grid Asset

        /* Create the Toolbar */
        String title = dataStore.translate("_Program_").toUpperCase();
        Menu.Icon[] icons = {Menu.Icon.IC_BACK};
        Helper.setupToolbar(getActivity(), view, title, icons);

        /* Create the UI */
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ComponentFactory factory = ComponentFactory.getInstance();

        LinearLayout topContainer = view.findViewById(R.id.llTop);
        LinearLayout centerContainer = view.findViewById(R.id.llCenter);
        leftColumn = view.findViewById(R.id.llCenterLeft);
        rightColumn = view.findViewById(R.id.llCenterRight);
        LinearLayout bottomContainer = view.findViewById(R.id.llBottom);

        // In portrait the action sections go to the bottom container under the info. Otherwise
        // they go to the right column.
        if (DisplayMgr.getInstance().getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            // Both orientations put the text info in the left column. Only the target for buttons
            // and sections changes.
            infoContainer = view.findViewById(R.id.llCenterLeft);
            sectionContainer = view.findViewById(R.id.llBottom);
        } else {
            infoContainer = view.findViewById(R.id.llCenterLeft);
            sectionContainer = view.findViewById(R.id.llCenterRight);
        }

        /* Header */
        LinearLayout bodyTitleTmpl = (LinearLayout) inflater.inflate(R.layout.tmpl_text_body_title, infoContainer, false);
        // Zero padding puts the header title flush with the container edges, unlike the channel
        // title below, which keeps the template padding.
        bodyTitleTmpl.setPadding(0, 0, 0, 0);

        TextViewBodyTitle txtBodyTitle = bodyTitleTmpl.findViewById(R.id.txtBodyTitle);
        txtBodyTitle.setText(asset.name);

        infoContainer.addView(bodyTitleTmpl);

        /* Channel */
        LinearLayout bodyTitleTmp = (LinearLayout) inflater.inflate(R.layout.tmpl_text_body_title, infoContainer, false);
        txtBodyTitle = bodyTitleTmp.findViewById(R.id.txtBodyTitle);
        txtBodyTitle.setText(program.title);
        txtBodyTitle.setFont(getActivity(), "MONTSERRAT_LIGHT");
        infoContainer.addView(bodyTitleTmp);

        /* Date */
        TextViewBody txtBodyDate = (TextViewBody) inflater.inflate(R.layout.tmpl_text_body, infoContainer, false);
        txtBodyDate.setFont(getActivity(), "MONTSERRAT_SEMI_BOLD");
        String dateString;
        // The start timestamp gets the full date, weekday and time, and the end timestamp adds
        // only ". HH.mm". The result reads as the start time followed by ". " and the end time.
        dateString = DateUtils.formatDate(epgEvent.startDate, "dd.MM.yyyy . EEEE . HH.mm");
        dateString += DateUtils.formatDate(epgEvent.endDate, ". HH.mm");
        if (!Helper.isEmpty(epgEvent.recording)) {
            // The status id is built into the translation key, so status id 2 looks up
            // "_recording_status_2_". The status is only appended when the event carries a
            // recording.
            dateString += " (" + dataStore.translate("_recording_status_" + epgEvent.recording.statusId + "_") + ")";
        }
        txtBodyDate.setText(dateString);
        infoContainer.addView(txtBodyDate);

        /* Description */
        if (!Helper.isEmpty(program.summaryShort)) {
            // Inflating against infoContainer only supplies its layout params. The section is
            // actually added to bottomContainer, in both orientations.
            LinearLayout detailSection =
                    (LinearLayout) inflater.inflate(R.layout.tmpl_asset_detail, infoContainer, false);
            // Inflated with a null parent, so detailSection gives the text view default layout
            // params when it is added.
            TextView detailData = (TextViewBody) inflater.inflate(R.layout.tmpl_text_body, null, false);
            detailData.setText(program.summaryShort);
            detailSection.addView(detailData);
            bottomContainer.addView(detailSection);
        }

        // Video buttons are added first, so they sit at the top of the section container, above
        // pay plans, recording, reminder and share.
        factory.addVideoButtons(sectionContainer, asset);

        /* Sections */
        // Packages or payPlans

        if (Helper.isEmpty(asset.entitlements)) {

            // PayPlans
            if (!Helper.isEmpty(asset.payPlans)) {
                Log.d(tag, "mAsset.payPlans size: " + asset.payPlans.size());

                LinearLayout sectionMain =
                        (LinearLayout) inflater.inflate(R.layout.tmpl_detail_section, sectionContainer, false);
                sectionContainer.addView(sectionMain);

                for (int i = 0; i < asset.payPlans.size(); i++) {
                    // Each pay plan is stamped with the carousel asset id before the list is built
                    // from it.
                    asset.payPlans.get(i).setAssetId(asset.id);
                }

                factory.createPayPlanList(sectionMain, asset.payPlans);
            }

            // Packages
            ArrayList<Asset> packages = asset.packages;
            if (!Helper.isEmpty(packages)) {

                LinearLayout sectionMain =
                        (LinearLayout) inflater.inflate(R.layout.tmpl_detail_section, sectionContainer, false);
                sectionContainer.addView(sectionMain);

                ArrayList<PayPlan> payPlans = new ArrayList<>();
                // The loop variable hides the asset field, so each pay plan gets the id of its own
                // package, not of the carousel asset.
                for (Asset asset : packages) {
                    for (PayPlan payplan : asset.payPlans) {
                        payplan.setAssetId(asset.id);
                        payPlans.add(payplan);
                    }
                }

                // The section container has already been added, so it stays in the layout even
                // when no package has pay plans; only the list is skipped.
                if (payPlans.size() > 0) {
                    factory.createPayPlanList(sectionMain, payPlans);
                }
            }
        }

        // Action Recording
        // Action Reminder

        recordingSection = (LinearLayout) inflater.inflate(R.layout.tmpl_detail_section, sectionContainer, false);
        sectionContainer.addView(recordingSection);

        reminderSection = (LinearLayout) inflater.inflate(R.layout.tmpl_detail_section, sectionContainer, false);
        sectionContainer.addView(reminderSection);
        // Must run after both sections exist, because updateActionButtons adds its buttons to
        // them.
        updateActionButtons();


        // Actions
        LinearLayout sectionMain =
                (LinearLayout) inflater.inflate(R.layout.tmpl_detail_section, sectionContainer, false);
        sectionContainer.addView(sectionMain);

        View buttonView = inflater.inflate(R.layout.tmpl_button, sectionMain, false);
        sectionMain.addView(buttonView);

        MaterialItem button = new MaterialItem(buttonView, MaterialViewType.BUTTON_SECONDARY,
                dataStore.translate("_Share_"), false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(tag, "onclick SHARE");
                // The link is base host, language, "/search/", id and slug. For example, id 42 and
                // slug "news" end the URL with "/search/42/news".
                String url = DeodApiClient.getBaseHost()
                        + DeodApiClient.getLanguage()
                        + "/search/"
                        + program.id
                        + "/"
                        + program.slug;
                Helper.shareText(getActivity(), url);
            }
        });
        Helper.configureMaterialItem(getActivity(), button);

        /* Description */
        if (!Helper.isEmpty(program.summaryLong)) {
            // The long description gets a translated synopsis heading and goes to bottomContainer
            // after the short description, if the short one was added.
            LinearLayout detailSection =
                    (LinearLayout) inflater.inflate(R.layout.tmpl_asset_detail, infoContainer, false);

            // Title
            TextViewBody detailTitle =
                    (TextViewBody) inflater.inflate(R.layout.tmpl_text_body, detailSection, false);
            detailTitle.setFont(getActivity(), "MONTSERRAT_SEMI_BOLD");
            String sTitle = dataStore.translate("_synopsis_");
            detailTitle.setText(sTitle);
            detailSection.addView(detailTitle);

            // Body
            TextView detailData = (TextViewBody) inflater.inflate(R.layout.tmpl_text_body, null, false);
            detailData.setText(program.summaryLong);
            detailSection.addView(detailData);

            bottomContainer.addView(detailSection);
        }

        ScreenMgr.getInstance().refresh();

        // Runs after leftColumn and rightColumn have been assigned above, which constructLayout
        // requires.
        constructLayout();

        // The screen is reported as type and name joined by a colon, such as "movie:Title".
        Helper.setAnalyticsScreen(getActivity(), program.type + ":" + program.name);
    }

    /**
     * Can run many times: first from onViewCreated, then after each successful add or remove. Each
     * run replaces the previous button rather than stacking a new one. A section whose event has
     * neither action string ends up empty.
     */
    @Override
    public void updateActionButtons() {

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Recording Section
        if (recordingButton != null) {
            // Removing the old button first keeps each section to at most one button, however
            // often this runs.
            recordingSection.removeView(recordingButton);
        }

        // If both strings were present, the add action wins: the label and the click path both
        // test addRecording first.
        boolean addRecording = epgEvent.actions.contains("add-recording");
        boolean removeRecording = epgEvent.actions.contains("remove-recording");

        if (addRecording || removeRecording) {
            recordingButton = inflater.inflate(R.layout.tmpl_button, recordingSection, false);
            recordingSection.addView(recordingButton);
            String label = dataStore.translate(
                    addRecording ? "_Add_Recording_" : "_Remove_Recording_");

            MaterialItem button = new MaterialItem(recordingButton, MaterialViewType.BUTTON_SECONDARY,
                    label, false, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // addRecording is captured when the button is built. After a successful
                        // call the button is rebuilt, so the next click sees the new state.
                        if (addRecording) {
                            Log.d(tag, "Clicked to Set Recording");
                            AccountMgr.getInstance().setRecording(epgEvent.id,
                                    new AccountMgr.OnTaskCompleted() {
                                @Override
                                public void onResult(boolean success) {
                                    if (success) {
                                        // The action strings are swapped before the detach check,
                                        // so the event stays in step with the server even if the
                                        // fragment is gone. The next rebuild then shows the right
                                        // label.
                                        epgEvent.actions.remove("add-recording");
                                        epgEvent.actions.add("remove-recording");
                                        // After detach there is no activity to inflate views or
                                        // look up fragments, so only the data change is kept.
                                        if (getActivity() == null) {
                                            return;
                                        }
                                        updateActionButtons();

                                        // Notify My Library > Recordings Fragment to reload data
                                        BaseFragment fragment =
                                                (BaseFragment) getActivity().getSupportFragmentManager().findFragmentByTag("tv.galderel.vod.fragments.menu.myAccount.myLibrary.MyRecordingsFr");
                                        if (fragment != null) {
                                            fragment.invalidateData();
                                            Observable<ApiResponse> obsApiMenuTV =
                                                    DeodApiClient.getInstance().getMenuTv();
                                            obsApiMenuTV
                                                    .subscribeOn(Schedulers.io())
                                                    .observeOn(AndroidSchedulers.mainThread())
                                                    .subscribe(new Observer<ApiResponse>() {
                                                        @Override
                                                        public void onNext(ApiResponse response) {
                                                            DataStore.getInstance().setNavAssets((ArrayList) response.result);
                                                            DataStore.getInstance().setMetaData(response.metaData);
                                                        }

                                                        // A failed fetch is ignored, so DataStore keeps its
                                                        // earlier navigation assets and metadata.
                                                        @Override
                                                        public void onError(Throwable e) {

                                                        }

                                                        @Override
                                                        public void onCompleted() {

                                                        }
                                                    });
                                        }
                                    }

                                }
                            });
                        } else {
                            Log.d(tag, "Clicked to Remove Recording");
                            // Mirrors the add path: it restores "add-recording", rebuilds the
                            // buttons and refreshes the recordings fragment and the TV menu.
                            AccountMgr.getInstance().deleteRecording(epgEvent.id,
                                    new AccountMgr.OnTaskCompleted() {
                                @Override
                                public void onResult(boolean success) {
                                    if (success) {
                                        epgEvent.actions.remove("remove-recording");
                                        epgEvent.actions.add("add-recording");
                                        if (getActivity() == null) {
                                            return;
                                        }
                                        updateActionButtons();

                                        // Notify My Library > Recordings Fragment to reload data
                                        BaseFragment fragment =
                                                (BaseFragment) getActivity().getSupportFragmentManager().findFragmentByTag("tv.galderel.vod.fragments.menu.myAccount.myLibrary.MyRecordingsFr");
                                        if (fragment != null) {
                                            fragment.invalidateData();
                                            Observable<ApiResponse> obsApiMenuTV =
                                                    DeodApiClient.getInstance().getMenuTv();
                                            obsApiMenuTV
                                                    .subscribeOn(Schedulers.io())
                                                    .observeOn(AndroidSchedulers.mainThread())
                                                    .subscribe(new Observer<ApiResponse>() {
                                                        @Override
                                                        public void onNext(ApiResponse response) {
                                                            DataStore.getInstance().setNavAssets((ArrayList) response.result);
                                                            DataStore.getInstance().setMetaData(response.metaData);
                                                        }

                                                        @Override
                                                        public void onError(Throwable e) {

                                                        }

                                                        @Override
                                                        public void onCompleted() {

                                                        }
                                                    });
                                        }
                                    }

                                }
                            });
                        }
                    }
                });

            // Two density-independent pixels are converted to pixels for the space under the
            // recording section.
            int padding = (int) DisplayMgr.dpToPx(2.0f, getActivity());
            recordingSection.setPadding(0, 0, 0, padding);

            Helper.configureMaterialItem(getActivity(), button);
        }

        // Reminder Section
        if (reminderButton != null) {
            reminderSection.removeView(reminderButton);
        }

        // Reminders follow the same rebuild pattern as recordings but notify no other fragment and
        // fetch nothing after success.
        boolean addReminder = epgEvent.actions.contains("add-reminder");
        boolean removeReminder = epgEvent.actions.contains("remove-reminder");

        if (addReminder || removeReminder) {
            reminderButton = inflater.inflate(R.layout.tmpl_button, reminderSection, false);
            reminderSection.addView(reminderButton);
            String label = dataStore.translate(
                    addReminder ? "_Set_Reminder_" : "_Remove_Reminder_");

            MaterialItem button = new MaterialItem(reminderButton, MaterialViewType.BUTTON_SECONDARY,
                    label, false, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (addReminder) {
                        Log.d(tag, "Clicked to Set Reminder");
                        AccountMgr.getInstance().setReminder(epgEvent.id,
                                new AccountMgr.OnTaskCompleted() {
                                @Override
                                public void onResult(boolean success) {
                                    // On failure the action strings and the button are left
                                    // unchanged, so the user can press it again.
                                    if (success) {
                                        epgEvent.actions.remove("add-reminder");
                                        epgEvent.actions.add("remove-reminder");
                                        if (getActivity() == null) {
                                            return;
                                        }
                                        updateActionButtons();
                                    }
                                }
                            });
                    } else {
                        Log.d(tag, "Clicked to Remove Reminder");
                        AccountMgr.getInstance().deleteReminder(epgEvent.id,
                                new AccountMgr.OnTaskCompleted() {
                                @Override
                                public void onResult(boolean success) {
                                    if (success) {
                                        epgEvent.actions.remove("remove-reminder");
                                        epgEvent.actions.add("add-reminder");
                                        if (getActivity() == null) {
                                            return;
                                        }
                                        updateActionButtons();
                                    }
                                }
                            });
                    }
                }
            });


            int padding = (int) DisplayMgr.dpToPx(2.0f, getActivity());
            reminderSection.setPadding(0, 0, 0, padding);

            Helper.configureMaterialItem(getActivity(), button);
        }

    }

}
