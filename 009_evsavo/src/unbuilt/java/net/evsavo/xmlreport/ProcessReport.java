package net.evsavo.xmlreport;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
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
import java.util.UUID;

import net.evsavo.chart.ChartRenderer;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.debug.IDebugHandler;
import net.evsavo.document.AssertDocBody;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.HorzAlignProperty;
import net.evsavo.document.LangProperty;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementPdf;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.IElementForm;
import net.evsavo.document.element.IElementFormCheckBox;
import net.evsavo.document.element.IElementFormDropDown;
import net.evsavo.document.element.IElementFormText;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.DataConnectionException;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.LicenseChecker;
import net.evsavo.env.LicenseLoader;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.EvsavoException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.XmlLibraryChecker;
import net.evsavo.env.license.LicenseServer;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlWriterFactory;
import net.evsavo.format.DocumentParser;
import net.evsavo.format.IOutputBuilderEngine;
import net.evsavo.format.OutputBuilder;
import net.evsavo.format.OutputDriver;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.TemplateParser;
import net.evsavo.format.htm.parse.HtmlParser;
import net.evsavo.format.pptx.PptxOutputBuilder;
import net.evsavo.format.wordml.WordMLOutputBuilder;
import net.evsavo.format.xlsx.XlsxOutputBuilder;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;
import net.evsavo.trace.Trace;
import net.evsavo.util.IoUtils;
import net.evsavo.util.License;
import net.evsavo.util.LicenseException;
import net.evsavo.util.OfficeToPdfEngine;
import net.evsavo.util.StringUtils2;
import net.evsavo.util.xml.XmlDocumentWriter;
import net.evsavo.util.xml.XmlWriter;
import net.evsavo.xmlreport.errorhandling.ErrorHandler;
import net.evsavo.xmlreport.errorhandling.ErrorInfo;
import net.evsavo.xmlreport.layout.DocumentLayout;
import net.evsavo.xmlreport.layout.DocumentPreparer;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * This class abstracts the creation and manipulation of the report processor.
 */
public abstract class ProcessReport implements ProcessReportAPI {
    /**
     * Used for statsThreshold and the development license check. Form names and the
     * failed-response bytes use nonceRandom.
     */
    static final private Random random = new Random();

    /**
     * Major version of the engine.
     */
    final static private int defaultTemplateVersion = 15;

    /**
     * Minor version of the engine.
     */
    final static private int minorVersion = 2;
    /**
     * Release number of the engine.
     */
    final static private int releaseVersion = 250;

    /**
     * Last part of the version string; always zero.
     */
    final static private int unusedZero = 0;

    /**
     * Static report type for reports we cannot process.
     */
    public final static int TEMPLATE_TYPE_UNKNOWN = 0;
    /**
     * Template type for HTML templates.
     */
    public final static int TEMPLATE_TYPE_HTML = 3;
    /**
     * Template type for Excel XML files.
     */
    public final static int TEMPLATE_TYPE_EXCEL_XML = 6;
    /**
     * Template type for Word/WordML files.
     */
    public final static int TEMPLATE_TYPE_WORD_11 = 7;
    /**
     * Template type for OpenXML Word files (.docx).
     */
    public final static int TEMPLATE_TYPE_DOCX = 8;
    /**
     * Template type for OpenXML Excel files (.xlsx).
     */
    public final static int TEMPLATE_TYPE_XLSX = 9;
    /**
     * Template type for OpenXML PowerPoint files (.pptx).
     */
    public final static int TEMPLATE_TYPE_PPTX = 10;
    /**
     * Template type for OpenXML Excel files with macros (.xlsm).
     */
    public final static int TEMPLATE_TYPE_XLSM = 11;
    /**
     * Template type for OpenXML Word files with macros (.docm).
     */
    public final static int TEMPLATE_TYPE_DOCM = 12;
    /**
     * Template type for OpenXML PowerPoint files with macros (.pptm).
     */
    public final static int TEMPLATE_TYPE_PPTM = 13;

    /**
     * Report title that marks a template processed for drag and drop auto-tagging. Such reports skip the demo
     * day limits and the license footer.
     */
    final static private String autoTagDragDropName = "_AUTO_TAG_DRAG_DROP_";

    /**
     * True if the report title is autoTagDragDropName.
     */
    private boolean autoTagDragDrop = false;

    /**
     * The source of the data. Set in the {@link ProcessReport} constructor or null
     * if data sources are being added incrementally.
     */
    private DataSourceProvider dataSourceProvider = null;

    /**
     * The number of datasources processed so far.
     */
    protected int numDatasources = 0;

    /**
     * The template we are processing.
     */
    private InputStream inputStream = null;

    /**
     * The generated report.
     */
    private OutputStream outputStream = null;

    /**
     * True if we created the output stream and so close it ourselves.
     */
    private boolean ownsOutput = false;

    /**
     * The parsed template, contains all document, field, table, and other information.
     */
    protected Document docToken = null;

    /**
     * Optional debug handler.
     */
    private IDebugHandler debugHandler = null;

    /**
     * Flags passed to the template parser.
     */
    private int copyMetadataFlags = 0;

    /**
     * Set to true to processes all user tags, ignoring only those with surround=off set.
     */
    private boolean debugMode = false;

    /**
     * The charset used.
     */
    private int charset = 1;

    /**
     * The locale of the report to create. This locale is used for any formatting such as number or date displaying.
     */
    private Locale locale = LOCALE_DEFAULT;

    /**
     * The default locale, loaded once from the report.locale property.
     */
    private static Locale defaultLocale = null;

    /**
     * True once defaultLocale has been loaded.
     */
    private static boolean defaultLocaleLoaded = false;

    /**
     * True once processSetup has been called.
     */
    private boolean setupDone = false;

    /**
     * True if we have done processComplete.
     */
    private boolean completed = false;

    /**
     * True after shutdown() has been called.
     */
    private static boolean shutDown = false;

    /**
     * Report title.
     */
    private String title = "";

    /**
     * Report subject.
     */
    private String subject = "";

    /**
     * Report keywords.
     */
    private String keywords = "";

    /**
     * The number of pages in the document.
     */
    private int numPages = 1;

    /**
     * Any event handlers specifically registered for this object.
     */
    private EvsavoEventHandler eventHandler;

    /**
     * The output builder engine (typically OfficeToPdfEngine).
     */
    private static IOutputBuilderEngine outputBuilderEngine;

    /**
     * Values that are shared between datasources.
     */
    private Map sharedDataMap = new HashMap();

    /**
     * The default chart provider.
     */
    private static ChartRenderer chartProvider = null;

    /**
     * The directory (including ending slash) used to find any external files imported
     * such as images or datasources.
     */
    private String baseDirectory = null;

    /**
     * Info on a set of parameters to use for this template, or null if we don't use a drill down template.
     */
    private DrillDownTemplate drillDownInfo = null;

    /**
     * Determines whether to write out the tags or the raw fields.
     */
    private int writeTags = 2;

    /**
     * If true, ${pod:frame=... tags are maintained in the output.
     */
    private boolean preservePodFraming = false;

    /**
     * Passed to loadTemplate by processSetup, so it must be set before then.
     */
    private boolean removeUnusedFormats = false;

    /**
     * The number of seconds to process before throwing a TimeoutException and aborting report generation. Set to 0
     * for no limit.
     */
    private int timeout = 0;
    /**
     * If timeout was set, the date to terminate processing if it is not completed before this date.
     */
    private Date timeoutDate = null;
    /**
     * Set to true by abort().
     */
    private boolean aborted = false;

    /**
     * The hyphenation mode.
     */
    private int hyphenate = 1;

    /**
     * True (default) if we copy embedded objects for Open Xml input templates.
     */
    private boolean copyEmbeddedObjects = true;

    /**
     * The hidden mode.
     */
    private int hiddenMode = 0;

    /**
     * If true, an external output builder converts the generated OpenXML report to the final format.
     **/
    private boolean useExternalOutputBuilder = false;
    /**
     * If useExternalOutputBuilder is set, we have an inner Report Engine that builds the OpenXML output that
     * outputBuilderEngine then converts.
     */
    private ProcessOpenXml externalReportBuilder = null;

    /**
     * Flags selecting what is written to the data stream; 0 for none.
     */
    private int dataMode = 0;

    /**
     * If non-null, this gets the XML of the data used for the completed report.
     */
    private OutputStream dataStream;

    /**
     * The writer used to write out the data in dataMode above.
     */
    private DataWriter dataWriter;

    /**
     * If true, ProcessReport creates a list that it fills with import info for ImportProviders.
     */
    private boolean trackImports = false;

    /**
     * Set of info on the files imported by the report, only if getTrackImports is true.
     */
    private List importInfoList;

    /**
     * The template version to create.
     */
    private int templateVersion = defaultTemplateVersion;

    /**
     * If true, do the walk-through to find the exact page breaks. Otherwise do an estimation.
     */
    private boolean layoutDocument = true;

    /**
     * If we have previously initialized, this is set to the initialization error. We again throw this on a new
     * call.
     */
    private static Throwable initError = null;

    /**
     * The license.
     */
    private static License license = null;
    /**
     * The license key matching this product.
     */
    private static License.LicenseKey licenseDetails = null;
    /**
     * Monitors the license use; null for api-key licenses.
     */
    private static LicenseChecker licenseMonitor;
    /**
     * Random numbers for form field names and for the output written on a failed license response.
     */
    private static Random nonceRandom = new Random();
    private String description;
    /**
     * Message id sent to the license server for this report.
     */
    private String msgGuid;
    /**
     * Nonce as sent back from the license server at setup, returned in the complete call.
     */
    private String nonce;
    /**
     * Counts sent in the complete request to the license server.
     */
    private PhoneHomeStats phoneHomeStats;
    /**
     * If true, the tags are parsed but not processed.
     */
    protected boolean ignoreTags = false;

    private static Logger log = Logger.getLogger(ProcessReport.class);

    /**
     * Any errors encountered.
     */
    private ErrorHandler errorHandler = new ErrorHandler();

    /**
     * True once initialization has started.
     */
    private static boolean initialized = false;

    /**
     * Number of reports currently loading their template.
     */
    private static int activeRequests = 0;

    /**
     * Random number between 25 and 74. The license is audited when the day's report count reaches it.
     */
    private static int statsThreshold = 50;

    /**
     * Day of year for today so we know if it has been a day since we last checked.
     */
    private static int lastDayOfYear = -1;
    /**
     * Countdown of days until the license is verified again.
     */
    private static int daysUntilLicenseCheck = 14;

    /**
     * Number of reports processed today.
     */
    private static int processesToday = 0;
    /**
     * If processing a template only to pull out template metrics, this is set to true so the report is not registered.
     */
    private boolean templateMetricsMode = false;


    /**
     * Identity hash codes of registered reports, kept only when the license's CPU limit is
     * exceeded.
     */
    static private Map activeReports = new HashMap();

    /**
     * Holds the writer used for the data stream.
     */
    static class DataWriter {
        private XmlDocumentWriter xmlWriter;
        private XmlWriter rootNode;

        private DataWriter(XmlDocumentWriter pXmlWriter, XmlWriter pRoot) {
            xmlWriter = pXmlWriter;
            rootNode = pRoot;
        }

        public XmlDocumentWriter getXmlWriter() {
            return xmlWriter;
        }

        public XmlWriter getRootNode() {
            return rootNode;
        }
    }

    /**
     * @return major version
     */
    static public int getVersionMajor() {
        return defaultTemplateVersion;
    }

    /**
     * @return minor version
     */
    static public int getVersionMinor() {
        return minorVersion;
    }

    /**
     * @return release version
     */
    static public int getVersionRelease() {
        return releaseVersion;
    }

    /**
     * @return the full version
     */
    static public String getVersion() {
        return defaultTemplateVersion + "." + minorVersion + "." + releaseVersion + "." + unusedZero;
    }

    /**
     * @return the company the license is for
     */
    static public String getCompany() {
        // Returns "" until initialization loads a license.
        if (license == null)
            return "";

        return license.getCompanyName();
    }

    /**
     * Get the maximum number of pages per report allowed by the license.
     *
     * @return the maximum number of pages per report
     */
    static public int getMaxReportPages() {
        // This needs a loaded license. Key (1, 3) is used first, then (5, 3).
        License.LicenseKey lic = license.getKey(1, 3);
        if (lic != null)
            return lic.getMaxPages();

        lic = license.getKey(5, 3);
        return lic.getMaxPages();
    }

    /**
     * Return the product of the license key.
     *
     * @return the product of the license key
     */
    static int getLicenseType() {
        // licenseDetails is null until initialization succeeds.
        return licenseDetails.getOriginalProduct();
    }

    @Override
    public int getWriteTags() {
        return writeTags;
    }

    @Override
    public void setWriteTags(int pVal) {
        writeTags = pVal;
    }

    @Override
    public void setTemplateVersion(int version) {
        this.templateVersion = version;
    }

    @Override
    public int getTemplateVersion() {
        return templateVersion;
    }

    @Override
    public boolean isPreservePodFraming() {
        return preservePodFraming;
    }

    @Override
    public void setPreservePodFraming(boolean preservePod) {
        this.preservePodFraming = preservePod;
    }


    @Override
    public boolean isTrackImports() {
        return trackImports;
    }

    /**
     * If set, ProcessReport creates a list that it fills with import info for ImportProviders. It gets returned
     * using the getImportInfo call.
     *
     * @param val
     */
    @Override
    public void setTrackImports(boolean val) {
        if (setupDone)
            throw new IllegalArgumentException("You must set TrackImports before calling processSetup()");

        trackImports = val;
    }

    @Override
    public void setRemoveUnusedFormats(boolean val) {
        removeUnusedFormats = val;
    }

    @Override
    public boolean isRemoveUnusedFormats() {
        return removeUnusedFormats;
    }

    /**
     * The number of seconds to process before throwing a TimeoutException and aborting report generation. Set to 0
     * for no limit.
     *
     * @param seconds
     */
    @Override
    public void setTimeout(int seconds) {
        timeout = seconds;
    }

    /**
     * The number of seconds to process before throwing a TimeoutException and aborting report generation. Set to 0
     * for no limit.
     *
     * @return
     */
    @Override
    public int getTimeout() {
        return timeout;
    }

    /**
     * Causes the current report generation to terminate as soon as possible by throwing a TimeoutException.
     */
    public void abort() {
        aborted = true;
    }

    /**
     * Always returns 0.
     *
     * @return
     */
    @Override
    public int getCopyMetadata() {
        return 0;
    }

    /**
     * Has no effect.
     */
    @Override
    public void setCopyMetadata(int value) {
    }

