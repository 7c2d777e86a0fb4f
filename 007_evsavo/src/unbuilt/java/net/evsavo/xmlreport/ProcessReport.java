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
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;

import net.evsavo.chart.ChartProvider;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.debug.IDebugHandler;
import net.evsavo.document.AssertDocBody;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.HorzAlignProperty;
import net.evsavo.document.LangProperty;
import net.evsavo.document.ListBody;
import net.evsavo.document.PageHeader;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPdf;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.IElementForm;
import net.evsavo.document.element.IElementFormCheckBox;
import net.evsavo.document.element.IElementFormDropDown;
import net.evsavo.document.element.IElementFormText;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.DataConnectionException;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DependencyCheck;
import net.evsavo.env.DiagnosticsHelper;
import net.evsavo.env.LicenseLoader;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.EvsavoException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlWriterFactory;
import net.evsavo.format.IOutputBuilderEngine;
import net.evsavo.format.DocumentWalker;
import net.evsavo.format.OfficeDocumentReader;
import net.evsavo.format.OutputBuilder;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.TemplateReader;
import net.evsavo.format.htm.parse.HtmlDocumentParser;
import net.evsavo.format.pptx.PptxOutputBuilder;
import net.evsavo.format.wordml.WordMLOutputBuilder;
import net.evsavo.format.xlsx.XlsxOutputBuilder;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.FileNames;
import net.evsavo.util.License;
import net.evsavo.util.LicenseException;
import net.evsavo.util.OfficeToPdfBuilder;
import net.evsavo.util.StringUtil;
import net.evsavo.util.xml.XmlDocumentWriter;
import net.evsavo.util.xml.XmlWriter;
import net.evsavo.xmlreport.errorhandling.ErrorHandler;
import net.evsavo.xmlreport.errorhandling.ErrorInfo;
import net.evsavo.xmlreport.layout.PageLayout;
import net.evsavo.xmlreport.layout.ReportPreparer;
import net.evsavo.xmlreport.xsnv.DataSourceRegistry;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * This is the abstract class of all Process* classes.
 */
public abstract class ProcessReport implements ProcessReportAPI {
    /**
     * shared random number generator.
     */
    private static final Random random = new Random();

    /**
     * the version is major.minor.release.build.
     */
    private static final int VERSION_MAJOR = 16;
    private static final int VERSION_MINOR = 2;
    private static final int VERSION_RELEASE = 0;
    private static final int VERSION_BUILD = 188;

    public static final int TEMPLATE_TYPE_UNKNOWN = 0;
    public static final int TEMPLATE_TYPE_HTML = 3;
    public static final int TEMPLATE_TYPE_DOCX = 8;
    public static final int TEMPLATE_TYPE_XLSX = 9;
    public static final int TEMPLATE_TYPE_PPTX = 10;
    public static final int TEMPLATE_TYPE_XLSM = 11;
    public static final int TEMPLATE_TYPE_DOCM = 12;
    public static final int TEMPLATE_TYPE_PPTM = 13;

    /**
     * title that marks a drag-and-drop template.
     */
    private static final String AUTO_TAG_DRAG_DROP_MARKER = "_AUTO_TAG_DRAG_DROP_";
    /**
     * Set from the title at each processSetup.
     */
    private boolean dragDropTemplate = false;

    /**
     * the only data source for this report. This is only set if the object is created with a data source.
     */
    private DataSourceProvider dataProvider = null;
    /**
     * number of data sources that have been applied.
     */
    protected int numDatasources = 0;
    /**
     * the InputStream used to create a token document. This is converted to a token document by processSetup().
     */
    private InputStream templateStream = null;
    /**
     * the stream the report is written to.
     */
    private OutputStream reportStream = null;
    /**
     * true if reportStream was created here and should be closed by close().
     */
    private boolean closeReportStream = false;
    /**
     * the token document, created by processSetup().
     */
    protected Document docToken = null;
    /**
     * Set by batchSetup and read by each batchNext. batchBaseDocument is the untouched template
     * every item is copied from.
     */
    private Document batchBaseDocument;
    private Map<String, DataSourceProvider> batchDataProviders;
    private ForEachTag batchForEachTag;
    private DataSourceIterator batchIterator;
    private Map<String, String> batchParameters;
    private IDebugHandler debugHandler = null;
    /**
     * OR'd template parser flags.
     */
    private int processFlags = 0;
    private boolean debugMode = false;

    /**
     * Overridden in setupReport by the report.charset property when it is set.
     */
    private int charset = 1;
    private Locale locale = ProcessReport.LOCALE_DEFAULT;
    /**
     * the default locale for all reports (may be null).
     */
    private static Locale defaultLocale = null;
    /**
     * true if defaultLocale has been loaded.
     */
    private static boolean defaultLocaleLoaded = false;
    /**
     * true if processSetup has been called.
     */
    private boolean setupDone = false;
    /**
     * true if processComplete has been called.
     */
    private boolean processCompleted = false;
    /**
     * true if processData has been called.
     */
    private boolean dataProcessed = false;
    /**
     * true if batchSetup() has been called.
     */
    private boolean batchMode = false;

    /**
     * Raised by shutdown() and cleared by the next initialization.
     */
    private static boolean shutdownRequested = false;

    /**
     * the document title -- only used if it has a non-zero length.
     */
    private String title = "";
    /**
     * the document subject -- only used if it has a non-zero length.
     */
    private String subject = "";
    /**
     * the document keywords -- only used if it has a non-zero length.
     */
    private String keywords = "";
    /**
     * the number of pages, set by processComplete().
     */
    private int numPages = 1;
    private EvsavoEventHandler eventHandler;
    /**
     * Shared by all reports in the JVM.
     */
    private static IOutputBuilderEngine outputBuilder;
    private Map<String, Object> parameters = new HashMap<>();
    private net.evsavo.chart.ChartProvider chartProvider = null;
    private String baseDirectory = null;
    private DrillDownTemplate drillDownInfo = null;
    private int writeTags = 2;

    private boolean preservePodFraming = false;

    private boolean removeUnusedFormats = false;
    /**
     * 0 means no deadline.
     */
    private int timeout = 0;

    private Date timeoutDate = null;
    /**
     * set by abort() to halt processing.
     */
    private boolean abortRequested = false;
    private int hyphenate = 1;
    private boolean copyEmbeddedObjects = true;
    private int hiddenMode = 0;
    private boolean useExternalOutputBuilder = false;
    private Object outputBuilderData;
    /**
     * Set by processSetup only for non-OpenXml reports using an external builder. When set,
     * processData and processComplete are forwarded to it.
     */
    private ProcessOpenXml externalBuilder = null;
    /**
     * 0 means no data.xml is produced.
     */
    private int dataMode = 0;
    private DataWriter dataWriter;
    /**
     * where to write the data.xml stream.
     */
    private OutputStream dataStream;
    private boolean trackImports = false;
    /**
     * Stays null unless imports are tracked or a debug handler is set. getImportInfo() then
     * returns null.
     */
    private List importInfoList;
    private int templateVersion = 16;

    private boolean layoutDocument = true;
    /**
     * the singleton license.
     */
    private static License license = null;
    /**
     * the license key matching this product.
     */
    private static License.Key licenseKey = null;
    /**
     * license tracker. null if not started.
     */
    private static net.evsavo.env.LicenseTracker licenseTracker;

    /**
     * the first error that occurred initializing.
     */
    private static Throwable initError = null;
    /**
     * Used for PDF field-name suffixes and for the random bytes written on a refused completion.
     */
    private static Random nonceRandom = new Random();
    private String description;
    /**
     * Set per report when an API key is in use, and sent again in the complete-request.
     */
    private String msgGuid;
    private String nonce;
    private PhoneHomeStats phoneHomeStats;
    /**
     * ignore any tags in the document.
     */
    protected boolean ignoreTags = false;

    private static Logger log = Logger.getLogger(ProcessReport.class);
    private ErrorHandler errorHandler = new ErrorHandler();

    protected ProcessReport() {
    }

    /**
     * Returns the version major number.
     *
     * @return the version major number.
     */
    public static int getVersionMajor() {
        return VERSION_MAJOR;
    }

    /**
     * Returns the version minor number.
     *
     * @return the version minor number.
     */
    public static int getVersionMinor() {
        return VERSION_MINOR;
    }

    /**
     * Returns the version release number.
     *
     * @return the version release number.
     */
    public static int getVersionRelease() {
        return VERSION_RELEASE;
    }

    /**
     * Returns the version string major.minor.release.build.
     *
     * @return the version string major.minor.release.build.
     */
    public static String getVersion() {
        return VERSION_MAJOR + "." + VERSION_MINOR + "." + VERSION_RELEASE + "." + VERSION_BUILD;
    }

    /**
     * Returns the company name on the license. Returns an empty string if the license has not yet been read.
     *
     * @return the company name on the license or an empty string.
     */
    public static String getCompany() {
        if (license == null)
            return "";
        return license.getCompany();
    }

    /**
     * Returns the maximum number of pages on any one report.
     *
     * @return the maximum number of pages on any one report.
     */
    public static int getMaxReportPages() {
        // Same key order as start-up uses for the first two products.
        License.Key key = license.findKey(1, 3);
        if (key != null) {
            return key.getMaxPages();
        }
        key = license.findKey(5, 3);
        return key.getMaxPages();
    }

    /**
     * Return the previous product of the license key in use.
     *
     * @return the previous product of the license key in use.
     */
    static int getLicenseType() {
        return licenseKey.getPrevProduct();
    }

    /**
     * Returns the way tags are written when the document is written.
     *
     * @return the way tags are written when the document is written.
     */
    @Override
    public int getWriteTags() {
        return writeTags;
    }

    /**
     * Sets the way tags are written when the document is written.
     *
     * @param tagStyle the tag writing style.
     */
    @Override
    public void setWriteTags(int tagStyle) {
        this.writeTags = tagStyle;
    }

    /**
     * Sets the template version used for this template.
     *
     * @param version the template version.
     */
    @Override
    public void setTemplateVersion(int version) {
        this.templateVersion = version;
    }

    /**
     * Returns the template version.
     *
     * @return the template version.
     */
    @Override
    public int getTemplateVersion() {
        return templateVersion;
    }

    /**
     * returns true if the pod framing format is preserved.
     *
     * @return true if the pod framing format is preserved.
     */
    @Override
    public boolean isPreservePodFraming() {
        return preservePodFraming;
    }

    /**
     * Sets whether the pod framing format is preserved.
     *
     * @param preserve true if the pod framing format is preserved.
     */
    @Override
    public void setPreservePodFraming(boolean preserve) {
        this.preservePodFraming = preserve;
    }

    /**
     * Returns if imports are tracked.
     *
     * @return if imports are tracked.
     */
    @Override
    public boolean isTrackImports() {
        return trackImports;
    }

    /**
     * Set if imports are tracked.
     * <p/>
     * <p>MUST be called before processSetup().</p>
     *
     * @param trackImports true if imports are tracked.
     */
    @Override
    public void setTrackImports(boolean trackImports) {
        if (setupDone)
            throw new IllegalArgumentException("You must set TrackImports before calling processSetup()");
        this.trackImports = trackImports;
    }

    /**
     * Returns if the "Remove formatting from unused styles" is set.
     *
     * @return if the "Remove formatting from unused styles" is set.
     */
    @Override
    public boolean isRemoveUnusedFormats() {
        return removeUnusedFormats;
    }

    /**
     * Sets if the "Remove formatting from unused styles" is set.
     *
     * @param remove true if the "Remove formatting from unused styles" is set.
     */
    @Override
    public void setRemoveUnusedFormats(boolean remove) {
        this.removeUnusedFormats = remove;
    }

    /**
     * Returns the timeout in seconds.
     *
     * @return the timeout in seconds.
     */
    @Override
    public int getTimeout() {
        return timeout;
    }

    /**
     * Sets the timeout in seconds. After this many seconds TimeoutException will be thrown from checkTimeout().
     *
     * @param seconds the timeout in seconds.
     */
    @Override
    public void setTimeout(int seconds) {
        this.timeout = seconds;
    }

    /**
     * Cause the processing of this report to halt. The next checkTimeout() throws TimeoutException.
     */
    public void abort() {
        abortRequested = true;
    }

    /**
     * Returns if the document metadata is copied from the template into the report.
     *
     * @return always 0.
     */
    @Override
    public int getCopyMetadata() {
        return 0;
    }

    /**
     * Set if to copy the document metadata from the template into the report. Ignored.
     *
     * @param copy if to copy the document metadata.
     */
    @Override
    public void setCopyMetadata(int copy) {
    }

    /**
     * Returns hyphenation mode.
     *
     * @return hyphenation mode.
     */
    @Override
    public int getHyphenate() {
        return hyphenate;
    }

    /**
     * Sets hyphenation mode.
     *
     * @param mode the hyphenation mode.
     */
    @Override
    public void setHyphenate(int mode) {
        this.hyphenate = mode;
    }

    /**
     * Returns whether embedded objects are copied.
     *
     * @return whether embedded objects are copied.
     */
    @Override
    public boolean isCopyEmbeddedObjects() {
        return copyEmbeddedObjects;
    }

    /**
     * Set whether embedded objects are copied.
     *
     * @param copyEmbeddedObjects whether to copy embedded objects.
     */
    @Override
    public void setCopyEmbeddedObjects(boolean copyEmbeddedObjects) {
        this.copyEmbeddedObjects = copyEmbeddedObjects;
    }

    /**
     * return if the report requires layout be run. Never when the external builder is used, otherwise if
     * {@link #isLayoutDocument()} is true or this is a page-based report.
     *
     * @return if the report requires layout be run.
     */
    public boolean performLayout() {
        if (canUseExternalBuilder())
            return false;
        return isLayoutDocument() || isPageBasedReport();
    }

    /**
     * Requires all three: the user's flag, a builder loaded at start-up or set with
     * setOutputBuilder, and that builder accepting this report.
     */
    private boolean canUseExternalBuilder() {
        // if user asks for 3rd party builder and we have one and it can build this report, use it.
        if (isUseExternalOutputBuilder() && outputBuilder != null && outputBuilder.canBuild(this)) {
            return true;
        }
        return false;
    }

    /**
     * Returns if the document is laid out.
     *
     * @return if the document is laid out.
     */
    @Override
    public boolean isLayoutDocument() {
        return layoutDocument;
    }

    /**
     * Set if the document is laid out.
     *
     * @param layoutDocument if the document is laid out.
     */
    @Override
    public void setLayoutDocument(boolean layoutDocument) {
        this.layoutDocument = layoutDocument;
    }

    /**
     * Returns what to do with hidden text.
     *
     * @return what to do with hidden text.
     */
    @Override
    public int getHiddenMode() {
        return hiddenMode;
    }

    /**
     * Sets what to do with hidden text.
     *
     * @param mode what to do with hidden text.
     */
    @Override
    public void setHiddenMode(int mode) {
        this.hiddenMode = mode;
    }

    /**
     * Returns if the external output builder should be used, if found.
     *
     * @return if the external output builder should be used, if found.
     */
    @Override
    public boolean isUseExternalOutputBuilder() {
        return useExternalOutputBuilder;
    }

    /**
     * Sets if the external output builder should be used, if found.
     * <p/>
     * <p>MUST be called before processSetup().</p>
     *
     * @param useExternalOutputBuilder true if the external output builder should be used, if found.
     */
    @Override
    public void setUseExternalOutputBuilder(boolean useExternalOutputBuilder) {
        if (setupDone)
            throw new IllegalArgumentException("You must set UseExternalOutputBuilder before calling processSetup()");
        this.useExternalOutputBuilder = useExternalOutputBuilder;
    }

    /**
     * Returns the data sent to the output builder.
     *
     * @return the data sent to the output builder.
     */
    @Override
    public Object getOutputBuilderData() {
        return outputBuilderData;
    }

    /**
     * Set data to send to the output builder.
     *
     * @param outputBuilderData data to send to the output builder.
     */
    @Override
    public void setOutputBuilderData(Object outputBuilderData) {
        this.outputBuilderData = outputBuilderData;
    }

    /**
     * Returns what the data.xml file contains.
     *
     * @return the data mode.
     */
    @Override
    public int getDataMode() {
        return dataMode;
    }

