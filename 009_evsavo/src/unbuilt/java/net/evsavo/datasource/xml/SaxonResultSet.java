package net.evsavo.datasource.xml;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.xpath.XPathExpressionException;

import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XPathCompiler;
import net.sf.saxon.s9api.XPathExecutable;
import net.sf.saxon.s9api.XPathSelector;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmSequenceIterator;
import net.sf.saxon.s9api.XdmValue;
import net.evsavo.datasource.abstract_datasource.DataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.DataSourceResultSet;
import net.evsavo.util.StringUtils2;

/**
 * Holds the results.
 */

public class SaxonResultSet implements DataSourceResultSet
{
    /**
     * The rows of fields and values.
     */
    private ArrayList<SaxonResultRow> rows = new ArrayList<SaxonResultRow>();

    /**
     * The actual node.
     */
    private ArrayList<XdmItem> nodes = new ArrayList();

    /**
     * Optional sort key, If a sort option is selected by the user this will hold the sort key. "key" for json or "name" e.g for xml.
     */
    private String sortKey = "";

    /**
     * The XPath query.
     */
    private String query;

    /**
     * The nodes found by the querry
     */
    private  ArrayList<XdmItem> queryResults;

    /**
     * The XmlDocument that we are extracting rows from.
     */
    private XdmNode xmlDocument;

    /**
     * The XPath builder.
     */
    private XPathCompiler xPath;

    /**
     * One row is created per result item, in sorted order. A query that matches nothing leaves the
     * set empty. A query that does not compile throws SaxonApiException.
     */
    public SaxonResultSet(XdmNode xmlDocument, String query, XPathCompiler xPath) throws XPathExpressionException, SaxonApiException
    {
        this.query = query;
        this.xPath = xPath;
        this.xmlDocument = xmlDocument;

        // The list returned is the nodes field itself, so getQueryResults() and the rows share its
        // order.
        queryResults = getQueryResults(query);
        if (queryResults!=null) {
            for (XdmItem node : queryResults) {
                rows.add(new SaxonResultRow(node, this.xmlDocument, this.xPath, query));
            }
        }
    }

    public ArrayList<XdmItem> getQueryResults()
    {
        return queryResults;
    }


    /**
     * The steps are: remove the " order by " clause into sortKey, compile and run what remains
     * against the document root, add the results to nodes, then sort nodes in place.
     */
    private ArrayList<XdmItem> getQueryResults(String query) throws XPathExpressionException, SaxonApiException
    {


        int commaPos = query.indexOf(',');

        XdmValue queryResults = null;
        boolean attributeSort=false;
        // Process query, remove sort
        if (query.contains(" order by ")){
            // 10 is the length of " order by ". For example, "/r/item order by @id descending"
            // gives sortKey "id descending", attributeSort true and query "/r/item". A leading "@"
            // on the first key makes every key an attribute sort.
            sortKey = query.substring(query.indexOf(" order by ")+10).trim();
            if (sortKey.startsWith("@")){
                sortKey = sortKey.substring(1);
                attributeSort=true;
            }
            query = query.substring(0, query.indexOf(" order by ")).trim();
        }
        // This compiles before the validity check, so a query that does not compile throws even
        // when it would go to the comma branch.
        XPathExecutable ex = xPath.compile(query);
        XPathSelector v = ex.load();
        v.setContextItem(this.xmlDocument);


        // If  we just have one node with no comas process the xpath and get the node
        if (isValidQuery(query))
        {
            queryResults=v.evaluate();
        }
        else if (commaPos != -1)
        {
            // May have more than one node selection if there are comas in the string, if there a multiple xpaths
            // assume that the comas are separating these queries and featch them one at a time if they are valid xpaths
            String tempFieldName=query;
            String fieldName= query.substring(0,commaPos);
            tempFieldName = tempFieldName.substring(commaPos + 1);
            // Todo: -->  process this so that this all needs to be solved is if one of the multiple field names pass the evalutaion values process this query using that field
            while (!fieldName.equals(""))
            {

                // Non root context pull the matching field node,  root ignore
                if (isValidQuery(fieldName))
                {
                    ex = xPath.compile(query);

                    v = ex.load();
                    v.setContextItem(this.xmlDocument);
                    queryResults=v.evaluate();
                }


                commaPos = tempFieldName.indexOf(',');
                if (commaPos != -1)
                {
                    fieldName= tempFieldName.substring(0,commaPos);
                    tempFieldName = tempFieldName.substring(commaPos + 1);
                }
                else
                {
                    fieldName = tempFieldName;
                    tempFieldName="";
                }
            }
        }

        if (queryResults!=null)
        {

            // An empty result gives null, and the constructor then creates no rows.
            if (queryResults.size()==0)
            {
                return null;
            }

            // Items are appended to nodes, not put in place of it, so this method must run only
            // once per instance. The constructor makes that single call.
            for (int i=0; i < queryResults.size(); i++)
            {
               nodes.add(queryResults.itemAt(i));
            }


            if (!sortKey.equals(""))
            {
                String[] sortKeys = sortKey.split(",");

                // Keys are applied last to first. Collections.sort is stable, so the first key
                // ends up as the main order. For "a, b descending", items are sorted by b
                // descending and then by a; items with equal a keep their b order.
                for (int i = (sortKeys.length-1); i>=0; i--)
                {
                    String currentSort=sortKeys[i];
                    boolean desending = false;
                    if (currentSort.toLowerCase().contains("descending"))
                    {
                        desending=true;
                        // The text up to the character before the keyword is kept, so "price
                        // descending" becomes "price".
                        currentSort=currentSort.substring(0,currentSort.toLowerCase().indexOf("descending")-1);
                    }
                    else if (currentSort.toLowerCase().contains("ascending"))
                    {
                        currentSort=currentSort.substring(0,currentSort.toLowerCase().indexOf("ascending")-1);
                    }

                    // The namespace prefix is dropped, so "ns:price" sorts on the child named
                    // "price".
                    if (currentSort.contains(":"))
                        currentSort=currentSort.split(":")[1];
                    currentSort = currentSort.trim();

                    sortNodes(nodes, currentSort, attributeSort, desending);
                }
            }
        }
        return nodes;
    }

