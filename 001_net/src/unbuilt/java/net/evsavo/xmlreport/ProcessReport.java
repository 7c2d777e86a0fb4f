package net.evsavo.xmlreport;

import app.layout.PageLayout;
import app.layout.DocumentSink;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import net.evsavo.chart.ChartBuilder;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.debug.IDebugHandler;
import net.evsavo.document.Background;
import net.evsavo.document.BodyIterator;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.DocumentValidator;
import net.evsavo.document.ElementTable2;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.RgbColor;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementCheckbox;
import net.evsavo.document.element.ElementList;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementPdf;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementSource;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.ElementTextbox;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.Checks;
import net.evsavo.env.DataConnectionException;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.LibraryCheck;
import net.evsavo.env.LicenseLoader;
import net.evsavo.env.LicenseReporter;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.xml.XmlWriterFactory;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.ElementWriter;
import net.evsavo.format.OutputBuilder;
import net.evsavo.format.DocumentParser;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.ParserDispatcher;
import net.evsavo.format.excel.SpreadsheetMLReader;
import net.evsavo.format.htm.parse.HtmlParser;
import net.evsavo.format.rtf.RtfContext;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.LicenseException;
import net.evsavo.util.LicenseConfig;
import net.evsavo.util.PathUtil;
import net.evsavo.util.QueryModes;
import net.evsavo.util.xml.XmlDocumentWriter;
import net.evsavo.util.xml.XmlElementWriter;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * This is the base class for building a report.
 */
@SuppressWarnings("deprecation")
public abstract class ProcessReport implements net.evsavo.xmlreport.ProcessReportAPI {
    /**
     * These values are the template format codes compared in processSetup's license check, in
     * loadTemplate's parser switch and in clean's output-type switch.
     */
    public static final int TEMPLATE_TYPE_UNKNOWN = 0;
    public static final int TEMPLATE_TYPE_RTF = 1;
    public static final int TEMPLATE_TYPE_HTML = 3;
    public static final int TEMPLATE_TYPE_EXCEL_XML = 6;
    public static final int TEMPLATE_TYPE_WORD_11 = 7;

    /**
     * The Office Open XML template for a Word document, a .docx file.
     */
    public static final int TEMPLATE_TYPE_DOCX = 8;

    /**
     * The Office Open XML template for an Excel document, a .xlsx file.
     */
    public static final int TEMPLATE_TYPE_XLSX = 9;

    /**
     * The Office Open XML template for a PowerPoint document, a .pptx file.
     */
    public static final int TEMPLATE_TYPE_PPTX = 10;

    /**
     * The Office Open XML template for a Macro Enabled Excel document, a .xlsm file.
     */
    public static final int TEMPLATE_TYPE_XLSM = 11;

    /**
     * The Office Open XML template for a Macro Enabled Word document, a .docm file.
     */
    public static final int TEMPLATE_TYPE_DOCM = 12;

    /**
     * The Office Open XML template for a Macro Enabled PowerPoint document, a .pptm file.
     */
    public static final int TEMPLATE_TYPE_PPTM = 13;

    /**
     * A drag & drop of a tag into a template. This indicates that things that make
     * sense for the report case don't make sense for this case, like footers.
     */
    private boolean dragDrop = false;

    /**
     * The datasource (data provider) to be used. (Only for the simple constructor w/the provider in it.)
     */
    private DataSourceProvider dataProvider = null;

    /**
     * The number of datasources applied to the document.
     */
    protected int numDatasources = 0;

    /**
     * The stream of the template.
     */
    private InputStream inputStream = null;

    /**
     * The stream where the report will be output to.
     */
    private OutputStream outputStream = null;

    /**
     * True if we created outputStream and we should close it.
     */
    private boolean ownsOutput = false;

    /**
     * The document.
     */
    protected Document docToken = null;

    /**
     * The object that is notified of debug info (like exceptions).
     */
    private IDebugHandler debugHandler = null;

    /**
     * Flags passed to the template parsers.
     */
    private int metadataFlags = 0;

    /**
     * True to dump debug info if a problem occurs.
     */
    private boolean debugMode = false;

    /**
     * True if RTF templates are enabled.
     */
    private boolean rtfEnabled = true;

    /**
     * Default character set to use.
     */
    private int charset = 1;

    /**
     * Locale. This is the locale to use in the report.
     * If null, we will attempt to use the locale of the template and if that is not available we'll use the system.
     */
    private Locale locale = LOCALE_DEFAULT;

    /**
     * Default locale to use, loaded from the properties.
     */
    private static Locale defaultLocale = null;

    /**
     * True if we've loaded the default locale.
     */
    private static boolean localeLoaded = false;

    /**
     * True once the template has been loaded.
     */
    private boolean processing = false;

    /**
     * True once everything is done.
     */
    private boolean complete = false;

    /**
     * This is set once the app has tried to shut down. We no longer allow new requests to start after this.
     */
    private static boolean shutdownRequested = false;

    /**
     * Document title.
     */
    private String title = "";

    /**
     * Document subject.
     */
    private String subject = "";

    /**
     * Document keywords.
     */
    private String keywords = "";

    /**
     * The number of pages. This is only available after the report has been run. Before that it is 1.
     */
    private int numPages = 1;

    /**
     * The event handler.
     */
    private EvsavoEventHandler eventHandler;

    /**
     * This contains the datasource map applied to the document, merged with the maps of later datasources.
     */
    private Map datasourceMap = new HashMap();

    /**
     * The charting provider interface.
     */
    private static ChartBuilder chartBuilder = null;

    /**
     * The importing provider interface.
     */
    private static IImportFile importFile = null;

    /**
     * The base directory.
     */
    private String baseDirectory = null;

    /**
     * The drill-down information for the report.
     */
    private DrillDownTemplate drillDownInfo = null;

    /**
     * What is written as tags into the report.
     */
    private int writeTags = 2;

    /**
     * Set true to leave framing fields around pods (data bound areas of document).
     */
    private boolean preservePodFraming = false;

    /**
     * True to remove unused formats from the template.
     */
    private boolean removeUnusedFormats = false;

    /**
     * Amount of time in seconds the call to process will wait for completion before throwing a timeout exception.
     * If value is 0 or negative, there is no timeout.
     */
    private int timeout = 0;

    /**
     * The time at which we will timeout unless we complete properly. This is null if there is no timeout.
     */
    private Date timeoutDate = null;

    /**
     * True if the user aborted the report.
     */
    private boolean aborted = false;

    /**
     * Mode for hyphenating text.
     */
    private int hyphenate = 1;

    /**
     * If true, embedded objects are copied to the report.
     */
    private boolean copyEmbeddedObjects = true;


    /**
     * Mode to use for data in the template document that is hidden.
     */
    private int hiddenMode = 0;


    /**
     * Mode to use for data that is not otherwise output into the report.
     */
    private int dataMode = 0;

    /**
     * Created in processSetup when dataMode is non-zero. dataStream is either the caller's stream
     * or an internal buffer created there.
     */
    private DataWriter dataWriter;
    private OutputStream dataStream;

    /**
     * If true the report tracks data transformations (losses).
     */
    private boolean trackImports = false;

    /**
     * The data transforms that were tracked.
     */
    private List importInfo;

    /**
     * The desired version of the template.
     */
    private int templateVersion = 14;

    /**
     * True if layout of the document should be performed.
     */
    private boolean layoutDocument = true;

    /**
     * License information.
     */
    private static LicenseConfig licenseConfig = null;

    /**
     * The license key used for this product.
     */
    private static LicenseConfig.Key licenseKey = null;

    /**
     * The object that checks on licensing and reports usage.
     */
    private static LicenseReporter licenseReporter;

    /**
     * If we failed on initialization, this contains what the exception would have been.
     */
    static private Throwable initError = null;

    /**
     * A simple random number generator.
     */
    static private Random random = new Random();

    /**
     * The class we log errors and info to.
     */
    private static Logger log = Logger.getLogger(ProcessReport.class);

    /**
     * Set as soon as initialize starts, so a failed initialization is not retried.
     */
    private static boolean initialized = false;


    /**
     * The number of processes (threads) that are currently loading a template.
     */
    private static int activeCount = 0;

    /**
     * The daily run count at which the license gets a full check.
     */
    private static int checkInterval = 50;

    /**
     * The last day (day of year) that we checked the license.
     */
    private static int lastCheckDay = -1;

    /**
     * The number of days remaining until we check the license.
     */
    private static int checkCountdown = 14;

    /**
     * The number of runs done today.
     */
    private static int dailyCount = 0;

    /**
     * Set true to indicate we are only collecting metadata.
     */
    private boolean collectMetadata = false;

    /**
     * The reports currently registered.
     */
    private static Map registry = new HashMap();


    /**
     * Returns the major version.
     *
     * @return The major version.
     */
    public static int getVersionMajor() {
        return 14;
    }


    /**
     * Returns the minor version.
     *
     * @return The minor version.
     */
    public static int getVersionMinor() {
        return 0;
    }

    /**
     * Returns the release number. This is the value you should report if you have found a bug.
     *
     * @return The release number.
     */
    public static int getVersionRelease() {
        return 0;
    }

    /**
     * Returns the full version.
     *
     * @return The full version.
     */
    public static String getVersion() {
        return "14.0.0.0";
    }

    /**
     * Returns the company name associated with this license.
     */
    public static String getCompany() {
        // Empty until initialize has loaded the license.
        if (licenseConfig == null)
            return "";
        return licenseConfig.getCompanyName();
    }

    /**
     * Returns the maximum number of pages per report as specified in the license.
     */
    public static int getMaxReportPages() {
        // Keys are looked up in the same order as in initialize. Requires a completed initialize.
        LicenseConfig.Key key = licenseConfig.getKey(1, 3);
        if (key != null)
            return key.getMaxPages();
        return licenseConfig.getKey(5, 3).getMaxPages();
    }

    /**
     * Returns the value of the license key.
     */
    static int getLicenseValue() {
        // Requires a completed initialize, which sets licenseKey.
        return licenseKey.getValue();
    }


    /**
     * Specifies what the process writes as tags into the output report.
     *
     * @return The level of tag output we are using for this report.
     */
    @Override
    public int getWriteTags() {
        return writeTags;
    }

    /**
     * Set what the process writes as tags into the output report.
     *
     * @param writeTags The level of tag output.
     */
    @Override
    public void setWriteTags(int writeTags) {
        this.writeTags = writeTags;
    }

    /**
     * Specifies the version of the template to load.
     *
     * @param templateVersion The desired template version.
     */
    @Override
    public void setTemplateVersion(int templateVersion) {
        this.templateVersion = templateVersion;
    }


    /**
     * Returns the requested version of the template to use.
     *
     * @return The template version.
     */
    @Override
    public int getTemplateVersion() {
        return templateVersion;
    }


    /**
     * Returns true if the framing of pods is preserved in this report.
     *
     * @return True if the framing of pods is preserved in this report. If false,
     * the framing is removed.
     */
    @Override
    public boolean isPreservePodFraming() {
        return preservePodFraming;
    }

    /**
     * Set true to leave framing fields around pods (data bound areas of document).
     *
     * @param preservePodFraming Set true to leave framing fields around pods.
     */
    @Override
    public void setPreservePodFraming(boolean preservePodFraming) {
        this.preservePodFraming = preservePodFraming;
    }


    /**
     * Returns true if this report is set to track data transformations (losses).
     *
     * @return True if this report is set to track data transformations (losses).
     */
    @Override
    public boolean isTrackImports() {
        return trackImports;
    }

    /**
     * Set this report to track data transformations (losses) during report generation.
     *
     * @param trackImports True to track data transformations (losses).
     */
    @Override
    public void setTrackImports(boolean trackImports) {
        this.trackImports = trackImports;
    }


    /**
     * Set true to remove unused formats.
     *
     * @param removeUnusedFormats True to remove unused formats.
     */
    @Override
    public void setRemoveUnusedFormats(boolean removeUnusedFormats) {
        this.removeUnusedFormats = removeUnusedFormats;
    }

    /**
     * Returns true if this is set to remove unused formats.
     *
     * @return True if this is set to remove unused formats.
     */
    @Override
    public boolean isRemoveUnusedFormats() {
        return removeUnusedFormats;
    }

    /**
     * Set the amount of time in seconds the call to process will wait for completion before
     * throwing a timeout exception.
     *
     * @param timeout the amount of time in seconds. If value is 0 or negative, there is no timeout.
     */
    @Override
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Returns the amount of time in seconds the call to process will wait for completion before
     * throwing a timeout exception.
     *
     * @return the amount of time in seconds. If value is 0 or negative, there is no timeout.
     */
    @Override
    public int getTimeout() {
        return timeout;
    }

    /**
     * Aborts the report. The next timeout check throws.
     */
    public void abort() {
        aborted = true;
    }


    /**
     * Always returns 0.
     *
     * @return 0.
     */
    @Override
    public int getCopyMetadata() {
        return 0;
    }

    /**
     * Ignored.
     *
     * @param copyMetadata ignored
     */
    @Override
    public void setCopyMetadata(int copyMetadata) {
        //no op
    }


    /**
     * Returns hyphenation mode.
     *
     * @return Hyphenation mode.
     */
    @Override
    public int getHyphenate() {
        return hyphenate;
    }

