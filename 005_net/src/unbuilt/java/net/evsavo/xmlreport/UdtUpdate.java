package net.evsavo.xmlreport;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.evsavo.env.Base64Encoder;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;

/**
 * Template to add or update a user-defined tag.
 */
public class UdtUpdate {

    /**
     * Stored as given; a missing guid attribute is not checked here.
     */
    private String guid;//The guid for the item to add or update.

    /**
     * Constructor.
     *
     * @param guid The guid for the item to add or update.
     */
    protected UdtUpdate(final String guid) {
        this.guid = guid;
    }

    /**
     * Return the guid for this item.
     *
     * @return The guid for the item to add or update.
     */
    public String getGuid() {
        return guid;
    }

    /**
     * Parse the user-defined tag items from an XML stream.
     *
     * @param templateStream The XML input stream to parse.
     * @return The parsed items.
     * @throws TinyException If there is an error parsing the XML.
     */
    public static UdtUpdate[] factory(InputStream templateStream) throws TinyException {
        // Parses the whole stream before any item is built, so a parse error yields no items at
        // all.
        XmlDocument doc = XmlDocument.parse(templateStream);

        List udts = new ArrayList();
        String guid, body;
        // Items are returned in document order. A document with no matching items gives an empty
        // array.
        Iterator items = doc.selectNodes("user-defined-tags/items/item").iterator();
        while(items.hasNext()) {
            final XmlElement2 item = (XmlElement2) items.next();
            guid = item.getAttributeByName("guid");
            body = item.xpathValue("./body");
            // Every parsed item becomes a Doclet. Its body text is Base64-decoded into the raw
            // file bytes.
            udts.add(new Doclet(guid, Base64Encoder.decode(body.getBytes())));
        }

        // A typed array is passed so the cast to UdtUpdate[] succeeds.
        return (UdtUpdate[]) udts.toArray(new UdtUpdate[udts.size()]);
    }

    public class Datasource extends UdtUpdate {
        public Datasource(String guid) {
            super(guid);
        }
    }

    public class Variable extends UdtUpdate {
        public Variable(String guid) {
            super(guid);
        }
    }

    public static class Doclet extends UdtUpdate {
        private byte[] file;
        public Doclet(String guid, byte[] file) {
            super(guid);
            this.file = file;
        }

        public byte[] getFile() {
            return file;
        }
    }

}
