/*
 * Parses an XML byte array with a namespace-aware SAX parser into the document that a subclass's
 * handler builds. External entities are switched off where the parser allows it. Malformed XML
 * does not fail the call: the partial document is returned and marked not well-formed. Any other
 * failure, a null array included, is wrapped in AdsDocumentBuildException. The handler field must
 * be set by the subclass before parse is called.
 */
package com.cytevan.ads;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

abstract class AdsDocumentParser<T extends AdsDocument> {
	
	protected AdsXmlHandler<T> handler;
	
	protected T parse(byte[] xml) throws AdsDocumentBuildException {
		T document = null;
		boolean valid = true;
		
		try {
			if(xml == null) {
				throw new IllegalArgumentException();
			}
			// parse XML
			ByteArrayInputStream is = new ByteArrayInputStream(xml);
			SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
			saxParserFactory.setNamespaceAware(true);
			try {
				saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch(Exception e) {
				// the parser does not support these features
			}
			SAXParser saxParser = saxParserFactory.newSAXParser();
			// The handler gets the reader of this parse.
			handler.xmlReader = saxParser.getXMLReader();
			saxParser.parse(is, handler);
			document = handler.document;

		}
		catch(SAXParseException e) {
			e.getException();
			valid = false;
			document = handler.document;
		}
		catch(SAXException e) {
			e.getException();
			valid = false;
			document = handler.document;
		}
		catch(Exception e) {
			throw new AdsDocumentBuildException(e);
		}

		// onParsed runs only when the handler produced a document.
		if(document != null) {
			document.setWellFormed(valid);
			onParsed(document);
		}
		
		return document;
	}

	protected void onParsed(T document) {
	}
}
