package net.evsavo.xmlreport;

import layout2.Paginator;
import layout2.DocumentLayouter;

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
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import net.evsavo.chart.ChartProvider;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.debug.IDebugHandler;
import net.evsavo.document.Background;
import net.evsavo.document.DocumentElementIterator;
import net.evsavo.document.DocumentValidator;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.xmlreport.errorhandling.ErrorHandler;
import net.evsavo.document.ElementStackWalker;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.RgbColor;
import net.evsavo.document.element.CheckableElement;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementPdf;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.NamedElement;
import net.evsavo.document.element.ListControl;
import net.evsavo.document.element.TextFormField;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.DataConnectionException;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.DependencyChecker;
import net.evsavo.env.LicenseChecker;
import net.evsavo.env.LicenseLoader;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlWriterFactory;
import net.evsavo.format.ElementWriter;
import net.evsavo.format.OutputBuilder;
import net.evsavo.format.TemplateLoader;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.DocumentParserImpl;
import net.evsavo.format.excel.SpreadsheetMLReader;
import net.evsavo.format.rtf.RtfReader;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.FileUtil;
import net.evsavo.util.License;
import net.evsavo.util.LicenseException;
import net.evsavo.util.TextUtil;
import net.evsavo.util.xml.XmlDocumentWriter;
import net.evsavo.util.xml.XmlElementWriter;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * This is a driver for the most common case - reading in a single template
 * and applying a single data source to it. This is the base class for most of the
 * other driver classes - see their descriptions for details on their use.
 * <p>
 * It is expected that the driver will be run as follows:
 * <li>1 run processSetup</li>
 * <li>2 run processData for each data source in the template.</li>
 * <li>3 run processComplete</li>
 * </p><p>
 * Inheriting classes should override the protected members.
 * </p>
 */
public abstract class ProcessReport implements ProcessReportAPI {

    /**
     * an unknown template type.
     */
    public static final int TEMPLATE_TYPE_UNKNOWN = 0;

    /**
     * an RTF template type.
     */
    public static final int TEMPLATE_TYPE_RTF = 1;

    /**
     * an HTML template type.
     */
    public static final int TEMPLATE_TYPE_HTML = 3;

    /**
     * an Excel XML template
     */
    public static final int TEMPLATE_TYPE_EXCEL_XML = 6;

    /**
     * a Word 2003 XML template
     */
    public static final int TEMPLATE_TYPE_WORD_11 = 7;


    /**
     * a native Word 2007 XML template
     */
    public static final int TEMPLATE_TYPE_DOCX = 8;

    
    /**
     * a native Excel 2007 XML template
     */
    public static final int TEMPLATE_TYPE_XLSX = 9;

    
    /**
     * a native PowerPoint 2007 XML template
     */
    public static final int TEMPLATE_TYPE_PPTX = 10;

    
    /**
     * a native Excel 2007 XML template supporting macros
     */
    public static final int TEMPLATE_TYPE_XLSM = 11;

    
    /**
     * a native Word 2007 XML template supporting macros
     */
    public static final int TEMPLATE_TYPE_DOCM = 12;

    
    /**
     * a native PowerPoint 2007 XML template supporting macros
     */
    public static final int TEMPLATE_TYPE_PPTM = 13;

    /**
     * true when the title marks an automatic tag drag and drop run; skips the demo checks and the notice.
     */
    private boolean autoTagDragDrop = false;

    /**
     * the provider of data to use on the report.
     */
    private DataSourceProvider dataProvider = null;

    /**
     * the number of data sources that have been applied during processData).
     */
    protected int numDatasources = 0;

    /**
     * the stream to read the template from.
     */
    private InputStream templateStream = null;

    /**
     * the stream to write the completed report to.
     */
    private OutputStream reportStream = null;
    /**
     * True when the report stream was created here because the caller passed none. close() closes
     * it only then.
     */
    private boolean closeReportStream = false;

    /**
     * the document - null until after processSetup.
     */
    protected Document docToken = null;
    private IDebugHandler debugHandler = null;

    /**
     * bit mask passed to the template parsers.
     */
    private int flags = 0;

    /**
     * if debug mode should be on.
     */
    private boolean debugMode = false;

    /**
     * if RTF templates can be parsed.
     */
    private boolean allowRtf = true;

    /**
     * the character set to use for the actual report.
     */
    private int charset = 1;

    /**
     * the language & other locale specific information for the report.
     */
    private Locale locale = LOCALE_DEFAULT;

    /**
     * This is loaded once from the report.locale property. localeConfigured marks that the load
     * has happened, even when it yielded null.
     */
    private static Locale defaultLocale = null;
    private static boolean localeConfigured = false;

    /**
     * true if the setup has been performed.
     */
    private boolean processed = false;

    /**
     * true if the report has been completed.
     */
    private boolean completed = false;

    /**
     * the title to insert in the report.
     */
    private String title = "";

    /**
     * the subject to insert in the report.
     */
    private String subject = "";

    /**
     * the keywords to insert in the report.
     */
    private String keywords = "";

    /**
     * the number of pages in output
     */
    private int numPages = 1;

    /**
     * A new handler is made per driver in configure(). The copy constructor leaves it null.
     */
    private EvsavoEventHandler eventHandler;

    private ErrorHandler errorHandler = new ErrorHandler();

    /**
     * ignore any tags in the document.
     */
    protected boolean ignoreTags = false;

    /**
     * This is carried between processData calls and merged into the providers' maps only when it
     * is non-empty.
     */
    private Map formatMap = new HashMap();

    private static ChartProvider chartProvider = null;

    private static IImportFile importingProvider = null;

    private String baseDirectory = null;

    /**
     * the drill-down template information.
     */
    private DrillDownTemplate drillDownInfo = null;

    /**
     * what type of tags to write for POD, listcontrol, graphs...
     */
    private int writeTags = 2;

    /**
     * if we should preserve the POD frames.
     */
    private boolean preservePodFraming = false;

    /**
     * true to track the templates that are imported.
     */
    private boolean trackImports = false;

    /**
     * version of the template tag code.
     */
    private int templateVersion = 13;

    /**
     * if the document layout should occur
     */
    private boolean layoutDocument = true;

    /**
     * These are set once by initialize() and shared by all drivers. Code that uses them assumes
     * initialization succeeded.
     */
    private static License license = null;
    private static License.Key licenseKey = null;
    private static LicenseChecker checker;

    /**
     * if we threw an exception during initialization. Since we don't want to call initialized again,
     * we just throw this every time the user calls init.
     */
    private static Throwable setupFailure = null;

    /**
     * a random number generator.
     */
    private static Random random = new Random();

    /**
     * the log file.
     */
    private static Logger log = Logger.getLogger(ProcessReport.class);

    /**
     * This is set at the start of initialize(), whether or not setup then succeeds.
     */
    private static boolean initialized = false;
    /**
     * The number of template loads in progress across all drivers.
     */
    private static int activeCount = 0;

    // how many reports run before the license is verified again.
    private static int licenseCheckInterval = 50;

    /**
     * The day of the year of the last daily reset. -1 forces a reset on the first run.
     */
    private static int lastDay = -1;

    private static int dayCountdown = 14;

    /**
     * Reports registered since the last daily reset.
     */
    private static int dailyCount = 0;

    /**
     * While true, processSetup does not register the driver or count it toward the daily limit.
     */
    private boolean metricsOnly = false;

    /**
     * This keys identity hashes to themselves. It holds only drivers tracked for the thread limit.
     */
    private static Map activeReports = new HashMap();

    private static boolean shutDown = false;


    /**
     * Retrieve the major version of this jar.
     *
     * @return major version
     */
    public static int getVersionMajor() {
        return 13;
    }

    /**
     * Retrieve the minor version of this jar.
     *
     * @return minor version
     */
    public static int getVersionMinor() {
        return 1;
    }

    /**
     * Retrieve the release version of this jar.
     *
     * @return release version
     */
    public static int getVersionRelease() {
        return 18;
    }

    /**
     * Retrieve the version of this jar.
     *
     * @return version
     */
    public static String getVersion() {
        return getVersionMajor() + "." + getVersionMinor() + "." + getVersionRelease() + ".0";
    }

    /**
     * Retrieve the company name for the jar license.
     *
     * @return company license or ""
     */
    public static String getCompany() {
        if (license == null)
            return "";
        return license.getCompany();
    }

    /**
     * Retrieve the maximum number of pages a report can create.
     *
     * @return maximum number of pages a report can create
     */
    public static int getMaxReportPages() {
        License.Key key = license.findKey(1, 3);
        if (key != null)
            return key.getNumPages();
        return (license.findKey(5, 3)).getNumPages();
    }

    static int getLicenseFlag() {
        return licenseKey.getReserved();
    }


    /**
     * What type of tags are written for PODs, list controls, charts, etc.
     *
     * @return the type of tags written.
     */
    public int getWriteTags() {
        return writeTags;
    }

    /**
     * Set what type of tags are written for PODs, list controls, charts, etc.
     *
     * @param write the type of tags to write.
     */
    public void setWriteTags(int write) {
        writeTags = write;
    }


    /**
     * This function sets the version of the template tag transform code.
     *
     * @param templateVersion the version of the template tag code.
     */
    public void setTemplateVersion(int templateVersion) {
        this.templateVersion = templateVersion;
    }

    /**
     * This function returns the version of the template tag transformation code.
     *
     * @return the version of the template tag code.
     */
    public int getTemplateVersion() {
        return templateVersion;
    }


    /**
     * if we preserve the frame that the POD goes into.
     *
     * @return true is setPreservePodFraming was called with an argument of true.
     */
    public boolean isPreservePodFraming() {
        return preservePodFraming;
    }

    /**
     * if we preserve the frame that the POD goes into.
     * Default is false.
     *
     * @param preservePodFraming true to preserve the frame that the POD goes into.
     */
    public void setPreservePodFraming(boolean preservePodFraming) {
        this.preservePodFraming = preservePodFraming;
    }

    /**
     * If set, the imported templates are tracked and can be retrieved with getImportInfo.
     *
     * @return true if imports are tracked (false by default).
     */
    public boolean isTrackImports() {
        return trackImports;
    }

    /**
     * set the flag if we track the imported templates.
     *
     * @param trackImports true to track the imported templates (false by default).
     */
    public void setTrackImports(boolean trackImports) {
        this.trackImports = trackImports;
    }

    private boolean removeUnusedFormats = false;

    /**
     * In seconds. 0 or less means no deadline; timeoutAt stays null and only abort() applies.
     */
    private int timeout = 0;
    private Date timeoutAt = null;
    private boolean aborted = false;

    private int hyphenate = 1;
    private boolean copyEmbeddedObjects = true;
    private int hiddenMode = 0;
    private int dataMode = 0;

    /**
     * if we should delete the unused formats.
     *
     * @param removeUnusedFormats true - remove unused formats.
     */
    public void setRemoveUnusedFormats(boolean removeUnusedFormats) {
        this.removeUnusedFormats = removeUnusedFormats;
    }

    public boolean isRemoveUnusedFormats() {
        return removeUnusedFormats;
    }

    /**
     * the timeout period (in seconds). If an individual report takes longer than this, the report will be aborted.
     * 0 (disabled) is the default.
     *
     * @param timeout timeout value in seconds
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * the timeout period (in seconds). If an individual report takes longer than this, the report will be aborted.
     * 0 (disabled) is the default.
     *
     * @return timeout value in seconds
     */
    public int getTimeout() {
        return timeout;
    }

    /**
     * Calling this will abort the current report. The next timeout check throws a TimeoutException.
     */
    public void abort() {
        aborted = true;
    }

    public int getCopyMetadata() {
        return 0;
    }

    public void setCopyMetadata(int mode) {
        // do nothing - metadata is turned off.
    }


    public int getHyphenate() {
        return hyphenate;
    }

    public void setHyphenate(int hyphenate) {
        this.hyphenate = hyphenate;
    }


    public boolean isCopyEmbeddedObjects() {
        return copyEmbeddedObjects;
    }


    public void setCopyEmbeddedObjects(boolean copyEmbeddedObjects) {
        this.copyEmbeddedObjects = copyEmbeddedObjects;
    }

    /**
     * Page-based reports are always laid out, even with layout turned off.
     */
    public boolean performLayout() {
        return isLayoutDocument() || isPageBasedReport();
    }

