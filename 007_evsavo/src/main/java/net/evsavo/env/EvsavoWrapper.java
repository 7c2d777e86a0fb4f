package net.evsavo.env;

import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Properties;

import net.evsavo.chart.ChartProvider;
import net.evsavo.chart.chartdirector.ChartDirectorFactory;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.datasource.dom4j.Dom4jDataSource;
import net.evsavo.datasource.xml.SaxonDataSource;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.DOMWriter;
import org.dom4j.io.SAXReader;

/**
 * Used to wrap all non-standard classes (or ones not supported by all environments (i.e. Compact Framework))
 * in a single location to make it easier to switch for all environments. The latest class libraries will
 * always be used.
 */

@SuppressWarnings("ALL")
public class EvsavoWrapper {

    public final static String NO_MERGE_PATH = "../NoMerge/";

    /**
     * All config properties.
     */
    private static Properties properties = new Properties();

    /**
     * Set (cmd line) properties. Replaces the whole set, not merged.
     * @param props properties.
     */
    public static void setProperties(Properties props) {
        properties = props;
    }

    /**
     * If computer environment changes, call this to update the properties.
     */
    public static void addProperties(Properties _prop) {
        // This merges into the shared set. Keys in _prop overwrite existing values, and all other
        // keys are kept.
        properties.putAll(_prop);
    }

    /**
     * Add or reset a property.
     */
    public static void addProperty(String key, String value) {
        properties.setProperty(key, value);
    }

    /**
     * Remove a property.
     */
    public static void removeProperty(String key) {
        properties.remove(key);
    }

    /**
     * Retrieve the specified property.
     */
    public static String getProperty(String name) {
        // Returns null when the property is absent. The settings are shared by every caller in the
        // process.
        return properties.getProperty(name);
    }

    /**
     * Returns true if this property is 'true', '1', 'yes' or 'on'.
     */
    public static boolean getBooleanProperty(String name) {
        String property = getProperty(name);
        // A missing property counts as false. The check is trimmed and case-insensitive, so " Yes
        // " is true but "y" or "2" is false.
        property = (property != null ? property.trim().toLowerCase() : "");
        return property.equals("true") || property.equals("1") || property.equals("yes") || property.equals("on");
    }


    /**
     * Return the default (free) chart provider for this environment.
     */
    public static ChartProvider createDefaultChartProvider() {
        return new ChartDirectorFactory();
    }


    /**
     * Creates an xpath datasource from an InputStream representing the xml data to use for the report.
     */
    public static DataSourceProvider createXmlDatasource(InputStream xmlData) throws DataConnectionException {
        try {
            return new Dom4jDataSource(xmlData);
        } catch (DataSourceException e) {
            // The data could not be read; the caller gets it as a connection failure.
            throw new DataConnectionException("Could not read the xml data", e);
        }
    }

    /**
     * Decodes a UTF-8 byte array to a string.
     *
     * @param bytes to be encoded
     * @return encoded string
     */
    public static String encodeUTF8(byte[] bytes) throws UnsupportedEncodingException
    {
        // The bytes are read as UTF-8, and invalid sequences are replaced rather than rejected.
        return new String(bytes, "utf-8");
    }

    /**
     * Swaps encodings for known issues to ones that work.
     * @param encoding Encoding of output file.
     * @return New encoding that does not cause issues.
     */
    public static String adjustEncoding(String encoding)
    {
        // Any case of "utf-8" becomes "UTF8". Every other name, including "UTF8", passes through
        // unchanged.
        if (encoding.equalsIgnoreCase("utf-8"))
            return "UTF8";
        return encoding;
    }

    public static DataSourceProvider nodeReader(String select, String data) throws Exception {
        SAXReader reader = Dom4jDataSource.createReader();
        Document xmlDocument = reader.read(new StringReader(data));

        // select must match an element. A match on an attribute or text node fails the cast with
        // ClassCastException.
        Node domNode = xmlDocument.selectSingleNode(select);
        return new Dom4jDataSource((Element)domNode);
    }