    /**
     * Set hyphenation mode.
     *
     * @param hyphenate Hyphenation mode.
     */
    @Override
    public void setHyphenate(int hyphenate) {
        this.hyphenate = hyphenate;
    }


    /**
     * Returns the setting for copying embedded objects.
     */
    @Override
    public boolean isCopyEmbeddedObjects() {
        return copyEmbeddedObjects;
    }

    /**
     * Sets whether to copy embedded objects.
     *
     * @param copyEmbeddedObjects True to copy embedded objects to the report.
     */
    @Override
    public void setCopyEmbeddedObjects(boolean copyEmbeddedObjects) {
        this.copyEmbeddedObjects = copyEmbeddedObjects;
    }



    /**
     * Will this report be created with layout information.
     *
     * @return True if the layout of the document is performed, false otherwise.
     */
    public boolean performLayout() {
        // Page-based reports are always laid out, even when layoutDocument is off.
        return isLayoutDocument() || isPageBasedReport();
    }

    /**
     * Returns true if this is creating the page layout for the document. This is on by default.
     *
     * @return True if this is creating the page layout for the document.
     */
    @Override
    public boolean isLayoutDocument() {
        return layoutDocument;
    }

    /**
     * Set to true to layout the document. This is on by default.
     *
     * @param layoutDocument True to layout the document's pages.
     */
    @Override
    public void setLayoutDocument(boolean layoutDocument) {
        this.layoutDocument = layoutDocument;
    }

    /**
     * Returns the mode to use for sections of document that are hidden.
     *
     * @return Mode for sections of the template document that are hidden.
     */
    @Override
    public int getHiddenMode() {
        return hiddenMode;
    }

    /**
     * Specify the mode for sections of document that are hidden.
     *
     * @param hiddenMode mode for sections of the template document that are hidden.
     */
    @Override
    public void setHiddenMode(int hiddenMode) {
        this.hiddenMode = hiddenMode;
    }

    /**
     * Returns the mode to use for data that isn't otherwise output in the report.
     *
     * @return The data mode.
     */
    @Override
    public int getDataMode() {
        return dataMode;
    }

    /**
     * Specify the mode for data that isn't otherwise output in the report.
     *
     * @param dataMode The data mode.
     */
    @Override
    public void setDataMode(int dataMode) {
        // The DATA_MODE_EMBED bit (0x10) and a caller data stream exclude each other.
        // setDataStream enforces the same rule from the other side.
        if ((dataMode & 0x10) != 0 && dataStream != null)
            throw new IllegalArgumentException("You may not set the DataMode to DATA_MODE_EMBED and set the data stream");
        this.dataMode = dataMode;
    }

    /**
     * Return the data output stream.
     *
     * @return Output stream for the data file.
     * @throws AlreadyProcessedException If the report has not yet been completed.
     * @throws IOException               If the data stream can't be opened for output.
     */
    @Override
    public OutputStream getDataStream()
            throws IOException, AlreadyProcessedException {
        // Available only after processComplete, and only when processSetup created a data writer
        // because dataMode was non-zero.
        if (!complete)
            throw new AlreadyProcessedException(6);
        if (dataWriter == null)
            throw new IllegalArgumentException("You must set DataMode to get a data stream");
        return dataStream;
    }

    /**
     * Set the output stream to use for the data file.
     *
     * @param dataStream OutputStream used to output the data file.
     */
    @Override
    public void setDataStream(OutputStream dataStream) {
        if ((dataMode & 0x10) != 0)
            throw new IllegalArgumentException("You may not set the data stream and set the DataMode to DATA_MODE_EMBED");
        this.dataStream = dataStream;
    }

    public DataWriter getDataWriter() {
        return dataWriter;
    }


    /**
     * Shutting down frees up resources. No report can be run after this.
     */
    public static synchronized void shutdown() {
        // The flag is set first so no new initialize can start. After this, setup and the cloning
        // constructor throw SetupException.
        shutdownRequested = true;
        try {
            if (licenseReporter != null) {
                licenseReporter.stopSockets();
                licenseReporter = null;
                log.info("ExampleGen has been unloaded. It can no longer be called.");
            }
        } catch (Exception e) {
            log.warn("shutdown", e);
        }
    }

    /**
     * Initialize the library, checking the license before use.
     *
     * @throws LicenseException If there is an error with the license.
     * @throws SetupException   If an unexpected environment is detected.
     */
    public static void init()
            throws LicenseException, SetupException {
        initialize();
    }

    /**
     * This adds this report to the list of active reports.
     *
     * @param aRep The report to register.
     */
    private static void registerProcess(ProcessReport aRep) {
        // Every registered run counts toward the daily limit. Only multi-threaded keys also track
        // active threads, keyed by identity hash.
        dailyCount++;

        if (!licenseKey.isMultiThreaded())
            return;
        licenseReporter.notifyThreadStart();
        Integer id = new Integer(System.identityHashCode(aRep));
        registry.put(id, id);
    }

    /**
     * Take this report out of the list of reports in the system.
     *
     * @param aRep The report to unregister.
     */
    private static void unregisterProcess(ProcessReport aRep) {
        // A second call finds no entry and returns. notifyThreadEnd therefore runs once per
        // registration, even though processComplete and close both unregister.
        if (!licenseKey.isMultiThreaded())
            return;
        Integer id = new Integer(System.identityHashCode(aRep));
        if (!registry.containsKey(id))
            return; //never added or already removed
        registry.remove(id);
        licenseReporter.notifyThreadEnd();
    }

    /**
     * Prints out a framed line of text for each line in the passed text.
     *
     * @param aLine The text to print.
     * @param aLog  Set true to log the message
     */
    public static void statLine(String aLine, boolean aLog) {
        if (aLog)
            log.info(aLine);
        // Each newline-separated piece becomes its own framed line. A trailing newline adds no
        // empty line, because the loop stops once charAt reaches the length, and an empty string
        // prints nothing.
        for (int charAt = 0; charAt < aLine.length(); ) {
            int newline = aLine.indexOf('\n', charAt);
            if (newline == -1)
                newline = aLine.length();
            String subLine = aLine.substring(charAt, newline);
            charAt = newline + 1;
            StringBuffer sb = new StringBuffer("* " + subLine);

            for (int i = 0; i < sb.length(); i++) {
                if (sb.charAt(i) == '\t') {
                    sb.deleteCharAt(i);
                    //a tab looks more like 5 spaces than 1
                    sb.insert(i, "     ");
                    // Deleting the tab and inserting five spaces shifts the rest of the line right
                    // by four. Adding 4 here, plus the loop's own increment, moves past all five
                    // spaces. Example: "* a\tb" becomes "* a     b".
                    i += 4;
                }
            }
            // Lines are padded to 66 columns. A character below 256 counts as one column and any
            // other as two. Example: "* abc" uses 5 columns, so 61 spaces and then the closing
            // star are appended. A line already 66 columns or wider gets neither padding nor a
            // closing star.
            int spaces = 66;
            String s = sb.toString();
            for (int i = 0; i < s.length(); i++) {
                //wide characters take up 2 columns
                if (s.charAt(i) < 256)
                    spaces--;
                else
                    spaces -= 2;
            }
            if (spaces > 0) {
                while (spaces-- > 0)
                    sb.append(' ');
                sb.append("*");
            }
            String outputLine = sb.toString();
            System.out.println(outputLine);
        }
    }

    /**
     * Print a horizontal rule around the startup info.
     */
    private static void printRule() {
        System.out.println("*******************************************************************");
    }

    /**
     * Performs initialization specific to this class.
     *
     * @throws LicenseException
     * @throws SetupException
     */
    private static synchronized void initialize()
            throws LicenseException, SetupException {
        initialize(false);
    }

