/*
 * Exercises the catalogue managers and DeodApiClient against a local backend, which is started
 * once for the class. Results are checked by the asset ids they return: the navigation tree,
 * collection screens, paging, search, asset loading and the server's download rules. Results
 * arrive through callbacks or Rx observables, so the tests either poll an AtomicReference with
 * waitFor or block on the first emission. The tests share the DataStore and NavAssetMgr
 * singletons. Global state is restored (the API base URI) or cleared before use (the home asset),
 * so earlier steps cannot satisfy later waits.
 */
package tv.galderel.vod.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tv.galderel.vod.AppTestSupport.waitFor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import tv.galderel.vod.AppTestSupport;
import tv.galderel.vod.MainActivity;
import tv.galderel.vod.auth.AuthMgrTest;
import tv.galderel.vod.data.models.api.ApiResponse;
import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.data.models.api.Collection;
import tv.galderel.vod.data.models.api.Genre;
import tv.galderel.vod.data.models.api.SetDLResponse;
import tv.galderel.vod.fragments.ScreenMgr;

/**
 * The catalogue through CollectionMgr, NavAssetMgr and DeodApiClient as the screens use them
 * (navigation tree, collection pages, search, opening an asset), and DownloadRulesMgr's download
 * rules, against the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CatalogueClientTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        // Runs once before any test of the class, so every test talks to the same backend.
        AppTestSupport.backend();
    }

    static DataStore store() {
        return DataStore.getInstance();
    }

    /**
     * Keeps the order of the assets, so list equality also checks the server's ordering.
     */
    static List<Integer> ids(List<Asset> assets) {
        List<Integer> ids = new ArrayList<>();
        for (Asset asset : assets) {
            ids.add(asset.id);
        }
        return ids;
    }

    /** A page as the screens fetch more items: DeodApiClient.fetchCollectionAssets(collection, take, skip, genre, ...). */
    @SuppressWarnings("unchecked")
    static ApiResponse<ArrayList<Asset>> page(Collection collection, Integer take, Integer skip, String genre) {
        // Blocks for the first emission of the observable and casts it to the asset-page type,
        // hence the unchecked warning. The four trailing arguments are passed as null.
        return (ApiResponse<ArrayList<Asset>>) DeodApiClient.fetchCollectionAssets(collection, take, skip, genre, null, null, null, null)
                .toBlocking().first();
    }

    @Test
    public void navigationTreeCollectionPagesAndSearch() throws Exception {
        AuthMgrTest.startLoggedOut();
        AtomicReference<Collection> loaded = new AtomicReference<>();
        CollectionMgr.getInstance().loadNavigationRoot(loaded::set);
        assertTrue(waitFor(() -> loaded.get() != null, 20000));
        Collection root = loaded.get();
        assertEquals("root", root.slug);
        assertEquals(Arrays.asList(401), ids(store().findCollectionBySlug(root, "watch-live-menu-item").assets));
        // a root that cannot be fetched reaches the listener as null
        String api = DeodApiClient.getApiBaseUri();
        // Nothing answers on port 1 of localhost, so the fetch fails and the listener receives
        // null. The saved URI is put back afterwards so later steps reach the backend.
        DeodApiClient.setApiBaseUri("http://localhost:1/");
        AtomicBoolean failed = new AtomicBoolean();
        CollectionMgr.getInstance().loadNavigationRoot(collection -> failed.set(collection == null));
        assertTrue("failed root reported", waitFor(failed::get, 10000));
        DeodApiClient.setApiBaseUri(api);
        // a collection opens on its screen once loaded; a group with the collections under it
        Collection movies = store().findCollectionBySlug(root, "movies");
        // The collection's assets are read only after its screen shows, because showCollection
        // loads them first.
        CollectionMgr.getInstance().showCollection(movies);
        assertTrue(waitFor(() -> AuthMgrTest.showing(ScreenMgr.Type.VOD_COLLECTION), 15000));
        assertEquals(Arrays.asList(101, 102, 103, 104, 105), ids(movies.assets));
        assertEquals(5, movies.assetCount);
        List<String> genres = new ArrayList<>();
        for (Genre genre : movies.genres) {
            genres.add(genre.slug);
        }
        assertEquals(Arrays.asList("drama", "action", "comedy", "kids"), genres);
        assertEquals(2, movies.banners.size());
        assertEquals(1, movies.banners.get(0).id);
        Collection packages = store().findCollectionBySlug(root, "packages");
        CollectionMgr.getInstance().showCollection(packages);
        assertTrue(waitFor(() -> AuthMgrTest.showing(ScreenMgr.Type.GENERIC_COLLECTION), 15000));
        // The packages collection is a group; its assets sit in its first child collection.
        assertEquals(Arrays.asList(901, 902), ids(packages.childs.get(0).assets));
        Collection links = store().findCollectionBySlug(root, "links");
        CollectionMgr.getInstance().showCollection(links);
        assertTrue(waitFor(() -> AuthMgrTest.showing(ScreenMgr.Type.WEBLINK_COLLECTION), 15000));
        assertEquals(3, links.webLinks.size());

        // further pages: take/skip with the total in metaData, a genre filter
        ApiResponse<ArrayList<Asset>> second = page(movies, 2, 2, null);
        assertEquals(Arrays.asList(103, 104), ids(second.result));
        assertEquals(5, second.metaData.total);
        assertEquals(Arrays.asList(101, 104), ids(page(movies, 20, 0, "drama").result));
        assertEquals(Arrays.asList(103, 104), ids(page(store().findCollectionBySlug(root, "recommendation-tvod"), 20, 0, null).result));
        ApiResponse<ArrayList<Asset>> recent = page(store().findCollectionBySlug(root, "recently-watched"), 20, 0, null);
        assertTrue("logged out: no request, an empty page", recent.result.isEmpty());

        // search as the search screen does it, and as its next page and its suggestions
        store().setSearchParams("harbour", 0);
        AtomicReference<ArrayList<Asset>> results = new AtomicReference<>();
        NavAssetMgr.getInstance().search(results::set);
        assertTrue(waitFor(() -> results.get() != null, 10000));
        assertEquals(Arrays.asList(104, 201), ids(results.get()));
        assertEquals("the total for paging", 2, store().getSearchParams().pageSize);
        // With the arguments 1 and 1, the API returns only the second of the two matches, 201.
        ApiResponse<ArrayList<Asset>> more = DeodApiClient.getApiInterface().searchAssets("harbour", 1, 1).toBlocking().first();
        assertEquals(Arrays.asList(201), ids(more.result));
        // fetchAssets returns its list directly; it runs on an executor thread and the test blocks
        // on get.
        Future<ArrayList<Asset>> suggestions = Executors.newSingleThreadExecutor().submit(() -> NavAssetMgr.getInstance().fetchAssets("tide"));
        assertEquals(Arrays.asList(101, 2112), ids(suggestions.get()));
    }

    @Test
    public void openingAssetsLoadsDetailsChildrenRelatedAndPackages() throws Exception {
        AuthMgrTest.startLoggedOut();
        NavAssetMgr nav = NavAssetMgr.getInstance();

        // Clearing the home asset ensures the wait below passes only once this load has set it.
        store().setHomeAsset(null);
        nav.loadAsset(101);
        assertTrue(waitFor(() -> AuthMgrTest.showing(ScreenMgr.Type.MOVIE_DETAILS) && store().getHomeAsset() != null, 15000));
        Asset movie = store().getHomeAsset();
        assertEquals("The Long Tide", movie.title);
        assertEquals("same type, a genre in common", Arrays.asList(104), ids(movie.related));
        assertEquals(Arrays.asList(901, 902), ids(movie.packages));

        nav.loadAsset(201);
        assertTrue(waitFor(() -> AuthMgrTest.showing(ScreenMgr.Type.SHOW_DETAILS), 15000));
        // For a show the loaded asset is read from activeAsset; for a season, further down, from
        // the pending asset.
        Asset show = nav.activeAsset;
        assertEquals(201, show.id);
        assertEquals(Arrays.asList(211, 212), ids(show.childs));
        assertEquals(Arrays.asList(2111, 2112), ids(show.childs.get(0).childs));
        assertEquals(Arrays.asList(2121), ids(show.childs.get(1).childs));
        assertTrue(show.related.isEmpty());
        assertEquals(Arrays.asList(901, 902), ids(show.packages));

        nav.loadAsset(212);
        assertTrue(waitFor(() -> AuthMgrTest.showing(ScreenMgr.Type.SEASON), 15000));
        assertEquals(212, store().getPendingAsset().id);
        assertEquals(Arrays.asList(2121), ids(store().getPendingAsset().childs));

        // an asset the backend does not have: the failed open releases navigation, as a poster tap locked it
        ScreenMgr.getInstance().lock();
        nav.loadAsset(999999);
        assertTrue("navigation released", waitFor(() -> !ScreenMgr.getInstance().isLocked(), 10000));
    }

    @Test
    public void downloadRulesOfTheServer() throws Exception {
        MainActivity activity = AuthMgrTest.startLoggedOut();
        DownloadRulesMgr rules = DownloadRulesMgr.getInstance();
        AtomicReference<SetDLResponse> answer = new AtomicReference<>();

        // Logged out, the server refuses any state change with the login-required reason.
        rules.setDownloadState(105, "downloading", "main", answer::set);
        assertTrue(waitFor(() -> answer.get() != null, 10000));
        assertFalse(answer.get().continuee);
        assertEquals("_msg_login_required_", answer.get().reason.key);

        AuthMgrTest.signUp(activity);
        // Each row holds an asset id, a requested state and the expected reason key, or null where
        // the change is allowed. 102 lacks an entitlement. 105 and 202 fill the two download
        // slots, so 302 is refused. Marking 105 downloaded frees a slot, so 302 then passes, and
        // removing 202 is also allowed.
        String[][] steps = {
            {"102", "downloading", "_msg_entitlement_not_found_"},
            {"105", "downloading", null},
            {"202", "downloading", null},
            {"302", "downloading", "_msg_only_two_video_can_be_download_"},
            {"105", "downloaded", null},
            {"302", "downloading", null},
            {"202", "removed", null},
        };
        for (String[] step : steps) {
            // Cleared before each request so the wait sees only this step's answer.
            answer.set(null);
            DownloadRulesMgr.getInstance().setDownloadState(Integer.parseInt(step[0]), step[1], "main", answer::set);
            assertTrue(waitFor(() -> answer.get() != null, 10000));
            // continuee must be true exactly when no reason is expected; the message names the
            // failing step.
            assertEquals(step[0] + " " + step[1], step[2] == null, answer.get().continuee);
            if (step[2] == null) {
                assertNull(answer.get().reason);
            } else {
                assertNotNull(answer.get().reason);
                assertEquals(step[2], answer.get().reason.key);
            }
        }
    }
}
