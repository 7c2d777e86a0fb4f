/*
 * Evaluates XPath queries against one parsed document and converts between query parameters,
 * results and query text for the generic data source layer. getQueryResults wraps each query in a
 * result set built from the document and compiler the helper was constructed with.
 * substituteVariables fills the markers in a query, and fixQuery rewrites a query before it runs.
 */
package net.evsavo.datasource.xml;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.s9api.ItemType;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.evsavo.datasource.abstract_datasource.IDataSourceQueryHelper;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultSet;
import net.evsavo.datasource.abstract_datasource.VarResults;
import net.evsavo.env.DataSourceException;

public class SaxonQueryHelper implements IDataSourceQueryHelper {

    private XdmNode xmlDocument;
    private XPathCompiler xPathCompiler;

    public SaxonQueryHelper(XdmNode document, XPathCompiler xPath) {
        xmlDocument = document;
        xPathCompiler = xPath;
    }

    public SaxonResultSet getQueryResults(String query, String tagType) throws DataSourceException {
        try {
            // A null query yields no result set rather than an error. Any other failure is
            // reported as INVALID_SELECT together with the query text.
            if (query == null) return null;
            return makeResultSet(xmlDocument, query, xPathCompiler);
        } catch (Exception e) {
            throw new DataSourceException("Failed to evaluate query", query, e, DataSourceException.INVALID_SELECT);
        }
    }

    protected SaxonResultSet makeResultSet(XdmNode xmlDocument, String query, XPathCompiler xpath) throws SaxonApiException, DataSourceException {
        // Each result set gets its own new list.
        return new SaxonResultSet(xmlDocument, query, xpath, new ArrayList());
    }

    /**
     * A query parameter as an XPath atomic value; a date becomes an xs:date as in
     * substituteVariables. Null when the value has no atomic form.
     */
    static XdmAtomicValue createAtomicValue(Object value) {
        if (value == null)
            return null;
        try {
            // The date is formatted in the JVM's default time zone, as in substituteVariables.
            if (value instanceof Date)
                return new XdmAtomicValue(new SimpleDateFormat("yyyy-MM-dd").format(value), ItemType.DATE);
            return XdmAtomicValue.makeAtomicValue(value);
        } catch (IllegalArgumentException | SaxonApiException e) {
            return null;
        }
    }

    protected XPathCompiler getXpathCompiler() {
        return xPathCompiler;
    }

    /**
     * Each value fills the next "~^|" marker, left to right. Values beyond the last marker change
     * nothing, and queryParts and parameters are not read.
     */
    public String substituteVariables(String[] queryParts, Object toInsert[], String querytext, List<VarResults> parameters) throws DataSourceException {
        String paramMarker = "~^|";
        StringBuffer queryTextSB = new StringBuffer(querytext);
        for (Object objToInsert : toInsert) {
            if (objToInsert instanceof SaxonResultRow) {
                String nodeIndex = ((SaxonResultRow) objToInsert).getUniquePath();
                // A row is inserted as its unique path, unless its query equals that path and its
                // first item is atomic. In that case the atomic value is unwrapped and inserted
                // like a plain value below.
                if (!((SaxonResultRow)objToInsert).getQuery().equals(nodeIndex) || !(((SaxonResultRow)objToInsert).getNode(0) instanceof XdmAtomicValue)){
                    replace(queryTextSB, paramMarker, nodeIndex);
                    continue;
                } else {
                    objToInsert = ((SaxonResultRow)objToInsert).getNode(0);
                    objToInsert = ((XdmAtomicValue)objToInsert).getValue();
                }
            }
            if (objToInsert instanceof SaxonResultSet) {
                replace(queryTextSB, paramMarker, ((SaxonResultSet) objToInsert).getResultSetQuery());
            } else if (objToInsert instanceof Boolean) {
                // A boolean becomes an XPath function call, e.g. true becomes "true()".
                replace(queryTextSB, paramMarker, String.valueOf(objToInsert) + "()");
            } else {
                if(objToInsert instanceof Date){
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                    objToInsert = format.format(objToInsert);
                    // A date becomes an xs:date constructor around its yyyy-MM-dd text.
                    replace(queryTextSB, paramMarker, "xs:date(\""+String.valueOf(objToInsert)+"\")");
                    continue;
                }
                // A string that is not a path is quoted only when the query has square brackets.
                // For example, "abc" into "/a[b=~^|]" gives "/a[b="abc"]", but into "/a/~^|" it is
                // inserted bare.
                if (objToInsert instanceof String && !isValidQuery((String) objToInsert)
                        && querytext.contains("[") && querytext.contains("]")) {
                    replace(queryTextSB, paramMarker, '"' + String.valueOf(objToInsert) + '"');
                } else {
                    replace(queryTextSB, paramMarker, String.valueOf(objToInsert));
                }
            }
        }
        return String.valueOf(queryTextSB);
    }