    public boolean isLayoutDocument() {
        return layoutDocument;
    }

    public void setLayoutDocument(boolean layoutDocument) {
        this.layoutDocument = layoutDocument;
    }

    public int getHiddenMode() {
        return hiddenMode;
    }

    public void setHiddenMode(int hiddenMode) {
        this.hiddenMode = hiddenMode;
    }

    public int getDataMode() {
        return dataMode;
    }

    public void setDataMode(int dataMode) {
        // Bit 0x10 of the data mode and an explicit data stream cannot be used together. Each
        // setter rejects the one that would complete the pair.
        if ((dataMode & 0x10) != 0 && dataStream != null)
            throw new IllegalArgumentException("You may not set the DataMode to DATA_MODE_EMBED and set the data stream");
        this.dataMode = dataMode;
    }

    private DataWriter dataWriter;
    private OutputStream dataStream;
    private List importInfoList;

    /**
     * This is valid only after processComplete. A data mode must have been set before setup,
     * because that is what creates the writer.
     */
    public OutputStream getDataStream() throws IOException, AlreadyProcessedException {
        if (!completed)
            throw new AlreadyProcessedException(6);
        if (dataWriter == null)
            throw new IllegalArgumentException("You must set DataMode to get a data stream");
        return dataStream;
    }

    public void setDataStream(OutputStream dataStream) {
        if ((dataMode & 0x10) != 0)
            throw new IllegalArgumentException("You may not set the data stream and set the DataMode to DATA_MODE_EMBED");
        this.dataStream = dataStream;
    }

    public DataWriter getDataWriter() {
        return dataWriter;
    }

    /**
     * After this, initialize() throws SetupException(1), so no new driver can be constructed.
     */
    public static synchronized void shutdown() {
        shutDown = true;
        try {
            if (checker != null) {
                checker.stopThreads();
                checker = null;
                log.info("Examplar Docs has been unloaded. It can no longer be called.");
            }
        } catch (Exception e) {
            log.warn("shutdown", e);
        }
    }

    public static void init() throws LicenseException, SetupException {
        initialize();
    }

    /**
     * dailyCount rises for every registered report. Thread tracking happens only when
     * exceedsCpuLimit() is true, keyed by identity hash.
     */
    private static void register(ProcessReport r) {
        dailyCount++;
        if (!licenseKey.exceedsCpuLimit())
            return;
        checker.threadStart();
        Integer i = new Integer(System.identityHashCode(r));
        activeReports.put(i, i);
    }

    /**
     * A driver that was never tracked, or was already removed, returns before threadEnd. That
     * keeps the checker's start and end calls paired when this is called twice.
     */
    private static void unregister(ProcessReport r) {
        if (!licenseKey.exceedsCpuLimit())
            return;
        Integer i = new Integer(System.identityHashCode(r));
        if (!activeReports.containsKey(i))
            return;
        activeReports.remove(i);
        checker.threadEnd();
    }

    /**
     * print out a line of text to the console.
     *
     * @param line text to print
     * @param echo true to print in log
     */
    public static void statLine(String line, boolean echo) {
        // Each newline-separated piece is printed as "* text", padded so that the closing "*"
        // falls in a fixed column. Characters at code 256 or above count as two columns.
        if (echo)
            log.info(line);
        int start = 0;
        while (start < line.length()) {
            int end = line.indexOf('\n', start);
            if (end == -1)
                end = line.length();
            String str = line.substring(start, end);
            start = end + 1;


            // Tabs are expanded to five spaces before the width is counted.
            StringBuffer logline = new StringBuffer("* " + str);
            for (int i = 0; i < logline.length(); i++)
                if (logline.charAt(i) == '\t') {
                    logline.deleteCharAt(i);
                    logline.insert(i, "     ");
                    i += 5;
                }
            // The width budget is 66 columns. For example, "* abc" leaves 61 spaces before the
            // closing "*". Lines already 66 or more wide get no closing "*".
            int num = 66;
            String ll = logline.toString();
            for (int i = 0; i < ll.length(); i++) {
                if (ll.charAt(i) < 256)
                    num--;
                else num -= 2;
            }
            if (num > 0) {
                for (; num-- > 0; )
                    logline.append(' ');
                logline.append("*");
            }
            String ll2 = logline.toString();
            System.out.println(ll2);
        }
    }

    private static void printSeparator() {
        System.out.println("*******************************************************************");
    }

    /**
     * This is synchronized and runs its body only once per JVM. "initialized" is set before any
     * work, so a failure is never retried. Later calls instead rethrow, based on the first failure
     * stored in setupFailure.
     */
    private static synchronized void initialize() throws LicenseException, SetupException {
        if (shutDown)
            throw new SetupException(1);
        boolean quiet = false;
        int location = 0;
        try {
            if (initialized) {
                // A null checker after initialization means the earlier run failed, because the
                // checker is created only as the last step of a successful run.
                if (checker == null) {
                    if (setupFailure != null)
                        throw new LicenseException("Re-initialization", setupFailure, 20);
                    throw new LicenseException(20, "Could not initialize Examplar Docs previously");
                }
                checker.reportOverLimit();
                return;
            }

            // Each location value marks progress. A RuntimeException is rethrown as "Error
            // location N", so the failing step can be found from the message.
            initialized = true;
            location = 1;

            // fails if the resources cannot be loaded.
            try {
                EvsavoReports.getResource("error.client");
            } catch (RuntimeException e) {
                System.err.println("Could not load resources. This is probably a classpath issue in your application server.");
                throw e;
            }

            location = 2;

            // inform user if running the client jar:
            if (!SystemWrapper.isJSharp()) {
                String cp = System.getProperty("java.class.path");
                if (cp != null && cp.indexOf("EvsavoReportsClient") != -1) {
                    String line = EvsavoReports.getResource("error.client");
                    System.err.println(line);
                    log.warn(line);
                }
            }

            location = 3;
            String propFile = null;
            boolean propFileFound = true;
            if (!SystemWrapper.isJSharp()) {
                try {
                    String propName = System.getProperty("EvsavoReports.properties.filename", "EvsavoReports.properties");
                    propFile = propName;
                    Properties props = new Properties();
                    propFile = SystemWrapper.resourceName(null, propName, 31);
                    LoadStream loadStream = SystemWrapper.loadResource(propName, 31);
                    location = 4;
                    if (loadStream == null)
                        propFileFound = false;
                    else {
                        location = 5;
                        props.load(loadStream.getStream());
                        EvsavoWrapper.setProperties(props);
                        loadStream.getStream().close();
                    }
                    location = 6;
                } catch (FileNotFoundException e) {
                    location = 7;
                    statLine(EvsavoReports.getResource("error.fileNotFound", propFile), true);
                    statLine(EvsavoReports.getResource("error.exception", e.getMessage()), true);
                    throw new LicenseException(6, e.toString() + " " + propFile);
                } catch (IOException e) {
                    location = 8;
                    statLine(EvsavoReports.getResource("error.exception", e.getMessage()), true);
                    throw new LicenseException(6, e.toString());
                } catch (RuntimeException e) {
                    if (propFile != null)
                        statLine(EvsavoReports.getResource("error.fileNotFound", propFile), true);
                    statLine(EvsavoReports.getResource("error.exception", e.getMessage()), true);
                    throw e;
                }
            } else {
                propFile = SystemWrapper.resourceName(null, null, 32);
                log.info("app.exe.config file: " + propFile);
            }

            location = 9;
            SystemWrapper.registerEvsavoCallbacks();

            // log4j setup
            String f = EvsavoReports.getProperty("logging.filename");
            String log4jInfo = null;
            boolean log4jWorking = true;
            // "off" configures logging only if nothing else has, and it silences this library
            // below FATAL. Any other value is tried first as a URL and then as a file path. A
            // missing file is only reported in the banner.
            if (f != null) {
                if (f.equals("off")) {
                    location = 10;
                    if (!SystemWrapper.isLog4jConfigured())
                        BasicConfigurator.configure();
                    Logger l = Logger.getLogger("net.evsavo");
                    l.setLevel(Level.FATAL);
                    log4jInfo = EvsavoReports.getResource("main.log4jOff");
                } else {
                    boolean found = false;
                    try {
                        location = 11;
                        URL f2 = new URL(f);
                        PropertyConfigurator.configure(f2);
                        f = f2.toString();
                        found = true;
                        log4jInfo = EvsavoReports.getResource("main.log4jFilename", f);
                    } catch (MalformedURLException e) {
                    }
                    if (!found) {
                        location = 12;
                        File f2 = new File(f);
                        f = f2.getAbsolutePath();
                        if (f2.exists()) {
                            PropertyConfigurator.configure(f);
                            found = true;
                            log4jInfo = EvsavoReports.getResource("main.log4jFilename", f);
                        }
                    }
                    if (!found)
                        log4jInfo = EvsavoReports.getResource("main.log4jMissing", f);
                }
            } else {
                // With no logging property and no existing configuration, a basic configuration is
                // installed, with this library's logger at FATAL.
                if (!SystemWrapper.isLog4jConfigured()) {
                    location = 13;
                    BasicConfigurator.configure();
                    Logger l = Logger.getLogger("net.evsavo");
                    l.setLevel(Level.FATAL);
                }
                // When this flag is cleared, the banner prints the "no logging" notice.
                if (!SystemWrapper.isJSharp() || !SystemWrapper.isLog4jConfigured())
                    log4jWorking = false;
            }

            location = 14;

            // randomize how many reports run before the license is verified.
            licenseCheckInterval = 25 + (int) (Math.random() * 50.0);

            DependencyChecker.checkLibraries();


            location = 15;
            if (!quiet) {
                System.out.println();
                printSeparator();
                statLine(EvsavoReports.getResource("main.start", getVersion()), true);
                statLine("Copyright (c) 2002 - 2014 by Examplar Software, Inc.", true);
                statLine("All Rights Reserved", true);
                if (!propFileFound)
                    statLine(EvsavoReports.getResource("error.fileNotFound", propFile), true);

                if (propFile != null)
                    statLine(EvsavoReports.getResource("main.propertiesFile", propFile), true);
                if (log4jInfo != null)
                    statLine(log4jInfo, true);
                if (!log4jWorking)
                    statLine(EvsavoReports.getResource("main.noLog4j", f), true);
            }

            location = 16;

            String[] oldMessages = DependencyChecker.checkOptionalLibraries();
            for (int i = 0; i < oldMessages.length; i++)
                statLine(oldMessages[i], true);

            // This gives a value between 7 and 20. It counts down once per new day and triggers
            // the alternate verification only when it passes through 0. After that it is negative
            // and does not trigger again.
            dayCountdown = 7 + (int) (Math.random() * 14.0);

            f = EvsavoReports.getProperty("debug");
            if (DebugTrace.isDebugEnabled() || (f != null && f.compareToIgnoreCase("true") == 0)) {
                statLine(EvsavoReports.getResource("main.debugMode"), true);
                log.info("Debug mode on");
            }

            f = EvsavoReports.getProperty("layout.document");
            if (f != null && f.compareToIgnoreCase("off") == 0)
                statLine("Document layout is turned off", true);

            location = 17;

            if (TextMetrics.isInternalMetrics())
                statLine(EvsavoReports.getResource("main.internal.line.break"), true);
            else
                statLine(EvsavoReports.getResource("main.os.line.break"), true);
            if (EvsavoReports.getProperty("_accept.old.tags", "false").compareToIgnoreCase("true") == 0)
                statLine(EvsavoReports.getResource("main.accept.old.tags"), true);

            log.info("classpath = " + System.getProperty("java.class.path"));

            if (log.isDebugEnabled())
                statLine(EvsavoReports.getResource("main.loggingOn"), true);

            statLine("jvm: " + (SystemWrapper.isJSharp() ? "IKVM" : System.getProperty("java.specification.version")) +
                    ", os: " + System.getProperty("os.name") +
                    ", ver: " + System.getProperty("os.version"), true);
            statLine(EvsavoReports.getResource("main.itextVersion", DependencyChecker.getItextVersion()), true);
            statLine(EvsavoReports.getResource("main.chartDirectorVersion", DependencyChecker.getChartDirectorVersion()), true);

            location = 18;
            boolean statLineErr = false;
            try {
                // A null license is reported and turned into error 9. The catch prints the generic
                // bad-license line only when nothing more specific was printed first.
                license = LicenseLoader.loadLicense();

                if (license == null) {
                    statLine(EvsavoReports.getResource("main.nolicense.$"), true);
                    statLine(EvsavoReports.getResource("main.emailSales"), true);
                    printSeparator();
                    statLineErr = true;
                    throw new LicenseException(9);
                }
            } catch (LicenseException e) {
                if (!statLineErr)
                    statLine(EvsavoReports.getResource("main.badLicense.$", EvsavoReports.getProperty("license")), true);
                throw e;
            }

            location = 19;
            // An OEM license runs only when the EvsavoReports.properties.OEM system property
            // equals the licensed company name exactly.
            if (license.isOem()) {
                String oem = System.getProperty("EvsavoReports.properties.OEM", "");
                if (oem == null || !oem.equals(license.getCompany())) {
                    statLine("This version of Examplar Docs is for OEM use only", true);
                    printSeparator();
                    throw new LicenseException(19);
                }
            }
            if (license.isExpired()) {
                statLine(EvsavoReports.getResource("main.licenseExpired", DateFormat.getDateInstance(DateFormat.MEDIUM).format(license.getExpiry())), true);
                statLine(EvsavoReports.getResource("main.updateLicense.$"), true);
                statLine(EvsavoReports.getResource("main.orEmailSales"), true);
                printSeparator();
                throw new LicenseException(3);
            }

            if (license.isRevoked()) {
                statLine(EvsavoReports.getResource("license.revoked"), true);
                printSeparator();
                throw new LicenseException(16);
            }

            location = 20;

            int iVers = 0x000D0112;   // 13.1.18
            // The license's packed version must be at least this build's version. A non-zero
            // minimum version must not be above it. Either failure is error 11.
            if (iVers > license.getVersion()) {
                statLine(EvsavoReports.getResource("main.badLicenseVersion", versionString(license.getVersion())), true);
                statLine(EvsavoReports.getResource("main.updateLicense.$"), true);
                statLine(EvsavoReports.getResource("main.orEmailSales"), true);
                printSeparator();
                throw new LicenseException(11);
            }
            if (license.getMinVersion() > 0 && license.getMinVersion() > iVers) {
                statLine(EvsavoReports.getResource("main.earlyLicenseVersion", versionString(license.getMinVersion())), true);
                statLine(EvsavoReports.getResource("main.updateLicense.$"), true);
                statLine(EvsavoReports.getResource("main.orEmailSales"), true);
                printSeparator();
                throw new LicenseException(11);
            }

            location = 21;
            // Keys are searched in this order: (1, 3), then (5, 3). A key found only under (0, 0)
            // belongs to another product and gives error 13 with its product id. No key at all
            // gives error 10 with the host address.
            try {
                licenseKey = license.findKey(1, 3);
                if (licenseKey == null) {
                    licenseKey = license.findKey(5, 3);
                }
                if (licenseKey == null) {
                    licenseKey = license.findKey(0, 0);
                    if (licenseKey != null) {
                        statLine(EvsavoReports.getResource("main.wrongLicense"), true);
                        statLine(EvsavoReports.getResource("main.updateLicense.$"), true);
                        statLine(EvsavoReports.getResource("main.orEmailSales"), true);
                        printSeparator();

                        throw new LicenseException(13, Integer.toString(licenseKey.getProduct()));
                    }
                    statLine(EvsavoReports.getResource("main.badIP", SystemWrapper.getHostAddress()), true);
                    statLine(EvsavoReports.getResource("main.updateLicense.$"), true);
                    statLine(EvsavoReports.getResource("main.orEmailSales"), true);
                    printSeparator();

                    throw new LicenseException(10, SystemWrapper.getHostAddress());
                }
            } catch (LicenseException e) {
                statLine(EvsavoReports.getResource("error.exception", e.getMessage()), true);
                printSeparator();
                throw e;
            }

            location = 22;

            if (!quiet) {
                statLine(EvsavoReports.getResource("main.user", license.getCompany() + (license.isOem() ? " {OEM}" : "")), true);

                if (!licenseKey.isUnlimitedReports())
                    statLine(EvsavoReports.getResource("main.limited", Integer.toString(licenseKey.getNumReports())), true);
                else
                    statLine(EvsavoReports.getResource("main.unlimited"), true);

                DebugTrace.traceIf(license.isTest());
                if (license.isExpress())
                    statLine(EvsavoReports.getResource("main.express"), true);
                if (license.isStudent())
                    statLine(EvsavoReports.getResource("main.student"), true);
                if (license.isEnterprise())
                    statLine(EvsavoReports.getResource("main.enterprise"), true);
                if (license.isAsp())
                    statLine(EvsavoReports.getResource("main.asp"), true);
                if (license.isOem())
                    statLine(EvsavoReports.getResource("main.oem", license.getCompany()), true);
                if (license.isTest())
                    statLine(EvsavoReports.getResource("main.test"), true);
                if (licenseKey.isDev())
                    statLine(EvsavoReports.getResource("main.development"), true);
                if (license.isExpress() || licenseKey.isDev())
                    statLine(EvsavoReports.getResource("main.development.notice"), true);

                // A major version of 255 marks a wildcard license, and in that case no version
                // line is printed.
                if ((license.getVersion() >> 16) < 255)
                    statLine(EvsavoReports.getResource("main.version", versionString(license.getVersion())), true);
                if (license.isDemo()) {
                    statLine(EvsavoReports.getResource("main.demo1"), true);
                    statLine(EvsavoReports.getResource("main.demo2"), true);
                }

                statLine(EvsavoReports.getResource("main.num.systems", Integer.toString(licenseKey.getNumMachines())), true);
                statLine(EvsavoReports.getResource("main.num.cores", Integer.toString(SystemWrapper.getNumProcessors())), true);
                if (licenseKey.exceedsCpuLimit())
                    statLine(EvsavoReports.getResource("main.num.threads", Integer.toString(licenseKey.getNumThreads())), true);

                if (license.hasExpiry()) {
                    String msg = EvsavoReports.getResource("main.expires", DateFormat.getDateInstance(DateFormat.MEDIUM).format(license.getExpiry()));
                    log.warn(msg);
                    statLine(msg, false);
                }
            }

            // A CPU count of 0 means unlimited. When exceedsCpuLimit() is true, cores are not
            // compared here, and concurrent reports are counted through register() instead.
            if (licenseKey.getNumCpus() != 0 && !licenseKey.exceedsCpuLimit() && SystemWrapper.getNumProcessors() > licenseKey.getNumCpus()) {
                String msg = MessageFormat.format(EvsavoReports.getResource("main.num.cpus"),
                        Integer.toString(SystemWrapper.getNumProcessors()), Integer.toString(licenseKey.getNumCpus()));
                statLine(msg, true);
                printSeparator();
                throw new LicenseException(17, msg);
            }

            location = 23;
            importingProvider = DependencyChecker.createImportFile(quiet);

            location = 24;
            // A charting failure is caught so that setup continues without charts. chartProvider
            // stays null, and getChartProvider() then returns null.
            try {
                chartProvider = EvsavoWrapper.createDefaultChartProvider();
            } catch (Throwable t) {
                statLine("Error: Charting provider not loaded: " + t.getMessage(), true);
            }

            location = 25;
            if (!quiet) {
                printSeparator();
                System.out.println();
            }

            // The checker must be created last. Its non-null value is what later calls to
            // initialize() take as proof of a completed setup.
            checker = new LicenseChecker();
            checker.start(license, licenseKey);


        } catch (SetupException e) {
            if (setupFailure == null)
                setupFailure = e;
            throw e;
        } catch (LicenseException e) {
            if (setupFailure == null)
                setupFailure = e;
            throw e;
        } catch (RuntimeException e) {
            if (setupFailure == null)
                setupFailure = e;
            throw new RuntimeException("Error location " + location, e);
        }
    }

