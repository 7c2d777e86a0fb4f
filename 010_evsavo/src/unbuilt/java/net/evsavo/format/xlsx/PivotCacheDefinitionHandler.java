package net.evsavo.format.xlsx;

import java.io.IOException;

import net.evsavo.document.element.excel.PivotCache;
import net.evsavo.env.Logger;
import net.evsavo.env.xml.RawXmlHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlAttributes;
import net.evsavo.env.xml.XmlContentHandler;

/**
 * Reads a pivotCacheDefinition part. The raw XML of the pivotCacheDefinition element is captured and stored in the
 * pivot cache as UTF-8 bytes.
 */
public class PivotCacheDefinitionHandler implements XmlContentHandler {

    private static Logger log = Logger.getLogger(PivotCacheDefinitionHandler.class);

    /** The handler that captures the raw XML text. */
    private RawXmlHandler handler;

    /** The pivot cache the definition is stored in. */
    private PivotCache pivotCache;

    /**
     * Creates the handler.
     * @param pivotCache the pivot cache the definition is stored in.
     */
    public PivotCacheDefinitionHandler(final PivotCache pivotCache) {
        this.pivotCache = pivotCache;
    }

    @Override
    public void setRawXmlHandler(final RawXmlHandler handler) throws TinyException {
        // This must be set before the pivotCacheDefinition element opens, because startElement and
        // endElement both use it.
        this.handler = handler;
    }

    @Override
    public void startDocument() throws TinyException {
    }

    @Override
    public void startPrefixMapping(final String prefix, final String uri) throws TinyException {
    }

    @Override
    public void endPrefixMapping(final String prefix) throws TinyException {
    }

    /**
     * Starts capturing the raw XML when the pivotCacheDefinition element opens.
     */
    @Override
    public void startElement(final String uri, final String localName, final String qName, final XmlAttributes attributes)
        throws TinyException {
        // The element is matched on local name only, so any namespace prefix is accepted. Child
        // elements are not handled here and end up inside the captured text.
        if (localName.equals("pivotCacheDefinition")) {
            try {
                handler.startCapture();
            } catch (IOException e) {
                // The failure is logged, not rethrown, so parsing of the part goes on.
                log.error("startElement (" + uri + ", " + localName + ", " + qName + ", attributes)", e);
            }
        }
    }

    /**
     * Stores the captured raw XML in the pivot cache when the pivotCacheDefinition element closes.
     */
    @Override
    public void endElement(final String uri, final String localName, final String qName) throws TinyException {
        if (localName.equals("pivotCacheDefinition")) {
            try {
                // The text captured since the element opened is stored as UTF-8 bytes. If
                // capturing fails, the error is logged and the pivot cache keeps whatever
                // definition it already had.
                pivotCache.setDefinition(handler.endCapture().getBytes("UTF8"));
            } catch (IOException e) {
                log.error("endElement (" + uri + ", " + localName + ", " + qName + ")", e);
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws TinyException {
    }
}
