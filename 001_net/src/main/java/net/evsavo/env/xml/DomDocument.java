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
 * Wraps a dom4j Document. getRoot and serialize both cast node to Document, so node must stay a
 * Document.
 */
public class DomDocument extends DomNode {

    /**
     * Parse a document (ex: template.xml) from an InputStream.
     * @param in An InputStream containing the document.
     * @return The document object.
     * @throws TinyException
     */
    static public DomDocument parse(InputStream in) throws TinyException {
        try {
            SAXReader reader = new SAXReader();
            // keep external entities and DTDs from being fetched while parsing
            disableFeature(reader, "http://xml.org/sax/features/external-general-entities");
            disableFeature(reader, "http://xml.org/sax/features/external-parameter-entities");
            disableFeature(reader, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
            // The external-entity and external-DTD features are switched off before reading, so
            // turning them off has effect only for this parse.
            Document doc = reader.read(in);
            return new DomDocument(doc);
        } catch (DocumentException e) {
            // Parse errors are rethrown as TinyException with the DocumentException kept as the
            // cause.
            throw new TinyException(e.getMessage(), e);
        }
    }

    /**
     * Features the underlying parser does not recognise are skipped silently, and parsing goes
     * ahead with whichever of them were accepted.
     */
    private static void disableFeature(SAXReader reader, String feature) {
        try {
            reader.setFeature(feature, false);
        } catch (SAXException e) {
            // the underlying parser does not support this feature
        }
    }

    private DomDocument(Document doc) {
        super(doc);
    }

    public DomElement getRoot() {
        return new DomElement(((Document) node).getRootElement());
    }

    public String serialize() throws TinyException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            XMLWriter writer = new XMLWriter(out, OutputFormat.createPrettyPrint());
            writer.write((Document) node);
            // close flushes buffered output into the byte array, so it must come before
            // toByteArray.
            writer.close();
            // The writer encodes UTF-8 by default, so the bytes are decoded with the same charset.
            return new String(out.toByteArray(), "UTF-8");
        } catch (IOException e) {
            throw new TinyException(e.getMessage(), e);
        }
    }
}
