/*
 * Picks the tunnel loader for a loaded document by its runtime type, testing Mast, then Vmap, then
 * Vast, and passes each the same scheduler, tracker and value parser. Any other type throws
 * IllegalArgumentException, so an EmptyAdsDocument is rejected, while an EmptyVast, being a Vast,
 * gets a VastTunnelLoader.
 */
package com.cytevan.ads;

import com.cytevan.ads.mast.Mast;
import com.cytevan.ads.vast.Vast;
import com.cytevan.ads.vmap.Vmap;

final class AdsTunnelLoaderFactory {
       private AdsDocumentLoader scheduler;
        private AdPlaybackTracker     eventSink;
        private AdsValueParser   parser;
    public AdsTunnelLoaderFactory(AdsDocumentLoader scheduler,
                                             AdPlaybackTracker     eventSink,
                                             AdsValueParser   parser) {
        this.scheduler = scheduler;
        this.eventSink = eventSink;
        this.parser = parser;
    }
AdsTunnelLoader<? extends AdsDocument> createLoader(AdsDocument doc) {
        if (doc instanceof Mast) {
            return new MastTunnelLoader((Mast) doc, scheduler, eventSink, parser);
        } else if (doc instanceof Vmap) {
            return new VmapAdsTunnelLoader((Vmap) doc, scheduler, eventSink, parser);
        } else if (doc instanceof Vast) {
            return new VastTunnelLoader((Vast) doc, scheduler, eventSink, parser);
        } else {
            throw new IllegalArgumentException("Unhandled document type");
        }
    }
}
