/*
 * Static helpers that the report engine calls for platform-specific work: a shared property table,
 * factories for chart and XML data sources, URL encoding for tags, type and boxing shims, and a
 * reader that turns a template's user-defined-tags XML into dataset definitions. XML text parsed
 * here goes through createSAXReader before being wrapped in a Dom4jDataSource. readPod finds one
 * datasource element by name, uses its full-type to choose between the XPath and JDBC dataset and
 * field classes, and builds one dataset per dataset element, each holding its fields.
 */
package net.evsavo.env;

import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import net.evsavo.chart.ChartRenderer;
import net.evsavo.chart.chartdirector.ChartDirectorRenderer;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.datasource.DatasetBase;
import net.evsavo.datasource.DatasetField;
import net.evsavo.datasource.dom4j.Dom4jDataSource;
import net.evsavo.datasource.dom4j.XPathDataset;
import net.evsavo.datasource.dom4j.XPathDatasetField;
import net.evsavo.datasource.jdbc.JdbcDataset;
import net.evsavo.datasource.jdbc.JdbcDatasetField;
import net.evsavo.datasource.xml.SaxonDataSource;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNodeList;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.DOMWriter;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class EvsavoWrapper {
    public static final String noMergePath = "../NoMerge/";

    /**
     * One table shared by all callers; setProperties replaces the reference itself, so later
     * addProperty calls write into the caller's Properties object.
     */
    private static Properties properties = new Properties();
    public static void setProperties(Properties props) {
        properties = props;
    }
    public static void addProperty(String name, String value) {
        properties.setProperty(name, value);
    }
    public static String getProperty(String name) {
        return properties.getProperty(name);
    }
    /**
     * A missing property counts as false; the value is trimmed and lower-cased, so " Yes " and
     * "ON" are true while "2" or "y" are false.
     */
    public static boolean getBooleanProperty(String name) {
        String b = getProperty(name);
        if (b == null)
            b = "";
        b = b.trim().toLowerCase();
        return ((b.equals("true")) || (b.equals("1")) || (b.equals("yes")) || (b.equals("on")));
    }

    public static ChartRenderer createDefaultChartProvider() {
        return new ChartDirectorRenderer();
    }

    public static DataSourceProvider createXmlDatasource(InputStream xml) throws DataConnectionException {
        return new Dom4jDataSource(xml);
    }

    public static String encodeUTF8(byte[] bytes) throws UnsupportedEncodingException {
        return new String(bytes, "utf-8");
    }

    /**
     * Adjust an encoding name - utf-8 becomes UTF8.
     * @param encoding the encoding name.
     * @return the encoding.
     */
    public static String adjustEncoding(String encoding) {
        // The encoding must not be null; names other than utf-8 in any case are returned
        // unchanged.
        if (encoding.equalsIgnoreCase("utf-8"))
            return "UTF8";
        return encoding;
    }

    /**
     * Both external entity features are switched off, and the resolver answers every entity with
     * empty input, so a DOCTYPE that points at an outside file is read as empty instead of being
     * fetched.
     */
    private static SAXReader createSAXReader() throws SAXException {
        SAXReader reader = new SAXReader();
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setEntityResolver(new EntityResolver() {
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        return reader;
    }

    /**
     * The XPath result is cast to Element, so an expression that selects an attribute or text node
     * throws ClassCastException here.
     */
    public static DataSourceProvider nodeReader(String xPath, String xml) throws Exception {
        org.dom4j.Document doc = createSAXReader().read(new StringReader(xml));
        Node root = doc.selectSingleNode(xPath);
        return new Dom4jDataSource((Element) root);
    }

    /**
     * The dom4j tree is copied into a W3C DOM document, and that is what the data source receives.
     */
    public static DataSourceProvider xmlDocument(String xml) throws Exception {
        Document doc2 = createSAXReader().read(new StringReader(xml));
        org.w3c.dom.Document doc = (new DOMWriter()).write(doc2);
        return new Dom4jDataSource(doc);
    }

    public static DataSourceProvider createXml20Datasource(String xml) throws DataConnectionException {
        return new SaxonDataSource(xml);
    }

    /**
     * Plain text replacement of every occurrence; find is not treated as a regular expression.
     */
    public static String replace(String str, String find, String replace) {
        return str.replace(find, replace);
    }

    public static String decodeURLforPPT(String url) {
        try {
            // A literal '+' would otherwise be decoded to a space; escaping it first keeps it, so
            // "a+b%20c" becomes "a+b c". Any decoding failure returns the fixed text "error
            // converting tag" instead of throwing.
            url = url.replace("+", "%2B");
            url = URLDecoder.decode(url, "UTF-8");
            url = url.replace("%2B", "+");

            return url;
        } catch (Exception ex) {
            return "error converting tag";
        }
    }

    public static String encodeURLforPPT(String url) {
        // The encoder turns spaces into '+', which then become %20, so "a b" becomes "a%20b".
        try {
            url = URLEncoder.encode(url, "UTF-8").replace("+", "%20");
        } catch (Exception ex) {
            return "error converting tag";
        }
        return url;
    }

    public static boolean isDateInstance(Object obj) {
        return (obj instanceof Date);
    }

    public static boolean isDateTimeOffsetInstance(Object obj) {
        return false;
    }

    public static boolean isInstance(Object val, Class type) {
        return type.isInstance(val);
    }

    public static boolean getBooleanValue(Object obj) {
        // Throws ClassCastException if obj is not a Boolean and NullPointerException if it is
        // null.
        return (boolean) ((Boolean) obj);
    }

    public static Object unbox(Object value) {
        return value;
    }

    public static void unbox(Object[] objs) {
    }

    public static Object box(Object value) {
        return value;
    }

    public static void box(Object[] objs) {
    }

    /**
     * Returns null when no datasource element has a matching name attribute; a null name is
     * matched against name=''. Throws IllegalArgumentException when the matched element has no
     * full-type.
     */
    public static DatasetBase[] readPod(InputStream in, String datasourceName) throws TinyException {
        XmlDocument doc = XmlDocument.parse(in);
        if (datasourceName == null)
            datasourceName = "";
        XmlElement2 ds = (XmlElement2) doc.selectNode("/user-defined-tags/datasources/datasource[@name='" + datasourceName + "']");
        if (ds == null)
            return null;
        String datasourceType = ds.readAttributeValue("full-type");

        if (datasourceType == null)
            throw new IllegalArgumentException("datasource must have full-type attribute");

        // XmlDataSourceInfo selects the XPath classes and AdoDataSourceInfo the JDBC classes; any
        // other full-type is rejected.
        boolean xml = false;
        if (datasourceType.equals("XmlDataSourceInfo"))
            xml = true;
        else if (!datasourceType.equals("AdoDataSourceInfo"))
            throw new IllegalArgumentException(
                    "only support datasource full-type='AdoDataSourceInfo' & full-type='XmlDataSourceInfo'. Do not support " +
                            datasourceType);

        XmlNodeList dsets = ds.selectNodes("./datasets/dataset");
        Diagnostics.report(dsets.size() == 0);
        // With no datasets the empty array's runtime type follows the family (XPathDataset[] or
        // JdbcDataset[]), whereas a non-empty result is always a DatasetBase[].
        if (dsets.size() == 0) {
            if (xml) {
                return new XPathDataset[0];
            } else {
                return new JdbcDataset[0];
            }
        }

        List<DatasetBase> datasets = new ArrayList<DatasetBase>();
        Iterator iter2 = dsets.iterator();
        while (iter2.hasNext()) {
            XmlElement2 dset = (XmlElement2) iter2.next();
            XmlNodeList fields = dset.selectNodes("./fields/field");
            List<DatasetField> flds = new ArrayList<DatasetField>();
            Iterator iter3 = fields.iterator();
            while (iter3.hasNext()) {
                XmlElement2 fld = (XmlElement2) iter3.next();
                DatasetField field;
                // XML fields pass the column-name attribute as their second argument; the trailing
                // 0 is passed to both field kinds.
                if (xml) {
                    field = new XPathDatasetField(fld.readAttributeValue("field-name"),
                            fld.readAttributeValue("column-name"),
                            fld.readAttributeValue("description"), 0);
                } else {
                    String path = null;
                    String type = null;
                    // JDBC fields take data-type and full-name from an optional meta-element
                    // child; without one both are passed as null.
                    XmlElement2 meta = (XmlElement2) fld.selectNode("meta-element");
                    if (meta != null) {
                        type = meta.readAttributeValue("data-type");
                        path = meta.readAttributeValue("full-name");
                    }
                    field = new JdbcDatasetField(fld.readAttributeValue("field-name"),
                            type,
                            path,
                            fld.readAttributeValue("description"), 0);
                }
                flds.add(field);
            }

            DatasetBase dataset;

            // Both kinds get the name, select and description attributes of the dataset element
            // plus its field list, in document order.
            if (xml) {
                dataset = new XPathDataset(dset.readAttributeValue("name"),
                        dset.readAttributeValue("select"),
                        dset.readAttributeValue("description"),
                        flds);

            } else {
                dataset = new JdbcDataset(dset.readAttributeValue("name"),
                        dset.readAttributeValue("select"),
                        dset.readAttributeValue("description"),
                        flds);
            }
            datasets.add(dataset);
        }
        // The result keeps the document order of the dataset elements.
        return datasets.toArray(new DatasetBase[datasets.size()]);
    }
}
