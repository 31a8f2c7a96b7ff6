/*
 * Loads content collections from the API, fills them in, and routes each one to a screen.
 * buildCollectionObservable starts one request per kind of data a collection needs and zips the
 * replies, and populateCollection writes them into the same Collection object it was given, so the
 * loaders change the objects passed in rather than building new ones. loadNavigationRoot and
 * loadCollectionTree chain these builds with concatMap so collections are fetched one after
 * another, then report the root, or null on failure, through an OnCompleteListener. showCollection
 * checks connectivity, then openCollection loads the tree and picks a screen from the collection's
 * type string. The resolve and search methods each wrap a single request, show and dismiss the
 * shared progress dialog, and deliver results on the main thread.
 */
package tv.galderel.vod.data;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import tv.galderel.vod.auth.AuthMgr;
import tv.galderel.vod.components.rvTVGuide.TVNowNextAdapter;
import tv.galderel.vod.data.models.EPGEventQueryParams;
import tv.galderel.vod.data.models.WebViewData;
import tv.galderel.vod.data.models.api.ApiResponse;
import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.data.models.api.Banner;
import tv.galderel.vod.data.models.api.Collection;
import tv.galderel.vod.data.models.api.Genre;
import tv.galderel.vod.data.models.api.RaceArchivesSearchResultItem;
import tv.galderel.vod.data.models.api.RaceVenue;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.uiconfig.DisplayMgr;
import tv.galderel.vod.utilities.Connectivity;
import tv.galderel.vod.utilities.DateUtils;
import tv.galderel.vod.utilities.Helper;

/**
 * Holds no collection data of its own: fetched results go into the Collection objects passed in,
 * into DataStore (root collection, race venues, alternate collection) or into EPGEventMgr.
 */
public class CollectionMgr {

    private final static String LOG_TAG = "CollectionMgr";
    /**
     * Set by the constructor, so getInstance returns null until a CollectionMgr is built and
     * afterwards returns the most recently built one.
     */
    private static CollectionMgr instance;
    /**
     * Read only by the connectivity check in showCollection.
     */
    private Activity activity;
    private DataStore dataStore;

    /**
     * Receives the loaded collection, or null when the requested collection was null or a request
     * in the chain failed.
     */
    public interface OnCompleteListener { public void onComplete(Collection collection); }

    /**
     * Receives the resolved URL string, or null after a failed request.
     */
    public interface OnResolveUrlCompleteListener { public void onUrlResolved(String url); }

    /**
     * Receives one page of archive results and the server's total match count; on failure the list
     * is null and the total is 0.
     */
    public interface OnSearchArchivesCompleteListener { public void onSearchComplete(ArrayList<RaceArchivesSearchResultItem> searchResults, int totalItems); }

    /**
     * Each new instance replaces the static instance, so callers using getInstance see the last
     * one constructed.
     */
    public CollectionMgr (Activity activity) {
        instance = this;
        this.activity = activity;
        this.dataStore = DataStore.getInstance();
    }

    /**
     * Delegates to populateCollection and hands back the same object it was given, now updated in
     * place.
     */
    private Collection applyResponses(Collection collection, ApiResponse bannersResponse, ApiResponse genresResponse, ApiResponse assetsResponse, ApiResponse webLinksResponse, ApiResponse raceVenuesResponse, ApiResponse archivesResponse) {

        populateCollection(collection, bannersResponse, genresResponse, assetsResponse, webLinksResponse, raceVenuesResponse, archivesResponse);

        return collection;
    }