    /**
     * Sets what the data.xml file contains. May not set embed mode if dataStream is set.
     *
     * @param mode the data mode.
     */
    @Override
    public void setDataMode(int mode) {
        // Bit 0x10 (DATA_MODE_EMBED in the message) and an explicit data stream exclude each
        // other. Whichever is set second throws.
        if ((mode & 0x10) != 0 && dataStream != null) {
            throw new IllegalArgumentException(
                "You may not set the DataMode to DATA_MODE_EMBED and set the data stream");
        }
        dataMode = mode;
    }

    /**
     * Returns the data stream with the data used to create the report.
     *
     * @return the stream with the data.xml file.
     * @throws java.io.IOException
     * @throws AlreadyProcessedException if {@link #processComplete()} has not yet been called.
     */
    @Override
    public OutputStream getDataStream() throws IOException, AlreadyProcessedException {
        // Only after processComplete, since data.xml is finished there.
        if (!processCompleted) {
            throw new AlreadyProcessedException(6);
        }
        if (dataWriter == null) {
            throw new IllegalArgumentException("You must set DataMode to get a data stream");
        }

        return dataStream;
    }

    /**
     * Sets the data stream for the data.xml file.
     *
     * @param stream the data stream for the data.xml file.
     */
    @Override
    public void setDataStream(OutputStream stream) {
        if ((dataMode & 0x10) != 0) {
            throw new IllegalArgumentException(
                "You may not set the data stream and set the DataMode to DATA_MODE_EMBED");
        }
        dataStream = stream;
    }

    public DataWriter getDataWriter() {
        return dataWriter;
    }

    public boolean isIgnoreTags() {
        return ignoreTags;
    }

    public void setIgnoreTags(boolean ignore) {
        ignoreTags = ignore;
    }

    /**
     * DataWriter is an internal class to hold the partially created data.xml document tree
     */
    static class DataWriter {
        /**
         * data document
         */
        private XmlDocumentWriter document;
        /**
         * document root (parent) element
         */
        private XmlWriter root;

        private DataWriter(XmlDocumentWriter document, XmlWriter root) {
            this.document = document;
            this.root = root;
        }

        public XmlDocumentWriter getDocument() {
            return document;
        }

        public XmlWriter getRoot() {
            return root;
        }
    }


    /**
     * Unloads the engine. Further calls fail until init() is called.
     */
    public static synchronized void shutdown() {
        shutdownRequested = true;
        // Clearing initialized makes the next initialize() run the full start-up again instead of
        // reusing state.
        initialized = false;

        try {
            if (licenseTracker != null) {
                licenseTracker.stop();
                licenseTracker = null;
            }
            log.info("Acmeware Engine has been unloaded. It can no longer be called.");
        } catch (Exception e) {
            log.warn("shutdown", e);
        }
    }

    /**
     * Initializes the engine.
     */
    public static void init() throws LicenseException, SetupException {
        initialize();
    }

    private static boolean initialized = false;

    /**
     * Counts setups currently loading a template, across all instances.
     */
    private static int activeRequests = 0;
    private static int usageThreshold = 50;
    private static int lastDay = -1;
    private static int statsCountdown = 14;
    /**
     * Reset on the first setup of each new day.
     */
    private static int processesToday = 0;
    /**
     * True only during the processSetup of a metrics or clean run, and skips process tracking.
     */
    private boolean templateMetricsMode = false;

    // processes currently tracked, keyed by identity hash.
    private static Map runningProcesses = new HashMap<>();

    /**
     * Counts the process and, for multi-threaded licenses, tracks it.
     */
    private static void trackProcess(ProcessReport proc) {
        // Every tracked process counts toward the daily limit. Only multi-threaded keys also hold
        // a thread slot.
        processesToday++;
        if (!licenseKey.isMultiThreaded())
            return;

        if (licenseTracker != null) {
            licenseTracker.threadStarted();
        }
        // Keyed by identity, so equal objects never share an entry.
        Integer key = System.identityHashCode(proc);
        runningProcesses.put(key, key);
    }

    /**
     * Stops tracking the process for multi-threaded licenses.
     */
    private static void untrackProcess(ProcessReport proc) {
        if (!licenseKey.isMultiThreaded())
            return;

        Integer key = System.identityHashCode(proc);
        // Untracking something not tracked does nothing, so threadEnded is reported at most once
        // per tracked process.
        if (!runningProcesses.containsKey(key))
            return;
        runningProcesses.remove(key);

        if (licenseTracker != null) {
            licenseTracker.threadEnded();
        }
    }

    /**
     * Writes a statistics message to System.out, framed by stars, and optionally to the log.
     *
     * @param msg      message text.
     * @param logIt    whether to log it.
     */
    public static void statLine(String msg, boolean logIt) {
        if (logIt) {
            log.info(msg);
        }

        // Splits on '\n'. An empty message prints nothing, and a trailing newline adds no extra
        // line.
        int pos = 0;
        while (pos < msg.length()) {
            // break out into individual lines.
            int end = msg.indexOf('\n', pos);
            if (end == -1) {
                end = msg.length();
            }
            String _msg = msg.substring(pos, end);
            pos = end + 1;

            // Each tab in the line becomes five spaces before the width is measured.
            StringBuffer buf = new StringBuffer("* " + _msg);
            // convert tabs.
            for (int ind = 0; ind < buf.length(); ind++) {
                if (buf.charAt(ind) == '\t') {
                    buf.deleteCharAt(ind);
                    buf.insert(ind, "     ");
                    ind += 5;
                }
            }
            // Pads to 66 columns, counting chars of 256 and above as two, then closes with '*'.
            // Example: "* abc" gets 61 spaces and a star. A line already 66 columns or wider gets
            // no closing star.
            int len = 66;
            _msg = buf.toString();
            for (int ind = 0; ind < _msg.length(); ind++) {
                if (_msg.charAt(ind) < 256)
                    len--;
                else
                    len -= 2; // fullwidth (e.g. Chinese) char.
            }
            if (len > 0) {
                while (len-- > 0) {
                    buf.append(' ');
                }
                buf.append("*");
            }
            _msg = buf.toString();
            System.out.println(_msg);
        }
    }

    /**
     * Print a horizontal line during start up.
     */
    private static void printSeparator() {
        System.out.println("*******************************************************************");
    }

    /**
     * Loads the license and logs it.
     *
     * @throws net.evsavo.util.LicenseException
     *                          if there was a license error (it expired, no file found, etc.)
     * @throws SetupException   if already shut down.
     */
    private static synchronized void initialize() throws LicenseException, SetupException {
        initializeWithOptions((Boolean) null);
    }

