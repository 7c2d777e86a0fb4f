/*
 * Runs an XPath query, optionally followed by an " order by" clause, against a parsed XML document
 * through Saxon's s9api, and exposes the resulting items as result rows. The constructor does all
 * the work up front. It strips the sort clause, evaluates the query with positional parameters
 * bound as $p1, $p2 and so on, and falls back to evaluating comma-separated parts one at a time if
 * the whole query fails. It then sorts, either inside XPath or in Java. getFirst, getRowIterator
 * and getUniquePath only read the resulting item list, wrapping items in SaxonResultRow objects
 * that share this document, compiler and query text.
 */
package net.evsavo.datasource.xml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathExecutable;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.tree.util.Navigator;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultSet;
import net.evsavo.env.Checks;
import net.evsavo.env.DataSourceException;
import org.apache.log4j.Logger;
import net.evsavo.util.TextUtils;
import net.evsavo.util.datetime.DateTimeValue;
import net.evsavo.util.number.NumberUtil;

public class SaxonResultSet implements IDataSourceResultSet {

    /**
     * Result items in final order; filled once by the constructor and only read afterwards, except
     * through RowIterator.remove.
     */
    private ArrayList<XdmItem> nodes;
    private String query;
    private XdmNode xmlDocument;
    private XPathCompiler xPath;
    private static Logger log = Logger.getLogger(SaxonResultSet.class);

    /**
     * The query is kept verbatim, including any " order by" clause, so getResultSetQuery and the
     * rows see the text the caller passed in.
     */
    protected SaxonResultSet (XdmNode document, String query, XPathCompiler xPath, List params) throws SaxonApiException, DataSourceException {
        this.query = query;
        this.xPath = xPath;
        this.xmlDocument = document;
        nodes = getQueryResults(query, params);
    }

    public ArrayList<XdmItem> getQueryResults() {
        return nodes;
    }

