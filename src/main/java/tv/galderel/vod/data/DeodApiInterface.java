/*
 * Describes each backend request for Retrofit, which builds the implementation from the
 * annotations: the HTTP verb, the relative path, and {name} segments filled from the @Path
 * arguments. Each request method returns an RxJava 1 Observable that sends the request when
 * subscribed, except searchCall, which returns a Retrofit Call that the caller executes or
 * enqueues and can cancel. Retrofit leaves a null @Query or @Field argument out of the request, so
 * boxed and String parameters are optional, while primitive ones are always sent. Default methods
 * never reach the network themselves; they only rename, reshape or build the body for a request
 * method.
 */
package tv.galderel.vod.data;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

import tv.galderel.vod.data.models.api.ApiApplication;
import tv.galderel.vod.data.models.api.ApiConfig;
import tv.galderel.vod.data.models.api.ApiResponse;
import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.data.models.api.Avatar;
import tv.galderel.vod.data.models.api.Banner;
import tv.galderel.vod.data.models.api.Collection;
import tv.galderel.vod.data.models.api.Device;
import tv.galderel.vod.data.models.api.Genre;
import tv.galderel.vod.data.models.api.OperatorResult;
import tv.galderel.vod.data.models.api.ParentalControl;
import tv.galderel.vod.data.models.api.Profile;
import tv.galderel.vod.data.models.api.RaceArchivesSearchResultItem;
import tv.galderel.vod.data.models.api.RaceVenue;
import tv.galderel.vod.data.models.api.Rating;
import tv.galderel.vod.data.models.api.RedeemVoucherResult;
import tv.galderel.vod.data.models.api.Reminder;
import tv.galderel.vod.data.models.api.ResourceString;
import tv.galderel.vod.data.models.api.SessionInfo;
import tv.galderel.vod.data.models.api.SetDLResponse;
import tv.galderel.vod.data.models.api.SubProfile;
import tv.galderel.vod.data.models.api.Subscription;
import tv.galderel.vod.data.models.api.Token;
import tv.galderel.vod.data.models.api.Transaction;
import tv.galderel.vod.data.models.api.TransactionResult;
import tv.galderel.vod.data.models.api.WalletBalance;

/**
 * The backend REST API, relative to the API base URI (DeodApiClient). Every answer is the
 * ApiResponse envelope. GET and DELETE send their arguments in the query string; POST and PUT send
 * scalar arguments as form fields and maps as a JSON body. Paging is always take (page size) and
 * skip (items already loaded). The default methods are other names and forms the callers use for
 * the same requests.
 */
public interface DeodApiInterface {

    // ---- application start-up

    @GET("config")
    Observable<ApiResponse<ApiConfig>> getApiConfig();

    /**
     * Takes no arguments; the answer depends only on the request headers the client adds.
     */
    @GET("application")
    Observable<ApiResponse<ApiApplication>> getApplication();

    @GET("resource-strings")
    Observable<ApiResponse<ArrayList<ResourceString>>> getResourceStrings();

    // ---- collections

    @GET("collections/root")
    Observable<ApiResponse<Collection>> getNavigationRoot(@Query("slug") String slug);

    /**
     * The four event arguments are boxed so that callers wanting only assets can pass null and
     * have them left out of the query string.
     */
    @GET("collections/{id}/assets")
    Observable<ApiResponse<ArrayList<Asset>>> getCollectionAssets(@Path("id") int id,
                                                                  @Query("take") Integer take,
                                                                  @Query("skip") Integer skip,
                                                                  @Query("genre") String genre,
                                                                  @Query("events") Boolean events,
                                                                  @Query("eventStartDate") String eventStartDate,
                                                                  @Query("eventEndDate") String eventEndDate,
                                                                  @Query("eventTake") Integer eventTake);

    /**
     * Fills the event arguments with null, so only take, skip and genre can reach the query. For
     * example, (5, 20, 40, null) requests collections/5/assets?take=20&skip=40, the third page of
     * 20 assets, with genre omitted.
     */
    default Observable<ApiResponse<ArrayList<Asset>>> getCollectionAssets(int id, Integer take, int skip, String genre) {
        return getCollectionAssets(id, take, skip, genre, null, null, null, null);
    }

