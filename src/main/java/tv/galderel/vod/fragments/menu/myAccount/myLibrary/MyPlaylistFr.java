/*
 * Shows one playlist taken from the data store's playlists asset: its poster, title, creator line
 * and child assets in a filterable list. When the current user created the playlist, it also
 * offers a Share action and an edit mode. onCreate caches the DataStore and onCreateView inflates
 * the layout. onViewCreated then builds every section, wires all listeners and ends by calling
 * constructLayout, which sizes the column and poster fields it has just assigned. Edit mode
 * reorders a copy of the children by drag. Cancel rebuilds that copy from the store, while Done
 * sends the title and order to AccountMgr.updatePlaylist and then refreshes everything from the
 * store.
 */
package tv.galderel.vod.fragments.menu.myAccount.myLibrary;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.ArrayList;

import tv.galderel.vod.auth.AccountMgr;
import tv.galderel.vod.components.common.ContainerAdapter;
import tv.galderel.vod.components.common.ContainerDragHelper;
import tv.galderel.vod.components.common.MaterialItem;
import tv.galderel.vod.components.customViews.CustomAlertDialog;
import tv.galderel.vod.components.customViews.EditTextFormField;
import tv.galderel.vod.components.customViews.EmptyRecyclerView;
import tv.galderel.vod.components.customViews.TextViewBody;
import tv.galderel.vod.components.customViews.TextViewBodyTitle;
import tv.galderel.vod.components.customViews.TextViewMenu;
import tv.galderel.vod.components.rvMyLibrary.MyPlaylistAdapter;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.NavAssetMgr;
import tv.galderel.vod.data.enums.MaterialViewType;
import tv.galderel.vod.data.enums.Menu;
import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.fragments.BaseFragment;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.uiconfig.DisplayMgr;
import tv.galderel.vod.uiconfig.UIConfigMgr;
import tv.galderel.vod.utilities.Helper;
import tv.galderel.vod.utilities.ImageLoader;
import tv.telkomone.vod.R;

public class MyPlaylistFr extends BaseFragment {

    static final String TAG = MyPlaylistFr.class.getSimpleName();

    private LinearLayout container;
    private EmptyRecyclerView recyclerView;
    /**
     * Column containers assigned in onViewCreated and resized by constructLayout; they stay null
     * until onViewCreated has run.
     */
    private LinearLayout centerLeft, centerMiddle, centerRight;
    /**
     * Kept as a field so constructLayout can give it a height derived from the column width and
     * the poster aspect value.
     */
    private ImageView poster;
    /**
     * Holds the owner actions: llBottom in portrait and llCenterRight otherwise, chosen in
     * onViewCreated.
     */
    private LinearLayout rightColumn;
    private String imageUrl = "";

    DataStore dataStore;

    /**
     * No playlist is passed in; the fragment reads the current playlist from DataStore when its
     * view is built.
     */
    public static MyPlaylistFr newInstance() {

        MyPlaylistFr fragment = new MyPlaylistFr();
        fragment.initArguments();

        return fragment;
    }

