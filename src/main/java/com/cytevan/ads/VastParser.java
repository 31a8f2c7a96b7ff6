/*
 * Builds a Vast object from VAST XML as a SAX content handler: startElement creates model objects
 * and pushes them on elementStack, and endElement pops each one, fills it from text gathered in
 * buffer and attaches it to the object beneath. A depth counter finds the root tag, where
 * per-document flags reset on open and validity is decided on close. Exceptions from both
 * callbacks are wrapped and routed to fatalError, which keeps the first AdsException, marks the
 * document invalid and stores an AdsError. On root close the reader switches to nextHandler if one
 * was given; otherwise a recorded failure is thrown.
 */
package com.cytevan.ads;

import com.cytevan.ads.event.AdsError;
import com.cytevan.ads.event.EventCode;
import com.cytevan.ads.event.EventType;
import com.cytevan.ads.vast.Ad;
import com.cytevan.ads.vast.Creative;
import com.cytevan.ads.vast.InLine;
import com.cytevan.ads.vast.Linear;
import com.cytevan.ads.vast.MediaFile;
import com.cytevan.ads.vast.TrackingEvent;
import com.cytevan.ads.vast.TrackingUrl;
import com.cytevan.ads.vast.Vast;
import com.cytevan.ads.vast.VideoClicks;
import com.cytevan.ads.vast.Wrapper;

import java.util.ArrayDeque;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

final class VastParser extends AdsXmlHandler<Vast> {

	/**
	 * Set when an InLine or Wrapper closes inside the current Ad and cleared when an Ad opens or
	 * closes; a second one in the same Ad, or none at Ad close, is a schema error.
	 */
	private boolean hasInlineOrWrapper;
	/**
	 * True once a Linear opens in the current Creative; the Linear start takes the Creative off
	 * the stack, so the Creative end must pop only when this is false.
	 */
	private boolean inLinear;
	/**
	 * Set by an Error element directly under the root; after a failure, depth-1 end tags are still
	 * handled until this is set, so a root Error URL can still be captured.
	 */
	private boolean errorAtRoot;
	/**
	 * Set only when the root closes after a failure with no next handler, telling fatalError to
	 * pass the stored error on instead of swallowing it.
	 */
	private boolean rethrowFatal;
	// Next handler to use when parsing has completed
    private AdsXmlHandler<? extends AdsDocument> nextHandler;
    /**
     * Open-element count: startElement raises it last and endElement lowers it first, so 0 in
     * startElement means the root is opening and 0 after the decrement means it is closing.
     */
    private int depth;
    
    /**
     * Once set, later AdsExceptions are ignored and startElement stops building objects.
     */
    private boolean failed;
    /**
     * The first AdsException seen; thrown at root close when there is no next handler.
     */
    private AdsException firstError;
    /**
     * Cleared at every start tag, so at an end tag it holds only the text since the latest start
     * tag, which for leaf elements is their content.
     */
    private StringBuilder buffer;
	
    /**
     * With no next handler, a failed document is thrown at root close rather than only marked
     * invalid.
     */
    VastParser(String manifestUrl, AdsSession adsSession, AdsValueParser vap) {
    	this(manifestUrl, adsSession, vap, null);
    }
    