    /**
     * Performs initialization specific to this class.
     *
     * @param aQuiet set to suppress all startup messages.
     * @throws LicenseException
     * @throws SetupException
     */
    private static synchronized void initialize(boolean aQuiet)
            throws LicenseException, SetupException {
        // After shutdown no initialization is possible, even if an earlier one succeeded.
        if (shutdownRequested) {
            throw new SetupException(1);
        }

        // errLocation records how far initialization got. An unexpected RuntimeException is
        // rethrown as "Error location N" carrying this number.
        int errLocation = 0;

        try {
            // A repeat call only reports usage over the limit. A null licenseReporter here means
            // the first attempt failed, so that failure is rethrown instead of trying again.
            if (initialized) {
                if (licenseReporter == null) {
                    if (initError != null)
                        throw new LicenseException("Re-initialization", initError, 20);
                    else
                        throw new LicenseException(20, "Could not initialize ExampleGen previously");
                }
                licenseReporter.reportOverLimit();
                return;
            }

            //if we don't get far enough to finish, don't retry over and over again (just throw the same error)
            initialized = true;
            errLocation = 1;

            String value;
            // The resource bundle is read first, so a missing bundle prints the classpath hint
            // along with the original exception.
            try {
                EvsavoReports.getResource("error.client");
            } catch (RuntimeException re) {
                System.err.println("Could not load resources. This is probably a classpath issue in your application server.");
                throw re;
            }
            errLocation = 2;

            if (!SystemWrapper.isJSharp()) {
                value = System.getProperty("java.class.path");
                if (value != null && value.indexOf("EvsavoReportsClient") != -1) {
                    value = EvsavoReports.getResource("error.client");
                    System.err.println(value);
                    log.warn(value);
                }
            }
            errLocation = 3;

            //**** location of configuration values
            value = null;
            String propsFile = null;
            boolean propsFileOk = true;
            if (!SystemWrapper.isJSharp()) {
                //load properties from file
                try {
                    // The file name can be overridden with a system property. A resource that
                    // cannot be found only clears propsFileOk, and the banner reports it later.
                    propsFile = value = System.getProperty("EvsavoReports.properties.filename", "EvsavoReports.properties");

                    Properties props = new Properties();
                    propsFile = SystemWrapper.resourceName(null, value, 31);
                    LoadStream ls = SystemWrapper.loadResource(value, 31);
                    errLocation = 4;
                    if (ls == null) {
                        propsFileOk = false;
                    } else {
                        errLocation = 5;
                        props.load(ls.getStream());
                        EvsavoWrapper.setProperties(props);
                        ls.getStream().close();
                    }
                    errLocation = 6;
                } catch (FileNotFoundException e) {
                    errLocation = 7;
                    statLine(EvsavoReports.getResource("error.fileNotFound", propsFile), true);
                    statLine(EvsavoReports.getResource("error.exception", e.getMessage()), true);
                    throw new LicenseException(6, e.toString() + " " + propsFile);
                } catch (IOException e) {
                    errLocation = 8;
                    statLine(EvsavoReports.getResource("error.exception", e.getMessage()), true);
                    throw new LicenseException(6, e.toString());
                } catch (RuntimeException e) {
                    if (propsFile != null)
                        statLine(EvsavoReports.getResource("error.fileNotFound", propsFile), true);
                    statLine(EvsavoReports.getResource("error.exception", e.getMessage()), true);
                    throw e;
                }
            } else {
                //IKVM
                propsFile = SystemWrapper.resourceName(null, null, 32);
                log.info("app.exe.config file: " + propsFile);
            }
            errLocation = 9;

            SystemWrapper.registerEvsavoCallbacks();

            //**** Configure log4j
            value = EvsavoReports.getProperty("logging.filename");
            String propsMsg = null;
            boolean log4jConfigured = true;
            // The value "off" limits this library's loggers to FATAL. Any other value is tried
            // first as a URL, then as a file path. The path is made absolute so the message shows
            // the directory that was searched.
            if (value != null) {
                if (value.equals("off")) {
                    errLocation = 10;
                    if (!SystemWrapper.isLog4jConfigured())
                        BasicConfigurator.configure();
                    Logger.getLogger("net.evsavo").setLevel(Level.FATAL);
                    propsMsg = EvsavoReports.getResource("main.log4jOff");
                } else {
                    boolean goodFile = false;
                    try {
                        errLocation = 11;
                        URL url = new URL(value);
                        PropertyConfigurator.configure(url);
                        goodFile = true;
                        propsMsg = EvsavoReports.getResource("main.log4jFilename", url.toString());
                    } catch (MalformedURLException e) {
                        //not a url - try it as a file
                    }
                    if (!goodFile) {
                        errLocation = 12;
                        File file = new File(value);
                        value = file.getAbsolutePath();  //so if we have problems we know what dir it is looking in
                        if (file.exists()) {
                            PropertyConfigurator.configure(value);
                            goodFile = true;
                            propsMsg = EvsavoReports.getResource("main.log4jFilename", value);
                        }
                    }
                    if (!goodFile)
                        propsMsg = EvsavoReports.getResource("main.log4jMissing", value);
                }
            } else {
                // Without logging.filename, log4j gets a basic setup at FATAL only if the
                // application has not configured it already.
                if (!SystemWrapper.isLog4jConfigured()) {
                    errLocation = 13;
                    BasicConfigurator.configure();
                    Logger.getLogger("net.evsavo").setLevel(Level.FATAL);
                }
                if (!SystemWrapper.isJSharp() || !SystemWrapper.isLog4jConfigured())
                    log4jConfigured = false;
            }
            errLocation = 14;

            // checkInterval falls in 25 to 74. processComplete runs the full license verification
            // only on the run whose daily count equals it.
            checkInterval = 25 + (int) (Math.random() * 50);

            LibraryCheck.checkLibraries();

            errLocation = 15;
            if (!aQuiet) {
                System.out.println();
                printRule();
                statLine(EvsavoReports.getResource("main.start", getVersion()), true);
                statLine("Copyright (c) 2002 - 2014 by ExampleGen Software Co.", true);
                statLine("All Rights Reserved", true);
                if (!propsFileOk)
                    statLine(EvsavoReports.getResource("error.fileNotFound", propsFile), true);
                if (propsFile != null)
                    statLine(EvsavoReports.getResource("main.propertiesFile", propsFile), true);
                if (propsMsg != null)
                    statLine(propsMsg, true);
                if (!log4jConfigured)
                    statLine(EvsavoReports.getResource("main.noLog4j", value), true);
            }

            errLocation = 16;
            String[] environWarnings = LibraryCheck.getEnvironmentWarnings();
            if (!aQuiet) {
                for (int i = 0; i < environWarnings.length; i++) {
                    statLine(environWarnings[i], true);
                }
            }

            // checkCountdown falls in 7 to 20 new-day rollovers before processSetup runs the basic
            // verification.
            checkCountdown = 7 + (int) (Math.random() * 14);
            value = EvsavoReports.getProperty("debug");
            if (Checks.isDebug() || value != null && value.compareToIgnoreCase("true") == 0) {
                if (!aQuiet)
                    statLine(EvsavoReports.getResource("main.debugMode"), true);
                log.info("Debug mode on");
            }

            value = EvsavoReports.getProperty("layout.document");
            if (!aQuiet && value != null && value.compareToIgnoreCase("off") == 0)
                statLine("Document layout is turned off", true);

            errLocation = 17;

            if (LineBreakMode.isInternal()) {
                if (!aQuiet)
                    statLine(EvsavoReports.getResource("main.internal.line.break"), true);
            } else if (!aQuiet)
                statLine(EvsavoReports.getResource("main.os.line.break"), true);

            value = EvsavoReports.getProperty("_accept.old.tags", "false");
            if (value.compareToIgnoreCase("true") == 0 && !aQuiet)
                statLine(EvsavoReports.getResource("main.accept.old.tags"), true);

            log.info("classpath = " + System.getProperty("java.class.path"));
            if (log.isDebugEnabled()) {
                if (!aQuiet)
                    statLine(EvsavoReports.getResource("main.loggingOn"), true);
            }

            value = "jvm: " + (SystemWrapper.isJSharp() ? "IKVM" : System.getProperty("java.specification.version"))
                    + ", os: " + System.getProperty("os.name") + ", ver: " + System.getProperty("os.version");
            if (!aQuiet)
                statLine(value, true);

            value = EvsavoReports.getResource("main.chartDirectorVersion", LibraryCheck.getChartDirectorVersion());
            if (!aQuiet)
                statLine(value, true);

            errLocation = 18;
            boolean errAlreadyOutput = false;
            try {
                // A null configuration prints its own messages before throwing. errAlreadyOutput
                // stops the catch below from printing a second, generic one.
                licenseConfig = LicenseLoader.load();
                if (licenseConfig == null) {
                    statLine(EvsavoReports.getResource("main.nolicense.$"), true);
                    statLine(EvsavoReports.getResource("main.emailSales"), true);
                    printRule();
                    errAlreadyOutput = true;
                    throw new LicenseException(9);
                }
            } catch (LicenseException e) {
                if (!errAlreadyOutput)
                    statLine(EvsavoReports.getResource("main.badLicense.$", EvsavoReports.getProperty("license")), true);
                throw e;
            }

            errLocation = 19;
            if (licenseConfig.isOem()) {
                //the user must set the property and it must match
                String companyName = System.getProperty("EvsavoReports.properties.OEM", "");
                if (companyName == null || !companyName.equals(licenseConfig.getCompanyName())) {
                    statLine("This version of ExampleGen is for OEM use only", true);
                    printRule();
                    throw new LicenseException(19);
                }
            }


            if (licenseConfig.isExpired()) {
                statLine(EvsavoReports.getResource("main.licenseExpired", DateFormat.getDateInstance(DateFormat.MEDIUM).format(licenseConfig.getExpiryDate())), true);
                statLine(EvsavoReports.getResource("main.updateLicense.$"), true);
                statLine(EvsavoReports.getResource("main.orEmailSales"), true);
                printRule();
                throw new LicenseException(3);
            }


            if (licenseConfig.isRevoked()) {
                statLine(EvsavoReports.getResource("license.revoked"), true);
                printRule();
                throw new LicenseException(16);
            }

            errLocation = 20;
            // This build's minimum license version. A license older than it is rejected, and so is
            // a license whose own minimum version is above it. A license minimum of 0 turns the
            // second check off.
            int minVersion = 917504;
            if (minVersion > licenseConfig.getLicenseVersion()) {
                statLine(EvsavoReports.getResource("main.badLicenseVersion", formatVersion(licenseConfig.getLicenseVersion())), true);
                statLine(EvsavoReports.getResource("main.updateLicense.$"), true);
                statLine(EvsavoReports.getResource("main.orEmailSales"), true);
                printRule();
                throw new LicenseException(11);
            }
            if (licenseConfig.getMinVersion() > 0 && licenseConfig.getMinVersion() > minVersion) {
                statLine(EvsavoReports.getResource("main.earlyLicenseVersion", formatVersion(licenseConfig.getMinVersion())), true);
                statLine(EvsavoReports.getResource("main.updateLicense.$"), true);
                statLine(EvsavoReports.getResource("main.orEmailSales"), true);
                printRule();
                throw new LicenseException(11);
            }

            errLocation = 21;
            try {
                // Keys are looked up as (1, 3), then (5, 3); getMaxReportPages uses the same
                // order. If neither exists but a (0, 0) key does, the error names that key's id.
                // With no key at all, it names the host address.
                licenseKey = licenseConfig.getKey(1, 3);
                if (licenseKey == null)
                    licenseKey = licenseConfig.getKey(5, 3);
                if (licenseKey == null) {
                    licenseKey = licenseConfig.getKey(0, 0);
                    if (licenseKey != null) {
                        statLine(EvsavoReports.getResource("main.wrongLicense"), true);
                        statLine(EvsavoReports.getResource("main.updateLicense.$"), true);
                        statLine(EvsavoReports.getResource("main.orEmailSales"), true);
                        printRule();
                        throw new LicenseException(13, Integer.toString(licenseKey.getId()));
                    }
                    statLine(EvsavoReports.getResource("main.badIP", SystemWrapper.getHostAddress()), true);
                    statLine(EvsavoReports.getResource("main.updateLicense.$"), true);
                    statLine(EvsavoReports.getResource("main.orEmailSales"), true);
                    printRule();
                    throw new LicenseException(10, SystemWrapper.getHostAddress());
                }
            } catch (LicenseException e) {
                statLine(EvsavoReports.getResource("error.exception", e.getMessage()), true);
                printRule();
                throw e;
            }

            errLocation = 22;

            if (!aQuiet) {
                statLine(EvsavoReports.getResource("main.user", licenseConfig.getCompanyName() + (licenseConfig.isOem() ? " {OEM}" : "")), true);

                if (!licenseKey.isUnlimited())
                    statLine(EvsavoReports.getResource("main.limited", Integer.toString(licenseKey.getLimit())), true);
                else
                    statLine(EvsavoReports.getResource("main.unlimited"), true);

                Checks.verify(licenseConfig.isTest());
                if (licenseConfig.isExpress())
                    statLine(EvsavoReports.getResource("main.express"), true);
                if (licenseConfig.isStudent())
                    statLine(EvsavoReports.getResource("main.student"), true);
                if (licenseConfig.isEnterprise())
                    statLine(EvsavoReports.getResource("main.enterprise"), true);
                if (licenseConfig.isAsp())
                    statLine(EvsavoReports.getResource("main.asp"), true);
                if (licenseConfig.isOem())
                    statLine(EvsavoReports.getResource("main.oem", licenseConfig.getCompanyName()), true);

                if (licenseConfig.isTest())
                    statLine(EvsavoReports.getResource("main.test"), true);
                if (licenseKey.isDevelopment())
                    statLine(EvsavoReports.getResource("main.development"), true);

                if (licenseConfig.isExpress() || licenseKey.isDevelopment()) {
                    statLine(EvsavoReports.getResource("main.development.notice"), true);
                }

                //output the license version unless it covers all major versions
                if ((licenseConfig.getLicenseVersion() >> 16) < 255)
                    statLine(EvsavoReports.getResource("main.version", formatVersion(licenseConfig.getLicenseVersion())), true);

                if (licenseConfig.isDemo()) {
                    statLine(EvsavoReports.getResource("main.demo1"), true);
                    statLine(EvsavoReports.getResource("main.demo2"), true);
                }
                statLine(EvsavoReports.getResource("main.num.systems", Integer.toString(licenseKey.getNumSystems())), true);
                statLine(EvsavoReports.getResource("main.num.cores", Integer.toString(SystemWrapper.getNumProcessors())), true);
                if (licenseKey.isMultiThreaded())
                    statLine(EvsavoReports.getResource("main.num.threads", Integer.toString(licenseKey.getNumThreads())), true);
                if (licenseConfig.isExpiring()) {
                    String phrase = EvsavoReports.getResource("main.expires", DateFormat.getDateInstance(DateFormat.MEDIUM).format(licenseConfig.getExpiryDate()));
                    log.warn(phrase);
                    statLine(phrase, false);
                }
            }
            // A maxCpus of 0 means no limit, and multi-threaded keys are not limited by processor
            // count.
            if (licenseKey.getMaxCpus() != 0 && !licenseKey.isMultiThreaded() && SystemWrapper.getNumProcessors() > licenseKey.getMaxCpus()) {
                value = MessageFormat.format(EvsavoReports.getResource("main.num.cpus"),
                        Integer.toString(SystemWrapper.getNumProcessors()), Integer.toString(licenseKey.getMaxCpus()));
                statLine(value, true);
                printRule();
                throw new LicenseException(17, value);
            }

            errLocation = 23;

            importFile = LibraryCheck.createImportFile(aQuiet);
            errLocation = 24;
            // A charting provider that fails to load is reported but does not stop initialization.
            // getChartProvider then returns null.
            try {
                chartBuilder = EvsavoWrapper.createDefaultChartProvider();
            } catch (Throwable t) {
                statLine("Error: Charting provider not loaded: " + t.getMessage(), true);
            }

            errLocation = 25;
            if (!aQuiet) {
                printRule();
                System.out.println();
            }

            // licenseReporter is assigned last. Its being non-null marks a fully successful
            // initialization for the repeat-call check at the top.
            licenseReporter = new LicenseReporter();
            licenseReporter.start(licenseConfig, licenseKey);
        } catch (SetupException e) {
            // Only the first failure is kept, and later calls rethrow that one.
            if (initError == null)
                initError = e;
            throw e;
        } catch (LicenseException e) {
            if (initError == null)
                initError = e;
            throw e;
        } catch (RuntimeException e) {
            if (initError == null)
                initError = e;
            throw new RuntimeException("Error location " + errLocation, e);
        }
    }

    /**
     * Formats a packed version. The bits from 16 up are the major number, bits 8 to 15 the minor
     * and the low byte the release. A minor byte of 255 prints "*.*" and a release byte of 255
     * prints "*". Example: (3 << 16) | (2 << 8) | 255 gives "3.2.*", and (3 << 16) | (255 << 8)
     * gives "3.*.*".
     */
    private static String formatVersion(int aVer) {
        String res = (aVer >> 16) + ".";
        if (((aVer >> 8) & 0xFF) == 255)
            res += "*.*";
        else {
            res += ((aVer >> 8) & 0xFF) + ".";
            if ((aVer & 0xFF) == 255)
                res += "*";
            else
                res += (aVer & 0xFF);
        }
        return res;
    }

    /**
     * True if the output is an Excel worksheet.
     */
    @Override
    public boolean isReportTypeExcel() {
        return (getReportType() == 12
                || getReportType() == 6
                || getReportType() == 5
                || getReportType() == 9);
    }

    /**
     * True if the output is a Word document.
     */
    @Override
    public boolean isReportTypeWord() {
        return (getReportType() == 8
                || getReportType() == 7
                || getReportType() == 1);
    }


    /**
     * Set the character set to use in the report.
     *
     * @param charset Charset to use in the report.
     */
    @Override
    public void setCharset(int charset) {
        this.charset = charset;
    }

    /**
     * Returns the character set to use in the report.
     *
     * @return Charset to use in the report.
     */
    @Override
    public int getCharset() {
        return charset;
    }

    /**
     * Locale. This is the locale to use in the report.
     * If null, we will attempt to use the locale of the template and if that is not available we'll use the system.
     *
     * @param locale The new locale
     */
    @Override
    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /**
     * Locale. This is the Locale to use in the report. This can be null.
     *
     * @return The locale to use in the report. This may be null.
     */
    @Override
    public Locale getLocale() {
        return locale;
    }


    /**
     * Set document title. If non-empty it is set in the report header.
     *
     * @param title Document title.
     */
    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns the document title.
     *
     * @return Document title.
     */
    @Override
    public String getTitle() {
        return title;
    }

    /**
     * Set document subject. If non-empty it is set in the report header.
     *
     * @param subject Document subject.
     */
    @Override
    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * Returns the document subject.
     *
     * @return Document subject.
     */
    @Override
    public String getSubject() {
        return subject;
    }

