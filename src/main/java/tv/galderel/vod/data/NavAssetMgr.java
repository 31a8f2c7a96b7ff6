/*
 * Opens assets of a video service. It fetches an asset from the API and then, depending on the
 * asset's type, chains further requests for related items, children, grandchildren and packages.
 * Each result is stored in the DataStore, and the chain ends by opening or reloading the matching
 * screen through ScreenMgr or by starting the player. Every chain step is an RxJava request
 * subscribed on the io scheduler and observed on the main thread, and each step starts the next
 * one from its onCompleted. activeAsset, written in onNext, is therefore the state the whole chain
 * shares and reads. Without a connection the asset is opened from a downloaded copy; collection
 * grids, TV guide data and search results are loaded here too.
 */
package tv.galderel.vod.data;

import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cytavex.hss.HSSDownload;

import java.io.IOException;
import java.util.ArrayList;

import retrofit2.Call;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import tv.galderel.vod.auth.AuthMgr;
import tv.galderel.vod.components.ComponentFactory;
import tv.galderel.vod.components.rvPoster.VerticalPosterGridAdapter;
import tv.galderel.vod.components.rvPoster.VerticalPosterInfoGridAdapter;
import tv.galderel.vod.components.rvTVChannels.ChannelAdapter;
import tv.galderel.vod.data.models.AssetVideo;
import tv.galderel.vod.data.models.EPGEventQueryParams;
import tv.galderel.vod.data.models.api.ApiResponse;
import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.data.models.api.AssetContainer;
import tv.galderel.vod.data.models.api.Collection;
import tv.galderel.vod.data.models.download.DownloadableVideoData;
import tv.galderel.vod.fragments.BaseFragment;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.fragments.ScreenMgr.BackStackItem;
import tv.galderel.vod.fragments.ScreenMgr.Type;
import tv.galderel.vod.uiconfig.DisplayMgr;
import tv.galderel.vod.utilities.Connectivity;
import tv.galderel.vod.utilities.DateUtils;

/**
 * Needs the hosting activity for the connectivity check and for the fragment manager used by the
 * TV guide reload; the newest instance built is the one getInstance returns.
 */
public class NavAssetMgr {

    /**
     * Callback for search: receives the page of results on the main thread once the totals have
     * been stored.
     */
    public interface OnTaskCompleted {
        void onResults(ArrayList<Asset> results);
    }

    private FragmentActivity activity;
    private static final String logTag = "NavAssetMgr";
    /**
     * Position in activeAsset.childs that the next grandchild response belongs to;
     * fetchGrandchildAssets resets it and advances it once per response.
     */
    int childIndex = 0;
    /**
     * Alias of this for the anonymous observers below; self.activeAsset and activeAsset name the
     * same field.
     */
    final NavAssetMgr self = this;
    private DataStore dataStore;
    /**
     * Asset the current fetch chain works on. It is set in onNext of fetchAsset and
     * fetchWatchAsset, and later steps read it and add related, childs and packages to it. A new
     * chain started before the last one finishes overwrites it.
     */
    public Asset activeAsset;

    /**
     * Set by the constructor, so it holds the last instance built.
     */
    private static NavAssetMgr instance;
    /**
     * One-shot flag set by openAssetWithFlag. When the packages step finishes for a channel, the
     * flag makes the channel screen open directly and is then cleared.
     */
    private boolean playChannelDirectly = false;
    /**
     * Last page of search results, replaced on each search and handed to the callback.
     */
    ArrayList<Asset> searchResults = new ArrayList<>();

    /**
     * Returns null if no NavAssetMgr has been constructed yet.
     */
    public static NavAssetMgr getInstance() {
        return instance;
    }

    public NavAssetMgr(FragmentActivity activity) {
        instance = this;
        this.activity = activity;
        this.dataStore = DataStore.getInstance();
        // Called only for its effect; the returned instance is not kept.
        ErrorWarningDialogMgr.getInstance();
    }

    /**
     * Shared failure step. The Throwable is not inspected; only the prefix is logged, and the
     * progress dialog is hidden. Chain steps call releaseNavigation themselves afterwards. Each
     * request registers this both in doOnError and in the observer's onError, so a single failure
     * runs it twice.
     */
    private void handleError(String prefix, Throwable t) {
    	Log.d(logTag, prefix + ": handleRetrofitError");
        ProgressDialogMgr.getInstance().hide();
    }

