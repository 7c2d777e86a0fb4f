/*
 * Parses a stream into a dom4j document and wraps it, so callers work through XmlNode and
 * XmlElement2. A DocumentException from parsing becomes a TinyException. toPrettyXml serializes
 * the whole document, indented, and decodes the bytes as UTF-8.
 */
package net.evsavo.env.xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class XmlDocument extends XmlNode {
    public static XmlDocument parse(InputStream fileName) throws TinyException {
        try {
            SAXReader reader = new SAXReader();
            // External entities and DTDs resolve to nothing.
            reader.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            Document document = reader.read(fileName);
            return new XmlDocument(document);
        } catch (DocumentException de) {
            throw new TinyException(de.getMessage(), de);
        }
    }

    private XmlDocument(Document document) {
        super(document);
    }

    public XmlElement2 getRoot() {
        // Each call wraps the root in a new XmlElement2, so two calls give distinct wrappers over
        // the same element.
        return new XmlElement2(((Document) node).getRootElement());
    }

    public String toPrettyXml() throws TinyException {
        try {
            ByteArrayOutputStream buf2 = new ByteArrayOutputStream();
            OutputFormat format = OutputFormat.createPrettyPrint();
            XMLWriter writer;
            writer = new XMLWriter(buf2, format);
            writer.write((Document) node);
            // Closing the writer flushes its output into the buffer before the bytes are read.
            writer.close();
            return new String(buf2.toByteArray(), "UTF-8");
        } catch (IOException ioe) {
            throw new TinyException(ioe.getMessage(), ioe);
        }
    }
}