    /**
     * Set document keywords. If non-empty it is set in the report header.
     *
     * @param keywords Document keywords.
     */
    @Override
    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    /**
     * Returns the document keywords.
     *
     * @return The document keywords.
     */
    @Override
    public String getKeywords() {
        return keywords;
    }

	/**
     * Returns true if this is a page-based report, in which case layout is performed.
     *
     * @return False in this class.
     */
    @Override
    public boolean isPageBasedReport() {
        return false;
    }

    /**
     * Set the debug mode.
     *
     * @param debugMode True to track and report errors caused by bad instructions in the template.
     */
    @Override
    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    /**
     * Returns the debug mode.
     *
     * @return True to track and report errors caused by bad instructions in the template.
     */
    @Override
    public boolean isDebugMode() {
        return debugMode;
    }

    /**
     * Set the location where files referenced by the template are looked for by default.
     * A null or empty value leaves the current setting unchanged.
     *
     * @param baseDirectory The directory that is searched for file names in a report template.
     */
    @Override
    public void setBaseDirectory(String baseDirectory) {
        // A path of type 4 is stored as given. Any other path is made absolute and ends with a
        // separator; example: "reports" becomes "<current dir>/reports/" where the separator is
        // "/".
        if (baseDirectory == null || baseDirectory.length() == 0)
            return;
        else if (PathUtil.getPathType(baseDirectory) == 4)
            this.baseDirectory = baseDirectory;
        else if (baseDirectory != null) {
            this.baseDirectory = new File(baseDirectory).getAbsolutePath();
            if (this.baseDirectory.charAt(this.baseDirectory.length() - 1) != File.separatorChar)
                this.baseDirectory += File.separatorChar;
        }
    }

    /**
     * Returns the location where files referenced by the template are looked for by default.
     *
     * @return The base directory.
     */
    @Override
    public String getBaseDirectory() {
        return baseDirectory;
    }

    /**
     * If you want drill down reports, call this method with the correct information.
     *
     * @param aNewParentInfo The drill-down information, or null if none is available.
     */
    @Override
    public void setDrillDownInfo(DrillDownTemplate aNewParentInfo) {
        drillDownInfo = aNewParentInfo;
    }

    /**
     * Returns the drill-down information.
     *
     * @return The drill-down information.
     */
    @Override
    public DrillDownTemplate getDrillDownInfo() {
        return drillDownInfo;
    }

    /**
     * Returns the number of pages this report has. This is only available after processComplete is called.
     */
    @Override
    public int getNumPages() {
        // 1 before processComplete, and -1 after a run without page layout.
        return numPages;
    }

    /**
     * Returns true if any datasources have been applied to this document.
     *
     * @return True if any datasources have been applied to this document.
     */
    public boolean hasDatasourcesApplied() {
        return (numDatasources > 0);
    }

    /**
     * Simple base constructor.
     *
     * @param inputStream  Stream with the contents of the template.
     * @param outputStream Output stream to write the report to.
     * @throws LicenseException
     * @throws SetupException
     */
    public ProcessReport(InputStream inputStream, OutputStream outputStream)
            throws LicenseException, SetupException {
        setup(null, inputStream, outputStream);
    }

    /**
     * Simple base constructor.
     *
     * @param inputStream Stream with the contents of the template.
     * @throws LicenseException
     * @throws SetupException
     */
    public ProcessReport(InputStream inputStream) throws LicenseException, SetupException {
        setup(null, inputStream, null);
    }

    /**
     * Simple base constructor - uses the XML data from the datainputStream stream as the datasource.
     * Use {@link #ProcessReport(net.evsavo.datasource.DataSourceProvider, java.io.InputStream, java.io.OutputStream)}
     * if you have built a custom data provider.
     *
     * @param datainputStream  Stream with the XML based data to fill the template with.
     * @param inputStream  Stream with the contents of the template.
     * @param outputStream Output stream to write the report to.
     * @throws LicenseException
     * @throws SetupException
     * @throws DataConnectionException If the data source can not be created.
     */
    public ProcessReport(InputStream datainputStream, InputStream inputStream, OutputStream outputStream)
            throws DataConnectionException, LicenseException, SetupException {
        setup(EvsavoWrapper.createXmlDatasource(datainputStream), inputStream, outputStream);
    }

    /**
     * Simple base constructor.
     *
     * @param dataProvider DataSourceProvider to use when process is called.
     * @param inputStream  Stream with the contents of the template.
     * @param outputStream Output stream to write the report to.
     * @throws LicenseException
     * @throws SetupException
     */
    public ProcessReport(net.evsavo.datasource.DataSourceProvider dataProvider, InputStream inputStream, OutputStream outputStream)
            throws LicenseException, SetupException {
        setup(dataProvider, inputStream, outputStream);
    }


    /**
     * A cloning constructor. This creates a new report from a report that had processSetup called on it but is not complete.
     *
     * @param aTemplate     The report with the loaded template.
     * @param aOutputStream The OutputStream for the report, or null to write to an internal buffer.
     * @throws LicenseException
     * @throws SetupException
     */
    public ProcessReport(ProcessReport aTemplate, OutputStream aOutputStream)
            throws net.evsavo.xmlreport.AlreadyProcessedException, LicenseException, SetupException {
        // Only a report that has loaded its template and has not completed can serve as the
        // source.
        if (!aTemplate.processing || aTemplate.complete)
            throw new AlreadyProcessedException(1);

        //local setup
        initialize();
        writeTags = aTemplate.writeTags;

        checkFormatLicense();
        if (!licenseConfig.isEnterprise() && !licenseKey.isDevelopment())
            throw new IllegalArgumentException("saved templates can only be used in the Enterprise version");

        // With no stream given, the report goes to an internal buffer that close will close.
        ownsOutput = (aOutputStream == null);
        outputStream = (aOutputStream != null ? aOutputStream : new ByteArrayOutputStream());
        // The document is copied, so each clone fills its own copy of the loaded template.
        docToken = new Document(aTemplate.docToken);
        debugMode = aTemplate.debugMode;
        charset = aTemplate.charset;
        //so we dont share any references.
        locale = new Locale(aTemplate.locale.getLanguage(), aTemplate.locale.getCountry(), aTemplate.locale.getVariant());

        // processing is copied as true, so the clone goes straight to processData and
        // processComplete; processSetup on it throws. The source locale used above is non-null,
        // because loadTemplate always fills it in.
        processing = aTemplate.processing;
        complete = aTemplate.complete;
        title = aTemplate.title;
        subject = aTemplate.subject;
        keywords = aTemplate.keywords;
        numPages = 1;
    }



    /**
     * Sets up the basic attributes of the Report from the properties.
     *
     * @param dataProvider Data provider. Can be null if the data is passed to processData.
     * @param inputStream  Stream with the contents of the template.
     * @param outputStream Output stream to write the report to.
     * @throws LicenseException
     * @throws SetupException
     */
    private void setup(DataSourceProvider dataProvider, InputStream inputStream, OutputStream outputStream)
            throws LicenseException, SetupException {
        // initialize must run first: checkFormatLicense and the processor check below read the
        // static license key.
        initialize();
        //make sure the license allows this report format
        checkFormatLicense();
        writeTags = 2;
        // write.as.fields=true selects level 1. write.tags, when set to 0, 1, 2 or 3, overrides
        // it, and any other value leaves the earlier level.
        String value = EvsavoReports.getProperty("write.as.fields");
        if (value != null && value.compareToIgnoreCase("true") == 0)
            writeTags = 1;
        value = EvsavoReports.getProperty("write.tags");
        if (value != null) {
            value = value.trim();
            if (value.equals("0"))
                writeTags = 0;
            else if (value.equals("1"))
                writeTags = 1;
            else if (value.equals("2"))
                writeTags = 2;
            else if (value.equals("3"))
                writeTags = 3;
        }


        // Without a caller stream, the report is written to an internal buffer that close will
        // close.
        ownsOutput = (outputStream == null);
        if (outputStream == null)
            outputStream = new ByteArrayOutputStream();
        // Numeric properties go through Integer.parseInt. A non-numeric report.charset,
        // report.timeout or report.hyphenate throws NumberFormatException out of the constructor.
        value = EvsavoReports.getProperty("report.charset", Integer.toString(charset));
        if (value != null && value.length() > 0) {
            setCharset(Integer.parseInt(value));
        }

        // The default locale is read from the properties once per class and shared by all reports.
        if (!localeLoaded) {
            defaultLocale = EvsavoReports.loadLocale("report.locale");
            localeLoaded = true;
        }

        if (locale == null)
            locale = defaultLocale;
        if (locale != null)
            setLocale(locale);

        value = EvsavoReports.getProperty("report.debug_mode", (new Boolean(debugMode)).toString());
        if (value != null && value.length() > 0) {
            setDebugMode(Boolean.valueOf(value));
        }

        value = EvsavoReports.getProperty("base.directory");
        if (value != null) {
            setBaseDirectory(value);
        }

        value = EvsavoReports.getProperty("report.timeout", null);
        if (value != null && value.length() > 0) {
            setTimeout(Integer.parseInt(value));
        }

        value = EvsavoReports.getProperty("report.hyphenate", null);
        if (value != null && value.length() > 0) {
            setHyphenate(Integer.parseInt(value));
        }

        value = EvsavoReports.getProperty("openxml.copy-embedded-objects");
        if (value != null && value.length() > 0) {
            copyEmbeddedObjects = value.toLowerCase().trim().equals("true");
        }

        value = EvsavoReports.getProperty("layout.document");
        if (value != null && value.compareToIgnoreCase("off") == 0) {
            layoutDocument = false;
        }

        // outputStream here is the internal buffer when the caller passed null.
        this.dataProvider = dataProvider;
        this.inputStream = inputStream;
        this.outputStream = outputStream;
        eventHandler = new EvsavoEventHandler();

        // The same processor check as in initialize, repeated for every new report.
        if (licenseKey.getMaxCpus() != 0 && !licenseKey.isMultiThreaded() && SystemWrapper.getNumProcessors() > licenseKey.getMaxCpus()) {
            throw new IllegalArgumentException("Error code 0x40003AC2");
        }
    }


    /**
     * Checks the format of the report to see if it is allowed under this license.
     */
    private void checkFormatLicense() {
        // A features value of exactly 4095 skips every per-format check. A report class not listed
        // below passes with any features value.
        if (licenseKey.getFeatures() == 4095)
            return;

        if (this instanceof ProcessCsv) {
            if ((licenseKey.getFeatures() & 1) == 0)
                throw new LicenseException(25, "This license does not allow CSV reports");
        } else if (this instanceof ProcessDocx) {
            if ((licenseKey.getFeatures() & 2) == 0)
                throw new LicenseException(25, "This license does not allow DOCX reports");
        } else if (this instanceof ProcessExcelML) {
            if ((licenseKey.getFeatures() & 4) == 0)
                throw new LicenseException(25, "This license does not allow SpreadsheetML(XML) reports");
        } else if (this instanceof ProcessHtml) {
            if ((licenseKey.getFeatures() & 8) == 0)
                throw new LicenseException(25, "This license does not allow HTML reports");
        } else if (this instanceof ProcessPdf) {
            if ((licenseKey.getFeatures() & 0x10) == 0)
                throw new LicenseException(25, "This license does not allow PDF reports");
        } else if (this instanceof ProcessPptx) {
            if ((licenseKey.getFeatures() & 0x20) == 0)
                throw new LicenseException(25, "This license does not allow PPTX reports");
        } else if (this instanceof ProcessPrinter) {
            if ((licenseKey.getFeatures() & 0x40) == 0)
                throw new LicenseException(25, "This license does not allow printer reports");
        } else if (this instanceof ProcessRtf) {
            if ((licenseKey.getFeatures() & 0x80) == 0)
                throw new LicenseException(25, "This license does not allow RTF reports");
        } else if (this instanceof ProcessWordML) {
            if ((licenseKey.getFeatures() & 0x200) == 0)
                throw new LicenseException(25, "This license does not allow WordML(XML) reports");
        } else if (this instanceof ProcessXls) {
            if ((licenseKey.getFeatures() & 0x400) == 0)
                throw new LicenseException(25, "This license does not allow XLS reports");
        } else if (this instanceof ProcessXlsx) {
            if ((licenseKey.getFeatures() & 0x800) == 0)
                throw new LicenseException(25, "This license does not allow XLSX reports");
        }
    }


    /**
     * Prepare to build the report, loading up the template. The template type is auto-detected.
     *
     * @throws net.evsavo.xmlreport.AlreadyProcessedException
     * @throws TemplateParseException If we can't parse the template.
     * @throws IOException            If we can not read the template stream.
     * @throws TagException           If there is an error with a tag in the template.
     * @throws DataSourceException    If error in retrieving data from the datasource.
     * @throws LicenseException       If the license is bad.
     * @throws OutputLimitationException If the page limit is exceeded.
     */
    @Override
    public void processSetup()
            throws AlreadyProcessedException, TemplateParseException, IOException, TagException, DataSourceException, LicenseException, OutputLimitationException {
        // getCopyMetadata returns 0 in this class, so the flag is only set by a subclass that
        // returns non-zero.
        if (getCopyMetadata() != 0)
            metadataFlags |= 1;

        processSetup(TEMPLATE_TYPE_UNKNOWN);
    }

