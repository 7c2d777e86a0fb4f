/*
 * Callbacks that XmlSaxHandler forwards from SAX parsing; a TinyException thrown here travels out
 * of the parser wrapped in a SAXException and parse2 rethrows it unwrapped.
 */
package net.evsavo.env.xml;

public interface XmlListener {
    /**
     * Receives the handler, so a listener can later call startFragment, endFragment or
     * discardFragment on it.
     */
    public void onDocumentStart(XmlSaxHandler handler) throws TinyException;

    public void onDocumentEnd() throws TinyException;

    public void onPrefixStart(String prefix, String uri) throws TinyException;

    public void onPrefixEnd(String prefix) throws TinyException;

    public void onElementStart(String namespaceUri, String localName, String qname, XmlAttributes attributes) throws TinyException;

    public void onElementEnd(String namespaceUri, String localName, String qname) throws TinyException;

    public void onCharacters(char[] chunk, int offset, int length) throws TinyException;
}
