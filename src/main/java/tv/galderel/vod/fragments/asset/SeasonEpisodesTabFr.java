/*
 * Displays a list of episode assets, received as a serializable fragment argument, in a vertical
 * RecyclerView with dividers, using EpisodeListAdapter. newInstance stores the list, onCreate
 * reads it back, and onViewCreated builds the list. Tapping an episode shows the loading indicator
 * and asks NavAssetMgr to load that episode with its container type, playlist id and position,
 * unless a load is already running.
 */
package tv.galderel.vod.fragments.asset;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import tv.galderel.vod.components.rvEpisode.EpisodeListAdapter;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.NavAssetMgr;
import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.fragments.BaseFragment;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

public class SeasonEpisodesTabFr extends BaseFragment {
    private final static String TAG = SeasonEpisodesTabFr.class.getSimpleName();

    private RecyclerView episodeRecyclerView;
    private ArrayList<Asset> episodes;

    public static SeasonEpisodesTabFr newInstance(ArrayList<Asset> episodeList) {
        SeasonEpisodesTabFr fragment = new SeasonEpisodesTabFr();
        fragment.markAsTab();

        Bundle args = new Bundle();
        // The "EpisodeList" key must match the one read in onCreate. The list is stored as
        // Serializable, so its Asset elements must be serializable too.
        args.putSerializable("EpisodeList", episodeList);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     *  Lifecycle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        if (getArguments() != null) {
            // When the fragment has no arguments, episodes stays null and that null is what
            // reaches the adapter.
            episodes = (ArrayList<Asset>) getArguments().getSerializable("EpisodeList");
        }

        DataStore.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.tmpl_rv_common, container, false);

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
        ScreenMgr.getInstance().updateScreen();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");



        // Init recycler view
        episodeRecyclerView = (RecyclerView) view.findViewById(R.id.rvCommon);
        // Fixed size
        episodeRecyclerView.setHasFixedSize(true);

        Helper.addDividerDecoration(getActivity(), episodeRecyclerView);


        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        episodeRecyclerView.setLayoutManager(linearLayoutManager);

        episodeRecyclerView.setAdapter(new EpisodeListAdapter((getActivity()), episodes, new EpisodeListAdapter.OnItemClickListener() {
            @Override
            public boolean onItemClick(Asset episode) {
                Log.d(TAG, "onItemClick: "+episode.name);

                // Ignores taps while a load is in progress, so repeated taps do not start several
                // asset loads at once.
                if (!ScreenMgr.getInstance().isLoading()) {
                    ScreenMgr.getInstance().showLoading();
                    NavAssetMgr.getInstance().loadAssetWithParams(episode.id, null,
                            episode.getContainerType(),
                            episode.getContainerPlaylistId(),
                            episode.getContainerPosition());
                }
                return false;
            }
        }));

        ScreenMgr.getInstance().updateScreen();
    }
}