    /**
     * The version is packed as major << 16, minor << 8, release. A field of 255 prints as a
     * wildcard. For example, 0x000D0112 gives "13.1.18", 0x000D01FF gives "13.1.*", and 0x000DFF00
     * gives "13.*.*".
     */
    private static String versionString(int ver) {
        String vers = (ver >> 16) + ".";
        if (((ver >> 8) & 0xFF) == 255)
            vers += "*.*";
        else {
            vers += ((ver >> 8) & 0xFF) + ".";
            if ((ver & 0xFF) == 255)
                vers += "*";
            else vers += (ver & 0xFF);
        }
        return vers;
    }


    /**
     * if the report is one of the Excel formats.
     */
    public boolean isReportTypeExcel() {
        // Report types 5, 6, 9 and 12 count as Excel.
        return getReportType() == 12 || getReportType() == 6
                || getReportType() == 5 ||
                getReportType() == 9;
    }

    /**
     * if the report is one of the Word formats.
     */
    public boolean isReportTypeWord() {
        // Report types 1, 7 and 8 count as Word.
        return getReportType() == 8 || getReportType() == 7 ||
                getReportType() == 1;
    }


    /**
     * Returns the extent of the output.
     *
     * @return always 0.
     */
    @Override
    public int getRenderExtent() {
        return 0;
    }

    /**
     * Not supported by this class.
     *
     * @param extent extent of report.
     */
    @Override
    public void setRenderExtent(int extent) {
        throw new IllegalArgumentException(
            "Class " + getClass().getSimpleName() + " does not support setting the extent");
    }

    /**
     * Get the page numbers to render.
     *
     * @return always null.
     */
    @Override
    public String getRenderPages() {
        return null;
    }

    /**
     * Not supported by this class.
     *
     * @param pages the page numbers to render.
     */
    @Override
    public void setRenderPages(String pages) {
        throw new IllegalArgumentException(
            "Class " + getClass().getSimpleName() + " does not support selecting pages to be generated.");
    }

    /**
     * Sets the character set to use for the actual report.
     *
     * @param charset CHARACTER_SET_*
     */
    public void setCharset(int charset) {
        this.charset = charset;
    }

    /**
     * Retrieves the character set to use for the actual report.
     *
     * @return CHARACTER_SET_*
     */
    public int getCharset() {
        return charset;
    }

    /**
     * The locale controls the language and country specific stuff for the report - date format,
     * number format, language (ie, dialect of English or Spanish), etc.
     *
     * @param locale Locale to set
     */
    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /**
     * The locale controls the language and country specific stuff for the report - date format,
     * number format, language (ie, dialect of English or Spanish), etc.
     *
     * @return Locale the locale
     */
    public Locale getLocale() {
        return locale;
    }


    /**
     * Sets the title of the report. Use this to insert a different title than the
     * one embedded in the Properties tab of the template.
     *
     * @param title title to set
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Retrives the title of the report.
     *
     * @return title
     */
    public String getTitle() {
        return title;
    }


    /**
     * Sets the subject of the report. Use this to insert a different subject than the
     * one embedded in the Properties tab of the template.
     *
     * @param subject subject to set
     */
    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * Retrives the subject of the report.
     *
     * @return subject
     */
    public String getSubject() {
        return subject;
    }


    /**
     * Sets the keywords of the report. Use this to insert different keywords than the
     * ones embedded in the Properties tab of the template.
     *
     * @param keywords keywords to set
     */
    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    /**
     * Retrives the keywords of the report.
     *
     * @return keywords
     */
    public String getKeywords() {
        return keywords;
    }


    public boolean isPageBasedReport() {
        return false;
    }


    /**
     * Sets the debug mode of the report.
     *
     * @param debugMode debugMode to set
     */
    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    /**
     * Retrieves the current debug mode of the report.
     *
     * @return debugMode
     */
    public boolean isDebugMode() {
        return debugMode;
    }


    /**
     * A null or empty value leaves the previous directory in place. Paths that are not type 4
     * become absolute and end with a separator.
     */
    public void setBaseDirectory(String baseDirectory) {
        if (baseDirectory == null || baseDirectory.length() == 0) {
            return;
        } else if (FileUtil.pathType(baseDirectory) == 4) {
            this.baseDirectory = baseDirectory;
        } else {
            this.baseDirectory = new File(baseDirectory).getAbsolutePath();
            if (this.baseDirectory.charAt(this.baseDirectory.length() - 1) != File.separatorChar)
                this.baseDirectory += File.separatorChar;
        }
    }

