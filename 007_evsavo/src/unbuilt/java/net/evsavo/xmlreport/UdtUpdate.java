package net.evsavo.xmlreport;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.evsavo.env.Base64Encoder;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNodeList;

/**
 * Represents a single User Defined Tag Update (when part of the tag is updated).
 */
public class UdtUpdate {
    private String guid;

    /**
     * Creates an update for the given guid.
     * @param guid pod guid (what this pod updates).
     */
    protected UdtUpdate(String guid) {
        this.guid = guid;
    }

    /**
     * get the pod guid (what this pod updates).
     * @return pod guid (what this pod updates).
     */
    public String getGuid() {
        return guid;
    }

    /**
     * Represents a single userdef-update (when part of the UDT is updated).
     */
    public static class Doclet extends UdtUpdate {
        /** the name of the doclet. */
        public String name;
        /** the doclet file, as a byte array. */
        private byte[] file;

        /**
         * Creates a doclet update.
         * @param guid pod guid.
         * @param file the doclet file, as a byte array. 
         */
        public Doclet(String guid, byte[] file) {
            super(guid);
            this.file = file;
        }
        /**
         * get the doclet file, as a byte array.
         * @return the doclet file, as a byte array.
         */
        public byte[] getFile() {
            return file;
        }
    }

    /**
     * Represents a single variable update for a UDT.
     */
    public class Variable extends UdtUpdate {

        /**
         * Creates a variable update.
         * @param guid variable guid (what this variable updates).
         */
        public Variable(String guid) {
            // Variable is an inner, non-static class, so it can only be created through an
            // existing UdtUpdate instance.
            super(guid);
        }
    }

    /**
     * Represents a single datasource update for a UDT.
     */
    public class Datasource extends UdtUpdate {

        /**
         * Creates a datasource update.
         * @param guid datasource guid.
         */
        public Datasource(String guid) {
            // Like Variable, this inner class needs an enclosing UdtUpdate instance to be created.
            super(guid);
        }
    }

    /**
     * return a list of all of the pod updates for a file.
     * @param rdlxFile the RDLX file to read.
     * @return list of all of the pod updates.
     * @throws TinyException if reading the XML fails.
     */
    public static Doclet[] factory(InputStream rdlxFile) throws TinyException {

        // The whole stream is parsed into memory, and parse errors surface as TinyException.
        XmlDocument doc = XmlDocument.parse(rdlxFile);

        List<Doclet> udts = new ArrayList<Doclet>();
        // The path is relative to the document root, and the results keep document order.
        XmlNodeList list = doc.selectNodes("user-defined-tags/items/item");
        for(Iterator it = list.iterator(); it.hasNext();) {
            XmlElement2 element = (XmlElement2)it.next();
            String guid = element.getAttribute("guid");
            String uue = element.selectText("./body");
            String name = element.getAttribute("name");
            // The <body> text is Base64 and decodes into the doclet file bytes. The name is set
            // afterwards because the constructor takes only guid and file.
            Doclet podItem = new Doclet(guid, Base64Encoder.decode(uue.getBytes()));
            podItem.name = name;
            udts.add(podItem);
        }

        return udts.toArray(new Doclet[udts.size()]);
    }
}