    /**
     * Prepare to build the report, loading up the template.
     *
     * @param aTemplateType Type of template to assume, or TEMPLATE_TYPE_UNKNOWN
     *                      if it is to be auto-detected.
     * @throws net.evsavo.xmlreport.AlreadyProcessedException
     * @throws TemplateParseException If we can't parse the template.
     * @throws IOException            If we can not read the template stream.
     * @throws TagException           If there is an error with a tag in the template.
     * @throws DataSourceException    If error in retrieving data from the datasource.
     * @throws LicenseException       If the license is bad.
     * @throws OutputLimitationException If the page limit is exceeded.
     */
    @Override
    public void processSetup(int aTemplateType)
            throws AlreadyProcessedException, TemplateParseException, IOException, TagException, DataSourceException, LicenseException, OutputLimitationException {
        // The drag-and-drop case is recognized only by this exact title. It skips the demo-day
        // check and the license footer.
        dragDrop = title.equals("_AUTO_TAG_DRAG_DROP_");
        if (processing)
            throw new AlreadyProcessedException(0);
        // processing is set before the license checks. A setup that throws therefore cannot be
        // repeated on this object: a second call throws AlreadyProcessedException.
        processing = true;

        GregorianCalendar cal = new GregorianCalendar();

        if (log.isDebugEnabled()) {
            log.debug("process: locale = " + getLocale() + ", charset = " + getCharset() + ", type = " + getReportType() + ", debugMode = " + isDebugMode());
            switch (getReportType()) {
                case 1:
                    log.debug("copy all = " + ((ProcessRtfAPI) this).isCopyAllTags());
                    break;
                case 2:
                    log.debug("comp level = " + ((ProcessPdfAPI) this).getCompressionLevel() + ", font level = " + ((ProcessPdfAPI) this).getFontLevel());
                    break;
                case 3:
                    log.debug("css type = " + ((ProcessHtmlAPI) this).getCssType() + ", spec = " + ((ProcessHtmlAPI) this).getSpec() + ", full = " + ((ProcessHtmlAPI) this).isFullFile());
                    break;
                case 4:
                    log.debug("use margins = " + ((ProcessTxtAPI) this).isUseMargins());
                    break;
            }
        }

        //check licenses

        //if another request is going & this is a single-threaded license we fail.
        if (licenseKey.isSingleThread() && activeCount > 0) {
            printRule();
            statLine(EvsavoReports.getResource("main.onlyOne"), true);
            printRule();
            log.warn("Only 1 request (thread) at a time allowed for this version.");
            throw new LicenseException(5);
        }
        // For development keys, once more than twice the daily limit has run, each further run has
        // a 1 in 100 chance of failing here.
        if (licenseKey.isDevelopment() && dailyCount > licenseKey.getLimit() * 2 && (int) (Math.random() * 100) == 3) {
            printRule();
            statLine("Dev server cannot be used as a production server", true);
            printRule();
            log.warn("Dev server cannot be used as a production server");
            throw new LicenseException(5);
        }

        // The first run on a new day of year logs and resets the daily count before the limit
        // check. This includes the first run of all, since lastCheckDay starts at -1.
        // checkCountdown is compared before it is decremented, so the basic verification runs on
        // the rollover where it was 0. After that it is negative and this branch never verifies
        // again. In the limit check that follows, a limit of 10 lets counts 0 to 9 pass, so ten
        // runs a day are allowed.
        if (cal.get(Calendar.DAY_OF_YEAR) != lastCheckDay) {
            log.info("Total processes run yesterday: " + dailyCount);
            lastCheckDay = cal.get(Calendar.DAY_OF_YEAR);
            dailyCount = 0;
            if (checkCountdown-- == 0) {
                LicenseVerifierBasic.verifyLicense(licenseConfig, licenseKey);
            }
        }

        //limited licenses allow a set number of reports per day.
        if (!licenseKey.isUnlimited() && dailyCount >= licenseKey.getLimit()) {
            printRule();
            statLine(EvsavoReports.getResource("main.limit", Integer.toString(licenseKey.getLimit())), true);
            printRule();
            log.warn("only " + licenseKey.getLimit() + " reports a day in development & limited version servers.");
            throw new LicenseException(4);
        }

        if (licenseConfig.isExpired()) {
            printRule();
            statLine(EvsavoReports.getResource("main.expired"), true);
            statLine(EvsavoReports.getResource("main.emailSales"), true);
            printRule();
            throw new LicenseException(3);
        }

        // Demo licenses fail on the first Saturday of each month and alternate demo licenses on
        // the first Wednesday. Drag-and-drop runs are exempt.
        if (!dragDrop && (licenseConfig.isDemo() || licenseConfig.isAlternateDemo())) {
            int day = cal.get(java.util.Calendar.DAY_OF_MONTH);
            int dayofweek = cal.get(java.util.Calendar.DAY_OF_WEEK);
            //only quit if in the first week.
            if (day <= 7 && dayofweek == (licenseConfig.isAlternateDemo() ? java.util.Calendar.WEDNESDAY : java.util.Calendar.SATURDAY)) {
                printRule();
                statLine(EvsavoReports.getResource("main.demo1"), true);
                statLine(EvsavoReports.getResource("main.demo2"), true);
                printRule();
                throw new LicenseException(12, licenseConfig.isAlternateDemo() ? "Wednesday" : "Saturday");
            }
        }

        // activeCount covers only the template load below and is decremented in the finally. The
        // single-thread check above therefore only sees other reports that are loading a template
        // at that moment.
        activeCount++;
        // Metadata-only runs from getTemplateMetrics and clean are neither counted against the
        // daily limit nor registered as threads.
        if (!collectMetadata)
            registerProcess(this);
        licenseReporter.checkLicense();

        // cal still holds the time taken at the start of this call. With a timeout of 0 or less,
        // timeoutDate stays null.
        if (timeout > 0) {
            cal.add(Calendar.SECOND, timeout);
            timeoutDate = cal.getTime();
        }

        // addImportInfo writes into this list, so it may only be called when tracking is on or a
        // debug handler is set. Otherwise getImportInfo returns null.
        if (trackImports || getDebugHandler() != null)
            importInfo = new ArrayList();

        try {
            docToken = loadTemplate(inputStream, aTemplateType, null, null, isRemoveUnusedFormats(),
                    System.getProperty("file.encoding"), null);
        } catch (UnsupportedEncodingException ex) {
            System.err.println(EvsavoReports.getResource("error.charset", ex.getMessage()));
            throw ex;
        } finally {
            activeCount--;
        }

        checkTimeout();

        //check for correct license to be using the type of template
        switch (docToken.getHeader().getTemplateFormat()) {
            // Template formats 1, 7, 8 and 12 need template-type bit 1, formats 6, 9 and 11 need
            // bit 2, and formats 10 and 13 need bit 4. Format 3 and any other format need no bit.
            case 1:
            case 7:
            case 8:
            case 12:
                if ((licenseKey.getTemplateTypes() & 1) == 0)
                    throw new LicenseException(18, "License does not include Word-based templates");
                break;
            case 6:
            case 9:
            case 11:
                if ((licenseKey.getTemplateTypes() & 2) == 0)
                    throw new LicenseException(18, "License does not include Excel-based templates");
                break;
            case 10:
            case 13:
                if ((licenseKey.getTemplateTypes() & 4) == 0)
                    throw new LicenseException(18, "License does not include PowerPoint-based templates");
                break;
        }

        try {
            // With a data mode set and no caller stream, the data goes to an internal buffer. The
            // root element is opened here, and the document is completed in processComplete.
            if (dataMode != 0) {
                if (dataStream == null)
                    dataStream = new ByteArrayOutputStream();
                XmlDocumentWriter writer = XmlWriterFactory.createWriter(dataStream, false);
                writer.addComment("data.xml file created by ExampleGen");
                XmlElementWriter curElem = writer.addElement("evsavo");
                dataWriter = new DataWriter(writer, curElem);
            }
        } catch (TinyException ex) {
            throw new IOException(ex.getMessage(), ex);
        }
    }


    /**
     * Check for an abort or our timeout.
     */
    public void checkTimeout() {
        // An abort is reported even when no timeout is set, with code 1; an expired deadline
        // throws with code 0.
        if (aborted)
            throw new TimeoutException(1);
        if (timeoutDate == null)
            return;
        Date now = new Date();
        if (now.after(timeoutDate))
            throw new TimeoutException(0);
    }


    public static ChartBuilder getChartProvider() {
        return chartBuilder;
    }

    public static IImportFile getImportingProvider() {
        return importFile;
    }

    /**
     * Loads up the template from the input stream.
     *
     * @param aStream        The template input stream.
     * @param aTemplateType  Type of template to assume, or TEMPLATE_TYPE_UNKNOWN
     *                       if it is to be auto-detected.
     * @param aSourceHeader  A header to copy for the new template, or null.
     * @param aSourceCache   Passed to the html parser.
     * @param aRemoveUnused  True to remove unused formats.
     * @param aEncoding      The encoding passed to the html parser.
     * @param aOutputPodName Passed to the tag transform.
     * @return The loaded document.
     * @throws IOException If we can not read the template stream.
     */
    protected net.evsavo.document.Document loadTemplate(InputStream aStream, int aTemplateType,
                                                          DocHeader aSourceHeader, ElementTable2 aSourceCache, boolean aRemoveUnused, String aEncoding, String[] aOutputPodName)
            throws IOException, TemplateParseException, TagException, DataSourceException, OutputLimitationException {
        //buffer the stream so we can read the start of it and then reset
        if (!(aStream instanceof BufferedInputStream))
            aStream = new BufferedInputStream(aStream);
        // Marking with the buffer size lets reset return to the start after peeking. read may
        // return fewer than 255 bytes, or -1 for an empty stream, which is why every check below
        // tests cntBuf.
        aStream.mark(255);
        //read in first chars without changing the position in the stream
        byte[] buf = new byte[255];
        int cntBuf = aStream.read(buf);
        aStream.reset();

        DocHeader newHeader = (aSourceHeader == null ? null : aSourceHeader.dupMinimal());
        if (newHeader != null) {
            newHeader.assign(aSourceHeader, false);
            newHeader.clearCaches();
        }
        DocumentParser parser = null;
        // An explicit template type picks the parser directly. The sniffed bytes decide only for
        // TEMPLATE_TYPE_UNKNOWN or a value not handled in this switch.
        switch (aTemplateType) {
            case TEMPLATE_TYPE_RTF:
                Checks.verify();
                if (!rtfEnabled)
                    throw new TemplateParseException("RTF templates are not supported in version 13.0 and later");
                parser = new RtfContext(metadataFlags);
                break;
            case TEMPLATE_TYPE_HTML:
                parser = new net.evsavo.format.htm.parse.HtmlParser(newHeader, aSourceCache, aEncoding);
                break;
            case TEMPLATE_TYPE_EXCEL_XML:
                Checks.verify();
                parser = new net.evsavo.format.excel.SpreadsheetMLReader();
                break;
            case TEMPLATE_TYPE_WORD_11:
                parser = new net.evsavo.format.ParserDispatcher(7, metadataFlags);
                break;
            case TEMPLATE_TYPE_DOCX:
            case TEMPLATE_TYPE_DOCM:
                parser = new net.evsavo.format.ParserDispatcher(8, metadataFlags);
                break;
            case TEMPLATE_TYPE_XLSX:
            case TEMPLATE_TYPE_XLSM:
                parser = new net.evsavo.format.ParserDispatcher(9, metadataFlags);
                break;
            case TEMPLATE_TYPE_PPTX:
            case TEMPLATE_TYPE_PPTM:
                Checks.verify();
                parser = new net.evsavo.format.ParserDispatcher(10, metadataFlags);
                break;
        }


        if (parser == null) {
            //detect the template type from the first bytes
            if (cntBuf > 4 && buf[0] == '%' && buf[1] == 'P' && buf[2] == 'D' && buf[3] == 'F') {
                docToken = new Document();
                docToken.getHeader().setTemplateFormat(8);
                ElementPdf pdf = new ElementPdf(null, aStream);
                docToken.addBody(pdf);
                docToken.getHeader().headerComplete(true);
                return docToken;
            }

            // A ZIP signature of 'P', 'K', 3, 4 goes to the dispatcher with type 0 rather than a
            // fixed kind.
            if (cntBuf > 4 && buf[0] == 'P' && buf[1] == 'K' && buf[2] == 3 && buf[3] == 4) {
                parser = new net.evsavo.format.ParserDispatcher(0, metadataFlags);
            } else {
                // The prefix is decoded with the platform default charset, lower-cased and
                // trimmed, so every marker below is matched in lower case. An empty stream is
                // treated as "<html>" and ends up with the HTML parser.
                String prefix = (cntBuf <= 0 ? "<html>" : new String(buf, 0, cntBuf).toLowerCase().trim());
                if (rtfEnabled && prefix.startsWith("{\\rtf"))
                    parser = new RtfContext(metadataFlags);
                else if (prefix.startsWith("<?xml")
                        || prefix.length() > 9 && prefix.substring(3, 8).equals("<?xml")) {
                    // An XML declaration at the start, or after three leading characters, is
                    // sorted by content. A workbook element or the mso-application instruction
                    // selects SpreadsheetML, an html element selects HTML, and anything else goes
                    // to dispatcher type 7, as for TEMPLATE_TYPE_WORD_11.
                    if (prefix.indexOf("<workbook") != -1
                            || prefix.indexOf("<?mso-application progid=\"excel.sheet\"?>") != -1)
                        parser = new net.evsavo.format.excel.SpreadsheetMLReader();
                    else if (prefix.indexOf("<html") != -1) {
                        parser = new net.evsavo.format.htm.parse.HtmlParser(newHeader, aSourceCache, aEncoding);
                    } else
                        parser = new net.evsavo.format.ParserDispatcher(7, metadataFlags);
                } else {
                    // Without a recognized start, the markers are searched anywhere in the first
                    // bytes, in this order: RTF control words, XML declaration, "\rtf" alone,
                    // "<html>". Files starting with bytes D0 CF and other ZIP files are rejected,
                    // and everything else falls back to HTML.
                    if (rtfEnabled && prefix.indexOf("\\rtf\\") >= 0) {
                        Checks.verify();
                        parser = new RtfContext(metadataFlags);
                    } else if (prefix.indexOf("<?xml") >= 0) {
                        Checks.verify();
                        if (prefix.indexOf("<workbook") != -1
                                || prefix.indexOf("<?mso-application progid=\"excel.sheet\"?>") != -1) {
                            Checks.verify();
                            parser = new net.evsavo.format.excel.SpreadsheetMLReader();
                        } else
                            parser = new net.evsavo.format.ParserDispatcher(7, metadataFlags);
                    } else if (rtfEnabled && prefix.indexOf("\\rtf") != -1) {
                        //might not be beginning of file
                        parser = new RtfContext(metadataFlags);
                    } else if (prefix.indexOf("<html>") != -1) {
                        parser = new net.evsavo.format.htm.parse.HtmlParser(newHeader, aSourceCache, aEncoding);
                    } else if (cntBuf > 2 && buf[0] == (byte) 0xD0 && buf[1] == (byte) 0xCF)
                        throw new TemplateParseException("ExampleGen can not parse doc, ppt, or xls files. Please use docx, xlsx, or pptx");
                    else if (cntBuf > 2 && buf[0] == 'P' && buf[1] == 'K')
                        throw new TemplateParseException("ExampleGen can not parse zip files (except docx, pptx, & xlsx files)");

                    //default to html
                    else
                        parser = new net.evsavo.format.htm.parse.HtmlParser(newHeader, aSourceCache, aEncoding);
                }
            }
        }

        parser.setProc(this);
        parser.parse(aStream);

        //copy over any of our properties that are set
        if (getTitle() != null && getTitle().length() > 0)
            parser.getDocument().getHeader().setTitle(getTitle());
        if (getSubject() != null && getSubject().length() > 0)
            parser.getDocument().getHeader().setSubject(getSubject());
        if (getKeywords() != null && getKeywords().length() > 0)
            parser.getDocument().getHeader().setKeywords(getKeywords());

        DocumentValidator.validate(parser.getDocument());
        // After this block locale is never null. A null report locale is taken from the template's
        // Latin language, then from the system default. A locale that is set overrides the
        // template in all three language slots.
        if (locale == null) {
            locale = parser.getDocument().getHeader().getCharProps().getLang().getLatin().getValue();
            if (locale == null) {
                Checks.verify();
                locale = Locale.getDefault();
            }
        } else {
            //the report locale is set into the document's default character properties
            parser.getDocument().getHeader().getCharProps().getLang().getLatin().setValue(locale);
            parser.getDocument().getHeader().getCharProps().getLang().getBidi().setValue(locale);
            parser.getDocument().getHeader().getCharProps().getLang().getEastAsia().setValue(locale);
        }

        //true if the template is a different Office type than the report
        boolean relate = parser.getDocument().getHeader().isDocxTemplate() && (getReportType() == 9 || getReportType() == 10)
                || parser.getDocument().getHeader().isExcelTemplate() && (getReportType() == 8 || getReportType() == 10)
                || parser.getDocument().getHeader().isPowerPointTemplate() && (getReportType() == 8 || getReportType() == 9);

        // An Excel-type template rendered by any class other than ProcessXlsx is flagged here.
        // relate is true only when the template family differs from report type 8, 9 or 10 as
        // returned by getReportType.
        boolean isFakeCsvFile = parser.getDocument().getHeader().isExcelTemplate() && !(this instanceof ProcessXlsx);
        Document doc = RelateNodeVisitor.process(parser.getDocument(), aRemoveUnused,
                (parser.getDocument().getHeader().getTemplateFormat() == 1),
                isFakeCsvFile, relate);
        DocumentValidator.validate(doc);

        Document doc2 = TemplateTagVisitor.transform(this, doc, debugMode, aOutputPodName);
        DocumentValidator.validate(doc2);

        return doc2;
    }


