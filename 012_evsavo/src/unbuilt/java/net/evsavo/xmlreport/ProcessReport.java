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
import java.text.MessageFormat;
import java.time.format.DateTimeFormatter;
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
import net.evsavo.env.Assertions;
import net.evsavo.env.DataConnectionException;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Environment;
import net.evsavo.env.LicenseCheck;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.RuntimeLicense;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.EvsavoException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.scout.ScoutClient;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlWriterFactory;
import net.evsavo.format.IOutputBuilderEngine;
import net.evsavo.format.OpenXmlParser;
import net.evsavo.format.OutputBuilder;
import net.evsavo.format.ReportDirector;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.TemplateParser;
import net.evsavo.format.htm.parse.HtmlParser;
import net.evsavo.format.pptx.PptxOutputBuilder;
import net.evsavo.format.wordml.WordMLOutputBuilder;
import net.evsavo.format.xlsx.XlsxOutputBuilder;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.DefaultOutputBuilder;
import net.evsavo.util.LicenseException;
import net.evsavo.util.LicenseInfo;
import net.evsavo.util.LicenseManager;
import net.evsavo.util.StringUtil;
import net.evsavo.util.UrlScheme;
import net.evsavo.util.values.ParameterValue;
import net.evsavo.util.visit.ElementCounter;
import net.evsavo.util.xmlwriter.XmlWriterDocument;
import net.evsavo.util.xmlwriter.XmlWriterElement;
import net.evsavo.xmlreport.errorhandling.ErrorHandler;
import net.evsavo.xmlreport.errorhandling.ErrorInfo;
import net.evsavo.xmlreport.layout.LayoutEngine;
import net.evsavo.xmlreport.layout.LayoutPreparer;
import net.evsavo.xmlreport.xsnv.NodeStack;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Base class for generating reports by filling in a template.
 */
public abstract class ProcessReport implements ProcessReportAPI {
    /**
     * the Random object.
     */
    private final static Random random = new Random();

    /**
     * the major version number of ProcessReport.
     */
    private final static int versionMajor = 16;

    /**
     * the minor version number of ProcessReport.
     */
    private final static int versionMinor = 7;

    /**
     * the release number of ProcessReport.
     */
    private final static int versionRelease = 2;

    /**
     * the build number of ProcessReport (last part of the version string).
     */
    private final static int defaultBufferSize = 16;

    /**
     * Unknown template type.
     */
    public final static int TEMPLATE_TYPE_UNKNOWN = 0;

    /**
     * Template type constant for HTML templates.
     */
    public final static int TEMPLATE_TYPE_HTML = 3;

    /**
     * Template type constant for DOCX templates.
     */
    public final static int TEMPLATE_TYPE_DOCX = 8;

    /**
     * Template type constant for XLSX templates.
     */
    public final static int TEMPLATE_TYPE_XLSX = 9;

    /**
     * Template type constant for PPTX templates.
     */
    public final static int TEMPLATE_TYPE_PPTX = 10;

    /**
     * Template type constant for XLSM templates.
     */
    public final static int TEMPLATE_TYPE_XLSM = 11;

    /**
     * Template type constant for DOCM templates.
     */
    public final static int TEMPLATE_TYPE_DOCM = 12;

    /**
     * Template type constant for PPTM templates.
     */
    public final static int TEMPLATE_TYPE_PPTM = 13;

    /**
     * Title that marks a request made for the auto tag drag drop feature.
     */
    private final static String autoTagDragDropMarker = "_AUTO_TAG_DRAG_DROP_";

    /**
     * If true, this run is actually resolving tags only for the auto tag drag drop feature.
     */
    private boolean autoTagDragDrop = false;

    /**
     * the Data Provider for retrieving the data the report will show.
     */
    private DataSourceProvider dataProvider = null;

    /**
     * the number of datasources used in this report.
     */
    protected int numDatasources = 0;

    /**
     * the template file/stream.
     */
    private InputStream templateStream = null;

    /**
     * the report stream to write the completed report to.
     */
    private OutputStream reportStream = null;

    /**
     * if true then the report stream will be closed by close() (we created it).
     */
    private boolean ownsReportStream = false;

    /**
     * The parsed template.
     */
    protected Document docToken = null;

    /**
     * The outer (template) DocToken for batch processing. Null if not in batch mode.
     */
    private Document batchDocToken;

    /**
     * The dataProviders for batch processing.
     */
    private Map<String, DataSourceProvider> batchDataProviders;

    /**
     * The forEach tag for batch processing.
     */
    private ForEachTag batchForEachTag;

    /**
     * The iterator for batch processing.
     */
    private DataSourceIterator batchIterator;

    /**
     * The parameters for batch processing.
     */
    private Map<String, String> batchParameters;

    /**
     * the debug handler provided.
     */
    private IDebugHandler debugHandler = null;

    /**
     * copy metadata flags passed to the template parser.
     */
    private int copyMetadataFlags = 0;

    /**
     * the debug mode.
     */
    private boolean debugMode = false;

    /**
     * the character set to use to read the template file &amp; generate the report.
     */
    private int charset = 1;

    /**
     * the current locale to use.
     */
    private Locale locale = LOCALE_DEFAULT;

    /**
     * The (optional) default locale to assign to reports.
     */
    private static Locale defaultLocale = null;

    /**
     * Flag for if we have read the default locale yet.
     */
    private static boolean localeLoaded = false;

    /**
     * flag to show if the processSetup() method has been called.
     */
    private boolean processSetupCalled = false;

    /**
     * flag to show if the processComplete() method has been called.
     */
    protected boolean processCompleteCalled = false;

    /**
     * flag to show if the processData() method has been called.
     */
    private boolean processDataCalled = false;

    /**
     * flag to show if the batchSetup() method has been called.
     */
    protected boolean processBatchInitCalled = false;

    /**
     * if true then shutdown() was called.
     */
    private static boolean shutdownFlag = false;

    /**
     * the report title.
     */
    private String title = "";

    /**
     * the report subject.
     */
    private String subject = "";

    /**
     * the keywords.
     */
    private String keywords = "";

    /**
     * the number of pages after the layout was generated. If the layout hasn't been done then this
     * is 1.
     */
    private int numPages = 1;

    /**
     * the event handler to call as different information is generated.
     */
    private EvsavoEventHandler eventHandler;

    /**
     * the external output builder.
     */
    private static IOutputBuilderEngine outputBuilderEngine;

    /**
     * Each of the parameters added in setParameters(). The key is the parameter name and the value
     * is the param value.
     */
    protected Map<String, Object> parameters = new HashMap<String, Object>();

    /**
     * the chart provider for this instance.
     */
    private ChartProvider chartProvider = null;

    /**
     * the Base Directory for external content. If null no base directory was specified.
     */
    private String baseDirectory = null;

    /**
     * if non-null, this report is to be set up as a jump-to-report for drill-down.
     */
    private DrillDownTemplate drillDownInfo = null;

    /**
     * how tags are written to the report.
     */
    private int writeTags = 2;

    /**
     * if true, when reading Pod as part of the OpenXML template, the pod framing tags should be
     * kept around in the template.
     */
    private boolean preservePodFraming = false;

    /**
     * If true, styles that are not used in the generated document will be removed.
     */
    private boolean removeUnusedFormats = false;

    /**
     * The number of seconds allowed for report generation.
     */
    private int timeoutSeconds = 0;

    /**
     * The date/time that it times out.
     */
    private Date timeoutDate = null;

    /**
     * true if the job has been aborted while running.
     */
    private boolean aborted = false;

    /**
     * the hyphenation mode.
     */
    private int hyphenate = 1;

    /**
     * what to do with hidden rows/columns/text/fields in the report. Report type specific.
     */
    private int hiddenMode = 0;

    /**
     * true if the layout process for this report should be handled by a third party.
     */
    private boolean useExternalOutputBuilder = false;

    /**
     * the data sent to the external output builder when buildReport() is called.
     */
    private Object outputBuilderData;

    /**
     * a second report generator.
     */
    private ProcessOpenXml externalBuilder = null;

    /**
     * Bit flags for how data is to be written out to a XML document.
     */
    private int dataMode = 0;

    /**
     * the XML generator for writing the data to a XML and not to the report itself.
     */
    private DataWriterHandle dataWriter;

    /**
     * the stream to the data.
     */
    private OutputStream dataStream;

    /**
     * true if we keep track of imports.
     */
    private boolean trackImports = false;

    /**
     * List of import files - calls to loadTemplate().
     */
    private List importInfoList;

    /**
     * What version of template to read on import (get caught up to this version).
     */
    private int templateVersion = 16;

    /**
     * If false, the pagination will NOT be performed on this template.
     */
    private boolean layoutDocument = true;

    /**
     * the license info.
     */
    private static LicenseManager license = null;

    /**
     * the license check for this run.
     */
    private static LicenseCheck licenseCheck;

    /**
     * if there was a previous error on setup then this points to it.
     */
    private static Throwable setupError = null;

    /**
     * the Random object.
     */
    private static Random uniqueRandom = new Random();

    /**
     * a description to differentiate this request from other requests.
     */
    private String description;

    /**
     * the request id - could be null.
     */
    private String requestId;

    /**
     * the license server nonce (<code>null</code> when the licensing server is not used for this request)
     */
    private String phoneHomeNonce;

    /**
     * the license server stats.
     */
    private PhoneHomeStats phoneHomeStats;

    /**
     * if true, the tags in the template are not processed.
     */
    protected boolean ignoreTags = false;

    /**
     * mode for processing Excel/Word object embedded in main document.
     */
    private int modeProcessEmbedded = 3;

    /**
     * the logger for this class.
     */
    private static Logger logger = Logger.getLogger(ProcessReport.class);

    /**
     * all the errors for this run and what template tag they occurred on.
     */
    private ErrorHandler errorHandler = new ErrorHandler();

    protected ProcessReport() {
    }

    /**
     * The major version number of ProcessReport.
     */
    public static int getVersionMajor() {
        return versionMajor;
    }

    /**
     * The minor version number of ProcessReport.
     */
    public static int getVersionMinor() {
        return versionMinor;
    }

    /**
     * The release number of ProcessReport.
     */
    public static int getVersionRelease() {
        return versionRelease;
    }

    /**
     * The version of ProcessReport. Format is "major.minor.release.build".
     */
    public static String getVersion() {
        return getVersionMajor() + "." + getVersionMinor() + "." + getVersionRelease()
                + "." + defaultBufferSize;
    }

    /**
     * The company the license is registered to, or empty string if none.
     */
    public static String getCompany() {
        // Returns "" when no license info is loaded.
        if (license.license == null)
            return ("");
        return (license.license.getCompany());
    }

    /**
     * The maximum number of pages for a report as set in the license.
     */
    public static int getMaxReportPages() {
        LicenseInfo.LicenseKey key = license.license.getLimit(1, 3);
        if (key != null)
            return (key.getMaxPages());

        // This falls back to the second limit lookup when the first has no entry.
        key = license.license.getLimit(5, 3);
        return (key.getMaxPages());
    }

    /**
     * Get the customer id from the license key.
     */
    static int getCustomerId() {
        return (license.licenseKey.getCustomerId());
    }

    /**
     * how tags are written to the report.
     */
    public int getWriteTags() {
        return (writeTags);
    }

    /**
     * how tags are written to the report.
     */
    public void setWriteTags(int tagStyle) {
        writeTags = tagStyle;
    }

    /**
     * Set the template version we will get caught up with.
     */
    public void setTemplateVersion(int version) {
        templateVersion = version;
    }

    /**
     * Get the template version we will get caught up with.
     */
    public int getTemplateVersion() {
        return (templateVersion);
    }

    /**
     * if true, when reading Pod as part of the OpenXML template, the pod framing tags should be
     * kept around in the template.
     */
    public boolean isPreservePodFraming() {
        return preservePodFraming;
    }

    /**
     * if true, when reading Pod as part of the OpenXML template, the pod framing tags should be
     * kept around in the template.
     */
    public void setPreservePodFraming(boolean preserve) {
        preservePodFraming = preserve;
    }

    /**
     * true if we keep track of imports in the template. Default is false.
     */
    public boolean isTrackImports() {
        return (trackImports);
    }

    /**
     * true if we keep track of imports in the template. Must be set before processSetup().
     */
    public void setTrackImports(boolean trackImports) {
        // This must come before processSetup, because that is when importInfoList is created.
        if (processSetupCalled)
            throw new IllegalArgumentException(
                    "You must set TrackImports before calling processSetup()");
        this.trackImports = trackImports;
    }

    /**
     * If true, styles that are not used in the generated document will be removed.
     *
     * @param remove If true, styles that are not used in the generated document will be removed.
     */
    public void setRemoveUnusedFormats(boolean remove) {
        removeUnusedFormats = remove;
    }

    /**
     * If true, styles that are not used in the generated document will be removed.
     *
     * @return If true, styles that are not used in the generated document will be removed.
     */
    public boolean isRemoveUnusedFormats() {
        return (removeUnusedFormats);
    }

    /**
     * Set the number of seconds allowed for report generation. When exceeded, a TimeoutException is thrown.
     *
     * @param seconds the number of seconds to perform the report before timing out.
     */
    public void setTimeout(int seconds) {
        timeoutSeconds = seconds;
    }

    /**
     * Get the number of seconds allowed for report generation.
     */
    public int getTimeout() {
        return (timeoutSeconds);
    }

    /**
     * Abort report generation. The next timeout check will stop report generation.
     */
    public void abort() {
        aborted = true;
    }

    /**
     * Always 0.
     */
    public int getCopyMetadata() {
        return 0;
    }

    /**
     * Does nothing.
     */
    public void setCopyMetadata(int copy) {
    }

    public int getHyphenate() {
        return (hyphenate);
    }

    public void setHyphenate(int mode) {
        hyphenate = mode;
    }

    /**
     * true unless embedded object processing is disabled.
     */
    public boolean isCopyEmbeddedObjects() {
        // Any mode other than 1 counts as copying, including the default of 3.
        return getModeProcessEmbedded() != 1;
    }

    /**
     * Turn embedded object processing on or off.
     *
     * @deprecated Use the property modeProcessEmbedded.
     */
    public void setCopyEmbeddedObjects(boolean copyEmbeddedObjects) {
        // true maps to mode 2 and false to mode 1.
        setModeProcessEmbedded(copyEmbeddedObjects ? 2 : 1);
        logger.warn("using deprecated method setCopyEmbeddedObjects() - this will be removed in version 17");
    }

    /**
     * True if the embedded objects should be processed. False if they should be left alone.
     */
    public boolean isProcessEmbeddedObjects() {
        // The template type needs to be equal to the report type
        return isCopyEmbeddedObjects() && isTemplateTypeEqualsReportType();
    }

    /**
     * Is the report to be laid out here (false when an external output builder does it).
     */
    public boolean performLayout() {
        if (isExternalOutputActive()) return false;//lay out done by 3rd party
        // A page based subclass is laid out even when layoutDocument is off.
        return isLayoutDocument() || isPageBasedReport();
    }

    private boolean isExternalOutputActive() {
        // All three conditions are needed: the flag, an engine, and an engine that accepts this
        // report.
        if (isUseExternalOutputBuilder() && outputBuilderEngine != null && outputBuilderEngine.canBuild(this)) return true;
        return false;
    }

    /**
     * If true, the pagination will be performed on this template. Default: true.
     */
    public boolean isLayoutDocument() {
        return (layoutDocument);
    }

    /**
     * If true, the pagination will be performed on this template. Default: true.
     */
    public void setLayoutDocument(boolean layoutDocument) {
        this.layoutDocument = layoutDocument;
    }

    /**
     * What to do with hidden rows/columns/text/fields in the report.
     */
    public int getHiddenMode() {
        return hiddenMode;
    }

    /**
     * What to do with hidden rows/columns/text/fields in the report.
     */
    public void setHiddenMode(int mode) {
        hiddenMode = mode;
    }

    /**
     * true if the layout process for this report should be handled by a third party.
     */
    public boolean isUseExternalOutputBuilder() {
        return useExternalOutputBuilder;
    }

    /**
     * true if the layout process for this report should be handled by a third party. Must be set before
     * processSetup().
     */
    public void setUseExternalOutputBuilder(boolean useExternalOutputBuilder) {
        // This must come before processSetup, which decides whether an external builder copy is
        // made.
        if (processSetupCalled)
            throw new IllegalArgumentException(
                    "You must set UseExternalOutputBuilder before calling processSetup()");
        this.useExternalOutputBuilder = useExternalOutputBuilder;
    }

    /**
     * the data sent to the external output builder when buildReport() is called.
     */
    public Object getOutputBuilderData() {
        return outputBuilderData;
    }

    /**
     * the data sent to the external output builder when buildReport() is called.
     */
    public void setOutputBuilderData(Object outputBuilderData) {
        this.outputBuilderData = outputBuilderData;
    }

    /**
     * Settings for how data is to be written out to a XML document.
     */
    public int getDataMode() {
        return dataMode;
    }

    /**
     * Settings for how data is to be written out to a XML document.
     *
     * @param dataMode the data mode flags.
     */
    public void setDataMode(int dataMode) {
        // Bit 0x10, named DATA_MODE_EMBED in the message, and a caller-set data stream exclude
        // each other; whichever is set second throws.
        if ((dataMode & 0x10) != 0 && dataStream != null)
            throw new IllegalArgumentException(
                    "You may not set the DataMode to DATA_MODE_EMBED and set the data stream");
        this.dataMode = dataMode;
    }

