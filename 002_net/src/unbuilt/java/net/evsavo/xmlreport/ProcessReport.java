package net.evsavo.xmlreport;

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
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import net.evsavo.bean.BeanProvider;
import net.evsavo.bean.BeanProviderException;
import net.evsavo.bean.StatefulBeanProvider;
import net.evsavo.chart.ChartProvider;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.document.Background;
import net.evsavo.document.DocIterator;
import net.evsavo.document.DocumentSettings;
import net.evsavo.document.DocumentValidator;
import net.evsavo.document.Element;
import net.evsavo.document.ElementBreak;
import net.evsavo.document.ElementCell;
import net.evsavo.document.ElementCellEnd;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementPara;
import net.evsavo.document.ElementRow;
import net.evsavo.document.ElementSection;
import net.evsavo.document.ElementTable;
import net.evsavo.document.ElementText;
import net.evsavo.document.FontInfo;
import net.evsavo.document.SubDocument;
import net.evsavo.document.ThemeColor;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.LibraryChecker;
import net.evsavo.env.LicenseDaemon;
import net.evsavo.env.LicenseLoader;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.TraceException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.format.DefaultTemplateParser;
import net.evsavo.format.OutputBuilder;
import net.evsavo.format.OutputDirector;
import net.evsavo.format.OutputLimitationException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.TemplateParser;
import net.evsavo.format.excel.SpreadsheetMLReader;
import net.evsavo.format.htm.HtmlReader;
import net.evsavo.format.rtf.RtfReader;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.License;
import net.evsavo.util.LicenseException;
import net.evsavo.util.StreamReader;
import net.evsavo.util.TextUtils;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * The base processor for generating the report.
 **/
public abstract class ProcessReport implements ProcessReportAPI {
    /** Template type: unknown. */
    public static final int TEMPLATE_TYPE_UNKNOWN = 0;
    /** Template type: rtf. */
    public static final int TEMPLATE_TYPE_RTF = 1;
    /** Template type: html. */
    public static final int TEMPLATE_TYPE_HTML = 3;
    /** Template type: Excel 2003 XML. */
    public static final int TEMPLATE_TYPE_EXCEL_XML = 6;
    /** Template type: Word 2003 XML. */
    public static final int TEMPLATE_TYPE_WORD_11 = 7;
    /** Template type: Word 2007. */
    public static final int TEMPLATE_TYPE_DOCX = 8;
    /** Template type: Excel 2007. */
    public static final int TEMPLATE_TYPE_XLSX = 9;
    /** Template type: PowerPoint 2007. */
    public static final int TEMPLATE_TYPE_PPTX = 10;
    /** Template type: Excel 2007 macro-enabled. */
    public static final int TEMPLATE_TYPE_XLSM = 11;
    /** Template type: Word 2007 macro-enabled. */
    public static final int TEMPLATE_TYPE_DOCM = 12;
    /** Template type: PowerPoint 2007 macro-enabled. */
    public static final int TEMPLATE_TYPE_PPTM = 13;

    /** True when the title is the auto tag drag &amp; drop marker. */
    private boolean autoTagDragDrop = false;
    /**
     * Only the constructors that take a datasource set this. process() refuses to run while it is
     * null.
     */
    private DataSourceProvider dataSourceProvider = null;
    /** The number of datasources applied. */
    protected int numDatasources = 0;
    private InputStream templateStream = null;
    private OutputStream outputStream = null;
    /**
     * True when the output is a ByteArrayOutputStream created here. close() closes only such a
     * stream and leaves a caller's stream open.
     */
    private boolean ownsOutput = false;
    /**
     * Holds the parsed template, then each datasource's result, and is set to null once
     * processComplete has paginated it.
     */
    protected SubDocument docToken = null;
    /**
     * Bit 1 is set before parsing by processSetup() for OpenXML reports that copy metadata, and by
     * getInfo. The flags are passed to every parser that takes them.
     */
    private int parseFlags = 0;
    /** Debug mode for the template. */
    private boolean debugMode = false;
    /** The character set for the report. */
    private int charset = 1;
    /** The locale for the report. */
    private Locale locale = ProcessReport.LOCALE_DEFAULT;
    /**
     * Shared by all reports and read from the "report.locale" property only once, by the first
     * report created.
     */
    private static Locale defaultLocale = null;
    private static boolean localeConfigured = false;
    /** If true, processSetup() has been called. */
    private boolean processStarted = false;
    /** If true, processComplete() has been called. */
    private boolean processCompleted = false;
    /** If true, this API has been shutdown and should not be used. */
    private static boolean shutDown = false;
    /** Report title. Empty string for no title. */
    private String title = "";
    /** Report subject. Empty string for no subject. */
    private String subject = "";
    /** Report keywords. */
    private String keywords = "";
    /** # of pages in report. Only set after processComplete is complete! */
    private int numPages = 1;
    /** The bean name-BeanProvider map. It is never null (it may have 0 items). */
    private Map beanProviders = new HashMap();
    /** The map of the last datasource applied, carried into the next datasource. */
    private Map datasourceMap = new HashMap();
    /** The default chart provider. */
    private static ChartProvider chartProvider = null;
    /** The provider used to import files. */
    private static IImportFile importingProvider = null;
    /** The base directory for the template. */
    private String baseDirectory = null;
    /** The drill down template itself (may be null). */
    private DrillDownTemplate templateInfo = null;
    /** What kind of tags we write for RTF/PDF rows. */
    private int writeTags = 3;
    /** Flag to keep POD framing (for copy fields and similar) directly on non-body-row PODs. */
    private boolean preservePodFraming = false;
    /** If true, imported sources are tracked. */
    private boolean trackImports = false;
    /** If true and the template has unused styles, then remove the unused styles. */
    private boolean removeUnusedFormats = true;
    /** Number of seconds before a process timesout. If 0, it never times out. */
    private int timeout = 0;
    /** Clock reading at which the process times out. */
    private Date timeoutAt = null;
    /** List of import info objects (null unless imports are tracked). */
    private List importInfos;

    /** Our current license. */
    private static License license = null;
    /** The license key that applies to this server. */
    private static License.Key licenseKey = null;
    /** Daemon that monitors the license. */
    private static LicenseDaemon daemon;
    /** An error initializing or loading product (if any), ready to throw again if called again. */
    private static Throwable initError = null;

    /** Logging mechanism. */
    private static Logger logger = Logger.getLogger(ProcessReport.class);
    /** If true, initialization has been attempted. */
    private static boolean initialized = false;
    /** Number of active threads for a process. */
    private static int activeRuns = 0;
    /** Run count at which integrity checks run; set randomly at startup. */
    private static int checkThreshold = 50;
    /** The day of year of the most recent process starting. Used to reset the daily count. */
    private static int lastDay = -1;
    /** Number of days until we again check during a run. */
    private static int licenseCheckCountdown = 14;
    /** Number of times we've run that day. */
    private static int runsToday = 0;
    /** Datasource classes allowed outside the Enterprise version. */
    private static String[] dataSourceClasses = {
            "Dom4jDataSource",
            "JdbcDataSource",
            "AdoDataSource",
            "XPathDataSource",
            "XPathNavDataSource"
        };

    /**
     * Gets the major version # for Evsavo Reports.
     *
     * @return The major version #.
     **/
    public static int getVersionMajor() {
        return 10;
    }

    /**
     * Gets the minor version # for Evsavo Reports.
     *
     * @return The minor version #.
     **/
    public static int getVersionMinor() {
        return 2;
    }

    /**
     * Gets the release version # for Evsavo Reports.
     *
     * @return The release version #.
     **/
    public static int getVersionRelease() {
        return 3;
    }

    /**
     * Gets the full version for Evsavo Reports, as a string.
     *
     * @return The full version, as a string (ex: "1.0.0.0").
     **/
    public static String getVersion() {
        return getVersionMajor() + "." + getVersionMinor() + '.' + getVersionRelease() + '.' + "0";
    }

    /**
     * Gets the company that purchased this instance of Evsavo Reports. This comes out of the license key.
     *
     * @return The company name.
     **/
    public static String getCompany() {
        // Empty until ensureInitialized has loaded a license.
        if (license == null)
            return "";
        return license.getCompany();
    }

    /**
     * Returns the page count of the system license key.
     *
     * @return The page count of the system license key.
     **/
    static int getLicenseSystemCount() {
        // Looks up the same key that initialization stores in licenseKey, so it needs a loaded
        // license.
        return license.findKey(1, 3).getPages();
    }

    /**
     * Returns the extra value of the license key.
     *
     * @return The extra value of the license key.
     **/
    static int getLicenseCpuLimit() {
        return licenseKey.getExtra();
    }

    /**
     * What kind of tags we write for RTF/PDF rows.
     **/
    public int getWriteTags() {
        return writeTags;
    }

    /**
     * Set what kind of tags we write for RTF/PDF rows.
     *
     * @param tags What kind of tags we write for RTF/PDF rows.
     **/
    public void setWriteTags(int tags) {
        writeTags = tags;
    }

    /**
     * Gets the property for Flag to keep POD framing (for copy fields and similar) directly on non-body-row PODs.
     *
     * @return The flag to keep POD framing (for copy fields and similar) directly on non-body-row PODs.
     **/
    public boolean isPreservePodFraming() {
        return preservePodFraming;
    }

    /**
     * Sets the property for Flag to keep POD framing (for copy fields and similar) directly on non-body-row PODs.
     *
     * @param preserve The flag to keep POD framing (for copy fields and similar) directly on non-body-row PODs.
     **/
    public void setPreservePodFraming(boolean preserve) {
        preservePodFraming = preserve;
    }

    /**
     * Returns true if imported sources are tracked.
     *
     * @return True if imported sources are tracked.
     **/
    public boolean isTrackImports() {
        return trackImports;
    }

    /**
     * If true, track all sources which import.
     *
     * @param track True to track all sources which import.
     **/
    public void setTrackImports(boolean track) {
        // The list is created on the first enable and kept when tracking is turned off. Until then
        // importInfos stays null, and addImportInfo needs tracking to have been turned on.
        trackImports = track;
        if (track && (importInfos == null))
            importInfos = new ArrayList();
    }

    /**
     * If true and the template has unused styles, then remove the unused styles.
     *
     * @param remove True to remove unused styles.
     **/
    public void setRemoveUnusedFormats(boolean remove) {
        removeUnusedFormats = remove;
    }

    /**
     * If true and the template has unused styles, then remove the unused styles.
     *
     * @return True if unused styles are removed.
     **/
    public boolean isRemoveUnusedFormats() {
        return removeUnusedFormats;
    }

    /**
     * Sets the property for Number of seconds before a process timesout. If 0, it never times out.
     *
     * @param seconds The number of seconds before a process timesout. If 0, it never times out.
     **/
    public void setTimeout(int seconds) {
        // Takes effect at the next processSetup, where the deadline is computed from the start
        // time.
        timeout = seconds;
    }

    /**
     * Gets the property for Number of seconds before a process timesout. If 0, it never times out.
     *
     * @return The number of seconds before a process timesout. If 0, it never times out.
     **/
    public int getTimeout() {
        return timeout;
    }

