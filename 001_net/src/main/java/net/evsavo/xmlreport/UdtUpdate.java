/*
 * Parses an XML stream into an array of UDT changes. Each item under user-defined-tags/items has a
 * guid attribute and a Base64 body, and factory decodes the body into a Doclet that holds the raw
 * bytes. Every subclass keeps its guid in the base class, set once through the protected
 * constructor.
 */
package net.evsavo.xmlreport;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import net.evsavo.env.Base64Encoder;
import net.evsavo.env.xml.DomDocument;
import net.evsavo.env.xml.DomElement;
import net.evsavo.env.xml.NodeList;
import net.evsavo.env.xml.TinyException;

/**
 * Representation of a change to a UDT.
 */

public class UdtUpdate {
    private String guid;

    protected UdtUpdate(String guid) {
        this.guid = guid;
    }

    public String getGuid() {
        return guid;
    }

    /**
     * Read the UdtUpdate objects from the XML data.
     *
     * @param data data
     * @return update
     */
    public static UdtUpdate[] factory(InputStream data) throws TinyException {
        DomDocument doc = DomDocument.parse(data);
        ArrayList udts = new ArrayList();
        // The path is relative to the document root, so only item elements at exactly
        // user-defined-tags/items are read.
        NodeList nodes = doc.selectNodeList("user-defined-tags/items/item");
        Iterator iterator = nodes.iterator();
        for (; iterator.hasNext();) {
            DomElement elem = (DomElement) iterator.next();
            String guid = elem.getAttributeValueOf("guid");
            String bodyString = elem.evaluateString("./body");
            // The body text is turned into bytes with the platform default charset before
            // decoding.
            byte[] body = Base64Encoder.decode(bodyString.getBytes());

            udts.add(new Doclet(guid, body));
        }
        // The typed toArray already returns a UdtUpdate[]; the cast only restates this for the raw
        // list.
        return (UdtUpdate[])udts.toArray(new UdtUpdate[udts.size()]);
    }

    /**
     * This is a non-static inner class, so creating one needs an enclosing UdtUpdate instance;
     * factory builds none of these.
     */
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

    /**
     * Being static nested, factory can construct it without an outer instance; it is the only
     * subtype factory builds.
     */
    public static class Doclet extends UdtUpdate {
        private byte[] file;

        public Doclet(String guid, byte[] newFile) {
            super(guid);
            // Stores the caller's array reference without copying it, so later changes to that
            // array show through getFile.
            this.file = newFile;
        }

        public byte[] getFile() {
            return file;
        }
    }
}