    private ArrayList<XdmItem> getQueryResults(String query, List params)throws SaxonApiException, DataSourceException{
        ArrayList<XdmItem> nodes = new ArrayList<XdmItem>();
        XdmValue nodeSet = null;
        String sortKey = "";
        // Only the first " order by" splits the text: for "items/item order by name descending",
        // sortKey becomes "name descending" and the query becomes "items/item".
        if(query.contains(" order by ")) {
            sortKey = query.substring(query.indexOf(" order by ") + " order by ".length()).trim();
            query = query.substring(0, query.indexOf(" order by ")).trim();
        }
        // A format template wrapped around the query; the plain "%s" leaves the query unchanged
        // when no XPath-side sort is built.
        String sortQuery = "%s";
        if (!TextUtils.isNullOrEmpty(sortKey)) {
            boolean hasAscending = false, hasDescending = false;
            StringBuilder sortNodes = new StringBuilder();
            String[] sortKeyList = sortKey.split(",");
            for (String key : sortKeyList) {
                String keyTrim = key.trim();
                String lcKey = keyTrim.toLowerCase();
                // Only a suffix is stripped, so "name descending" yields "name " with a trailing
                // space. Keys with no direction word count as ascending.
                if(lcKey.endsWith("descending")) {
                    sortNodes.append("$node/").append(keyTrim.substring(0, keyTrim.length() - "descending".length())).append(", " );
                    hasDescending = true;
                }
                else if(lcKey.endsWith("ascending")) {
                    sortNodes.append("$node/").append(keyTrim.substring(0, keyTrim.length() - "ascending".length())).append(", " );
                    hasAscending = true;
                }
                else {
                    sortNodes.append("$node/").append(keyTrim).append(", " );
                    hasAscending = true;
                }
            }
            // With mixed directions no XPath sort is built and sortKey is kept, so the Java-side
            // sort below handles each key with its own direction.
            if(hasAscending && hasDescending) {
                Checks.trap();
            }
            // The inline function below needs higher-order functions, which Saxon-HE lacks; there
            // the Java-side sort below runs instead.
            else if(xPath.getProcessor().getUnderlyingConfiguration().isLicensedFeature(Configuration.LicenseFeature.PROFESSIONAL_EDITION)) {
                // Removes the trailing ", " left by the last key, so the function returns a
                // sequence of all key values.
                sortNodes.delete(sortNodes.length() - ", ".length(), sortNodes.length());
                // For one descending key the text becomes roughly "sort(items/item, (),
                // function($node) { $node/name }) => reverse()". Reversing the whole ascending
                // result flips every key, which is valid only because the directions are not mixed
                // here.
                sortQuery = "sort(%s, (), function($node) { " + sortNodes.toString() + " })";
                if(hasDescending)
                    sortQuery += " => reverse()";
                // Clearing the key means the Java-side sort below runs only when ascending and
                // descending keys are mixed, or without higher-order functions.
                sortKey = "";
            }
        }
        // Records whether the query holds a comma; a comma is the only case in which a failed
        // evaluation is retried part by part.
        int commaInd = query.indexOf(',');
        try{
            nodeSet = evaluateQuery(String.format(sortQuery, query), params);
            // A successful evaluation disables the comma fallback below.
            commaInd = -1;
        }catch(SaxonApiException e){
            if(commaInd == -1) {
                log.error("Query '" + query + "' threw exception: " + e.getMessage(), e);
                throw e;
            }
        }
        // Fallback for a comma-separated query that failed as a whole. Each part is evaluated on
        // its own. For "a,b,c", the first item of a's result and the first item of b's result are
        // added here. The loop ends after c, and all of c's items are added by the block below.
        if(commaInd != -1){
            String newQuery = query.substring(0, commaInd);
            String remainingQuery = query.substring(commaInd + 1);
            while (!newQuery.equals("")){
                try{
                    Checks.trap();
                    nodeSet = evaluateQuery(String.format(sortQuery, newQuery), params);
                }catch(SaxonApiException e){
                    log.error("Query '" + newQuery + "' from (" + query + ") threw exception: " + e.getMessage(), e);
                    throw e;
                }
                Checks.trap();
                commaInd = remainingQuery.indexOf(',');
                if(commaInd != -1){
                    newQuery = remainingQuery.substring(0, commaInd);
                    remainingQuery = remainingQuery.substring(commaInd + 1);
                    if(nodeSet.size() > 0)
                        nodes.add(nodeSet.itemAt(0));
                }
                else {
                    newQuery = remainingQuery;
                    remainingQuery = "";
                }
                //make sure the last node is added to the nodes list
                if(commaInd == -1 && !newQuery.equals("") && nodeSet != null && nodeSet.size() > 0) {
                    nodes.add(nodeSet.itemAt(0));
                }
            }
        }
        // nodeSet holds either the whole-query result or the last comma part's result; all its
        // items are appended.
        if(nodeSet != null){
            for(int i = 0; i < nodeSet.size(); i++)
                nodes.add(nodeSet.itemAt(i));
            //add sort
            if(!TextUtils.isNullOrEmpty(sortKey)) {
                String[] sortKeyList = sortKey.split(",");
                // Keys are applied from last to first. Because List.sort is stable, the first key
                // ends up as the primary order and later keys break its ties.
                for(int i = sortKeyList.length-1; i >= 0; i--) {
                    String sKey = sortKeyList[i].trim();
                    boolean sortIsAttr = false;
                    // The "@" is checked after trimming, so "@id descending" sorts by attribute
                    // id.
                    if(sKey.startsWith("@")) {
                        sKey = sKey.substring(1);
                        sortIsAttr = true;
                    }
                    boolean descend = false;
                    if(sKey.toLowerCase().contains("descending")) {
                        descend = true;
                        // The minus one also drops the space before the direction word: in "name
                        // descending" the index is 5, so sKey becomes "name".
                        int endInd = sKey.toLowerCase().indexOf("descending") -1;
                        sKey = sKey.substring(0, endInd);
                    }
                    else if(sKey.toLowerCase().contains("ascending")) {
                        int endInd = sKey.toLowerCase().indexOf("ascending") -1;
                        sKey = sKey.substring(0, endInd);
                    }
                    // A "def:" prefix is dropped, so "def:price" sorts by the key "price".
                    if(sKey.contains(":")) {
                        String[] parts = sKey.split(":");
                        if(parts[0].equals("def"))
                            sKey = parts[1];
                        else  {
                            Checks.trap();
                        }
                        sKey = sKey.trim();
                    }
                    sortNodes(nodes, sKey, sortIsAttr, descend);
                }
            }
        }
        return nodes;
    }

