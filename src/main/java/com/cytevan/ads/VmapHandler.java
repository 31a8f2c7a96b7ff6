/*
 * Builds a Vmap document from SAX events for a VMAP XML document. startElement pushes new
 * TrackingEvent, AdSource and AdBreak objects onto the front of elementStack, and endElement pops
 * each one, fills it from the buffered text and attaches it to the object below it, so nesting is
 * checked by type as elements close. A VASTAdData or VASTData element switches the reader's
 * content handler to a fresh VastParser, and the parsed Vast is attached to the open AdSource when
 * that element ends. Every exception is routed to fatalError, which records a VMAP error on the
 * document before delegating to the base handler.
 */
package com.cytevan.ads;

import com.cytevan.ads.event.AdsError;
import com.cytevan.ads.event.EventCode;
import com.cytevan.ads.event.EventType;
import com.cytevan.ads.vast.Vast;
import com.cytevan.ads.vmap.AdBreak;
import com.cytevan.ads.vmap.AdSource;
import com.cytevan.ads.vmap.TrackingEvent;
import com.cytevan.ads.vmap.Vmap;

import java.util.ArrayDeque;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Handler for VMAP documents
 * 
 */
final class VmapHandler extends AdsXmlHandler<Vmap> {

	/**
	 * True from startDocument until the first element has been checked as the VMAP root.
	 */
	private boolean expectingRoot;

	/**
	 * The VastParser for the most recent VAST block; endElement takes its document.
	 */
	private VastParser vastHandler;

	/**
	 * Text gathered since the last in-namespace start element, which endElement reads.
	 */
	private StringBuilder textBuffer;

	/**
	 * Set when an AdSource closes and reset when an AdBreak opens, so a second AdSource in the
	 * same break is rejected.
	 */
	private boolean sawAdSource;

	/**
	 * Whether the open AdSource has received an AdTagURI or VAST data; reset when an AdSource
	 * opens.
	 */
	private boolean hasAdTagUri;

	VmapHandler(String baseUri, AdsSession session, AdsValueParser valueParser) {
		super(baseUri, session, valueParser);
		elementStack = new ArrayDeque<Object>();
		textBuffer = new StringBuilder();
		document = new Vmap(session);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may split text into several chunks, so each chunk is appended rather than replacing
		// the buffer.
		textBuffer.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		try {
			// elementText holds the namespace URI of the VMAP root, so elements in other
			// namespaces are ignored.
			if (!elementText.equals(uri)) {
				return;
			}

			if ("AdTagURI".equals(localName)) {

				// <AdTagURI> allowed once only
				if(hasAdTagUri) {
					throw new AdsDocumentSchemaException("Multiple AdTagURI/VASTAdData");
				}
				
				// A relative URL is resolved against baseUri; a null or empty result is rejected.
				String url = valueParser.resolveUrl(baseUri, textBuffer.toString());
				if(url == null || url.isEmpty()) {
					throw new AdsDocumentSchemaException("Invalid AdTagURI");					
				}
				// AdTagURI is never pushed, so the top of the stack must be the AdSource that
				// contains it.
				Object element = elementStack.peekFirst();
				if (!(element instanceof AdSource)) {
					throw new AdsDocumentSchemaException("Invalid element");
				}
				AdSource ads = (AdSource) element;
				ads.setTitle(url);
				
				hasAdTagUri = true;
			} 
			else if ("VASTAdData".equals(localName) || "VASTData".equals(localName)) {

				Object element = elementStack.peekFirst();
				if (!(element instanceof AdSource)) {
					throw new AdsDocumentSchemaException("Invalid element");
				}
				AdSource ads = (AdSource) element;
				// Attaching VAST data also counts as an ad tag, so a later AdTagURI in the same
				// AdSource fails as a duplicate.
				if (vastHandler != null) {
					Vast vast = (Vast) vastHandler.document;
					ads.setVast(vast);
					hasAdTagUri = true;
				}
			}
			else if ("Tracking".equals(localName)) {
				// The TrackingEvent pushed at start is popped here; the element under it must be
				// the AdBreak, because wrapper elements are not pushed.
				Object leaf = elementStack.pollFirst();
				Object element = elementStack.peekFirst();
				if (!(leaf instanceof TrackingEvent) || (!(element instanceof AdBreak))) {
					throw new AdsDocumentSchemaException("Invalid element");
				}
				String url = valueParser.resolveUrl(baseUri, textBuffer.toString());
				// An empty URL drops this event without an error; it is already off the stack.
				if(url == null || url.isEmpty()) {
					return;					
				}
				TrackingEvent tracking = (TrackingEvent) leaf;
				tracking.setUrl(url);
				((AdBreak) element).addTrackingEvent(tracking);
			}
			else if ("AdSource".equals(localName)) {
				// Must have an AdTagURI or VAST data
				if(!hasAdTagUri) {
					throw new AdsDocumentSchemaException("No AdTagURI/VASTAdData");
				}
				// The presence check runs before popping, so a failing AdSource is left on the
				// stack.
				Object leaf = elementStack.pollFirst();
				Object element = elementStack.peekFirst();
				if (!(leaf instanceof AdSource) || (!(element instanceof AdBreak))) {
					throw new AdsDocumentSchemaException("Invalid element");
				}
				((AdBreak) element).setAdSource((AdSource) leaf);
				sawAdSource = true;
			} 
			else if ("AdBreak".equals(localName)) {
				Object element = elementStack.pollFirst();
				if (!(element instanceof AdBreak)) {
					throw new AdsDocumentSchemaException("Invalid element");
				}
				AdBreak adBreak = (AdBreak) element;
				
				// Offset rules: "start" and "end" map to the extreme long values, a percentage is
				// scaled by the session duration, and anything else is parsed as a duration.
				Long offset = null;
				boolean percentOutOfRange = false;
				// The breakId field holds the timeOffset attribute, stored at start.
				String rawValue = adBreak.getBreakId();
				if(rawValue != null) {
					long oplayer = session.getDuration();
					if(rawValue.equalsIgnoreCase("start")) {
						offset = Long.MIN_VALUE;
					} else if(rawValue.equalsIgnoreCase("end")) {
						offset = Long.MAX_VALUE;
					}
					if(offset == null) {
						try {
							int percent = valueParser.parsePercent(rawValue);
							if(percent >= 0 && percent <= 100) {
								// Example: "25%" with a duration of 600000 gives Math.round(25 /
								// 100.0 * 600000) = 150000.
								offset = Math.round(((float)percent) / 100.0 * oplayer);
							} else {
								// A percentage outside 0-100 leaves the offset unset
								percentOutOfRange = true;
							}
						} catch(NumberFormatException nfe){
							// Not a percentage, try a duration
						}
					}
					// An out-of-range percentage skips duration parsing, so the offset stays null.
					if(offset == null && !percentOutOfRange) {
						offset = valueParser.parseDuration(rawValue);
					}
				}
				
				// Offset is null when the AdBreak has no timeOffset attribute.
				adBreak.setTimeOffset(offset);
				document.addAdBreak(adBreak);
			}
		} catch (Exception e) {
			// Wrapping the cause lets fatalError choose the error code from its type.
			fatalError(new SAXParseException("VMAP parse error", null, e));
		}
	}

