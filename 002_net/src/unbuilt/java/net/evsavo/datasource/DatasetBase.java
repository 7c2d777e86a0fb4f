package net.evsavo.datasource;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.evsavo.datasource.dom4j.Dom4jDataset;
import net.evsavo.datasource.dom4j.Dom4jDatasetField;
import net.evsavo.datasource.jdbc.JdbcDataset;
import net.evsavo.datasource.jdbc.JdbcDatasetField;
import net.evsavo.env.TraceException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement;
import net.evsavo.env.xml.XmlNodeList;

/**
 * <p>The base dataset for all dataset types.</p>
 * <p/>
 * <p>This class is immutable</p>
 */
public class DatasetBase {

    private String name;
    private String select;
    private String description;
    private Map fieldMap;

    /**
     * Create the new dataset.
     *
     * @param name        The data set's name.
     * @param select      The XPath that selects the child of root in xml; DB table name straight out of rpt
     *                    file for db data sources.
     * @param description The data set's description.
     * @param fields      The fields in the data set, List of DatasetField objects.
     */
    public DatasetBase(String name, String select, String description, List fields) {
        this.name = name;
        this.select = select;
        this.description = description;

        // Fields are keyed by field name, so a later field with the same name replaces the earlier
        // one. An empty list gives an empty map, and a null list throws NullPointerException.
        this.fieldMap = new HashMap();
        Iterator iter = fields.iterator();
        while (iter.hasNext()) {
            DatasetField cur = (DatasetField) iter.next();
            fieldMap.put(cur.getFieldName(), cur);
        }
    }

    /**
     * Interface to the dataset.
     *
     * @return the dataset's name
     */
    public String getName() {
        return name;
    }

    /**
     * Interface to the dataset.
     *
     * @return The XPath that selects the child of root in xml; DB table name straight out of rpt
     *         file for db data sources
     */
    public String getSelect() {
        return select;
    }

    /**
     * Interface to the dataset.
     *
     * @return The description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Interface to the dataset.
     *
     * @param fieldName The name of the field
     * @return Field or null if not found.
     */
    public DatasetField getField(String fieldName) {
        // The lookup matches the key exactly, so a name that differs only in case is not found.
        return (DatasetField)fieldMap.get(fieldName);
    }


    /**
     * Read in a pod file and return an array of datasets.
     *
     * @param pod            The pod file.
     * @param datasourceName The name of the datasource to return
     * @return N datasets, or null if datasource not found. No datasets in the datasource returns array length zero.
     * @throws TinyException if parsing or file IO error.
     */
    public static DatasetBase[] readPod(InputStream pod, String datasourceName)
            throws TinyException {
        XmlDocument doc = XmlDocument.parse(pod);
        // A null name is treated as the empty string, so it only matches a datasource whose name
        // attribute is empty.
        if (datasourceName == null)
            datasourceName = "";
        // The name goes through xpathLiteral so that quote characters in it stay inside the
        // literal and cannot change the expression.
        XmlElement ds = (XmlElement) doc.selectNode("/user-defined-tags/datasources/datasource[@name=" + xpathLiteral(datasourceName) + "]");
        if (ds == null)
            return null;

        // A missing or unsupported full-type is rejected with IllegalArgumentException, not
        // TinyException, so callers catching only TinyException will not see it.
        String fulltype = ds.getAttributeValue("full-type");
        if (fulltype == null)
            throw new IllegalArgumentException("datasource must have full-type attribute");
        boolean xml = false;
        if (fulltype.equals("XmlDataSourceInfo"))
            xml = true;
        else if (!fulltype.equals("AdoDataSourceInfo"))
            throw new IllegalArgumentException("only support datasource full-type='AdoDataSourceInfo' & " +
                    "full-type='XmlDataSourceInfo'. Do not support " + fulltype);

        XmlNodeList datasets = ds.selectNodes("./datasets/dataset");
        TraceException.traceIf(datasets.size() == 0);
        // An empty datasource returns a zero-length array whose runtime type matches the source
        // kind. This keeps it distinct from the null returned when the datasource is not found.
        if (datasets.size() == 0)
            return xml ? (DatasetBase[]) new Dom4jDataset[0] : new JdbcDataset[0];

        List result = new ArrayList();
        for (Iterator iter1 = datasets.iterator(); iter1.hasNext();) {
            XmlElement cur = (XmlElement) iter1.next();
            XmlNodeList fields = cur.selectNodes("./fields/field");
            List fieldList = new ArrayList();
            for (Iterator iter2 = fields.iterator(); iter2.hasNext();) {
                XmlElement curField = (XmlElement) iter2.next();
                DatasetField dsf;
                // XML fields have no db-type attribute. Only the JDBC branch reads it.
                if (xml)
                    dsf = new Dom4jDatasetField(curField.getAttributeValue("field-name"), curField.getAttributeValue("column-name"),
                            curField.getAttributeValue("description"), DatasetField.TYPE_COLUMN);
                else
                    dsf = new JdbcDatasetField(curField.getAttributeValue("field-name"), curField.getAttributeValue("db-type"),
                            curField.getAttributeValue("column-name"), curField.getAttributeValue("description"),
                            DatasetField.TYPE_COLUMN);
                // Every field read from a pod file is TYPE_COLUMN; TYPE_VALUE fields never come
                // from here.
                fieldList.add(dsf);
            }
            DatasetBase ds2;
            if (xml)
                ds2 = new Dom4jDataset(cur.getAttributeValue("name"), cur.getAttributeValue("select"),
                        cur.getAttributeValue("description"), fieldList);
            else
                ds2 = new JdbcDataset(cur.getAttributeValue("name"), cur.getAttributeValue("select"),
                        cur.getAttributeValue("description"), fieldList);
            result.add(ds2);
        }
        // Unlike the empty case, the array type here is always DatasetBase[], even though every
        // element is one subtype.
        return (DatasetBase[]) result.toArray(new DatasetBase[result.size()]);
    }

    /**
     * Quote a value as an XPath string literal so quotes in it cannot change the expression.
     *
     * @param value The value to quote.
     * @return The XPath literal for the value.
     */
    private static String xpathLiteral(String value) {
        // An XPath literal has no escape character, so pick the quote the value lacks. If it has
        // both, split at each single quote, e.g. O'Brien "x" becomes concat('O', "'", 'Brien
        // "x"').
        if (value.indexOf('\'') < 0)
            return "'" + value + "'";
        if (value.indexOf('"') < 0)
            return "\"" + value + "\"";
        // The double quotes left in the value are harmless here because every piece is wrapped in
        // single quotes.
        StringBuffer out = new StringBuffer("concat('");
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch == '\'')
                out.append("', \"'\", '");
            else
                out.append(ch);
        }
        out.append("')");
        return out.toString();
    }


}
