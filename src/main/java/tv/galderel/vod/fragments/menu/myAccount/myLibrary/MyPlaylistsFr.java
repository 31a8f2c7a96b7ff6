/*
 * Lists the user's playlists from DataStore.getListAssets in a filterable list that can be
 * reordered by drag and includes a create option. onViewCreated builds the list and wires every
 * listener. The create option opens a name dialog that calls AccountMgr.createPlaylist, and
 * tapping a playlist hands that asset to AccountMgr.getMyPlaylist. Edit, Cancel and Done switch
 * between the search bar and an edit bar. Each refresh builds a new list from getListAssets, so
 * drags reorder only the adapter's copy until Done sends it through updateContainer.
 */
package tv.galderel.vod.fragments.menu.myAccount.myLibrary;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.ArrayList;

import tv.galderel.vod.auth.AccountMgr;
import tv.galderel.vod.components.common.ContainerAdapter;
import tv.galderel.vod.components.common.ContainerDragHelper;
import tv.galderel.vod.components.customViews.CustomAlertDialog;
import tv.galderel.vod.components.customViews.EmptyRecyclerView;
import tv.galderel.vod.components.customViews.TextViewBody;
import tv.galderel.vod.components.rvMyLibrary.MyPlaylistsAdapter;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.fragments.BaseFragment;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.uiconfig.UIConfigMgr;
import tv.telkomone.vod.R;

public class MyPlaylistsFr extends BaseFragment {

    private static final String TAG = MyPlaylistsFr.class.getSimpleName();

    private EmptyRecyclerView recyclerView;

    /**
     * Set in onCreate, which Android calls before onViewCreated reads it.
     */
    private DataStore dataStore;

    public static MyPlaylistsFr newInstance() {

        MyPlaylistsFr fragment = new MyPlaylistsFr();
        fragment.initArguments();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

        dataStore = DataStore.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView");

        // Only inflates the view; all setup waits for onViewCreated, when the view tree exists.
        return inflater.inflate(R.layout.tmpl_rv_container, container, false);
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

        recyclerView = (EmptyRecyclerView) v.findViewById(R.id.rvContainer);
        recyclerView.setHasFixedSize(true);

        // set empty view
        View emptyView = v.findViewById(R.id.rvContainerEmptyView);
        TextViewBody msgNoItem = emptyView.findViewById(R.id.txtMsgNoItem);
        msgNoItem.setText(dataStore.translate("_msg_my_playlists_no_item_"));
        recyclerView.setEmptyView(emptyView);

        // use a linear layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // Initialize adapter and items
        final MyPlaylistsAdapter adapter = new MyPlaylistsAdapter(new ArrayList<Asset>(dataStore.getListAssets()));
        adapter.setEditMode(false);
        // Enables the adapter's create entry with the translated label; tapping it reaches
        // onAddClick below.
        adapter.setCreateOption(true, dataStore.translate("_Create_Playlist_"));
        adapter.setOnItemClickListener(new ContainerAdapter.OnItemClickListener<Asset>() {
            @Override
            public boolean onAddClick() {
                Log.d(TAG, "onCreateItemClick");

                // Create playlist dialog
                CustomAlertDialog customDialog = new CustomAlertDialog(getActivity());
                customDialog.setTitle(dataStore.translate("_Create_Playlist_"));
                customDialog.setInputText("");
                customDialog.setNegativeText(dataStore.translate("_Cancel_"));
                customDialog.setPositiveText(dataStore.translate("_Save_"));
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

                        // The dialog text becomes the new playlist's name; the second argument is
                        // null here.
                        AccountMgr.getInstance().createPlaylist(customDialog.getInputText(), null, new AccountMgr.OnTaskCompleted() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    // On success the list is re-read from getListAssets. The
                                    // dialog is cancelled either way, with no message on failure.
                                    adapter.setItems(new ArrayList<Asset>(dataStore.getListAssets()));
                                    adapter.notifyDataSetChanged();
                                }

                                dialog.cancel();
                            }
                        });

                    }
                });

                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                dialog.show();
                return false;
            }

            @Override
            public boolean onItemClick(Asset asset) {
                Log.d(TAG, "onViewItemClick: " + asset.title);

                // No navigation happens in this fragment; the tap only passes the asset to
                // getMyPlaylist.
                AccountMgr.getInstance().getMyPlaylist(asset);

                return false;
            }
        });

        // Initiate drag helper
        ItemTouchHelper.Callback callback = new ContainerDragHelper(adapter);
        final ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        // The adapter keeps a reference to the helper, which is attached after the adapter is set.
        adapter.setTouchHelper(touchHelper);

        recyclerView.setAdapter(adapter);
        touchHelper.attachToRecyclerView(recyclerView);

        final SearchView searchView = (SearchView) v.findViewById(R.id.searchView);

        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expands the search field on any click on the view.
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
                // Filters on every text change; submit is left to SearchView's default handling
                // because it returns false.
                adapter.getFilter().filter(newText);
                return true;
            }
        });

        final View searchEditLayout = v.findViewById(R.id.layoutSearchEdit);
        searchEditLayout.setVisibility(View.VISIBLE);

        final View cancelDoneLayout = v.findViewById(R.id.layoutCancelDone);
        cancelDoneLayout.setVisibility(View.GONE);

        // Edit button
        Button editBtn = (Button) v.findViewById(R.id.editBtn);
        editBtn.setTextColor(UIConfigMgr.getInstance().getColors().accentColor);
        editBtn.setText(dataStore.translate("_Edit_"));
        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onEditButtonClick");

                searchEditLayout.setVisibility(View.GONE);
                cancelDoneLayout.setVisibility(View.VISIBLE);

                // Clearing the query fires onQueryTextChange when text was present, resetting any
                // filter before reordering begins.
                searchView.setQuery("", true);

                adapter.setEditMode(true);
                adapter.notifyDataSetChanged();
            }
        });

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

                // Discards unsaved reordering by re-reading the store's list.
                adapter.setItems(new ArrayList<Asset>(dataStore.getListAssets()));
                adapter.setEditMode(false);
                adapter.notifyDataSetChanged();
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

                // Sends the adapter's current order under the fixed key playlists. On failure the
                // edit bar stays shown and the reordered list is kept.
                AccountMgr.getInstance().updateContainer("playlists", adapter.getItems(), new AccountMgr.OnTaskCompleted() {
                    @Override
                    public void onResult(boolean success) {
                        if (success) {
                            searchEditLayout.setVisibility(View.VISIBLE);
                            cancelDoneLayout.setVisibility(View.GONE);

                            // After success, the list is re-read from the store rather than kept
                            // from the adapter.
                            adapter.setItems(new ArrayList<Asset>(dataStore.getListAssets()));
                            adapter.setEditMode(false);
                            adapter.notifyDataSetChanged();
                        }
                    }
                });

            }
        });

        ScreenMgr.getInstance().initHandler();
    }
}