    /**
     * Reads the poster and column fields, so it must run after onViewCreated has assigned them;
     * onViewCreated calls it as its last step for that reason.
     */
    @Override
    public void constructLayout() {
        Log.d(TAG, "constructLayout");
        // Portrait uses two columns, each half the container width, with the middle column
        // hidden. Otherwise three columns are used.
        if(DisplayMgr.getInstance().getOrientation() == Configuration.ORIENTATION_PORTRAIT) {

            // Rounds the dimension to the nearest pixel. For example, 32.4 gives floor(32.9) = 32,
            // and on a 1080 px screen the container width is 1080 - 64 = 1016.
            int padding = (int) Math.floor(this.getActivity().getResources().getDimension(R.dimen.stdPadding4X) + 0.5);
            int mainContainerWidth = DisplayMgr.getInstance().getScreenWidth() - (padding * 2);

            centerMiddle.setVisibility(View.GONE);

            // Each of the two visible columns gets half the width, e.g. 1016 * 0.5 = 508 px.
            int centralLeftRightWidth = (int) (mainContainerWidth * 0.5);

            LinearLayout.LayoutParams paramsCenterLeft = new LinearLayout.LayoutParams(centralLeftRightWidth, LinearLayout.LayoutParams.MATCH_PARENT);
            centerLeft.setLayoutParams(paramsCenterLeft);

            // Poster height is the column width divided by the aspect value, so with an aspect of
            // 0.5 a 508 px wide poster is 1016 px tall.
            LinearLayout.LayoutParams paramsPoster = new LinearLayout.LayoutParams(centralLeftRightWidth, (int) (mainContainerWidth * 0.5 / DisplayMgr.getInstance().getPosterConfig().aspectRatio.aspect));
            poster.setLayoutParams(paramsPoster);

            LinearLayout.LayoutParams paramsCenterRight = new LinearLayout.LayoutParams(centralLeftRightWidth, LinearLayout.LayoutParams.MATCH_PARENT);
            centerRight.setLayoutParams(paramsCenterRight);
        } else {
            int padding = (int) Math.floor(this.getActivity().getResources().getDimension(R.dimen.stdPadding4X) + 0.5);

            int mainContainerWidth = DisplayMgr.getInstance().getScreenWidth() - (padding * 2);
            // Landscape split: with a 1016 px container, 30% is 304 px (304.8 truncated) and 40%
            // is 406 px (406.4 truncated).
            int centralLeftRightWidth = (int) (mainContainerWidth * 0.3);
            int centerMiddleWidth = (int) (mainContainerWidth * 0.4);

            LinearLayout.LayoutParams paramsCenterLeft = new LinearLayout.LayoutParams(centralLeftRightWidth, LinearLayout.LayoutParams.MATCH_PARENT);
            centerLeft.setLayoutParams(paramsCenterLeft);

            LinearLayout.LayoutParams paramsPoster = new LinearLayout.LayoutParams(centralLeftRightWidth , (int) (mainContainerWidth * 0.3 / DisplayMgr.getInstance().getPosterConfig().aspectRatio.aspect));
            poster.setLayoutParams(paramsPoster);

            // Set back to VISIBLE explicitly because the portrait branch hides this column.
            centerMiddle.setVisibility(View.VISIBLE);

            // The middle column takes the 30% width and the right column, which holds the owner
            // actions, takes the 40% width.
            LinearLayout.LayoutParams paramsCenterMiddle = new LinearLayout.LayoutParams(centralLeftRightWidth , LinearLayout.LayoutParams.MATCH_PARENT);
            centerMiddle.setLayoutParams(paramsCenterMiddle);

            LinearLayout.LayoutParams paramsCenterRight = new LinearLayout.LayoutParams(centerMiddleWidth , LinearLayout.LayoutParams.MATCH_PARENT);
            centerRight.setLayoutParams(paramsCenterRight);

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

        // Cached here because onViewCreated, which Android calls after onCreate, reads it
        // throughout.
        dataStore = DataStore.getInstance();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView");

        View view = inflater.inflate(R.layout.layout_my_playlist, container, false);
        Helper.setDefaultBackground(view);

        this.container = (LinearLayout) view.findViewById(R.id.llContainer);
        // Turns off split touches, so separate children of the container cannot each take a
        // different simultaneous pointer.
        this.container.setMotionEventSplittingEnabled(false);


        return view;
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

        ScreenMgr.getInstance().initHandler();
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {

        Log.d(TAG, "onViewCreated");

        LayoutInflater inflater;

        inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Toolbar with an empty title and only the back icon.
        Helper.setupToolbar(getActivity(), v, "", new Menu.Icon[] { Menu.Icon.IC_BACK });

        LinearLayout llTop = (LinearLayout) v.findViewById(R.id.llTop);
        LinearLayout llCenter = (LinearLayout) v.findViewById(R.id.llCenter);

        centerLeft = (LinearLayout) v.findViewById(R.id.llCenterLeft);
        centerMiddle = (LinearLayout) v.findViewById(R.id.llCenterMiddle);
        centerRight = (LinearLayout) v.findViewById(R.id.llCenterRight);

        LinearLayout llLeft, llRight;

        // In portrait the two content columns are swapped: the poster goes in llCenterRight,
        // the details go in llCenterLeft, and owner actions go in llBottom.
        if(DisplayMgr.getInstance().getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            llLeft = (LinearLayout) v.findViewById(R.id.llCenterRight);
            llRight = (LinearLayout) v.findViewById(R.id.llCenterLeft);
            rightColumn = (LinearLayout) v.findViewById(R.id.llBottom);
        } else {
            llLeft = (LinearLayout) v.findViewById(R.id.llCenterLeft);
            llRight = (LinearLayout) v.findViewById(R.id.llCenterMiddle);
            rightColumn = (LinearLayout) v.findViewById(R.id.llCenterRight);
        }

        // Poster image
        imageUrl = Helper.getImageUrl(dataStore.getPlaylistsAsset().images, DisplayMgr.getInstance().getPosterConfig().aspectRatio, DisplayMgr.getInstance().getPosterConfig().imageSize);

        // Inflated without attaching so it can be held in the poster field that constructLayout
        // later resizes.
        View view = inflater.inflate(R.layout.tmpl_poster, llLeft, false);
        poster = (ImageView) view;
        llLeft.addView(poster);

        ImageLoader.loadImage(poster, imageUrl);

        // Title
        LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.tmpl_text_body_title, llTop, false);
        // Final so the Done callback can update this title after a successful save.
        final TextViewBodyTitle title = ll.findViewById(R.id.txtBodyTitle);

        title.setText(dataStore.getPlaylistsAsset().title);
        llTop.addView(ll);

        // "By"
        if (dataStore.getPlaylistsAsset().createdBy != null) {
            // This details row is added only when the asset has a creator; otherwise the details
            // column gets nothing here.
            ll = (LinearLayout) inflater.inflate(R.layout.tmpl_asset_detail, llRight, false);

            TextViewBody txt = (TextViewBody) inflater.inflate(R.layout.tmpl_text_body, null, false);

            txt.setText(DataStore.getInstance().translate("_by_") + " " + dataStore.getPlaylistsAsset().createdBy.getDisplayName());

            ll.addView(txt);
            llRight.addView(ll);
        }

        // Controls both the Share section and whether the Edit button stays visible, so a
        // non-owner can never reach Cancel or Done.
        final boolean isOwner = Helper.isCreatedByCurrentUser(dataStore.getPlaylistsAsset());

        if (isOwner) {
            ll = (LinearLayout) inflater.inflate(R.layout.tmpl_detail_section, rightColumn, false);
            rightColumn.addView(ll);

            // Share button
            View new_view = inflater.inflate(R.layout.tmpl_button, ll, false);
            ll.addView(new_view);
            // The dialog opened by this item passes its free-text input, together with the
            // playlist id, to AccountMgr.sharePlaylist as the share target.
            MaterialItem share = new MaterialItem(new_view, MaterialViewType.BUTTON_SECONDARY, dataStore.translate("_Share_"), false, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Log.d(TAG, "onclick SHARE");

                    CustomAlertDialog customDialog = new CustomAlertDialog(getActivity());
                    customDialog.setTitle(dataStore.translate("_Share_Playlist_"));
                    customDialog.setInputText("");
                    customDialog.setNegativeText(dataStore.translate("_Cancel_"));
                    customDialog.setPositiveText(dataStore.translate("_Share_"));
                    final Dialog dialog = customDialog.getDialog();

                    customDialog.setNegativeClick(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.d(TAG, "negative click");

                            dialog.cancel();
                        }
                    });

                    customDialog.setPositiveClick(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.d(TAG, "positive click");

                            AccountMgr.getInstance().sharePlaylist(dataStore.getPlaylistsAsset().id, customDialog.getInputText(), new AccountMgr.OnTaskCompleted() {
                                @Override
                                public void onResult(boolean success) {
                                    // The toast appears only on success, but the dialog is
                                    // cancelled in both cases, so a failed share closes it with no
                                    // message.
                                    if (success) {
                                        Toast.makeText(getActivity(), dataStore.translate("_msg_share_playlist_success_"), Toast.LENGTH_SHORT).show();
                                    }

                                    dialog.cancel();
                                }
                            });

                        }
                    });

