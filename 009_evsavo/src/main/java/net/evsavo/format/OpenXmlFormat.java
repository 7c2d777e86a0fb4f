package net.evsavo.format;

import java.util.HashMap;
import java.util.Map;

import net.evsavo.env.Diagnostics;
import net.evsavo.env.xml.XmlAttributes;
import net.evsavo.util.StringUtils2;

import org.apache.log4j.Logger;

/**
 * An abstract part base class.
 */
public abstract class OpenXmlFormat implements DocumentPart {


    private static final Logger log = Logger.getLogger(OpenXmlFormat.class);

    /**
     * Our internal importer/exporter XML mappings for namespace names to prefixes.
     */
    protected static Map<String, String> namespacePrefixes = new HashMap<String, String>();


    /**
     * Qualify the given name with the prefix mapped to the given namespace.
     * @param ns Namespace uri.
     * @param name Name to qualify.
     * @return The qualified name, or the name alone if the namespace is null or unknown.
     */
    protected static String qualifyName(String ns, String name) {
        // No namespace... don't append a colon.
        if (ns == null) {
            Diagnostics.throwIfDebug();
            return name;
        }

        String prefix = namespacePrefixes.get(ns);

        // Unknown namespace.
        if (prefix == null) {
            // An unmapped namespace leaves the name unqualified, the same as a null namespace.
            return name;
        }

        return prefix + ':' + name;

    }

    /**
     * Given the path internal to the Open XML file (e.g. "ppt\slides\slide1.xml"), return the file name part.
     * @param path Path within Open XML.
     * @return String.
     */
    public static String getFileName(String path) {
        int pos = path.lastIndexOf("\\");
        // Only backslash separators are recognised, so a path without one, including a
        // forward-slash path, yields null rather than the whole string.
        return (pos != -1) ? path.substring(pos + 1) : null;
    }

    /**
     * Given the path internal to the Open XML file (e.g. "ppt\slides\slide1.xml"), return the internal path to the .rels file
     * ("ppt/slides/_rels/slide1.xml.rels").
     * @param path Path within Open XML.
     * @return String.
     */
    public static String getRelsPath(String path) {
        int pos = path.lastIndexOf("\\");
        // The path must contain at least one backslash, or substring(0, -1) throws. The slice from
        // pos keeps the leading backslash, so "ppt\slides\slide1.xml" gives "ppt\slides" +
        // "\_rels" + "\slide1.xml" + ".rels", and every backslash then becomes "/", giving
        // "ppt/slides/_rels/slide1.xml.rels".
        return String.format("%s\\_rels%s.rels", path.substring(0, pos), path.substring(pos)).replaceAll("\\\\", "/");
    }

    /**
     * Given a string from the Open XML, parse the boolean value.
     * @param special Special.
     * @return boolean.
     */
    protected static boolean parseBoolean(String special) {
        if (special == null) {
            return false;
        }

        special = special.toLowerCase();

        // Matching is case-insensitive, so "On" and "TRUE" count. Null and every other value,
        // including "off", "0" and "false", give false.
        return (special.equals("on") || special.equals("1") || special.equals("true"));
    }

    /**
     * A map of attributes that transform the namespace uri to a prefix.
     */
    public static class XmlAttributeMap {

        /**
         * The underlying attribute map.
         */
        Map<String, String> attributes = new HashMap<String, String>();

        /**
         * Array of map entries. Used when the caller requests an index instead of a key.
         */
        Map.Entry[] entries;