    /**
     * The data stream to the data. Only available after processComplete().
     */
    public OutputStream getDataStream() throws IOException, AlreadyProcessedException {
        // The data stream is only available after processComplete, and only when a data mode
        // created the writer.
        if (!processCompleteCalled)
            throw new AlreadyProcessedException(6);

        if (dataWriter == null)
            throw new IllegalArgumentException("You must set DataMode to get a data stream");

        return (dataStream);
    }

    /**
     * The data stream to the data.
     */
    public void setDataStream(OutputStream stream) {
        if ((dataMode & 0x10) != 0)
            throw new IllegalArgumentException(
                    "You may not set the data stream and set the DataMode to DATA_MODE_EMBED");
        dataStream = stream;
    }

    /**
     * The generator for writing the data (XML) out. Null if DataMode is not set.
     */
    public DataWriterHandle getDataWriter() {
        return dataWriter;
    }

    /**
     * @return the ignoreTags
     */
    public boolean isIgnoreTags() {
        return ignoreTags;
    }

    /**
     * @param ignoreTags the ignoreTags to set
     */
    public void setIgnoreTags(boolean ignoreTags) {
        this.ignoreTags = ignoreTags;
    }

    /**
     * encapsulates the output document and root node.
     */
    static class DataWriterHandle {
        /**
         * the document.
         */
        private XmlWriterDocument document;
        /**
         * the root element.
         */
        private XmlWriterElement root;

        /**
         * constructor.
         *
         * @param doc  the document.
         * @param root the root element.
         */
        private DataWriterHandle(XmlWriterDocument doc, XmlWriterElement root) {
            document = doc;
            this.root = root;
        }

        /**
         * the document.
         *
         * @return the document.
         */
        public XmlWriterDocument getDocument() {
            return document;
        }

        /**
         * the root element.
         */
        public XmlWriterElement getRoot() {
            return root;
        }
    }

    /**
     * Should be the last call before shutting down your application. Attempts after this to use this class will
     * throw a SetupException.
     */
    public static synchronized void shutdown() {
        // Clearing initialized makes the next initialize() call run start-up again.
        shutdownFlag = true;
        initialized = false;

        // Failures while shutting down are logged, not thrown.
        try {
            if (licenseCheck != null) {
                licenseCheck.shutdown();
                licenseCheck = null;
            }

            logger.info("Contoso Engine has been unloaded. It can no longer be called.");
        } catch (Exception e) {
            logger.warn("shutdown", e);
        }
    }

    /**
     * Initializes the engine. Subsequent calls have no effect.
     *
     * @throws SetupException       if the engine has been shutdown.
     * @throws LicenseException     if the license file has a problem.
     */
    public static void init() throws LicenseException, SetupException {
        initDefault();
    }

    /**
     * true if we have been initialized.
     */
    private static boolean initialized = false;

    /**
     * the number of requests currently loading a template.
     */
    private static int activeRequests = 0;

    /**
     * if processesToday == sampleThreshold, we collect metrics - random number to get variance.
     */
    private static int sampleThreshold = 50;

    /**
     * the day (day of year) of the last report run - used to reset the processesToday count.
     */
    private static int lastDay = -1;

    /**
     * the count of days until we next report usage
     */
    private static int phoneHomeCountdown = 14;

    /**
     * the number of times a process is started today. Reset to 0 at the start of a new day.
     */
    private static int processesToday = 0;

    /**
     * If true then this is just used for metrics and not to actually run a report.
     */
    private boolean metricsMode = false;

    /**
     * the active processes - only tracked for thread based license keys.
     */
    private static Map activeProcesses = new HashMap();

    /**
     * adds a process to the active process list.
     */
    private static void recordProcessStart(ProcessReport proc) {
        // Every non-metrics start counts toward today's total, whether or not the key is thread
        // based.
        processesToday++;

        // Only thread-based keys track individual processes and report thread starts and ends.
        if (!license.licenseKey.isThreadBased())
            return;

        if (licenseCheck != null)
            licenseCheck.threadStarted();

        Integer key = System.identityHashCode(proc);
        activeProcesses.put(key, key);
    }

    /**
     * removes a process from the active process list.
     */
    private static void recordProcessEnd(ProcessReport proc) {
        if (!license.licenseKey.isThreadBased())
            return;

        // Entries are keyed by identity hash code. The containsKey check makes repeat calls return
        // early, so threadEnded runs at most once per recorded start.
        Integer key = System.identityHashCode(proc);
        if (!activeProcesses.containsKey(key))
            return;

        activeProcesses.remove(key);

        if (licenseCheck != null)
            licenseCheck.threadEnded();
    }

    /**
     * a line of statistics to print out - make a single line on the console.
     *
     * @param msg    the message - multiple lines are allowed.
     * @param logIt  if true, the message is logged also.
     */
    public static void statLine(String msg, boolean logIt) {
        // The log receives the message unchanged, before tab expansion and framing.
        if (logIt)
            logger.info(msg);

        // Each line of msg is printed on its own. A trailing newline adds no empty line, and an
        // empty msg prints nothing. An empty line between two newlines still prints a framed blank
        // line.
        int pos = 0;
        while (pos < msg.length()) {
            int end = msg.indexOf('\n', pos);
            if (end == -1)
                end = msg.length();

            String _msg = msg.substring(pos, end);
            pos = end + 1;

            // Every console line starts with "* ", and these two columns count against the width
            // below.
            StringBuffer buf = new StringBuffer("* " + _msg);

            for (int ind = 0; ind < buf.length(); ind++) {
                // tabs are expanded to spaces
                if (buf.charAt(ind) == '\t') {
                    buf.deleteCharAt(ind);
                    buf.insert(ind, "     ");
                    ind += 5;
                }
            }
            // The line has a budget of 66 columns, and whatever remains becomes spaces followed by
            // a closing "*". Characters below 0x100 cost one column and all others cost two.
            // Example: "* abc" uses 5 columns, so 61 spaces and "*" follow.
            int len = 66;
            _msg = buf.toString();
            for (int ind = 0; ind < _msg.length(); ind++) {
                // characters above 0xFF count as two columns
                if (_msg.charAt(ind) < 0x100)
                    len--;
                else
                    len -= 2;
            }
            // A line that uses 66 columns or more is printed without padding and without the
            // closing "*".
            if (len > 0) {
                while (len-- > 0)
                    buf.append(' ');
                buf.append("*");
            }

            _msg = buf.toString();

            System.out.println(_msg);
        }
    }

    /**
     * a banner line to print out.
     */
    public static void statBanner() {
        System.out.println("*******************************************************************");
    }

    /**
     * Specify the license key to use at run-time.
     *
     * @param key The license key as a string
     */
    public static void applyLicenseKey(String key) {
        logger.info("Using License Key Specified at Runtime...");
        RuntimeLicense.key = key;
    }

    /**
     * initialize global info for running reports.
     *
     * @throws LicenseException       if the license file has a problem.
     * @throws SetupException       if shutdown() has been called.
     */
    private static synchronized void initDefault() throws LicenseException, SetupException {
        initialize(null);
    }

    /**
     * initialize global info for running reports.
     *
     * @param quiet   if true the "wordy" output will not be printed. If null then the
     *                processreport.init.nostat property is read for it.
     * @throws LicenseException       if the license file has a problem.
     * @throws SetupException       if shutdown() has been called
     */
    private static synchronized void initialize(Boolean quiet) throws LicenseException,
            SetupException {
        // Shutdown clears initialized, so this only throws while both flags are set together.
        if (shutdownFlag && initialized)
            throw new SetupException(1);

        shutdownFlag = false;
        // location records how far start-up got. A RuntimeException is rethrown as "Error location
        // N" so the failing step can be found.
        int location = 0;

        ScoutClient.Connection scoutConnection = null;

        try {
            // After the first call no start-up work runs again. Api-key licenses return at once,
            // and all others re-verify through licenseCheck.
            if (initialized) {
                if (license != null && license.license != null && license.license.isApiKey()) {
                    // already running using an api-key for scout - nothing to renew here
                    return;
                }

                // initialized is set before the license loads. After a failed first start
                // licenseCheck is null, so every later call throws, wrapping the first saved error
                // when there is one.
                if (licenseCheck == null) {
                    if (setupError != null)
                        throw new LicenseException("Re-initialization", setupError, 20);

                    throw new LicenseException(20, "Could not initialize Contoso Engine previously");
                }

                licenseCheck.verify();
                return;
            }

            // This is set before any step that can fail, so start-up is attempted only once.
            initialized = true;

            location = 1;

            // check if we can load "our" stuff
            try {
                EvsavoReports.getResource("error.client");
            } catch (RuntimeException re) {
                System.err.println("Could not load resources. This is probably a classpath issue in your application server.");
                throw re;
            }

            location = 2;

            // make sure they don't have the client on the classpath
            if (!SystemWrapper.isJSharp()) {
                String classpath = System.getProperty("java.class.path");
                if (classpath != null && classpath.indexOf("EvsavoReportsClient") != -1) {
                    String msg = EvsavoReports.getResource("error.client");
                    System.err.println(msg);
                    logger.warn(msg);
                }
            }

            location = 3;

            String propFilename = null;
            String fullFilename = null;
            boolean foundPropsFile = true;

            if (!SystemWrapper.isJSharp()) {
                try {
                    // A system property can override the properties file name. A missing file is
                    // not an error here and is only reported in the banner.
                    fullFilename = propFilename = System.getProperty("EvsavoReports.properties.filename", "EvsavoReports.properties");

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
                    // something else going on - display it.
                    if (fullFilename != null)
                        statLine(EvsavoReports.getResource("error.fileNotFound", fullFilename), true);

                    statLine(EvsavoReports.getResource("error.exception", ex.getMessage()), true);
                    throw ex;
                }
            } else {
                fullFilename = SystemWrapper.resourceName(null, null, 32);
                logger.info("app.exe.config file: " + fullFilename);
            }

            // now that we loaded the properties file, we can check if we're quiet.
            location = 9;
            // This property is read only when the caller passed no quiet value. parseBoolean
            // returns true only for "true" in any case, so every other value means not quiet.
            if (quiet == null) {
                quiet = Boolean.valueOf(false);
                String quietProp = EvsavoReports.getProperty("processreport.init.nostat");
                if (quietProp != null) {
                    try {
                        quiet = Boolean.parseBoolean(quietProp);
                    } catch (Exception e) {
                        logger.warn("Exception parsing processreport.init.nostat. Should be true or false if not omitted.", e);
                    }
                }
            }

            String logFile = EvsavoReports.getProperty("logging.filename");
            String logMsg = null;
            boolean logInit = true;

            if (logFile != null) {
                // "off" silences the net.evsavo logger at FATAL, configuring log4j first when
                // nothing else has.
                if (logFile.equals("off")) {
                    location = 10;
                    if (!SystemWrapper.isLog4jConfigured())
                        BasicConfigurator.configure();

                    Logger.getLogger("net.evsavo").setLevel(Level.FATAL);
                    logMsg = EvsavoReports.getResource("main.log4jOff");
                } else {
                    boolean isConfigured = false;

                    try {
                        location = 11;
                        // assume it's a URL - if this fails we'll assume it's a file
                        URL url = new URL(logFile);
                        PropertyConfigurator.configure(url);
                        isConfigured = true;
                        logMsg = EvsavoReports.getResource("main.log4jFilename", url.toString());
                    } catch (MalformedURLException e) {
                    }

                    // A value that is not a URL is treated as a file path and made absolute. A
                    // missing file is only reported in the banner.
                    if (!isConfigured) {
                        location = 12;
                        File logFileHandle = new File(logFile);
                        logFile = logFileHandle.getAbsolutePath();

                        if (logFileHandle.exists()) {
                            PropertyConfigurator.configure(logFile);
                            isConfigured = true;
                            logMsg = EvsavoReports.getResource("main.log4jFilename", logFile);
                        }
                    }

                    if (!isConfigured)
                        logMsg = EvsavoReports.getResource("main.log4jMissing", logFile);
                }
            } else {
                // With no logging.filename, log4j gets a basic FATAL configuration unless
                // something else has already configured it.
                if (!SystemWrapper.isLog4jConfigured()) {
                    location = 13;
                    BasicConfigurator.configure();
                    Logger.getLogger("net.evsavo").setLevel(Level.FATAL);
                }

                // logInit stays true only when isJSharp() is true and log4j is configured. When it
                // is false, the banner notes that logging was not set up.
                if (!SystemWrapper.isJSharp() || !SystemWrapper.isLog4jConfigured())
                    logInit = false;
            }

            location = 14;
            SystemWrapper.registerEvsavoCallbacks();

            // the wrapper can provide a custom output builder.
            IOutputBuilderEngine builder = SystemWrapper.loadCustomOutputBuilders();
            // A builder supplied by the wrapper wins. On the isJSharp() path without one,
            // outputBuilderEngine stays null.
            if(builder != null) {
            	outputBuilderEngine = builder;
            } else if (!SystemWrapper.isJSharp()) {
                outputBuilderEngine = new DefaultOutputBuilder();
            }

            if (logger.isDebugEnabled()) {
                logger.debug("MAC address(es): " + StringUtil.join(SystemWrapper.getAllMacAddress(), ";"));
                logger.debug("Host name: " + SystemWrapper.getHostName());
                logger.debug("Host address(es): " + StringUtil.join(SystemWrapper.getAllHostAddressesAsStrings(), ";"));
                logger.debug("Host GUID: " + SystemWrapper.getHostGUID());
            }

            // The threshold lands between 25 and 74. processComplete collects metrics only on the
            // run that finishes when today's count equals it.
            sampleThreshold = 25 + random.nextInt(50);

            Environment.init();

            location = 15;
            if (!quiet) {
                System.out.println();
                ProcessReport.statBanner();

                ProcessReport.statLine(EvsavoReports.getResource("main.start", getVersion()), true);
                ProcessReport.statLine("Copyright (c) 2017 by Contoso, Inc.", true);
                ProcessReport.statLine("All Rights Reserved", true);
                if (SystemWrapper.isDotNet())
                    ProcessReport.statLine("Copyrights for 3rd party libraries are in the respective library DLL file(s)", true);
                else
                    ProcessReport.statLine("Copyrights for 3rd party libraries are in the respective library JAR file(s)", true);

                if (!foundPropsFile)
                    ProcessReport.statLine(EvsavoReports.getResource("error.fileNotFound", fullFilename), true);

                if (fullFilename != null)
                    ProcessReport.statLine(EvsavoReports.getResource("main.propertiesFile", fullFilename), true);

                if (logMsg != null)
                    ProcessReport.statLine(logMsg, true);

                if (!logInit)
                    ProcessReport.statLine(EvsavoReports.getResource("main.noLog4j", logFile), true);
            }

            location = 16;
            String[] warn = Environment.getWarnings();
            if (!quiet) {
                for (int ind = 0; ind < warn.length; ind++)
                    ProcessReport.statLine(warn[ind], true);
            }

            // Math.random() × 14, truncated, gives 0 to 13, so the countdown starts between 7 and
            // 20 days.
            phoneHomeCountdown = 7 + (int) (Math.random() * 14);

            String debug = EvsavoReports.getProperty("debug");
            if (Assertions.isEnabled() || debug != null && debug.compareToIgnoreCase("true") == 0) {
                if (!quiet)
                    ProcessReport.statLine(EvsavoReports.getResource("main.debugMode"), true);
                logger.info("Debug mode on");
            }

            String str = EvsavoReports.getProperty("layout.document");
            if (!quiet && str != null && str.compareToIgnoreCase("off") == 0)
                ProcessReport.statLine("Document layout is turned off", true);

            location = 17;
            if (LineBreaks.useInternal()) {
                if (!quiet)
                    ProcessReport.statLine(EvsavoReports.getResource("main.internal.line.break"), true);
            } else {
                if (!quiet)
                    ProcessReport.statLine(EvsavoReports.getResource("main.os.line.break"), true);
            }

            logger.info("classpath = " + System.getProperty("java.class.path"));
            if (logger.isDebugEnabled()) {
                if (!quiet)
                    ProcessReport.statLine(EvsavoReports.getResource("main.loggingOn"), true);
            }

            String msg = "jvm: " + ((SystemWrapper.isJSharp()) ? "IKVM"
                    : System.getProperty("java.specification.version")) + ", os: "
                    + System.getProperty("os.name") + ", ver: " + System.getProperty("os.version");
            if (!quiet)
                ProcessReport.statLine(msg, true);

            msg = EvsavoReports.getResource("main.chartDirectorVersion", Environment.getChartDirectorVersion());
            if (!quiet)
                ProcessReport.statLine(msg, true);

            if (!quiet)
                ProcessReport.statLine(Environment.getVersionInfo(), true);

            location = 18;

            try {
                license = LicenseManager.load();
            } catch (LicenseException le) {
                // The displayed value comes from the runtime key when one was applied, otherwise
                // from the license property. A key of 4 characters or fewer is shown whole.
                String licenseValue = RuntimeLicense.key != null ? RuntimeLicense.key : EvsavoReports.getProperty("license");
                // only the end of the key is shown so the key does not end up in the log
                if (licenseValue != null && licenseValue.length() > 4)
                    licenseValue = "..." + licenseValue.substring(licenseValue.length() - 4);
                ProcessReport.statLine(EvsavoReports.getResource("main.badLicense.$", licenseValue), true);
                throw le;
            }

            location = 19;

            LicenseInfo licenseInfo = license.license;

            if (licenseInfo.isOem()) {
                // we have an OEM version - make sure we have permission to use
                String oemName = System.getProperty("EvsavoReports.properties.OEM", "");
                // An OEM license requires the system property to equal the license's company name
                // exactly.
                if (oemName == null || !oemName.equals(licenseInfo.getCompany())) {
                    ProcessReport.statLine("This version of Contoso Engine is for OEM use only", true);
                    ProcessReport.statBanner();
                    throw new LicenseException(19);
                }
            }

            // An expired license is refreshed when authorized; otherwise start-up stops here.
            if (licenseInfo.isExpired() && license.isAuthorized()) {
                licenseInfo = license.refreshLicense();
            } else if (licenseInfo.isExpired()) {
                ProcessReport.statLine(EvsavoReports.getResource("main.licenseExpired",
						DateTimeFormatter.ofPattern("dd MMM yyyy").format(licenseInfo.getExpirationDate())),
                        true);
                ProcessReport.statLine(EvsavoReports.getResource("main.updateLicense.$"), true);
                ProcessReport.statLine(EvsavoReports.getResource("main.orEmailSales"), true);

                ProcessReport.statBanner();
                throw new LicenseException(3);
            }

            if (licenseInfo.isRevoked()) {
                ProcessReport.statLine(EvsavoReports.getResource("license.revoked"), true);
                ProcessReport.statBanner();
                throw new LicenseException(16);
            }

            location = 20;

            // The version is packed as major << 16 | minor << 8 | release, so a single integer
            // comparison orders versions; 16.7.2 becomes 0x100702. A license whose minor or
            // release byte is 0xFF, such as 0x1007FF, is at least as large as every 16.7.x and
            // accepts all of them.
            int ver = (getVersionMajor() << 16) | (getVersionMinor() << 8) | getVersionRelease();
            if (ver > licenseInfo.getVersion()) {
                ProcessReport.statLine(EvsavoReports.getResource("main.badLicenseVersion", versionToString(licenseInfo.getVersion())), true);
                ProcessReport.statLine(EvsavoReports.getResource("main.updateLicense.$"), true);
                ProcessReport.statLine(EvsavoReports.getResource("main.orEmailSales"), true);

                ProcessReport.statBanner();
                throw new LicenseException(11);
            } else if (licenseInfo.getMinVersion() > 0 && licenseInfo.getMinVersion() > ver) {
                ProcessReport.statLine(EvsavoReports.getResource("main.earlyLicenseVersion",
						versionToString(licenseInfo.getMinVersion())), true);
                ProcessReport.statLine(EvsavoReports.getResource("main.updateLicense.$"), true);
                ProcessReport.statLine(EvsavoReports.getResource("main.orEmailSales"), true);

                ProcessReport.statBanner();
                throw new LicenseException(11);
            }

			location = 21;
			location = 22;

			// just show the info - we're allowed to start up and run.
			LicenseInfo.LicenseKey keyInfo = license.licenseKey;

			if (!quiet) {
				if (licenseInfo.isApiKey()) {
					ProcessReport.statLine("Using api-key for scout licensing", true);
				} else {
					ProcessReport.statLine(EvsavoReports.getResource("main.user",
							licenseInfo.getCompany()	+ (licenseInfo.isOem() ? " {OEM}" : "")), true);
				}

                if (!keyInfo.isUnlimited())
                    ProcessReport.statLine(EvsavoReports.getResource("main.limited", Integer.toString(keyInfo.getReportsPerDay())),
                            true);
                else
                    ProcessReport.statLine(EvsavoReports.getResource("main.unlimited"), true);

                if (licenseInfo.isExpress())
                    ProcessReport.statLine(EvsavoReports.getResource("main.express"), true);

                if (licenseInfo.isStudent())
                    ProcessReport.statLine(EvsavoReports.getResource("main.student"), true);

                if (licenseInfo.isEnterprise())
                    ProcessReport.statLine(EvsavoReports.getResource("main.enterprise"), true);

                if (licenseInfo.isAsp())
                    ProcessReport.statLine(EvsavoReports.getResource("main.asp"), true);

                if (licenseInfo.isOem())
                    ProcessReport.statLine(EvsavoReports.getResource("main.oem", licenseInfo.getCompany()), true);

                if (licenseInfo.isTest())
                    ProcessReport.statLine(EvsavoReports.getResource("main.test"), true);

                if (keyInfo.isDevelopment())
                    ProcessReport.statLine(EvsavoReports.getResource("main.development"), true);

                if (licenseInfo.isExpress() || keyInfo.isDevelopment())
                    ProcessReport.statLine(EvsavoReports.getResource("main.development.notice"), true);

                // The license version line is printed only while the major part is below 0xFF.
                if ((licenseInfo.getVersion() >> 16) < 0xff)
                    ProcessReport.statLine(EvsavoReports.getResource("main.version",
							versionToString(licenseInfo.getVersion())), true);

                if (licenseInfo.isDemo()) {
                    ProcessReport.statLine(EvsavoReports.getResource("main.demo1"), true);
                    ProcessReport.statLine(EvsavoReports.getResource("main.demo2"), true);
                }

                if (!licenseInfo.isApiKey()) {
                    ProcessReport.statLine(EvsavoReports.getResource("main.num.systems", Integer.toString(keyInfo.getNumSystems())), true);

                    ProcessReport.statLine(EvsavoReports.getResource("main.num.cores", Integer.toString(SystemWrapper.getNumProcessors())),
							true);
                }

                if (keyInfo.isThreadBased())
                    ProcessReport.statLine(
                            EvsavoReports.getResource("main.num.threads", Integer.toString(keyInfo.getNumThreads())),
                            true);
                else
                    ProcessReport.statLine(EvsavoReports.getResource("main.license.cores", Integer.toString(keyInfo.getNumCores())), true);

                if (licenseInfo.isExpiring()) {
                    String msgExpires = EvsavoReports.getResource("main.expires", DateTimeFormatter.ofPattern("dd MMM yyyy").format(licenseInfo.getExpirationDate()));
                    logger.warn(msgExpires);
                    ProcessReport.statLine(msgExpires, false);
                }
            }

            // A core limit of 0 means no limit, and thread-based keys are limited by threads
            // instead. setup() repeats this check for every new instance.
            if (keyInfo.getNumCores() != 0 && !keyInfo.isThreadBased() && SystemWrapper.getNumProcessors() > keyInfo.getNumCores()) {
                String errMsg = MessageFormat.format(EvsavoReports.getResource("main.num.cpus"), Integer.toString(SystemWrapper.getNumProcessors()), Integer.toString(keyInfo.getNumCores()));
                ProcessReport.statLine(errMsg, true);
                ProcessReport.statBanner();
                throw new LicenseException(17, errMsg);
            }

            location = 23;
            Environment.start(quiet.booleanValue());

            // create a chart provider
            location = 24;
            // A charting failure is reported but does not stop start-up.
            try {
                EvsavoWrapper.createDefaultChartProvider();
            } catch (Throwable ex) {
                ProcessReport.statLine("Error: Charting provider not loaded: " + ex.getMessage(), true);
            }

            location = 25;
            if (!quiet) {
                ProcessReport.statBanner();
                System.out.println();
            }

            // Api-key licenses get no LicenseCheck, so licenseCheck stays null for them.
            if (!licenseInfo.isApiKey()) {
                licenseCheck = new LicenseCheck();
                licenseCheck.start(licenseInfo, keyInfo);
            }
        } catch (SetupException se) {
            // save it so we can redisplay
            if (setupError == null)
                setupError = se;

            throw se;
        } catch (LicenseException le) {
            // save it so we can redisplay
            if (setupError == null)
                setupError = le;

            throw le;
        } catch (RuntimeException ex) {
            // Only the first failure of any kind is kept, for the re-initialization message.
            if (setupError == null)
                setupError = ex;

            throw new RuntimeException("Error location " + location, ex);
        }
    }