    public String getBaseDirectory() {
        return baseDirectory;
    }

    public void setDrillDownInfo(DrillDownTemplate drillDownInfo) {
        this.drillDownInfo = drillDownInfo;
    }

    public DrillDownTemplate getDrillDownInfo() {
        return drillDownInfo;
    }

    public int getNumPages() {
        return numPages;
    }

    public boolean hasDatasourcesApplied() {
        return numDatasources > 0;
    }

    protected ProcessReport() {
    }

    /**
     * Internal use only. Wrap a token document in a ProcessReport shell.
     *
     * @param document the token document.
     * @throws SetupException
     */
    protected ProcessReport(Document document) throws SetupException {
        // Runs the normal setup with no streams, so the license checks still apply before the
        // given document is adopted.
        configure(null, null, null);
        docToken = document;
        // Marked as set up, so processSetup is refused and processData/processComplete can run
        // directly.
        processed = true;
    }

    /**
     * @param template InputStream containing template
     * @throws LicenseException
     * @throws SetupException
     */
    public ProcessReport(InputStream template) throws LicenseException, SetupException {
        configure(null, template, null);
    }

    /**
     * @param template InputStream containing template
     * @param output   OutputStream for transformed report
     * @throws LicenseException
     * @throws SetupException
     */
    public ProcessReport(InputStream template, OutputStream output) throws LicenseException, SetupException {
        configure(null, template, output);
    }

    /**
     * @param dataXml  InputStream containing data xml
     * @param template InputStream containing template
     * @param output   OutputStream for transformed report
     * @throws LicenseException
     * @throws SetupException
     */
    public ProcessReport(InputStream dataXml, InputStream template, OutputStream output) throws DataConnectionException, LicenseException, SetupException {
        configure(EvsavoWrapper.createXmlDatasource(dataXml), template, output);
    }

    /**
     * @param data     DataSourceProvider containing the data
     * @param template InputStream containing template
     * @param output   OutputStream for transformed report
     * @throws LicenseException
     * @throws SetupException
     */
    public ProcessReport(DataSourceProvider data, InputStream template, OutputStream output) throws LicenseException, SetupException {
        configure(data, template, output);
    }

    /**
     * This needs a driver that has been set up but not completed, and an Enterprise or dev
     * license. Only the fields assigned below are taken from base; timeout, flags, the data
     * provider and the properties file settings are not.
     */
    public ProcessReport(ProcessReport base, OutputStream output) throws AlreadyProcessedException, LicenseException, SetupException {
        if (!base.processed || base.completed)
            throw new AlreadyProcessedException(1);
        initialize();
        writeTags = base.writeTags;
        checkFormatLicensed();
        if (!license.isEnterprise() && !licenseKey.isDev())
            throw new IllegalArgumentException("saved templates can only be used in the Enterprise version");
        // When no output is given, an in-memory stream is created, and close() will close it.
        this.closeReportStream = output == null;
        this.reportStream = output != null ? output : new ByteArrayOutputStream();
        this.docToken = new Document(base.docToken);
        this.debugMode = base.debugMode;
        this.charset = base.charset;
        this.locale = new Locale(base.locale.getLanguage(), base.locale.getCountry(), base.locale.getVariant());
        this.processed = base.processed;
        this.completed = base.completed;
        this.title = base.title;
        this.subject = base.subject;
        this.keywords = base.keywords;
        this.numPages = 1;
    }

    /**
     * Properties override the constructor defaults here. Numeric properties go through
     * Integer.parseInt, so a value that is not numeric throws NumberFormatException.
     */
    private void configure(DataSourceProvider data, InputStream template, OutputStream output) throws LicenseException, SetupException {
        initialize();
        checkFormatLicensed();

        writeTags = 2;
        String f = EvsavoReports.getProperty("write.as.fields");
        if (f != null && f.compareToIgnoreCase("true") == 0)
            writeTags = 1;

        // write.tags overrides write.as.fields. Values other than 0-3 keep the previous setting.
        f = EvsavoReports.getProperty("write.tags");
        if (f != null) {
            f = f.trim();
            if (f.equals("0"))
                writeTags = 0;
            else if (f.equals("1"))
                writeTags = 1;
            else if (f.equals("2"))
                writeTags = 2;
            else if (f.equals("3"))
                writeTags = 3;
        }


        this.closeReportStream = output == null;
        if (output == null)
            output = new ByteArrayOutputStream();

        f = EvsavoReports.getProperty("report.charset", Integer.toString(charset));
        if (f != null && f.length() > 0)
            setCharset(Integer.parseInt(f));
        // The default locale is read from properties once per JVM and shared by every driver
        // afterwards.
        if (!localeConfigured) {
            defaultLocale = EvsavoReports.loadLocale("report.locale");
            localeConfigured = true;
        }
        if (locale == null)
            locale = defaultLocale;
        if (locale != null)
            setLocale(locale);

        f = EvsavoReports.getProperty("report.debug_mode", new Boolean(debugMode).toString());
        if (f != null && f.length() > 0)
            setDebugMode(Boolean.valueOf(f).booleanValue());

        f = EvsavoReports.getProperty("base.directory");
        if (f != null)
            setBaseDirectory(f);

        f = EvsavoReports.getProperty("report.timeout", null);
        if (f != null && f.length() > 0)
            setTimeout(Integer.parseInt(f));

        f = EvsavoReports.getProperty("report.hyphenate", null);
        if (f != null && f.length() > 0)
            setHyphenate(Integer.parseInt(f));

        f = EvsavoReports.getProperty("openxml.copy-embedded-objects");
        if (f != null && f.length() > 0)
            copyEmbeddedObjects = f.toLowerCase().trim().equals("true");

        f = EvsavoReports.getProperty("layout.document");
        if (f != null && f.compareToIgnoreCase("off") == 0)
            layoutDocument = false;


        dataProvider = data;
        templateStream = template;
        reportStream = output;
        eventHandler = new EvsavoEventHandler();

        // This repeats the CPU rule from initialize() for each new driver.
        if (licenseKey.getNumCpus() != 0 && !licenseKey.exceedsCpuLimit() && SystemWrapper.getNumProcessors() > licenseKey.getNumCpus())
            throw new IllegalArgumentException("Error code 0x40003AC2");
    }

    /**
     * A mask of 4095 has all twelve low bits set and allows every format. Otherwise the driver's
     * own output bit must be set. Drivers that are not listed here are not checked.
     */
    private void checkFormatLicensed() {
        if (licenseKey.getOutputFormats() == 4095)
            return;
        if (this instanceof ProcessCsv) {
            if ((licenseKey.getOutputFormats() & 1) == 0)
                throw new LicenseException(25, "This license does not allow CSV reports");
        } else if (this instanceof ProcessDocx) {
            if ((licenseKey.getOutputFormats() & 2) == 0)
                throw new LicenseException(25, "This license does not allow DOCX reports");
        } else if (this instanceof ProcessExcelML) {
            if ((licenseKey.getOutputFormats() & 4) == 0)
                throw new LicenseException(25, "This license does not allow SpreadsheetML(XML) reports");
        } else if (this instanceof ProcessHtml) {
            if ((licenseKey.getOutputFormats() & 8) == 0)
                throw new LicenseException(25, "This license does not allow HTML reports");
        } else if (this instanceof ProcessPdf) {
            if ((licenseKey.getOutputFormats() & 0x10) == 0)
                throw new LicenseException(25, "This license does not allow PDF reports");
        } else if (this instanceof ProcessPptx) {
            if ((licenseKey.getOutputFormats() & 0x20) == 0)
                throw new LicenseException(25, "This license does not allow PPTX reports");
        } else if (this instanceof ProcessPrinter) {
            if ((licenseKey.getOutputFormats() & 0x40) == 0)
                throw new LicenseException(25, "This license does not allow printer reports");
        } else if (this instanceof ProcessRtf) {
            if ((licenseKey.getOutputFormats() & 0x80) == 0)
                throw new LicenseException(25, "This license does not allow RTF reports");
        } else if (this instanceof ProcessWordML) {
            if ((licenseKey.getOutputFormats() & 0x200) == 0)
                throw new LicenseException(25, "This license does not allow WordML(XML) reports");
        } else if (this instanceof ProcessXls) {
            if ((licenseKey.getOutputFormats() & 0x400) == 0)
                throw new LicenseException(25, "This license does not allow XLS reports");
        } else if (this instanceof ProcessXlsx) {
            if ((licenseKey.getOutputFormats() & 0x800) == 0)
                throw new LicenseException(25, "This license does not allow XLSX reports");
        }
    }

    /**
     * Performs the processing that can be done before any data sources are applied.
     *
     * @throws AlreadyProcessedException     Thrown if this driver has already been processed.
     * @throws TemplateParseException        Thrown in case a template syntax error is detected.
     * @throws IOException                   Thrown when I/O operations cannot be executed.
     * @throws TagException                  Thrown when processing of template tag fails.
     * @throws net.evsavo.env.DataSourceException Thrown when user's data fails.
     * @throws LicenseException              Thrown when the user runs into an error dealing with the license.
     * @throws OutputLimitationException     Thrown only by caller API during certain operations.
     */
    public void processSetup() throws AlreadyProcessedException, TemplateParseException, IOException,
            TagException, DataSourceException, LicenseException, OutputLimitationException {
        // getCopyMetadata() returns 0 in this class, so bit 1 is added here only by a subclass
        // that overrides it.
        if (getCopyMetadata() != 0)
            flags |= 1;
        processSetup(0);
    }

    /**
     * Performs the processing that can be done before any data sources are applied.
     *
     * @param templateType TEMPLATE_TYPE_* of the template, or 0 to detect it from the template.
     * @throws AlreadyProcessedException     Thrown if this driver has already been processed.
     * @throws TemplateParseException        Thrown in case a template syntax error is detected.
     * @throws IOException                   Thrown when I/O operations cannot be executed.
     * @throws TagException                  Thrown when processing of template tag fails.
     * @throws net.evsavo.env.DataSourceException Thrown when user's data fails.
     * @throws LicenseException              Thrown when the user runs into an error dealing with the license.
     * @throws OutputLimitationException     Thrown only by caller API during certain operations.
     */
    public void processSetup(int templateType) throws AlreadyProcessedException, TemplateParseException, IOException,
            TagException, DataSourceException, LicenseException, OutputLimitationException {
        // This is read from the title before the processed check. The special title skips the
        // demo-day block in setup and the notice in processComplete.
        autoTagDragDrop = title.equals("_AUTO_TAG_DRAG_DROP_");
        if (processed)
            throw new AlreadyProcessedException(0);

        // This is set before any license check, so a driver whose setup throws cannot be set up
        // again. A second call fails with AlreadyProcessedException(0).
        processed = true;

        Calendar cal = new GregorianCalendar();

        if (log.isDebugEnabled()) {
            log.debug("process: locale = " + getLocale() +
                    ", charset = " + getCharset() +
                    ", type = " + getReportType() +
                    ", debugMode = " + isDebugMode());
            switch (getReportType()) {
                case 1:
                    log.debug("copy all = " + ((ProcessRtfAPI) this).isCopyAllTags());
                    break;
                case 2:
                    log.debug("comp level = " + ((ProcessPdfAPI) this).getCompressionLevel() +
                            ", font level = " + ((ProcessPdfAPI) this).getFontLevel());
                    break;
                case 3:
                    log.debug("css type = " + ((ProcessHtmlAPI) this).getCssType() +
                            ", spec = " + ((ProcessHtmlAPI) this).getSpec() +
                            ", full = " + ((ProcessHtmlAPI) this).isFullFile());
                    break;
                case 4:
                    log.debug("use margins = " + ((ProcessTxtAPI) this).isUseMargins());
                    break;
            }
        }

        // activeCount counts template loads in progress across all drivers. It is raised just
        // before loading and lowered in the finally, so this check blocks only overlapping loads.
        if (licenseKey.isDevOrDcl() && activeCount > 0) {
            printSeparator();
            statLine(EvsavoReports.getResource("main.onlyOne"), true);
            printSeparator();
            log.warn("Only 1 request (thread) at a time allowed for this version.");
            throw new LicenseException(5);
        }

        // This fires on roughly 1 call in 100, and only once the day's count is more than twice
        // the allowed number of reports.
        if (licenseKey.isDev() && dailyCount > (2 * licenseKey.getNumReports()) &&
                ((int) (Math.random() * 100.0)) == 3) {
            printSeparator();
            statLine("Dev server cannot be used as a production server", true);
            printSeparator();
            log.warn("Dev server cannot be used as a production server");
            throw new LicenseException(5);
        }


        // The first setup after start, or the first on a new day of the year, resets the daily
        // count. Because lastDay starts at -1, the first run always resets.
        if (cal.get(Calendar.DAY_OF_YEAR) != lastDay) {
            log.info("Total processes run yesterday: " + dailyCount);
            lastDay = cal.get(Calendar.DAY_OF_YEAR);
            dailyCount = 0;
            if (dayCountdown-- == 0)
                LicenseVerifierAlt.verifyLicense(license, licenseKey);
        }

        // This runs before register() raises dailyCount. With a limit of 10, for example, reports
        // 1 to 10 run and the 11th throws error 4.
        if (!licenseKey.isUnlimitedReports() && dailyCount >= licenseKey.getNumReports()) {
            printSeparator();
            statLine(EvsavoReports.getResource("main.limit", Integer.toString(licenseKey.getNumReports())), true);
            printSeparator();
            log.warn("only " + licenseKey.getNumReports() + " reports a day in development & limited version servers.");

            throw new LicenseException(4);
        }

        if (license.isExpired()) {
            printSeparator();
            statLine(EvsavoReports.getResource("main.expired"), true);
            statLine(EvsavoReports.getResource("main.emailSales"), true);
            printSeparator();

            throw new LicenseException(3);
        }

        if (!autoTagDragDrop && (license.isDemo() || license.isWedOff())) {
            int day = cal.get(Calendar.DAY_OF_MONTH);
            int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);

            // This blocks the first Saturday of each month, or the first Wednesday under the
            // Wednesday-off flag, because the day of the month is at most 7.
            if (day <= 7 && dayOfWeek == (license.isWedOff() ? Calendar.WEDNESDAY : Calendar.SATURDAY)) {
                printSeparator();
                statLine(EvsavoReports.getResource("main.demo1"), true);
                statLine(EvsavoReports.getResource("main.demo2"), true);
                printSeparator();

                throw new LicenseException(12, license.isWedOff() ? "Wednesday" : "Saturday");
            }
        }


