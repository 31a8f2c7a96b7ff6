/*
 * Turns a MAST document into ad breaks and tunnels. buildTunnelMap makes one AdsBreak per distinct
 * trigger offset and queues one request per source. Later, createTunnel gathers the ads resolved
 * from those sources' VAST documents into a single tunnel.
 */
package com.cytevan.ads;

import com.cytevan.ads.mast.Mast;
import com.cytevan.ads.mast.Source;
import com.cytevan.ads.mast.Trigger;
import com.cytevan.ads.vast.Vast;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

final class MastTunnelLoader extends AdsTunnelLoader<Mast> {

    public MastTunnelLoader(Mast doc,
                                              AdsDocumentLoader scheduler,
                                              AdPlaybackTracker     eventSink,
                                              AdsValueParser   parser) {
        super(doc, scheduler, eventSink, parser);
    }

    @Override
    AdTunnel createTunnel(AdsBreak tunnel) {
        List<VastContainer> containerList = tunnel.getContainers();
        // Null for a released break or one with no containers. A trigger whose sources all threw
        // leaves an empty break, which dispatches nothing and ends in onTunnelError.
        if (containerList == null || containerList.isEmpty())
            return null;
        List<Ad> adList = new ArrayList<>();
        boolean validTunnel = true;
        boolean requireAllAds = document.getSession().getOptions().isAllAdsRequired();

        for (VastContainer container : containerList) {
            Vast doc = container.getVast();
            // Containers without a loaded VAST are skipped, whatever the all-ads option says.
            if (doc == null) continue;
            collector.setContainerType(Ad.ContainerType.MAST);
            collector.setSourceUrl(document.getUrl());
            List<Ad> ads = collector.resolve(doc);
            if (ads == null || ads.isEmpty()) {
                // With all ads required, one container yielding no ads voids the tunnel. If three
                // containers have an empty second one, the result is null; otherwise it holds the
                // ads of the first and third.
                if (requireAllAds) {
                    validTunnel = false;
                    break;
                }
                continue;
            }
            adList.addAll(ads);
        }

        return !validTunnel || adList.isEmpty() ? null : buildTunnel(tunnel, adList);
    }

    @Override
    TreeMap<Long, AdsBreak> buildTunnelMap() {
        List<Trigger> triggerList = document.getTriggers();
        boolean containerListEmpty = false;
        if (triggerList == null || triggerList.isEmpty())
            containerListEmpty = true;
        // No triggers gives no map at all, not an empty one.
        if (containerListEmpty) return null;

        TreeMap<Long, AdsBreak> breakMap = new TreeMap<>();

        for (Trigger trigger : triggerList) {
            List<Source> sourceList = trigger.getSources();
            if (sourceList == null || sourceList.isEmpty()) continue;
            Long start = trigger.getOffset();
            if (start == null) continue;
            // Triggers sharing an offset share one break, so two triggers at 30000 feed a single
            // break; the TreeMap keeps breaks in ascending offset order.
            AdsBreak tunnel = breakMap.get(start);
            if (tunnel == null) {
                tunnel = new AdsBreak(documentLoader, start);
                tunnel.setLoaderRef(parser);
                breakMap.put(start, tunnel);
            }

            for (Source source : sourceList) {
                try {
                    // The request answers to the break's listener, so its result counts toward
                    // that break.
                    AdsDocumentRequest request = new AdsDocumentRequest(source.getId(), document.getSession(), tunnel.getListener());
                    request.setResultDocument(document);
                    request.setContainer(source);
                    request.setFollowWrappers(true);
                    tunnel.addPendingRequest(request);
                    tunnel.addContainer(source);
                } catch (IllegalArgumentException ex) {
                    // skip invalid source
                }
            }
        }

        return breakMap;
    }
}