    /**
     * Shutdown the ProcessReport package and release all resources. You cannot call any Evsavo API after shutdown has been called.
     **/
    public static synchronized void shutdown() {
        // Set before the daemon is closed, so every later constructor or init() call fails in
        // ensureInitialized with a SetupException.
        shutDown = true;
        if (daemon != null) {
            daemon.closeSockets();
            daemon = null;
            logger.warn("Evsavo Reports has been unloaded. It can no longer be called.");
        }
    }

    /**
     * Optional API to force early initialization. If not called, it will be lazily initialized on the 1st real call to a
     * ProcessReport* function. Once initialized, it returns immediately.
     *
     * @throws LicenseException Failure related to organization, verification, and checking of the embedded evsavo license key.
     * @throws SetupException   If the setup fails.
     **/
    public static void init() throws LicenseException, SetupException {
        ensureInitialized();
    }//init

    /**
     * Called each time a report is run.
     **/
    private static void ranReport() {
        // Called from processSetup only after all the per-run license checks have passed, so
        // rejected runs are not counted.
        runsToday++;
        daemon.ranReport();
    }

    /**
     * Writes a statistics line to both the log and the console for the user to read.
     *
     * @param text The text to write to both the log and the console for the user to read.
     **/
    public static void statLine(String text) {
        logger.info(text);

        int pos = 0;
        while (pos < text.length()) {
            // split into lines
            int newline = text.indexOf('\012', pos);
            // The last line may have no newline. Its end is then the end of the text, and pos
            // moves past the length, which ends the loop.
            if (newline == -1)
                newline = (int) text.length();
            String line = text.substring(pos, newline);
            pos = newline + 1;

            // Each line of the box starts with "* ". An empty text prints nothing.
            StringBuffer buf = new StringBuffer("* " + line);

            // replace tabs with spaces
            for (int k = 0; k < buf.length(); k++) {
                // Character 9 is a tab. It becomes five spaces.
                if (buf.charAt(k) == 9) {
                    buf.deleteCharAt(k);
                    buf.insert(k, "     ");
                    // Skips the four spaces just inserted. The loop's k++ moves past the fifth.
                    k += 4;
                }
            }

            // pad to the box width, wide characters count double
            int space = 66;
            // The box is 66 columns wide before the closing star. For example, "* abc" uses 5
            // columns, so 61 spaces and a "*" are appended. Characters at or above 256 count as
            // two columns.
            String cbuf = buf.toString();
            for (int ii = 0; ii < cbuf.length(); ii++)
                if (cbuf.charAt(ii) < 256)
                    space--;
                else
                    space -= 2;
            // A line already 66 or more columns wide is printed without padding or a closing star.
            if (space > 0) {
                while (space-- > 0)
                    buf.append(' ');
                buf.append("*");
            }
            String ln = buf.toString();
            System.out.println(ln);
        }
    }

    private static void printSeparator() {
        System.out.println("*******************************************************************");
    }

    /**
     * Initializes windwardreports. If initialized, then it returns immediately (multiple sequential calls will do nothing).
     *
     * @throws LicenseException Initialization error (authorization, etc.).
     **/
    private static synchronized void ensureInitialized() throws LicenseException, SetupException {
        // After shutdown() nothing can initialize again, even if the earlier initialization
        // succeeded.
        if (shutDown)
            throw new SetupException(1);

        boolean quiet = false;

        int step = 0;
        try {
            // The daemon is started only as the very last step, so a null daemon here means the
            // first attempt failed. The first error it recorded is thrown again.
            if (initialized) {
                if (daemon == null) {
                    if (initError != null)
                        throw new LicenseException("Re-initialization", initError, 20);
                    throw new LicenseException(20, "Could not initialize Evsavo Reports previously");
                }

                // Every later call rechecks the license count through the daemon.
                daemon.verifyLicenseCount();

                return;
            }

            // Set before any work is done, so a failed initialization is never retried in this
            // JVM. Later calls get the stored error instead.
            initialized = true;

            // make an innocuous call to the resources, to force the exception immediately (if they are not loaded for some reason)
            step = 1;
            // Loads a resource early, so a classpath problem fails here with a clear message
            // instead of partway through the banner.
            try {
                ReportLocale.getResource("error.client");
            } catch (RuntimeException e) {
                System.err.println("Could not load resources. This is probably a classpath issue in your application server.");
                throw e;
            }

            // warn if the client jar is on the classpath
            step = 2;
            if (!SystemWrapper.isJSharp()) {
                String val = System.getProperty("java.class.path");
                if ((val != null) && (val.indexOf("EvsavoReportsClient") != -1)) {
                    String msg = ReportLocale.getResource("error.client");
                    System.err.println(msg);
                    logger.warn(msg);
                }
            }

            // get the windwardreports.properties file
            step = 3;
            String propsFile = null;
            // Stays true on the J# branch. It becomes false only when the properties resource
            // cannot be opened.
            boolean propsSet = true;
            if (!SystemWrapper.isJSharp()) {
                try {
                    // check environment variable for properties
                    propsFile = System.getProperty("EvsavoReports.properties.filename", "EvsavoReports.properties");

                    Properties props = new Properties();

                    // The file name comes from the "EvsavoReports.properties.filename" system
                    // property, with "EvsavoReports.properties" as the default, and is then
                    // resolved by SystemWrapper.
                    propsFile = SystemWrapper.resourceName(null, propsFile, 31);
                    // open the properties file
                    LoadStream stream = SystemWrapper.loadResource(propsFile, 31);

                    step = 4;
                    // A missing properties resource does not fail here. It fails after the banner
                    // is printed, when propsSet is checked.
                    if (stream == null)
                        propsSet = false;
                    else {
                        step = 5;
                        props.load(stream.getStream());
                        EvsavoWrapper.setProperties(props);

                        // The stream is closed only after the load succeeds. If the load throws,
                        // the stream is left to the exception path.
                        stream.getStream().close();

                    }//if
                    step = 6;
                } catch (FileNotFoundException e) {
                    step = 7;
                    statLine(ReportLocale.formatResource("error.fileNotFound", propsFile));
                    statLine(ReportLocale.formatResource("error.exception", e.getMessage()));
                    throw new LicenseException(6, e.toString() + " " + propsFile);
                } catch (IOException e) {
                    step = 8;
                    statLine(ReportLocale.formatResource("error.exception", e.getMessage()));
                    throw new LicenseException(6, e.toString());
                } catch (RuntimeException e) {
                    // propsFile is still null if reading the system property itself threw.
                    if (propsFile != null)
                        statLine(ReportLocale.formatResource("error.fileNotFound", propsFile));
                    statLine(ReportLocale.formatResource("error.exception", e.getMessage()));
                    throw e;
                }
            }//if
            else {
                // On J# the settings come from the application config file, which is only logged
                // here.
                propsFile = SystemWrapper.resourceName(null, null, 32);
                logger.info("app.exe.config file: " + propsFile);
            }//else

            // init the logging manager
            step = 9;
            String val = ReportLocale.getProperty("logging.filename");
            String log4jFile = null;
            boolean log4jSet = true;
            // The "logging.filename" property can be "off", a URL, or a file path. It is tried in
            // that order.
            if (val != null) {
                if (val.equals("off")) {
                    step = 10;
                    if (!SystemWrapper.isLog4jConfigured())
                        BasicConfigurator.configure();
                    Logger.getLogger("net.evsavo").setLevel(Level.FATAL);
                    log4jFile = ReportLocale.getResource("main.log4jOff");
                } else {
                    boolean isLog = false;
                    try {
                        step = 11;
                        // A value that is not a valid URL throws MalformedURLException and falls
                        // through to the file-path attempt.
                        URL url = new URL(val);
                        PropertyConfigurator.configure(url);
                        isLog = true;
                        log4jFile = ReportLocale.formatResource("main.log4jFilename", url.toString());
                    } catch (MalformedURLException e) {
                    }

                    // A relative path is resolved against the working directory. If the file does
                    // not exist, logging is not configured and only a message is printed.
                    if (!isLog) {
                        step = 12;
                        File f = new File(val);
                        log4jFile = f.getAbsolutePath();
                        if (f.exists()) {
                            PropertyConfigurator.configure(log4jFile);
                            isLog = true;
                            log4jFile = ReportLocale.formatResource("main.log4jFilename", log4jFile);
                        }
                    }

                    // Neither a URL nor an existing file was found, so the banner reports the file
                    // as missing.
                    if (!isLog)
                        log4jFile = ReportLocale.formatResource("main.log4jMissing", log4jFile);
                }
            } else {
                // if not already set up, turn on errors only as the default
                if (!SystemWrapper.isLog4jConfigured()) {
                    step = 13;
                    BasicConfigurator.configure();
                    Logger.getLogger("net.evsavo").setLevel(Level.FATAL);
                }//if

                // Off J# this condition is always true, so the banner reports that no log4j
                // setting was given.
                if (!SystemWrapper.isJSharp() || !SystemWrapper.isLog4jConfigured())
                    log4jSet = false;
            }//if

            step = 14;
            // Picks a value from 25 to 74. processComplete runs LicenseChecker.verify on the run
            // whose daily count equals it exactly.
            checkThreshold = (int) ((Math.random() * 50) + 25);
            LibraryChecker.checkLibraries();

            // show license header
            step = 15;
            if (!quiet) {
                System.out.println();
                printSeparator();
                statLine(ReportLocale.formatResource("main.start", getVersion()));
                statLine(ReportLocale.getResource("main.copyright"));
                statLine(ReportLocale.getResource("main.rights"));
                if (!propsSet) {
                    statLine(ReportLocale.formatResource("error.fileNotFound", propsFile));
                    throw new LicenseException(6, propsFile);
                }
                if (propsFile != null)
                    statLine(ReportLocale.formatResource("main.propertiesFile", propsFile));
                if (log4jFile != null)
                    statLine(log4jFile);
                if (!log4jSet)
                    statLine(ReportLocale.formatResource("main.noLog4j", val));
            }

            step = 16;
            String[] errors = LibraryChecker.getLibraryErrors();
            for (int ii = 0; ii < errors.length; ii++)
                statLine(errors[ii]);

            // Picks a value from 7 to 20. It is counted down once per day rollover in
            // processSetup.
            licenseCheckCountdown = 7 + (int) (Math.random() * 14);

            val = ReportLocale.getProperty("debug");
            // turn on Exception traces
            if ((val != null) && (val.compareToIgnoreCase("true") == 0)) {
                TraceException.enabled = true;
                statLine(ReportLocale.getResource("main.debugMode"));
            }

            step = 17;
            if (TextMetricsProvider.isInternalLineBreak())
                statLine(ReportLocale.getResource("main.internal.line.break"));
            else if (!SystemWrapper.isWindows())
                statLine(ReportLocale.getResource("main.os.line.break"));

            if ((ReportLocale.getPropertyOrDefault("_accept.old.tags", "false").compareToIgnoreCase("true") == 0))
                statLine(ReportLocale.getResource("main.accept.old.tags"));

            if (TraceException.enabled)
                logger.info("Debug mode on");
            logger.info("classpath = " + System.getProperty("java.class.path"));

            if (logger.isDebugEnabled())
                statLine(ReportLocale.getResource("main.loggingOn"));

            statLine("jvm: " + (SystemWrapper.isJSharp() ? "J#.NET" : System.getProperty("java.specification.version")) +
                    ", os: " + System.getProperty("os.name") + ", ver: " + System.getProperty("os.version"));
            statLine(ReportLocale.formatResource("main.itextVersion", LibraryChecker.getItextVersion()));
            statLine(ReportLocale.formatResource("main.jfreechartVersion", LibraryChecker.getJFreeChartVersion()));

            // load license
            step = 18;
            // Marks that the "no license" message was already printed, so the catch block does not
            // also print the bad-license line.
            boolean author = false;
            try {
                license = LicenseLoader.loadLicense();
                if (license == null) {
                    statLine(ReportLocale.getResource("main.nolicense.$"));
                    statLine(ReportLocale.getResource("main.emailSales"));
                    printSeparator();
                    author = true;
                    throw new LicenseException(9);
                }
            } catch (LicenseException e) {
                if (!author)
                    statLine(ReportLocale.formatResource("main.badLicense.$", ReportLocale.getProperty("license")));
                throw e;
            }

            // an OEM license must match the OEM property
            step = 19;
            // An OEM license works only when the "EvsavoReports.properties.OEM" system property
            // equals the company in the license. An unset property reads as "" and fails.
            if (license.isOem()) {
                String prop = System.getProperty("EvsavoReports.properties.OEM", "");
                if ((prop == null) || (!prop.equals(license.getCompany()))) {
                    statLine("This version of Evsavo Reports is for OEM use only");
                    printSeparator();
                    throw new LicenseException(19);
                }//if
            }//if

            // check for license expired
            if (license.isExpired()) {
                statLine(ReportLocale.formatResource("main.licenseExpired",
                        DateFormat.getDateInstance(DateFormat.MEDIUM).format(license.getExpiry())));
                statLine(ReportLocale.getResource("main.updateLicense.$"));
                statLine(ReportLocale.getResource("main.orEmailSales"));
                printSeparator();
                throw new LicenseException(3);
            }
            if (license.isRevoked()) {
                statLine(ReportLocale.getResource("license.revoked"));
                printSeparator();
                throw new LicenseException(16);
            }

            // verify it is the right version for this download
            step = 20;
            // This is packed the same way as license.getVersion() (see formatVersion). The license
            // version must be at least this value, and a nonzero minimum version must not exceed
            // it.
            int ver = 655875;
            if (ver > license.getVersion()) {
                statLine(ReportLocale.formatResource("main.badLicenseVersion", formatVersion(license.getVersion())));
                statLine(ReportLocale.getResource("main.updateLicense.$"));
                statLine(ReportLocale.getResource("main.orEmailSales"));
                printSeparator();
                throw new LicenseException(11);
            }
            if ((license.getMinVersion() > 0) && (license.getMinVersion() > ver)) {
                statLine(ReportLocale.formatResource("main.earlyLicenseVersion", formatVersion(license.getMinVersion())));
                statLine(ReportLocale.getResource("main.updateLicense.$"));
                statLine(ReportLocale.getResource("main.orEmailSales"));
                printSeparator();
                throw new LicenseException(11);
            }

            step = 21;
            try {
                // verify it is right product
                licenseKey = license.findKey(1, 3);
                // If the expected key is missing, the fallback lookup decides which message to
                // show. A key that exists but is for another product gets the wrong-product error,
                // and no key at all gets the host-address error.
                if (licenseKey == null) {
                    licenseKey = license.findKey(0, 0);
                    if (licenseKey != null) {
                        statLine(ReportLocale.getResource("main.wrongLicense"));
                        statLine(ReportLocale.getResource("main.updateLicense.$"));
                        statLine(ReportLocale.getResource("main.orEmailSales"));
                        printSeparator();
                        throw new LicenseException(13, Integer.toString(licenseKey.getProduct()));
                    }
                    statLine(ReportLocale.formatResource("main.badIP", SystemWrapper.getHostAddress()));
                    statLine(ReportLocale.getResource("main.updateLicense.$"));
                    statLine(ReportLocale.getResource("main.orEmailSales"));
                    printSeparator();
                    throw new LicenseException(10, SystemWrapper.getHostAddress());
                }
            } catch (LicenseException e) {
                statLine(ReportLocale.formatResource("error.exception", e.getMessage()));
                printSeparator();
                throw e;
            }

            step = 22;
            if (!quiet) {
                statLine(ReportLocale.formatResource("main.user", license.getCompany() + (license.isOem() ? " {OEM}" : "")));

                // Reports the daily report limit that processSetup enforces against runsToday.
                if (!licenseKey.isUnlimitedReports())
                    statLine(ReportLocale.formatResource("main.limited", Integer.toString(licenseKey.getReports())));
                else
                    statLine(ReportLocale.getResource("main.unlimited"));

                TraceException.traceIf(license.isTest());

                // tell what kind of license we have
                if (license.isExpress())
                    statLine(ReportLocale.getResource("main.express"));
                if (license.isStudent())
                    statLine(ReportLocale.getResource("main.student"));
                if (license.isEnterprise())
                    statLine(ReportLocale.getResource("main.enterprise"));
                if (license.isAsp())
                    statLine(ReportLocale.getResource("main.asp"));
                if (license.isOem())
                    statLine(ReportLocale.formatResource("main.oem", license.getCompany()));
                if (license.isTest())
                    statLine(ReportLocale.getResource("main.test"));

                if (licenseKey.isDev())
                    statLine(ReportLocale.getResource("main.development"));
                if (license.isExpress() || licenseKey.isDev())
                    statLine(ReportLocale.getResource("main.development.notice"));

                // tell if they have a minor release
                if ((license.getVersion() >> 16) < 255)
                    statLine(ReportLocale.formatResource("main.version", formatVersion(license.getVersion())));

                // tell if demo with limitation
                if (license.isDemo()) {
                    statLine(ReportLocale.getResource("main.demo1"));
                    statLine(ReportLocale.getResource("main.demo2"));
                }
                statLine(ReportLocale.formatResource("main.num.systems", Integer.toString(licenseKey.getMachines())));

                statLine(ReportLocale.formatResource("main.num.cores", Integer.toString(SystemWrapper.getNumProcessors())));

                if (license.hasExpiry())
                    statLine(ReportLocale.formatResource("main.expires", DateFormat.getDateInstance(DateFormat.MEDIUM).format(license.getExpiry())));
            }//if

            // check for too many processors
            if ((licenseKey.getCpus() != 0) && (SystemWrapper.getNumProcessors() > licenseKey.getCpus())) {
                // A CPU count of 0 in the key means no limit. Otherwise the machine may not have
                // more processors than the key allows.
                String msg = MessageFormat.format(ReportLocale.getResource("main.num.cpus"),
                        Integer.toString(SystemWrapper.getNumProcessors()), Integer.toString(licenseKey.getCpus()));
                statLine(msg);
                printSeparator();
                throw new LicenseException(17, msg);
            }

            step = 23;
            importingProvider = LibraryChecker.createImportFile(quiet);

            step = 24;
            LibraryChecker.doNothing(quiet);

            step = 25;
            try {
                // A chart provider that fails to load does not fail startup. chartProvider then
                // stays null.
                chartProvider = EvsavoWrapper.createDefaultChartProvider();
            } catch (Throwable e) {
                statLine("Error: Charting provider not loaded: " + e.getMessage());
            }

            step = 25;
            if (!quiet) {
                printSeparator();
                System.out.println();
            }

            // start up the license daemon
            daemon = new LicenseDaemon();
            // This must stay the last step. A non-null daemon is how later calls recognize a
            // completed initialization.
            daemon.startDaemon(license, licenseKey);

        } catch (final SetupException e) {
            // Only the first failure is kept, so later calls report the original cause.
            if (initError == null)
                initError = e;
            throw e;
        } catch (final LicenseException e) {
            if (initError == null)
                initError = e;
            throw e;
        } catch (final RuntimeException e) {
            if (initError == null)
                initError = e;
            // The step number tells which stage of startup threw. Checked exceptions are rethrown
            // unchanged.
            throw new RuntimeException("Error location " + step, e);
        }//catch

    }//init(void)

