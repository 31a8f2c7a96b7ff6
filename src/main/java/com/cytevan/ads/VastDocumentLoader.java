/*
 * Parses a VAST document through a VastParser installed as the base parser's handler. After
 * parsing, it makes sure an invalid document carries an error, giving it error 100 when the parser
 * left none.
 */
package com.cytevan.ads;

import com.cytevan.ads.event.AdsError;
import com.cytevan.ads.event.EventCode;
import com.cytevan.ads.event.EventType;
import com.cytevan.ads.vast.Vast;

final class VastDocumentLoader extends AdsDocumentParser {

    VastDocumentLoader(String sourceUrl, AdsSession session, AdsValueParser valueParser) {
        super();
        
        handler = new VastParser(sourceUrl, session, valueParser);
    }

    @Override
    protected void onParsed(AdsDocument document) {
        Vast vast = (Vast) document;
        if (vast == null)
            return;
        if (vast.isValid() || vast.getError() != null) {
            // Valid, or already carrying its own error
            return;
        }
        // Invalid document without an error
        vast.setError(new AdsError(EventType.VAST_ERROR, EventCode.VAST_ERROR_100));
    }
}
