/*
 * Read-only view over the SAX Attributes handed to XmlEventSink.onStartElement; index arguments
 * run from 0 to getCount() - 1.
 */
package net.evsavo.env.xml;

import org.xml.sax.Attributes;

public class XmlAttributes {
	private Attributes attributes;

	XmlAttributes(Attributes attributes) {
		this.attributes = attributes;
	}

	public int getCount() {
		return attributes.getLength();
	}

	public String getValueAt(int index) {
		return attributes.getValue(index);
	}

	public String getValueByName(String qName) {
		return attributes.getValue(qName);
	}

	public String getLocalNameAt(int index) {
		return attributes.getLocalName(index);
	}

	public String getQNameAt(int index) {
		return attributes.getQName(index);
	}

	/**
	 * Finds the attribute's position by its qualified name, then returns the namespace URI at that
	 * position.
	 */
	public String getUriByName(String qName) {
		int index = attributes.getIndex(qName);
		return attributes.getURI(index);
	}
}
