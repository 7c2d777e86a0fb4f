/*
 * Captures the raw XML of a pivotCacheDefinition element as SAX events stream in. startDocument
 * keeps the XmlSaxHandler, the element's start opens a fragment on it, and the element's end
 * closes that fragment and hands its text, encoded as UTF-8, to the PivotCache given at
 * construction. Every other event is ignored.
 */
package net.evsavo.format.xlsx;

import java.io.IOException;

import net.evsavo.document.element.excel.PivotCache;
import net.evsavo.env.xml.AttributeSet;
import net.evsavo.env.xml.XmlSaxHandler;
import net.evsavo.env.xml.XmlContentHandler;
import net.evsavo.env.xml.TinyException;

/**
 * Reads a pivotCacheDefinition element and stores its XML as the content of a pivot cache.
 */
public class PivotCacheDefinitionHandler implements XmlContentHandler {
    private XmlSaxHandler xmlSaxHandler;
    private PivotCache pivotCache;

    public PivotCacheDefinitionHandler(PivotCache x_pivotCache) {
        this.pivotCache = x_pivotCache;
    }

    /**
     * This must run before startElement and endElement, since both use the handler stored here.
     */
    @Override
    public void startDocument(XmlSaxHandler sax) throws TinyException {
        this.xmlSaxHandler = sax;
    }

    @Override
    public void endDocument() throws TinyException {

    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws TinyException {

    }

    @Override
    public void endPrefixMapping(String prefix) throws TinyException {

    }

    @Override
    public void startElement(String namespace, String localName, String extName, AttributeSet atts) throws TinyException {
        if (localName.equals("pivotCacheDefinition")) {
            try {
                xmlSaxHandler.beginFragment();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void endElement(String namespace, String localName, String extName) throws TinyException {
        if (localName.equals("pivotCacheDefinition")) {
            try {
                // Both endFragment and getBytes with a charset name can throw an IOException
                // (UnsupportedEncodingException for the charset), and the same catch covers both.
                pivotCache.setContent(xmlSaxHandler.endFragment().getBytes("UTF8"));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws TinyException {

    }
}
