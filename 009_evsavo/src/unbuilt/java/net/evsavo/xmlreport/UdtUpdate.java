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
 * report - base class for data used to update the UDT.
 */

public class UdtUpdate {

    /**
     * Create an instance; called from the derived class.
     * @param guidParam GUID uniquely identifying this updatable value.
     */
    protected UdtUpdate(String guidParam) {
        // The guid is stored as given; nothing here checks it for null or uniqueness.
        guid = guidParam;
    }

    /**
     * Unique guid value for this updatable value.
     *
     * @return unique guid value.
     */
    public String getGuid() {
        return guid;
    }

    /**
     * Class for datasets and udts.
     */
    public static class Doclet extends UdtUpdate {
        /**
         * Name (display name).
         */
        public String name;

        /**
         * Create an update for a UDT.
         *
         * @param guidParam GUID of the item.
         * @param fileParam New file
         */
        public Doclet(String guidParam, byte[] fileParam) {
            super(guidParam);

            // The array is kept as passed, not copied, so later changes by the caller show in
            // getFile.
            file = fileParam;
        }

        /**
         * File (XML) to update the UDT with.
         *
         * @return the file contents.
         */
        public byte[] getFile() {
            // Returns the stored array itself, not a copy.
            return file;
        }

        /**
         * File contents to update the UDT with.
         */
        private byte[] file;
    }

    /**
     * Class for variables. Does nothing different to the base class.
     */
    public class Variable extends UdtUpdate {
        /**
         * Create an update for a variable.
         *
         * @param guidParam GUID of the variable.
         */
        public Variable(String guidParam) { super(guidParam); }
    }

    /**
     * Class for datasources. Does nothing different to the base class.
     */
    public class Datasource extends UdtUpdate {
        /**
         * Create an update for a datasource.
         *
         * @param guidParam GUID of the datasource.
         */
        public Datasource(String guidParam) { super(guidParam); }
    }

    /**
     * unique guid value for this updatable value.
     */
    private String guid;

    /**
     * Parse the UDT updates from XML.
     *
     * @param xml XML containing one or more item to update.
     * @return The parsed and created UDT updates.
     */
    public static Doclet[] factory(final InputStream xml) throws TinyException {

        // Load the XML and prepare to read it as values.
        XmlDocument xmlDoc = XmlDocument.parse(xml);

        // Only Doclet updates are produced here. Variable and Datasource are inner, non-static
        // classes and need an enclosing UdtUpdate instance to be constructed.
        List<Doclet> docletList = new ArrayList<Doclet>();

        // Each item has a guid and name attribute and a base64 encoded body element.
        XmlNodeList itemList = xmlDoc.selectNodes("user-defined-tags/items/item");
        // Items are returned in document order. The path starts at the document, so the root
        // element must be "user-defined-tags".
        for (Iterator iterator = itemList.iterator(); iterator.hasNext(); )
        {
            XmlElement2 itemElement = (XmlElement2)iterator.next();

            // Read values needed to create this object.
            String itemGuid = itemElement.readAttributeValue("guid");

            // The body text is the base64 form of the item's file; it is decoded to raw bytes
            // below.
            String body = itemElement.evaluateValue("./body");

            String name = itemElement.readAttributeValue("name");

            // The body is base64 encoded.
            byte[] bodyAscii = Base64Encoder.decode(body.getBytes());

            Doclet doclet = new Doclet(itemGuid, bodyAscii);
            doclet.name = name;
            docletList.add(doclet);
        }

        // No matching items gives a zero-length array, never null.
        return docletList.toArray(new Doclet[docletList.size()]);
    }
}