    /**
     * Formats a version number (16+8+8).
     *
     * @param ver The version.
     * @return The formatted version.
     **/
    private static String formatVersion(int ver) {
        // The layout is major in the upper bits, then an 8-bit minor and an 8-bit release. A value
        // of 255 in either byte means any. For example, (4 << 16) | (1 << 8) | 255 gives "4.1.*",
        // and a minor of 255 gives "4.*.*" without looking at the release.
        String val = (ver >> 16) + ".";
        String ret;
        if (((ver >> 8) & 0xff) == 255)
            ret = val + "*.*";
        else {
            val += ((ver >> 8) & 0xff) + ".";
            if ((ver & 0xff) == 255)
                ret = val + "*";
            else
                ret = val + (ver & 0xff);
        }//else

        return ret;
    }//formatVersion

    /**
     * Return true if the report type is one of the Excel report types.
     *
     * @return True if the report type is one of the Excel report types, false otherwise.
     **/
    public boolean isReportTypeExcel() {
        // These are report (output) type codes, not the TEMPLATE_TYPE_* values.
        return (getReportType() == 12) || (getReportType() == 6) ||
                (getReportType() == 5) || (getReportType() == 9);
    }//isReportTypeExcel

    /**
     * Sets the property for The character set for the report.
     *
     * @param charset The character set for the report.
     **/
    public void setCharset(int charset) {
        this.charset = charset;
    }

    /**
     * Gets the property for The character set for the report.
     *
     * @return The character set for the report.
     **/
    public int getCharset() {
        return charset;
    }

    /**
     * Sets the property for The locale for the report.
     *
     * @param locale The locale for the report.
     **/
    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /**
     * Gets the property for The locale for the report.
     *
     * @return The locale for the report.
     **/
    public Locale getLocale() {
        return locale;
    }

    /**
     * Sets the report title (blank for no title).
     *
     * @param title The report title (blank for no title).
     **/
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Gets the report title (blank for no title).
     *
     * @return The report title (blank for no title).
     **/
    public String getTitle() {
        return title;
    }

    /**
     * Sets the report subject (blank for no subject).
     *
     * @param subject The report subject (blank for no subject).
     **/
    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * Gets the report subject (blank for no subject).
     *
     * @return The report subject (blank for no subject).
     **/
    public String getSubject() {
        return subject;
    }

    /**
     * Sets the report keywords (blank for no keywords).
     *
     * @param keywords The report keywords (blank for no keywords).
     **/
    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    /**
     * Gets the report keywords (blank for no keywords).
     *
     * @return The report keywords (blank for no keywords).
     **/
    public String getKeywords() {
        return keywords;
    }

    /**
     * Sets the property for Turn on debug mode for template.
     *
     * @param debugMode The flag to turn on debug mode for template.
     **/
    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    /**
     * Gets the property for Turn on debug mode for template.
     *
     * @return The flag to turn on debug mode for template.
     **/
    public boolean isDebugMode() {
        return debugMode;
    }