    /**
     * The slug is a path segment, so Retrofit URL-encodes it; take, skip and genre are each
     * dropped when null.
     */
    @GET("recommendations/{slug}")
    Observable<ApiResponse<ArrayList<Asset>>> getRecommendedAssets(@Path("slug") String slug,
                                                                   @Query("take") Integer take,
                                                                   @Query("skip") Integer skip,
                                                                   @Query("genre") String genre);

    /**
     * Paged like the collection lists, but it has no id because the server derives the list from
     * the caller's session.
     */
    @GET("me/recently-watched")
    Observable<ApiResponse<ArrayList<Asset>>> getRecentlyWatched(@Query("take") Integer take, @Query("skip") Integer skip);

    /**
     * The id here is a String, unlike the int collection ids above; Retrofit puts either form into
     * the path as text.
     */
    @GET("collections/{id}/banners")
    Observable<ApiResponse<ArrayList<Banner>>> getCollectionBanners(@Path("id") String id);

    @GET("collections/{id}/genres")
    Observable<ApiResponse<ArrayList<Genre>>> getCollectionGenres(@Path("id") String id);

    /**
     * skip is a primitive int and is always sent, while take is boxed and is dropped when null.
     */
    @GET("collections/{id}/weblinks")
    Observable<ApiResponse<ArrayList<Asset>>> getCollectionWebLinks(@Path("id") int id, @Query("take") Integer take, @Query("skip") int skip);

    /**
     * The raw cast drops the element type, so callers get a plain ApiResponse. It compiles only
     * because generics are erased, and at run time the payload is still the list of assets from
     * getCollectionWebLinks.
     */
    @SuppressWarnings("unchecked")
    default Observable<ApiResponse> fetchWebLinks(int id, Integer take, int skip) {
        return (Observable) getCollectionWebLinks(id, take, skip);
    }

    @GET("racing/venues")
    Observable<ApiResponse<ArrayList<RaceVenue>>> getRaceVenues();

    /**
     * Every filter is a String or a boxed Integer, so any of them can be null and left out; a
     * search with all nulls sends no query parameters.
     */
    @GET("racing/archives")
    Observable<ApiResponse<ArrayList<RaceArchivesSearchResultItem>>> searchRaceArchives(@Query("searchTerm") String searchTerm,
                                                                                        @Query("raceVenue") String raceVenue,
                                                                                        @Query("startDate") String startDate,
                                                                                        @Query("endDate") String endDate,
                                                                                        @Query("take") Integer take,
                                                                                        @Query("skip") Integer skip);

    /**
     * Each resolve-url request posts a free-form map as the body and answers a single String; the
     * keys are whatever the caller puts in the map.
     */
    @POST("assets/{id}/resolve-url")
    Observable<ApiResponse<String>> resolveAssetUrl(@Path("id") Integer id, @Body HashMap<String, Object> body);

    @POST("banners/{id}/resolve-url")
    Observable<ApiResponse<String>> resolveBannerUrl(@Path("id") Integer id, @Body HashMap<String, Object> body);

    @POST("collections/{id}/resolve-url")
    Observable<ApiResponse<String>> resolveCollectionUrl(@Path("id") Integer id, @Body HashMap<String, Object> body);

    // ---- assets

    @GET("assets/{id}")
    Observable<ApiResponse<Asset>> getAsset(@Path("id") int id,
                                            @Query("heroAssetId") Integer heroAssetId,
                                            @Query("dateTime") String dateTime,
                                            @Query("liveSec") Integer liveSec,
                                            @Query("replaySec") Integer replaySec);

    /** The asset that follows this one in its container (playlist, season); result null at the end. */
    @GET("assets/{id}/next")
    Observable<ApiResponse<Asset>> getNextAsset(@Path("id") int id,
                                                @Query("containerType") String containerType,
                                                @Query("playlistId") Integer playlistId,
                                                @Query("position") Integer position);

