package net.evsavo.format;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.evsavo.chart.chartml.context.ChartContext;
import net.evsavo.env.Checks;
import org.apache.log4j.Logger;
import net.evsavo.env.xml.XmlAttributes;
import net.evsavo.util.StringUtil;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.ReportProperties;
import net.evsavo.xmlreport.errorhandling.features.FeatureSupportChecker;

/**
 * Base class for the Office XML (.docx, .pptx, .xlsx) parsers.
 */
public abstract class OfficeXmlParser implements OfficeHandler {

    private static final Logger log = Logger.getLogger(OfficeXmlParser.class);

    public static class ElementNode {
        public String name;
        public Map attributes;

        public ElementNode(String name) {
            this.name = name;
            attributes = null;
        }
    }

    /**
     * getParentNodes skips entry 0 and treats the last entry as the current node, so subclasses
     * must keep that layout.
     */
    protected LinkedList<ElementNode> nodeStack = new LinkedList<ElementNode>();

    /**
     * Map from namespace URIs to prefixes.
     */
    private static Map<String, String> namespacePrefixes;

    static {
        // Prefixes come from this table, not from the document, so names compare alike whatever
        // prefixes a file declares. Several URIs share one prefix ("w", "x" and "c" each appear
        // twice), and names from those namespaces cannot be told apart by prefix.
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
        namespacePrefixes.put("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w");
        namespacePrefixes.put("http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing", "wp");

        namespacePrefixes.put("http://schemas.microsoft.com/office/drawing/2017/decorative", "adec");
        namespacePrefixes.put("http://schemas.microsoft.com/office/drawing/2016/SVG/main", "asvg");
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
        // XML Data namespace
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

        // This an Excel component (along with x: & x2:), not the chart component
        namespacePrefixes.put("urn:schemas-microsoft-com:office:component:spreadsheet", "c");

        namespacePrefixes.put("http://schemas.microsoft.com/office/drawing/2010/main", "a14");

        namespacePrefixes.put("http://schemas.microsoft.com/office/powerpoint/2010/main", "p14");
        namespacePrefixes.put("http://schemas.microsoft.com/office/webextensions/webextension/2010/11", "we");
        namespacePrefixes.put("http://schemas.microsoft.com/office/powerpoint/2013/contentapp", "pca");
    }

    public ChartContext chartContext;

    private final ReportProperties reportProperties;

    /**
     * get list of parent nodes of this node.
     *
     * @return list of parent nodes of this node.
     */
    protected List<String> getParentNodes() {
        // first is the outermost parent, last is the immediate parent.
        List<String> parentNodes = new ArrayList<String>();
        // don't add the first entry - its the empty string.
        for (int i = 1; i < nodeStack.size() - 1; i++) {
            ElementNode sv = nodeStack.get(i);
            parentNodes.add(sv.name);
        }
        return parentNodes;
    }

    /**
     * Read attributes for a start element event.
     */
    public static class AttributeSet {
        Map<String, String> values;
        Map.Entry[] entries;

        /***
         * Will not contain defaults.
         * @param attrs attribute list
         */
        public AttributeSet(final XmlAttributes attrs) {
            values = new HashMap<String, String>();
            for (int i = 0; i < attrs.getLength(); ++i) {
                String qName = attrs.getQName(i);
                String prefix = namespacePrefixes.get(attrs.getNamespaceUri(qName));
                if (prefix == null) {
                    if (StringUtil.isNullOrEmpty(qName)) {
                        Checks.trap();
                        qName = attrs.getLocalName(i);
                    }
                    // Attributes in unmapped or no namespace keep their name exactly as written,
                    // e.g. "typeface" or "xml:space".
                    values.put(qName, attrs.getValue(i));
                } else {
                    String name = attrs.getLocalName(i);
                    if (StringUtil.isNullOrEmpty(name)) {
                        // the getLocalName returns an empty string. So calc the local name from the qName
                        name = attrs.getQName(i);
                        // Without a colon, indexOf gives -1, so the whole name is kept.
                        name = name.substring(name.indexOf(':') + 1);
                    }
                    // Mapped attributes are keyed by the canonical prefix, so an attribute written
                    // "ns0:id" in the relationships namespace is stored as "r:id". If two
                    // attributes map to the same key, the later one wins.
                    values.put(prefix + ':' + name, attrs.getValue(i));
                }
            }
        }

        public boolean hasAttribute(String qName) {
            // Lookups must use the canonical keys built in the constructor.
            return values.containsKey(qName);
        }

        public String getAttribute(String qName) {
            return values.get(qName);
        }

        public int size() {
            return values.size();
        }