    /**
     * Set the base directory for the template itself. Used to locate source files (images, etc.).
     *
     * @param dir The base directory for the template itself.
     **/
    public void setBaseDirectory(String dir) {
        // resource type 4 is kept as given, not resolved against the file system
        if (StreamReader.getResourceType(dir) == 4) {
            this.baseDirectory = dir;
            return;
        }

        // Any other directory is made absolute and given a trailing separator, so file names can
        // be appended directly.
        this.baseDirectory = new File(dir).getAbsolutePath();

        // make sure it ends in the separator
        if (this.baseDirectory.charAt(this.baseDirectory.length() - 1) != File.separatorChar)
            this.baseDirectory += File.separatorChar;
    }

    /**
     * Get the base directory for the template itself. Used to locate source files (images, etc.).
     *
     * @return base directory for the template itself.
     **/
    public String getBaseDirectory() {
        return baseDirectory;
    }

    /**
     * Set the drill down template itself (may be null).
     *
     * @param templateInfo The drill down template itself (may be null).
     **/
    public void setTemplateInfo(DrillDownTemplate templateInfo) {
        this.templateInfo = templateInfo;
    }

    /**
     * Get the drill down template itself (may be null).
     *
     * @return The drill down template itself (may be null).
     **/
    public DrillDownTemplate getTemplateInfo() {
        return templateInfo;
    }

    /**
     * Returns the number of pages in the report. The number returned is only valid after processComplete returns.
     *
     * @return The number of pages in the report.
     **/
    public int getNumPages() {
        return numPages;
    }

    /**
     * Returns true if at least one datasource has been applied.
     *
     * @return True if at least one datasource has been applied.
     **/
    public boolean hasDatasourcesApplied() {
        return (numDatasources > 0);
    }

    /**
     * Creates a new ProcessReport.
     *
     * @param template The template stream to process.
     * @throws LicenseException Failure related to organization, verification, and checking of the embedded evsavo license key.
     * @throws SetupException   If the setup fails.
     **/
    public ProcessReport(InputStream template) throws LicenseException, SetupException {
        // call the real constructor
        add(null, template, null);
    }//ProcessReport

    /**
     * @param template The template stream.
     * @param output   The output stream to write the resulting report to.
     * @throws LicenseException Failure related to organization, verification, and checking of the embedded evsavo license key.
     * @throws SetupException   If the setup fails.
     */
    public ProcessReport(InputStream template, OutputStream output) throws LicenseException, SetupException {
        // call the real constructor
        add(null, template, output);
    }//ProcessReport

    /**
     * Creates a new ProcessReport with an XML datasource.
     *
     * @param data     XML data to apply to the template.
     * @param template The template stream.
     * @param output   The output stream to write the resulting report to.
     * @throws DataSourceException Error setting up the datasource (error parsing XML, etc.).
     * @throws LicenseException Failure related to organization, verification, and checking of the embedded evsavo license key.
     * @throws SetupException   If the setup fails.
     **/
    public ProcessReport(InputStream data, InputStream template, OutputStream output) throws DataSourceException, LicenseException, SetupException {
        // create the datasource
        DataSourceProvider provider = EvsavoWrapper.createXmlDatasource(data);
        // call the real constructor
        add(provider, template, output);
    }//ProcessReport

    /**
     * Creates a new ProcessReport with the data-source.
     *
     * @param data     Custom data-source (may be null).
     * @param template Template file stream.
     * @param output   Output stream for resulting report.
     * @throws LicenseException Failure related to organization, verification, and checking of the embedded evsavo license key.
     * @throws SetupException   If the setup fails.
     **/
    public ProcessReport(DataSourceProvider data, InputStream template, OutputStream output) throws LicenseException, SetupException {
        // call the real constructor
        add(data, template, output);
    }//ProcessReport

    /**
     * Creates a new ProcessReport from a template that has been set up but not completed. Only available in the Enterprise
     * or developer version.
     *
     * @param savedTemplate The original template which has been set up.
     * @param output        The output stream to write the resulting report to (may be null).
     * @throws SetupException              If the setup fails.
     * @throws LicenseException            Failure related to organization, verification, and checking of the embedded evsavo license key.
     * @throws AlreadyProcessedException   If the saved template was not set up or is already complete.
     */
    public ProcessReport(ProcessReport savedTemplate, OutputStream output) throws AlreadyProcessedException, LicenseException, SetupException {
        // A saved template must have been set up and not yet completed. Completion disposes its
        // document.
        if ((!savedTemplate.processStarted) || (savedTemplate.processCompleted))
            throw new AlreadyProcessedException(1);

        ensureInitialized();

        // Only the fields below are copied. The datasource is not copied, so process() cannot be
        // used on the copy, and processData must be called instead.
        writeTags = savedTemplate.writeTags;

        if (!license.isEnterprise() && !licenseKey.isDev())
            throw new IllegalArgumentException("saved templates can only be used in the Enterprise version");

        // A null output means the report is written to a ByteArrayOutputStream owned and closed by
        // this report.
        ownsOutput = (output == null);
        this.outputStream = (output != null) ? output : new ByteArrayOutputStream();
        // The copy gets its own document, so processing it does not consume the saved template,
        // which can be reused for further copies.
        this.docToken = new SubDocument(savedTemplate.docToken);
        this.debugMode = savedTemplate.debugMode;
        this.charset = savedTemplate.charset;
        // The locale is rebuilt from its parts rather than shared with the saved template.
        this.locale = new Locale(savedTemplate.locale.getLanguage(), savedTemplate.locale.getCountry(), savedTemplate.locale.getVariant());
        // Always true here, because the guard above allows only started templates. processSetup
        // therefore cannot be called again on the copy.
        this.processStarted = savedTemplate.processStarted;
        this.processCompleted = savedTemplate.processCompleted;
        this.title = savedTemplate.title;
        this.subject = savedTemplate.subject;
        this.keywords = savedTemplate.keywords;
        this.numPages = 1;
        TraceException.traceIf(savedTemplate.beanProviders.size() > 0);
        // The map is new, but the BeanProvider objects in it are shared with the saved template.
        this.beanProviders = new HashMap(savedTemplate.beanProviders);
    }//ProcessReport

    /**
     * Add the datasource, template stream and output stream for the report to process.
     *
     * @param data     The datasource (may be null).
     * @param template The template stream to process.
     * @param output   The output stream (may be null, then the report is written to memory).
     * @throws LicenseException           Failure related to organization, verification, and checking of the embedded evsavo license key.
     * @throws SetupException             If the setup fails.
     **/
    private void add(DataSourceProvider data, InputStream template, OutputStream output) throws LicenseException, SetupException {
        // Every constructor goes through initialization, so the license checks run before any
        // report can be built.
        ensureInitialized();

        // set to the default
        writeTags = 3;
        // The default tag mode is 3, and "write.as.fields" selects 1. A "write.tags" value of 0 to
        // 3 overrides both. Any other value is ignored.
        String val = ReportLocale.getProperty("write.as.fields");
        if ((val != null) && (val.compareToIgnoreCase("true") == 0))
            writeTags = 1;

        // if set, override any passed on the template
        val = ReportLocale.getProperty("write.tags");
        if (val != null) {
            val = val.trim();
            if (val.equals("0"))
                writeTags = 0;
            else if (val.equals("1"))
                writeTags = 1;
            else if (val.equals("2"))
                writeTags = 2;
            else if (val.equals("3"))
                writeTags = 3;
        }//if

        // Decided before output is replaced, so only a stream created here is marked as owned.
        ownsOutput = (output == null);

        if (output == null)
            output = new ByteArrayOutputStream();

        // A non-numeric "report.charset" makes Integer.parseInt throw NumberFormatException out of
        // the constructor.
        val = ReportLocale.getPropertyOrDefault("report.charset", Integer.toString(charset));
        if ((val != null) && (val.length() > 0))
            setCharset(Integer.parseInt(val));

        // The property is read only once per JVM, and the result is shared by all later reports.
        if (!localeConfigured) {
            defaultLocale = ReportLocale.localeFromProperty("report.locale");
            localeConfigured = true;
        }//if
        // A null defaultLocale leaves locale null. loadTemplate then takes the locale from the
        // template itself.
        if (locale == null)
            locale = defaultLocale;
        if (locale != null)
            setLocale(locale);

        // Any value other than "true" (ignoring case) turns debug mode off.
        val = ReportLocale.getPropertyOrDefault("report.debug_mode", (new Boolean(debugMode)).toString());
        if ((val != null) && (val.length() > 0))
            setDebugMode(Boolean.valueOf(val));

        val = ReportLocale.getProperty("base.directory");
        if (val != null)
            setBaseDirectory(val);

        // set timeout
        val = ReportLocale.getPropertyOrDefault("report.timeout", null);
        // A non-numeric "report.timeout" throws NumberFormatException. A value of 0 or an unset
        // property means no timeout.
        if (val != null && val.length() > 0)
            setTimeout(Integer.parseInt(val));

        // setup our local variables
        this.dataSourceProvider = data;
        // The streams are only stored here. The template is not read until processSetup.
        this.templateStream = template;
        this.outputStream = output;
    }//add

    /**
     * Parses the template. Must be called before processData.
     **/
    public void processSetup() throws AlreadyProcessedException, TemplateParseException, IOException, TagException,
            DataSourceException, BeanProviderException, LicenseException {
        // This must run before parsing so the parser sees the flag. clean() sets copy-metadata
        // before calling here for that reason.
        if (this instanceof ProcessOpenXmlAPI && ((ProcessOpenXmlAPI) this).getCopyMetadata() != 0)
            parseFlags |= 1;
        processSetup(0);
    }

