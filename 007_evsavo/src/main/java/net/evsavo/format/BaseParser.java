/*
 * Holds what the package parsers share: a fixed table from namespace URI to a canonical prefix,
 * name qualification against that table, an attribute map keyed by canonically prefixed names, and
 * helpers for backslash paths and boolean attribute text. The table is filled once when the class
 * initializes. qualifyName and the AttributeMap constructor both read it, so names from a known
 * namespace come out with the same prefix whatever prefix the document declared. Each parser
 * instance also carries a chart part writer and a content type string behind protected accessors.
 */
package net.evsavo.format;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import net.evsavo.env.Checks;
import net.evsavo.env.xml.AttributeSet;
import net.evsavo.format.chart.ChartPartWriter;
import net.evsavo.util.StringUtil;

/**
 *  The top level class for parsers.  Most common to all parsers is they write charts to the zip file.
 */
public abstract class BaseParser implements PackageParser {
    private static final Logger log = Logger.getLogger(BaseParser.class);

    public ChartPartWriter chartPart;
    private String contentType;
    /**
     * Filled only in the static block below; a lookup with a URI it lacks returns null, which both
     * callers in this class treat as no known prefix.
     */
    private static Map<String, String> namespacePrefixes;

    /**
     * Attributes backed by a HashMap where key is the prefixed name of the attribute and
     * value is the attribute value.
     */
    public static class AttributeMap {
        Map<String, String> values = new HashMap<String, String>();
        /**
         * Built lazily from values for index access. It follows the HashMap's iteration order,
         * since no sorting is done, and once built it is never rebuilt.
         */
        Map.Entry[] sortedEntries;

        public boolean hasAttribute(String qName) {
            return values.containsKey(qName);
        }

        public String getAttribute(String qName) {
            return values.get(qName);
        }

        public int size() {
            return values.size();
        }

        /**
         * Each attribute is stored under prefix:localName when its URI is in the table, otherwise
         * under its qualified name as written; a later attribute with the same key replaces an
         * earlier one.
         */
        public AttributeMap(AttributeSet attrs) {
            for (int i = 0; i < attrs.getLength(); ++i) {
                String qName = attrs.getQNameAt(i);
                String prefix = namespacePrefixes.get(attrs.getUriOf(qName));
                if (prefix == null) {
                    if (StringUtil.isNullOrEmpty(qName)) {
                        // A missing qualified name is reported and replaced by the local name
                        // before storing.
                        Checks.warn();
                        qName = attrs.getLocalNameAt(i);
                    }
                    values.put(qName, attrs.getValueAt(i));
                }
                else {
                    String name = attrs.getLocalNameAt(i);
                    if (StringUtil.isNullOrEmpty(name)) {
                        name = attrs.getQNameAt(i);
                        // With no local name, the prefix is cut off the qualified name, so ns0:val
                        // gives val; without a colon, indexOf returns -1 and the whole name is
                        // kept.
                        name = name.substring(name.indexOf(':') + 1);
                    }
                    // Example: an attribute ns0:val in the DrawingML main namespace is stored as
                    // a:val, whatever prefix the document used.
                    values.put(prefix + ':' + name, attrs.getValueAt(i));
                }
            }
        }

        /**
         * i must lie in 0..size()-1, otherwise the array access throws; nameAt(i) and valueAt(i)
         * refer to the same entry.
         */
        public String nameAt(int i) {
            ensureSortedEntries();
            return (String) sortedEntries[i].getKey();
        }

        public String valueAt(int i) {
            ensureSortedEntries();
            return (String) sortedEntries[i].getValue();
        }

        private void ensureSortedEntries() {
            if (sortedEntries == null)
                sortedEntries = values.entrySet().toArray(new Map.Entry[size()]);
        }
    }