    /**
     * For node pairs, this compares the attribute, or else the first child with that name. "."
     * compares each node's own string value. Values are compared as numbers if both parse, then as
     * dates if both parse, then as text. If either node lacks the attribute or child, they count as
     * equal and keep their order. Non-node items are compared by string value.
     */
    private void sortNodes(final ArrayList<XdmItem> nodes, final String fieldName, final boolean attributeOnly, final boolean descending)
    {
        Comparator<Object> comparator = new Comparator<Object>()
        {
            @Override
            public int compare(Object o1, Object o2)
            {
                if (o1 instanceof XdmNode && o2 instanceof XdmNode) {

                    if (attributeOnly)
                    {
                        String a1 = ((XdmNode) o1).getAttributeValue(new QName(fieldName));
                        String a2 = ((XdmNode) o2).getAttributeValue(new QName(fieldName));
                        if (a1 == null || a2 == null)
                            return 0;
                        return a1.compareTo(a2);
                    }
                    else
                    {
                        XdmSequenceIterator it1;
                        XdmSequenceIterator it2;

                        if (fieldName.equals("."))
                        {

                            it1 = ((XdmNode)o1).axisIterator(Axis.SELF, ((XdmNode)o1).getNodeName());
                            it2 = ((XdmNode)o2).axisIterator(Axis.SELF, ((XdmNode)o2).getNodeName());
                        }
                        else
                        {
                            it1=((XdmNode)o1).axisIterator(Axis.CHILD, new QName(fieldName));
                            it2=((XdmNode)o2).axisIterator(Axis.CHILD, new QName(fieldName));
                        }


                        if (it1.hasNext() && it2.hasNext())
                        {
                            String field1= it1.next().getStringValue();
                            String field2= it2.next().getStringValue();

                            // Numeric comparison puts "9" before "10", where text order would put
                            // "10" first.
                            if (parseableAsDouble(field1) &&
                                    parseableAsDouble(field2))
                            {
                                Double d1 = Double.parseDouble(field1);
                                Double d2 = Double.parseDouble(field2);
                                return d1.compareTo(d2);
                            }
                            else
                            {
                                Date d1 = parseAsDate(field1);
                                Date d2 = parseAsDate(field2);

                                if (d1 != null && d2 != null)
                                    return d1.compareTo(d2);
                                else
                                    return field1.compareTo(field2);
                            }
                        }
                        else
                        {
                            return 0;
                        }
                    }
                }
                else {
                    assert o1!=null && o2!=null;

                    return (((XdmItem) o1).getStringValue().compareTo((((XdmItem) o2).getStringValue())));
                }
            }
        };

        // Reversing the comparator still leaves equal items in their current order, because the
        // sort is stable.
        if (descending) comparator=Collections.reverseOrder(comparator);

        Collections.sort(nodes, comparator);
    }