                    // Requests the soft keyboard together with the dialog so the input is ready
                    // for typing.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    dialog.show();
                }
            });
            Helper.configureMaterialItem(getActivity(), share);
        }

        recyclerView = (EmptyRecyclerView) v.findViewById(R.id.rvContainer);
        recyclerView.setHasFixedSize(true);

        // set empty view
        View emptyView = v.findViewById(R.id.rvContainerEmptyView);
        TextViewBody msgNoItem = emptyView.findViewById(R.id.txtMsgNoItem);
        msgNoItem.setText(dataStore.translate("_msg_my_playlist_no_item_"));
        recyclerView.setEmptyView(emptyView);

        // use a linear layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // Initialize adapter and items
        final MyPlaylistAdapter adapter = new MyPlaylistAdapter(new ArrayList<Asset>(dataStore.getPlaylistsAsset().childs));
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

                // Opens the child asset, passing its container type, playlist id and position as
                // context.
                NavAssetMgr.getInstance().loadAssetWithParams(asset.id, null, asset.getContainerType(), asset.getContainerPlaylistId(), asset.getContainerPosition());

                return false;
            }
        });

        // Initiate drag helper
        ItemTouchHelper.Callback callback = new ContainerDragHelper(adapter);
        // The adapter keeps a reference to the helper, and the helper is attached only after the
        // adapter is set on the RecyclerView.
        final ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        adapter.setTouchHelper(touchHelper);

        recyclerView.setAdapter(adapter);
        touchHelper.attachToRecyclerView(recyclerView);

        final SearchView searchView = (SearchView) v.findViewById(R.id.searchView);

        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expands the search field on a click anywhere on the view, not only on its icon.
                searchView.setIconified(false);
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters the adapter on every text change; submitting adds nothing, since
                // onQueryTextSubmit returns false.
                adapter.getFilter().filter(newText);
                return true;
            }
        });

        final View searchEditLayout = v.findViewById(R.id.layoutSearchEdit);
        searchEditLayout.setVisibility(View.VISIBLE);

        final View cancelDoneLayout = v.findViewById(R.id.layoutCancelDone);
        cancelDoneLayout.setVisibility(View.GONE);

        final EditTextFormField titleEdit = (EditTextFormField) v.findViewById(R.id.titleEdit);
        titleEdit.setTextColor(UIConfigMgr.getInstance().getColors().accentColor);
        RelativeLayout rlTitle = (RelativeLayout) v.findViewById(R.id.rlTitle);
        final TextViewMenu menu = rlTitle.findViewById(R.id.txtTitle);

        // Edit button
        final Button editBtn = (Button) v.findViewById(R.id.editBtn);
        editBtn.setTextColor(UIConfigMgr.getInstance().getColors().accentColor);
        editBtn.setText(dataStore.translate("_Edit_"));
        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onEditButtonClick");

                searchEditLayout.setVisibility(View.GONE);
                cancelDoneLayout.setVisibility(View.VISIBLE);
                // Prefills the title field with the stored title passed through translate.
                titleEdit.setText(dataStore.translate(dataStore.getPlaylistsAsset().title));
                titleEdit.setVisibility(View.VISIBLE);

                // Clearing the query fires onQueryTextChange when text was present, so any active
                // filter is reset before edit mode starts.
                searchView.setQuery("", true);

                adapter.setEditMode(true);
                adapter.notifyDataSetChanged();
            }
        });

        if (!isOwner) {
            editBtn.setVisibility(View.GONE);
        }

        // Cancel button
        Button cancelBtn = (Button) v.findViewById(R.id.cancelBtn);
        cancelBtn.setTextColor(UIConfigMgr.getInstance().getColors().accentColor);
        cancelBtn.setText(dataStore.translate("_Cancel_"));
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onCancelButtonClick");

                searchEditLayout.setVisibility(View.VISIBLE);
                cancelDoneLayout.setVisibility(View.GONE);
                titleEdit.setVisibility(View.GONE);

                // Discards unsaved drags and title edits by rebuilding the list from the store's
                // children.
                adapter.setItems(new ArrayList<Asset>(dataStore.getPlaylistsAsset().childs));
                adapter.setEditMode(false);
                adapter.notifyDataSetChanged();

                Helper.hideKeyboard(getActivity(), titleEdit);
            }
        });

        // Done button
        Button doneBtn = (Button) v.findViewById(R.id.doneBtn);
        doneBtn.setTextColor(UIConfigMgr.getInstance().getColors().accentColor);
        doneBtn.setText(dataStore.translate("_Done_"));
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onDoneButtonClick");
                // Sends the edited title and the adapter's current order. On failure nothing here
                // runs, so the screen stays in edit mode with the edits kept.
                AccountMgr.getInstance().updatePlaylist(dataStore.getPlaylistsAsset().id, titleEdit.getText().toString(), adapter.getItems(), new AccountMgr.OnTaskCompleted() {
                    @Override
                    public void onResult(boolean success) {
                        if (success) {

                            titleEdit.setVisibility(View.GONE);
                            searchEditLayout.setVisibility(View.VISIBLE);
                            cancelDoneLayout.setVisibility(View.GONE);
                            // After success, both title views and the list are read again from the
                            // store's asset, not from the edited field.
                            menu.setText(dataStore.getPlaylistsAsset().title);
                            title.setText(dataStore.getPlaylistsAsset().title);
                            adapter.setItems(new ArrayList<Asset>(dataStore.getPlaylistsAsset().childs));
                            adapter.setEditMode(false);
                            adapter.notifyDataSetChanged();

                            // The tag string must match the one MyLibraryFr was added under. If
                            // that fragment is not in the activity, no reload is done.
                            if (getActivity() != null) {
                                Helper.hideKeyboard(getActivity(), titleEdit);
                                BaseFragment myLibrary = (BaseFragment) getActivity().getSupportFragmentManager().findFragmentByTag("tv.galderel.vod.fragments.menu.myAccount.myLibrary.MyLibraryFr");
                                if (myLibrary != null) {
                                    myLibrary.reload();
                                }
                            }
                        }
                    }
                });
            }
        });


        // constructLayout comes last because it sizes the poster and column fields assigned above.
        ScreenMgr.getInstance().initHandler();
        this.constructLayout();
    }
}
