package net.evsavo.datasource.dom4j;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.evsavo.chart.ChartDataSet;
import net.evsavo.datasource.ChartDataImpl;
import net.evsavo.datasource.DataSourceException;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.datasource.DataSourceTags;
import net.evsavo.datasource.NamedStream;
import net.evsavo.datasource.MetaDataElement;
import net.evsavo.env.DebugTrap;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.EscapeTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.FunctionTag;
import net.evsavo.tags.HtmlTag;
import net.evsavo.tags.IfTag;
import net.evsavo.tags.ImportTag;
import net.evsavo.tags.LinkTag;
import net.evsavo.tags.OutTag;
import net.evsavo.tags.QueryTag;
import net.evsavo.tags.SetTag;
import net.evsavo.tags.TagAttributes;
import net.evsavo.tags.TagException;
import net.evsavo.util.AssertException;
import net.evsavo.util.SimpleEvaluator;
import net.evsavo.util.StringTagFormatter;
import net.evsavo.xmlreport.ProcessReport;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.InvalidXPathException;
import org.dom4j.Node;
import org.dom4j.io.DOMReader;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * A Evsavo data source based on XML (and thus using XPath). The actual
 * implementation is based on dom4j.
 */
public class Dom4jDataSource implements DataSourceProvider {
    /**
     * the parsed XML document
     */
    private Node doc;
    /**
     * dynamically created views when addQuery is issued
     */
    private Map views = new HashMap();
    /**
     * Variables created by setMap, addSet and the var attribute of out and
     * function tags. Used to parse tag strings.
     */
    private Map values = new HashMap();

    /**
     * root node, created on first request
     */
    private Dom4jNode rootNode = null;
    // when true, addSet parses its select as a path
    private static boolean selectOnSet = false;
    // source as a string. This is for debugging purposes only.
    private String source = "";

    private static Logger logger = Logger.getLogger(Dom4jDataSource.class);

    static {
        // Read once at class load and shared by every instance. Any value other than "true" leaves
        // selectOnSet false.
        String selSets = EvsavoWrapper.getProperty("xpath.select.on.set");
        if (selSets != null && selSets.equals("true")) {
            selectOnSet = true;
            logger.info("xpath.select.on.set set to true");
        }
    }

    /**
     * Create a SAX reader that does not resolve external entities.
     *
     * @return the reader
     */
    private static SAXReader createReader() {
        SAXReader xmlReader = new SAXReader();
        try {
            // Turn off external general and parameter entities so parsing never reads resources
            // the XML points to. If the parser rejects a feature, parsing goes on with its
            // defaults.
            xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            logger.warn("could not disable external entities", e);
        }
        return xmlReader;
    }

    public TagAttributes[] getTagAttributes() {
        return DataSourceTags.tagAttrs;
    }

    public void validateTag(BaseTag tag) throws TagException {
        TagAttributes.validateTag(tag, DataSourceTags.tagAttrs, false);

        // special cases
        if (tag instanceof OutTag) {
            OutTag t = (OutTag) tag;
            // wrap is only meaningful for bitmaps, so any other type is rejected at validation
            // time rather than at output.
            if (t.containsAttribute("wrap"))
                if (!t.getAttribute("type").equals("BITMAP"))
                    throw new TagException(10, "Tag: " + tag.toText() + " wrap can only be used with type='BITMAP'");
        }
        if (tag instanceof ChartTag)
            ProcessReport.getChartProvider().validateTag((ChartTag) tag);
    }

    /**
     * Create a Dom4jDataSource object using an XML stream.
     *
     * @param in xml source
     * @throws DataSourceException if theres an error opening the XML
     */
    public Dom4jDataSource(InputStream in) throws DataSourceException {
        source = in.toString();
        try {
            SAXReader xmlReader = createReader();
            doc = xmlReader.read(new BufferedInputStream(in));
        } catch (DocumentException e) {
            logger.warn("Dom4jDataSource ctor", e);
            throw new DataSourceException("Dom4jDataSource ctor", e, 6);
        }
    }

    /**
     * Create a Dom4jDataSource object using an XML string. Each character is
     * converted to a single byte, so the string must hold the literal bytes of
     * the XML.
     *
     * @param source xml source
     * @throws DataSourceException if theres an error parsing the XML
     */
    public Dom4jDataSource(String source) throws DataSourceException {
        this.source = source;
        try {
            SAXReader xmlReader = createReader();
            byte[] bytes = new byte[source.length()];
            for (int i = 0; i < bytes.length; i++) {
                // Only the low 8 bits of each char are kept, so chars above 0xFF lose their high
                // bits. The XML declaration decides how the bytes are decoded.
                bytes[i] = (byte) source.charAt(i);
            }
            ByteArrayInputStream in = new ByteArrayInputStream(bytes);
            doc = xmlReader.read(in);
        } catch (DocumentException e) {
            logger.warn("Dom4jDataSource ctor", e);
            throw new DataSourceException("Dom4jDataSource ctor", e, 6);
        }
    }

    /**
     * Create a Dom4jDataSource object from a copy of a dom4j element.
     *
     * @param node the element to copy
     */
    public Dom4jDataSource(Element node) {
        this.source = node.toString();
        // The document is built from a copy, which has no parent. The caller's element stays in
        // its own tree, and later changes on either side do not affect the other.
        doc = DocumentHelper.createDocument(node.createCopy());
    }

    /**
     * Create a Dom4jDataSource object from a W3C DOM document.
     *
     * @param node the document to read
     */
    public Dom4jDataSource(Document node) {
        this.source = node.toString();
        DOMReader domReader = new DOMReader();
        doc = domReader.read(node);
    }