    /**
     * Loads the license and logs it.
     *
     * @param quiet if true, nothing is written to System.out. If null, read from the properties.
     * @throws net.evsavo.util.LicenseException
     *                          if there was a license error (it expired, no file found, etc.)
     * @throws SetupException   if already shut down.
     */
    private static synchronized void initializeWithOptions(Boolean quiet) throws LicenseException, SetupException {
        // shutdown() clears initialized, so this only trips if another initialization set it again
        // between shutdownRequested being raised and this call.
        if (shutdownRequested && initialized)
            throw new SetupException(1);
        shutdownRequested = false;
        // Records how far start-up got. A RuntimeException is rethrown with "Error location N" so
        // the failing step can be found from the message alone.
        int location = 0; // where the initialize failed.
        net.evsavo.env.scout.ScoutClient.Connection scoutConnection = null;
        try {
            if (initialized) {
                // API-key licenses never create a licenseTracker, so they must return here before
                // the null-tracker test below treats them as a failed start.
                if (license != null && license.hasApiKey()) {
                    return;
                }

                // With no tracker after a completed initialization, the earlier attempt failed.
                // initError holds the first failure, which is rethrown as the cause.
                if (licenseTracker == null) {
                    if (initError != null) {
                        throw new LicenseException("Re-initialization", initError, 20);
                    }
                    throw new LicenseException(20, "Could not initialize Acmeware Engine previously");
                }
                licenseTracker.update();
                return;
            }
            // Set before any of the work below, so a failure part way leaves initialized true.
            // Later calls then take the branch above and throw a LicenseException wrapping the
            // first error rather than retrying.
            initialized = true;
            location = 1;

            try {
                EvsavoReports.getResource("error.client");
            } catch (RuntimeException re) {
                System.err.println(
                    "Could not load resources. This is probably a classpath issue in your application server.");
                throw re;
            }
            location = 2;

            if (!SystemWrapper.isJSharp()) {

                String classpath = System.getProperty("java.class.path");
                if (classpath != null && classpath.indexOf("EvsavoReportsClient") != -1) {
                    String msg = EvsavoReports.getResource("error.client");
                    System.err.println(msg);
                    log.warn(msg);
                }
            }
            location = 3;

            String propFilename = null;
            String fullFilename = null;
            boolean foundPropsFile = true;
            if (!SystemWrapper.isJSharp()) {
                try {
                    // The properties file name can be changed through a system property. A missing
                    // file is not an error; it only sets foundPropsFile and is reported in the
                    // banner.
                    fullFilename = propFilename = System.getProperty("EvsavoReports.properties.filename",
                        "EvsavoReports.properties");
                    Properties prop = new Properties();
                    fullFilename = SystemWrapper.resourceName(null, propFilename, 31);
                    LoadStream propStream = SystemWrapper.loadResource(propFilename, 31);
                    location = 4;
                    if (propStream == null) {
                        foundPropsFile = false;
                    } else {
                        location = 5;
                        prop.load(propStream.getStream());
                        EvsavoWrapper.addProperties(prop);
                        propStream.close();
                    }
                    location = 6;
                } catch (FileNotFoundException fnf) {
                    location = 7;
                    statLine(EvsavoReports.getResource("error.fileNotFound", fullFilename), true);
                    statLine(EvsavoReports.getResource("error.exception", fnf.getMessage()), true);
                    throw new LicenseException(6, fnf.toString() + " " + fullFilename);
                } catch (IOException ioe) {
                    location = 8;
                    statLine(EvsavoReports.getResource("error.exception", ioe.getMessage()), true);
                    throw new LicenseException(6, ioe.toString());
                } catch (RuntimeException ex) {
                    if (fullFilename != null) {
                        statLine(EvsavoReports.getResource("error.fileNotFound", fullFilename), true);
                    }
                    statLine(EvsavoReports.getResource("error.exception", ex.getMessage()), true);
                    throw ex;
                }
            } else {
                fullFilename = SystemWrapper.resourceName(null, null, 32);
                log.info("app.exe.config file: " + fullFilename);
            }
            location = 9;

            if (quiet == null) {
                // not passed a quiet flag, so look at properties. default to false.
                quiet = false;
                // Boolean.parseBoolean gives true only for "true" ignoring case, so any other
                // value leaves the output on.
                String quietProp = EvsavoReports.getProperty("processreport.init.nostat");
                if (quietProp != null) {
                    try {
                        quiet = Boolean.parseBoolean(quietProp);
                    } catch (Exception e) {
                        log.warn("Exception parsing processreport.init.nostat. Should be true or false if not omitted.", e);
                    }
                }
            }

            SystemWrapper.registerEvsavoCallbacks();
            // Custom output builders found on start-up take precedence. Otherwise
            // OfficeToPdfBuilder is used, except under J#, where outputBuilder stays as it was.
            IOutputBuilderEngine builder = SystemWrapper.loadCustomOutputBuilders();
            if (builder != null) {
                outputBuilder = builder;
            } else if (!SystemWrapper.isJSharp()) {
                outputBuilder = new OfficeToPdfBuilder();
            }

            String logFile = EvsavoReports.getProperty("logging.filename");
            String logMsg = null;
            boolean logInit = true;
            if (logFile != null) {
                // "off" keeps only fatal messages from net.evsavo and leaves any existing log4j
                // setup in place.
                if (logFile.equals("off")) {
                    location = 10;
                    if (!SystemWrapper.isLog4jConfigured()) {
                        BasicConfigurator.configure();
                    }
                    Logger.getLogger("net.evsavo").setLevel(Level.FATAL);
                    logMsg = EvsavoReports.getResource("main.log4jOff");
                } else {
                    boolean isConfigured = false;

                    try {
                        location = 11;
                        // The value is first tried as a URL. If it is not one, it is tried as a
                        // file path, and if neither works the banner reports the log4j file as
                        // missing.
                        URL url = new URL(logFile);
                        PropertyConfigurator.configure(url);
                        isConfigured = true;
                        logMsg = EvsavoReports.getResource("main.log4jFilename", url.toString());
                    } catch (MalformedURLException e1) {
                    }
                    if (!isConfigured) {
                        location = 12;
                        File fil = new File(logFile);
                        logFile = fil.getAbsolutePath();
                        if (fil.exists()) {
                            PropertyConfigurator.configure(logFile);
                            isConfigured = true;
                            logMsg = EvsavoReports.getResource("main.log4jFilename", logFile);
                        }
                    }

                    if (!isConfigured) {
                        logMsg = EvsavoReports.getResource("main.log4jMissing", logFile);
                    }
                }
            } else {
                // With no logging file named, an unconfigured log4j is set to fatal-only, so the
                // engine does not print its own log output by default.
                if (!SystemWrapper.isLog4jConfigured()) {
                    // No logging filename specified, only fatal messages are output.
                    location = 13;
                    BasicConfigurator.configure();
                    Logger.getLogger("net.evsavo").setLevel(Level.FATAL);
                }
                if (!SystemWrapper.isJSharp() || !SystemWrapper.isLog4jConfigured()) {
                    logInit = false;
                }
            }
            location = 14;

            // Picks a count from 25 to 74. completeProcessing verifies the license when
            // processesToday equals it exactly.
            usageThreshold = 25 + random.nextInt(50);

            DependencyCheck.checkDependencies();
            location = 15;

            if (!quiet) {
                System.out.println();
                printSeparator();
                statLine(EvsavoReports.getResource("main.start", getVersion()), true);
                statLine("Copyright (c) 2017 by Acmeware Labs, Inc.", true);
                statLine("All Rights Reserved", true);

                if (SystemWrapper.isDotNet()) {
                    statLine("Copyrights for 3rd party libraries are in the respective library DLL file(s)",
                        true);
                } else {
                    statLine("Copyrights for 3rd party libraries are in the respective library JAR file(s)",
                        true);
                }

                if (!foundPropsFile) {
                    statLine(EvsavoReports.getResource("error.fileNotFound", fullFilename), true);
                }
                if (fullFilename != null) {
                    statLine(EvsavoReports.getResource("main.propertiesFile", fullFilename), true);
                }
                if (logMsg != null)
                    statLine(logMsg, true);
                if (!logInit)
                    statLine(EvsavoReports.getResource("main.noLog4j", logFile), true);
            }
            location = 16;

            String[] warn = DependencyCheck.getLibraryWarnings();
            if (!quiet) {
                for (int ind = 0; ind < warn.length; ind++) {
                    statLine(warn[ind], true);
                }
            }

            // Days until the extended license check, from 7 to 20. processSetup counts it down
            // once per new day.
            statsCountdown = 7 + (int) (Math.random() * 14.0);
            String debug = EvsavoReports.getProperty("debug");
            if (DiagnosticsHelper.isDebugMode() ||
                (debug != null && debug.compareToIgnoreCase("true") == 0)) {
                if (!quiet) {
                    statLine(EvsavoReports.getResource("main.debugMode"), true);
                }
                log.info("Debug mode on");
            }

            String str = EvsavoReports.getProperty("layout.document");
            if (!quiet && str != null && str.compareToIgnoreCase("off") == 0) {
                statLine("Document layout is turned off", true);
            }


            location = 17;
            if (LineBreakMode.isInternal()) {
                if (!quiet)
                    statLine(EvsavoReports.getResource("main.internal.line.break"), true);
            } else {
                if (!quiet)
                    statLine(EvsavoReports.getResource("main.os.line.break"), true);
            }

            log.info("classpath = " + System.getProperty("java.class.path"));
            if (log.isDebugEnabled()) {
                if (!quiet)
                    statLine(EvsavoReports.getResource("main.loggingOn"), true);
            }

            String msg = "jvm: "
                + ((SystemWrapper.isJSharp()) ? "IKVM" : System.getProperty("java.specification.version"))
                + ", os: " + System.getProperty("os.name") + ", ver: " + System.getProperty("os.version");

            if (!quiet)
                statLine(msg, true);

            msg = EvsavoReports.getResource("main.chartDirectorVersion", DependencyCheck.getChartDirectorVersion());
            if (!quiet)
                statLine(msg, true);

            if (!quiet)
                statLine(DependencyCheck.getSaxonVersion(), true);
            location = 18;

            boolean displayedError = false;

            try {
                license = LicenseLoader.getLicense();
                if (license == null) {
                    statLine(EvsavoReports.getResource("main.nolicense.$"), true);
                    statLine(EvsavoReports.getResource("main.emailSales"), true);
                    printSeparator();
                    displayedError = true;
                    throw new LicenseException(9);
                }
            } catch (LicenseException le) {
                if (!displayedError) {
                    statLine(EvsavoReports.getResource("main.badLicense.$", EvsavoReports.getProperty("license")), true);
                }
                throw le;
            }
            location = 19;

            // An OEM license runs only when the system property EvsavoReports.properties.OEM
            // equals the company on the license exactly.
            if (license.isOem()) {
                String oemName = System.getProperty("EvsavoReports.properties.OEM", "");
                if (oemName == null || !oemName.equals(license.getCompany())) {
                    statLine("This version of Acmeware Engine is for OEM use only", true);
                    printSeparator();
                    throw new LicenseException(19);
                }
            }

            if (license.isExpired()) {
                statLine(EvsavoReports.getResource("main.licenseExpired",
                    DateFormat.getDateInstance(DateFormat.MEDIUM).format(license.getExpires())), true);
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

            // version 16.2.0 encoded as major << 16 | minor << 8 | release.
            int ver = 1049088;
            // The license must be for this version or later, with versions compared as packed
            // ints. Example: a license of 16.1.x packs to 1048832 + x, which is below 1049088, and
            // is refused.
            if (ver > license.getVersion()) {
                statLine(EvsavoReports.getResource("main.badLicenseVersion",
                    versionToString(license.getVersion())), true);
                statLine(EvsavoReports.getResource("main.updateLicense.$"), true);
                statLine(EvsavoReports.getResource("main.orEmailSales"), true);
                printSeparator();
                throw new LicenseException(11);
            }

            // A minimum version of 0 means none. Otherwise this build must be at least that
            // version.
            if (license.getMinVersion() > 0 && license.getMinVersion() > ver) {
                statLine(EvsavoReports.getResource("main.earlyLicenseVersion",
                    versionToString(license.getMinVersion())), true);
                statLine(EvsavoReports.getResource("main.updateLicense.$"), true);
                statLine(EvsavoReports.getResource("main.orEmailSales"), true);
                printSeparator();
                throw new LicenseException(11);
            }
            location = 21;

            try {
                // now find our matching key
                licenseKey = license.findKey(1, 3);
                if (licenseKey == null) {
                    licenseKey = license.findKey(5, 3);
                }
                if (licenseKey == null) {
                    licenseKey = license.findKey(7, 3);
                }
                // Reaching here means none of the three product keys matched. Any other key gets
                // the wrong-product error (13). No key at all is reported as a host mismatch (10)
                // with this machine's address.
                if (licenseKey == null) {
                    // no matching key found. See if there is any key at all.
                    licenseKey = license.findKey(0, 0);
                    if (licenseKey != null) {
                        statLine(EvsavoReports.getResource("main.wrongLicense"), true);
                        statLine(EvsavoReports.getResource("main.updateLicense.$"), true);
                        statLine(EvsavoReports.getResource("main.orEmailSales"), true);
                        printSeparator();
                        throw new LicenseException(13, Integer.toString(
                            licenseKey.getProduct()));
                    }

                    statLine(EvsavoReports.getResource("main.badIP",
                        SystemWrapper.getHostAddress()), true);
                    statLine(EvsavoReports.getResource("main.updateLicense.$"), true);
                    statLine(EvsavoReports.getResource("main.orEmailSales"), true);
                    printSeparator();
                    throw new LicenseException(10, SystemWrapper.getHostAddress());
                }
            } catch (LicenseException le) {
                statLine(EvsavoReports.getResource("error.exception", le.getMessage()), true);
                printSeparator();
                throw le;
            }
            location = 22;

            if (license.hasApiKey()) {
                try {
                    // ask the license server for permission to continue.
                    String scoutMsgGuid = UUID.randomUUID().toString();
                    // The request goes out here, but its reply is not read until the end of
                    // initialization.
                    scoutConnection = requestScoutConnection("/license/validateuser", scoutMsgGuid, null);
                } catch (LicenseException le) {
                    throw le;
                } catch (Exception ex) {
                    throw new LicenseException("Failed asking the Scout server to start a report.", ex, 27);
                }
            }

            if (!quiet) {
                if (license.hasApiKey()) {
                    statLine("Using api-key for scout licensing", true);
                } else {
                    statLine(EvsavoReports.getResource("main.user",
                        license.getCompany() + ((license.isOem()) ? " {OEM}" : "")), true);
                }
                if (!licenseKey.isUnlimitedReports()) {
                    statLine(EvsavoReports.getResource("main.limited",
                        Integer.toString(licenseKey.getNumReports())), true);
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
                    statLine(EvsavoReports.getResource("main.oem", license.getCompany()), true);
                }
                if (license.isTest())
                    statLine(EvsavoReports.getResource("main.test"), true);
                if (licenseKey.isDev()) {
                    statLine(EvsavoReports.getResource("main.development"), true);
                }
                if (license.isExpress() || licenseKey.isDev()) {
                    statLine(EvsavoReports.getResource("main.development.notice"), true);
                }
                if ((license.getVersion() >> 16) < 255) {
                    statLine(EvsavoReports.getResource("main.version",
                        versionToString(license.getVersion())), true);
                }
                if (license.isDemo()) {
                    statLine(EvsavoReports.getResource("main.demo1"), true);
                    statLine(EvsavoReports.getResource("main.demo2"), true);
                }
                if (!license.hasApiKey()) {
                    statLine(EvsavoReports.getResource("main.num.systems",
                        Integer.toString(licenseKey.getNumMachines())), true);
                    statLine(EvsavoReports.getResource("main.num.cores",
                        Integer.toString(SystemWrapper.getNumProcessors())), true);
                }
                if (licenseKey.isMultiThreaded()) {
                    statLine(EvsavoReports.getResource("main.num.threads",
                        Integer.toString(licenseKey.getNumThreads())), true);
                } else {
                    statLine(EvsavoReports.getResource("main.license.cores",
                        Integer.toString(licenseKey.getNumCpus())), true);
                }
                if (license.hasExpiry()) {
                    String msgExpires = EvsavoReports.getResource("main.expires",
                        DateFormat.getDateInstance(DateFormat.MEDIUM).format(license.getExpires()));
                    log.warn(msgExpires);
                    statLine(msgExpires, false);
                }
            }

            // A CPU-count limit applies only to single-threaded keys with a non-zero count. The
            // same test is repeated for each report in setupReport.
            if (licenseKey.getNumCpus() != 0 && !licenseKey.isMultiThreaded() &&
                SystemWrapper.getNumProcessors() > licenseKey.getNumCpus()) {
                String errMsg = MessageFormat.format(EvsavoReports.getResource("main.num.cpus"),
                    Integer.toString(SystemWrapper.getNumProcessors()), Integer.toString(licenseKey.getNumCpus()));
                statLine(errMsg, true);
                printSeparator();
                throw new LicenseException(17, errMsg);
            }
            location = 23;

            DependencyCheck.checkImportProviders(quiet.booleanValue());
            location = 24;

            // A chart provider that fails to load is reported but does not stop start-up.
            try {
                EvsavoWrapper.createDefaultChartProvider();
            } catch (Throwable ex) {
                statLine("Error: Charting provider not loaded: " + ex.getMessage(), true);
            }
            location = 25;

            if (!quiet) {
                printSeparator();
                System.out.println();
            }

            // Only key-file licenses are tracked locally. With an API key, every report asks the
            // license server instead.
            if (!license.hasApiKey()) {
                licenseTracker = new net.evsavo.env.LicenseTracker();
                licenseTracker.start(license, licenseKey);
            }

        } catch (SetupException se) {
            if (initError == null) {
                initError = se;
            }
            throw se;
        } catch (LicenseException le) {
            if (initError == null) {
                initError = le;
            }
            throw le;
        } catch (RuntimeException ex) {
            if (initError == null)
                initError = ex;
            // Only the first failure is kept in initError. Checked exceptions are rethrown
            // unchanged, and runtime ones are wrapped with the location.
            throw new RuntimeException("Error location " + location, ex);
        }

        // The validateuser reply is read only after the rest of start-up has run. It sits outside
        // the catch blocks above, so a refusal here does not set initError.
        if (scoutConnection != null) {
            XmlDocument xmlDoc = net.evsavo.env.scout.ScoutClient.readResponse(scoutConnection);
            if (!xmlDoc.getRoot().getChildText("success").equals("true")) {
                throw new LicenseException(28, xmlDoc.getRoot().getChildText("error"));
            }
        }
    }

    private static net.evsavo.env.scout.ScoutClient.Connection requestScoutConnection(String url,
                                                                 String guid, String description) throws TinyException, IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        XmlDocumentWriter doc = XmlWriterFactory.create(bytes, false);
        XmlWriter root = doc.startTag("setup-request");
        root.elementWithText("api-key", license.getApiKey());
        root.elementWithText("msg-guid", guid);
        root.elementWithText("request-schema", "1.0");
        root.elementWithText("ip-address", SystemWrapper.getHostAddress());
        root.elementWithText("host-name", SystemWrapper.getHostName());
        root.elementWithText("mac-address", SystemWrapper.getMacAddress());
        root.elementWithText("username", System.getProperty("user.name"));
        if (description != null)
            root.elementWithText("description", description);

        // The application code comes from the key's previous product when that is one of the
        // listed values, then from the product, and otherwise depends on JVM or CLR.
        switch (licenseKey.getPrevProduct()) {
            case 2:
                root.elementWithText("application", "3");
                break;
            case 4:
                root.elementWithText("application", "5");
                break;
            case 7:
                root.elementWithText("application", "4");
                break;
            default:
                switch (licenseKey.getProduct()) {
                    case 2:
                        root.elementWithText("application", "3");
                        break;
                    case 4:
                        root.elementWithText("application", "5");
                        break;
                    case 7:
                        root.elementWithText("application", "4");
                        break;
                    default:
                        // figure out jvm/clr.
                        root.elementWithText("application", SystemWrapper.isJSharp() ? "2" : "1");
                        break;
                }
                break;
        }
        root.elementWithText("version", getVersion());
        doc.finish();
        // XmlWriterFactory wrote into the byte buffer, so the XML is decoded as UTF-8 before
        // sending.
        String xml = new String(bytes.toByteArray(), "UTF-8");
        return net.evsavo.env.scout.ScoutClient.send(url, xml);
    }

    /**
     * Returns a readable string for a version encoded into an int.
     *
     * @param ver an int encoding a version.
     * @return a readable string for a version encoded into an int.
     */
    private static String versionToString(int ver) {
        // Unpacks major << 16 | minor << 8 | release, with 255 as a wildcard. Example: 1049088
        // gives "16.2.0", and a minor of 255 gives "16.*.*".
        String verString = (ver >> 16) + ".";
        if (((ver >> 8) & 0xFF) == 255)
            verString += "*.*";
        else {
            verString += ((ver >> 8) & 0xFF) + ".";
            if ((ver & 0xFF) == 255)
                verString += "*";
            else
                verString += (ver & 0xFF);
        }
        return verString;
    }

    /**
     * Sets the single Output Builder.
     *
     * @param outputBuilder The IOutputBuilderEngine to set.
     * @throws SetupException if not yet initialized.
     */
    public static void setOutputBuilder(IOutputBuilderEngine outputBuilder) throws SetupException {
        // outputBuilder is static, so this replaces the builder for every report in the JVM.
        if (!initialized) {
            throw new SetupException(2);
        }
        ProcessReport.outputBuilder = outputBuilder;
    }

    /**
     * Returns if the final report is in Excel format.
     *
     * @return if the final report is in Excel format.
     */
    @Override
    public boolean isReportTypeExcel() {
        return (getReportType() == 12 || getReportType() == 9);
    }

    /**
     * Returns if the final report is in Word format.
     *
     * @return if the final report is in Word format.
     */
    @Override
    public boolean isReportTypeWord() {
        return (getReportType() == 8 || getReportType() == 1);
    }

    /**
     * Returns if the final report is in DOCX format.
     *
     * @return if the final report is in DOCX format.
     */
    public boolean isReportTypeDocx() {
        return (getReportType() == 8);
    }

    /**
     * Returns if the final report is in PPTX format.
     *
     * @return if the final report is in PPTX format.
     */
    public boolean isReportTypePpt() {
        return (getReportType() == 10);
    }

    /**
     * Returns if the final report is in Open XML (DOCX/XLSX/PPTX) format.
     *
     * @return if the final report is in Open XML (DOCX/XLSX/PPTX) format.
     */
    public boolean isReportTypeOpenXml() {
        return (getReportType() == 8 || getReportType() == 9 || getReportType() == 10);
    }

    /**
     * Returns true if the template and the report are the same type of OpenXml.
     *
     * @return true if the template and the report are the same type of OpenXml.
     */
    public boolean isSameOpenXml() {
        // Requires the template's family to match the report's. DiagnosticsHelper.trap() marks an
        // OpenXml header that fits none of the three.
        if (isTemplateTypeOpenXml() && isReportTypeOpenXml()) {
            if (isTemplateTypeDOCX())
                return isReportTypeWord();
            if (isTemplateTypeXLSX())
                return isReportTypeExcel();
            if (isTemplateTypePPTX())
                return isReportTypePpt();
            DiagnosticsHelper.trap();
        }
        return false;
    }

    /**
     * Returns if the template is an OpenXml template.
     *
     * @return if the template is an OpenXml template.
     */
    public boolean isTemplateTypeOpenXml() {
        return docToken.getHeader().isOpenXmlFormat();
    }

    /**
     * Returns if the template is a Word template.
     *
     * @return if the template is a Word template.
     */
    public boolean isTemplateTypeDOCX() {
        return docToken.getHeader().isWordDocument();
    }

    /**
     * Returns if the template is a PPTX template.
     *
     * @return if the template is a PPTX template.
     */
    public boolean isTemplateTypePPTX() {
        return docToken.getHeader().isPowerPointFormat();
    }

    /**
     * Return if the template is a XLSX template.
     *
     * @return if the template is a XLSX template.
     */
    public boolean isTemplateTypeXLSX() {
        return docToken.getHeader().isExcelFormat();
    }

    /**
     * Return the template format as a string.
     *
     * @return the template format as a string.
     */
    public String getTemplateTypeString() {
        return docToken.getHeader().getFormatName();
    }

    /**
     * Returns the render type for charts, based on the report type.
     *
     * @return the render type for charts.
     */
    public int getChartRenderType() {
        return getReportType() == 2 ? 11 :
            getReportType() == 3 ? 10 :
                1;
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
     * Sets the document charset.
     */
    @Override
    public void setCharset(int num) {
        charset = num;
    }

    /**
     * Returns the document charset.
     *
     * @return the integer representation of the document charset.
     */
    @Override
    public int getCharset() {
        return charset;
    }

    /**
     * Sets the document locale.
     */
    @Override
    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /**
     * Returns the document locale.
     *
     * @return the document locale.
     */
    @Override
    public Locale getLocale() {
        return locale;
    }

    /**
     * Sets a description of the request, sent to the license server.
     *
     * @see #getDescription()
     */
    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns a description of the request, sent to the license server.
     *
     * @see #setDescription(String)
     */
    @Override
    public String getDescription() {
        return description;
    }

    /**
     * Sets the document title.
     */
    @Override
    public void setTitle(String docTitle) {
        this.title = docTitle;
    }

    /**
     * Returns the document title.
     *
     * @return the document title.
     */
    @Override
    public String getTitle() {
        return title;
    }

    /**
     * Sets the document subject.
     */
    @Override
    public void setSubject(String docSubject) {
        this.subject = docSubject;
    }

    /**
     * Returns the document subject.
     *
     * @return the document subject.
     */
    @Override
    public String getSubject() {
        return subject;
    }

    /**
     * Sets the document keywords.
     */
    @Override
    public void setKeywords(String docKeywords) {
        this.keywords = docKeywords;
    }

    /**
     * Returns the document keywords.
     *
     * @return the document keywords.
     */
    @Override
    public String getKeywords() {
        return keywords;
    }


    @Override
    public boolean isPageBasedReport() {
        return false;
    }

    /**
     * Set the document to be in debug mode.
     *
     * @param debugOn if the document is to be in debug mode.
     */
    @Override
    public void setDebugMode(boolean debugOn) {
        debugMode = debugOn;
    }

    /**
     * Returns if the document is in debug mode.
     *
     * @return if the document is in debug mode.
     */
    @Override
    public boolean isDebugMode() {
        return debugMode;
    }

    /**
     * Set the parameters for the report. Replaces any previously set parameters.
     *
     * @param parameters a Map of the parameters (String key/Object corresponding value).
     */
    @Override
    public void setParameters(Map<String, Object> parameters) {
        // The old parameters are cleared even when null is passed, so null empties the map.
        this.parameters.clear();
        if (parameters == null)
            return;

        if (log.isDebugEnabled()) {
            StringBuffer buf = new StringBuffer();
            buf.append("setParameters( ");
            Iterator it = parameters.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                buf.append(entry.getKey()).
                    append("=").append(entry.getValue()).append(", ");
            }
            if (buf.toString().endsWith(", ")) {
                buf.delete(buf.length() - 2, buf.length());
            }
            buf.append(" )");
            log.debug(buf.toString());
        }
        // Entries are copied into this report's own map. getParameters() returns that map itself,
        // so changes made through it reach the report.
        this.parameters.putAll(parameters);
    }