    /**
     * Although it shares the getAsset name, this overload forwards to getNextAsset. It answers the
     * asset that follows id in the named container, not asset id itself.
     */
    default Observable<ApiResponse<Asset>> getAsset(int id, String containerType, Integer playlistId, Integer position) {
        return getNextAsset(id, containerType, playlistId, position);
    }

    /**
     * Takes no paging, so the whole child list comes back in one answer.
     */
    @GET("assets/{id}/children")
    Observable<ApiResponse<ArrayList<Asset>>> getChildsOfAsset(@Path("id") int id);

    @GET("assets/{id}/packages")
    Observable<ApiResponse<ArrayList<Asset>>> getPackagesOfAsset(@Path("id") int id);

    @GET("assets/{id}/related")
    Observable<ApiResponse<ArrayList<Asset>>> getRelatedAssets(@Path("id") int id, @Query("take") Integer take, @Query("skip") Integer skip);

    @GET("assets/{id}/watch")
    Observable<ApiResponse<Asset>> getWatchAsset(@Path("id") int id);

    /**
     * smartLib is a primitive boolean, so it is always sent as true or false; eventId is dropped
     * when null.
     */
    @GET("assets/{id}/session")
    Observable<ApiResponse<SessionInfo>> getSessionInfo(@Path("id") int id,
                                                        @Query("role") String role,
                                                        @Query("eventId") Integer eventId,
                                                        @Query("smartLib") boolean smartLib);

    /**
     * skip is primitive and always sent; take is omitted when null.
     */
    @GET("search")
    Observable<ApiResponse<ArrayList<Asset>>> search(@Query("q") String q, @Query("take") Integer take, @Query("skip") int skip);

    /**
     * Same request as search under the name some callers use.
     */
    default Observable<ApiResponse<ArrayList<Asset>>> searchAssets(String q, Integer take, int skip) {
        return search(q, take, skip);
    }

    /**
     * Same URL and parameters as search, but returns a Call, which suits callers that must cancel
     * a search in flight or run it synchronously.
     */
    @GET("search")
    Call<ApiResponse<ArrayList<Asset>>> searchCall(@Query("q") String q, @Query("take") Integer take, @Query("skip") int skip);

    // ---- playback reports

    @FormUrlEncoded
    @POST("events/time")
    Observable<ApiResponse<Object>> postTimeEvent(@Field("assetId") int assetId,
                                                  @Field("role") String role,
                                                  @Field("eventName") String eventName,
                                                  @Field("serviceType") String serviceType,
                                                  @Field("sessionId") String sessionId,
                                                  @Field("position") double position,
                                                  @Field("timeShiftOffset") double timeShiftOffset);

    /**
     * entitlementId and duration are boxed and omitted when null, while timestamp and position are
     * primitive longs and always sent.
     */
    @FormUrlEncoded
    @POST("events/player")
    Observable<ApiResponse<Object>> postPlayerEvent(@Field("sessionId") String sessionId,
                                                    @Field("source") String source,
                                                    @Field("assetId") int assetId,
                                                    @Field("role") String role,
                                                    @Field("entitlementId") Long entitlementId,
                                                    @Field("timestamp") long timestamp,
                                                    @Field("eventName") String eventName,
                                                    @Field("position") long position,
                                                    @Field("duration") Integer duration,
                                                    @Field("errorCode") String errorCode,
                                                    @Field("errorReason") String errorReason);

    // ---- authentication (AuthMgr)

    @FormUrlEncoded
    @POST("auth/login")
    Observable<ApiResponse<Token>> login(@Field("username") String username, @Field("password") String password);

    /**
     * Exchanges a refresh token for a new Token; the same refresh token is what logout posts.
     */
    @FormUrlEncoded
    @POST("auth/refresh")
    Observable<ApiResponse<Token>> refreshToken(@Field("refreshToken") String refreshToken);

    /**
     * provider and token are sent as given; the answer is a Token, as for a password login.
     */
    @FormUrlEncoded
    @POST("auth/social")
    Observable<ApiResponse<Token>> socialLogin(@Field("provider") String provider, @Field("token") String token);

