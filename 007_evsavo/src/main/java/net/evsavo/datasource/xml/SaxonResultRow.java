package net.evsavo.datasource.xml;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.om.AbsolutePath;
import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathExecutable;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmNodeKind;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.tree.util.Navigator;
import net.evsavo.datasource.abstract_datasource.DataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.FieldResult;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Checks;
import net.evsavo.util.StringUtil;

import org.apache.log4j.Logger;

/*
 * Implements getField(), etc for XML using Saxon9.
 */
public class SaxonResultRow extends DataSourceResultRow {

    private static Logger log = Logger.getLogger(SaxonResultRow.class);

    private List<XdmItem> nodes = new ArrayList<>(); // list of XdmItem's (an XdmItem is either an atomic value, possibly of a type (like a number) or an XdmNode.)
    private XdmNode xmlDocument;
    private XPathCompiler xPath;
    private String query;

    public SaxonResultRow(XdmItem node, XdmNode rootNode, XPathCompiler xPath, String query) {
        xmlDocument = rootNode;

        // A null node leaves the row empty, and getValue then returns null.
        if (node != null) {
            nodes.add(node);
        }
        this.xPath = xPath;
        this.query = query;
    }

    /**
     * Get the names of all the fields in the query result: the attributes and child elements of each node.
     *
     * @return A string array mirroring the record names.
     */
    @Override
    public String[] getFieldNames() {
        // not using the index because there may be levels between the parent and the field name, which we
        // do not want to return as well (includes all nodes under the parent
        List<Object> temp = new ArrayList<Object>();
        for (XdmItem item : nodes) {
            // An atomic item contributes its own text as the only name and ends the scan.
            if (!(item instanceof XdmNode)) {
                temp.add(item.getStringValue());
                break;
            }
            XdmNode node = (XdmNode) item;
            // Non-element nodes, such as attributes or text, contribute their own name.
            if (!node.getNodeKind().equals(XdmNodeKind.ELEMENT))
                temp.add(node.getNodeName());

            XdmSequenceIterator iter = node.axisIterator(Axis.ATTRIBUTE);
            while (iter.hasNext()) {
                XdmItem attr = iter.next();
                // Attribute names are prefixed with '@' so they can be passed back to getFieldEx
                // as XPath.
                if ((attr instanceof XdmNode) && (((XdmNode) attr).getNodeName() != null))
                    temp.add("@" + ((XdmNode) attr).getNodeName());
            }
            iter.close();

            iter = node.axisIterator(Axis.CHILD);
            while (iter.hasNext()) {
                XdmItem child = iter.next();
                if ((child instanceof XdmNode) && (((XdmNode) child).getNodeName() != null))
                    temp.add(((XdmNode) child).getNodeName());
            }
            iter.close();

            // The node's own name is used only when nothing was collected. This happens for an
            // element with no attributes and no named children.
            if (temp.size() == 0)
                temp.add(node.getNodeName());
        }

        // The array has one slot per collected entry. Null names leave null slots rather than
        // being removed.
        String[] keys = new String[temp.size()];
        for (int i = 0; i < temp.size(); i++) {
            if (temp.get(i) != null)
                keys[i] = temp.get(i).toString();
        }

        return keys;
    }