    /**
     * Convert an internal version number to readable string. Format is major.*.*, major.minor.*, or
     * major.minor.release.
     *
     * @param ver the internal version number.
     * @return the readable version.
     */
    private static String versionToString(int ver) {
        // This decodes the packed form, printing a 0xFF byte as "*". For example, 0x100702 gives
        // "16.7.2", 0x1007FF gives "16.7.*" and 0x10FFFF gives "16.*.*". When the minor byte is
        // 0xFF the release byte is not shown at all.
        String verString = (ver >> 16) + ".";
        if (((ver >> 8) & 0xff) == 0xff) {
            verString += "*.*";
        } else {
            verString += ((ver >> 8) & 0xff) + ".";
            if ((ver & 0xff) == 0xff)
                verString += "*";
            else
                verString += (ver & 0xff);
        }

        return (verString);
    }

    /**
     * Set the output builder engine used for external output building.
     *
     * @param outputBuilder engine to perform output building
     * @throws SetupException if the engine has not been initialized
     */
    public static void setOutputBuilder(IOutputBuilderEngine outputBuilder) throws SetupException {
        if (!initialized)
            throw new SetupException(2);

        outputBuilderEngine = outputBuilder;
    }

    /**
     * true if this is an Excel report. Note the template's type may differ.
     */
    public boolean isReportTypeExcel() {
        return (getReportType() == 9);
    }

    /**
     * true if this is an RTF or DOCX word processing type report. Note the template's type may differ.
     */
    public boolean isReportTypeWord() {
        return (getReportType() == 8 || getReportType() == 1);
    }

    /**
     * true if this is a DOCX report. Note the template's type may differ.
     */
    public boolean isReportTypeDocx() {
        return (getReportType() == 8);
    }

    /**
     * true if this is a PPTX report. Note the template's type may differ.
     */
    public boolean isReportTypePpt() {
        return (getReportType() == 10);
    }

    /**
     * true if this is an OpenXML report. Note the template's type may differ.
     */
    public boolean isReportTypeOpenXml() {
        return(getReportType() == 8 || getReportType() == 9 ||
                getReportType() == 10);
    }

    /**
     * true if this is an OpenXML report and of the same type as the template.
     */
    public boolean isSameOpenXml() {
        if (!isTemplateTypeOpenXml() || !isReportTypeOpenXml())
            return false;
        // A DOCX template matches both word report types, 8 and 1.
        if (isTemplateTypeDOCX())
            return isReportTypeWord();
        if (isTemplateTypeXLSX())
            return isReportTypeExcel();
        if (isTemplateTypePPTX())
            return isReportTypePpt();
        Assertions.fail();
        return false;
    }

    /**
     * true if this is an XLSX, DOCX or PPTX template type.
     */
    public boolean isTemplateTypeOpenXml() {
    	return docToken.getHeader().isOpenXml();
    }

    /**
     * true if this is a DOCX template type.
     */
    public boolean isTemplateTypeDOCX() {
    	return docToken.getHeader().isDocx();
    }

    /**
     * true if this is a PPTX template type.
     */
    public boolean isTemplateTypePPTX() {
    	return docToken.getHeader().isPptx();
    }

    /**
     * true if this is an XLSX template type.
     */
    public boolean isTemplateTypeXLSX() {
    	return docToken.getHeader().isXlsx();
    }

    /**
     * Checks to see if the template type is the same as the report type.
     * Prereq: processSetup() has been called
     */
    public boolean isTemplateTypeEqualsReportType() {
    	// This is stricter than isSameOpenXml, since a DOCX template needs report type 8 exactly.
    	if (!isReportTypeOpenXml())
            return false;
        return (isTemplateTypeDOCX() && isReportTypeDocx())
                || (isTemplateTypePPTX() && isReportTypePpt())
                || (isTemplateTypeXLSX() && isReportTypeExcel());
    }

    /**
     * A string representing the template format.
     *
     * @return A String of the template format
     */
    public String getTemplateTypeString() {
    	return docToken.getHeader().getTemplateTypeString();
	}

    /**
     * return the render type to use for charts in this template.
     */
    public int getChartRenderType() {
        if (getReportType() == 2)
            return (11);
        if (getReportType() == 3)
            return (10);
        return (1);
    }

    /**
     * The render extent. Always 0 here.
     */
    public int getRenderExtent() {
        return (0);
    }

    /**
     * Not supported by this class.
     */
    public void setRenderExtent(int extent) {
        throw new IllegalArgumentException("Class " + getClass().getSimpleName()
                + " does not support setting the extent");
    }

    /**
     * The pages to be rendered. Always null here.
     */
    public String getRenderPages() {
        return (null);
    }

    /**
     * Not supported by this class.
     *
     * @param pages the list of pages to render.
     */
    public void setRenderPages(String pages) {
        throw new IllegalArgumentException("Class " + getClass().getSimpleName()
                + " does not support selecting pages to be generated.");
    }

    /**
     * The character set to use to read the template file.
     */
    public void setCharset(int num) {
        charset = num;
    }

    /**
     * The character set to use to read the template file.
     */
    public int getCharset() {
        return (charset);
    }

    /**
     * The locale of the report.
     *
     * @param locale the new locale for this report.
     */
    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /**
     * The locale of the report.
     */
    public Locale getLocale() {
        return (locale);
    }

    /**
     * mostly just for log / error info
     *
     * @param description the report description.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * mostly just for log / error info
     *
     * @return the report description
     */
    public String getDescription() {
        return description;
    }

    /**
     * The title of the report.
     */
    public void setTitle(String docTitle) {
        this.title = docTitle;
    }

    /**
     * The title of the report.
     */
    public String getTitle() {
        return (title);
    }

    /**
     * The subject of the report.
     */
    public void setSubject(String docSubject) {
        this.subject = docSubject;
    }

    /**
     * The subject of the report.
     */
    public String getSubject() {
        return (subject);
    }

    /**
     * The keywords for the report.
     */
    public void setKeywords(String docKeywords) {
        this.keywords = docKeywords;
    }

    /**
     * The keywords for the report.
     */
    public String getKeywords() {
        return (keywords);
    }

    /**
     * true if this is a report that is paged.
     */
    public boolean isPageBasedReport() {
        return (false);
    }

    /**
     * Turn debug mode on or off. Default is false.
     */
    public void setDebugMode(boolean debugOn) {
        debugMode = debugOn;
    }

    /**
     * The debug mode. Default is false.
     */
    public boolean isDebugMode() {
        return (debugMode);
    }

    /**
     * Set the parameters for the report. If null then all the parameters are removed.
     *
     * @param parameters the new set of parameters to use for the template, or null to clear the parameters.
     */
    public void setParameters(Map<String, Object> parameters) {
        // The existing parameters are cleared first, so passing null removes them all.
        this.parameters.clear();
        if (parameters == null)
            return;

        if (logger.isDebugEnabled()) {
            StringBuffer buf = new StringBuffer("setParameters( ");
            Iterator it = parameters.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                buf.append(entry.getKey()).append("=").append(entry.getValue()).append(", ");
            }
            // This strips the trailing ", " so the log reads "setParameters( a=1, b=2 )".
            if (buf.toString().endsWith(", "))
                buf.delete(buf.length() - 2, buf.length());
            buf.append(" )");
            logger.debug(buf.toString());
        }