    /**
     * Builds one source per kind of data (banners, genres, assets, web links, race venues,
     * archives). A kind the collection does not need keeps its Observable.just(null) start value, and
     * populateCollection skips null responses, so the matching fields keep what they had.
     */
    private Observable<Collection> buildCollectionObservable (Collection collection) {
        Observable<ApiResponse<ArrayList<Banner>>> bannerObservable = Observable.just(null);

        // The banner request depends on the count already on the collection, so a collection whose
        // bannerCount is 0 or less never has its banners fetched here.
        if (collection.bannerCount > 0) {
            bannerObservable = DeodApiClient.getApiInterface().getCollectionBanners(String.valueOf(collection.id))
                .subscribeOn(Schedulers.io());
        }

        Observable<ApiResponse<ArrayList<Genre>>> genreObservable = Observable.just(null);

        // Genres are fetched only for the five vod and tv types, and only when the collection's
        // genreFilter flag is set; every other type keeps the null stub.
        if ((collection.type.contentEquals("vod") || collection.type.contentEquals("vod-info") || collection.type.contentEquals("tv") || collection.type.contentEquals("tv-now-next") || collection.type.contentEquals("tv-guide")) &&
            collection.genreFilter) {

            genreObservable = DeodApiClient.getApiInterface().getCollectionGenres(String.valueOf(collection.id))
                .subscribeOn(Schedulers.io());
        }

        Observable<ApiResponse<ArrayList<Asset>>> featuredAssets = Observable.just(null);
        // Every branch below assigns this, so unlike the other sources it is never a null stub and
        // each collection issues one asset request.
        Observable<ApiResponse<ArrayList<Asset>>> assetsObservable = null;

        // Tested before the type-based branches, so a collection with one of these two slugs takes
        // the paged request even when its type is tv or tv-now-next.
        if (collection.type.contentEquals("pack") || collection.slug.contentEquals("watch-live-menu-item") || collection.slug.contentEquals("listen-live-menu-item-mobi")) {
            assetsObservable = DeodApiClient.getApiInterface().getCollectionAssets(collection.id, DisplayMgr.getInstance().getPageSize(), 0, null)
                .subscribeOn(Schedulers.io());
        } else if (collection.type.contentEquals("tv")) {
            assetsObservable = DeodApiClient.fetchCollectionAssets(collection, null, null, null, null, null, null, null)
                .subscribeOn(Schedulers.io());
        } else if (collection.type.contentEquals("tv-now-next")) {
            // Asks for events from the current time with a take of 2; eventEndDate is left at
            // whatever EPGEventQueryParams starts with.
            EPGEventQueryParams eventQueryParams = new EPGEventQueryParams();
            eventQueryParams.events = true;
            eventQueryParams.eventStartDate = DateUtils.getCurrentDateTime();
            eventQueryParams.eventTake = 2;

            assetsObservable = DeodApiClient.fetchCollectionAssets(collection, null, null, null, eventQueryParams.events, eventQueryParams.eventStartDate, eventQueryParams.eventEndDate, eventQueryParams.eventTake)
                    .subscribeOn(Schedulers.io());
        } else if (collection.type.contentEquals("tv-guide")) {
            // Start, end and take are all passed as null, so no date window or item limit goes
            // with the tv-guide request.
            EPGEventQueryParams eventQueryParams = new EPGEventQueryParams();
            eventQueryParams.events = true;
            eventQueryParams.eventStartDate = null;
            eventQueryParams.eventEndDate = null;
            eventQueryParams.eventTake = null;

            assetsObservable = DeodApiClient.fetchCollectionAssets(collection, null, null, null, eventQueryParams.events, eventQueryParams.eventStartDate, eventQueryParams.eventEndDate, eventQueryParams.eventTake)
                .subscribeOn(Schedulers.io());
        } else {
            // Default case: the first page, sized by DisplayMgr's page size with a skip of 0.
            assetsObservable = DeodApiClient.fetchCollectionAssets(collection, DisplayMgr.getInstance().getPageSize(), 0, null, null, null, null, null)
                .subscribeOn(Schedulers.io());
        }

        Observable<ApiResponse<ArrayList<Asset>>> webLinksObservable = Observable.just(null);

        if (collection.type.contentEquals("web-link")) {
            // Only web-link collections fetch web links, again the first page only.
            webLinksObservable = DeodApiClient.getApiInterface().getCollectionWebLinks(collection.id, DisplayMgr.getInstance().getPageSize(), 0)
            .subscribeOn(Schedulers.io());
        }

        Observable<ApiResponse<ArrayList<RaceVenue>>> raceVenuesResponse = Observable.just(null);

        Observable<ApiResponse<ArrayList<RaceArchivesSearchResultItem>>> archivesResponse = Observable.just(null);

        // Only the default collection gets the race data: an archive preview with take 2 and skip
        // 0, plus the full venue list.
        if (Helper.isDefaultCollection(collection)) {
            archivesResponse = DeodApiClient.getApiInterface().searchRaceArchives(null, null, null, null, 2, 0)
                    .subscribeOn(Schedulers.io());

            raceVenuesResponse = DeodApiClient.getApiInterface().getRaceVenues()
                    .subscribeOn(Schedulers.io());
        }

        // zip together all the result of the observables into a single object
        Observable<Collection> zippedObservable = Observable.zip(bannerObservable, genreObservable, assetsObservable, webLinksObservable, raceVenuesResponse, archivesResponse, (banners, genres, assets, webLinks, raceVenues, archives) -> {
            // Runs once, when every source has emitted; the null stubs pass through and
            // populateCollection skips them. If any source fails, zip fails and this block does
            // not run.
            populateCollection(collection, banners, genres, assets, webLinks, raceVenues, archives);
            return collection;
        });

        return zippedObservable;
    }