    /**
     * age is the only boxed number and is dropped when null; campaigns is primitive and always
     * sent.
     */
    @FormUrlEncoded
    @POST("auth/signup")
    Observable<ApiResponse<Token>> signUp(@Field("firstName") String firstName,
                                          @Field("surname") String surname,
                                          @Field("email") String email,
                                          @Field("mobile") String mobile,
                                          @Field("username") String username,
                                          @Field("password") String password,
                                          @Field("age") Integer age,
                                          @Field("gender") String gender,
                                          @Field("address1") String address1,
                                          @Field("address2") String address2,
                                          @Field("campaigns") boolean campaigns);

    /**
     * One field that takes either an email address or a mobile number; resetPassword then sends
     * the same value with the activation code.
     */
    @FormUrlEncoded
    @POST("auth/activation-code")
    Observable<ApiResponse<Object>> sendActivationCode(@Field("emailOrMobile") String emailOrMobile);

    @FormUrlEncoded
    @POST("auth/reset-password")
    Observable<ApiResponse<Object>> resetPassword(@Field("emailOrMobile") String emailOrMobile,
                                                  @Field("activationCode") String activationCode,
                                                  @Field("password") String password,
                                                  @Field("confirmPassword") String confirmPassword);

    /**
     * Sends the refresh token so the server can end that session.
     */
    @FormUrlEncoded
    @POST("auth/logout")
    Observable<ApiResponse<Object>> logout(@Field("refreshToken") String refreshToken);

    /**
     * Mixes a path id with a form field; the answer is a new Token for the sub-profile.
     */
    @FormUrlEncoded
    @POST("me/subprofiles/{id}/switch")
    Observable<ApiResponse<Token>> switchSubProfile(@Path("id") long id, @Field("password") String password);

    /**
     * All three fields are always sent when location is non-null; a null location is left out.
     */
    @FormUrlEncoded
    @POST("transactions")
    Observable<ApiResponse<TransactionResult>> startTransaction(@Field("assetId") int assetId,
                                                                @Field("payPlanId") int payPlanId,
                                                                @Field("location") String location);

    /**
     * position is a double, so fractional positions are posted as decimal text.
     */
    @FormUrlEncoded
    @POST("bookmarks")
    Observable<ApiResponse<Object>> setBookmark(@Field("sessionId") String sessionId,
                                                @Field("assetId") int assetId,
                                                @Field("role") String role,
                                                @Field("position") double position,
                                                @Field("event") String event);

    // ---- downloads (DownloadRulesMgr)

    @FormUrlEncoded
    @POST("downloads/state")
    Observable<ApiResponse<SetDLResponse>> setDownloadState(@Field("assetId") int assetId,
                                                           @Field("state") String state,
                                                           @Field("role") String role);

    // ---- the user's own lists (AccountMgr)

    @GET("me/playlists")
    Observable<ApiResponse<ArrayList<Asset>>> getPlaylists(@Query("take") Integer take, @Query("skip") int skip);

    /**
     * Same request as getPlaylists under another name.
     */
    default Observable<ApiResponse<ArrayList<Asset>>> fetchPlaylist(Integer take, int skip) {
        return getPlaylists(take, skip);
    }

    /**
     * Answers the playlist's assets as a list, not a single playlist asset.
     */
    @GET("me/playlists/{id}")
    Observable<ApiResponse<ArrayList<Asset>>> getMyPlaylist(@Path("id") int id);

    /** Answers the new list of playlists. */
    @POST("me/playlists")
    Observable<ApiResponse<ArrayList<Asset>>> createPlaylist(@Body HashMap<String, Object> body);

    /**
     * Builds the body from two keys. For example, title "Road trip" with ids [12, 34] posts
     * {"title":"Road trip","assetIds":[12,34]}. A null title is still put in the map, so how it is
     * written depends on the body converter.
     */
    default Observable<ApiResponse<ArrayList<Asset>>> createPlaylist(String title, ArrayList<Integer> assetIds) {
        HashMap<String, Object> body = new HashMap<>();
        body.put("title", title);
        body.put("assetIds", assetIds);
        return createPlaylist(body);
    }