    /**
     * Get information about the template.
     *
     * @param aInput Template to get the metrics for.
     * @return The template information.
     * @throws SetupException
     * @throws LicenseException
     * @throws TemplateParseException If we can't parse the template.
     * @throws DataSourceException    If the datasource can not be loaded.
     * @throws IOException            If there is a problem reading from the template file.
     * @throws TagException           If there is a problem with a tag in the template.
     * @throws AlreadyProcessedException
     *                                If the report was already set up.
     */
    public static TemplateInfo getTemplateMetrics(InputStream aInput)
            throws SetupException, TemplateParseException, DataSourceException, IOException, TagException, net.evsavo.xmlreport.AlreadyProcessedException, OutputLimitationException {
        return getTemplateMetrics(aInput, false);
    }

    /**
     * Get information about the template.
     *
     * @param aInput   Template to get the metrics for.
     * @param aQuiet   set to suppress all startup messages.
     * @return The template information.
     * @throws SetupException
     * @throws LicenseException
     * @throws TemplateParseException If we can't parse the template.
     * @throws DataSourceException    If the datasource can not be loaded.
     * @throws IOException            If there is a problem reading from the template file.
     * @throws TagException           If there is a problem with a tag in the template.
     * @throws AlreadyProcessedException
     *                                If the report was already set up.
     */
    public static TemplateInfo getTemplateMetrics(InputStream aInput, boolean aQuiet)
            throws SetupException, TemplateParseException, DataSourceException, IOException, TagException, net.evsavo.xmlreport.AlreadyProcessedException, OutputLimitationException {
        initialize(aQuiet);

        // This run uses ProcessTxt, which is not listed in checkFormatLicense.
        ProcessReport t = new ProcessTxt(aInput);
        t.metadataFlags |= 1;
        // collectMetadata keeps this run out of the daily count and the thread registry, so the
        // later unregisterProcess returns without effect.
        t.collectMetadata = true;
        t.processSetup();
        t.collectMetadata = false;
        TemplateInfo tm = TemplateInfoVisitor.buildTemplateInfo(t.docToken);
        unregisterProcess(t);
        return tm;
    }


    /**
     * Clean a template and write it out.
     *
     * @param aInput         The input stream of the template.
     * @param aOutput        The output stream for the new template.
     * @param aOutputType    The type of template to output - DOCX, PPTX, or XLSX.
     * @param aRemoveFormats True to remove unused formats.
     * @param aWriteTags     The value for how to write the tags.
     * @param aDatasources   The datasources in template.
     * @param aMode          The clean mode.
     * @param aTemplateVersion   The version of the outputted template, if greater than 0.
     * @throws net.evsavo.util.LicenseException     If there is a problem with the license.
     * @throws SetupException    If there is a problem starting the report engine.
     * @throws TemplateParseException If we can't parse the template.
     * @throws DataSourceException    If the datasource can not be loaded.
     * @throws IOException            If there is a problem reading from the template file.
     * @throws TagException           If there is a problem with a tag in the template.
     * @throws AlreadyProcessedException
     *                                If the report was already set up.
     */
    public static void clean(InputStream aInput, OutputStream aOutput, int aOutputType, boolean aRemoveFormats, int aWriteTags, CleanDatasource[] aDatasources, int aMode, int aTemplateVersion)
            throws SetupException, TemplateParseException, DataSourceException, IOException, TagException, AlreadyProcessedException, OutputLimitationException {

        ProcessReport t;
        // Output types follow the template numbering. DOCX and DOCM produce a ProcessDocx, XLSX
        // and XLSM a ProcessXlsx, and PPTX a ProcessPptx. PPTM and all other values throw.
        switch (aOutputType) {
            case 8:
            case 12:
                t = new ProcessDocx(aInput, aOutput);
                break;
            case 10:
                t = new ProcessPptx(aInput, aOutput);
                break;
            case 9:
            case 11:
                t = new ProcessXlsx(aInput, aOutput);
                break;
            default:
                Checks.verify();
                throw new IllegalArgumentException("unsupported output type " + aOutputType);
        }

        t.setCopyMetadata(2);
        t.setRemoveUnusedFormats(aRemoveFormats);
        t.setWriteTags(aWriteTags);
        if (aTemplateVersion > 0)
            t.setTemplateVersion(aTemplateVersion);

        // As in getTemplateMetrics, this run is not counted or registered.
        t.collectMetadata = true;
        t.processSetup();
        t.collectMetadata = false;

        t.cleanSelects(aDatasources, aMode);

        // processComplete writes the cleaned template to aOutput, and close then releases the
        // document.
        t.processComplete();
        t.close();
    }


    /**
     * Export the schema describing the template's datasources.
     *
     * @param aOutput  The stream to write the output data to.
     * @throws IOException      If the schema cannot be written.
     * @throws DataSourceException If the datasource meta-data is missing.
     * @throws TagException        If there is a problem with a tag in the template file.
     * @throws AlreadyProcessedException
     *                             If the template is not loaded or the report is complete.
     */
    @Override
    public void buildSchema(OutputStream aOutput)
            throws IOException, DataSourceException, TagException, net.evsavo.xmlreport.AlreadyProcessedException {
        if (!processing || complete)
            throw new AlreadyProcessedException(2);
        GetSchemaVisitor.process(docToken, aOutput);
    }


