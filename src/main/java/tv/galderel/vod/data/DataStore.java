/*
 * Keeps the app's shared runtime state in one instance that is created when the class loads and
 * reached through getInstance. The state covers the session, profile, sub-profiles and devices,
 * the collection tree, assets picked by different screens, resource strings, and options for
 * racing, downloads and streaming. Setters store what they are given, some list getters create and
 * keep an empty list on first read, and other getters return null until their setter has run. The
 * lookup helpers walk the tree stored by setRootCollection and so need it set first, translate
 * reads setResourceStrings, and setParentalControl reads the ratings, so setRatings must run
 * before it.
 */
package tv.galderel.vod.data;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import tv.galderel.vod.data.enums.FormFieldOption;
import tv.galderel.vod.data.enums.FormFieldType;
import tv.galderel.vod.data.models.api.ApplicationSetting;
import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.data.models.api.Avatar;
import tv.galderel.vod.data.models.api.BroadpeakOptions;
import tv.galderel.vod.data.models.api.Collection;
import tv.galderel.vod.data.models.api.Device;
import tv.galderel.vod.data.models.api.EPGEvent;
import tv.galderel.vod.data.models.api.MetaData;
import tv.galderel.vod.data.models.api.OperatorData;
import tv.galderel.vod.data.models.api.OperatorResult;
import tv.galderel.vod.data.models.api.ParentalControl;
import tv.galderel.vod.data.models.api.Profile;
import tv.galderel.vod.data.models.api.RaceVenue;
import tv.galderel.vod.data.models.api.RacingOptions;
import tv.galderel.vod.data.models.api.Rating;
import tv.galderel.vod.data.models.api.ResourceString;
import tv.galderel.vod.data.models.api.SessionInfo;
import tv.galderel.vod.data.models.api.SubProfile;
import tv.galderel.vod.data.models.api.Subscription;
import tv.galderel.vod.data.models.api.Transaction;
import tv.galderel.vod.data.models.api.WalletBalance;
import tv.galderel.vod.data.models.download.DownloadSettings;
import tv.galderel.vod.mediaplayer.utils.AssetHelper;
import tv.galderel.vod.uiconfig.DisplayMgr;
import tv.galderel.vod.utilities.Helper;

public final class DataStore {
    /**
     * The private constructor and the static _instance together make getInstance the only way to
     * reach the store, so every caller shares the same fields.
     */
    private DataStore() {
    }
    /**
     * Holds the fields that setDeviceInfo writes. If getDeviceInfo is read before that, the fields
     * hold placeholder values instead.
     */
    public class DeviceInfo {
        public String model;
        public String osVersion;
        public String osName;
        public String manufacturer;
        public String brand;
        public String appName;
        public String appVersion;
    }

    public class SearchParams {
        public String query;
        public int pageSize;
    }

    public class CollectionParams {
        public int depth;
        public String type;
    }

    public class OrderDetails {
        public int quantity;
        public int amount;
    }

    public void handleEpgEvent(EPGEvent data) {

    }

    public enum PaymentMethod {
        CREDIT_CARD,
        DEBIT_ORDER
    }

    /**
     * This is built eagerly when the class loads, so getInstance never returns null and needs no
     * lazy check.
     */
    private static final DataStore _instance = new DataStore();

    static {
        PaymentMethod paymentMethod = PaymentMethod.CREDIT_CARD;
    }