    /**
     * return the parameters for the report.
     *
     * @return the parameters for the report.
     */
    @Override
    public Map<String, Object> getParameters() {
        return parameters;
    }

    /**
     * Sets the base directory to use for relative path names. A URL is kept as is, a directory is made absolute and
     * ends with the file separator.
     *
     * @param directory the new base directory (URL or directory).
     */
    @Override
    public void setBaseDirectory(String directory) {
        // Null or empty leaves the previous base directory in place.
        if (directory == null || directory.length() == 0)
            return;

        // Path type 4 is kept as is. Anything else is made absolute and given a trailing
        // separator, e.g. "tmpl" with working directory /srv becomes "/srv/tmpl/".
        if (FileNames.getPathType(directory) == 4) {
            this.baseDirectory = directory;
        } else {
            // make sure it is a clean path style.
            this.baseDirectory = new File(directory).getAbsolutePath();
            if (baseDirectory.charAt(baseDirectory.length() - 1) != File.separatorChar)
                baseDirectory += File.separatorChar;
        }
    }

    /**
     * Returns the base directory to use for relative path names
     *
     * @return the base directory (URL or filename).
     */
    @Override
    public String getBaseDirectory() {
        return baseDirectory;
    }

    @Override
    public void setDrillDownInfo(DrillDownTemplate drillDownInfo) {
        this.drillDownInfo = drillDownInfo;
    }

    @Override
    public DrillDownTemplate getDrillDownInfo() {
        return drillDownInfo;
    }

    /**
     * Returns the number of pages in the report. 1 until processComplete(), -1 if the report was not laid out.
     *
     * @return the number of pages in the report.
     */
    @Override
    public int getNumPages() {
        return numPages;
    }

    /**
     * @return true if at least 1 datasource has been applied to this object.
     */
    public boolean hasDatasourcesApplied() {
        return numDatasources > 0;
    }

    /**
     * Creates the object. The output is a ByteArrayOutputStream.
     *
     * @param templateStream template stream.
     * @throws net.evsavo.util.LicenseException
     *                        if there was a license error (it expired, no file found, etc.).
     * @throws SetupException if already shut down.
     */
    public ProcessReport(InputStream templateStream) throws LicenseException, SetupException {
        setupReport(null, templateStream, null);
    }

    /**
     * Creates the object.
     *
     * @param templateStream template stream.
     * @param report         the stream for the generated report. If null, a ByteArrayOutputStream is used.
     * @throws net.evsavo.util.LicenseException
     *                        if there was a license error (it expired, no file found, etc.).
     * @throws SetupException if already shut down.
     */
    public ProcessReport(InputStream templateStream, OutputStream report) throws LicenseException, SetupException {
        setupReport(null, templateStream, report);
    }

    /**
     * Creates the object with an xml datasource.
     *
     * @param xmlData        the InputStream with the xml data.
     * @param templateStream template stream.
     * @param report         the stream for the generated report. If null, a ByteArrayOutputStream is used.
     * @throws net.evsavo.util.LicenseException
     *                        if there was a license error (it expired, no file found, etc.).
     * @throws SetupException if already shut down.
     */
    public ProcessReport(InputStream xmlData, InputStream templateStream, OutputStream report)
        throws DataConnectionException, LicenseException, SetupException {
        setupReport(EvsavoWrapper.createXmlDatasource(xmlData), templateStream, report);
    }

    /**
     * Creates the object.
     *
     * @param data     the only data source for this report.
     * @param template template stream.
     * @param report   the stream for the generated report. If null, a ByteArrayOutputStream is used.
     * @throws net.evsavo.util.LicenseException
     *                        if there was a license error (it expired, no file found, etc.).
     * @throws SetupException if already shut down.
     */
    public ProcessReport(DataSourceProvider data, InputStream template, OutputStream report)
        throws LicenseException, SetupException {
        setupReport(data, template, report);
    }

    /**
     * Makes a copy of another object that has had processSetup() called but not processComplete().
     *
     * @param src the document to clone.
     * @param out the stream for the generated report. If null, a ByteArrayOutputStream is used.
     * @throws AlreadyProcessedException
     *                        if src is not set up or is already complete.
     * @throws net.evsavo.util.LicenseException
     *                        if there was a license error (it expired, no file found, etc.).
     * @throws SetupException if already shut down.
     */
    public ProcessReport(ProcessReport src, OutputStream out) throws AlreadyProcessedException, LicenseException, SetupException {
        // The source must be set up and not yet completed, since the token document is copied and
        // not parsed again.
        if (!src.setupDone || src.processCompleted) {
            throw new AlreadyProcessedException(1);
        }
        initialize();
        this.writeTags = src.writeTags;
        checkLicenseType();
        // Copying a set-up report needs an Enterprise license or a development key.
        if (!license.isEnterprise() && !licenseKey.isDev()) {
            throw new IllegalArgumentException("saved templates can only be used in the Enterprise version");
        }
        closeReportStream = out == null;
        reportStream = (out != null) ? out : new ByteArrayOutputStream();

        // The token document is copied, so processing this object leaves the source usable for
        // further copies.
        docToken = new Document(src.docToken);
        debugMode = src.debugMode;
        charset = src.charset;
        locale = new Locale(src.locale.getLanguage(), src.locale.getCountry(), src.locale.getVariant());
        // The copy starts as already set up, so processSetup cannot be called on it. Parameters,
        // handlers and data settings are not copied.
        this.setupDone = src.setupDone;
        processCompleted = src.processCompleted;
        this.title = src.title;
        this.subject = src.subject;
        this.keywords = src.keywords;
        numPages = 1;
        phoneHomeStats = new PhoneHomeStats();
    }

    /**
     * Makes a copy of another object.
     *
     * @param src the document to clone.
     * @throws AlreadyProcessedException
     * @throws net.evsavo.util.LicenseException
     * @throws SetupException
     */
    public ProcessReport(ProcessReport src) throws AlreadyProcessedException, LicenseException, SetupException {
        this.writeTags = src.writeTags;
        closeReportStream = reportStream == null;
        reportStream = (reportStream != null) ? reportStream : new ByteArrayOutputStream();
        docToken = new Document(src.docToken);
        debugMode = src.debugMode;
        charset = src.charset;
        locale = new Locale(src.locale.getLanguage(), src.locale.getCountry(), src.locale.getVariant());
        this.setupDone = src.setupDone;
        processCompleted = src.processCompleted;
        this.title = src.title;
        this.subject = src.subject;
        this.keywords = src.keywords;
        numPages = 1;
        phoneHomeStats = new PhoneHomeStats();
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
        setupReport((DataSourceProvider) null, (InputStream) null, (OutputStream) null);
        docToken = document;
        // Marked as set up, so processSetup is refused and processData/processComplete can run
        // directly.
        setupDone = true;
    }

    /**
     * initialize() runs first, so constructing any report starts the engine and can throw its
     * license errors.
     */
    private void setupReport(DataSourceProvider data, InputStream templateStream, OutputStream report)
        throws LicenseException, SetupException {
        initialize();
        checkLicenseType();

        // write.as.fields can only select 1. write.tags is read afterwards and wins when it is 0
        // to 3; any other value is ignored.
        writeTags = 2;
        String str = EvsavoReports.getProperty("write.as.fields");
        if (str != null && str.compareToIgnoreCase("true") == 0) {
            writeTags = 1;
        }
        str = EvsavoReports.getProperty("write.tags");
        if (str != null) {
            str = str.trim();
            if (str.equals("0")) {
                writeTags = 0;
            } else if (str.equals("1")) {
                writeTags = 1;
            } else if (str.equals("2")) {
                writeTags = 2;
            } else if (str.equals("3")) {
                writeTags = 3;
            }
        }

        // Only a stream created here is closed by close(). A caller's stream is left open.
        closeReportStream = report == null;
        if (report == null) {
            report = new ByteArrayOutputStream();
        }

        // A non-numeric report.charset throws NumberFormatException from the constructor. The same
        // holds for report.timeout and report.hyphenate below.
        str = EvsavoReports.getProperty("report.charset", Integer.toString(charset));
        if (str != null && str.length() > 0)
            setCharset(Integer.parseInt(str));

        // The default locale is read from properties once per JVM, by the first report, and shared
        // by all later ones.
        if (!defaultLocaleLoaded) {
            defaultLocale = EvsavoReports.loadLocale("report.locale");
            defaultLocaleLoaded = true;
        }
        if (locale == null)
            locale = defaultLocale;
        if (locale != null)
            setLocale(locale);

        str = EvsavoReports.getProperty("report.debug_mode", Boolean.toString(debugMode));
        if (str != null && str.length() > 0)
            setDebugMode(Boolean.valueOf(str).booleanValue());

        String path = EvsavoReports.getProperty("base.directory");
        if (path != null)
            setBaseDirectory(path);

        str = EvsavoReports.getProperty("report.timeout", null);
        if (str != null && str.length() > 0) {
            setTimeout(Integer.parseInt(str));
        }

        str = EvsavoReports.getProperty("report.hyphenate", null);
        if (str != null && str.length() > 0) {
            setHyphenate(Integer.parseInt(str));
        }

        str = EvsavoReports.getProperty("openxml.copy-embedded-objects");
        if (str != null && str.length() > 0) {
            // Only "true", ignoring case and surrounding spaces, enables copying. Any other
            // non-empty value disables it.
            copyEmbeddedObjects = str.toLowerCase().trim().equals("true");
        }

        str = EvsavoReports.getProperty("layout.document");
        if (str != null && str.compareToIgnoreCase("off") == 0) {
            layoutDocument = false;
        }

        str = EvsavoReports.getProperty("use.external.output.builder");
        if (str != null && str.compareToIgnoreCase("on") == 0) {
            useExternalOutputBuilder = true;
        }


        dataProvider = data;
        this.templateStream = templateStream;
        reportStream = report;

        phoneHomeStats = new PhoneHomeStats();
        eventHandler = new EvsavoEventHandler();

        if (licenseKey.getNumCpus() != 0 && !licenseKey.isMultiThreaded() &&
            SystemWrapper.getNumProcessors() > licenseKey.getNumCpus()) {
            throw new IllegalArgumentException("Error code 0x40003AC2");
        }

    }

    private void checkLicenseType() {
        // A mask of 4095 skips every per-subclass check. Otherwise the first matching subclass
        // must have its own bit, and subclasses not listed here pass.
        if (licenseKey.getTemplates() == 4095) {
            return;
        }
        if (this instanceof ProcessCsv) {
            if ((licenseKey.getTemplates() & 1) == 0) {
                throw new LicenseException(25, "This license does not allow CSV reports");
            }
            return;
        }
        if (this instanceof ProcessDocx) {
            if ((licenseKey.getTemplates() & 2) == 0) {
                throw new LicenseException(25, "This license does not allow DOCX reports");
            }
            return;
        }
        if (this instanceof ProcessHtml) {
            if ((licenseKey.getTemplates() & 8) == 0) {
                throw new LicenseException(25, "This license does not allow HTML reports");
            }
            return;
        }
        if (this instanceof ProcessPdf) {
            if ((licenseKey.getTemplates() & 0x10) == 0) {
                throw new LicenseException(25, "This license does not allow PDF reports");
            }
            return;
        }
        if (this instanceof ProcessPptx) {
            if ((licenseKey.getTemplates() & 0x20) == 0) {
                throw new LicenseException(25, "This license does not allow PPTX reports");
            }
            return;
        }
        if (this instanceof ProcessPrinter) {
            if ((licenseKey.getTemplates() & 0x40) == 0) {
                throw new LicenseException(25, "This license does not allow printer reports");
            }
            return;
        }
        if (this instanceof ProcessRtf) {
            if ((licenseKey.getTemplates() & 0x80) == 0) {
                throw new LicenseException(25, "This license does not allow RTF reports");
            }
            return;
        }
        if (this instanceof ProcessXlsx) {
            if ((licenseKey.getTemplates() & 0x800) == 0) {
                throw new LicenseException(25, "This license does not allow XLSX reports");
            }
            return;
        }
    }

    /**
     * Parses the template into a token document.
     *
     * @throws AlreadyProcessedException if the object had already been set up.
     * @throws TemplateParseException    if the template contains invalid tags.
     * @throws IOException               if there was a bad template stream.
     * @throws TagException              if there was an invalid tag definition.
     * @throws DataSourceException       if there was a bad datasource.
     * @throws LicenseException          if the license does not allow a necessary operation.
     * @throws OutputLimitationException if a report cannot be created correctly in the specified format.
     */
    @Override
    public void processSetup() throws AlreadyProcessedException, TemplateParseException, IOException,
        TagException, DataSourceException, LicenseException, OutputLimitationException {
        if (getCopyMetadata() != 0) {
            processFlags |= 1;
        }
        processSetup(0);
    }