    /**
     * Public entry for callers that already hold the responses; it writes them into the collection
     * the same way a fetched zip does.
     */
    public Collection mergeResponses(Collection collection, ApiResponse bannersResponse, ApiResponse genresResponse, ApiResponse assetsResponse, ApiResponse webLinksResponse, ApiResponse raceVenuesResponse, ApiResponse archivesResponse) {

        applyResponses(collection, bannersResponse, genresResponse, assetsResponse, webLinksResponse, raceVenuesResponse, archivesResponse);

        return collection;
    }

    /**
     * Each non-null response overwrites the matching fields; a null response leaves the old
     * values. Returns the same collection it was passed.
     */
    private Collection populateCollection(Collection collection, ApiResponse<ArrayList<Banner>> bannersResponse, ApiResponse<ArrayList<Genre>> genresResponse, ApiResponse<ArrayList<Asset>> assetsResponse, ApiResponse<ArrayList<Asset>> webLinksResponse, ApiResponse<ArrayList<RaceVenue>> raceVenuesResponse, ApiResponse<ArrayList<RaceArchivesSearchResultItem>> archivesResponse) {

        if (bannersResponse != null) {
            collection.banners = bannersResponse.result;
            // Counts come from the server's metaData.total, which can exceed the size of the page
            // stored in banners, assets or webLinks.
            collection.bannerCount = bannersResponse.metaData.total;
        }

        if (genresResponse != null) {
            collection.genres = genresResponse.result;
        }

        if (assetsResponse != null) {
            collection.assets = assetsResponse.result;
            collection.assetCount = assetsResponse.metaData.total;

            if (collection.type.contentEquals("tv-guide")) {
                // For the tv guide, the asset list and the server's earliest start and latest end
                // dates are also handed to EPGEventMgr.
                EPGEventMgr.getInstance().loadAssets(collection.assets, assetsResponse.metaData.eventMinStartDate, assetsResponse.metaData.eventMaxEndDate);
            }
        }

        if (webLinksResponse != null) {
            collection.webLinks = webLinksResponse.result;
            collection.webLinkCount = webLinksResponse.metaData.total;
        }

        if (raceVenuesResponse != null) {
            // Venues are shared data, so they go to DataStore rather than onto the collection.
            this.dataStore.setRaceVenues(raceVenuesResponse.result);
        }

        if (archivesResponse !=null ) {
            // Children are cleared before rebuilding, so repeated loads do not pile up rollup
            // entries.
            collection.childs.clear();
            collection.childCount = archivesResponse.metaData.total;

            for (RaceArchivesSearchResultItem item : archivesResponse.result) {
                Collection rollupCollection = new Collection();
                rollupCollection.id = 0;
                // Each archive result becomes a vod child named by its program date; for a parent
                // location "/races" and a date "X", the child's location is "/races/X", and
                // locationSlug is built the same way.
                rollupCollection.slug = rollupCollection.name = item.programDateDisplay;
                rollupCollection.location = collection.location + "/" + rollupCollection.slug;
                rollupCollection.locationSlug = collection.locationSlug + "/" + rollupCollection.slug;
                rollupCollection.type = "vod";
                rollupCollection.attributes = new ArrayList<>(Arrays.asList("cell-layout:poster-landscape"));
                rollupCollection.assets = item.assets;
                // The count is taken from the list size, so item.assets must be non-null; these
                // children have id 0 and carry their assets already loaded.
                rollupCollection.assetCount = rollupCollection.assets.size();

                collection.childs.add(rollupCollection);
            }
        }

        return collection;
    }