    /**
     * The body keys are free-form, as for createPlaylist's map form, but the answer is the single
     * updated playlist rather than the list.
     */
    @PUT("me/playlists/{id}")
    Observable<ApiResponse<Asset>> updatePlaylist(@Path("id") Integer id, @Body HashMap<String, Object> body);

    /**
     * Both ids travel in the path and no body is sent; a null id cannot fill a path segment, so
     * Retrofit rejects the call.
     */
    @POST("me/playlists/{id}/assets/{assetId}")
    Observable<ApiResponse<Object>> addToPlaylist(@Path("id") Integer id, @Path("assetId") Integer assetId);

    @FormUrlEncoded
    @POST("me/playlists/{id}/share")
    Observable<ApiResponse<Object>> sharePlaylist(@Path("id") Integer id, @Field("email") String email);

    /**
     * The container is picked by a type string in the path; the same type string is used by
     * updateContainer and addToContainerByType.
     */
    @GET("me/containers/{type}")
    Observable<ApiResponse<ArrayList<Asset>>> getContainer(@Path("type") String type);

    @PUT("me/containers/{type}")
    Observable<ApiResponse<ArrayList<Asset>>> updateContainer(@Path("type") String type, @Body HashMap<String, Object> body);

    /**
     * Adds one asset by path ids alone, like addToPlaylist.
     */
    @POST("me/containers/{type}/{assetId}")
    Observable<ApiResponse<Object>> addToContainerByType(@Path("type") String type, @Path("assetId") Integer assetId);

    @GET("me/rented-owned")
    Observable<ApiResponse<ArrayList<Asset>>> getRentedOwned(@Query("take") Integer take, @Query("skip") int skip);

    /**
     * Same request as getRentedOwned under another name.
     */
    default Observable<ApiResponse<ArrayList<Asset>>> fetchRentedOwned(Integer take, int skip) {
        return getRentedOwned(take, skip);
    }

    @GET("me/recordings")
    Observable<ApiResponse<ArrayList<Asset>>> getRecordings();

    /**
     * Same raw-cast pattern as fetchWebLinks, here over getRecordings; the payload is still the
     * list of recording assets.
     */
    @SuppressWarnings("unchecked")
    default Observable<ApiResponse> getMenuTv() {
        return (Observable) getRecordings();
    }

    /**
     * setRecording and deleteRecording share one path and differ only in POST and DELETE;
     * setReminder and deleteReminder below follow the same pattern.
     */
    @POST("me/recordings/{id}")
    Observable<ApiResponse<Object>> setRecording(@Path("id") int id);

    @DELETE("me/recordings/{id}")
    Observable<ApiResponse<Object>> deleteRecording(@Path("id") int id);

    @GET("me/reminders")
    Observable<ApiResponse<ArrayList<Reminder>>> getReminders();

    @POST("me/reminders/{id}")
    Observable<ApiResponse<Object>> setReminder(@Path("id") int id);

    @DELETE("me/reminders/{id}")
    Observable<ApiResponse<Object>> deleteReminder(@Path("id") int id);

    // ---- profile and sub-profiles

    @GET("me/profile")
    Observable<ApiResponse<Profile>> getProfile();

    /**
     * A PUT with form fields; devicePin travels with the edited values.
     */
    @FormUrlEncoded
    @PUT("me/profile")
    Observable<ApiResponse<Object>> editProfile(@Field("username") String username,
                                                @Field("name") String name,
                                                @Field("mobile") String mobile,
                                                @Field("email") String email,
                                                @Field("devicePin") String devicePin);

    /**
     * The server receives the new password twice, in newPassword and confirmPassword, along with
     * the old one.
     */
    @FormUrlEncoded
    @POST("me/password")
    Observable<ApiResponse<Object>> changePassword(@Field("oldPassword") String oldPassword,
                                                   @Field("newPassword") String newPassword,
                                                   @Field("confirmPassword") String confirmPassword);

    @FormUrlEncoded
    @POST("me/password/validate")
    Observable<ApiResponse<Object>> validatePassword(@Field("password") String password);

    @GET("me/subprofiles")
    Observable<ApiResponse<ArrayList<SubProfile>>> getSubProfiles();