    @Override
    public int getHyphenate() {
        return this.hyphenate;
    }

    /**
     * Set the hyphenation mode.
     *
     * @param h the hyphenation mode
     */
    @Override
    public void setHyphenate(int h) {
        this.hyphenate = h;
    }

    /**
     * Getter for copyEmbeddedObjects flag.
     *
     * @return true if we copy embedded objects
     */
    @Override
    public boolean isCopyEmbeddedObjects() {
        return copyEmbeddedObjects;
    }

    /**
     * Set the flag for copy embedded object flag.
     *
     * @param val - true if set embedded objects
     */
    @Override
    public void setCopyEmbeddedObjects(boolean val) {
        copyEmbeddedObjects = val;
    }

    /**
     * The document is never laid out when the external builder will build the output. A page-based
     * report is laid out even when layoutDocument is off.
     */
    public boolean performLayout() {
        if (canUseExternalBuilder())
            return false;
        return isLayoutDocument() || isPageBasedReport();
    }

    /**
     * Checks if we can use external output builder.
     *
     * @return true if we can use external output builder.
     */
    private boolean canUseExternalBuilder() {
        return isUseExternalOutputBuilder() && outputBuilderEngine != null && outputBuilderEngine.canBuild(this);
    }

    @Override
    public boolean isLayoutDocument() {
        return layoutDocument;
    }

    /**
     * If true, the Report Engine walks through the document to find the exact page
     * breaks. Otherwise it estimates the page count.
     *
     * @param val
     */
    @Override
    public void setLayoutDocument(boolean val) {
        layoutDocument = val;
    }

    /**
     * Return the hiddenMode value.
     *
     * @return the hiddenMode value.
     */
    @Override
    public int getHiddenMode() {
        return hiddenMode;
    }

    /**
     * Set the hiddenMode value.
     *
     * @param val
     */
    @Override
    public void setHiddenMode(int val) {
        hiddenMode = val;
    }

    /**
     * Returns true if an external output builder converts the generated OpenXML report.
     *
     * @return boolean
     */
    @Override
    public boolean isUseExternalOutputBuilder() {
        return useExternalOutputBuilder;
    }

    @Override
    public void setUseExternalOutputBuilder(boolean useExternalOutputBuilder) {
        if (setupDone)
            throw new IllegalArgumentException("You must set UseExternalOutputBuilder before calling processSetup()");
        this.useExternalOutputBuilder = useExternalOutputBuilder;
    }

    /**
     * Flags selecting what is written to the data stream; 0 for none.
     *
     * @return
     */
    @Override
    public int getDataMode() {
        return dataMode;
    }

    /**
     * Flags selecting what is written to the data stream; 0 for none.
     *
     * @param mode
     */
    @Override
    public void setDataMode(int mode) {
        // The embed flag 0x10 and an explicit data stream exclude each other; whichever is set
        // second throws.
        if ((mode & 0x10) != 0 && dataStream != null)
            throw new IllegalArgumentException("You may not set the DataMode to DATA_MODE_EMBED and set the data stream");
        dataMode = mode;
    }

    /**
     * Returns the data stream (the data from the report) after the completion of processComplete.
     *
     * @return the data stream
     * @throws java.io.IOException
     * @throws AlreadyProcessedException
     * @see #setDataMode
     */
    @Override
    public OutputStream getDataStream() throws IOException, AlreadyProcessedException {
        // Needs processComplete done and a data mode set before processSetup, since the data
        // writer is created there.
        if (!completed)
            throw new AlreadyProcessedException(6);

        if (dataWriter == null)
            throw new IllegalArgumentException("You must set DataMode to get a data stream");
        return dataStream;
    }

    /**
     * Set the stream the data from the report is written to (see {@link #setDataMode} as well).
     *
     * @param val
     */
    @Override
    public void setDataStream(OutputStream val) {
        if ((dataMode & 0x10) != 0)
            throw new IllegalArgumentException("You may not set the data stream and set the DataMode to DATA_MODE_EMBED");
        dataStream = val;
    }