    /**
     * Logs only the method name at debug level; the throwable itself is not logged.
     */
    private void handleError(String method, Throwable e) {

        Log.d(LOG_TAG, method + ": handleRetrofitError");
    }

    private void openCollection(Collection collection) {

        // The loading dialog is skipped while the splash screen is showing.
        if (ScreenMgr.getCurrentScreen().type != ScreenMgr.Type.SPLASH) {
            ProgressDialogMgr.getInstance().show(dataStore.translate("_Loading_"));
        }

        Collection loadCollection;

        // When the collection is the current one and DataStore holds a race event calendar
        // collection, that calendar collection is loaded in its place.
        if (Helper.isCurrentCollection(collection) && dataStore.getRaceEventCalendarCollection() != null) {
            loadCollection = dataStore.getRaceEventCalendarCollection();
        } else {
            loadCollection = collection;
        }

        loadCollectionTree(loadCollection, new OnCompleteListener() {
            @Override
            public void onComplete(Collection c) {

                if (c != null) {
                    // Tested first, so the default collection always opens the race archives
                    // screen whatever its type string.
                    if (Helper.isDefaultCollection(c)) {
                        ScreenMgr.getInstance().showScreen(ScreenMgr.Type.RACE_ARCHIVES_COLLECTION, c,false);
                    } else if (c.type.contentEquals("gen")) {
                        ScreenMgr.getInstance().showScreen(ScreenMgr.Type.GENERIC_COLLECTION, c,false);
                    } else if (c.type.contentEquals("tv") || c.type.contentEquals("tv-now-next") || c.type.contentEquals("tv-guide")) {
                        // All three tv types are stored as the alternate collection before any
                        // screen is chosen.
                        dataStore.setAlternateCollection(c);

                        // If a tv player or tv guide is already showing, it is popped and reloaded
                        // instead of a new screen being pushed.
                        if (ScreenMgr.getInstance().isShowingTvPlayer()) {
                            ScreenMgr.getInstance().popScreen();
                            ScreenMgr.getInstance().reloadTvPlayer();
                        } else if (ScreenMgr.getInstance().isShowingTvGuide()) {
                            ScreenMgr.getInstance().popScreen();
                            ScreenMgr.getInstance().reloadTvGuide();
                        } else {
                            if (c.type.contentEquals("tv")) {
                                ScreenMgr.getInstance().showScreen(ScreenMgr.Type.TV_COLLECTION, c,false);
                            } else if (c.type.contentEquals("tv-now-next")) {
                                ScreenMgr.getInstance().showScreen(ScreenMgr.Type.TV_NOW_NEXT, c,false);
                            } else if (c.type.contentEquals("tv-guide")) {
                                ScreenMgr.getInstance().showScreen(ScreenMgr.Type.TV_GUIDE, c,false);
                            }
                        }
                    } else if (c.type.contentEquals("vod")) {
                        ScreenMgr.getInstance().showScreen(ScreenMgr.Type.VOD_COLLECTION, c,false);
                    } else if (c.type.contentEquals("vod-info")) {
                        ScreenMgr.getInstance().showScreen(ScreenMgr.Type.VOD_INFO_COLLECTION, c,false);

                    } else if (c.type.contentEquals("pack")) {
                        ScreenMgr.getInstance().showScreen(ScreenMgr.Type.PACKAGES, c,false);
                    } else if (c.type.contentEquals("web-link")) {
                        ScreenMgr.getInstance().showScreen(ScreenMgr.Type.WEBLINK_COLLECTION, c,false);
                    } else if (c.type.contentEquals("link")) {
                        // A link that needs authentication sends a logged-out user to the login
                        // screen instead of opening the link.
                        if (c.authenticationRequired && !AuthMgr.isLoggedIn()) {
                            ScreenMgr.getInstance().showScreen(ScreenMgr.Type.LOGIN, null,false);
                        } else {
                            // With urlResolve set, the URL is fetched from the server by
                            // collection id; otherwise the collection's own url is opened
                            // directly. A null resolved URL opens nothing.
                            if (c.urlResolve) {
                                resolveCollectionUrl(c.id, new OnResolveUrlCompleteListener() {
                                    @Override
                                    public void onUrlResolved(String url) {

                                        if (url != null) {
                                            WebViewData webViewData = new WebViewData("", url);

                                            ScreenMgr.getInstance().showScreen(ScreenMgr.Type.WEB_VIEW, webViewData,false);
                                        }
                                    }
                                });
                            } else {
                                WebViewData webViewData = new WebViewData("", c.url);

                                ScreenMgr.getInstance().showScreen(ScreenMgr.Type.WEB_VIEW, webViewData,false);
                            }
                        }
                    }
                } else {
                    // A failed load only dismisses the progress dialog; no screen is shown.
                    ProgressDialogMgr.getInstance().dismiss();
                }
            }
        });
    }