    /**
     * Compiles the expression for every call, then evaluates it with the document as the context
     * item.
     */
    private XdmValue evaluateQuery(String xpathQuery, List<Object> params) throws DataSourceException,SaxonApiException {
        XPathExecutable exec = xPath.compile(xpathQuery);
        XPathSelector selector = exec.load();
        selector.setContextItem(xmlDocument);
        XdmAtomicValue xdmValue;
        // Parameters bind by position: the first list entry becomes $p1, the second $p2. Any value
        // SaxonQueryHelper cannot convert aborts the query with an ILLEGAL_VAR
        // DataSourceException.
        for(int index = 0; index < params.size(); index++) {
            xdmValue = SaxonQueryHelper.createAtomicValue(params.get(index));
            if (xdmValue == null) {
                log.warn("Could not convert param of type " + params.get(index).getClass().getTypeName());
                throw new DataSourceException("Could not convert param of type " + params.get(index).getClass().getTypeName(), xpathQuery, DataSourceException.ILLEGAL_VAR);
            }
            selector.setVariable(new QName("p" + (index + 1)), xdmValue);
        }
        return selector.evaluate();
    }

    /**
     * Sorts the list in place by one key. Item pairs with no comparable value return 0, so the
     * stable sort keeps their earlier relative order.
     */
    private void sortNodes(ArrayList<XdmItem> nodes, String sortKey, boolean sortIsAttr, boolean descending) {
        Comparator<XdmItem> comparator = new Comparator(){

            private int compareAttributes(XdmNode node1, XdmNode node2, String sortKey) {
                String attr1 = node1.getAttributeValue(new QName(sortKey));
                String attr2 = node2.getAttributeValue(new QName(sortKey));
                // A node missing the attribute counts as equal to any other node.
                if (attr1 != null && attr2 != null)
                    return attr1.compareTo(attr2);
                return 0;
            }

            public int compareItems(XdmItem item1, XdmItem item2){
                // Items that are not both nodes, such as atomic values, are ordered by plain
                // string comparison.
                if(!(item1 instanceof XdmNode) || !(item2 instanceof XdmNode)){
                    assert !(item1 == null || item2 == null);
                    return item1.getStringValue().compareTo(item2.getStringValue());
                }
                XdmNode node1 = (XdmNode) item1;
                XdmNode node2 = (XdmNode) item2;
                if(sortIsAttr)
                    return compareAttributes(node1, node2, sortKey);
                XdmSequenceIterator iter1 = null, iter2 = null;
                // "." compares the nodes' own string values through the self axis.
                if(sortKey.equals(".")) {
                    iter1 = node1.axisIterator(Axis.SELF,
                            node1.getNodeName());
                    iter2 = node2.axisIterator(Axis.SELF,
                            node2.getNodeName());
                }
                else if(sortKey.contains("/")) {
                    String key = sortKey;
                    // Walks one path step at a time. ".." moves both nodes to their parents, and
                    // any other step moves to the first child with that name. For "../group/@rank"
                    // the nodes climb to their parents, descend to the first group child, and then
                    // compare the rank attributes.
                    while(key.contains("/")) {
                        String subKey = key.substring(0, key.indexOf("/"));
                        if(subKey.equals("..")) {
                            node1 = node1.getParent();
                            node2 = node2.getParent();
                        }
                        else {
                            iter1 = node1.axisIterator(Axis.CHILD,
                                            new QName(subKey));
                            iter2 = node2.axisIterator(Axis.CHILD,
                                            new QName(subKey));
                            // If either node lacks the step, the pair compares as equal.
                            if(!iter1.hasNext() || !iter2.hasNext())
                                return 0;
                            node1 = (XdmNode) iter1.next();
                            node2 = (XdmNode) iter2.next();
                        }
                        key = key.substring(key.indexOf("/") + 1);
                    }
                    if(key.startsWith("@"))
                       return compareAttributes(node1, node2, key.substring(1));
                    iter1 = node1.axisIterator(Axis.CHILD,
                            new QName(key));
                    iter2 = node2.axisIterator(Axis.CHILD,
                            new QName(key));
                }
                else {
                    // A single step name is resolved as a lexical QName against each node's
                    // in-scope namespaces, so a prefixed key can match.
                    iter1 = node1.axisIterator(Axis.CHILD,
                            new QName(sortKey, node1));
                    iter2 = node2.axisIterator(Axis.CHILD,
                            new QName(sortKey, node2));
                }
                if(iter1.hasNext() && iter2.hasNext()){
                    String val1 = iter1.next().getStringValue();
                    String val2 = iter2.next().getStringValue();
                    // Values are tried as numbers first, then as dates, and finally as strings.
                    // For example, "10" and "9" compare numerically, so 9 sorts first, while a
                    // string comparison would put "10" first.
                    Number num1 = NumberUtil.parseLocalized(val1, null);
                    Number num2 = NumberUtil.parseLocalized(val2, null);
                    if(num1 != null && num2 != null)
                        return NumberUtil.compare(num1, num2);
                    else{
                        DateTimeValue val1Date = DateTimeValue.parseAuto(val1);
                        DateTimeValue val2Date = DateTimeValue.parseAuto(val2);
                        if(val1Date != null && val2Date != null)
                            return val1Date.compareTo(val2Date);
                        else
                            return val1.compareTo(val2);
                    }
                }
                return 0;
            }

            @Override
            public int compare(Object o, Object o1) {
                return compareItems((XdmItem)o, (XdmItem)o1);
            }
        };
        // Descending order reverses this comparator only, so earlier keys applied by the caller
        // keep their own direction.
        if(descending)
            comparator = Collections.reverseOrder(comparator);
        nodes.sort(comparator);
    }