    /**
     * Get the value of a field in the query result
     *
     * @param fieldName The name of the field to return.
     * @param mode      MODE_VALUE, MODE_PARENT, MODE_ROW, or MODE_KEY
     * @return the requested field or null
     */
    @Override
    public FieldResult getFieldEx(String fieldName, int mode, String tagType) throws DataSourceException {
        String attr = "";

        XdmItem childNodes = getNode(0);
        String origFieldName = fieldName;
        if (fieldName != null) {
            // An empty row has no fields.
            if (childNodes == null)
                return new FieldResult(null, mode);
            // look for direct match, not path leading to it
            if (childNodes.getStringValue().equals(fieldName)) {
                Checks.note();
                return new FieldResult(((XdmAtomicValue) childNodes).getValue(), 1);
            }

            // check for node attribute
            if (fieldName.indexOf("@") != -1) {
                XdmItem node = nodes.get(0);
                XPathExecutable executable = null;
                try {
                    executable = xPath.compile(fieldName);
                } catch (SaxonApiException e) {
                    throw new DataSourceException("could not compile xpath", DataSourceException.INVALID_SELECT);
                }
                XPathSelector selector = executable.load();
                try {
                    selector.setContextItem(node);
                } catch (SaxonApiException e) {
                    throw new DataSourceException("could not set xpath context", DataSourceException.UNKNOWN);
                }

                XdmValue item;
                try {
                    item = selector.evaluate();
                } catch (Exception e) {
                    throw new DataSourceException("Could not evaluate attribute field: " + fieldName, e, DataSourceException.UNKNOWN_VAR);
                }

                if (item.size() > 0) {
                    try {
                        if (item instanceof XdmNode) {
                            XdmNode xdmNode = (XdmNode) item;
                            String nodeName = xdmNode.getNodeName().toString();
                            // this is getting the child node so getting the actual node value.
                            if (fieldName.equals(nodeName) || fieldName.equals("@" + nodeName)) {
                                Object val = ((XdmAtomicValue) xdmNode.getTypedValue()).getValue();
                                QName type = ((XdmAtomicValue) xdmNode.getTypedValue()).getPrimitiveTypeName();
                                val = convertToDateIfNeeded(val, type);
                                return new FieldResult(val, 1);
                            }
                        }
                    } catch (Exception e) {
                        Checks.note();
                    }

                    return new FieldResult(item.itemAt(0).getStringValue(), 1);
                }
            }

            // find the child and then the field on that
            Object ret = null;
            int slash = fieldName.indexOf('/');
            ArrayList<String> queryParts = new ArrayList<>();
            ArrayList<XdmItem> listSubNodes = new ArrayList<>();
            int partsCounter = 0;
            // This splits the field into path steps and strips the prefix from every step but the
            // last. "ns:a/ns:b/c" gives ["a", "b", "c"]. After the loop fieldName holds only the
            // last step, which is why origFieldName is kept for messages and paths. Only the text
            // after the first ':' survives, so "x:y:z" yields "y".
            while (slash != -1) {
                String queryPart = fieldName.substring(0, slash);
                // use last part, not namespace for any portion with a ':'
                if (queryPart.contains(":"))
                    queryPart = queryPart.split(":")[1];
                queryParts.add(queryPart);
                fieldName = fieldName.substring(slash + 1);
                slash = fieldName.indexOf('/');
            }
            // add final item
            queryParts.add(fieldName);

            for (int i = 0; i < childNodes.size(); i++) {
                // A leaf element row named as the field is its own value.
                if (childNodes instanceof XdmNode && !childNodes.isAtomicValue() && String.valueOf(((XdmNode) childNodes).getNodeName()).equals(fieldName)
                        && !((XdmNode) childNodes).children(c -> c.getNodeKind() == XdmNodeKind.ELEMENT).iterator().hasNext()) {
                    Object val;
                    QName type;
                    try {
                        val = ((XdmAtomicValue) ((XdmNode) childNodes).getTypedValue()).getValue();
                        type = ((XdmAtomicValue) ((XdmNode) childNodes).getTypedValue()).getPrimitiveTypeName();
                    } catch (SaxonApiException e) {
                        throw new DataSourceException("Could not get field: " + fieldName, e, DataSourceException.UNKNOWN);
                    }
                    val = convertToDateIfNeeded(val, type);

                    Checks.note();
                    return new FieldResult(val, 1);
                } else if (!childNodes.itemAt(i).isAtomicValue()) {
                    // need to find which axis, and then find the field name
                    XdmSequenceIterator iterator = ((XdmNode) childNodes).axisIterator(Axis.CHILD);
                    String localFieldName = fieldName;
                    // use last part, not namespace for any portion with a ':'
                    if (localFieldName.contains(":"))
                        localFieldName = localFieldName.split(":")[1];
                    while (iterator.hasNext()) {
                        XdmNode node = (XdmNode) iterator.next();
                        String strNodeName = String.valueOf(node.getNodeName());
                        // TODO: Implement child level query check. For now we are returning deepest items that match fieldName e.g /tutorial/location/state or /tutorial/state
                        if ((partsCounter == queryParts.size() - 1)) {
                            // Match current fieldname/last item or null
                            boolean isWildcardMatch = localFieldName.equals("*") && !StringUtil.isNullOrEmpty(strNodeName) && !strNodeName.equals("null");
                            // "*" matches any child with a real name. Other names must match
                            // exactly.
                            if (isWildcardMatch || localFieldName.equals(strNodeName)) {
                                // Add to sub-node list
                                listSubNodes.add(node);
                            }
                        }

                        if (partsCounter < queryParts.size() - 1) {
                            // fieldname is multi-level; match the first item as part of fieldname.
                            if (queryParts.size() > 1) {
                                // When a step matches, the search switches to that child's
                                // children and advances one step. Each match therefore moves one
                                // level deeper, and the remaining siblings at the old level are
                                // not examined.
                                if (queryParts.get(partsCounter).equals(strNodeName)) {
                                    iterator = node.axisIterator(Axis.CHILD);
                                    partsCounter++;
                                }
                            }
                        }
                    }
                }
            }

            // pull out the fields if possible
            if (listSubNodes.size() > 1 || (nodes.size() > 0 && nodes.get(0).size() > 1) || (listSubNodes.size() > 0 && mode == 0)) {
                // we've searched for a single value and this is not the desired result
                return new FieldResult(getUniquePath() + '/' + origFieldName + attr, 0);
            } else if (!listSubNodes.isEmpty()) {
                // Convert the result to the return value if possible (this might be a <user><field>MG<int>5</int></field....)
                XdmItem node = listSubNodes.get(0);
                if (node.isAtomicValue()) {
                    Object val = ((XdmAtomicValue) node).getValue();
                    QName type = ((XdmAtomicValue) node).getPrimitiveTypeName();
                    ret = convertToDateIfNeeded(val, type);
                    mode = 1;
                } else {
                    try {
                        XdmAtomicValue atomicValue = (XdmAtomicValue) ((XdmNode) node).getTypedValue();
                        Object val = atomicValue.getValue();
                        QName type = atomicValue.getPrimitiveTypeName();
                        ret = convertToDateIfNeeded(val, type);

                        // A single scalar was extracted, so the result is reported as a value.
                        mode = 1;
                    } catch (SaxonApiException e) {
                        throw new DataSourceException("Failed to get field " + origFieldName, e, DataSourceException.INVALID_SELECT);
                    }
                }
            }

            // The row's own text is used only when it equals the final path step. Otherwise the
            // result stays null.
            if (ret == null) {
                // is the top node all there is, then use that value
                ret = nodes.get(0).getStringValue();
                if (!fieldName.equals(ret))
                    ret = null;
            }
            return new FieldResult(ret, mode);
        }

        Checks.note();
        return new FieldResult(getUniquePath(), 0);
    }