    /**
     * avatarPath and devicePin are sent like the name fields and are dropped when null.
     */
    @FormUrlEncoded
    @POST("me/subprofiles")
    Observable<ApiResponse<SubProfile>> createSubProfile(@Field("profileName") String profileName,
                                                         @Field("name") String name,
                                                         @Field("surname") String surname,
                                                         @Field("email") String email,
                                                         @Field("mobile") String mobile,
                                                         @Field("avatarPath") String avatarPath,
                                                         @Field("devicePin") String devicePin);

    /**
     * Same fields as createSubProfile except devicePin; the id is a long path segment.
     */
    @FormUrlEncoded
    @PUT("me/subprofiles/{id}")
    Observable<ApiResponse<Object>> updateSubProfile(@Path("id") long id,
                                                     @Field("profileName") String profileName,
                                                     @Field("name") String name,
                                                     @Field("surname") String surname,
                                                     @Field("email") String email,
                                                     @Field("mobile") String mobile,
                                                     @Field("avatarPath") String avatarPath);

    /**
     * A DELETE carries no form body here, so devicePin goes in the query string.
     */
    @DELETE("me/subprofiles/{id}")
    Observable<ApiResponse<Object>> deleteSubProfile(@Path("id") long id, @Query("devicePin") String devicePin);

    @GET("me/subprofiles/{id}/parental-control")
    Observable<ApiResponse<ParentalControl>> getParentalControl(@Path("id") long id);

    /**
     * parentalRatingId is boxed and dropped when null, while both booleans are always sent.
     */
    @FormUrlEncoded
    @PUT("me/subprofiles/{id}/parental-control")
    Observable<ApiResponse<ParentalControl>> setParentalControl(@Path("id") long id,
                                                                @Field("parentalControl") boolean parentalControl,
                                                                @Field("canNullRating") boolean canNullRating,
                                                                @Field("parentalPin") String parentalPin,
                                                                @Field("parentalRatingId") Integer parentalRatingId,
                                                                @Field("devicePin") String devicePin);

    @GET("ratings")
    Observable<ApiResponse<ArrayList<Rating>>> getRatings();

    @GET("avatars")
    Observable<ApiResponse<ArrayList<Avatar>>> getAvatars();

    // ---- devices, subscriptions, payments

    @GET("me/devices")
    Observable<ApiResponse<ArrayList<Device>>> getDevices();

    @FormUrlEncoded
    @PUT("me/devices/{id}")
    Observable<ApiResponse<Object>> changeDeviceName(@Path("id") int id, @Field("name") String name);

    /**
     * The device id is an int path segment; the answer carries no typed payload.
     */
    @DELETE("me/devices/{id}")
    Observable<ApiResponse<Object>> removeDevice(@Path("id") int id);

    @GET("me/subscriptions")
    Observable<ApiResponse<ArrayList<Subscription>>> getSubscriptions();

    /**
     * Cancels by the subscription's int id; the result is the untyped envelope.
     */
    @DELETE("me/subscriptions/{id}")
    Observable<ApiResponse<Object>> cancelSubscription(@Path("id") int id);

    /**
     * Paged like the asset lists, with skip always sent.
     */
    @GET("me/transactions")
    Observable<ApiResponse<ArrayList<Transaction>>> getTransactions(@Query("take") Integer take, @Query("skip") int skip);

    /**
     * The voucher code is a single form field; the answer is a RedeemVoucherResult.
     */
    @FormUrlEncoded
    @POST("me/vouchers")
    Observable<ApiResponse<RedeemVoucherResult>> redeemVoucher(@Field("code") String code);

    @GET("me/wallet")
    Observable<ApiResponse<WalletBalance>> getCobiWalletBalance();

    /**
     * Answers a bare String payload rather than a model object.
     */
    @GET("me/cobi-profile")
    Observable<ApiResponse<String>> getCobiProfile();

    /**
     * Takes no arguments and answers an OperatorResult for the caller's session.
     */
    @GET("me/operator-data")
    Observable<ApiResponse<OperatorResult>> getOperatorData();
}