    /**
     * Replaces only the first occurrence and does nothing when the marker is absent.
     */
    private static void replace(StringBuffer rtn, String strOld, String strNew) {
        int pos = rtn.indexOf(strOld, 0);
        if (pos != -1)
            rtn.replace(pos, pos + strOld.length(), strNew);
    }

    /**
     * Rows and result sets give the string value of their first item only. An empty set or a
     * missing item gives null.
     */
    public String valueToString(Object object) throws DataSourceException {
        if(object == null){
            return null;
        }
        if (object instanceof String) {
            return (String) object;
        } else if(object instanceof SaxonResultRow) {
            // Takes only the first node of the row
            return ((SaxonResultRow)object).getNode(0).getStringValue();
        } else if(object instanceof SaxonResultSet) {
            // Takes only the first result of SaxonResultSet
            SaxonResultSet srs = (SaxonResultSet) object;
            if(srs.getFirst() == null) return null;

            SaxonResultRow resultRow = (SaxonResultRow) srs.getFirst();
            XdmItem item = resultRow.getNode(0);
            if(item == null) return null;
            return item.getStringValue();
        }
        return object.toString();
    }

    public Iterator selectNodes(IDataSourceResultSet resultSet) {
        if (resultSet != null) {
            return resultSet.getRowIterator();
        } else {
            return Collections.<IDataSourceResultRow>emptyList().iterator();
        }
    }

    /**
     * A result set is valid when its first item has non-empty text. Any other value, null
     * included, is valid unless it is the empty string.
     */
    public boolean isValidSet(Object value) {
        if (value instanceof SaxonResultSet) {
            if (((SaxonResultSet) value).getQueryResults().isEmpty()) return false;
            value = ((SaxonResultSet) value).getQueryResults().get(0).itemAt(0).getStringValue();
        }
        return !"".equals(value);
    }

    /**
     * A result set is keyed by its query text and anything else by toString, so a null argument
     * throws.
     */
    public String getValueFromKey(Object o) {
        if (o instanceof SaxonResultSet) {
            return (((SaxonResultSet)o).getResultSetQuery());
        } else {
            return o.toString();
        }
    }

    /**
     * "." or anything containing a slash counts as a query. For example, "a/b" does, while "a"
     * does not.
     */
    public boolean isValidQuery(String query) {
        if (query.equals(".")) return true;
        return (query.indexOf('/') != -1);
    }

    public String fixQuery(String query, IDataSourceResultRow resultRow) throws DataSourceException {
        // A path such as "./a" is rewritten to ".//a", a descendant search. ".//a" itself is left
        // unchanged.
        if (query.startsWith(".") && query.indexOf("/") == 1 && !query.startsWith(".//")) {
            query = "./" + query.substring(query.indexOf('/'));
        }
        if (query.startsWith("!"))
            query = query.substring(1);
        // Put the row's path in front of a function or arithmetic expression that has no path
        if ((query.contains("(") && query.contains(")")) || query.contains("div") || query.contains("mod") || query.contains("+") || query.contains("-")) {
            // For example, "count(x)" with row path "/r/item[1]" becomes "/r/item[1]/count(x)". A
            // hyphen inside a name also triggers the rewrite.
            if (!query.contains("/") && resultRow != null) {
                query = resultRow.getUniquePath() + '/' + query;
            }
        }
        String tempQuery = query;
        // The slash count is the split length minus one. "/a" splits into two parts, giving 1, so
        // it becomes the descendant search "//a". "/a/b" gives 2 and stays unchanged.
        int numSlash = tempQuery.split("/").length - 1;
        if (numSlash <= 1 && query.startsWith("/")) {
            query = '/' + query;
        }
        return query;
    }


    /**
     * The query is returned unchanged.
     */
    public Object resultSetToString(String query) {
        return query;
    }

}