    /**
     * Only String values typed xs:date or xs:dateTime are converted. Everything else is returned
     * unchanged. A value that does not parse is raised as a DataSourceException that names the
     * query.
     */
    private Object convertToDateIfNeeded(Object val, QName type) throws DataSourceException {
        if (!(val instanceof String))
            return val;

        if (type.equals(QName.XS_DATE)) {
            try {
                return LocalDate.parse((String) val);
            } catch (Exception e) {
                throw new DataSourceException("Failed to parse date on select " + getQuery(), e, DataSourceException.INVALID_SELECT);
            }
        }

        if (type.equals(QName.XS_DATE_TIME)) {
            try {
                // A Z or hh:mm offset is kept; without one, the date-time is read as local time and
                // placed in the JVM's default zone.
                if (((String) val).matches(".*(Z|[+-]\\d\\d:\\d\\d)"))
                    return ZonedDateTime.parse((String) val);
                return LocalDateTime.parse((String) val).atZone(ZoneId.systemDefault());
            } catch (Exception e) {
                throw new DataSourceException("Failed to parse date on select " + getQuery(), e, DataSourceException.INVALID_SELECT);
            }
        }

        return val;
    }

    /**
     * Get the value of the (first and probably only) field in the record.
     *
     * @param mode MODE_VALUE, MODE_PARENT, MODE_ROW, or MODE_KEY
     * @return the value of the requested field.
     */
    @Override
    public Object getValue(int mode, String tagType) throws DataSourceException {
        // An empty row has no value.
        if (nodes.size() == 0)
            return null;
        XdmItem node = nodes.get(0);

        QName type = null;

        Object val = null;
        if (node instanceof XdmAtomicValue) {
            type = ((XdmAtomicValue) node).getPrimitiveTypeName();
            val = ((XdmAtomicValue) node).getValue();
        }
        // some nodes (<zip>12345</zip>) will get here but not all (<accountHolder><zip>12345</zip</accountHolder> does not)
        else if (node instanceof XdmNode) {
            // When the typed value cannot be read, the node's text is used and treated as
            // xs:string.
            try {
                type = ((XdmAtomicValue) ((XdmNode) node).getTypedValue()).getPrimitiveTypeName();
                val = ((XdmAtomicValue) ((XdmNode) node).getTypedValue()).getValue();
            } catch (SaxonApiException e) {
                type = QName.XS_STRING;
                val = node.getStringValue();
            }
        }

        if (val != null)
            return convertToDateIfNeeded(val, type);

        Checks.note();
        return null;
    }