    private ArrayList<Asset> _extraAssets;
    private ArrayList<Asset> _pagedAssets;
    /**
     * Written only together with _pagedAssets in setPagedAssets, so the offset always matches the
     * last page that was stored.
     */
    private int _pagedAssetsOffset;
    private Device _currentDevice;
    private Profile _profile;
    private ArrayList<Device> _devices;
    private ArrayList<SubProfile> _subProfiles;
    private SubProfile _currentSubProfile;
    private WalletBalance _walletBalance;
    private ArrayList<Subscription> _subscriptions;
    private ArrayList<Rating> _ratings;
    private ArrayList<Transaction> _transactions;
    private int _transactionsTotal;
    private ParentalControl _parentalControl;
    private ArrayList<Avatar> _avatars;
    private SessionInfo _sessionInfo;
    /**
     * Set and read only through its own setter and getter. Nothing in this class copies
     * _sessionInfo into it.
     */
    private SessionInfo _previousSessionInfo;
    private String _searchTerm;
    private int _selectedIndex;
    private MetaData _metaData;
    private ArrayList<ResourceString> _resourceStrings;
    private boolean _authenticated;
    private boolean _liveEnabled;
    private ArrayList<Asset> _listAssets;
    private ArrayList<Asset> _featuredAssets;
    private ArrayList<Asset> _navAssets;
    private Asset _shelfAsset;
    private Asset _carouselAsset;
    private Asset _playlistsAsset;
    private Asset _pendingAsset;
    private Asset _gridAsset;
    private Asset _detailAsset;
    private OrderDetails _orderDetails;
    private Asset _playerAsset;
    private Asset _currentAsset;
    /**
     * Starts as an empty string, so getCategoryTitle returns "" rather than null until
     * setCategoryTitle runs.
     */
    private String _categoryTitle = "";
    /**
     * Filled either directly by setParentalRatingCode or as a derived value when
     * setParentalControl runs.
     */
    private String _parentalRatingCode;
    /**
     * Only markInitialized writes this, and only to true. No method here sets it back to false.
     */
    private boolean _initialized = false;
    private DeviceInfo _deviceInfo;
    /**
     * Read by getFormFieldOption, which falls back to FFO_NONE when this map is null or lacks the
     * key.
     */
    private HashMap<FormFieldType, FormFieldOption> _formFieldOptions;
    private String _clientType;
    private ArrayList<OperatorData> _operatorData;
    private ArrayList<String> _allowedTesters;
    private String _allDownloadsLabel;
    private ArrayList<ApplicationSetting> _applicationSettings;
    private BroadpeakOptions _broadpeakOptions;
    private DownloadSettings _downloadSettings;
    private ArrayList<RaceVenue> _raceVenues;
    private RacingOptions _racingOptions;
    private SearchParams _searchParams;
    private Collection _rootCollection;
    private Collection _alternateCollection;
    private CollectionParams _collectionParams;
    /**
     * The total passed with the list to setExtraAssets. It is kept apart from the list's size, so
     * the two can differ.
     */
    private int _extraAssetsTotal;
    /**
     * Package-private and created at class load. It only grows through addWelcomeMessage, and no
     * method here clears it.
     */
    ArrayList<DisplayMgr.WelcomeMsg> welcomeMessages = new ArrayList<>();
    private Asset _homeAsset;
    /**
     * Stays "" until setLocationBySlug runs. After that it holds whatever findLocationBySlugSuffix
     * returned, which may also be "".
     */
    private String _location = "";

    public static DataStore getInstance() {
        return _instance;
    }

    public Device getCurrentDevice() {
        return _currentDevice;
    }

    public void setHomeAsset(Asset asset) {
        _homeAsset = asset;
    }

    public void setWalletBalance(WalletBalance value) {
        _walletBalance = value;
    }

    public DownloadSettings getDownloadSettings() {
        return _downloadSettings;
    }

    public void setDetailAsset(Asset value) {
        _detailAsset = value;
    }

    public void setPreviousSessionInfo(SessionInfo value) {
        _previousSessionInfo = value;
    }

    public Asset getPlaylistsAsset() {
        return _playlistsAsset;
    }

    /**
     * Creates the OrderDetails holder on first use. Amount and quantity can therefore be set in
     * either order, and each setter keeps the other's value.
     */
    public void setOrderAmount(int value) {
        if (_orderDetails == null) {
            _orderDetails = new OrderDetails();
        }

        _orderDetails.amount = value;
    }

    public void addWelcomeMessage(DisplayMgr.WelcomeMsg msg) {
        this.welcomeMessages.add(msg);
    }

    public Asset getPendingAsset() {
        return _pendingAsset;
    }

    public void setGridAsset(Asset value) {
        _gridAsset = value;
    }

    /**
     * Replaces the first device whose id matches, keeping its position in the list; ix counts the
     * devices passed before the match. For example, with ids [4, 7, 9] and an update for id 7, ix
     * stops at 1 and set(1, device) swaps it. _devices must already be set and hold the id,
     * because with no match ix ends equal to the list size.
     */
    public void updateDevice(Device device) {
        int ix = 0;
        for (Device d : _devices) {
            if (d.id == device.id) {
                break;
            }

            ix++;
        }

        _devices.set(ix, device);
    }

    public SubProfile getCurrentSubProfile() {
        return _currentSubProfile;
    }

    public void setPlayerAsset(Asset value) {
        _playerAsset = value;
    }

    /**
     * Works the same way as updateDevice, over _subProfiles. It needs setSubProfiles to have
     * stored a list that already contains this id.
     */
    public void updateSubProfile(SubProfile subProfile) {
        int ix = 0;
        for (SubProfile sp : _subProfiles) {
            if (sp.id == subProfile.id) {
                break;
            }

            ix++;
        }

        _subProfiles.set(ix, subProfile);
    }

    /**
     * When setDeviceInfo has not run yet, this creates an instance with "N/A" everywhere except
     * osName "Android". The instance is kept, so a later setDeviceInfo overwrites these fields on
     * the same object.
     */
    public DeviceInfo getDeviceInfo() {
        if (_deviceInfo == null) {
            _deviceInfo = new DeviceInfo();
            _deviceInfo.model = "N/A";
            _deviceInfo.osVersion = "N/A";
            _deviceInfo.osName = "Android";
            _deviceInfo.manufacturer = "N/A";
            _deviceInfo.brand = "N/A";
            _deviceInfo.appName = "N/A";
            _deviceInfo.appVersion = "N/A";
        }

        return _deviceInfo;
    }