    /**
     * Matches decimal, hexadecimal, NaN and Infinity forms. Each may have a sign, exponent, f/d
     * suffix and surrounding characters up to 0x20. Examples are "1e3", " -2.5d " and "0x1p4".
     * Only matching strings reach Double.parseDouble.
     */
    private boolean parseableAsDouble(String str)
    {
        final String Digits     = "(\\p{Digit}+)";
        final String HexDigits  = "(\\p{XDigit}+)";
        // an exponent is 'e' or 'E' followed by an optionally
        // signed decimal integer.
        final String Exp        = "[eE][+-]?"+Digits;
        final String fpRegex    =
                ("[\\x00-\\x20]*"+  // Optional leading "whitespace"
                        "[+-]?" + // Optional sign character
                        "(NaN|" +           // "NaN" string
                        "Infinity|" +       // "Infinity" string
                          // A decimal floating-point string representing a finite positive
                          // number without a leading sign has at most five basic pieces:
                          // Digits . Digits ExponentPart FloatTypeSuffix
                          //
                          // Since this method allows integer-only strings as input
                          // in addition to strings of floating-point literals, the
                          // two sub-patterns below are simplifications of the grammar
                          // productions from the Java Language Specification.

                          // Digits . Digits ExponentPart_opt FloatTypeSuffix_opt
                        "((("+Digits+"(\\.)?("+Digits+"?)("+Exp+")?)|"+

                          // . Digits ExponentPart_opt FloatTypeSuffix_opt
                        "(\\.("+Digits+")("+Exp+")?)|"+

                          // Hexadecimal strings
                        "((" +
                          // 0[xX] HexDigits ._opt BinaryExponent FloatTypeSuffix_opt
                        "(0[xX]" + HexDigits + "(\\.)?)|" +

                          // 0[xX] HexDigits_opt . HexDigits BinaryExponent FloatTypeSuffix_opt
                        "(0[xX]" + HexDigits + "?(\\.)" + HexDigits + ")" +

                        ")[pP][+-]?" + Digits + "))" +
                        "[fFdD]?))" +
                        "[\\x00-\\x20]*");// Optional trailing "whitespace"

        return Pattern.matches(fpRegex, str);
    }

    /**
     * Tries a plain date first, then a date-time. Null means neither pattern parsed. parse(String)
     * only needs the start of the text to match, so date-time text is read by the first pattern
     * and its time part is ignored.
     */
    private Date parseAsDate(String field)
    {
        SimpleDateFormat dFormat = new SimpleDateFormat("yyyy-MM-dd");

        Date date = null;
        try
        {
            date = dFormat.parse(field);
            return date;
        }
        catch (ParseException e)
        {
        }

        dFormat = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ssZ");

        try
        {
            date = dFormat.parse(field);
            return date;
        }
        catch (ParseException e)
        {
        }

        return null;
    }

    @Override
    public String getQuery()
    {
        return query;
    }

    @Override
    public DataSourceResultRow getRow(int index)
    {
        // An index at or past the end gives null. A negative index still throws from ArrayList.
        if (rows.size()>index)
        {
            return rows.get(index);
        }
      else {return null;}
    }

    @Override
    public int getSize()
    {
        if (rows.size()>0)
            return rows.size();
        else
        return 0;
    }

    @Override
    public List getRows()
    {
        // This returns the internal list, so changes made by a caller affect this result set.
        return rows;
    }

    /**
     * Checks whether the query can be evaluated directly.
     *
     * @param str
     * @return
     */
    private boolean isValidQuery(String str)
    {
        return StringUtils2.needsEvaluation(str, false);

    }

    public Object getNodeValue(int i) throws SaxonApiException
    {
        // This indexes nodes, which is the sorted list used for the rows. A node that reports
        // itself atomic gives its typed value; anything else gives its string value.
        if (nodes.size()>=i&&(nodes.get(i)instanceof XdmNode&&((XdmNode)nodes.get(i)).isAtomicValue()))
        {
            return ((XdmNode)nodes.get(i)).getTypedValue();
        } else if (nodes.size()>=i)
        {
            return nodes.get(i).getStringValue();
        }
        return null;
    }
}
