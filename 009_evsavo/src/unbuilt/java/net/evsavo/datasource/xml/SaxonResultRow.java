package net.evsavo.datasource.xml;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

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
import net.evsavo.env.DataSourceException;

import org.apache.log4j.Logger;

/**
 * Holds one row of the results.
 */
public class SaxonResultRow implements DataSourceResultRow
{
    /**
     * Log.
     */
    private static Logger log = Logger.getLogger(SaxonResultRow.class);

    /**
     * The actual node. (as a list of one in case the xPath does not work on XdmNodes and we have to treat a node list like a row of one)
     */
    private List<XdmItem> nodes = new ArrayList<XdmItem>();

    /**
     * The XmlDocument that we are extracting rows from.
     */
    private XdmNode xmlDocument;

    /**
     * The XPath builder.
     */
    private XPathCompiler xPath;

    /**
     * The query used to select this node.
     */
    private String query;

    /**
     * A row always holds exactly one item. The query is kept for getUniquePath and for getField
     * with a null name.
     */
    public SaxonResultRow(XdmItem node, XdmNode xmlDocument, XPathCompiler xPath, String query)
    {
        this.xmlDocument = xmlDocument;
        this.nodes.add(node);
        this.xPath = xPath;
        this.query = query;
    }

    public XPathCompiler getCompiler()
    {
        return xPath;
    }

    @Override
    public String[] getFieldNames()
    {
        String[] columnNames;

        List<Object> fieldNames = new ArrayList<Object>();

        // There is only ever one item, so this loop runs once.
        for (XdmItem xmlNode: nodes)
        {
            // An atomic item has no names, so its string value stands in as the single field name.
            // getField checks for this same string and returns the value.
            if (!(xmlNode instanceof XdmNode))
            {
                fieldNames.add(xmlNode.getStringValue());
                break;
            }

            XdmNode node = (XdmNode)xmlNode;

            // add the name of the current node if it is not an Element
            if (!node.getNodeKind().equals(XdmNodeKind.ELEMENT)) {
                fieldNames.add(node.getNodeName());
            }

            // add the names of the nodes attributes
            XdmSequenceIterator xmlNodes=node.axisIterator(Axis.ATTRIBUTE);

            while (xmlNodes.hasNext())
            {
                XdmItem curNode = xmlNodes.next();
                if ((curNode instanceof XdmNode) && (((XdmNode) curNode).getNodeName() != null))
                    fieldNames.add("@"+((XdmNode) curNode).getNodeName());
            }
            xmlNodes.close();

            // add the names of the children nodes
            xmlNodes = node.axisIterator(Axis.CHILD);

            while (xmlNodes.hasNext())
            {
                XdmItem curNode = xmlNodes.next();
                if ((curNode instanceof XdmNode) && (((XdmNode) curNode).getNodeName() != null))
                fieldNames.add(((XdmNode) curNode).getNodeName());
            }
            xmlNodes.close();

            // An element with no attributes and no named children, such as one holding only text,
            // still exposes one column under its own name.
            if (fieldNames.size()==0)
            {
                fieldNames.add(node.getNodeName());
            }
        }

        columnNames = new String[fieldNames.size()];

        for (int i = 0; i < fieldNames.size(); i++)
        {
            // A null entry stays null in the array instead of becoming the text "null".
            if (fieldNames.get(i)!=null) columnNames[i] = fieldNames.get(i).toString();
        }

        return columnNames;
    }