    /**
     * Depth-first, parent before its children: A with children B (which holds D) and C gives [A,
     * B, D, C]. Every childs list in the tree must be non-null.
     */
    private ArrayList<Collection> flattenCollections(ArrayList<Collection> collections) {
        ArrayList<Collection> flattenedCollections = new ArrayList<>();

        for (Collection collection : collections) {
            flattenedCollections.add(collection);

            flattenedCollections.addAll(flattenCollections(collection.childs));
        }

        return flattenedCollections;
    }

    /**
     * Returns null until the constructor has run once.
     */
    public static CollectionMgr getInstance() {

        return instance;
    }

    /**
     * Fetches the navigation root and stores each result in DataStore. A failure of the root
     * request or of the inner chain reaches the listener as null.
     */
    public void loadNavigationRoot(OnCompleteListener listener) {
        (DeodApiClient.getApiInterface().getNavigationRoot(DisplayMgr.getInstance().getRootCollectionSlug()))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError(new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    handleError("getNavigationRoot", throwable);
                }
            })
            .subscribe(new Observer<ApiResponse>() {
                @Override
                public void onNext(ApiResponse response) {
                    Log.d(LOG_TAG, "getNavigationRoot:onNext");

                    // Stores the root as soon as it arrives, so onCompleted can read it back from
                    // DataStore.
                    dataStore.setRootCollection((Collection) response.result);
                }

                @Override
                public void onCompleted() {
                    Collection rootCollection = dataStore.getRootCollection();
                    Collection listenLive, watchLive, recommendationTvod, recommendationSvod, recentlyWatched;
                    ArrayList<Collection> defaultCollections = new ArrayList<>();

                    // The fixed-slug collections are queued first, so they are fetched before the
                    // rest of the tree; any that are missing from the root are left out.
                    listenLive = dataStore.findCollectionBySlug(rootCollection, "listen-live-menu-item-mobi");

                    if (listenLive != null) {
                        defaultCollections.add(listenLive);
                    }

                    watchLive = dataStore.findCollectionBySlug(rootCollection, "watch-live-menu-item");

                    if (watchLive != null) {
                        defaultCollections.add(watchLive);
                    }

                    recommendationTvod = dataStore.findCollectionBySlug(rootCollection, "recommendation-tvod");

                    if (recommendationTvod != null) {
                        defaultCollections.add(recommendationTvod);
                    }

                    recommendationSvod = dataStore.findCollectionBySlug(rootCollection, "recommendation-svod");

                    if (recommendationSvod != null) {
                        defaultCollections.add(recommendationSvod);
                    }

                    recentlyWatched = dataStore.findCollectionBySlug(rootCollection, "recently-watched");

                    if (recentlyWatched != null) {
                        defaultCollections.add(recentlyWatched);
                    }

                    // DataStore's flattened list of the root is appended after the fixed-slug
                    // entries.
                    ArrayList<Collection> padCollections  = dataStore.flattenCollections(rootCollection);

                    defaultCollections.addAll(padCollections);

                    // concatMap subscribes to one collection's build at a time, in list order; a
                    // failure in any build ends the chain and goes to onError.
                    Observable.from(defaultCollections).concatMap(new Func1<Collection, Observable<Collection>>() {
                        @Override
                        public Observable<Collection> call(Collection collection) {

                            return buildCollectionObservable(collection);
                        }
                    })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnError(new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                handleError("getCollectionTree", throwable);
                            }
                        })
                        .subscribe(new Observer<Collection>() {
                            @Override
                            public void onNext(Collection collection) {

                                // Results need no handling here because each build has already
                                // written into its collection in place.
                                Log.d(LOG_TAG, "loadCollectionChild:onNext");
                            }

                            @Override
                            public void onError(Throwable e) {
                                handleError("getCollectionTree", e);

                                if (listener != null) {
                                    listener.onComplete(null);
                                }
                            }

                            @Override
                            public void onCompleted() {

                                Log.d(LOG_TAG, "loadCollectionChild:onCompleted");

                                // Offline data is saved once every collection has loaded, before
                                // the listener gets the root.
                                OfflineModeMgr.getInstance().saveOfflineData();

                                if (listener != null) {
                                    listener.onComplete(rootCollection);
                                }
                            }
                        });
                }

                @Override
                public void onError(Throwable e) {
                    handleError("getNavigationRoot", e);

                    if (listener != null) {
                        listener.onComplete(null);
                    }
                }
            });
    }

    /**
     * A null collection reports null right away without a request. Otherwise the collection is
     * fetched first, then its flattened descendants one by one, and the listener gets the same
     * collection object once all have loaded.
     */
    public void loadCollectionTree(Collection collection, OnCompleteListener listener) {
        if (collection == null) {
            if (listener != null) {
                listener.onComplete(null);
            }
            return;
        }

        // No subscribeOn here; each request inside buildCollectionObservable already subscribes on
        // the io scheduler.
        buildCollectionObservable(collection)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError(new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    handleError("getCollectionTree", throwable);
                }
            })
            .subscribe(new Observer<Collection>() {
                @Override
                public void onNext(Collection collection) {

                    Log.d(LOG_TAG, "loadCollection:onNext");

                    // The default collection reports at once, so the id-0 rollup children that
                    // populateCollection built from the archive results are never fetched by id
                    // here.
                    if (Helper.isDefaultCollection(collection)) {
                        if (listener != null) {
                            listener.onComplete(collection);
                        }

                        return;
                    }

                    // Children are read only after the parent's zip has run, so any child list the
                    // parent's responses rebuilt is the one that gets loaded.
                    Observable.from(flattenCollections(collection.childs)).concatMap(new Func1<Collection, Observable<Collection>>() {
                        @Override
                        public Observable<Collection> call(Collection collection) {

                            return buildCollectionObservable(collection);
                        }
                    })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnError(new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                handleError("getCollectionTree", throwable);
                            }
                        })
                        .subscribe(new Observer<Collection>() {
                            @Override
                            public void onNext(Collection childCollection) {

                                Log.d(LOG_TAG, "loadCollectionChild:onNext");
                            }

                            @Override
                            public void onError(Throwable e) {
                                handleError("getCollectionTree", e);

                                if (listener != null) {
                                    listener.onComplete(null);
                                }
                            }

                            @Override
                            public void onCompleted() {

                                Log.d(LOG_TAG, "loadCollectionChild:onCompleted");

                                if (listener != null) {
                                    // This is the parent collection from the outer onNext, the
                                    // same object that was passed into loadCollectionTree.
                                    listener.onComplete(collection);
                                }
                            }
                        });
                }

                @Override
                public void onError(Throwable e) {
                    handleError("getCollectionTree", e);

                    if (listener != null) {
                        listener.onComplete(null);
                    }
                }

                // Left empty because the listener is called from the inner chain once the children
                // have loaded.
                @Override
                public void onCompleted() {

                }
            });
    }

    /**
     * With no connection an error dialog is shown. With a connection while the app is in offline
     * mode, the collection opens only if OfflineModeMgr reports it got back online; otherwise
     * nothing happens.
     */
    public void showCollection(Collection collection) {
        if (Connectivity.isConnected(activity)) {
            if (ScreenMgr.getInstance().isOffline()) {

                OfflineModeMgr.getInstance().tryGetOnline(new OfflineModeMgr.OnTriedGetOnline() {
                    @Override
                    public void onResult(boolean online) {
                        if (online) {
                            openCollection(collection);
                        }
                    }
                });
            } else {
                openCollection(collection);
            }

        } else {
            ErrorWarningDialogMgr.getInstance().showError("The internet connection appears to be offline.");
        }
    }

    /**
     * Logged-in users get the asset's URL resolved and opened in a web view; a null URL opens
     * nothing. Others are sent to the login screen.
     */
    public void openAsset(Integer assetId) {

        if (AuthMgr.isLoggedIn()) {
            resolveAssetUrl(assetId, new OnResolveUrlCompleteListener() {
                @Override
                public void onUrlResolved(String url) {

                    if (url != null) {
                        WebViewData webViewData = new WebViewData("", url);

                        ScreenMgr.getInstance().showScreen(ScreenMgr.Type.WEB_VIEW, webViewData,false);
                    }
                }
            });
        } else {
            ScreenMgr.getInstance().showScreen(ScreenMgr.Type.LOGIN, null,false);
        }
    }

    /**
     * Shows the loading dialog, asks the server for the asset's URL, and passes the result to the
     * listener as a String. The dialog is dismissed on completion or error.
     */
    public void resolveAssetUrl(Integer assetId, OnResolveUrlCompleteListener listener) {

        ProgressDialogMgr.getInstance().show(dataStore.translate("_Loading_"));

        // The request is sent with an empty parameter map.
        DeodApiClient.getApiInterface().resolveAssetUrl(assetId, new HashMap<>())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError(new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    handleError("resolveAssetUrl", throwable);

                    if (listener != null) {
                        listener.onUrlResolved(null);
                    }
                }
            })
            .subscribe(new Observer<ApiResponse>() {
                @Override
                public void onNext(ApiResponse response) {

                    Log.d(LOG_TAG, "resolveAssetUrl:onNext");

                    if (listener != null) {
                        // The response result is cast to String, so the server must return the URL
                        // as a plain string.
                        listener.onUrlResolved((String) response.result);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    handleError("resolveAssetUrl", e);

                    ProgressDialogMgr.getInstance().dismiss();

                    if (listener != null) {
                        listener.onUrlResolved(null);
                    }
                }

                @Override
                public void onCompleted() {

                    Log.d(LOG_TAG, "resolveAssetUrl:onCompleted");

                    ProgressDialogMgr.getInstance().dismiss();
                }
            });
    }

    /**
     * Same flow as resolveAssetUrl, keyed by banner id.
     */
    public void resolveBannerUrl(Integer bannerId, OnResolveUrlCompleteListener listener) {

        ProgressDialogMgr.getInstance().show(dataStore.translate("_Loading_"));

        DeodApiClient.getApiInterface().resolveBannerUrl(bannerId, new HashMap<>())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError(new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    handleError("resolveBannerUrl", throwable);

                    if (listener != null) {
                        listener.onUrlResolved(null);
                    }
                }
            })
            .subscribe(new Observer<ApiResponse>() {
                @Override
                public void onNext(ApiResponse response) {

                    Log.d(LOG_TAG, "resolveBannerUrl:onNext");

                    if (listener != null) {
                        listener.onUrlResolved((String) response.result);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    handleError("resolveBannerUrl", e);

                    ProgressDialogMgr.getInstance().dismiss();

                    if (listener != null) {
                        listener.onUrlResolved(null);
                    }
                }

                @Override
                public void onCompleted() {

                    Log.d(LOG_TAG, "resolveBannerUrl:onCompleted");

                    ProgressDialogMgr.getInstance().dismiss();
                }
            });
    }

    /**
     * Same flow as resolveAssetUrl, keyed by collection id; used by openCollection for link
     * collections that need resolving.
     */
    public void resolveCollectionUrl(Integer collectionId, OnResolveUrlCompleteListener listener) {
        ProgressDialogMgr.getInstance().show(dataStore.translate("_Loading_"));

        DeodApiClient.getApiInterface().resolveCollectionUrl(collectionId, new HashMap<>())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError(new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    handleError("getCollectionTree", throwable);
                }
            })
            .subscribe(new Observer<ApiResponse>() {
                @Override
                public void onNext(ApiResponse response) {

                    Log.d(LOG_TAG, "resolveCollectionUrl:onNext");

                    if (listener != null) {
                        listener.onUrlResolved((String) response.result);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    handleError("resolveCollectionUrl", e);

                    ProgressDialogMgr.getInstance().dismiss();

                    if (listener != null) {
                        listener.onUrlResolved(null);
                    }
                }

                @Override
                public void onCompleted() {

                    Log.d(LOG_TAG, "resolveCollectionUrl:onCompleted");

                    ProgressDialogMgr.getInstance().dismiss();
                }
            });
    }

    /**
     * Paged archive search: take is the page size and skip the number of items before it, so take
     * 20 with skip 40 asks for the third page. The loading dialog is shown only when showLoading
     * is true.
     */
    public void searchRaceArchives(String searchTerm, String raceVenue, String startDate, String endDate, int take, int skip, boolean showLoading, OnSearchArchivesCompleteListener listener) {
        if (showLoading) {
            ProgressDialogMgr.getInstance().show(dataStore.translate("_Loading_"));
        }

        DeodApiClient.getApiInterface().searchRaceArchives(searchTerm, raceVenue, startDate, endDate, take, skip)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError(new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    handleError("searchRaceArchives", throwable);
                }
            })
            .subscribe(new Observer<ApiResponse>() {
                @Override
                public void onNext(ApiResponse response) {

                    Log.d(LOG_TAG, "loadRaceArchivesCollection:onNext");

                    if (listener != null) {
                        // The result is cast to a list of archive items, and the total comes from
                        // metaData, for paging past the current page.
                        listener.onSearchComplete((ArrayList<RaceArchivesSearchResultItem>) response.result, response.metaData.total);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    handleError("searchRaceArchives", e);

                    ProgressDialogMgr.getInstance().dismiss();

                    if (listener != null) {
                        listener.onSearchComplete(null, 0);
                    }
                }

                @Override
                public void onCompleted() {

                    Log.d(LOG_TAG, "searchRaceArchives:onCompleted");

                    ProgressDialogMgr.getInstance().dismiss();
                }
            });
    }

    /**
     * Uses the same event query as the tv-now-next case in buildCollectionObservable: events from
     * the current time with a take of 2.
     */
    public void loadNowNextData(Collection collection, final TVNowNextAdapter adapter) {
        EPGEventQueryParams eventQueryParams = new EPGEventQueryParams();
        eventQueryParams.events = true;
        eventQueryParams.eventStartDate = DateUtils.getCurrentDateTime();
        eventQueryParams.eventTake = 2;

        DeodApiClient.fetchCollectionAssets(collection, null, null, null, eventQueryParams.events, eventQueryParams.eventStartDate, eventQueryParams.eventEndDate, eventQueryParams.eventTake)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        handleError("getCurrentNowNextData", throwable);
                    }
                })
                .subscribe(new Observer<ApiResponse>() {
                    @Override
                    public void onNext(ApiResponse response) {

                        // The server's earliest event start and latest event end go to EPGEventMgr
                        // with the assets, and then its current events are recomputed.
                        String minStartDate = response.metaData.eventMinStartDate;
                        String maxEndDate = response.metaData.eventMaxEndDate;
                        EPGEventMgr.getInstance().loadAssets((ArrayList<Asset>) response.result, minStartDate, maxEndDate);
                        EPGEventMgr.getInstance().updateCurrentEvents();
                    }

                    @Override
                    public void onError(Throwable e) {
                        handleError("filterAssetsByGenre", e);
                    }

                    @Override
                    public void onCompleted() {
                        // The adapter is refreshed only when the request completes; an error
                        // leaves it unchanged.
                        ProgressDialogMgr.getInstance().dismiss();
                        adapter.notifyDataSetChanged();
                    }
                });
    };
}
