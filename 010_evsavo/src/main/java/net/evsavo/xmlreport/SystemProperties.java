package net.evsavo.xmlreport;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide settings reached through the single shared instance Props. Each name is registered
 * in systemDefaults with its default and any allowed values or range.
 */
public class SystemProperties extends PropertySet {

    /**
     * Static fields initialize in textual order, so Props is constructed before systemDefaults is
     * assigned and filled. getDefaultProps returns null until class initialization finishes.
     */
    public final static SystemProperties Props = new SystemProperties();
    /**
     * Registry of system property names and their defaults, filled once by the static block below.
     */
    private final static Map<String, PropertyValue> systemDefaults = new HashMap<String, PropertyValue>();

    /**
     * constant with system property name to set a classname to receive progress notifications from the report generation.
     */
    public static final String CALLBACK_CLASS = "callback.class";

    /**
     * constant with system property name if true then override the semaphore limited access to the decoder. Default is false.
     */
    public static final String DECODER_SEMAPHORE = "decoder.semaphore";

    /**
     * constant with system property name of list of font files to use. Default is blank.
     */
    public static final String FONT_FILES = "font.files";

    /**
     * constant with system property name to provide an external font map file. Default is blank.
     */
    public static final String FONT_MAP = "font.map";

    /**
     * constant with system property name of list of function files. Default is blank.
     */
    public static final String FUNCTION_FILES = "function.files";

    /**
     * constant with system property name if IIO will use the cache files option. DEFAULT is false.
     */
    public static final String IIO_CACHE = "iio.cache";

    /**
     * constant with system property name of classname to call to support our import feature.
     */
    public static final String IMPORT_FILE_CLASS = "ImportFileClass";

    /**
     * constant with system property name of if to use the JBoss security provider. Default is false.
     */
    public static final String JBOSS_SECURITY_PROVIDER = "jboss.security.provider";

    /**
     * constant with system property name with the license key.
     */
    public static final String LICENSE = "license";

    /**
     * constant with system property name of filename for report logging.
     */
    public static final String LOGGING_FILENAME = "logging.filename";

    /**
     * constant with system property name of location of the OfficeToPdf executable.
     */
    public static final String OFFICE_TO_PDF = "OfficeToPdf.exe";

    /**
     * pdf.font_mapping = the location of an additional definition for pdf mapped fonts. Default is blank.
     */
    public static final String PDF_FONT_MAPPING = "pdf.font_mapping";

    /**
     * constant with system property name of what file to load the properties from.
     */
    public static final String PROPERTIES_FILENAME = "EvsavoReports.properties.filename";

    /**
     * constant with system property name for internal use only. Default is false.
     */
    public static final String SELECT_TEST_CLASSIC = "select.test-classic";

    /**
     * constant with system property name if value assigned to tag is a select statement. Default is false.
     */
    public static final String TAG_VALUE_IS_SELECT = "tag.value.is.select";

    /**
     * constant with system property name for setting how long we max wait on SQL queries. Default is -1 (don't set timeout).
     */
    public static final String SQL_TIMEOUT = "sql.timeout";

    /**
     * constant with system property name to cause engine to serialize executions. Default is false.
     */
    public static final String SYNCHRONIZED = "synchronized";

    /**
     * constant with system property name for what to use to read xml templates.
     * This can be '' (default), 'xml', 'xerces', or 'xerces2'.
     */
    public static final String XML_READER_TYPE = "xml-reader-type";

    /**
     * constant with system property name for what to use to write out our intermediary xml file. This can be '', 'dom4j', or 'stax' (default).
     */
    public static final String XML_WRITER = "xml.writer";

    /**
     * constant with system property name for default namespace prefix to use when using xpath statements. Default is def.
     */
    public static final String XPATH_DEFAULT_PREFIX = "xpath.default.prefix";

    static {
        systemDefaults.put(CALLBACK_CLASS, VALUE_EMPTY);
        systemDefaults.put(DECODER_SEMAPHORE, VALUE_FALSE);
        systemDefaults.put(FONT_FILES, VALUE_EMPTY);
        systemDefaults.put(FONT_MAP, VALUE_EMPTY);
        systemDefaults.put(FUNCTION_FILES, VALUE_EMPTY);
        systemDefaults.put(IIO_CACHE, VALUE_FALSE);
        systemDefaults.put(IMPORT_FILE_CLASS, VALUE_EMPTY);
        systemDefaults.put(JBOSS_SECURITY_PROVIDER, VALUE_FALSE);
        systemDefaults.put(LICENSE, VALUE_EMPTY);
        systemDefaults.put(LOGGING_FILENAME, VALUE_EMPTY);
        systemDefaults.put(OFFICE_TO_PDF, VALUE_EMPTY);
        systemDefaults.put(PDF_FONT_MAPPING, VALUE_EMPTY);
        // Unlike most entries here, this one has a non-blank default: the file name used when no
        // other name is given.
        systemDefaults.put(PROPERTIES_FILENAME, new PropertyValue("EvsavoReports.properties"));
        systemDefaults.put(SELECT_TEST_CLASSIC, VALUE_FALSE);
        // The default of -1 means no timeout is set. The range starts at -1 so that value stays
        // accepted; any other int up to Integer.MAX_VALUE is also allowed.
        systemDefaults.put(SQL_TIMEOUT, new PropertyValue(-1, -1, Integer.MAX_VALUE));
        systemDefaults.put(SYNCHRONIZED, VALUE_FALSE);
        systemDefaults.put(TAG_VALUE_IS_SELECT, VALUE_FALSE);
        // "" comes first, so blank is both accepted and the default, and it maps to index 0.
        systemDefaults.put(XML_READER_TYPE, new PropertyValue("", new String[]{"", "xml", "xerces", "xerces2"}));
        // The default "stax" is index 2 of the allowed list, and blank is also accepted.
        systemDefaults.put(XML_WRITER, new PropertyValue("stax", new String[]{"", "dom4j", "stax"}));
        systemDefaults.put(XPATH_DEFAULT_PREFIX, new PropertyValue("def"));
    }

    /**
     * Private so that Props stays the only instance.
     */
    private SystemProperties() {
    }

    /**
     * Returns the shared system table, subject to the initialization order described at Props.
     */
    @Override
    protected Map<String, PropertyValue> getDefaultProps() {
        return systemDefaults;
    }
}