    /**
     * Parses the template into a token document.
     *
     * @param inputType The type of the template (e.g. DOCX), or 0.
     * @throws AlreadyProcessedException if the object had already been set up.
     * @throws TemplateParseException    if the template contains invalid tags.
     * @throws IOException               if there was a bad template stream.
     * @throws TagException              if there was an invalid tag definition.
     * @throws DataSourceException       if there was a bad datasource.
     * @throws LicenseException          if the license does not allow a necessary operation.
     * @throws OutputLimitationException if a report cannot be created correctly in the specified format.
     */
    @Override
    public void processSetup(int inputType) throws AlreadyProcessedException, TemplateParseException, IOException,
        TagException, DataSourceException, LicenseException, OutputLimitationException {
        // A report titled with the drag-and-drop marker is exempt from the demo-day refusal and
        // from the watermark.
        dragDropTemplate = title.equals(AUTO_TAG_DRAG_DROP_MARKER);
        if (setupDone) {
            throw new AlreadyProcessedException(0);
        }
        // Set before the license checks below, so a setup that throws cannot be retried on this
        // object. A second call throws AlreadyProcessedException(0).
        setupDone = true;

        Calendar cal = new GregorianCalendar();
        if (log.isDebugEnabled()) {
            log.debug("process: locale = " + getLocale() + ", charset = " + getCharset() + ", type = " +
                getReportType() + ", debugMode = " + isDebugMode());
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
                        ", spec = " + ((ProcessHtmlAPI) this).getSpec() + ", full = " + ((ProcessHtmlAPI) this).isFullFile());
                    break;
                case 4:
                    log.debug("use margins = " + ((ProcessTxtAPI) this).isUseMargins());
                    break;
                default:
                    break;
            }
        }

        // activeRequests only covers the template load below, so this blocks a second report only
        // while another is loading its template.
        if (licenseKey.isDeveloper() && activeRequests > 0) {
            printSeparator();
            statLine(EvsavoReports.getResource("main.onlyOne"), true);
            printSeparator();
            log.warn("Only 1 request (thread) at a time allowed for this version.");
            throw new LicenseException(5);
        }

        // Once a development key has run more than twice its daily report count, each further
        // setup has a 1-in-100 chance of being refused. Example: with 10 reports a day, that
        // starts after the 20th.
        if (licenseKey.isDev() &&
            processesToday > (licenseKey.getNumReports() * 2) &&
            random.nextInt(100) == 3) {

            printSeparator();
            statLine("Dev server cannot be used as a production server", true);
            printSeparator();
            log.warn("Dev server cannot be used as a production server");
            throw new LicenseException(5);
        }

        // Day change is detected by day of year alone. The first call after start-up always counts
        // as a new day, since lastDay starts at -1.
        if (cal.get(Calendar.DAY_OF_YEAR) != lastDay) {
            // first call of new day.
            log.info("Total processes run yesterday: " + processesToday);

            lastDay = cal.get(Calendar.DAY_OF_YEAR);
            processesToday = 0;
            // Post-decrement: the extended check runs on the day the countdown reads 0. After that
            // the value is negative and the check does not fire again in this process.
            if (statsCountdown-- == 0) {
                ExtendedLicenseChecker.verifyLicenseExtended(license, licenseKey);
            }
        }

        // processesToday is only raised later, in trackProcess, so with 10 reports a day setups 1
        // to 10 pass and the 11th is refused. Template metrics runs are never counted.
        if (!licenseKey.isUnlimitedReports() && processesToday >= licenseKey.getNumReports()) {
            printSeparator();
            statLine(EvsavoReports.getResource("main.limit",
                Integer.toString(licenseKey.getNumReports())), true);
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

        if (!dragDropTemplate && (license.isDemo() || license.isWedOff())) {

            int day = cal.get(Calendar.DAY_OF_MONTH);
            int dayWeek = cal.get(Calendar.DAY_OF_WEEK);
            // Refuses on the first Saturday of each month, or the first Wednesday for WedOff
            // licenses, because only days 1 to 7 can be the first such weekday.
            if (day <= 7 && dayWeek == (license.isWedOff() ? Calendar.WEDNESDAY : Calendar.SATURDAY)) {
                printSeparator();
                statLine(EvsavoReports.getResource("main.demo1"), true);
                statLine(EvsavoReports.getResource("main.demo2"), true);
                printSeparator();
                throw new LicenseException(12, (license.isWedOff() ? "Wednesday" : "Saturday"));
            }
        }

        activeRequests++;

        // Metrics and clean runs skip tracking, so they neither count toward the daily limit nor
        // hold a thread slot.
        if (!templateMetricsMode) {
            trackProcess(this);
        }

        net.evsavo.env.scout.ScoutClient.Connection phoneHomeConnection = null;
        if (license.hasApiKey()) {
            try {
                msgGuid = UUID.randomUUID().toString();
                phoneHomeConnection = requestScoutConnection("/license/setup", msgGuid, getDescription());
            } catch (LicenseException le) {
                throw le;
            } catch (Exception ex) {
                throw new LicenseException("Failed asking the Scout server to start a report.", ex, 27);
            }
        } else {
            // Paired with licenseTracker.completeReport() in completeProcessing.
            licenseTracker.startReport();

            // Keys for products 5 and 6 need the system property phone.home.allowed set to true
            // (any case, spaces trimmed). Otherwise setup fails.
            if (licenseKey.getProduct() == 5 || licenseKey.getProduct() == 6) {
                String strPhoneHome = System.getProperty("phone.home.allowed", "false");
                if (strPhoneHome != null) {
                    strPhoneHome = strPhoneHome.toLowerCase().trim();
                }
                if (!"true".equals(strPhoneHome)) {
                    throw new LicenseException(27, "Phone Home not supported in version 15 or later");
                }
            }
        }

        // The deadline counts from the start of processSetup, not from construction. A timeout of
        // 0 or less sets none, though abort() still works.
        if (timeout > 0) {
            cal.add(Calendar.SECOND, timeout);
            timeoutDate = cal.getTime();
        }

        // A debug handler also needs the import list, even when import tracking is off.
        if (trackImports || getDebugHandler() != null) {
            importInfoList = new ArrayList<>();
        }
        try {
            docToken = loadTemplate(templateStream, inputType, null, null, isRemoveUnusedFormats(),
                System.getProperty("file.encoding"), null);
        } catch (UnsupportedEncodingException use) {
            System.err.println(EvsavoReports.getResource("error.charset", use.getMessage()));
            throw use;
        } finally {
            // Decremented in finally so a failed template load does not leave the developer
            // one-request check blocked.
            activeRequests--;
        }


        // The setup reply is read only after the template has loaded. The returned nonce must be
        // echoed in the complete-request.
        if (phoneHomeConnection != null) {
            XmlDocument xmlDoc = net.evsavo.env.scout.ScoutClient.readResponse(phoneHomeConnection);
            if (!xmlDoc.getRoot().getChildText("success").equals("true")) {
                throw new LicenseException(28, xmlDoc.getRoot().getChildText("error"));
            }
            nonce = xmlDoc.getRoot().getChildText("nonce");
        }

        checkTimeout();

        // Only the OpenXml families are limited by template format bits (1 Word, 2 Excel, 4
        // PowerPoint). Other template types pass.
        switch (docToken.getHeader().getFormat()) {
            case TEMPLATE_TYPE_DOCX:
            case TEMPLATE_TYPE_DOCM:
                if ((licenseKey.getTemplateFormats() & 1) == 0) {
                    throw new LicenseException(18,
                        "License does not include Word-based templates");
                }
                break;
            case TEMPLATE_TYPE_XLSX:
            case TEMPLATE_TYPE_XLSM:
                if ((licenseKey.getTemplateFormats() & 2) == 0) {
                    throw new LicenseException(18,
                        "License does not include Excel-based templates");
                }
                break;
            case TEMPLATE_TYPE_PPTX:
            case TEMPLATE_TYPE_PPTM:
                if ((licenseKey.getTemplateFormats() & 4) == 0) {
                    throw new LicenseException(18,
                        "License does not include PowerPoint-based templates");
                }
                break;
        }

        try {
            // With no stream supplied, data.xml goes to an internal ByteArrayOutputStream, which
            // getDataStream() returns later.
            if (dataMode != 0) {
                if (dataStream == null) {
                    dataStream = new ByteArrayOutputStream();
                }
                XmlDocumentWriter doc = XmlWriterFactory.create(dataStream, false);
                doc.writeComment("data.xml file created by Acmeware");
                XmlWriter element = doc.startTag("evsavo");
                dataWriter = new DataWriter(doc, element);
            }
        } catch (TinyException e) {
            throw new IOException(e.getMessage(), e);
        }

        // Non-OpenXml reports hand all data and completion work to an OpenXml copy of this object.
        // The copy is not laid out, because the external builder does its own.
        if (isUseExternalOutputBuilder() && !(this instanceof ProcessOpenXml)) {
            try {
                if (docToken.getHeader().isWordFormat()) {
                    externalBuilder = new ProcessDocx(this);
                } else if (docToken.getHeader().isExcelFormat()) {
                    externalBuilder = new ProcessXlsx(this);
                } else {
                    if (!docToken.getHeader().isPowerPointFormat()) {
                        throw new IllegalArgumentException("Cannot use external builder with templates of type " + docToken.getHeader().getFormatName());
                    }
                    externalBuilder = new ProcessPptx(this);
                }
            } catch (SetupException e) {
                throw new OutputLimitationException(7, e.getMessage(), e);
            }

            externalBuilder.setLayoutDocument(false);
        }
    }

    /**
     * abort() takes precedence and throws TimeoutException(1); a passed deadline throws
     * TimeoutException(0). With neither, this returns at once.
     */
    public void checkTimeout() {
        if (abortRequested)
            throw new TimeoutException(1);
        if (timeoutDate == null) {
            return;
        }

        if (new Date().after(timeoutDate)) {
            throw new TimeoutException(0);
        }
    }

    /**
     * Created on first use and kept for the life of this report.
     */
    public ChartProvider getChartProvider() {
        if (chartProvider == null) {
            chartProvider = EvsavoWrapper.createDefaultChartProvider();
        }
        return chartProvider;
    }

    public Document loadTemplate(InputStream file, int type, DocHeader hdr, DocBody parentDoc,
                                 boolean removeUnusedFormats, String encoding, String[] importStack)
        throws IOException, TemplateParseException, TagException, DataSourceException, OutputLimitationException {
        // mark/reset below need a stream that supports them, and BufferedInputStream always does.
        if (!(file instanceof BufferedInputStream)) {
            file = new BufferedInputStream(file);
        }
        // read the first 255 bytes to determine the template format.
        file.mark(255);
        byte[] buf = new byte[255];
        // read may return fewer than 255 bytes, or -1 for an empty stream, so every signature test
        // below also checks num.
        int num = file.read(buf);
        file.reset();

        // The parent header is copied without content or pictures, and only the HTML parser
        // receives it.
        DocHeader hdrDupMinimal = (hdr == null) ? null : hdr.copyWithoutContent();
        if (hdrDupMinimal != null) {
            hdrDupMinimal.copyFrom(hdr, false);
            hdrDupMinimal.clearPictures();
        }

        TemplateReader parser = null;
        // An explicit type skips format sniffing. 0, or any other unlisted value, leaves the
        // format to be detected from the first bytes.
        switch (type) {
            case TEMPLATE_TYPE_HTML:
                parser = new HtmlDocumentParser(hdrDupMinimal, parentDoc, encoding);
                break;
            case TEMPLATE_TYPE_DOCM:
            case TEMPLATE_TYPE_DOCX:
                parser = new OfficeDocumentReader(8, processFlags);
                break;
            case TEMPLATE_TYPE_XLSM:
            case TEMPLATE_TYPE_XLSX:
                parser = new OfficeDocumentReader(9, processFlags);
                break;
            case TEMPLATE_TYPE_PPTM:
            case TEMPLATE_TYPE_PPTX:
                DiagnosticsHelper.trap();
                parser = new OfficeDocumentReader(10, processFlags);
                break;
            default:
                break;
        }

        if (parser == null) {
            // A PDF is wrapped as a single element in a document flagged DOCX. It returns early,
            // so the title, locale and tag processing below never run for it; it also replaces
            // this.docToken.
            if (num > 4 && buf[0] == '%' && buf[1] == 'P' && buf[2] == 'D' && buf[3] == 'F') {
                // PDF file. Wrapped as a single element.
                docToken = new Document();
                docToken.getHeader().setFormat(ProcessReport.TEMPLATE_TYPE_DOCX);
                ElementPdf elem = new ElementPdf(null, file);
                docToken.addChecked(elem);
                docToken.getHeader().initDefaults(true);
                return docToken;
            }

            // zip file - an OpenXml file.
            if (num > 4 && buf[0] == 'P' && buf[1] == 'K' && buf[2] == 3 && buf[3] == 4) {
                parser = new OfficeDocumentReader(0, processFlags);
            } else {
                // If no content, assume HTML.
                String start = (num <= 0) ? "<html>" : new String(buf, 0, num).toLowerCase().trim();
                // The check runs on the lower-cased, trimmed text, so leading whitespace and
                // letter case do not change which branch is taken.
                if (start.startsWith("{\\rtf")) {
                    throw new TemplateParseException(
                        "RTF templates are not supported in version 13.0 and later");
                }

                // Allows exactly three characters before the XML declaration. XML counts as HTML
                // only if it contains "<html"; anything else is refused.
                if (start.startsWith("<?xml") || start.length() > 9 && start.substring(3, 8).equals("<?xml")) {
                    if (start.contains("<html")) {
                        parser = new HtmlDocumentParser(hdrDupMinimal, parentDoc, encoding);
                    } else {
                        throw new TemplateParseException(
                            "WordML templates are not supported in version 13.0 and later");
                    }
                } else {
                    if (start.contains("<?xml")) {
                        DiagnosticsHelper.trap();
                        throw new TemplateParseException(
                            "WordML templates are not supported in version 13.0 and later");
                    }
                    if (start.contains("<html>")) {
                        parser = new HtmlDocumentParser(hdrDupMinimal, parentDoc, encoding);
                    } else {
                        // Checked before the generic "PK" test, so these formats get their own
                        // message. A zip that is not OpenXml was already rejected at the stricter
                        // 4-byte check above.
                        if (num > 2 && buf[0] == -48 && buf[1] == -49) {
                            throw new TemplateParseException(
                                "Acmeware can not parse doc, ppt, or xls files. Please use docx, xlsx, or pptx");
                        }
                        if (num > 2 && buf[0] == 'P' && buf[1] == 'K') {
                            throw new TemplateParseException(
                                "Acmeware can not parse zip files (except docx, pptx, & xlsx files)");
                        }
                        // assume it is HTML.
                        parser = new HtmlDocumentParser(hdrDupMinimal, parentDoc, encoding);
                    }
                }
            }
        }

        parser.setReport(this);

        parser.read(file);

        // A title, subject or keywords set on this object replace the template's only when
        // non-empty.
        if (getTitle() != null && getTitle().length() > 0) {
            parser.getDocument().getHeader().setTitle(getTitle());
        }
        if (getSubject() != null && getSubject().length() > 0) {
            parser.getDocument().getHeader().setSubject(getSubject());
        }
        if (getKeywords() != null && getKeywords().length() > 0) {
            parser.getDocument().getHeader().setKeywords(getKeywords());
        }

        AssertDocBody.check(parser.getDocument());

        // With no report locale, the template's language is used, falling back to the JVM default.
        // Otherwise the report locale overrides the template's language.
        if (locale == null) {
            locale = parser.getDocument().getHeader().getChrProps().getLang().getLocale();
            if (locale == null) {
                DiagnosticsHelper.trap();
                locale = Locale.getDefault();
            }
        } else {
            parser.getDocument().getHeader().getChrProps().setLang(new LangProperty(locale, locale, locale));
        }

        // True when the template's OpenXml family differs from the report's, e.g. a DOCX template
        // going to an XLSX (9) or PPTX (10) report.
        boolean crossOpenXml = (parser.getDocument().getHeader().isWordDocument() &&
            (getReportType() == 9 || getReportType() == 10)) ||
            (parser.getDocument().getHeader().isExcelFormat() &&
                (getReportType() == 8 || getReportType() == 10)) ||
            (parser.getDocument().getHeader().isPowerPointFormat() &&
                (getReportType() == 8 || getReportType() == 9));
        Document docRelated = RelateNodeVisitor.process(parser.getDocument(), removeUnusedFormats, false,
            parser.getDocument().getHeader().isExcelFormat() && !(this instanceof ProcessXlsx),
            crossOpenXml);

        AssertDocBody.check(docRelated);
        // ignoreTags must be set before this runs. With it set, the template's tags are left
        // unprocessed.
        if (!this.ignoreTags) {
            docRelated = TemplateTagProcessor.process(this, docRelated, debugMode, importStack);
        }

        AssertDocBody.check(docRelated);

        docRelated.clearAllCaches();

        return docRelated;
    }

    /**
     * Runs minimal processing on the template to gather basic metrics on the template.
     *
     * @param file the template to get the metrics on.
     * @return a structure with the template metrics.
     * @throws IOException               if there was a bad template stream.
     * @throws TemplateParseException    if the template contains invalid tags.
     * @throws TagException              if there was an invalid tag definition.
     * @throws DataSourceException       if there was a bad datasource.
     * @throws OutputLimitationException if a report cannot be created correctly in the specified format.
     * @throws AlreadyProcessedException if the object had already been used to generate a report.
     * @throws SetupException
     * @throws TinyException
     */
    public static TemplateInfo getTemplateMetrics(InputStream file)
        throws SetupException, TemplateParseException, DataSourceException, IOException, TagException,
        AlreadyProcessedException, OutputLimitationException, TinyException {
        boolean quiet = false;
        return getTemplateMetrics(file, quiet);
    }

    /**
     * Runs minimal processing on the template to gather basic metrics on the template.
     *
     * @param file       the template to get the metrics on.
     * @param quiet      if the output is suppressed.
     * @param ignoreTags if tags in the template are ignored.
     * @return a structure with the template metrics.
     * @throws IOException               if there was a bad template stream.
     * @throws TemplateParseException    if the template contains invalid tags.
     * @throws TagException              if there was an invalid tag definition.
     * @throws DataSourceException       if there was a bad datasource.
     * @throws OutputLimitationException if a report cannot be created correctly in the specified format.
     * @throws AlreadyProcessedException if the object had already been used to generate a report.
     * @throws TinyException
     */
    public static TemplateInfo getTemplateMetrics(InputStream file, boolean quiet, boolean ignoreTags)
        throws SetupException, TemplateParseException, DataSourceException, IOException, TagException,
        AlreadyProcessedException, OutputLimitationException, TinyException {
        initializeWithOptions(Boolean.valueOf(quiet));
        // A ProcessTxt object is used only to parse the template, and it never produces a report.
        ProcessReport rpt = new ProcessTxt(file);
        if (ignoreTags) {
            rpt.ignoreTags = true; // has to be done after create and before processSetup.
        }

        // just need to collect metadata.
        rpt.processFlags |= 1;
        // Set only for processSetup, so this run is not tracked or counted against the daily
        // limit. The license checks in processSetup still apply.
        rpt.templateMetricsMode = true;
        rpt.setLayoutDocument(false);
        rpt.processSetup();
        rpt.templateMetricsMode = false;
        TemplateInfo info = TemplateScanner.buildTemplateInfo(rpt.docToken);

        // Nothing was tracked, so this only matters if tracking ever happens during setup.
        ProcessReport.untrackProcess(rpt);
        return info;
    }

    /**
     * Runs minimal processing on the template to gather basic metrics on the template.
     *
     * @param file       the template to get the metrics on.
     * @param quiet      if the output is suppressed.
     * @return a structure with the template metrics.
     * @throws IOException               if there was a bad template stream.
     * @throws TemplateParseException    if the template contains invalid tags.
     * @throws TagException              if there was an invalid tag definition.
     * @throws DataSourceException       if there was a bad datasource.
     * @throws OutputLimitationException if a report cannot be created correctly in the specified format.
     * @throws AlreadyProcessedException if the object had already been used to generate a report.
     * @throws TinyException
     */
    public static TemplateInfo getTemplateMetrics(InputStream file, boolean quiet)
        throws SetupException, TemplateParseException, DataSourceException, IOException, TagException,
        AlreadyProcessedException, OutputLimitationException, TinyException {
        return getTemplateMetrics(file, quiet, false);
    }

    /**
     * Cleans up a template saving the "clean" template to cleanedStream.
     *
     * @param template        the template to clean.
     * @param cleanedStream   stream to write the cleaned template to.
     * @param cleanedType     The type of document to write (DOCX, DOCM, XLSX, XLSM or PPTX).
     * @param removeUnused    if to remove unused formats on the resulting template.
     * @param tagStyle        Tag writing style.
     * @param datasources     Definitions for the datasources in the template.
     * @param paramMode       How to change query values.
     * @param templateVersion the template version, used if greater than 0.
     * @throws IOException               if there was a bad template stream.
     * @throws TemplateParseException    if the template contains invalid tags.
     * @throws TagException              if there was an invalid tag definition.
     * @throws DataSourceException       if there was a bad datasource.
     * @throws OutputLimitationException if a report cannot be created correctly in the specified format.
     * @throws AlreadyProcessedException if the object had already been used to generate a report.
     * @throws SetupException
     * @throws TinyException
     * @see #getTemplateMetrics
     */
    public static void clean(InputStream template, OutputStream cleanedStream, int cleanedType,
                             boolean removeUnused, int tagStyle,
                             CleanDatasource[] datasources, int paramMode, int templateVersion)
        throws SetupException, TemplateParseException, DataSourceException, IOException, TagException,
        AlreadyProcessedException, OutputLimitationException, TinyException {
        clean(template, cleanedStream, cleanedType, removeUnused, tagStyle, datasources, paramMode, templateVersion, /*fixExpressions*/false);
    }

    /**
     * Cleans up a template saving the "clean" template to cleanedStream.
     *
     * @param template        the template to clean.
     * @param cleanedStream   stream to write the cleaned template to.
     * @param cleanedType     The type of document to write (DOCX, DOCM, XLSX, XLSM or PPTX).
     * @param removeUnused    if to remove unused formats on the resulting template.
     * @param tagStyle        Tag writing style.
     * @param datasources     Definitions for the datasources in the template.
     * @param paramMode       How to change query values.
     * @param templateVersion the template version, used if greater than 0.
     * @param fixExpressions  if to set any select attribute in a tag that should be an expression to an expression.
     * @throws IOException               if there was a bad template stream.
     * @throws TemplateParseException    if the template contains invalid tags.
     * @throws TagException              if there was an invalid tag definition.
     * @throws DataSourceException       if there was a bad datasource.
     * @throws OutputLimitationException if a report cannot be created correctly in the specified format.
     * @throws AlreadyProcessedException if the object had already been used to generate a report.
     * @throws SetupException
     * @throws TinyException
     * @see #getTemplateMetrics
     */
    public static void clean(InputStream template, OutputStream cleanedStream, int cleanedType,
                             boolean removeUnused, int tagStyle,
                             CleanDatasource[] datasources, int paramMode, int templateVersion, boolean fixExpressions)
        throws SetupException, TemplateParseException, DataSourceException, IOException, TagException,
        AlreadyProcessedException, OutputLimitationException, TinyException {
        ProcessReport report;
        switch (cleanedType) {
            case TEMPLATE_TYPE_DOCM:
            case TEMPLATE_TYPE_DOCX:
                report = new ProcessDocx(template, cleanedStream);
                break;
            case TEMPLATE_TYPE_XLSM:
            case TEMPLATE_TYPE_XLSX:
                report = new ProcessXlsx(template, cleanedStream);
                break;
            case TEMPLATE_TYPE_PPTX:
                report = new ProcessPptx(template, cleanedStream);
                break;
            default:
                DiagnosticsHelper.trap();
                throw new IllegalArgumentException("unsupported output type " + cleanedType);
        }

        report.setCopyMetadata(2);
        report.setRemoveUnusedFormats(removeUnused);
        report.setWriteTags(tagStyle);
        if (templateVersion > 0) {
            report.setTemplateVersion(templateVersion);
        }
        // As in getTemplateMetrics, the clean run is not counted against the daily report limit.
        report.templateMetricsMode = true;
        report.setLayoutDocument(false);
        report.processSetup();
        report.templateMetricsMode = false;
        // The cleaned template is written by processComplete into cleanedStream, using the object
        // created for cleanedType.
        report.cleanSelects(datasources, paramMode, fixExpressions);
        report.processComplete();
        report.close();
    }

    /**
     * Generate an XML schema (.xsd) that defines the datasources used in the template. May only be called after
     * {@link #processSetup} and before processComplete().
     *
     * @param xmlSchema stream to write the generated XML Schema to.
     * @throws IOException               if there was a bad template stream.
     * @throws TagException              if there was an invalid tag definition.
     * @throws DataSourceException       if there was a bad datasource.
     * @throws AlreadyProcessedException if not set up or already complete.
     * @see GetSchemaVisitor
     */
    @Override
    public void buildSchema(OutputStream xmlSchema) throws IOException, DataSourceException, TagException, AlreadyProcessedException {
        if (!setupDone || processCompleted) {
            throw new AlreadyProcessedException(2);
        }

        GetSchemaVisitor.process(docToken, xmlSchema);
    }

    /**
     * Sets the event handler.
     *
     * @param eventHandler the new event handler.
     */
    @Override
    public void setEventHandler(EvsavoEventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    /**
     * Gets the event handler.
     *
     * @return the event handler.
     */
    @Override
    public EvsavoEventHandler getEventHandler() {
        return eventHandler;
    }

    /**
     * Returns the debug handler.
     *
     * @return the debug handler.
     */
    public IDebugHandler getDebugHandler() {
        return debugHandler;
    }

    /**
     * Sets the debug handler.
     *
     * @param debugHandler the implementation of the IDebugHandler interface.
     */
    public void setDebugHandler(IDebugHandler debugHandler) {
        this.debugHandler = debugHandler;
    }

    /**
     * Everything that needs to be set to allow drilldown in HTML.
     */
    public static class DrillDownTemplate {
        private String templateDir;
        private String pipeName;
        private String guid;

        /**
         * Creates an DrillDownTemplate object.
         *
         * @param templateDir the directory (or URL) where the template is.
         * @param pipeName    the name of the named pipe.
         * @param guid        unique identifier for this object.
         */
        public DrillDownTemplate(String templateDir, String pipeName, String guid) {
            this.pipeName = pipeName;
            this.guid = guid;

            // Null and path type 4 are kept unchanged. A canonical path is used when it can be
            // resolved, the absolute path when not.
            if (templateDir == null || FileNames.getPathType(templateDir) == 4) {
                this.templateDir = templateDir;
            } else {
                try {
                    this.templateDir = new File(templateDir).getCanonicalPath();
                } catch (IOException e) {
                    this.templateDir = new File(templateDir).getAbsolutePath();
                }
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


    /**
     * Information needed to clean the selects of a datasource.
     */
    public static class CleanDatasource {
        public static final int TYPE_OTHER = 0;
        public static final int TYPE_SQL = 1;
        public static final int TYPE_XML = 2;

        private int type;
        private String name;
        private boolean removeQuotes;

        /**
         * Creates a CleanDatasource object setting all attributes.
         *
         * @param type         must be one of TYPE_OTHER, TYPE_SQL, or TYPE_XML.
         * @param name         the name of the datasource.
         * @param removeQuotes if set, quotes around a parameter are removed.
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
         * Returns the query mode of the select for this datasource type.
         *
         * @param select     the query to check.
         * @param textIsNode if a literal text value is a node.
         * @return -1 for null, 1 for a literal, 2 for an expression, 0 otherwise.
         */
        public int getQueryMode(String select, boolean textIsNode) {
            // The leading character decides first ('\'' literal, '=' expression, '!' 0). Only
            // unprefixed text falls through to the datasource type.
            if (select == null)
                return -1;
            if (select.startsWith("'"))
                return 1;
            if (select.startsWith("="))
                return 2;
            if (select.startsWith("!"))
                return 0;

            // For SQL, anything StringUtil does not recognise as a select statement is a literal
            // (1). For XML, anything that is not a path expression is a literal. Other types
            // always give 0.
            switch (type) {
                case TYPE_SQL:
                    if (StringUtil.isSelectStatement(select))
                        return 0;
                    return 1;
                case TYPE_XML:
                    if (StringUtil.isPathExpression(select, textIsNode)) {
                        return 0;
                    }
                    return 1;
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

    public void cleanSelects(CleanDatasource[] arrDatasources, int mode) throws AlreadyProcessedException {
        cleanSelects(arrDatasources, mode, false);
    }

    /**
     * Convert all selects and values in the document for the given datasources. May only be called after
     * {@link #processSetup} and before processComplete().
     *
     * @param arrDatasources Definitions for the datasources in the document.
     * @param queryMode      how to change query values. 0 makes no changes.
     * @param fixExpressions if to fix any select attribute that should be an expression.
     * @throws AlreadyProcessedException if not set up or already complete.
     */
    public void cleanSelects(CleanDatasource[] arrDatasources, int queryMode, boolean fixExpressions) throws AlreadyProcessedException {
        // Only valid between processSetup and processComplete, since it rewrites the token
        // document in place.
        if (!setupDone || processCompleted) {
            throw new AlreadyProcessedException(3);
        }
        // queryMode 0 changes nothing, not even quote removal.
        if (queryMode == 0)
            return;

        DocIterator di = new DocIterator(docToken);
        while (di.hasNext()) {
            Element element = di.nextElement();
            if (!(element instanceof BaseTag))
                continue;
            BaseTag tag = (BaseTag) element;

            String datasource = tag.getDatasource();
            if (datasource == null)
                datasource = "";
            CleanDatasource cd = null;
            // The first entry whose name equals the tag's datasource wins. A null entry stands for
            // tags with no datasource (null or empty name).
            for (int ind = 0; ind < arrDatasources.length; ind++) {
                if (arrDatasources[ind] != null && datasource.equals(arrDatasources[ind].getName()) ||
                    (arrDatasources[ind] == null && datasource.length() == 0)) {
                    cd = arrDatasources[ind];
                    break;
                }
            }
            if (cd != null) {
                if (cd.getType() != CleanDatasource.TYPE_OTHER) {
                    if (tag.containsAttribute("value")) {
                        String select = tag.getAttribute("value");
                        int qMode = cd.getQueryMode(select, tag.getXmlType() != 14 &&
                            tag.getXmlType() != 26);
                        // Anything not already a literal becomes one by prefixing a single quote.
                        // Example: a value of =a+b is stored as the node '=a+b.
                        if (qMode != 1) {
                            select = "'" + select;
                        }
                        tag.getAttributes().remove("value");
                        tag.setNode(select);
                    }
                    // A tag that has both value and evaluate/test ends with the evaluate (or test)
                    // text as its node, since this block runs second and overwrites it. evaluate
                    // is taken over test when both exist.
                    if (tag.containsAttribute("evaluate") || tag.containsAttribute("test")) {
                        DiagnosticsHelper.trap(tag.containsAttribute("test"));

                        String key = tag.containsAttribute("evaluate") ? "evaluate" : "test";
                        String select = tag.getAttribute(key);
                        int qMode = cd.getQueryMode(select, tag.getXmlType() != 14 &&
                            tag.getXmlType() != 26);
                        // Anything not already an expression is prefixed with '=', e.g. total
                        // becomes =total.
                        if (qMode != 2) {
                            select = "=" + select;
                        } else
                            DiagnosticsHelper.trap();
                        tag.getAttributes().remove(key);
                        tag.setNode(select);
                    }
                    if (fixExpressions) {
                        fixSelectExpression(tag, cd);
                    }
                }
                if (cd.isRemoveQuotes()) {
                    String select = tag.getNode();
                    if (select == null || select.length() == 0)
                        continue;

                    // replace '${name}' and #${name}# with ${name}.
                    for (int ind = 0; (ind = select.indexOf("${", ind)) != -1; ind++) {
                        // An unterminated "${" ends the scan for this tag, and any placeholders
                        // after it are left as they are.
                        int end = select.indexOf("}", ind + 1);
                        if (end == -1)
                            break;
                        // Unquotes only when the same character, a single quote or '#', sits
                        // directly on both sides of the placeholder. Unless queryMode is 2, names
                        // starting with '_' keep their quotes. A placeholder at index 0 has
                        // nothing before it and is never changed.
                        if (ind > 0 && end + 1 <= select.length() - 1 &&
                            (select.charAt(ind - 1) == '\'' && select.charAt(end + 1) == '\'' ||
                                select.charAt(ind - 1) == '#' && select.charAt(end + 1) == '#') &&
                            (queryMode == 2 || select.charAt(ind + 2) != '_')) {

                            StringBuffer buf = new StringBuffer();
                            DiagnosticsHelper.trap(ind <= 1);
                            if (ind > 1)
                                buf.append(select.substring(0, ind - 1));
                            buf.append(select.substring(ind, end + 1));
                            DiagnosticsHelper.trap(end + 2 >= select.length());
                            if (end + 2 < select.length())
                                buf.append(select.substring(end + 2));

                            select = buf.toString();
                            // The string has just lost the opening quote before ind. Stepping back
                            // 2, plus the loop's ++, restarts the search one character earlier,
                            // where the same "${" now sits. Example: x='${a}' becomes x=${a}; the
                            // next search finds ${a} at 2, sees no quotes, and moves on.
                            ind -= 2;
                        }
                    }
                    tag.setNode(select);
                }
            }
        }
    }

    private void fixSelectExpression(BaseTag tag, CleanDatasource cd) {
        if (!tag.containsAttribute("select")) {
            return;
        }
        String select = tag.getAttribute("select");
        int type = tag.getXmlType();
        boolean textIsNode = (type != 14 && type != 26);
        // Only a select that StringUtil does not see as query-like is turned into an expression,
        // and only when it is not one already. The select attribute itself is left in place.
        boolean isSelect = StringUtil.isQueryLike(select, textIsNode);
        if (!isSelect) {
            int qMode = cd.getQueryMode(select, textIsNode);
            if (qMode != 2) {
                String fixedSelect = "=" + select;
                tag.setNode(fixedSelect);
                if (log.isDebugEnabled()) {
                    log.debug("Fix expression: " + select + " => " + fixedSelect);
                }
            }
        }
    }

    /**
     * Apply the data in a single datasource to the report.
     *
     * @param datasourceProvider the datasource provider, may be null.
     * @param datasourceName     the name of the datasource - null is treated as "".
     * @throws IOException               if there was a bad datasource stream or template stream.
     * @throws TagException              if there was an invalid tag definition.
     * @throws AlreadyProcessedException if not set up, already complete, or in batch mode.
     * @throws DataSourceException       if there was a bad datasource.
     * @throws TemplateParseException    if there was a bad template.
     * @throws OutputLimitationException if a report cannot be created correctly in the specified format.
     */
    @Override
    public void processData(DataSourceProvider datasourceProvider, String datasourceName)
        throws IOException, TagException, AlreadyProcessedException, DataSourceException, TemplateParseException, OutputLimitationException, TinyException {
        // A null provider gives an empty map, but the call still counts as processing data and
        // blocks batchSetup afterwards.
        Map<String, DataSourceProvider> dataProviders = new HashMap<>(1);
        if (datasourceProvider != null) {
            if (datasourceName == null)
                datasourceName = "";
            dataProviders.put(datasourceName, datasourceProvider);
        }
        processData(dataProviders);
    }

    /**
     * Apply a group of datasources to this object.
     *
     * @param dataProviders a map of datasources to be used in the report, accessed by the Map key.
     * @throws IOException               if there was a bad datasource stream or template stream.
     * @throws TagException              if there was an invalid tag definition.
     * @throws AlreadyProcessedException if not set up, already complete, or in batch mode.
     * @throws DataSourceException       if there was a bad datasource.
     * @throws TemplateParseException    if there was a bad template.
     * @throws OutputLimitationException if a report cannot be created correctly in the specified format.
     */
    @Override
    public void processData(Map<String, DataSourceProvider> dataProviders)
        throws IOException, TagException, AlreadyProcessedException, DataSourceException, TemplateParseException, OutputLimitationException, TinyException {

        // With an external builder, data goes to the OpenXml copy and none of the state checks
        // below run here.
        if (isUseExternalOutputBuilder() && externalBuilder != null && !(this instanceof ProcessOpenXml)) {
            externalBuilder.processData(dataProviders);
            return;
        }

        if (!setupDone || processCompleted || batchMode) {
            throw new AlreadyProcessedException(3);
        }
        // Set before the null check, so even a rejected null map blocks batchSetup.
        dataProcessed = true;

        if (dataProviders == null) {
            throw new IllegalArgumentException("dataProviders is null");
        }


        // Without an Enterprise license or development key, every provider class must be in
        // net.evsavo.datasource (the name is matched ignoring case).
        if (!license.isEnterprise() && !licenseKey.isDev()) {
            for (Map.Entry<String, DataSourceProvider> entry : dataProviders.entrySet()) {
                String name = entry.getValue().getClass().getName();
                if (!name.toLowerCase().contains("net.evsavo.datasource.")) {
                    // custom datasources need the Enterprise license.
                    throw new IllegalArgumentException("custom datasources can only be used in the Enterprise version. Provider: " + name);
                }
            }
        }

        // This report's parameter map is handed to every provider before the data is applied.
        for (Map.Entry<String, DataSourceProvider> entry : dataProviders.entrySet()) {
            entry.getValue().setParameters(parameters);
        }
        Document doc =
            ReportTagProcessor.applyDataSources(dataProviders, docToken, this, null, null, phoneHomeStats, errorHandler);
        // The previous token document is disposed once the processed one replaces it, so the
        // template can be filled only once per set-up.
        docToken.dispose();
        docToken = doc;

        docToken.clearAllCaches();

        // Counts providers across all calls, e.g. two calls with 2 and 1 providers give 3.
        numDatasources += dataProviders.size();
    }


    /**
     * Prepares one report per item of a forEach over a datasource. Each call to batchNext builds
     * one report from a fresh copy of the set-up template.
     */
    @Override
    public void batchSetup(Map<String, DataSourceProvider> dataProviders, String batchForEach, Map<String, String> parameters)
        throws TagException, AlreadyProcessedException, DataSourceException {

        // Only valid after processSetup and before any processData, and only once per object.
        if (!setupDone || dataProcessed || batchMode) {
            throw new AlreadyProcessedException(3);
        }
        batchMode = true;

        for (Map.Entry<String, DataSourceProvider> entry : dataProviders.entrySet()) {
            entry.getValue().setParameters(this.parameters);
        }
        numDatasources += dataProviders.size();

        batchBaseDocument = docToken;
        batchDataProviders = dataProviders;
        batchParameters = parameters;

        // The batchForEach text must parse as a forEach tag, and its datasource must be one of the
        // keys in dataProviders.
        batchForEachTag = (ForEachTag) BaseTag.factory(batchForEach, 0, false);
        if (!dataProviders.containsKey(batchForEachTag.getDatasource())) {
            throw new TagException(10, "batch forEach tag datasource " + batchForEachTag.getDatasource() + " not found",
                batchForEachTag);
        }

        // Every datasource's root is registered so the forEach select can refer to any of them.
        DataSourceRegistry nodeStack = new DataSourceRegistry();
        for (Map.Entry<String, DataSourceProvider> entry : dataProviders.entrySet()) {
            nodeStack.add(entry.getValue().getRootNode(), entry.getKey());
        }
        batchIterator = dataProviders.get(batchForEachTag.getDatasource()).getRootNode().
            iterator(batchForEachTag, nodeStack.getNodes());
    }

    @Override
    public BatchResult batchNext(OutputStream report)
        throws IOException, TagException, AlreadyProcessedException, DataSourceException, TemplateParseException, OutputLimitationException, TinyException {

        if (!batchMode) {
            throw new AlreadyProcessedException(3);
        }

        // The stream is replaced even when the batch is finished and null is returned.
        reportStream = (report != null) ? report : new ByteArrayOutputStream();
        if (!batchIterator.hasNext()) {
            return null;
        }

        // Each item gets a fresh parameter map seeded from batchParameters. Values set while
        // processing stay with that item's BatchResult.
        Map<String, String> parameters = new HashMap<>();
        if (batchParameters != null) {
            parameters.putAll(batchParameters);
        }

        // Each item starts from an untouched copy of the template, so items do not see each
        // other's data.
        docToken = new Document(batchBaseDocument);
        Document doc = ReportTagProcessor.applyDataSources(batchDataProviders, docToken, this, batchIterator, parameters, phoneHomeStats, errorHandler);
        docToken.dispose();
        docToken = doc;

        docToken.clearAllCaches();

        // Passing true allows repeated completion. The watermark, license count and output steps
        // run for every item.
        completeProcessing(true);

        return new BatchResult(reportStream, getNumPages(), parameters);
    }

    /**
     * Apply a set of pods to the object. Only done if the property update-pods is "on".
     *
     * @param pods a list of pods to update in the report.
     * @throws IOException               if there was a bad datasource stream or template stream.
     * @throws TagException              if there was an invalid tag definition.
     * @throws TemplateParseException    if there was a problem processing the template.
     * @throws DataSourceException       if there was a bad datasource.
     * @throws OutputLimitationException if a report cannot be created correctly in the specified format.
     */
    @Override
    public void updatePods(UdtUpdate[] pods) throws DataSourceException, IOException, TagException, TemplateParseException, OutputLimitationException, TinyException {
        String str = EvsavoWrapper.getProperty("update-pods");
        // Runs only when the update-pods property is exactly "on". Otherwise it prints a notice
        // and changes nothing.
        if (!"on".equals(str)) {
            System.err.println("UpdatePods is deprecated. Please contact Acmeware support if you need it turned on.");
            return;
        }
        // Leaves ignoreTags on for this object, so any later template load skips tag processing.
        ignoreTags = true;
        Document doc = ReportTagProcessor.processUdts(this, docToken, pods);
        docToken.dispose();
        docToken = doc;

        AssertDocBody.check(docToken);
    }

    /**
     * Merges the PODs in a document with the current template.
     *
     * @param podItemData  docx document with PODs to merge with current template
     * @param usePodStyles indicates whether to use POD document styles or preserve template styles
     * @return the bytes of the new docx document
     * @throws Exception a combination of numerous exceptions that may happen
     */
    public byte[] mergePodItemStyles(byte[] podItemData, boolean usePodStyles)
        throws Exception {
        // Leaves ignoreTags on for this object. The merged document is written as a separate DOCX
        // and docToken is not replaced.
        ignoreTags = true;

        ByteArrayInputStream podStream = new ByteArrayInputStream(podItemData);
        Document mergedPodDoc = ReportTagProcessor.importPod(this, docToken, podStream, usePodStyles);
        // Creating this ProcessDocx runs the normal setup, including initialization and the DOCX
        // license check.
        ProcessDocx outputProcess = new ProcessDocx((InputStream) null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OutputBuilder builder = OutputBuilder.create(mergedPodDoc, outputProcess, out);
        DocumentWalker director = new DocumentWalker(mergedPodDoc, builder);
        director.walk(true);
        out.flush();
        return out.toByteArray();
    }

    /**
     * Returns the Pods used in a template.
     *
     * @return list of the ids of the Pods used.
     * @throws java.io.IOException
     * @throws net.evsavo.env.DataSourceException
     * @throws net.evsavo.format.TemplateParseException
     * @throws net.evsavo.tags.TagException
     * @throws net.evsavo.env.OutputLimitationException
     * @throws net.evsavo.env.xml.TinyException
     */
    @Override
    public List<String> findPodsUsed() throws DataSourceException, IOException, TagException,
        TemplateParseException, OutputLimitationException, TinyException {
        List<String> foundPods = ReportTagProcessor.collectUdtGuids(this, docToken);
        // The token document is disposed once the ids are collected, so call this after any other
        // use of the token document.
        docToken.dispose();
        return foundPods;
    }

    /**
     * Generates the report from the template and data.
     *
     * @return the layout time in milliseconds.
     * @throws IOException               if there was a bad datasource stream or template stream.
     * @throws TagException              if there was an invalid tag definition.
     * @throws AlreadyProcessedException if not set up or already complete.
     * @throws DataSourceException       if there was a bad datasource.
     * @throws LicenseException          if the license does not allow a necessary operation.
     * @throws TemplateParseException    if there was a bad template.
     * @throws OutputLimitationException if a report cannot be created correctly in the specified format.
     */
    @Override
    public long processComplete() throws IOException, TagException, AlreadyProcessedException, DataSourceException,
        LicenseException, OutputLimitationException, TemplateParseException, TinyException {

        return completeProcessing(false);
    }

    private long completeProcessing(boolean internalBatchMode) throws IOException, TagException, AlreadyProcessedException, DataSourceException, OutputLimitationException, TemplateParseException, TinyException {

        // The delegate path returns before the state checks below, and the license counting here
        // does not run for it.
        if (isUseExternalOutputBuilder() && externalBuilder != null && !(this instanceof ProcessOpenXml)) {
            externalBuilder.processComplete();
            try {
                outputBuilder.buildReport(this, outputBuilderData,
                    new ByteArrayInputStream(((ByteArrayOutputStream) externalBuilder.getReport()).toByteArray()), reportStream);
                if (!internalBatchMode)
                    processCompleted = true;
                return 0L;
            } catch (EvsavoException e1) {
                throw new OutputLimitationException(3, "Error using external output builder: " + e1.getMessage(), e1);
            }
        }

        if (!setupDone) {
            throw new AlreadyProcessedException(4);
        }

        // Batch items call this repeatedly, so only an outside call is limited to one completion.
        if (!internalBatchMode) {
            if (processCompleted) {
                throw new AlreadyProcessedException(5);
            }
            processCompleted = true;
        }

        // Exact match, so the license is verified at most once a day, when the count crosses the
        // random threshold.
        if (processesToday == usageThreshold) {
            LicenseChecker.verifyLicense(license, licenseKey);
        }
        if (!license.hasApiKey()) {
            licenseTracker.completeReport();
        }

        // The watermark goes into the document before layout, so it takes up page space like any
        // other footer text.
        if (!dragDropTemplate && license.needsWatermark(licenseKey)) {
            addWatermark();
            protect(license, licenseKey);
        }

        AssertDocBody.check(docToken);
        try {
            // data.xml is finished before layout and output, so getDataStream() sees a complete
            // document even if writing the report fails later.
            if (dataWriter != null) {
                dataWriter.getDocument().finish();
                dataStream.flush();
            }
        } catch (TinyException e) {
            throw new IOException(e.getMessage(), e);
        }

        Date start = new Date();
        if (performLayout()) {
            docToken = applyLayout(docToken);
            // After layout the page count is read from the header's view mode. Without layout it
            // is -1, and the element count stands in when reporting usage.
            numPages = docToken.getHeader().getViewMode();
        } else {
            // layout related fixups to the document.
            ReportPreparer.processReport(this, docToken);
            numPages = -1;
        }
        long layoutTime = new Date().getTime() - start.getTime();

        int phoneHomeNumPages = (this.numPages == -1) ? countBodyElements(docToken.getBody()) : this.numPages;
        net.evsavo.env.scout.ScoutClient.Connection phoneHomeConnection = null;
        // The complete-request is sent before the report is built. Its reply is read only after
        // output is written.
        if (license.hasApiKey()) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                XmlDocumentWriter doc = XmlWriterFactory.create(bytes, false);
                XmlWriter root = doc.startTag("complete-request");
                root.elementWithText("msg-guid", msgGuid);
                root.elementWithText("nonce", nonce);
                root.elementWithText("template", docToken.getHeader().getFormatName());
                root.elementWithText("report", getReportTypeString());
                root.elementWithText("num-datasources", Integer.toString(phoneHomeStats.numDatasources));
                root.elementWithText("num-template-imports", Integer.toString(phoneHomeStats.numTemplateImports));
                root.elementWithText("num-charts", Integer.toString(phoneHomeStats.numCharts));
                root.elementWithText("num-tags", Integer.toString(phoneHomeStats.numTags));
                root.elementWithText("num-pages", Integer.toString(phoneHomeNumPages));
                root.elementWithText("datasource-types", phoneHomeStats.datasourceTypes);
                doc.finish();
                String xml = new String(bytes.toByteArray(), "UTF-8");
                phoneHomeConnection = net.evsavo.env.scout.ScoutClient.send("/license/complete", xml);
            } catch (LicenseException le) {
                throw le;
            } catch (Exception ex) {
                throw new LicenseException("Failed asking the Scout server to start a report.", ex, 27);
            }
        }

        // for PDF the form fields all need to have a unique name.
        if (getReportType() == 2) {
            // The first field with a name keeps it. Unnamed and repeated fields get a name from
            // their kind plus a random suffix from 1 to size*2+2, drawn again until unused.
            // Example: after 3 names, the suffix is 1 to 8.
            Map<String, String> fieldNames = new HashMap<>();
            DocIterator di = new DocIterator(docToken);
            while (di.hasNext()) {
                Element elem = di.nextElement();
                if (!(elem instanceof IElementForm))
                    continue;
                IElementForm form = (IElementForm) elem;
                String name = form.getName();
                boolean nullName = name == null || name.length() == 0;
                if (nullName || fieldNames.containsKey(name)) {
                    if (nullName) {
                        if (form instanceof IElementFormText) {
                            name = "textbox";
                        } else if (form instanceof IElementFormDropDown) {
                            name = "list";
                        } else if (form instanceof IElementFormCheckBox) {
                            name = "checkbox";
                        } else
                            name = "field";
                    }
                    String uniqueName;
                    do {
                        uniqueName = name + '_' + (nonceRandom.nextInt(fieldNames.size() * 2 + 2) + 1);
                    }
                    while (fieldNames.containsKey(uniqueName));
                    fieldNames.put(uniqueName, "");
                    form.setName(uniqueName);
                } else {
                    fieldNames.put(name, "");
                }
            }
        }

        // Runs before anything is written, so tracked errors are settled before output starts.
        errorHandler.verify(docToken);

        try {
            // Report type 0 writes nothing to the report stream.
            if (getReportType() != 0) {
                if (canUseExternalBuilder()) {
                    // write an OpenXml copy and let the external builder convert it.
                    DiagnosticsHelper.trap();
                    // The OpenXml copy is built in memory and the external builder converts it
                    // into the caller's stream. reportStream is put back afterwards.
                    OutputStream savedOut = reportStream;
                    reportStream = new ByteArrayOutputStream();

                    OutputBuilder builder;
                    try {
                        if (docToken.getHeader().isWordDocument()) {
                            builder = new WordMLOutputBuilder(docToken, reportStream, new ProcessDocx(this));
                        } else if (docToken.getHeader().isExcelFormat()) {
                            builder = new XlsxOutputBuilder(docToken, reportStream, new ProcessXlsx(this));
                        } else if (docToken.getHeader().isPowerPointFormat()) {
                            builder = new PptxOutputBuilder(docToken, reportStream, new ProcessPptx(this));
                        } else {
                            throw new OutputLimitationException(3,
                                "Third party builder cannot process templates of type " + docToken.getHeader().getFormatName());
                        }
                    } catch (SetupException se) {
                        throw new OutputLimitationException(3, "Problem making OpenXML copy of document", se);
                    }
                    DocumentWalker director = new DocumentWalker(docToken, builder);
                    director.walk(false);
                    try {
                        outputBuilder.buildReport(this, outputBuilderData,
                            new ByteArrayInputStream(((ByteArrayOutputStream) reportStream).toByteArray()), savedOut);
                    } catch (EvsavoException e1) {
                        throw new OutputLimitationException(3, "Error using external output builder: " + e1.getMessage(), e1);
                    }

                    reportStream = savedOut;
                } else {
                    OutputBuilder builder = OutputBuilder.create(docToken, this, reportStream);
                    DocumentWalker director = new DocumentWalker(docToken, builder);
                    // The walk is told whether layout ran, so it matches the decision made above.
                    director.walk(performLayout());
                }
            }
        } catch (TinyException e) {
            throw new IOException(e.getMessage(), e);
        }

        if (phoneHomeConnection != null) {
            XmlDocument xmlDoc = net.evsavo.env.scout.ScoutClient.readResponse(phoneHomeConnection);
            if (!xmlDoc.getRoot().getChildText("success").equals("true")) {
                // On a refused completion, 4096 to 8191 random bytes are written to the report
                // stream, which is then closed before the LicenseException.
                byte[] randomGarbage = new byte[4096 + nonceRandom.nextInt(4096)];
                nonceRandom.nextBytes(randomGarbage);
                reportStream.write(randomGarbage);
                reportStream.close();
                throw new LicenseException(28, xmlDoc.getRoot().getChildText("error"));
            }
        }

        reportStream.flush();
        if (licenseTracker != null) {
            licenseTracker.update();
        }
        // Untracking here does nothing after the first call, so a later close() does not end the
        // thread a second time.
        ProcessReport.untrackProcess(this);
        if (log.isDebugEnabled()) {
            log.debug("report completed");
        }
        return layoutTime;
    }

    /**
     * Returns the number of elements counted in body.
     *
     * @param body the document list to count.
     * @return the number of elements counted in body.
     */
    private int countBodyElements(net.evsavo.document.ListBody body) {
        net.evsavo.util.iterate.ElementCounter count = new net.evsavo.util.iterate.ElementCounter();
        body.forEach(count);
        return count.getCount();
    }

    /**
     * Adds a watermark paragraph to the footers of the report.
     */
    protected void addWatermark() {
        ElementText text = new ElementText(getWatermarkText());

        ElementChar chr = new ElementChar();
        chr.setSize(Integer.valueOf(18));
        chr.setColor(new ColorProperty(255, 0, 0));

        ElementPara para = new ElementPara();
        para.getParaProps().setHorzAlign(new HorzAlignProperty('c'));
        para.getContents().add(chr);
        para.getContents().add(text);
        // The header's section always counts as the first one; body sections count as first only
        // when their type is 28.
        addFooterWatermark(docToken.getHeader().getSection(), para, true);

        for (Iterator iterator = docToken.getBody().iterator(); iterator.hasNext();) {
            Element el = (Element) iterator.next();
            if (el instanceof ElementSection) {
                ElementSection section = (ElementSection) el;
                addFooterWatermark(section, para, (el.getType() == 28));
            }
        }
    }

    private void addFooterWatermark(ElementSection section, ElementPara para, boolean isInitial) {
        int nFooters = 0;
        // Footer slots 4 to 7. Every existing footer gets its own copy of the watermark paragraph.
        for (int i = 4; i < 8; i++) {
            PageHeader footer = section.getHeaderFooter(i);
            if (isInitial && footer.isActive()) {
                nFooters++;
            }
            if (footer.exists()) {
                DiagnosticsHelper.trap(!footer.isActive());
                footer.getBody().add(new ElementPara(para, 3, 3));
            }
        }
        // A first section with no active footer gets the watermark in slot 4, which is then made
        // active so it shows.
        if (isInitial && nFooters == 0) {
            PageHeader footer = section.getHeaderFooter(4);
            footer.getBody().add(new ElementPara(para, 3, 3));
            footer.setActive(true);
        }
    }

    /**
     * Returns the watermark text for the license.
     *
     * @return the watermark text for the license.
     */
    String getWatermarkText() {
        // The license's own watermark wins when non-empty. Otherwise the text depends on test,
        // express and development key, in that order.
        String text;
        if (license.getWatermark() != null && license.getWatermark().length() > 0)
            text = license.getWatermark();
        else if (license.isTest())
            text = "Report created by Acmeware test version - www.acmeware.example";
        else if (license.isExpress())
            text = "Report created by Acmeware Express - www.acmeware.example";
        else if (licenseKey.isDev())
            text = "Report created by Acmeware Developer System - www.acmeware.example";
        else
            text = "Created by demo version of Acmeware - www.acmeware.example";

        return text;
    }


    /**
     * subclasses that have security should override this method to secure the file.
     *
     * @param license    the license used.
     * @param licenseKey the license key used.
     */
    protected void protect(License license, License.Key licenseKey) {
    }

    /**
     * Lays out the document, applying page scaling for page-based reports of xlsx documents.
     */
    private Document applyLayout(Document doc)
        throws OutputLimitationException, DataSourceException, TagException, TemplateParseException, IOException, TinyException {

        // Page scaling applies only when an xlsx document goes to a page-based report. Every other
        // case gets a single normal layout.
        if (doc.isXlsxReport() && isPageBasedReport()) {
            doc = applyPageScaling(doc);
        } else {
            PageLayout.layoutDocument(this, doc, true);
        }
        return doc;
    }

    private Document applyPageScaling(Document doc) throws OutputLimitationException, DataSourceException, TagException, TemplateParseException, IOException, TinyException {
        ArrayList<ElementSection> listSections = doc.getSections();

        boolean scaling = false;
        boolean fitToPage = false;
        for (ElementSection section : listSections) {
            if (section instanceof ElementWorksheet) {
                ElementWorksheet wks = (ElementWorksheet) section;
                // A worksheet that prints grid lines is handled as fit-to-page and is measured
                // below. Otherwise a zoom other than 100 is applied directly, e.g. a zoom of 75
                // gives a scale of 0.75.
                if (wks.getPrintGridLines().getValue()) {
                    // use Fit To Page
                    fitToPage = true;
                    wks.setScaled(true);
                } else if (wks.getZoomScale().isSet() && wks.getZoomScale().getValue() != 100) {
                    scaling = true;
                    wks.setScaled(true);
                    wks.setScale(wks.getZoomScale().getValue() / 100.0);
                }
            }
        }
        // With no worksheet needing either kind of scaling, this is an ordinary layout.
        if (!scaling && !fitToPage) {
            PageLayout.layoutDocument(this, doc, true);
            return doc;
        }

        if (fitToPage) {
            // lay out a full size copy to measure the worksheets.
            Document docFullSize = new Document(doc);
            // Layout runs on a copy so the original stays unmeasured; the real layout happens
            // once, at the end, after the scales are set.
            PageLayout.layoutDocument(this, docFullSize, false);

            ElementWorksheet worksheet = null;
            ElementTable table = null;
            int indexWorksheet = 0;
            ElementWorksheet docWorksheet = null;
            for (Iterator iterator = docFullSize.getBody().iterator(); iterator.hasNext();) {
                Element element = (Element) iterator.next();
                if (element instanceof ElementWorksheet) {
                    // Called when the next worksheet starts, so the height scaling of the
                    // worksheet just finished runs before the variables are replaced. The call
                    // after the loop handles the final worksheet.
                    scaleWorksheetToHeight(docWorksheet, worksheet, table);
                    worksheet = (ElementWorksheet) element;
                    // Pairs the nth worksheet of the laid-out copy with the nth entry of
                    // listSections by position. The scale is measured on the copy but stored on
                    // the document that is laid out for real.
                    docWorksheet = (ElementWorksheet) listSections.get(indexWorksheet++);
                } else if (element instanceof ElementTable) {
                    // Tables on worksheets without grid-line printing keep their zoom scale and
                    // are not fitted.
                    if (!worksheet.getPrintGridLines().getValue()) {
                        continue;
                    }
                    table = (ElementTable) element;

                    // Shrinks the scale until the table's columns span no more pages across than
                    // getPageScaleX() allows. Example: text width 10000 and four 4000-wide
                    // columns. At 1.0 they need 2 pages, and 2 columns fit on the first. The scale
                    // for 3 columns is 10000/(12000+2) = 0.8332. At that scale 3 columns fit, so
                    // the scale for 4 is 10000/(16000+3) = 0.6249. Four columns of 2499 total
                    // 9996, which gives one page, and the loop stops.
                    double scale = 1.0d;
                    // shrink until the columns fit across the requested number of pages.
                    while (true) {
                        if (countPagesAtScale(worksheet, table, scale) <= worksheet.getPageScaleX().getValue())
                            break;

                        int numCols = countColumnsFitting(worksheet, table, scale);
                        // Each pass picks the scale that puts one more column on the first page
                        // than fit before, so the scale only decreases and the loop ends either on
                        // a fit or at the 0.1 floor.
                        scale = computeFitScale(worksheet, table, numCols + 1);
                        if (scale < .1) {
                            DiagnosticsHelper.trap();
                            scale = .1;
                            break;
                        }
                    }

                    // When a worksheet has several tables, or was already scaled from its zoom,
                    // the smallest scale wins so every table fits.
                    if (scale != 1.0) {
                        if (docWorksheet.isScaled()) {
                            // already scaled -- use the smaller scale.
                            docWorksheet.setScale(Math.min(scale, docWorksheet.getScale()));
                        } else {
                            docWorksheet.setScaled(true);
                            docWorksheet.setScale(scale);
                        }
                    }
                }
            }
            scaleWorksheetToHeight(docWorksheet, worksheet, table);
        }
        PageLayout.layoutDocument(this, doc, true);

        return doc;
    }

    /**
     * Scales a worksheet down so it fits getPageScaleY() pages tall. It does nothing when any
     * argument is null, when no height limit is set (0), or when the sheet already fits. Only the
     * last table seen for the worksheet is measured.
     */
    private void scaleWorksheetToHeight(ElementWorksheet docWorksheet, ElementWorksheet worksheet,
                                        ElementTable table) {
        // only if the sheet is taller than the requested number of pages.
        if (docWorksheet == null || worksheet == null || table == null ||
            worksheet.getPageScaleY().getValue() == 0 || !(worksheet.getPagesTall() > worksheet.getPageScaleY().getValue()))
            return;

        // Pages before the last count as full text height, and the table's own span covers the
        // rest. Example: textHeight 14000, 3 pages tall, and a table whose rows span 20000 give 2
        // * 14000 + 20000 = 48000.
        int totalHeightTwips = ((worksheet.getPagesTall() - 1) * worksheet.getTextHeight()) +
            (table.getLastRow().getBounds().getBottom() - table.getRow(0).getBounds().top);
        // The requested page count times the page height, over the total height. Continuing the
        // example, 2 pages tall gives 28000 / 48000 = 0.5833, and the 0.99 below makes it 0.5775.
        double scaleHeight = (double) (worksheet.getPageScaleY().getValue() * worksheet.getTextHeight()) / totalHeightTwips;
        // set slightly under.
        scaleHeight *= 0.99;
        if (docWorksheet.isScaled()) {
            // already scaled -- use the smaller scale.
            docWorksheet.setScale(Math.min(scaleHeight, docWorksheet.getScale()));
        } else {
            docWorksheet.setScaled(true);
            docWorksheet.setScale(scaleHeight);
        }
    }

    private int countPagesAtScale(ElementWorksheet worksheet, ElementTable table, double scale) {
        int textWidth = worksheet.getTextWidth();

        int widthThisPage = 0;
        int numPages = 1;
        for (int colOn = 0; colOn < table.getNumColumns(); colOn++) {
            int colWidth = (int) (table.getColumn(colOn).getWidth() * scale);
            // The first column always goes on the page even when it is wider than the text width,
            // so a single oversized column counts as one page, not zero.
            if (colOn == 0 || widthThisPage + colWidth <= textWidth) {
                widthThisPage += colWidth;
                continue;
            }
            widthThisPage = colWidth;
            numPages++;
        }

        return numPages;
    }

    private int countColumnsFitting(ElementWorksheet worksheet, ElementTable table, double scale) {
        int textWidth = worksheet.getTextWidth();

        int widthThisPage = 0;
        int numCols = 0;
        for (int colOn = 0; colOn < table.getNumColumns(); colOn++) {
            int colWidth = (int) (table.getColumn(colOn).getWidth() * scale);
            widthThisPage += colWidth;
            // Only the first page is measured. Column 0 is always counted, so the result is at
            // least 1 whenever the table has columns.
            if (colOn != 0 && widthThisPage > textWidth)
                break;
            numCols++;
        }

        return numCols;
    }

    private double computeFitScale(ElementWorksheet worksheet, ElementTable table, int numCols) {
        int fullScaleWidth = 0;
        for (int colOn = 0; colOn < numCols; colOn++) {
            fullScaleWidth += table.getColumn(colOn).getWidth();
        }
        // Adds numCols - 1 to the summed widths so the result lands just under an exact fit; the
        // int truncation in countPagesAtScale then cannot push the last column over. Example: 3
        // columns of 4000 in a 10000 width give 10000 / 12002 = 0.8332 rather than 0.8333.
        return (double) worksheet.getTextWidth() / (fullScaleWidth + (numCols - 1));
    }

    /**
     * Returns an array of information on files imported into the report.
     *
     * @return an array of information on files imported into the report, or null if not tracked.
     */
    @Override
    public ImportInfo[] getImportInfo() {
        if (importInfoList == null)
            return null;
        else
            return (ImportInfo[]) (ImportInfo[]) importInfoList.toArray(new ImportInfo[importInfoList.size()]);
    }

    public void addImportInfo(List importInfo) {
        importInfoList.addAll(importInfo);
    }

    @Override
    public void setTrackErrors(int flag) {
        this.errorHandler.setTrackErrors(flag);
    }

    @Override
    public ErrorInfo getErrorInfo() {
        return this.errorHandler;
    }

    /**
     * @return the report stream.
     */
    @Override
    public OutputStream getReport() throws AlreadyProcessedException {
        // The stream is only handed out after processComplete.
        if (!processCompleted) {
            throw new AlreadyProcessedException(6);
        }
        return reportStream;
    }

    /**
     * Performs all of the steps necessary to process a report. Only legal when created with a datasource provider.
     *
     * @throws DataSourceException       if there was an error in getting the data.
     * @throws IOException               if there was a bad template file.
     * @throws LicenseException          if the license does not allow a necessary operation.
     * @throws TemplateParseException    if there was a bad template.
     * @throws TagException              if the template is not valid.
     * @throws OutputLimitationException if a report cannot be created correctly in the specified format.
     */
    @Override
    public void process()
        throws LicenseException, IOException, TemplateParseException, IllegalArgumentException, TagException,
        AlreadyProcessedException, DataSourceException, OutputLimitationException, TinyException {
        // Only the constructors given a data source or XML data set dataProvider. It is applied
        // under the empty name.
        if (dataProvider == null) {
            throw new IllegalArgumentException("cannot call process with a multiple data-source constructor");
        }
        processSetup();
        processData(dataProvider, "");
        processComplete();
    }

    /**
     * Returns the font name to use for a font.
     *
     * @param hdr  the header.
     * @param font the name of the font.
     * @return the name of the font to use.
     */
    public String adjustFontName(DocHeader hdr, String font) {
        FontAttributes fa = hdr.findFontByName(font);
        if (fa == null)
            return font;
        return fa.getFontName();
    }

    /**
     * Returns the font size to use.
     *
     * @param size the size of the font.
     * @return the new size for the font.
     */
    public int adjustFontSize(int size) {
        return size;
    }

    /**
     * Cleans up the object. Closes the report stream if it was created here.
     */
    @Override
    public void close() {
        // Streams passed in by the caller stay open. Calling close() again does nothing further,
        // since both fields are nulled and untracking repeats harmlessly.
        if (closeReportStream && reportStream != null) {
            try {
                reportStream.close();
            } catch (IOException e1) {
            }
            reportStream = null;
        }
        if (docToken != null) {
            docToken.dispose();
            docToken = null;
        }
        ProcessReport.untrackProcess(this);
    }

    /**
     * Counters handed to ReportTagProcessor.applyDataSources; they are reported in the
     * complete-request when an API key is in use.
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
    }
}