    public DataWriter getDataWriter() {
        return dataWriter;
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
     * Set if we ignore tags.
     *
     * @param val
     */
    public void setIgnoreTags(boolean val) {
        ignoreTags = val;
    }

    protected ProcessReport() {
    }

    /**
     * Releases the license monitor; the engine can no longer be called afterwards.
     */
    public static synchronized void shutdown() {
        // Clearing initialized means a later init() runs the full initialization again.
        shutDown = true;
        initialized = false;
        try {
            if (licenseMonitor != null) {
                licenseMonitor.closeSockets();
                licenseMonitor = null;
            }
            log.info("Acme Engine has been unloaded. It can no longer be called.");
        } catch (Exception ex) {
            log.warn("shutdown", ex);
        }
    }

    /**
     * Must be first call - loads the libraries, license file, etc.
     *
     * @throws net.evsavo.xmlreport.SetupException
     */
    public static void init() throws LicenseException, SetupException {
        if (Trace.enabled) Trace.startEvent(ProcessReport.class.getName() + ".init()", "perf");
        ProcessReport.initialize();
        if (Trace.enabled) Trace.endEvent(ProcessReport.class.getName() + ".init()");
    }

    /**
     * Every registered report counts toward processesToday. Threads are tracked only for licenses
     * whose CPU limit is exceeded, keyed by identity hash code.
     */
    private static void registerReport(ProcessReport rpt) {
        ++processesToday;
        if (!licenseDetails.isCpuLimitExceeded())
            return;

        if (licenseMonitor != null)
            licenseMonitor.notifyThreadStart();

        Integer key = System.identityHashCode(rpt);
        activeReports.put(key, key);
    }

    private static void unregisterReport(ProcessReport rpt) {
        if (!licenseDetails.isCpuLimitExceeded())
            return;

        Integer key = System.identityHashCode(rpt);
        // A report not in the map, never registered or already removed, is ignored. That makes
        // close() after processComplete harmless.
        if (!activeReports.containsKey(key))
            return;

        activeReports.remove(key);
        if (licenseMonitor != null) {
            licenseMonitor.notifyThreadEnd();
        }
    }

    /**
     * Writes each line of the message to System.out inside a frame of asterisks, optionally logging the message too.
     *
     * @param msg
     * @param logOut - if true, also log the message
     */
    public static void statLine(String msg, boolean logOut) {
        // The whole message is logged once; the framed lines below go only to System.out.
        if (logOut)
            log.info(msg);
        int start = 0;
        // The message is split on '\n'. A trailing newline adds no empty line, while "a\n\nb"
        // prints an empty framed line between the two. An empty message prints nothing.
        while (start < msg.length()) {
            int stop = msg.indexOf('\n', start);
            if (stop == -1)
                stop = msg.length();
            String ln = msg.substring(start, stop);
            start = stop + 1;

            StringBuffer sb = new StringBuffer("* " + ln);
            // Each tab becomes five spaces. i += 4 plus the loop's ++i steps past them.
            for (int i = 0; i < sb.length(); ++i)
                if (sb.charAt(i) == '\t') {
                    sb.deleteCharAt(i);
                    sb.insert(i, "     ");
                    i += 4;
                }
            // Pad so the closing "*" lines up; wide characters count double.
            final int maxLength = 66;
            // The frame is 67 columns wide, like printSeparator: "* " plus the text padded to 66
            // columns, then "*". Characters from 0x100 up count as two columns. So "abc" prints as
            // "* abc", then 61 spaces and "*".
            int bufferWidth = maxLength;
            int width = bufferWidth;
            ln = sb.toString();
            for (int i = 0; i < ln.length(); ++i) {
                if (ln.charAt(i) < 0x100)
                    width--;
                else
                    width -= 2;
            }

            // Lines of 66 columns or more get no closing "*" and are printed unpadded.
            if (width > 0) {
                while (width-- > 0)
                    sb.append(' ');

                sb.append("*");
            }

            String ss = sb.toString();
            System.out.println(ss);
        }
    }

    private static void printSeparator() {
        System.out.println("*******************************************************************");
    }

    private static synchronized void initialize() throws LicenseException, SetupException {
        doInitialize(null);
    }

    /**
     * A null noStat is read from processreport.init.nostat; an explicit true or false overrides
     * the property.
     */
    private static synchronized void doInitialize(Boolean noStat) throws LicenseException, SetupException {
        if (shutDown && initialized)
            throw new SetupException(1);

        shutDown = false;
        // loc records the last step reached. Runtime errors are rethrown as "Error location "
        // followed by it.
        int loc = 0;
        LicenseServer.Request loginResponse = null;
        try {
            // On repeat calls, an api-key license returns at once, and otherwise the monitor's
            // running limit is checked each time. A missing monitor here means the first
            // initialization failed, and that error is rethrown as the cause.
            if (initialized) {
                if (license != null && license.hasKeyText())
                    return;

                if (licenseMonitor == null) {
                    if (initError != null)
                        throw new LicenseException("Re-initialization", initError, 20);
                    throw new LicenseException(20, "Could not initialize Acme Engine previously");
                }
                licenseMonitor.checkRunningLimit();
                return;
            }

            //set so we only do this once
            initialized = true;

            // initialized is already true at this point, so a failure from here on is not retried.
            // Later calls find no monitor and throw.
            loc = 1;
            try {
                EvsavoReports.getResource("error.client");
            } catch (RuntimeException ex) {
                System.err.println("Could not load resources. This is probably a classpath issue in your application server.");
                throw ex;
            }

            loc = 2;
            // warn if the client jar is on the classpath
            if (!SystemWrapper.isJSharp()) {
                String classPath = System.getProperty("java.class.path");
                if (classPath != null && classPath.indexOf("EvsavoReportsClient") != -1) {
                    String err = EvsavoReports.getResource("error.client");
                    System.err.println(err);
                    log.warn(err);
                }
            }

            loc = 3;
            String name = null;
            boolean propertiesFound = true;
            if (!SystemWrapper.isJSharp()) {
                try {
                    String fileName = System.getProperty("EvsavoReports.properties.filename", "EvsavoReports.properties");
                    name = fileName;
                    Properties props2 = new Properties();
                    // the resolved name is reported, the stream is loaded by the configured name
                    name = SystemWrapper.resourceName(null, fileName, 31);
                    LoadStream st = SystemWrapper.loadResource(fileName, 31);
                    loc = 4;
                    // A missing properties file is not an error here. It is reported in the
                    // startup lines instead.
                    if (st == null)
                        propertiesFound = false;
                    else {
                        loc = 5;
                        props2.load(st.getStream());
                        EvsavoWrapper.setProperties(props2);
                        st.close();
                    }
                    loc = 6;
                } catch (FileNotFoundException ex) {
                    loc = 7;
                    statLine(EvsavoReports.getResource("error.fileNotFound", name), true);
                    statLine(EvsavoReports.getResource("error.exception", ex.getMessage()), true);
                    throw new LicenseException(6, ex.toString() + " " + name);
                } catch (IOException ex) {
                    loc = 8;
                    statLine(EvsavoReports.getResource("error.exception", ex.getMessage()), true);
                    throw new LicenseException(6, ex.toString());
                } catch (RuntimeException ex) {
                    if (name != null)
                        statLine(EvsavoReports.getResource("error.fileNotFound", name), true);
                    statLine(EvsavoReports.getResource("error.exception", ex.getMessage()), true);
                    throw ex;
                }
            } else {
                name = SystemWrapper.resourceName(null, null, 32);
                log.info("app.exe.config file: " + name);
            }

            loc = 9;
            // when not given, noStat is read from the properties
            if (noStat == null) {
                // Boolean.parseBoolean gives false for anything but "true" in any case.
                noStat = false;
                String ns = EvsavoReports.getProperty("processreport.init.nostat");
                if (ns != null) {
                    try {
                        noStat = Boolean.parseBoolean(ns);
                    } catch (Exception ex) {
                        log.warn("Exception parsing processreport.init.nostat. Should be true or false if not omitted.", ex);
                    }
                }
            }

            SystemWrapper.registerEvsavoCallbacks();

            // Builders loaded through SystemWrapper win. Otherwise OfficeToPdfEngine is used,
            // unless isJSharp is true, in which case there is none.
            IOutputBuilderEngine engine = SystemWrapper.loadCustomOutputBuilders();
            if (engine != null) {
                outputBuilderEngine = engine;
            } else if (!SystemWrapper.isJSharp()) {
                outputBuilderEngine = new OfficeToPdfEngine();
            }

            String logName = EvsavoReports.getProperty("logging.filename");
            String logResult = null; // the result of the attempt to configure logging, printed later
            boolean loggingOn = true;
            if (logName != null) {
                // "off" sets the engine's loggers to FATAL, configuring log4j's basic setup first
                // if nothing else has.
                if (logName.equals("off")) {
                    loc = 10;
                    if (!SystemWrapper.isLog4jConfigured())
                        BasicConfigurator.configure();
                    Logger.getLogger("net.evsavo").setLevel(Level.FATAL);
                    logResult = EvsavoReports.getResource("main.log4jOff");
                } else {
                    boolean worked = false;
                    // assume it is a URL
                    try {
                        loc = 11;
                        // logging.filename is tried as a URL first and then as a file path. If
                        // neither works, only the main.log4jMissing line results.
                        URL url = new URL(logName);
                        PropertyConfigurator.configure(url);
                        worked = true;
                        logResult = EvsavoReports.getResource("main.log4jFilename", url.toString());
                    } catch (MalformedURLException ex) {
                        //ignore this
                    }
                    if (!worked) {
                        loc = 12;
                        // assume it is a file
                        File file = new File(logName);
                        logName = file.getAbsolutePath();
                        if (file.exists()) {
                            PropertyConfigurator.configure(logName);
                            worked = true;
                            logResult = EvsavoReports.getResource("main.log4jFilename", logName);
                        }
                    }
                    if (!worked)
                        logResult = EvsavoReports.getResource("main.log4jMissing", logName);
                }
            } else {
                if (!SystemWrapper.isLog4jConfigured()) {
                    loc = 13;
                    BasicConfigurator.configure();

                    Logger.getLogger("net.evsavo").setLevel(Level.FATAL);
                }
                // When loggingOn is false, main.noLog4j is added to the startup lines.
                if (!SystemWrapper.isJSharp() || !SystemWrapper.isLog4jConfigured())
                    loggingOn = false;
            }

            loc = 14;
            // 25 + nextInt(50) gives a threshold from 25 to 74.
            statsThreshold = 25 + random.nextInt(50);

            XmlLibraryChecker.checkNativeLibraries();

            loc = 15;
            if (!noStat) {
                System.out.println();
                printSeparator();
                statLine(EvsavoReports.getResource("main.start", getVersion()), true);
                statLine("Copyright (c) 2017 by Acme Corp.", true);
                statLine("All Rights Reserved", true);

                statLine(SystemWrapper.isDotNet() ? "Copyrights for 3rd party libraries are in the respective library DLL file(s)" :
                        "Copyrights for 3rd party libraries are in the respective library JAR file(s)", true);

                if (!propertiesFound) {
                    statLine(EvsavoReports.getResource("error.fileNotFound", name), true);
                }
                if (name != null)
                    statLine(EvsavoReports.getResource("main.propertiesFile", name), true);
                if (logResult != null)
                    statLine(logResult, true);

                if (!loggingOn) {
                    statLine(EvsavoReports.getResource("main.noLog4j", logName), true);
                }
            }

            loc = 16;
            String[] msgs = XmlLibraryChecker.checkChartLibraries();
            if (!noStat) {
                for (int i = 0; i < msgs.length; ++i)
                    statLine(msgs[i], true);
            }

            // Math.random() * 14, truncated, is 0 to 13, so the countdown is 7 to 20 days.
            daysUntilLicenseCheck = 7 + (int) (Math.random() * 14);

            String str = EvsavoReports.getProperty("debug");
            if (Diagnostics.isDebug() || (str != null && str.compareToIgnoreCase("true") == 0)) {
                if (!noStat) {
                    statLine(EvsavoReports.getResource("main.debugMode"), true);
                }
                log.info("Debug mode on");
            }

            str = EvsavoReports.getProperty("layout.document");
            if (!noStat && str != null && str.compareToIgnoreCase("off") == 0)
                statLine("Document layout is turned off", true);

            loc = 17;
            if (LineBreakMode.isInternal()) {
                if (!noStat) {
                    statLine(EvsavoReports.getResource("main.internal.line.break"), true);
                }
            } else {
                if (!noStat) {
                    statLine(EvsavoReports.getResource("main.os.line.break"), true);
                }
            }

            log.info("classpath = " + System.getProperty("java.class.path"));

            if (log.isDebugEnabled()) {
                if (!noStat) {
                    statLine(EvsavoReports.getResource("main.loggingOn"), true);
                }
            }
            String ver2 = "jvm: " + (SystemWrapper.isJSharp() ? "IKVM" : System.getProperty("java.specification.version")) +
                    ", os: " + System.getProperty("os.name") + ", ver: " + System.getProperty("os.version");
            if (!noStat) {
                statLine(ver2, true);
            }

            ver2 = EvsavoReports.getResource("main.chartDirectorVersion", XmlLibraryChecker.getChartDirectorVersion());
            if (!noStat) {
                statLine(ver2, true);
            }

            loc = 18;
            boolean seenError = false;
            try {
                license = LicenseLoader.loadLicense();

                if (license == null) {
                    statLine(EvsavoReports.getResource("main.nolicense.$"), true);
                    statLine(EvsavoReports.getResource("main.emailSales"), true);
                    printSeparator();
                    seenError = true;
                    throw new LicenseException(9);
                }
            } catch (LicenseException ex) {
                if (!seenError)
                    statLine(EvsavoReports.getResource("main.badLicense.$", EvsavoReports.getProperty("license")), true);

                throw ex;
            }

            loc = 19;
            if (license.isOem()) {
                // the system property EvsavoReports.properties.OEM must match the licensed company
                String oem = System.getProperty("EvsavoReports.properties.OEM", "");
                // The property must equal the license's company name exactly. Its default "" never
                // matches a company name that is not empty.
                if (oem == null || !oem.equals(license.getCompanyName())) {
                    statLine("This version of Acme Engine is for OEM use only", true);
                    printSeparator();
                    throw new LicenseException(19);
                }
            }

            if (license.isExpired()) {
                statLine(EvsavoReports.getResource("main.licenseExpired",
                        DateFormat.getDateInstance(DateFormat.MEDIUM).format(license.getExpiryDate())), true);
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

            loc = 20;
            // check version number: (major << 16) | (minor << 8) | release
            int libVersion = (defaultTemplateVersion << 16) | (minorVersion << 8) | releaseVersion;
            // A licensed minor or release of 255 prints as "*". Being the largest byte value, it
            // also admits every lower number in that position.
            if (libVersion > license.getLicensedVersion()) {
                statLine(EvsavoReports.getResource("main.badLicenseVersion", formatVersion(license.getLicensedVersion())), true);
                statLine(EvsavoReports.getResource("main.updateLicense.$"), true);
                statLine(EvsavoReports.getResource("main.orEmailSales"), true);
                printSeparator();
                throw new LicenseException(11);
            }
            // A minimum version of 0 means there is no lower bound.
            if ((license.getMinVersion() > 0) && (license.getMinVersion() > libVersion)) {
                statLine(EvsavoReports.getResource("main.earlyLicenseVersion", formatVersion(license.getMinVersion())), true);
                statLine(EvsavoReports.getResource("main.updateLicense.$"), true);
                statLine(EvsavoReports.getResource("main.orEmailSales"), true);
                printSeparator();
                throw new LicenseException(11);
            }

            loc = 21;
            try {
                // find the matching license key
                licenseDetails = license.getKey(1, 3);
                if (licenseDetails == null) {
                    licenseDetails = license.getKey(5, 3);
                }
                if (licenseDetails == null) {
                    licenseDetails = license.getKey(7, 3);
                }
                if (licenseDetails == null) {
                    // look for non-matching data
                    licenseDetails = license.getKey(0, 0);
                    if (licenseDetails != null) {
                        statLine(EvsavoReports.getResource("main.wrongLicense"), true);
                        statLine(EvsavoReports.getResource("main.updateLicense.$"), true);
                        statLine(EvsavoReports.getResource("main.orEmailSales"), true);
                        printSeparator();
                        throw new LicenseException(13, (Integer.toString(licenseDetails.getProduct())));
                    }
                    statLine(EvsavoReports.getResource("main.badIP", SystemWrapper.getHostAddress()), true);
                    statLine(EvsavoReports.getResource("main.updateLicense.$"), true);
                    statLine(EvsavoReports.getResource("main.orEmailSales"), true);
                    printSeparator();
                    throw new LicenseException(10, SystemWrapper.getHostAddress());
                }
            } catch (LicenseException ex) {
                statLine(EvsavoReports.getResource("error.exception", ex.getMessage()), true);
                printSeparator();
                throw ex;
            }

            loc = 22;
            if (license.hasKeyText()) {
                try {
                    // The reply is read after the try block below, so a failure reported by the
                    // server is not stored in initError.
                    loginResponse = sendLicenseRequest("/license/validateuser", UUID.randomUUID().toString(), null);
                } catch (LicenseException ex) {
                    throw ex;
                } catch (Exception ex) {
                    throw new LicenseException("Failed asking the Scout server to start a report.", ex, 27);
                }
            }

            if (!noStat) {
                if (license.hasKeyText()) {
                    statLine("Using api-key for scout licensing", true);
                } else {
                    statLine(EvsavoReports.getResource("main.user", license.getCompanyName() + (license.isOem() ? " {OEM}" : "")), true);
                }
                if (!licenseDetails.hasUnlimitedReports()) {
                    statLine(EvsavoReports.getResource("main.limited", Integer.toString(licenseDetails.getNumReports())), true);
                } else {
                    statLine(EvsavoReports.getResource("main.unlimited"), true);
                }
                if (license.isExpress()) {
                    statLine(EvsavoReports.getResource("main.express"), true);
                }
                if (license.isStudent()) {
                    statLine(EvsavoReports.getResource("main.student"), true);
                }
                if (license.isEnterprise()) {
                    statLine(EvsavoReports.getResource("main.enterprise"), true);
                }
                if (license.isAsp()) {
                    statLine(EvsavoReports.getResource("main.asp"), true);
                }
                if (license.isOem()) {
                    statLine(EvsavoReports.getResource("main.oem", license.getCompanyName()), true);
                }
                if (license.isTest()) {
                    statLine(EvsavoReports.getResource("main.test"), true);
                }
                if (licenseDetails.isDevLicense()) {
                    statLine(EvsavoReports.getResource("main.development"), true);
                }
                if (license.isExpress() || licenseDetails.isDevLicense()) {
                    statLine(EvsavoReports.getResource("main.development.notice"), true);
                }
                // A licensed major of 255 or more is not printed.
                if ((license.getLicensedVersion() >> 16) < 255)
                    statLine(EvsavoReports.getResource("main.version", formatVersion(license.getLicensedVersion())), true);
                if (license.isDemo()) {
                    statLine(EvsavoReports.getResource("main.demo1"), true);
                    statLine(EvsavoReports.getResource("main.demo2"), true);
                }
                if (!license.hasKeyText()) {
                    statLine(EvsavoReports.getResource("main.num.systems", Integer.toString(licenseDetails.getNumMachines())), true);
                    statLine(EvsavoReports.getResource("main.num.cores", Integer.toString(SystemWrapper.getNumProcessors())), true);
                }

                if (licenseDetails.isCpuLimitExceeded()) {
                    statLine(EvsavoReports.getResource("main.num.threads", Integer.toString(licenseDetails.getNumThreads())), true);
                }
                if (license.hasExpiry()) {
                    String msg = EvsavoReports.getResource("main.expires",
                            DateFormat.getDateInstance(DateFormat.MEDIUM).format(license.getExpiryDate()));
                    log.warn(msg);
                    statLine(msg, false);
                }
            }

            // A CPU count of 0 means no limit. Licenses whose CPU limit is exceeded are limited
            // through thread tracking in registerReport instead.
            if (licenseDetails.getNumCpus() != 0 && !licenseDetails.isCpuLimitExceeded() && (SystemWrapper.getNumProcessors()) > licenseDetails.getNumCpus()) {
                String msg = MessageFormat.format(EvsavoReports.getResource("main.num.cpus"),
                        Integer.toString(SystemWrapper.getNumProcessors()), Integer.toString(licenseDetails.getNumCpus()));
                statLine(msg, true);
                printSeparator();
                throw new LicenseException(17, msg);
            }

            loc = 23;
            XmlLibraryChecker.checkImportProviders(noStat);

            loc = 24;
            try {
                // A charting failure is reported but does not stop initialization.
                chartProvider = EvsavoWrapper.createDefaultChartProvider();
            } catch (Throwable ex) {
                statLine("Error: Charting provider not loaded: " + ex.getMessage(), true);
            }

            loc = 25;
            if (!noStat) {
                printSeparator();
                System.out.println();

            }
            // Only licenses without an api key get a monitor; api-key licenses are checked through
            // the license server requests.
            if (!license.hasKeyText()) {
                licenseMonitor = new LicenseChecker();
                licenseMonitor.start(license, licenseDetails);
            }
        } catch (SetupException ex) {
            // initError keeps only the first failure.
            if (initError == null)
                initError = ex;
            throw ex;
        } catch (LicenseException ex) {
            if (initError == null)
                initError = ex;
            throw ex;
        } catch (RuntimeException ex) {
            if (initError == null)
                initError = ex;
            throw new RuntimeException("Error location " + loc, ex);
        }

        if (loginResponse != null) {
            XmlDocument xdoc = LicenseServer.getResponse(loginResponse);
            if (!xdoc.getRoot().getValue("success").equals("true"))
                throw new LicenseException(28, xdoc.getRoot().getValue("error"));
        }

    }

    /**
     * Builds the request XML with the api key, host details and version, and sends it to the given
     * action path. description is left out when null.
     */
    private static LicenseServer.Request sendLicenseRequest(String action, String msgGuid, String description) throws TinyException, IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        XmlDocumentWriter xmlWriter = XmlWriterFactory.createWriter(os, false);
        XmlWriter rootNode = xmlWriter.text("setup-request");
        rootNode.writeElement("api-key", license.getKeyText());
        rootNode.writeElement("msg-guid", msgGuid);
        rootNode.writeElement("request-schema", "1.0");
        rootNode.writeElement("ip-address", SystemWrapper.getHostAddress());
        rootNode.writeElement("host-name", SystemWrapper.getHostName());
        if (description != null) {
            rootNode.writeElement("description", description);
        }
        // getOriginalProduct takes precedence. getProduct is consulted only when the original
        // product is none of the three listed values.
        switch (licenseDetails.getOriginalProduct()) {
            case 2:
                rootNode.writeElement("application", "3");
                break;
            case 4:
                rootNode.writeElement("application", "5");
                break;
            case 7:
                rootNode.writeElement("application", "4");
                break;
            default:
                switch (licenseDetails.getProduct()) {
                    case 2:
                        rootNode.writeElement("application", "3");
                        break;
                    case 4:
                        rootNode.writeElement("application", "5");
                        break;
                    case 7:
                        rootNode.writeElement("application", "4");
                        break;
                    default:
                        rootNode.writeElement("application", SystemWrapper.isJSharp() ? "2" : "1");
                        break;
                }
                break;
        }
        rootNode.writeElement("version", getVersion());
        xmlWriter.close();
        return LicenseServer.send(action, new String(os.toByteArray(), "UTF-8"));
    }

    /**
     * This unpacks an int built like libVersion. 0xF02FA gives "15.2.250", 0xF02FF gives "15.2.*",
     * and 0xFFFFF gives "15.*.*"; the release is not shown when the minor is 255.
     */
    private static String formatVersion(int lic)
    {
        String ver = (lic >> 16) + ".";
        if((lic >> 8 & 0xFF) == 255)
            ver += "*.*";
        else
        {
            ver += (lic >> 8 & 0xFF) + ".";
            if((lic & 0xFF) == 255)
                ver += "*";
            else
                ver += (lic & 0xFF);
        }
        return ver;
    }

    /**
     * Set the outputBuilderEngine. Must be called after initialization.
     *
     * @param engine
     * @throws SetupException
     */
    public static void setOutputBuilder(IOutputBuilderEngine engine) throws SetupException {
        // Replaces any engine chosen during initialization.
        if (!initialized)
            throw new SetupException(2);
        outputBuilderEngine = engine;
    }

    @Override
    public boolean isReportTypeExcel() {
        return (getReportType() == 12) || (getReportType() == 6) ||
                (getReportType() == 5) || (getReportType() == 9);
    }

    @Override
    public boolean isReportTypeWord() {
        return (getReportType() == 8) || (getReportType() == 7)
                || (getReportType() == 1);
    }

    public boolean isReportTypePpt() {
        return getReportType() == 10;
    }

    public boolean isTemplateTypeOpenXml() {
        return docToken.getHeader().isOoxml();
    }

    public boolean isTemplateTypeDOCX() {
        return docToken.getHeader().isDocx();
    }

    public boolean isTemplateTypePPTX() {
        return docToken.getHeader().isPptx();
    }

    public boolean isTemplateTypeXLSX() {
        return docToken.getHeader().isExcel();
    }

    public String getTemplateTypeString() {
        return docToken.getHeader().getDocTypeName();
    }

    /**
     * Return the chart render type matching the report output.
     *
     * @return
     */
    public int getChartRenderType() {
        // Report type 2 gives 11, type 3 gives 10, and all others give 1.
        return
                (getReportType() == 2) ? 11 :
                        (getReportType() == 3) ? 10 :
                                1;
    }

    /**
     * Sets the character set used for all fonts set by the report. This is not the character set used for parsing the
     * template.
     *
     * @param pCharset The charset number.
     */
    @Override
    public void setCharset(int pCharset) {
        charset = pCharset;
    }

    /**
     * Returns the charset.
     *
     * @return
     * @see #setCharset
     */
    @Override
    public int getCharset() {
        return charset;
    }

    /**
     * Set the locale for the report. This is how dates and currencies will be displayed.
     *
     * @param pLocale The locale to set for the report.
     */
    @Override
    public void setLocale(Locale pLocale) {
        locale = pLocale;
    }

    /**
     * Returns the locale set for the report.
     *
     * @return The locale set for the report.
     */
    @Override
    public Locale getLocale() {
        return locale;
    }


    /**
     * Set the descriptive label of the report. It is sent to the license server at setup.
     *
     * @param description
     */
    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Get the descriptive label of the report.
     *
     * @return the description
     */
    @Override
    public String getDescription() {
        return this.description;
    }

    /**
     * Set the report title.
     *
     * @param pTitle The value for the report title.
     */
    @Override
    public void setTitle(String pTitle) {
        title = pTitle;
    }

    /**
     * Return the report title.
     *
     * @return The value for the report title.
     */
    @Override
    public String getTitle() {
        return title;
    }

    /**
     * Set the report subject.
     *
     * @param pSubject The value for the report subject.
     */
    @Override
    public void setSubject(String pSubject) {
        subject = pSubject;
    }

    /**
     * Return the report subject.
     *
     * @return The value for the report subject.
     */
    @Override
    public String getSubject() {
        return subject;
    }

    /**
     * Set the report keywords.
     *
     * @param pKeywords The value for the report keywords.
     */
    @Override
    public void setKeywords(String pKeywords) {
        keywords = pKeywords;
    }

    /**
     * Return the report keywords.
     *
     * @return The value for the report keywords.
     */
    @Override
    public String getKeywords() {
        return keywords;
    }

    /**
     * Return true if this report should be considered page-based.
     *
     * @return
     */
    @Override
    public boolean isPageBasedReport() {
        return false;
    }


    /**
     * Set if we process all tags, ignoring only those with surround=off set.
     *
     * @param debugMode
     */
    @Override
    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    /**
     * Return if we process all tags, ignoring only those with surround=off set.
     *
     * @return boolean
     */
    @Override
    public boolean isDebugMode() {
        return debugMode;
    }

    /**
     * Sets the base directory for external resource files such as image files.
     *
     * @param directory
     */
    @Override
    public void setBaseDirectory(String directory) {
        // A null or empty value keeps the current base directory.
        if (directory == null || directory.length() == 0)
            return;

        // Paths of kind 4 are kept as given, the same test DrillDownTemplate uses. Anything else
        // becomes absolute with a trailing separator.
        if (IoUtils.pathKind(directory) == 4) {
            baseDirectory = directory;
        } else {
            // make sure path is absolute and has an ending slash
            baseDirectory = new File(directory).getAbsolutePath();
            if (baseDirectory.charAt(baseDirectory.length() - 1) != File.separatorChar)
                baseDirectory += File.separatorChar;
        }
    }

    /**
     * Gets the base directory set. @see setBaseDirectory
     */
    @Override
    public String getBaseDirectory() {
        return baseDirectory;
    }

    /**
     * Set the drill-down parameters for the template.
     *
     * @param info
     */
    @Override
    public void setDrillDownInfo(DrillDownTemplate info) {
        drillDownInfo = info;
    }

    /**
     * Return the drill-down parameters for the template.
     *
     * @return
     */
    @Override
    public DrillDownTemplate getDrillDownInfo() {
        return drillDownInfo;
    }

    /**
     * Return the number of pages in the report.
     *
     * @return
     */
    @Override
    public int getNumPages() {
        return numPages;
    }

    /**
     * Returns true if any datasources have been processed.
     *
     * @return true if any datasources have been processed
     */
    public boolean hasDatasourcesApplied() {
        return numDatasources > 0;
    }

    //********** constructors **********//

    /**
     * Constructor.
     *
     * @param template   A stream for the template to use for this report.
     * @param outStream  A stream for us to write the output in (null to have one created).
     */
    public ProcessReport(InputStream template, OutputStream outStream) throws LicenseException, SetupException {
        setup(null, template, outStream);
    }

    /**
     * Constructor.
     *
     * @param template  A stream for the template to use for this report.
     */
    public ProcessReport(InputStream template) throws LicenseException, SetupException {
        setup(null, template, null);
    }

    /**
     * Constructor.
     *
     * @param xmlDataSource The xml data.
     * @param template      A stream for the template to use for this report.
     * @param outStream     A stream for us to write the output in (null to have one created).
     */
    public ProcessReport(InputStream xmlDataSource, InputStream template, OutputStream outStream) throws DataConnectionException, LicenseException, SetupException {
        setup(EvsavoWrapper.createXmlDatasource(xmlDataSource), template, outStream);
    }

    /**
     * Constructor.
     *
     * @param dataSourceProvider The datasource.
     * @param template           A stream for the template to use for this report.
     * @param outStream          A stream for us to write the output in (null to have one created).
     */
    public ProcessReport(net.evsavo.datasource.DataSourceProvider dataSourceProvider, InputStream template, OutputStream outStream) throws LicenseException, SetupException {
        setup(dataSourceProvider, template, outStream);
    }

    /**
     * Creates a {@link net.evsavo.xmlreport.ProcessReport} instance from the parsed template of an existing
     * instance that has been set up but not completed.
     *
     * @param buildFrom    The {@link net.evsavo.xmlreport.ProcessReport} instance to build this instance from.
     * @param templateFile A stream for us to write the output in (null to have one created).
     */
    public ProcessReport(ProcessReport buildFrom, OutputStream templateFile) throws AlreadyProcessedException, LicenseException, SetupException {
        // Only a report that has been set up and not yet completed can be copied. The copy starts
        // in the same set-up state with its own copy of the parsed template.
        if (!buildFrom.setupDone || buildFrom.completed)
            throw new AlreadyProcessedException(1);

        initialize();
        writeTags = buildFrom.writeTags;

        checkFormatLicense();

        // saved templates are allowed only in enterprise or dev licenses
        if (!license.isEnterprise() && !licenseDetails.isDevLicense())
            throw new IllegalArgumentException("saved templates can only be used in the Enterprise version");

        // now set up
        ownsOutput = (templateFile == null);
        outputStream = (templateFile != null ? templateFile : new ByteArrayOutputStream());
        docToken = new Document(buildFrom.docToken);
        debugMode = buildFrom.debugMode;
        charset = buildFrom.charset;
        // The locale is copied field by field.
        locale = new Locale(buildFrom.locale.getLanguage(), buildFrom.locale.getCountry(), buildFrom.locale.getVariant());
        setupDone = buildFrom.setupDone;
        completed = buildFrom.completed;

        title = buildFrom.title;
        subject = buildFrom.subject;
        keywords = buildFrom.keywords;
        numPages = 1;
        phoneHomeStats = new PhoneHomeStats();

    }

    /**
     * Creates a {@link net.evsavo.xmlreport.ProcessReport} instance from the parsed template of an existing instance.
     *
     * @param buildFrom     The {@link net.evsavo.xmlreport.ProcessReport} instance to build this instance from.
     */
    public ProcessReport(ProcessReport buildFrom) throws AlreadyProcessedException, LicenseException, SetupException {
        // Unlike the two-argument copy constructor, this one calls neither initialize nor
        // checkFormatLicense and does not check the source's state.
        writeTags = buildFrom.writeTags;

        // outputStream is still null here, so a new ByteArrayOutputStream is always created and
        // owned.
        ownsOutput = (outputStream == null);
        outputStream = (outputStream != null ? outputStream : new ByteArrayOutputStream());
        docToken = new Document(buildFrom.docToken);
        debugMode = buildFrom.debugMode;
        charset = buildFrom.charset;
        locale = new Locale(buildFrom.locale.getLanguage(), buildFrom.locale.getCountry(), buildFrom.locale.getVariant());
        setupDone = buildFrom.setupDone;
        completed = buildFrom.completed;

        title = buildFrom.title;
        subject = buildFrom.subject;
        keywords = buildFrom.keywords;
        numPages = 1;
        phoneHomeStats = new PhoneHomeStats();

    }

    /**
     * Wraps a document that is already parsed. setup runs with no template or output, and
     * setupDone is set so processSetup is not called on it.
     */
    protected ProcessReport(Document pDoc) throws SetupException {
        setup((DataSourceProvider) null, (InputStream) null, (OutputStream) null);
        docToken = pDoc;
        setupDone = true;
    }

    private void setup(DataSourceProvider dataSourceProvider, InputStream inputStream, OutputStream outputStream) throws LicenseException, SetupException {
        // initialize must come first, because checkFormatLicense and the CPU check below read
        // licenseDetails, which it loads.
        initialize();

        checkFormatLicense();

        writeTags = 2;
        String val = EvsavoReports.getProperty("write.as.fields");
        if (val != null && val.compareToIgnoreCase("true") == 0)
            writeTags = 1;

        // write.tags overrides write.as.fields. Values other than 0 to 3 leave the earlier setting
        // in place.
        val = EvsavoReports.getProperty("write.tags");
        if (val != null) {
            if ((val = val.trim()).equals("0"))
                writeTags = 0;
            else if (val.equals("1"))
                writeTags = 1;
            else if (val.equals("2"))
                writeTags = 2;
            else if (val.equals("3"))
                writeTags = 3;
        }

        ownsOutput = (outputStream == null);
        if (outputStream == null)
            outputStream = new ByteArrayOutputStream();

        // Enables user to set the report character set.
        String named = EvsavoReports.getProperty("report.charset", Integer.toString(charset));
        if (named != null && named.length() > 0)
            setCharset(Integer.parseInt(named));

        // report.locale is read once per JVM and shared by all reports.
        if (!ProcessReport.defaultLocaleLoaded) {
            ProcessReport.defaultLocale = EvsavoReports.loadLocale("report.locale");
            ProcessReport.defaultLocaleLoaded = true;
        }
        // locale starts as LOCALE_DEFAULT, so defaultLocale is used only when that is null.
        if (locale == null)
            locale = ProcessReport.defaultLocale;
        if (locale != null)
            setLocale(locale);

        named = EvsavoReports.getProperty("report.debug_mode", Boolean.toString(debugMode));
        if (named != null && named.length() > 0)
            setDebugMode(Boolean.valueOf(named).booleanValue());

        named = EvsavoReports.getProperty("base.directory");
        if (named != null)
            setBaseDirectory(named);
        // report.timeout and report.hyphenate must be integers when present.
        named = EvsavoReports.getProperty("report.timeout", null);
        if (named != null && named.length() > 0)
            setTimeout(Integer.parseInt(named));

        named = EvsavoReports.getProperty("report.hyphenate", null);
        if (named != null && named.length() > 0)
            setHyphenate(Integer.parseInt(named));

        named = EvsavoReports.getProperty("openxml.copy-embedded-objects");
        if (named != null && named.length() > 0)
            this.copyEmbeddedObjects = named.toLowerCase().trim().equals("true");

        named = EvsavoReports.getProperty("layout.document");
        if (named != null && named.compareToIgnoreCase("off") == 0)
            this.layoutDocument = false;

        named = EvsavoReports.getProperty("use.external.output.builder");
        if (named != null && named.compareToIgnoreCase("on") == 0)
            this.useExternalOutputBuilder = true;

        this.dataSourceProvider = dataSourceProvider;
        this.inputStream = inputStream;
        this.outputStream = outputStream;
        phoneHomeStats = new PhoneHomeStats();
        eventHandler = new EvsavoEventHandler();
        // Repeats the CPU check from initialization for every report.
        if (licenseDetails.getNumCpus() != 0 && !licenseDetails.isCpuLimitExceeded() && (SystemWrapper.getNumProcessors()) > licenseDetails.getNumCpus())
            throw new IllegalArgumentException("Error code 0x40003AC2");
    }

    /**
     * licenseDetails must already be loaded, so this runs only after initialize.
     */
    private void checkFormatLicense() {
        // 4095 (0xFFF) has all twelve format bits set and allows every output. Otherwise the first
        // matching class decides, and classes not listed need no bit.
        if (licenseDetails.getOutputFormats() == 4095) {
            // all output formats allowed
        } else if (this instanceof ProcessCsv) {
            if ((licenseDetails.getOutputFormats() & 1) == 0)
                throw new LicenseException(25, "This license does not allow CSV reports");
        } else if (this instanceof ProcessDocx) {
            if ((licenseDetails.getOutputFormats() & 2) == 0)
                throw new LicenseException(25, "This license does not allow DOCX reports");
        } else if (this instanceof ProcessHtml) {
            if ((licenseDetails.getOutputFormats() & 8) == 0)
                throw new LicenseException(25, "This license does not allow HTML reports");
        } else if (this instanceof ProcessPdf) {
            if ((licenseDetails.getOutputFormats() & 0x10) == 0)
                throw new LicenseException(25, "This license does not allow PDF reports");
        } else if (this instanceof ProcessPptx) {
            if ((licenseDetails.getOutputFormats() & 0x20) == 0)
                throw new LicenseException(25, "This license does not allow PPTX reports");
        } else if (this instanceof ProcessPrinter) {
            if ((licenseDetails.getOutputFormats() & 0x40) == 0)
                throw new LicenseException(25, "This license does not allow printer reports");
        } else if (this instanceof ProcessRtf) {
            if ((licenseDetails.getOutputFormats() & 0x80) == 0)
                throw new LicenseException(25, "This license does not allow RTF reports");
        } else if (this instanceof ProcessXlsx) {
            if ((licenseDetails.getOutputFormats() & 0x800) == 0)
                throw new LicenseException(25, "This license does not allow XLSX reports");
        }
    }

    //***** data source & process *****//

    @Override
    public void processSetup() throws AlreadyProcessedException, TemplateParseException, IOException, TagException, DataSourceException, LicenseException, OutputLimitationException {
        if (getCopyMetadata() != 0)
            copyMetadataFlags |= 1;
        processSetup(0);
    }

    @Override
    public void processSetup(int templateType) throws AlreadyProcessedException, TemplateParseException, IOException, TagException, DataSourceException, LicenseException, OutputLimitationException {
        if (Trace.enabled) Trace.startEvent(getClass().getName() + ".processSetup()", getClass().getName());

        // This is computed from the title at setup, so setTitle must come before processSetup to
        // take effect here.
        autoTagDragDrop = title.equals(autoTagDragDropName);

        if (setupDone)
            throw new AlreadyProcessedException(0);
        // setupDone is set before any license check, so a processSetup that throws cannot be
        // retried on the same object.
        setupDone = true;
        Calendar today = new GregorianCalendar();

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
                    log.debug("css type = " + ((ProcessHtmlAPI) this).getCssType() +
                            ", spec = " + ((ProcessHtmlAPI) this).getSpec() +
                            ", full = " + ((ProcessHtmlAPI) this).isFullFile());
                    break;
                case 4:
                    log.debug("use margins = " + ((ProcessTxtAPI) this).isUseMargins());
                    break;
                default:
                    break;
            }
        }

