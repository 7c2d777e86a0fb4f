/*
 * Parses an input stream into a dom4j document and gives access to its root element and to a
 * pretty-printed string form.
 */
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
 * An XML document--a wrapper around a dom4j Document object.
 *
 */
public class XmlDocument extends XmlNode
{
    public static XmlDocument parse(InputStream is) throws TinyException
    {
        try
        {
            // Disabling both external-entity features keeps the parser from fetching outside
            // content named in a DTD; setFeature throws SAXException if the parser rejects a
            // feature.
            SAXReader rd = new SAXReader();
            // external entities are not resolved
            rd.setFeature("http://xml.org/sax/features/external-general-entities", false);
            rd.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document doc = rd.read(is);
            return new XmlDocument(doc);
        }
        catch (DocumentException e)
        {
            // Parse errors and feature errors both surface as TinyException carrying the original
            // message and cause.
            throw new TinyException(e.getMessage(), e);
        }
        catch (SAXException e)
        {
            throw new TinyException(e.getMessage(), e);
        }
    }

    private XmlDocument(Document xmlDocument)
    {
        super(xmlDocument);
    }

    public XmlElement2 getRoot()
    {
        return new XmlElement2(((Document)node).getRootElement());
    }

    public String toXmlString() throws TinyException
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            OutputFormat format = OutputFormat.createPrettyPrint();
            XMLWriter writer = new XMLWriter(baos, format);
            writer.write((Document)node);
            // Closing the writer flushes it, so every byte is in baos before the bytes are decoded
            // back as UTF-8.
            writer.close();
            return new String(baos.toByteArray(), "UTF-8");
        }
        catch (IOException e)
        {
            throw new TinyException(e.getMessage(), e);
        }
    }
}
