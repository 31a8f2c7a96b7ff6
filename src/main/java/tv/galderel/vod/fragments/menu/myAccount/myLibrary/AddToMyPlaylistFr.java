/*
 * Shows the user's playlists so that the asset passed to newInstance can be added to one of them,
 * and lets the user create a new playlist from the same screen. newInstance stores the asset, and
 * onCreate fetches the DataStore singleton. onViewCreated then uses DataStore for translated
 * labels and for the list handed to MyPlaylistsAdapter. The adapter's click listener starts one of
 * two async AccountMgr calls: creating a playlist from a dialog, which reloads the list on
 * success, or adding the asset to the tapped playlist, which leaves the screen on success. A
 * SearchView filters the adapter as the user types.
 */
package tv.galderel.vod.fragments.menu.myAccount.myLibrary;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import tv.galderel.vod.auth.AccountMgr;
import tv.galderel.vod.components.common.ContainerAdapter;
import tv.galderel.vod.components.customViews.CustomAlertDialog;
import tv.galderel.vod.components.customViews.EmptyRecyclerView;
import tv.galderel.vod.components.customViews.TextViewBody;
import tv.galderel.vod.components.rvMyLibrary.MyPlaylistsAdapter;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.enums.Menu;
import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.fragments.BaseFragment;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

public class AddToMyPlaylistFr extends BaseFragment {

    final static String TAG = MyPlaylistsFr.class.getSimpleName();

    private EmptyRecyclerView recyclerView;

    DataStore dataStore;

    /**
     * The asset to be added to a playlist. Its id is the second argument to addToContainer when a
     * playlist row is tapped, and only newInstance or setAsset assign it.
     */
    Asset asset;

    /**
     * Runs the base initFragment and then stores the asset, so the asset is set before any view
     * callback reads it.
     */
    public static AddToMyPlaylistFr newInstance(Asset asset) {
        AddToMyPlaylistFr fragment = new AddToMyPlaylistFr();
        fragment.initFragment();
        fragment.setAsset(asset);
        return fragment;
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
        View view = inflater.inflate(R.layout.layout_add_to_my_playlist, container, false);
        Helper.setDefaultBackground(view);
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
        ScreenMgr.getInstance().refreshScreen();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");

        String titleName = dataStore.translate("_My_Playlists_").toUpperCase();
        Helper.setupToolbar(getActivity(), view, titleName, new Menu.Icon[]{Menu.Icon.IC_CLOSE});

        recyclerView = view.findViewById(R.id.rvContainer);
        recyclerView.setHasFixedSize(true);

        View emptyView = view.findViewById(R.id.rvContainerEmptyView);
        ((TextViewBody) emptyView.findViewById(R.id.txtMsgNoItem)).setText(dataStore.translate("_msg_my_playlists_no_item_"));
        recyclerView.setEmptyView(emptyView);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // The rows are the DataStore asset list passed through Helper.filterUserAssets. The same
        // expression is run again after a playlist is created, so the adapter picks up the updated
        // DataStore contents.
        ArrayList<Asset> list = Helper.filterUserAssets(dataStore.getListAssets());
        MyPlaylistsAdapter adapter = new MyPlaylistsAdapter(list);
        // Edit mode stays off, and the create option is enabled with a translated label; clicks on
        // it arrive in onAddClick below.
        adapter.setEditMode(false);
        adapter.setCreateOption(true, dataStore.translate("_Create_Playlist_"));

        adapter.setOnItemClickListener(new ContainerAdapter.OnItemClickListener<Asset>() {
            @Override
            public boolean onAddClick() {
                Log.d(TAG, "onCreateItemClick");

                CustomAlertDialog customDialog = new CustomAlertDialog(getActivity());
                customDialog.setTitle(dataStore.translate("_Create_Playlist_"));
                customDialog.setInputText("");
                customDialog.setNegativeText(dataStore.translate("_Cancel_"));
                customDialog.setPositiveText(dataStore.translate("_Save_"));

                // The Dialog is fetched once and captured by both button handlers, so each handler
                // cancels the same window.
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
                        // The typed name is sent as entered, with null as the second argument. The
                        // dialog is cancelled on either result, but the adapter is reloaded and
                        // redrawn only when the call reports success, so a failed create just
                        // closes the dialog.
                        AccountMgr.getInstance().createPlaylist(customDialog.getInputText(), null, new AccountMgr.OnTaskCompleted() {
                            @Override
                            public void onResult(boolean result) {
                                if (result) {
                                    adapter.setItems(Helper.filterUserAssets(dataStore.getListAssets()));
                                    adapter.notifyDataSetChanged();
                                }
                                dialog.cancel();
                            }
                        });
                    }
                });

                // Requesting a visible soft input state opens the keyboard together with the
                // dialog, ready for the playlist name.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                dialog.show();

                return false;
            }

            @Override
            public boolean onItemClick(Asset item) {
                Log.d(TAG, "onViewItemClick: " + item.title);
                // The tapped row is the target playlist and the stored asset is the content. On
                // success the screen goes back and a toast confirms the add; on failure nothing
                // happens and the list stays open.
                AccountMgr.getInstance().addToContainer(item.id, asset.id, new AccountMgr.OnTaskCompleted() {
                    @Override
                    public void onResult(boolean result) {
                        if (result) {
                            ScreenMgr.getInstance().goBack();
                            Toast.makeText(getActivity(), dataStore.translate("_msg_add_to_playlist_success_"), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                return false;
            }
        });

        recyclerView.setAdapter(adapter);

        /*************************************
         * SEARCH Start
         ****/
        final SearchView searchView = view.findViewById(R.id.searchView);
        // Tapping anywhere on the collapsed SearchView expands it, not only a tap on its icon.
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.setIconified(false);
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Every text change, including clearing the box, goes to the adapter's filter;
                // returning true marks the change as handled.
                adapter.getFilter().filter(s);
                return true;
            }
        });
        // This screen keeps the search bar but hides the edit button and the cancel/done bar, so
        // the list cannot be put into edit mode here.
        view.findViewById(R.id.layoutSearchEdit).setVisibility(View.VISIBLE);
        view.findViewById(R.id.editBtn).setVisibility(View.GONE);
        view.findViewById(R.id.layoutCancelDone).setVisibility(View.GONE);
        /**************************Search End*************************/
        ScreenMgr.getInstance().refreshScreen();
    }

    public void setAsset(Asset asset) {
        this.asset = asset;
    }
}