    public static DataSourceProvider xmlDocument(String data) throws Exception {
        SAXReader reader = Dom4jDataSource.createReader();
        Document xmlDocument = reader.read(new StringReader(data));

        // The dom4j tree is converted to a W3C DOM document before it is wrapped.
        DOMWriter writer = new DOMWriter();
        org.w3c.dom.Document w3cDoc = writer.write(xmlDocument);

        return new Dom4jDataSource(w3cDoc);
    }

    /**
     * Creates an xpath 2.0 datasource from an xml string to use for the report.
     */
    public static DataSourceProvider createXml20Datasource(String xmlData) throws DataConnectionException {
        return new SaxonDataSource(xmlData);
    }

    public static String replace(String original, String target, String replacement) {
        // Every occurrence is replaced literally, and target is not a regular expression.
        return original.replace(target, replacement);
    }

    /** URL decodes a PowerPoint tag, leaving '+' characters as they are.
     *
     * @param value Text to decode.
     * @return The decoded text.
     */
    public static String decodeURLforPPT(String value) {
        try {
            // Each '+' is escaped first so the decoder keeps it rather than turning it into a
            // space, e.g. "a+b%20c" becomes "a+b c".
            return URLDecoder.decode(value.replace("+", "%2B"), "UTF-8").replace("%2B","+");
        }
        catch (Exception e) {
            // Failures return this fixed text instead of throwing, so callers receive it as the
            // tag value.
            return "error converting tag";
        }
    }
    public static String encodeURLforPPT(String value) {      // ' ' is encoded as '+', which is then turned into %20.
        String ret = value;
        try {
            ret = URLEncoder.encode(ret, "UTF-8").replace("+", "%20");
            return ret;
        }
        catch (Exception e) {
            return "error converting tag";
        }
    }

    /**
         * Return true if this is a Date (vs. a String or other type).
         *
         * @param o Object to check
         * @return True if this is type Date.
         */
        public static boolean isDateInstance(Object o)
        {
            // Only java.util.Date and its subclasses count, and java.time types do not.
            return o instanceof java.util.Date;
        }
        /**
         * Return true if this is a DateTimeOffset (which included a time zone). We are JAVA - we don't HAVE this type (yet).
         *
         * @param o Object to check
         * @return True if this is type DateTimeOffset.
         */
        public static boolean isDateTimeOffsetInstance(Object o)
        {
            return false;
        }
        /**
         * Returns true if object is of the specific type.
         *
         * @param o Object to check
         * @param type Class to check
         * @return True if this is type of the class.
         */
        public static boolean isInstance(Object o, Class type)
        {
            // Returns false when o is null.
            return type.isInstance(o);
        }


    /**
     * Returns the boolean value of the object.
     *
     * @param value Object to get boolean
     * @return The Boolean value of the object.
     */
    public static boolean getBooleanValue(Object value)
    {
        // Throws ClassCastException for a non-Boolean value and NullPointerException for null.
        return (Boolean)value;
    }

        /**
         * Returns the primative value of the object. .NET specific - in Java it returns the object itself.
         *
         * @param value Boxed value object
         * @return Primitive value of the boxed object.
         */
        public static Object unbox(Object value)
        {
            return value;
        }

        /**
         * Unboxes array of objects passed into primitives. .NET specific - NO-OP in Java.
         *
         * @param arr
         */
        public static void unbox(Object[] arr)
        {
        }

        /**
         * Boxes the object. In Java it returns the object itself.
         *
         * @param value Value object
         * @return The boxed object.
         */
        public static Object box(Object value)
        {
            return value;
        }

        /**
         * Boxes array of objects passed into primitives. NO-OP in Java.
         *
         * @param arr
         */
        public static void box(Object[] arr)
        {
        }

}