    /**
     * Parses the template. Must be called before processData.
     *
     * @param templateType One of the TEMPLATE_TYPE_* values, 0 to detect the type from the template.
     **/
    public void processSetup(int templateType) throws AlreadyProcessedException, TemplateParseException, IOException, TagException,
            DataSourceException, BeanProviderException, LicenseException {
        // Uses the title as it is when setup starts. A title set after processSetup has no effect
        // on the trailer or on the day check.
        autoTagDragDrop = title.equals("_AUTO_TAG_DRAG_DROP_");
        // This is set before any license check, so a run rejected below still counts as started
        // and cannot call processSetup again.
        if (processStarted)
            throw new AlreadyProcessedException(0);
        processStarted = true;

        // The same clock reading is used for the daily count, the day-of-week check, and the
        // timeout deadline.
        Calendar now = new GregorianCalendar();
        if (logger.isDebugEnabled()) {
            logger.debug("process: locale = " + getLocale() + ", charset = " + getCharset() + ", type = " + getReportType() +
                    ", debugMode = " + isDebugMode());
            switch (getReportType()) {
                case 1:
                    logger.debug("copy all = " + ((ProcessRtfAPI) this).isCopyAllTags());
                    break;
                case 2:
                    logger.debug("comp level = " + ((ProcessPdfAPI) this).getCompressionLevel() + ", font level = " +
                            ((ProcessPdfAPI) this).getFontLevel());
                    break;
                case 3:
                    logger.debug("css type = " + ((ProcessHtmlAPI) this).getCssType() + ", spec = " +
                            ((ProcessHtmlAPI) this).getSpec() + ", full = " + ((ProcessHtmlAPI) this).isFullFile());
                    break;
                case 4:
                    logger.debug("use margins = " + ((ProcessTxtAPI) this).isUseMargins());
                    break;
                default:
                    break;
            }
        }

        // activeRuns counts only reports that are loading their template right now (see the
        // finally block below). So the development key allows one template load at a time.
        if (licenseKey.isDev() && activeRuns > 0) {
            printSeparator();
            statLine(ReportLocale.getResource("main.onlyOne"));
            printSeparator();
            logger.warn("Only 1 request (thread) at a time allowed in the development version.");
            throw new LicenseException(5);
        }
        // For a development key this rejects about one run in a hundred once more than 500 runs
        // have happened that day.
        if (licenseKey.isDev() && runsToday > 500 && (int) (Math.random() * 100.0) == 3) {
            printSeparator();
            statLine("Dev server cannot be used as a production server");
            printSeparator();
            logger.warn("Dev server cannot be used as a production server");
            throw new LicenseException(5);
        }

        // new day - reset the daily count
        if (now.get(Calendar.DAY_OF_YEAR) != lastDay) {
            // The first run after startup also passes here, because lastDay starts at -1. It logs
            // 0 and uses up one countdown step.
            logger.info("Total processes run yesterday: " + runsToday);
            lastDay = now.get(Calendar.DAY_OF_YEAR);
            runsToday = 0;
            // The audit runs on the rollover where the countdown reads exactly 0, after which the
            // counter goes negative.
            if (licenseCheckCountdown-- == 0)
                LicenseAudit.check(license, licenseKey);
        }

        // With a limit of 10, runs with counts 0 to 9 pass, and the eleventh run of the day is
        // rejected. The count is raised only after this check, in ranReport.
        if (!licenseKey.isUnlimitedReports() && runsToday >= licenseKey.getReports()) {
            printSeparator();
            statLine(ReportLocale.formatResource("main.limit", Integer.toString(licenseKey.getReports())));
            printSeparator();
            logger.warn("only " + licenseKey.getReports() + " reports a day in development & limited version servers.");
            throw new LicenseException(4);
        }

        // Expiry is checked again on every run, not only at startup, so a license that expires
        // while the JVM is running stops new reports.
        if (license.isExpired()) {
            printSeparator();
            statLine(ReportLocale.getResource("main.expired"));
            statLine(ReportLocale.getResource("main.emailSales"));
            printSeparator();
            throw new LicenseException(3);
        }

        // demo licenses do not run on the first Saturday (or Wednesday) of the month
        if (!autoTagDragDrop && (license.isDemo() || license.isWedOff())) {
            // A day of month of 7 or less means the first occurrence of that weekday in the month.
            // Runs with the auto tag drag and drop title are exempt.
            int dayOfMonth = now.get(Calendar.DAY_OF_MONTH);
            int dayOfWeek = now.get(Calendar.DAY_OF_WEEK);
            if (dayOfMonth <= 7 && dayOfWeek == (license.isWedOff() ? Calendar.WEDNESDAY : Calendar.SATURDAY)) {
                printSeparator();
                statLine(ReportLocale.getResource("main.demo1"));
                statLine(ReportLocale.getResource("main.demo2"));
                printSeparator();
                throw new LicenseException(12, license.isWedOff() ? "Wednesday" : "Saturday");
            }
        }

        // Both counters change only after every check above has passed.
        activeRuns++;
        ranReport();

        // The deadline is measured from the start of setup. checkTimeout compares against it.
        if (timeout > 0) {
            now.add(Calendar.SECOND, timeout);
            timeoutAt = now.getTime();
        }

        try {
            // The platform default encoding is passed to the HTML parser, and it is the only
            // parser that uses it.
            docToken = loadTemplate(templateStream, templateType, null, null, System.getProperty("file.encoding"));
        } catch (UnsupportedEncodingException e) {
            System.err.println(ReportLocale.formatResource("error.charset", e.getMessage()));
            throw e;
        } finally {
            // Decremented even when parsing throws, so a failed load does not block later
            // development runs.
            activeRuns--;
        }

        // The only timeout check here comes after the whole template has been parsed.
        checkTimeout();

        // the license must include the template's format
        switch (docToken.getHeader().getTemplateVersion()) {
            // The license's template-type bits are 1 for Word-based, 2 for Excel-based and 4 for
            // PowerPoint-based templates. The cases group the TEMPLATE_TYPE_* values by these
            // families. HTML and unknown types need no bit.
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
            default:
                break;
        }
    }

    /**
     * Throws a TimeoutException if the timeout for this report has passed.
     **/
    public void checkTimeout() {
        // No deadline is set when the timeout is 0.
        if (timeoutAt == null)
            return;
        if (new Date().after(timeoutAt))
            throw new TimeoutException();
    }

    public static ChartProvider getChartProvider() {
        return chartProvider;
    }

    public static IImportFile getImportingProvider() {
        return importingProvider;
    }

    /**
     * Parses a template into a document.
     *
     * @param stream       The template stream.
     * @param templateType One of the TEMPLATE_TYPE_* values, 0 to detect the type from the template.
     * @param settings     Document settings to copy for HTML templates (may be null).
     * @param list         Passed to the HTML parser.
     * @param encoding     The encoding passed to the HTML parser.
     * @return The parsed document.
     **/
    protected SubDocument loadTemplate(InputStream stream, int templateType, DocumentSettings settings, LinkedList list,
            String encoding) throws IOException, TemplateParseException, TagException, DataSourceException,
            BeanProviderException {
        // Buffering is needed for mark/reset, so the header can be read and the full stream still
        // given to the parser.
        if (!(stream instanceof BufferedInputStream))
            stream = new BufferedInputStream(stream);

        // read the start of the template to detect its type
        stream.mark(255);
        // read can be less than 255 for a short template, or -1 when the stream is empty. The
        // checks below use only the first read bytes.
        byte[] header = new byte[255];
        int read = stream.read(header);
        // Rewinds to the start, so the parser reads the template from its first byte.
        stream.reset();

        // The parser gets a copy, so the caller's settings are not changed by parsing.
        DocumentSettings settingsCopy = settings == null ? null : settings.copy();
        TemplateParser parser = null;
        switch (templateType) {
            case 1:
                TraceException.trace();
                parser = new RtfReader(parseFlags);
                break;
            case 3:
                parser = new HtmlReader(settingsCopy, list, encoding);
                break;
            case 6:
                TraceException.trace();
                parser = new SpreadsheetMLReader();
                break;
            case 7:
                parser = new DefaultTemplateParser(7, parseFlags);
                break;
            case 8:
            case 12:
                parser = new DefaultTemplateParser(8, parseFlags);
                break;
            case 9:
            case 11:
                parser = new DefaultTemplateParser(9, parseFlags);
                break;
            case 10:
            case 13:
                TraceException.trace();
                parser = new DefaultTemplateParser(10, parseFlags);
                break;
            default:
                break;
        }

        // Detection applies only when the type is 0 or is not one of the cases above. The zip
        // signature picks the OpenXML parser, which works out the exact format itself.
        if (parser == null) {
            // zip signature
            if (read > 4 && header[0] == 80 && header[1] == 75 && header[2] == 3 && header[3] == 4) {
                parser = new DefaultTemplateParser(0, parseFlags);
            } else {
                // An empty stream is treated as HTML. The bytes are decoded with the platform
                // charset and lower-cased, so the checks below ignore case.
                String start = read <= 0 ? "<html>" : new String(header, 0, read).toLowerCase().trim();
                if (start.startsWith("{\\rtf")) {
                    parser = new RtfReader(parseFlags);
                } else if (!start.startsWith("<?xml") && (start.length() <= 9 || !start.substring(3, 8).equals("<?xml"))) {
                    // The template does not start with an XML declaration, either at the start or
                    // after three leading characters. The content is then searched for the markers
                    // anywhere in the header.
                    if (start.indexOf("\\rtf\\") >= 0) {
                        TraceException.trace();
                        parser = new RtfReader(parseFlags);
                    } else if (start.indexOf("<?xml") >= 0) {
                        TraceException.trace();
                        if (start.indexOf("<workbook") == -1
                                && start.indexOf("<?mso-application progid=\"excel.sheet\"?>") == -1) {
                            parser = new DefaultTemplateParser(7, parseFlags);
                        } else {
                            TraceException.trace();
                            parser = new SpreadsheetMLReader();
                        }
                    } else if (start.indexOf("\\rtf") != -1) {
                        parser = new RtfReader(parseFlags);
                    } else if (start.indexOf("<html>") != -1) {
                        parser = new HtmlReader(settingsCopy, list, encoding);
                    } else {
                        // OLE compound file signature
                        if (read > 2 && header[0] == -48 && header[1] == -49)
                            throw new TemplateParseException("Evsavo can not parse doc, ppt, or xls files. Please use docx, xlsx, or pptx");
                        // Both this check and the OLE check above are reached only when no text
                        // marker matched.
                        if (read > 2 && header[0] == 80 && header[1] == 75)
                            throw new TemplateParseException("Evsavo can not parse zip files (except docx, pptx, & xlsx files)");
                        // Anything unrecognized is parsed as HTML.
                        parser = new HtmlReader(settingsCopy, list, encoding);
                    }
                } else if (start.indexOf("<workbook") == -1
                        && start.indexOf("<?mso-application progid=\"excel.sheet\"?>") == -1) {
                    // An XML declaration without Excel markers is either XHTML or a Word 2003 XML
                    // document.
                    if (start.indexOf("<html") != -1)
                        parser = new HtmlReader(settingsCopy, list, encoding);
                    else
                        parser = new DefaultTemplateParser(7, parseFlags);
                } else {
                    parser = new SpreadsheetMLReader();
                }
            }
        }

        // The parser reads the whole stream, starting from the reset position.
        parser.parse(stream);
        DocumentValidator.validate(parser.getDocument());
        // When a locale is set on the report, it replaces the template's locales 0, 1 and 2.
        // Otherwise the report takes the template's locale 0.
        if (locale == null) {
            locale = parser.getDocument().getHeader().getLocales().getLocale(0).getValue();
        } else {
            parser.getDocument().getHeader().getLocales().setLocale(0, locale);
            parser.getDocument().getHeader().getLocales().setLocale(2, locale);
            parser.getDocument().getHeader().getLocales().setLocale(1, locale);
        }
        // The third argument is true only for RTF templates. The fourth is true for spreadsheets
        // unless this report writes xlsx.
        SubDocument related = RelateNodeVisitor.process(parser.getDocument(), true,
                parser.getDocument().getHeader().getTemplateVersion() == 1,
                parser.getDocument().getHeader().isSpreadsheet() && !(this instanceof ProcessXlsx));
        // The parser is disposed after relating, since the related copy no longer needs it.
        parser.dispose();
        DocumentValidator.validate(related);
        // Each stage produces a new document, and each is validated before it is used.
        SubDocument processed = TemplateTagProcessor.process(this, related, debugMode);
        DocumentValidator.validate(processed);
        return processed;
    }

