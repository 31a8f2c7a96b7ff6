/*
 * Parses a MAST document into a Mast of triggers during a SAX pass. startElement builds a Trigger,
 * Condition, Source or Target and pushes it on elementStack. The matching endElement pops it,
 * checks its type and attaches it to the element now on top, so nesting in the XML becomes nesting
 * in the model. A finished trigger gets its offset and joins the document. Every failure, whether
 * a schema check or a thrown parse error, goes through fatalError, which records it on the
 * document.
 */
package com.cytevan.ads;

import com.cytevan.ads.event.AdsError;
import com.cytevan.ads.event.EventCode;
import com.cytevan.ads.event.EventType;
import com.cytevan.ads.mast.Condition;
import com.cytevan.ads.mast.Mast;
import com.cytevan.ads.mast.Source;
import com.cytevan.ads.mast.Target;
import com.cytevan.ads.mast.Trigger;

import java.util.ArrayDeque;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * SAX handler for MAST documents. Open Trigger, Condition, Source and Target objects sit on
 * elementStack, innermost first. When a trigger ends its offset is taken from its start
 * conditions: event OnItemStart gives Long.MIN_VALUE (preroll), event OnItemEnd gives
 * Long.MAX_VALUE (endroll), property Position gives its value in ms ("n%" of the session
 * duration, or h:m:s). A trigger with none of these keeps a null offset and is skipped.
 */
final class MastHandler extends AdsXmlHandler<Mast> {

	/**
	 * True until the first element is seen; that element must be the MAST root.
	 */
	private boolean expectingRoot;
	/**
	 * Chooses whether a closing condition joins the trigger's end or start list. It is set by the
	 * most recent startConditions or endConditions opening tag.
	 */
	private boolean inEndConditions;

	MastHandler(String baseUri, AdsSession session, AdsValueParser valueParser) {
		super(baseUri, session, valueParser);
		elementStack = new ArrayDeque<Object>();
		document = new Mast(session);
	}

