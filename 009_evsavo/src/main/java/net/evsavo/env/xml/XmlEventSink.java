/*
 * Receives the parse events that XmlSaxHandler relays, one call per SAX event in document order; a
 * TinyException thrown here stops the parse and reaches the caller of parse2 unchanged.
 */
package net.evsavo.env.xml;

/**
  * A high level interface for handling XML stream events.
  */
public interface XmlEventSink {
	/**
	 * Gets the handler itself, so the sink can later call beginCapture, endCapture or
	 * discardCapture on it.
	 */
	void onStartDocument(XmlSaxHandler xmlsaxhandler) throws TinyException;

	void onEndDocument() throws TinyException;

	void onStartPrefixMapping(String prefix, String uri) throws TinyException;

	void onEndPrefixMapping(String s) throws TinyException;

	void onStartElement(String uri, String localName, String qName, XmlAttributes attributes) throws TinyException;

	void onEndElement(String uri, String localName, String qName) throws TinyException;

	void onCharacters(char[] chars, int start, int length) throws TinyException;
}
