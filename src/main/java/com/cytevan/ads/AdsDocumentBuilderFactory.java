package com.cytevan.ads;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Picks the parser of a loaded ads document from the name of its root element: VAST, VMAP or
 * MAST (case ignored).
 */
final class AdsDocumentBuilderFactory {

	private final AdsValueParser valueParser;

	AdsDocumentBuilderFactory(AdsValueParser valueParser) {
		this.valueParser = valueParser;
	}

	/**
	 * @throws AdsDocumentSchemaException when the root element is none of the three
	 * @throws AdsDocumentXmlException when no root element can be read
	 */
	AdsDocumentParser<?> createParser(AdsSession session, String url, byte[] data) throws AdsException {
		String root = readRootName(data);
		if ("VAST".equalsIgnoreCase(root)) {
			return new VastDocumentLoader(url, session, valueParser);
		} else if ("VMAP".equalsIgnoreCase(root)) {
			return new VmapParser(url, session, valueParser);
		} else if ("MAST".equalsIgnoreCase(root)) {
			return new MastDocumentRequest(url, session, valueParser);
		}
		throw new AdsDocumentSchemaException("Unknown document type " + root);
	}

	/**
	 * Reads up to the first start tag and returns its local name.
	 */
	private static String readRootName(byte[] data) throws AdsDocumentXmlException {
		if (data == null) {
			throw new AdsDocumentXmlException("No data");
		}
		final String[] root = new String[1];
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				// the parser does not support these features
			}
			factory.newSAXParser().parse(new ByteArrayInputStream(data), new DefaultHandler() {
				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
					root[0] = localName != null && !localName.isEmpty() ? localName : qName;
					// Stop reading: the root is all that is needed.
					throw new SAXException("root found");
				}
			});
		} catch (Exception e) {
			if (root[0] == null) {
				throw new AdsDocumentXmlException("No root element: " + e.getMessage());
			}
		}
		if (root[0] == null) {
			throw new AdsDocumentXmlException("No root element");
		}
		return root[0];
	}
}