    /**
     * Runs the search request on the calling thread with Retrofit's blocking execute, so callers
     * need a background thread, as Android refuses network access on the main thread. It asks for
     * one page at offset 0 and copies the results into a new list. A null body or an IOException
     * gives an empty list rather than null.
     */
    public ArrayList<Asset> fetchAssets(String text) {
        Call<ApiResponse<ArrayList<Asset>>> call = DeodApiClient.getApiInterface().searchCall(
                text, DisplayMgr.getInstance().getPageSize(), 0);
        ArrayList<Asset> assets = new ArrayList<>();
        try {
            ApiResponse<ArrayList<Asset>> results = call.execute().body();
            if (results != null) {
                for (Asset asset : results.result) {
                	assets.add(asset);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return assets;
    }

    /**
     * Replaces the contents of a grid with the first page of a collection filtered by genre. The
     * adapter class is chosen from the current screen type, so the RecyclerView must hold the
     * adapter that matches that screen, or the cast fails.
     */
    public void loadCollectionInto(Collection collection, final RecyclerView recyclerView, final String genre) {
        ProgressDialogMgr.getInstance().show(dataStore.translate("_Loading_"));
    	// First page only: the page size comes from DisplayMgr and the offset is 0. The four
    	// trailing nulls leave out the EPG event parameters.
    	DeodApiClient.fetchCollectionAssets(collection, DisplayMgr.getInstance().getPageSize(), 0, genre, null, null, null, null)
		.subscribeOn(Schedulers.io())
		.observeOn(AndroidSchedulers.mainThread())
		.doOnError(new Action1<Throwable>() {
			@Override
			public void call(Throwable throwable) {
				handleError("filterAssetsByGenre", throwable);
			}
		})
		.subscribe(new rx.Observer<ApiResponse>() {
			@Override
			public void onError(Throwable e) {
				handleError("filterAssetsByGenre", e);
			}
			@Override
			public void onCompleted() {
				ProgressDialogMgr.getInstance().hide();
				
				// Runs after onNext has refilled the adapter. It reports a removal of as many rows
				// as the adapter now holds, then a full data change.
				recyclerView.getAdapter().notifyItemRangeRemoved(0, recyclerView.getAdapter().getItemCount());
				recyclerView.getAdapter().notifyDataSetChanged();
			}
			@Override
			public void onNext(ApiResponse apiResponse) {
				// Example: if the page size were 20, on a VOD_COLLECTION screen the grid adapter
				// is cleared and receives up to 20 posters. On a screen type that none of these
				// branches name, the adapter is left untouched, but the collection params below
				// are still updated.
				if (ScreenMgr.getCurrentScreen().type == Type.VOD_COLLECTION) {
					VerticalPosterGridAdapter adapter = (VerticalPosterGridAdapter)recyclerView.getAdapter();
					adapter.clear();
			        for (Asset asset : (ArrayList<Asset>)apiResponse.result) {
			        	adapter.addAsset(asset);
			        }
			        recyclerView.setAdapter(adapter);
				}
				else if (ScreenMgr.getCurrentScreen().type == Type.VOD_INFO_COLLECTION) {
					VerticalPosterInfoGridAdapter adapter = (VerticalPosterInfoGridAdapter)recyclerView.getAdapter();
					adapter.clear();
			        for (Asset asset : (ArrayList<Asset>)apiResponse.result) {
			        	adapter.addAsset(asset);
			        }
			        recyclerView.setAdapter(adapter);
				}
				else if (ScreenMgr.getCurrentScreen().type == Type.TV_COLLECTION) {
					ChannelAdapter adapter = (ChannelAdapter)recyclerView.getAdapter();
					adapter.clearAssets();
			        for (Asset asset : (ArrayList<Asset>)apiResponse.result) {
			        	adapter.addAsset(asset);
			        }
			        recyclerView.setAdapter(adapter);
				}

				// Stores the server's total for the whole collection, not the page size, together
				// with the genre that produced it.
				dataStore.setCollectionParams(apiResponse.metaData.total, genre);
			}
		});
    }

    /**
     * Loads EPG data for a TV collection filtered by genre and makes the open guide fragment
     * rebuild its view. Only the collection types tv-now-next and tv-guide issue a request; both
     * ask for events and pass no page size or offset.
     */
    public void loadTvGuide(final Collection collection, final String genre) {
        ProgressDialogMgr.getInstance().show(dataStore.translate("_Loading_"));

    	if (collection.type.contentEquals("tv-now-next")) {
    		// Now-next view: events from the current date and time, eventTake set to 2, and no end
    		// date.
    		EPGEventQueryParams epgParams = new EPGEventQueryParams();
    		epgParams.events = true;
    		epgParams.eventStartDate = DateUtils.getCurrentDateTime();
    		epgParams.eventTake = 2;

    		DeodApiClient.fetchCollectionAssets(collection, null, null, genre, epgParams.events, epgParams.eventStartDate, epgParams.eventEndDate, epgParams.eventTake)
    		.subscribeOn(Schedulers.io())
    		.observeOn(AndroidSchedulers.mainThread())
    		.doOnError(new Action1<Throwable>() {
    			@Override
    			public void call(Throwable throwable) {
    				handleError("filterTVGuideByGenre", throwable);
    			}
    		})
    		.subscribe(new rx.Observer<ApiResponse>() {
    			@Override
    			public void onError(Throwable e) {
    				handleError("filterTVGuideByGenre", e);
    			}
    			@Override
    			public void onCompleted() {
    	        	Log.d(logTag, "filterTVGuideByGenre:onCompleted");
    				ProgressDialogMgr.getInstance().hide();
    			}
    			@Override
    			public void onNext(ApiResponse apiResponse) {
    	        	Log.d(logTag, "filterTVGuideByGenre: onNext");

    				// update the assets of the collection, then reload
    				// the tv guide fragment
    				collection.assets = (ArrayList<Asset>)apiResponse.result;
    				// Unlike the tv-guide branch, this branch also rewrites the collection's own
    				// asset list and its count from the response.
    				collection.assetCount = ((ApiResponse<ArrayList<Asset>>)apiResponse).metaData.total;
    				String eventMinStartDate = ((ApiResponse<ArrayList<Asset>>)apiResponse).metaData.eventMinStartDate;
    				String eventMaxEndDate = ((ApiResponse<ArrayList<Asset>>)apiResponse).metaData.eventMaxEndDate;
    				// EPGEventMgr receives the channels with their events plus the server's
    				// earliest event start and latest event end.
    				EPGEventMgr.getInstance().loadAssets((ArrayList<Asset>)apiResponse.result, eventMinStartDate, eventMaxEndDate);

                    FragmentManager fm = activity.getSupportFragmentManager();
                    BaseFragment fragment = (BaseFragment) fm.findFragmentByTag("tv.galderel.vod.fragments.collection.tv.TVNowNextFr");
                    if (fragment != null) {
                        // Detaching and re-attaching the fragment in one transaction destroys and
                        // recreates its view, so it redraws from the data just loaded. If no
                        // fragment with that tag is present, nothing is redrawn.
                        fm.beginTransaction().detach(fragment).attach(fragment).commit();
                    }
    			}
    		});
    	}
    	else if (collection.type.contentEquals("tv-guide")) {
    		// Full guide: events with no start, end or count limit. The collection's stored assets
    		// stay unchanged here; only EPGEventMgr is refreshed.
    		DeodApiClient.fetchCollectionAssets(collection, null, null, genre, true, null, null, null)
    		.subscribeOn(Schedulers.io())
    		.observeOn(AndroidSchedulers.mainThread())
    		.doOnError(new Action1<Throwable>() {
    			@Override
    			public void call(Throwable throwable) {
    				handleError("filterTVGuideByGenre", throwable);
    			}
    		})
    		.subscribe(new rx.Observer<ApiResponse>() {
    			@Override
    			public void onError(Throwable e) {
    				handleError("filterTVGuideByGenre", e);
    			}
    			@Override
    			public void onCompleted() {
    	        	Log.d(logTag, "filterTVGuideByGenre:onCompleted");
    				ProgressDialogMgr.getInstance().hide();
    			}
    			@Override
    			public void onNext(ApiResponse apiResponse) {
    	        	Log.d(logTag, "filterTVGuideByGenre: onNext");

    	        	String eventMinStartDate = ((ApiResponse<ArrayList<Asset>>)apiResponse).metaData.eventMinStartDate;
    	        	String eventMaxEndDate = ((ApiResponse<ArrayList<Asset>>)apiResponse).metaData.eventMaxEndDate;
    		        EPGEventMgr.getInstance().loadAssets((ArrayList<Asset>)apiResponse.result, eventMinStartDate, eventMaxEndDate);

                    FragmentManager fm = activity.getSupportFragmentManager();
                    BaseFragment fragment = (BaseFragment) fm.findFragmentByTag("tv.galderel.vod.fragments.collection.tv.TVGuideFr");
                    if (fragment != null) {
                        fm.beginTransaction().detach(fragment).attach(fragment).commit();
                    }
    			}
    		});
    	}
    }

    /**
     * Opens the details flow for an asset with no hero asset, time or offsets, and without going
     * to the player.
     */
    public void loadAsset(int assetId) {
    	openAsset(assetId, null, null, null, null, false);
    }

    /**
     * Same as loadAsset, but forwards the hero asset id, date-time, and live and replay seconds to
     * the asset request.
     */
    public void loadAssetWithParams(int assetId, Integer heroAssetId, String dateTime, Integer liveSec, Integer replaySec) {
    	openAsset(assetId, heroAssetId, dateTime, liveSec, replaySec, false);
    }

    /**
     * Common path of loadAsset, loadAssetWithParams, openAssetWithFlag and openAssetForWatch.
     * watchMovie is carried to the packages step, where it decides between a details screen and
     * the player. In the offline branches any asset type found in the downloads opens the movie
     * details screen.
     */
    public void openAsset(final int assetId, final Integer heroAssetId, final String dateTime, final Integer liveSec, final Integer replaySec, final boolean watchMovie) {
    	// check if the device is connected to internet. If connected, continue
    	// processing, else, open the downloaded copy of the asset.
    	if (Connectivity.isConnected(activity)) {
    		// A connection alone is not enough in offline mode: OfflineModeMgr must first switch
    		// back online. The fetch only runs if it reports success; otherwise nothing more
    		// happens.
    		if (ScreenMgr.getInstance().isOfflineMode()) {
        		OfflineModeMgr.getInstance().tryGetOnline(new OfflineModeMgr.OnTriedGetOnline() {
    				@Override
    				public void onResult(boolean connected) {
    					if (connected) {
    			    		// fetch the asset and go online
    			    		fetchAsset(assetId, heroAssetId, dateTime, liveSec, replaySec, watchMovie);    						
    					}
    				}
        		});
        	}
        	else {
        		// fetch the asset and go online
        		fetchAsset(assetId, heroAssetId, dateTime, liveSec, replaySec, watchMovie);
        	}
    	}
    	else {
        	if (ScreenMgr.getInstance().isOfflineMode()) {
    	        // In offline mode the download lookup needs a logged-in user; the other branch
    	        // below looks up the download without that check.
    	        if (AuthMgr.isLoggedIn()) {
    		        HSSDownload enc = DeodServiceClient.getInstance().getDownloadManager().findDownload(AuthMgr.getUser(), assetId);
    		        if (enc != null) {
    					// The download's extra holds the asset as it was stored with the download,
    					// and that copy is shown instead of a fresh one.
    					DownloadableVideoData data = (DownloadableVideoData)enc.getSerializableExtra();
    					Log.d(logTag, "asset name: " + data.asset.name);

	    				Asset asset = data.asset;
	    				dataStore.setHomeAsset(asset);

	    				ScreenMgr.getInstance().openScreen(ScreenMgr.Type.MOVIE_DETAILS, null, false);
		    			return;	    					
    		        }
    	        }

		    	// Reached when no user is logged in or no download of this asset exists.
		    	ErrorWarningDialogMgr.getInstance().showError("The internet connection appears to be offline.");
        	}
        	else {
    	        HSSDownload enc = DeodServiceClient.getInstance().getDownloadManager().findDownload(AuthMgr.getUser(), assetId);
    	        if (enc != null) {
    				DownloadableVideoData data = (DownloadableVideoData)enc.getSerializableExtra();
    				Log.d(logTag, "asset name: " + data.asset.name);

    				Asset asset = data.asset;
    				dataStore.setHomeAsset(asset);

    				ScreenMgr.getInstance().openScreen(ScreenMgr.Type.MOVIE_DETAILS, null, false);
	    			return;	    					
    	        }

		    	// Reached when no download of this asset exists; the message is shown as written,
		    	// not passed through translate.
		    	ErrorWarningDialogMgr.getInstance().showError("The internet connection appears to be offline.");
        	}
    	}

    }

    /**
     * Stores whether a channel should open straight on its channel screen, then opens the asset
     * with carouselId passed as the hero asset id.
     */
    public void openAssetWithFlag(int assetId, Integer carouselId, boolean playChannelDirectly) {
    	boolean flagPlayChannel;
    	if (playChannelDirectly) {
	    	flagPlayChannel = true;
    	}
    	else {
	    	flagPlayChannel = false;
    	}
    	// Kept in a field rather than passed down the chain, because fetchAssetPackages reads it
    	// several requests later from inside an observer.
    	this.playChannelDirectly = flagPlayChannel;
    	openAsset(assetId, carouselId, null, null, null, false);
    }

    /**
     * First step of the chain: fetches the asset, then in onCompleted chooses the next request
     * from its type. fetchWatchAsset is only passed along until fetchAssetPackages uses it.
     */
    public void fetchAsset(final int assetId, final Integer heroAssetId, final String dateTime, final Integer liveSec, final Integer replaySec, final boolean fetchWatchAsset) {
        // The splash screen gets no progress dialog.
        if (ScreenMgr.getCurrentScreen().type != Type.SPLASH) {
        	ProgressDialogMgr.getInstance().show(dataStore.translate("_Loading_"));
        }
        // The hero asset id, date-time, and live and replay seconds go straight into the request,
        // nulls included.
        DeodApiClient.getApiInterface().getAsset(assetId, heroAssetId, dateTime, liveSec, replaySec)
        	.subscribeOn(Schedulers.io())
        	.observeOn(AndroidSchedulers.mainThread())
        	.doOnError(new Action1<Throwable>() {
        		@Override
        		public void call(Throwable throwable) {
        			handleError("getAsset", throwable);
        		}
        	})
            .subscribe(new rx.Observer<ApiResponse>() {
                @Override
                public void onError(Throwable e) {
        	        handleError("getAsset", e);
        	        // On failure activeAsset keeps the previous asset and no further step runs.
        	        ScreenMgr.getInstance().releaseNavigation();
                }
                @Override
                public void onCompleted() {
                	Log.d(logTag, "getAsset:onCompleted");
                	Log.d(logTag, "activeAsset.result.type:  " + activeAsset.type);

                	// onNext has already set activeAsset. Trace: movie, music, show and race-event
                	// go through related items first; season and race-day go through children.
                	// Advertisement, channel, program, episode and race go straight to packages.
                	// Pack and any other type end the chain here with nothing opened.
                	if (activeAsset.type.contentEquals("movie") ||
		        		activeAsset.type.contentEquals("music") ||
			        	activeAsset.type.contentEquals("show") ||
				        activeAsset.type.contentEquals("race-event")){
					    fetchRelatedAssets(fetchWatchAsset);
                	}
		        	else if (activeAsset.type.contentEquals("advertisement")) {
        			    fetchAssetPackages(fetchWatchAsset);
		        	}
		        	else if (activeAsset.type.contentEquals("season") ||
		        			activeAsset.type.contentEquals("race-day")) {
					    fetchChildAssets(fetchWatchAsset);
		        	}
		        	else if (activeAsset.type.contentEquals("channel") || activeAsset.type.contentEquals("program")) {
        			    fetchAssetPackages(fetchWatchAsset);
		        	}
	        		else if (activeAsset.type.contentEquals("pack")) {
            			// Pack assets open no screen; only the dialog and navigation are released.
            			ProgressDialogMgr.getInstance().hide();
	        			ScreenMgr.getInstance().releaseNavigation();
		        	}
		        	else if (activeAsset.type.contentEquals("episode") ||
		        			activeAsset.type.contentEquals("race")) {
        			    fetchAssetPackages(fetchWatchAsset);
		        	}
		        	else {
            			ProgressDialogMgr.getInstance().hide();
		        		ScreenMgr.getInstance().releaseNavigation();
		        	}
                }
                @Override
                public void onNext(ApiResponse apiResponse) {
                	Log.d(logTag, "getAsset:onNext");
        			// Season and race-day assets are kept as the pending asset and every other
        			// type as the current asset. fetchChildAssets and fetchAssetPackages choose
        			// their DataStore slot by their own type tests.
        			self.activeAsset = ((ApiResponse<Asset>)apiResponse).result;
        			if (activeAsset.type.contentEquals("season") || activeAsset.type.contentEquals("race-day")) {
        				dataStore.setPendingAsset(((ApiResponse<Asset>)apiResponse).result);
        			}
        			else {
        				dataStore.setCurrentAsset(((ApiResponse<Asset>)apiResponse).result);
        			}
                }
            });
    }

    /**
     * Fetches the direct children of activeAsset and stores them on it. Shows and race-events
     * continue with the grandchildren; any other type goes to the packages step.
     */
    public void fetchChildAssets(final boolean fetchWatchAsset) {
        DeodApiClient.getApiInterface().getChildsOfAsset(self.activeAsset.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError(new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    handleError("getChildsOfAsset", throwable);
                }
            })
            .subscribe(new rx.Observer<ApiResponse>() {
                @Override
                public void onError(Throwable e) {
                	handleError("getChildsOfAsset", e);
                	ScreenMgr.getInstance().releaseNavigation();
                }
                @Override
                public void onCompleted() {
                	Log.d(logTag, "getChildsOfAsset:onCompleted");
                	Log.d(logTag, "activeAsset.result.child.size:  " + activeAsset.childs.size());

                	if (self.activeAsset.type.contentEquals("show") ||
            			activeAsset.type.contentEquals("race-event")) {
    		        	fetchGrandchildAssets(fetchWatchAsset);                    		
	                }
	        		else {
    	        		fetchAssetPackages(fetchWatchAsset);
		        	}
                }
                @Override
                public void onNext(ApiResponse apiResponse) {
                	Log.d(logTag, "getChildsOfAsset: onNext");
                	self.activeAsset.childs = (ArrayList<Asset>)apiResponse.result;
                    // The total number of children is stored with an empty genre.
                    dataStore.setCollectionParams(apiResponse.metaData.total, "");
                    // Within this class only season, race-day, show and race-event assets reach
                    // this step, so show and race-event children update the current asset and
                    // season and race-day children update the pending one.
                    if (activeAsset.type.contentEquals("season") ||
                    	activeAsset.type.contentEquals("race-day") ||
                    	activeAsset.type.contentEquals("episode") ||
                    	activeAsset.type.contentEquals("race")) {
                    	dataStore.updatePendingAssetChildren((ArrayList<Asset>)apiResponse.result);
                    }
                    else {
                    	dataStore.updateCurrentAssetChildren((ArrayList<Asset>)apiResponse.result);
                    }
                }
            });
    }

    /**
     * Fetches the children of each child of activeAsset and attaches them to that child. concatMap
     * subscribes to one child request at a time and emits the responses in the order of the
     * children, which lets onNext pair each response with childIndex. Example: a show with three
     * seasons gives three responses, written to children 0, 1 and 2; then the tree is saved and
     * the packages step runs. With no children the stream completes at once, and only the save and
     * the packages step happen.
     */
    public void fetchGrandchildAssets(final boolean fetchWatchAsset) {
    	// Reset so that a later call starts at the first child again.
    	childIndex = 0;	    	
    	// Same list object as activeAsset.childs, so filling it here fills the asset's own tree.
    	final ArrayList<Asset> children = self.activeAsset.childs;

    	@SuppressWarnings("unchecked")
		Observable<ApiResponse<ArrayList<Asset>>> mObservableAssets =
			Observable.from((ArrayList<Asset>)self.activeAsset.childs)
    		.concatMap(new Func1<Asset, Observable<ApiResponse<ArrayList<Asset>>>>() {
    			@Override
    			public Observable<ApiResponse<ArrayList<Asset>>> call(Asset asset) {
    	        	Log.d(logTag, "mObservableAssets " + asset.name);
    				return DeodApiClient.getApiInterface().getChildsOfAsset(asset.id);
    			}
    	    });

    	  // The grandchild requests are chained inside one stream, so one subscriber sees every
    	  // response and a single completion.
    	  mObservableAssets.subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .doOnError(new Action1<Throwable>() {
              @Override
              public void call(Throwable throwable) {
                  handleError("getChildsOfChilds", throwable);
              }
          })
          .subscribe(new rx.Observer<ApiResponse>() {
              @Override
              public void onError(Throwable e) {
                  handleError("getChildsOfChilds", e);
                  ScreenMgr.getInstance().releaseNavigation();
              }

              @Override
              public void onCompleted() {
            	  Log.d(logTag, "getChildsOfChilds:onCompleted");
            	      // Saved only once all grandchildren are in; an error in any child request
            	      // ends the stream in onError, so nothing is saved then.
            	      dataStore.updateCurrentAssetChildren(children);
	    	          fetchAssetPackages(fetchWatchAsset);
              }
              @Override
              public void onNext(ApiResponse apiResponse) {
            	  Log.d(logTag, "getChildsOfChilds:onNext");
            	  // Relies on the ordering from concatMap; any other order would attach
            	  // grandchildren to the wrong child.
            	  children.get(childIndex).childs = (ArrayList<Asset>)apiResponse.result;
		          childIndex++;
              }
          });
    }

    /**
     * Last data step: fetches the packages of activeAsset, then either starts the watch flow or
     * chooses the screen to open or reload.
     */
    public void fetchAssetPackages(final boolean fetchWatchAsset) {
        DeodApiClient.getApiInterface().getPackagesOfAsset(self.activeAsset.id)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnError(new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
            	handleError("getPackagesOfAsset", throwable);
            }
        })
        .subscribe(new rx.Observer<ApiResponse>() {
            @Override
            public void onError(Throwable e) {
            	handleError("getPackagesOfAsset", e);
            	ScreenMgr.getInstance().releaseNavigation();
            }
            @Override
            public void onCompleted() {
                Log.d(logTag, "getPackagesOfAsset:onCompleted");
                Log.d(logTag, "activeAssetPackages.size:  " + self.activeAsset.packages.size());
        		Log.d(logTag, "activeAsset.type: " + activeAsset.type);
                
                // Watch opens request the asset again through fetchWatchAsset instead of opening a
                // details screen.
                if (fetchWatchAsset) {
                	fetchWatchAsset(self.activeAsset.id);
                }
                else {
                    // run the logic of which page to open depending
                    // on the current position in the backstack and
                    // type of the activeAsset to open.
                	try {
	                    // Reload mode: the top back-stack entry tells which screen shows the
	                    // asset. The matching DataStore slot receives the fresh asset, that entry
	                    // is popped, and ScreenMgr rebuilds the current screen. With an empty back
	                    // stack nothing is popped or reloaded.
	                    if (ScreenMgr.getInstance().isReloadingCurrent()) {
	                    	// The top entry is read before anything is popped, since its type
	                    	// decides which DataStore slot receives the asset.
	                    	BackStackItem screenItem = ScreenMgr.peekBackStack();
	                    	if (screenItem != null) {
	                    		Type currentScreen = screenItem.type;
	                            if (currentScreen == Type.MOVIE_DETAILS) {
	                            	dataStore.setHomeAsset(self.activeAsset);
	                            	ScreenMgr.getInstance().popBackStack();
	                            	ScreenMgr.getInstance().reloadCurrent();
	                            }
	                            else if (currentScreen == Type.SHOW_DETAILS) {
	                            	dataStore.setPlayerAsset(activeAsset);
	                            	ScreenMgr.getInstance().popBackStack();
	                            	ScreenMgr.getInstance().reloadCurrent();
	                            }
	                            else if (currentScreen == Type.MUSIC_DETAILS) {
	                            	dataStore.setDetailAsset(self.activeAsset);
	                            	ScreenMgr.getInstance().popBackStack();
	                            	ScreenMgr.getInstance().reloadCurrent();
	                            }
	                            else if (currentScreen == Type.TV_CHANNEL) {
	                            	dataStore.setCarouselAsset(self.activeAsset);
	                            	ScreenMgr.getInstance().popBackStack();
	                            	ScreenMgr.getInstance().reloadCurrent();
	                            }
	                            else if (currentScreen == Type.TV_PROGRAM) {
	                            	dataStore.setGridAsset(self.activeAsset);
	                            	ScreenMgr.getInstance().popBackStack();
	                            	ScreenMgr.getInstance().reloadCurrent();
	                            }
	                            else if (currentScreen == Type.SEASON) {
	            	        		// A season screen reloads as it is when the fetched asset is
	            	        		// itself a season or race-day. Otherwise the season stored as
	            	        		// pending is fetched again through loadAsset, which starts the
	            	        		// whole chain for it.
	            	        		if (activeAsset.type.contentEquals("season") ||
	            	        			activeAsset.type.contentEquals("race-day")) {
	                                	ScreenMgr.getInstance().popBackStack();
	                                	ScreenMgr.getInstance().reloadCurrent();
	            	        		}
	            	        		else {
			        				// refetch the season assets
			        				loadAsset(dataStore.getPendingAsset().id);
	            	        		}
	                            }
	                            else if (currentScreen == Type.EPISODES) {
	                            	dataStore.setPendingAsset(activeAsset);
	                            	ScreenMgr.getInstance().popBackStack();
	                            	ScreenMgr.getInstance().reloadCurrent();
	                            }
	                            else if (currentScreen == Type.EPISODE_DETAILS) {
	                            	dataStore.setShelfAsset(activeAsset);
	                            	ScreenMgr.getInstance().popBackStack();
	                            	ScreenMgr.getInstance().reloadCurrent();
	                            }
	                            else {
	                    	        ScreenMgr.getInstance().popBackStack();
	                    	        ScreenMgr.getInstance().reloadCurrent();
	                            }
	                    	}
	                    }
	                    else if (ScreenMgr.getInstance().isReloadingPrevious()) {
	                    	BackStackItem screenItem = ScreenMgr.peekBackStack();
	                    	if (screenItem != null) {
	                    		Type currentScreen = screenItem.type;
	                            if (currentScreen == Type.MOVIE_DETAILS) {
	                            	dataStore.setHomeAsset(self.activeAsset);
	                            	ScreenMgr.getInstance().popBackStack();
	                            	ScreenMgr.getInstance().reloadPrevious();
	                            }
	                            else if (currentScreen == Type.SHOW_DETAILS) {
	                            	dataStore.setPlayerAsset(activeAsset);
	                            	ScreenMgr.getInstance().popBackStack();
	                            	ScreenMgr.getInstance().reloadPrevious();
	                            }
	                            else if (currentScreen == Type.MUSIC_DETAILS) {
	                            	dataStore.setDetailAsset(self.activeAsset);
	                            	ScreenMgr.getInstance().popBackStack();
	                            	ScreenMgr.getInstance().reloadPrevious();
	                            }
	                            else if (currentScreen == Type.TV_CHANNEL) {
	                            	dataStore.setCarouselAsset(self.activeAsset);
	                            	ScreenMgr.getInstance().popBackStack();
	                            	ScreenMgr.getInstance().reloadPrevious();
	                            }
	                            else if (currentScreen == Type.TV_PROGRAM) {
	                            	dataStore.setGridAsset(self.activeAsset);
	                            	ScreenMgr.getInstance().popBackStack();
	                            	ScreenMgr.getInstance().reloadPrevious();
	                            }
	                            else if (currentScreen == Type.SEASON) {
	            	        		if (activeAsset.type.contentEquals("season") ||
	            	        			activeAsset.type.contentEquals("race-day")) {
	                                	ScreenMgr.getInstance().popBackStack();
	                                	ScreenMgr.getInstance().reloadPrevious();
	            	        		}
	            	        		else {
			        				// refetch the season assets
			        				loadAsset(dataStore.getPendingAsset().id);
	            	        		}
	                            }
	                            else if (currentScreen == Type.EPISODES) {
	                            	dataStore.setPendingAsset(activeAsset);
	                            	ScreenMgr.getInstance().popBackStack();
	                            	ScreenMgr.getInstance().reloadPrevious();
	                            }
	                            else if (currentScreen == Type.EPISODE_DETAILS) {
	                            	dataStore.setShelfAsset(activeAsset);
	                            	ScreenMgr.getInstance().popBackStack();
	                            	ScreenMgr.getInstance().reloadPrevious();
	                            }
	                            else {
	                    	        ScreenMgr.getInstance().popBackStack();
	                    	        ScreenMgr.getInstance().reloadPrevious();
	                            }
	                    	}
	                    }
	                    else {
	            			// Normal open: the dialog and navigation are released before the
	            			// screen for the asset type is opened.
	            			ProgressDialogMgr.getInstance().hide();
	                    	ScreenMgr.getInstance().releaseNavigation();
	                    	Log.d(logTag, "activeAssetId: " + activeAsset.id);
	                		// Channels: if playChannelDirectly is set, it is cleared first so it
	                		// affects only this open, and the channel screen opens. Otherwise a
	                		// timeshift blackout shows a dialog instead. Without a blackout, the
	                		// channel's current EPG program opens on the program screen.
	                		if (activeAsset.type.contentEquals("channel")) {
	                			if (playChannelDirectly) {
	                			    playChannelDirectly = false;
	                		    	dataStore.setCarouselAsset(activeAsset);
	                                ScreenMgr.getInstance().openScreen(ScreenMgr.Type.TV_CHANNEL, null, false);
	                			}
	                			else {
			                		// The dialog takes the channel title, the current program
			                		// title only when the blackout type is program, and the
			                		// translated blackout message.
			                		if (activeAsset.timeshiftBlackout != null) {
			                			ErrorWarningDialogMgr.getInstance().showDialog(
			        		    			activeAsset.title,
			        		    			("program".contentEquals(activeAsset.timeshiftBlackout.type)) ?
				        		    			activeAsset.epgEvent.program.title : null,
				        		    		dataStore.translate(activeAsset.timeshiftBlackout.message)
			        		    		);
			                		}
			                		else {
					                	dataStore.setCarouselAsset(activeAsset);
					                	// The program screen gets the channel as the carousel
					                	// asset and the channel's current EPG program as the grid
					                	// asset.
					                	dataStore.setGridAsset(activeAsset.epgEvent.program);
					                    ScreenMgr.getInstance().openScreen(ScreenMgr.Type.TV_PROGRAM, null, false);
			                		}
	                			}
	                		}
	                		else if (activeAsset.type.contentEquals("movie") ||
		            	             activeAsset.type.contentEquals("advertisement")) {
	                			dataStore.setHomeAsset(self.activeAsset);
	                			ScreenMgr.getInstance().openScreen(ScreenMgr.Type.MOVIE_DETAILS, null, false);
	                		}
	                		else if (activeAsset.type.contentEquals("music")) {
	                			dataStore.setDetailAsset(self.activeAsset);
	                			ScreenMgr.getInstance().openScreen(ScreenMgr.Type.MUSIC_DETAILS, null, false);
	                		}
	                		else if (activeAsset.type.contentEquals("show") ||
                                     activeAsset.type.contentEquals("race-event")) {
	                			dataStore.setPlayerAsset(self.activeAsset);
	                			ScreenMgr.getInstance().openScreen(ScreenMgr.Type.SHOW_DETAILS, self.activeAsset, false);
	                		}
	                		else if (activeAsset.type.contentEquals("season") ||
	                			     activeAsset.type.contentEquals("race-day")) {
	                			ScreenMgr.getInstance().openScreen(ScreenMgr.Type.SEASON, self.activeAsset, false);
	                		}
	                		else if (activeAsset.type.contentEquals("episode") ||
	                				 activeAsset.type.contentEquals("race")) {
	                            dataStore.setShelfAsset(activeAsset);
	            			    ScreenMgr.getInstance().openScreen(ScreenMgr.Type.EPISODE_DETAILS, self.activeAsset, false);
	                		}
	                		else {
	            			    ProgressDialogMgr.getInstance().hide();
	                        	ScreenMgr.getInstance().releaseNavigation();
	                		}
	                    }
                	}
                	catch (Exception e) {
						e.printStackTrace();
						ProgressDialogMgr.getInstance().hide();
                    	ScreenMgr.getInstance().releaseNavigation();
                	}
                }
            }
            @Override
            public void onNext(ApiResponse apiResponse) {
            	Log.d(logTag, "getPackagesOfAsset: onNext");
                // The new list replaces any packages the asset held before.
                self.activeAsset.packages = new ArrayList<>();
                self.activeAsset.packages = (ArrayList)apiResponse.result;

        		// Season and race-day packages update the pending asset; for any other type the
        		// DataStore's asset list is reset to these packages.
        		if (activeAsset.type.contentEquals("season") ||
        			activeAsset.type.contentEquals("race-day")) {
                    dataStore.updatePendingAssetPackages((ArrayList)apiResponse.result);
        		}
        		else {
                	dataStore.resetAssetList((ArrayList)apiResponse.result);
        		}
            }
        });
    }

