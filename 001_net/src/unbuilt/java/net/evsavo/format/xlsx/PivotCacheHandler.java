/*
 * Captures the raw XML of a pivotCacheDefinition element and stores it as UTF-8 bytes in the
 * PivotCache given to the constructor. startDocument must run first, since it supplies the reader
 * whose fragment recording the element callbacks start and stop; every other event is ignored.
 */
package net.evsavo.format.xlsx;

import java.io.IOException;

import net.evsavo.document.element.excel.PivotCache;
import net.evsavo.env.xml.AttributeAccessor;
import net.evsavo.env.xml.XmlEventHandler;
import net.evsavo.env.xml.XmlSaxReader;
import net.evsavo.env.xml.TinyException;

public class PivotCacheHandler implements XmlEventHandler
{
	private XmlSaxReader reader;
	private PivotCache pivotCache;
	
	public PivotCacheHandler(PivotCache pivotCache)
	{
		this.pivotCache = pivotCache;
	}
	
	@Override
	public void startDocument(XmlSaxReader reader) throws TinyException 
	{	
		this.reader = reader;
	}

	@Override
	public void endDocument() throws TinyException
	{
	}

	@Override
	public void startPrefixMapping(String prefix, String uri)
			throws TinyException
	{
	}

	@Override
	public void endPrefixMapping(String prefix) throws TinyException
	{
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, AttributeAccessor atts) throws TinyException
	{
		if (localName.equals("pivotCacheDefinition"))
		{
			try
			{
				// Starts recording the element's markup; an IOException here is only printed and
				// parsing continues.
				reader.openFragment();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws TinyException
	{
		if (localName.equals("pivotCacheDefinition"))
		{
			try
			{
				// Ends the recording opened in startElement and stores its text; if this throws,
				// the content is left unset.
				pivotCache.setContent(reader.endFragment().getBytes("UTF8"));
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws TinyException
	{
	}

}
