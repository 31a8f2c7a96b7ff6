/*
 * MAST document parser whose only setup is installing a MastHandler built from the url, session
 * and value parser.
 */
package com.cytevan.ads;

import com.cytevan.ads.mast.Mast;

final class MastDocumentRequest extends AdsDocumentParser<Mast> {
       MastDocumentRequest(String url,
                           AdsSession  session,
                           AdsValueParser   parser) {
        handler = new MastHandler(url, session, parser);
    }
}