    /**
     * Fetches up to 10 related assets from offset 0 and stores them on activeAsset. A failure here
     * does not end the chain: onError continues exactly like onCompleted, with shows and
     * race-events going to their children and the rest to packages. doOnError still hides the
     * progress dialog before that.
     */
    public void fetchRelatedAssets(final boolean fetchWatchAsset) {
        DeodApiClient
	        .getApiInterface()
	        .getRelatedAssets(self.activeAsset.id, 10, 0)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError(new Action1<Throwable>() {
        		@Override
        		public void call(Throwable throwable) {
        			handleError("getRelatedAssets", throwable);
        		}
        	})
        	.subscribe(new rx.Observer<ApiResponse>() {
                @Override
                public void onError(Throwable e) {
        			if (self.activeAsset.type.contentEquals("show") ||
        				activeAsset.type.contentEquals("race-event")) {
	                	fetchChildAssets(fetchWatchAsset);
	                }
	        		else {
        			    fetchAssetPackages(fetchWatchAsset);
        			}
                }
                @Override
                public void onCompleted() {
                	Log.d(logTag, "getRelatedAssets:onCompleted");
        			if (self.activeAsset.type.contentEquals("show") ||
        				activeAsset.type.contentEquals("race-event")) {
	                	fetchChildAssets(fetchWatchAsset);                    		
	                }
	        		else {
    	        		fetchAssetPackages(fetchWatchAsset);
		        	}
                }
                @Override
                public void onNext(ApiResponse apiResponse) {
                	Log.d(logTag, "getRelatedAssets: onNext");
        			// Replaces any related list the asset held before.
        			self.activeAsset.related = (ArrayList)apiResponse.result;
                }
            });
    }