        // These licenses allow one template load at a time. activeRequests counts reports between
        // the increment below and the end of loadTemplate.
        if (licenseDetails.isDevOrDeclaredFlag() && activeRequests > 0) {
            printSeparator();
            statLine(EvsavoReports.getResource("main.onlyOne"), true);
            printSeparator();
            log.warn("Only 1 request (thread) at a time allowed for this version.");
            throw new LicenseException(5);
        }
        // This only applies once the day's count is over twice the report limit, and then on about
        // one call in a hundred.
        if (licenseDetails.isDevLicense() && processesToday > (licenseDetails.getNumReports() * 2) && random.nextInt(100) == 3) {
            printSeparator();
            statLine("Dev server cannot be used as a production server", true);
            printSeparator();
            log.warn("Dev server cannot be used as a production server");
            throw new LicenseException(5);
        }
        // day changed, reset max count
        if (today.get(Calendar.DAY_OF_YEAR) != lastDayOfYear) {
            log.info("Total processes run yesterday: " + processesToday);
            lastDayOfYear = today.get(Calendar.DAY_OF_YEAR);
            processesToday = 0;
            // verify the license when the countdown of days reaches zero
            if (daysUntilLicenseCheck-- == 0) {
                LicenseVerifier.verifyLicense(license, licenseDetails);
            }
        }