    /**
     * Set the event handler.
     *
     * @param eventHandler The event handler interface to use.
     */
    @Override
    public void setEventHandler(EvsavoEventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    /**
     * Returns the event handler.
     *
     * @return eventHandler The event handler interface.
     */
    @Override
    public EvsavoEventHandler getEventHandler() {
        return eventHandler;
    }



    /**
     * Returns the debug handler.
     *
     * @return The debug handler or null if none is set.
     */
    public IDebugHandler getDebugHandler() {
        return debugHandler;
    }

    /**
     * Set the debug handler.
     *
     * @param callback The object that is notified of debug info (like exceptions).
     */
    public void setDebugHandler(IDebugHandler callback) {
        debugHandler = callback;
    }



    /**
     * Cleans the queries in the template tags.
     *
     * @param aDatasources The datasources in this template.
     * @param aMode        The clean mode. 0 does nothing.
     * @throws AlreadyProcessedException
     *                     If the template is not loaded or the report is complete.
     */
    public void cleanSelects(CleanDatasource[] aDatasources, int aMode)
            throws net.evsavo.xmlreport.AlreadyProcessedException {
        if (!processing || complete)
            throw new AlreadyProcessedException(3);
        // Mode 0 leaves the template untouched.
        if (aMode == 0)
            return;

        // Only tags are rewritten. A tag without a datasource name is matched by an entry whose
        // name is the empty string.
        BodyIterator iter = new BodyIterator(docToken);
        while (iter.hasNext()) {
            Element ele = iter.next();
            if (!(ele instanceof BaseTag))
                continue;
            BaseTag tag = (BaseTag) ele;
            String source = tag.getDatasource();
            if (source == null)
                source = "";
            CleanDatasource cleanInfo = null;
            for (int i = 0; i < aDatasources.length; i++) {
                if (aDatasources[i] != null && source.equals(aDatasources[i].getName()) || (aDatasources[i] == null && source.length() == 0)) {
                    cleanInfo = aDatasources[i];
                    break;
                }
            }
            if (cleanInfo != null) {
                // TYPE_OTHER datasources skip the query rewriting but can still have their quotes
                // removed.
                if (cleanInfo.getType() != CleanDatasource.TYPE_OTHER) {
                    // A "value" attribute is moved into the tag's node text. Unless the query
                    // already has mode 1, it gains a leading "'". Example: for an SQL datasource,
                    // "select x from t" has mode 0 and becomes "'select x from t", while "'abc"
                    // stays as it is.
                    if (tag.containsAttribute("value")) {
                        String query = tag.getAttribute("value");
                        if (cleanInfo.getQueryMode(query, tag.getXmlType() != 14 && tag.getXmlType() != 26) != 1)
                            query = "'" + query;
                        tag.getAttributes().remove("value");
                        tag.setNode(query);
                    }
                    // An "evaluate" or "test" attribute is moved the same way, prefixed with "="
                    // unless the query already has mode 2. When both are present, "evaluate" is
                    // used.
                    if (tag.containsAttribute("evaluate") || tag.containsAttribute("test")) {
                        Checks.verify(tag.containsAttribute("test"));
                        String tagName = tag.containsAttribute("evaluate") ? "evaluate" : "test";
                        String query = tag.getAttribute(tagName);
                        if (cleanInfo.getQueryMode(query, tag.getXmlType() != 14 && tag.getXmlType() != 26) != 2)
                            query = "=" + query;
                        else
                            Checks.verify();
                        tag.getAttributes().remove(tagName);
                        tag.setNode(query);
                    }
                }

                if (cleanInfo.isRemoveQuotes()) {
                    String text = tag.getNode();
                    if (text != null && text.length() != 0) {
                        //remove the quotes or # around each ${...}
                        for (int openPair = 0; (openPair = text.indexOf("${", openPair)) != -1; openPair++) {
                            // Without a closing brace there is no further complete ${...}, so the
                            // scan ends.
                            int closePair = text.indexOf("}", openPair + 1);
                            if (closePair == -1)
                                break;
                            // Both neighbours must exist: one character before the "${" and one
                            // after the closing "}".
                            if (openPair > 0 && closePair + 1 <= text.length() - 1) {
                                if ((text.charAt(openPair - 1) == '\'' && text.charAt(closePair + 1) == '\''
                                        || text.charAt(openPair - 1) == '#' && text.charAt(closePair + 1) == '#')
                                        && (aMode == 2 || text.charAt(openPair + 2) != '_')) {
                                    StringBuffer sb = new StringBuffer();
                                    Checks.verify(openPair <= 1);
                                    if (openPair > 1)
                                        sb.append(text.substring(0, openPair - 1));
                                    sb.append(text.substring(openPair, closePair + 1));
                                    Checks.verify(closePair + 2 >= text.length());
                                    if (closePair + 2 < text.length())
                                        sb.append(text.substring(closePair + 2));
                                    text = sb.toString();
                                    // One character before the match was removed, so stepping back
                                    // two and letting the loop add one lands on the same "${" in
                                    // the shortened text. The search then goes on from there.
                                    // Example: "'${a}'#${b}#" first becomes "${a}#${b}#", and the
                                    // next match is found at index 5.
                                    openPair -= 2;
                                }
                            }
                        }
                        tag.setNode(text);
                    }
                }
            }
        }
    }


    /**
     * Colors cells and top-level paragraphs by random colors depending on whether they are
     * header, pod content, or static.
     *
     * @throws AlreadyProcessedException
     *                   If the template is not loaded or the report is complete.
     */
    @Override
    public void colorize()
            throws net.evsavo.xmlreport.AlreadyProcessedException {
        if (!processing || complete)
            throw new AlreadyProcessedException(3);

        ElementRow lastRow = null;
        BodyIterator iter = new BodyIterator(docToken);
        while (iter.hasNext()) {
            Element ele = iter.next();

            if (ele instanceof ElementCell) {
                ElementCell cell = (ElementCell) ele;
                Background back = cell.getProps().getBackground();
                // lastRow is the most recent ElementRow, which iteration order places before its
                // cells. A row marked as header, keep-together or keep-with-next marks all its
                // cells as header.
                boolean isHeader = lastRow.getIsHeader().getValue() || lastRow.getProps().getKeepTogether().getValue() || lastRow.getProps().getKeepWithNext().getValue();

                boolean podContent = false;
                //check if any paragraph in the cell is kept together or with next
                while (iter.hasNext()) {
                    ele = iter.next();
                    if (ele instanceof ElementCellEnd)
                        break;
                    if (ele instanceof ElementPara) {
                        ElementPara para = (ElementPara) ele;
                        if (para.getProps().getKeepTogether().getValue() || para.getProps().getKeepWithNext().getValue()) {
                            podContent = true;
                            break;
                        }
                    }
                }

                // Math.random()*32 gives 0 to 31, and 127 + Math.random()*128 gives 127 to 254.
                // Static content is green, header cells get high red, pod content gets high blue,
                // and a cell that is both ends up magenta.
                if (!isHeader && !podContent) {
                    //static content, make it green
                    applyColor(back, (int) (Math.random() * 32), 127 + (int) (Math.random() * 128), (int) (Math.random() * 32));
                } else
                    applyColor(back, (isHeader ? 127 + (int) (Math.random() * 128) : (int) (Math.random() * 32)), (int) (Math.random() * 32), (podContent ? 127 + (int) (Math.random() * 128) : (int) (Math.random() * 32)));
            } else if (ele instanceof ElementPara && iter.getDepth() == 0) {
                ElementPara para = (ElementPara) ele;
                boolean isPodContent = para.getProps().getKeepTogether().getValue() || para.getProps().getKeepWithNext().getValue();
                Background back = para.getProps().getBackground();

                // A top-level paragraph that starts with character properties and then a tag, and
                // is followed by a paragraph or table, also gets high red. The elements read for
                // that test are consumed and not visited again by the outer loop.
                if (isPodContent)
                    applyColor(back, (int) (Math.random() * 32), (int) (Math.random() * 32), 127 + (int) (Math.random() * 128));
                else
                    applyColor(back, (int) (Math.random() * 32), 127 + (int) (Math.random() * 128), (int) (Math.random() * 32));

                //check for tags
                if (iter.hasNext() && iter.next() instanceof ElementChar && iter.hasNext() && iter.next() instanceof BaseTag && iter.hasNext()) {
                    ele = iter.next();
                    if (ele instanceof ElementPara || ele instanceof ElementTable) {
                        if (isPodContent)
                            applyColor(back, 127 + (int) (Math.random() * 128), (int) (Math.random() * 32), 127 + (int) (Math.random() * 128));
                        else
                            applyColor(back, 127 + (int) (Math.random() * 128), (int) (Math.random() * 32), (int) (Math.random() * 32));
                    }
                }
            } else if (ele instanceof ElementRow)
                lastRow = (ElementRow) ele;
        }
    }

    /**
     * Clears the previous background, then sets a solid color whose channel sum ends in the range
     * 96 to 672. This keeps the random colors from colorize away from near black and near white.
     */
    private void applyColor(Background back, int red, int green, int blue) {
        int min = 1;
        int max = 255;
        back.reset();
        //if the color starts too dark we brighten it
        while (red + green + blue < 96) {
            red = Math.min(max, Math.max(red, min) * 2);
            green = Math.min(max, Math.max(green, min) * 2);
            blue = Math.min(max, Math.max(blue, min) * 2);
        }
        //and if it starts too bright we darken it
        while (red + green + blue > 672) {
            red /= 2;
            green /= 2;
            blue /= 2;
        }
        back.getColorBackground().setValue(new RgbColor(red, green, blue));

        back.setBackPattern(0);
    }



    /**
     * Applies a datasource to the document.
     *
     * @param dataProvider   Data provider. If null no datasource is applied.
     * @param datasource     The name of the datasource, or if null it will default to "".
     * @throws IOException         If we can not read the template stream.
     * @throws TagException        If there is an error with a tag in the template.
     * @throws DataSourceException If error in retrieving data from the datasource.
     * @throws TemplateParseException If we can't parse the template.
     * @throws OutputLimitationException If the page limit is exceeded.
     * @throws AlreadyProcessedException
     *                             If the template is not loaded or the report is complete.
     */
    @Override
    public void processData(DataSourceProvider dataProvider, String datasource)
            throws IOException, TagException, net.evsavo.xmlreport.AlreadyProcessedException, DataSourceException, TemplateParseException, OutputLimitationException {

        // A null provider applies nothing: the empty map still runs the applier but adds no
        // datasource.
        Map dsList = new HashMap(1);
        if (dataProvider != null) {
            if (datasource == null)
                datasource = "";
            dsList.put(datasource, dataProvider);
        }
        processData(dsList);
    }

    /**
     * Applies the datasources to all their bindings throughout the document.
     *
     * @param dataProviders  The datasource providers for this document, by datasource name.
     * @throws IOException         If we can not read the template stream.
     * @throws TagException        If there is an error with a tag in the template.
     * @throws DataSourceException If error in retrieving data from the datasource.
     * @throws TemplateParseException If we can't parse the template.
     * @throws OutputLimitationException If the page limit is exceeded.
     * @throws AlreadyProcessedException
     *                             If the template is not loaded or the report is complete.
     */
    @Override
    public void processData(Map<String, DataSourceProvider> dataProviders)
            throws IOException, TagException, net.evsavo.xmlreport.AlreadyProcessedException, DataSourceException, TemplateParseException, OutputLimitationException {
        if (!processing || complete)
            throw new AlreadyProcessedException(3);

        if (dataProviders == null)
            throw new IllegalArgumentException("dataProviders is null");

        // Without an enterprise or development key, only providers whose class lies in the
        // library's own datasource package are accepted. The package check ignores case.
        if (!licenseConfig.isEnterprise() && !licenseKey.isDevelopment()) {
            for (Map.Entry<String, DataSourceProvider> ds : dataProviders.entrySet()) {
                DataSourceProvider dp = ds.getValue();
                String className = dp.getClass().getName();
                if (!className.toLowerCase().contains("net.evsavo.datasource."))
                    throw new IllegalArgumentException("custom datasources can only be used in the Enterprise version. Provider: " + className);
            }
        }

        // The new providers' maps are always added to the earlier map, so it is carried to the
        // next call. Only when datasourceMap is non-empty does every provider in this call get
        // the union of the earlier map and all new providers' maps. For a key present in several
        // maps, the later putAll wins, and HashMap order decides among the new providers.
        Map newMap = new HashMap(datasourceMap);
        for (Map.Entry<String, DataSourceProvider> ds : dataProviders.entrySet()) {
            DataSourceProvider dp = ds.getValue();
            newMap.putAll(dp.getMap());
        }
        if (datasourceMap.size() > 0) {
            for (Map.Entry<String, DataSourceProvider> ds : dataProviders.entrySet()) {
                DataSourceProvider dp = ds.getValue();
                dp.setMap(newMap);
            }
        }

        Document doc2 = DataSourceApplier.applyDatasources(dataProviders, docToken, this);
        // The previous document is closed only after the applier has built the new one.
        docToken.close();
        docToken = doc2;
        datasourceMap.clear();
        datasourceMap.putAll(newMap);
        DocumentValidator.validate(docToken);

        // Providers are closed here, so a caller should not pass them to a later call.
        for (Map.Entry<String, DataSourceProvider> ds : dataProviders.entrySet()) {
            DataSourceProvider dp = ds.getValue();
            //not needed anymore
            dp.close();
        }
        // Counts providers, not calls; hasDatasourcesApplied reads this count.
        numDatasources += dataProviders.size();
    }

    /**
     * Applies pod updates to the document.
     *
     * @param aUpdates An array with all POD updates.
     * @throws IOException         If we can not read in the template stream.
     * @throws TagException        If there is a problem with a tag.
     * @throws DataSourceException If we cannot access a datasource.
     * @throws TemplateParseException If we can't parse the template.
     * @throws OutputLimitationException If the page limit is exceeded.
     */
    @Override
    public void updatePods(UdtUpdate[] aUpdates)
            throws DataSourceException, IOException, TagException, TemplateParseException, OutputLimitationException {
        Document doc2 = DataSourceApplier.processDocument(this, docToken, aUpdates);
        docToken.close();
        docToken = doc2;
        DocumentValidator.validate(docToken);
    }

    /**
     * Must be called when the template has been completed to generate the output stream.
     *
     * @throws IOException If we are unable to output the report stream.
     * @throws TagException If there is an error with a tag in the template.
     * @throws AlreadyProcessedException If the template is not loaded or processing previously completed.
     * @throws DataSourceException If error in retrieving data from the datasource.
     * @throws LicenseException If the license is bad.
     * @throws OutputLimitationException If the page limit is exceeded.
     * @throws TemplateParseException If we can't parse the template.
     */
    @Override
    public void processComplete()
            throws IOException, TagException, AlreadyProcessedException, DataSourceException, LicenseException, OutputLimitationException, TemplateParseException {
        if (!processing)
            throw new AlreadyProcessedException(4);
        if (complete)
            throw new AlreadyProcessedException(5);
        // complete is set before any work. A failure later in this method cannot be retried, and
        // getReport stops throwing from this point.
        complete = true;

        // The full verification runs only on the run whose daily count equals checkInterval
        // exactly.
        if (dailyCount == checkInterval) {
            LicenseVerifier.verifyLicense(licenseConfig, licenseKey);
        }
        licenseReporter.ranReport();

        //limited licenses get a footer in the report.
        if (!dragDrop && (licenseConfig.isExpress() || licenseConfig.isDemo() || licenseKey.isDevelopment()
                || licenseConfig.isTest()
                || (licenseConfig.getFooter() != null && licenseConfig.getFooter().length() > 0))) {
            // A footer set in the license takes precedence over the test, Express, developer and
            // demo texts.
            String text;
            if (licenseConfig.getFooter() != null && licenseConfig.getFooter().length() > 0)
                text = licenseConfig.getFooter();
            else if (licenseConfig.isTest())
                text = "Report created by ExampleGen test version - www.examplegen.example";
            else if (licenseConfig.isExpress())
                text = "Report created by ExampleGen Express - www.examplegen.example";
            else if (licenseKey.isDevelopment())
                text = "Report created by ExampleGen Developer System - www.examplegen.example";
            else
                text = "Created by demo version of ExampleGen - www.examplegen.example";

            // Spreadsheet formats 6, 9 and 11 get two extra rows in every table outside a
            // worksheet named wr_data; the name is trimmed and case is ignored. All other formats
            // get centered paragraphs at the end of the body.
            switch (docToken.getHeader().getTemplateFormat()) {
                case 6:
                case 9:
                case 11:
                    //true while in the wr_data worksheet, whose tables get no footer
                    boolean inDataTable = false;
                    ListIterator iter = docToken.getBody().listIterator();
                    while (iter.hasNext()) {
                        Element next = (Element) iter.next();

                        if (next instanceof ElementWorksheet) {
                            ElementWorksheet worksheet = (ElementWorksheet) next;
                            String name = worksheet.getName();
                            if (name == null)
                                inDataTable = false;
                            else
                                inDataTable = name.toLowerCase().trim().equals("wr_data");
                            continue;
                        }
                        if (!inDataTable && next instanceof ElementTable) {
                            ElementTable table = (ElementTable) next;

                            //add a blank row, then a row with the message
                            for (int i = 0; i < 2; i++) {
                                ElementRow row = new ElementRow();
                                ElementCell cell = new ElementCell();
                                cell.getProps().getAlignment().setValue('c');

                                // The new cell spans every cell of the last row and takes that
                                // row's width. An empty table uses a fixed width of 1057.
                                if (table.getNumRows() > 0) {
                                    ElementRow lastRow = table.getLastRow();
                                    if (lastRow.getTrueNumCells() > 1) {
                                        cell.setNumHorzMerge(lastRow.getTrueNumCells());
                                    }
                                    cell.getProps().getWidth().getWidth().setValue(lastRow.calcRowWidth());
                                } else {
                                    cell.getProps().getWidth().getWidth().setValue(1057);
                                }
                                ElementPara newPara = new ElementPara(docToken);
                                newPara.getProps().getAlignment().setValue('c');
                                cell.addBody(newPara);

                                ElementChar newCharProps = new ElementChar(newPara);
                                newCharProps.getFontSizeByRegion(0).setValue(18);
                                newPara.getElementBody().add(newCharProps);

                                //add text on the 2nd (final) pass
                                if (i == 1)
                                    newPara.getElementBody().add(new ElementText(text));

                                row.addCell(cell);
                                table.addRow(row);
                            }
                        }
                    }
                    break;
                default:
                    if (docToken.getBody().size() > 0) {
                        //get rid of breaks & empty paragraphs at end
                        Element ele = docToken.getBody().getLastElement();
                        while (docToken.getBody().size() > 0
                                && (ele instanceof ElementBreak
                                || ele instanceof ElementSection
                                || ele instanceof ElementPara && ((ElementPara) ele).isEmpty())) {
                            docToken.getBody().removeLastElement();
                            if (docToken.getBody().size() == 0)
                                break;
                            ele = docToken.getBody().getLastElement();
                        }
                    }

                    // The footer text sits between two empty spacer paragraphs.
                    appendFooter(null);
                    appendFooter(new ElementText(text));
                    appendFooter(null);
                    break;
            }
        }

        docToken.updateCells(locale, getReportType() == 9);

        // Native charts are updated unless an Excel-type template is being rendered by
        // ProcessXlsx.
        if (!docToken.getHeader().isExcelTemplate() || !(this instanceof ProcessXlsx))
            docToken.updateNativeCharts();
        //must do a final write of the data file
        try {
            // The data file is completed before layout and writing, and only when processSetup
            // created a data writer.
            if (dataWriter != null) {
                dataWriter.getWriter().complete();
                dataStream.flush();
            }
        } catch (TinyException ex) {
            throw new IOException(ex.getMessage(), ex);
        }

        // Page layout sets numPages from the laid-out document. Without layout, each element goes
        // to the sink in body order with the most recent character properties, and numPages
        // becomes -1.
        if (performLayout()) {
            PageLayout.layout(this, docToken);
            numPages = docToken.getHeader().getNumPages();
        } else {
            ElementChar charProps = null;
            BodyIterator iter2 = new BodyIterator(docToken);
            while (iter2.hasNext()) {
                Element ele = iter2.next();
                if (ele instanceof ElementChar)
                    charProps = (ElementChar) ele;

                DocumentSink.sinkElement(this, docToken.getHeader(), charProps, iter2, ele);
            }
            numPages = -1;
        }

        //PDF fields need unique names
        if (getReportType() == 2) {
            Map mapFields = new HashMap();
            BodyIterator impl = new BodyIterator(docToken);
            while (impl.hasNext()) {
                Element ele = (Element) impl.next();
                if (!(ele instanceof ElementSource))
                    continue;
                ElementSource dd = (ElementSource) ele;
                String name = dd.getName();
                boolean createName = name == null || name.length() == 0;
                if (!createName && !mapFields.containsKey(name))
                    mapFields.put(name, "");
                else {
                    if (createName) {
                        // An unnamed field is first named after its kind, so it ends up with a
                        // name such as "checkbox_3".
                        if (dd instanceof ElementTextbox)
                            name = "textbox";
                        else if (dd instanceof ElementList)
                            name = "list";
                        else if (dd instanceof ElementCheckbox)
                            name = "checkbox";
                        else
                            name = "field";
                    }

                    //name exists or there is none, so make up a unique one
                    for (; ; ) {
                        // The suffix is drawn from 1 to size*2+2. That range is larger than the
                        // number of names already taken, so a free one exists and the loop ends.
                        // Example: with 3 names recorded, a second "total" becomes whichever of
                        // "total_1" to "total_8" is not yet used.
                        String newName = name + '_' + (random.nextInt(mapFields.size() * 2 + 2) + 1);
                        if (!mapFields.containsKey(newName)) {
                            name = newName;
                            break;
                        }
                    }
                    mapFields.put(name, "");
                    dd.setName(name);
                }
            }
        }

        try {
            // Report type 0 writes no output.
            if (this.getReportType() != 0) {
                OutputBuilder perWriter = net.evsavo.format.OutputBuilder.create(docToken, this, outputStream);
                new net.evsavo.format.ElementWriter(docToken, perWriter).write(performLayout());
            }
        } catch (TinyException ex) {
            throw new IOException(ex.getMessage(), ex);
        }

        outputStream.flush();

        // unregisterProcess runs here and again from close; the second call has no effect.
        licenseReporter.reportOverLimit();
        unregisterProcess(this);

        if (log.isDebugEnabled())
            log.debug("report completed");
    }

    /**
     * Appends one centered paragraph at size 18 to the end of the body: paragraph start, character
     * properties, the text if any, then the paragraph end. A null text gives an empty spacer
     * paragraph.
     */
    private void appendFooter(ElementText aText) {
        ElementTable2 cache = new ElementTable2(docToken.getBody());
        ElementPara newPara = new ElementPara(docToken);
        newPara.getProps().getAlignment().setValue('c');
        cache.add(newPara);

        ElementChar newCharProps = new ElementChar(newPara);
        newCharProps.getFontSizeByRegion(0).setValue(18);
        cache.add(newCharProps);

        if (aText != null)
            cache.add(aText);
        cache.add(new ElementParaEnd(newPara));
    }


    /**
     * Returns the data transforms that were tracked, if tracking was on.
     *
     * @return The information on any data transformations that occurred, or null if not tracked.
     */
    @Override
    public ImportInfo[] getImportInfo() {
        if (importInfo == null)
            return null;
        return (ImportInfo[]) importInfo.toArray(new ImportInfo[importInfo.size()]);
    }

    /**
     * Add information on a transformation of the data.
     *
     * @param aInfo a List<ImportInfo>
     */
    @SuppressWarnings("unchecked")
    public void addImportInfo(List aInfo) {
        importInfo.addAll(aInfo);
    }

    /**
     * Returns the final report stream.
     *
     * @return The final report stream.
     * @throws AlreadyProcessedException If the report has not yet been completed.
     */
    @Override
    public java.io.OutputStream getReport()
            throws net.evsavo.xmlreport.AlreadyProcessedException {
        if (!complete)
            throw new AlreadyProcessedException(6);
        return outputStream;
    }

    /**
     * Runs setup, applies the data provider passed to the constructor, and completes the report.
     */
    @Override
    public void process()
            throws LicenseException, IOException, TemplateParseException, IllegalArgumentException, TagException, net.evsavo.xmlreport.AlreadyProcessedException, DataSourceException, OutputLimitationException {
        // Only the constructors that take a provider set dataProvider. It is applied under the
        // empty datasource name.
        if (dataProvider == null)
            throw new IllegalArgumentException("cannot call process with a multiple data-source constructor");

        processSetup();

        processData(dataProvider, "");
        processComplete();
    }

    /**
     * Returns the name of the font in the header, or the passed name if the header has no such font.
     *
     * @param header   The document header.
     * @param fontName The font name.
     * @return The font name to use.
     */
    public String adjustFontName(net.evsavo.document.DocHeader header, String fontName) {
        FontAttributes font = header.getFont(fontName);
        if (font == null)
            return fontName;
        return font.getName();
    }

    /**
     * Adjusts the font size. Returns the passed size in this class.
     *
     * @param preferredSize The font size specified in the template.
     * @return The font size to use.
     */
    public int adjustFontSize(int preferredSize) {
        return preferredSize;
    }

    /**
     * You must call close when done with the report.
     */
    @Override
    public void close() {
        // Only an internal buffer is closed; a caller's stream stays open. After close, getReport
        // returns null for a report that used an internal buffer.
        if (ownsOutput && outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException ex) {
            }
            outputStream = null;
        }
        if (docToken != null) {
            docToken.close();
            docToken = null;
        }
        unregisterProcess(this);
    }




