/*
 * Builds the ad schedule for one standalone VAST document. buildTunnelMap puts the document in a
 * single break keyed at Long.MIN_VALUE and queues requests for its wrapper chain. createTunnel
 * later resolves that break's first container into a preroll tunnel.
 */
package com.cytevan.ads;

import com.cytevan.ads.model.IAdTunnel;
import com.cytevan.ads.vast.Vast;

import java.util.List;
import java.util.TreeMap;

final class VastTunnelLoader extends AdsTunnelLoader<Vast> {

    public VastTunnelLoader(Vast doc, AdsDocumentLoader loader, AdPlaybackTracker listener, AdsValueParser parser) {
        super(doc, loader, listener, parser);
    }

    @Override
    AdTunnel createTunnel(AdsBreak adsBreak) {
        List<VastContainer> vastList = adsBreak.getContainers();
        if (vastList == null || vastList.isEmpty())
            return null;
        // Only the first vast is used
        Vast vast = vastList.get(0).getVast();
        if (vast == null)
            return null;
        // A null or empty result from the resolver means this break produces no tunnel.
        List<Ad> ads = collector.resolve(vast);
        if (ads == null || ads.isEmpty())
            return null;
        AdTunnel tunnel = new AdTunnel();
        // Long.MIN_VALUE matches the break key used in buildTunnelMap and sorts before any other
        // position.
        tunnel.setStartPosition(Long.MIN_VALUE);
        tunnel.setLoadPosition(0);
        tunnel.setType(IAdTunnel.TunnelType.PREROLL);
        tunnel.setAdList(ads);
        return tunnel;
    }

    @Override
    TreeMap<Long, com.cytevan.ads.AdsBreak> buildTunnelMap() {
        // Create break and initial vast container
        TreeMap<Long, AdsBreak> breaks = new TreeMap<Long, AdsBreak>();
        VastContainer vastContainer = new SimpleVastContainer(this);
        vastContainer.setVast(document);
        AdsBreak adsBreak = new AdsBreak(documentLoader, Long.MIN_VALUE);
        adsBreak.setLoaderRef(parser);
        adsBreak.addContainer(vastContainer);
        breaks.put(Long.MIN_VALUE, adsBreak);
        // Create pending request list from vast wrapper chain
        List<AdsDocumentRequest> wrappedRequestList = documentLoader.createWrapperRequests(document, adsBreak.getListener(), 0);
        if (wrappedRequestList != null)
            for (AdsDocumentRequest request : wrappedRequestList) {
                request.setResultDocument(document);
                adsBreak.addPendingRequest(request);
            }
        return breaks;
    }
}
