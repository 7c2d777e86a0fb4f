package net.evsavo.env;

import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;

import net.evsavo.chart.ChartProvider;
import net.evsavo.chart.chartdirector.ChartDirectorProvider;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.datasource.dom4j.Dom4jDataSource;
import net.evsavo.datasource.xml.SaxonDataSource;
import net.evsavo.util.TextUtils;
import net.evsavo.xmlreport.ReportProperties;

import org.dom4j.io.SAXReader;

/**
 * This class serves as a wrapper class facade for library calls made by the engine,
 * so that the engine reaches those libraries through the methods declared here.
 */
public class EvsavoWrapper {
    /**
     * Path is relative, so it resolves against whatever base directory the caller applies.
     */
    public static final String noMergeDir = "../NoMerge/";


    //------ proxy and changes to execution environment -----------------
    private static Properties properties = new Properties();

    /**
     * Add properties: same as addProperty call only allows you to add multiple ones at once.
     * Properties added here take precedence over the System properties (from -D).
     *
     */


    public static void addProperties(Properties prop) {
        // Keys already added are overwritten by the incoming values, so the last call wins for a
        // shared key.
        properties.putAll(prop);
    }

    /**
     * Get the named property.
     * A non-empty property added here is honored first; otherwise the System property (from -D) is returned.
     *
     * @param name name of property to get.
     * @return property value (or null if not found)
     */


    public static String getProperty(String name) {
        // An empty local value counts as unset, so it cannot hide a System property.
        String rtn = properties.getProperty(name);
        // Only the locally added value is trimmed; a System property is returned as is.
        if (!TextUtils.isNullOrEmpty(rtn))
            return rtn.trim();

        return System.getProperty(name);
    }

    /**
     * Get the named property.
     * A non-empty property added here is honored first; otherwise the System property (from -D) is returned.
     *
     * @param name         name of property to get.
     * @param defaultValue default value to use if not found. Can be null.
     * @return property value (or defaultValue if not found)
     */


    public static String getProperty(String name, String defaultValue) {
        // This already falls back to the System property, so the lookup below matters only when
        // both are null or empty.
        String rtn = getProperty(name);
        if (!TextUtils.isNullOrEmpty(rtn))
            return rtn.trim();

        // The default applies only when the System property is absent: a System property set to ""
        // returns "", not defaultValue.
        return System.getProperty(name, defaultValue);
    }

    /**
     * Get the named property as a Boolean.
     * <p/>
     * Returns true only if the property is defined and is "true", "1", "yes" or "on" (case insensitive), and false otherwise.
     *
     * @param name         name of property to get.
     * @return property value as a boolean
     */


    public static boolean getBooleanProperty(String name) {
        String property = getProperty(name);
        // A missing property becomes "" and so reads as false; " Yes " trims and lowercases to
        // "yes" and reads as true.
        property = property != null ? property.trim().toLowerCase() : "";
        return (property.equals("true") || property.equals("1") || property.equals("yes") || property.equals("on"));
    }