    /**
     * Return an object containing all the info on a template.
     *
     * @param templateStream Template (main or subdocument) to get info on.
     * @return TemplateInfo object for the template.
     * @throws SetupException              If the setup fails.
     * @throws TemplateParseException      An error parsing the template file (incorrect format, etc.).
     * @throws DataSourceException         Error setting up the datasource with the template file  (error parsing XML, etc.).
     * @throws IOException                 An error occurred reading the template.
     * @throws TagException                An error in a tag field (syntax error, wrong number of parameters, etc.).
     * @throws AlreadyProcessedException   An error when the template has already been set up.
     * @throws BeanProviderException       The user class provided for a bean in the template could not be found.
     **/
    public static TemplateInfo getInfo(InputStream templateStream) throws SetupException, TemplateParseException,
            DataSourceException, IOException, TagException, AlreadyProcessedException, BeanProviderException {
        // A text report is used only for parsing. Its output goes to an internal buffer that is
        // never closed here.
        ProcessReport proc = new ProcessTxt(templateStream);
        // Set before processSetup, so the parser gets the flag.
        proc.parseFlags |= 1;

        proc.processSetup();

        return TemplateInfoCollector.buildTemplateInfo(proc.docToken);
    }//getInfo

    /**
     * Cleans a template by performing all setup, removing quotes in the selects as specified by what is passed in, and then
     * saving the template.
     *
     * @param templateStream Template to clean.
     * @param out            The stream to write the cleaned copy to.
     * @param type           Type of template to output - only TEMPLATE_TYPE_DOCX, TEMPLATE_TYPE_DOCM, TEMPLATE_TYPE_XLSX, and
     *                       TEMPLATE_TYPE_XLSM.
     * @param removeStyles   Set to true to remove unused styles.
     * @param writeTagsVal   Type of tags to write to the template.
     * @param datasources    The datasources to clean the selects for.
     * @param cleanMode      The type of cleaning to perform (see cleanSelects).
     * @throws SetupException              If the setup fails.
     * @throws TemplateParseException      An error parsing the template file (incorrect format, etc.).
     * @throws DataSourceException         Error setting up the datasource with the template file  (error parsing XML, etc.).
     * @throws IOException                 An error occurred reading or writing.
     * @throws TagException                An error in a tag field (syntax error, wrong number of parameters, etc.).
     * @throws AlreadyProcessedException   An error when the report is in the wrong state.
     * @throws BeanProviderException       The user class provided for a bean in the template could not be found.
     * @throws OutputLimitationException   A limitation in the output type.
     * @throws IllegalArgumentException    If the type is not supported.
     **/
    public static void clean(InputStream templateStream, OutputStream out, int type, boolean removeStyles,
                             int writeTagsVal, ProcessReport.CleanDatasource[] datasources, int cleanMode)
            throws SetupException, TemplateParseException,
            DataSourceException, IOException, TagException, AlreadyProcessedException, BeanProviderException, OutputLimitationException {

        // Only the Word and Excel OpenXML types can be written. Every other type is rejected
        // before any parsing.
        ProcessReport rpt;
        switch (type) {
            case TEMPLATE_TYPE_DOCX:
            case TEMPLATE_TYPE_DOCM:
                rpt = new ProcessDocx(templateStream, out);
                break;
            case TEMPLATE_TYPE_XLSX:
            case TEMPLATE_TYPE_XLSM:
                TraceException.trace();
                rpt = new ProcessXlsx(templateStream, out);
                break;
            default:
                TraceException.trace();
                throw new IllegalArgumentException("unsupported output type " + type);
        }//switch

        // This must happen before processSetup, which reads copy-metadata to set the parse flag.
        if (rpt instanceof ProcessOpenXmlAPI) {
            ((ProcessOpenXmlAPI) rpt).setCopyMetadata(2);
        }//if

        rpt.setRemoveUnusedFormats(removeStyles);
        rpt.setWriteTags(writeTagsVal);

        // The cleaned template is the parsed template with its selects rewritten. No datasource is
        // applied before processComplete writes it.
        rpt.processSetup();

        // When cleanMode is 0 the template is written back unchanged.
        rpt.cleanSelects(datasources, cleanMode);

        rpt.processComplete();
        rpt.close();
    }//clean

    /**
     * Writes an XSD schema for the template. Call after processSetup() and before processComplete().
     *
     * @param out Stream to write output to.
     * @throws IOException                 An error occurred writing.
     * @throws BeanProviderException       The user class provided for a bean in the template could not be found.
     * @throws TagException                An error in a tag field (syntax error, wrong number of parameters, etc.).
     * @throws AlreadyProcessedException   If processSetup has not been called or processComplete has been called.
     * @throws DataSourceException         Error setting up the datasource with the template file  (error parsing XML, etc.).
     **/
    public void buildSchema(OutputStream out) throws IOException, DataSourceException, BeanProviderException, TagException, AlreadyProcessedException {
        if ((!processStarted) || (processCompleted))
            throw new AlreadyProcessedException(2);

        // The document must not have been paginated yet, hence the state check above.
        GetSchemaVisitor.process(docToken, out);
    }//buildSchema

    /**
     * Adds a bean. Only available in the Enterprise or developer version.
     *
     * @param name The bean name.
     * @param bean The bean provider.
     **/
    public void addBean(String name, BeanProvider bean) {
        if (!license.isEnterprise() && !licenseKey.isDev())
            throw new IllegalArgumentException("beans can only be used in the Enterprise version");
        // Empty names are rejected. A second bean with the same name replaces the first.
        if ((name != null) && (name.length() != 0) && (bean != null)) {
            beanProviders.put(name, bean);
            return;
        }
        throw new IllegalArgumentException("name and bean must not be null");
    }

    /**
     * Marks the selects of the tags for the matching datasources and removes the quotes around ${...} values in them.
     *
     * @param datasources List of datasources to clean the selects for.
     * @param cleanMode   0 to do nothing; 2 to also remove the quotes around names that start with an underscore.
     * @throws AlreadyProcessedException If processSetup has not been called or processComplete has been called.
     **/
    public void cleanSelects(CleanDatasource[] datasources, int cleanMode) throws AlreadyProcessedException {
        if ((!processStarted) || (processCompleted))
            throw new AlreadyProcessedException(3);
        // The state check still applies when cleanMode is 0.
        if (cleanMode == 0)
            return;

        for (DocIterator it = new DocIterator(docToken); it.hasNext(); ) {
            Element elm = (Element) it.next();
            if (!(elm instanceof BaseTag))
                continue;
            BaseTag tag = (BaseTag) elm;
            String dsSrcName = tag.getDatasource();
            if (dsSrcName == null)
                dsSrcName = "";

            // A null entry stands for the default datasource, which is a tag with no datasource
            // name. The first matching entry wins.
            CleanDatasource theDs = null;
            for (int ii = 0; ii < datasources.length; ii++) {
                if (((datasources[ii] == null) && (dsSrcName.length() == 0)) ||
                        ((datasources[ii] != null) && dsSrcName.equals(datasources[ii].getName()))) {
                    theDs = datasources[ii];
                    break;
                }
            }//for

            if (theDs != null) {
                // mark the select with a leading quote or equals sign
                if (theDs.getType() != CleanDatasource.TYPE_OTHER) {
                    // The value attribute becomes the tag's node text, with a leading quote unless
                    // the query mode is SQL.
                    if (tag.containsAttribute("value")) {
                        String val = tag.getAttribute("value");
                        // The last argument is false only for tags of XML type 14.
                        if (theDs.getQueryMode(val, tag.getXmlType() != 14) != CleanDatasource.TYPE_SQL)
                            val = "'" + val;
                        tag.getAttributes().remove("value");
                        tag.setNode(val);
                    }
                    // The evaluate attribute is preferred when both evaluate and test are present.
                    // The chosen one becomes the node text, prefixed with "=" unless the query
                    // mode is XPath.
                    if (tag.containsAttribute("evaluate") || tag.containsAttribute("test")) {
                        TraceException.traceIf(tag.containsAttribute("test"));
                        String attr = tag.containsAttribute("evaluate") ? "evaluate" : "test";
                        String val = tag.getAttribute(attr);
                        if (theDs.getQueryMode(val, tag.getXmlType() != 14) != CleanDatasource.TYPE_XML)
                            val = "=" + val;
                        else
                            TraceException.trace();
                        tag.getAttributes().remove(attr);
                        tag.setNode(val);
                    }//if
                }//if

                // remove quotes around data if datasource supports it
                if (!theDs.isRemoveQuotes())
                    continue;

                String key = tag.getNode();
                if ((key == null) || (key.length() == 0))
                    continue;

                // Each ${ is paired with the first } after it. A ${ with no closing brace ends the
                // scan of this tag.
                for (int start = 0; (start = key.indexOf("${", start)) != -1; start++) {
                    int end = key.indexOf("}", start + 1);
                    if (end == -1)
                        break;
                    // remove a pair of quotes or # around ${...}
                    if ((start > 0) && (end + 1 <= key.length() - 1) &&
                            (((key.charAt(start - 1) == '\'') && (key.charAt(end + 1) == '\'')) ||
                            ((key.charAt(start - 1) == '#') && (key.charAt(end + 1) == '#'))) &&
                            ((cleanMode == 2) || (key.charAt(start + 2) != '_'))) {
                        // This drops the quote or # just before ${ and the one just after }. For
                        // example, "a='${x}'" becomes "a=${x}". Unless cleanMode is 2, names
                        // starting with an underscore keep their quotes.
                        StringBuffer str = new StringBuffer();
                        TraceException.traceIf(start <= 1);
                        if (start > 1)
                            str.append(key.substring(0, start - 1));
                        str.append(key.substring(start, end + 1));
                        TraceException.traceIf(end + 2 >= key.length());
                        if (end + 2 < key.length())
                            str.append(key.substring(end + 2));
                        key = str.toString();
                        // Moves start back by two because one character was removed before the ${.
                        // After the loop's increment the next search starts at the ${ just kept,
                        // which then has no quote before it, so the scan moves on. In the example
                        // above start goes from 3 to 1 and then to 2.
                        start -= 2;
                    }
                }

                tag.setNode(key);
            }//if
        }//for
    }//cleanSelects