    /**
     * Get the value of a field in the query result
     *
     * @param index the 0-based index of the field to return.
     * @param mode  MODE_VALUE, MODE_PARENT, MODE_ROW, or MODE_KEY
     * @return the requested field or null
     */
    @Override
    public FieldResult getFieldEx(int index, int mode, String tagType) throws DataSourceException {
        // The index refers to the order of getFieldNames(). An index past the end raises
        // DataSourceException.
        String[] names = getFieldNames();
        if (index < names.length)
            return getFieldEx(names[index], mode, tagType);

        throw new DataSourceException("Could not find field at index " + index, DataSourceException.UNKNOWN);
    }

    @Override
    public String getUniquePath() throws DataSourceException {
        // This rewrites the stored query on the first call, so later calls and getQuery() see the
        // shortened form. A query of "/a/b order by x" becomes "/a/b". A leading "@" is dropped
        // only when an order-by clause was present.
        if (this.query.contains(" order by ")) {
            this.query = this.query.substring(0, this.query.indexOf(" order by "));
            if (this.query.startsWith("@"))
                this.query = this.query.substring(1);
        }

        if (this.nodes.isEmpty()) {
            return this.query;
        }

        // first node may be a field while all the rest that are returned are actual 'rows'
        if (this.nodes.get(0) instanceof XdmNode) {
            // A node row is identified by its own absolute path, written with namespace URIs
            // rather than prefixes.
            AbsolutePath path = Navigator.getAbsolutePath(((XdmNode) this.nodes.get(0)).getUnderlyingNode());
            return path.getPathUsingUris();
        } else {
            // evaluate the query from the document root and find the node whose text matches the atomic value
            try {
                XPathExecutable exe = xPath.compile(this.query);
                XPathSelector selector = exe.load();
                selector.setContextItem(this.xmlDocument);

                XdmValue siblings = selector.evaluate();
                for (Iterator iterator = siblings.iterator(); iterator.hasNext(); ) {
                    XdmItem sibling = (XdmItem) iterator.next();
                    if (!(sibling instanceof XdmNode))
                        continue;
                    Object value = this.nodes.get(0);
                    if (value != null && sibling.toString().equals(value.toString())) {
                        AbsolutePath path = Navigator.getAbsolutePath(((XdmNode) sibling).getUnderlyingNode());
                        return path.toString();
                    }
                }
            } catch (SaxonApiException ex) {
                log.error(ex);
                throw new DataSourceException("Failed to evaluate query " + this.query + ".", DataSourceException.INVALID_SELECT);
            }
            // No node matched the value, so the query itself serves as the path.
            return this.query;
        }
    }

    /**
     * An out-of-range index is logged and returns null rather than throwing.
     */
    public XdmItem getNode(int i) {
        if (0 <= i && i < nodes.size())
            return nodes.get(i);
        log.error(String.format("Index out of bounds: getNode(%d)", i));
        return null;
    }

    public XdmNode getXmlDocument() {
        return xmlDocument;
    }

    @Override
    public String getQuery() {
        return this.query;
    }

}
