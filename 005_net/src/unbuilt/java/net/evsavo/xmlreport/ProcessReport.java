package net.evsavo.xmlreport;

import layout.ColumnLayoutEngine;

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
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import net.evsavo.chart.ChartRenderer;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.debug.IDebugHandler;
import net.evsavo.document.Background;
import net.evsavo.document.ElementCursor;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.DocumentValidator;
import net.evsavo.document.RgbColor;
import net.evsavo.document.ElementStack;
import net.evsavo.document.element.CheckableElement;
import net.evsavo.document.element.ChoiceFormField;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementPdf;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.NamedElement;
import net.evsavo.document.element.TextFormField;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.Checks;
import net.evsavo.env.DataConnectionException;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.LicenseLoader;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.SessionManager;
import net.evsavo.env.SystemInfo;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.format.OutputWriter;
import net.evsavo.format.OutputBuilder;
import net.evsavo.format.DocumentParser;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.excel.SpreadsheetMLReader;
import net.evsavo.format.rtf.RtfParser;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.FileUtils;
import net.evsavo.util.License;
import net.evsavo.util.StringUtil;
import net.evsavo.util.LicenseException;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * This class processes the report. It is subclassed for specific types of report generation.<br>
 */
public abstract class ProcessReport implements ProcessReportAPI
    {
    public static final int TEMPLATE_TYPE_UNKNOWN = 0;
    public static final int TEMPLATE_TYPE_RTF = 1;
    public static final int TEMPLATE_TYPE_HTML = 3;
    public static final int TEMPLATE_TYPE_EXCEL_XML = 6;
    public static final int TEMPLATE_TYPE_WORD_11 = 7;
    public static final int TEMPLATE_TYPE_DOCX = 8;
    public static final int TEMPLATE_TYPE_XLSX = 9;
    public static final int TEMPLATE_TYPE_PPTX = 10;
    public static final int TEMPLATE_TYPE_XLSM = 11;
    public static final int TEMPLATE_TYPE_DOCM = 12;
    public static final int TEMPLATE_TYPE_PPTM = 13;

    // true when the title requests the auto-tag drag & drop setup run.
    private boolean autoTagDragDrop = false;
    // set if the user has specified a datasource on the constructor.
    private DataSourceProvider dataProvider = null;
    // number of datasources that have been applied to the doc.
    protected int numDatasources = 0;
    private InputStream templateStream = null;
    private OutputStream outputStream = null;
    private boolean ownsStream = false;
    // the intermediate doc on which all templates processing is performed.
    protected Document docToken = null;

    private IDebugHandler debugHandler = null;

    private int flags = 0;

    /** turns on debug mode for the client. */
    private boolean debugMode = false;
    /** only set to false for debugging. */
    private boolean rtfEnabled = true;
    /** Charset for output. */
    private int charset = 1;

    private Locale locale = LOCALE_DEFAULT;
    private static Locale defaultLocale = null;
    // the default locale has been loaded.
    private static boolean localeLoaded = false;

    // true if we have processed the request to set up.
    private boolean setupDone = false;
    // true if the report is completed and therefore should not be processed again.
    private boolean completed = false;

    private String title = "";
    private String subject = "";
    private String keywords = "";

    // number of pages in the report.
    private int numPages = 1;

    private EvsavoEventHandler eventHandler;

    // collection of user-defined values - available to the designer.
    private Map dataMap = new HashMap();

    // the default chart provider.
    private static ChartRenderer chartProvider = null;
    // the importing provider for this session.
    private static IImportFile importingProvider = null;
    // the base dir so programmatic image requests can be made relative to it.
    private String baseDirectory = null;
    // information on the location of the template for drill-down templates.
    private DrillDownTemplate drillDownInfo = null;

    private int writeTags = 2;
    // if true, the file is left in POD (Page organization Document) format, else flow format.
    private boolean preservePodFraming = false;
    // if true, the template formats not actually used get removed.
    private boolean removeUnusedFormats = false;
    // number of seconds before render times out.
    private int timeout = 0;
    // date at which we time out
    private Date timeoutAt = null;
    // flags that we need to abort
    private boolean aborted = false;
    // how to hyphenate
    private int hyphenate = 1;
    // whether to copy embedded objects to the output
    private boolean copyEmbeddedObjects = true;
    // how tags & elements marked hidden are handled.
    private int hiddenMode = 0;
    // how the data is returned
    private int dataMode = 0;
    // the data stream we will write the data to (if set.)
    private DataWriter dataWriter;
    private OutputStream dataStream;
    // whether to track/report index & getNodeSet imports.
    private boolean trackImports = false;
    // information on how indexes and getNodeSets were imported.
    private List importInfo;
    // version of the template format to output.
    private int templateVersion = 13;
    private static License license = null;
    private static License.Key licenseLevel = null;
    // session handler.
    private static SessionManager session;
    // the error from a failed initialization.
    private static Throwable initError = null;

    /**
     * Shared by all reports for generating PDF form field names.
     */
    private static Random random = new Random();
    private static Logger log = Logger.getLogger(ProcessReport.class);

    // true if we have been initialized.
    private static boolean initialized = false;
    // how many requests (threads) are processing right now
    private static int activeRequests = 0;
    // the report count at which the full license check runs.
    private static int checkThreshold = 50;

    // day of year of last report run - -1 = not started
    private static int lastDay = -1;
    // days until the next legacy license verification
    private static int countdown = 14;
    // how many reports run so far today
    private static int reportsToday = 0;

    // reports currently registered, when the license allows multiple threads.
    private static Map activeReports = new HashMap();


    /**
     * @return The major version number.
     */
    public static int getVersionMajor()
        {
        return 13;
        }

    /**
     * @return The minor version number.
     */
    public static int getVersionMinor()
        {
        return 1;
        }

    /**
     * @return The release version number.
     */
    public static int getVersionRelease()
        {
        return 4;
        }

    // ---------------------------------------------------------------------------
    /**
     * @return A string representing the full version of this library.
     */
    public static String getVersion()
        {
        return getVersionMajor() + "." + getVersionMinor() + "." + getVersionRelease() + ".0";
        }

    // ---------------------------------------------------------------------------
    /**
     * Returns the company name on your license.
     * @return the company name.
     */
    public static String getCompany()
        {
        if (license == null)
            return "";
        return license.getCompanyName();
        }

    // ---------------------------------------------------------------------------
    /**
     * @return the current maximum number of pages allowed for this version.
     */
    public static int getMaxReportPages()
        {
        // This uses the same key order as initialize and needs a loaded license.
        License.Key key = license.getKey(1, 3);
        if (key != null)
            return key.getMaxPages();
        return license.getKey(5, 3).getMaxPages();
        }


    // =================  license information accessors =========================

    static int getLicenseFlag()
        {
        // licenseLevel is set only by a successful initialize.
        return licenseLevel.getFlags();
        }

    /**
     * Whether we will write the area contents in all necessary locations (At least in the main
     * and in any frames) or if we will write them only as fields.
     */
    public int getWriteTags()
        {
        return writeTags;
        }

    /**
     * Whether we will write the area contents in all necessary locations (At least in the main
     * and in any frames) or if we will write them only as fields.
     */
    public void setWriteTags(int writeTags)
        {
        this.writeTags = writeTags;
        }

    /**
     * Sets the template version we use when outputting.
     */
    public void setTemplateVersion(int templateVersion)
        {
        this.templateVersion = templateVersion;
        }

    /**
     * Returns the template version we use when outputting. Default is 13.
     */
    public int getTemplateVersion()
        {
        return templateVersion;
        }

    /**
     * If set to true, this will leave the file in POD (Page organization Document) format.
     * If false (default) the output is in flow format.
     */
    public boolean isPreservePodFraming()
        {
        return preservePodFraming;
        }

    /**
     * If set to true, this will leave the file in POD (Page organization Document) format.
     * If false (default) the output is in flow format.
     */
    public void setPreservePodFraming(boolean preservePodFraming)
        {
        this.preservePodFraming = preservePodFraming;
        }

    /**
     * Returns whether we track the imports made by the template. Use getImportInfo to access them.
     */
    public boolean isTrackImports()
        {
        return trackImports;
        }

    /**
     * Sets whether we track the imports made by the template. Use getImportInfo to access them.
     */
    public void setTrackImports(boolean trackImports)
        {
        this.trackImports = trackImports;
        }

    /**
     * Sets whether to remove formats not used from the final report (if possible).
     * @param removeUnusedFormats True if unused formats should be removed.
     */
    public void setRemoveUnusedFormats(boolean removeUnusedFormats)
        {
        this.removeUnusedFormats = removeUnusedFormats;
        }

    /**
     * Returns whether to remove formats not used from the final report (if possible).
     */
    public boolean isRemoveUnusedFormats()
        {
        return removeUnusedFormats;
        }


    /**
     * This sets the number of seconds the report is allowed to take before throwing a timeout exception.
     * @param timeout the number of seconds before a timeout occurs.
     */
    public void setTimeout(int timeout)
        {
        this.timeout = timeout;
        }

    /**
     * This returns the number of seconds the report is allowed to take before throwing a timeout exception.
     * @return the number of seconds before a timeout occurs; 0 means does not timeout.
     */
    public int getTimeout()
        {
        return timeout;
        }


    /**
     * Flags that this report should be aborted. The next timeout check throws.
     */
    public void abort()
        {
        this.aborted = true;
        }


    /**
     * Returns whether to copy meta data (title, creator, etc.) from the template to the report.
     * @return always 0 in this base class.
     */
    public int getCopyMetadata()
        {
        return 0;
        }

    /**
     * Sets whether to copy meta data (title, creator, etc.) from the template to the report.
     * Ignored in this base class.
     * @param copy how to copy meta data.
     */
    public void setCopyMetadata(int copy)
        {
        }

    /**
     * Returns how we hyphenate text.
     * @return how we hyphenate text.
     */
    public int getHyphenate()
        {
        return hyphenate;
        }

    /**
     * Sets how we hyphenate text.
     * @param hyphenate defines how we hyphenate text.
     */
    public void setHyphenate(int hyphenate)
        {
        this.hyphenate = hyphenate;
        }

    /**
     * Returns whether to insert objects that are embedded in the template into the final document.
     */
    public boolean isCopyEmbeddedObjects()
        {
        return copyEmbeddedObjects;
        }

    /**
     * Sets whether to insert objects that are embedded in the template into the final document.
     * @param copyEmbeddedObjects true if embedded objects should be copied, else false.
     */
    public void setCopyEmbeddedObjects(boolean copyEmbeddedObjects)
        {
        this.copyEmbeddedObjects = copyEmbeddedObjects;
        }


    /**
     * Specifies what to do about tags and elements with hidden="true".
     * @return Current mode. Default is 0.
     */
    public int getHiddenMode()
        {
        return hiddenMode;
        }

    /**
     * Specifies what to do about tags and elements with hidden="true".
     * @param mode The new mode. Default is 0.
     */
    public void setHiddenMode(int mode)
        {
        this.hiddenMode = mode;
        }

    /**
     * Returns how data should be returned.
     * @return how data should be returned (default is 0).
     */
    public int getDataMode()
        {
        return dataMode;
        }

    /**
     * Specifies how data should be returned. The default value is 0, which does not return any data.
     * @param dataMode the mode. The embed flag (0x10) may not be set when a data stream was set.
     */
    public void setDataMode(int dataMode)
        {
        // The embed flag 0x10 and an explicit data stream exclude each other, and each setter
        // checks the other.
        if ((dataMode & 0x10) != 0 && dataStream != null)
            throw new IllegalArgumentException("You may not set the DataMode to DATA_MODE_EMBED and set the data stream");
        this.dataMode = dataMode;
        }

    /**
     * Returns the stream with the data from the reports.
     * @return The stream with the data from the reports.
     * @throws IOException
     * @throws AlreadyProcessedException If you haven't processed the report yet.
     */
    public OutputStream getDataStream() throws IOException, AlreadyProcessedException
        {
        // Available only after processComplete, and only when dataMode was nonzero at setup.
        if (!completed)
            throw new AlreadyProcessedException(6);
        if (dataWriter == null)
            throw new IllegalArgumentException("You must set DataMode to get a data stream");
        return dataStream;
        }

    /**
     * Specifies the stream you want to write the data to. You must set the DataMode to get any data.
     * @param stream The stream to write to. If null (or not set), the stream is automatically created.
     */
    public void setDataStream(OutputStream stream)
        {
        if ((dataMode & 0x10) != 0)
            throw new IllegalArgumentException("You may not set the data stream and set the DataMode to DATA_MODE_EMBED");
        this.dataStream = stream;
        }

    // returns the data writer.
    public DataWriter getDataWriter()
        {
        return dataWriter;
        }


    /**
     * Unloads the library. After this it can no longer be initialized.
     */
    public static synchronized void shutdown()
        {
        // The flag is set even when no session exists, so shutdown before init still blocks every
        // later init. Errors while stopping are only logged.
        shutDown = true;
        try
            {
            if (session != null)
                {
                session.stop();
                session = null;
                log.info("Acme Reports has been unloaded. It can no longer be called.");
                }
            }
        catch (Exception ex)
            {
            log.warn("shutdown", ex);
            }
        }


    /**
     * Performs one-time initializations. This is called for you if you do not instantiate a ProcessReport directly.<br>
     *     Reads the license (LicenseException) and verifies the version you are using.<br>
     *     Loads the properties file and sets up logging.
     * @throws LicenseException
     * @throws SetupException
     */
    public static void init() throws LicenseException, SetupException
        {
        initialize();
        }


    // called to register that this report exists and will eventually require an unregister.
    private static void register(ProcessReport report)
        {
        // Every report counts toward the daily total. Only multi-threaded licenses also track it
        // in activeReports and notify the session.
        reportsToday++;

        if (!licenseLevel.isMultiThreaded())
            return;

        session.reportStarted();

        // track the thread if needed.
        Integer key = new Integer(System.identityHashCode(report));
        activeReports.put(key, key);
        }


    // called when a registered report is done.
    private static void unregister(ProcessReport report)
        {
        // With a single-thread license nothing was stored, so there is nothing to release.
        if (!licenseLevel.isMultiThreaded())
            return;

        Integer key = new Integer(System.identityHashCode(report));
        // The containsKey check makes unregister repeatable. processComplete, close and
        // getTemplateMetrics may all call it for one report, but session.reportDone runs once per
        // registration.
        if (activeReports.containsKey(key))
            {
            activeReports.remove(key);
            session.reportDone();
            }
        }


    /**
     * Writes text to stdout as "* "-prefixed boxed lines. When print is true the whole text is
     * also logged at info.
     */
    public static void statLine(String text, boolean print)
        {
        if (print)
            log.info(text);

        // Splits on '\n' so each line gets its own prefix. A trailing newline adds no empty line,
        // because pos then equals the length.
        for (int pos = 0; pos < text.length();)
            {
            int cr = text.indexOf('\n', pos);
            if (cr == -1)
                cr = text.length();
            String txt = text.substring(pos, cr);
            pos = cr + 1;

            StringBuffer sb = new StringBuffer("* " + txt);
            int len = 66;
            for (int i = 0; i < sb.length(); i++)
                {
                // Tabs become five spaces before the width is measured.
                if (sb.charAt(i) == '\t')
                    {
                    sb.deleteCharAt(i);
                    sb.insert(i, "     ");
                    i += 5;
                    }
                }
            // pad to the box width; characters above Latin-1 take two columns.
            String line = sb.toString();
            // Pads each line to 66 columns and closes it with "*". A line already 66 columns or
            // wider gets no closing star.
            for (int i = 0; i < line.length(); i++)
                {
                if (line.charAt(i) < 256)
                    len--;
                else
                    len -= 2;
                }

            if (len > 0)
                {
                while (len-- > 0)
                    sb.append(' ');

                sb.append("*");
                }
            System.out.println(sb.toString());
            }
        }

    private static void printSeparator()
        {
        System.out.println("*******************************************************************");
        }

    // initialize - load license, log4j, etc.
    private static synchronized void initialize() throws LicenseException, SetupException
        {
        // After shutdown, every initialization fails with SetupException(1), including those from
        // the constructors.
        if (shutDown)
            throw new SetupException(1);

        // when true, the startup banner is not printed
        boolean quiet = false;

        // errorLoc records the last step reached. A RuntimeException is rethrown wrapped as "Error
        // location N" so the failing step can be found.
        int errorLoc = 0;
        try
            {
            // Later calls only recheck the license. After a failed first call session is still
            // null, so every later call fails with the first error attached.
            if (initialized)
                {
                if (session == null)
                    {
                    if (initError != null)
                        throw new LicenseException("Re-initialization", initError, 20);
                    throw new LicenseException(20, "Could not initialize Acme Reports previously");
                    }

                // this will verify our license.
                session.checkLicense();
                return;
                }
            // This is set before the work, so a failure part way through is not retried but
            // rethrown on later calls.
            initialized = true;

            // confirm resource load worked...
            errorLoc = 1;
            try
                {
                EvsavoReports.getResource("error.client");
                }
            catch (RuntimeException ex)
                {
                System.err.println("Could not load resources. This is probably a classpath issue in your application server.");
                throw ex;
                }


            errorLoc = 2;
            if (!SystemWrapper.isJSharp())
                {
                String classpath = System.getProperty("java.class.path");
                if (classpath != null && classpath.indexOf("EvsavoReportsClient") != -1)
                    {
                    String msg = EvsavoReports.getResource("error.client");
                    System.err.println(msg);
                    log.warn(msg);
                    }
                }

            errorLoc = 3;
            // note the name of the properties file AND load it.
            String propFileName = null;
            boolean propFileGood = true;
            if (!SystemWrapper.isJSharp())
                {
                try
                    {
                    // The properties file name can be overridden by the
                    // EvsavoReports.properties.filename system property.
                    String propName = System.getProperty("EvsavoReports.properties.filename", "EvsavoReports.properties");
                    propFileName = propName;

                    Properties props = new Properties();
                    propFileName = SystemWrapper.resourceName(null, propName, 31);
                    LoadStream ls = SystemWrapper.loadResource(propName, 31);
                    errorLoc = 4;
                    // A missing properties file is not fatal; it only adds a "not found" line to
                    // the banner.
                    if (ls == null)
                        propFileGood = false;
                    else
                        {
                        errorLoc = 5;
                        props.load(ls.getStream());
                        EvsavoWrapper.setProperties(props);
                        ls.getStream().close();
                        }
                    errorLoc = 6;
                    }
                catch (FileNotFoundException fnf)
                    {
                    errorLoc = 7;
                    statLine(EvsavoReports.getResource("error.fileNotFound", propFileName), true);
                    statLine(EvsavoReports.getResource("error.exception", fnf.getMessage()), true);
                    throw new LicenseException(6, fnf.toString() + " " + propFileName);
                    }
                catch (IOException ioex)
                    {
                    errorLoc = 8;
                    statLine(EvsavoReports.getResource("error.exception", ioex.getMessage()), true);
                    throw new LicenseException(6, ioex.toString());
                    }
                catch (RuntimeException ex)
                    {
                    if (propFileName != null)
                        statLine(EvsavoReports.getResource("error.fileNotFound", propFileName), true);
                    statLine(EvsavoReports.getResource("error.exception", ex.getMessage()), true);
                    throw ex;
                    }
                }
            else
                {
                propFileName = SystemWrapper.resourceName(null, null, 32);
                log.info("app.exe.config file: " + propFileName);
                }

            errorLoc = 9;
            // register all our callbacks
            SystemWrapper.registerEvsavoCallbacks();

            // find the log4j file.
            String logFile = EvsavoReports.getProperty("logging.filename");
            String logFileText = null;
            boolean isSetup = true;
            // The value is tried first as a URL, and a MalformedURLException falls through to
            // treating it as a file path.
            if (logFile != null)
                {
                // "off" still configures a basic log4j setup when none exists, then raises the
                // net.evsavo logger to FATAL.
                if (logFile.equals("off"))
                    {
                    errorLoc = 10;
                    if (!SystemWrapper.isLog4jConfigured())
                        BasicConfigurator.configure();
                    // turns off all logging except fatal
                    Logger.getLogger("net.evsavo").setLevel(Level.FATAL);
                    logFileText = EvsavoReports.getResource("main.log4jOff");
                    }
                else
                    {
                    boolean found2 = false;
                    try
                        {
                        errorLoc = 11;
                        URL url = new URL(logFile);
                        PropertyConfigurator.configure(url);
                        found2 = true;
                        logFileText = EvsavoReports.getResource("main.log4jFilename", url.toString());
                        }
                    catch (MalformedURLException ex)
                        {
                        }

                    if (!found2)
                        {
                        errorLoc = 12;
                        File file = new File(logFile);
                        logFile = file.getAbsolutePath();

                        if (file.exists())
                            {
                            PropertyConfigurator.configure(logFile);
                            found2 = true;
                            logFileText = EvsavoReports.getResource("main.log4jFilename", logFile);
                            }
                        }

                    // When it is neither a URL nor an existing file, log4j is left as it was and
                    // the banner names the missing file by its absolute path.
                    if (!found2)
                        logFileText = EvsavoReports.getResource("main.log4jMissing", logFile);
                    }
                }
            else
                {
                if (!SystemWrapper.isLog4jConfigured())
                    {
                    errorLoc = 13;
                    BasicConfigurator.configure();
                    // turns off all logging except fatal
                    Logger.getLogger("net.evsavo").setLevel(Level.FATAL);
                    }

                // only a configured JSharp setup counts as having log4j set up.
                if (!SystemWrapper.isJSharp() || !SystemWrapper.isLog4jConfigured())
                    isSetup = false;
            }

            errorLoc = 14;
            // Gives a random threshold from 25 to 74, so the full license check in processComplete
            // runs at a count that differs per JVM start.
            checkThreshold = 25 + (int)(Math.random() * 50);

            // initialize the environment
            SystemInfo.init();

            errorLoc = 15;
            if (!quiet)
                {
                System.out.println();

                printSeparator();
                statLine(EvsavoReports.getResource("main.start", getVersion()), true);
                statLine("Copyright (c) 2002 - 2014 by Acme Software Corp.", true);
                statLine("All Rights Reserved", true);

                if (!propFileGood)
                    statLine(EvsavoReports.getResource("error.fileNotFound", propFileName), true);

                if (propFileName != null)
                    statLine(EvsavoReports.getResource("main.propertiesFile", propFileName), true);

                if (logFileText != null)
                    statLine(logFileText, true);

                if (!isSetup)
                    statLine(EvsavoReports.getResource("main.noLog4j", logFile), true);
                }

            // print the system information.

            errorLoc = 16;
            String[] systemInfo = SystemInfo.getInfoLines();
            for (int i = 0; i < systemInfo.length; i++)
                statLine(systemInfo[i], true);


            // Gives a random countdown from 7 to 20 day changes before the legacy verification in
            // processSetup.
            countdown = 7 + (int)(Math.random() * 14);


            String debug = EvsavoReports.getProperty("debug");
            if (debug != null)
                {
                if (debug.compareToIgnoreCase("true") == 0)
                    statLine(EvsavoReports.getResource("main.debugMode"), true);
                }

            errorLoc = 17;
            if (TextMeasurer.isInternalLineBreak())
                statLine(EvsavoReports.getResource("main.internal.line.break"), true);
            else
                statLine(EvsavoReports.getResource("main.os.line.break"), true);

            if (EvsavoReports.getProperty("_accept.old.tags", "false").compareToIgnoreCase("true") == 0)
                statLine(EvsavoReports.getResource("main.accept.old.tags"), true);

            if (Checks.isDebugMode())
                log.info("Debug mode on");

            log.info("classpath = " + System.getProperty("java.class.path"));

            if (log.isDebugEnabled())
                statLine(EvsavoReports.getResource("main.loggingOn"), true);

            statLine("jvm: " + (SystemWrapper.isJSharp() ? "IKVM" : System.getProperty("java.specification.version")) + ", os: " + System.getProperty("os.name")
                + ", ver: " + System.getProperty("os.version"), true);
            statLine(EvsavoReports.getResource("main.itextVersion", SystemInfo.getITextVersion()), true);
            statLine(EvsavoReports.getResource("main.chartDirectorVersion", SystemInfo.getChartDirectorVersion()), true);


            errorLoc = 18;
            // load the license and evaluate it & the user IP for problems (bad license, version, or ip)
            boolean failed2 = false;
            try
                {
                license = LicenseLoader.loadLicense();
                // A null license prints its own lines, so failed2 keeps the catch below from also
                // printing the bad-license line.
                if (license == null)
                    {
                    statLine(EvsavoReports.getResource("main.nolicense.$"), true);
                    statLine(EvsavoReports.getResource("main.emailSales"), true);
                    printSeparator();
                    failed2 = true;
                    throw new LicenseException(9);
                    }
                }
            catch (LicenseException ex)
                {
                if (!failed2)
                    statLine(EvsavoReports.getResource("main.badLicense.$", EvsavoReports.getProperty("license")), true);
                throw ex;
                }

            errorLoc = 19;
            // An OEM license needs the EvsavoReports.properties.OEM system property to equal the
            // license's company name. When the property is unset the default is "", which never
            // matches a real name.
            if (license.isOem())
                {
                String val = System.getProperty("EvsavoReports.properties.OEM", "");
                if (val == null || !val.equals(license.getCompanyName()))
                    {
                    statLine("This version of Acme Reports is for OEM use only", true);
                    printSeparator();
                    throw new LicenseException(19);
                    }
                }

            if (license.isExpired())
                {
                statLine(EvsavoReports.getResource("main.licenseExpired", DateFormat.getDateInstance(DateFormat.MEDIUM).format(license.getExpirationDate())), true);
                statLine(EvsavoReports.getResource("main.updateLicense.$"), true);
                statLine(EvsavoReports.getResource("main.orEmailSales"), true);
                printSeparator();
                throw new LicenseException(3);
                }

            // the license has been revoked.
            if (license.isRevoked())
                {
                statLine(EvsavoReports.getResource("license.revoked"), true);
                printSeparator();
                throw new LicenseException(16);
                }

            // 13.1.4 packed as major << 16 | minor << 8 | release.
            errorLoc = 20;
            // 13 << 16 = 851968, plus 1 << 8 = 256, plus 4 gives 852228. This must change together
            // with getVersionMajor, getVersionMinor and getVersionRelease.
            int ver = 852228;
            // The license covers builds up to getLicensedVersion. A build whose packed value is
            // higher fails with code 11.
            if (ver > license.getLicensedVersion())
                {
                statLine(EvsavoReports.getResource("main.badLicenseVersion", formatVersion(license.getLicensedVersion())), true);
                statLine(EvsavoReports.getResource("main.updateLicense.$"), true);
                statLine(EvsavoReports.getResource("main.orEmailSales"), true);
                printSeparator();
                throw new LicenseException(11);
                }
            // A minimum version of 0 means there is no lower bound. Any nonzero minimum above this
            // build also fails with code 11.
            if (license.getMinVersion() > 0 && license.getMinVersion() > ver)
                {
                statLine(EvsavoReports.getResource("main.earlyLicenseVersion", formatVersion(license.getMinVersion())), true);
                statLine(EvsavoReports.getResource("main.updateLicense.$"), true);
                statLine(EvsavoReports.getResource("main.orEmailSales"), true);
                printSeparator();
                throw new LicenseException(11);
                }

            errorLoc = 21;
            try
                {
                // Keys are tried in the order getKey(1, 3), then getKey(5, 3). If only getKey(0,
                // 0) exists the code is 13, and if there is no key at all it is 10 with the host
                // address.
                licenseLevel = license.getKey(1, 3);
                if (licenseLevel == null)
                    licenseLevel = license.getKey(5, 3);
                if (licenseLevel == null)
                    {
                    licenseLevel = license.getKey(0, 0);
                    if (licenseLevel != null)
                        {
                        statLine(EvsavoReports.getResource("main.wrongLicense"), true);
                        statLine(EvsavoReports.getResource("main.updateLicense.$"), true);
                        statLine(EvsavoReports.getResource("main.orEmailSales"), true);
                        printSeparator();
                        throw new LicenseException(13, Integer.toString(licenseLevel.getProduct()));
                        }
                    statLine(EvsavoReports.getResource("main.badIP", SystemWrapper.getHostAddress()), true);
                    statLine(EvsavoReports.getResource("main.updateLicense.$"), true);
                    statLine(EvsavoReports.getResource("main.orEmailSales"), true);
                    printSeparator();
                    throw new LicenseException(10, SystemWrapper.getHostAddress());
                    }
                }
            catch (LicenseException ex)
                {
                statLine(EvsavoReports.getResource("error.exception", ex.getMessage()), true);
                printSeparator();
                throw ex;
                }

            errorLoc = 22;
            // print the license details
            if (!quiet)
                {
                statLine(EvsavoReports.getResource("main.user", license.getCompanyName() + (license.isOem() ? " {OEM}" : "")), true);

                if (!licenseLevel.isUnlimited())
                    statLine(EvsavoReports.getResource("main.limited", Integer.toString(licenseLevel.getDailyLimit())), true);
                else
                    statLine(EvsavoReports.getResource("main.unlimited"), true);

                Checks.trapIf(license.isTest());
                if (license.isExpress())
                    statLine(EvsavoReports.getResource("main.express"), true);
                if (license.isStudent())
                    statLine(EvsavoReports.getResource("main.student"), true);
                if (license.isEnterprise())
                    statLine(EvsavoReports.getResource("main.enterprise"), true);
                if (license.isAsp())
                    statLine(EvsavoReports.getResource("main.asp"), true);
                if (license.isOem())
                    statLine(EvsavoReports.getResource("main.oem", license.getCompanyName()), true);
                if (license.isTest())
                    statLine(EvsavoReports.getResource("main.test"), true);
                if (licenseLevel.isDevelopment())
                    statLine(EvsavoReports.getResource("main.development"), true);
                if (license.isExpress() || licenseLevel.isDevelopment())
                    statLine(EvsavoReports.getResource("main.development.notice"), true);
                // The licensed version is printed only when its major part is below 0xFF.
                if (license.getLicensedVersion() >> 16 < 0xFF)
                    statLine(EvsavoReports.getResource("main.version", formatVersion(license.getLicensedVersion())), true);
                if (license.isDemo())
                    {
                    statLine(EvsavoReports.getResource("main.demo1"), true);
                    statLine(EvsavoReports.getResource("main.demo2"), true);
                    }

                statLine(EvsavoReports.getResource("main.num.systems", Integer.toString(licenseLevel.getNumSystems())), true);
                statLine(EvsavoReports.getResource("main.num.cores", Integer.toString(SystemWrapper.getNumProcessors())), true);

                // if running 2 or more requests, note we allow it...
                if (licenseLevel.isMultiThreaded())
                    statLine(EvsavoReports.getResource("main.num.threads", Integer.toString(licenseLevel.getNumThreads())), true);
                }

            if (license.isExpiring())
                {
                String msg = EvsavoReports.getResource("main.expires", DateFormat.getDateInstance(DateFormat.MEDIUM).format(license.getExpirationDate()));
                log.warn(msg);
                statLine(msg, false);
                }

            // a CPU limit applies unless the license allows multiple threads.
            if (licenseLevel.getMaxCpus() != 0 && !licenseLevel.isMultiThreaded())
                {
                if (SystemWrapper.getNumProcessors() > licenseLevel.getMaxCpus())
                    {
                    String err = MessageFormat.format(EvsavoReports.getResource("main.num.cpus"), Integer.toString(SystemWrapper.getNumProcessors()),
                        Integer.toString(licenseLevel.getMaxCpus()));
                    statLine(err, true);
                    printSeparator();
                    throw new LicenseException(17, err);
                    }
                }

            errorLoc = 23;
            // initialize provider for import
            importingProvider = SystemInfo.createImportProvider(quiet);

            errorLoc = 24;
            // A charting failure is only reported, and chartProvider stays null.
            try
                {
                chartProvider = EvsavoWrapper.createDefaultChartProvider();
                }
            catch (Throwable e)
                {
                statLine("Error: Charting provider not loaded: " + e.getMessage(), true);
                }

            errorLoc = 25;
            if (!quiet)
                {
                printSeparator();
                System.out.println();
                }

            // The session is created last, so a non-null session marks a completed initialization
            // for the check at the top.
            session = new SessionManager();
            session.start(license, licenseLevel);
            }
        // the first failure is kept and reported on any later initialization attempt.
        catch (SetupException ex)
            {
            if (initError == null)
                initError = ex;
            throw ex;
            }
        catch (LicenseException ex)
            {
            if (initError == null)
                initError = ex;
            throw ex;
            }
        catch (RuntimeException ex)
            {
            // Runtime errors are wrapped with the step reached, while the first error is kept
            // unwrapped in initError.
            if (initError == null)
                initError = ex;
            throw new RuntimeException("Error location " + errorLoc, ex);
            }
        }


    // true once shutdown() has been called; it cannot be initialized again.
    private static boolean shutDown = false;

    // returns a string representing the major/minor/release of this library in more human readable format.
    private static String formatVersion(int ver)
        {
        // Unpacks major << 16 | minor << 8 | release. A minor or release of 255 prints as a
        // wildcard: 852228 gives "13.1.4", and 13 << 16 | 0xFF00 gives "13.*.*".
        String ret;
        ret = Integer.toString(ver >> 16) + ".";
        if ((ver >> 8 & 0xFF) == 255)
            ret = ret + "*.*";
        else
            {
            ret = ret + Integer.toString(ver >> 8 & 0xFF) + '.';
            if ((ver & 0xFF) == 255)
                ret = ret + "*";
            else
                ret = ret + Integer.toString(ver & 0xFF);
            }
        return ret;
        }

    /**
     * @return true if this report is an Excel report.
     */
    public boolean isReportTypeExcel()
        {
        return getReportType() == 12 || getReportType() == 6 || getReportType() == 5 || getReportType() == 9;
        }


    /**
     * @return true if this report is a Word report.
     */
    public boolean isReportTypeWord()
        {
        return getReportType() == 8 || getReportType() == 7 || getReportType() == 1;
        }


    /**
     * @return true if this report has a static layout (measured in x, y coordinates).
     */
    public boolean isReportStaticLayout()
        {
        return getReportType() == 2 || getReportType() == 11 || getReportType() == 4;
        }

    // =====================  Described in the Report class ==========================

    /**
     * Sets the charset for output.
     * @param charset the charset.
     */
    public void setCharset(int charset)
        {
        this.charset = charset;
        }

    /**
     * Returns the charset for output.
     */
    public int getCharset()
        {
        return charset;
        }

    /**
     * Sets the Locale for the output report.
     */
    public void setLocale(Locale locale)
        {
        this.locale = locale;
        }

    /**
     * @return the locale for the report.
     */
    public Locale getLocale()
        {
        return locale;
        }

    /**
     * Specifies the title for the report.
     * @param title what to name the report.
     */
    public void setTitle(String title)
        {
        this.title = title;
        }

    /**
     * @return the name of the report (title meta data).
     */
    public String getTitle()
        {
        return title;
        }

    /**
     * Specifies the subject for the report.
     * @param subject the report's subject (subject meta data).
     */
    public void setSubject(String subject)
        {
        this.subject = subject;
        }

    /**
     * @return the subject of the report (subject meta data).
     */
    public String getSubject()
        {
        return subject;
        }

    /**
     * Specifies the keywords for the report.
     * @param keywords the report's keywords (keywords meta data).
     */
    public void setKeywords(String keywords)
        {
        this.keywords = keywords;
        }

    /**
     * @return the keywords for the report.
     */
    public String getKeywords()
        {
        return keywords;
        }

    /**
     * @return false in this base class.
     */
    public boolean isPageBasedReport()
        {
        return false;
        }

    /**
     * @param debugMode Use this to see how the tags were parsed.
     */
    public void setDebugMode(boolean debugMode)
        {
        this.debugMode = debugMode;
        }

    /**
     * @return true if the report is to be run in debug mode.
     */
    public boolean isDebugMode()
        {
        return debugMode;
        }


    /**
     * The directory <B>on the server</B> to base user added files on.
     * A null or empty value leaves the current setting unchanged.
     * @param dir The directory to make relative requests to. Can also be a URL.
     */
    public void setBaseDirectory(String dir)
        {
        // A null or empty dir keeps the previous value rather than clearing it.
        if (dir == null || dir.length() == 0)
            return;
        // Values for which FileUtils.pathKind returns 4 are kept as given. Other paths resolve
        // against the working directory and get a trailing separator.
        if (FileUtils.pathKind(dir) == 4)
            baseDirectory = dir;
        else
            {
            // find the normalized form of the path.
            baseDirectory = new File(dir).getAbsolutePath();
            if (baseDirectory.charAt(baseDirectory.length() - 1) != File.separatorChar)
                baseDirectory = baseDirectory + File.separatorChar;
            }
        }

    /**
     * @return The directory <B>on the server</B> to make requests relative to; if not set, returns null.
     */
    public String getBaseDirectory()
        {
        return baseDirectory;
        }

    /**
     * If the report is to support drill down, set this to the location & guid of the seed template.
     * @param drillDownInfo the drill down information.
     */
    public void setDrillDownInfo(DrillDownTemplate drillDownInfo)
        {
        this.drillDownInfo = drillDownInfo;
        }

    /**
     * If the report is to support drill down, will return the location & guid of the seed template.
     * @return the drill down information. If null, it is not drill down-able.
     */
    public DrillDownTemplate getDrillDownInfo()
        {
        return drillDownInfo;
        }

    public int getNumPages()
        {
        return numPages;
        }

    /**
     * @return TRUE if this report has had any datasource applied to it.
     */
    public boolean hasDatasourcesApplied()
        {
        return numDatasources > 0;
        }


    // =====================  Setup stuff - constructors, params management, and init processing ==========================

    /**
     * Generates the report to a ByteArrayOutputStream which you can get with getReport().
     * @param template the template to base this report on.
     * @throws LicenseException if there is a problem with the license (missing, can't parse, ip address mismatch, etc.)
     * @throws SetupException if there is something wrong with how the component was run.
     */
    public ProcessReport(InputStream template) throws LicenseException, SetupException
        {
        setUpReport(null, template, null);
        }

    /**
     * Generates the report to the specified OutputStream.
     * @param template the template to base this report on.
     * @param out the Output Stream to write the output to.
     * @throws LicenseException if there is a problem with the license (missing, can't parse, ip address mismatch, etc.)
     * @throws SetupException if there is something wrong with how the component was run.
     */
    public ProcessReport(InputStream template, OutputStream out) throws LicenseException, SetupException
        {
        setUpReport(null, template, out);
        }

    /**
     * Generates the report to the specified OutputStream. A single XML data source is used and a call to process is all you need.
     * @param xmlData the input to fill the report with data.
     * @param template the template to base this report on.
     * @param out the Output Stream to write the output to.
     * @throws LicenseException if there is a problem with the license (missing, can't parse, ip address mismatch, etc.)
     * @throws DataConnectionException unable to read the data file.
     * @throws SetupException if there is something wrong with how the component was run.
     */
    public ProcessReport(InputStream xmlData, InputStream template, OutputStream out) throws DataConnectionException, LicenseException, SetupException
        {
        setUpReport(EvsavoWrapper.createXmlDatasource(xmlData), template, out);
        }

    /**
     * Generates the report to the specified OutputStream. A single data source is used and a call to process is all you need.
     * @param dataSource any DataSourceProvider for the data.
     * @param template the template to base this report on.
     * @param out the Output Stream to write the output to.
     * @throws LicenseException if there is a problem with the license (missing, can't parse, ip address mismatch, etc.)
     * @throws SetupException if there is something wrong with how the component was run.
     */
    public ProcessReport(DataSourceProvider dataSource, InputStream template, OutputStream out) throws LicenseException, SetupException
        {
        setUpReport(dataSource, template, out);
        }


    /**
     * Generates a document based on a previously set up document.
     * If you pass null as the output stream, the report will end up in a ByteArrayOutputStream.
     * @param doc the previous doc.
     * @param out the Output Stream to write the output to.
     * @throws AlreadyProcessedException if the previous doc was not set up or is finished.
     * @throws LicenseException if there is a problem with the license (missing, can't parse, ip address mismatch, etc.)
     * @throws SetupException if there is something wrong with how the component was run.
     */
    public ProcessReport(ProcessReport doc, OutputStream out) throws AlreadyProcessedException, LicenseException, SetupException
        {
        // The source must have finished processSetup but not processComplete.
        if (!doc.setupDone || doc.completed)
            throw new AlreadyProcessedException(1);
        initialize();
        writeTags = doc.writeTags;
        checkFormatLicense();
        if (!license.isEnterprise() && !licenseLevel.isDevelopment())
            throw new IllegalArgumentException("saved templates can only be used in the Enterprise version");

        // A null out makes this report own a ByteArrayOutputStream, which close() later closes.
        ownsStream = out == null;
        this.outputStream = (out != null ? out : new ByteArrayOutputStream());
        this.docToken = new Document(doc.docToken);

        debugMode = doc.debugMode;
        charset = doc.charset;
        locale = new Locale(doc.locale.getLanguage(), doc.locale.getCountry(), doc.locale.getVariant());
        setupDone = doc.setupDone;
        completed = doc.completed;
        title = doc.title;
        subject = doc.subject;
        keywords = doc.keywords;
        // Only the fields copied above carry over. dataProvider and eventHandler stay null here,
        // so process() is refused on this report.
        numPages = 1;
        }


    /**
     * Sets up the report from the properties.
     * @param dataProvider the datasource to retrieve the data from.
     * @param stream the template.
     * @param out the Output Stream to write the output to.
     * @throws LicenseException if there is a problem with the license (missing, can't parse, ip address mismatch, etc.)
     * @throws SetupException if there is something wrong with how the component was run.
     */
    private void setUpReport(DataSourceProvider dataProvider, InputStream stream, OutputStream out) throws LicenseException, SetupException
        {
        // initialize must run first, because checkFormatLicense reads licenseLevel, which
        // initialize sets.
        initialize();
        checkFormatLicense();
        // write.as.fields=true selects 1. A write.tags value of "0" to "3" overrides that, and any
        // other value leaves it unchanged.
        writeTags = 2;
        if (EvsavoReports.getProperty("write.as.fields") != null)
            {
            if (EvsavoReports.getProperty("write.as.fields").compareToIgnoreCase("true") == 0)
                writeTags = 1;
            }

        String tmpval = EvsavoReports.getProperty("write.tags");
        if (tmpval != null)
            {
            tmpval = tmpval.trim();
            if (tmpval.equals("0"))
                writeTags = 0;
            else if (tmpval.equals("1"))
                writeTags = 1;
            else if (tmpval.equals("2"))
                writeTags = 2;
            else if (tmpval.equals("3"))
                writeTags = 3;
            }

        ownsStream = out == null;
        if (out == null)
            out = new ByteArrayOutputStream();

        // A non-numeric report.charset, report.timeout or report.hyphenate throws
        // NumberFormatException from the constructor.
        tmpval = EvsavoReports.getProperty("report.charset", Integer.toString(charset));
        if (tmpval != null && tmpval.length() > 0)
            setCharset(Integer.parseInt(tmpval));

        // The default locale is loaded once per JVM and shared by all reports.
        if (!localeLoaded)
            {
            defaultLocale = EvsavoReports.loadLocale("report.locale");
            localeLoaded = true;
            }
        if (locale == null)
            locale = defaultLocale;
        if (locale != null)
            setLocale(locale);

        // Boolean.valueOf turns anything but "true" (in any case) into false.
        tmpval = EvsavoReports.getProperty("report.debug_mode", new Boolean(debugMode).toString());
        if (tmpval != null && tmpval.length() > 0)
            setDebugMode(Boolean.valueOf(tmpval).booleanValue());

        tmpval = EvsavoReports.getProperty("base.directory");
        if (tmpval != null)
            setBaseDirectory(tmpval);

        tmpval = EvsavoReports.getProperty("report.timeout", null);
        if (tmpval != null && tmpval.length() > 0)
            setTimeout(Integer.parseInt(tmpval));

        tmpval = EvsavoReports.getProperty("report.hyphenate", null);
        if (tmpval != null && tmpval.length() > 0)
            setHyphenate(Integer.parseInt(tmpval));

        tmpval = EvsavoReports.getProperty("openxml.copy-embedded-objects");
        // Only "true", after trimming and lowercasing, enables copying. Any other non-empty value
        // disables it.
        if (tmpval != null && tmpval.length() > 0)
            copyEmbeddedObjects = tmpval.toLowerCase().trim().equals("true");

        this.dataProvider = dataProvider;
        templateStream = stream;
        outputStream = out;

        eventHandler = new EvsavoEventHandler();

        if (licenseLevel.getMaxCpus() != 0 && !licenseLevel.isMultiThreaded())
            {
            if (SystemWrapper.getNumProcessors() > licenseLevel.getMaxCpus())
                throw new IllegalArgumentException("Error code 0x40003AC2");
            }
        }

    /**
     * This checks you have a legit license to produce the file you want to.
     * @throws LicenseException If you don't.
     */
    private void checkFormatLicense()
        {
        // 4095 is 0xFFF, with all twelve low bits set, so every format is allowed. Bit 0x100 is
        // not tested by any branch below.
        if (licenseLevel.getOutputFormats() == 4095)
            return;

        // A subclass matching none of these branches gets no format check.
        if (this instanceof ProcessCsv)
            {
            if ((licenseLevel.getOutputFormats() & 1) == 0)
                throw new LicenseException(25, "This license does not allow CSV reports");
            }
        else if (this instanceof ProcessDocx)
            {
            if ((licenseLevel.getOutputFormats() & 2) == 0)
                throw new LicenseException(25, "This license does not allow DOCX reports");
            }
        else if (this instanceof ProcessExcelML)
            {
            if ((licenseLevel.getOutputFormats() & 4) == 0)
                throw new LicenseException(25, "This license does not allow SpreadsheetML(XML) reports");
            }
        else if (this instanceof ProcessHtml)
            {
            if ((licenseLevel.getOutputFormats() & 8) == 0)
                throw new LicenseException(25, "This license does not allow HTML reports");
            }
        else if (this instanceof ProcessPdf)
            {
            if ((licenseLevel.getOutputFormats() & 0x10) == 0)
                throw new LicenseException(25, "This license does not allow PDF reports");
            }
        else if (this instanceof ProcessPptx)
            {
            if ((licenseLevel.getOutputFormats() & 0x20) == 0)
                throw new LicenseException(25, "This license does not allow PPTX reports");
            }
        else if (this instanceof ProcessPrinter)
            {
            if ((licenseLevel.getOutputFormats() & 0x40) == 0)
                throw new LicenseException(25, "This license does not allow printer reports");
            }
        else if (this instanceof ProcessRtf)
            {
            if ((licenseLevel.getOutputFormats() & 0x80) == 0)
                throw new LicenseException(25, "This license does not allow RTF reports");
            }
        else if (this instanceof ProcessWordML)
            {
            if ((licenseLevel.getOutputFormats() & 0x200) == 0)
                throw new LicenseException(25, "This license does not allow WordML(XML) reports");
            }
        else if (this instanceof ProcessXls)
            {
            if ((licenseLevel.getOutputFormats() & 0x400) == 0)
                throw new LicenseException(25, "This license does not allow XLS reports");
            }
        else if (this instanceof ProcessXlsx)
            {
            if ((licenseLevel.getOutputFormats() & 0x800) == 0)
                throw new LicenseException(25, "This license does not allow XLSX reports");
            }
        }


    /**
     * Loads the template and processes the tags controlling the document.
     * When complete, call processData and then processComplete.
     * @throws IOException if there is a problem retrieving the data or template.
     * @throws AlreadyProcessedException if you have already set up the report.
     * @throws DataSourceException if there is a problem with the data.
     * @throws TemplateParseException if the template can't be parsed.
     * @throws TagException if there is a problem with a tag.
     * @throws LicenseException if the template is not supported or some other problem with the license.
     * @throws OutputLimitationException if not allowed to create this much of the report.
     */
    public void processSetup() throws AlreadyProcessedException, net.evsavo.format.TemplateParseException, IOException, TagException, DataSourceException, LicenseException,
        OutputLimitationException
        {
        // read the template's metadata
        if (getCopyMetadata() != 0)
            flags |= 1;

        processSetup(TEMPLATE_TYPE_UNKNOWN);
        }


    /**
     * Loads the template and processes the tags controlling the document.
     * When complete, call processData and then processComplete.
     * @param templateType generally TEMPLATE_TYPE_UNKNOWN, in which case the type is detected.
     * @throws IOException if there is a problem retrieving the data or template.
     * @throws AlreadyProcessedException if you have already set up the report.
     * @throws DataSourceException if there is a problem with the data.
     * @throws TemplateParseException if the template can't be parsed.
     * @throws TagException if there is a problem with a tag.
     * @throws LicenseException if the template is not supported or some other problem with the license.
     * @throws OutputLimitationException if not allowed to create this much of the report.
     */
    public void processSetup(int templateType) throws AlreadyProcessedException, net.evsavo.format.TemplateParseException, IOException, TagException, DataSourceException,
        LicenseException, OutputLimitationException
        {
        // Evaluated on every call, before the setupDone check. The "_AUTO_TAG_DRAG_DROP_" title
        // exempts this report from the demo day check and from the watermark.
        autoTagDragDrop = title.equals("_AUTO_TAG_DRAG_DROP_");

        // setupDone is set before any license check, so a report refused here cannot be set up
        // again; a new instance is needed.
        if (setupDone)
            throw new AlreadyProcessedException(0);
        setupDone = true;
        // A single calendar read serves both the day checks and, below, the base for the timeout.
        GregorianCalendar gc = new GregorianCalendar();

        if (log.isDebugEnabled())
            {
            log.debug("process: locale = " + getLocale() + ", charset = " + getCharset() + ", type = " + getReportType() + ", debugMode = " + isDebugMode());
            // The casts require that report types 1 to 4 are implemented by classes that also
            // implement the matching API interface.
            switch (getReportType())
                {
                case 1:
                    log.debug("copy all = " + ((ProcessRtfAPI)this).isCopyAllTags());
                    break;
                case 2:
                    log.debug("comp level = " + ((ProcessPdfAPI)this).getCompressionLevel() + ", font level = " + ((ProcessPdfAPI)this).getFontLevel());
                    break;
                case 3:
                    log.debug("css type = " + ((ProcessHtmlAPI)this).getCssType() + ", spec = " + ((ProcessHtmlAPI)this).getSpec() + ", full = "
                        + ((ProcessHtmlAPI)this).isFullFile());
                    break;
                case 4:
                    log.debug("use margins = " + ((ProcessTxtAPI)this).isUseMargins());
                    break;
                }
            }


        // activeRequests counts only reports that are inside loadTemplate, because it is
        // decremented in the finally block right after it.
        if (licenseLevel.isSingleThread() && activeRequests > 0)
            {
            printSeparator();
            statLine(EvsavoReports.getResource("main.onlyOne"), true);
            printSeparator();
            log.warn("Only 1 request (thread) at a time allowed for this version.");
            throw new LicenseException(5);
            }
        // A development license past twice its daily limit is refused on roughly one setup in 100,
        // since (int)(Math.random() * 100) is 3 with probability 1/100.
        if (licenseLevel.isDevelopment() && reportsToday > licenseLevel.getDailyLimit() * 2)
            {
            if ((int)(Math.random() * 100) == 3)
                {
                printSeparator();
                statLine("Dev server cannot be used as a production server", true);
                printSeparator();
                log.warn("Dev server cannot be used as a production server");
                throw new LicenseException(5);
                }
            }
        // Day changes are detected by day-of-year alone. The first report of a new day logs and
        // resets the daily count before the limit check below.
        if (gc.get(GregorianCalendar.DAY_OF_YEAR) != lastDay)
            {
            log.info("Total processes run yesterday: " + reportsToday);
            lastDay = gc.get(GregorianCalendar.DAY_OF_YEAR);
            reportsToday = 0;

            // Tests before decrementing, so verification runs once, on the day change when
            // countdown is already 0. After that the value is negative and never equals 0 again.
            if (countdown-- == 0)
                LicenseCheckerLegacy.verifyLicense(license, licenseLevel);
            }
        // reportsToday is incremented in register, which runs after this check. With a limit of 5,
        // the sixth setup of the day is refused, and a refused setup does not add to the count.
        if (!licenseLevel.isUnlimited() && reportsToday >= licenseLevel.getDailyLimit())
            {
            printSeparator();
            statLine(EvsavoReports.getResource("main.limit", Integer.toString(licenseLevel.getDailyLimit())), true);
            printSeparator();
            log.warn("only " + licenseLevel.getDailyLimit() + " reports a day in development & limited version servers.");
            throw new LicenseException(4);
            }
        if (license.isExpired())
            {
            printSeparator();
            statLine(EvsavoReports.getResource("main.expired"), true);
            statLine(EvsavoReports.getResource("main.emailSales"), true);
            printSeparator();
            throw new LicenseException(3);
            }
        // the drag & drop setup run is exempt.
        if (!autoTagDragDrop && (license.isDemo() || license.isEvaluation()))
            {
            // Demo and evaluation licenses refuse the first Saturday or Wednesday of each month,
            // meaning a day of month from 1 to 7 that falls on that weekday.
            int day = gc.get(GregorianCalendar.DAY_OF_MONTH);
            int dow = gc.get(GregorianCalendar.DAY_OF_WEEK);
            if (day <= 7 && dow == (license.isEvaluation() ? GregorianCalendar.WEDNESDAY : GregorianCalendar.SATURDAY))
                {
                printSeparator();
                statLine(EvsavoReports.getResource("main.demo1"), true);
                statLine(EvsavoReports.getResource("main.demo2"), true);
                printSeparator();
                throw new LicenseException(12, (license.isEvaluation() ? "Wednesday" : "Saturday"));
                }
            }

        // Counted and registered only after every check has passed. Each registration must be
        // matched by unregister, which processComplete, close and getTemplateMetrics do.
        activeRequests++;
        register(this);

        // compute when this report times out.
        if (timeout > 0)
            {
            // The deadline counts from the start of setup, so template loading uses part of it.
            // With timeout 30, checks fail 30 seconds after processSetup began.
            gc.add(GregorianCalendar.SECOND, timeout);
            timeoutAt = gc.getTime();
            }

        // Without tracking or a debug handler, importInfo stays null and getImportInfo returns
        // null.
        if (trackImports || getDebugHandler() != null)
            importInfo = new ArrayList();

        try
            {
            docToken = loadTemplate(templateStream, templateType, null, null, isRemoveUnusedFormats(), System.getProperty("file.encoding"), null);
            }
        catch (UnsupportedEncodingException ex)
            {
            System.err.println(EvsavoReports.getResource("error.charset", ex.getMessage()));
            throw ex;
            }
        finally
            {
            activeRequests--;
            }

        // Checked after the template load, which may have taken most of the allowed time.
        checkTimeout();

        // the license must allow the template's format.
        switch (docToken.getHeader().getTemplateFormat())
            {
            // Word-based templates
            case 1:
            case 7:
            case 8:
            case 12:
                if ((licenseLevel.getTemplateFormats() & 1) == 0)
                    throw new LicenseException(18, "License does not include Word-based templates");
                break;

            // Excel-based templates
            case 6:
            case 9:
            case 11:
                if ((licenseLevel.getTemplateFormats() & 2) == 0)
                    throw new LicenseException(18, "License does not include Excel-based templates");
                break;

            // PowerPoint-based templates
            case 10:
            case 13:
                if ((licenseLevel.getTemplateFormats() & 4) == 0)
                    throw new LicenseException(18, "License does not include PowerPoint-based templates");
                break;
            }

        // A nonzero dataMode creates a ByteArrayOutputStream when the caller set none. The root
        // "evsavo" element stays open until processComplete finishes the writer.
        if (dataMode != 0)
            {
            if (dataStream == null)
                dataStream = new ByteArrayOutputStream();
            net.evsavo.env.xml.XmlStreamWriter xw = net.evsavo.env.xml.XmlStreamWriter.create(dataStream, false);
            xw.writeComment("data.xml file created by Acme");
            net.evsavo.env.xml.XmlElementBuilder el = xw.startElement("evsavo");
            dataWriter = new DataWriter(xw, el);
            }
        }


    public void checkTimeout()
        {
        // abort() makes the next check throw TimeoutException(1) even with no timeout set. A
        // timeout throws with 0.
        if (aborted)
            throw new TimeoutException(1);
        if (timeoutAt == null)
            return;

        // if times out throw exception
        if (new Date().after(timeoutAt))
            throw new TimeoutException(0);
        }

    // ==================   shared content processing ======================

    public static ChartRenderer getChartProvider()
        {
        return chartProvider;
        }


    public static IImportFile getImportingProvider()
        {
        return importingProvider;
        }

    /**
     * Loads a template.
     * @param is the template stream.
     * @param templateFormat the known format of the template. TEMPLATE_TYPE_UNKNOWN means to detect it.
     * @param parent the parent of the template - may be null.
     * @param baseURL the element stack passed to the HTML parser - may be null.
     * @param removeUnusedFormats if to remove formats not used in the template.
     * @param fileEncoding the file encoding passed to the HTML parser.
     * @param nameList passed on to the template walker; may be null.
     * @return the template.
     */
    protected Document loadTemplate(InputStream is, int templateFormat, DocHeader parent, ElementStack baseURL, boolean removeUnusedFormats, String fileEncoding, String[] nameList)
        throws IOException, TemplateParseException, TagException, DataSourceException, OutputLimitationException
        {
        // Wraps the stream so mark/reset can be used to look at the first bytes without consuming
        // them.
        if (!(is instanceof BufferedInputStream))
            is = new BufferedInputStream(is);
        // A single read may return fewer than 255 bytes, and returns -1 on an empty stream. Every
        // check below guards on bread.
        is.mark(255);
        byte[] tmpb = new byte[255];
        int bread = is.read(tmpb);
        is.reset();

        DocHeader header2 = null;
        // The parent header is copied in minimal form with its caches cleared, and only the HTML
        // parser receives it.
        if (parent != null)
            {
            header2 = parent.dupMinimal();
            if (header2 != null)
                {
                header2.assign(parent, false);
                header2.clearCaches();
                }
            }

        net.evsavo.format.DocumentParser parser = null;
        switch (templateFormat)
            {
            // RTF & HTML are custom parsers
            case TEMPLATE_TYPE_RTF:
                Checks.trap();
                if (!rtfEnabled)
                    {
                    throw new TemplateParseException("RTF templates are not supported in version 13.0 " +
                                                             "and later");
                    }
                parser = new net.evsavo.format.rtf.RtfParser(flags);
                break;
            case TEMPLATE_TYPE_HTML:
                parser = new net.evsavo.format.htm.parse.HtmlTemplateParser(header2, baseURL, fileEncoding);
                break;

            // SpreadsheetML files
            case TEMPLATE_TYPE_EXCEL_XML:
                Checks.trap();
                parser = new net.evsavo.format.excel.SpreadsheetMLReader();
                break;

            case TEMPLATE_TYPE_WORD_11:
                parser = new net.evsavo.format.OpenXmlParser(7, flags);
                break;

            // Word files
            case TEMPLATE_TYPE_DOCX:
            case TEMPLATE_TYPE_DOCM:
                parser = new net.evsavo.format.OpenXmlParser(8, flags);
                break;

            // Excel files
            case TEMPLATE_TYPE_XLSX:
            case TEMPLATE_TYPE_XLSM:
                parser = new net.evsavo.format.OpenXmlParser(9, flags);
                break;

            // PowerPoint files
            case TEMPLATE_TYPE_PPTX:
            case TEMPLATE_TYPE_PPTM:
                Checks.trap();
                parser = new net.evsavo.format.OpenXmlParser(10, flags);
                break;

            // unknown
            default:
                break;
            }

        // still no parser, so we detect the format from the first bytes
        if (parser == null)
            {
            // a PDF becomes the body of the document.
            if (bread > 4 && tmpb[0] == '%' && tmpb[1] == 'P' && tmpb[2] == 'D' && tmpb[3] == 'F')
                {
                // A stream starting with "%PDF" becomes a single ElementPdf body marked as
                // template format 8. It returns early, so title, locale, validation and the
                // template walker are all skipped.
                docToken = new Document();
                docToken.getHeader().setTemplateFormat(8);
                ElementPdf pdf = new ElementPdf(null, is);

                docToken.addBody(pdf);
                docToken.getHeader().headerComplete(true);
                return docToken;
                }
            // "PK\3\4" marks a zip archive. Format 0 lets OpenXmlParser detect the kind itself.
            if (bread > 4 && tmpb[0] == 'P' && tmpb[1] == 'K' && tmpb[2] == '\3' && tmpb[3] == '\4')
                {
                // a zip file - the OpenXML parser throws if it is not one of its formats.
                parser = new net.evsavo.format.OpenXmlParser(0, flags);
                }
            else
                {
                // we have to sniff the input...
                String firstLine = bread > 0 ? new String(tmpb, 0, bread).toLowerCase().trim() : "<html>";

                if (rtfEnabled && firstLine.startsWith("{\\rtf"))
                    parser = new RtfParser(flags);
                else if (firstLine.startsWith("<?xml") || (firstLine.length() > 9 && firstLine.substring(3, 8).equals("<?xml")))
                    {
                    // XML with neither "<workbook" nor the Excel mso-application instruction is
                    // HTML when it contains "<html", else it is read as format 7
                    // (TEMPLATE_TYPE_WORD_11).
                    if (firstLine.indexOf("<workbook") == -1 && firstLine.indexOf("<?mso-application progid=\"excel.sheet\"?>") == -1)
                        {
                        if (firstLine.indexOf("<html") != -1)
                            parser = new net.evsavo.format.htm.parse.HtmlTemplateParser(header2, baseURL, fileEncoding);
                        else
                            parser = new net.evsavo.format.OpenXmlParser(7, flags);
                        }
                    else
                        parser = new net.evsavo.format.excel.SpreadsheetMLReader();
                    }
                else if (rtfEnabled && firstLine.indexOf("\\rtf\\") >= 0)
                    {
                    Checks.trap();
                    parser = new RtfParser(flags);
                    }
                else if (firstLine.indexOf("<?xml") >= 0)
                    {
                    Checks.trap();
                    if (firstLine.indexOf("<workbook") == -1 && firstLine.indexOf("<?mso-application progid=\"excel.sheet\"?>") == -1)
                        parser = new net.evsavo.format.OpenXmlParser(7, flags);
                    else
                        {
                        Checks.trap();
                        parser = new net.evsavo.format.excel.SpreadsheetMLReader();
                        }
                    }
                else if (rtfEnabled && firstLine.indexOf("\\rtf") != -1)
                    parser = new RtfParser(flags);
                else if (firstLine.indexOf("<html>") != -1)
                    parser = new net.evsavo.format.htm.parse.HtmlTemplateParser(header2, baseURL, fileEncoding);
                else if (bread > 2 && tmpb[0] == (byte)0xD0 && tmpb[1] == (byte)0xCF)
                    throw new TemplateParseException("Acme can not parse doc, ppt, or xls files. Please use docx, xlsx, or pptx");
                else if (bread > 2 && tmpb[0] == 'P' && tmpb[1] == 'K')
                    throw new TemplateParseException("Acme can not parse zip files (except docx, pptx, & xlsx files)");
                else
                    // anything else is treated as HTML.
                    parser = new net.evsavo.format.htm.parse.HtmlTemplateParser(header2, baseURL, fileEncoding);
                }
            }
        // parser is non-null here, because every detection path assigns one, throws or returns.
        parser.parse(is);
        // Title, subject and keywords set on this report override the template's values only when
        // they are non-empty.
        if (getTitle() != null && getTitle().length() > 0)
            parser.getDocument().getHeader().setTitle(getTitle());
        if (getSubject() != null && getSubject().length() > 0)
            parser.getDocument().getHeader().setSubject(getSubject());
        if (getKeywords() != null && getKeywords().length() > 0)
            parser.getDocument().getHeader().setKeywords(getKeywords());
        net.evsavo.document.DocumentValidator.validate(parser.getDocument());

        // if we do not have a locale assigned, use the one found in the template, else the OS locale.
        if (locale == null)
            {
            locale = parser.getDocument().getHeader().getCharProps().getLang().getLatin().getValue();
            if (locale == null)
                {
                Checks.trap();
                locale = Locale.getDefault();
                }
            }
        else
            {
            // set the report locale on the template.
            parser.getDocument().getHeader().getCharProps().getLang().getLatin().setValue(locale);
            parser.getDocument().getHeader().getCharProps().getLang().getBidi().setValue(locale);
            parser.getDocument().getHeader().getCharProps().getLang().getEastAsia().setValue(locale);
            }

        // markers are removed when the template's Office format differs from the report's Office format.
        Document doc = parser.getDocument();
        boolean removeMarkers = (doc.getHeader().isDocxTemplate() && (getReportType() == 9 || getReportType() == 10)) ||
            (doc.getHeader().isExcelTemplate() && (getReportType() == 8 || getReportType() == 10)) ||
            (doc.getHeader().isPowerPointTemplate() && (getReportType() == 8 || getReportType() == 9));
        // The third argument is true for RTF templates (format 1). The fourth is true for Excel
        // templates whose report is not a ProcessXlsx.
        doc = RelateNodeVisitor.process(doc, removeUnusedFormats, parser.getDocument().getHeader().getTemplateFormat() == 1,
            parser.getDocument().getHeader().isExcelTemplate() && !(this instanceof ProcessXlsx), removeMarkers);
        net.evsavo.document.DocumentValidator.validate(doc);

        // The document is validated after every transforming step, so a fault is caught at the
        // step that caused it.
        doc = ReportTemplateWalker.process(this, doc, debugMode, nameList);
        net.evsavo.document.DocumentValidator.validate(doc);

        return doc;
        }


    // returns THE template properties...
    public static TemplateInfo getTemplateMetrics(InputStream is) throws SetupException, TemplateParseException, DataSourceException, IOException, TagException, AlreadyProcessedException,
        OutputLimitationException
        {
        initialize();

        // A ProcessTxt is used only to parse the template. It is unregistered here because
        // processComplete never runs for it.
        ProcessReport report = new ProcessTxt(is);
        report.flags |= 1;
        report.processSetup();
        TemplateInfo info = TemplateInfoBuilder.buildTemplateInfo(report.docToken);
        unregister(report);

        return info;
        }


    // removes tags from the template (does not touch the datasource).
    public static void clean(InputStream is, OutputStream o, int format, boolean remUnusedFormats, int writeTags, CleanDatasource[] datasources, int mode, int templateVer)
        throws SetupException, TemplateParseException, DataSourceException, IOException, TagException, AlreadyProcessedException, OutputLimitationException
        {
        ProcessReport report;
        switch (format)
            {
            // The format values match TEMPLATE_TYPE_DOCX/DOCM, XLSX/XLSM and PPTX. PPTM (13) is
            // rejected.
            case 8:
            case 12:
                report = new ProcessDocx(is, o);
                break;
            case 9:
            case 11:
                report = new ProcessXlsx(is, o);
                break;
            case 10:
                report = new ProcessPptx(is, o);
                break;

            default:
                Checks.trap();
                throw new IllegalArgumentException("unsupported output type " + format);
            }
        // setCopyMetadata does nothing in this base class; any effect comes from the subclass.
        report.setCopyMetadata(2);
        report.setRemoveUnusedFormats(remUnusedFormats);
        report.setWriteTags(writeTags);
        if (templateVer > 0)
            report.setTemplateVersion(templateVer);

        // The order is fixed: setup parses, cleanSelects rewrites tags, processComplete writes to
        // o, and close releases the document.
        report.processSetup();
        report.cleanSelects(datasources, mode);
        report.processComplete();
        report.close();
        }


    // This creates a schema that describes this document.
    public void buildSchema(OutputStream o) throws IOException, DataSourceException, TagException, AlreadyProcessedException
        {
        // A schema can be built only between processSetup and processComplete.
        if (!setupDone || completed)
            throw new AlreadyProcessedException(2);

        GetSchemaVisitor.process(docToken, o);
        }

    /**
     * @param handler the event handler.
     */
    public void setEventHandler(EvsavoEventHandler handler)
        {
        eventHandler = handler;
        }

    /**
     * @return the event handler.
     */
    public EvsavoEventHandler getEventHandler()
        {
        return eventHandler;
        }

    /**
     * @return The handler to debug this.
     */
    public IDebugHandler getDebugHandler()
        {
        return debugHandler;
        }

    /**
     * Sets the handler to debug this.
     * @param debugHandler The handler to debug this.
     */
    public void setDebugHandler(IDebugHandler debugHandler)
        {
        this.debugHandler = debugHandler;
        }


    /* Removes/mogrifies the selects. A value attribute becomes the tag's node, prefixed with a quote unless it is
     * already quoted; an evaluate/test attribute becomes the node, prefixed with = unless it already is an expression.
     * If the datasource removes quotes, quotes or # around ${...} are stripped.
     */
    public void cleanSelects(CleanDatasource[] datasources, int removeMode) throws AlreadyProcessedException
        {
        if (!setupDone || completed)
            throw new AlreadyProcessedException(3);

        // Mode 0 leaves the template untouched. Only mode 2 also strips wrappers around tokens
        // whose name starts with "_"; the other modes keep them.
        if (removeMode == 0)
            return;

        ElementCursor ec = new ElementCursor(docToken);
        while (ec.hasNext())
            {
            Element el = ec.next();
            if (!(el instanceof BaseTag))
                continue;

            BaseTag tag = (BaseTag)el;
            String dsName = tag.getDatasource();
            if (dsName == null)
                dsName = "";
            CleanDatasource cleanDs = null;
            for (int j = 0; j < datasources.length; j++)
                {
                // A null entry in datasources matches tags with no datasource name or an empty
                // one. The first matching entry wins, so duplicate names after it are never used.
                if ((datasources[j] != null && dsName.equals(datasources[j].getName())) || (datasources[j] == null && dsName.length() == 0))
                    {
                    cleanDs = datasources[j];
                    break;
                    }
                }

            if (cleanDs != null)
                {
                if (cleanDs.getType() != CleanDatasource.TYPE_OTHER)
                    {
                    if (tag.containsAttribute("value"))
                        {
                        String sel = tag.getAttribute("value");
                        // ask if it has quotes and automatically assumes not SQL if no quotes, else uses selector.
                        int mode = cleanDs.getQueryMode(sel, tag.getXmlType() != 14 && tag.getXmlType() != 26);
                        // Every value except one that already starts with a quote gets a leading
                        // quote. This includes values that start with = or !, because getQueryMode
                        // returns 2 or 0 for those.
                        if (mode != 1)
                            sel = "'" + sel;
                        tag.getAttributes().remove("value");
                        tag.setNode(sel);
                        }
                    if (tag.containsAttribute("evaluate") || tag.containsAttribute("test"))
                        {
                        Checks.trapIf(tag.containsAttribute("test"));
                        String key = tag.containsAttribute("evaluate") ? "evaluate" : "test";
                        String sel = tag.getAttribute(key);
                        // ask if it is already an expression, else uses selector.
                        int mode = cleanDs.getQueryMode(sel, tag.getXmlType() != 14 && tag.getXmlType() != 26);
                        // Every evaluate/test value except one that already starts with = gets a
                        // leading =. A quoted value (mode 1) therefore becomes "='...".
                        if (mode != 2)
                            sel = "=" + sel;
                        else
                            Checks.trap();
                        tag.getAttributes().remove(key);
                        tag.setNode(sel);
                        }
                    }

                // Quote stripping runs for every tag whose datasource matched, including
                // TYPE_OTHER sources whose attributes were left alone above.
                if (!cleanDs.isRemoveQuotes())
                    continue;

                String nt = tag.getNode();
                if (nt == null || nt.length() == 0)
                    continue;

                // Each pass looks for the next "${" from start, and the loop's start++ steps past
                // a token that was left alone. An unclosed "${" ends the scan.
                for (int start = 0; ; start++)
                    {
                    start = nt.indexOf("${", start);
                    if (start == -1)
                        break;
                    int end = nt.indexOf("}", start + 1);
                    if (end == -1)
                        break;
                    // Strips only when the token has a matching pair around it: single quotes on
                    // both sides, or # on both sides. start > 0 ensures there is a character
                    // before the token, and end + 1 <= length - 1 ensures there is one after it.
                    if (start > 0 && end + 1 <= nt.length() - 1 && (nt.charAt(start - 1) == '\'' && nt.charAt(end + 1) == '\'' || nt.charAt(start - 1) == '#' && nt.charAt(end + 1) == '#'))
                        {
                        // dont strip if has param or orig content
                        if (removeMode != 2 && nt.charAt(start + 2) == '_')
                            continue;

                        // Rebuilds the node without the two wrapper characters. For "x='${a}'y",
                        // start is 3 and end is 6, so it keeps "x=", "${a}" and "y", giving
                        // "x=${a}y".
                        StringBuffer sb = new StringBuffer();
                        Checks.trapIf(start <= 1);
                        if (start > 1)
                            sb.append(nt.substring(0, start - 1));
                        sb.append(nt.substring(start, end + 1));
                        Checks.trapIf(end + 2 >= nt.length());
                        if (end + 2 < nt.length())
                            sb.append(nt.substring(end + 2));
                        nt = sb.toString();
                        // Moves start back so that, after the loop's start++, the search resumes
                        // one position to the left, where the token now sits. The rewritten token
                        // is therefore examined again, and a doubled wrapper such as "''${a}''" is
                        // stripped twice.
                        start -= 2;
                        }
                    }
                tag.setNode(nt);
                }
            }
        }


    /** Colors paragraph & cell backgrounds by their keep settings, to help narrow down layout problems. */
    public void colorize() throws AlreadyProcessedException
        {
        if (!setupDone || completed)
            throw new AlreadyProcessedException(3);

        Background bg;
        ElementRow lastRow = null;
        ElementCursor ec = new ElementCursor(docToken);
        while (ec.hasNext())
            {
            Element el = ec.next();
            if (el instanceof ElementCell)
                {
                ElementCell cell = (ElementCell)el;
                bg = cell.getProps().getBackground();

                // lastRow is the most recent ElementRow the cursor passed, which is the row
                // holding this cell.
                boolean isHead = lastRow.getIsHeader().getValue() || lastRow.getProps().getKeepTogether().getValue() || lastRow.getProps().getKeepWithNext().getValue();
                boolean stopsMe = false;

                // if any paragraph in the cell says keep with next or together, the cell does.
                while (ec.hasNext())
                    {
                    el = ec.next();
                    if (el instanceof ElementCellEnd)
                        break;
                    if (!(el instanceof ElementPara))
                        continue;
                    ElementPara ep2 = (ElementPara)el;
                    if (ep2.getProps().getKeepTogether().getValue() || ep2.getProps().getKeepWithNext().getValue())
                        {
                        stopsMe = true;
                        break;
                        }
                    }

                if (!isHead && !stopsMe)
                    {
                    // no keep settings: green
                    applyColor(bg, (int)(Math.random() * 32), 127 + (int)(Math.random() * 128), (int)(Math.random() * 32));
                    }
                else
                    {
                    // keep settings: red for the row, blue for the paragraphs.
                    applyColor(bg, isHead ? 127 + (int)(Math.random() * 128) : (int)(Math.random() * 32), (int)(Math.random() * 32),
                        stopsMe ? 127 + (int)(Math.random() * 128) : (int)(Math.random() * 32));
                    }
                continue;
                }

            // Only top-level paragraphs (depth 0) are colored. Nested ones were either consumed
            // with their cell or are skipped.
            if (el instanceof ElementPara && ec.getDepth() == 0)
                {
                ElementPara ep = (ElementPara)el;
                boolean stopsMe = ep.getProps().getKeepTogether().getValue() || ep.getProps().getKeepWithNext().getValue();
                bg = ep.getProps().getBackground();

                if (stopsMe)
                    {
                    // keep settings: blue
                    applyColor(bg, (int)(Math.random() * 32), (int)(Math.random() * 32), 127 + (int)(Math.random() * 128));
                    }
                else
                    {
                    // no keep settings: green
                    applyColor(bg, (int)(Math.random() * 32), 127 + (int)(Math.random() * 128), (int)(Math.random() * 32));
                    }

                // Looks ahead for a paragraph, a char run, a tag, then a paragraph or table, and
                // overrides the color when it finds that pattern. The elements read here are
                // consumed and not seen again by the outer loop.
                if (ec.hasNext())
                    {
                    el = ec.next();
                    if (el instanceof ElementChar && ec.hasNext())
                        {
                        el = ec.next();
                        if (el instanceof BaseTag && ec.hasNext())
                            {
                            el = ec.next();
                            if (el instanceof ElementPara || el instanceof ElementTable)
                                {
                                if (stopsMe)
                                    {
                                    // keep settings: magenta
                                    applyColor(bg, 127 + (int)(Math.random() * 128), (int)(Math.random() * 32), 127 + (int)(Math.random() * 128));
                                    }
                                else
                                    {
                                    // no keep settings: red
                                    applyColor(bg, 127 + (int)(Math.random() * 128), (int)(Math.random() * 32), (int)(Math.random() * 32));
                                    }
                                }
                            }
                        }
                    }
                continue;
                }

            if (el instanceof ElementRow)
                lastRow = (ElementRow)el;
            }
        }

    private void applyColor(Background bg, int r, int g, int b)
        {
        // Resets the background first, so any pattern or color from the template is dropped before
        // the solid color is set.
        bg.reset();
        // Doubles each channel until the sum reaches 96, lifting a zero channel to 1 first so it
        // can grow. For example, (10, 20, 5) sums to 35, becomes (20, 40, 10) at 70, then (40, 80,
        // 20) at 140.
        while (r + g + b < 96)
            {
            r = Math.min(255, Math.max(r, 1) * 2);
            g = Math.min(255, Math.max(g, 1) * 2);
            b = Math.min(255, Math.max(b, 1) * 2);
            }
        // Halves each channel until the sum is at most 672, keeping the color off near-white. For
        // example, (255, 255, 200) sums to 710 and becomes (127, 127, 100).
        while (r + g + b > 672)
            {
            r /= 2;
            g /= 2;
            b /= 2;
            }

        bg.getColorBackground().setValue(new RgbColor(r, g, b));
        bg.setBackPattern(0);
        }

    /**
     * Applies a datasource to the report. This can be called multiple times.
     * @param dataSource the source of the data for the report (XML, SQL, etc.).
     * @param datasourceName name of the datasource or null if this is the only datasource.
     * @throws IOException if there is a problem retrieving the data.
     * @throws DataSourceException if there is a problem with the data.
     * @throws TagException if there is a problem with a tag.
     * @throws AlreadyProcessedException if the report is ended or not setup yet.
     * @throws OutputLimitationException if not allowed to create this much of the report.
     */
    public void processData(DataSourceProvider dataSource, String datasourceName) throws IOException, TagException, AlreadyProcessedException, DataSourceException,
        net.evsavo.format.TemplateParseException, OutputLimitationException
        {
        // A null name gives a null list, which the other overload treats as one unnamed ""
        // datasource. A null dataSource makes that overload throw.
        ArrayList dsp = null;
        if (dataSource != null)
            {
            dsp = new ArrayList();
            dsp.add(dataSource);
            }
        ArrayList dsn = null;
        if (datasourceName != null)
            {
            dsn = new ArrayList();
            dsn.add(datasourceName);
            }

        processData(dsp, dsn);
        }

    /**
     * Applies datasources to the report. This can be called multiple times.
     * @param dataSources the source of the data for the report (XML, SQL, etc.). Indexed to match datasourceNames.
     * @param datasourceNames names of the datasources, or null for a single unnamed datasource. Indexed to match dataSources.
     * @throws IOException if there is a problem retrieving the data.
     * @throws DataSourceException if there is a problem with the data.
     * @throws TagException if there is a problem with a tag.
     * @throws IllegalArgumentException if dataSources is null or a custom datasource is not licensed.
     * @throws AlreadyProcessedException if the report is ended or not setup yet.
     * @throws OutputLimitationException if not allowed to create this much of the report.
     */
    public void processData(ArrayList dataSources, ArrayList datasourceNames) throws IOException, TagException, AlreadyProcessedException, DataSourceException,
        net.evsavo.format.TemplateParseException, OutputLimitationException
        {
        if (!setupDone || completed)
            throw new AlreadyProcessedException(3);

        if (dataSources == null)
            throw new IllegalArgumentException("data is null");

        // Non-Enterprise, non-development licenses accept only providers whose lowercased class
        // name contains "net.evsavo.datasource.".
        if (!license.isEnterprise() && !licenseLevel.isDevelopment())
            {
            for (int ii = 0; ii < dataSources.size(); ii++)
                {
                if (!((DataSourceProvider)dataSources.get(ii)).getClass().getName().toLowerCase().contains("net.evsavo.datasource."))
                    throw new IllegalArgumentException("custom datasources can only be used in the Enterprise version. Provider: " + dataSources.get(ii).getClass().getName());
                }
            }

        if (datasourceNames == null)
            {
            datasourceNames = new ArrayList();
            datasourceNames.add("");
            }
        else
            {
            // Names are trimmed in place, so the caller's list is changed.
            for (int ii = 0; ii < datasourceNames.size(); ii++)
                datasourceNames.set(ii, ((String)datasourceNames.get(ii)).trim());
            }

        // the user data maps of all datasources are merged before the tags are applied.
        Map dm = new HashMap(dataMap);
        // Later sources' maps override earlier ones and the report's own values on a key clash.
        // The merged map is handed to the sources only when the report already holds user data.
        for (int i = 0; i < dataSources.size(); i++)
            dm.putAll(((DataSourceProvider)dataSources.get(i)).getMap());
        if (dataMap.size() > 0)
            {
            for (int i = 0; i < dataSources.size(); i++)
                ((DataSourceProvider)dataSources.get(i)).setMap(dm);
            }

        // The applier returns a new document and the old one is closed. Each call builds on the
        // result of the previous one.
        Document doc2 = DataSourceApplier.apply(dataSources, docToken, datasourceNames, this);
        docToken.close();
        docToken = doc2;
        dataMap.clear();
        dataMap.putAll(dm);

        net.evsavo.document.DocumentValidator.validate(docToken);

        // there should be an orderly open & close...
        for (int i = 0; i < dataSources.size(); i++)
            ((DataSourceProvider)dataSources.get(i)).close();

        // The count is by provider, so one call with three sources adds 3.
        numDatasources += dataSources.size();
        }


    /**
     * Allows the caller to update/create user defined xml documents (UDT).
     * @param updates the list of updates.
     * @throws IOException if the new XML can't be read.
     * @throws DataSourceException if the xml is bad
     * @throws TagException if a tag replacement is not possible.
     * @throws TemplateParseException
     * @throws OutputLimitationException
     */
    public void updatePods(UdtUpdate[] updates) throws DataSourceException, IOException, TagException, TemplateParseException, OutputLimitationException
        {
        // Unlike processData, this does not check setupDone or completed.
        Document doc2 = DataSourceApplier.applyUpdates(this, docToken, updates);
        docToken.close();
        docToken = doc2;

        net.evsavo.document.DocumentValidator.validate(docToken);
        }


    /**
     * Completes the report: final setup (watermarks, cells, charts, layout) and writes the output.
     * @throws IOException
     * @throws TagException
     * @throws AlreadyProcessedException
     * @throws DataSourceException
     * @throws LicenseException
     * @throws OutputLimitationException
     * @throws TemplateParseException
     */
    public void processComplete() throws IOException, TagException, AlreadyProcessedException, DataSourceException, LicenseException, OutputLimitationException,
        net.evsavo.format.TemplateParseException
        {
        if (!setupDone)
            throw new AlreadyProcessedException(4);
        if (completed)
            throw new AlreadyProcessedException(5);

        // completed is set before any work, so if a later step throws, the report cannot be
        // completed again.
        completed = true;

        // run the full license check once the daily count reaches the random threshold.
        if (reportsToday == checkThreshold)
            LicenseCheckerFull.verifyLicense(license, licenseLevel);

        session.ranReport();
        // the drag & drop setup run gets no watermark.
        if (!autoTagDragDrop && (license.isExpress() || license.isDemo() || licenseLevel.isDevelopment() || license.isTest() || (license.getWatermark() != null && license.getWatermark().length() > 0)))
            {
            String msg;
            if (license.getWatermark() != null && license.getWatermark().length() > 0)
                msg = license.getWatermark();
            else if (license.isTest())
                msg = "Report created by Acme test version - www.acme.example";
            else if (license.isExpress())
                msg = "Report created by Acme Express - www.acme.example";
            else if (licenseLevel.isDevelopment())
                msg = "Report created by Acme Developer System - www.acme.example";
            else
                msg = "Created by demo version of Acme - www.acme.example";

            switch (docToken.getHeader().getTemplateFormat())
                {
                // Excel templates (6, 9, 11) get two rows per table: a blank one and then the
                // message row. Each cell spans the last row's cells and width, or uses 1057 for an
                // empty table.
                case 6:
                case 9:
                case 11:
                    // add 2 rows to the end of each table that is not on the wr_data sheet...
                    boolean addHere = true;
                    ListIterator i = docToken.getBody().listIterator();
                    while (i.hasNext())
                        {
                        Element el = (Element)i.next();
                        if (el instanceof ElementWorksheet)
                            {
                            String nm = ((ElementWorksheet)el).getName();
                            // Only top-level body elements are scanned. Tables after a worksheet
                            // named "wr_data" (case-insensitive, trimmed) are skipped until the
                            // next worksheet.
                            addHere = nm == null || !nm.toLowerCase().trim().equals("wr_data");
                            }
                        else if (addHere && el instanceof ElementTable)
                            {
                            ElementTable table = (ElementTable)el;
                            for (int j = 0; j < 2; j++)
                                {
                                ElementRow row = new ElementRow();
                                ElementCell cell = new ElementCell();
                                cell.getProps().getAlignment().setValue('c');
                                if (table.getNumRows() > 0)
                                    {
                                    ElementRow lastRow = table.getLastRow();
                                    if (lastRow.getTrueNumCells() > 1)
                                        cell.setNumHorzMerge(lastRow.getTrueNumCells());
                                    cell.getProps().getWidth().getWidth().setValue(lastRow.calcRowWidth());
                                    }
                                else
                                    cell.getProps().getWidth().getWidth().setValue(1057);

                                ElementPara ep = new ElementPara(docToken);
                                ep.getProps().getAlignment().setValue('c');
                                cell.addBody(ep);
                                ElementChar ec = new ElementChar(ep);
                                ec.getFontSizeByRegion(0).setValue(18);
                                ep.getElementBody().append(ec);
                                if (j == 1)
                                    ep.getElementBody().append(new ElementText(msg));

                                row.addCell(cell);
                                table.addRow(row);
                                }
                            }
                        }

                    break;
                default:
                    // remove trailing breaks, sections & empty paragraphs before adding the watermark.
                    Element el = docToken.getBody().size() > 0 ? docToken.getBody().getLastElement() : null;
                    // Trailing breaks, sections and empty paragraphs are dropped so the watermark
                    // directly follows the last content.
                    while (docToken.getBody().size() > 0 && (el instanceof ElementBreak || el instanceof ElementSection || (el instanceof ElementPara && ((ElementPara)el).isEmpty())))
                        {
                        docToken.getBody().dropLast();
                        if (docToken.getBody().size() == 0)
                            break;
                        el = docToken.getBody().getLastElement();
                        }

                    // The message is framed by two empty centered 18 pt paragraphs.
                    append(null);
                    append(new ElementText(msg));
                    append(null);
                    break;
                }
            }

        // Cells are updated with the report locale before layout, since layout measures their
        // final text.
        docToken.updateCells(locale);

        // not updated when an Excel template goes to an XLSX report
        if (!docToken.getHeader().isExcelTemplate() || !(this instanceof ProcessXlsx))
            docToken.updateNativeCharts();

        // The data XML is finished before layout. dataStream is flushed, not closed, so the caller
        // can still read it through getDataStream.
        if (dataWriter != null)
            {
            dataWriter.getXmlWriter().finish();
            dataStream.flush();
            }

        // lay out the document.
        layout.ColumnLayoutEngine.process(this, docToken);
        // numPages holds its default of 1 until layout has run.
        numPages = docToken.getHeader().getNumPages();

        // Report type 2 is the one cast to ProcessPdfAPI in processSetup.
        if (getReportType() == 2)
            {
            // give every PDF form field a unique name.
            Map fieldNames = new HashMap();
            ElementCursor ec = new ElementCursor(docToken);
            while (ec.hasNext())
                {
                Element el = ec.next();
                if (!(el instanceof NamedElement))
                    continue;

                NamedElement ne = (NamedElement)el;
                String nm = ne.getName();

                // The first use of a name keeps it. Empty or repeated names get a generated
                // prefix_N name.
                boolean nameit = nm == null || nm.length() == 0;
                if (!nameit)
                    {
                    if (!fieldNames.containsKey(nm))
                        {
                        fieldNames.put(nm, "");
                        continue;
                        }
                    }
                if (nameit)
                    {
                    if (el instanceof TextFormField)
                        nm = "textbox";
                    else if (el instanceof ChoiceFormField)
                        nm = "list";
                    else if (el instanceof CheckableElement)
                        nm = "checkbox";
                    else
                        nm = "field";
                    }

                while (true)
                    {
                    // The suffix is drawn from 1..(2 * size + 2), so with 3 names taken it comes
                    // from 1..8. The range always exceeds the names already taken, so the loop
                    // finds a free suffix.
                    String val = nm + '_' + (random.nextInt(fieldNames.size() * 2 + 2) + 1);
                    if (fieldNames.containsKey(val))
                        continue;

                    fieldNames.put(val, "");
                    ne.setName(val);
                    break;
                    }
                }
            }

        // type 0 has no output.
        if (getReportType() != 0)
            {
            OutputBuilder ob = OutputBuilder.create(docToken, this, outputStream);

            new OutputWriter(docToken, ob).write();
            }
        // The output is flushed, not closed. close() closes it only when this report created it.
        outputStream.flush();

        // The session check and unregister run only after a successful write. If processComplete
        // fails, close() still unregisters.
        session.checkLicense();
        unregister(this);

        if (log.isDebugEnabled())
            log.debug("report completed");
        }


    /**
     * Used to add watermarks.
     * @param t the text to append.
     */
    private void append(ElementText t)
        {
        // Each call appends a centered paragraph with an 18 pt char run at the end of the body. A
        // null t gives an empty paragraph.
        ElementStack es = new ElementStack(docToken.getBody());

        ElementPara ep = new ElementPara(docToken);
        ep.getProps().getAlignment().setValue('c');
        es.addElement(ep);
        ElementChar ec = new ElementChar(ep);
        ec.getFontSizeByRegion(0).setValue(18);
        es.addElement(ec);
        if (t != null)
            es.addElement(t);
        es.addElement(new ElementParaEnd(ep));
        }


    /**
     * Returns information on each import call from the template. Null if not tracking
     * imports, else array of ImportInfo's (0 length means no imports). See setTrackImports.
     * @return information on each import call from the template.
     * @see #setTrackImports(boolean)
     * @see #isTrackImports()
     */
    public ImportInfo[] getImportInfo()
        {
        if (importInfo == null)
            return null;
        return (ImportInfo[])importInfo.toArray(new ImportInfo[importInfo.size()]);
        }

    public void addImportInfo(List i)
        {
        importInfo.addAll(i);
        }


    // ========================   essential output creation methods ==============================


    /**
     * @return The output stream with all the data written to it.
     * @throws AlreadyProcessedException If you haven't processed the report yet.
     */
    public OutputStream getReport() throws AlreadyProcessedException
        {
        if (!completed)
            throw new AlreadyProcessedException(6);
        return outputStream;
        }


    /**
     * Runs processSetup, processData with the constructor's datasource, and processComplete.
     *@throws LicenseException if there is a problem with the license (missing, can't parse, ip address mismatch, etc.)
     *@throws IllegalArgumentException if no datasource was passed to the constructor.
     *@throws AlreadyProcessedException if report has already been created.
     *@throws TagException if there is some error in the tags (where applicable).
     *@throws DataSourceException if there is a problem with the data.
     * @throws OutputLimitationException if not allowed to create this much of the report.
     * @throws TemplateParseException
     */
    public void process() throws LicenseException, IOException, net.evsavo.format.TemplateParseException, IllegalArgumentException, TagException, AlreadyProcessedException,
        DataSourceException, OutputLimitationException
        {
        // Only the constructors that take a datasource set dataProvider. It is applied under the
        // name "".
        if (dataProvider == null)
            throw new IllegalArgumentException("cannot call process with a multiple data-source constructor");
        processSetup();
        processData(dataProvider, "");
        processComplete();
        }


    //=============================    various interesting params =========================

    /**
     * processes a font name and returns the appropriate alias entry for it.
     * @param dh doc header with the font table to use
     * @param alias the font name given in the template.
     * @return the font name found in the font table, else the alias.
     */
    public String adjustFontName(DocHeader dh, String alias)
        {
        FontAttributes fa = dh.getFont(alias);
        if (fa == null)
            return alias;
        return fa.getName();
        }

    /**
     * processes a font size and returns the best match size. This is the base version that just does pass through.
     * @param points the number
     * @return the recommended size
     */
    public int adjustFontSize(int points)
        {
        return points;
        }


    //=============  internal classes & methods =========================

    public void close()
        {
        // A stream passed in by the caller is left open. Close errors are ignored.
        if (ownsStream && outputStream != null)
            {
            try
                {
                outputStream.close();
                }
            catch (IOException ex)
                {
                }
            outputStream = null;
            }

        if (docToken != null)
            {
            docToken.close();
            docToken = null;
            }

        // It is safe to call after processComplete, because unregister does nothing for a report
        // that is no longer registered.
        unregister(this);
        }


    /**
     * Describes a datasource for cleanSelects.
     */
    public static class CleanDatasource
        {
        public static final int TYPE_OTHER = 0;
        public static final int TYPE_SQL = 1;
        public static final int TYPE_XML = 2;
        private int type;
        private String name;
        private boolean removeQuotes;

        public CleanDatasource(int type, String name, boolean removeQuotes)
            {
            this.type = type;
            this.name = name;
            this.removeQuotes = removeQuotes;
            }

        public int getType()
            {
            return type;
            }

        // -1 if null, 1 if quoted ('), 2 if an expression (=), else 0 for a select.
        public int getQueryMode(String query, boolean singleValue)
            {
            // The prefix checks run before the type switch, so a leading ', = or ! decides the
            // mode the same way for every datasource type.
            if (query == null)
                return -1;
            if (query.startsWith("'"))
                return 1;
            if (query.startsWith("="))
                return 2;
            if (query.startsWith("!"))
                return 0;
            switch (type)
                {
                // For SQL sources, text that StringUtil.isSqlSelect rejects counts as quoted (1).
                // TYPE_OTHER and unknown types always return 0 here.
                case 1:
                    if (StringUtil.isSqlSelect(query))
                        return 0;
                    return 1;
                case 2:
                    if (StringUtil.isXPathSelect(query, singleValue))
                        return 0;
                    return 1;
                default:
                    return 0;
                }
            }

        public String getName()
            {
            return name;
            }

        public boolean isRemoveQuotes()
            {
            return removeQuotes;
            }
        }


    /**
     * Information on how to move from this template to a subtemplate.
     */
    public static class DrillDownTemplate
        {
        // full path to the pipe we will accept template requests on.
        private String pipeName;
        // location of the master template directory, after canonicalization.
        private String templateDir;
        // guid
        private String guid;

        public DrillDownTemplate(String templateDir, String pipeName, String guid)
            {
            this.pipeName = pipeName;
            this.guid = guid;

            // A null templateDir, or one for which pathKind returns 4, is kept as given. Others
            // are canonicalized, falling back to the absolute path on IOException, and end with a
            // separator.
            if (templateDir == null || FileUtils.pathKind(templateDir) == 4)
                {
                this.templateDir = templateDir;
                return;
                }
            try
                {
                this.templateDir = new File(templateDir).getCanonicalPath();
                }
            catch (IOException ex)
                {
                this.templateDir = new File(templateDir).getAbsolutePath();
                }
            if (this.templateDir.charAt(this.templateDir.length() - 1) != File.separatorChar)
                this.templateDir = this.templateDir + File.separatorChar;
            }

        /** the directory of the master template */
        public String getTemplateDir()
            {
            return templateDir;
            }

        /** the name of the pipe to connect to the master & ask for template names */
        public String getPipeName()
            {
            return pipeName;
            }

        /** the guid we send to the master when requesting a new template */
        public String getGuid()
            {
            return guid;
            }
        }


    // information on the XML used to create the data.
    static class DataWriter
        {
        // the writer with the data.
        private net.evsavo.env.xml.XmlStreamWriter xmlWriter;
        // the xml data element we would append to.
        private net.evsavo.env.xml.XmlElementBuilder dataElement;


        private DataWriter(net.evsavo.env.xml.XmlStreamWriter xmlWriter, net.evsavo.env.xml.XmlElementBuilder dataElement)
            {
            this.xmlWriter = xmlWriter;
            this.dataElement = dataElement;
            }

        public net.evsavo.env.xml.XmlStreamWriter getXmlWriter()
            {
            return xmlWriter;
            }

        public net.evsavo.env.xml.XmlElementBuilder getDataElement()
            {
            return dataElement;
            }
        }
    }
