/*
 * Captures the markup of a pivotCacheDefinition element from a SAX-style event stream and stores
 * it in the PivotCache given to the constructor. startDocument must run first, because it saves
 * the parser handler that the element events use. The element's start opens a fragment on that
 * handler, and its matching end closes it; the returned string is stored as UTF-8 bytes. All other
 * events are ignored.
 */
package net.evsavo.format.xlsx;

import java.io.IOException;

import net.evsavo.document.element.excel.PivotCache;
import net.evsavo.env.xml.AttributeSet;
import net.evsavo.env.xml.XmlSaxHandler;
import net.evsavo.env.xml.XmlEventHandler;
import net.evsavo.env.xml.TinyException;

public class PivotCacheDefinitionHandler implements XmlEventHandler {
    /**
     * Set only in startDocument and null before it.
     */
    private XmlSaxHandler saxHandler;
    private PivotCache pivotCache;

    public PivotCacheDefinitionHandler(PivotCache p) {
        pivotCache = p;
    }

    /**
     * This is called when the document begins.
     */
    @Override
    public void startDocument(XmlSaxHandler saxHandler) throws TinyException {
        this.saxHandler = saxHandler;
    }

    @Override
    public void endDocument() throws TinyException {
    }

    /**
     * This is called when a namespace prefix declaration starts.
     */
    @Override
    public void startPrefixMapping(String prefix, String namespaceUri) throws TinyException {
    }

    /**
     * This is called when a namespace prefix declaration ends.
     */
    @Override
    public void endPrefixMapping(String pfix) throws TinyException {
    }

    /**
     * This is called when an element starts.
     */
    @Override
    public void startElement(String uri, String localName, String qName,
                             AttributeSet attrs) throws TinyException {
        // Matching uses only the local name, so any namespace prefix is accepted.
        if (localName.equals("pivotCacheDefinition")) {
            try {
                saxHandler.beginFragment();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This is called when an element ends.
     */
    @Override
    public void endElement(String uri, String localName, String qName) throws TinyException {
        if (localName.equals("pivotCacheDefinition")) {
            try {
                String data = saxHandler.endFragment();
                // "UTF8" is a Java alias for the UTF-8 charset.
                pivotCache.setContent(data.getBytes("UTF8"));
            } catch (IOException e) {
                // On an I/O failure the stack trace is printed, setContent is skipped and parsing
                // goes on.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void characters(final char[] data, final int offset, final int length)
            throws TinyException {
    }
}
