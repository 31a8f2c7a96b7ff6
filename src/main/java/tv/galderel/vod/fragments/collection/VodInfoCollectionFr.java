/*
 * Builds a collection screen that keeps the parent collection fragment's behaviour and only swaps
 * the grid for one built from a VerticalPosterInfoGridAdapter. newInstance clears the genre filter
 * on the given collection and stores the collection in the arguments under the key "Collection".
 * createGrid wires each tap to the parent's openAsset and lets the component factory build the
 * grid.
 */
package tv.galderel.vod.fragments.collection;

import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import tv.galderel.vod.components.ComponentFactory;
import tv.galderel.vod.components.rvPoster.VerticalPosterInfoGridAdapter;
import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.data.models.api.Collection;

/**
 * A "vod-info" collection: like the vod collection, but each grid tile shows the asset's title
 * under its poster.
 */
public class VodInfoCollectionFr extends VodCollectionFr {
    private static final String TAG = VodInfoCollectionFr.class.getSimpleName();

    public static VodInfoCollectionFr newInstance(Collection collection) {
        VodInfoCollectionFr fr = new VodInfoCollectionFr();
        fr.initFragment();
        // A new screen starts unfiltered.
        collection.activeGenre = null;

        Bundle args = new Bundle();
        // The key "Collection" is the same one the other collection fragments read back from their
        // arguments.
        args.putSerializable("Collection", collection);
        fr.setArguments(args);

        return fr;
    }

    @Override
    protected RecyclerView createGrid(ComponentFactory componentFactory, LinearLayout container) {
        // The adapter is given the parent's collection.assets list; each tap is logged and then
        // handed to the inherited openAsset.
        VerticalPosterInfoGridAdapter adapter = new VerticalPosterInfoGridAdapter(getActivity(), collection.assets,
                new VerticalPosterInfoGridAdapter.OnItemClickListener() {
                    @Override
                    public boolean onItemClick(Asset asset) {
                        Log.d(TAG, "onItemClick: " + asset.name);
                        openAsset(asset);
                        return false;
                    }
                });
        // The factory builds the grid inside container with this adapter, and the RecyclerView it
        // returns becomes this override's result.
        return componentFactory.createPosterInfoGrid(collection, container, adapter);
    }
}
