/*
 * Turns a parsed VAST document into a flat list of playable Ad objects, following wrapper ads
 * recursively into the documents they wrap. resolve starts the recursion with an empty parent
 * chain. Each wrapper level appends its partial Ad to a copied chain, and an inline ad at the end
 * of a chain merges the error, impression, tracking and click URLs of every ancestor into itself.
 * The container type, callback, source URL and error URLs should be set before resolve, because
 * each new Ad copies them and reportError uses them for VMAP error tracking. Document errors are
 * reported through reportError to the AdPlaybackTracker rather than thrown.
 */
package com.cytevan.ads;

import com.cytevan.ads.event.AdsError;
import com.cytevan.ads.event.EventCode;
import com.cytevan.ads.event.EventType;
import com.cytevan.ads.model.IAd;
import com.cytevan.ads.vast.Creative;
import com.cytevan.ads.vast.InLine;
import com.cytevan.ads.vast.Linear;
import com.cytevan.ads.vast.MediaFile;
import com.cytevan.ads.vast.TrackingEvent;
import com.cytevan.ads.vast.TrackingUrl;
import com.cytevan.ads.vast.Vast;
import com.cytevan.ads.vast.VideoClicks;
import com.cytevan.ads.vast.Wrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class VastAdResolver {

    /**
     * Copied into each Ad; when it is VMAP, reportError also fires the container error URLs as
     * VMAP tracking errors.
     */
    private Ad.ContainerType containerType;
    /**
     * When set, chooses the linear creative and the media file; when null, the first linear
     * creative and the first file with a supported MIME type are used.
     */
    private VastCallback callback;
    private AdsSession session;
    private AdPlaybackTracker eventListener;
    /**
     * URL of the enclosing container; it becomes each Ad's container URL and the source URL of
     * VMAP error events.
     */
    private String sourceUrl;
    /**
     * Container-level error URLs, passed to every Ad and fired in reportError when the container
     * is VMAP.
     */
    private List<String> errorUrls;

    public VastAdResolver(AdsSession session, AdPlaybackTracker eventListener) {
        super();
        this.session = session;
        this.eventListener = eventListener;
    }

    /**
     * Starts at depth 0 with an empty parent chain and sequence checking on, so a root document
     * with sequenced ads yields all of them in sequence order. Returns null when the document is
     * null, invalid, empty or too deeply wrapped, and otherwise a list that may still be empty.
     */
    public List<Ad> resolve(Vast vast) {
        return resolveAds(vast, new ArrayList<Ad>(), true, 0);
    }
    
    void setContainerType(Ad.ContainerType containerType) {
        this.containerType = containerType;
    }
    
    void setCallback(VastCallback callback) {
        this.callback = callback;
    }

    void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    public void setErrorUrls(List<String> errorUrls) {
        this.errorUrls = errorUrls;
    }

    /**
     * Resolves one document level: parents holds the partial Ads of the enclosing wrappers,
     * outermost first; checkSequence comes from the wrapping ad's allowsMultipleAds flag and is
     * true at the root; depth counts wrapper hops.
     */
    private List<Ad> resolveAds(Vast vast, List<Ad> parents, boolean checkSequence, int depth) {
        // With a maximum of 3, depths 0 to 3 are resolved and a document at depth 4 is reported as
        // error 302. The check comes before the null test, so an over-deep chain is reported even
        // when its document is null.
        if (depth > session.getOptions().getMaxWrapperDepth()) {
            // Wrapper depth exceeded
            reportError(vast, parents, new AdsError(EventType.VAST_ERROR, EventCode.VAST_ERROR_302), true);
            return null;
        }
        // A null document is dropped without any error report.
        if (vast == null) {
            // Null vast
            return null;
        }
        if (!vast.isValid()) {
            // Invalid document, report its own error
            reportError(vast, parents, vast.getError(), true);
            return null;
        }
        // Returning null here drops the whole branch, so the wrapper that led here contributes no
        // ads.
        if (vast.isAdsEmpty()) {
            // Empty ad list
            // Only report it when not on the root of wrappers,
            // unless the settings ask for it
            if (!parents.isEmpty() || session.getOptions().isRootEmptyVastReported())
                reportError(vast, parents, new AdsError(EventType.VAST_ERROR, EventCode.VAST_ERROR_303), true);
            return null;
        }
        // Get ad list
        List<com.cytevan.ads.vast.Ad> adList = vast.getAds();
        if (adList == null)
            // Null ad list
            return null;
        // Resolve ads
        List<Ad> resolvedAds = new ArrayList<Ad>();
        List<com.cytevan.ads.vast.Ad> orderedList;
        List<com.cytevan.ads.vast.Ad> sequenceList = new ArrayList<com.cytevan.ads.vast.Ad>();
        List<com.cytevan.ads.vast.Ad> anyList = new ArrayList<com.cytevan.ads.vast.Ad>();
        // Splits the ads by whether they carry a sequence number.
        for (com.cytevan.ads.vast.Ad ad : adList)
            if (ad.getSequence() == null)
                anyList.add(ad);
            else
                sequenceList.add(ad);
        // With checkSequence on, any sequenced ads are used and the unsequenced ones are dropped;
        // with none sequenced, every unsequenced ad is used. With checkSequence off, only the
        // first unsequenced ad is kept. Example: ads A (sequence 2), B (none), C (sequence 1) give
        // [C, A] with checking on and [B] with it off.
        if (checkSequence) {
            if (sequenceList.isEmpty())
                orderedList = anyList;
            else {
                Collections.sort(sequenceList, new Comparator<com.cytevan.ads.vast.Ad>() {

                    @Override
                    public int compare(com.cytevan.ads.vast.Ad left, com.cytevan.ads.vast.Ad right) {
                        Integer leftIndex = left.getSequence();
                        Integer rightIndex = right.getSequence();
                        // Nulls would sort first, but every ad in sequenceList had a non-null
                        // sequence when it was split off, so this acts as an ascending compare.
                        return leftIndex == null ? rightIndex == null ? 0 : -1 : rightIndex == null ? 1
                                : leftIndex.compareTo(rightIndex);
                    }
                });
                orderedList = sequenceList;
            }
        } else
            orderedList = anyList.isEmpty() ? null : anyList.subList(0, 1);
        // Only reachable when checkSequence is off and the document has no unsequenced ads.
        if (orderedList == null)
            // Empty ordered list
            return null;
        // Each selected ad becomes one Ad. Inline ads are added directly, while wrappers are
        // replaced by whatever their wrapped document resolves to.
        for (com.cytevan.ads.vast.Ad firstVastAd : orderedList) {
            // First create the ad
            Ad newAd = new Ad();
            newAd.setId(firstVastAd.getId());
            // From vast
            newAd.setVastUrl(vast.getUrl());
            newAd.setVastErrorUrl(vast.getErrorUrl());
            // From external
            newAd.setContainerType(containerType);
            newAd.setContainerUrl(sourceUrl);
            newAd.setContainerErrorUrls(errorUrls);
            // Error urls
            newAd.setErrorUrls(firstVastAd.getErrorUrls());
            // Impression urls
            newAd.setImpressionUrls(toUrlStrings(firstVastAd.getTrackingUrls()));
            // Get linear creative
            Linear linear = null;
            List<Creative> creatives = firstVastAd.getCreatives();
            if (creatives != null) {
                // Pick the right creative
                List<Linear> linearCreatives = new ArrayList<Linear>();
                for (Creative creative : creatives) {
                    if (creative instanceof Linear)
                        linearCreatives.add((Linear) creative);
                }
                // The callback receives the list even when it is empty. If it returns null, the ad
                // gets no duration, tracking or media. Without a callback the first linear
                // creative wins and non-linear creatives are ignored.
                if (callback != null)
                    linear = callback.selectLinear(linearCreatives);
                else if (!linearCreatives.isEmpty())
                    linear = linearCreatives.get(0);
            }
            // Wrapper ads pass through here too, so their linear tracking and click URLs are
            // captured for later merging into the inline ad.
            if (linear != null) {
                // Linear document
                // ---------------------------------------------------------------------------
                newAd.setDuration(linear.getDuration());
                // Process tracking events
                Map<AdTrackingEventType, List<String>> trackingEventMap = null;
                List<TrackingEvent> trackingEvents = linear.getTrackingEvents();
                if (trackingEvents != null) {
                    // The map is created whenever the creative has a tracking list, so it can end
                    // up empty rather than null when every event is skipped.
                    trackingEventMap = new HashMap<AdTrackingEventType, List<String>>();
                    for (TrackingEvent event : trackingEvents) {
                        AdTrackingEventType eventType;
                        // Unknown or null event names make toTrackingEventType throw; such events
                        // are skipped rather than failing the whole ad.
                        try {
                            eventType = toTrackingEventType(event.getEvent());
                        } catch (IllegalArgumentException e) {
                            continue;
                        }
                        String url = event.getUrl();
                        if (url == null)
                            continue;
                        List<String> urls;
                        if (trackingEventMap.containsKey(eventType)) {
                            urls = trackingEventMap.get(eventType);
                        } else {
                            urls = new ArrayList<String>();
                            trackingEventMap.put(eventType, urls);
                        }
                        // A URL is stored once per event type; two start events with the same URL
                        // yield a one-element list.
                        if (urls != null && !urls.contains(url)) {
                            urls.add(url);
                        }
                    }
                }
                newAd.setTrackingEvents(trackingEventMap);
                // Click through and tracking
                VideoClicks videoClicks = linear.getVideoClicks();
                if (videoClicks != null) {
                    TrackingUrl clickThrough = videoClicks.getClickThrough();
                    if (clickThrough != null) {
                        newAd.setClickThrough(clickThrough.getUrl());
                    }
                    // Click tracking
                    newAd.setClickTrackingUrls(toUrlStrings(videoClicks.getClickTrackings()));
                    // Custom click tracking
                    newAd.setCustomClickUrls(toUrlStrings(videoClicks.getCustomClicks()));
                }
                // Pick the right media file
                List<MediaFile> mediaFileList = linear.getMediaFiles();
                MediaFile mediaFile = null;
                // A callback takes over media selection entirely, though a null result from it
                // still falls back to the first file below.
                if (callback != null) {
                    mediaFile = callback.selectMediaFile(mediaFileList);
                } else if (mediaFileList != null && !mediaFileList.isEmpty()) {
                    // Without a callback, the first file whose MIME type matches one of the five
                    // listed types, ignoring case, is chosen; files with a null type are skipped.
                    for (MediaFile file : mediaFileList) {
                        String type = file.getMimeType();
                        if (type != null)
                            if (type.equalsIgnoreCase("video/mp4") || type.equalsIgnoreCase("video/x-flv")
                                    || type.equalsIgnoreCase("image/jpeg") || type.equalsIgnoreCase("image/jpg")
                                    || type.equalsIgnoreCase("image/png")) {
                                mediaFile = file;
                                break;
                            }
                    }
                }
                // False when falling back to the first media file
                boolean selected = mediaFile != null;
                // If nothing was chosen, the first file is used anyway but marked unselected.
                // Example: [video/webm, video/mp4] picks mp4 with selected true, while
                // [video/webm] alone picks webm with selected false.
                if (mediaFile == null && mediaFileList != null && !mediaFileList.isEmpty())
                    mediaFile = mediaFileList.get(0);
                if (mediaFile != null) {
                    AdMediaFile adMediaFile = new AdMediaFile(mediaFile);
                    adMediaFile.setSelected(selected);
                    newAd.setMediaFile(adMediaFile);
                    String type = mediaFile.getMimeType();
                    // Any image/ prefix marks the ad as an image and anything else, including a
                    // null type, as a video. This prefix check is case-sensitive, unlike the
                    // selection above, so IMAGE/PNG counts as video.
                    if (type != null && type.startsWith("image/"))
                        newAd.setAdType(IAd.AdType.IMAGE);
                    else
                        newAd.setAdType(IAd.AdType.VIDEO);
                }
                // ---------------------------------------------------------------------------
            }
            // A non-empty parents list means this inline ad was reached through wrappers, so the
            // tracking of the whole chain is merged into it.
            if (firstVastAd instanceof InLine) {
                if (parents != null && !parents.isEmpty()) {
                    // Wrapper inline
                    List<Ad> newParents = new ArrayList<Ad>(parents);
                    newParents.add(newAd);
                    // For each group, aggregate all tracking urls
                    List<String> allErrorUrls = new ArrayList<String>();
                    List<String> impressionUrls = new ArrayList<String>();
                    Map<AdTrackingEventType, List<String>> eventTrackings = new HashMap<AdTrackingEventType, List<String>>();
                    List<String> clickTrackings = new ArrayList<String>();
                    List<String> customClickTrackings = new ArrayList<String>();
                    String clickThrough = null;
                    // Lists are concatenated outermost wrapper first and duplicates are kept; a
                    // wrapper with impressions [w] and an inline ad with [i] give [w, i].
                    for (Ad group : newParents) {
                        // Error urls
                        List<String> groupUrls = group.getErrorUrls();
                        if (groupUrls != null)
                            allErrorUrls.addAll(groupUrls);
                        // Impressions
                        groupUrls = group.getImpressionUrls();
                        if (groupUrls != null)
                            impressionUrls.addAll(groupUrls);
                        // Tracking events
                        Map<AdTrackingEventType, List<String>> groupEvents = group.getTrackingEvents();
                        if (groupEvents != null)
                            for (Map.Entry<AdTrackingEventType, List<String>> entry : groupEvents.entrySet()) {
                                AdTrackingEventType type = entry.getKey();
                                List<String> groupEventUrls = entry.getValue();
                                if (!eventTrackings.containsKey(type))
                                    // Encountered for the first time; copied, so adding below leaves the wrapper's list alone
                                    eventTrackings.put(type, groupEventUrls == null ? null : new ArrayList<String>(groupEventUrls));
                                else if (groupEventUrls != null) {
                                    // Get list and add
                                    List<String> list = eventTrackings.get(type);
                                    // If the first group stored null for this type, URLs for it
                                    // from later groups are dropped.
                                    if (list != null)
                                        list.addAll(groupEventUrls);
                                }
                            }
                        // Click through
                        String groupClickThrough = group.getClickThrough();
                        if (groupClickThrough != null)
                            clickThrough = groupClickThrough;
                        // Click tracking
                        groupUrls = group.getClickTrackingUrls();
                        if (groupUrls != null)
                            clickTrackings.addAll(groupUrls);
                        // Custom click tracking
                        groupUrls = group.getCustomClickUrls();
                        if (groupUrls != null)
                            customClickTrackings.addAll(groupUrls);
                    }
                    // Add the aggregated urls to the final ad
                    if (!allErrorUrls.isEmpty())
                        newAd.setErrorUrls(allErrorUrls);
                    // Setters run only for non-empty aggregates; an empty aggregate means the
                    // inline ad's own value was already null or empty, so it is left as it is.
                    if (!impressionUrls.isEmpty())
                        newAd.setImpressionUrls(impressionUrls);
                    if (!eventTrackings.isEmpty())
                        newAd.setTrackingEvents(eventTrackings);
                    if (clickThrough != null)
                        newAd.setClickThrough(clickThrough);
                    if (!clickTrackings.isEmpty())
                        newAd.setClickTrackingUrls(clickTrackings);
                    if (!customClickTrackings.isEmpty())
                        newAd.setCustomClickUrls(customClickTrackings);
                }
                // Add as entry
                resolvedAds.add(newAd);
            } else if (firstVastAd instanceof Wrapper) {
                // This is a wrapper
                List<Ad> newParents = new ArrayList<Ad>(parents);
                // The wrapper's partial Ad joins a copy of the chain, so siblings at this level
                // keep separate chains.
                newParents.add(newAd);
                // The wrapper's allowsMultipleAds flag decides whether the wrapped document may
                // contribute its sequenced set or only its first unsequenced ad. A null result
                // adds nothing, and wrapper Ads never appear in the result themselves.
                List<Ad> wrappedAds = resolveAds(((Wrapper) firstVastAd).getVast(), newParents,
                        ((Wrapper) firstVastAd).allowsMultipleAds(), depth + 1);
                if (wrappedAds != null)
                    resolvedAds.addAll(wrappedAds);
            }
        }
        // Can be empty when every wrapper branch resolved to nothing, or when no ad was an inline
        // or a wrapper.
        return resolvedAds;
    }

    /**
     * Dispatches err to the general listener, then sends tracking errors: to the document's own
     * error URL when noContainer is set, to every parent's error URLs unless the code is 303, and
     * to the container error URLs when the container is VMAP. Every caller in this class passes
     * true for noContainer.
     */
    private void reportError(Vast vast, List<Ad> parents, AdsError err, boolean noContainer) {
        if (err == null)
            return;
        String vastUrl = null;
        String vastErrorUrl = null;
        // The depth here is the length of the parent chain, and the last parent is the wrapper
        // that pointed at this document.
        int depth = parents == null ? 0 : parents.size();
        Ad groupAd = null;
        if (depth > 0)
            groupAd = parents.get(depth - 1);
        // With a null document, such as the target of an over-deep wrapper, the nearest wrapper's
        // document URLs are used instead.
        if (vast != null) {
            vastUrl = vast.getUrl();
            vastErrorUrl = vast.getErrorUrl();
        } else if (groupAd != null) {
            vastUrl = groupAd.getVastUrl();
            vastErrorUrl = groupAd.getVastErrorUrl();
        }
        // Always set the most specific vast url as source
        err.setSourceUrl(vastUrl);
        // Always report to the general listener
        eventListener.dispatchEvent(err);
        // Report to tracking handler, if requested
        EventCode code = err.getCode();
        if (noContainer) {
            AdsError adsError = new AdsError(EventType.TRACKING_VAST_ERROR, code);
            adsError.setSourceUrl(vastUrl);
            adsError.setTrackingUrl(vastErrorUrl);
            eventListener.handleError(adsError);
        }
        // Error 303 for an empty document stops here, so it reaches neither the parent wrappers'
        // error URLs nor the VMAP container.
        if (code == EventCode.VAST_ERROR_303) // Do not report if 303
        {
            return;
        }
        // Report error to each parent group
        if (parents != null) {
            // Each parent gets one tracking error per error URL, tagged with that parent's own
            // document URL.
            for (Ad group : parents) {
                List<String> errorUrls = group.getErrorUrls();
                if (errorUrls != null && !errorUrls.isEmpty()) {
                    vastUrl = group.getVastUrl();
                    for (String url : errorUrls) {
                        AdsError adsError = new AdsError(EventType.TRACKING_VAST_ERROR, code);
                        adsError.setSourceUrl(vastUrl);
                        adsError.setTrackingUrl(url);
                        eventListener.handleError(adsError);
                    }
                }
            }
        }
        // For VMAP containers the container-level error URLs also fire, with sourceUrl as their
        // source.
        if (containerType != null && containerType == Ad.ContainerType.VMAP)
            if (errorUrls != null)
                for (String url : errorUrls) {
                    AdsError adsError = new AdsError(EventType.TRACKING_VMAP_ERROR, code);
                    adsError.setSourceUrl(sourceUrl);
                    adsError.setTrackingUrl(url);
                    eventListener.handleError(adsError);
                }
    }

    /**
     * Maps a VAST tracking event name to the tracker's enum, ignoring case. expand and collapse
     * reuse Fullscreen and ExitFullscreen. A null or unlisted name throws
     * IllegalArgumentException, which the caller treats as a skip.
     */
    private AdTrackingEventType toTrackingEventType(String str) {
        if (str == null)
            throw new IllegalArgumentException("Null tracking event");
        if (str.equalsIgnoreCase("creativeView"))
            return AdTrackingEventType.CreativeView;
        if (str.equalsIgnoreCase("start"))
            return AdTrackingEventType.Start;
        if (str.equalsIgnoreCase("firstQuartile"))
            return AdTrackingEventType.FirstQuartile;
        if (str.equalsIgnoreCase("midpoint"))
            return AdTrackingEventType.Midpoint;
        if (str.equalsIgnoreCase("thirdQuartile"))
            return AdTrackingEventType.ThirdQuartile;
        if (str.equalsIgnoreCase("complete"))
            return AdTrackingEventType.Complete;
        if (str.equalsIgnoreCase("mute"))
            return AdTrackingEventType.Mute;
        if (str.equalsIgnoreCase("unmute"))
            return AdTrackingEventType.Unmute;
        if (str.equalsIgnoreCase("pause"))
            return AdTrackingEventType.Pause;
        if (str.equalsIgnoreCase("rewind"))
            return AdTrackingEventType.Rewind;
        if (str.equalsIgnoreCase("resume"))
            return AdTrackingEventType.Resume;
        if (str.equalsIgnoreCase("fullscreen"))
            return AdTrackingEventType.Fullscreen;
        if (str.equalsIgnoreCase("exitFullscreen"))
            return AdTrackingEventType.ExitFullscreen;
        if (str.equalsIgnoreCase("expand"))
            return AdTrackingEventType.Fullscreen;
        if (str.equalsIgnoreCase("collapse"))
            return AdTrackingEventType.ExitFullscreen;
        if (str.equalsIgnoreCase("skip"))
            return AdTrackingEventType.Skip;
        if (str.equalsIgnoreCase("progress"))
            return AdTrackingEventType.Progress;
        throw new IllegalArgumentException("Unsupported tracking event '" + str + "'");
    }

    /**
     * Sorts the given list in place by id, null ids first, so the caller's list is reordered, then
     * returns the URLs in that order. Ids [b, null, a] give the URLs for null, a, b. Null or empty
     * input returns null, not an empty list, and the inline merge null-checks for that.
     */
    private List<String> toUrlStrings(List<TrackingUrl> list) {
        if (list == null || list.isEmpty())
            return null;
        Collections.sort(list, new Comparator<TrackingUrl>() {

            @Override
            public int compare(TrackingUrl left, TrackingUrl right) {
                String leftId = left.getId();
                String rightId = right.getId();
                return leftId == null ? rightId == null ? 0 : -1 : rightId == null ? 1 : leftId.compareTo(rightId);
            }
        });
        List<String> urls = new ArrayList<String>();
        for (TrackingUrl trackingUrl : list) {
            // Null URLs are kept, so the result may contain nulls.
            urls.add(trackingUrl.getUrl());
        }
        return urls;
    }
}
