/*
 * Parses VMAP documents through a VmapHandler and, after parsing, gives invalid results a default
 * error.
 */
package com.cytevan.ads;

import com.cytevan.ads.event.AdsError;
import com.cytevan.ads.event.EventCode;
import com.cytevan.ads.event.EventType;
import com.cytevan.ads.vmap.Vmap;

final class VmapParser extends AdsDocumentParser {

	VmapParser(String manifestUrl, AdsSession adsSession, AdsValueParser valueParser) {
		super();
		handler = new VmapHandler(manifestUrl, adsSession, valueParser);
	}

	@Override
	protected void onParsed(final AdsDocument document) {
		Vmap vmap = (Vmap)document;
		// Keeps any error already set; only invalid documents lacking one get code 1000.
		if ((vmap!=null) && !vmap.isValid() && (vmap.getError()==null)) {
			vmap.setError(new AdsError(EventType.VMAP_ERROR,EventCode.VMAP_ERROR_1000));
		}
	}
	
}