        activeCount++;
        // Metrics-only drivers are neither counted nor tracked as active threads.
        if (!metricsOnly)
            register(this);

        checker.reportIfNeeded();

        // The deadline is measured from the start of setup. For example, a timeout of 30 gives 30
        // seconds from the moment cal was created. With a timeout of 0 or less, only abort() can
        // stop the report.
        if (timeout > 0) {
            cal.add(Calendar.SECOND, timeout);
            timeoutAt = cal.getTime();
        }

        if (trackImports || getDebugHandler() != null)
            importInfoList = new ArrayList();

        try {
            docToken = loadTemplate(templateStream, templateType, null, null, isRemoveUnusedFormats(), System.getProperty("file.encoding"), null);
        } catch (UnsupportedEncodingException e) {
            System.err.println(EvsavoReports.getResource("error.charset", e.getMessage()));
            throw e;
        } finally {
            activeCount--;
        }

        checkTimeout();

        // The template family is checked after loading, against the license's template bits: 1 for
        // Word, 2 for Excel and 4 for PowerPoint. HTML and PDF-wrapped templates pass without a
        // check.
        switch (docToken.getHeader().getTemplateFormat()) {
            case TEMPLATE_TYPE_WORD_11:
            case TEMPLATE_TYPE_DOCX:
            case TEMPLATE_TYPE_DOCM:
            case TEMPLATE_TYPE_RTF:
                if ((licenseKey.getTemplate() & 1) == 0)
                    throw new LicenseException(18, "License does not include Word-based templates");
                break;
            case TEMPLATE_TYPE_EXCEL_XML:
            case TEMPLATE_TYPE_XLSM:
            case TEMPLATE_TYPE_XLSX:
                if ((licenseKey.getTemplate() & 2) == 0)
                    throw new LicenseException(18, "License does not include Excel-based templates");
                break;
            case TEMPLATE_TYPE_PPTX:
            case TEMPLATE_TYPE_PPTM:
                if ((licenseKey.getTemplate() & 4) == 0)
                    throw new LicenseException(18, "License does not include PowerPoint-based templates");
                break;
        }