        for (Map.Entry<String, Object> entry : parameters.entrySet()) {
            Object value = entry.getValue();
            // Non-String values are wrapped with ParameterValue.create, and getParameters unwraps
            // them again.
            if (!(value instanceof String))
                value = ParameterValue.create(value);
            this.parameters.put(entry.getKey(), value);
        }
    }

    /**
     * Get the parameters for the report.
     */
    public Map<String, Object> getParameters() {
        // A new map is returned on each call, so changes to it never reach this report.
        Map<String, Object> rtn = new HashMap<String, Object>();
        for (Map.Entry<String, Object> entry : parameters.entrySet()) {
            if (entry.getValue() instanceof ParameterValue)
                rtn.put(entry.getKey(), ((ParameterValue) entry.getValue()).getValue());
            else
                rtn.put(entry.getKey(), entry.getValue());
        }
        return (rtn);
    }

    /**
     * Directory for external content. Null or empty values are ignored.
     *
     * @param directory directory where to find external content for this report.
     */
    public void setBaseDirectory(String directory) {
        // A null or empty directory leaves the previous value in place.
        if (directory == null || directory.length() == 0)
            return;

        // Everything except scheme 4 is made absolute and given a trailing separator, so
        // "templates" becomes "<working dir>/templates/". Scheme 4 is kept exactly as given.
        if (UrlScheme.getScheme(directory) != 4) {
            baseDirectory = new File(directory).getAbsolutePath();
            if (baseDirectory.charAt(baseDirectory.length() - 1) != File.separatorChar)
                baseDirectory += File.separatorChar;
        } else {
            baseDirectory = directory;
        }
    }

    /**
     * If null no base directory was specified.
     */
    public String getBaseDirectory() {
        return (baseDirectory);
    }

    /**
     * if non-null, this report is to be set up as a jump-to-report for drill-down.
     */
    public void setDrillDownInfo(DrillDownTemplate drillDownInfo) {
        this.drillDownInfo = drillDownInfo;
    }

    /**
     * if non-null, this report is to be set up as a jump-to-report for drill-down.
     */
    public DrillDownTemplate getDrillDownInfo() {
        return (drillDownInfo);
    }

    /**
     * Get the number of pages in the report. -1 if the layout was not performed.
     */
    public int getNumPages() {
        // The value is 1 before processComplete and -1 when processComplete skipped layout.
        return (numPages);
    }

    /**
     * true if the template's tags have been processed.
     */
    public boolean hasProcessedTags() {
        return (docToken.getHeader().hasProcessedTags());
    }

    /**
     * mode for processing Excel/Word object embedded in main document.
     */
    public int getModeProcessEmbedded() {
        return modeProcessEmbedded;
    }

    /**
     * mode for processing Excel/Word object embedded in main document.
     */
    public void setModeProcessEmbedded(int modeProcessEmbedded) {
        this.modeProcessEmbedded = modeProcessEmbedded;
    }

    /**
     * true if at least 1 set of datasources have been applied to the template.
     */
    public boolean hasDatasourcesApplied() {
        return (numDatasources > 0);
    }

    /**
     * Constructor with a template stream.
     *
     * @param templateStream the stream of the template file.
     * @throws LicenseException          if the license file has a problem.
     * @throws SetupException          if shutdown() has been called.
     */
    public ProcessReport(InputStream templateStream) throws LicenseException,
            SetupException {
        setup(null, templateStream, null);
    }

    /**
     * Constructor with a template stream and a report stream.
     *
     * @param templateStream the stream of the template file.
     * @param report         the report stream to write the completed report to.
     * @throws LicenseException          if the license file has a problem.
     * @throws SetupException          if shutdown() has been called.
     */
    public ProcessReport(InputStream templateStream, OutputStream report)
            throws LicenseException, SetupException {
        setup(null, templateStream, report);
    }

    /**
     * Constructor with a template stream and xml data in the data stream.
     *
     * @param dataStream     the stream of the xml data file.
     * @param templateStream the stream of the template file.
     * @param report         the report stream to write the completed report to.
     * @throws LicenseException          if the license file has a problem.
     * @throws SetupException          if shutdown() has been called.
     * @throws DataConnectionException if there is a problem reading the xml data source.
     */
    public ProcessReport(InputStream dataStream, InputStream templateStream, OutputStream report)
            throws DataConnectionException, LicenseException, SetupException {
        setup(EvsavoWrapper.createXmlDatasource(dataStream), templateStream, report);
    }

    /**
     * Constructor with a data provider.
     *
     * @param data           the data provider API to the data the report will show.
     * @param templateStream the stream of the template file.
     * @param report         the report stream to write the completed report to.
     * @throws LicenseException          if the license file has a problem.
     * @throws SetupException          if shutdown() has been called.
     */
    public ProcessReport(DataSourceProvider data, InputStream templateStream,
						 OutputStream report) throws LicenseException, SetupException {
        setup(data, templateStream, report);
    }

    /**
     * Constructor for creating a copy of the ProcessReport so more than 1 report can be generated
     * out of 1 template. processSetup() must have been called on src, but processComplete() must not
     * have been called.
     *
     * @param src the ProcessReport to copy.
     * @param out the report stream to write the completed report to.
     * @throws LicenseException          if the license file has a problem.
     * @throws AlreadyProcessedException if src is not set up or already completed.
     * @throws SetupException          if shutdown() has been called.
     */
    public ProcessReport(ProcessReport src, OutputStream out) throws AlreadyProcessedException,
            LicenseException, SetupException {
        // src must be set up but not completed, because its parsed template is what gets copied.
        if (!src.processSetupCalled || src.processCompleteCalled)
            throw new AlreadyProcessedException(1);

        initDefault();
        writeTags = src.writeTags;
        checkLicenseForReportType();

        // Reusing a parsed template needs an Enterprise or development key.
        if (!license.license.isEnterprise() && !license.licenseKey.isDevelopment())
            throw new IllegalArgumentException(
					"saved templates can only be used in the Enterprise version");

        // With a null out, the copy gets its own in-memory stream, which close() closes.
        ownsReportStream = (out == null);
        reportStream = (out != null) ? out : new ByteArrayOutputStream();
        docToken = new Document(src.docToken);
        debugMode = src.debugMode;
        charset = src.charset;
        // The locale is rebuilt from language, country and variant, not shared with src.
        locale = new Locale(src.locale.getLanguage(), src.locale.getCountry(), src.locale
                .getVariant());
        // The copy counts as set up and not complete, so it goes straight to processData.
        processSetupCalled = src.processSetupCalled;
        processCompleteCalled = src.processCompleteCalled;
        title = src.title;
        subject = src.subject;
        keywords = src.keywords;
        numPages = 1;

        // Parameters, timeout, base directory and the property-driven settings of setup() are not
        // copied. They keep their field defaults.
        phoneHomeStats = new PhoneHomeStats();
    }

    /**
     * Constructor for creating a copy of the ProcessReport.
     *
     * @param src the ProcessReport to copy.
     * @throws LicenseException          if the license file has a problem.
     * @throws AlreadyProcessedException if processComplete() has been called on ProcessReport.
     * @throws SetupException          if shutdown() has been called.
     */
    public ProcessReport(ProcessReport src) throws AlreadyProcessedException, LicenseException,
            SetupException {
        writeTags = src.writeTags;
        ownsReportStream = (reportStream == null);
        reportStream = (reportStream != null) ? reportStream : new ByteArrayOutputStream();
        docToken = new Document(src.docToken);
        debugMode = src.debugMode;
        charset = src.charset;
        locale = new Locale(src.locale.getLanguage(), src.locale.getCountry(), src.locale
                .getVariant());
        processSetupCalled = src.processSetupCalled;
        processCompleteCalled = src.processCompleteCalled;
        title = src.title;
        subject = src.subject;
        keywords = src.keywords;
        numPages = 1;

        phoneHomeStats = new PhoneHomeStats();
    }

    /**
     * Constructor.
     *
     * @param document the already set up document.
     * @throws SetupException if shutdown() has been called.
     */
    protected ProcessReport(Document document) throws SetupException {
        // All three inputs are null, so setup() only applies settings. The given document stands
        // in for template loading.
        setup((DataSourceProvider) null, (InputStream) null, (OutputStream) null);
        docToken = document;
        // Marking setup as done makes a later processSetup() throw.
        processSetupCalled = true;
    }

    /**
     * Constructor helper.
     *
     * @param data           the data to apply.
     * @param templateStream the template to read in.
     * @param report         the results stream.
     * @throws LicenseException          if the license file has a problem.
     * @throws SetupException          if shutdown() has been called.
     */
    private void setup(DataSourceProvider data, InputStream templateStream, OutputStream report)
            throws LicenseException, SetupException {
        initDefault();

        checkLicenseForReportType();
        // writeTags starts at 2, and write.as.fields=true makes it 1. A write.tags value of 0 to 3
        // overrides both; any other value is ignored.
        writeTags = 2;
        String str = EvsavoReports.getProperty("write.as.fields");
        if (str != null && str.compareToIgnoreCase("true") == 0)
            writeTags = 1;

        str = EvsavoReports.getProperty("write.tags");
        if (str != null) {
            str = str.trim();
            if (str.equals("0"))
                writeTags = 0;
            else if (str.equals("1"))
                writeTags = 1;
            else if (str.equals("2"))
                writeTags = 2;
            else if (str.equals("3"))
                writeTags = 3;
        }

        // A missing report stream is replaced by an in-memory one, which close() will close.
        ownsReportStream = (report == null);
        if (report == null)
            report = new ByteArrayOutputStream();

        // report.charset, report.timeout and report.hyphenate must be integers. Any other text
        // throws NumberFormatException out of the constructor.
        str = EvsavoReports.getProperty("report.charset", Integer.toString(charset));
        if (str != null && str.length() > 0)
            this.setCharset(Integer.parseInt(str));

        // only need to read the default locale once
        if (!localeLoaded) {
            // The default locale is static and is read only once for all instances.
            defaultLocale = EvsavoReports.loadLocale("report.locale");
            localeLoaded = true;
        }

        // locale starts as LOCALE_DEFAULT, so defaultLocale is only used when that is null.
        if (locale == null)
            locale = defaultLocale;
        if (locale != null)
            this.setLocale(locale);

        str = EvsavoReports.getProperty("report.debug_mode", Boolean.toString(debugMode));
        if (str != null && str.length() > 0)
            this.setDebugMode(Boolean.valueOf(str));

        String path = EvsavoReports.getProperty("base.directory");
        if (path != null)
            this.setBaseDirectory(path);

        str = EvsavoReports.getProperty("report.timeout", null);
        if (str != null && str.length() > 0)
            this.setTimeout(Integer.parseInt(str));
        str = EvsavoReports.getProperty("report.hyphenate", null);
        if (str != null && str.length() > 0)
            this.setHyphenate(Integer.parseInt(str));

        // Any non-empty value of this property selects embedded mode 2.
        str = EvsavoReports.getProperty("openxml.copy-embedded-objects");
        if (str != null && str.length() > 0) {
            logger.warn("property openxml.copy-embedded-objects is deprecated and will be removed in version 17");
            this.setModeProcessEmbedded(2);
        }

        str = EvsavoReports.getProperty("layout.document");
        if (str != null && str.compareToIgnoreCase("off") == 0) {
            layoutDocument = false;
        }

        str = EvsavoReports.getProperty("use.external.output.builder");
        if (str != null && str.compareToIgnoreCase("on") == 0) {
            useExternalOutputBuilder = true;
        }

        this.dataProvider = data;
        this.templateStream = templateStream;
        this.reportStream = report;

        phoneHomeStats = new PhoneHomeStats();
        eventHandler = new EvsavoEventHandler();

        // The core check from initialize is repeated for every instance.
        if (license.licenseKey.getNumCores() != 0 && !license.licenseKey.isThreadBased()
                && SystemWrapper.getNumProcessors() > license.licenseKey.getNumCores())
            throw new IllegalArgumentException("Error code 0x40003AC2");
    }

    /**
     * check that if they have limited it, the report type works with the license key.
     */
    private void checkLicenseForReportType() {
        LicenseInfo.LicenseKey keyInfo = license.licenseKey;

        // 4095 is 0xFFF, all twelve type bits, and such a key skips every check.
        if (keyInfo.getAllowedReportTypes() == 4095)
            return;

        // The first matching instanceof decides. The bits are CSV 1, DOCX 2, HTML 8, PDF 0x10,
        // PPTX 0x20, printer 0x40, RTF 0x80 and XLSX 0x800. Classes not listed are never
        // restricted.
        if (this instanceof ProcessCsv) {
            if ((keyInfo.getAllowedReportTypes() & 1) == 0) {
                throw new LicenseException(25,
						"This license does not allow CSV reports");
            }
        } else if (this instanceof ProcessDocx) {
            if ((keyInfo.getAllowedReportTypes() & 2) == 0) {
                throw new LicenseException(25,
                        "This license does not allow DOCX reports");
            }
        } else if (this instanceof ProcessHtml) {
            if ((keyInfo.getAllowedReportTypes() & 8) == 0) {
                throw new LicenseException(25,
						"This license does not allow HTML reports");
            }
        } else if (this instanceof ProcessPdf) {
            if ((keyInfo.getAllowedReportTypes() & 0x10) == 0) {
                throw new LicenseException(25,
						"This license does not allow PDF reports");
            }
        } else if (this instanceof ProcessPptx) {
            if ((keyInfo.getAllowedReportTypes() & 0x20) == 0) {
                throw new LicenseException(25,
						"This license does not allow PPTX reports");
            }
        } else if (this instanceof ProcessPrinter) {
            if ((keyInfo.getAllowedReportTypes() & 0x40) == 0) {
                throw new LicenseException(25,
						"This license does not allow printer reports");
            }
        } else if (this instanceof ProcessRtf) {
            if ((keyInfo.getAllowedReportTypes() & 0x80) == 0) {
                throw new LicenseException(25,
						"This license does not allow RTF reports");
            }
        } else if (this instanceof ProcessXlsx) {
            if ((keyInfo.getAllowedReportTypes() & 0x800) == 0) {
                throw new LicenseException(25,
						"This license does not allow XLSX reports");
            }
        }
    }

    /**
     * Read in the template, but not the data. The data can now be fed in and the results obtained.
     *
     * @throws AlreadyProcessedException if processSetup() was already called.
     * @throws IOException                    if an I/O error occurs.
     * @throws DataSourceException    if there is a problem reading the data.
     * @throws TemplateParseException if the template had a problem.
     * @throws LicenseException                       if the license has a problem.
     * @throws TagException                         if one of the tags in the template had a problem.
     */
    public void processSetup() throws AlreadyProcessedException, TemplateParseException,
            IOException, TagException, DataSourceException, LicenseException,
            OutputLimitationException  {

        // getCopyMetadata returns 0 in this class, so this flag is set only when a subclass
        // overrides it.
        if (getCopyMetadata() != 0)
            copyMetadataFlags |= 1;

        processSetup(0);
    }

    /**
     * Read in the template, but not the data. The data can now be fed in and the results obtained.
     *
     * @param inputType the type of the template, or 0 if unknown.
     * @throws AlreadyProcessedException if processSetup() was already called.
     * @throws IOException                    if an I/O error occurs.
     * @throws DataSourceException    if there is a problem reading the data.
     * @throws TemplateParseException if the template had a problem.
     * @throws LicenseException                       if the license has a problem.
     * @throws TagException                         if one of the tags in the template had a problem.
     */
    public void processSetup(int inputType) throws AlreadyProcessedException, TemplateParseException, IOException, TagException, DataSourceException, LicenseException, OutputLimitationException {
        // This is evaluated before the already-called check. Only a title exactly equal to the
        // marker turns the mode on. The mode lifts the demo and trial weekday block and suppresses
        // the watermark in processComplete.
        autoTagDragDrop = title.equals(autoTagDragDropMarker);

        // Bit 0x4000 of inputType marks an embedded object. Such a run skips every per-request
        // license check, the counters, the licensing server and the external builder.
        boolean processingEmbeddedObject = (inputType & 0x4000) != 0;

        if (processSetupCalled)
            throw new AlreadyProcessedException(0);

        // The flag is set before anything can throw, so a failed setup cannot be retried on the
        // same instance.
        processSetupCalled = true;

        // The timeout below counts from this moment, so template loading uses up part of it.
        Calendar cal = new GregorianCalendar();

        if (logger.isDebugEnabled()) {
            logger.debug("process: locale = " + this.getLocale() + ", charset = "
							+ this.getCharset() + ", type = " + this.getReportType()
							+ ", debugMode = " + this.isDebugMode());
            switch (this.getReportType()) {
                case 1:
                    logger.debug("copy all = " + ((ProcessRtfAPI) this).isCopyAllTags());
                    break;
                case 2:
                    logger.debug("comp level = " + ((ProcessPdfAPI) this).getCompressionLevel()
								+ ", font level = " + ((ProcessPdfAPI) this).getFontLevel());
                    break;
                case 3:
                    logger.debug("css type = " + ((ProcessHtmlAPI) this).getCssType() + ", spec = "
								+ ((ProcessHtmlAPI) this).getSpec() + ", full = "
								+ ((ProcessHtmlAPI) this).isFullFile());
                    break;
                case 4:
                    logger.debug("use margins = " + ((ProcessTxtAPI) this).isUseMargins());
                    break;
                default:
                    break;
            }
        }

        // An expired license is refreshed here when authorized, before the key is validated.
        if (license.isAuthorized() && license.license.isExpired()) {
            license.refreshLicense();
        }

        license.licenseKey.validate();
        LicenseInfo.LicenseKey keyInfo = license.licenseKey;
        LicenseInfo licenseInfo = license.license;

        // This becomes the response from the licensing server
        ScoutClient.Connection phoneHomeConnection = null;

        if (!processingEmbeddedObject) {
            // A single-request key refuses a second setup only while another request is inside
            // template loading, the only window in which activeRequests is non-zero.
            if (keyInfo.isSingleRequest() && activeRequests > 0) {
                ProcessReport.statBanner();
                ProcessReport.statLine(EvsavoReports.getResource("main.onlyOne"), true);
                ProcessReport.statBanner();
                logger.warn("Only 1 request (thread) at a time allowed for this version.");
                throw new LicenseException(5);
            }

            // Example: with 10 reports per day, once more than 20 runs have started today, each
            // further setup has a 1 in 100 chance of being refused.
            if (keyInfo.isDevelopment() && processesToday > keyInfo.getReportsPerDay() * 2 && random.nextInt(100) == 3) {
                ProcessReport.statBanner();
                ProcessReport.statLine("Dev server cannot be used as a production server", true);
                ProcessReport.statBanner();
                logger.warn("Dev server cannot be used as a production server");
                throw new LicenseException(5);
            }

            // A new day is detected by day of year alone. The first setup of a new day logs
            // yesterday's count before resetting it.
            if (cal.get(Calendar.DAY_OF_YEAR) != lastDay) {
                // NOTE: needs to go before reset
                logger.info("Total processes run yesterday: " + processesToday);
                lastDay = cal.get(Calendar.DAY_OF_YEAR);
                processesToday = 0;

                // This is a post-decrement, so the usage report goes out on the day the countdown
                // is read as 0. Init sets the countdown to between 7 and 20.
                if (phoneHomeCountdown-- == 0)
                    UsageReporter.report(licenseInfo, keyInfo);
            }

            // processesToday is only incremented later, in recordProcessStart. With a limit of 10,
            // the runs that see counts 0 to 9 pass and the eleventh is refused. Metrics-mode runs
            // are never counted.
            if (!keyInfo.isUnlimited() && processesToday >= keyInfo.getReportsPerDay()) {
                ProcessReport.statBanner();
                ProcessReport
                        .statLine(EvsavoReports.getResource("main.limit", Integer.toString(keyInfo
                                .getReportsPerDay())), true);
                ProcessReport.statBanner();
                logger.warn("only " + keyInfo.getReportsPerDay() + " reports a day in development & limited version servers.");
                throw new LicenseException(4);
            }

            if (licenseInfo.isExpired()) {
                ProcessReport.statBanner();
                ProcessReport.statLine(EvsavoReports.getResource("main.expired"), true);
                ProcessReport.statLine(EvsavoReports.getResource("main.emailSales"), true);
                ProcessReport.statBanner();
                throw new LicenseException(3);
            }

            if (!autoTagDragDrop && (licenseInfo.isDemo() || licenseInfo.isTrial())) {
                int day = cal.get(Calendar.DAY_OF_MONTH);
                int dayWeek = cal.get(Calendar.DAY_OF_WEEK);
                // Demo and trial licenses stop on the first Wednesday (trial) or first Saturday
                // (demo) of every month, which is the only such weekday within days 1 to 7.
                if (day <= 7 && (dayWeek == (licenseInfo.isTrial() ? Calendar.WEDNESDAY
						: Calendar.SATURDAY))) {
                    ProcessReport.statBanner();
                    ProcessReport.statLine(EvsavoReports.getResource("main.demo1"), true);
                    ProcessReport.statLine(EvsavoReports.getResource("main.demo2"), true);
                    ProcessReport.statBanner();
                    throw new LicenseException(12,
							licenseInfo.isTrial() ? "Wednesday" : "Saturday");
                }
            }

            // The counter is incremented here and decremented in the finally after loadTemplate.
            // It is only read by the single-request check above.
            activeRequests++;

            // Runs in metrics mode count neither toward today's total nor as active processes.
            if (!this.metricsMode)
                recordProcessStart(this);

			if (licenseInfo.usesScout()) {
				try {
					// the command to start the report records it on the licensing server
					requestId = UUID.randomUUID().toString();
					// The request id is kept so that processComplete reports usage against the
					// same request.
					phoneHomeConnection = license.requestAuthorization(getDescription(), requestId, true);
				} catch (LicenseException le) {
					throw le;
				} catch (Exception ex) {
					throw new LicenseException("Failed asking the Scout server to start a report.",
							ex, 27);
				}
			} else {
                if (licenseCheck != null)
                    licenseCheck.beginReport();

				// License versions 5 and 6 without the licensing server need the system property
				// phone.home.allowed. Its value must be "true", in any case and with surrounding
				// spaces ignored.
				if (keyInfo.getLicenseVersion() == 5 || keyInfo.getLicenseVersion() == 6) {
					String strPhoneHome = System.getProperty("phone.home.allowed", "false");

					if (strPhoneHome != null) {
						strPhoneHome = strPhoneHome.toLowerCase().trim();
					}

					if(!"true".equals(strPhoneHome)) {
						throw new LicenseException(27,
								"Phone Home not supported in version 15 or later");
					}
				}
            }
        }

        // A timeoutSeconds of 0 or less leaves timeoutDate null, so checkTimeout then reacts only
        // to abort().
        if (timeoutSeconds > 0) {
            cal.add(Calendar.SECOND, timeoutSeconds);
            timeoutDate = cal.getTime();
        }

        // importInfoList exists only when imports are tracked or a debug handler is set, and
        // addImportInfo needs it.
        if (trackImports || this.getDebugHandler() != null)
            importInfoList = new ArrayList();

        try {
			// The JVM's file.encoding is the fallback when the stream does not reveal its own
			// character set.
			docToken = loadTemplate(templateStream, inputType, null, null, isRemoveUnusedFormats(),
					System.getProperty("file.encoding"), null, false);
        } catch (UnsupportedEncodingException use) {
            System.err.println(EvsavoReports.getResource("error.charset", use.getMessage()));
            throw use;
        } finally {
            // This is decremented even when loading fails, so a failed template does not block
            // later single-request runs.
            activeRequests--;
        }

        // retrieve information from the response
        if(phoneHomeConnection != null) {
            XmlDocument xmlDoc = ScoutClient.readResponse(phoneHomeConnection);
            // A response whose Success attribute is not "true" ends setup with the server's error
            // text. On success the nonce is kept for the usage report in processComplete.
            if (!xmlDoc.getRoot().getAttribute("Success").equals("true")) {
                throw new LicenseException(28,
                        xmlDoc.getRoot().getChildValue("error"));
            }

            phoneHomeNonce = xmlDoc.getRoot().getAttribute("Nonce");
        }

        // The first timeout check comes only after the template has been loaded.
        checkTimeout();

        // check if it is a type of template allowed in the license key
        switch (docToken.getHeader().getTemplateType()) {
            // The key's template bits are 1 for Word, 2 for Excel and 4 for PowerPoint.
            // Macro-enabled types share the bit of their family, and HTML or other types are never
            // restricted.
            case TEMPLATE_TYPE_DOCX:
            case TEMPLATE_TYPE_DOCM:
                if ((keyInfo.getAllowedTemplateTypes() & 1) == 0)
                    throw new LicenseException(18,
							"License does not include Word-based templates");
                break;
            case TEMPLATE_TYPE_XLSX:
            case TEMPLATE_TYPE_XLSM:
                if ((keyInfo.getAllowedTemplateTypes() & 2) == 0)
                    throw new LicenseException(18,
							"License does not include Excel-based templates");
                break;
            case TEMPLATE_TYPE_PPTX:
            case TEMPLATE_TYPE_PPTM:
                if ((keyInfo.getAllowedTemplateTypes() & 4) == 0)
                    throw new LicenseException(18,
							"License does not include PowerPoint-based templates");
                break;
            default:
                break;
        }

        try {
            // Any non-zero dataMode creates the data XML writer. Without a caller-set stream the
            // XML goes to an in-memory stream, which getDataStream returns after processComplete.
            if (dataMode != 0) {
                if (dataStream == null)
                    dataStream = new ByteArrayOutputStream();
                XmlWriterDocument doc = XmlWriterFactory.create(dataStream,
						false);
                doc.addComment("data.xml file created by Contoso");
                XmlWriterElement element = doc.addRoot("evsavo");

                dataWriter = new DataWriterHandle(doc, element);
            }
        } catch (TinyException e) {
            throw new IOException(e.getMessage(), e);
        }

        // With an active external builder, a ProcessDocx, ProcessXlsx or ProcessPptx copy of this
        // instance does the work. processData, batchNext and processCompleteInternal forward to
        // that copy.
        if (!processingEmbeddedObject && isExternalOutputActive() && !(this instanceof ProcessOpenXml)) {
            // a third party builder is used - the OpenXML flavor of this class does the processing.
            try {
                if (docToken.getHeader().isWord())
                    externalBuilder = new ProcessDocx(this);
                else if (docToken.getHeader().isXlsx())
                    externalBuilder = new ProcessXlsx(this);
                else if (docToken.getHeader().isPptx())
                    externalBuilder = new ProcessPptx(this);
                else
                    throw new IllegalArgumentException("Cannot use external builder with templates of type "
							+ docToken.getHeader().getTemplateTypeString());
            } catch (SetupException e) {
                throw new OutputLimitationException(7, e.getMessage(), e);
            }

            // The copy does no pagination, because the external engine receives its OpenXML
            // output.
            externalBuilder.setLayoutDocument(false);
        }
    }

    /**
     * Throws a TimeoutException if report generation was aborted or has timed out.
     */
    public void checkTimeout() {
        // abort() takes precedence over the deadline. Both are noticed only where checkTimeout is
        // called.
        if (aborted)
            throw new TimeoutException(1);

        if (timeoutDate == null)
            return;

        Date now = new Date();
        if (now.after(timeoutDate))
            throw new TimeoutException(0);
    }

    /**
     * The chart provider for this report. Created on first use.
     */
    public ChartProvider getChartProvider() {
        // The provider is created on first use and then reused.
        if (chartProvider == null)
            chartProvider = EvsavoWrapper.createDefaultChartProvider();

        return (chartProvider);
    }

    /**
     * Load a template file.
     *
     * @param file           the stream to the file to load.
     * @param type           the template type or 0 if unknown.
     * @param hdr            the header over which this is to be loaded, or null.
     * @param parentDoc      the parent document, or null.
     * @param removeUnusedFormats if true, we are to remove any unused formats.
     * @param encoding       the character set to use if we cannot tell what it should be from the stream.
     * @param importStack    the templates already being loaded. Can be null.
     * @param fromTag        true if called from an import tag.
     * @return the built up doc.
     * @throws TemplateParseException if the template had an error while parsing it.
     * @throws IOException if an I/O error occurs.
     * @throws TagException       if a tag is incorrect.
     * @throws DataSourceException if there is a problem reading the data.
     */
    public Document loadTemplate(InputStream file, int type, DocHeader hdr, DocBody parentDoc,
								 boolean removeUnusedFormats, String encoding, String[] importStack, boolean fromTag)
            throws IOException, TemplateParseException, TagException, DataSourceException,
            OutputLimitationException {
        // mark/reset needs a stream that supports it, which the BufferedInputStream wrapper
        // provides. The 255-byte mark limit matches the peek buffer, so reset stays valid.
        if (!(file instanceof BufferedInputStream))
            file = new BufferedInputStream(file);
        file.mark(255);
        byte buf[] = new byte[255];

        // read may return fewer than 255 bytes, or -1 on an empty stream, so every signature check
        // below is guarded by num.
        int num = file.read(buf);
        file.reset();

        // The parser receives a minimal duplicate of hdr, filled by copyFrom and then
        // resetMinimal, rather than hdr itself.
        DocHeader hdrDupMinimal = (hdr == null) ? null : hdr.duplicateMinimal();
        if (hdrDupMinimal != null) {
            hdrDupMinimal.copyFrom(hdr, false);
            hdrDupMinimal.resetMinimal();
        }

        TemplateParser parser;
        parser = null;

        // A known type selects the parser directly, and macro-enabled variants are parsed as their
        // base type. With type 0 the first bytes decide.
        switch (type) {
            case TEMPLATE_TYPE_HTML:
                parser = new HtmlParser(hdrDupMinimal, parentDoc, encoding, fromTag);
                break;
            case TEMPLATE_TYPE_DOCX:
            case TEMPLATE_TYPE_DOCM:
            {
                parser = new OpenXmlParser(TEMPLATE_TYPE_DOCX, copyMetadataFlags);
            }
            break;
            case TEMPLATE_TYPE_XLSX:
            case TEMPLATE_TYPE_XLSM:
            {
                parser = new OpenXmlParser(TEMPLATE_TYPE_XLSX, copyMetadataFlags);
            }
            break;
            case TEMPLATE_TYPE_PPTX:
            case TEMPLATE_TYPE_PPTM:
            {
                Assertions.fail();
                parser = new OpenXmlParser(TEMPLATE_TYPE_PPTX, copyMetadataFlags);
            }
            break;
            default:
                break;
        }

        if (parser == null) {
            String start;
            // A stream starting with "%PDF" is not parsed. It becomes a single ElementPdf with
            // tags marked processed, and this.docToken is replaced. The method then returns before
            // tag processing, locale handling and finalizeStructure.
            if (num > 4 && buf[0] == '%' && buf[1] == 'P' && buf[2] == 'D' && buf[3] == 'F') {
                // an embedded PDF file. Don't load it, just add in the file as the template.
                docToken = new Document();
                docToken.getHeader().setTemplateType(8);
                Element elem = new ElementPdf(null, file);
                docToken.add(elem);

                docToken.getHeader().setTagsProcessed(true);
                return (docToken);
            } else if ((num > 4) && ((buf[0] == 'P') && (buf[1] == 'K') && (buf[2] == 3)
                    && (buf[3] == 4))) {
                // a zipped file - probably OpenXML - the parser figures out which type
                parser = new OpenXmlParser(TEMPLATE_TYPE_UNKNOWN, copyMetadataFlags);
            } else {
                // An empty stream is treated as "<html>" and goes to the HTML parser. Otherwise
                // the peeked bytes are decoded with the default charset, lower-cased and trimmed
                // before matching.
                start = (num <= 0) ? "<html>" : new String(buf, 0, num).toLowerCase().trim();

                if (start.startsWith("{\\rtf")) {
                    throw new TemplateParseException("RTF templates are not supported in version 13.0 and later");
                } else if (start.startsWith("<?xml") || ((start.length() > 9) && start.substring(3, 8).equals("<?xml"))) {
                    if (start.contains("<html")) {
                        parser = new HtmlParser(hdrDupMinimal, parentDoc, encoding, fromTag);
                    } else {
                        throw new TemplateParseException("WordML templates are not supported in version 13.0 and later");
                    }
                } else if (start.contains("<?xml")) {
                    Assertions.fail();
                    throw new TemplateParseException("WordML templates are not supported in version 13.0 and later");
                } else if (start.contains("<html>")) {
                    parser = new HtmlParser(hdrDupMinimal, parentDoc, encoding, fromTag);
                } else if ((num > 2) && (buf[0] == -48) && (buf[1] == -49)) {
                    throw new TemplateParseException(
							"Contoso can not parse doc, ppt, or xls files. Please use docx, xlsx, or pptx");
                } else if ((num > 2) && (buf[0] == 'P') && (buf[1] == 'K')) {
                    throw new TemplateParseException(
							"Contoso can not parse zip files (except docx, pptx, & xlsx files)");
                } else {
                    // guess it's HTML
                    parser = new HtmlParser(hdrDupMinimal, parentDoc, encoding, fromTag);
                }
            }
        }

        parser.setReport(this);
        parser.parse(file);

        // The report's title, subject and keywords replace the template's values only when they
        // are non-empty.
        if (getTitle() != null && getTitle().length() > 0)
            parser.getDocument().getHeader().setTitle(getTitle());
        if (getSubject() != null && getSubject().length() > 0)
            parser.getDocument().getHeader().setSubject(getSubject());
        if (getKeywords() != null && getKeywords().length() > 0)
            parser.getDocument().getHeader().setKeywords(getKeywords());

        AssertDocBody.check(parser.getDocument());

        // get the locale of the template
        if (locale == null) {
            // Without a report locale, the template's language is adopted. Otherwise, in the else
            // branch, the report locale is written into the template's default format.
            locale = parser.getDocument().getHeader().getDefaultFormat().getLang().getLocale();
            if (locale == null) {
                Assertions.fail();
                locale = Locale.getDefault();
            }
        } else {// assign the report's locale to the template
            parser.getDocument().getHeader().getDefaultFormat().setLang(new LangProperty(locale, locale, locale));
        }

        // This is true when the template is one OpenXML kind and the report is a different one of
        // types 8, 9 or 10.
        boolean crossOpenXml = parser.getDocument().getHeader().isDocx() && (getReportType() == 9 || getReportType() == 10)
                || parser.getDocument().getHeader().isXlsx() && (getReportType() == 8 || getReportType() == 10)
				|| parser.getDocument().getHeader().isPptx() && (getReportType() == 8 || getReportType() == 9);

        Document docRelated = RelateNodeVisitor.process(parser.getDocument(),
				removeUnusedFormats,
				false,
                parser.getDocument().getHeader().isXlsx() && !(this instanceof ProcessXlsx),
                crossOpenXml);

        AssertDocBody.check(docRelated);

        // With ignoreTags set, the returned document keeps its tags unprocessed.
        if (!ignoreTags)
            docRelated = TemplateTagProcessor.process(this, docRelated, debugMode, importStack);
        AssertDocBody.check(docRelated);

        // Structure is finalized last, after tag processing has changed the document.
        docRelated.finalizeStructure();
        return docRelated;
    }

    /**
     * Get the metrics from the template.
     *
     * @param file the stream to the template file to get the metrics from.
     * @throws SetupException          if shutdown() has been called.
     * @throws TemplateParseException if the template had an error while parsing it.
     * @throws IOException                    if an I/O error occurs.
     * @throws TagException                         if a tag is incorrect.
     * @throws DataSourceException                    if there is a problem reading the data.
     * @throws AlreadyProcessedException if this ProcessReport has already been processed.
     */
    public static TemplateInfo getTemplateMetrics(InputStream file) throws SetupException,
            TemplateParseException, DataSourceException, IOException, TagException,
            AlreadyProcessedException, OutputLimitationException, TinyException {
        boolean quiet = false;
        return getTemplateMetrics(file, quiet);
    }

    /**
     * Get the metrics from the template.
     *
     * @param file the stream to the template file to get the metrics from.
     * @param quiet if true the startup information is not printed.
     * @throws SetupException          if shutdown() has been called.
     * @throws TemplateParseException if the template had an error while parsing it.
     * @throws IOException                    if an I/O error occurs.
     * @throws TagException                         if a tag is incorrect.
     * @throws DataSourceException                    if there is a problem reading the data.
     * @throws AlreadyProcessedException if this ProcessReport has already been processed.
     */
    public static TemplateInfo getTemplateMetrics(InputStream file, boolean quiet)
            throws SetupException, TemplateParseException, DataSourceException, IOException,
            TagException, AlreadyProcessedException, OutputLimitationException, TinyException {
        return getTemplateMetrics(file, quiet, false);
    }

    /**
     * Get the metrics from the template.
     *
     * @param file the stream to the template file to get the metrics from.
     * @param quiet if true the startup information is not printed.
     * @param ignoreTags if true the tags are not processed.
     * @throws SetupException          if shutdown() has been called.
     * @throws TemplateParseException if the template had an error while parsing it.
     * @throws IOException                    if an I/O error occurs.
     * @throws TagException                         if a tag is incorrect.
     * @throws DataSourceException                    if there is a problem reading the data.
     * @throws AlreadyProcessedException if this ProcessReport has already been processed.
     */
    public static TemplateInfo getTemplateMetrics(InputStream file, boolean quiet, boolean ignoreTags)
            throws SetupException, TemplateParseException, DataSourceException, IOException,
            TagException, AlreadyProcessedException, OutputLimitationException, TinyException {

        // An explicit quiet value bypasses the processreport.init.nostat property.
        initialize(quiet);
        ProcessReport rpt = new ProcessTxt(file);

        if (ignoreTags)
            rpt.ignoreTags = true;

        // The flag is set directly because setCopyMetadata does nothing in this class.
        rpt.copyMetadataFlags |= 1;
        // Metrics mode keeps this run out of today's count and out of active-process tracking, and
        // it is cleared again after setup.
        rpt.metricsMode = true;

        // we don't really care where the page breaks are
        rpt.setLayoutDocument(false);
        rpt.processSetup();
        rpt.metricsMode = false;

        TemplateInfo info = TemplateInfoBuilder.build(rpt.docToken);

        // The run was never recorded as a start, so this returns without effect. The instance is
        // not closed.
        recordProcessEnd(rpt);
        return (info);
    }

    /**
     * Cleans an OpenXML template.
     *
     * @param template        the stream to the template file.
     * @param cleanedStream   the stream to write the clean template to.
     * @param cleanedType     the type of output (a TEMPLATE_TYPE_xxx value).
     * @param removeUnused    if true, we remove any unused formats.
     * @param tagStyle        how the tags should be written.
     * @param datasources     list of datasources for this template.
     * @param paramMode       how the template's handling of parameters should be cleaned up.
     * @param templateVersion Version of the template to convert to, if greater than 0.
     * @throws SetupException          if shutdown() has been called.
     * @throws TemplateParseException if the template had an error while parsing it.
     * @throws IOException                    if an I/O error occurs.
     * @throws TagException                         if a tag is incorrect.
     * @throws DataSourceException                    if there is a problem reading the data.
     * @throws AlreadyProcessedException if this ProcessReport has already been processed.
     */
    public static void clean(InputStream template, OutputStream cleanedStream, int cleanedType,
							 boolean removeUnused, int tagStyle, CleanDatasource[] datasources, int paramMode,
							 int templateVersion) throws SetupException, TemplateParseException, DataSourceException,
            IOException, TagException, AlreadyProcessedException, OutputLimitationException, TinyException {
        clean(template, cleanedStream, cleanedType, removeUnused, tagStyle, datasources, paramMode, templateVersion,
				false);
    }

    /**
     * Cleans an OpenXML template.
     *
     * @param template        the stream to the template file.
     * @param cleanedStream   the stream to write the clean template to.
     * @param cleanedType     the type of output (a TEMPLATE_TYPE_xxx value).
     * @param removeUnused    if true, we remove any unused formats.
     * @param tagStyle        how the tags should be written.
     * @param datasources     list of datasources for this template.
     * @param paramMode       how the template's handling of parameters should be cleaned up.
     * @param templateVersion Version of the template to convert to, if greater than 0.
     * @param fixExpressions  if true, selects that are expressions get "=" placed before them.
     * @throws SetupException          if shutdown() has been called.
     * @throws TemplateParseException if the template had an error while parsing it.
     * @throws IOException                    if an I/O error occurs.
     * @throws TagException                         if a tag is incorrect.
     * @throws DataSourceException                    if there is a problem reading the data.
     * @throws AlreadyProcessedException if this ProcessReport has already been processed.
     */
    public static void clean(InputStream template, OutputStream cleanedStream, int cleanedType,
							 boolean removeUnused, int tagStyle, CleanDatasource[] datasources, int paramMode,
							 int templateVersion, boolean fixExpressions) throws SetupException, TemplateParseException, DataSourceException,
            IOException, TagException, AlreadyProcessedException, OutputLimitationException, TinyException {
        ProcessReport report;
        // PPTM is not accepted here and falls to the IllegalArgumentException.
        switch (cleanedType) {
            case TEMPLATE_TYPE_DOCX:
            case TEMPLATE_TYPE_DOCM:
                report = new ProcessDocx(template, cleanedStream);
                break;
            case TEMPLATE_TYPE_XLSX:
            case TEMPLATE_TYPE_XLSM:
                report = new ProcessXlsx(template, cleanedStream);
                break;
            case TEMPLATE_TYPE_PPTX:
                report = new ProcessPptx(template, cleanedStream);
                break;
            default:
                Assertions.fail();
                throw new IllegalArgumentException("unsupported output type " + cleanedType);
        }
        report.setCopyMetadata(2);
        report.setRemoveUnusedFormats(removeUnused);
        report.setWriteTags(tagStyle);
        if (templateVersion > 0)
            report.setTemplateVersion(templateVersion);
        // Cleaning runs in metrics mode, so it does not count toward the daily limit.
        report.metricsMode = true;
        // we don't really care where the page breaks are
        report.setLayoutDocument(false);
        report.processSetup();
        report.metricsMode = false;
        // Selects are cleaned between setup and completion, so processComplete writes the cleaned
        // template to cleanedStream.
        report.cleanSelects(datasources, paramMode, fixExpressions);
        report.processComplete();
        report.close();
    }

    /**
     * Build the XML schema for a report. Must be called after processSetup() and before processComplete().
     *
     * @param xmlSchema the stream to write the completed XML Schema to.
     * @throws AlreadyProcessedException if not set up or processComplete() has already been called.
     * @throws IOException                    if an I/O error occurs.
     * @throws TagException                         if one of the tags in the template had a problem.
     * @throws DataSourceException                    if there is a problem reading the data.
     */
    public void buildSchema(OutputStream xmlSchema) throws IOException, DataSourceException,
            TagException, AlreadyProcessedException {
        if (!processSetupCalled || processCompleteCalled)
            throw new AlreadyProcessedException(2);
        GetSchemaVisitor.process(docToken, xmlSchema);
    }

    /**
     * the event handler to call as different information is generated.
     */
    public void setEventHandler(EvsavoEventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    /**
     * the event handler to call as different information is generated.
     */
    public EvsavoEventHandler getEventHandler() {
        return (eventHandler);
    }

    /**
     * the debug handler.
     *
     * @return the debug handler provided.
     */
    public IDebugHandler getDebugHandler() {
        return (debugHandler);
    }

    /**
     * the debug handler.
     *
     * @param debugHandler the debug handler provided.
     */
    public void setDebugHandler(IDebugHandler debugHandler) {
        this.debugHandler = debugHandler;
    }

    /**
     * For use in drill-down/jump-to-report. Holds the template directory, the pipe name, and the guid.
     */
    public static class DrillDownTemplate {
        /**
         * the directory containing the drilldown files.
         */
        private String templateDir;

        /**
         * the pipe name.
         */
        private String pipeName;

        /**
         * the guid.
         */
        private String guid;


        /**
         * Constructor.
         *
         * @param templateDir  the directory containing the drilldown files.
         * @param pipeName the pipe name.
         * @param guid     the guid.
         */
        public DrillDownTemplate(String templateDir, String pipeName, String guid) {
            this.pipeName = pipeName;
            this.guid = guid;

            // Paths become canonical, falling back to the absolute path when that fails, and
            // always end in a separator. Null and scheme 4 values are kept as given.
            if (templateDir != null && UrlScheme.getScheme(templateDir) != 4) {
                try {
                    this.templateDir = new File(templateDir).getCanonicalPath();
                } catch (IOException e) {
                    this.templateDir = new File(templateDir).getAbsolutePath();
                }
                if (this.templateDir.charAt(this.templateDir.length() - 1) != File.separatorChar)
                    this.templateDir += File.separatorChar;
            } else {
                this.templateDir = templateDir;
            }
        }

        /**
         * the directory containing the drilldown files.
         */
        public String getTemplateDir() {
            return templateDir;
        }

        /**
         * the pipe name.
         */
        public String getPipeName() {
            return pipeName;
        }

        /**
         * the guid.
         */
        public String getGuid() {
            return guid;
        }
    }

    /**
     * The datasource names and types as used in the template.
     */
    public static class CleanDatasource {

        /**
         * the unknown type.
         */
        public final static int TYPE_OTHER = 0;

        /**
         * SQL datasource.
         */
        public final static int TYPE_SQL = 1;

        /**
         * XML datasource.
         */
        public final static int TYPE_XML = 2;

        /**
         * the type one of TYPE_xxx.
         */
        private int type;

        /**
         * the name of the datasource as used in the template.
         */
        private String name;

        /**
         * remove quotes.
         */
        private boolean removeQuotes;

        /**
         * Constructor.
         *
         * @param type         the data source type: one of TYPE_xxx.
         * @param name         the name of the datasource as it is seen in the template.
         * @param removeQuotes if true we have to remove certain pairs of quotes on certain selects.
         */
        public CleanDatasource(int type, String name, boolean removeQuotes) {
            this.type = type;
            this.name = name;
            this.removeQuotes = removeQuotes;
        }

        /**
         * get the type of datasource: one of TYPE_xxx.
         *
         * @return the type of datasource: one of TYPE_xxx.
         */
        public int getType() {
            return type;
        }

        /**
         * Get the query mode of a select. -1 if select is null.
         *
         * @param select   the select string.
         * @param textIsNode  passed on to the XML select check.
         * @return the query mode.
         */
        public int getQueryMode(String select, boolean textIsNode) {
            if (select == null)
                return (-1);

            // A leading character wins over the datasource type: a quote gives 1, "=" gives 2 and
            // "!" gives 0.
            if (select.startsWith("'"))
                return (1);
            else if (select.startsWith("="))
                return (2);
            else if (select.startsWith("!"))
                return (0);

            // For SQL and XML the result is 0 when the helper recognizes a select and 1 otherwise.
            // Other datasource types always give 0.
            switch (type) {
                case TYPE_SQL:
                    if (StringUtil.isSqlSelect(select))
                        return (0);
                    return (1);

                case TYPE_XML:
                    if (StringUtil.isXmlSelect(select, textIsNode))
                        return (0);
                    return (1);

                default:
                    return (0);
            }
        }

        /**
         * the name of the datasource as it is seen in the template.
         *
         * @return the name of the datasource as it is seen in the template.
         */
        public String getName() {
            return name;
        }

        /**
         * true if we have to remove certain pairs of quotes on certain selects.
         *
         * @return if true we have to remove certain pairs of quotes on certain selects.
         */
        public boolean isRemoveQuotes() {
            return removeQuotes;
        }
    }

    /**
     * Calls {@link #cleanSelects(CleanDatasource[], int, boolean)} with false for fixExpressions.
     */
    public void cleanSelects(CleanDatasource[] arrDatasources, int mode) throws AlreadyProcessedException {
        cleanSelects(arrDatasources, mode, false);
    }

    /**
     * Cleans up the selects in the template based on the datasources. Must be called after processSetup() and
     * before processComplete().
     *
     * @param arrDatasources  list of datasources for this template.
     * @param mode            how the handling of parameters should be cleaned up. 0 does nothing.
     * @param fixExpressions  if true, selects that are expressions get "=" placed before them.
     * @throws AlreadyProcessedException if not set up or processComplete() has been called.
     */
    public void cleanSelects(CleanDatasource[] arrDatasources, int mode, boolean fixExpressions) throws AlreadyProcessedException {
        if (!this.processSetupCalled || this.processCompleteCalled)
            throw new AlreadyProcessedException(3);

        // Mode 0 still enforces the state checks but changes nothing.
        if (mode == 0)
            return;

        DocIterator di = new DocIterator(docToken);
        while (di.hasNext()) {
            Element element = (Element) di.nextElement();

            if (!(element instanceof BaseTag))
                continue;

            BaseTag tag = (BaseTag) element;

            String datasource = tag.getDatasource();
            // Tags without a datasource match the entry named "".
            if (datasource == null)
                datasource = "";

            // find the array entry for this datasource
            CleanDatasource cd = null;
            for (int ind = 0; ind < arrDatasources.length; ind++) {
                if (arrDatasources[ind] == null ? datasource.length() == 0
                        : datasource.equals(arrDatasources[ind].getName())) {
                    cd = arrDatasources[ind];
                    break;
                }
            }

            if (cd != null) {
                if (cd.getType() != CleanDatasource.TYPE_OTHER) {
                    // value attribute
                    if (tag.containsAttribute("value")) {
                        // A value attribute moves into the node. A leading quote is added unless
                        // getQueryMode already reports mode 1.
                        String select = tag.getAttribute("value");

                        // Tags of xml type 14 or 26 pass false as textIsNode.
                        int check = cd.getQueryMode(select, tag.getXmlType() != 14
								&& tag.getXmlType() != 26);
                        if (check != 1)
                            select = '\'' + select;

                        tag.getAttributes().remove("value");
                        tag.setNode(select);
                    }

                    // evaluate attribute
                    if (tag.containsAttribute("evaluate") || tag.containsAttribute("test")) {
                        Assertions.check(tag.containsAttribute("test"));
                        // evaluate wins over test when both are present. The text gets a leading
                        // "=" unless it is already in mode 2.
                        String key = (tag.containsAttribute("evaluate")) ? "evaluate" : "test";
                        String select = tag.getAttribute(key);

                        int check = cd.getQueryMode(select, tag.getXmlType() != 14
								&& tag.getXmlType() != 26);
                        if (check != 2)
                            select = '=' + select;
                        else
                            Assertions.fail();

                        tag.getAttributes().remove(key);
                        tag.setNode(select);
                    }

                    if (fixExpressions)
                        this.fixExpression(tag, cd);
                }

                // Node select attribute
                if (!cd.isRemoveQuotes())
                    continue;

                // Quote removal runs only for datasources flagged removeQuotes, including those of
                // TYPE_OTHER.
                String select = tag.getNode();
                if (select == null || select.length() == 0)
                    continue;

                // Example: "'${name}'" becomes "${name}", and "#${name}#" likewise. In mode 1 a
                // name starting with "_" keeps its quotes, while mode 2 strips those too.
                for (int ind = 0; (ind = select.indexOf("${", ind)) != -1; ind++) {
                    int end = select.indexOf("}", ind + 1);
                    if (end == -1)
                        break;

					// remove the quotes (or # marks) around ${...}
                    // if we removed them, move back so the next search starts at the right place
                    if (ind > 0 && end + 1 <= select.length() - 1
							&& (select.charAt(ind - 1) == '\''
							&& select.charAt(end + 1) == '\'' || select.charAt(ind - 1) == '#'
							&& select.charAt(end + 1) == '#')
							&& (mode == 2 || select.charAt(ind + 2) != '_')) {
						StringBuffer buf = new StringBuffer();
						Assertions.check(ind <= 1);
						if (ind > 1)
							buf.append(select.substring(0, ind - 1));
						buf.append(select.substring(ind, end + 1));
						Assertions.check(end + 2 >= select.length());
						if (end + 2 < select.length())
							buf.append(select.substring(end + 2));
						select = buf.toString();
						// Removing the leading character shifts the text left by one. Subtracting
						// 2 here, plus the loop's increment, resumes the search one position
						// earlier.
						ind -= 2;
                    }
                }

                tag.setNode(select);
            }
        }
    }

    private void fixExpression(BaseTag tag, CleanDatasource cd) {
        // Only tags that have a select attribute are examined.
        if (!tag.containsAttribute("select"))
            return;

        String select = tag.getAttribute("select");

        int type = tag.getXmlType();
        // Tags of xml type 14 or 26 pass false as textIsNode, as in cleanSelects.
        boolean textIsNode = type != 14 && type != 26;
        boolean isSelect = StringUtil.isSelect(select, textIsNode);

        if (!isSelect) {
            // not a select - if it's not marked as an expression, mark it as one.
            int qm = cd.getQueryMode(select, textIsNode);
            // A non-select not already marked gets "=" prefixed and stored as the node, while the
            // select attribute itself is left in place.
            if (qm != 2) {
                String fixedSelect = '=' + select;
                tag.setNode(fixedSelect);
                if (logger.isDebugEnabled())
                    logger.debug("Fix expression: " + select + " => " + fixedSelect);
            }
        }
    }

    /**
     * Once the template has been read (by processSetup), this can be called to process the data.
     *
     * @param datasourceProvider the data provider for the report.
     * @param datasourceName     name of the data source, or null for the default data source.
     * @throws IOException                    if an I/O error occurs.
     * @throws TagException                         if the template has a tag that is missing needed
     *                                   properties, etc.
     * @throws AlreadyProcessedException if called at the wrong time.
     * @throws DataSourceException                    if there is an error reading the data.
     * @throws TemplateParseException if an error occurred processing a passed in template.
     */
    public void processData(DataSourceProvider datasourceProvider, String datasourceName)
            throws IOException, TagException, AlreadyProcessedException, DataSourceException,
            TemplateParseException, OutputLimitationException, TinyException {
        // A null name means the default datasource "". A null provider gives an empty map, so data
        // is applied with no providers at all.
        Map<String, DataSourceProvider> dataProviders = new HashMap<String, DataSourceProvider>(1);
        if (datasourceProvider != null) {
            if (datasourceName == null)
                datasourceName = "";
            dataProviders.put(datasourceName, datasourceProvider);
        }

        processData(dataProviders);
    }

    /**
     * Once the template has been read (by processSetup), this can be called to process the data.
     *
     * @param dataProviders map of data providers for the report. The key is the data source name.
     * @throws IOException                    if an I/O error occurs.
     * @throws TagException                         if the template has a tag that is missing needed
     *                                   properties, etc.
     * @throws AlreadyProcessedException if called at the wrong time.
     * @throws DataSourceException                    if there is an error reading the data.
     * @throws TemplateParseException if an error occurred processing a passed in template.
     */
    public void processData(Map<String, DataSourceProvider> dataProviders) throws IOException,
            TagException, AlreadyProcessedException, DataSourceException, TemplateParseException,
            OutputLimitationException, TinyException {
        Assertions.check(externalBuilder != null && this instanceof ProcessOpenXml);

        if (isExternalOutputActive() && externalBuilder != null && !(this instanceof ProcessOpenXml)) {
            externalBuilder.processData(dataProviders);
            return;
        }

        // This requires processSetup and no completion or batchSetup. It may be called repeatedly,
        // with each call applying data on top of the previous result.
        if (!this.processSetupCalled || this.processCompleteCalled || this.processBatchInitCalled)
            throw new AlreadyProcessedException(3);
        this.processDataCalled = true;

        if (dataProviders == null)
            throw new IllegalArgumentException("dataProviders is null");

        if (!license.license.isEnterprise() && !license.licenseKey.isDevelopment()) {
            // if not enterprise, the provider has to be one of ours!

            for (Map.Entry<String, DataSourceProvider> entry : dataProviders.entrySet()) {
                // The provider's class name is compared in lower case and must contain
                // "net.evsavo.datasource.".
                String name = entry.getValue().getClass().getName();
                if (!name.toLowerCase().contains("net.evsavo.datasource."))
                    throw new IllegalArgumentException(
							"custom datasources can only be used in the Enterprise version. Provider: "
                            + name);
            }
        }

        // Parameters are pushed into every provider before any data is applied.
        for (Map.Entry<String, DataSourceProvider> entry : dataProviders.entrySet())
            entry.getValue().setParameters(this.parameters);

        Document doc = DocumentProcessor.applyData(null, dataProviders, docToken, this, null, null, phoneHomeStats, errorHandler);
        // The old document is disposed only after its replacement exists.
        docToken.dispose();
        docToken = doc;
        // numDatasources grows by the number of providers on every call.
        numDatasources += dataProviders.size();
    }

    /**
     * This is called instead of processData when we are processing a batch of data sources.
     *
     * @param dataProviders map of data providers for the report. The key is the data source name.
     * @param batchForEach  the forEach tag contents to iterate over the batches
     * @param parameters    the parameters for each batch; null if none.
     * @throws TagException                         if the forEach tag has a problem.
     * @throws AlreadyProcessedException if called at the wrong time.
     * @throws DataSourceException                    if there is an error reading the data.
     */
    public void batchSetup(Map<String, DataSourceProvider> dataProviders, String batchForEach,
						   Map<String, String> parameters) throws TagException, AlreadyProcessedException,
            DataSourceException {
        // This may run once, after setup and before any processData.
        if (!this.processSetupCalled || this.processDataCalled || this.processBatchInitCalled)
            throw new AlreadyProcessedException(3);
        this.processBatchInitCalled = true;

        for (Map.Entry<String, DataSourceProvider> entry : dataProviders.entrySet())
            entry.getValue().setParameters(this.parameters);
        numDatasources += dataProviders.size();

        // save everything for the batchNext() calls.
        batchDocToken = docToken;
        // batchDocToken keeps the template, and every batchNext starts from a copy of it.
        batchDataProviders = dataProviders;
        batchParameters = parameters;

        // create the iterator to iterate through all the batches in the data
        batchForEachTag = (ForEachTag) BaseTag.factory(batchForEach, 0, false);
        // The forEach tag's datasource must be one of the keys of dataProviders.
        if (!dataProviders.containsKey(batchForEachTag.getDatasource()))
            throw new TagException(10,
					"batch forEach tag datasource " + batchForEachTag.getDatasource() + " not found", batchForEachTag);
        // Every provider's root node is pushed under its name before the batch iterator is
        // created.
        NodeStack nodeStack = new NodeStack();
        for (Map.Entry<String, DataSourceProvider> entry : dataProviders.entrySet())
            nodeStack.push(entry.getValue().getRootNode(), entry.getKey());
        batchIterator = dataProviders.get(batchForEachTag.getDatasource()).getRootNode()
				.iterator(batchForEachTag, nodeStack.getNodes());
    }

    /**
     * Generates the report for the next batch.
     *
     * @param report the stream to write the completed report to.
     * @return data about this batch or null if none left.
     * @throws TagException                         if the template has a tag that is missing properties, etc.
     * @throws IOException                    if an I/O error occurs.
     * @throws AlreadyProcessedException if batchSetup() was not called.
     * @throws DataSourceException                    if there is an error reading the data.
     * @throws TemplateParseException if an error occurred processing a passed in template.
     */
    public BatchResult batchNext(OutputStream report) throws IOException, TagException,
			AlreadyProcessedException, DataSourceException, TemplateParseException,
			OutputLimitationException, TinyException {
        if (!this.processBatchInitCalled)
            throw new AlreadyProcessedException(3);

        // The stream is replaced before the end check, so even a null result leaves reportStream
        // set to the given or a new stream.
        reportStream = (report != null) ? report : new ByteArrayOutputStream();

        // when no more left, return null.
        if (!batchIterator.hasNext())
            return null;

        // Each batch starts from a fresh copy of batchParameters, and the same map is returned in
        // the BatchResult.
        Map<String, String> parameters = new HashMap<String, String>();
        if (batchParameters != null)
            parameters.putAll(batchParameters);

        Document doc;

        Assertions.check(externalBuilder != null && this instanceof ProcessOpenXml);

        if (isExternalOutputActive() && externalBuilder != null && !(this instanceof ProcessOpenXml)) {
            externalBuilder.docToken = new Document(batchDocToken);
            doc = DocumentProcessor.applyData(null, batchDataProviders, externalBuilder.docToken, this, batchIterator, parameters, phoneHomeStats, errorHandler);
            externalBuilder.docToken.dispose();
            externalBuilder.docToken = doc;
        } else {
            // Each batch works on a new copy of the template, so earlier batches leave nothing
            // behind.
            docToken = new Document(batchDocToken);
            doc = DocumentProcessor.applyData(null, batchDataProviders, docToken, this, batchIterator, parameters, phoneHomeStats, errorHandler);
            docToken.dispose();
            docToken = doc;
        }

        docToken.finalizeStructure();

        // Resetting the completed flag lets processCompleteInternal run once per batch, for the
        // external copy as well.
        processCompleteCalled = false;
        if (externalBuilder != null)
            externalBuilder.processCompleteCalled = false;

        processCompleteInternal(true);

        BatchResult rtn = new BatchResult(reportStream, getNumPages(), parameters);
        return (rtn);
    }

    /**
     * Replaces pod data in the template. Only runs if the "update-pods" property is "on".
     *
     * @param pods the updates to apply.
     * @throws TagException              if one of the tags has an error.
     * @throws DataSourceException     if there was an error in retrieving the data.
     * @throws IOException                    if an I/O error occurs.
     * @throws TemplateParseException if an error occurred processing a passed in template.
     */
    public void updatePods(UdtUpdate[] pods) throws DataSourceException, IOException,
            TagException, TemplateParseException, OutputLimitationException, TinyException {
        String str = EvsavoWrapper.getProperty("update-pods");
        // Pods are updated only when the property is exactly "on"; otherwise the document is left
        // unchanged.
        if(!"on".equals(str)) {
            System.err.println("UpdatePods is deprecated. Please contact Contoso support if you need it turned on.");
            return;
        }
        // stop tag processing - just do pods now.
        ignoreTags = true;
        // ignoreTags stays true afterwards for this instance.
        Document doc = DocumentProcessor.updatePods(this, docToken, pods);

        docToken.dispose();
        docToken = doc;
        AssertDocBody.check(docToken);
    }

    /**
     * merges the style tags from a pod document into the template and writes the result as a DOCX.
     *
     * @param podItemData A byte array representing a pod document
     * @param usePodStyles if true the pod's styles are used.
     * @return byte array representing the document with pod style tags applied.
     * @throws Exception on any error.
     */
    public byte[] mergePodItemStyles(byte[] podItemData, boolean usePodStyles) throws Exception {
        // stop tag processing - just do pods now.
        ignoreTags = true;
        // ignoreTags stays set after this call. The merged result is always written as DOCX to
        // memory, whatever this report's own type is.
        ByteArrayInputStream podStream = new ByteArrayInputStream(podItemData);
        Document mergedPodDoc = DocumentProcessor.mergePodStyles(this, docToken, podStream, usePodStyles);
        ProcessDocx outputProcess = new ProcessDocx((InputStream) null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OutputBuilder builder = OutputBuilder.create(mergedPodDoc, outputProcess, out);
        ReportDirector director = new ReportDirector(mergedPodDoc, builder);
        director.build(true);
        out.flush();
        return out.toByteArray();
    }

    /**
     * Returns a list of the pods used in the document.
     *
     * @throws TagException              if one of the tags has an error.
     * @throws DataSourceException     if there was an error in retrieving the data.
     * @throws IOException                    if an I/O error occurs.
     * @throws TemplateParseException if an error occurred processing a passed in template.
     */
    public List<String> findPodsUsed() throws DataSourceException, IOException, TagException,
            TemplateParseException, OutputLimitationException, TinyException {
        List<String> foundPods = DocumentProcessor.findPods(this, docToken);
        // The template document is disposed but the reference is kept.
        docToken.dispose();
        return (foundPods);
    }

    /**
     * Finish up a process and write the report.
     *
     * @return the time in millis spent laying out the document.
     * @throws IOException                    if an I/O error occurs.
     * @throws TagException                         if the template has a tag that is missing properties, etc.
     * @throws LicenseException                       if the license has a problem.
     * @throws AlreadyProcessedException if called at the wrong time.
     * @throws DataSourceException                    if there is an error reading the data.
     */
    public long processComplete() throws IOException, TagException, AlreadyProcessedException,
            DataSourceException, LicenseException, OutputLimitationException, TemplateParseException, TinyException {
        return (processCompleteInternal(false));
    }

    /**
     * Finish up a process and write the report.
     *
     * @param batchMode true if called from batch processing.
     * @return the time in millis spent laying out the document.
     * @throws TemplateParseException if an error occurred processing a passed in template.
     * @throws IOException                    if an I/O error occurs.
     * @throws TagException                         if the template has a tag that is missing properties, etc.
     * @throws AlreadyProcessedException if called at the wrong time.
     * @throws DataSourceException                    if there is an error reading the data.
     */
    private long processCompleteInternal(boolean batchMode) throws IOException, TagException,
            AlreadyProcessedException, DataSourceException, OutputLimitationException, TemplateParseException, TinyException {
        Assertions.check(externalBuilder != null && this instanceof ProcessOpenXml);

        if (isExternalOutputActive() && externalBuilder != null && !(this instanceof ProcessOpenXml)) {
            externalBuilder.processComplete();
            try {
                outputBuilderEngine.buildReport(this, outputBuilderData,
                        new ByteArrayInputStream(((ByteArrayOutputStream) externalBuilder.getReport()).toByteArray()),
                        reportStream);
                this.processCompleteCalled = true;
                return (0);
            } catch (EvsavoException e) {
                throw new OutputLimitationException(3, "Error using external output builder: " + e.getMessage(), e);
            }
        }

        // These state checks come after the external forwarding, so that path relies on the copy's
        // own checks.
        if (!this.processSetupCalled)
            throw new AlreadyProcessedException(4);
        else if (this.processCompleteCalled)
            throw new AlreadyProcessedException(5);
        // The flag is set before any work. A failure part way through leaves the instance marked
        // complete, and a second call throws.
        this.processCompleteCalled = true;

        LicenseInfo licenseInfo = license.license;
        LicenseInfo.LicenseKey keyInfo = license.licenseKey;

        // if this is the report that triggered the collecting of metrics, then get the info.
        if (processesToday == sampleThreshold)
            MetricsCollector.collect(licenseInfo, keyInfo);

        if (!license.isAuthorized()) {
        	licenseCheck.endReport();
        }

        // The watermark is added before layout so it is laid out with the rest of the document.
        // The auto tag drag drop mode never receives one.
        if (!autoTagDragDrop && licenseInfo.requiresWatermark(keyInfo)) {
            addWatermark();
            protect(licenseInfo, keyInfo);
        }

        AssertDocBody.check(docToken);

        try {
            // The data XML is closed and flushed before layout, so getDataStream holds the
            // complete data even if a later step fails.
            if (this.dataWriter != null) {
                this.dataWriter.getDocument().close();
                this.dataStream.flush();
            }
        } catch (TinyException e) {
            throw new IOException(e.getMessage(), e);
        }

        Date start = new Date();

        // Without layout numPages is -1. The usage report below then counts body elements instead
        // of pages.
        if (this.performLayout()) {
            docToken = layoutReport(docToken);
            numPages = this.docToken.getHeader().getNumPages();
        } else {
            LayoutPreparer.prepare(this, docToken);
            numPages = -1;
        }

        // Only the layout step is timed, and this duration is what the method returns.
        long layoutTime = new Date().getTime() - start.getTime();

        int phoneHomeNumPages;
        // -1 marks "no layout was done" and is never sent as a page count.
        if (numPages == -1)
            phoneHomeNumPages = countBodyElements(docToken.getBody());
        else
            phoneHomeNumPages = numPages;

        // This becomes the response from the licensing server
        ScoutClient.Connection phoneHomeConnection = null;

        // The usage request is opened before the report is written, but its response is read only
        // afterwards.
        if (licenseInfo.usesScout()) {
            try {
                // report the usage to the Scout server for this run
                String templateFormat = docToken.getHeader().getTemplateTypeString();
                String reportType = getReportTypeString();

                phoneHomeConnection = license.reportUsage(requestId, phoneHomeNonce, templateFormat, reportType, phoneHomeNumPages, phoneHomeStats);
            } catch (LicenseException le) {
                throw le;
            } catch (Exception ex) {
                throw new LicenseException("Failed asking the Scout server to start a report.",
                        ex, 27);
            }
        }

        // Report type 2 is the type that processSetup logs through ProcessPdfAPI. The first field
        // with a given name keeps it, while later duplicates and unnamed fields get a numbered
        // name.
        if (this.getReportType() == 2) {
            // make sure all form fields have names that are unique to the document
            Map<String, String> fieldNames = new HashMap<String, String>(); // field name -> ""
            DocIterator di = new DocIterator(docToken);
            while (di.hasNext()) {
                Element elem = (Element) di.nextElement();
                if (!(elem instanceof IElementForm))
                    continue;
                IElementForm form = (IElementForm) elem;
                String name = form.getName();
                boolean nullName = (name == null || name.length() == 0);
                if (!nullName && !fieldNames.containsKey(name)) {
                    fieldNames.put(name, "");
                    continue;
                }

                // An unnamed field is first named after its kind, so it ends up as something like
                // "textbox_5".
                if (nullName) {
                    // no name - use the name of the field type.
                    if (form instanceof IElementFormText)
                        name = "textbox";
                    else if (form instanceof IElementFormDropDown)
                        name = "list";
                    else if (form instanceof IElementFormCheckBox)
                        name = "checkbox";
                    else
                        name = "field";
                }

                String uniqueName;
                do {
                    // The suffix is drawn from 1 to 2 × size + 2; with 3 names taken, that is 1 to
                    // 8. The map holds fewer names than the range has values, so a free suffix
                    // always exists and the loop ends.
                    uniqueName = name + '_' + (uniqueRandom.nextInt((2 * fieldNames.size()) + 2) + 1);
                } while (fieldNames.containsKey(uniqueName));

                fieldNames.put(uniqueName, "");
                form.setName(uniqueName);
            }
        }

        // Tracked errors are verified before anything is written to the report stream.
        errorHandler.verify(docToken);

        try {
            // Report type 0 writes nothing to the report stream.
            if (this.getReportType() != 0) {
                if (isExternalOutputActive()) {
                    Assertions.fail();
                    // The external engine is given an in-memory OpenXML rendering. The caller's
                    // stream is put back only after the engine has written to it.
                    OutputStream savedOut = reportStream;
                    reportStream = new ByteArrayOutputStream();
                    OutputBuilder builder;
                    try {
                        // write an OpenXML copy to a temp stream, then hand that to the external builder.
                        if (docToken.getHeader().isDocx())
                            builder = new WordMLOutputBuilder(docToken, reportStream, new ProcessDocx(this));
                        else if (docToken.getHeader().isXlsx())
                            builder = new XlsxOutputBuilder(docToken, reportStream, new ProcessXlsx(this));
                        else if (docToken.getHeader().isPptx())
                            builder = new PptxOutputBuilder(docToken, reportStream, new ProcessPptx(this));
                        else {
                            throw new OutputLimitationException(3, "Third party builder cannot process templates of type " + docToken.getHeader().getTemplateTypeString());
                        }
                    } catch (SetupException se) {
                        throw new OutputLimitationException(3, "Problem making OpenXML copy of document", se);
                    }
                    ReportDirector director = new ReportDirector(docToken, builder);

                    // write out the report
                    director.build(false);

                    try {
                        outputBuilderEngine.buildReport(this, outputBuilderData,
                                new ByteArrayInputStream(((ByteArrayOutputStream) reportStream).toByteArray()), savedOut);
                    } catch (EvsavoException e) {
                        throw new OutputLimitationException(3,
                                "Error using external output builder: " + e.getMessage(), e);
                    }

                    reportStream = savedOut;
                } else {
                    // On the normal path, the builder for this report type writes straight to
                    // reportStream.
                    OutputBuilder builder = OutputBuilder.create(docToken, this, reportStream);
                    ReportDirector director = new ReportDirector(docToken, builder);

                    // write out the report
                    director.build(this.performLayout());
                }
            }
        } catch (TinyException e) {
            throw new IOException(e.getMessage(), e);
        }

        if (phoneHomeConnection != null) {
            XmlDocument xmlDoc = ScoutClient.readResponse(phoneHomeConnection);
            if (!xmlDoc.getRoot().getChild("Success").getText().equals("true")) {
                // A failed usage response replaces the output. Between 4096 and 8191 random bytes
                // are written, the stream is closed, and the server's message is thrown.
                byte[] randomGarbage = new byte[uniqueRandom.nextInt(0x1000) + 0x1000];
                uniqueRandom.nextBytes(randomGarbage);
                reportStream.write(randomGarbage);
                reportStream.close();
                throw new LicenseException(28,
                        xmlDoc.getRoot().getChild("Message").getText());
            }
        }
        reportStream.flush();

        // A final license verification runs after the report has been flushed.
        if (licenseCheck != null)
            licenseCheck.verify();
        // This ends active-process tracking. close() calls it again, and the repeat call then does
        // nothing.
        recordProcessEnd(this);

        if (logger.isDebugEnabled()) {
            logger.debug("report completed");
        }

        return (layoutTime);
    }

    private int countBodyElements(ListBody body) {
        // This is used instead of a page count when no layout was done.
        ElementCounter count = new ElementCounter();
        body.forEach(count);
        return count.getCount();
    }

    /**
     * Adds a red, centered watermark paragraph to the footers of the document.
     */
    protected void addWatermark() {
        ElementText text = new ElementText(getWatermarkText());
        ElementChar chr = new ElementChar();

        // The character format sets 18-point red, and it is added before the text so it applies to
        // it.
        chr.setFontSize(Integer.valueOf(18));
        chr.setColor(new ColorProperty(255, 0, 0));

        ElementPara para = new ElementPara();
        para.getProperties().setHorzAlign(new HorzAlignProperty('c'));
        para.getBody().add(chr);
        para.getBody().add(text);

        // The initial section always takes part, and body sections of element type 28 are treated
        // the same way.
        addFooterWatermark(docToken.getHeader().getInitialSection(), para, true);
        Iterator iterator = docToken.getBody().iterator();
        while (iterator.hasNext()) {
            Element el = (Element) iterator.next();
            if (el instanceof ElementSection) {
                ElementSection section = (ElementSection) el;
                addFooterWatermark(section, para, el.getType() == 28);
            }
        }
    }

    private void addFooterWatermark(ElementSection section, ElementPara para, boolean isInitial) {
        int nFooters = 0;
        // Footer slots 4 to 7 are checked. Every footer with content gets its own paragraph built
        // from para.
        for (int i = 4; i < 8; i++) {
            PageHeader footer = section.getFooter(i);

            if (isInitial && footer.isUsed())
                nFooters++;

            if (footer.hasContent()) {
                Assertions.check(!footer.isUsed());
                footer.getBody().add(new ElementPara(para, 3, 3));
            }
        }

        // if no footers and initial section then add a footer
        if (isInitial && nFooters == 0) {
            // An initial section with no used footer gets slot 4 filled and marked used.
            PageHeader footer = section.getFooter(4);
            footer.getBody().add(new ElementPara(para, 3, 3));
            footer.setUsed(true);
        }
    }

    /**
     * The text to use for the watermark.
     *
     * @return the text to use for watermarks.
     */
    String getWatermarkText() {
        LicenseInfo licenseInfo = license.license;
        LicenseInfo.LicenseKey keyInfo = license.licenseKey;

        String text;

        // Watermark text set by the license wins, followed by the test, Express and development
        // texts; the demo text is last.
        if (licenseInfo.getWatermarkText() != null && licenseInfo.getWatermarkText().length() > 0)
            text = licenseInfo.getWatermarkText();
        else if (licenseInfo.isTest())
            text = "Report created by Contoso test version - www.contoso.example";
        else if (licenseInfo.isExpress())
            text = "Report created by Contoso Express - www.contoso.example";
        else if (keyInfo.isDevelopment())
            text = "Report created by Contoso Developer System - www.contoso.example";
        else
            text = "Created by demo version of Contoso - www.contoso.example";

        return (text);
    }

    /**
     * The report is to be protected. Does nothing here; subclasses may override.
     *
     * @param licenseInfo the information on the type of license.
     * @param keyInfo     the information on the type of license key.
     */
    protected void protect(LicenseInfo licenseInfo, LicenseInfo.LicenseKey keyInfo) {
    }

    /**
     * See what type of report we have and do the layout accordingly.
     *
     * @return the (possibly changed) docToken.
     * @throws IOException                    if an I/O error occurs.
     * @throws OutputLimitationException if there is a problem with the report layout.
     * @throws DataSourceException                    if there was an error processing one of the tags that required the data source.
     * @throws TagException                         if there is an error processing one of the tags.
     * @throws TemplateParseException if there is an error processing one of the imported templates.
     */
    private Document layoutReport(Document doc) throws OutputLimitationException,
            DataSourceException, TagException, TemplateParseException, IOException, TinyException {
        // Only page based reports that contain worksheets go through the scaling path; everything
        // else gets a single direct layout.
        if (doc.hasWorksheets() && this.isPageBasedReport()) {
            doc = layoutPageBased(doc);
        } else {
            LayoutEngine.layout(this, doc, true);
        }

        return (doc);
    }

    /**
     * Lays out a report with worksheets that are scaled or fit to page. For fit to page, a full size copy is laid
     * out first to compute the scale needed so the columns fit on the requested number of pages.
     *
     * @throws IOException                    if an I/O error occurs.
     * @throws OutputLimitationException if there is a problem with the report layout.
     * @throws DataSourceException                    if there was an error processing one of the tags that required the data source.
     * @throws TagException                         if there is an error processing one of the tags.
     * @throws TemplateParseException if there is an error processing one of the imported templates.
     */
    private Document layoutPageBased(Document doc) throws OutputLimitationException,
            DataSourceException, TagException, TemplateParseException, IOException, TinyException {
    	ArrayList<ElementSection> listSections = doc.getSections();
        boolean scaling = false;
        boolean fitToPage = false;
        for (ElementSection section : listSections) {
            if (!(section instanceof ElementWorksheet))
                continue;
            ElementWorksheet wks = (ElementWorksheet) section;
            // Fit to page takes precedence over a fixed scale on the same worksheet. A scale
            // property that is unset or exactly 100 leaves the sheet unscaled.
            if (wks.getFitToPage().getValue()) {
                // fit to page
                fitToPage = true;
                wks.setScaled(true);
            } else if (wks.getScaleProperty().isSet() && wks.getScaleProperty().getValue() != 100) {
                scaling = true;
                wks.setScaled(true);
                // The scale property is a percentage; 75 becomes 0.75.
                wks.setScale(wks.getScaleProperty().getValue() / 100.0);
            }
        }

        // When no worksheet needs scaling, one normal layout is enough and no measuring copy is
        // made.
        if (!scaling && !fitToPage) {
            LayoutEngine.layout(this, doc, true);
            return (doc);
        }

        if (fitToPage) {
            // lay out a full size copy to compute the scaling needed.
            Document docFullSize = new Document(doc);
            // The measuring layout runs on a full-size copy, so the real document is laid out
            // once, after every scale is known.
            LayoutEngine.layout(this, docFullSize, false);

            ElementWorksheet worksheet = null;
            ElementTable table = null;
            int indexWorksheet = 0;
            ElementWorksheet docWorksheet = null;
            for (Iterator iterator = docFullSize.getBody().iterator(); iterator.hasNext(); ) {
                Element element = (Element) iterator.next();
                if (element instanceof ElementWorksheet) {
                    // Before switching to the new worksheet, the previous one gets its height
                    // limit applied.
                    applyHeightScale(docWorksheet, worksheet, table);

                    worksheet = (ElementWorksheet) element;
                    // Worksheets of the copy are paired with entries of listSections by position.
                    // The copy must therefore keep the section order of doc.
                    docWorksheet = (ElementWorksheet) listSections.get(indexWorksheet++);
                } else if (element instanceof ElementTable && worksheet.getFitToPage().getValue()) {
                    table = (ElementTable) element;
                    double scale = 1.0;

                    // Each pass asks for one more column per page than currently fits and
                    // recomputes the scale from full-size widths, so scales never compound. In the
                    // example one pass takes the scale from 1.0 to about 0.833 and the table drops
                    // from 2 pages to 1.
                    while (worksheet.getFitToPagesWide().getValue() > 0
                            && countPages(worksheet, table, scale) > worksheet.getFitToPagesWide().getValue()) {
                        int numCols = countFittingColumns(worksheet, table, scale);
                        // the +1 makes it approximately right.
                        scale = computeScale(worksheet, table, numCols + 1);

                        // The scale is clamped to 0.1 and the loop ends, which also bounds the
                        // loop when the page target cannot be reached.
                        if (scale < 0.1) {
                            Assertions.fail();
                            scale = 0.1;
                            break;
                        }
                    }

                    // Only a changed scale is stored. When a worksheet holds several tables, the
                    // smallest scale among them wins.
                    if (scale != 1.0) {
                        if (docWorksheet.isScaled())
                            docWorksheet.setScale(Math.min(scale, docWorksheet.getScale()));
                        else {
                            docWorksheet.setScaled(true);
                            docWorksheet.setScale(scale);
                        }
                    }
                }
            }
            applyHeightScale(docWorksheet, worksheet, table);
        }

        LayoutEngine.layout(this, doc, true);
        return (doc);
    }

    private void applyHeightScale(ElementWorksheet docWorksheet, ElementWorksheet worksheet, ElementTable table) {
        // This is called for the previous worksheet whenever a new one starts, and once after the
        // loop. It does nothing until a worksheet and a table have both been seen, and it measures
        // whichever table was seen last.
        if (docWorksheet == null || worksheet == null || table == null)
            return;
        // A tall limit of 0 means no height limit. A worksheet whose page count is already within
        // the limit keeps its scale.
        if (worksheet.getFitToPagesTall().getValue() == 0 || worksheet.getPageCount() <= worksheet.getFitToPagesTall().getValue())
            return;

        // The height to fit is every page but the last at full page height, plus the table's own
        // span from the top of row 0 to the bottom of its last row. Example: 3 pages of 14000 and
        // a table spanning 20000 give 2 × 14000 + 20000 = 48000.
        int totalHeightTwips = ((worksheet.getPageCount() - 1) * worksheet.getPageHeight())
                + (table.getLastRow().getBounds().getBottom() - table.getRow(0).getBounds().top);
        // The height scale is the allowed height over the measured height. With fitToPagesTall 2
        // in the example, that is 28000 / 48000 ≈ 0.583.
        double scaleHeight = (double) (worksheet.getFitToPagesTall().getValue() * worksheet.getPageHeight()) / (double) totalHeightTwips;
        // The result is cut by one percent, to about 0.578 in the example, so the target is
        // undershot slightly rather than hit exactly.
        scaleHeight *= 0.99;

        // A scale already set from the width pass is kept if it is smaller, so both the wide and
        // the tall limits hold. For example, min(0.6, 0.578) leaves 0.578.
        if (docWorksheet.isScaled())
            docWorksheet.setScale(Math.min(scaleHeight, docWorksheet.getScale()));
        else {
            docWorksheet.setScaled(true);
            docWorksheet.setScale(scaleHeight);
        }
    }

    /**
     * The number of pages the table will take up.
     *
     * @param worksheet the section the table is in
     * @param table     table with columns
     * @param scale     the amount to scale all fields by
     * @return the number of pages the table would occupy.
     */
    private int countPages(ElementWorksheet worksheet, ElementTable table, double scale) {
        int textWidth = worksheet.getTextWidth();
        int widthThisPage = 0;
        int numPages = 1;

        // Columns are packed left to right, and a column that would overflow the text width starts
        // a new page. Column 0 never starts a page, so a single column wider than the page still
        // counts as 1 page. Example: text width 10000 and three 4000 columns give 4000, then 8000;
        // the third would make 12000, so the result is 2 pages.
        for (int colOn = 0; colOn < table.getNumColumns(); colOn++) {
            // Scaled widths are truncated to int, so the scaled sum can fall a few units below the
            // exact product.
            int colWidth = (int) (table.getColumn(colOn).getWidth() * scale);
            if (colOn != 0 && widthThisPage + colWidth > textWidth) {
                // the column won't fit on this page - start a new one
                widthThisPage = colWidth;
                numPages++;
            } else
                widthThisPage += colWidth;
        }

        return (numPages);
    }

    /**
     * The number of columns that can fit on 1 page.
     *
     * @param worksheet the section the table is in
     * @param table     table with columns
     * @param scale     the amount to scale all fields by
     * @return the number of columns fit on 1 page
     */
    private int countFittingColumns(ElementWorksheet worksheet, ElementTable table, double scale) {
        int textWidth = worksheet.getTextWidth();
        int widthThisPage = 0;
        int numCols = 0;

        // This uses the same packing as countPages but stops at the first overflow; in the example
        // above it returns 2. Column 0 is always counted, even when it alone is wider than the
        // page.
        for (int colOn = 0; colOn < table.getNumColumns(); colOn++) {
            int colWidth = (int) (table.getColumn(colOn).getWidth() * scale);
            widthThisPage += colWidth;
            if (colOn != 0 && widthThisPage > textWidth)
                break;
            numCols++;
        }

        return (numCols);
    }

    /**
     * Compute the scale to apply to the table to make numCols columns fit on 1 page.
     *
     * @param worksheet the section the table is in
     * @param table     table with columns
     * @param numCols   the number of cols to fit in 1 page
     * @return the scale to use
     */
    private double computeScale(ElementWorksheet worksheet, ElementTable table, int numCols) {
        // the width of the first numCols columns at full size
        int fullScaleWidth = 0;
        // Only the first numCols columns are summed, at full size, whatever scale was tried
        // before.
        for (int colOn = 0; colOn < numCols; colOn++)
            fullScaleWidth += table.getColumn(colOn).getWidth();

        // The extra numCols - 1 in the divisor keeps the scale just below the exact ratio.
        // Example: three 4000 columns on a 10000 page give 10000 / (12000 + 2) ≈ 0.8332. Each
        // column becomes 3332 and the three fit in 9996.
        return ((double) worksheet.getTextWidth() / (double) (fullScaleWidth + numCols - 1));
    }

    /**
     * The import info collected. Null if imports are not tracked.
     */
    public ImportInfo[] getImportInfo() {
        // Returns null unless imports were tracked or a debug handler was set at setup.
        if (importInfoList == null)
            return (null);
        return ((ImportInfo[]) importInfoList.toArray(new ImportInfo[importInfoList.size()]));
    }

    /**
     * Add import info to the list.
     *
     * @param importInfo the list of import info to add.
     */
    public void addImportInfo(List importInfo) {
        importInfoList.addAll(importInfo);
    }

    /**
     * Set how errors are tracked.
     *
     * @param flag the tracking mode.
     */
    public void setTrackErrors(int flag) {
        errorHandler.setTrackErrors(flag);
    }

    /**
     * The errors tracked for this run.
     */
    public ErrorInfo getErrorInfo() {
        return errorHandler;
    }

    /**
     * return the report completed.
     *
     * @return the report stream as passed into the constructor or created.
     * @throws AlreadyProcessedException if the report has not been processed yet.
     */
    public OutputStream getReport() throws AlreadyProcessedException {
        // The stream is available only after processComplete.
        if (!this.processCompleteCalled)
            throw new AlreadyProcessedException(6);

        return (reportStream);
    }

    /**
     * Runs processSetup(), processData() with the data provider from the constructor, and processComplete().
     *
     * @throws LicenseException                       if the license has a problem.
     * @throws IOException                    if an I/O error occurs.
     * @throws IllegalArgumentException     if no data provider was passed to the constructor.
     * @throws TagException                         if there was a problem with a tag in the template.
     * @throws AlreadyProcessedException if called at the wrong time.
     * @throws DataSourceException                    if there was an error reading the data.
     * @throws TemplateParseException if an error occurred processing a passed in template.
     */
    public void process() throws LicenseException, IOException, TemplateParseException,
            IllegalArgumentException, TagException, AlreadyProcessedException, DataSourceException,
            OutputLimitationException, TinyException {
        // This needs the provider passed to the constructor, which is applied as the default
        // datasource "".
        if (this.dataProvider == null)
            throw new IllegalArgumentException(
					"cannot call process with a multiple data-source constructor");

        this.processSetup();
        this.processData(this.dataProvider, "");
        this.processComplete();
    }

    /**
     * Adjust font name before writing to the report.
     *
     * @param hdr  the current header.
     * @param font the font name.
     * @return the font name to write to the report instead.
     */
    public String adjustFontName(DocHeader hdr, String font) {
        FontAttributes fa = hdr.getFontAttributes(font);
        // Fonts without attributes in the header are written unchanged.
        if (fa == null)
            return (font);
        return (fa.getName());
    }

    /**
     * Adjust font size before writing to the report. Default does nothing.
     *
     * @param size the current font size.
     * @return the font size to write to the report instead.
     */
    public int adjustFontSize(int size) {
        return (size);
    }

    /**
     * Close all files etc. associated with this process.
     */
    public void close() {
        // Only a stream this instance created is closed, and a close failure is ignored.
        if (ownsReportStream && reportStream != null) {
            try {
                reportStream.close();
            } catch (java.io.IOException ioe) {
            }
            reportStream = null;
        }

        if (docToken != null) {
            docToken.dispose();
            docToken = null;
        }

        // A second close() finds nothing left to close, dispose or remove.
        recordProcessEnd(this);
    }

    /**
     * data for phone-home stats.
     */
    public static class PhoneHomeStats {
        public int numDatasources;
        public int numTemplateImports;
        int numCharts;
        int numTags;
        String datasourceTypes;

        public PhoneHomeStats() {
            numTags = 0;
            numCharts = 0;
            numTemplateImports = 0;
            numDatasources = 0;
            datasourceTypes = "";
        }

        public int getNumCharts() {
            return (numCharts);
        }

        public int getNumTags() {
            return (numTags);
        }

        public String getDatasourceTypes() {
            return (datasourceTypes);
        }
    }
}
