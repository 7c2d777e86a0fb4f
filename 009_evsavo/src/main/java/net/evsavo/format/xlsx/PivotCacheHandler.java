/*
 * Stores the raw XML of a pivot cache definition in a PivotCache as UTF-8 bytes. The SAX handler
 * received at document start is kept; when the pivotCacheDefinition element opens it begins a
 * fragment, and when that element closes the ended fragment's text becomes the cache content.
 * onStartDocument must come before any element event, because the writer is unset until then.
 */
package net.evsavo.format.xlsx;

import java.io.IOException;

import net.evsavo.document.element.excel.PivotCache;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlAttributes;
import net.evsavo.env.xml.XmlEventSink;
import net.evsavo.env.xml.XmlSaxHandler;

/**
 * Handles processing of the pivot table cache definition
 *
 */
public class PivotCacheHandler implements XmlEventSink
{
    private PivotCache cacheDefinition;
    /**
     * Assigned only in onStartDocument and used by both element callbacks.
     */
    private XmlSaxHandler xmlWriter;

    public PivotCacheHandler(PivotCache cacheDefiniton)
        {cacheDefinition = cacheDefiniton;}

	@Override
	public void onStartDocument(XmlSaxHandler saxHandler) throws TinyException
		{xmlWriter = saxHandler;}

	@Override
	public void onEndDocument() throws TinyException
		{}

	@Override
	public void onStartPrefixMapping(String prefix, String uri) throws TinyException
		{}

	@Override
	public void onEndPrefixMapping(String prefix) throws TinyException
		{}

	@Override
	public void onStartElement(String namespaceURI, String localName, String qName, XmlAttributes attrs) throws TinyException
		{
        if (localName.equals("pivotCacheDefinition"))
            {
            // we want to capture our data
            try {
                xmlWriter.beginFragment();
            } catch (IOException e) {
                e.printStackTrace();
            }
            }
		}

	@Override
	public void onEndElement(String namespaceURI, String localName, String qName) throws TinyException
		{
        if (localName.equals("pivotCacheDefinition"))
            try {
                // "UTF8" is Java's alias for UTF-8; an unsupported encoding would surface as an
                // IOException caught below.
                cacheDefinition.setContent(xmlWriter.endFragment().getBytes("UTF8"));
            } catch (IOException e) {
                e.printStackTrace();
            }
		}

	@Override
	public void onCharacters(char[] chars, int start, int length) throws TinyException
		{}
}