    /**
     * Sets up the inherited element stack and a Vast document tied to the session; nextHandler may
     * be null.
     */
    VastParser(String manifestUrl, AdsSession adsSession, AdsValueParser vap, AdsXmlHandler<? extends AdsDocument> nextHandler) {
		super(manifestUrl,adsSession,vap);
		this.nextHandler = nextHandler;
		elementStack = new ArrayDeque<Object>();
		buffer = new StringBuilder();
		document = new Vast(adsSession);	
	}
	
	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may deliver one text node in several chunks, so text is appended here and read whole
		// at the end tag.
		buffer.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		depth--;
		try {
			// Closing the root element: report validity and hand over to the next handler
			if (depth == 0) {
				if (failed) {
					document.setValid(false);
					if (nextHandler==null) {
						// Makes fatalError rethrow: the throw below is caught at the end of this
						// method and routed there.
						rethrowFatal = true;
						// Fallback so a failed parse still throws something if no error was
						// stored.
						if (firstError==null) {
							firstError = new AdsDocumentXmlException("Unknown XML error");
						}
						throw firstError;
					}
				} else {
					document.setValid(true);
				}
				// Later SAX events go to nextHandler, also after a failure, in which case the
				// document is only marked invalid.
				if (nextHandler!=null) {
					xmlReader.setContentHandler(nextHandler);
				}
				return;
			} else if (failed && (errorAtRoot || depth>1)) {
				return;
			}
			// Only elements in the root's namespace are processed; others were also ignored on
			// start.
			if (elementText.equals(uri)) {
				if ("Tracking".equals(localName)) {
					Object tracker = elementStack.peekFirst();
					// A TrackingEvent is on the stack only if startElement found a Linear parent;
					// Tracking elsewhere pushed nothing and is skipped here.
					if (tracker instanceof TrackingEvent) {
						String trackingUrl = valueParser.resolveUrl(baseUri, buffer.toString());
						TrackingEvent event = (TrackingEvent)elementStack.pollFirst();
						Object parent = elementStack.peekFirst();
						if ((event != null) && (parent instanceof Linear)) {
							// An empty or unresolvable URL drops the event instead of failing the
							// document.
							if ((trackingUrl!=null) && !trackingUrl.isEmpty()) {
								event.setUrl(trackingUrl);
								((Linear)parent).addTrackingEvent(event);
							}
						} else {
							throw new AdsDocumentSchemaException("Invalid element");
						}
					}
				} else if ("MediaFile".equals(localName)) {
					String fileUrl = valueParser.resolveUrl(baseUri, buffer.toString());
					if ((fileUrl==null) || fileUrl.isEmpty()) {
						throw new AdsDocumentSchemaException("Invalid MediaFile URL");
					}
					// Popped before the parent check so the Linear beneath is exposed for
					// attaching.
					Object mediaFile = elementStack.pollFirst();
					Object parent = elementStack.peekFirst();
					if ((mediaFile instanceof MediaFile) && (parent instanceof Linear)) {
						((MediaFile)mediaFile).setMediaUrl(fileUrl);
						((Linear)parent).addMediaFile((MediaFile)mediaFile);
					} else {
						throw new AdsDocumentSchemaException("Invalid element");
					}
				} else if ("MediaFiles".equals(localName)) {
					Object parent = elementStack.peekFirst();
					if (parent instanceof Linear) {
						// Closing MediaFiles checks that at least one MediaFile was attached to
						// the Linear.
						List<MediaFile> mediaFiles = ((Linear)parent).getMediaFiles();
						if ((mediaFiles==null) || mediaFiles.isEmpty()) {
							throw new AdsDocumentSchemaException("Linear without media files");
						}
					} else {
						throw new AdsDocumentSchemaException("Invalid element");
					}
				} else if ("Linear".equals(localName)) {
					// Linear replaced its Creative on the stack, so popping it exposes the
					// enclosing ad object that the creative is added to.
					Object linear = elementStack.pollFirst();
					Object ad = elementStack.peekFirst();
					if ((linear instanceof Linear) && (ad instanceof Ad)) {
						((Ad)ad).addCreative((Linear)linear);
					} else {
						throw new AdsDocumentSchemaException("Invalid element");
					}
				} else if ("Creatives".equals(localName)) {
					// An InLine without creatives makes the document invalid
					Object ad = elementStack.peekFirst();
					if (ad instanceof Ad) {
						if (ad instanceof InLine) {
							List<Creative> creatives = ((Ad)ad).getCreatives();
							if ((creatives==null) || creatives.isEmpty()) {
								throw new AdsDocumentSchemaException("Ad/InLine without creatives");
							}
						}
					} else {
						throw new AdsDocumentSchemaException("Invalid element");
					}
				} else if ("Duration".equals(localName)) {
					// Delegate duration parsing to the value parser
					long duration;
					// A NumberFormatException becomes 0, so unparsable and non-positive durations
					// both fail as Invalid duration.
					try {
						duration = valueParser.parseDuration(buffer.toString());
					} catch (NumberFormatException e) {
						duration = 0;
					}
					if (duration<=0) {
						throw new AdsDocumentSchemaException("Invalid duration");
					}
					Object parent = elementStack.peekFirst();
					if (parent instanceof Linear) {
						((Linear)parent).setDuration(duration);
					} else {
						throw new AdsDocumentSchemaException("Invalid element");
					}					
				} else if ("Creative".equals(localName)) {
					// For a Creative without a Linear its Creative object is still on top and is
					// popped and dropped; with a Linear, the Linear start already removed it.
					if (!inLinear) {
						Object creative = elementStack.pollFirst();
						if (!(creative instanceof Creative)) {
							throw new AdsDocumentSchemaException("Invalid element");
						}
					}
				} else if ("InLine".equals(localName)) {
					// InLine replaced the Ad on the stack at start, so this pop removes the ad
					// object itself; it is added to the document before the Ad close check runs.
					Object inline = elementStack.pollFirst();
					if (inline instanceof InLine) {
						if (hasInlineOrWrapper) {
							throw new AdsDocumentSchemaException("Multiple InLine/Wrapper");
						}
						document.addAd((InLine)inline);
						hasInlineOrWrapper = true;
					} else {
						throw new AdsDocumentSchemaException("Invalid element");
					}
				} else if ("Wrapper".equals(localName)) {
					// Same handling as InLine, sharing hasInlineOrWrapper so one Ad cannot hold
					// both.
					Object wrapper = elementStack.pollFirst();
					if (wrapper instanceof Wrapper) {
						if (hasInlineOrWrapper) {
							throw new AdsDocumentSchemaException("Multiple InLine/Wrapper");
						}
						document.addAd((Wrapper)wrapper);
						hasInlineOrWrapper = true;
					} else {
						throw new AdsDocumentSchemaException("Invalid element");
					}
				} else if ("Ad".equals(localName)) {
					// Check for valid InLine or Wrapper
					if (!hasInlineOrWrapper) {
						throw new AdsDocumentSchemaException("No InLine/Wrapper");
					}
					// Cleared so the next Ad starts its own check.
					hasInlineOrWrapper = false;
				} else if ("Error".equals(localName)) {
					// Error URL of the root element, otherwise it belongs to the current ad
					String errorUrl = valueParser.resolveUrl(baseUri, buffer.toString());
					Object ad = elementStack.peekFirst();
					// A root Error sees an empty stack at depth 1; inside an ad the top of the
					// stack is its InLine or Wrapper.
					if ((ad==null) && (depth==1)) {
						document.setErrorUrl(errorUrl);
						// Lets later depth-1 end tags be skipped once the document has failed.
						errorAtRoot = true;
					} else if (ad instanceof Ad) {
						((Ad)ad).setErrorUrl((errorUrl));
					} else {
						throw new AdsDocumentSchemaException("Invalid element");
					}
				} else if ("Impression".equals(localName)) {
					String tracker = valueParser.resolveUrl(baseUri, buffer.toString());
					// Impression, ClickThrough, ClickTracking and CustomClick each pushed a
					// TrackingUrl at start; it is popped, given the resolved URL and handed to its
					// parent, or dropped if the URL is empty.
					Object impression = elementStack.pollFirst();
					Object parent = elementStack.peekFirst();
					if ((impression instanceof TrackingUrl) && (parent instanceof Ad)) {
						if ((tracker!=null) && !tracker.isEmpty()) {
							((TrackingUrl)impression).setUrl(tracker);
							((Ad)parent).addTrackingUrl((TrackingUrl)impression);
						}
					} else {
						throw new AdsDocumentSchemaException("Invalid element");
					}
				} else if ("ClickThrough".equals(localName)) {
					String tracker = valueParser.resolveUrl(baseUri, buffer.toString());
					Object clickThrough = elementStack.pollFirst();
					Object parent = elementStack.peekFirst();
					// ClickThrough replaces any earlier value, while ClickTracking and CustomClick
					// below are added to lists.
					if ((clickThrough instanceof TrackingUrl) && (parent instanceof VideoClicks)) {
						if ((tracker!=null) && !tracker.isEmpty()) {
							((TrackingUrl)clickThrough).setUrl(tracker);
							((VideoClicks)parent).setClickThrough((TrackingUrl)clickThrough);
						}
					} else {
						throw new AdsDocumentSchemaException("Invalid element");
					}					
				} else if ("ClickTracking".equals(localName)) {
					String tracker = valueParser.resolveUrl(baseUri, buffer.toString());
					Object clickTracking = elementStack.pollFirst();
					Object parent = elementStack.peekFirst();
					if ((clickTracking instanceof TrackingUrl) && (parent instanceof VideoClicks)) {
						if ((tracker!=null) && !tracker.isEmpty()) {
							((TrackingUrl)clickTracking).setUrl(tracker);
							((VideoClicks)parent).addClickTracking((TrackingUrl)clickTracking);
						}
					} else {
						throw new AdsDocumentSchemaException("Invalid element");
					}										
				} else if ("CustomClick".equals(localName)) {
					String tracker = valueParser.resolveUrl(baseUri, buffer.toString());
					Object customClick = elementStack.pollFirst();
					Object parent = elementStack.peekFirst();
					if ((customClick instanceof TrackingUrl) && (parent instanceof VideoClicks)) {
						if ((tracker!=null) && !tracker.isEmpty()) {
							((TrackingUrl)customClick).setUrl(tracker);
							((VideoClicks)parent).addCustomClick((TrackingUrl)customClick);
						}
					} else {
						throw new AdsDocumentSchemaException("Invalid element");
					}										
				} else if ("AdSystem".equals(localName)) {
					// Ad system text is stored as read, without URL resolution or trimming.
					String adSystem = buffer.toString();
					Object parent = elementStack.peekFirst();
					if (parent instanceof Ad) {
						((Ad)parent).setAdSystem(adSystem);
					} else {
						throw new AdsDocumentSchemaException("Invalid element");
					}
				} else if ("AdTitle".equals(localName)) {
					String adTitle = buffer.toString();
					// AdTitle and Description are accepted only when the top of the stack is an
					// InLine.
					Object inline = elementStack.peekFirst();
					if (inline instanceof InLine) {
						((InLine)inline).setAdTitle(adTitle);
					} else {
						throw new AdsDocumentSchemaException("Invalid element");
					}
				} else if ("Description".equals(localName)) {
					String description = buffer.toString();
					Object inline = elementStack.peekFirst();
					if (inline instanceof InLine) {
						((InLine)inline).setDescription(description);
					} else {
						throw new AdsDocumentSchemaException("Invalid element");
					}
				} else if ("Advertiser".equals(localName)) {
					String advertiser = buffer.toString();
					Object inline = elementStack.peekFirst();
					if (inline instanceof InLine) {
						((InLine)inline).ignoreText(advertiser);
					} else {
						throw new AdsDocumentSchemaException("Invalid element");
					}
				} else if ("VASTAdTagURI".equals(localName)) {
					String adTagUrl = valueParser.resolveUrl(baseUri, buffer.toString());
					// A wrapper must name a non-empty ad tag URI; this check runs before the
					// parent check.
					if ((adTagUrl==null) || (adTagUrl.isEmpty())) {
						throw new AdsDocumentSchemaException("Invalid VASTAdTagURI");
					}
					Object parent = elementStack.peekFirst();
					if (parent instanceof Wrapper) {
						((Wrapper)parent).setVastAdTagUri(adTagUrl);
					} else {
						throw new AdsDocumentSchemaException("Invalid element");
					}
				} else if ("VideoClicks".equals(localName)) {
					// VideoClicks pops its own object and hands it to the Linear beneath.
					Object videoClicks = elementStack.pollFirst();
					Object linear = elementStack.peekFirst();
					if ((videoClicks instanceof VideoClicks) && (linear instanceof Linear)) {
						((Linear)linear).setVideoClicks((VideoClicks)videoClicks);
					} else {
						throw new AdsDocumentSchemaException("Invalid element");
					}
				}
			}
		} catch(Exception e) {
			// Every exception, including runtime ones such as NumberFormatException from attribute
			// parsing, is wrapped so fatalError decides whether to record or rethrow it.
			fatalError(new SAXParseException("VAST parse error", null, e));
		}
	}

	@Override
	public void fatalError(SAXParseException exception) throws SAXException {
		// Starts from rethrowFatal; forced to true below for anything that is not an AdsException,
		// such as malformed XML reported by the parser or a NumberFormatException.
		boolean reThrow=rethrowFatal;
		Exception inner = (Exception)exception.getException();
		AdsError event = null;
		// AdsExceptions map to error codes by class: schema 101, version 102, others 100.
		if (inner instanceof AdsException) {
			if (!reThrow) {
				// Only the first failure is recorded; later ones return without replacing the
				// stored error or event.
				if (failed) return;
				AdsException ae = (AdsException)inner;
				failed = true;
				firstError = ae;
				document.setValid(false);
			}
			if (inner instanceof AdsDocumentSchemaException) {
				event = new AdsError(EventType.VAST_ERROR,EventCode.VAST_ERROR_101);
			} else if (inner instanceof AdsDocumentVersionException) {
				event = new AdsError(EventType.VAST_ERROR,EventCode.VAST_ERROR_102);
			} else {
				event = new AdsError(EventType.VAST_ERROR,EventCode.VAST_ERROR_100);
			}
		} else {
			// Anything else gets code 100 and is always escalated to the superclass.
			event = new AdsError(EventType.VAST_ERROR,EventCode.VAST_ERROR_100);
			reThrow=true;
		}
		if (document!=null) {
			// The event carries the document's base URI.
			event.setUrl(baseUri);
			document.setError(event);
		}
		if (reThrow) {
			// Without escalation the failure stays recorded in the document and parsing continues.
			super.fatalError(exception);
		}
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes atts) throws SAXException {
		try {
			// Root element: per-document flags are reset here, though the element stack and
			// document object are kept.
			if (depth == 0) {
				// A next handler can only be installed at root close through xmlReader, so it must
				// exist from the start.
				if (nextHandler!=null && xmlReader==null) {
					throw new IllegalStateException("No XMLReader");
				}
				errorAtRoot = false;
				hasInlineOrWrapper=false;
				inLinear=false;
				rethrowFatal = false;
				failed = false;
				firstError = null;
				// The root name is matched case-insensitively, so vast or Vast are also accepted.
				if (!"VAST".equalsIgnoreCase(localName)) {
					throw new AdsDocumentSchemaException("Invalid document type");
				}
				// The root's namespace URI becomes the one all later elements must match.
				elementText = uri;
				String vastVersion = getAttribute("version", uri, atts, false);
				// Example: version 3.0 parses to 3.0 and passes; 4.0 throws
				// AdsDocumentVersionException, giving code 102; a non-numeric version throws
				// NumberFormatException, which fatalError escalates.
				Float version = (vastVersion == null) ? null : Float.valueOf(vastVersion);
				// VAST 4 and later are not supported
				if (version != null) {
					if (version >= 4) {
						throw new AdsDocumentVersionException();
					}
				}
				document.setIgnoredFloat(version);
			}
			// Clearing here keeps buffer to the text of the element now opening.
			buffer.setLength(0);
			// After a failure or for a foreign namespace only depth is counted, so later end tags
			// stay balanced.
			if (failed || !elementText.equals(uri)) {
				depth++;
				return;
			}
			if ("Tracking".equals(localName)) {
				// Tracking outside a Linear pushes nothing, matching the check in endElement.
				Object parent = elementStack.peekFirst();
				if (parent instanceof Linear) {			
					TrackingEvent trackingEvent = new TrackingEvent();
					trackingEvent.setEvent(getAttribute("event", elementText, atts, false));
					elementStack.addFirst(trackingEvent);
				}
			} else if ("MediaFile".equals(localName)) {
				// createMediaFile throws before pushing if attributes are invalid, leaving the
				// stack unchanged.
				MediaFile mediaFile = createMediaFile(atts);
				elementStack.addFirst(mediaFile);
			} else if ("Linear".equals(localName)) {
				// Linear takes over the Creative: the Creative is popped and a Linear built from
				// it is pushed in its place.
				Object creative = elementStack.pollFirst();
				if (creative instanceof Creative) {
					Linear linear = new Linear((Creative)creative);
					elementStack.addFirst(linear);
					inLinear=true;
				} else {
					throw new AdsDocumentSchemaException("Invalid element");
				}
			} else if ("Creative".equals(localName)) {
				Creative creative = createCreative(atts);
				elementStack.addFirst(creative);
				// Reset per Creative so endElement knows whether this Creative still sits on the
				// stack.
				inLinear=false;
			} else if ("InLine".equals(localName)) {
				// InLine likewise replaces the enclosing Ad on the stack.
				Object ad = elementStack.pollFirst();
				if (ad instanceof Ad) {
					InLine inLine = new InLine((Ad)ad);
					elementStack.addFirst(inLine);
				} else {
					throw new AdsDocumentSchemaException("Invalid element");
				}
			} else if ("Wrapper".equals(localName)) {
					Object ad = elementStack.pollFirst();
				if (ad instanceof Ad) {
					// Wrapper also replaces the Ad and copies its three boolean attributes.
					Wrapper wrapper = new Wrapper((Ad)ad);			
					wrapper.setFollowRedirects(getBooleanAttribute("followAdditionalWrappers",this.elementText,atts));
					wrapper.setAllowMultipleAds(getBooleanAttribute("allowMultipleAds",this.elementText,atts));
					wrapper.setAllowFallback(getBooleanAttribute("fallbackOnNoAd",this.elementText,atts));
					elementStack.addFirst(wrapper);
				} else {
					throw new AdsDocumentSchemaException("Invalid element");
				}
			} else if ("Ad".equals(localName)) {
				Ad ad = new Ad();
				ad.setId(getAttribute("id", elementText, atts, false));
				String seqStr = getAttribute("sequence", elementText, atts, false);
				// A non-numeric sequence throws NumberFormatException, which is not an
				// AdsException and so is escalated.
				ad.setSequence((seqStr==null) ? null : Integer.valueOf(seqStr));
				elementStack.addFirst(ad);
				hasInlineOrWrapper=false;
			} else if ("Impression".equals(localName) || "ClickThrough".equals(localName) || "ClickTracking".equals(localName) || "CustomClick".equals(localName)) {
				// One TrackingUrl type serves all four elements; endElement decides where each
				// goes.
				TrackingUrl trackingUrl = new TrackingUrl();
				trackingUrl.setId(getAttribute("id", elementText, atts, false));
				elementStack.addFirst(trackingUrl);
			} else if ("VideoClicks".equals(localName)) {
				VideoClicks videoClicks = new VideoClicks();
				elementStack.addFirst(videoClicks);
			}
		} catch(Exception e) {
			fatalError(new SAXParseException("VAST parse error", null, e));
		}
		// Reached after a caught error too unless fatalError rethrew, so depth matches the end tag
		// that follows.
		depth++;
	}

	/**
	 * Builds a Creative from the id, sequence, adId and apiFramework attributes; a non-numeric
	 * sequence throws NumberFormatException.
	 */
	private Creative createCreative(Attributes atts) {
		Creative creative = new Creative();
		creative.setCreativeId(getAttribute("id", elementText, atts, false));
		String sequenceStr = getAttribute("sequence", elementText, atts, false);
		creative.setSequence((sequenceStr==null) ? null : Integer.valueOf(sequenceStr));
		creative.setUniversalId(getAttribute("adId", elementText, atts, true));
		creative.setApiFramework(getAttribute("apiFramework", elementText, atts, false));
		return creative;
	}

	/**
	 * Builds a MediaFile from its attributes, failing with a schema exception on bad delivery,
	 * type or, when required, size; numeric attributes that are not integers throw
	 * NumberFormatException.
	 */
	private MediaFile createMediaFile(Attributes atts) throws AdsDocumentSchemaException {
		MediaFile mediaFile = new MediaFile();
		mediaFile.skipAttribute(getAttribute("id", elementText, atts, false));
		// Delivery is mandatory and must be either "progressive" or "streaming"
		String delvivery = getAttribute("delivery", elementText, atts, false);
		if ((delvivery!=null) && !delvivery.isEmpty()) {
			// Lower-cased before comparing, so Progressive becomes progressive and is accepted.
			String deliveryParsed = delvivery.toLowerCase();
			if (deliveryParsed.equals("progressive") || deliveryParsed.equals("streaming")) {
				mediaFile.setDeliveryType(deliveryParsed);
			} else {
				throw new AdsDocumentSchemaException("Invalid MediaFile delivery");
			}
		} else {
			throw new AdsDocumentSchemaException("Invalid MediaFile delivery");
		}
		// Type is mandatory
		String type = getAttribute("type", elementText, atts, false);
		if ((type==null) || type.isEmpty()) {
			throw new AdsDocumentSchemaException("Invalid MediaFile type");
		}
		// The lower-cased type is both stored and used for the size check.
		String typeParsed = type.toLowerCase();
		// In strict mode, video and image media files must declare their size
		boolean sizeRequired = session.getOptions().isMediaFileValidationEnabled() && (typeParsed.contains("video") || typeParsed.contains("image"));
		mediaFile.setMimeType(typeParsed);
		// Width fails the parse unless it's an integer value
		String widthStr = getAttribute("width", elementText, atts, false);
		Integer width = (widthStr==null) ? null : Integer.valueOf(widthStr);
		// A zero or negative width fails only when size is required; otherwise it is stored as
		// read.
		if (sizeRequired && ((width==null) || (width<=0))) {
			throw new AdsDocumentSchemaException("Invalid MediaFile width");
		}
		mediaFile.setWidth(width);
		// Height fails the parse unless it's an integer value
		String heightStr = getAttribute("height", elementText, atts, false);
		Integer height = (heightStr==null) ? null : Integer.valueOf(heightStr);
		if (sizeRequired && ((height==null) || (height<=0))) {
			throw new AdsDocumentSchemaException("Invalid MediaFile height");
		}
		mediaFile.setHeight(height);
		mediaFile.setCodec(getAttribute("codec", elementText, atts, false));
		mediaFile.setApiFramework(getAttribute("apiFramework", elementText, atts, false));
		String bitrateStr = getAttribute("bitrate", elementText, atts, false);
		// Bitrates are optional Longs; each stays null when its attribute is absent.
		mediaFile.setBitrate((bitrateStr==null) ? null : Long.valueOf(bitrateStr));
		String minBitrateStr = getAttribute("minBitrate", elementText, atts, false);
		mediaFile.setMinBitrate((minBitrateStr==null) ? null : Long.valueOf(minBitrateStr));
		String maxBitrateStr = getAttribute("maxBitrate", elementText, atts, false);
		mediaFile.setMaxBitrate((maxBitrateStr==null) ? null : Long.valueOf(maxBitrateStr));
		mediaFile.setScalable(getBooleanAttribute("scalable", elementText, atts));
		mediaFile.setMaintainAspectRatio(getBooleanAttribute("maintainAspectRatio", elementText, atts));
		return mediaFile;
	}
	
}