        // processesToday is only increased later, in registerReport. A limit of 10 therefore lets
        // ten setups through each day and the eleventh fails. Reports set up in
        // templateMetricsMode are not counted.
        if (!licenseDetails.hasUnlimitedReports() && processesToday >= licenseDetails.getNumReports()) {
            printSeparator();
            statLine(EvsavoReports.getResource("main.limit", Integer.toString(licenseDetails.getNumReports())), true);
            printSeparator();
            log.warn("only " + licenseDetails.getNumReports() + " reports a day in development & limited version servers.");
            throw new LicenseException(4);
        }

        if (license.isExpired()) {
            printSeparator();
            statLine(EvsavoReports.getResource("main.expired"), true);
            statLine(EvsavoReports.getResource("main.emailSales"), true);
            printSeparator();
            throw new LicenseException(3);
        }

        // A report whose title is the drag-and-drop auto-tag name skips this check.
        if (!autoTagDragDrop && (license.isDemo() || license.isWedOff())) {
            int dayOfMonth = today.get(Calendar.DAY_OF_MONTH);
            int dayOfWeek = today.get(Calendar.DAY_OF_WEEK);
            // Day of month 1 to 7 means this fails only on the first Saturday of the month, or the
            // first Wednesday for isWedOff licenses.
            if (dayOfMonth <= 7 && dayOfWeek == (license.isWedOff() ? Calendar.WEDNESDAY : Calendar.SATURDAY)) {
                printSeparator();
                statLine(EvsavoReports.getResource("main.demo1"), true);
                statLine(EvsavoReports.getResource("main.demo2"), true);
                printSeparator();
                throw new LicenseException(12, (license.isWedOff() ? "Wednesday" : "Saturday"));

            }
        }

        //get past above error conditions - increment count of active requests (threads)
        ++activeRequests;
        if (!templateMetricsMode)
            ProcessReport.registerReport(this);

        LicenseServer.Request setupResponse = null;
        if (license.hasKeyText()) {
            try {
                msgGuid = UUID.randomUUID().toString();
                setupResponse = sendLicenseRequest("/license/setup", msgGuid, getDescription());
            } catch (LicenseException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new LicenseException("Failed asking the Scout server to start a report.", ex, 27);
            }
        } else {
            licenseMonitor.validateIfRequired();

            if (licenseDetails.getProduct() == 5 || licenseDetails.getProduct() == 6) {
                String phoneHome = System.getProperty("phone.home.allowed", "false");
                if (phoneHome != null)
                    phoneHome = phoneHome.toLowerCase().trim();
                if (!"true".equals(phoneHome))
                    throw new LicenseException(27, "Phone Home not supported in version 15 or later");
            }
        }

        // The deadline counts from the start of this processSetup. A timeout of 0 or less sets no
        // deadline.
        if (timeout > 0) {
            today.add(Calendar.SECOND, timeout);
            timeoutDate = today.getTime();
        }

        // Otherwise importInfoList stays null, and addImportInfo must not be called.
        if (trackImports || getDebugHandler() != null)
            importInfoList = new ArrayList();

        try {
            // HTML templates are read with the JVM's file.encoding.
            docToken = loadTemplate(inputStream, templateType, null, null, isRemoveUnusedFormats(), System.getProperty("file.encoding"), null);
        } catch (UnsupportedEncodingException ex) {
            System.err.println(EvsavoReports.getResource("error.charset", ex.getMessage()));
            throw ex;
        } finally {
            // Decremented here so that a failing template load still frees the slot.
            --activeRequests;
        }

        if (setupResponse != null) {
            XmlDocument xdoc = LicenseServer.getResponse(setupResponse);
            if (!xdoc.getRoot().getValue("success").equals("true"))
                throw new LicenseException(28, xdoc.getRoot().getValue("error"));
            // The nonce is sent back to the license server in the complete request.
            nonce = xdoc.getRoot().getValue("nonce");
        }

        //after loading first determine if we are past max time (if loading was slow for some reason)
        checkTimeout();

        // Has the license key for the template type.
        switch (docToken.getHeader().getDocType()) {
            // Cases 6, 9 and 11 are the Excel template types, 7, 8 and 12 Word, and 10 and 13
            // PowerPoint, matching the TEMPLATE_TYPE_ constants. Other types need no template bit.
            case 6:
            case 9:
            case 11:
                if ((licenseDetails.getTemplates() & 2) == 0)
                    throw new LicenseException(18, "License does not include Excel-based templates");
                break;
            case 7:
            case 8:
            case 12:
                if ((licenseDetails.getTemplates() & 1) == 0)
                    throw new LicenseException(18, "License does not include Word-based templates");
                break;
            case 10:
            case 13:
                if ((licenseDetails.getTemplates() & 4) == 0)
                    throw new LicenseException(18, "License does not include PowerPoint-based templates");
                break;
            default:
                break;
        }

        try {
            // With any data mode set, a ByteArrayOutputStream is created if no data stream was
            // given. getDataStream returns it after processComplete.
            if (dataMode != 0) {
                if (dataStream == null)
                    dataStream = new ByteArrayOutputStream();
                XmlDocumentWriter xmlWriter = XmlWriterFactory.createWriter(dataStream, false);
                xmlWriter.attribute("data.xml file created by Acme");
                XmlWriter root = xmlWriter.text("evsavo");
                dataWriter = new DataWriter(xmlWriter, root);
            }
        } catch (TinyException ex) {
            throw new IOException(ex.getMessage(), ex);
        }

        //if using external output builder, create the inner engine
        if (isUseExternalOutputBuilder() && !(this instanceof ProcessOpenXml)) {
            // The inner engine is itself a ProcessOpenXml, so the instanceof check keeps it from
            // creating an inner engine of its own. Only Word, Excel and PowerPoint templates can
            // be converted this way.
            try {
                if (docToken.getHeader().isWord())
                    externalReportBuilder = new ProcessDocx(this);
                else if (docToken.getHeader().isExcel())
                    externalReportBuilder = new ProcessXlsx(this);
                else if (docToken.getHeader().isPptx())
                    externalReportBuilder = new ProcessPptx(this);
                else
                    throw new IllegalArgumentException("Cannot use external builder with templates of type " + docToken.getHeader().getDocTypeName());
            } catch (SetupException ex) {
                throw new OutputLimitationException(7, ex.getMessage(), ex);
            }
            //tell inner one to not bother with generating its version of layout
            externalReportBuilder.setLayoutDocument(false);
        }

