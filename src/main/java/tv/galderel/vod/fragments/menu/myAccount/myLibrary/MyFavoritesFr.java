/*
 * Shows the assets that DataStore returns from getFeaturedAssets as the favorites list, opens an
 * asset when it is tapped, and has an edit mode with drag support whose result is saved to the
 * account. onViewCreated wires up the list, a drag helper, a search filter and three buttons. The
 * buttons switch the screen between a browse state, where the search bar is shown, and an edit
 * state, where cancel/done are shown. The adapter works on its own copy of the list. Cancel and a
 * successful Done both replace that copy with a fresh one from DataStore; Done first sends the
 * adapter's current items to AccountMgr.updateContainer.
 */
package tv.galderel.vod.fragments.menu.myAccount.myLibrary;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import tv.galderel.vod.auth.AccountMgr;
import tv.galderel.vod.components.common.ContainerAdapter;
import tv.galderel.vod.components.common.ContainerDragHelper;
import tv.galderel.vod.components.customViews.EmptyRecyclerView;
import tv.galderel.vod.components.customViews.TextViewBody;
import tv.galderel.vod.components.rvMyLibrary.MyFavoritesAdapter;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.NavAssetMgr;
import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.fragments.BaseFragment;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.uiconfig.UIConfigMgr;
import tv.telkomone.vod.R;

public class MyFavoritesFr extends BaseFragment {

    private static final String TAG = MyFavoritesFr.class.getSimpleName();

    private EmptyRecyclerView recyclerView;
    private DataStore dataStore;

    public static MyFavoritesFr newInstance() {
        MyFavoritesFr fragment = new MyFavoritesFr();
        fragment.initFragment();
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
        ScreenMgr.getInstance().refreshScreen();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");

        recyclerView = view.findViewById(R.id.rvContainer);
        recyclerView.setHasFixedSize(true);

        View emptyView = view.findViewById(R.id.rvContainerEmptyView);
        ((TextViewBody) emptyView.findViewById(R.id.txtMsgNoItem)).setText(dataStore.translate("_msg_my_favorites_no_item_"));
        recyclerView.setEmptyView(emptyView);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // Wrapping the result in a new ArrayList gives the adapter a list it can change during
        // editing without changing the DataStore list itself.
        ArrayList<Asset> list = new ArrayList<>(dataStore.getFeaturedAssets());
        final MyFavoritesAdapter adapter = new MyFavoritesAdapter(list);
        // The list starts in browse mode; the Edit button below switches edit mode on.
        adapter.setEditMode(false);

        adapter.setOnItemClickListener(new ContainerAdapter.OnItemClickListener<Asset>() {
            @Override
            public boolean onAddClick() {
                Log.d(TAG, "onCreateItemClick");
                return false;
            }

            @Override
            public boolean onItemClick(Asset item) {
                Log.d(TAG, "onViewItemClick: " + item.title);
                // Opens the asset by passing its id along with the container type, playlist id and
                // position read from the item; the second argument is null.
                NavAssetMgr.getInstance().loadAssetWithParams(item.id, null, item.getContainerType(), item.getContainerPlaylistId(), item.getContainerPosition());
                return false;
            }
        });

        // The callback is built on the adapter and the helper is handed to the adapter. Only after
        // setAdapter is the helper attached to the RecyclerView, so the adapter and the drag
        // handling share one helper.
        ContainerDragHelper callback = new ContainerDragHelper(adapter);
        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        adapter.setTouchHelper(touchHelper);
        recyclerView.setAdapter(adapter);
        touchHelper.attachToRecyclerView(recyclerView);

        /*************************************
         * SEARCH Start
         ****/
        final SearchView searchView = view.findViewById(R.id.searchView);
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
                // Each query change goes to the adapter's filter and returns true as handled;
                // submit returns false.
                adapter.getFilter().filter(s);
                return true;
            }
        });
        // The screen starts in browse state, with the search/edit bar shown and the cancel/done
        // bar hidden; the three buttons below switch between these two layouts.
        final View searchEditLayout = view.findViewById(R.id.layoutSearchEdit);
        searchEditLayout.setVisibility(View.VISIBLE);
        final View cancelDoneLayout = view.findViewById(R.id.layoutCancelDone);
        cancelDoneLayout.setVisibility(View.GONE);

        final Button editButton = view.findViewById(R.id.editBtn);
        // All three buttons take their text color from UIConfigMgr's buttonTextColor and their
        // label from a DataStore translation.
        editButton.setTextColor(UIConfigMgr.getInstance().getColors().buttonTextColor);
        editButton.setText(dataStore.translate("_Edit_"));
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onEditButtonClick");
                searchEditLayout.setVisibility(View.GONE);
                cancelDoneLayout.setVisibility(View.VISIBLE);
                // Setting an empty query with submit set to true also fires onQueryTextChange,
                // which passes an empty string to the adapter's filter before edit mode is
                // switched on.
                searchView.setQuery("", true);
                adapter.setEditMode(true);
                adapter.notifyDataSetChanged();
            }
        });

        Button cancelButton = view.findViewById(R.id.cancelBtn);
        cancelButton.setTextColor(UIConfigMgr.getInstance().getColors().buttonTextColor);
        cancelButton.setText(dataStore.translate("_Cancel_"));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onCancelButtonClick");
                searchEditLayout.setVisibility(View.VISIBLE);
                cancelDoneLayout.setVisibility(View.GONE);
                // Cancel drops any changes made in the adapter by loading a fresh copy from
                // DataStore; nothing is sent to AccountMgr.
                adapter.setItems(new ArrayList<>(dataStore.getFeaturedAssets()));
                adapter.setEditMode(false);
                adapter.notifyDataSetChanged();
            }
        });

        Button doneButton = view.findViewById(R.id.doneBtn);
        doneButton.setTextColor(UIConfigMgr.getInstance().getColors().buttonTextColor);
        doneButton.setText(dataStore.translate("_Done_"));
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onDoneButtonClick");
                // The adapter's current items are sent as the favorites container. Only on success
                // does the screen leave edit mode and reload from DataStore, so on failure the
                // user stays in edit mode with the changes still shown.
                AccountMgr.getInstance().updateContainer("favorites", adapter.getItems(), new AccountMgr.OnTaskCompleted() {
                    @Override
                    public void onResult(boolean result) {
                        if (result) {
                            searchEditLayout.setVisibility(View.VISIBLE);
                            cancelDoneLayout.setVisibility(View.GONE);
                            adapter.setItems(new ArrayList<>(dataStore.getFeaturedAssets()));
                            adapter.setEditMode(false);
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        });
        /**************************Search End*************************/
        ScreenMgr.getInstance().refreshScreen();
    }

}