    /**
     * Add all variable values in this map to the current set of variables.
     *
     * @param map variables to add
     */
    public void setMap(Map map) {
        // Entries with the same name replace existing variables.
        values.putAll(map);
    }

    /**
     * Returns the root node, creating it on first use.
     *
     * @return the root node
     */
    public DataSourceNode getRootNode() {
        // The node is created lazily and then reused for every later request.
        if (rootNode == null)
            rootNode = new Dom4jNode(doc);
        return rootNode;
    }

    /**
     * No-op.
     */
    public void close() {
    }

    public void log() {
        logger.debug("xml datasource = " + source);
        if (values.size() == 0) {
            logger.debug("no map entries");
        } else {
            logger.debug("maps:");
            Iterator it = values.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                logger.debug("  " + entry.getKey() + " = " + entry.getValue());
            }
        }
    }

    /**
     * Generate a string of the XML document.
     *
     * @throws DataSourceException if the document cannot be written
     */
    public String dump() throws DataSourceException {
        try {
            ByteArrayOutputStream bErr = new ByteArrayOutputStream();
            XMLWriter xmlout = new XMLWriter(bErr, new OutputFormat());
            xmlout.write(doc);
            xmlout.flush();
            return bErr.toString();
        } catch (IOException e) {
            throw new DataSourceException("xml dump", e, 6);
        }
    }

    /**
     * This converts the attribute to it's final string (replacing ${var} that
     * are mentioned).
     *
     * @param select the select the tag is doing a lookup on
     * @param nodes  state
     * @param encode true to quote substituted values that are not numbers
     * @param path   true if attribute is a path, false if it is a value
     * @return the adjusted attribute
     * @throws DataSourceException if there's an error formatting
     */
    protected Object parse(String select, DataSourceNode[] nodes, boolean encode, boolean path) throws DataSourceException {
        StringBuffer str = new StringBuffer(select);
        boolean path2 = false;
        String attr;

        // sub in raw variables that exist right now (only Query and Set values)
        // or use evaluate= to have variables replaced AFTER
        int off = 0;
        // off++ steps past a ${ that has no value, so unresolved names are left for the later
        // passes. A resolved name is replaced at every occurrence.
        for (; (off = find(str, "${", off)) != -1; off++) {
            int end = find(str, "}", off + 1);
            if (end == -1)
                break;
            String var = str.substring(off + 2, end);
            Object value = values.get(var);
            if (value != null) {
                if (value instanceof Date)
                    value = DateFormat.getDateInstance(DateFormat.SHORT).format((Date) value);
                // our entire select IS a variable. Just return it direct
                // as if we are here, that meant it existed.
                if (off == 0 && end == str.length() - 1)
                    return value;
                replaceAll(str, "${" + var + "}", value.toString());
            } else {
                Dom4jView view = (Dom4jView) views.get(var);
                if (view != null) {
                    // addQuery selected nothing for this view, so the reference collapses to
                    // nothing.
                    if (view.path == null) {
                        // if a view didn't exist give it a value so the start
                        // isnt found again (replace with nothing).
                        replaceAll(str, "${" + var + "}", "");
                    } else if (path)
                        replaceAll(str, "${" + var + "}", view.path);
                    else
                        replaceAll(str, "${" + var + "}", doc.selectSingleNode(view.path).getText());
                }
            }
        }

        // now match local variables of the enclosing forEach tags.
        for (int iNode = nodes.length - 1; iNode > 0; iNode--) {
            DataSourceIterator iterator = nodes[iNode - 1].getIterator();
            if (iterator == null)
                continue;
            ForEachTag fet = iterator.getTag();
            if (fet == null)
                continue;

            if (fet.getAttribute("varStatus").length() > 0) {
                // this is the count of items iterated in this forEach (before this one).
                replaceAll(str, "${" + fet.getAttribute("varStatus") + ".index}", Integer.toString(iterator.getIndex()));
                replaceAll(str, "${" + fet.getAttribute("varStatus") + ".count}", Integer.toString(iterator.getCount()));
                replaceAll(str, "${" + fet.getAttribute("varStatus") + ".first}", iterator.isFirst() ? "true()" : "false()");
                replaceAll(str, "${" + fet.getAttribute("varStatus") + ".last}", iterator.isLast() ? "true()" : "false()");
            }

            if (fet.getAttribute("var").length() > 0) {
                String var = "${" + fet.getAttribute("var") + "}";
                if (str.toString().indexOf(var) != -1) {
                    // path2 records that a real node path was inserted. Only then does the final
                    // XPath evaluation at the end of parse run.
                    path2 = true; // we had a real node, not a view
                    // The reference becomes the item's unique path, such as /root/row[3], so the
                    // rest of the select is resolved from that node.
                    replaceAll(str, var, ((Node) nodes[iNode].getCursor()).getUniquePath());
                }

                // ${var[n]} names the n-th node of the current step group, so n must lie in
                // 0..step-1. With step=3, ${item[2]} is the third node of the group.
                var = "${" + fet.getAttribute("var") + "[";
                off = 0;
                while ((off = str.toString().indexOf(var, off)) != -1) {
                    off += var.length();
                    int off2 = off;
                    while (off2 < str.length() && Character.isDigit(str.charAt(off2)))
                        off2++;
                    if (str.charAt(off2 + 1) == '.')
                        continue; // ${var[n].member} is handled by expandPath
                    if (off2 == off || off2 >= str.length() || str.charAt(off2) != ']' || str.charAt(off2 + 1) != '}')
                        throw new DataSourceException("tag select " + str + " has an illegal ${var[0]}", 5);
                    int index = Integer.parseInt(str.substring(off, off2));
                    int step = fet.containsAttribute("step") ? Integer.parseInt(fet.getAttribute("step")) : 1;
                    // the index must be within the step
                    if (index < 0 || step <= index)
                        throw new DataSourceException("tag select " + str + " has an illegal index of ${var[" + index + "]}", 5);

                    DataSourceNode dsn = iterator.getNode(index);
                    // Fewer nodes remained than the step size. The whole parse yields null, which
                    // callers treat as no data.
                    if (dsn == null)
                        return null; // no children
                    path2 = true; // we had a real node, not a view
                    replaceAll(str, var + Integer.toString(index) + "]}", ((Node) dsn.getCursor()).getUniquePath());
                }

                // now look for "${var.SOMETHING}"
                if (nodes[iNode] == null)
                    return null;
                // expandPath replaces one reference per call and returns true. Repeat until no
                // ${var.member} or ${var[n].member} remains.
                while (expandPath(str, fet.getAttribute("var"), (Node) nodes[iNode].getCursor(), iterator, path, encode)) {
                }
            }
        }

        // view variables - "${viewName.SOMETHING}"
        off = 0;
        while ((off = find(str, "${", off)) != -1) {
            int end = find(str, ".", off + 1);
            if (end == -1)
                break;
            String var = str.substring(off + 2, end);
            Dom4jView view = (Dom4jView) views.get(var);
            if (view == null) {
                off = end + 1;
                continue;
            }
            if (view.path == null) {
                // if a view didn't exist give it a value so the start
                // isnt found again (replace with nothing).
                replaceAll(str, str.substring(off, find(str, "}", off) + 1), "''");
                continue;
            }
            // When nothing was replaced, move past this name; otherwise the loop would find the
            // same ${ forever.
            if (!expandPath(str, var, doc.selectSingleNode(view.path), null, path, encode))
                off = end + 1;
        }

        attr = str.toString();
        // did we miss a variable?
        int in = attr.indexOf("${");
        // Any complete ${...} still present matches no variable, view or forEach name. A lone ${
        // with no closing brace is left as literal text.
        if (in >= 0 && attr.indexOf('}', in) > 0)
            throw new DataSourceException("unknown ${...} variable in select " + attr, 8);

        // special case - if parsing a path, or no real node was used, return
        // the string without evaluating it.
        if (path || !path2)
            return attr;
        // rootNode is set only by getRootNode, so that must have run before a select that uses a
        // forEach var is evaluated.
        return rootNode.node.valueOf(attr);
    }

    /**
     * Here we parse a view string and the bracketed components of it. We do a
     * xpath select on it and do the mapped replacement. We do the replace here
     * to avoid the user having to put single quots around ${var.NUMBER} and
     * still have encoded strings all over.
     *
     * @param str      the select being expanded
     * @param var      the variable name
     * @param node     the node the variable refers to
     * @param iterator the iterator for ${var[0].NUMBER}, or null
     * @param path     true to substitute a path, false to substitute the value
     * @param encode   true to quote values that are not numbers
     * @return true if a replacement was made
     * @throws DataSourceException if an error occurs parsing the xpath
     */
    private boolean expandPath(StringBuffer str, String var, Node node, DataSourceIterator iterator, boolean path, boolean encode) throws DataSourceException {
        // two cases:
        // - "${var.NUMBER}"
        // - "${var[0].NUMBER}" - only valid on an iterator
        int start = find(str, "${" + var + ".");
        int start2 = (iterator == null) ? -1 : find(str, "${" + var + "[");
        if (start == -1 && start2 == -1)
            return false; // done all the replacements we can
        // Expand whichever of the two forms occurs first in the select.
        start = (start != -1 && (start2 == -1 || start < start2)) ? start : start2;
        int iNode, off, off2;
        if (start != start2) { // node var.MemberName
            iNode = -1;
            // Add 3 to skip "${" and ".". With var "row" in "${row.name}", off2 is 6, the index of
            // 'n'.
            off2 = start + var.length() + 3;
            off = find(str, "}", off2);
        } else { // iterator var[0].MemberName
            // Add 3 to skip "${" and "[". The digits up to "]" are the group slot.
            off2 = start2 + var.length() + 3;
            off = find(str, "]", off2);
            if (off == -1 || str.charAt(off + 1) != '.')
                return false;
            iNode = Integer.parseInt(str.substring(off2, off));
            // Skip "]." to reach the member name.
            off2 = off + 2;
            off = find(str, "}", off2);
        }
        if (off == -1)
            return false;
        String attr = str.substring(off2, off);

        String val;
        if (iNode == -1) {
            if (path) {
                Node select = node.selectSingleNode(attr);
                if (select == null) {
                    // The member selects nothing, so the whole select is emptied. Callers see an
                    // empty select and treat it as no data.
                    str.delete(0, str.length());
                    return true;
                }
                // Build an absolute path from the node's unique path plus the member's path
                // relative to that node.
                attr = node.getUniquePath() + "/" + select.getPath((Element) node);
                replaceAll(str, str.substring(start, off + 1), attr);
                return true;
            }
            val = node.valueOf(attr);
        } else {
            DataSourceNode dsn = iterator.getNode(iNode);
            if (dsn == null) {
                // The group slot is empty past the end of the selection, so the reference becomes
                // an empty string.
                replaceAll(str, str.substring(start, off + 1), "");
                return true;
            }
            if (path) {
                Node select = ((Node) dsn.getCursor()).selectSingleNode(attr);
                if (select == null) {
                    str.delete(0, str.length());
                    return true;
                }
                replaceAll(str, str.substring(start, off + 1), select.getUniquePath());
                return true;
            }

            val = ((Node) dsn.getCursor()).valueOf(attr);
        }
        if (val == null)
            return false;

        // ok, we need to encode the value to make it parsable again down
        // the pipe. A value that is not a plain number is quoted as a string.
        StringBuffer value = new StringBuffer(val);
        if (encode) {
            boolean noEncode = true;
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                if (!Character.isDigit(c)) {
                    if (c == '-' && i == 0)
                        continue;
                    if (c != '.') {
                        noEncode = false;
                        break;
                    }
                    if (find(value, ".", i + 1) != -1) {
                        noEncode = false;
                        break;
                    }
                }
            }
            if (!noEncode) {
                // Escape embedded double quotes with a backslash. i += 2 steps past the inserted
                // backslash and quote, so a"b becomes "a\"b".
                for (int i = 0; (i = find(value, "\"", i)) != -1; i += 2)
                    value.replace(i, i + 1, "\\\"");
                value.insert(0, '\"');
                value.append('\"');
            }
        }
        // An empty value still needs an operand in an expression, so encoding gives the string
        // literal "".
        if (value.length() == 0)
            if (encode)
                value = new StringBuffer("\"\"");
            else
                value = new StringBuffer();
        replaceAll(str, str.substring(start, off + 1), value.toString());
        return true;
    }

    /**
     * Replace all occurrences of val, if any, with replace.
     *
     * @param io      buffer to change
     * @param val     string to replace
     * @param replace replacement string
     */
    private static void replaceAll(StringBuffer io, String val, String replace) {
        // The search resumes at the last character of the inserted text. Replacing "${n}" with
        // "42" at offset 5 resumes at offset 6.
        for (int off = 0; (off = find(io, val, off)) != -1; off += replace.length() - 1)
            io.replace(off, off + val.length(), replace);
    }

    /**
     * Search the StringBuffer for a strings.
     *
     * @param io  buffer to search
     * @param val string to search for
     * @return offset of the string or -1 if not found
     */
    private static int find(StringBuffer io, String val) {
        return io.toString().indexOf(val);
    }

    /**
     * Search the StringBuffer for a strings.
     *
     * @param io     buffer to search
     * @param val    string to search for
     * @param offset offset to start search
     * @return offset of the string or -1 if not found
     */
    private static int find(StringBuffer io, String val, int offset) {
        return io.toString().indexOf(val, offset);
    }

    /**
     * Class to hold a view - called when addQuery received.
     */
    protected static class Dom4jView {
        /**
         * unique path of the node that defines this view
         */
        public String path;

        public Dom4jView(String path) {
            this.path = path;
        }
    }

    /**
     * A node in the XML document, used as the cursor for tags.
     */
    protected class Dom4jNode implements DataSourceNode {

        private Node node;
        private Dom4jIterator iterator = null;

        /**
         * get a Dom4jNode object for this node.
         *
         * @param node current position in tree
         */
        private Dom4jNode(Node node) {
            this.node = node;
        }

        /**
         * No-op.
         */
        public void close() {
        }

        /**
         * pull the bitmap contents of the specified OUT tag.
         *
         * @param tag
         * @param nodes current working nodes (for "../../..")
         * @return bitmap contents of the tag
         * @throws DataSourceException if there's an error parsing the XML
         */
        public InputStream getBitmap(OutTag tag, DataSourceNode[] nodes) throws DataSourceException {
            // mode 2 is evaluate=
            if (tag.getMode() == 2)
                throw new DataSourceException("Out tag cannot do evaluate= for a bitmap", 1);

            // mode 1 is value=
            if (tag.getMode() == 1) {
                if (tag.getNode().startsWith("${") && tag.getNode().endsWith("}")) {
                    String var = tag.getNode().substring(2, tag.getNode().length() - 1);
                    // value= on a bitmap reads raw bytes straight from a variable, which must hold
                    // a byte[].
                    byte[] obj = (byte[]) values.get(var);
                    if (obj == null)
                        throw new DataSourceException("Out tag var " + tag.getNode().substring(2, tag.getNode().length() - 1) + " not found", 5);
                    return new ByteArrayInputStream(obj);
                } else
                    throw new DataSourceException("Out tag cannot only do value= on a bitmap for a single ${var}", 1);
            }

            Object parsedObj = parse(tag.getNode(), nodes, false, true);
            if (parsedObj == null)
                return null;
            String parsed = parsedObj.toString();
            // gotta decode it
            String data = node.valueOf(parsed);
            if (data == null || data.length() == 0)
                if (!isExistingNode(tag, nodes))
                    return null;
            // The node text is Base64 and is decoded into the bitmap bytes.
            return new ByteArrayInputStream(Base64.decodeBase64(data.getBytes()));
        }

        /**
         * pull the contents of the specified Escape tag
         *
         * @param tag
         * @param nodes current working nodes (for "../../..")
         * @return contents of the tag
         * @throws DataSourceException if there's an error parsing the XML
         */
        public String getEscape(EscapeTag tag, DataSourceNode[] nodes) throws DataSourceException {
            return selectValue(tag, nodes);
        }

        /**
         * pull all the contents of the specified tag. id's are an iterator position
         * so the search is written to return all hits starting at that hit.
         *
         * @param tag
         * @param nodes current working nodes (for "../../..")
         * @return the values of all nodes the select returns
         * @throws DataSourceException if there's a syntax error in the tag
         */
        public Object[] getFunction(FunctionTag tag, DataSourceNode[] nodes) throws DataSourceException {
            Object selectFull = parse(tag.getNode(), nodes, false, true);
            // An empty select clears any var the tag names, so a stale value from an earlier pass
            // is not reused.
            if (selectFull == null || selectFull.toString().length() == 0) {
                if (tag.getAttribute("var").length() > 0) {
                    DebugTrap.check();
                    values.remove(tag.getAttribute("var"));
                }
                return new String[0];
            }
            String type = tag.getAttribute("type");
            if (type == null || type.length() == 0 && !tag.getAttribute("function").equals("COUNT"))
                type = "NUMBER";
            List nodes2 = node.selectNodes(selectFull.toString());
            ArrayList results = new ArrayList();
            for (Iterator it = nodes2.iterator(); it.hasNext(); ) {
                Object node2 = it.next();
                // Non-node results keep their position as null, so the result indexes match the
                // selection.
                if (!(node2 instanceof Node)) {
                    results.add(null);
                    continue;
                }
                results.add(StringTagFormatter.dataToRaw(((Node) node2).getText(), type, tag.getAttribute("input"), Locale.getDefault()));
            }
            Object[] result = results.toArray();
            // function statements can create a variable
            if (tag.getAttribute("var").length() > 0)
                values.put(tag.getAttribute("var"), tag.formatText(result, Locale.getDefault(), false));
            return result;
        }

        /**
         * pull the contents of the specified HTML tag
         *
         * @param tag
         * @param nodes current working nodes (for "../../..")
         * @return contents of the tag
         * @throws DataSourceException if there's an error parsing the XML
         */
        public String getHtml(HtmlTag tag, DataSourceNode[] nodes) throws DataSourceException {
            return selectValue(tag, nodes);
        }

        /**
         * pull the contents of the specified import tag
         *
         * @param tag
         * @param nodes current working nodes (for "../../..")
         * @return contents of the tag
         * @throws DataSourceException if there's an error parsing the XML
         */
        public String getImport(ImportTag tag, DataSourceNode[] nodes) throws DataSourceException {
            if (tag.getMode() == 0)
                return selectValue(tag, nodes);

            Object parsed = parse(tag.getNode(), nodes, false, true);
            if (parsed == null)
                return "";

            return parsed.toString();
        }

        /**
         * pull the contents of the specified link tag
         *
         * @param tag
         * @param nodes current working nodes (for "../../..")
         * @return contents of the tag.
         * @throws DataSourceException if there's an error parsing the XML
         */
        public String getLink(LinkTag tag, DataSourceNode[] nodes) throws DataSourceException {
            return selectValue(tag, nodes);
        }

        /**
         * pull the contents of the specified Out tag
         *
         * @param tag
         * @param nodes current working nodes (for "../../..")
         * @return contents of the tag
         * @throws DataSourceException if there's an error parsing the XML
         */
        public Object getOut(OutTag tag, DataSourceNode[] nodes, Locale locale) throws DataSourceException {
            Object parsed = parse(tag.getNode(), nodes, false, (tag.getMode() == 0));
            if (parsed == null) {
                if (tag.getAttribute("var").length() > 0) {
                    DebugTrap.check();
                    values.remove(tag.getAttribute("var"));
                }
                return "";
            }
            // An empty result is returned as is, and stored in var, without any formatting.
            if (parsed.toString().length() == 0) {
                if (tag.getAttribute("var").length() > 0) {
                    DebugTrap.check();
                    values.put(tag.getAttribute("var"), parsed);
                }
                return parsed;
            }
            if (tag.getMode() != 0) {
                if (tag.getMode() == 2)
                    parsed = SimpleEvaluator.evaluate(parsed.toString(), null);
                if (tag.getAttribute("var").length() > 0)
                    values.put(tag.getAttribute("var"), parsed);
                return parsed;
            }
            String data;
            try {
                data = node.valueOf(parsed.toString());
            } catch (InvalidXPathException ex) {
                String msg = "Invalid XPath: " + tag.getNode();
                if (!tag.getNode().equals("text"))
                    msg += " => (" + parsed + ")";
                throw new DataSourceException(msg, ex, 1);
            }
            if (data == null || data.length() == 0)
                data = tag.getAttribute("default");

            if (data == null || data.length() == 0)
                if (!isExistingNode(tag, nodes)) {
                    if (tag.getAttribute("var").length() > 0)
                        values.remove(tag.getAttribute("var"));
                    return null;
                }

            Object result = StringTagFormatter.dataToRaw(data, tag.getAttribute("type"), tag.getAttribute("input"), locale);
            if (tag.getAttribute("var").length() > 0)
                values.put(tag.getAttribute("var"), result);
            return result;
        }

        /**
         * pull an InputStream of the specified Out tag
         *
         * @param tag
         * @param nodes current working nodes (for "../../..")
         * @return contents of the tag
         * @throws DataSourceException if there's an error parsing the XML
         */
        public NamedStream getOutStream(OutTag tag, DataSourceNode[] nodes) throws DataSourceException {
            Object parsedObj = parse(tag.getNode(), nodes, false, (tag.getMode() == 0));
            if (parsedObj == null)
                return new NamedStream(null, null);
            String parsed = parsedObj.toString();
            if (tag.getMode() != 0) {
                if (tag.getMode() == 2)
                    parsed = SimpleEvaluator.evaluate(parsed, null).toString();
                return new NamedStream(new ByteArrayInputStream(parsed.getBytes()), System.getProperty("file.encoding"));
            }
            String data;
            try {
                data = node.valueOf(parsed);
            } catch (InvalidXPathException ex) {
                logger.warn("getOutStream xpath=" + parsed, ex);
                throw new DataSourceException("Invalid XPath: " + tag.getNode(), ex, 1);
            }
            if (data == null || data.length() == 0)
                if (!isExistingNode(tag, nodes))
                    return new NamedStream(null, null);
            try {
                String cs = null;
                // Take the charset from an encoding declaration inside the value itself, with
                // spaces allowed around "=". For encoding = 'UTF-8', cs is UTF-8.
                int off = data.indexOf("encoding");
                if (off != -1) {
                    off += 8;
                    while (off < data.length() && data.charAt(off) == ' ') // allow "encoding='utf-8'"
                        off++;
                    if (data.charAt(off) == '=') { // attribute is there, so should be "="
                        off++;
                        while (off < data.length() && data.charAt(off) == ' ') // allow "encoding = 'UTF-8'"
                            off++;
                        char quote = data.charAt(off);
                        off++;
                        int off2 = off;
                        while (off2 < data.length() && data.charAt(off2) != quote)
                            off2++;
                        cs = data.substring(off, off2);
                    }
                }
                // Otherwise use the document's declared encoding, then utf-8.
                if (cs == null || cs.length() == 0) {
                    cs = doc.getDocument().getXMLEncoding();
                    if (cs == null || cs.length() == 0)
                        cs = "utf-8";
                }
                return new NamedStream(new ByteArrayInputStream(data.getBytes(cs)), cs);
            } catch (UnsupportedEncodingException e) {
                // An unknown charset name falls back to the platform default encoding.
                return new NamedStream(new ByteArrayInputStream(data.getBytes()), System.getProperty("file.encoding"));
            }
        }

        /**
         * Pull all the data in this iterator into a DataSets (for charts).
         *
         * @param tag
         * @param nodes  current working nodes (for "../../..")
         * @param locale locale to format the data in
         * @return the chart data
         * @throws DataSourceException if there's a syntax error in the tag
         */
        public ChartDataSet getData(ChartTag tag, DataSourceNode[] nodes, Locale locale) throws DataSourceException {
            return new ChartDataImpl(this, tag, nodes, locale).getData();
        }

        /**
         * Return a reference to the underlying cursor. This is specific to each DataSourceProvider impl and
         * is only useful for charts.
         *
         * @return the cursor
         * @throws DataSourceException
         */
        public Object getCursor() throws DataSourceException {
            return node;
        }

        /**
         * Tells if the tag node yields an existing XML node
         *
         * @param nodes current working nodes (for "../../..")
         * @return true if this xpath returns an existing node
         * @throws DataSourceException if there's an error parsing the XML
         */
        public boolean isExistingNode(BaseTag tag, DataSourceNode[] nodes) throws DataSourceException {
            String selectFull = null;
            try {
                Object parsed = parse(tag.getNode(), nodes, false, true);
                if (parsed == null)
                    return false;
                selectFull = parsed.toString();
                List nodes2 = node.selectNodes(selectFull);
                if (nodes2.size() == 0)
                    return false;
                // Only the first result is checked. A node counts as existing, and so does any
                // Boolean result whatever its value; numbers and strings do not.
                Object node2 = nodes2.iterator().next();
                if (node2 instanceof Node)
                    return true;
                return node2 instanceof Boolean;
            } catch (InvalidXPathException ex) {
                logger.warn("isExistingNode xpath=" + selectFull, ex);
                throw new DataSourceException("Illegal tag: " + tag.getNode(), ex, 1);
            }
        }

        /**
         * Evaluate the Expression into a boolean.
         *
         * @param attr
         * @return boolean given XPath or RPN
         * @throws DataSourceException
         */
        public boolean evaluate(String attr, DataSourceNode[] nodes) throws DataSourceException {
            // encode=true quotes substituted strings so the evaluator reads them as literals.
            String str = parse(attr, nodes, true, false).toString();
            return SimpleEvaluator.evaluateBoolean(str, null);
        }

        /**
         * @param tag
         * @param nodes current working nodes (for "../../..")
         * @return whether the tags node is used
         * @throws DataSourceException if there's an error parsing the XML
         */
        public boolean isIf(IfTag tag, DataSourceNode[] nodes) throws DataSourceException {
            try {
                // Mode 1 is an expression, so values are substituted and quoted. Any other mode is
                // an XPath select, and paths are substituted.
                Object parsed = parse(tag.getNode(), nodes, (tag.getMode() == 1), (tag.getMode() != 1));
                if (parsed == null || parsed.toString().length() == 0)
                    return false;
                if (tag.getMode() == 1) {
                    StringBuffer expr = new StringBuffer(parsed.toString());
                    int i;
                    while ((i = find(expr, "true()")) != -1) { // replace the XPath boolean functions with plain words
                        // The padding spaces keep the words from running into neighbouring tokens.
                        expr.replace(i, i + 6, " true ");
                    }
                    while ((i = find(expr, "false()")) != -1) {
                        expr.replace(i, i + 7, " false ");
                    }
                    return SimpleEvaluator.evaluateBoolean(expr.toString(), null);
                }
                List nodes2 = node.selectNodes(parsed.toString());
                if (nodes2.size() == 0) {
                    return false;
                }
                Object node2 = nodes2.iterator().next();
                // A boolean XPath result decides the condition directly.
                if (node2 instanceof Boolean) {
                    return (Boolean) node2;
                }
                if (!(node2 instanceof Node)) {
                    return false;
                }
                // A node that exists is enough unless notEmpty="true" also requires non-empty
                // text.
                if (!tag.getAttribute("notEmpty").equals("true"))
                    return true;
                String val = node.valueOf(parsed.toString());
                return (val != null && val.length() != 0);
            } catch (IllegalArgumentException ex) {
                String desc = null;
                try {
                    desc = tag.toText();
                } catch (TagException e) {
                    desc = tag.toString();
                }
                throw new DataSourceException("Error on tag: " + desc, ex, 1);
            }
        }

        /**
         * Create an iterator over the nodes of this forEach tag.
         *
         * @param tag
         * @param nodes current working nodes (for "../../..")
         * @return a DataSourceIterator object
         * @throws DataSourceException
         */
        public DataSourceIterator iterator(ForEachTag tag, DataSourceNode[] nodes) throws DataSourceException {
            // The iterator is kept on this node because parse finds the enclosing forEach through
            // nodes[iNode - 1].getIterator().
            iterator = new Dom4jIterator(tag, nodes);
            return iterator;
        }

        /**
         * fetches the current iterator for the current parent node
         *
         * @return a iterator
         */
        public DataSourceIterator getIterator() {
            return iterator;
        }

        /**
         * Not supported by this data source.
         *
         * @throws net.evsavo.datasource.DataSourceException always
         */
        public MetaDataElement[] getMetaData(BaseTag tag, int iterator, DataSourceNode[] nodes) throws DataSourceException {
            throw new DataSourceException("getMetaData not supported", 0);
        }

        /**
         * Not supported by this data source.
         *
         * @throws DataSourceException always
         */
        public Object getForEach(ForEachTag tag, DataSourceNode[] nodes) throws DataSourceException {
            throw new DataSourceException("getForEach not supported", 0);
        }

        /**
         * Adjust the select value. This routine returns the select unchanged.
         *
         * @param original
         * @param nodes
         * @return the original select
         * @throws DataSourceException
         */
        public String adjustSelect(String original, DataSourceNode[] nodes) throws DataSourceException {
            return original;
        }

        /**
         * Not supported by this data source.
         *
         * @throws DataSourceException always
         */
        public Object getQuery(QueryTag tag, DataSourceNode[] nodes) throws DataSourceException {
            throw new DataSourceException("getQuery not supported", 0);
        }

        /**
         * Not supported by this data source.
         *
         * @throws DataSourceException always
         */
        public String getSet(SetTag tag, DataSourceNode[] nodes) throws DataSourceException {
            throw new DataSourceException("getSet not supported", 0);
        }

        /**
         * Characters that mark an attribute as a select. If none of these
         * characters is present, it is assumed to be a value.
         */
        private final char[] specialChars = new char[]{'/', '\\', ':', '[', '@', '*', '(', '$'};

        /**
         * This tells if the attribute looks like a query (if it does, then it
         * should be parsed).
         *
         * @param attribute the attribute the user has set.
         * @return true if parseable, false if value
         */
        public boolean isSelect(String attribute) {
            for (int off = 0; off < specialChars.length; off++)
                if (attribute.indexOf(specialChars[off]) != -1)
                    return true;
            return false;
        }

        /**
         * Create a view named by the var attribute for the node the tag selects.
         *
         * @param tag
         * @param nodes current working nodes (for "../../..")
         * @throws DataSourceException
         */
        public void addQuery(QueryTag tag, DataSourceNode[] nodes) throws DataSourceException {
            // Drop any old view first, so an empty select leaves no view under this name.
            if (views.containsKey(tag.getAttribute("var"))) {
                views.remove(tag.getAttribute("var"));
            }
            if (tag.getNode().length() == 0)
                return; // technically argument error
            String id = "";
            String attr = null;
            if (tag.getNode().length() > 0) {
                try {
                    attr = parse(tag.getNode(), nodes, false, true).toString();
                    Node node2 = node.selectSingleNode(attr);
                    if (node2 != null)
                        id = node2.getUniquePath();
                    else id = null;
                } catch (Exception e) {
                    logger.warn("addQuery xpath=" + attr, e);
                    throw new DataSourceException("Invalid XPath: " + tag.getNode(), e, 1);
                }
            }
            views.put(tag.getAttribute("var"), new Dom4jView(id));
        }

        /**
         * Set the variable named by the var attribute from the tag's select,
         * or remove it if the select is empty.
         *
         * @param tag
         * @param nodes current working nodes (for "../../..")
         * @throws DataSourceException
         */
        public void addSet(SetTag tag, DataSourceNode[] nodes) throws DataSourceException {
            if (tag.getNode().length() > 0) {
                Object parsed = parse(tag.getNode(), nodes, false, selectOnSet);
                if (parsed == null) {
                    values.remove(tag.getAttribute("var"));
                    return;
                }
                String str = parsed.toString();
                // Mode 1 evaluates the select and stores the result. The other modes store the
                // substituted text.
                if (tag.getMode() == 1) {
                    // a variable cannot reference itself
                    String val = "${" + tag.getAttribute("var") + "}";
                    // A self-reference is rejected because the variable does not exist yet while
                    // it is being built.
                    if (str.indexOf(val) != -1)
                        throw new DataSourceException("You cannot use " + val + " when creating the variable " + val, 5);
                    String value;
                    try {
                        value = node.valueOf(str);
                    } catch (Exception ex) {
                        // A select that is not valid XPath is treated as arithmetic on variables.
                        value = SimpleEvaluator.evaluate(str, null).toString(); // pure variable math
                    }
                    str = value;
                }
                if (values.containsKey(tag.getAttribute("var")))
                    values.remove(tag.getAttribute("var"));
                values.put(tag.getAttribute("var"), str);
            } else values.remove(tag.getAttribute("var"));
        }

        /**
         * Select the value of the tag's node.
         *
         * @param tag   the tag
         * @param nodes current working nodes (for "../../..")
         * @return the value, or null if the node does not exist
         * @throws DataSourceException if there's an error parsing the XML
         */
        private String selectValue(BaseTag tag, DataSourceNode[] nodes) throws DataSourceException {
            Object parsed = parse(tag.getNode(), nodes, false, (tag.getMode() == 0));
            if (parsed == null)
                return null;
            String data = parsed.toString();
            // An empty select gives "", which differs from null, the value for a missing node.
            if (data.length() == 0)
                return "";
            // Non-zero modes return the substituted text without an XPath lookup.
            if (tag.getMode() != 0)
                return data;

            data = node.valueOf(data);
            // An empty value is returned as "" only when the node exists; otherwise the result is
            // null.
            if (data == null || data.length() == 0)
                if (!isExistingNode(tag, nodes))
                    return null;
            return data;
        }

        //
        // Iterator over a query
        //
        protected class Dom4jIterator implements DataSourceIterator {
            /**
             * list of rows from a query
             */
            private Iterator items;
            private Dom4jNode[] current;
            private int last;
            private int index;
            private int count;
            private ForEachTag tag;

            public Dom4jIterator(ForEachTag tag, DataSourceNode[] nodes) throws DataSourceException {
                int begin = tag.containsAttribute("begin") ? Integer.parseInt(tag.getAttribute("begin")) : 0;
                int step = tag.containsAttribute("step") ? Integer.parseInt(tag.getAttribute("step")) : 1;
                int end = tag.containsAttribute("end") ? Integer.parseInt(tag.getAttribute("end")) : Integer.MAX_VALUE;
                this.tag = tag;
                // Start one step before begin so the first next() lands exactly on begin. For
                // example, begin=2 and step=3 give index -1, and the first next() moves it to 2.
                index = -step + begin; // start just before this is found.
                count = 0;
                Object parsed = parse(tag.getNode(), nodes, false, true);
                String select = parsed == null ? null : parsed.toString();
                // An empty or null select gives an iterator whose hasNext() is always false.
                if (select == null || select.length() == 0) {
                    items = null;
                    return;
                }
                List nodes2 = node.selectNodes(select);
                // end is inclusive and capped at the last node. With 10 nodes and no end, last is
                // 9. With begin=0 and step=3, the groups start at 0, 3, 6 and 9, and the group at
                // 9 holds one node.
                last = Math.min(nodes2.size() - 1, end);
                // Start the list at begin, clamped to the list size so a begin past the end yields
                // no items.
                items = nodes2.listIterator(Math.min(begin, nodes2.size()));
                current = new Dom4jNode[step];
            }

            public ForEachTag getTag() {
                return tag;
            }

            public boolean hasNext() {
                if (items == null)
                    return false;
                int step = tag.containsAttribute("step") ? Integer.parseInt(tag.getAttribute("step")) : 1;
                return (index + step) <= last;
            }

            public Object next() {
                int step = tag.containsAttribute("step") ? Integer.parseInt(tag.getAttribute("step")) : 1;
                index += step;
                count++;
                // Each next() consumes a whole group of step nodes. Slots past the end of the
                // selection are set to null, so getNode(i) returns null for them.
                for (int i = 0; i < step; i++) {
                    if (!items.hasNext()) {
                        current[i] = null;
                        continue;
                    }
                    current[i] = Dom4jDataSource.this.new Dom4jNode((Node) items.next());
                }
                return current[0];
            }

            public DataSourceNode getNode(int i) {
                int step = tag.containsAttribute("step") ? Integer.parseInt(tag.getAttribute("step")) : 1;
                // The slot must lie within the current group, 0..step-1.
                AssertException._assert(0 <= i && i < step);
                return current[i];
            }

            /**
             * This may not be called.
             *
             * @throws UnsupportedOperationException
             */
            public void remove() throws UnsupportedOperationException {
                throw new UnsupportedOperationException("DataSourceIterator does not support remove");
            }

            /**
             * The index of the item last returned by next().
             *
             * @return the index
             */
            public int getIndex() {
                // This is the index of the first node in the current group, and it is what
                // ${status.index} shows.
                return index;
            }

            /**
             * The count of items iterated so far, counting from 1.
             *
             * @return the count
             */
            public int getCount() {
                return count;
            }

            /**
             * Returns whether the result returned by the last call to next() was
             * the first item being iterated.
             *
             * @return true if first
             */
            public boolean isFirst() {
                return (count == 1);
            }

            /**
             * Returns whether the result last returned by the last call to next()
             * was the last item being iterated.
             *
             * @return true if last
             */
            public boolean isLast() {
                // The last group is the one after which hasNext() is false.
                return !hasNext();
            }

            /**
             * No-op.
             */
            public void close() {
            }

            /**
             * Return the nodes of the current step. This is only useful for charts.
             *
             * @return the current nodes
             * @throws DataSourceException
             */
            public Object getResultSet() throws DataSourceException {
                DebugTrap.check();
                // This is the live group array, which next() overwrites.
                return current;
            }
        }
    }
}