        if (Trace.enabled) Trace.endEvent(getClass().getName() + ".processSetup()");
    }

    /**
     * Throws a TimeoutException if the report was aborted or the timeout has passed. It is safe to call before
     * timeout is set.
     */
    public void checkTimeout() {
        // aborted is checked first, so abort() stops processing even when no timeout is set.
        if (aborted)
            throw new TimeoutException(1);
        if (timeoutDate == null)
            return;
        if ((new Date()).after(timeoutDate))
            throw new TimeoutException(0);
    }

    public static ChartRenderer getChartProvider() {
        return chartProvider;
    }

    /**
     * Loads and parses a template from a stream.
     *
     * @param stream
     * @param inType           the format of the template if known, 0 to detect it
     * @param header           the existing document header, or null if it has not been loaded
     * @param copyTo
     * @param removeUnusedFmts true if we can remove any unused formats
     * @param encoding         the encoding to use for HTML input templates.
     * @return the document to use for the report
     */
    public Document loadTemplate(InputStream stream, int inType, DocHeader header, DocBody copyTo, boolean removeUnusedFmts, String encoding, String[] allowedBinDataIds)
            throws IOException, TemplateParseException, TagException, DataSourceException, OutputLimitationException {
        if (Trace.enabled) Trace.startEvent(getClass().getName() + ".loadTemplate()", getClass().getName());

        // mark and reset need a stream that supports them. The BufferedInputStream wrapper
        // guarantees that, and reset returns to the first byte.
        if (!(stream instanceof BufferedInputStream))
            stream = new BufferedInputStream(stream);
        stream.mark(255);
        byte[] source2 = new byte[255];
        // read may return fewer than 255 bytes, or -1, so every test below checks numRead.
        int numRead = stream.read(source2);
        stream.reset();

        DocHeader header2 = (header == null) ? null : header.cloneEmpty();
        if (header2 != null) {
            header2.copyFrom(header, false);
            header2.clearBinaryData();
        }
        TemplateParser imp = null;
        // if explicitly set
        switch (inType) {
            // An explicit inType chooses the parser. Any other value, including 0, falls through
            // to detection from the first bytes.
            case 3:
                imp = new HtmlParser(header2, copyTo, encoding);
                break;
            case 8:
            case 12:
                imp = new DocumentParser(8, copyMetadataFlags);
                break;
            case 10:
            case 13:
                Diagnostics.trap();
                imp = new DocumentParser(10, copyMetadataFlags);
                break;
            case 9:
            case 11:
                imp = new DocumentParser(9, copyMetadataFlags);
                break;
            default:
                break;
        }
        if (imp == null) {
            // just look at the start of the stream and see
            if (numRead > 4 && source2[0] == '%' && source2[1] == 'P' && source2[2] == 'D' && source2[3] == 'F') {
                // A PDF needs at least 5 bytes starting with "%PDF". It is returned as a single
                // ElementPdf in a new document, also stored in docToken, without tag processing.
                docToken = new Document();
                docToken.getHeader().setDocType(8);

                ElementPdf pdf = new ElementPdf(null, stream);
                docToken.addElement(pdf);
                docToken.getHeader().initDefaults(true);
                return docToken;
            }
            if (numRead > 4 && source2[0] == 'P' && source2[1] == 'K' && source2[2] == 3 && source2[3] == 4) {
                // A zip starting with "PK\3\4" goes to DocumentParser with type 0.
                imp = new DocumentParser(0, copyMetadataFlags);
            } else {
                // An empty stream is treated as "<html>" and so parsed as HTML.
                String lookAt = (numRead <= 0) ? "<html>" : new String(source2, 0, numRead).toLowerCase().trim();

                if (lookAt.startsWith("{\\rtf")) {
                    throw new TemplateParseException("RTF templates are not supported in version 13.0 and later");
                } else if (lookAt.startsWith("<?xml") || (lookAt.length() > 9 && lookAt.substring(3, 8).equals("<?xml"))) { // WordML/Excel XML
                    // "<?xml" at the start, or after three leading characters, is parsed as HTML
                    // if it contains "<html" and rejected otherwise.
                    if (lookAt.contains("<html"))
                        imp = new HtmlParser(header2, copyTo, encoding);
                    else
                        throw new TemplateParseException("WordML templates are not supported in version 13.0 and later");
                } else if (lookAt.contains("<?xml")) { // WordML prefixed by text
                    Diagnostics.trap();
                    throw new TemplateParseException("WordML templates are not supported in version 13.0 and later");
                } else if (lookAt.contains("<html>")) {
                    imp = new HtmlParser(header2, copyTo, encoding);
                } else if (numRead > 2 && source2[0] == (byte) 0xd0 && source2[1] == (byte) 0xCF)  // doc, ppt, xls
                    throw new TemplateParseException("Acme can not parse doc, ppt, or xls files. Please use docx, xlsx, or pptx");
                else if (numRead > 2 && source2[0] == 'P' && source2[1] == 'K')   // zip, but not docx, pptx, or xlsx
                    throw new TemplateParseException("Acme can not parse zip files (except docx, pptx, & xlsx files)");
                else
                    imp = new HtmlParser(header2, copyTo, encoding);
            }
        }
        imp.setReport(this);
        imp.load(stream);
        if ((getTitle() != null) && (getTitle().length() > 0))
            imp.getDocument().getHeader().setTitle(getTitle());
        if ((getSubject() != null) && (getSubject().length() > 0))
            imp.getDocument().getHeader().setSubject(getSubject());
        if ((getKeywords() != null) && (getKeywords().length() > 0))
            imp.getDocument().getHeader().setKeywords(getKeywords());
        AssertDocBody.assertDocument(imp.getDocument());
        // With no locale set, the template's language is used, falling back to the JVM default.
        if (locale == null) {
            locale = imp.getDocument().getHeader().getCharProps().getLanguage().getLocale();
            if (locale == null) {
                Diagnostics.trap();
                locale = Locale.getDefault();
            }
        } else
            imp.getDocument().getHeader().getCharProps().set(new LangProperty(locale, locale, locale));

        // True when the template's family and the report type differ: DOCX with report type 9 or
        // 10, Excel with 8 or 10, PPTX with 8 or 9.
        boolean hasIdenticalPageNumbering = imp.getDocument().getHeader().isDocx() && ((getReportType() == 9) || (getReportType() == 10)) ||
                imp.getDocument().getHeader().isExcel() && ((getReportType() == 8) || (getReportType() == 10)) ||
                imp.getDocument().getHeader().isPptx() && ((getReportType() == 8) || (getReportType() == 9));
        // The fourth argument is true for Excel templates not rendered by ProcessXlsx.
        Document rtn = RelateNodeVisitor.process(imp.getDocument(), removeUnusedFmts, false,
                imp.getDocument().getHeader().isExcel() && !(this instanceof ProcessXlsx), hasIdenticalPageNumbering);
        AssertDocBody.assertDocument(rtn);
        // With ignoreTags set, the tags stay parsed but are not processed.
        if (!ignoreTags)
            rtn = TagProcessor.process(this, rtn, debugMode, allowedBinDataIds);
        AssertDocBody.assertDocument(rtn);
        rtn.clearAllCaches();

        if (Trace.enabled) Trace.endEvent(getClass().getName() + ".loadTemplate()");
        return rtn;
    }

    /**
     * Parses the template and returns information about what it contains.
     *
     * @param stream
     */
    static public TemplateInfo getTemplateMetrics(InputStream stream) throws SetupException, TemplateParseException, DataSourceException, IOException, TagException, AlreadyProcessedException, OutputLimitationException {
        return getTemplateMetrics(stream, false);
    }

    /**
     * Parses the template and returns information about what it contains.
     *
     * @param stream
     * @param noStat           true to not print the start-up information
     * @param ignore_tags_only true to parse the tags without processing them
     */
    static public TemplateInfo getTemplateMetrics(InputStream stream, boolean noStat, boolean ignore_tags_only) throws SetupException, TemplateParseException, DataSourceException, IOException, TagException, AlreadyProcessedException, OutputLimitationException {
        doInitialize(noStat);

        // Parsed through a ProcessTxt. templateMetricsMode keeps it from being registered or
        // counted in processesToday.
        ProcessReport rpt = new ProcessTxt(stream);
        if (ignore_tags_only)
            rpt.ignoreTags = true;
        rpt.copyMetadataFlags |= 1;
        rpt.templateMetricsMode = true;
        rpt.processSetup();
        rpt.templateMetricsMode = false;

        TemplateInfo ti = TemplateInfoBuilder.buildInfo(rpt.docToken);
        ProcessReport.unregisterReport(rpt);
        return ti;
    }


    /**
     * Parses the template and returns information about what it contains.
     *
     * @param stream
     * @param noStat true to not print the start-up information
     */
    static public TemplateInfo getTemplateMetrics(InputStream stream, boolean noStat) throws SetupException, TemplateParseException, DataSourceException, IOException, TagException, AlreadyProcessedException, OutputLimitationException {
        return getTemplateMetrics(stream, noStat, false);
    }

    /**
     * Writes a cleaned copy of the template to export.
     *
     * @param inStream the template
     * @param export   the stream the cleaned template is written to
     */
    static public void clean(InputStream inStream, OutputStream export, int exportType, boolean removeUnusedFormats, int writeTags, CleanDatasource[] cleaners, int simplifySelects, int templateVersion)
            throws SetupException, TemplateParseException, DataSourceException, IOException, TagException, AlreadyProcessedException, OutputLimitationException {
        clean(inStream, export, exportType, removeUnusedFormats, writeTags, cleaners, simplifySelects, templateVersion, false);
    }

    static public void clean(InputStream inStream, OutputStream export, int exportType, boolean removeUnusedFormats, int writeTags, CleanDatasource[] cleaners, int simplifySelects, int templateVersion, boolean fixExpressions)
            throws SetupException, TemplateParseException, DataSourceException, IOException, TagException, AlreadyProcessedException, OutputLimitationException {

        ProcessReport rpt;
        // Only the DOCX/DOCM, XLSX/XLSM and PPTX types can be exported.
        switch (exportType) {
            case 8:
            case 12:
                rpt = new ProcessDocx(inStream, export);
                break;
            case 9:
            case 11:
                rpt = new ProcessXlsx(inStream, export);
                break;
            case 10:
                rpt = new ProcessPptx(inStream, export);
                break;
            default:
                Diagnostics.trap();
                throw new IllegalArgumentException("unsupported output type " + exportType);
        }
        rpt.setCopyMetadata(2);
        rpt.setRemoveUnusedFormats(removeUnusedFormats);
        rpt.setWriteTags(writeTags);
        // A templateVersion of 0 or less keeps the default.
        if (templateVersion > 0)
            rpt.setTemplateVersion(templateVersion);
        // templateMetricsMode keeps clean runs out of the daily report count.
        rpt.templateMetricsMode = true;
        rpt.processSetup();
        rpt.templateMetricsMode = false;
        rpt.cleanSelects(cleaners, simplifySelects, fixExpressions);
        rpt.processComplete();
        rpt.close();
    }

    @Override
    public void buildSchema(OutputStream stream) throws IOException, DataSourceException, TagException, AlreadyProcessedException {
        if (!setupDone || completed)
            throw new AlreadyProcessedException(2);
        GetSchemaVisitor.process(docToken, stream);
    }

    /**
     * Sets an event handler to {@link EvsavoEventHandler}.
     */
    @Override
    public void setEventHandler(EvsavoEventHandler handler) {
        this.eventHandler = handler;
    }

    /**
     * Return the event handler for this report.
     */
    @Override
    public EvsavoEventHandler getEventHandler() {
        return eventHandler;
    }

    public IDebugHandler getDebugHandler() {
        return debugHandler;
    }

    /**
     * Sets the debug handler.
     *
     * @param debugHandler
     */
    public void setDebugHandler(IDebugHandler debugHandler) {
        this.debugHandler = debugHandler;
    }

    /**
     * Rewrites the value, evaluate and test attributes of the tags for their datasources and optionally removes
     * the quotes around ${...} in the tags.
     *
     * @param cleaners       the datasource settings, matched by datasource name.
     * @param simplifySelect 0 to leave the tags unchanged.
     */
    public void cleanSelects(CleanDatasource[] cleaners, int simplifySelect) throws AlreadyProcessedException {
        cleanSelects(cleaners, simplifySelect, false);
    }

    public void cleanSelects(CleanDatasource[] cleaners, int simplifySelect, boolean fixExpressions) throws AlreadyProcessedException {
        if (!setupDone || completed)
            throw new AlreadyProcessedException(3);
        // A simplifySelect of 0 leaves every tag unchanged, including the value, evaluate and test
        // rewrites and fixExpressions.
        if (simplifySelect == 0)
            return;
        DocIterator iterator = new DocIterator(docToken);
        while (iterator.hasNext()) {
            Element element = iterator.nextElement();
            if (!(element instanceof BaseTag))
                continue;

            BaseTag tag = (BaseTag) element;
            String table = tag.getDatasource();
            if (table == null)
                table = "";
            CleanDatasource cleanDatasource = null;
            // A cleaner matches by datasource name, and a null entry matches tags that have no
            // datasource; the first match wins. cleaners must be non-null whenever simplifySelect
            // is not 0.
            for (int i = 0; i < cleaners.length; ++i) {
                if ((cleaners[i] != null && table.equals(cleaners[i].getName())) || cleaners[i] == null && table.length() == 0) {
                    cleanDatasource = cleaners[i];
                    break;
                }
            }
            if (cleanDatasource == null)
                continue;
            // Datasources of TYPE_OTHER skip the attribute rewrites but can still have their
            // quotes removed below.
            if (cleanDatasource.getType() != CleanDatasource.TYPE_OTHER) {
                if (tag.containsAttribute("value")) {
                    String val = tag.getAttribute("value");
                    // For tags whose getXmlType is 14 or 26, xpathMode is false. Unless the value
                    // reads as mode 1, it gets a leading "'" before it replaces the node text.
                    if (cleanDatasource.getQueryMode(val, (tag.getXmlType() != 14) && (tag.getXmlType() != 26)) != 1)
                        val = "'" + val;
                    tag.getAttributes().remove("value");
                    tag.setNode(val);
                }
                if (tag.containsAttribute("evaluate") || tag.containsAttribute("test")) {
                    Diagnostics.check(tag.containsAttribute("test"));
                    String key = tag.containsAttribute("evaluate") ? "evaluate" : "test";
                    String val = tag.getAttribute(key);
                    // A value that does not read as mode 2 gets a leading "=" before it becomes
                    // the node text.
                    if (cleanDatasource.getQueryMode(val, (tag.getXmlType() != 14) && (tag.getXmlType() != 26)) != 2)
                        val = "=" + val;
                    else
                        Diagnostics.trap();
                    tag.getAttributes().remove(key);
                    tag.setNode(val);
                }
                if (fixExpressions)
                    fixExpression(tag, cleanDatasource);
            }
            if (!cleanDatasource.isRemoveQuotes())
                continue;
            String str = tag.getNode();
            if (str == null || str.length() == 0)
                continue;
            // remove the quotes (or #) around each ${...}
            for (int start = 0; (start = str.indexOf("${", start)) != -1; ++start) {
                // This takes the first "}" after the "${". With no closing "}", the scan stops and
                // the rest of the node is unchanged.
                int stop = str.indexOf("}", start + 1);
                if (stop == -1)
                    break;

                // Removal needs a character on both sides of the ${...} and a matching pair around
                // it, both "'" or both "#". Unless simplifySelect is 2, variables starting with
                // "${_" keep their quotes.
                if (start > 0 && (stop + 1) <= (str.length() - 1) && ((str.charAt(start - 1) == '\'' && str.charAt(stop + 1) == '\'') ||
                        (str.charAt(start - 1) == '#' && str.charAt(stop + 1) == '#')) &&
                        ((simplifySelect == 2) || str.charAt(start + 2) != '_')) {
                    StringBuffer node2 = new StringBuffer();
                    // The checks record that the ${...} is expected to be the whole node apart
                    // from the removed characters. The appends still keep any surrounding text.
                    Diagnostics.check(start <= 1);
                    if (start > 1)
                        node2.append(str.substring(0, start - 1));
                    node2.append(str.substring(start, stop + 1));
                    Diagnostics.check(stop + 2 >= str.length());
                    if (stop + 2 < str.length())
                        node2.append(str.substring(stop + 2));
                    str = node2.toString();
                    start -= 2;
                }
            }
            tag.setNode(str);
        }
    }

    private void fixExpression(BaseTag tag, CleanDatasource cleanDatasource) {
        if (!tag.containsAttribute("select"))
            return;

        String val = tag.getAttribute("select");
        int xmlType = tag.getXmlType();
        boolean xmlMode = (xmlType != 14) && (xmlType != 26);
        // Selects that are dynamic values or already expressions (mode 2) are left alone. Anything
        // else becomes "=" followed by the select.
        if (StringUtils2.isDynamicValue(val, xmlMode) || cleanDatasource.getQueryMode(val, xmlMode) == 2)
            return;

        //convert to expression otherwise
        String expr = "=" + val;
        tag.setNode(expr);
        if (log.isDebugEnabled())
            log.debug("Fix expression: " + val + " => " + expr);
    }

    /**
     * Processes the report with a single datasource.
     *
     * @param dataProvider The DataSourceProvider object.
     * @param name         The name of the datasource (used to refer to in template). Null is treated as "".
     */
    @Override
    public void processData(DataSourceProvider dataProvider, String name) throws IOException, TagException, AlreadyProcessedException, DataSourceException, TemplateParseException, OutputLimitationException {
        // A null provider processes with an empty map, and a null name becomes "".
        Map dsMap = new HashMap(1);
        if (dataProvider != null) {
            if (name == null)
                name = "";
            dsMap.put(name, dataProvider);
        }
        processData(dsMap);
    }

    /**
     * Processes the report with the given datasources.
     *
     * @param dataProviders The DataSourceProvider objects mapped by their datasource names.
     */
    @Override
    public void processData(Map<String, DataSourceProvider> dataProviders) throws IOException, TagException, AlreadyProcessedException, DataSourceException, TemplateParseException, OutputLimitationException {
        // When an external builder is in use, the inner engine does all the work. This check runs
        // before the setup and completion checks.
        if (isUseExternalOutputBuilder() && externalReportBuilder != null && !(this instanceof ProcessOpenXml)) {
            if (Trace.enabled)
                Trace.startEvent("processData", externalReportBuilder.getClass().getName());
            externalReportBuilder.processData(dataProviders);
            if (Trace.enabled) Trace.endEvent("processData");
            return;
        }

        if (!setupDone || completed)
            throw new AlreadyProcessedException(3);
        if (dataProviders == null)
            throw new IllegalArgumentException("dataProviders is null");

        if (Trace.enabled) Trace.startEvent("processData", getClass().getName());

        //custom datasources can only be used in enterprise
        if (!license.isEnterprise() && !licenseDetails.isDevLicense())
            for (Map.Entry<String, DataSourceProvider> entry : dataProviders.entrySet()) {
                // Providers outside the engine's own datasource package are rejected unless the
                // license is enterprise or development. The class name is lowercased before the
                // test.
                String dsClassName = entry.getValue().getClass().getName().toLowerCase();
                if (!dsClassName.contains("net.evsavo.datasource."))
                    throw new IllegalArgumentException("custom datasources can only be used in the Enterprise version. Provider: " + entry.getValue().getClass().getName());
            }

        // sharedDataMap is reset to this snapshot after processing.
        Map mapCopy = new HashMap(sharedDataMap);

        // Every provider gets the same merged map: the shared values first, then each provider's
        // own map. HashMap iteration order is unspecified, so when two providers share a key,
        // which value wins is not fixed.
        if (sharedDataMap.size() > 0) {
            Map mergeMap = new HashMap(sharedDataMap);
            for (Map.Entry<String, DataSourceProvider> entry : dataProviders.entrySet())
                mergeMap.putAll(((DataSourceProvider) entry.getValue()).getMap());
            for (Map.Entry<String, DataSourceProvider> entry : dataProviders.entrySet())
                ((DataSourceProvider) entry.getValue()).setMap(mergeMap);
        }
        Document doc = ReportProcessor.process(dataProviders, docToken, this, phoneHomeStats, errorHandler);
        // The old document is disposed once replaced. docToken always holds the latest result, so
        // a further processData call applies its datasources on top of it.
        docToken.dispose();
        docToken = doc;

        sharedDataMap.clear();
        sharedDataMap.putAll(mapCopy);
        docToken.clearAllCaches();

        // This counts map entries, so one call with three providers adds 3.
        numDatasources += dataProviders.size();

        if (Trace.enabled) Trace.endEvent("processData");
    }

    /**
     * Updates the PODs in the document.
     *
     * @param pPodList
     */
    @Override
    public void updatePods(UdtUpdate[] pPodList) throws DataSourceException, IOException, TagException, TemplateParseException, OutputLimitationException {
        // ignoreTags stays set for the rest of this report's life.
        ignoreTags = true;
        Document doc = ReportProcessor.processUpdates(this, docToken, pPodList);
        docToken.dispose();
        docToken = doc;
        AssertDocBody.assertDocument(docToken);
    }

    /**
     * Merges the styles of the document into the pod file and returns the result as a docx.
     *
     * @param podFile
     * @param replace
     * @return the merged pod file
     * @throws Exception
     */
    public byte[] mergePodItemStyles(byte[] podFile, boolean replace) throws Exception
    {
        ignoreTags = true;
        ByteArrayInputStream is = new ByteArrayInputStream(podFile);
        Document mergeWith = ReportProcessor.importDocument(this, docToken, is, replace);

        // The merge is built with ProcessDocx settings, so the returned bytes are DOCX.
        ProcessDocx docx = new ProcessDocx((InputStream)null);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        OutputBuilder ob = OutputBuilder.create(mergeWith, docx, os);
        OutputDriver od = new OutputDriver(mergeWith, ob);
        od.build(true);
        os.flush();
        byte[] pod = os.toByteArray();
        return pod;
    }




    /** Finds all <b>pod</b> tags and returns their ids.
     *
     * @return
     */
    @Override
    public List<String> findPodsUsed() throws DataSourceException, IOException, TagException, TemplateParseException, OutputLimitationException {
        List<String> guids = ReportProcessor.collectUdtGuids(this, docToken);
        // The template is disposed after the ids are collected, so this is a final call on the
        // report.
        docToken.dispose();
        return guids;
    }

    /**
     * Completes the processing and writes the report to the output stream.
     *
     * @return The time taken to lay out the report, in milliseconds
     */
    @Override
    public long processComplete() throws IOException, TagException, AlreadyProcessedException, DataSourceException, LicenseException, OutputLimitationException, TemplateParseException {
        // With an external builder, the inner engine's getReport must return a
        // ByteArrayOutputStream. The conversion writes to this report's stream and returns 0 as
        // the layout time.
        if (isUseExternalOutputBuilder() && externalReportBuilder != null && !(this instanceof ProcessOpenXml)) {
            //first have our OpenXML inner engine do the build
            externalReportBuilder.processComplete();

            //now convert its output to the actual report.
            try {
                outputBuilderEngine.buildReport(this, new ByteArrayInputStream(((ByteArrayOutputStream) externalReportBuilder.getReport()).toByteArray()), outputStream);
                this.completed = true;
                return 0;
            } catch (EvsavoException ex) {
                throw new OutputLimitationException(3, "Error using external output builder: " + ex.getMessage(), ex);
            }
        }

        if (!this.setupDone)
            throw new AlreadyProcessedException(4);
        if (this.completed)
            throw new AlreadyProcessedException(5);
        // completed is set before any work is done, so a failure here cannot be retried.
        this.completed = true;

        // The audit runs only when the day's count equals the threshold exactly at completion.
        if (processesToday == statsThreshold)
            LicenseAudit.check(license, licenseDetails);

        if (!license.hasKeyText()) {
            licenseMonitor.notifyReport();
        }
        // The footer text is the license's own footer if it has one; otherwise it comes from the
        // first matching license kind below.
        if (!autoTagDragDrop && (license.isExpress() || license.isDemo() || licenseDetails.isDevLicense() || license.isTest() || (license.getFooter() != null && license.getFooter().length() > 0))) {
            String footer;
            if (license.getFooter() != null && license.getFooter().length() > 0)
                footer = license.getFooter();
            else if (license.isTest())
                footer = "Report created by Acme test version - www.acme.example";
            else if (license.isExpress())
                footer = "Report created by Acme Express - www.acme.example";
            else if (licenseDetails.isDevLicense())
                footer = "Report created by Acme Developer System - www.acme.example";
            else
                footer = "Created by demo version of Acme - www.acme.example";
            switch (docToken.getHeader().getDocType()) {
                case 6:
                case 9:
                case 11:
                    boolean seenData = false;
                    String sheetName;
                    for (ListIterator iter = docToken.getBody().listIterator(); iter.hasNext(); ) {
                        Element ele = (Element) iter.next();
                        // seenData is recomputed at every worksheet. Only tables on a sheet named
                        // wr_data (any case, surrounding spaces ignored) are skipped; later sheets
                        // get the footer again.
                        if (ele instanceof ElementWorksheet) {
                            sheetName = ((ElementWorksheet) ele).getName();
                            // no footer on the data sheet and the sheets after it
                            seenData = (sheetName != null && sheetName.toLowerCase().trim().equals("wr_data"));
                        }
                        if (seenData || !(ele instanceof ElementTable))
                            continue;

                        ElementTable table = (ElementTable) ele;
                        // Two rows are added per table: the first empty, the second holding the
                        // footer. Both are centred and span the last row's cell count. A table
                        // with no rows gets border style 1057.
                        for (int i2 = 0; i2 < 2; ++i2) {
                            ElementRow row = new ElementRow();
                            ElementCell cell = new ElementCell();
                            cell.getProps().set(new HorzAlignProperty('c'));
                            if (table.getRowCount() > 0) {
                                ElementRow row0 = table.getLastRow();
                                if (row0.getCellCount() > 1)
                                    cell.setColSpan(row0.getCellCount());
                                cell.getProps().borders.set(Integer.valueOf(row0.getBorderStyle()));
                            } else
                                cell.getProps().borders.set(Integer.valueOf(1057));
                            ElementPara para = new ElementPara();
                            para.getProps().set(new HorzAlignProperty('c'));
                            cell.addElement(para);
                            // add the character formatting first so the text does not inherit the default formatting
                            ElementChar ec = new ElementChar();
                            ec.setFormatId(Integer.valueOf(0x12));
                            para.getContent().append(ec);
                            if (i2 == 1) // only add text the second time (so have two lines)
                                para.getContent().append(new ElementText(footer));
                            row.addCell(cell);
                            table.addRow(row);
                        }
                    }
                    break;
                default:  // not Excel
                    // first remove any stray breaks at end of doc
                    if (docToken.getBody().size() > 0) {
                        // Trailing breaks, sections and empty paragraphs are removed first, so the
                        // footer directly follows the content.
                        Element ele = docToken.getBody().getLeadingKind();
                        while (docToken.getBody().size() > 0 &&
                                (ele instanceof ElementBreak || ele instanceof ElementSection || (ele instanceof ElementPara && ((ElementPara) ele).isEmpty()))) {
                            docToken.getBody().mergeLastTable();
                            if (docToken.getBody().size() == 0)
                                break;
                            ele = docToken.getBody().getLeadingKind();
                        }
                    }

                    // add a blank line (so the footer is not embedded in existing text, a break, or a table)
                    addParagraph(null);
                    addParagraph(new ElementText(footer));
                    addParagraph(null);
                    break;
            }
        }
        docToken.formatTables(locale, getReportType() == 9);
        // Charts are processed here except for Excel templates rendered by ProcessXlsx.
        if (!docToken.getHeader().isExcel() || !(this instanceof ProcessXlsx))
            docToken.processCharts();
        AssertDocBody.assertDocument(docToken);

        try {
            // The data stream is closed before layout, so it is complete even if building the
            // output fails.
            if (dataWriter != null) {
                dataWriter.getXmlWriter().close();
                dataStream.flush();
            }
        } catch (TinyException ex) {
            throw new IOException(ex.getMessage(), ex);
        }

        Date start = new Date();

        // Layout sets numPages from the header's file revision. Without layout, numPages is -1 and
        // getNumPages returns -1.
        if (performLayout()) {
            docToken = layoutDocument(docToken);
            numPages = docToken.getHeader().getFileRevision();
        } else { // just insert anything remaining
            ElementChar lastC = null;
            for (DocIterator it = new DocIterator(docToken); it.hasNext(); ) {
                Element ele = it.nextElement();
                if (ele instanceof ElementChar)
                    lastC = (ElementChar) ele;
                // lastC passes the most recent ElementChar seen before each element.
                DocumentPreparer.insertTagOutput(this, docToken.getHeader(), lastC, it, ele);
            }
            numPages = -1;
        }
        // the elapsed time is measured after layout
        long delta = (new Date()).getTime() - start.getTime();

        int numPages2 = numPages;
        // If this is not "paged" we guess at the page count.
        if (numPages == -1) {
            numPages2 = 1;
            int rows = 0;
            int paras = 0;
            for (Iterator it = docToken.getBody().iterator(); it.hasNext(); ) {
                Element ele = (Element) it.next();
                if (ele instanceof ElementBreak) {
                    if (((ElementBreak) ele).getBreakType() == 1)
                        ++numPages2;
                } else if (ele instanceof ElementSection) {
                    if (((ElementSection) ele).getBreakType() != 0)
                        ++numPages2;
                } else if (ele instanceof ElementPara)
                    ++paras;
                else if (ele instanceof ElementTable) {
                    rows += ((ElementTable) ele).getRowCount();
                }
            }
            // estimate 40 table rows or 8 paragraphs per page
            numPages2 += (rows / 40) + (paras / 8);
        }

        LicenseServer.Request callResponse = null;
        // The complete request reports the estimated count numPages2, never -1.
        if (license.hasKeyText()) {
            try {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                XmlDocumentWriter xmlWriter = XmlWriterFactory.createWriter(os, false);
                XmlWriter rootNode = xmlWriter.text("complete-request");
                rootNode.writeElement("msg-guid", msgGuid);
                rootNode.writeElement("nonce", nonce);
                rootNode.writeElement("template", docToken.getHeader().getDocTypeName());
                rootNode.writeElement("report", getReportTypeString());
                rootNode.writeElement("num-datasources", Integer.toString(phoneHomeStats.numDatasources));
                rootNode.writeElement("num-template-imports", Integer.toString(phoneHomeStats.numTemplateImports));
                rootNode.writeElement("num-charts", Integer.toString(phoneHomeStats.numCharts));
                rootNode.writeElement("num-tags", Integer.toString(phoneHomeStats.numTags));
                rootNode.writeElement("num-pages", Integer.toString(numPages2));
                rootNode.writeElement("datasource-types", phoneHomeStats.datasourceTypes);
                xmlWriter.close();
                callResponse = LicenseServer.send("/license/complete", new String(os.toByteArray(), "UTF-8"));
            } catch (LicenseException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new LicenseException("Failed asking the Scout server to start a report.", ex, 27);
            }
        }

        // Applies to report type 2, the type processSetup logs PDF settings for. Every form field
        // ends up with a distinct name.
        if (getReportType() == 2) {
            // give each form field a unique name
            Map used = new HashMap();
            for (DocIterator it = new DocIterator(docToken); it.hasNext(); ) {
                Element ele = it.nextElement();
                if (!(ele instanceof IElementForm))
                    continue;
                IElementForm fld = (IElementForm) ele;
                String name = fld.getFieldName();
                boolean needName = name == null || name.length() == 0;
                // The first field keeps the name it has. Later fields with the same name, and
                // fields without a name, are renamed.
                if (!needName && !used.containsKey(name)) {
                    used.put(name, "");
                    continue;
                }
                // without a name, use the type of the field as the base
                if (needName) {
                    if (fld instanceof IElementFormText)
                        name = "textbox";
                    else if (fld instanceof IElementFormDropDown)
                        name = "list";
                    else if (fld instanceof IElementFormCheckBox)
                        name = "checkbox";
                    else
                        name = "field";
                }

                while (true) {
                    // maybe someone has that name by chance, if so just do it again
                    String label = name + '_' + (nonceRandom.nextInt(used.size() * 2 + 2) + 1);
                    if (used.containsKey(label))
                        continue;
                    used.put(label, "");
                    fld.setFieldName(label);
                    break;
                }
            }
        }

        errorHandler.verify(docToken);
        try {
            // Report type 0 writes nothing to the output stream.
            if (getReportType() != 0) {
                if (canUseExternalBuilder()) {
                    //if using an external output builder, create the OpenXML (saved to a ByteArrayOutputStream) and then have that builder convert it.

                    Diagnostics.trap();

                    // The caller's stream is swapped for a buffer while the OpenXML copy is built,
                    // and put back after the conversion.
                    OutputStream os = outputStream;
                    outputStream = new ByteArrayOutputStream();
                    OutputBuilder ob;
                    try {
                        if (docToken.getHeader().isDocx()) {
                            ob = new WordMLOutputBuilder(docToken, outputStream, new ProcessDocx(this));
                        } else if (docToken.getHeader().isExcel()) {
                            ob = new XlsxOutputBuilder(docToken, outputStream, new ProcessXlsx(this));
                        } else if (docToken.getHeader().isPptx()) {
                            ob = new PptxOutputBuilder(docToken, outputStream, new ProcessPptx(this));
                        } else {
                            throw new OutputLimitationException(3,
                                    "Third party builder cannot process templates of type " + docToken.getHeader().getDocTypeName());
                        }
                    } catch (SetupException ex) {
                        throw new OutputLimitationException(3,
                                "Problem making OpenXML copy of document", ex);
                    }
                    OutputDriver od = new OutputDriver(docToken, ob);
                    od.build(false);

                    //now convert the OpenXML to the actual report.
                    try {
                        outputBuilderEngine.buildReport(this, new ByteArrayInputStream(((ByteArrayOutputStream) outputStream).toByteArray()), os);
                    } catch (EvsavoException ex) {
                        throw new OutputLimitationException(3,
                                "Error using external output builder: " + ex.getMessage(), ex);
                    }
                    outputStream = os;
                } else {
                    OutputBuilder ob = OutputBuilder.create(docToken, this, outputStream);
                    OutputDriver od = new OutputDriver(docToken, ob);

                    od.build(performLayout());
                }
            }
        } catch (TinyException ex) {
            throw new IOException(ex.getMessage(), ex);
        }

        if (callResponse != null) {
            XmlDocument xdoc = LicenseServer.getResponse(callResponse);
            if (!xdoc.getRoot().getValue("success").equals("true")) {
                // On a failed license response, the output gets 4096 to 8191 random bytes and is
                // closed before the exception is thrown.
                byte[] junk = new byte[nonceRandom.nextInt(4096) + 4096];
                nonceRandom.nextBytes(junk);
                outputStream.write(junk);
                outputStream.close();
                throw new LicenseException(28, xdoc.getRoot().getValue("error"));
            }
        }

        outputStream.flush();

        if (licenseMonitor != null) {
            licenseMonitor.checkRunningLimit();
        }
        // Unregistering twice has no effect, so a later close() does not notify the monitor again.
        ProcessReport.unregisterReport(this);

        if (log.isDebugEnabled())
            log.debug("report completed");

        return delta;
    }

    private Document layoutDocument(Document doc)
            throws OutputLimitationException, DataSourceException, TagException, TemplateParseException, IOException {
        // Only spreadsheets rendered by a page-based report go through the scaling passes.
        if (doc.isSpreadsheet() && isPageBasedReport())
            return layoutPageBasedDocument(doc);

        DocumentLayout.layoutDocument(this, doc, true);
        return doc;
    }

    private Document layoutPageBasedDocument(Document doc)
            throws OutputLimitationException, DataSourceException, TagException, TemplateParseException, IOException {
        // mark hidden sheets and sheets with a custom scale before the layout
        ArrayList sheets = doc.getSections();
        boolean hasCustomScale = false;
        boolean hasHiddenSheets = false;
        for (int i = 0; i < sheets.size(); ++i) {
            ElementSection sect = (ElementSection) sheets.get(i);
            if (!(sect instanceof ElementWorksheet))
                continue;

            ElementWorksheet ws = (ElementWorksheet) sect;
            // Hidden sheets are flagged here and get their factor from the trial layout. Visible
            // sheets with a scale other than 100 use it directly, so 150 gives 1.5.
            if (ws.getHidden().getValue()) {
                hasHiddenSheets = true;
                ws.setFlag(true);
            } else if (ws.getScale().isSet() && ws.getScale().getValue() != 100) {
                hasCustomScale = true;
                ws.setFlag(true);
                ws.setScaleFactor((double) (ws.getScale().getValue()) / 100);
            }
        }

        // Without hidden sheets or custom scales, one layout pass is enough.
        if (!hasCustomScale && !hasHiddenSheets)
            DocumentLayout.layoutDocument(this, doc, true);
        else {
            if (hasHiddenSheets) {
                // lay out a copy to find the scaling for the hidden sheets
                Document tmpDocument = new Document(doc);
                DocumentLayout.layoutDocument(this, tmpDocument, false);

                ElementWorksheet sheet = null;
                ElementWorksheet oldSheet = null;
                ElementTable sheetTable = null;
                int at3 = 0; // index into sheets
                for (Iterator it = tmpDocument.getBody().iterator(); it.hasNext(); ) {
                    Element ele = (Element) it.next();
                    if (ele instanceof ElementWorksheet) {
                        scaleWorksheet(oldSheet, sheet, sheetTable);
                        sheet = (ElementWorksheet) ele;
                        // This relies on doc.getSections() holding one entry per worksheet, in the
                        // same order as the worksheets in the laid-out copy.
                        oldSheet = (ElementWorksheet) sheets.get(at3++);
                    } else if (ele instanceof ElementTable) {
                        if (sheet.getHidden().getValue()) {
                            sheetTable = (ElementTable) ele;

                            double scaleFactor = 1.0;
                            int colsPerPage = countColumnPages(sheet, sheetTable, scaleFactor);
                            // Each pass rescales so that one more column than currently fits goes
                            // on a page. It stops once the column pages are no more than
                            // getStartRow, or at the 0.1 floor. With widths 300, 300, 300, a width
                            // of 700 and a getStartRow of 1, there are 2 pages, 2 columns fit, and
                            // scaling for 3 gives 0.776. That makes the columns 232 each, 696 in
                            // all, so everything fits on 1 page.
                            while (colsPerPage > sheet.getStartRow().getValue()) {
                                int numCols = countColumnsFitting(sheet, sheetTable, scaleFactor);
                                scaleFactor = computeScale(sheet, sheetTable, numCols + 1);
                                if (scaleFactor < 0.1) {
                                    Diagnostics.trap();
                                    scaleFactor = 0.1d;
                                    break;
                                }
                                colsPerPage = countColumnPages(sheet, sheetTable, scaleFactor);
                            }
                            if (scaleFactor != 1.0) {
                                if (oldSheet.isFlag())
                                    oldSheet.setScaleFactor(Math.min(scaleFactor, oldSheet.getScaleFactor()));
                                else {
                                    oldSheet.setFlag(true);
                                    oldSheet.setScaleFactor(scaleFactor);
                                }
                            }
                            continue;
                        }
                    }
                }
                scaleWorksheet(oldSheet, sheet, sheetTable);
            }

            // final layout after the scaling changed
            DocumentLayout.layoutDocument(this, doc, true);
        }
        return doc;
    }

    private void scaleWorksheet(ElementWorksheet oldSheet, ElementWorksheet sheet, ElementTable sheetTable) {
        // This runs before the first worksheet and again at each new sheet. The null checks make
        // the calls that have nothing collected yet return without effect.
        if (oldSheet == null || sheet == null || sheetTable == null)
            return;
        // Nothing is done unless getHeaderCount exceeds getStartCol. That also means the header
        // count is at least 1 below, so the first term of pageH is never negative.
        if (sheet.getHeaderCount() <= sheet.getStartCol().getValue())
            return;

        // pageH is the table's height, from the top of row 0 to the bottom of the last row, plus
        // (getHeaderCount - 1) text lines. With a text height of 1000, a header count of 3 and a
        // table 5000 high, pageH is 2000 + 5000 = 7000.
        int pageH = (int) ((sheet.getHeaderCount() - 1) * sheet.getTextHeight() + (sheetTable.getLastRow().getBounds().getBottom() - sheetTable.getRow(0).getBounds().top));
        // With the numbers above and a getStartCol of 2, the factor is 2 * 1000 / 7000, about
        // 0.286. A getStartCol of 0 counts as one line, which gives 1000 / 7000.
        double scaleFactor = sheet.getStartCol().getValue() == 0 ?
                (double) sheet.getTextHeight() / pageH :
                (double) (sheet.getStartCol().getValue() * sheet.getTextHeight()) / pageH;
        // This shrinks the factor by a further 1%, so 0.2857 becomes about 0.2829.
        scaleFactor *= 0.99d;   // 1% margin
        // Every table collected for a sheet passes through here, and the smallest factor is kept
        // so the sheet fits all of them.
        if (oldSheet.isFlag())
            oldSheet.setScaleFactor(Math.min(scaleFactor, oldSheet.getScaleFactor()));
        else {
            oldSheet.setFlag(true);
            oldSheet.setScaleFactor(scaleFactor);
        }
    }

    /**
     * Columns are packed left to right onto pages across, and the pages are counted. Widths 300,
     * 300, 300 with 700 available put 600 on page one and 300 on page two: 2 pages. The first
     * column always opens page one, even if it alone is wider than the page.
     */
    private int countColumnPages(ElementWorksheet sheet, ElementTable sheetTable, double scaleFactor) {
        int availWidth = sheet.getTextWidth();
        int usedWidth = 0;
        int pages = 1;
        for (int i = 0; i < sheetTable.getMaxCellCount(); ++i) {
            int colW = (int) (sheetTable.getColumnWidth(i).getValue() * scaleFactor);
            if (i != 0 && (usedWidth + colW) > availWidth) {
                pages++;
                usedWidth = colW;
            } else
                usedWidth += colW;
        }
        return pages;
    }

    /**
     * Counts the leading columns whose running total still fits the width, always including the
     * first one. Widths 300, 300, 300 with 700 available give 2.
     */
    private int countColumnsFitting(ElementWorksheet sheet, ElementTable sheetTable, double scaleFactor) {
        int availWidth = sheet.getTextWidth();
        int usedWidth = 0;
        int colsIncluded = 0;
        for (int i = 0; i < sheetTable.getMaxCellCount(); ++i) {
            int width = (int) (sheetTable.getColumnWidth(i).getValue() * scaleFactor);
            usedWidth += width;
            if (i != 0 && usedWidth > availWidth)
                break;
            ++colsIncluded;
        }
        return colsIncluded;
    }

    /**
     * The result is the text width divided by the unscaled column widths plus one unit per gap.
     * Three columns of 300 in a text width of 700 give 700 / (900 + 2), about 0.776.
     */
    private double computeScale(ElementWorksheet sheet, ElementTable sheetTable, int numCols) {
        int totalW = 0;
        for (int i = 0; i < numCols; ++i)
            totalW += sheetTable.getColumnWidth(i).getValue();
        return ((double) sheet.getTextWidth()) / (totalW + (numCols - 1));
    }

    /**
     * Each paragraph is centred and starts with character format 0x12 before any text. A null text
     * gives a blank line.
     */
    private void addParagraph(ElementText text) {
        DocBody body = new DocBody(docToken.getBody());

        ElementPara para = new ElementPara();
        para.getProps().set(new HorzAlignProperty('c'));
        body.addElement(para);
        ElementChar ec = new ElementChar();
        ec.setFormatId(Integer.valueOf(0x12));
        body.addElement(ec);

        if (text != null)
            body.addElement(text);
        body.addElement(new ElementParaEnd(para));
    }

    /**
     * If trackImports was set, this gets the completed list of import info for ImportProviders.
     *
     * @return
     */
    @Override
    public ImportInfo[] getImportInfo() {
        // Returns null unless import tracking or a debug handler was set before processSetup.
        if (importInfoList == null)
            return null;
        return (ImportInfo[]) importInfoList.toArray(new ImportInfo[importInfoList.size()]);
    }

    /**
     * Adds import info to the list.
     *
     * @param list
     */
    public void addImportInfo(List list) {
        importInfoList.addAll(list);
    }

    /**
     * Sets which errors are tracked.
     *
     * @param trackErrors one of the TRACK_ERRORS_ values.
     */
    @Override
    public void setTrackErrors(int trackErrors) {
        errorHandler.setTrackErrors(trackErrors);
    }

    /**
     * Return the structure with all error info.
     *
     * @return
     */
    @Override
    public ErrorInfo getErrorInfo() {
        return errorHandler;
    }

    /**
     * Returns the stream the report was written to.
     *
     * @return The report stream.
     */
    @Override
    public OutputStream getReport() throws AlreadyProcessedException {
        if (!completed)
            throw new AlreadyProcessedException(6);
        return outputStream;
    }

    /**
     * Produces the report with the single datasource provider given in the constructor. This calls processSetup,
     * processData and processComplete.
     *
     * @throws IllegalArgumentException if no datasource provider was given in the constructor
     */
    @Override
    public void process() throws LicenseException, IOException, TemplateParseException, IllegalArgumentException, TagException, AlreadyProcessedException, DataSourceException, OutputLimitationException {
        if (dataSourceProvider == null)
            throw new IllegalArgumentException("cannot call process with a multiple data-source constructor");
        processSetup();
        processData(dataSourceProvider, "");
        processComplete();
    }

    public String adjustFontName(DocHeader header, String fontValue) {
        FontAttributes fa = header.findFontByName(fontValue);
        if (fa == null)
            return fontValue;
        return fa.getResolvedName();
    }

    public int adjustFontSize(int size) {
        return size;
    }

    @Override
    public void close() {
        // Only a stream the report created is closed, and errors while closing are ignored. A
        // caller's stream is left open.
        if (ownsOutput && outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException ex) {
            }
            outputStream = null;
        }
        if (docToken != null) {
            docToken.dispose();
            docToken = null;
        }
        ProcessReport.unregisterReport(this);
    }

    /**
     * Statistics on the report sent to the license server.
     */
    static public class PhoneHomeStats {
        int numCharts;
        public int numTemplateImports;
        public int numDatasources;
        int numTags;
        String datasourceTypes;

        public PhoneHomeStats() {
            numTags = 0;
            numCharts = 0;
            numTemplateImports = 0;
            numDatasources = 0;
            datasourceTypes = "";
        }
    }

    /**
     * Datasource settings for {@link ProcessReport#cleanSelects}.
     */
    static public class CleanDatasource {
        public static final int TYPE_OTHER = 0;
        public static final int TYPE_SQL = 1;
        public static final int TYPE_XML = 2;
        private int type;
        private String name;
        private boolean removeQuotes;

        /**
         * @param type         the datasource type
         * @param name         the name of the datasource
         * @param removeQuotes true to remove the quotes around ${...}
         */
        public CleanDatasource(int type, String name, boolean removeQuotes) {
            this.type = type;
            this.name = name;
            this.removeQuotes = removeQuotes;
        }

        public int getType() {
            return type;
        }

        /**
         * Returns -1 for null, 1 for a leading "'", 2 for "=" and 0 for "!"; these prefixes win
         * over the datasource type. Without a prefix, SQL and XML datasources return 0 for queries
         * and 1 otherwise, and other types always return 0.
         */
        public int getQueryMode(String query, boolean xpathMode) {
            if (query == null)
                return -1;
            if (query.startsWith("'"))
                return 1;
            if (query.startsWith("="))
                return 2;
            if (query.startsWith("!"))
                return 0;
            switch (type) {
                case TYPE_SQL:
                    return StringUtils2.isSqlQuery(query) ? 0 : 1;
                case TYPE_XML:
                    return StringUtils2.needsEvaluation(query, xpathMode) ? 0 : 1;
                default:
                    return 0;
            }
        }

        public String getName() {
            return name;
        }

        public boolean isRemoveQuotes() {
            return removeQuotes;
        }
    }

    /**
     * Parameters for a drill-down template, passed to {@link net.evsavo.xmlreport.ProcessReport#setDrillDownInfo}.
     */
    static public class DrillDownTemplate {
        private String templateDir;
        private String pipeName;
        private String guid;

        public DrillDownTemplate(String templateDir, String pipeName, String guid) {
            this.pipeName = pipeName;
            this.guid = guid;

            //a URL is used as is
            if (templateDir == null || IoUtils.pathKind(templateDir) == 4) {
                this.templateDir = templateDir;
            } else {
                // Uses the canonical path where possible and the absolute path if resolving fails.
                // Either way a trailing separator is added, so "reports" becomes its full path
                // plus the separator.
                try {
                    this.templateDir = new File(templateDir).getCanonicalPath();
                } catch (IOException ex) {
                    this.templateDir = new File(templateDir).getAbsolutePath();
                }
                // make sure path has an ending slash
                if (this.templateDir.charAt(this.templateDir.length() - 1) != File.separatorChar)
                    this.templateDir += File.separatorChar;
            }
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
}
