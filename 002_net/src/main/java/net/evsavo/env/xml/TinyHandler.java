package net.evsavo.env.xml;

/**
 *	The callback for TinySaxHandler.  During onStartElement(), if you see a node you want to remember,
 *	call beginFragment().  When you exit the node, call endFragment() to receive a String representation
 *	of the node.
 */
 
public interface TinyHandler
{
	/**
	 * Receives the reader so the handler can keep it and call beginFragment, endFragment or
	 * discardFragment later.
	 */
	void onStartDocument(TinySaxHandler reader) throws TinyException;
	
	void onEndDocument() throws TinyException;
	
	void onStartPrefixMapping(java.lang.String prefix, java.lang.String uri) throws TinyException;
	
	void onEndPrefixMapping(java.lang.String prefix) throws TinyException;
	
	/**
	 * attributes is only valid during this call. beginFragment must be called here to capture the
	 * current element.
	 */
	void onStartElement(String uri, String localName, String name, XmlAttributes attributes) throws TinyException;
	
	void onEndElement(String uri, String localName, String name) throws TinyException;
	
	void onCharacters(char[] ch, int start, int length) throws TinyException;
}