    static {
        namespacePrefixes = new HashMap<String, String>();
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
        // Several URIs share one prefix (both word schemas map to w, two URIs to c and two to x),
        // so names from those namespaces look the same once qualified.
        namespacePrefixes.put("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w");
        namespacePrefixes.put("http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing", "wp");
        namespacePrefixes.put("http://schemas.microsoft.com/office/word/2003/auxHint", "wx");
        namespacePrefixes.put("urn:schemas-microsoft-com:office:word", "w10");
        namespacePrefixes.put("http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing", "xdr");
        namespacePrefixes.put("http://schemas.openxmlformats.org/drawingml/2006/diagram", "dgm");
        namespacePrefixes.put("http://schemas.openxmlformats.org/officeDocument/2006/extended-properties", "prop");
        namespacePrefixes.put("http://schemas.openxmlformats.org/spreadsheetml/2006/main", "x");
        namespacePrefixes.put("http://schemas.openxmlformats.org/markup-compatibility/2006", "mc");
        namespacePrefixes.put("http://schemas.microsoft.com/office/word/2010/wordprocessingCanvas", "wpc");
        namespacePrefixes.put("http://schemas.microsoft.com/office/word/2010/wordml", "wp14");
        namespacePrefixes.put("http://schemas.microsoft.com/office/word/2010/wordprocessingGroup", "wpg");
        namespacePrefixes.put("http://schemas.microsoft.com/office/word/2010/wordprocessingInk", "wpi");
        namespacePrefixes.put("http://schemas.microsoft.com/office/word/2006/wordml", "wne");
        namespacePrefixes.put("http://schemas.microsoft.com/office/word/2010/wordprocessingShape", "wps");
        namespacePrefixes.put("http://schemas.microsoft.com/office/spreadsheetml/2009/9/ac", "x14ac");
        namespacePrefixes.put("uuid:C2F41010-65B3-11d1-A29F-00AA00C14882", "dt");
        namespacePrefixes.put("urn:schemas-microsoft-com:office:spreadsheet", "ss");
        namespacePrefixes.put("urn:schemas-microsoft-com:office:excel", "x");
        namespacePrefixes.put("http://schemas.microsoft.com/office/excel/2003/xml", "x2");
        namespacePrefixes.put("urn:schemas-microsoft-com:rowset", "rs");
        namespacePrefixes.put("uuid:BDC6E3F0-6DA3-11d1-A2A3-00AA00C14882", "s");
        namespacePrefixes.put("#RowsetSchema", "z");
        namespacePrefixes.put("http://schemas.microsoft.com/data/udc", "udc");
        namespacePrefixes.put("http://schemas.microsoft.com/data/udc/soap", "udcs");
        namespacePrefixes.put("http://schemas.microsoft.com/data/udc/xmlfile", "udcxf");
        namespacePrefixes.put("urn:schemas-microsoft-com:office:component:spreadsheet", "c");
        namespacePrefixes.put("http://schemas.microsoft.com/office/drawing/2010/main", "a14");
        namespacePrefixes.put("http://schemas.microsoft.com/office/powerpoint/2010/main", "p14");
    }

    /**
     * Returns prefix:lName for a known URI, e.g. the chart namespace with barChart gives
     * c:barChart. An unknown URI yields lName alone, and a null URI is reported and then also
     * yields lName.
     */
    protected static String qualifyName(String uri, String lName) {
        if( uri == null )
        {
            Checks.warn();
            return lName;
        }

        String prefix = namespacePrefixes.get(uri);
        if (prefix == null)
            return lName;

        return prefix + ':' + lName;
    }

    /**
     * @param filename path with backslash separators
     * @return the part after the last backslash, or null if there is none
     */
    public static String fileNameOf(String filename) {
        // Example: word\theme\theme1.xml gives theme1.xml.
        int index = filename.lastIndexOf("\\");
        if (index != -1)
            return filename.substring(index + 1);
        else
            return null;
    }

    /**
     * Inserts a _rels folder before the last segment and appends .rels, then turns every backslash
     * into a slash: word\theme\theme1.xml gives word/theme/_rels/theme1.xml.rels. The path must
     * contain a backslash; with none, lastIndexOf returns -1 and substring(0, -1) throws.
     */
    public static String relsPathOf(String path) {
        int i = path.lastIndexOf("\\");
        return String.format(
                "%s\\_rels%s.rels",
                path.substring(0, i), path.substring(i)
        ).replaceAll("\\\\", "/");
    }

    /**
     * Case-insensitive: on, 1 and true give true, while null and any other text, including yes or
     * 0, give false.
     */
    protected static boolean parseBoolean(String val) {
        if (val == null)
            return false;
        val = val.toLowerCase();
        return (val.equals("on") || val.equals("1") || (val.equals("true")));
    }

    protected void setContentType(String contentType) {
        this.contentType = contentType;
    }

    protected String getContentType() {
        return contentType;
    }
}
