/*
 * Shows the language settings screen: a toolbar with a back icon over a vertical list that holds
 * one hard-coded English entry. onCreate fetches the shared DataStore. onCreateView inflates the
 * layout and appends the common list template into its container. onViewCreated runs after that,
 * so it can find the list inside that template, set the toolbar title and attach the adapter.
 * Tapping an entry only navigates back through ScreenMgr; nothing is stored.
 */
package tv.galderel.vod.fragments.menu.setup;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import tv.galderel.vod.components.rvGeneric.GenericAdapter;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.enums.Menu;
import tv.galderel.vod.data.models.api.Collection;
import tv.galderel.vod.fragments.BaseFragment;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

public class LanguageSettingsFr extends BaseFragment {
    private static final String TAG = LanguageSettingsFr.class.getSimpleName();

    private DataStore dataStore;

    private LinearLayout llContainer;
    private RecyclerView recyclerView;

    public LanguageSettingsFr() {
        super();
    }

    /**
     * The factory runs BaseFragment's initialize before the fragment is handed out, as
     * TenantSettingsFr does and the two list screens do not.
     */
    public static LanguageSettingsFr newInstance() {
        LanguageSettingsFr languageSettingsFr = new LanguageSettingsFr();
        languageSettingsFr.initialize();
        return languageSettingsFr;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // Cached here because onCreate runs before the view callbacks, and onViewCreated needs the
        // store for the title lookup and translation.
        this.dataStore = DataStore.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View mRoot = inflater.inflate(R.layout.layout_setup_language, container, false);
        Helper.setDefaultBackground(mRoot);
        llContainer = (LinearLayout) mRoot.findViewById(R.id.llContainer);
        // With splitting off, touches from a second finger are not dispatched to a different child
        // at the same time.
        llContainer.setMotionEventSplittingEnabled(false);

        // The template is inflated without a parent and then added, so the view with id rvCommon
        // sits inside llContainer by the time onViewCreated looks it up.
        View recyclerVIew = inflater.inflate(R.layout.tmpl_rv_common, null);
        llContainer.addView(recyclerVIew);

        return mRoot;
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        Log.d(TAG, "onDetach");
        super.onDetach();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        Collection c;

        // The title comes from the collection found under the nav, gen and language-settings keys.
        // Upper-casing does not change whether it is empty, so an empty name falls back to the
        // translated _Language_Settings_ text, which is not upper-cased.
        String collectionLabel = dataStore.findCollectionName("nav", "gen", "language-settings");
        collectionLabel = collectionLabel.toUpperCase();
        if (collectionLabel.isEmpty()) {
            collectionLabel = this.dataStore.translate("_Language_Settings_");
        }
        Helper.setupToolbar(getActivity(), view, collectionLabel, new Menu.Icon[]{Menu.Icon.IC_BACK});

        recyclerView = view.findViewById(R.id.rvCommon);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setMotionEventSplittingEnabled(false);
        recyclerView.setFocusable(false);

        Helper.addDividerDecoration(getActivity(), recyclerView);

        // The parent Collection only holds the child list given to the adapter. One child with
        // level 0, name English and slug en is the whole list.
        c = new Collection();
        c.childs = new ArrayList<Collection>();

        Collection language = new Collection();
        language.level = 0;
        language.name = "English";
        language.slug = "en";
        c.childs.add(language);

        GenericAdapter genericAdapter = new GenericAdapter(getActivity(), c.childs, new GenericAdapter.OnItemClickListener() {
            @Override
            public boolean onItemClick(Collection collection) {
                // The clicked collection is ignored: every tap pops back to the previous screen,
                // and false is returned to GenericAdapter.
                ScreenMgr.getInstance().goBack();
                return false;
            }
        });
        recyclerView.setAdapter(genericAdapter);

    }

}
