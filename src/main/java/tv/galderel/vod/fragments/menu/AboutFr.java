/*
 * Shows the About menu as a vertical list of links. When the view is created it walks the data
 * store's root collection to the "about" entry under the "mobile-menu" navigation node. It removes
 * every child whose type is not "link" and hands the rest to a generic adapter. Tapping a row
 * opens a web view screen whose address is built from the API client's host and language plus the
 * row's slug. onCreateView must add the shared list template before onViewCreated looks up the
 * list by its id.
 */
package tv.galderel.vod.fragments.menu;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Iterator;

import tv.galderel.vod.components.ComponentFactory;
import tv.galderel.vod.components.rvGeneric.GenericAdapter;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.DeodApiClient;
import tv.galderel.vod.data.enums.Menu;
import tv.galderel.vod.data.models.WebViewData;
import tv.galderel.vod.data.models.api.Collection;
import tv.galderel.vod.data.models.collection.CollectionStructure;
import tv.galderel.vod.fragments.BaseFragment;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

public class AboutFr extends BaseFragment {
    private static final String logTag = AboutFr.class.getSimpleName();

    /* Data */
    private DataStore dataStore;

    /* Views & Widgets */
    private LinearLayout  container;
    private RecyclerView recyclerView;

    /*
    **  ---------------------------------------------------------------------
    **  Fragment Methods
    **  ---------------------------------------------------------------------
     */
    public static AboutFr newInstance() {
        AboutFr f = new AboutFr();
        // Sets the base class's screen flag; creating the fragment through this factory is what
        // sets it.
        f.markAsScreen();
        return f;
    }

    /**
     * Construct layout.
     */
    @Override
    public void constructLayout() {
        // Nothing is built here; onViewCreated calls this last, after the list and its adapter are
        // in place.
        Log.d(logTag, "constructLayout");
    }

    /**
     * onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(logTag, "onCreate");

        if (getArguments() != null) {
            CollectionStructure collectionStructure = (CollectionStructure)
                    getArguments().getSerializable("TreeMgr");
        }

        // Kept for onViewCreated, which reads the root collection from it.
        dataStore = DataStore.getInstance();
    }

    /**
     * onCreateView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(logTag, "onCreateView");
        View v = inflater.inflate(R.layout.layout_about, container, false);
        Helper.setDefaultBackground(v);

        this.container = (LinearLayout) v.findViewById(R.id.llContainer);
        this.container.setMotionEventSplittingEnabled(false);
        // Adds the shared list template, which supplies the rvCommon list that onViewCreated looks
        // up, so it must be in place before the view is returned. With a null parent the template
        // root's XML layout attributes are not applied, and addView gives it the container's
        // default params.
        this.container.addView(inflater.inflate(R.layout.tmpl_rv_common, null));

        return v;
    }

    /**
     * onDetach.
     */
    @Override
    public void onDetach() {
        Log.d(logTag, "onDetach");
        super.onDetach();
    }

    /**
     * onResume.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d(logTag, "onResume");
    }

    /**
     * onViewCreated.
     */
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        Log.d(logTag, "onViewCreated");

        // Setup toolbar.
        Helper.setupToolbar(getActivity(), v, null, new Menu.Icon[]{Menu.Icon.IC_CLOSE});

        ComponentFactory.getInstance();

        // Recycler view.
        recyclerView = (RecyclerView) v.findViewById(R.id.rvCommon);
        LinearLayoutManager linearLayoutManager =
                new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setMotionEventSplittingEnabled(false);
        recyclerView.setFocusable(false);
        Helper.addDividerDecoration(getActivity(), recyclerView);

        // Find list of items
        Collection rootCollectionNavChild = new Collection();

        // Scans every top-level child. The inner break only leaves the inner loop, so if several
        // nav/mobile-menu nodes hold a gen/about child, the last one found wins. With no match,
        // the Collection created above is kept.
        for (Collection navCollectionNavChild : dataStore.getRootCollection().childs) {
            if (navCollectionNavChild.type.contentEquals("nav")
                    && navCollectionNavChild.slug.contentEquals("mobile-menu")) {
                for (Collection menuChild : navCollectionNavChild.childs) {
                    if (menuChild.type.contentEquals("gen")
                            && menuChild.slug.contentEquals("about")) {
                        rootCollectionNavChild = menuChild;
                        break;
                    }
                }
            }
        }

        // Filter out non-link children.
        for (Iterator<Collection> iterator = rootCollectionNavChild.childs.iterator();
             iterator.hasNext();) {
            Collection child = iterator.next();
            if (!child.type.contentEquals("link")) {
                // Removal goes through the iterator because removing inside a for-each would throw
                // ConcurrentModificationException. The list belongs to the node found in the data
                // store's tree, so after this the store itself holds only the link children of
                // that node.
                iterator.remove();
            }
        }

        // Adapter
        GenericAdapter adapter = new GenericAdapter(
                getActivity(), rootCollectionNavChild.childs, new GenericAdapter.OnItemClickListener() {
            @Override
            public boolean onItemClick(Collection item) {
                // Example: slug "terms" gives host + language + "/about/terms?ml=true", and the
                // row's name becomes the web view title.
                String url = DeodApiClient.getBaseHost() + DeodApiClient.getLanguage()
                        + "/about/" + item.slug + "?ml=true";
                WebViewData wvd = new WebViewData(item.name, url);
                ScreenMgr.getInstance().show(ScreenMgr.Type.WEB_VIEW, wvd, false);
                return false;
            }
        });
        recyclerView.setAdapter(adapter);

        constructLayout();
    }
}