    /**
     * Returns a document path to the item matching the first result by string value, or otherwise
     * the query text with any sort clause removed.
     */
    public String getUniquePath(String query) throws SaxonApiException {
        //query can have a sort key, have to parse that off
        if(query.contains(" order by ")) {
            query = query.substring(0, query.indexOf(" order by "));
            if(query.startsWith("@"))
                query = query.substring(1);
        }
        if(!nodes.isEmpty()) {
            XdmValue mySiblings = xPath.evaluate(query, xmlDocument);
            for(Iterator iterator = mySiblings.iterator(); iterator.hasNext(); ) {
                XdmItem sibling = (XdmItem) iterator.next();
                // The match is by string value, so the first of several equal-valued items in
                // document order wins, whichever one the first result actually came from.
                if (sibling.getStringValue().equals(nodes.get(0).getStringValue())) {
                    return Navigator.getPath(((XdmNode) sibling).getUnderlyingNode());
                }
            }
        }
        return query;
    }

    @Override
    public String getResultSetQuery() {
        return query;
    }

    public boolean isEmpty() {
        return nodes.size() == 0;
    }

    @Override
    public void close() {

    }

    @Override
    public IDataSourceResultRow getFirst() {
        // An empty result yields null rather than an exception.
        if(nodes.size() < 1)
            return null;
        return new SaxonResultRow(nodes.get(0), xmlDocument, this.xPath, query);
    }

    private boolean isValidQuery(String query) {
        return TextUtils.isPathExpression(query, false);
    }

    @Override
    public Iterator getRowIterator() {
        return new RowIterator(nodes.iterator());
    }

    private class RowIterator implements Iterator {

        private Iterator<XdmItem> iterator;

        private RowIterator(Iterator<XdmItem> it) {
            iterator = it;
        }

        @Override
        public void remove() {
            // Removing through a row iterator also removes the item from the result list that
            // later calls read.
            iterator.remove();
        }

        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }

        public IDataSourceResultRow nextRow() {
            XdmItem item = iterator.next();
            return new SaxonResultRow(item, xmlDocument, xPath, query);
        }

        @Override
        public Object next() {
            return nextRow();
        }
    }
}