        try {
            // Any non-zero data mode starts a data document with root "evsavo". It goes to the
            // caller's stream, or to a new in-memory stream when none was set. It is finished in
            // processComplete.
            if (dataMode != 0) {
                if (dataStream == null)
                    dataStream = new ByteArrayOutputStream();
                XmlDocumentWriter xml = XmlWriterFactory.createWriter(dataStream, false);
                xml.addComment2("data.xml file created by Examplar");
                XmlElementWriter root = xml.addChild("evsavo");
                dataWriter = new DataWriter(xml, root);
            }
        } catch (TinyException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * An abort wins over the deadline, giving code 1 against code 0 for a timeout. This is checked
     * only where code calls it.
     */
    public void checkTimeout() {
        if (aborted)
            throw new TimeoutException(1);
        if (timeoutAt == null)
            return;
        Date cur = new Date();
        if (cur.after(timeoutAt))
            throw (new TimeoutException(0));
    }


    /**
     * Return the default charting provider for this server
     *
     * @return the default charting provider for this server (null if it could not be loaded).
     */
    public static ChartProvider getChartProvider() {
        return chartProvider;
    }

    /**
     * Return the default importing provider for this server
     *
     * @return the default importing provider for this server.
     */
    public static IImportFile getImportingProvider() {
        return importingProvider;
    }


    protected Document loadTemplate(InputStream template, int templateType, DocHeader masterHeader, ElementStackWalker location, boolean removeUnusedFormats, String cs, String[] oooTagNames) throws IOException, TemplateParseException, TagException, DataSourceException, OutputLimitationException {
        if (!(template instanceof BufferedInputStream))
            template = new BufferedInputStream(template);
        // The mark limit equals the peek buffer size, so reset() stays valid after reading up to
        // 255 bytes. A single read may return fewer bytes, and numRead records how many are
        // usable.
        template.mark(255);

        byte[] buff = new byte[255];
        int numRead = template.read(buff);
        template.reset();

        // The header is set up only for the HTML parser. With no master header it stays null;
        // otherwise a minimal duplicate takes the master's values with its caches cleared.
        DocHeader localHeader = null;
        if (masterHeader == null)
            localHeader = null;
        else {
            localHeader = masterHeader.dupMinimal();
            if (localHeader != null) {
                localHeader.assign(masterHeader, false);
                localHeader.clearCaches();
            }
        }

        TemplateLoader parse = null;
        switch (templateType) {
            case TEMPLATE_TYPE_RTF:
                DebugTrace.trace();
                if (!allowRtf)
                    throw new TemplateParseException("RTF templates are not supported in version 13.0 and later");
                parse = new RtfReader(flags);
                break;
            case TEMPLATE_TYPE_HTML:
                parse = new net.evsavo.format.htm.parse.HtmlTemplateParser(localHeader, location, cs);
                break;
            case TEMPLATE_TYPE_EXCEL_XML:
                DebugTrace.trace();
                parse = new SpreadsheetMLReader();
                break;
            case TEMPLATE_TYPE_WORD_11:
                parse = new DocumentParserImpl(7, flags);
                break;
            case TEMPLATE_TYPE_XLSX:
            case TEMPLATE_TYPE_XLSM:
                parse = new DocumentParserImpl(9, flags);
                break;
            case TEMPLATE_TYPE_DOCX:
            case TEMPLATE_TYPE_DOCM:
                parse = new DocumentParserImpl(8, flags);
                break;
            case TEMPLATE_TYPE_PPTX:
            case TEMPLATE_TYPE_PPTM:
                DebugTrace.trace();
                parse = new DocumentParserImpl(10, flags);
                break;
        }
        // This runs when templateType is 0 or a value not in the switch. The type is then sniffed
        // from the first bytes read, checked in the order below.
        if (parse == null) {
            // A "%PDF" signature skips parsing entirely. The PDF is wrapped in a single element,
            // the format is marked DOCX, and the early return skips title, locale, validation and
            // tag processing.
            if (numRead > 4 && buff[0] == '%' && buff[1] == 'P' && buff[2] == 'D' && buff[3] == 'F') {
                docToken = new Document();
                docToken.getHeader().setTemplateFormat(TEMPLATE_TYPE_DOCX);
                ElementPdf pdf = new ElementPdf(null, template);
                docToken.addBody(pdf);
                docToken.getHeader().headerComplete(true);
                return docToken;
            } else if (numRead > 4 && buff[0] == 'P' && buff[1] == 'K' && buff[2] == 0x03 && buff[3] == 0x04)
                parse = new DocumentParserImpl(0, flags);
            else {
                // An empty or unreadable stream becomes "<html>", so it falls through to the HTML
                // parser. The peeked text is lowercased and trimmed before every prefix test
                // below.
                String test = numRead <= 0 ? "<html>" : new String(buff, 0, numRead).toLowerCase().trim();
                if (allowRtf && test.startsWith("{\\rtf"))
                    parse = new RtfReader(flags);
                else if (test.startsWith("<?xml") || (test.length() > 9 && test.substring(3, 8).equals("<?xml"))) {
                    if (test.indexOf("<workbook") != -1 || test.indexOf("<?mso-application progid=\"excel.sheet\"?>") != -1)
                        parse = new SpreadsheetMLReader();
                    else if (test.indexOf("<html") != -1)
                        parse = new net.evsavo.format.htm.parse.HtmlTemplateParser(localHeader, location, cs);
                    else parse = new DocumentParserImpl(7, flags);
                } else if (allowRtf && test.indexOf("\\rtf\\") >= 0) {
                    DebugTrace.trace();
                    parse = new RtfReader(flags);
                } else if (test.indexOf("<?xml") >= 0) {
                    DebugTrace.trace();
                    if (test.indexOf("<workbook") != -1 || test.indexOf("<?mso-application progid=\"excel.sheet\"?>") != -1) {
                        DebugTrace.trace();
                        parse = new SpreadsheetMLReader();
                    } else parse = new DocumentParserImpl(7, flags);
                } else if (allowRtf && test.indexOf("\\rtf") != -1)
                    parse = new RtfReader(flags);
                else if (test.indexOf("<html>") != -1)
                    parse = new net.evsavo.format.htm.parse.HtmlTemplateParser(localHeader, location, cs);
                else if (numRead > 2 && buff[0] == -0x30 && buff[1] == -0x31)
                    throw new TemplateParseException("Examplar can not parse doc, ppt, or xls files. Please use docx, xlsx, or pptx");
                else if (numRead > 2 && buff[0] == 'P' && buff[1] == 'K')
                    throw new TemplateParseException("Examplar can not parse zip files (except docx, pptx, & xlsx files)");
                else
                    // just assume HTML if it's not explicitly an alternative format
                    parse = new net.evsavo.format.htm.parse.HtmlTemplateParser(localHeader, location, cs);
            }
        }
        parse.setReport(this);

        parse.load(template);
        if (getTitle() != null && getTitle().length() > 0)
            parse.getDocument().getHeader().setTitle(getTitle());
        if (getSubject() != null && getSubject().length() > 0)
            parse.getDocument().getHeader().setSubject(getSubject());
        if (getKeywords() != null && getKeywords().length() > 0)
            parse.getDocument().getHeader().setKeywords(getKeywords());
        DocumentValidator.validate(parse.getDocument());

        // With no report locale, the template's Latin language is used, and the JVM default is
        // used after that. With a locale set, it overrides all three language slots in the header.
        if (locale == null) {
            locale = parse.getDocument().getHeader().getCharProps().getLang().getLatin().getValue();
            if (locale == null) {
                DebugTrace.trace();
                locale = Locale.getDefault();
            }
        } else {
            parse.getDocument().getHeader().getCharProps().getLang().getLatin().setValue(locale);
            parse.getDocument().getHeader().getCharProps().getLang().getBidi().setValue(locale);
            parse.getDocument().getHeader().getCharProps().getLang().getEastAsia().setValue(locale);
        }

        // Reformatting is forced when a DOCX, Excel or PowerPoint template goes to one of the
        // report types 8, 9 or 10 that is not its own. For example, a DOCX template with report
        // type 9 sets it.
        boolean forceReformat = (parse.getDocument().getHeader().isDocxTemplate() &&
                (getReportType() == 9
                        || getReportType() == 10)) ||
                (parse.getDocument().getHeader().isExcelTemplate() &&
                        (getReportType() == 8
                                || getReportType() == 10)) ||
                (parse.getDocument().getHeader().isPowerPointTemplate() &&
                        (getReportType() == 8
                                || getReportType() == 9));


        // Each transform below returns a new document, and the document is validated after every
        // step. The RTF flag and the "Excel template but not an XLSX driver" flag are worked out
        // from the parsed header.
        Document document2 = RelateNodeVisitor.process(parse.getDocument(), removeUnusedFormats,
                parse.getDocument().getHeader().getTemplateFormat() == TEMPLATE_TYPE_RTF,
                parse.getDocument().getHeader().isExcelTemplate() && !(this instanceof ProcessXlsx), forceReformat);
        DocumentValidator.validate(document2);
        document2 = TemplateTagVisitor.transform(this, document2, debugMode, oooTagNames);
        DocumentValidator.validate(document2);

        return document2;
    }

    /**
     * Retrieves the metrics of a template. Note that the returned object describes the state of the template AFTER the template has been processed
     * (ie, minus any tags removed during the processing).
     *
     * @param template InputStream for the report.
     * @return the metrics of a template.
     * @throws SetupException                Thrown only by caller API during certain operations.
     * @throws TemplateParseException        Thrown in case a template syntax error is detected.
     * @throws net.evsavo.env.DataSourceException Thrown when user's data fails.
     * @throws IOException                   Thrown when I/O operations cannot be executed.
     * @throws TagException                  Thrown when processing of template tag fails.
     * @throws AlreadyProcessedException     Thrown if this driver has already been processed.
     * @throws OutputLimitationException     Thrown only by caller API during certain operations.
     */
    public static TemplateInfo getTemplateMetrics(InputStream template) throws SetupException, TemplateParseException, DataSourceException, IOException, TagException, AlreadyProcessedException, OutputLimitationException {
        // The metrics driver skips registration, but processSetup still applies all the license
        // checks. The unregister call returns at once because the driver was never tracked.
        initialize();

        // Bit 1 is set before setup, so the parser receives it.
        ProcessReport driver = new ProcessTxt(template);
        driver.flags |= 1;
        driver.metricsOnly = true;
        driver.processSetup();
        driver.metricsOnly = false;
        TemplateInfo metrics = TemplateInfoBuilder.scan(driver.docToken);
        unregister(driver);
        return metrics;
    }


    /**
     * Cleans the template by loading and then immediately resaving it.
     *
     * @param input               the original template
     * @param output              the template after it is loaded and saved.
     * @param outputFormat        the type of report to output (docx, docm, xlsx, xlsm or pptx).
     * @param removeUnusedFormats if unused formats are removed from the template.
     * @param writeTags           which type of tags will be written to the new report.
     * @param datasources         the datasources used to clean the tags.
     * @param datasourceMode      the mode passed to cleanSelects.
     * @param templateVersion     the version of the template tag code, if greater than 0.
     * @throws SetupException
     * @throws TemplateParseException
     * @throws DataSourceException
     * @throws IOException
     * @throws TagException
     * @throws AlreadyProcessedException
     * @throws OutputLimitationException
     */
    public static void clean(InputStream input, OutputStream output, int outputFormat, boolean removeUnusedFormats,
                             int writeTags, CleanDatasource[] datasources, int datasourceMode, int templateVersion)
            throws SetupException, TemplateParseException, DataSourceException, IOException, TagException, AlreadyProcessedException, OutputLimitationException {
        ProcessReport driver;
        // Only the TEMPLATE_TYPE values for DOCX, DOCM, XLSX, XLSM and PPTX are accepted. DOCM and
        // XLSM map to the DOCX and XLSX drivers.
        switch (outputFormat) {
            case 8:
                driver = new ProcessDocx(input, output);
                break;
            case 12:
                driver = new ProcessDocx(input, output);
                break;
            case 9:
                driver = new ProcessXlsx(input, output);
                break;
            case 11:
                driver = new ProcessXlsx(input, output);
                break;
            case 10:
                driver = new ProcessPptx(input, output);
                break;
            default:
                DebugTrace.trace();
                throw new IllegalArgumentException("unsupported output type " + outputFormat);
        }
        driver.setCopyMetadata(2);
        driver.setRemoveUnusedFormats(removeUnusedFormats);
        driver.setWriteTags(writeTags);
        if (templateVersion > 0)
            driver.setTemplateVersion(templateVersion);
        // Setup runs with metricsOnly set, so cleaning does not count toward the daily report
        // limit.
        driver.metricsOnly = true;
        driver.processSetup();
        driver.metricsOnly = false;
        driver.cleanSelects(datasources, datasourceMode);
        driver.processComplete();
        driver.close();
    }


    /**
     * Writes the schema of the set-up template.
     *
     * @param schema the stream the schema is written to.
     * @throws IOException thrown if we cannot output the schema.
     */
    public void buildSchema(OutputStream schema) throws IOException, DataSourceException, TagException, AlreadyProcessedException {
        if (!processed || completed)
            throw new AlreadyProcessedException(2);
        GetSchemaVisitor.process(docToken, schema);
    }


    /**
     * Set the event handler for the report.
     *
     * @param eventHandler the event handler
     */
    public void setEventHandler(EvsavoEventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    public EvsavoEventHandler getEventHandler() {
        return eventHandler;
    }

    /**
     * The handler that collects the errors and unsupported features met while processing.
     */
    public ErrorHandler getErrorHandler() {
        return errorHandler;
    }

    /**
     * Return if we ignore tags.
     *
     * @return
     */
    public boolean isIgnoreTags() {
        return ignoreTags;
    }

    /**
     * @return Returns the debugHandler.
     */
    public IDebugHandler getDebugHandler() {
        return debugHandler;
    }

    /**
     * @return the file extension of the loaded template's type, e.g. "docx".
     */
    public String getTemplateTypeString() {
        switch (docToken.getHeader().getTemplateFormat()) {
            case TEMPLATE_TYPE_RTF:
                return "rtf";
            case TEMPLATE_TYPE_HTML:
                return "html";
            case TEMPLATE_TYPE_EXCEL_XML:
            case TEMPLATE_TYPE_WORD_11:
                return "xml";
            case TEMPLATE_TYPE_XLSX:
                return "xlsx";
            case TEMPLATE_TYPE_PPTX:
                return "pptx";
            case TEMPLATE_TYPE_XLSM:
                return "xlsm";
            case TEMPLATE_TYPE_DOCM:
                return "docm";
            case TEMPLATE_TYPE_PPTM:
                return "pptm";
            default:
                return "docx";
        }
    }

    /**
     * @return the image format charts are rendered in for this report type.
     */
    public int getChartRenderType() {
        return getReportType() == 2 ? 11 : getReportType() == 3 ? 10 : 1;
    }

    /**
     * @param debugHandler The debugHandler to set.
     */
    public void setDebugHandler(IDebugHandler debugHandler) {
        this.debugHandler = debugHandler;
    }


    /**
     * Called after processSetup.
     * Rewrites the tags of the template for the given datasources.
     *
     * @param datasources the datasources used in the template.
     * @param mode        0 does nothing; 2 also removes quotes around ${_ expressions.
     * @throws AlreadyProcessedException
     */
    public void cleanSelects(CleanDatasource[] datasources, int mode) throws AlreadyProcessedException {
        if (!processed || completed)
            throw new AlreadyProcessedException(3);
        // Mode 0 returns before any tag is changed, even when datasources are given.
        if (mode == 0)
            return;

        DocumentElementIterator dei = new DocumentElementIterator(docToken);
        while (dei.hasNext()) {
            Element ele = dei.next();
            if (!(ele instanceof BaseTag))
                continue;
            BaseTag tag = (BaseTag) ele;
            String ds = tag.getDatasource();
            if (ds == null)
                ds = "";

            CleanDatasource clean = null;
            for (int j = 0; j < datasources.length; j++)
                if (datasources[j] != null && ds.equals(datasources[j].getName()) || datasources[j] == null && ds.length() == 0) {
                    clean = datasources[j];
                    break;
                }
            // if they did not set the datasource, we have no idea how to clean the tag.
            if (clean != null) {
                if (clean.getType() != CleanDatasource.TYPE_OTHER) {
                    if (tag.containsAttribute("value")) {
                        String val = tag.getAttribute("value");
                        // getQueryMode returns 1 for a query. Any other value gets a leading
                        // quote, so the cleaned node carries its mode explicitly instead of
                        // relying on the datasource type.
                        if (clean.getQueryMode(val, tag.getXmlType() != 14 && tag.getXmlType() != 26) != 1)
                            val = "'" + val;
                        tag.getAttributes().remove("value");
                        tag.setNode(val);
                    }
                    if (tag.containsAttribute("evaluate") || tag.containsAttribute("test")) {
                        DebugTrace.traceIf(tag.containsAttribute("test"));
                        String att = tag.containsAttribute("evaluate") ? "evaluate" : "test";
                        String val = tag.getAttribute(att);
                        // In the same way, anything that is not mode 2 gets a leading "=". The
                        // attribute is then removed, and its value becomes the tag's node text.
                        if (clean.getQueryMode(val, tag.getXmlType() != 14 && tag.getXmlType() != 26) != 2)
                            val = "=" + val;
                        else
                            DebugTrace.trace();
                        tag.getAttributes().remove(att);
                        tag.setNode(val);
                    }
                }
                if (clean.isRemoveQuotes()) {
                    String str = tag.getNode();
                    if (str != null && str.length() != 0) {
                        // After quotes are dropped, pos -= 2 combines with the loop's pos++ to
                        // land on the same "${", which has moved one character left. For example,
                        // "x'${a}'y" becomes "x${a}y", and the next search starts at index 1.
                        for (int pos = 0; (pos = str.indexOf("${", pos)) != -1; pos++) {
                            int end = str.indexOf("}", pos + 1);
                            if (end == -1)
                                break;
                            // Only a ${...} enclosed by a matching pair of single quotes or a
                            // matching pair of # marks is changed. Expressions that start with
                            // "${_" are changed only in mode 2, and the surrounding check keeps
                            // pos - 1 and end + 1 inside the string.
                            if (pos > 0 && end + 1 <= str.length() - 1 &&
                                    (str.charAt(pos - 1) == '\'' && str.charAt(end + 1) == '\'' ||
                                            str.charAt(pos - 1) == '#' && str.charAt(end + 1) == '#') &&
                                    (mode == 2 || str.charAt(pos + 2) != '_')) {
                                // drop the quotes (or # marks) around the ${...} expression
                                StringBuffer newVal = new StringBuffer();
                                DebugTrace.traceIf(pos <= 1);
                                if (pos > 1)
                                    newVal.append(str.substring(0, pos - 1));
                                newVal.append(str.substring(pos, end + 1));
                                DebugTrace.traceIf(end + 2 >= str.length());
                                if (end + 2 < str.length())
                                    newVal.append(str.substring(end + 2));
                                str = newVal.toString();
                                pos -= 2;
                            }
                        }
                        tag.setNode(str);
                    }
                }
            }
        }
    }


    /**
     * Colorize paragraphs and table cells to show which of them are kept together.
     *
     * @throws AlreadyProcessedException Thrown if this driver has already been processed.
     */
    public void colorize() throws AlreadyProcessedException {
        if (!processed || completed)
            throw new AlreadyProcessedException(3);

        ElementRow lastRow = null;
        DocumentElementIterator doc = new DocumentElementIterator(docToken);
        while (doc.hasNext()) {
            Object obj = doc.next();
            if (obj instanceof ElementCell) {
                ElementCell cell = (ElementCell) obj;
                Background back = cell.getProps().getBackground();

                // lastRow is the most recent row the iterator passed. It supplies the row-level
                // keep flags for every cell that follows it.
                boolean keepCell = lastRow.getIsHeader().getValue() || lastRow.getProps().getKeepTogether().getValue() || lastRow.getProps().getKeepWithNext().getValue();
                boolean keepContents = false;
                // This inner loop consumes the cell's contents up to its end marker, or up to the
                // first kept paragraph. Those elements are therefore not visited again by the
                // outer loop.
                while (doc.hasNext()) {
                    Object obj2 = doc.next();
                    if (obj2 instanceof ElementCellEnd)
                        break;
                    if (obj2 instanceof ElementPara) {
                        ElementPara para = (ElementPara) obj2;
                        if (para.getProps().getKeepTogether().getValue() || para.getProps().getKeepWithNext().getValue()) {
                            keepContents = true;
                            break;
                        }
                    }
                }

                // Colors mean: green for cells with nothing kept together, red for keep set on the
                // row, blue for keep set on a paragraph inside the cell. A "low" channel is 0-31
                // and a "high" channel is 127-254.
                if (!keepCell && !keepContents)
                    setBackgroundColor(back, (int) (Math.random() * 32.0), 127 + (int) (Math.random() * 128.0), (int) (Math.random() * 32.0));
                else
                    setBackgroundColor(back, keepCell ? 127 + (int) (Math.random() * 128.0) : (int) (Math.random() * 32.0),
                            (int) (Math.random() * 32.0),
                            keepContents ? 127 + (int) (Math.random() * 128.0) : (int) (Math.random() * 32.0));
            } else if ((obj instanceof ElementPara) && doc.currentKind() == 0) {
                ElementPara para = (ElementPara) obj;

                boolean keepPara = para.getProps().getKeepTogether().getValue() || para.getProps().getKeepWithNext().getValue();

                Background back = para.getProps().getBackground();
                if (keepPara)
                    setBackgroundColor(back, (int) (Math.random() * 32.0),
                            (int) (Math.random() * 32.0),
                            127 + (int) (Math.random() * 128.0));
                else
                    setBackgroundColor(back, (int) (Math.random() * 32.0),
                            127 + (int) (Math.random() * 128.0),
                            (int) (Math.random() * 32.0));
                // a char and a tag followed by a paragraph or table get a red tint
                if (!doc.hasNext())
                    continue;
                obj = doc.next();
                if (!(obj instanceof ElementChar))
                    continue;
                if (!doc.hasNext())
                    continue;
                if (!((obj = doc.next()) instanceof BaseTag))
                    continue;
                if (!doc.hasNext())
                    continue;

                obj = doc.next();

                if ((obj instanceof ElementPara) || (obj instanceof ElementTable))
                    if (keepPara)
                        setBackgroundColor(back, 127 + (int) (Math.random() * 128.0), (int) (Math.random() * 32.0), 127 + (int) (Math.random() * 128.0));
                    else
                        setBackgroundColor(back, 127 + (int) (Math.random() * 128.0), (int) (Math.random() * 32.0), (int) (Math.random() * 32.0));
            } else if (obj instanceof ElementRow)
                lastRow = (ElementRow) obj;
        }
    }

    private void setBackgroundColor(Background back, int r, int g, int b) {
        back.reset();

        // The color is brightened until the channel sum reaches 96 and darkened while it is above
        // 672. Zero channels count as 1 when doubling, so they can rise. For example, (0, 0, 10)
        // goes to (2, 2, 20), then (4, 4, 40), then (8, 8, 80), which sums to 96.
        while (r + g + b < 0x60) {
            r = Math.min(0xFF, Math.max(r, 1) * 2);
            g = Math.min(0xFF, Math.max(g, 1) * 2);
            b = Math.min(0xFF, Math.max(b, 1) * 2);
        }
        // The highest possible sum is 765. For example, (255, 255, 255) is halved once to (127,
        // 127, 127), which sums to 381.
        while (r + g + b > 0x2A0) {
            r /= 2;
            g /= 2;
            b /= 2;
        }

        back.getColorBackground().setValue(new RgbColor(r, g, b));
        back.setBackPattern(0);
    }


    /**
     * Applies a single data source to the template.
     *
     * @param data the data to apply to the template.
     * @param name the name to use to refer to this source.
     * @throws IOException                   Thrown when I/O operations cannot be executed.
     * @throws TagException                  Thrown when processing of template tag fails.
     * @throws AlreadyProcessedException     Thrown if this driver has already been processed.
     * @throws net.evsavo.env.DataSourceException Thrown when user's data fails.
     * @throws TemplateParseException        Thrown in case a template syntax error is detected.
     * @throws OutputLimitationException     Thrown only by caller API during certain operations.
     */
    public void processData(DataSourceProvider data, String name) throws IOException, TagException, AlreadyProcessedException, DataSourceException, TemplateParseException, OutputLimitationException {
        // This map has capacity 1 because it holds at most the single provider.
        java.util.Map dataSources = new HashMap(1);
        // A null provider applies an empty map, so tag processing still runs with no data. A null
        // name becomes the default name "".
        if (data != null) {
            if (name == null)
                name = "";
            dataSources.put(name, data);
        }
        processData(dataSources);
    }

    /**
     * Applies the data sources to the template.
     *
     * @param dataSources map of dataProviders. Map key should be name and Map Value should be type of DataSourceProvider
     * @throws IOException                   Thrown when I/O operations cannot be executed.
     * @throws TagException                  Thrown when processing of template tag fails.
     * @throws AlreadyProcessedException     Thrown if this driver has already been processed.
     * @throws net.evsavo.env.DataSourceException Thrown when user's data fails.
     * @throws TemplateParseException        Thrown in case a template syntax error is detected.
     * @throws OutputLimitationException     Thrown only by caller API during certain operations.
     */
    public void processData(Map dataSources) throws IOException, TagException, AlreadyProcessedException, DataSourceException, TemplateParseException, OutputLimitationException {
        if (!processed || completed)
            throw new AlreadyProcessedException(3);
        if (dataSources == null)
            throw new IllegalArgumentException("dataProviders is null");

        // Outside Enterprise and dev licenses, every provider's class name must contain
        // "net.evsavo.datasource.". This is tested in lower case, so the check is
        // case-insensitive.
        if (!license.isEnterprise() && !licenseKey.isDev()) {
            // verify they are only using our modules:
            for (Iterator provs = dataSources.entrySet().iterator(); provs.hasNext(); ) {
                Map.Entry e = (Map.Entry) provs.next();
                String className = ((DataSourceProvider) e.getValue()).getClass().getName();
                if (!className.toLowerCase().contains("net.evsavo.datasource."))
                    throw new IllegalArgumentException("custom datasources can only be used in the Enterprise version. Provider: " + className);
            }
        }

        ArrayList dsNames = new ArrayList();
        ArrayList dsData = new ArrayList();
        // Map keys are trimmed before being used as datasource names. The name and data lists stay
        // in the same order.
        for (Iterator i = dataSources.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry me = (Map.Entry) i.next();
            dsNames.add(((String) me.getKey()).trim());
            dsData.add(me.getValue());
        }

        Map f2 = new HashMap(formatMap);
        // Providers' maps are always merged, and shared only when formatMap already holds
        // entries. The merged map then replaces formatMap for the next call.
        for (int i = 0; i < dsData.size(); i++)
            f2.putAll(((DataSourceProvider) dsData.get(i)).getMap());
        if (formatMap.size() > 0) {
            for (int i = 0; i < dsData.size(); i++)
                ((DataSourceProvider) dsData.get(i)).setMap(f2);
        }
        // The old document is closed only after the new one has been built, and the new one then
        // replaces it.
        Document document2 = ReportTagProcessor.applyDatasource(dsData, docToken, dsNames, this);
        docToken.close();
        docToken = document2;
        formatMap.clear();
        formatMap.putAll(f2);

        DocumentValidator.validate(docToken);

        // All providers are closed after being applied, including the caller's. numDatasources
        // counts each provider once.
        for (int i = 0; i < dsData.size(); i++)
            ((DataSourceProvider) dsData.get(i)).close();
        numDatasources += dsData.size();
    }

    /**
     * Applies the given UDT updates to the document.
     *
     * @param updates array listing all of the updates you would like to perform
     * @throws IOException               Thrown when I/O operations cannot be executed.
     * @throws TagException              Thrown when processing of template tag fails.
     * @throws DataSourceException             Thrown when user's data fails.
     * @throws TemplateParseException    Thrown in case a template syntax error is detected.
     * @throws OutputLimitationException Thrown only by caller API during certain operations.
     */
    public void updatePods(UdtUpdate[] updates) throws DataSourceException, IOException, TagException, TemplateParseException, OutputLimitationException {
        Document document2 = ReportTagProcessor.applyUpdates(this, docToken, updates);
        docToken.close();
        docToken = document2;
        DocumentValidator.validate(docToken);
    }


    /**
     * Call this only after you have finished processing all of the data sources. This will complete the report
     * and write it out (to the OutputStream sent down in the constructor).
     *
     * @throws IOException                   Thrown when I/O operations cannot be executed.
     * @throws TagException                  Thrown when processing of template tag fails.
     * @throws AlreadyProcessedException     Thrown if this driver has already been processed.
     * @throws net.evsavo.env.DataSourceException Thrown when user's data fails.
     * @throws LicenseException              Thrown when the user runs into an error dealing with the license.
     * @throws OutputLimitationException     Thrown only by caller API during certain operations.
     * @throws TemplateParseException        Thrown in case a template syntax error is detected.
     */
    public void processComplete() throws IOException, TagException, AlreadyProcessedException, DataSourceException, LicenseException, OutputLimitationException, TemplateParseException {
        if (!processed)
            throw new AlreadyProcessedException(4);
        if (completed)
            throw new AlreadyProcessedException(5);
        completed = true;

        // License verification happens only when today's count equals the randomized interval
        // exactly, so at most once per day per interval value.
        if (dailyCount == licenseCheckInterval)
            LicenseVerifier.verifyLicense(license, licenseKey);
        checker.ranReport();

        if (!autoTagDragDrop && (license.isExpress() || license.isDemo() || licenseKey.isDev() || license.isTest() ||
                (license.getFooter() != null && license.getFooter().length() > 0))) {
            String text;
            if (license.getFooter() != null && license.getFooter().length() > 0)
                text = license.getFooter();
            else if (license.isTest())
                text = "Report created by Examplar test version - www.examplar.example";
            else if (license.isExpress())
                text = "Report created by Examplar Express - www.examplar.example";
            else if (licenseKey.isDev())
                text = "Report created by Examplar Developer System - www.examplar.example";
            else
                text = "Created by demo version of Examplar - www.examplar.example";

            switch (docToken.getHeader().getTemplateFormat()) {
                case ProcessReport.TEMPLATE_TYPE_EXCEL_XML:
                case ProcessReport.TEMPLATE_TYPE_XLSM:
                case ProcessReport.TEMPLATE_TYPE_XLSX:
                    // if Excel, add two rows with the notice to every table except those on the data worksheet.
                    boolean dataSheet = false;
                    for (ListIterator i = docToken.getBody().listIterator(); i.hasNext(); ) {
                        Element element = (Element) i.next();
                        if (element instanceof ElementWorksheet) {
                            String sheetName = ((ElementWorksheet) element).getName();
                            dataSheet = sheetName != null && sheetName.toLowerCase().trim().equals("wr_data");
                            continue;
                        }
                        if (dataSheet || !(element instanceof ElementTable))
                            continue;
                        ElementTable table = (ElementTable) element;
                        // Two rows are appended at 18pt. Row 0 is empty and row 1 holds the text.
                        // Each row is one centered cell spanning the last row's cell count when
                        // that count is above 1.
                        for (int row = 0; row < 2; row++) {
                            ElementRow tRow = new ElementRow();
                            ElementCell cell = new ElementCell();
                            cell.getProps().getAlignment().setValue('c');
                            if (table.getNumRows() > 0) {
                                ElementRow tFirstRow = table.getLastRow();
                                if (tFirstRow.getTrueNumCells() > 1)
                                    cell.setNumHorzMerge(tFirstRow.getTrueNumCells());
                                cell.getProps().getWidth().getWidth().setValue(tFirstRow.calcRowWidth());
                            } else
                                cell.getProps().getWidth().getWidth().setValue(576 * 11 / 6 + 1);

                            ElementPara para = new ElementPara(docToken);
                            para.getProps().getAlignment().setValue('c');
                            cell.addBody(para);

                            ElementChar ec = new ElementChar(para);
                            ec.getFontSizeByRegion(0).setValue(18);
                            para.getElementBody().addLastElement(ec);
                            if (row == 1)
                                para.getElementBody().addLastElement(new ElementText(text));
                            tRow.addCell(cell);
                            table.addRow(tRow);
                        }
                    }
                    break;
                default:
                    // remove empty paragraphs, breaks and sections at the end of the report:
                    if (docToken.getBody().size() > 0) {
                        // Trailing breaks, sections and empty paragraphs are removed one at a time
                        // from the end of the body. The loop stops when the body is empty or the
                        // last element is content.
                        for (Element element2 = docToken.getBody().getLastElement(); docToken.getBody().size() > 0
                                && (element2 instanceof ElementBreak ||
                                element2 instanceof ElementSection || element2 instanceof ElementPara && ((ElementPara) element2).isEmpty());
                             element2 = docToken.getBody().getLastElement()) {
                            docToken.getBody().removeLastElement();
                            if (docToken.getBody().size() == 0)
                                break;
                        }
                    }
                    // append the notice between two empty centered paragraphs
                    append(null);
                    append(new ElementText(text));
                    append(null);
                    break;
            }
        }

        docToken.updateCells(locale, getReportType() == 9);

        if (!docToken.getHeader().isExcelTemplate() || !(this instanceof ProcessXlsx))
            docToken.updateNativeCharts();

        // The data document is closed and flushed before layout, so it is complete even if writing
        // the report fails later.
        try {
            if (dataWriter != null) {
                dataWriter.getWriter().close();
                dataStream.flush();
            }
        } catch (TinyException e) {
            throw new IOException(e.getMessage(), e);
        }

        // Without layout, each element is written as a tag with the most recent char element
        // before it. A page count of -1 means no layout was done.
        if (performLayout()) {
            Paginator.layoutReport(this, docToken);
            numPages = docToken.getHeader().getNumPages();
        } else {
            ElementChar ec = null;
            DocumentElementIterator iter = new DocumentElementIterator(docToken);
            while (iter.hasNext()) {
                Element element = iter.next();
                if (element instanceof ElementChar)
                    ec = (ElementChar) element;
                DocumentLayouter.writeTag(this, docToken.getHeader(), ec, iter, element);
            }
            numPages = -1;
        }

        // For report type 2, form field names are made unique. The first field with a given name
        // keeps it. A blank or repeated name gets a base name and a random numeric suffix.
        if (getReportType() == 2) {
            // PDF form fields need unique names: rename blank and duplicate ones.
            Map names = new HashMap();
            DocumentElementIterator dei = new DocumentElementIterator(docToken);
            while (dei.hasNext()) {
                Object obj = dei.next();
                if (!(obj instanceof NamedElement))
                    continue;
                NamedElement field = (NamedElement) obj;
                String name = field.getName();
                boolean noName = name == null || name.length() == 0;
                if (!noName && !names.containsKey(name)) {
                    names.put(name, "");
                    continue;
                }

                if (noName) {
                    if (field instanceof TextFormField)
                        name = "textbox";
                    else if (field instanceof ListControl)
                        name = "list";
                    else if (field instanceof CheckableElement)
                        name = "checkbox";
                    else
                        name = "field";
                }
                String uniqueName;
                do {
                    // The suffix range grows with the number of names taken so far. For example,
                    // with 3 names taken, nextInt(8) + 1 picks a number from 1 to 8, and the loop
                    // retries until the name is free.
                    uniqueName = name + '_' + (random.nextInt(names.size() * 2 + 2) + 1);
                } while (names.containsKey(uniqueName));
                names.put(uniqueName, "");
                field.setName(uniqueName);
            }
        }

        try {
            // Report type 0 writes nothing, and the stream is only flushed.
            if (getReportType() != 0) {
                OutputBuilder builder = OutputBuilder.create(docToken, this, reportStream);
                new ElementWriter(docToken, builder).write(performLayout());
            }
        } catch (TinyException e) {
            throw new IOException(e.getMessage(), e);
        }

        reportStream.flush();

        checker.reportOverLimit();
        // This ends thread tracking. A later close() calls unregister again, which ignores drivers
        // that are not registered.
        unregister(this);
        if (log.isDebugEnabled())
            log.debug("report completed");
    }

    private void append(ElementText text) {
        ElementStackWalker body = new ElementStackWalker(docToken.getBody());
        ElementPara para = new ElementPara(docToken);
        para.getProps().getAlignment().setValue('c');
        body.add(para);
        ElementChar ec = new ElementChar(para);
        ec.getFontSizeByRegion(0).setValue(18);
        body.add(ec);
        if (text != null)
            body.add(text);
        body.add(new ElementParaEnd(para));
    }


    /**
     * Get the list of templates imported.
     * <p>
     * You must call setTrackImports (or set a debug handler) before you call processSetup for this to return any
     * information.
     *
     * @return the imported templates; null if imports are not tracked.
     */
    public ImportInfo[] getImportInfo() {
        // This returns null when neither tracking nor a debug handler was set before processSetup.
        if (importInfoList == null)
            return null;
        return (ImportInfo[]) importInfoList.toArray(new ImportInfo[importInfoList.size()]);
    }


    /**
     * The list exists only if tracking or a debug handler was set before processSetup. Adding
     * earlier, or without either, has no list to add to.
     */
    public void addImportInfo(List newTags) {
        importInfoList.addAll(newTags);
    }

    /**
     * Call this after you have finished processing all of the data sources. This will return the report (specified
     * in the constructor).
     *
     * @return completed report (from OutputStream in constructor or new ByteArrayOutputStream if null was passed in)
     * @throws AlreadyProcessedException Thrown if processComplete has not been run yet.
     */
    public OutputStream getReport() throws AlreadyProcessedException {
        // When the constructor got null, this is the in-memory stream the report was written to.
        if (!completed)
            throw new AlreadyProcessedException(6);
        return reportStream;
    }

    /**
     * Invokes processSetup, then processData with the data source passed to the constructor, and then processComplete.
     *
     * @throws IOException                   Thrown when I/O operations cannot be executed.
     * @throws IllegalArgumentException      Thrown when no single data source was passed to the constructor.
     * @throws AlreadyProcessedException     Thrown if this driver has already been processed.
     * @throws net.evsavo.env.DataSourceException Thrown when user's data fails.
     * @throws TemplateParseException        Thrown in case a template syntax error is detected.
     * @throws OutputLimitationException     Thrown only by caller API during certain operations.
     * @throws TagException
     * @throws LicenseException
     */
    public void process() throws LicenseException, IOException, TemplateParseException, IllegalArgumentException, TagException, AlreadyProcessedException,
            DataSourceException, OutputLimitationException {
        // Only constructors that take a single data source set dataProvider. It is applied under
        // the default name "".
        if (dataProvider == null)
            throw new IllegalArgumentException("cannot call process with a multiple data-source constructor");
        processSetup();
        processData(dataProvider, "");
        processComplete();
    }

    /**
     * Retrieves the actual font name for the given font name.
     *
     * @param header   Document containing fontList.
     * @param fontName name to retrieve the actual name for.
     * @return font name in fontTable for the given fontName, returning fontName if it is not found in fontTable.
     */
    public String adjustFontName(DocHeader header, String fontName) {
        FontAttributes ft = header.getFont(fontName);
        if (ft == null)
            return fontName;
        return ft.getName();
    }

    /**
     * Adjusts the font size for the report output. Returns the size unchanged here.
     *
     * @param size the font size
     * @return the adjusted font size
     */
    public int adjustFontSize(int size) {
        return size;
    }

    /**
     * The report stream is closed only when this driver created it, and close errors are ignored.
     * On a second call both fields are already null.
     */
    public void close() {
        if (closeReportStream && reportStream != null) {
            try {
                reportStream.close();
            } catch (IOException e) {
            }
            reportStream = null;
        }
        if (docToken != null) {
            docToken.close();
            docToken = null;
        }
        unregister(this);
    }


    /**
     * Define a datasource for cleaning purposes.
     *
     * @see ProcessReport#cleanSelects
     */
    public static class CleanDatasource {
        /**
         * This is a datasource that is neither SQL nor XML.
         */
        public static final int TYPE_OTHER = 0;

        /**
         * This is a SQL datasource.
         */
        public static final int TYPE_SQL = 1;

        /**
         * This is an XML datasource.
         */
        public static final int TYPE_XML = 2;

        private int type;
        private String name;
        private boolean removeQuotes;

        /**
         * Build the definition for a particular datasource.
         *
         * @param type         TYPE_OTHER, TYPE_SQL, or TYPE_XML
         * @param name         the name of the datasource: this must match the name sent down to processData for this datasource
         * @param removeQuotes true if we should remove quotes around ${...} expressions in tags used with this datasource.
         */
        public CleanDatasource(int type, String name, boolean removeQuotes) {
            this.type = type;
            this.name = name;
            this.removeQuotes = removeQuotes;
        }

        /**
         * Getting this value will tell you if this is a SQL or XML datasource definition.
         *
         * @return TYPE_OTHER, TYPE_SQL, or TYPE_XML
         */
        public int getType() {
            return type;
        }


        /**
         * Given this datasource, determine if the query is a select, a query or an expression.
         *
         * @param query the query to be analyzed.
         * @param xml   passed to the expression check for XML datasources.
         * @return -1 for a null query, otherwise 0, 1 or 2.
         */
        public int getQueryMode(String query, boolean xml) {
            // A leading ', = or ! sets the mode regardless of datasource type. The return values
            // reuse the TYPE_ constants: ' gives 1, = gives 2 and ! gives 0.
            if (query == null)
                return -1;
            if (query.startsWith("'"))
                return TYPE_SQL;
            if (query.startsWith("="))
                return TYPE_XML;
            if (query.startsWith("!"))
                return TYPE_OTHER;
            // Unmarked SQL text gives 0 when it is a select query and 1 otherwise. Unmarked XML
            // text gives 0 when it looks like an expression and 2 otherwise, and TYPE_OTHER
            // datasources always give 0.
            switch (type) {
                case TYPE_SQL:
                    if (TextUtil.isSelectQuery(query))
                        return TYPE_OTHER;
                    return TYPE_SQL;
                case TYPE_XML:
                    if (TextUtil.looksLikeExpression(query, xml))
                        return TYPE_OTHER;
                    return TYPE_XML;
                default:
                    return TYPE_OTHER;
            }
        }


        /**
         * Retrieve the name of the datasource.
         *
         * @return the name
         */
        public String getName() {
            return name;
        }

        public boolean isRemoveQuotes() {
            return removeQuotes;
        }
    }

    public static class DrillDownTemplate {
        private String templateDir;

        private String pipeName;

        private String guid;

        public DrillDownTemplate(String templateDir, String pipeName, String guid) {
            this.pipeName = pipeName;
            this.guid = guid;
            // Paths of type 4 are kept as given. Other paths are canonicalized, falling back to
            // the absolute path if that fails, and end with a separator. For example, "tpl" might
            // become "/work/tpl/".
            if (templateDir != null && FileUtil.pathType(templateDir) != 4) {
                try {
                    this.templateDir = new File(templateDir).getCanonicalPath();
                } catch (IOException e) {
                    this.templateDir = new File(templateDir).getAbsolutePath();
                }
                if (this.templateDir.charAt(this.templateDir.length() - 1) != File.separatorChar)
                    this.templateDir += File.separatorChar;
            } else this.templateDir = templateDir;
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

    static class DataWriter {
        private XmlDocumentWriter writer;
        private XmlElementWriter root;

        private DataWriter(XmlDocumentWriter writer, XmlElementWriter root) {
            this.writer = writer;
            this.root = root;
        }

        public XmlDocumentWriter getWriter() {
            return writer;
        }

        public XmlElementWriter getRoot() {
            return root;
        }
    }

    /**
     * Counters gathered during processing and sent with the completion request to the license
     * server.
     */
    public static class PhoneHomeStats {
        public int numDatasources;
        public int numTemplateImports;
        int numCharts;
        int numTags = 0;
        String datasourceTypes;

        public PhoneHomeStats() {
            numCharts = 0;
            numTemplateImports = 0;
            numDatasources = 0;
            datasourceTypes = "";
        }

        void addChart() {
            numCharts++;
        }

        public int getNumCharts() {
            return numCharts;
        }

        public int getNumTags() {
            return numTags;
        }

        public String getDatasourceTypes() {
            return datasourceTypes;
        }
    }
}