    public void setAlternateCollection(Collection value) {
        _alternateCollection = value;
    }

    public ArrayList<Device> getDevices() {
        return _devices;
    }

    /**
     * A one-way switch: isInitialized returns true from here on.
     */
    public void markInitialized() {
        _initialized = true;
    }

    public boolean isAuthenticated() {
        return _authenticated;
    }

    public void setApplicationSettings(ArrayList<ApplicationSetting> value) {
        _applicationSettings = value;
    }

    public void setAvatars(ArrayList<Avatar> value) {
        _avatars = value;
    }

    public SessionInfo getSessionInfo() {
        return _sessionInfo;
    }

    public void setBroadpeakOptions(BroadpeakOptions value) {
        _broadpeakOptions = value;
    }

    public int getSelectedIndex() {
        return _selectedIndex;
    }

    public void setLiveEnabled(boolean value) {
        _liveEnabled = value;
    }

    /**
     * Creates and stores an empty list on first read. Items a caller adds to the returned list
     * stay in the store until setFeaturedAssets replaces it.
     */
    public ArrayList<Asset> getFeaturedAssets() {
        if (_featuredAssets == null) {
            _featuredAssets = new ArrayList<>();
        }

        return _featuredAssets;
    }

    /**
     * Stores the caller's own reference. The object that updateCurrentAssetChildren later changes
     * is therefore the one passed in here.
     */
    public void setCurrentAsset(Asset value) {
        _currentAsset = null;
        _currentAsset = new Asset();
        _currentAsset = value;
    }

    /**
     * Same lazy pattern as getFeaturedAssets: the empty list is stored, so callers can add to it.
     */
    public ArrayList<Asset> getListAssets() {
        if (_listAssets == null) {
            _listAssets = new ArrayList<>();
        }

        return _listAssets;
    }

    /**
     * Needs setCurrentAsset to have stored a non-null asset. After the children are replaced,
     * AssetHelper.addAssetTree receives the whole asset with its new children.
     */
    public void updateCurrentAssetChildren(ArrayList<Asset> assets) {
        _currentAsset.childs = assets;
        AssetHelper.addAssetTree(_currentAsset);
    }

    /**
     * Same lazy pattern as getFeaturedAssets. A null passed to setNavAssets is replaced with a new
     * empty list on the next read.
     */
    public ArrayList<Asset> getNavAssets() {
        if (_navAssets == null) {
            _navAssets = new ArrayList<>();
        }

        return _navAssets;
    }

    public void reloadNavAssets(ArrayList<Asset> assets) {
        new ArrayList<Asset>();
    }

    /**
     * When nothing is stored, this returns a fresh empty MetaData on every call and does not keep
     * it. Changes a caller makes to that object are lost.
     */
    public MetaData getMetaData() {
        return _metaData == null ? new MetaData() : _metaData;
    }

    public void setCurrentDevice(Device value) {
        this._currentDevice = value;
    }

    /**
     * Lazily creates and keeps an empty list. Both setUserOperators and direct adds through this
     * getter change what later reads see.
     */
    public ArrayList<OperatorData> getOperatorData() {
        if (_operatorData == null) {
            _operatorData = new ArrayList<>();
        }

        return _operatorData;
    }

    public void setDownloadSettings(DownloadSettings value) {
        _downloadSettings = value;
    }

    public ParentalControl getParentalControl() {
        return _parentalControl;
    }

    public void setPlaylistsAsset(Asset value) {
        _playlistsAsset = value;
    }

    /**
     * Same lazy pattern as getFeaturedAssets. getPagedAssetsOffset is not reset when this creates
     * the empty list.
     */
    public ArrayList<Asset> getPagedAssets() {
        if (_pagedAssets == null) {
            _pagedAssets = new ArrayList<>();
        }

        return _pagedAssets;
    }

    /**
     * Needs setPlaylistsAsset to have stored a non-null asset. The provider key is built from its
     * id; for example, id 42 gives "playlists-42".
     */
    public void updatePlaylistsChildren(ArrayList<Asset> assets) {
        _playlistsAsset.childs = assets;

        AssetHelper.addAssetsToProvider("playlists-"+ _playlistsAsset.id, _playlistsAsset.childs);
    }

    public Profile getProfile() {
        return _profile;
    }

    /**
     * Stores the caller's reference. updatePendingAssetChildren and updatePendingAssetPackages
     * then change that same object.
     */
    public void setPendingAsset(Asset asset) {
        _pendingAsset = null;
        _pendingAsset = new Asset();
        _pendingAsset = asset;
    }