    @Override
    public Object getField(String fieldName, int curLevel) throws DataSourceException
    {
        String suffix="";

        XdmItem node=getNode(0);

        String origFieldName=fieldName;

        // fieldName can be null if the user entered a blank tag
        if (fieldName == null) {
            return getQuery();
        }
        // an empty row has no fields
        if (node == null)
            return null;

        // if the node is an atomic value the field name is usually the contains the value.
        // this code is to eliminate the xpath geFieldNames if might have found it atomic
        if (node.getStringValue().equals(fieldName))
        {
            return ((XdmAtomicValue) node).getValue();
        }

        // if there is an attribute field that starts with @ we need a special search.
        if (fieldName.indexOf("@")!=-1)
        {
            XdmItem contextNode = nodes.get(0);

            XPathSelector v;
            XPathExecutable ex = null;
            try
            {
                ex = xPath.compile(fieldName);
            }
            catch (SaxonApiException e)
            {
                throw new DataSourceException("could not compile xpath", 1);
            }
            v = ex.load();
            // set the context node to the current node .. if there is a need to expand queries use a different loop
            try
            {
              v.setContextItem(contextNode);
            }
            catch (SaxonApiException e)
            {
                throw new DataSourceException("could not set xpath context", 0);
            }

            XdmValue results;
            try
            {
              results = v.evaluate();
            }
            catch(Exception e)
            { //todo: not sure what is being caught here
                throw new DataSourceException("Could not evaluate attribute field: " + fieldName , e, 8);
            }
            // Only the first result is used. With no result, the code falls through to the element
            // search below.
            if(results.size() > 0)
            {
                return results.itemAt(0).getStringValue();      //attributes will have string data.
            }
        }

        // actual field value
        Object obj = null;


        // use the field name to find the element that contains the field value
        int slashPos = fieldName.indexOf('/');

        ArrayList<String> fieldNames= new ArrayList<String>();

        int fieldNameIndex=0;
        ArrayList<XdmNode> childrenNodes= new ArrayList<XdmNode>();

        while (slashPos!=-1)
        {
            String currentFieldName =fieldName.substring(0,slashPos);
            if (currentFieldName.contains(":"))
                currentFieldName=currentFieldName.split(":")[1];
            fieldNames.add(currentFieldName);
            fieldName=fieldName.substring(slashPos+1);
            slashPos=fieldName.indexOf('/');
        }

        fieldNames.add(fieldName);

        // fieldname is a field on an object
        for (int i = 0 ; i < node.size();i++)
        {
            // a leaf element row named as the field is its own value
            if (node instanceof XdmNode&&!node.isAtomicValue() && (String.valueOf(((XdmNode)node).getNodeName()).equals(fieldName))
                && !((XdmNode)node).children(c -> c.getNodeKind() == XdmNodeKind.ELEMENT).iterator().hasNext())
            {
                try
                {
                    obj = ((XdmAtomicValue)((XdmNode) node).getTypedValue()).getValue();
                    QName primativeResolvedType = ((XdmAtomicValue) ((XdmNode) node).getTypedValue()).getPrimitiveTypeName();
                    if (primativeResolvedType.equals(QName.XS_DATE) && obj instanceof String)
                    {
                        // A new format is built on each use because SimpleDateFormat is not
                        // thread-safe. If parsing fails, obj stays the original string.
                        SimpleDateFormat dFormat = new SimpleDateFormat("yyyy-MM-dd");
                        try
                        {
                            obj=dFormat.parse((String)obj);
                        } catch (ParseException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    if (primativeResolvedType.equals(QName.XS_DATE_TIME) && obj instanceof String)
                    {
                        SimpleDateFormat dFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
                        try
                        {
                            obj=dFormat.parse((String)obj);
                        } catch (ParseException e)
                        {
                            e.printStackTrace();
                        }
                    }

                    return obj;
                }
                catch (SaxonApiException e)
                {
                    throw new DataSourceException("Could not get field: " + fieldName, e, 0);
                }
            }
            else if (!node.itemAt(i).isAtomicValue())
            {
                // This walks the children. When a child matches the current step, the iterator is
                // switched to that child's children and the step index moves on. For
                // "items/item/name" it descends through "items" and then "item". Children named
                // "name" are collected at every level visited.
                XdmSequenceIterator atts = ((XdmNode) node).axisIterator(Axis.CHILD);
                while (atts.hasNext())   //todo: shouldn't this be any not all?  (or any if all fails?)
                {
                    String currentFieldName = fieldName;
                    if (currentFieldName.contains(":")) currentFieldName = currentFieldName.split(":")[1];
                    XdmNode currentNode = (XdmNode) atts.next();
                    // TODO: Clean this function up so that we aren't iterating over the children nodes more than once

                    // if context was /root/sites/site/items/item/name and query was /root/sites/site
                    // fields will be 0 = root, 1= sites, 2=site., will have found root and sites
                    if (currentFieldName.equals(String.valueOf(currentNode.getNodeName()))) childrenNodes.add(currentNode);
                    // The last step is only ever matched, never descended into.
                    if (fieldNameIndex < (fieldNames.size()-1)&&fieldNames.size()>1)
                    {
                        currentFieldName = fieldNames.get(fieldNameIndex);
                        if (currentFieldName.equals(String.valueOf(currentNode.getNodeName())))
                        {
                            atts = ((XdmNode) currentNode).axisIterator(Axis.CHILD);
                            fieldNameIndex++;
                        }
                    }
                }
            }
        }

        // Field was found more than once in with multiple values so just return the path
        if (childrenNodes.size()>1||childrenNodes.size()>0&&((XdmItem)childrenNodes.get(0)).size()>1||childrenNodes.size()>0&&curLevel==0)
        {
            return getUniquePath() + '/' + origFieldName + suffix;
        }

        // if no value was found return the strValue of the Node; value or query may also be false if the fetched result is the same as the column name (or the column names are no X)
        if (!childrenNodes.isEmpty())
        {

            XdmItem finalNode = childrenNodes.get(0);
            QName primativeResolvedType=null;
            if (finalNode.isAtomicValue())
            {
                obj = ((XdmAtomicValue)finalNode).getValue();
                primativeResolvedType = ((XdmAtomicValue) finalNode).getPrimitiveTypeName();
            }
            else
            {
                try
                {
                    obj = ((XdmAtomicValue) ((XdmNode) finalNode).getTypedValue()).getValue();
                    primativeResolvedType = ((XdmAtomicValue) ((XdmNode) finalNode).getTypedValue()).getPrimitiveTypeName();
                } catch (SaxonApiException e)
                {
                    throw new DataSourceException("Failed to get field " + origFieldName, e, 1);
                }
            }

            if (primativeResolvedType.equals(QName.XS_DATE) && obj instanceof String)
            {
                // If parsing fails here, the error is only printed and obj keeps its string value.
                SimpleDateFormat dFormat = new SimpleDateFormat("yyyy-MM-dd");
                try
                {
                    obj = dFormat.parse((String) obj);
                }
                catch (ParseException e)
                {
                    e.printStackTrace();
                }
            }
            if (primativeResolvedType.equals(QName.XS_DATE_TIME) && obj instanceof String)
            {
                SimpleDateFormat dFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
                try
                {
                    obj = dFormat.parse((String) obj);
                }
                catch (ParseException e)
                {
                    log.error(e);
                }
            }
        }
        // Nothing matched. The row's string value is kept only when the comparison below is false;
        // otherwise the result is null.
        if (obj == null)
        {
            obj = (Object)nodes.get(0).getStringValue();

            if (obj != fieldName)
            {
                // field name is not here
                obj = null;
            }
        }
        return obj;
    }

    /**
     * Only xs:date and xs:dateTime strings are converted; every other value is returned unchanged.
     * Unlike getField, a parse failure here throws. primitiveName must not be null.
     */
    private Object convertToDateIfNeeded(Object objectValue, QName primitiveName) throws DataSourceException
    {
        if (primitiveName.equals(QName.XS_DATE) && objectValue instanceof String)
        {
            SimpleDateFormat dFormat = new SimpleDateFormat("yyyy-MM-dd");

            try
            {
                objectValue=dFormat.parse((String)objectValue);
            } catch (ParseException e)
            {
                throw new DataSourceException("Failed to parse date on select " + getQuery(), e, 1);
            }
        }

        if (primitiveName.equals(QName.XS_DATE_TIME) && objectValue instanceof String)
        {
            SimpleDateFormat dFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
            try
            {
                objectValue=dFormat.parse((String)objectValue);
            } catch (ParseException e)
            {
                throw new DataSourceException("Failed to parse date on select " + getQuery(), e, 1);
            }
        }

        return objectValue;
    }

    /**
     * col is ignored. Every column returns the value of the row's single item, and an empty row
     * returns null.
     */
    @Override
    public Object getValue(int col) throws DataSourceException
    {
        try {
            if (nodes.size() == 0)
                return null;
            else {

                Object obj = null;


                XdmItem xdmNode = nodes.get(0);
                QName primitiveName = null;

                // An atomic item carries its own type. For a node, its typed value is used
                // instead.
                if(xdmNode instanceof XdmAtomicValue) {
                    primitiveName =  ((XdmAtomicValue) xdmNode).getPrimitiveTypeName();
                    obj = ((XdmAtomicValue) xdmNode).getValue();
                } else if (xdmNode instanceof XdmNode){  //todo: when can this be false case?
                    primitiveName = ((XdmAtomicValue) ((XdmNode) xdmNode).getTypedValue()).getPrimitiveTypeName();
                    obj = ((XdmAtomicValue) ((XdmNode) xdmNode).getTypedValue()).getValue();
                }


                if (obj == null) { //todo: when can this happen
                    return null;
                }

                // Conversion only happens once a non-null value has been found, so primitiveName
                // has already been set.
                obj = convertToDateIfNeeded(obj, primitiveName);
                return obj;
            }
        } catch (SaxonApiException e){
            throw new DataSourceException("Failed to get value from select " + getQuery(), e, 1);
        }

    }

    /**
     * This changes the query field itself: the " order by " clause is removed for good, so later
     * calls and getQuery see the shortened query.
     */
    @Override
    public String getUniquePath()
    {
        String uniqueQuery;

        // Check to see if there are any order by statements, if there are we can ignore them for processing
        if (query.contains(" order by "))
        {
          query = query.substring(0, query.indexOf(" order by "));
          if (query.startsWith("@"))
            query = query.substring(1);
        }

        // if we have no result rows, just return the query
        if (nodes.isEmpty())
        {
            return query;
        }

        // query returned attributes, not nodes
        if (!(nodes.get(0) instanceof XdmNode))
        {
            uniqueQuery = query;
            try
            {
              XPathExecutable xPathExecutable = xPath.compile(uniqueQuery);
                XPathSelector v = xPathExecutable.load();
                v.setContextItem(xmlDocument);
                XdmValue result = v.evaluate();


                for (XdmItem nodeFromResult: result)
                {
                    if (nodeFromResult instanceof XdmNode&&nodeFromResult.toString().equals(nodes.get(0).toString())) {
                      XdmNode xMLNode = (XdmNode)nodeFromResult;
                      return Navigator.getAbsolutePath(xMLNode.getUnderlyingNode()).toString();
                    }
                }
            }
            catch (SaxonApiException e)
            {
                log.error(e);
            }

            return query;
        }

        // A node row is located directly by its own absolute path.
        uniqueQuery = Navigator.getAbsolutePath(((XdmNode)nodes.get(0)).getUnderlyingNode()).toString();


        return uniqueQuery;
    }

    /**
     * Only index 0 is valid. Any other index is logged and gives null rather than an exception.
     */
    public XdmItem getNode(int index)
    {
        if ((index >= 0) && (index < nodes.size()))
          return nodes.get(index);

        log.error(String.format("Index out of bounds: getNode(%d)", index));
        return null;
    }

    public XdmNode getXmlDocument()
    {
        return xmlDocument;
    }

    @Override
    public String getQuery()
    {
        return query;
    }
}