	@Override
	public void startDocument() {
		// Resetting both flags here means each parse checks its first element as the root again.
		expectingRoot = true;
		inEndConditions = false;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
		try {
			if (expectingRoot) {
				if (!"MAST".equalsIgnoreCase(localName)) {
					// Thrown exceptions are caught below and turned into fatalError, so a wrong
					// root ends the parse as a file error.
					throw new AdsDocumentSchemaException("Invalid document type");
				}
				expectingRoot = false;
				// elementText holds the root namespace; elements of other namespaces are skipped.
				elementText = uri;
				String version = getAttribute("version", uri, attrs, false);
				// A version that is not a number makes Float.valueOf throw, which also becomes a
				// fatal parse error.
				document.setVersion(version == null ? null : Float.valueOf(version));
				return;
			} else if (!elementText.equals(uri)) {
				return;
			}

			if ("trigger".equals(localName)) {
				Trigger trigger = new Trigger();
				trigger.setBreakId(getAttribute("id", elementText, attrs, false));
				elementStack.addFirst(trigger);
			} else if ("startConditions".equals(localName)) {
				inEndConditions = false;
			} else if ("endConditions".equals(localName)) {
				inEndConditions = true;
			} else if ("condition".equals(localName)) {
				Condition condition = new Condition();
				condition.setType(getAttribute("type", elementText, attrs, false));
				condition.setName(getAttribute("name", elementText, attrs, false));
				condition.setValue(getAttribute("value", elementText, attrs, false));
				condition.setOperator(getAttribute("operator", elementText, attrs, false));
				elementStack.addFirst(condition);
			} else if ("source".equals(localName)) {
				// A relative uri is resolved against the document's base uri. A source whose uri
				// resolves to nothing is rejected rather than kept without an address.
				String sourceUri = valueParser.resolveUrl(baseUri, getAttribute("uri", elementText, attrs, false));
				if (sourceUri == null || sourceUri.isEmpty()) {
					throw new AdsDocumentSchemaException("Invalid source uri");
				}
				Source source = new Source();
				// The resolved uri doubles as the source's id.
				source.setId(sourceUri);
				source.setAllowMultipleAds(getAttribute("allowMultipleAds", elementText, attrs, false));
				source.setFollowRedirects(getAttribute("followRedirects", elementText, attrs, false));
				elementStack.addFirst(source);
			} else if ("target".equals(localName)) {
				Target target = new Target();
				target.setName(getAttribute("region", elementText, attrs, false));
				target.setValue(getAttribute("type", elementText, attrs, false));
				elementStack.addFirst(target);
			}
		} catch (Exception e) {
			fatalError(new SAXParseException("MAST parse error", null, e));
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		try {
			// Before the root is seen, elementText is null, so closing tags are ignored until
			// then.
			if (elementText == null || !elementText.equals(uri)) {
				return;
			}
			if ("trigger".equals(localName)) {
				// On an empty stack pollFirst gives null, which fails the instanceof check below.
				// A stray closing tag therefore becomes a schema error instead of a
				// NullPointerException.
				Object element = elementStack.pollFirst();
				if (!(element instanceof Trigger)) {
					throw new AdsDocumentSchemaException("Invalid element");
				}
				Trigger trigger = (Trigger) element;
				trigger.setOffset(offsetOf(trigger.getStartConditions()));
				document.addTrigger(trigger);
			} else if ("condition".equals(localName)) {
				Object element = elementStack.pollFirst();
				// Peeking after the poll gives the enclosing element, which decides where the
				// finished child is attached.
				Object parent = elementStack.peekFirst();
				if (!(element instanceof Condition)) {
					throw new AdsDocumentSchemaException("Invalid element");
				}
				// A condition nested in another one only refines it and is not kept.
				if (parent instanceof Trigger) {
					if (inEndConditions) {
						((Trigger) parent).addEndCondition((Condition) element);
					} else {
						((Trigger) parent).addStartCondition((Condition) element);
					}
				} else if (!(parent instanceof Condition)) {
					throw new AdsDocumentSchemaException("Invalid element");
				}
			} else if ("source".equals(localName)) {
				Object element = elementStack.pollFirst();
				Object parent = elementStack.peekFirst();
				if (!(element instanceof Source)) {
					throw new AdsDocumentSchemaException("Invalid element");
				}
				// A source nested in another source becomes its sub-source, so sources form a tree
				// under the trigger.
				if (parent instanceof Trigger) {
					((Trigger) parent).addSource((Source) element);
				} else if (parent instanceof Source) {
					((Source) parent).addSubSource((Source) element);
				} else {
					throw new AdsDocumentSchemaException("Invalid element");
				}
			} else if ("target".equals(localName)) {
				Object element = elementStack.pollFirst();
				Object parent = elementStack.peekFirst();
				if (!(element instanceof Target)) {
					throw new AdsDocumentSchemaException("Invalid element");
				}
				// Targets attach only to a source or, as sub-targets, to another target.
				if (parent instanceof Source) {
					((Source) parent).addTarget((Target) element);
				} else if (parent instanceof Target) {
					((Target) parent).addSubTarget((Target) element);
				} else {
					throw new AdsDocumentSchemaException("Invalid element");
				}
			}
		} catch (Exception e) {
			fatalError(new SAXParseException("MAST parse error", null, e));
		}
	}

	/**
	 * The first condition that matches decides the offset; later ones are not read. An event
	 * condition with any other name is passed over and the search goes on.
	 */
	private Long offsetOf(List<Condition> conditions) {
		if (conditions == null) {
			return null;
		}
		for (Condition condition : conditions) {
			String type = condition.getType();
			String name = condition.getName();
			if ("event".equalsIgnoreCase(type)) {
				if ("OnItemStart".equalsIgnoreCase(name)) {
					return Long.MIN_VALUE;
				} else if ("OnItemEnd".equalsIgnoreCase(name)) {
					return Long.MAX_VALUE;
				}
			} else if ("property".equalsIgnoreCase(type) && "Position".equalsIgnoreCase(name) && condition.getValue() != null) {
				String value = condition.getValue();
				if (value.endsWith("%")) {
					int percent = valueParser.parsePercent(value);
					// For example, if parsePercent gives 25 for "25%", a session of 600000 ms
					// gives round(0.25 × 600000) = 150000 ms.
					return Math.round(percent / 100.0 * session.getDuration());
				}
				return valueParser.parseDuration(value);
			}
		}
		return null;
	}

	/**
	 * Every error is recorded on the document (the first one is kept) and ends the parse.
	 */
	@Override
	public void fatalError(SAXParseException e) throws SAXException {
		// The error carries the document's base uri, so the failing MAST can be told apart from
		// the other documents of the session.
		AdsError error = new AdsError(EventType.FILE_ERROR, EventCode.FILE_ERROR);
		error.setUrl(baseUri);
		document.reportError(error);
		super.fatalError(e);
	}
}
