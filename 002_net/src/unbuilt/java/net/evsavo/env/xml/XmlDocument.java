package net.evsavo.env.xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

/**
 *	A representation of an XML document.
 */
 
public class XmlDocument extends XmlNode
{
	/**
	 *	Parses the XML source provided by the InputStream reference and returns a fully populated XmlDocument
	 *	object.
	 */
	public static XmlDocument parse(InputStream stream)
		throws TinyException
	{
		try
		{
			SAXReader xmlReader = new SAXReader();
			//	Do not resolve external entities or external DTDs.
			xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// Malformed input raises DocumentException, reported as TinyException.
			Document doc = xmlReader.read(stream);
			return new XmlDocument(doc);
		}
		catch (DocumentException e)
		{
			throw new TinyException(e.getMessage(), e);
		}	
		catch (SAXException e)
		{
			// SAXException comes from setFeature when the underlying parser does not recognize a
			// feature.
			throw new TinyException(e.getMessage(), e);
		}
	}
	
	private XmlDocument(Document doc)
	{
		// A Document is a dom4j Node, so the XPath methods work from the document. getChildren
		// would throw ClassCastException.
		super(doc);
	}
	
	/**
	 *	Returns the root element of the document.
	 */
	public XmlElement getRootElement2()
	{
		return new XmlElement(((Document)node).getRootElement());
	}
	
	/**
	 *	Returns an XML representation of the document, properly indented.
	 */
	public String toFormattedString()
			throws TinyException
	{
		try
		{
			ByteArrayOutputStream ostream = new ByteArrayOutputStream();
			XMLWriter writer = new XMLWriter(ostream, OutputFormat.createPrettyPrint());
			writer.write((Document)node);
			// Closing flushes the writer, so all output is in the buffer before it is read.
			writer.close();
			// The pretty-print format encodes as UTF-8 by default, so the bytes are decoded as
			// UTF-8.
			return new String(ostream.toByteArray(), "UTF-8");
		}
		catch (IOException e)
		{
			throw new TinyException(e.getMessage(), e);
		}
	}

}