    /**
     * Colors cells and paragraphs by their keep together and keep with next settings.
     **/
    public void colorize() throws AlreadyProcessedException {
        if ((!processStarted) || (processCompleted))
            throw new AlreadyProcessedException(3);

        // Set by the last row element seen, so each cell reads the keep settings of its own row.
        ElementRow curRow = null;
        for (DocIterator it = new DocIterator(docToken); it.hasNext(); ) {
            Element elm = (Element) it.next();
            if (elm instanceof ElementCell) {
                ElementCell cell = (ElementCell) elm;
                Background back = cell.getProps().getBackground();
                // a header or keep row gets red
                boolean keepRow = (curRow.getIsHeader().getValue() || curRow.getProps().getKeepTogether().getValue() || curRow.getProps().getKeepWithNext().getValue());
                // a cell containing a keep paragraph gets blue
                boolean keepCell = false;

                // This reads through the cell's contents until the cell end or the first keep
                // paragraph. The elements it reads are not visited again by the outer loop.
                while (it.hasNext()) {
                    elm = (Element) it.next();
                    if (elm instanceof ElementCellEnd)
                        break;
                    if (elm instanceof ElementPara) {
                        ElementPara para = (ElementPara) elm;
                        if (para.getProps().getKeepTogether().getValue() || para.getProps().getKeepWithNext().getValue()) {
                            keepCell = true;
                            break;
                        }
                    }//if
                }
                // Bright components come from 127 to 254 and dim ones from 0 to 31. A red
                // component marks a header or keep row, blue marks a cell with a keep paragraph,
                // and green marks neither.
                if (!keepRow && !keepCell)
                    addAll(back, (int) (Math.random() * 32.0), (int) (127.0 + (Math.random() * 128.0)), (int) (Math.random() * 32.0));
                else
                    addAll(back, (keepRow ? (int) (127.0 + (Math.random() * 128.0)) : (int) (Math.random() * 32.0)),
                            (int) (Math.random() * 32.0),
                            (keepCell ? (int) (127.0 + (Math.random() * 128.0)) : (int) (Math.random() * 32.0)));
            } else if ((elm instanceof ElementPara) && (it.positionType() == 0)) {
                ElementPara para = (ElementPara) elm;

                // Paragraphs with keep together or keep with next get blue, and the rest get
                // green.
                boolean page = (para.getProps().getKeepTogether().getValue() || para.getProps().getKeepWithNext().getValue());

                Background back = para.getProps().getBackground();
                if (page)
                    addAll(back, (int) (Math.random() * 32.0), (int) (Math.random() * 32.0),
                            (int) (127.0 + (Math.random() * 128.0)));
                else
                    addAll(back, (int) (Math.random() * 32.0), (int) (127.0 + (Math.random() * 128.0)), (int) (Math.random() * 32.0));

                // Each next() in this test uses up an element. If a paragraph is followed by a
                // character element, a tag and then a paragraph or table, red is added: purple for
                // keep paragraphs, red otherwise.
                if (it.hasNext() && (it.next() instanceof ElementChar) && it.hasNext() && (it.next() instanceof BaseTag) && (it.hasNext())) {
                    elm = (Element) it.next();
                    if ((elm instanceof ElementPara) || (elm instanceof ElementTable)) {
                        if (page)
                            addAll(back, (int) (127.0 + (Math.random() * 128.0)), (int) (Math.random() * 32.0),
                                    (int) (127.0 + (Math.random() * 128.0)));
                        else
                            addAll(back, (int) (127.0 + (Math.random() * 128.0)), (int) (Math.random() * 32.0),
                                    (int) (Math.random() * 32.0));
                    }//if
                }//if
            } else if (elm instanceof ElementRow) {
                curRow = (ElementRow) elm;
            }//else
        }//for
    }//colorize

    /**
     * Replaces whatever background the element had with a solid color.
     */
    private void addAll(Background back, int red, int grn, int blu) {
        back.reset();

        // keep the color from being too dark or too light
        for (; (red + grn + blu) < (3 * 32); red = Math.min(255, Math.max(red, 1) * 2),
                grn = Math.min(255, Math.max(grn, 1) * 2), blu = Math.min(255, Math.max(blu, 1) * 2))
            ;
        // The loop above doubles each component while the sum is under 96, raising 0 to 1 first so
        // it can grow, and capping at 255. For example, (0, 10, 5) becomes (8, 80, 40). This loop
        // halves all three while the sum is over 672, so (255, 255, 200) becomes (127, 127, 100).
        for (; (red + grn + blu) > (3 * 224); red = red / 2, grn = grn / 2, blu = blu / 2)
            ;

        back.setBackColor(new ThemeColor(red, grn, blu));
        back.setBackPattern(0);
    }

    /**
     * Applies a datasource to the template.
     *
     * @param info      The datasource.
     * @param xmlPrefix The datasource name (null for the default).
     * @throws DataSourceException         Error setting up the datasource with the template file (error parsing XML, etc.).
     * @throws TagException                Error in a tag field (syntax error, wrong number of parameters, etc.).
     * @throws AlreadyProcessedException   If processSetup has not been called or processComplete has been called.
     * @throws IOException                 An error occurred reading or writing.
     * @throws BeanProviderException       The user class provided for a bean in the template could not be found.
     **/
    public void processData(DataSourceProvider info, String xmlPrefix) throws IOException, TagException, AlreadyProcessedException,
            DataSourceException, BeanProviderException {
        if ((!processStarted) || (processCompleted))
            throw new AlreadyProcessedException(3);
        if (info == null)
            throw new IllegalArgumentException("data is null");

        // Without an Enterprise license or a development key, only the provider classes listed in
        // dataSourceClasses are accepted. They are matched by simple class name.
        boolean ok = true;
        if (!license.isEnterprise() && !licenseKey.isDev()) {
            // only the built-in datasources
            ok = false;
            String name = info.getClass().getName();
            // The package is stripped, so only the part after the last dot is compared.
            name = name.substring(name.lastIndexOf('.') + 1);
            for (int ii = 0; ii < dataSourceClasses.length; ii++) {
                if (dataSourceClasses[ii].equals(name)) {
                    ok = true;
                    break;
                }
            }
        }
        if (!ok)
            throw new IllegalArgumentException("custom datasources can only be used in the Enterprise version. Provider: " + info.getClass().getName());

        // A null prefix means the default datasource, stored as "". Other prefixes are trimmed.
        if (xmlPrefix == null)
            xmlPrefix = "";
        else
            xmlPrefix = xmlPrefix.trim();

        if (logger.isDebugEnabled()) {
            if (beanProviders.size() > 0) {
                logger.debug("beans:");
                Set set = beanProviders.entrySet();
                for (Iterator it = set.iterator(); it.hasNext(); ) {
                    Map.Entry bp = (Map.Entry) it.next();
                    logger.debug("  " + bp.getKey() + "=" + bp.getValue().getClass().getName());
                }
            }//if
        }//if

        // Stateful beans are told about this datasource before it is applied and are torn down
        // afterwards.
        Set set = beanProviders.entrySet();
        for (Iterator it = set.iterator(); it.hasNext(); ) {
            Map.Entry bp = (Map.Entry) it.next();
            if (bp.getValue() instanceof StatefulBeanProvider)
                ((StatefulBeanProvider) bp.getValue()).datasourceSetup(info, xmlPrefix);
        }//for

        // Values from the previous datasource are carried into this one, and the current
        // datasource's own values win. For example, a previous {a=1, b=2} and a current {b=3} give
        // {a=1, b=3}.
        if (datasourceMap.size() > 0) {
            // values from the prior datasource, overwritten by the current map
            Map map = new HashMap(datasourceMap);
            map.putAll(info.getMap());
            info.setMap(map);
        }

        // The applied document replaces the old one, which is disposed.
        SubDocument local = ReportDataApplier.applyDatasource(info, docToken, xmlPrefix, this, beanProviders);
        docToken.dispose();
        docToken = local;

        // After this call the carried values are whatever this datasource's map holds, including
        // anything merged into it above.
        datasourceMap.clear();
        datasourceMap.putAll(info.getMap());
        for (Iterator it = set.iterator(); it.hasNext(); ) {
            Map.Entry bp = (Map.Entry) it.next();
            if (bp.getValue() instanceof StatefulBeanProvider)
                ((StatefulBeanProvider) bp.getValue()).datasourceTeardown();
        }//for

        DocumentValidator.validate(docToken);

        // The provider is closed here once it has been applied, so the caller must not reuse it.
        info.close();

        // The count increases only after a datasource has been applied successfully.
        numDatasources++;
    }//processData

    /**
     * Applies pod updates to the template.
     *
     * @throws DataSourceException An exception setting up or expanding the template with the datasource (if used) or the beans.
     * @throws IOException         An error occurred reading or writing.
     * @throws TagException        An error in a tag field (syntax error, wrong number of parameters, etc.).
     **/
    public void updatePods(UdtUpdate[] updates) throws DataSourceException, IOException, TagException, BeanProviderException {
        // There is no state check here, so this must be called between processSetup and
        // processComplete, while docToken is not null.
        SubDocument local = ReportDataApplier.applyUdtUpdates(this, docToken, updates);
        docToken.dispose();
        docToken = local;
    }