    /**
     * Returns 0 when Helper.isEmpty reports that either the racing options or their
     * latest-archives collection is empty.
     */
    public int getRaceArchivesLatestId() {
        int res = 0;

        if (!Helper.isEmpty(_racingOptions) && !Helper.isEmpty(_racingOptions.raceArchivesLatestCollection)) {
            res = _racingOptions.raceArchivesLatestCollection.id;
        }

        return res;
    }

    /**
     * Needs a pending asset set first. Like updateCurrentAssetChildren, it passes the whole asset
     * to AssetHelper.addAssetTree after replacing its children.
     */
    public void updatePendingAssetChildren(ArrayList<Asset> assets) {
        _pendingAsset.childs = assets;
        AssetHelper.addAssetTree(_pendingAsset);
    }

    /**
     * Returns the collection stored inside _racingOptions itself, not a copy. Setting its type to
     * "gen" therefore changes the stored collection, on every call. Returns null when the options
     * or the collection are empty.
     */
    public Collection getRaceEventCalendarCollection() {
        Collection res = null;

        if (!Helper.isEmpty(_racingOptions) && !Helper.isEmpty(_racingOptions.raceEventCalendarCollection)) {
            res = _racingOptions.raceEventCalendarCollection;
            res.type = "gen";
        }

        return res;
    }

    public void resetAssetList(ArrayList<Asset> assets) {
        new ArrayList<Asset>();
    }

    /**
     * Goes through getRaceEventCalendarCollection, so this call also sets that collection's type
     * to "gen". Returns 0 when there is no collection.
     */
    public int getRaceEventCalendarCollectionId() {
        int res = 0;

        Collection col = getRaceEventCalendarCollection();
        if (col != null) {
            res = col.id;
        }

        return res;
    }

    /**
     * A null argument is replaced by an empty SubProfile. After any call, getCurrentSubProfile
     * therefore returns non-null.
     */
    public void setCurrentSubProfile(SubProfile value) {
        _currentSubProfile = value == null ? new SubProfile() : value;
    }

    /**
     * Falls back to 10 when the options are missing, the size is empty or the size is zero. For
     * example, a size of 25 returns 25, and a size of 0 returns 10.
     */
    public int getRaceEventCalendarCollectionSize() {
        int res = 10;

        if (!Helper.isEmpty(_racingOptions) && !Helper.isEmpty(_racingOptions.raceEventCalendarCollectionSize) && _racingOptions.raceEventCalendarCollectionSize != 0) {
            res = _racingOptions.raceEventCalendarCollectionSize;
        }

        return res;
    }

    public void setAllowedTesters(ArrayList<String> value) {
        _allowedTesters = value;
    }

    public ArrayList<RaceVenue> getRaceVenues() {
        // When nothing is stored, this returns a new empty list that is not kept. Adding to it
        // does not change the store.
        return _raceVenues == null ? new ArrayList<>() : _raceVenues;
    }

    public void setDeviceInfo(
            String model,
            String osVersion,
            String osName,
            String manufacturer,
            String brand,
            String appName,
            String appVersion) {
        // Reuses the existing holder, so any DeviceInfo reference a caller already got from
        // getDeviceInfo sees these new values.
        if (_deviceInfo == null) {
            _deviceInfo = new DeviceInfo();
        }

        _deviceInfo.model = model;
        _deviceInfo.osVersion = osVersion;
        _deviceInfo.osName = osName;
        _deviceInfo.manufacturer = manufacturer;
        _deviceInfo.brand = brand;
        _deviceInfo.appName = appName;
        _deviceInfo.appVersion = appVersion;
    }

    public ArrayList<Rating> getRatings() {
        return _ratings;
    }

    /**
     * After the call, _devices is exactly value, null included. getDevices can therefore return
     * null, and updateDevice needs a non-null list.
     */
    public void setDevices(ArrayList<Device> value) {
        if (_devices == null) {
            _devices = new ArrayList<>();
        }

        _devices = value;
    }

    /**
     * Returns FFO_NONE when no map is stored or the key is absent. A key that is present but
     * mapped to null returns null.
     */
    public FormFieldOption getFormFieldOption(FormFieldType formFieldType) {
        FormFieldOption res = FormFieldOption.FFO_NONE;

        if (_formFieldOptions != null && _formFieldOptions.containsKey(formFieldType)) {
            res = _formFieldOptions.get(formFieldType);
        }

        return res;
    }

    public void setAuthenticated(boolean value) {
        _authenticated = value;
    }

    /**
     * Needs setSubProfiles to have stored a non-null list. This method does not create one.
     */
    public void addSubProfile(SubProfile value) {
        _subProfiles.add(value);
    }

    public ArrayList<Asset> getExtraAssets() {
        if (_extraAssets == null) {
            _extraAssets = new ArrayList<>();
        }

        return _extraAssets;
    }

    public void setSessionInfo(SessionInfo value) {
        _sessionInfo = value;
    }

    public boolean isLiveEnabled() {
        return _liveEnabled;
    }