    /**
     * As used in cleanSelects, provides the information for cleaning up the selects.
     */
    public static class CleanDatasource {
        public static final int TYPE_OTHER = 0;
        public static final int TYPE_SQL = 1;
        public static final int TYPE_XML = 2;

        private int type;
        //the name of the datasource
        private String name;
        //indicates if quotes are to be stripped around ${...}
        private boolean removeQuotes;

        /**
         * aReplacement is stored as the datasource name that cleanSelects matches tags against.
         */
        public CleanDatasource(int aType, String aReplacement, boolean aRemoveQuotes) {
            type = aType;
            name = aReplacement;
            removeQuotes = aRemoveQuotes;
        }

        /**
         * Return the type of the datasource - TYPE_OTHER, TYPE_SQL or TYPE_XML.
         *
         * @return The datasource type.
         */
        public int getType() {
            return type;
        }

        /**
         * Check the query mode for the query. A leading "'", "=" or "!" decides it; otherwise the
         * type of the datasource decides.
         *
         * @param aQuery     The query.
         * @param aContained Passed to the XML query check.
         * @return 1 or 2 for a leading "'" or "=", 0 or 1 otherwise. -1 if the query is null.
         */
        public int getQueryMode(String aQuery, boolean aContained) {

            if (aQuery == null)
                return -1;

            // Examples: "'abc" gives 1, "=x+1" gives 2 and "!name" gives 0, whatever the
            // datasource type.
            if (aQuery.startsWith("'"))
                return 1;
            if (aQuery.startsWith("="))
                return 2;
            if (aQuery.startsWith("!"))
                return 0;

            // Without a leading marker, an SQL or XML datasource returns 0 when the text reads as
            // a query of its kind and 1 otherwise. TYPE_OTHER and unknown types return 0.
            switch (getType()) {
                case CleanDatasource.TYPE_OTHER:
                    return 0;
                case CleanDatasource.TYPE_SQL:
                    return (QueryModes.isSql(aQuery) ? 0 : 1);
                case CleanDatasource.TYPE_XML:
                    return (QueryModes.isXmlQuery(aQuery, aContained) ? 0 : 1);
            }

            return 0;
        }


        public String getName() {
            return name;
        }

        /**
         * Returns true if quotes around ${...} should be removed.
         *
         * @return True if quotes around ${...} should be removed.
         */
        public boolean isRemoveQuotes() {
            return removeQuotes;
        }

    }


    /**
     * The information needed to support drill down.
     */
    public static class DrillDownTemplate {
        private String templateDir;
        private String pipeName;
        private String guid;


        public DrillDownTemplate(String aTemplateDir, String aPipeName, String aGuid) {
            pipeName = aPipeName;
            guid = aGuid;
            // A null directory or one of path type 4 is kept as given. Others are canonicalized,
            // falling back to the absolute path if that fails, and end with a separator.
            if (aTemplateDir != null && PathUtil.getPathType(aTemplateDir) != 4) {
                try {
                    templateDir = new File(aTemplateDir).getCanonicalPath();
                } catch (IOException ex) {
                    templateDir = new File(aTemplateDir).getAbsolutePath();
                }
                if (templateDir.charAt(templateDir.length() - 1) != File.separatorChar)
                    templateDir += File.separatorChar;
            } else
                templateDir = aTemplateDir;
        }

        public String getTemplateDir() {
            return templateDir;
        }

        public String getPipeName() {
            return pipeName;
        }

        public String getGuid() {
            return guid;
        }

    }

    /**
     * Holds the data file's XML writer and its root element; processComplete completes the writer.
     */
    static class DataWriter {
        private net.evsavo.util.xml.XmlDocumentWriter writer;
        private net.evsavo.util.xml.XmlElementWriter element;

        private DataWriter(net.evsavo.util.xml.XmlDocumentWriter aWriter, net.evsavo.util.xml.XmlElementWriter anElement) {
            writer = aWriter;
            element = anElement;
        }

        public net.evsavo.util.xml.XmlDocumentWriter getWriter() {
            return writer;
        }

        public net.evsavo.util.xml.XmlElementWriter getElement() {
            return element;
        }

    }
}
