/*
 * Defines the callbacks that XmlSaxHandler forwards from SAX, each able to throw TinyException to
 * stop the parse.
 */
package net.evsavo.env.xml;

public interface XmlEventHandler {
    /**
     * Receives the live XmlSaxHandler, so later callbacks can begin, end or discard fragments
     * through it.
     */
    public void startDocument(XmlSaxHandler doc) throws TinyException;
    public void endDocument() throws TinyException;
    public void startPrefixMapping(String prefix, String uri) throws TinyException;
    public void endPrefixMapping(String prefix) throws TinyException;
    public void startElement(String uri, String localName, String qName, AttributeSet attrs) throws TinyException;
    public void endElement(String uri, String localName, String qName) throws TinyException;
    public void characters(char ch[], int start, int length) throws TinyException;
}