    public ArrayList<ResourceString> getResourceStrings() {
        return _resourceStrings;
    }

    /**
     * Searches through findLocationBySlugSuffix, so the root collection must be set. When nothing
     * matches, _location becomes "".
     */
    public void setLocationBySlug(String slug) {
        this._location = findLocationBySlugSuffix(slug);
    }

    /**
     * A depth-first search: a node is checked before its children, and the children are checked in
     * list order. The first match found is returned, or null if none. Helper.isEmpty skips nodes
     * without children. slug must not be null.
     */
    public Collection findCollectionBySlug(Collection collection, String slug) {
        Collection res = null;

        if (collection != null) {
            if (slug.contentEquals(collection.slug)) {
                res = collection;
            } else {
                if (!Helper.isEmpty(collection.childs)) {
                    for (Collection _collection : collection.childs) {
                        Collection col = findCollectionBySlug(_collection, slug);
                        if (col != null) {
                            res = col;
                            break;
                        }
                    }
                }
            }
        }

        return res;
    }

    public Collection getRootCollection() {
        return _rootCollection;
    }

    public void setSelectedIndex(int value) {
        _selectedIndex = value;
    }

    /**
     * Uses the same depth-first order as findCollectionBySlug, but a node counts only if both type
     * and slug match. Children are walked without an emptiness check, so each node visited needs a
     * non-null childs list.
     */
    public Collection findCollectionByTypeAndSlug(Collection collection, String type, String slug) {
        Collection res = null;

        if (collection != null) {
            if (type.contentEquals(collection.type) && slug.contentEquals(collection.slug)) {
                res = collection;
            } else {
                for (Collection _collection : collection.childs) {
                    Collection col = findCollectionByTypeAndSlug(_collection, type, slug);
                    if (col != null) {
                        res = col;
                        break;
                    }
                }
            }
        }

        return res;
    }

    public SearchParams getSearchParams() {
        return _searchParams;
    }

    public void setFeaturedAssets(ArrayList<Asset> value) {
        _featuredAssets = value;
    }

    /**
     * Starts at the stored root and returns null when no root is set.
     */
    public Collection findCollection(String type, String slug) {
        Collection res = null;
        Collection collection = _rootCollection;
        if (collection != null) {
            res = findCollectionByTypeAndSlug(collection, type, slug);
        }

        return res;
    }

    public String getParentalRatingCode() {
        return _parentalRatingCode;
    }

    public void setListAssets(ArrayList<Asset> value) {
        _listAssets = value;
    }

