/*
 * Parses an XML stream with a namespace-aware JAXP SAX parser and forwards each document,
 * prefix-mapping, element and character event to a TinyHandler. A TinyException thrown by the
 * handler is wrapped in a SAXException on the way out and unwrapped again in parse2. While
 * forwarding, it can copy elements. The handler calls beginFragment from onStartElement to open a
 * fragment rooted at the element just entered, and every later start, end and text event is
 * mirrored into each open fragment before the handler sees it. endFragment or discardFragment
 * closes the newest fragment, so fragments nest and close in reverse order.
 */
package net.evsavo.env.xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 *	A <em>very</em> simple SAX parser.
 */
public class TinySaxHandler extends DefaultHandler
{
	public static void parse2(InputStream stream, TinyHandler handler)
			throws TinyException, IOException
	{
		try
		{			
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			//	Do not resolve external entities or external DTDs.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser parser = factory.newSAXParser();
			parser.parse(stream, new TinySaxHandler(handler));
		}
		catch (SAXException e)
		{
			// Rethrowing the wrapped TinyException unchanged lets callers see the handler's own
			// error rather than a generic parse failure.
			if (e.getException() instanceof TinyException)
				throw (TinyException)e.getException();
			throw new TinyException("Error parsing xml", e);
		}
		catch (ParserConfigurationException e)
		{
			throw new TinyException("Error parsing xml", e);
		}
	}
	
	private TinyHandler handler;
	
	/**
	 * Saved by startElement only for beginFragment, so beginFragment copies whichever element
	 * started last and is meant to run inside onStartElement.
	 */
	private String uri;
	private String qName;
	private Attributes attributes;
	
	private ArrayList fragments;  // XmlFragment []
	/**
	 * Each fragment owns its own document writer and in-memory buffer. Its stack runs from the
	 * document down to the innermost open element, and new children and text always land on the
	 * last entry.
	 */
	private static class XmlFragment
	{
		private XmlFragment()
		{
			writer = TinyWriteDocument.create(buffer, false);
			stack = new ArrayList();
			stack.add(writer);
		}
		
		private TinyWriteDocument writer;
		private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		private ArrayList stack;
		
		String finish()
			throws IOException
		{
			writer.write();
			// The writer was created with rawText false, which writes UTF-8, so the bytes are
			// decoded with the same charset.
			String xml = new String(buffer.toByteArray(), "UTF8");
			buffer.close();
			return xml;
		}
		
		void closeBuffer()
			throws IOException
		{
			buffer.close();
		}
	}
	
	private TinySaxHandler(TinyHandler handler)
	{
		super();
		this.handler = handler;
		fragments = new ArrayList();
	}
	
	public void startDocument() throws SAXException
	{
		try
		{
			handler.onStartDocument(this);
		}
		catch (TinyException e)
		{
			throw new SAXException(e);
		}
	}
	
	public void endDocument() throws SAXException
	{
		try
		{
			handler.onEndDocument();
		}
		catch (TinyException e)
		{
			throw new SAXException(e);
		}
	}
	
	/**
	 *	Called by the handler to start capturing the current element and its content as a fragment
	 *	of the xml.  Call endFragment() when leaving the element to receive the fragment as a String.
	 */
	public void beginFragment()
		throws IOException
	{
		XmlFragment fragment = new XmlFragment();
		fragments.add(fragment);
		
		// A new fragment's stack holds only the document, so the copied element becomes the
		// fragment root, with its attributes added before any child.
		TinyWriteElement prev = (TinyWriteElement)fragment.stack.get(fragment.stack.size() - 1);
		TinyWriteElement child = prev.addNamespacedElement(qName, uri);
		for (int ii = 0; ii < attributes.getLength(); ++ii)
			child.addNamespacedAttribute(attributes.getQName(ii), attributes.getURI(ii), attributes.getValue(ii));
		fragment.stack.add(child);
	}

	/**
	 *	Called by the handler to receive a fragment of the xml as a String.
	 */
	public String endFragment()
		throws IOException
	{
		// Closes only the newest fragment, and any outer fragment keeps recording. With no
		// fragment open, remove(-1) throws IndexOutOfBoundsException.
		XmlFragment fragment = (XmlFragment)fragments.remove(fragments.size() - 1);
		return fragment.finish();	
	}

	public void discardFragment()
		throws IOException
	{
		XmlFragment fragment = (XmlFragment)fragments.remove(fragments.size() - 1);
		fragment.closeBuffer();
	}
	
	public void startPrefixMapping(java.lang.String prefix, java.lang.String uri)
		throws SAXException
	{
		try
		{
			handler.onStartPrefixMapping(prefix, uri);
		}
		catch (TinyException e)
		{
			throw new SAXException(e);
		}
	}
	
	public void endPrefixMapping(java.lang.String prefix)
		throws SAXException
	{
		try
		{
			handler.onEndPrefixMapping(prefix);
		}
		catch (TinyException e)
		{
			throw new SAXException(e);
		}
	}
	
	public void startElement(String uri, String localName, String qName, org.xml.sax.Attributes attributes)
		throws SAXException
	{
		try
		{
			this.uri = uri;
			this.qName = qName;
			this.attributes = attributes;
			// Open fragments are updated before the handler runs, so a fragment begun inside
			// onStartElement is not given this element twice, since beginFragment adds it itself.
			for (Iterator iter = fragments.iterator(); iter.hasNext();)
			{
				XmlFragment fragment = (XmlFragment)iter.next();
				TinyWriteElement prev = (TinyWriteElement)fragment.stack.get(fragment.stack.size() - 1);
				TinyWriteElement child = prev.addNamespacedElement(qName, uri);
				for (int ii = 0; ii < attributes.getLength(); ++ii)
					child.addNamespacedAttribute(attributes.getQName(ii), attributes.getURI(ii), attributes.getValue(ii));
				fragment.stack.add(child);
			}
		
			handler.onStartElement(uri, localName, qName, new XmlAttributes(attributes));
		}
		catch (TinyException e)
		{
			throw new SAXException(e);
		}
	}
	public void endElement(String uri, String localName, String qName)
		throws SAXException
	{
		try
		{
			for (Iterator iter = fragments.iterator(); iter.hasNext();)
			{
				XmlFragment fragment = (XmlFragment)iter.next();
				// The pop happens before onEndElement, so a fragment ended there already holds the
				// complete element.
				fragment.stack.remove(fragment.stack.size() - 1);
			}
		
			handler.onEndElement(uri, localName, qName);
		}
		catch (TinyException e)
		{
			throw new SAXException(e);
		}
	}
	
	public void characters(char[] ch, int start, int length)
		throws SAXException
	{
		try
		{
			for (Iterator iter = fragments.iterator(); iter.hasNext();)
			{
				XmlFragment fragment = (XmlFragment)iter.next();
				TinyWriteElement twe = (TinyWriteElement)fragment.stack.get(fragment.stack.size() - 1);
				// SAX may split one text run across several calls, so text is appended: "ab"
				// delivered as "a" then "b" ends as "ab".
				twe.setText(twe.getText() + new String(ch, start, length));
			}
		
			handler.onCharacters(ch, start, length);
		}
		catch (TinyException e)
		{
			throw new SAXException(e);
		}
	}
	
}