    /**
     * Opens the asset with watchMovie set, so after the packages step the asset is requested again
     * for playback.
     */
    public void openAssetForWatch(int assetId) {
    	openAsset(assetId, null, null, null, null, true);
    }

    /**
     * Runs the query held in the DataStore's search params for the first page. onNext replaces the
     * results, stores the same query with the server's total, and hands the page to the callback;
     * onCompleted hides the dialog.
     */
    public void search(final OnTaskCompleted callback) {
    	ProgressDialogMgr.getInstance().show(dataStore.translate("_Loading_"));
    	DeodApiClient.getApiInterface().search(
        		dataStore.getSearchParams().query, DisplayMgr.getInstance().getPageSize(), 0
        	).subscribeOn(Schedulers.io())
	        .observeOn(AndroidSchedulers.mainThread())
	        .doOnError(new Action1<Throwable>() {
	            @Override
	            public void call(Throwable throwable) {
                	Log.d(logTag, "doOnError: " + throwable.getMessage());
	                handleError("newSearch", throwable);
	            }
	        })
	        .subscribe(new rx.Observer<ApiResponse>() {
	            @Override
	            public void onError(Throwable e) {
                	Log.d(logTag, "search:onError: " + e.getMessage());
	                handleError("newSearch", e);
	            }
	            @Override
	            public void onCompleted() {
		        	Log.d(logTag, "search:onCompleted");
			    	ProgressDialogMgr.getInstance().hide();
	            }
	            @Override
	            public void onNext(ApiResponse apiResponse) {
                	Log.d(logTag, "status: " + apiResponse.status);
                	// A non-200 status only hides the dialog early; the result is still read,
                	// stored and passed on.
                	if (apiResponse.status != 200) {
                		ProgressDialogMgr.getInstance().hide();
                	}
	            	// set the search results
	            	searchResults = (ArrayList<Asset>)apiResponse.result;
	            	// store the last query (LASTQUERY) together with
	            	// the total records (TOTAL) from the backend
	            	final String LASTQUERY = dataStore.getSearchParams().query;
                    final int TOTAL = ((ApiResponse<ArrayList<Asset>>)apiResponse).metaData.total;
                    dataStore.setSearchParams(LASTQUERY, TOTAL);
                    Log.d(logTag, "TOTAL: " + TOTAL);
                    // Runs on the main thread after the query and total have been stored.
                    callback.onResults(searchResults);
	            }
	        });
    }