        /**
         * Creates a new attribute map from the passed attributes.
         * @param src Src.
         */
        public XmlAttributeMap(XmlAttributes src) {

            // Loop through each attribute,transform to the appropriate mapped key/value pair.
            for (int i = 0; i < src.getLength(); i++) {

                String key = src.getQName(i);

                // Mapped namespaces are re-keyed to our own prefix whatever prefix the document
                // used, so an attribute "foo:val" in the wordprocessingml main namespace is stored
                // as "w:val".
                String prefix = OpenXmlFormat.namespacePrefixes.get(src.getNamespaceUri(key));

                // Unknown namespace.  Just use the whole name as the key.
                if (prefix == null) {
                    // An unmapped attribute keeps its full qualified name as the key, falling back
                    // to the local name only when the qualified name is empty.
                    if (StringUtils2.isNullOrEmpty(key)) {
                        Diagnostics.throwIfDebug();
                        key = src.getLocalName(i);
                    }

                    attributes.put(key, src.getValue(i));
                    continue;
                }

                // Append the name portion.
                String postfix = src.getLocalName(i);
                if (StringUtils2.isNullOrEmpty(postfix)) {
                    postfix = src.getQName(i);
                    // With no colon, indexOf gives -1 and the +1 keeps the whole qualified name.
                    postfix = postfix.substring(postfix.indexOf(':') + 1);
                }
                // Several namespaces share one prefix ("w", "x", "c"), so two attributes can
                // produce the same key. The later one in source order then overwrites the earlier.
                key = prefix + ':' + postfix;

                attributes.put(key, src.getValue(i));
            }

        }

        /**
         * Returns true if the key is present in the map.
         * @param key Key.
         * @return True if contains key.
         */
        public boolean containsKey(String key) {
            return attributes.containsKey(key);
        }

        /**
         * Get a value by key.
         * @param key Key.
         * @return Value.
         */
        public String get(String key) {
            return attributes.get(key);
        }

        /**
         * Gets the size of the the attribute map.
         * @return int.
         */
        public int size() {
            return attributes.size();
        }

        /**
         * Get a key at a specific index.
         * @param index Index.
         * @return Key.
         */
        public String getKeyAt(int index) {
            // Index order is HashMap iteration order, not document order. Valid indexes are 0 to
            // size() - 1.
            buildEntries();

            //noinspection unchecked
            return (String) entries[index].getKey();
        }

        /**
         * Get a value at a specific index.
         * @param index Index.
         * @return Value.
         */
        public String getValueAt(int index) {
            buildEntries();

            //noinspection unchecked
            return (String) entries[index].getValue();
        }

        /**
         * Builds the entries array. This should only be called when it is needed.
         */
        private void buildEntries() {
            // The array is built once and reused. This holds because attributes is only filled in
            // the constructor, so the cache cannot fall out of step with the map.
            if (entries == null) {
                //noinspection unchecked,SuspiciousToArrayCall
                entries = attributes.entrySet().toArray(new Map.Entry[size()]);
            }
        }
    }