        public String getName(int i) {
            ensureEntries();
            // Index order follows HashMap iteration, not document order.
            return (String) entries[i].getKey();
        }

        public String getValue(int i) {
            ensureEntries();
            return (String) entries[i].getValue();
        }

        private void ensureEntries() {
            if (entries == null) {
                // Built once. values is not changed after construction, so this snapshot stays in
                // step with it.
                entries = values.entrySet().toArray(new Map.Entry[size()]);
            }
        }
    }

    /**
     * Get the qualified element name for an element.
     *
     * @param uri   Namespace URI reference.
     * @param lName Local name.
     * @return Qualified element name.
     */
    protected static String qualifiedName(final String uri, final String lName) {
        // A null URI traps. An empty or unlisted URI returns the bare local name, so it can
        // collide with a name that has no namespace.
        if (uri == null) {
            Checks.trap();
            return lName;
        }

        String prefix = namespacePrefixes.get(uri);
        if (prefix == null)
            return lName;

        // E.g. the DrawingML main URI with "theme" gives "a:theme".
        return prefix + ':' + lName;
    }

    /**
     * Extract filename from a path filename
     *
     * @param filename filename with path, using either \ or /.
     * @return just the filename
     */
    public static String fileNameOf(String filename) {
        // "ppt/theme/theme1.xml" gives "theme1.xml". A name with no separator comes back
        // unchanged, and one ending in a separator gives "".
        filename = filename.replace("/", "\\");
        int index = filename.lastIndexOf("\\");
        // while all paths should have a "\" in them, just in case one of them doesn't.
        if (index != -1)
            filename = filename.substring(index + 1);
        return filename;
    }

    /**
     * Get the rel path for a file.
     *
     * @param path assumes "\" or "/".
     * @return the path of the file's ".rels" part in the "_rels" folder beside it, using "/".
     */
    public static String relsPathFor(String path) {
        // A backslash is searched for first; '/' is tried only when the path has no backslash at
        // all.
        int i = path.lastIndexOf('\\');
        if (i == -1) {
            i = path.lastIndexOf('/');
            if (i == -1) {
                Checks.trap();     // path with no parent
                i = 0;
            }
        }
        // For "ppt/theme/theme1.xml" the parent is "ppt/theme" and the rest is "/theme1.xml",
        // giving "ppt/theme/_rels/theme1.xml.rels" once backslashes become "/".
        return String.format("%s\\_rels%s.rels", path.substring(0, i), path.substring(i)).replaceAll("\\\\", "/");
    }

    /**
     * Return if a value is on/1/true (case insensitive).
     *
     * @param val the value, may be null.
     * @return true of on/1/true, false otherwise.
     */
    public static boolean isTrue(String val) {
        if (val == null)
            return false;
        // Matching ignores case, so "TRUE" and "On" count as true. Anything else, such as "yes",
        // is false.
        val = val.toLowerCase();

        return (val.equals("on") || val.equals("1") || val.equals("true"));
    }

    /**
     * Report a node to the Error Handling system.
     * @param node       qualified name of node
     * @param attributes list of attributes on this node.
     * @param parentNodes list of qualified parent nodes.
     */
    protected void reportNode(String node, Map<String, String> attributes, List<String> parentNodes) {
        FeatureSupportChecker.checkFeatures(node, attributes, parentNodes, getDocument(), getProcessReport());
    }

    /**
     * Ask the Error Handling system about a node.
     * @param node qualified name of node
     * @return true if this node is supported.
     */
    protected boolean checkNode(String node) {
        return FeatureSupportChecker.isNodeSupported(node, getDocument(), getProcessReport());
    }

    /**
     * Return the process report, falling back to the chart context's report.
     * @return the process report.
     */
    private ProcessReport getProcessReport() {
        ProcessReport proc = getReport();
        // Falls back to the chart context's owner report, which may still be null.
        if (proc == null && chartContext != null)
            proc = chartContext.getOwner().getReport();
        return proc;
    }

    //----- OfficeXmlParser ------------------------------------------------------------------------------------------

    /**
     * Create parser for an Office OpenXML.
     */
    protected OfficeXmlParser(ReportProperties properties) {
        reportProperties = properties;
    }

    /**
     * Content type for this document.
     */
    private String contentType;

    protected void setContentType(String contentType) {
        this.contentType = contentType;
    }

    protected String getContentType() {
        return contentType;
    }

    //----- getReportProperties --------------------------------------------------------------------------------------

    /**
     * Get the report properties for this report.
     *
     * @return the report properties for this report.
     */
    @Override
    public ReportProperties getReportProperties() {
        return reportProperties;
    }

}