    /**
     * Fetches the asset for playback and opens the player with its stream. onNext also looks the
     * asset up among the current asset's children and grandchildren and takes over that item's
     * container, which carries its type, playlist id and position.
     */
    public void fetchWatchAsset(final int assetId) {
        if (ScreenMgr.getCurrentScreen().type != Type.SPLASH) {
        	ProgressDialogMgr.getInstance().show(dataStore.translate("_Loading_"));
        }

        // The response replaces activeAsset in onNext, so the stream lookup in onCompleted reads
        // this response, not the asset from the details chain.
        DeodApiClient.getApiInterface().getWatchAsset(assetId)
		    .subscribeOn(Schedulers.io())
		    .observeOn(AndroidSchedulers.mainThread())
		    .doOnError(new Action1<Throwable>() {
		        @Override
		        public void call(Throwable throwable) {
		        	handleError("getWatchAsset", throwable);
		        }
		    })
		    .subscribe(new rx.Observer<ApiResponse>() {
		        @Override
		        public void onError(Throwable e) {
		        	handleError("getWatchAsset", e);
		        	ScreenMgr.getInstance().releaseNavigation();
		        }
		        @Override
		        public void onCompleted() {
		        	Log.d(logTag, "getAsset:onCompleted");
		        	Log.d(logTag, "activeAsset.result.type:  " + activeAsset.type);
		        	
		    		// The dialog and navigation are released before the player, the error or the
		    		// details flow is opened.
		    		ProgressDialogMgr.getInstance().hide();
		    		ScreenMgr.getInstance().releaseNavigation();

		    		// prefer the freeview stream, fall back to the main one
            		AssetVideo assetVideo = ComponentFactory.getInstance().getStreamVideo(false, self.activeAsset, "freeview");
            		
            		if (assetVideo == null) {
            			assetVideo = ComponentFactory.getInstance().getStreamVideo(false, self.activeAsset, "main");
            		}
            		
            		// if there is no video, channels show an error and
            		// other assets are opened through the regular flow
            		if (assetVideo == null) {
            			if (activeAsset.type.contentEquals("channel")) {
	        		    	ErrorWarningDialogMgr.getInstance().showError(dataStore.translate("_msg_entitlement_not_found_"));            				
            			}
            			else {
            			    // loadAsset opens the details flow without the watch flag, so this
            			    // path does not lead back into fetchWatchAsset.
            			    loadAsset(assetId);		    		
            			}
            		}
            		else {
    		    		// The chosen stream is handed to the player screen as its argument.
    		    		ScreenMgr.getInstance().openScreen(ScreenMgr.Type.PLAYER, assetVideo, false);            			
            		}
                    
		        }
		        @Override
		        public void onNext(ApiResponse apiResponse) {
		        	Log.d(logTag, "getAsset:onNext");
			        self.activeAsset = ((ApiResponse<Asset>)apiResponse).result;
			        // Without a current asset, the container stays as the server sent it.
			        final Asset currentAsset = dataStore.getCurrentAsset();
			        if (currentAsset != null) {
		        	    boolean foundWatchable = false;
		        	    // Search order: each child is compared first, then that child's own
		        	    // children, and the first match stops both loops. Example: an id found
		        	    // among child 1's children is reached after child 0 and all of child 0's
		        	    // children have been checked.
		        	    for (Asset children : currentAsset.childs) {
		        	    	if (children.id == activeAsset.id) {
		    					// A matching child shares its container object with the asset. A
		    					// matching grandchild gets a new container with type, playlistId
		    					// and position copied, and if its own container is null the
		    					// server's container is kept.
		    					activeAsset.container = children.container;
		        	    		foundWatchable = true;
		            			break;
		        	    	}
		        	    	else {
			        	    	for (Asset grandChildren : children.childs) {
			        	    		if (grandChildren.id == activeAsset.id) {
					        	    	if (grandChildren.container != null) {
					        		    	activeAsset.container = new AssetContainer();
					        	    		activeAsset.container.type = grandChildren.container.type;
					        	    		activeAsset.container.playlistId = grandChildren.container.playlistId;
					        	    		activeAsset.container.position = grandChildren.container.position;
					        	    	}
					        	    	foundWatchable = true;
					            		break;
			        	    		}
			        	    	}
			            		if (foundWatchable) {
			        	    		break;
			        	    	}
		        	    	}
		        	    }
		        	}
		        }
		    });
    }

}