    static {

        // Static constructor for implementation of various namespace maps.

        ////////////////////DRAW /////////////////////////////////////////////////////////////////////////
        namespacePrefixes.put("http://schemas.openxmlformats.org/drawingml/2006/main", "a");
        namespacePrefixes.put("http://schemas.microsoft.com/aml/2001/core", "aml");
        namespacePrefixes.put("http://schemas.openxmlformats.org/drawingml/2006/chart", "c");
        namespacePrefixes.put("http://schemas.openxmlformats.org/package/2006/metadata/core-properties", "cp");
        namespacePrefixes.put("http://purl.org/dc/elements/1.1/", "dc");
        namespacePrefixes.put("http://www.w3.org/TR/REC-html40", "html");
        namespacePrefixes.put("urn:schemas-microsoft-com:office:office", "o");
        namespacePrefixes.put("http://schemas.openxmlformats.org/presentationml/2006/main", "p");
        namespacePrefixes.put("http://schemas.openxmlformats.org/drawingml/2006/picture", "pic");
        namespacePrefixes.put("http://schemas.openxmlformats.org/officeDocument/2006/relationships", "r");
        namespacePrefixes.put("urn:schemas-microsoft-com:vml", "v");
        namespacePrefixes.put("http://schemas.microsoft.com/office/word/2003/wordml", "w");
        // Both the 2003 and 2006 WordprocessingML namespaces map to "w", so lookups by qualified
        // name treat their elements and attributes alike.
        namespacePrefixes.put("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w");
        namespacePrefixes.put("http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing", "wp");
        namespacePrefixes.put("http://schemas.microsoft.com/office/word/2003/auxHint", "wx");
        namespacePrefixes.put("urn:schemas-microsoft-com:office:word", "w10");
        namespacePrefixes.put("http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing", "xdr");

        //////////////////DiagramMl/////////////////////////////////////////////////////////////////////
        namespacePrefixes.put("http://schemas.openxmlformats.org/drawingml/2006/diagram", "dgm");

        //////////////////Extended Properties////////////////////////////////////////////////////////////
        namespacePrefixes.put("http://schemas.openxmlformats.org/officeDocument/2006/extended-properties", "prop");

        /////////////////Spreadsheet///////////////////////////////////////////////////////////////////
        namespacePrefixes.put("http://schemas.openxmlformats.org/spreadsheetml/2006/main", "x");

        /////////////////MarkupCompatibility//////////////////////////////////////////////////////////
        namespacePrefixes.put("http://schemas.openxmlformats.org/markup-compatibility/2006", "mc");

        /////////////////Word Processing/////////////////////////////////////////////////////////////
        namespacePrefixes.put("http://schemas.microsoft.com/office/word/2010/wordprocessingCanvas", "wpc");
        namespacePrefixes.put("http://schemas.microsoft.com/office/word/2010/wordml", "wp14");
        namespacePrefixes.put("http://schemas.microsoft.com/office/word/2010/wordprocessingGroup", "wpg");
        namespacePrefixes.put("http://schemas.microsoft.com/office/word/2010/wordprocessingInk", "wpi");
        namespacePrefixes.put("http://schemas.microsoft.com/office/word/2006/wordml", "wne");
        namespacePrefixes.put("http://schemas.microsoft.com/office/word/2010/wordprocessingShape", "wps");

        //////////////////Spreadsheet Add-in //////////////////////////////////////////////////////
        namespacePrefixes.put("http://schemas.microsoft.com/office/spreadsheetml/2009/9/ac", "x14ac");

        ////////////////Fancy XSLT Output///////////////////////////////////////////////////////////
        namespacePrefixes.put("uuid:C2F41010-65B3-11d1-A29F-00AA00C14882", "dt");
        namespacePrefixes.put("urn:schemas-microsoft-com:office:spreadsheet", "ss");
        // This shares prefix "x" with the SpreadsheetML main namespace, so attributes from either
        // one read under the same key.
        namespacePrefixes.put("urn:schemas-microsoft-com:office:excel", "x");
        namespacePrefixes.put("http://schemas.microsoft.com/office/excel/2003/xml", "x2");
        namespacePrefixes.put("urn:schemas-microsoft-com:rowset", "rs");
        namespacePrefixes.put("uuid:BDC6E3F0-6DA3-11d1-A2A3-00AA00C14882", "s");
        namespacePrefixes.put("#RowsetSchema", "z");
        namespacePrefixes.put("http://schemas.microsoft.com/data/udc", "udc");
        namespacePrefixes.put("http://schemas.microsoft.com/data/udc/soap", "udcs");
        namespacePrefixes.put("http://schemas.microsoft.com/data/udc/xmlfile", "udcxf");

        ////////////////WebComponents///////////////////////////////////////////////////////////////
        namespacePrefixes.put("urn:schemas-microsoft-com:office:component:spreadsheet", "c");

        ////////////////2010 Fancy Stuff///////////////////////////////////////////////////////
        namespacePrefixes.put("http://schemas.microsoft.com/office/drawing/2010/main", "a14");
        namespacePrefixes.put("http://schemas.microsoft.com/office/powerpoint/2010/main", "p14");
    }
}