	@Override
	public void fatalError(SAXParseException e) throws SAXException {
		// Only a version exception maps to VMAP_ERROR_1001; every other cause maps to
		// VMAP_ERROR_1000.
		AdsError ae;
		Exception ex = e.getException();
		if (ex instanceof AdsException) {
			if (ex instanceof AdsDocumentSchemaException) {
				ae = new AdsError(EventType.VMAP_ERROR, EventCode.VMAP_ERROR_1000);
			} else if (ex instanceof AdsDocumentVersionException) {
				ae = new AdsError(EventType.VMAP_ERROR, EventCode.VMAP_ERROR_1001);
			} else {
				ae = new AdsError(EventType.VMAP_ERROR, EventCode.VMAP_ERROR_1000);
			}
		} else {
			ae = new AdsError(EventType.VMAP_ERROR, EventCode.VMAP_ERROR_1000);
		}
		if (document != null) {
			ae.setUrl(baseUri);
			document.reportError(ae);
		}
		super.fatalError(e);
	}

	@Override
	public void startDocument() {
		// The reader must be set before parsing, since VAST blocks switch its content handler.
		if (xmlReader == null) {
			throw new IllegalStateException("No XMLReader");
		}

		// Resets per-document state so the handler can be reused for another parse.
		expectingRoot = true;
		sawAdSource = false;
		hasAdTagUri = false;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
		try {
			if (expectingRoot) {

				// The root name is matched ignoring case, unlike the child element names.
				if (!"VMAP".equalsIgnoreCase(localName)) {
					throw new AdsDocumentSchemaException("Invalid document type");
				}
				expectingRoot = false;
				elementText = uri;

				String value = getAttribute("version", uri, attrs, false);
				// A non-numeric version throws NumberFormatException and is reported as
				// VMAP_ERROR_1000.
				Float version = value==null?null:Float.valueOf(value);
				if(version != null) {
					// Filter version
					if(version >= 2.0f) {
						throw new AdsDocumentVersionException();
					}
				}
				document.setIgnoredFloat(version);

			} else if (!elementText.equals(uri)) {
				return;
			}

			// Clearing here means endElement sees only the text since this element opened.
			textBuffer.setLength(0);
			
			if ("Tracking".equals(localName)) {
				TrackingEvent tracking = new TrackingEvent();
				tracking.setEvent(getAttribute("event", elementText, attrs, false));
				elementStack.addFirst(tracking);
			}
			else if ("VASTAdData".equals(localName) || "VASTData".equals(localName)) {
				// A new VastParser (so a new Vast) for each VAST block, so each AdSource gets only its own ads.
				vastHandler = new VastParser(baseUri, session, valueParser, this);
				// The VastParser receives this handler and the shared reader; returning skips
				// clearing and pushing.
				vastHandler.xmlReader = xmlReader;
				xmlReader.setContentHandler(vastHandler);
				return;				
			}
			else if ("AdSource".equals(localName)) {
				// Only one
				if(sawAdSource) {
					throw new AdsDocumentSchemaException("Multiple AdSource");
				}
				
				AdSource adSource = new AdSource();
				adSource.ignoreName(getAttribute("id", elementText, attrs, false));
				adSource.checkFlag(getBooleanAttribute("allowMultipleAds", elementText, attrs));
				adSource.setEnabled(getBooleanAttribute("followRedirects", elementText, attrs));
				elementStack.addFirst(adSource);				
				// Each AdSource must get its own AdTagURI or VAST data before it closes.
				hasAdTagUri = false;
			} 
			else if ("AdBreak".equals(localName)) {
				AdBreak adBreak = new AdBreak();
				// timeOffset is kept in the breakId field until endElement turns it into a numeric
				// offset.
				adBreak.setBreakId(getAttribute("timeOffset", elementText, attrs, false));
				adBreak.setBreakType(getAttribute("breakType", elementText, attrs, false));
				adBreak.ignoreString(getAttribute("breakId", elementText, attrs, false));
				elementStack.addFirst(adBreak);
				// Allows one AdSource for each AdBreak.
				sawAdSource = false;
			}

		} catch (Exception e) {
			fatalError(new SAXParseException("VMAP parse error", null, e));
		}
	}
}
