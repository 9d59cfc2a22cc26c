/*
 * Builds a tree of Entry nodes from SAX events and passes each completed direct child of the
 * document's root element to a listener as a message. The handler installed in the constructor
 * shares root, currentEntry and characters with the outer class. startDocument clears the old
 * tree, startElement pushes a new entry, characters collects text, and endElement stores the
 * trimmed text, reports the entry and pops back to its parent. Reporting starts only when an
 * element named "ack" (any case) closes under the root, which also fires deviceOpened. Each closed
 * element is cut from its parent, so the tree does not grow with the number of messages.
 */
package com.briberia.streaming.mediaplayer.plaf.icgw.util;

import java.util.HashMap;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ICGWAccess extends ICGWAbstractAccess {

	private static final Logger log = Logger.getLogger(ICGWAccess.class);

	private Entry root;

	private Entry currentEntry;

	private StringBuffer characters;

	private ICGWAccessListener accessListener;

	/**
	 * Rejects a null deviceId only after the superclass constructor has run; a null listener is
	 * allowed, and notifications are skipped until setAccessListener supplies one.
	 */
	public ICGWAccess(String ipAddr, String deviceId, ICGWAccessListener l) {
		super(ipAddr, deviceId);
		if (deviceId == null) {
			throw new IllegalArgumentException("Invalid arguments values");
		}
		this.accessListener = l;
		this.setXMLHandler(new MyXmlHandler());
	}

	/**
	 * Only one listener is held; replacing a different non-null listener logs a warning, while
	 * passing null detaches the current one without a warning.
	 */
	public void setAccessListener(ICGWAccessListener l) {
		if (l != null && accessListener != null && accessListener != l) {
			log.warn("setAccessListener - Access listener replaced (the previously registered listener will no longer receive updates)");
		}
		accessListener = l;
	}

	public ICGWAccessListener getAccessListener() {
		return accessListener;
	}

	protected void notifyDeviceOpened() {
		if (accessListener != null) {
			accessListener.deviceOpened();
		}
	}

	protected void notifyDeviceClosed() {
		if (accessListener != null) {
			accessListener.deviceClosed();
		}
	}

	/**
	 * Runs at each startDocument so a new document never attaches to the previous tree; disposing
	 * the old root clears its properties and child list.
	 */
	protected void reset() {
		if (root != null) {
			root.dispose();
		}
		root = null;
		currentEntry = null;
	}

	/**
	 * Hands over the entry's own properties map, which is null when the element had no attributes.
	 */
	protected void notifyMessageReceived(Entry entry) {
		if (this.accessListener != null) {
			accessListener.messageReceived(this, entry.getName(), entry.getEnclosedCharacters(), entry.getProperties());
		}
	}

	private class MyXmlHandler extends DefaultHandler {

		/**
		 * DEBUG is read once when the handler is created, so changing the log level later does not
		 * switch the trace on or off; linePrefix exists only when DEBUG is true.
		 */
		private final boolean DEBUG = log.isDebugEnabled();

		private StringBuffer linePrefix = (DEBUG) ? new StringBuffer() : null;

		public MyXmlHandler() {
			super();
		}

		public void startDocument() {
			log.debug("MyXmlHandler.startDocument");
			reset();
		}

		public void endDocument() {
			log.debug("MyXmlHandler.endDocument");
		}

		public void startElement(String uri, String name, String qName, Attributes atts) throws SAXException {
			if (DEBUG) {
				// Each nesting level adds three spaces to the trace indent, and endElement removes
				// them again.
				linePrefix.append("   ");
				StringBuffer tmp = new StringBuffer(linePrefix.toString());
				tmp.append('(').append(name);
				for (int i = 0; i < atts.getLength(); i++) {
					tmp.append(' ').append(atts.getLocalName(i)).append('=').append(atts.getValue(i));
				}
				tmp.append(") {");
				log.debug(tmp.toString());
			}

			// The new entry records currentEntry as its parent, so currentEntry works as the top
			// of a stack of open elements.
			Entry newEntry = new Entry(name, currentEntry);

			for (int i = 0; i < atts.getLength(); i++) {
				newEntry.addProperty(atts.getLocalName(i), atts.getValue(i));
			}

			// The first element of the document has no open parent and becomes the root.
			if (currentEntry == null) {
				root = newEntry;
			}
			else {
				currentEntry.addChild(newEntry);
			}

			currentEntry = newEntry;
			// Starting a fresh buffer here means text that came before a child element is lost,
			// and a parent keeps only the text after its last child: for <a>x<b/>y</a>, a gets
			// "y".
			characters = new StringBuffer();
		}

		public void endElement(String uri, String name, String qName) {
			if (DEBUG) {
				log.debug(new StringBuffer().append(linePrefix).append("}").toString());
				linePrefix = linePrefix.delete(0, 3);
			}

			// An end tag with no open element means start and end events did not balance, and it
			// is reported as an IllegalStateException.
			if (currentEntry != null) {

				currentEntry.setEnclosedCharacters(characters.toString());
				characters = new StringBuffer();

				// Only direct children of the root element are reported as messages
				if (currentEntry.getParent() == root) {
					// The case-insensitive "ack" check runs before the report, so the ack element
					// itself is delivered as the first message, and root children closed before it
					// are dropped: <r><s/><ack/><s/></r> reports ack and the second s only.
					if (currentEntry.getName().toLowerCase().equals("ack") && !deviceOpened) {
						deviceOpened = true;
						notifyDeviceOpened();
					}
					if (deviceOpened) {
						notifyMessageReceived(currentEntry);
					}
				}

				// Popping to the parent and clearing its children discards the finished subtree;
				// after it is reported, its data remains only in what the listener kept.
				currentEntry = currentEntry.getParent();
				if (currentEntry != null) {
					currentEntry.removeAllChildren();
				}
			}
			else {
				throw new IllegalStateException("Internal error: XML parsing failed");
			}
		}

		/**
		 * Text may arrive in several chunks, and each one is appended; CR, LF and tab become
		 * single spaces, so "a\r\nb" becomes "a  b", and only the ends are trimmed later.
		 */
		public void characters(char[] ch, int start, int length) {
			for (int i = start; i < start + length; i++) {
				switch (ch[i]) {
					case '\r':
					case '\n':
					case '\t':
						characters.append(' ');
						break;
					default:
						characters.append(ch[i]);
				}
			}
			if (DEBUG) {
				log.debug(new StringBuffer().append(linePrefix).append("   \"").append(characters).append("\"").toString());
			}
		}
	}

	//
	// Entry
	//
	public static class Entry {

		/**
		 * Null for the root entry, and reset to null by dispose.
		 */
		Entry parent;

		String name;

		String characters;

		/**
		 * Created on the first addProperty, so null means the element had no attributes.
		 */
		HashMap properties;

		/**
		 * Created on the first addChild and set back to null by removeAllChildren, so getChildren
		 * can return null.
		 */
		Vector children;

		public Entry(String name, Entry parent) {
			this.name = name;
			this.parent = parent;
		}

		/**
		 * Clears only this entry's own map and list; child entries are not disposed one by one.
		 */
		public void dispose() {
			if (properties != null) {
				properties.clear();
				properties = null;
			}
			removeAllChildren();
			parent = null;
		}

		public void removeAllChildren() {
			if (children != null) {
				children.clear();
				children = null;
			}
		}

		public String getEnclosedCharacters() {
			return this.characters;
		}

		/**
		 * Trims surrounding spaces; null stays null.
		 */
		public void setEnclosedCharacters(String value) {
			if (value != null) {
				this.characters = value.trim();
			}
			else {
				this.characters = null;
			}
		}

		public void addChild(Entry child) {
			if (children == null) {
				children = new Vector();
			}
			children.addElement(child);
		}

		public void addProperty(String key, String value) {
			if (properties == null) {
				properties = new HashMap();
			}
			properties.put(key, value);
		}

		public int getChildrenCount() {
			if (children == null) {
				return 0;
			}
			else {
				return children.size();
			}
		}

		public int getPropertiesCount() {
			if (properties == null) {
				return 0;
			}
			else {
				return properties.size();
			}
		}

		public Vector getChildren() {
			return this.children;
		}

		public HashMap getProperties() {
			return this.properties;
		}

		/**
		 * Returns null when there are no children, but an index out of range on a non-empty list
		 * throws from Vector.get.
		 */
		public Entry getChild(int i) {
			if (children == null) {
				return null;
			}
			else {
				return (Entry) children.get(i);
			}
		}

		public String getProperty(String key) {
			if (properties == null) {
				return null;
			}
			else {
				return (String) properties.get(key);
			}
		}

		public String getName() {
			return this.name;
		}

		public Entry getParent() {
			return parent;
		}

		/**
		 * Renders children recursively, with three spaces before only the first line of each
		 * child, so deeper lines are not indented further.
		 */
		public String toString() {
			StringBuffer tmp = new StringBuffer();
			tmp.append(getName()).append(' ').append(properties).append(" (").append(characters).append(") {\n\r");
			int count = getChildrenCount();
			for (int i = 0; i < count; i++) {
				tmp.append("   ").append(children.get(i));
			}
			tmp.append("}\n\r");
			return tmp.toString();
		}
	}
}
