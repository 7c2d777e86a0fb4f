package net.evsavo.env.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.Charset;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.InputSource;

/**
 * A Xml Document.
 */
public class XmlDocument extends XmlNode {
    /**
     * Read a complete Xml document and parse it.
     *
     * @param xml the stream holding the XML
     */
    public static XmlDocument parse(InputStream xml) throws TinyException {
        try {
            SAXReader reader = new SAXReader();
            // never fetch external entities or DTDs
            reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            // Every DTD or external entity reference resolves to empty input, so the parse reads
            // only the given stream.
            Document document = reader.read(xml);
            return new XmlDocument(document);
        } catch (DocumentException ex) {
            throw new TinyException(ex.getMessage(), ex);
        }
    }

    /**
     * Read a complete Xml document and parse it.
     *
     * @param xml the XML text
     */
    public static XmlDocument parse(String xml) throws TinyException {
        // The text is handed to the parser as UTF-8 bytes.
        return XmlDocument.parse(new ByteArrayInputStream(xml.getBytes(Charset.forName("UTF-8"))));
    }

    /**
     * Constructor wrapping a DOM document.
     *
     * @param document the DOM document to wrap
     */
    private XmlDocument(Document document) {
        super(document);
    }

    /**
     * Return the root element of the document.
     *
     * @return the root element of the document.
     */
    public XmlElement2 getRoot() {
        // Each call wraps the root in a new XmlElement2.
        return new XmlElement2(((Document)node).getRootElement());
    }

    /**
     * @param clean true to leave out the XML declaration
     * @return the XML document as String XML text. Tab indents are NOT used.
     */
    public String toXmlString(boolean clean) throws TinyException {
        try {
            ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
            // The format's encoding is left at its UTF-8 default, which matches the decoding
            // below.
            OutputFormat format = OutputFormat.createPrettyPrint();
            format.setSuppressDeclaration(clean);
            XMLWriter writer = new XMLWriter(byteArray, format);
            writer.write((Document)node);

            // close() flushes the writer into the byte array before it is read.
            writer.close();
            return new String(byteArray.toByteArray(), "UTF-8");
        } catch (IOException ex) {
            throw new TinyException(ex.getMessage(), ex);
        }
    }

    /**
     * Flushes but does not close out; the caller keeps ownership of the stream.
     */
    public void write(OutputStream out) throws TinyException {
        XMLWriter writer;
        try {
            OutputFormat format = OutputFormat.createPrettyPrint();
            writer = new XMLWriter(out, format);
            writer.write((Document)node);
            writer.flush();
        } catch (IOException ex) {
            throw new TinyException(ex);
        }
    }
}