    /**
     * Called by the user after all processData calls have been made. Lays out the report and writes it to the output stream.
     *
     * @throws IOException                 An error occurred writing.
     * @throws DataSourceException         An exception setting up or expanding the template with the datasource (if used) or the beans.
     * @throws TagException                An error in a tag field (syntax error, wrong number of parameters, etc.).
     * @throws BeanProviderException       The user class provided for a bean in the template could not be found.
     * @throws OutputLimitationException A limitation in the specific output type during the creating of the report (ex: RTF 127 color limit).
     * @throws AlreadyProcessedException   If processSetup has not been called or processComplete has already been called.
     * @throws LicenseException            Failure related to organization, verification, and checking of the embedded evsavo license key.
     **/
    public void processComplete() throws IOException, TagException, AlreadyProcessedException, DataSourceException, BeanProviderException, LicenseException, OutputLimitationException {
        if (!processStarted)
            throw new AlreadyProcessedException(4);
        if (processCompleted)
            throw new AlreadyProcessedException(5);
        // This is set before any work is done, so a failed completion cannot be retried on the
        // same report.
        processCompleted = true;

        // The check runs only on the run whose daily count equals the random threshold chosen at
        // startup.
        if (runsToday == checkThreshold)
            LicenseChecker.verify(license, licenseKey);

        // add the trailer
        if (!autoTagDragDrop && (license.isExpress() || license.isDemo() || licenseKey.isDev() || license.isTest() ||
                ((license.getFooter() != null) && (license.getFooter().length() > 0)))) {
            String line;
            if ((license.getFooter() != null) && (license.getFooter().length() > 0))
                line = license.getFooter();
            else if (license.isTest()) {
                line = "Report created by Evsavo Reports test version - www.report-engine.example";
            } else if (license.isExpress())
                line = "Report created by Evsavo Reports Express - www.report-engine.example";
            else if (licenseKey.isDev())
                line = "Report created by Evsavo Reports Developer System - www.report-engine.example";
            else
                line = "Created by demo version of Evsavo Reports - www.report-engine.example";

            // The footer from the license takes priority over the fixed lines above. The auto tag
            // drag and drop title suppresses the whole trailer.
            switch (docToken.getHeader().getTemplateVersion()) {
                // spreadsheets get the signature in two centered rows added to each table
                case ProcessReport.TEMPLATE_TYPE_XLSM:
                case ProcessReport.TEMPLATE_TYPE_XLSX:
                case ProcessReport.TEMPLATE_TYPE_EXCEL_XML:
                    for (ListIterator it = docToken.getBody().listIterator(); it.hasNext(); ) {
                        Element el = (Element) it.next();
                        if (el instanceof ElementTable) {
                            ElementTable table = (ElementTable) el;
                            // Each top-level table gets two rows. The first row is an empty
                            // spacer, and the second row holds the text.
                            for (int ii = 0; ii < 2; ii++) {
                                ElementRow row = new ElementRow();
                                ElementCell cell = new ElementCell();
                                cell.getProps().getAlignment().setValue('c');
                                // The cell spans all cells of the table's current last row and
                                // takes that row's width. An empty table gets a width of 1057.
                                if (table.getNumRows() > 0) {
                                    ElementRow mrow = table.getLastRow();
                                    if (mrow.getTrueNumCells() > 1)
                                        cell.setNumHorzMerge(mrow.getTrueNumCells());
                                    cell.getProps().setWidth(mrow.calcRowWidth());
                                } else
                                    cell.getProps().setWidth(1057);

                                ElementPara para = new ElementPara(docToken);
                                para.getProps().getAlignment().setValue('c');
                                cell.addBody(para);

                                // now the character situation
                                ElementChar ec = new ElementChar(para);
                                ec.getFontSize(0).setValue(18);
                                cell.addBody(ec);

                                // Only the second row gets the text.
                                if (ii == 1)
                                    cell.addBody(new ElementText(line));
                                row.addCell(cell);
                                table.addRow(row);
                            }
                        }
                    }
                    break;

                default:
                    // remove trailing breaks, sections, paragraphs and chars, then add the message at the end
                    if (docToken.getBody().size() > 0) {
                        // Trailing breaks, sections, paragraphs and character elements are removed
                        // so the trailer follows the last real content. An empty body is left as
                        // it is.
                        for (Element el = (Element) docToken.getBody().getLast();
                             (docToken.getBody().size() > 0) && (((el instanceof ElementBreak) || (el instanceof ElementSection) ||
                                     (el instanceof ElementPara) || (el instanceof ElementChar)));
                             el = (Element) docToken.getBody().getLast()) {
                            docToken.getBody().removeLast();
                            if (docToken.getBody().size() == 0)
                                break;
                        }
                    }//if

                    // Two centered 18-point paragraphs come before the text line.
                    addBody();
                    addBody();
                    docToken.appendElement(new ElementText(line));
                    docToken.appendElement(new ElementPara(docToken));    // end with a paragraph
                    break;
            }//switch
        }//if

        // The locale is applied before pagination, so layout uses it.
        docToken.applyLocale(locale);

        // Pagination and table styles produce a new document. The old one is disposed and docToken
        // set to null, so close() has nothing left to dispose.
        SubDocument local = ColumnLayout.paginate(this, docToken);
        local = TableStyleApplier.applyStyles(local);
        docToken.dispose();
        docToken = null;
        // This is the only place the page count is set. Before this it reads 1.
        numPages = local.getHeader().getNumPages();

        DocumentValidator.validate(local);

        if (logger.isDebugEnabled()) {
            logger.debug("ProcessReport-processComplete(): ****************************************************************************");
            logger.debug("ProcessReport-processComplete(): ****************************** Begin Document Dump *************************");
            for (DocIterator it = new DocIterator(local.getBody()); it.hasNext(); ) {
                Element elem = (Element) it.next();
                logger.debug("Elem = " + elem.toString());
            }
            logger.debug("ProcessReport-processComplete(): ******************************  End  Document Dump *************************");
            logger.debug("ProcessReport-processComplete(): ****************************************************************************");
        }//if

        // The whole report is written to outputStream. It is flushed but not closed, even when
        // this report owns it.
        OutputBuilder out = OutputBuilder.create(local, this, outputStream);
        OutputDirector director = new OutputDirector(local, out);
        director.process();

        outputStream.flush();

        // The license count is checked again after each completed report.
        daemon.verifyLicenseCount();
    }//processComplete

    /**
     * Adds a centered paragraph and an 18-point character element, used as a spacer before the
     * trailer text.
     */
    private void addBody() {
        ElementPara para = new ElementPara(docToken);
        para.getProps().getAlignment().setValue('c');
        docToken.appendElement(para);

        // now the character situation
        ElementChar ec = new ElementChar(para);
        ec.getFontSize(0).setValue(18);
        docToken.appendElement(ec);
    }

    /**
     * Returns the imports gathered while tracking imports.
     *
     * @return The imports gathered, null if imports are not tracked.
     **/
    public ImportInfo[] getImportInfo() {
        if (importInfos == null)
            return null;

        // Returns a new array each time, so changing it does not affect the tracked list.
        return (ImportInfo[]) importInfos.toArray(new ImportInfo[importInfos.size()]);
    }

    public void addImportInfo(List info) {
        // importInfos is null unless setTrackImports(true) was called first.
        importInfos.addAll(info);
    }

    /**
     * Return the generated report. Only meaningful after processComplete has been called.
     *
     * @return the generated report.
     **/
    public OutputStream getReport() throws AlreadyProcessedException {

        // When no output stream was passed, this is the ByteArrayOutputStream holding the report.
        // close() sets it to null.
        if (processCompleted)
            return outputStream;
        throw new AlreadyProcessedException(6);
    }//getReport

    /**
     * Process report all at once with the datasource passed to the constructor.
     *
     * @throws IOException                 An error occurred reading or writing.
     * @throws IllegalArgumentException    If no datasource was passed to the constructor.
     * @throws LicenseException            Failure related to organization, verification, and checking of the embedded evsavo license key.
     * @throws TemplateParseException      An error parsing the template file (incorrect format, etc.).
     * @throws TagException                Error in a tag field (syntax error, wrong number of parameters, etc.).
     * @throws AlreadyProcessedException   An error when the report has already been processed.
     * @throws DataSourceException         Error setting up the datasource with the template file (error parsing XML, etc.).
     * @throws BeanProviderException       The user class provided for a bean in the template could not be found.
     **/
    public void process() throws LicenseException, IOException, TemplateParseException,
            IllegalArgumentException, TagException, AlreadyProcessedException, DataSourceException, BeanProviderException, OutputLimitationException {
        // Constructors without a datasource leave it null. Such reports must use processSetup,
        // processData and processComplete instead.
        if (dataSourceProvider == null)
            throw new IllegalArgumentException("cannot call process with a multiple data-source constructor");
        processSetup();
        processData(dataSourceProvider, "");
        processComplete();
    }//process

    /**
     * Maps a template font name to the name to use in the output.
     *
     * @param settings the document settings.
     * @param fontName the font name in the template.
     * @return the revised font name.
     **/
    protected String adjustFontName(DocumentSettings settings, String fontName) {
        FontInfo fi = settings.findFontByName(fontName);
        if (fi == null)
            return fontName;
        return fi.getDisplayName();
    }//adjustFontName

    /**
     * Adjusts a font size. Returns it unchanged here.
     *
     * @param size desired size.
     * @return adjusted size.
     **/
    protected int adjustFontSize(int size) {
        return size;
    }

    /**
     * Closes the output stream if it was created here and releases the document.
     **/
    public void close() {
        // A caller's stream is never closed here. An IOException while closing an owned buffer is
        // ignored.
        if ((ownsOutput) && (outputStream != null)) {
            try {
                outputStream.close();
            } catch (IOException e) {
            }
            outputStream = null;
        }
        if (docToken != null) {
            docToken.dispose();
            docToken = null;
        }
    }

    /** A datasource description used when cleaning a template. */
    public static class CleanDatasource {
        /** Not SQL or XPath. */
        public static final int TYPE_OTHER = 0;
        /** SQL datasource. */
        public static final int TYPE_SQL = 1;
        /** XPath datasource. */
        public static final int TYPE_XML = 2;

        /** One of the TYPE_* values. */
        private int type;
        /** The datasource name. */
        private String datasourceName;
        /** True to remove quotes around ${...} values. */
        private boolean removeQuotes;

        /**
         * Creates a new CleanDatasource.
         *
         * @param type         One of the TYPE_* values.
         * @param name         Datasource name.
         * @param removeQuotes True to remove quotes around ${...} values.
         **/
        public CleanDatasource(int type, String name, boolean removeQuotes) {
            this.type = type;
            this.datasourceName = name;
            this.removeQuotes = removeQuotes;
        }//CleanDatasource

        /**
         * One of the TYPE_* values.
         *
         * @return One of the TYPE_* values.
         **/
        public int getType() {
            return type;
        }//getType

        /**
         * Returns the mode of a query: 1 if it starts with a quote, 2 if it starts with an equals sign, 0 if it starts with an
         * exclamation mark, else by the datasource type.
         *
         * @param query      Query to get the mode of.
         * @param validXpath Passed to the XPath check.
         * @return The mode of the query, -1 if the query is null.
         **/
        public int getQueryMode(String query, boolean validXpath) {
            // A leading ', = or ! forces SQL, XPath or other mode, whatever the datasource type.
            // That is why cleanSelects adds these prefixes.
            if (query == null)
                return -1;
            if (query.startsWith("'"))
                return TYPE_SQL;
            if (query.startsWith("="))
                return TYPE_XML;
            if (query.startsWith("!"))
                return TYPE_OTHER;
            // For SQL and XPath datasources, text that TextUtils recognizes as a query or
            // expression is treated as other mode. Everything else gets the datasource's own type.
            switch (type) {
                case TYPE_SQL:
                    if (TextUtils.isQuery(query))
                        return TYPE_OTHER;
                    return TYPE_SQL;

                case TYPE_XML:
                    if (TextUtils.isExpression(query, validXpath))
                        return TYPE_OTHER;
                    return TYPE_XML;

                default:
                case TYPE_OTHER:
                    return TYPE_OTHER;
            }
        }

        /**
         * The datasource name.
         *
         * @return The datasource name.
         **/
        public String getName() {
            return datasourceName;
        }//getName

        /**
         * True to remove quotes around ${...} values.
         *
         * @return True to remove quotes around ${...} values.
         **/
        public boolean isRemoveQuotes() {
            return removeQuotes;
        }//isRemoveQuotes
    }//class CleanDatasource

    /**
     * Holds the directory, pipe name and id of a drill down template.
     */
    public static class DrillDownTemplate {

        private String templateDir;
        private String pipeName;
        private String guid;

        /**
         * Full Ctor.
         *
         * @param templateDir The directory the templates run from.
         * @param pipeName    File pipe name for this template
         * @param guid        Unique report id (GUID)
         */
        public DrillDownTemplate(String templateDir, String pipeName, String guid) {
            this.pipeName = pipeName;
            this.guid = guid;
            // resource type 4 is kept as given, not resolved against the file system
            if (StreamReader.getResourceType(templateDir) == 4)
                this.templateDir = templateDir;
            else {
                try {
                    // The canonical path is preferred, and the absolute path is the fallback when
                    // it cannot be resolved. A trailing separator is then added.
                    this.templateDir = new File(templateDir).getCanonicalPath();
                } catch (IOException e) {
                    this.templateDir = new File(templateDir).getAbsolutePath();
                }//catch

                // make sure it ends in the separator
                if (this.templateDir.charAt(this.templateDir.length() - 1) != File.separatorChar)
                    this.templateDir += File.separatorChar;
            }
        }//ctor

        /**
         * The directory the templates run from.
         */
        public String getTemplateDir() {
            return templateDir;
        }

        /**
         * The file pipe name for the template
         */
        public String getPipeName() {
            return pipeName;
        }

        /**
         * @return the guid of the template run
         */
        public String getGuid() {
            return guid;
        }
    }//class DrillDownTemplate

}//ProcessReport