    // Searches the root collection up to four levels deep and returns the location of the first match
    public String getLocationByTypeAndSlug(String collectionType, String collectionSlug) {
        // The root itself is never compared, only its descendants. The search goes top level first
        // and then down each branch, and returns "" when nothing matches. _rootCollection must be
        // set.
        for (Collection col : _rootCollection.childs) {
            if (col.type.contentEquals(collectionType) && col.slug.contentEquals(collectionSlug)) {
                return col.location;
            } else {
                for (Collection childLevel1 : col.childs) {
                    if (childLevel1.type.contentEquals(collectionType) && childLevel1.slug.contentEquals(collectionSlug)) {
                        return childLevel1.location;
                    } else {
                        for (Collection childLevel2 : childLevel1.childs) {
                            if (childLevel2.type.contentEquals(collectionType) && childLevel2.slug.contentEquals(collectionSlug)) {
                                return childLevel2.location;
                            } else {
                                for (Collection childLevel3 : childLevel2.childs) {
                                    if (childLevel3.type.contentEquals(collectionType) && childLevel3.slug.contentEquals(collectionSlug)) {
                                        return childLevel3.location;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return "";
    }

    public ArrayList<SubProfile> getSubProfiles() {
        return _subProfiles;
    }

    public void setNavAssets(ArrayList<Asset> value) {
        _navAssets = value;
    }

    /**
     * Only top-level nodes whose type equals parentType are searched. At that level, a matching
     * slug alone is enough. Below it, levels one to three need both childType and slug. For
     * example, a top-level "nav" node with slug "menu" returns its own location for slug "menu".
     * Returns "" when nothing matches.
     */
    public String findNestedLocation(String parentType, String childType, String slug) {
        for (Collection childLevel0 : _rootCollection.childs) {
            if (childLevel0.type.contentEquals(parentType)) {
                if (childLevel0.slug.contentEquals(slug)) {
                    return childLevel0.location;
                } else {
                    for (Collection childLevel1 : childLevel0.childs) {
                        // Logs the type of each level-one child it visits, under the tag
                        // "childLevel1", on every call.
                        Log.d("childLevel1", childLevel1.type);
                        if (childLevel1.type.contentEquals(childType) && childLevel1.slug.contentEquals(slug)) {
                            return childLevel1.location;
                        } else {
                            for (Collection childLevel2 : childLevel1.childs) {
                                if (childLevel2.type.contentEquals(childType) && childLevel2.slug.contentEquals(slug)) {
                                    return childLevel2.location;
                                } else {
                                    for (Collection childLevel3 : childLevel2.childs) {
                                        if (childLevel3.type.contentEquals(childType) && childLevel3.slug.contentEquals(slug)) {
                                            return childLevel3.location;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return "";
    }

    public ArrayList<Subscription> getSubscriptions() {
        if (_subscriptions == null) {
            _subscriptions = new ArrayList<>();
        }

        return _subscriptions;
    }

    public void setMetaData(MetaData value) {
        _metaData = value;
    }

    /**
     * Unlike findNestedLocation, this never matches the top-level parentType node itself. It only
     * checks levels one to three under it, with both childType and slug, and returns the
     * collection's name. Returns "" when nothing matches.
     */
    public String findCollectionName(String parentType, String childType, String slug) {
        for (Collection childLevel0 : _rootCollection.childs) {
            if (childLevel0.type.contentEquals(parentType)) {
                for (Collection childLevel1 : childLevel0.childs) {
                    if (childLevel1.type.contentEquals(childType) && childLevel1.slug.contentEquals(slug)) {
                        return childLevel1.name;
                    } else {
                        for (Collection childLevel2 : childLevel1.childs) {
                            if (childLevel2.type.contentEquals(childType) && childLevel2.slug.contentEquals(slug)) {
                                return childLevel2.name;
                            } else {
                                for (Collection childLevel3 : childLevel2.childs) {
                                    if (childLevel3.type.contentEquals(childType) && childLevel3.slug.contentEquals(slug)) {
                                        return childLevel3.name;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return "";
    }

    public String getCategoryTitle() {
        return _categoryTitle;
    }

    /**
     * The list object is stored as given, so at runtime it must be an ArrayList for the cast to
     * hold. After the call, getOperatorData returns this list.
     */
    public void setUserOperators(OperatorResult body) {
        if (_operatorData == null) {
            _operatorData = new ArrayList<>();
        }

        _operatorData = (ArrayList<OperatorData>) body.userOperators;
    }

    /**
     * Looks up the collection with type "nav" and slug "footer-mobile". Returns null when there is
     * no such collection or no root.
     */
    public Collection getFooterMobileCollection() {
        return findCollection("nav", "footer-mobile");
    }

    public int getExtraAssetsTotal() {
        return _extraAssetsTotal;
    }

    /**
     * Needs setRatings to have stored a non-empty list and needs a non-null value. The code starts
     * as the first rating's code. If parentalRatingId is set, the loop keeps the code of the last
     * rating with that id, since it does not stop at the first match. For example, with ratings
     * (1,"PG") and (2,"18"), an id of 2 gives "18" and a null id gives "PG".
     */
    public void setParentalControl(ParentalControl value) {
        if (_parentalControl == null) {
            _parentalControl = new ParentalControl();
        }

        _parentalControl = value;
        String rating = getRatings().get(0).code;
        if (value.parentalRatingId != null) {
            for (Rating r : getRatings()) {
                if (r.id == value.parentalRatingId.intValue()) {
                    rating = r.code;
                }
            }
        }
        this._parentalRatingCode = rating;
    }

    /**
     * Checks three levels: the top-level children, their children, and one level below that. A
     * node matches when its locationSlug ends with the suffix; for example, suffix "news" matches
     * "sport-news". Returns "" when nothing matches.
     */
    public String findLocationBySlugSuffix(String suffix) {
        for (Collection col : _rootCollection.childs) {
            if (col.locationSlug.endsWith(suffix)) {
                return col.location;
            } else {
                for (Collection childLevel1 : col.childs) {
                    if (childLevel1.locationSlug.endsWith(suffix)) {
                        return childLevel1.location;
                    } else {
                        for (Collection childLevel2 : childLevel1.childs) {
                            if (childLevel2.locationSlug.endsWith(suffix)) {
                                return childLevel2.location;
                            }
                        }
                    }
                }
            }
        }

        return "";
    }

    public int getTransactionsTotal() {
        return _transactionsTotal;
    }

    /**
     * Stores the list and its offset together, so the offset always describes the page that was
     * just stored.
     */
    public void setPagedAssets(ArrayList<Asset> value, int offset) {
        if (_pagedAssets == null) {
            _pagedAssets = new ArrayList<>();
        }

        _pagedAssets = value;
        _pagedAssetsOffset = offset;
    }

    /**
     * Walks the tree in pre-order. It keeps only nodes that Helper.isDefaultCollection accepts,
     * but still descends into the children of rejected nodes. A null argument gives an empty list,
     * so callers can always iterate the result.
     */
    public ArrayList<Collection> flattenCollections(Collection collection) {
        ArrayList<Collection> res = new ArrayList<>();

        if (collection == null) {
            return res;
        }

        if (Helper.isDefaultCollection(collection)) {
            res.add(collection);
        }

        if (!Helper.isEmpty(collection.childs)) {
            for (Collection childItem : collection.childs) {
                ArrayList<Collection> childs = flattenCollections(childItem);
                res.addAll(childs);
            }
        }

        return res;
    }

    /**
     * Same lazy pattern as getFeaturedAssets. getTransactionsTotal keeps its own value and is not
     * derived from this list.
     */
    public ArrayList<Transaction> getTransactions() {
        if (_transactions == null) {
            _transactions = new ArrayList<>();
        }

        return _transactions;
    }

    public void setProfile(Profile value) {
        if (_profile == null) {
            _profile = new Profile();
        }

        this._profile = value;
    }

    /**
     * A null or empty item gives "". With no resource strings stored, the item itself comes back.
     * Otherwise the value of the first entry whose key equals the item is returned, or the item if
     * none matches. For example, "login" with the entry login→"Sign in" gives "Sign in".
     */
    public String translate(String item) {
        String res = "";

        if (Helper.isEmpty(item)) {
            return res;
        }

        res = item;

        if (_resourceStrings == null) {
            return res;
        }

        for (ResourceString rs : _resourceStrings) {
            if (rs.key.contentEquals(item)) {
                res = rs.value;
                break;
            }
        }

        return res;
    }

    public String getSearchTerm() {
        return _searchTerm;
    }

    public void setRaceVenues(ArrayList<RaceVenue> value) {
        _raceVenues = value;
    }

    // Returns the translation of the first matching key, otherwise all keys joined together
    public String translateAny(String[] items) {
        String res = "";

        // With no resource strings stored, the first item is returned on its own rather than all
        // items joined, so items must hold at least one element.
        if (_resourceStrings == null) {
            return items[0];
        }

        // The outer loop runs over the resource strings, so among several matching items, the key
        // that comes first in _resourceStrings wins, whatever its position in items.
        for (ResourceString rs : _resourceStrings) {
            for (String str : items) {
                if (rs.key.contentEquals(str)) {
                    return rs.value;
                }
            }
        }

        // Items are joined with no separator; for example, {"a","b"} gives "ab".
        for (String str : items) {
            res += str;
        }

        return res;

    }

    public WalletBalance getWalletBalance() {
        return _walletBalance;
    }

    public void setRacingOptions(RacingOptions value) {
        _racingOptions = value;
    }

    public Asset getCarouselAsset() {
        return _carouselAsset;
    }

    public SessionInfo getPreviousSessionInfo() {
        return _previousSessionInfo;
    }

    public void setRatings(ArrayList<Rating> value) {
        if (_ratings == null) {
            _ratings = new ArrayList<>();
        }

        this._ratings = value;
    }

    /**
     * On first read with nothing set, this stores the placeholder label and keeps it. A later
     * setAllDownloadsLabel(null) brings the placeholder back on the next read.
     */
    public String getAllDownloadsLabel() {
        if (_allDownloadsLabel == null) {
            _allDownloadsLabel = "_All_Downloads_";
        }

        return _allDownloadsLabel;
    }

    public ArrayList<DisplayMgr.WelcomeMsg> getWelcomeMessages() {
        return welcomeMessages;
    }

    public void setFormFieldOptions(HashMap<FormFieldType, FormFieldOption> value) {
        _formFieldOptions = value;
    }

    public Asset getShelfAsset() {
        return _shelfAsset;
    }

    public int getPagedAssetsOffset() {
        return _pagedAssetsOffset;
    }

    public void setClientType(String value) {
        _clientType = value;
    }

    public String getLocation() {
        return _location;
    }

    public boolean isInitialized() {
        return _initialized;
    }

    public void setExtraAssets(ArrayList<Asset> value, int total) {
        if (_extraAssets == null) {
            _extraAssets = new ArrayList<>();
        }

        _extraAssets = value;
        _extraAssetsTotal = total;
    }

    public Asset getHomeAsset() {
        return _homeAsset;
    }

    /**
     * The match is exact and case-sensitive against the stored list. One fixed address written in
     * the code also returns true, even when no list is set. emailAddress must not be null.
     */
    public boolean isAllowedTester(String emailAddress) {
        boolean res = false;

        if (_allowedTesters != null) {
            for (String email : _allowedTesters) {
                if (email.contentEquals(emailAddress)) {
                    res = true;
                    break;
                }
            }
        }

        if (emailAddress.contentEquals("tester@demo.example")) {
            res = true;
        }

        return res;
    }

    public void setResourceStrings(ArrayList<ResourceString> value) {
        _resourceStrings = value;
    }

    public Asset getDetailAsset() {
        return _detailAsset;
    }

    /**
     * Case-sensitive exact match on "mobile". Returns false while no client type has been set.
     */
    public boolean isMobileClient() {
        return _clientType != null && _clientType.contentEquals("mobile");
    }

    public void setRootCollection(Collection value) {
        _rootCollection = value;
    }

    public Asset getGridAsset() {
        return _gridAsset;
    }

    /**
     * Returns false when Helper.isEmpty reports the Broadpeak options as empty. Otherwise it
     * returns their smartLibEnabled flag.
     */
    public boolean isSmartLibEnabled() {
        return Helper.isEmpty(_broadpeakOptions) ? false : _broadpeakOptions.smartLibEnabled;
    }

    /**
     * Reuses the existing holder, so a SearchParams reference obtained earlier from
     * getSearchParams sees the new query and page size.
     */
    public void setSearchParams(String query, int pageSize) {
        if (_searchParams == null) {
            _searchParams = new SearchParams();
        }

        _searchParams.query = query;
        _searchParams.pageSize = pageSize;
    }

    public Asset getPlayerAsset() {
        return _playerAsset;
    }

    public void setOrderQuantity(int value) {
        if (_orderDetails == null) {
            _orderDetails = new OrderDetails();
        }

        _orderDetails.quantity = value;
    }

    public void setParentalRatingCode(String value) {
        _parentalRatingCode = value;
    }

    public Collection getAlternateCollection() {
        return _alternateCollection;
    }

    public void setCarouselAsset(Asset value) {
        _carouselAsset = value;
    }

    public void setSubProfiles(ArrayList<SubProfile> value) {
        if (_subProfiles == null) {
            _subProfiles = new ArrayList<>();
        }

        _subProfiles = value;
    }

    /**
     * Follows one fixed path: top-level "nav"/"mobile-menu", then a "gen"/"packages" child, then
     * any leaf with slug "all-packages". The loops do not break, so the last such leaf wins. When
     * none is found, the result is a new empty Collection, not null. The root must be set.
     */
    public Collection findAllPackagesCollection() {
        Collection res = new Collection();

        for (Collection node : getRootCollection().childs) {
            if (node.type.contentEquals("nav") && node.slug.contentEquals("mobile-menu")) {
                for (Collection subnode : node.childs) {
                    if (subnode.type.contentEquals("gen") && subnode.slug.contentEquals("packages")) {
                        for (Collection leaf : subnode.childs) {
                            if (leaf.slug.contentEquals("all-packages")) {
                                res = leaf;
                            }
                        }
                    }
                }
            }
        }

        return res;
    }

    /**
     * The limit argument is stored as depth. An empty type keeps the previously stored type, which
     * stays null until a non-empty one arrives. type must not be null.
     */
    public void setCollectionParams(int limit, String type) {
        if (_collectionParams == null) {
            _collectionParams = new CollectionParams();
        }

        _collectionParams.depth = limit;

        if (!type.isEmpty()) {
            _collectionParams.type = type;
        }
    }

    /**
     * After the call, _subscriptions is exactly value. If that is null, the next getSubscriptions
     * creates a new empty list.
     */
    public void setSubscriptions(ArrayList<Subscription> value) {
        if (_subscriptions == null) {
            _subscriptions = new ArrayList<>();
        }

        _subscriptions = value;
    }

    public ArrayList<ApplicationSetting> getApplicationSettings() {
        return _applicationSettings;
    }

    public void setAllDownloadsLabel(String value) {
        _allDownloadsLabel = value;
    }

    /**
     * Stores value as given, null included. getCategoryTitle can therefore return null after a
     * null is set, despite the "" start.
     */
    public void setCategoryTitle(String value) {
        _categoryTitle = "";
        _categoryTitle = value;
    }

    public ArrayList<Avatar> getAvatars() {
        return _avatars;
    }

    public void setShelfAsset(Asset asset) {
        _shelfAsset = asset;
    }

    /**
     * A positive total is taken as given. Otherwise a non-empty list's size is used, and otherwise
     * the earlier total stays. For example, 5 items with total 40 give 40, 5 items with total 0
     * give 5, and an empty list with total 0 leaves the total unchanged. value must be non-null
     * when total is not positive.
     */
    public void setTransactions(ArrayList<Transaction> value, int total) {
        if (_transactions == null) {
            _transactions = new ArrayList<>();
        }

        _transactions = value;
        if (total > 0) {
            _transactionsTotal = total;
        } else if (value.size() > 0) {
            _transactionsTotal = value.size();
        }
    }

    public Asset getCurrentAsset() {
        return _currentAsset;
    }

    public void setSearchTerm(String value) {
        _searchTerm = value;
    }

    // Whether the application lets users skip the registration (ApplicationMgr); nothing reads it.

    public void setCanSkipRegistration(boolean value) {
    }

    /**
     * Same as updatePendingAssetChildren, for the packages of the pending asset.
     */
    public void updatePendingAssetPackages(ArrayList<Asset> assets) {
        // Needs setPendingAsset to have stored a non-null asset. Only the packages field is
        // replaced, and no AssetHelper call follows.
        _pendingAsset.packages = assets;
    }
}