    /**
     * Return a HashMap of all the Properties added here and their values
     */
    public static Map<String, String> getAllDefindedProperties() {
        // The map is a copy of the local overrides only; System properties are not included, and
        // changes to it do not affect the overrides.
        Map hashmap = new HashMap<String, String>();
        Iterator it = properties.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Object, Object> entry = (Map.Entry<Object, Object>) it.next();
            // toString is needed because putAll can store non-String keys and values.
            hashmap.put(entry.getKey().toString(), entry.getValue().toString());
        }
        return hashmap;
    }

    /**
     * Does this contain the named property?
     * Only the properties added here are checked, not the System properties.
     *
     * @param name name of property to get.
     * @return true if Map contains property
     */

    public static boolean containsProperty(String name) {
        // An entry whose value is empty still counts here, although getProperty ignores it.
        return properties.containsKey(name);
    }


    /**
     * Add a property.
     *
     * @param key   key of property to add.
     * @param value value of property to add.
     */
    public static void addProperty(String key, String value) {
        // Properties is a Hashtable, so a null key or value throws NullPointerException.
        properties.setProperty(key, value);
    }

    /**
     * <p>
     * Removes a property.
     *
     * @param key key of the property to remove.
     */
    public static void removeProperty(String key) {
        properties.remove(key);
    }

    /**
     * Clear all overriden properties. They are saved and can be brought back with restoreProperties.
     */
    public static void removeProperties() {
        // The current set itself is saved, not a copy. Calls may nest, and each restoreProperties
        // undoes one level.
        propertiesStack.push(properties);
        properties = new Properties();
    }

    private static Stack<Properties> propertiesStack = new Stack<Properties>();

    /**
     * Restore all the overridden properties (cleared with removeProperties call).
     */
    public static void restoreProperties() {
        // Must pair with an earlier removeProperties; popping an empty stack throws
        // EmptyStackException. Anything added since that call is dropped.
        properties = propertiesStack.pop();
    }

    // Chart creation
    /***
     * Creates the default (ChartDirector) chart provider.
     * @param properties the properties object used to setup the provider
     * @return - a chart provider for the engine to get images from.
     */

    public static ChartProvider createDefaultChartProvider(ReportProperties properties) {
        return new ChartDirectorProvider(properties);
    }

    /**
     * The native Java way to get an XML datasource.
     *
     * @param xmlData stream with the XML data.
     * @return DataSourceProvider reference to the newly opened XML data provider.
     * @throws DataConnectionException if there is an error reading the XML data,
     */

    public static DataSourceProvider createXmlDatasource(InputStream xmlData)
            throws DataConnectionException {
        return new Dom4jDataSource(xmlData);
    }

    /**
     * Encode the byte array into a UTF-8 language string
     *
     * @param bytes UTF-8 encoded bytes
     * @throws java.io.UnsupportedEncodingException
     */
    public static String encodeUTF8(byte[] bytes) throws UnsupportedEncodingException {
        // Decodes the bytes into a String; malformed UTF-8 sequences become replacement characters
        // rather than throwing.
        String string = new String(bytes, "utf-8");
        return string;
    }

    /**
     * Adjust the encoding name if needed. Ie.. java encoding names not supported in
     * other import libraries.
     *
     * @param encoding
     * @return Same encoding name but adjusted if needed to work in all engines
     */
    public static String adjustEncoding(String encoding) {
        // Only "utf-8" in any case is renamed; "UTF8", "utf8" and others pass through unchanged. A
        // null encoding throws.
        if (encoding.equalsIgnoreCase("utf-8"))
            return "UTF8";
        return encoding;
    }

    /**
     * <p>
     * Given an XML document and node pointer (xpath) get a node and create a data provider from it
     * </p>
     *
     * @param select string which points to node
     * @param data   string XML document
     */

    public static DataSourceProvider nodeReader(String select, String data) throws Exception {
        SAXReader reader = Dom4jDataSource.createSAXReader();
        org.dom4j.Document xmlDocument = reader.read(new StringReader(data));
        // Returns null when the path matches nothing.
        org.dom4j.Node domNode = xmlDocument.selectSingleNode(select);
        // The cast requires an element; a path that selects an attribute or text node throws
        // ClassCastException.
        return new Dom4jDataSource((org.dom4j.Element) domNode);
    }

    /**
     * <p>
     * Given an XML document create a data provider from the whole document
     * </p>
     *
     * @param data   string XML document
     */

    public static DataSourceProvider xmlDocument(String data) throws Exception {
        SAXReader reader = Dom4jDataSource.createSAXReader();
        org.dom4j.Document xmlDocument = reader.read(new StringReader(data));

        org.dom4j.io.DOMWriter writer = new org.dom4j.io.DOMWriter();
        // The provider is built from this W3C DOM copy, not from the dom4j document.
        org.w3c.dom.Document w3cDoc = writer.write(xmlDocument);

        return new Dom4jDataSource(w3cDoc);
    }


    /**
     * The native (Java) XML engine does XPath 2.0 using 3rd party library (Saxon in this case).
     *
     * @param xmlData string with the XML data.
     * @return DataSourceProvider reference to the newly opened XML data provider.
     * @throws DataConnectionException if there is an error reading the XML data,
     */

    public static DataSourceProvider createXml20Datasource(String xmlData)
            throws DataConnectionException {
        return new SaxonDataSource(xmlData);
    }


    // string manipulation


    /**
     * Replace all occurrences of a literal string (not a regular expression).
     *
     * @param original    string to replace within.
     * @param target      text to look for.
     * @param replacement Replacement text.
     * @return Original string with replacements.
     */

    public static String replace(String original, String target, String replacement) {
        // Every occurrence is replaced, and an empty target inserts the replacement between
        // characters: "ab" becomes "-a-b-" for replacement "-".
        return original.replace(target, replacement);
    }

    /**
     * Decode from URL format into string.
     *
     * @return Decoded string.
     */

    public static String decodeURLforPPT(String text) {
        try {
            // URLDecoder turns '+' into a space; rewriting it as %2b keeps it a literal plus, so
            // "a+b%20c" decodes to "a+b c".
            String toDecode = text.replaceAll("\\+", "%2b");
            return java.net.URLDecoder.decode(toDecode, "UTF-8");
        } catch (Exception e) {
            // Any failure, including a malformed % escape or null text, yields this fixed text
            // instead of an exception.
            return "error converting tag";
        }
    }

    /**
     * Encode string into URL format.
     *
     * @return Encoded string.
     */

    public static String encodeURLforPPT(String text) {
        // This runs outside the try, so null text throws instead of returning the error text.
        String ret = text.toString();
        try {
            ret = URLEncoder.encode(ret, "UTF-8").replace("+", "%20");
            return ret;
        } catch (Exception e) {
            return "error converting tag";
        }
    }


    // instance of check, functions below only for java type objects

    /**
     * Check if an object is the expected type. Java automatically boxes primitive types (int->Integer).
     *
     * @param obj
     * @param type
     */


    public static boolean _isInstance(Object obj, Class type) {
        // False for a null obj. It is also false for a primitive class such as int.class, since
        // obj is always a boxed object.
        return type.isInstance(obj);
    }


    /**
     * different languages have different object types. This converts the object to the value that you requested.
     */

    public static boolean getBooleanValue(Object value) {
        // A null value throws NullPointerException, and a non-Boolean throws ClassCastException.
        return (Boolean) value;
    }

    /**
     * different languages have different object types/values. This converts from the 'wrapped' value type
     * to the native/raw type.
     */

    public static Object unbox(Object value) {
        // In Java values are already objects, so this returns its argument unchanged.
        return value;
    }
    /**
     * Does nothing; the array is left as is.
     */
    public static void unbox(Object[] array) {  }

    /**
     * different languages have different object types/values. This converts from the native/raw value to the
     * 'wrapped' type type.
     */

    public static Object box(Object value) {
        // Returns its argument unchanged.
        return value;
    }

    /**
     * Does nothing; the array is left as is.
     */
    public static void box(Object[] array) {   }
}
