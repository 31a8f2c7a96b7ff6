package com.cytevan.ads;

import java.util.Deque;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base SAX handler for building a document of type T: it keeps the base URI, session and value
 * parser for subclasses, which fill document while parsing. The parser reads document once parsing
 * stops.
 */
abstract class AdsXmlHandler<T extends AdsDocument> extends DefaultHandler {
	
	protected String baseUri;
	protected AdsSession session;
	protected AdsValueParser valueParser;
	protected XMLReader xmlReader;
	protected String elementText;
	protected T document;
	protected Deque<Object> elementStack;

	AdsXmlHandler(String baseUri, AdsSession session, AdsValueParser valueParser) {
		this.baseUri = baseUri;
		this.session = session;
		this.valueParser = valueParser;
	}
	
	protected Boolean getBooleanAttribute(String name, String namespace, Attributes attributes) {
		String value = getAttribute(name, namespace, attributes, false);
		if(value == null) {
			return null;
		}
		// "1" and any case of "true" give TRUE; everything else, "yes" or "0" included, gives
		// FALSE.
		return value.equals("1") ? Boolean.TRUE : Boolean.valueOf(value.toLowerCase());
	}
	
	protected String getAttribute(String name, String namespace, Attributes attributes, boolean namespaceAware) {
		// check input
		if(name == null || attributes == null || name.isEmpty()) {
			throw new IllegalArgumentException();
		}
		String value = null;
		// Namespace-aware lookup matches local names case-insensitively and accepts attributes
		// with no namespace or the given one; the other branch looks for an exact name, first
		// without a namespace and then in namespace.
		if(namespaceAware) {
			int count = attributes.getLength();
			for(int i = 0; i < count; ++i) {
				String qname = attributes.getLocalName(i);
				if(qname.equalsIgnoreCase(name)) {
					String uri = attributes.getURI(i);
					if(uri == null || uri.equals("") || uri.equals(namespace)) {
						value = attributes.getValue(i);
						break;
					}
				}
			}
		}
		else {
			value = attributes.getValue("", name);
			if(value == null && namespace != null) {
				value = attributes.getValue(namespace, name);
			}
		}
		return value != null ? value.trim() : null;
	}

	@Override
	public void fatalError(SAXParseException exception) throws SAXException {
		// DefaultHandler rethrows the exception, which stops parsing; AdsDocumentParser catches it
		// and keeps the partial document.
		super.fatalError(exception);
	}
}
