/*
 * Runs one report from a template. The constructors record the template stream, an optional
 * datasource and the output stream. processSetup checks the license and parses the template into a
 * Document, processData merges datasources into that document, and processComplete lays it out or
 * evaluates it before handing it to an OutputBuilder or an external builder that writes the output
 * stream. Flags (setupDone, dataProcessed, processBatchInitCalled, processCompleteCalled) enforce
 * this call order, and batchSetup followed by repeated batchNext can replace processData. Static
 * state shared by every instance holds the one-time engine setup, a cache of validated licenses
 * keyed by license text, a per-day run counter and a count of reports loading templates, while
 * each report keeps its own settings in its ReportProperties.
 */
package net.evsavo.xmlreport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.evsavo.chart.ChartProvider;
import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.debug.IDebugHandler;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.HorzAlignProperty;
import net.evsavo.document.LangProperty;
import net.evsavo.document.PageHeader;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementHeader;
import net.evsavo.document.element.ElementHeaderEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPdf;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.IElementFormCheckBox;
import net.evsavo.document.element.IElementFormDropDown;
import net.evsavo.document.element.IElementFormText;
import net.evsavo.env.DataConnectionException;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.EquationException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.EvsavoException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.server.LicenseServer;
import net.evsavo.env.xml.XmlWriters;
import net.evsavo.format.FormatDetector;
import net.evsavo.format.IOutputBuilderEngine;
import net.evsavo.format.OutputBuilder;
import net.evsavo.format.ReportSource;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.htm.parse.HtmlParser;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.DefaultOutputBuilder;
import net.evsavo.util.KeyWrapper;
import net.evsavo.util.License;
import net.evsavo.util.LicenseException;
import net.evsavo.util.ServerResponse;
import net.evsavo.util.StreamUtil;
import net.evsavo.util.TextUtils;
import net.evsavo.util.count.BodyCounter;
import net.evsavo.util.types.InstantFormatter;
import net.evsavo.util.types.ParamValue;
import net.evsavo.util.xmlout.DataDocument;
import net.evsavo.util.xmlout.DataElement;
import net.evsavo.xmlreport.errorhandling.ErrorHandler;
import net.evsavo.xmlreport.errorhandling.ErrorInfo;

/**
 * Run a report. There are different types based on the target report type. Create the appropriate object based
 * on what type of report you want to create and call process() on it.
 */
public abstract class ProcessReport implements ProcessReportAPI {
    private static final net.evsavo.env.Logger logger = net.evsavo.env.Logger.getLogger(ProcessReport.class);

    /**
     * Shared generator for the one-in-a-hundred draw (nextInt(100) == 3) in processSetup that
     * refuses a development license used past twice its daily limit.
     */
    private static final java.util.Random random = new java.util.Random();

    @SuppressWarnings("unused")
    private static final int statusOk = 1;

    @SuppressWarnings("unused")
    private static final int statusNone = 0;

    // build number of this version.
    @SuppressWarnings("unused")
    private static final int buildNumber = 125;

    /**
     * Check-in intervals in hours. getLicenseForReport applies the same values as literals: 4
     * hours after a successful API-key check, 1 hour after a failed contact that falls back to a
     * cached license.
     */
    public static final int NUM_HOURS_BETWEEN_LICENSE_CHECK_INS = 4;
    public static final int NUM_HOURS_BETWEEN_LICENSE_CHECK_INS_PREV_FAILED = 1;

    // hours a license may run without reaching the license server.
    @SuppressWarnings("unused")
    private static final int maxHoursWithoutCheckIn = 24;

    /**
     * Template type codes stored in the document header. processSetup checks the DOCX/DOCM,
     * XLSX/XLSM and PPTX/PPTM pairs against the license template bits, and clean() uses them to
     * choose the report class. Macro variants share the plain type's handling in both switches.
     */
    public static final int TEMPLATE_TYPE_UNKNOWN = 0;
    public static final int TEMPLATE_TYPE_HTML = 3;
    public static final int TEMPLATE_TYPE_DOCX = 8;
    public static final int TEMPLATE_TYPE_XLSX = 9;
    public static final int TEMPLATE_TYPE_PPTX = 10;
    public static final int TEMPLATE_TYPE_XLSM = 11;
    public static final int TEMPLATE_TYPE_DOCM = 12;
    public static final int TEMPLATE_TYPE_PPTM = 13;

    /**
     * Builds a report with empty properties and no streams, document or license. It does not call
     * loadState or initialize, which is why setup() can use it for its probe report without
     * re-entering itself.
     */
    protected ProcessReport() {
        properties = new ReportProperties();
    }

    public static int getVersionMajor() {
        return 21;
    }

    public static int getVersionMinor() {
        return 1;
    }

    public static int getVersionRelease() {
        return 0;
    }

    /**
     * The first three parts match getVersionMajor/Minor/Release. Packed as major << 16 | minor <<
     * 8 | release, the same parts give 21 × 65536 + 1 × 256 + 0 = 1376512, the value
     * getLicenseForReport compares license versions against.
     */
    public static String getVersion() {
        return "21.1.0.125";
    }

    /**
     * Returns the company/individual this is licensed to.
     */
    public String getCompany() {
        // Returns an empty string rather than null while no license has been resolved, either
        // before processSetup or when the wrapper holds no parsed license.
        if ((licenseWrapper == null) || (licenseWrapper.license == null))
            return "";

        return licenseWrapper.license.getCompany();
    }

    /**
     * Returns the number of pages allowed in reports processed by this server. This will return 0 if there is not a
     * limit.
     */
    public int getMaxReportPages() {
        // Resolves the license quietly on first use if no constructor or processSetup has done so.
        // This throws LicenseException when no license text can be found.
        if (licenseWrapper == null)
            licenseWrapper = getLicenseForReport(true, userLicense);

        // A license without key (1, 3) yields 0, which callers read as no page limit.
        License.Key key = licenseWrapper.license.getKey(1, 3);
        return (key == null) ? 0 : key.getMaxPages();
    }

    int getLicenseCount() {
        // Returns licenseKey.getLicenseType() of the resolved key. licenseWrapper must already be
        // set by a constructor or by processSetup, otherwise this throws NullPointerException.
        return licenseWrapper.licenseKey.getLicenseType();
    }

    // how tags are written to the generated report.
    @Override
    public int getWriteTags() {
        // Stored through getApiInt/setApiInt under "write.tags". clean() passes its tagStyle
        // argument here before processSetup.
        return getProperties().getApiInt("write.tags");
    }

    /**
     * Determines how tags will be output in the generated report. This also determines whether check boxes & drop
     * down boxes will be output to the report as fields or plain text.
     *
     * @param tagStyle the tag style.
     */
    @Override
    public void setWriteTags(int tagStyle) {
        getProperties().setApiInt("write.tags", tagStyle);
    }

    @Override
    public void setTemplateVersion(int version) {
        // Plain int property. clean() sets it only when it is given a positive version, so 0 or a
        // negative value leaves the default in place.
        getProperties().set("report.template.version", version);
    }


    @Override
    public int getTemplateVersion() {
        return getProperties().getInt("report.template.version");
    }

    // keep the pod framing in the generated output.
    private boolean preservePodFraming = false;

    /**
     * If true, leave the wrapping in the generated POD doc.
     **/
    @Override
    public boolean isPreservePodFraming() {
        // Kept in a field rather than in ReportProperties, so the copy constructors, which copy
        // the properties and a few named fields, always start the copy with false.
        return this.preservePodFraming;
    }

    @Override
    public void setPreservePodFraming(boolean preserve) {
        this.preservePodFraming = preserve;
    }

    /**
     * Returns true if tracking imported files.
     */
    @Override
    public boolean isTrackImports() {
        // Read once in processSetup to decide whether importInfoList is created. A debug handler
        // also creates the list.
        return getProperties().getBoolean("report.track-imports");
    }

    /**
     * Tells ProcessReport to keep track of template imports, so that getImportInfo will return the information. This
     * must be set before calling processSetup().
     *
     * @param trackImports - set to true if you want to track imports
     */
    @Override
    public void setTrackImports(boolean trackImports) {
        // Once setupDone is true the import list has already been created or skipped, so a later
        // change could not take effect; the guard makes that an error instead.
        if (setupDone)
            throw new IllegalArgumentException("You must set TrackImports before calling processSetup()");

        getProperties().set("report.track-imports", trackImports);
    }

    // If true (default is false) remove the formatting that is not used in the output report.
    @Override
    public void setRemoveUnusedFormats(boolean remove) {
        // Read only when processSetup calls loadTemplate, where it is passed to
        // RelateNodeVisitor.process. Changing it after setup has no effect on the loaded document.
        getProperties().set("report.remove-unused-formats", remove);
    }

    @Override
    public boolean isRemoveUnusedFormats() {
        return getProperties().getBoolean("report.remove-unused-formats");
    }

    // number of timeoutSeconds until report aborts (0=do not abort)
    private int timeoutSeconds = 0;

    // datetime at which to abort report (null=do not abort)
    private java.util.Date timeoutDate = null;

    // set to true if user has called abort
    private boolean aborted = false;

    /**
     * Set the amount of time (in seconds) to let the report run before aborting it. A value of 0 does
     * not abort the report.<P>
     *
     * @param seconds number of seconds to run report before aborting (0 = do not abort).
     */
    @Override
    public void setTimeout(int seconds) {
        // Only processSetup reads this, turning it into timeoutDate. Setting it after setup
        // therefore changes nothing, and a negative value, like 0, sets no deadline.
        this.timeoutSeconds = seconds;
    }

    /**
     * Returns the timeout value - see setTimeout().
     */
    @Override
    public int getTimeout() {
        return this.timeoutSeconds;
    }

    /**
     * Abort report. Sets the abort flag and throws a TimeoutException.<P>
     */
    public void abort() {
        // The flag is set before throwing so that every later checkTimeout call also throws.
        // TimeoutException code 1 here and in checkTimeout marks an abort, while code 0 marks a
        // passed deadline.
        this.aborted = true;
        throw new TimeoutException(1);
    }

    // flags indicating metadata to copy from template to report.
    @Override
    public int getCopyMetadata() {
        // Returns 0 whatever setCopyMetadata was given, because setCopyMetadata stores nothing.
        // The no-argument processSetup therefore does not add metadata bit 1 through this path;
        // getTemplateMetrics sets metadataFlags directly instead.
        return 0;
    }

    /**
     * Flags indicating metadata to copy from template to report.
     */
    @Override
    public void setCopyMetadata(int copy) {
    }

    /**
     * Method to control auto-hyphenation of the document.
     *
     * @return the hyphenation mode.
     */
    @Override
    public int getHyphenate() {
        net.evsavo.env.Assertions.trap();
        return properties.getApiInt("report.hyphenate");
    }

    /**
     * The hyphenate setting to use. The passed in mode must be 0, 1 or 2.
     */
    @Override
    public void setHyphenate(int mode) {
        net.evsavo.env.Assertions.trap();

        // Accepts 0 to 2 inclusive. For example, 3 or -1 throws IllegalArgumentException before
        // anything is stored, so the previous mode stays.
        if ((mode < 0) || (mode > 2))
            throw new IllegalArgumentException("setHyphenate(" + mode + ") must be a value of 0, 1, or 2");

        properties.setApiInt("report.hyphenate", mode);
    }


    /**
     * Returns true if the document layout is to be performed for this report.
     */
    public boolean performLayout() {
        // An external builder takes precedence when it is enabled, set and accepts this report; in
        // that case no layout is done, even for page-based reports. Otherwise layout runs when the
        // layout.document property is on or the subclass reports page-based output.
        // completeInternal calls this once to choose between layout and evaluation and again to
        // tell the director how to build.
        if (canUseExternalBuilder())
            return false;

        return (isLayoutDocument() || isPageBasedReport());
    }

    private boolean canUseExternalBuilder() {
        // The conditions are evaluated left to right, so canBuild is asked only when the property
        // is on and a builder exists, and a null builder is never dereferenced.
        return isUseExternalOutputBuilder()
                && (this.outputBuilder != null)
                && this.outputBuilder.canBuild(this);
    }

    /**
     * True if this is going to be a layout document. A layout document is a virtual document - the engine creates
     * breaks in the document and determines the pages that it would naturally create in that environment.
     */
    @Override
    public boolean isLayoutDocument() {
        return getProperties().getBoolean("layout.document");
    }

    @Override
    public void setLayoutDocument(boolean layoutDocument) {
        getProperties().set("layout.document", layoutDocument);
    }


    @Override
    public int getHiddenMode() {
        net.evsavo.env.Assertions.trap(!TextUtils.isNullOrEmpty(getProperties().getString("report.hidden-mode")));

        return getProperties().getApiInt("report.hidden-mode");
    }

    /**
     * Set default behavior for hidden text in any output format.
     *
     * @param mode the hidden text mode.
     */
    @Override
    public void setHiddenMode(int mode) {
        net.evsavo.env.Assertions.trap(mode != 0);

        getProperties().setApiInt("report.hidden-mode", mode);
    }

    @Override
    public boolean isUseExternalOutputBuilder() {
        return getProperties().getBoolean("use.external.output.builder");
    }

    @Override
    public void setUseExternalOutputBuilder(boolean useExternalOutputBuilder) {
        getProperties().set("use.external.output.builder", useExternalOutputBuilder);
    }


    /**
     * An opaque object that buildReport passes unchanged to the output builder together with the
     * intermediate document bytes.
     */
    private Object outputBuilderData;

    @Override
    public Object getOutputBuilderData() {
        return this.outputBuilderData;
    }

    @Override
    public void setOutputBuilderData(Object outputBuilderData) {
        this.outputBuilderData = outputBuilderData;
    }

    // what format to write in the data file.
    private int dataMode = 0;

    /**
     * What format to write in the data file.<P>
     * NB. you may NOT set DataMode to embed the data and also call setDataStream.
     */
    @Override
    public int getDataMode() {
        return this.dataMode;
    }

    @Override
    public void setDataMode(int mode) {
        // Bit 0x10 is the embed mode named in the message. It cannot be combined with an
        // explicitly set dataStream, and setDataStream enforces the same rule from the other side,
        // so whichever of the two is set second throws.
        if (((mode & 0x10) != 0) && (dataStream != null))
            throw new IllegalArgumentException("You may not set the DataMode to DATA_MODE_EMBED and set the data stream");

        this.dataMode = mode;
    }

    // stream to write data to.
    private OutputStream dataStream;

    /**
     * Stream the data file is written to.
     */
    @Override
    public java.io.OutputStream getDataStream() throws java.io.IOException, AlreadyProcessedException {
        // Valid only after processComplete. dataWriter exists only when processSetup ran with a
        // non-zero dataMode, in which case a ByteArrayOutputStream was created if no stream had
        // been set.
        if (!processCompleteCalled)
            throw new AlreadyProcessedException(6);
        if (this.dataWriter == null)
            throw new IllegalArgumentException("You must set DataMode to get a data stream");
        return this.dataStream;
    }

    @Override
    public void setDataStream(java.io.OutputStream stream) {
        if ((dataMode & 0x10) != 0)
            throw new IllegalArgumentException("You may not set the data stream and set the DataMode to DATA_MODE_EMBED");
        this.dataStream = stream;
    }

    /**
     * Non-null only between a processSetup with non-zero dataMode and the end of the report.
     * completeInternal finishes its document and flushes dataStream.
     */
    private DataWriter dataWriter;

    /**
     * Returns null unless processSetup created a writer because dataMode was non-zero.
     */
    public DataWriter getDataWriter() {
        return dataWriter;
    }

    public boolean isIgnoreTags() {
        return ignoreTags;
    }

    /**
     * loadTemplate reads this flag to skip tag parsing, so it must be set before processSetup to
     * affect the parsed template.
     */
    public void setIgnoreTags(boolean ignore) {
        ignoreTags = ignore;
    }

    /**
     * Pairs the XML data document with its root element named "evsavo". processSetup builds it
     * when dataMode is non-zero, and completeInternal calls finish() on the document before the
     * report is built.
     */
    static class DataWriter {
        private final DataDocument document;
        private final DataElement root;

        @SuppressWarnings("unused")
        private DataWriter(DataDocument document, DataElement root) {
            this.document = document;
            this.root = root;
        }

        public DataDocument getDocument() {
            return document;
        }

        public DataElement getRoot() {
            return root;
        }
    }

    /**
     * Stops every cached license daemon, then asks the license server to return the machine for
     * each license that has a message GUID, waits a bounded time for the replies, and empties the
     * cache. Setting shutDown makes getLicenseForReport refuse all lookups. Clearing initialized
     * means a later setup() runs the full start again and clears shutDown.
     */
    public static synchronized void shutdown() {
        shutDown = true;
        initialized = false;
        // Each daemon is shut down in its own try block, so one failure is logged and the
        // remaining daemons are still stopped.
        for (KeyWrapper keyWrapper : licenseWrappers.values()) {
            try {
                net.evsavo.env.LicenseDaemon daemon = keyWrapper.getDaemon();
                if (daemon != null)
                    daemon.shutdown();
            } catch (Exception e) {
                logger.info("license shutdown", e);
            }
        }

        // All requests are sent before any reply is awaited. The map exists only to name the
        // license GUID when a wait fails.
        List<LicenseServer.Connection> listConnections = new ArrayList<>();
        Map<LicenseServer.Connection, String> mapIdToGuid = new HashMap<>();
        for (KeyWrapper keyWrapper : licenseWrappers.values()) {
            // A license without a message GUID has nothing to return to the server and is skipped.
            if (TextUtils.isNullOrEmpty(keyWrapper.license.getMessageGuid()))
                continue;
            try {
                String xml = String.format("<ReturnMachineRequest><MessageGuid>%s</MessageGuid></ReturnMachineRequest>",
                        keyWrapper.license.getMessageGuid());
                LicenseServer.Connection id = LicenseServer.send("v2/license/return_machine", xml);
                listConnections.add(id);
                mapIdToGuid.put(id, keyWrapper.license.getMessageGuid());
            } catch (Throwable e) {
                logger.info("license shutdown", e);
            }
        }

        // wait (a limited time) for the license server replies
        Instant giveUp = Instant.now().plusMillis(LicenseServer.replyTimeoutMillis);
        // Replies are awaited in the order the requests were sent. The deadline is tested before
        // each wait rather than during it, and any connections still queued once it passes are
        // abandoned and counted in the warning below.
        while (listConnections.size() > 0 && giveUp.isAfter(Instant.now())) {
            LicenseServer.Connection id = listConnections.get(0);
            try {
                LicenseServer.waitForReply(id);
            } catch (Throwable e) {
                logger.info(String.format("Error %s waiting on shutdown reply for key %s", e.getMessage(),
                        mapIdToGuid.get(id)), e);
            }
            // The connection is removed whether its wait succeeded or threw, so one failing reply
            // cannot keep the loop from advancing.
            listConnections.remove(0);
        }
        if (listConnections.size() > 0)
            logger.warn(String.format("It did not wait for a license server reply for %d licenses",
                    listConnections.size()));

        // With the cache empty, any later lookup has to create and validate a new KeyWrapper.
        licenseWrappers.clear();
        logger.info("Acme Reports has been unloaded. It can no longer be called.");
    }

    /**
     * Public entry point for the one-time engine setup with startup output. Repeated calls return
     * early once the engine is initialized.
     */
    public static void init() throws LicenseException, SetupException {
        setup(false);
    }

    /**
     * Resolves the license from the caller's text (parsed from its bytes in the platform charset)
     * or from the default resolver, then reuses a cached KeyWrapper when it is still valid.
     * Otherwise it creates a new wrapper, validates it against this engine and caches it. A cached
     * wrapper whose check-in is due can serve as a fallback for up to 24 hours after its last
     * check-in if creating a new one fails. When quiet is false, the license details are printed
     * with statLine.
     */
    protected KeyWrapper getLicenseForReport(boolean quiet, String userLicense) throws LicenseException {
        // A shut-down engine refuses every lookup until setup() runs again and clears shutDown.
        if (shutDown)
            throw new LicenseException(27, "Engine is shut down.");

        License license;
        if (!TextUtils.isNullOrEmpty(userLicense))
            license = License.parse((InputStream) new ByteArrayInputStream(userLicense.getBytes()), (String) null);
        else
            license = net.evsavo.env.LicenseResolver.getLicense();

        // Type 1 signals that no license text was found at all. setup() treats only this type as
        // non-fatal during its probe.
        if (license == null)
            throw new LicenseException(1, "License key was not set.");

        KeyWrapper fallbackKeyWrapper = null;
        // The cache is keyed by license text and shared by all reports and threads through the
        // ConcurrentHashMap.
        KeyWrapper keyWrapper = licenseWrappers.get(license.getKeyText());
        if (keyWrapper != null) {
            // An expired cached license is dropped, and the code below builds a new wrapper for
            // the same text.
            if (keyWrapper.license.isExpired()) {
                net.evsavo.env.Assertions.trap();
                licenseWrappers.remove(license.getKeyText());
            } else {
                // Wrappers that never need check-in are returned straight from the cache, without
                // any server contact.
                if (!keyWrapper.isCheckInRequired())
                    return keyWrapper;

                // Example: a last check-in at 10:00 sets a hard limit of 10:00 the next day.
                // Before that limit, the cached wrapper is returned while its next scheduled
                // check-in is still ahead; otherwise a new check is attempted and this wrapper is
                // kept as a fallback. After the limit there is no fallback.
                Instant mustCheckInBy = keyWrapper.getLastCheckIn().plus(24L, ChronoUnit.HOURS);
                if (Instant.now().isBefore(mustCheckInBy)) {
                    if (keyWrapper.getNextCheckIn().isAfter(Instant.now()))
                        return keyWrapper;
                    // can use this one if the license server cannot be reached
                    fallbackKeyWrapper = keyWrapper;
                }
            }
        }

        try {
            try {
                // KeyWrapper.create performs the fresh check. Its failure is tolerated only when a
                // fallback wrapper exists; otherwise the failure is printed and rethrown.
                keyWrapper = KeyWrapper.create(license);
            } catch (LicenseException le) {
                if (fallbackKeyWrapper == null) {
                    // Types 27 and 28 already carry a message, which is printed as is. Any other
                    // type prints the bad-license resource with the key text.
                    if (le.getType() != 27 && le.getType() != 28)
                        statLine(EvsavoReports.getResource("main.badLicense.$", license.getKeyText()), true);
                    else
                        statLine(le.getMessage(), true);
                    throw le;
                }
                // Clearing keyWrapper sends control to the fallback branch below.
                keyWrapper = null;
            }

            // With a fallback, the cached wrapper stays in use and the next check is due in 1 hour
            // rather than 4. Only the next check-in time moves, so the 24-hour limit still counts
            // from the last successful check-in.
            if (keyWrapper == null && fallbackKeyWrapper != null) {
                Instant mustCheckInBy = fallbackKeyWrapper.getLastCheckIn().plus(24L, ChronoUnit.HOURS);
                logger.warn("Communication with license server failed. Can continue with no communication until "
                        + InstantFormatter.format(mustCheckInBy));
                fallbackKeyWrapper.setNextCheckIn(Instant.now().plus(1L, ChronoUnit.HOURS));
                return fallbackKeyWrapper;
            }

            // Validates the key; a failure here goes through the outer catch blocks, which remove
            // the license from the cache.
            keyWrapper.licenseKey.validate();
            // When running as the REST server, the key must have target type 7 or license type 7,
            // or the license must carry key (7, 3); otherwise it is refused with type 13.
            if (License.isRestServer() && keyWrapper.licenseKey.getTargetType() != 7
                    && keyWrapper.licenseKey.getLicenseType() != 7
                    && keyWrapper.license.getKey(7, 3) == null)
                throw new LicenseException(13, "License needs to be for RESTful server, is for "
                        + keyWrapper.licenseKey.getProductName());

            // From this point, license refers to the wrapper's parsed license rather than the one
            // read above.
            license = keyWrapper.license;
            // API keys are leased. The next check is set 4 hours ahead and the local expiration 24
            // hours ahead, so isExpired stays false for a day after each successful check.
            if (license.isApiKey()) {
                keyWrapper.setNextCheckIn(Instant.now().plus(4L, ChronoUnit.HOURS));
                license.setExpiration(ZonedDateTime.now().plus(24L, ChronoUnit.HOURS));
                logger.info("Communication with license server succeeded. Will next check at "
                        + InstantFormatter.format(keyWrapper.getNextCheckIn()));
            }
            // The wrapper is cached before the remaining checks run. Any of them throwing removes
            // it again in the catch blocks at the end.
            licenseWrappers.put(license.getKeyText(), keyWrapper);

            // OEM licenses require the EvsavoReports.properties.OEM system property to equal the
            // licensed company exactly; any mismatch prints the OEM notice and throws type 19.
            if (license.isOem()) {
                String oemName = System.getProperty("EvsavoReports.properties.OEM", "");
                if (oemName == null || !oemName.equals(license.getCompany())) {
                    statLine("This version of Acme Reports is for OEM use only", true);
                    statBanner();
                    throw new LicenseException(19);
                }
            }

            if (license.isExpired()) {
                statLine(EvsavoReports.getResource("main.licenseExpired",
                        DateTimeFormatter.ofPattern("yyyy-MM-dd").format(license.getExpiration())), true);
                statLine(EvsavoReports.getResource("main.updateLicense.$"), true);
                statLine(EvsavoReports.getResource("main.orEmailSales"), true);
                statBanner();
                throw new LicenseException(3);
            }

            if (license.isRevoked()) {
                statLine(EvsavoReports.getResource("license.revoked"), true);
                statBanner();
                throw new LicenseException(16);
            }

            // this version as major << 16 | minor << 8 | release
            int ver = 1376512;
            // ver is 21 << 16 | 1 << 8 | 0 = 1376256 + 256 = 1376512. A license whose packed
            // version is lower, for example any 20.x, is rejected with type 11. The next check
            // rejects a license whose minimum version is above this build, and a minimum of 0
            // means no minimum.
            if (ver > license.getVersion()) {
                statLine(EvsavoReports.getResource("main.badLicenseVersion", versionToString(license.getVersion())), true);
                statLine(EvsavoReports.getResource("main.updateLicense.$"), true);
                statLine(EvsavoReports.getResource("main.orEmailSales"), true);
                statBanner();
                throw new LicenseException(11);
            }
            if (license.getMinVersion() > 0 && license.getMinVersion() > ver) {
                statLine(EvsavoReports.getResource("main.earlyLicenseVersion", versionToString(license.getMinVersion())), true);
                statLine(EvsavoReports.getResource("main.updateLicense.$"), true);
                statLine(EvsavoReports.getResource("main.orEmailSales"), true);
                statBanner();
                throw new LicenseException(11);
            }

            License.Key licenseKey = keyWrapper.licenseKey;
            // The descriptive status lines are printed only when not quiet. The checks before and
            // after this block run either way.
            if (!quiet) {
                if (license.isApiKey())
                    statLine("Using api-key for online licensing", true);
                else
                    statLine(EvsavoReports.getResource("main.user", license.getCompany() + (license.isOem() ? " {OEM}" : "")),
                            true);

                if (!licenseKey.isUnlimited())
                    statLine(EvsavoReports.getResource("main.limited", Integer.toString(licenseKey.getDailyLimit())), true);
                else
                    statLine(EvsavoReports.getResource("main.unlimited"), true);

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
                if (licenseKey.isDevelopment())
                    statLine(EvsavoReports.getResource("main.development"), true);
                if (license.isExpress() || licenseKey.isDevelopment())
                    statLine(EvsavoReports.getResource("main.development.notice"), true);
                // A major part of 255 marks a wildcard version (see versionToString), so the
                // version line is printed only for licenses bound to a specific major version.
                if (license.getVersion() >> 16 < 255)
                    statLine(EvsavoReports.getResource("main.version", versionToString(license.getVersion())), true);
                if (license.isDemo()) {
                    statLine(EvsavoReports.getResource("main.demo1"), true);
                    statLine(EvsavoReports.getResource("main.demo2"), true);
                }
                if (!license.isApiKey()) {
                    statLine(EvsavoReports.getResource("main.num.systems", Integer.toString(licenseKey.getNumSystems())), true);
                    statLine(EvsavoReports.getResource("main.num.cores",
                            Integer.toString(SystemWrapper.getNumProcessors())), true);
                }
                if (licenseKey.isPerThread())
                    statLine(EvsavoReports.getResource("main.num.threads", Integer.toString(licenseKey.getNumThreads())), true);
                else
                    statLine(EvsavoReports.getResource("main.license.cores", Integer.toString(licenseKey.getNumCores())), true);

                // Non-API licenses print their expiry date. API keys print the lease end set above
                // as an ISO date-time by which the server must be reached again.
                if (license.hasExpiration() && !license.isApiKey()) {
                    String msgExpires = EvsavoReports.getResource("main.expires",
                            DateTimeFormatter.ofPattern("yyyy-MM-dd").format(license.getExpiration()));
                    logger.warn(msgExpires);
                    statLine(msgExpires, false);
                } else if (license.hasExpiration()) {
                    String exprStr = DateTimeFormatter.ISO_DATE_TIME.format(license.getExpiration());
                    String msgExpires = String.format("requires connection to license server for refresh by %s",
                            exprStr);
                    logger.warn(msgExpires);
                    statLine(msgExpires, false);
                }
            }

            // The processor check is skipped when the key allows 0 cores or counts threads instead
            // of cores. For example, an 8-processor machine with a 4-core key prints the message
            // and throws type 17.
            if (licenseKey.getNumCores() != 0 && !licenseKey.isPerThread()
                    && SystemWrapper.getNumProcessors() > licenseKey.getNumCores()) {
                String errMsg = MessageFormat.format(EvsavoReports.getResource("main.num.cpus"),
                        Integer.toString(SystemWrapper.getNumProcessors()), Integer.toString(licenseKey.getNumCores()));
                statLine(errMsg, true);
                statBanner();
                throw new LicenseException(17, errMsg);
            }

            // Only non-API-key licenses start monitoring; API keys are checked through the timed
            // check-ins above.
            if (!license.isApiKey())
                keyWrapper.startMonitoring();
            return keyWrapper;
        } catch (LicenseException le) {
            // Both failure paths remove the cache entry so the next lookup validates again.
            // Unexpected runtime errors are wrapped as LicenseException type 15.
            if (license != null)
                licenseWrappers.remove(license.getKeyText());
            throw le;
        } catch (RuntimeException re) {
            if (license != null)
                licenseWrappers.remove(license.getKeyText());
            throw new LicenseException("Unknown error checking license key.", re, 15);
        }
    }

    /**
     * Converts a version (major << 16 | minor << 8 | release) to text. 255 for a part is a wildcard.
     */
    private static String versionToString(int ver) {
        // Example: 1376512 (21 << 16 | 1 << 8 | 0) gives "21.1.0". A minor part of 255 gives
        // "21.*.*" whatever the release is, and a release of 255 alone gives "21.1.*".
        String verString = (ver >> 16) + ".";
        if ((ver >> 8 & 0xff) == 255) {
            verString = verString + "*.*";
        } else {
            verString = verString + (ver >> 8 & 0xff) + ".";
            if ((ver & 0xff) == 255)
                verString = verString + "*";
            else
                verString = verString + (ver & 0xff);
        }
        return verString;
    }

    @Override
    public void setOutputBuilder(IOutputBuilderEngine outputBuilder) {
        // A builder set here stops processSetup from loading a custom or default builder.
        // canUseExternalBuilder also needs it to be non-null.
        this.outputBuilder = outputBuilder;
    }

    @Override
    public IOutputBuilderEngine getOutputBuilder() {
        return this.outputBuilder;
    }

    /**
     * Report type codes as these methods test them: 9 is Excel, 8 and 1 are Word, 8 alone is DOCX,
     * 10 is PowerPoint, and 8, 9 and 10 together form the OpenXML group.
     */
    @Override
    public boolean isReportTypeExcel() {
        return getReportType() == 9;
    }

    @Override
    public boolean isReportTypeWord() {
        return getReportType() == 8 || getReportType() == 1;
    }

    public boolean isReportTypeDocx() {
        return getReportType() == 8;
    }

    public boolean isReportTypePpt() {
        return getReportType() == 10;
    }

    public boolean isReportTypeOpenXml() {
        return getReportType() == 8 || getReportType() == 9 || getReportType() == 10;
    }

    public boolean isSameOpenXml() {
        // True only when template and report are both OpenXML and of the same family. Because a
        // Word template is compared through isReportTypeWord, report type 1 also matches it. An
        // OpenXML template that is none of DOCX, XLSX or PPTX gives false.
        if (isTemplateTypeOpenXml() && isReportTypeOpenXml()) {
            if (isTemplateTypeDOCX())
                return isReportTypeWord();
            if (isTemplateTypeXLSX())
                return isReportTypeExcel();
            if (isTemplateTypePPTX())
                return isReportTypePpt();
            net.evsavo.env.Assertions.trap();
            return false;
        }
        return false;
    }

    public boolean isTemplateTypeOpenXml() {
        // These template checks read the docToken header, so they need a parsed document from
        // processSetup, a copy constructor or the Document constructor.
        return docToken.getHeader().isOpenXml();
    }

    public boolean isTemplateTypeDOCX() {
        return docToken.getHeader().isDocx();
    }

    public boolean isTemplateTypePPTX() {
        return docToken.getHeader().isPptx();
    }

    public boolean isTemplateTypeXLSX() {
        return docToken.getHeader().isXlsx();
    }

    /**
     * Unlike isSameOpenXml, a Word template matches only report type 8 here, not type 1.
     */
    public boolean isTemplateTypeEqualsReportType() {
        if (!isReportTypeOpenXml())
            return false;
        return isTemplateTypeDOCX() && isReportTypeDocx() || isTemplateTypePPTX() && isReportTypePpt()
                || isTemplateTypeXLSX() && isReportTypeExcel();
    }

    public String getTemplateTypeString() {
        return docToken.getHeader().getTypeString();
    }

    public int getChartRenderType() {
        return getReportType() == 2 ? 11 : getReportType() == 3 ? 10 : 1;
    }

    @Override
    public int getRenderExtent() {
        // An unset or empty property reads as 0. setRenderExtent(0) stores an empty string, which
        // this check turns back into 0 without calling getApiInt.
        String extent = getProperties().getString("graphics.render-extent");
        if (TextUtils.isNullOrEmpty(extent))
            return 0;
        return getProperties().getApiInt("graphics.render-extent");
    }

    @Override
    public void setRenderExtent(int extent) {
        if (extent == 0) {
            getProperties().set("graphics.render-extent", "");
            return;
        }
        // Only ProcessImage and ProcessTxt accept a non-zero extent. Resetting to 0 returns before
        // this check, so every class may clear it.
        if (!(this instanceof ProcessImage) && !(this instanceof ProcessTxt))
            throw new IllegalArgumentException("Class " + getClass().getSimpleName()
                    + " does not support setting the extent");
        getProperties().setApiInt("graphics.render-extent", extent);
    }

    @Override
    public String getRenderPages() {
        return getProperties().getString("graphics.render-pages");
    }

    @Override
    public void setRenderPages(String pages) {
        if (!(this instanceof ProcessImage) && !(this instanceof ProcessTxt))
            throw new IllegalArgumentException("Class " + getClass().getSimpleName()
                    + " does not support selecting pages to be generated.");
        getProperties().set("graphics.render-pages", pages);
    }

    @Override
    public void setCharset(int num) {
        getProperties().set("report.charset", num);
    }

    @Override
    public int getCharset() {
        return getProperties().getInt("report.charset");
    }

    @Override
    public void setLocale(Locale locale) {
        // The locale is stored as a language tag. getLocale also turns underscore forms such as
        // "en_US" written directly into properties into "en-US" before parsing, and falls back to
        // the JVM default locale when nothing is set.
        getProperties().set("report.locale", locale.toLanguageTag());
    }

    @Override
    public Locale getLocale() {
        String locale = getProperties().getString("report.locale");
        if (!TextUtils.isNullOrEmpty(locale)) {
            locale = locale.replace("_", "-");
            return Locale.forLanguageTag(locale);
        }
        return Locale.getDefault();
    }

    @Override
    public void setDescription(String description) {
        getProperties().set("report.description", description);
    }

    @Override
    public String getDescription() {
        return getProperties().getString("report.description");
    }

    @Override
    public void setTitle(String docTitle) {
        getProperties().set("report.title", docTitle);
    }

    @Override
    public String getTitle() {
        return getProperties().getString("report.title");
    }

    @Override
    public void setSubject(String docSubject) {
        getProperties().set("report.subject", docSubject);
    }

    @Override
    public String getSubject() {
        return getProperties().getString("report.subject");
    }

    @Override
    public void setKeywords(String docKeywords) {
        getProperties().set("report.keywords", docKeywords);
    }

    @Override
    public String getKeywords() {
        return getProperties().getString("report.keywords");
    }

    @Override
    public boolean isPageBasedReport() {
        return false;
    }

    @Override
    public void setDebugMode(boolean debugOn) {
        this.debugMode = debugOn;
    }

    @Override
    public boolean isDebugMode() {
        return this.debugMode;
    }

    @Override
    public void setParameters(Map<String, Object> parameters) {
        // The map is cleared first, so passing null leaves the report with no parameters.
        this.parameters.clear();
        if (parameters == null)
            return;

        if (logger.isDebugEnabled()) {
            StringBuilder buf = new StringBuilder("setParameters( ");
            for (Map.Entry<String, Object> stringObjectEntry : parameters.entrySet())
                buf.append(stringObjectEntry.getKey()).append("=").append(stringObjectEntry.getValue()).append(", ");
            if (buf.toString().endsWith(", "))
                buf.delete(buf.length() - 2, buf.length());
            buf.append(" )");
            logger.debug(buf.toString());
        }

        // Non-String values are wrapped in ParamValue before being stored, and getParameters
        // unwraps them again, so callers get back the objects they passed.
        for (Map.Entry<String, Object> entry : parameters.entrySet()) {
            Object value = entry.getValue();
            if (!(value instanceof String))
                value = ParamValue.wrap(value);
            this.parameters.put(entry.getKey(), value);
        }
    }

    @Override
    public Map<String, Object> getParameters() {
        // Builds a new map on every call, so changes the caller makes to it do not reach the
        // report.
        Map<String, Object> rtn = new HashMap<>();
        for (Map.Entry<String, Object> entry : parameters.entrySet()) {
            if (entry.getValue() instanceof ParamValue)
                rtn.put(entry.getKey(), ((ParamValue) entry.getValue()).getValue());
            else
                rtn.put(entry.getKey(), entry.getValue());
        }
        return rtn;
    }

    @Override
    public void setBaseDirectory(String directory) {
        // The setting is also passed to the OpenXML builder that processSetup created for external
        // output, so both report objects use the same base directory.
        getProperties().set("base.directory", directory);
        if (openXmlBuilder != null)
            openXmlBuilder.getProperties().set("base.directory", directory);
    }

    @Override
    public String getBaseDirectory() {
        return getProperties().getString("base.directory");
    }

    @Override
    public void setDrillDownInfo(DrillDownTemplate drillDownInfo) {
        this.drillDownInfo = drillDownInfo;
    }

    @Override
    public DrillDownTemplate getDrillDownInfo() {
        return this.drillDownInfo;
    }

    /*
     * =================================================== instance fields
     * =========================================================
     */

    // number of pages in the generated report.
    private int numPages = 1;

    // event handler that is notified of events
    private EvsavoEventHandler eventHandler;

    /** object to use to handle building the output report. */
    private IOutputBuilderEngine outputBuilder;

    // global parameters to the report - any tag can use.
    protected java.util.Map<String, Object> parameters = new java.util.HashMap<>();

    private ChartProvider chartProvider = null;

    // if non-null, we are generating a drill-down report
    private DrillDownTemplate drillDownInfo = null;

    /*
     * ===================================================== document
     * properties ===================================================
     */


    /**
     * Returns the number of pages in the generated report. This value is -1 when no layout was performed.
     */
    @Override
    public int getNumPages() {
        // Stays 1 until processComplete runs. It becomes -1 when evaluation ran without layout, or
        // the page count from layout or from the external builder's getPageCount otherwise.
        return this.numPages;
    }

    /**
     * Reads the parsed document's header, so docToken must be loaded.
     */
    @Override
    public boolean hasProcessedTags() {
        return this.docToken.getHeader().hasProcessedTags();
    }


    @Override
    public int getModeProcessEmbedded() {
        return getProperties().getApiInt("report.mode-process-embedded");
    }

    /**
     * Sets the setting for processing the embedded (non-top) templates.<P>
     *
     * @param mode the processing mode.
     */
    @Override
    public void setModeProcessEmbedded(int mode) {
        getProperties().setApiInt("report.mode-process-embedded", mode);
    }

    /**
     * Counts every provider passed to processData or batchSetup, including repeats of the same
     * name, so it shows only whether data was applied, not how many distinct sources there were.
     */
    public boolean hasDatasourcesApplied() {
        return this.numDatasources > 0;
    }


    /**
     * Each public stream constructor calls loadState, which first runs the one-time engine setup.
     * A null report stream makes the report write to an internal buffer that it owns and later
     * closes.
     */
    public ProcessReport(InputStream templateStream) throws LicenseException, SetupException {
        properties = new ReportProperties();
        loadState(null, templateStream, null);
    }


    public ProcessReport(InputStream templateStream, OutputStream report)
            throws LicenseException, SetupException {
        properties = new ReportProperties();
        loadState(null, templateStream, report);
    }


    /**
     * The XML stream is wrapped as the single datasource that process() later applies under the
     * empty name.
     */
    public ProcessReport(InputStream xmlData, InputStream templateStream, OutputStream report)
            throws DataConnectionException, LicenseException, SetupException {
        properties = new ReportProperties();
        loadState(EvsavoWrapper.createXmlDatasource(xmlData), templateStream, report);
    }

    public ProcessReport(DataSourceProvider data, InputStream template, OutputStream report)
            throws LicenseException, SetupException {
        properties = new ReportProperties();
        loadState(data, template, report);
    }

    // if true, this report is not counted for licensing
    private boolean dontCount = false;

    /**
     * Uncounted runs skip startPhoneHome. completeInternal sets this back to false, and
     * setTrackErrors also changes it.
     */
    private void setDontCount(boolean dontCountMe) {
        this.dontCount = dontCountMe;

    }

    // if true, generating error report.
    private boolean trackErrors = false;

    /**
     * Constructor used to clone a report instance. Cloning the report will allow the generation of another report
     * based on the context of this one.
     *
     * @param src the report to copy
     * @param out the stream to write the report to (null to create a buffer)
     * @throws LicenseException thrown if cannot find license file or it is not valid
     */

    public ProcessReport(ProcessReport src, OutputStream out)
            throws AlreadyProcessedException, LicenseException, SetupException {
        // Properties are copied before the state check. The source must be between setup and
        // completion so that its document is the parsed template, otherwise
        // AlreadyProcessedException type 1 is thrown.
        properties = new ReportProperties(src.properties);
        if (!src.setupDone || src.processCompleteCalled)
            throw new AlreadyProcessedException(1);

        initialize();
        // The source's resolved license is reused when present, and is looked up quietly
        // otherwise. Only Enterprise licenses or development keys may clone.
        licenseWrapper = src.licenseWrapper;
        userLicense = src.userLicense;
        if (licenseWrapper == null)
            licenseWrapper = getLicenseForReport(true, this.userLicense);

        if (!licenseWrapper.license.isEnterprise() && !licenseWrapper.licenseKey.isDevelopment())
            throw new IllegalArgumentException("saved templates can only be used in the Enterprise version");

        // As in loadState, a null out stream means an owned buffer that close() will close; a
        // caller stream is left open.
        this.ownsReportOutput = (out == null);
        this.reportOutput = ((out != null) ? out : new java.io.ByteArrayOutputStream());
        this.docToken = new Document(src.docToken);
        this.debugMode = src.debugMode;
        this.setupDone = src.setupDone;
        // processCompleteCalled is false because of the check above and setupDone is true, so this
        // copy can go straight to processData and processComplete.
        this.processCompleteCalled = src.processCompleteCalled;
        this.numPages = 1;
        this.phoneHomeStats = new PhoneHomeStats();
    }

    /**
     * Constructor used to clone a report instance. Cloning the report will allow the generation of another report
     * based on the context of this one.
     *
     * @param src the report to copy
     * @throws LicenseException thrown if cannot find license file or it is not valid
     */

    public ProcessReport(ProcessReport src)

            throws LicenseException {
        // Unlike the other copy constructor, this one runs no state check, no engine setup and no
        // edition check.
        properties = new ReportProperties(src.properties);
        licenseWrapper = src.licenseWrapper;
        userLicense = src.userLicense;
        if (licenseWrapper == null)
            licenseWrapper = getLicenseForReport(true, this.userLicense);

        // reportOutput has not been assigned yet, so the copy always gets a new
        // ByteArrayOutputStream and owns it.
        this.ownsReportOutput = (this.reportOutput == null);
        this.reportOutput = ((this.reportOutput != null) ? this.reportOutput : new java.io.ByteArrayOutputStream());
        this.docToken = new Document(src.docToken);
        this.debugMode = src.debugMode;
        this.setupDone = src.setupDone;
        this.processCompleteCalled = src.processCompleteCalled;
        this.numPages = 1;

        this.phoneHomeStats = new PhoneHomeStats();
    }

    /**
     * Wraps an already built Document. loadState runs with no streams, so output goes to an owned
     * buffer, and setupDone is set so that processSetup throws if it is called.
     */
    protected ProcessReport(Document document)
            throws SetupException {
        properties = new ReportProperties();
        loadState((DataSourceProvider) null, (InputStream) null, (OutputStream) null);
        this.docToken = document;
        this.setupDone = true;
    }

    /**
     * initialize instance state fields.
     *
     * @param data the datasource.
     * @param templateStream the template.
     * @param report the stream to write the report to (null to create a buffer).
     */
    private void loadState(DataSourceProvider data, InputStream templateStream, OutputStream report)
            throws LicenseException, SetupException {
        // Engine setup runs before any instance state is set, so the properties file and license
        // probe are loaded first.
        initialize();

        ownsReportOutput = (report == null);
        if (report == null)
            report = new java.io.ByteArrayOutputStream();

        dataProvider = data;
        this.templateStream = templateStream;
        this.reportOutput = report;

        phoneHomeStats = new PhoneHomeStats();
        // Gives each report a new default event handler, which setEventHandler may replace.
        eventHandler = new EvsavoEventHandler();
    }

    private void checkLicenseType() {
        License.Key licenseKey = licenseWrapper.licenseKey;
        // 4095 has the twelve low bits set and allows every output type. Otherwise each listed
        // subclass needs its own bit, for example ProcessPdf needs 0x10 and ProcessXlsx needs
        // 0x800, and classes not listed are not restricted here.
        if (licenseKey.getOutputTypes() == 4095)
            return;

        if (this instanceof ProcessCsv) {
            if ((licenseKey.getOutputTypes() & 1) == 0)
                throw new LicenseException(25, "This license does not allow CSV reports");
        } else if (this instanceof ProcessDocx) {
            if ((licenseKey.getOutputTypes() & 2) == 0)
                throw new LicenseException(25, "This license does not allow DOCX reports");
        } else if (this instanceof ProcessHtml) {
            if ((licenseKey.getOutputTypes() & 8) == 0)
                throw new LicenseException(25, "This license does not allow HTML reports");
        } else if (this instanceof ProcessPdf) {
            if ((licenseKey.getOutputTypes() & 0x10) == 0)
                throw new LicenseException(25, "This license does not allow PDF reports");
        } else if (this instanceof ProcessPptx) {
            if ((licenseKey.getOutputTypes() & 0x20) == 0)
                throw new LicenseException(25, "This license does not allow PPTX reports");
        } else if (this instanceof net.evsavo.xmlreport.ProcessPrinter) {
            if ((licenseKey.getOutputTypes() & 0x40) == 0)
                throw new LicenseException(25, "This license does not allow printer reports");
        } else if (this instanceof ProcessRtf) {
            if ((licenseKey.getOutputTypes() & 0x80) == 0)
                throw new LicenseException(25, "This license does not allow RTF reports");
        } else if (this instanceof ProcessXlsx) {
            if ((licenseKey.getOutputTypes() & 0x800) == 0)
                throw new LicenseException(25, "This license does not allow XLSX reports");
        }
    }

    @Override
    public void processSetup() throws AlreadyProcessedException, TemplateParseException, java.io.IOException, TagException, DataSourceException, LicenseException, OutputLimitationException {
        // Adds metadata bit 1 when copy-metadata flags are non-zero, then runs the full setup with
        // input type 0.
        if (getCopyMetadata() != 0)
            metadataFlags |= 1;

        processSetup(0);
    }

    /**
     * The real code for setting up the report - finds the template type, loads the template, sets up DataWriter,
     * etc.
     */
    @Override
    public void processSetup(int inputType) throws AlreadyProcessedException, TemplateParseException,
            java.io.IOException, TagException, DataSourceException, LicenseException, OutputLimitationException {

        // A builder is chosen only if none was set: first a custom one named by the output.builder
        // property, then the default builder. When isJSharp is true and no custom builder loads,
        // it stays null.
        if (this.outputBuilder == null) {
            IOutputBuilderEngine builder = SystemWrapper.loadCustomOutputBuilders(getProperties()
                    .getString("output.builder"));
            if (builder != null)
                this.outputBuilder = builder;
            else if (!SystemWrapper.isJSharp())
                this.outputBuilder = new DefaultOutputBuilder();
        }

        // The license is resolved and its output-type bits checked before the template is read, so
        // an unlicensed output format fails early.
        licenseWrapper = getLicenseForReport(true, this.userLicense);
        checkLicenseType();

        // A title equal to the marker flags an auto-tagging run. Such a run is not counted, skips
        // the demo-day refusal below and never gets a watermark.
        autoTagDragDrop = dragDropTagMarker.equals(getTitle());
        if (autoTagDragDrop)
            setDontCount(true);

        // Bit 0x4000 (16384) marks an embedded or analysis run; getTemplateMetrics passes it. Such
        // runs skip the thread, daily, expiry and demo checks and are not registered for counting.
        boolean processingEmbeddedObject = ((0x4000 & inputType) != 0);

        // This check comes after the license lookup, so a second call still resolves the license
        // before it throws type 0.
        if (setupDone)
            throw new AlreadyProcessedException(0);

        setupDone = true;

        // cal supplies the day-of-year and weekday for the per-day checks, and later serves as the
        // base for the timeout deadline.
        java.util.Calendar cal = new java.util.GregorianCalendar();
        if (logger.isDebugEnabled()) {
            logger.debug("process: locale = " + getLocale() + ", type = "
                    + getReportType() + ", debugMode = " + isDebugMode());
            // The casts expect report types 1, 2 and 3 to be implemented by classes that also
            // implement the RTF, PDF and HTML API interfaces. Type 4 logs only the render extent.
            switch (getReportType()) {
                case 1:
                    logger.debug("copy all = "
                            + ((net.evsavo.xmlreport.ProcessRtfAPI) this).isCopyAllTags());
                    break;

                case 2:
                    logger.debug("comp level = "
                            + ((net.evsavo.xmlreport.ProcessPdfAPI) this).getCompressionLevel()
                            + ", font level = "
                            + ((net.evsavo.xmlreport.ProcessPdfAPI) this).getFontLevel());
                    break;

                case 3:
                    logger.debug("css type = "
                            + ((net.evsavo.xmlreport.ProcessHtmlAPI) this).getCssType() + ", spec = "
                            + ((net.evsavo.xmlreport.ProcessHtmlAPI) this).getSpec() + ", full = "
                            + ((net.evsavo.xmlreport.ProcessHtmlAPI) this).isFullFile());
                    break;

                case 4:
                    logger.debug("render = " + getRenderExtent());
                    break;

                default:
                    break;
            }

        }

        licenseWrapper.licenseKey.validate();
        phoneHomeConnection = null;
        if (!processingEmbeddedObject) {
            // A single-thread key refuses a report while another report is between the increment
            // below and the end of its template load.
            if (licenseWrapper.licenseKey.isSingleThread()
                    && (activeProcessCount > 0)) {
                net.evsavo.xmlreport.ProcessReport.statBanner();
                net.evsavo.xmlreport.ProcessReport.statLine(EvsavoReports.getResource("main.onlyOne"), true);
                net.evsavo.xmlreport.ProcessReport.statBanner();
                logger.warn("Only 1 request (thread) at a time allowed for this version.");
                throw new LicenseException(5);
            }

            // a development server used over twice its daily limit is randomly refused
            if ((licenseWrapper.licenseKey.isDevelopment())
                    && (licenseWrapper.getCount() > (licenseWrapper.licenseKey.getDailyLimit() * 2))
                    && ((random.nextInt(100)) == 3)) {
                // Example: with a daily limit of 50, a count above 100 gives each run a 1 in 100
                // chance of being refused here.
                net.evsavo.xmlreport.ProcessReport.statBanner();
                net.evsavo.xmlreport.ProcessReport.statLine("Dev server cannot be used as a production server", true);
                net.evsavo.xmlreport.ProcessReport.statBanner();
                logger.warn("Dev server cannot be used as a production server");
                throw new LicenseException(5);
            }

            // The first run on a new day of the year logs the previous count and resets it.
            // lastProcessDay starts at -1, so the first run in the process also resets.
            if (cal.get(java.util.Calendar.DAY_OF_YEAR) != lastProcessDay) {
                logger.info("Total processes run yesterday: " + licenseWrapper.getCount());
                lastProcessDay = cal.get(java.util.Calendar.DAY_OF_YEAR);
                licenseWrapper.resetCount();
            }

            // Example: with a daily limit of 10, the tenth run sees a count of 9 and passes
            // (registerLicenseUse then raises it to 10), and the eleventh run sees 10 and throws
            // type 4.
            if (!licenseWrapper.licenseKey.isUnlimited()
                    && (licenseWrapper.getCount() >= licenseWrapper.licenseKey.getDailyLimit())) {
                net.evsavo.xmlreport.ProcessReport.statBanner();
                net.evsavo.xmlreport.ProcessReport.statLine(EvsavoReports.getResource("main.limit",
                        Integer.toString(licenseWrapper.licenseKey.getDailyLimit())), true);
                net.evsavo.xmlreport.ProcessReport.statBanner();
                logger.warn("only " + licenseWrapper.licenseKey.getDailyLimit()
                        + " reports a day in development & limited version servers.");
                throw new LicenseException(4);
            }

            if (licenseWrapper.license.isExpired()) {
                net.evsavo.xmlreport.ProcessReport.statBanner();
                net.evsavo.xmlreport.ProcessReport.statLine(EvsavoReports.getResource("main.expired"), true);
                net.evsavo.xmlreport.ProcessReport.statLine(EvsavoReports.getResource("main.emailSales"), true);
                net.evsavo.xmlreport.ProcessReport.statBanner();
                throw new LicenseException(3);
            }

            // Demo and evaluation licenses refuse runs during the first seven days of the month on
            // one weekday: Wednesday for evaluation licenses and Saturday for demo licenses. The
            // weekday name goes into exception type 12.
            if (!autoTagDragDrop
                    && (licenseWrapper.license.isDemo()
                    || licenseWrapper.license.isEvaluation())) {
                int day = cal.get(java.util.Calendar.DATE);
                int dayWeek = cal.get(java.util.Calendar.DAY_OF_WEEK);
                if ((day <= 7)
                        && (dayWeek == (licenseWrapper.license.isEvaluation() ? java.util.Calendar.WEDNESDAY : java.util.Calendar.SATURDAY))) {
                    net.evsavo.xmlreport.ProcessReport.statBanner();
                    net.evsavo.xmlreport.ProcessReport.statLine(EvsavoReports.getResource("main.demo1"), true);
                    net.evsavo.xmlreport.ProcessReport.statLine(EvsavoReports.getResource("main.demo2"), true);
                    net.evsavo.xmlreport.ProcessReport.statBanner();
                    throw new LicenseException(12, licenseWrapper.license.isEvaluation() ? "Wednesday" : "Saturday");
                }
            }

            // Raised here and lowered in the finally block after loadTemplate, so the
            // single-thread check above covers only the template load.
            activeProcessCount++;
            // Counts the run through registerLicenseUse. For isScoutLicense licenses, this also
            // opens a server connection whose reply completeInternal checks before building any
            // output.
            phoneHomeConnection = startScoutReport(licenseWrapper.licenseKey, licenseWrapper.license);
        }

        // The deadline is measured from cal's time at the start of setup. For example, a 30-second
        // timeout makes checkTimeout throw once 30 seconds have passed since then.
        if (this.timeoutSeconds > 0) {
            cal.add(java.util.Calendar.SECOND, this.timeoutSeconds);
            this.timeoutDate = cal.getTime();
        }
        // Import tracking is needed both for getImportInfo and for the debug handler.
        // addImportInfo writes into this list.
        if (isTrackImports() || (getDebugHandler() != null))
            importInfoList = new ArrayList<>();

        // Error tracking discards output by resetting a ByteArrayOutputStream in completeInternal,
        // so a caller's stream is swapped for a buffer here. setTrackErrors must therefore be
        // called before processSetup.
        if (this.trackErrors && !(this.reportOutput instanceof java.io.ByteArrayOutputStream))
            this.reportOutput = new java.io.ByteArrayOutputStream();

        try {
            // Top-level load: no parent header, document or import stack. The JVM file.encoding is
            // used for HTML templates, and the template is not loaded from a tag.
            this.docToken = loadTemplate(this.templateStream, inputType, null, null,
                    isRemoveUnusedFormats(), System.getProperty("file.encoding"), null, false);
        } catch (UnsupportedEncodingException use) {
            System.err.println(EvsavoReports.getResource("error.charset", use.getMessage()));
            throw use;
        } finally {
            activeProcessCount--;
        }

        checkTimeout();

        // The template family is checked against the license template bits after parsing, because
        // the type is known only from the parsed header: 1 for Word, 2 for Excel and 4 for
        // PowerPoint.
        switch (this.docToken.getHeader().getTemplateType()) {
            case TEMPLATE_TYPE_DOCX:
            case TEMPLATE_TYPE_DOCM:
                if ((licenseWrapper.licenseKey.getTemplateTypes() & 1) == 0)
                    throw new LicenseException(18,
                            "License does not include Word-based templates");
                break;

            case TEMPLATE_TYPE_XLSX:
            case TEMPLATE_TYPE_XLSM:
                if ((licenseWrapper.licenseKey.getTemplateTypes() & 2) == 0)
                    throw new LicenseException(18,
                            "License does not include Excel-based templates");
                break;

            case TEMPLATE_TYPE_PPTX:
            case TEMPLATE_TYPE_PPTM:
                if ((licenseWrapper.licenseKey.getTemplateTypes() & 4) == 0)
                    throw new LicenseException(18,
                            "License does not include PowerPoint-based templates");
                break;

            default:
                break;
        }

        try {
            // A non-zero dataMode starts an XML data document with a comment and root "evsavo",
            // writing to the caller's stream or to a new buffer. XML writer errors surface as
            // IOException.
            if (this.dataMode != 0) {
                if (this.dataStream == null)
                    this.dataStream = new java.io.ByteArrayOutputStream();

                DataDocument doc = XmlWriters.create(this.dataStream, false);
                doc.addComment("data.xml file created by Acme");
                DataElement element = doc.addRoot("evsavo");
                this.dataWriter = new DataWriter(doc, element);
            }
        } catch (net.evsavo.env.xml.TinyException e) {
            throw new java.io.IOException(e.getMessage(), e);
        }

        // For a processor that is not OpenXML with a usable external builder, a matching OpenXML
        // processor is made from this one. processData, batchNext and completeInternal then
        // delegate to it. A template type with no OpenXML counterpart is refused.
        if (!processingEmbeddedObject && canUseExternalBuilder() && !(this instanceof ProcessOpenXml)) {
            try {
                if (docToken.getHeader().isWord())
                    openXmlBuilder = new ProcessDocx(this);
                else if (docToken.getHeader().isXlsx())
                    openXmlBuilder = new ProcessXlsx(this);
                else if (docToken.getHeader().isPptx())
                    openXmlBuilder = new ProcessPptx(this);
                else
                    throw new IllegalArgumentException("Cannot use external builder with templates of type " + docToken.getHeader().getTypeString());
            } catch (SetupException e) {
                // Creating the OpenXML processor can fail license or setup checks; that failure
                // becomes OutputLimitationException type 7.
                throw new OutputLimitationException(7, e.getMessage(), e);
            }

            // The OpenXML processor resolves the same user license quietly, and lays out its
            // document only for isScoutLicense licenses.
            openXmlBuilder.getLicenseForReport(true, userLicense);
            openXmlBuilder.setLayoutDocument(licenseWrapper.license.isScoutLicense());
        }
    }

    /**
     * Counts the run first. For isScoutLicense licenses it creates a new report GUID and asks the
     * server to start a report, returning that connection; the GUID later enables startPhoneHome.
     * Otherwise it notifies the daemon and returns null. Keys with target types 5 or 6 are refused
     * unless phone.home.allowed is "true", ignoring case and surrounding spaces.
     */
    private LicenseServer.Connection startScoutReport(License.Key licenseKey, License license) {
        registerLicenseUse();
        if (license.isScoutLicense()) {
            try {
                this.reportGuid = java.util.UUID.randomUUID().toString();
                return licenseWrapper.startReport(getDescription(), this.reportGuid, true);
            } catch (LicenseException le) {
                throw le;
            } catch (Exception ex) {
                throw new LicenseException("Failed asking the Scout server to start a report.", ex, 27);
            }
        }

        if (licenseWrapper.getDaemon() != null)
            licenseWrapper.getDaemon().reportStarted();

        if ((licenseKey.getTargetType() == 5) || (licenseKey.getTargetType() == 6)) {
            net.evsavo.env.Assertions.trap();
            String strPhoneHome = System.getProperty("phone.home.allowed", "false");
            if (strPhoneHome != null)
                strPhoneHome = strPhoneHome.toLowerCase().trim();

            if (!"true".equals(strPhoneHome))
                throw new LicenseException(27, "Phone Home not supported in version 15 or later");
        }
        return null;
    }

    /**
     * Blocks until the start reply arrives. A failure becomes LicenseException type 28. On success
     * the nonce is stored so that startPhoneHome can send it back with the completion.
     */
    private void verifyPhoneHomeReply(LicenseServer.Connection phoneHomeConnection) {
        net.evsavo.env.xml.XmlDocument xmlDoc = LicenseServer.waitForReply(phoneHomeConnection);
        ServerResponse response = ServerResponse.parse(xmlDoc);
        if (!response.isSuccess())
            throw new LicenseException(28, response.getMessage());

        phoneHomeNonce = xmlDoc.getRoot().getChildText("Nonce");
    }

    /**
     * An abort takes priority over the deadline, and with no timeout set only an abort can throw.
     * processSetup calls this right after the template load.
     */
    public void checkTimeout() {
        if (this.aborted)
            throw new TimeoutException(1);

        if (this.timeoutDate == null)
            return;

        if (new java.util.Date().after(this.timeoutDate))
            throw new TimeoutException(0);
    }


    /** provides charting to ProcessReport */
    public net.evsavo.chart.ChartProvider getChartProvider() {
        // Created lazily from this report's properties on first use, then reused for the rest of
        // the report.
        if (chartProvider == null)
            chartProvider = EvsavoWrapper.createDefaultChartProvider(properties);

        return chartProvider;
    }


    /**
     * Open the template and convert to our internal format.
     *
     * @param file                input stream that returns the template to load.
     * @param type                the type of file.
     * @param hdr                 the header document that has all our headers & styles.
     * @param parentDoc           the body document that contains this iframe (if we are parsing an iframe).
     * @param removeUnusedFormats true to remove the formatting not used in the report.
     * @param encoding            the encoding for HTML templates.
     * @param importStack         array of strings of files imported (to prevent recursion).
     * @param fromTag             - is it imported from a tag?
     * @return parsed template
     * @throws IOException    if an I/O error occurred
     * @throws TagException   if an error occurred parsing the template.
     */
    public Document loadTemplate(InputStream file, int type, DocHeader hdr,
                                 DocBody parentDoc, boolean removeUnusedFormats,
                                 String encoding, String[] importStack, boolean fromTag)
            throws java.io.IOException, TemplateParseException, TagException, DataSourceException, OutputLimitationException {
        // Wrapped as a markable stream so that the format can be detected before the same stream
        // is parsed.
        file = StreamUtil.toMarkable(file);
        ReportSource parser;
        // All OpenXML flavours use one parser class that is told the family. Macro variants share
        // the plain type code, so a DOCM template loads as TEMPLATE_TYPE_DOCX.
        switch (FormatDetector.detect(type, file)) {
            case DOCX:
            case DOCM:
                parser = new net.evsavo.format.OpenXmlParser(TEMPLATE_TYPE_DOCX, metadataFlags);
                break;

            case XLSX:
            case XLSM:
                parser = new net.evsavo.format.OpenXmlParser(TEMPLATE_TYPE_XLSX, metadataFlags);
                break;

            case PPTX:
            case PPTM:
                parser = new net.evsavo.format.OpenXmlParser(TEMPLATE_TYPE_PPTX, metadataFlags);
                break;

            case OFFICEML:
                parser = new net.evsavo.format.OpenXmlParser(TEMPLATE_TYPE_UNKNOWN, metadataFlags);
                break;

            case HTML:
                // An imported HTML template gets a minimal copy of the parent header with its
                // content cleared. A top-level HTML template passes null.
                DocHeader minimal = (hdr == null) ? null : hdr.createMinimal();
                if (minimal != null) {
                    minimal.copyFrom(hdr, false);
                    minimal.clearContent();
                }

                parser = new HtmlParser(minimal, parentDoc, encoding, fromTag);
                break;

            case PDF:
                // PDF templates are not parsed. A new document holding the PDF as one element is
                // stored in docToken and returned at once, so tag parsing, relation processing and
                // prepare() are all skipped. Its template type is set to 8, the DOCX code.
                docToken = new Document();
                docToken.getHeader().setTemplateType(8);
                docToken.add(new ElementPdf(null, file));
                docToken.getHeader().setDefaultFont(true,
                        net.evsavo.xmlreport.EvsavoReports.getDefFontSize(getProperties().get("word.version").getInt()));
                return docToken;

            default:
                throw new TemplateParseException("Bad document type", 1);

        }

        parser.setReport(this);
        parser.parse(file);

        // Non-empty report title, subject and keywords override the template's own values in its
        // header.
        if ((getTitle() != null) && (getTitle().length() > 0))
            parser.getDocument().getHeader().setTitle(getTitle());

        if ((getSubject() != null) && (getSubject().length() > 0))
            parser.getDocument().getHeader().setSubject(getSubject());

        if ((getKeywords() != null) && (getKeywords().length() > 0))
            parser.getDocument().getHeader().setKeywords(getKeywords());

        net.evsavo.document.AssertDocBody.check(parser.getDocument());

        // Without an explicit locale, the template's default language becomes the report locale.
        // With one, the template's default language is replaced by it.
        if (!properties.isSet("report.locale"))
            this.setLocale(parser.getDocument().getHeader().getDefaultCharProps().getLang().getLocale());
        else {
            Locale loc = getLocale();
            parser.getDocument()
                    .getHeader()
                    .getDefaultCharProps()
                    .setLang(
                            new LangProperty(loc, loc, loc));
        }

        // True when an OpenXML template is rendered as a different OpenXML report type, for
        // example a DOCX template as XLSX (9). Report types outside 8 to 10 never count.
        boolean crossOpenXml = (parser.getDocument().getHeader().isDocx() && ((getReportType() == 9) || (getReportType() == 10)))
                || (parser.getDocument().getHeader().isXlsx() && ((getReportType() == 8) || (getReportType() == 10)))
                || (parser.getDocument().getHeader().isPptx() && ((getReportType() == 8) || (getReportType() == 9)));

        // The fourth flag is set for XLSX templates rendered by any class other than ProcessXlsx.
        Document docRelated = RelateNodeVisitor.process(parser.getDocument(), removeUnusedFormats, false,
                (parser.getDocument().getHeader().isXlsx() && !(this instanceof ProcessXlsx)), crossOpenXml);
        net.evsavo.document.AssertDocBody.check(docRelated);
        // Tag parsing is skipped when ignoreTags is set, which getTemplateMetrics may request and
        // mergePodItemStyles always does.
        if (!ignoreTags)
            docRelated = net.evsavo.xmlreport.TagParser.parse(this, docRelated, debugMode, importStack);

        net.evsavo.document.AssertDocBody.check(docRelated);

        docRelated.prepare();
        return docRelated;
    }

    /**
     * Returns a TemplateInfo object with the list of tags, fields and datasources used in the template.
     *
     * @param file input stream that returns the template to load.
     * @return TemplateInfo object that describes the inputs needed by the template.
     * @throws SetupException          if problem with the license files
     * @throws TemplateParseException  if problem parsing the template
     * @throws DataSourceException     if problem fetching the datasource
     * @throws IOException             if problem reading or writing to the streams
     * @throws TagException            if problem parsing the tags
     * @throws AlreadyProcessedException
     */
    public static TemplateInfo getTemplateMetrics(InputStream file) throws SetupException,
            TemplateParseException,
            DataSourceException, java.io.IOException, AlreadyProcessedException, TagException, OutputLimitationException, net.evsavo.env.xml.TinyException {
        final boolean quiet = false;
        return getTemplateMetrics(file, quiet);
    }

    public static TemplateInfo getTemplateMetrics(InputStream file, boolean quiet, boolean ignoreTags)
            throws SetupException, TemplateParseException,
            DataSourceException, java.io.IOException, AlreadyProcessedException, TagException, OutputLimitationException, net.evsavo.env.xml.TinyException {
        return getTemplateMetrics(file, quiet, ignoreTags, null);
    }


    /**
     * Returns a TemplateInfo object with the list of tags, fields and datasources used in the template.
     *
     * @param file input stream that returns the template to load.
     * @return TemplateInfo object that describes the inputs needed by the template.
     * @throws SetupException          if problem with the license files
     * @throws TemplateParseException  if problem parsing the template
     * @throws DataSourceException     if problem fetching the datasource
     * @throws IOException             if problem reading or writing to the streams
     * @throws TagException            if problem parsing the tags
     * @throws AlreadyProcessedException
     */
    public static TemplateInfo getTemplateMetrics(InputStream file, boolean quiet, boolean ignoreTags, String license)
            throws SetupException, TemplateParseException,
            DataSourceException, java.io.IOException, AlreadyProcessedException, TagException, OutputLimitationException, net.evsavo.env.xml.TinyException {
        // Analysis run: a text report over the template that is not counted, with metadata bit 1
        // and no layout. Input type 16384 (0x4000) skips the per-run limits. processComplete is
        // never called, so the license use is released here directly after TemplateAnalyzer reads
        // the document.
        setup(quiet);

        ProcessReport rpt = new ProcessTxt(file);
        rpt.setDontCount(true);
        if (!TextUtils.isNullOrEmpty(license))
            rpt.setLicense(license);

        if (ignoreTags)
            rpt.ignoreTags = true;

        rpt.metadataFlags |= 1;
        rpt.setLayoutDocument(false);
        rpt.processSetup(16384);
        TemplateInfo info = net.evsavo.xmlreport.TemplateAnalyzer.analyze(rpt.docToken);
        rpt.releaseLicenseUse();

        return info;
    }

    /**
     * Indexed by ElementHeader.getIndex(): 0 to 3 are headers and 4 to 7 are footers, the same
     * footer indices that addWatermark walks.
     */
    private static final String[] headerFooterTypes = {
            "header-all", "header-first", "header-odd", "header-even",
            "footer-all", "footer-first", "footer-odd", "footer-even"
    };

    /**
     * Writes the template's tags as nested XML. An opening tag becomes the parent of the tags that
     * follow, and a closing tag returns to the previous parent through a stack. Tags inside a
     * header or footer sit under a "header" element named from headerFooterTypes; it opens at the
     * first tag after ElementHeader and closes at ElementHeaderEnd. Unlike getTemplateMetrics,
     * this calls processSetup without bit 0x4000, so the per-run license checks apply.
     */
    public static void getTagTree(InputStream file, OutputStream tagTree, String license) throws SetupException,
            TemplateParseException, DataSourceException, java.io.IOException, AlreadyProcessedException, TagException, OutputLimitationException, net.evsavo.env.xml.TinyException {
        final boolean quiet = true;

        net.evsavo.xmlreport.ProcessReport.setup(quiet);

        ProcessReport rpt = new ProcessTxt(file);
        rpt.setDontCount(true);
        if (!TextUtils.isNullOrEmpty(license))
            rpt.setLicense(license);
        rpt.setLayoutDocument(false);
        rpt.processSetup();

        DataDocument doc = XmlWriters.create(tagTree, false);
        DataElement root = doc.addRoot("evsavo-tag-tree");
        root.setAttribute("version", getVersion());
        DataElement elemOn = root;
        java.util.Stack<DataElement> stack = new java.util.Stack<>();
        ElementHeader elemHeaderOn = null;
        boolean popOnHeaderEnd = false;
        net.evsavo.document.DocIterator docIt = new net.evsavo.document.DocIterator(rpt.docToken);
        while (docIt.hasNext()) {
            net.evsavo.document.element.Element element = docIt.nextElement();

            BaseTag xmlTag = (element instanceof BaseTag) ? (BaseTag) element : null;
            // An element either is a tag itself or carries one.
            if (element instanceof net.evsavo.document.IElementWithTag)
                xmlTag = ((net.evsavo.document.IElementWithTag) element).getTag();

            // Elements without a tag matter only as header boundaries. A header that contains no
            // tags adds nothing to the tree.
            if (xmlTag == null) {
                if (element instanceof ElementHeader) {
                    elemHeaderOn = (ElementHeader) element;
                } else if (element instanceof ElementHeaderEnd) {
                    elemHeaderOn = null;
                    if (popOnHeaderEnd)
                        elemOn = stack.pop();
                    popOnHeaderEnd = false;
                }

                continue;
            }

            if (elemHeaderOn != null) {
                DataElement elemHeader = elemOn.addChild("header");
                elemHeader.setAttribute("index", headerFooterTypes[elemHeaderOn.getIndex()]);

                stack.push(elemOn);
                popOnHeaderEnd = true;
                elemOn = elemHeader;
                elemHeaderOn = null;
            }

            // Spaces are removed from the tag node name because XML element names cannot contain
            // them.
            DataElement elemTag = elemOn.addChild(xmlTag.tagNodeName().replace(" ", ""));
            for (java.util.Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>) xmlTag.getAttributes().entrySet())
                elemTag.setAttribute(entry.getKey(), entry.getValue());

            // end tags pop the element stack, start tags push it
            switch (xmlTag.getXmlType()) {
                // An opening type pushes the current element and makes the new one current, so
                // later tags nest inside it until a closing type pops back. Other types stay as
                // leaves.
                case 2:
                case 3:
                case 4:
                case 22:
                case 25:
                    elemOn = stack.pop();
                    break;

                case 6:
                case 8:
                case 10:
                case 21:
                case 24:
                    stack.push(elemOn);
                    elemOn = elemTag;
                    break;

                default:
                    break;
            }
        }

        // Finishes the XML and flushes, but does not close tagTree; the caller owns it.
        doc.finish();
        tagTree.flush();
    }

    /**
     * Returns a TemplateInfo object with the list of tags, fields and datasources used in the template.
     *
     * @param file input stream that returns the template to load.
     * @return TemplateInfo object that describes the inputs needed by the template.
     * @throws SetupException          if problem with the license files
     * @throws TemplateParseException  if problem parsing the template
     * @throws DataSourceException     if problem fetching the datasource
     * @throws IOException             if problem reading or writing to the streams
     * @throws TagException            if problem parsing the tags
     * @throws AlreadyProcessedException
     */
    public static TemplateInfo getTemplateMetrics(InputStream file, boolean quiet)
            throws SetupException, TemplateParseException,
            DataSourceException, java.io.IOException, AlreadyProcessedException, TagException, OutputLimitationException, net.evsavo.env.xml.TinyException {
        final boolean allowIgnoredTags = false;
        return getTemplateMetrics(file, quiet, allowIgnoredTags);
    }

    /**
     * Cleans the template file - removing tag select statements for the given datasources.
     */
    public static void clean(InputStream template, OutputStream cleanedStream, int cleanedType,
                             boolean removeUnused, int tagStyle, CleanDatasource[] datasources, int paramMode,
                             int templateVersion)
            throws SetupException, TemplateParseException, DataSourceException,
            java.io.IOException, AlreadyProcessedException, TagException, OutputLimitationException, net.evsavo.env.xml.TinyException {
        final boolean fixExpressions = false;
        clean(template, cleanedStream, cleanedType, removeUnused, tagStyle, datasources, paramMode, templateVersion,
                fixExpressions);
    }

    /**
     * Cleans the template file - removing tag select statements for the given datasources.
     */
    public static void clean(InputStream template, OutputStream cleanedStream, int cleanedType,
                             boolean removeUnused, int tagStyle, CleanDatasource[] datasources, int paramMode,
                             int templateVersion, boolean fixExpressions)
            throws SetupException, TemplateParseException, DataSourceException,
            java.io.IOException, AlreadyProcessedException, TagException, OutputLimitationException, net.evsavo.env.xml.TinyException {
        final String license = null;

        clean(template, cleanedStream, cleanedType, removeUnused, tagStyle, datasources, paramMode, templateVersion,
                fixExpressions, license);
    }

    /**
     * Cleans the template file - removing tag select statements for the given datasources.
     */
    public static void clean(InputStream template, OutputStream cleanedStream, int cleanedType,
                             boolean removeUnused, int tagStyle, CleanDatasource[] datasources, int paramMode,
                             int templateVersion, boolean fixExpressions, String license)
            throws SetupException, TemplateParseException, DataSourceException,
            java.io.IOException, AlreadyProcessedException, TagException, OutputLimitationException, net.evsavo.env.xml.TinyException {
        // Runs an OpenXML report over the template with tags written in tagStyle, rewrites the
        // selects for the given datasources, completes the report into cleanedStream and closes
        // the report. Only DOCX, DOCM, XLSX, XLSM and PPTX are accepted; PPTM and other types
        // throw.
        ProcessReport report;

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
                net.evsavo.env.Assertions.trap();
                throw new IllegalArgumentException("unsupported output type " + cleanedType);
        }
        report.setDontCount(true);
        if (!TextUtils.isNullOrEmpty(license))
            report.setLicense(license);
        report.setCopyMetadata(2);

        report.setRemoveUnusedFormats(removeUnused);
        report.setWriteTags(tagStyle);
        if (templateVersion > 0)
            report.setTemplateVersion(templateVersion);

        report.setLayoutDocument(false);
        report.processSetup();
        report.cleanSelects(datasources, paramMode, fixExpressions);
        report.processComplete();
        // For a non-null cleanedStream, close() releases the document and license use but leaves
        // the caller's stream open.
        report.close();
    }


    /**
     * Generates the schema file for this template. This is the XML tag tree with the root element being the template
     * type.<P> This must be called in between processSetup and processComplete.
     *
     * @param xmlSchema stream to write schema to
     * @throws IOException thrown if problems writing the template
     */
    @Override
    public void buildSchema(OutputStream xmlSchema)
            throws java.io.IOException, TagException, AlreadyProcessedException {
        // The schema comes from the parsed template, so this works only between processSetup and
        // processComplete.
        if (setupDone && !processCompleteCalled)
            GetSchemaVisitor.process(this.docToken, xmlSchema);
        else
            throw new AlreadyProcessedException(2);
    }

    @Override
    public void setEventHandler(EvsavoEventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }


    @Override
    public EvsavoEventHandler getEventHandler() {
        return eventHandler;
    }

    /**
     * When set before processSetup, it also causes importInfoList to be created.
     */
    private IDebugHandler debugHandler = null;

    public net.evsavo.debug.IDebugHandler getDebugHandler() {
        return debugHandler;
    }

    public void setDebugHandler(net.evsavo.debug.IDebugHandler debugHandler) {
        this.debugHandler = debugHandler;
    }


    /**
     * A local directory is normalised to its canonical path ending in the separator, or to the
     * absolute path if canonicalisation throws. For example, "reports" under working directory
     * /srv becomes "/srv/reports/". A null directory and URL type 4 are kept exactly as given.
     */
    public static class DrillDownTemplate {
        private String templateDir;
        private final String pipeName;
        private final String guid;

        public DrillDownTemplate(String templateDir,
                                 String pipeName,
                                 String guid) {
            this.pipeName = pipeName;
            this.guid = guid;

            if ((templateDir == null)
                    || (net.evsavo.util.UrlUtil.getUrlType(templateDir) == 4)) {
                this.templateDir = templateDir;
                return;
            }
            try {
                this.templateDir = new File(templateDir).getCanonicalPath();
            } catch (java.io.IOException e) {
                this.templateDir = new File(templateDir).getAbsolutePath();
            }

            if ((this.templateDir).charAt(this.templateDir.length() - 1)
                    != java.io.File.separatorChar)
                this.templateDir = this.templateDir + java.io.File.separatorChar;
        }


        public String getTemplateDir() {
            return this.templateDir;
        }


        public String getPipeName() {
            return this.pipeName;
        }


        public String getGuid() {
            return this.guid;
        }
    }

    public static class CleanDatasource {
        /** any other datasource type. */
        public static final int TYPE_OTHER = 0;
        /** SQL datasource */
        public static final int TYPE_SQL = 1;
        /** xml document */
        public static final int TYPE_XML = 2;
        /** json datasource */
        public static final int TYPE_JSON = 3;
        /** OData datasource */
        public static final int TYPE_ODATA = 4;
        /** Salesforce datasource */
        public static final int TYPE_SALESFORCE = 5;

        /** The datasource type; one of CleanDatasource.TYPE_*. */
        private final int type;
        /** The datasource name. */
        private final String name;
        /** If true, remove the quotes around parameters. */
        private final boolean removeQuotes;


        /** Constructor for a datasource to clean. */
        public CleanDatasource(int type, String name, boolean removeQuotes) {
            this.type = type;
            this.name = name;
            this.removeQuotes = removeQuotes;
        }


        /** The datasource type; one of CleanDatasource.TYPE_*. */
        public int getType() {
            return this.type;
        }


        /**
         * Returns the query mode of the select.
         *
         * @return -1 if null, 0 for a select, 1 for text, 2 for an expression.
         */
        public int getQueryMode(String select, boolean textIsNode) {
            // Prefixes decide first: a quote means text (1), "=" means an expression (2) and "!"
            // means a select (0). Otherwise the datasource type decides with the TextUtils checks,
            // and other types, including Salesforce, count as select. Example: on an SQL source,
            // "'Total" gives 1 and "SELECT a FROM t" gives 0 if isSqlStatement accepts it.
            if (select == null)
                return -1;
            if (select.startsWith("'"))
                return 1;
            if (select.startsWith("="))
                return 2;
            if (select.startsWith("!"))
                return 0;

            switch (type) {
                case TYPE_SQL:
                    if (TextUtils.isSqlStatement(select))
                        return 0;
                    else
                        return 1;

                case TYPE_XML:
                    if (TextUtils.isPathExpression(select, textIsNode))
                        return 0;
                    else
                        return 1;

                case TYPE_JSON:
                    if (TextUtils.isJsonPath(select))
                        return 0;
                    else
                        return 1;

                case TYPE_ODATA:
                    if (TextUtils.isUrl(select))
                        return 0;
                    else
                        return 1;

                default:
                    return 0;
            }
        }


        /** The datasource name. */
        public String getName() {
            return this.name;
        }


        /** If true, remove the quotes around parameters. */
        public boolean isRemoveQuotes() {
            return this.removeQuotes;
        }
    }

    /**
     * Remove all select statements or expressions imported into the template using one of the datasource passed in
     * (by removing all "value=" and "evaluate=" attributes, placing the "normal" attribute put in the body of the
     * tag).
     */
    public void cleanSelects(CleanDatasource[] arrDatasources, int mode) throws AlreadyProcessedException {
        final boolean fixExpressions = false;
        cleanSelects(arrDatasources, mode, fixExpressions);
    }

    /**
     * Remove all select statements or expressions imported into the template using one of the datasource passed in
     * (by removing all "value=" and "evaluate=" attributes, placing the "normal" attribute put in the body of the
     * tag).
     */
    public void cleanSelects(CleanDatasource[] arrDatasources, int mode, boolean fixExpressions) throws AlreadyProcessedException {
        // Needs the parsed template and no completed report. Mode 0 leaves every tag unchanged.
        if (!setupDone || processCompleteCalled)
            throw new AlreadyProcessedException(3);

        if (mode == 0)
            return;

        net.evsavo.document.DocIterator di = new net.evsavo.document.DocIterator(docToken);
        while (di.hasNext()) {
            net.evsavo.document.element.Element element = di.nextElement();

            if (!(element instanceof BaseTag))
                continue;

            BaseTag tag = (BaseTag) element;
            String datasource = tag.getDatasource();
            if (datasource == null)
                datasource = "";

            // Matches the tag's datasource name. A null array entry stands for tags with no
            // datasource (an empty name), and the first match wins.
            CleanDatasource cd = null;
            for (CleanDatasource arrDatasource : arrDatasources) {
                if (((arrDatasource != null) && datasource.equals(arrDatasource.getName())) ||
                        ((arrDatasource == null) && (datasource.length() == 0))) {
                    cd = arrDatasource;
                    break;
                }
            }

            if (cd != null) {
                if (cd.getType() != CleanDatasource.TYPE_OTHER) {
                    // The value attribute moves into the tag node. Anything not already in text
                    // mode gets a leading quote, so on an XML source "/a/b", rated 0, becomes
                    // "'/a/b", while a value that already starts with a quote is kept as is.
                    if (tag.containsAttribute("value")) {
                        String select = tag.getAttribute("value");
                        // textIsNode is false for tag types 14 and 26, which changes how XML path
                        // expressions are recognised.
                        if (cd.getQueryMode(select, (tag.getXmlType() != 14) && (tag.getXmlType() != 26)) != 1)
                            select = '\'' + select;
                        tag.getAttributes().remove("value");
                        tag.setNode(select);
                    }

                    // When both are present, evaluate wins over test. The expression moves into
                    // the node with a leading "=" unless it already reads as an expression.
                    if (tag.containsAttribute("evaluate")
                            || tag.containsAttribute("test")) {
                        net.evsavo.env.Assertions.trap(tag.containsAttribute("test"));

                        String key = (tag.containsAttribute("evaluate")) ? "evaluate"
                                : "test";
                        String select = tag.getAttribute(key);
                        if (cd.getQueryMode(select, (tag.getXmlType() != 14) && (tag.getXmlType() != 26)) != 2)
                            select = '=' + select;
                        else
                            net.evsavo.env.Assertions.trap();

                        tag.getAttributes().remove(key);
                        tag.setNode(select);
                    }

                    if (fixExpressions)
                        fixExpression(tag, cd);
                }

                // if a constant, remove the single quotes
                if (!cd.isRemoveQuotes())
                    continue;

                // Only the node is examined here, so tags whose value was not moved above are
                // checked using their existing node.
                String select = tag.getNode();
                if ((select == null) || (select.length() == 0))
                    continue;

                int ind = 0, end;
                // Scans for ${...} placeholders and removes a wrapping pair of quotes or #
                // characters, so "'${name}'" becomes "${name}". Names starting with "_" stay
                // wrapped unless mode is 2. A wrapper character is required on both sides.
                while ((ind = select.indexOf("${", ind)) != -1) {
                    end = select.indexOf("}", ind + 1);
                    if (end == -1)
                        break;

                    if (((ind > 0) && ((end + 1) <= (select.length() - 1)))
                            && ((((select.charAt(ind - 1) == '\'') && (select.charAt(end + 1) == '\'')) || ((select.charAt(ind - 1) == '#') && (select.charAt(end + 1) == '#'))))
                            && ((mode == 2)
                            || (select.charAt(ind + 2) != '_'))) {
                        StringBuilder buf = new StringBuilder();
                        net.evsavo.env.Assertions.trap(ind <= 1);
                        if (ind > 1)
                            buf.append(select, 0, ind - 1);
                        buf.append(select, ind, end + 1);
                        net.evsavo.env.Assertions.trap((end + 2) >= select.length());
                        if ((end + 2) < select.length())
                            buf.append(select.substring(end + 2));
                        select = buf.toString();
                        // The string shrank by one character before the placeholder. Stepping back
                        // two and then forward one puts ind on the placeholder's new position, so
                        // it is checked again for another wrapping pair.
                        ind -= 2;
                    }
                    ind++;
                }
                tag.setNode(select);
            }
        }
    }

    /**
     * Prefixes a select that is not an expression with '='.
     */
    private void fixExpression(BaseTag tag, CleanDatasource cd) {
        // Applies only to tags with a select attribute. A select that TextUtils does not see as an
        // expression, and that getQueryMode does not rate 2, is written into the node with a
        // leading "=". The select attribute itself is left in place.
        if (!tag.containsAttribute("select"))
            return;

        String select = tag.getAttribute("select");
        int type = tag.getXmlType();
        boolean textIsNode = (type != 14) && (type != 26);
        boolean isSelect = TextUtils.isExpression(select, textIsNode);
        if (!isSelect) {
            int qm = cd.getQueryMode(select, textIsNode);
            if (qm != 2) {
                String fixedSelect = '=' + select;
                tag.setNode(fixedSelect);
                if (logger.isDebugEnabled())
                    logger.debug("Fix expression: " + select + " => " + fixedSelect);
            }
        }
    }

    @Override
    public void processData(DataSourceProvider datasourceProvider, String datasourceName)
            throws java.io.IOException, TagException, AlreadyProcessedException, DataSourceException,
            TemplateParseException, OutputLimitationException, net.evsavo.env.xml.TinyException {
        // A null provider gives an empty map, which still marks data as processed but adds no
        // datasources. A null name becomes the empty default name.
        java.util.Map<String, DataSourceProvider> dataProviders = new java.util.HashMap<>(1);
        if (datasourceProvider != null) {
            if (datasourceName == null)
                datasourceName = "";
            dataProviders.put(datasourceName, datasourceProvider);
        }
        processData(dataProviders);
    }

    private boolean dataProcessed = false;

    /**
     * Takes the passed in datasources & formats the template with the data queried from the Datasource.
     *
     * @throws IOException          if error reading/writing the template.
     * @throws TagException         if invalid tag found in template.
     * @throws DataSourceException  if problem executing one of the queries.
     * @throws OutputLimitationException
     */
    @Override
    public void processData(java.util.Map<String, DataSourceProvider> dataProviders)
            throws java.io.IOException, TagException, AlreadyProcessedException, DataSourceException,
            TemplateParseException, OutputLimitationException, net.evsavo.env.xml.TinyException {
        net.evsavo.env.Assertions.trap(openXmlBuilder != null && this instanceof ProcessOpenXml);

        // Delegates to the OpenXML processor; this report's own flags stay unchanged so that its
        // completion also delegates.
        if (canUseExternalBuilder() && ((openXmlBuilder != null) && !(this instanceof ProcessOpenXml))) {
            openXmlBuilder.processData(dataProviders);
            return;
        }

        // Data may be applied several times between setup and completion, but not after
        // batchSetup.
        if (!setupDone || processCompleteCalled || processBatchInitCalled)
            throw new AlreadyProcessedException(3);

        // Set before the null check, so even a call with a null map blocks a later batchSetup.
        dataProcessed = true;

        if (dataProviders == null)
            throw new IllegalArgumentException("dataProviders is null");

        // Every provider gets this report's properties and global parameters before any query
        // runs.
        for (java.util.Map.Entry<String, DataSourceProvider> entry : dataProviders.entrySet()) {
            entry.getValue().setProperties(properties);
            entry.getValue().setParameters(parameters);
        }

        // Produces a new document with the data merged in. The old document is disposed and
        // replaced, so each processData call builds on the previous result.
        Document doc = net.evsavo.xmlreport.ReportProcessor.applyDataSources(null, dataProviders, docToken, this,
                null, null, phoneHomeStats, errorHandler);
        docToken.dispose();
        docToken = doc;
        numDatasources += dataProviders.size();
    }

    protected boolean processBatchInitCalled = false;

    /**
     * Sets up batch processing - this puts together the information that it needs to generate the records.
     *
     * @param dataProviders - list of data providers.
     */
    @Override
    public void batchSetup(java.util.Map<String, DataSourceProvider> dataProviders, String batchForEach, java.util.Map<String, String> parameters)
            throws TagException, AlreadyProcessedException, DataSourceException {
        // batchSetup can be called once, only after setup, and never together with processData.
        if (!setupDone || dataProcessed || processBatchInitCalled)
            throw new AlreadyProcessedException(3);
        processBatchInitCalled = true;
        for (java.util.Map.Entry<String, DataSourceProvider> entry : dataProviders.entrySet()) {
            entry.getValue().setProperties(properties);

            // Providers get the report's global parameters. The batch parameters argument is kept
            // separately and copied into each record's parameter map in batchNext.
            entry.getValue().setParameters(this.parameters);
        }

        numDatasources += dataProviders.size();
        // The template without data is kept as the master copy, and each batchNext fills a new
        // Document made from it.
        batchTemplateDoc = this.docToken;
        batchDataProviders = dataProviders;
        batchParameters = parameters;

        // batchForEach is tag text parsed into a tag and cast to ForEachTag. Its datasource name
        // must be one of the provider keys.
        net.evsavo.tags.ForEachTag tagBatchForEach = (net.evsavo.tags.ForEachTag) BaseTag.factory(batchForEach,
                0, false);
        if (!dataProviders.containsKey(tagBatchForEach.getDatasource()))
            throw new TagException(10, "batch forEach tag datasource "
                    + tagBatchForEach.getDatasource() + " not found", tagBatchForEach);

        // Every provider's root node goes on the stack that is passed, with the forEach tag, to
        // build the record iterator.
        net.evsavo.xmlreport.tagstate.DataSourceStack nodeStack = new net.evsavo.xmlreport.tagstate.DataSourceStack();
        for (java.util.Map.Entry<String, DataSourceProvider> entry : dataProviders.entrySet())
            nodeStack.add(entry.getValue().getRootNode(), entry.getKey());

        batchIterator = dataProviders.get(tagBatchForEach.getDatasource()).getRootNode()
                .iterator(tagBatchForEach, nodeStack.toArray());
    }

    /**
     * Do 1 iteration of the batchSetup - generates & returns the next record.
     *
     * @param report - output stream to write the results to.
     * @return the current batch result. NULL is returned when complete.
     * @throws IOException          if error reading/writing the template.
     * @throws TagException         if invalid tag found in template.
     * @throws DataSourceException  if problem executing one of the queries.
     * @throws OutputLimitationException
     */

    @Override
    public BatchResult batchNext(OutputStream report)
            throws java.io.IOException, TagException, AlreadyProcessedException, DataSourceException,
            TemplateParseException, OutputLimitationException, net.evsavo.env.xml.TinyException {
        // Each call produces one record. It replaces the output stream (null means a new buffer),
        // fills a copy of the master template at the iterator's position and completes it in batch
        // mode. The stream is replaced even on the call that returns null at the end.
        if (!processBatchInitCalled)
            throw new AlreadyProcessedException(3);
        reportOutput = ((report != null) ? report
                : new java.io.ByteArrayOutputStream());

        if (!batchIterator.hasNext())
            return null;

        // A per-record map seeded from the batchSetup parameters. It is passed to applyDataSources
        // and returned in the BatchResult.
        java.util.Map<String, String> parameters = new java.util.HashMap<>();
        if (batchParameters != null)
            parameters.putAll(batchParameters);

        // Each record is counted against the license and, for isScoutLicense licenses, starts its
        // own server report.
        phoneHomeConnection = startScoutReport(licenseWrapper.licenseKey, licenseWrapper.license);
        net.evsavo.env.Assertions.trap(openXmlBuilder != null && this instanceof ProcessOpenXml);
        if (canUseExternalBuilder() && ((openXmlBuilder != null) && !(this instanceof ProcessOpenXml))) {
            openXmlBuilder.docToken = new Document(batchTemplateDoc);
            Document doc = net.evsavo.xmlreport.ReportProcessor.applyDataSources(null, batchDataProviders,
                    openXmlBuilder.docToken, this, batchIterator, parameters, phoneHomeStats, errorHandler);
            openXmlBuilder.docToken.dispose();
            openXmlBuilder.docToken = doc;
        } else {
            this.docToken = new Document(batchTemplateDoc);
            Document doc = net.evsavo.xmlreport.ReportProcessor.applyDataSources(null, batchDataProviders, this.docToken,
                    this, batchIterator, parameters, phoneHomeStats, errorHandler);
            this.docToken.dispose();
            this.docToken = doc;
        }

        docToken.prepare();

        // Both flags are reset so that completeInternal's check for an already completed report
        // passes for every record.
        processCompleteCalled = false;
        if (openXmlBuilder != null)
            openXmlBuilder.processCompleteCalled = false;

        completeInternal(true);
        return new BatchResult(this.reportOutput, getNumPages(), parameters);
    }

    private DataSourceIterator batchIterator;
    private java.util.Map<String, String> batchParameters;
    private java.util.Map<String, DataSourceProvider> batchDataProviders;
    private Document batchTemplateDoc;


    /**
     * Imports the POD data into the current template document, with or without its own styles, and
     * renders the merged document as DOCX bytes in memory. ignoreTags stays true on this report
     * afterwards.
     */
    public byte[] mergePodItemStyles(byte[] podItemData, boolean usePodStyles) throws Exception {
        this.ignoreTags = true;

        java.io.ByteArrayInputStream podStream = new java.io.ByteArrayInputStream(podItemData);
        Document mergedPodDoc = ReportProcessor.importPod(this, docToken, podStream, usePodStyles);
        ProcessDocx outputProcess = new ProcessDocx((InputStream) null);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        OutputBuilder builder = OutputBuilder.create(mergedPodDoc, outputProcess, out);
        net.evsavo.format.ReportDirector director = new net.evsavo.format.ReportDirector(mergedPodDoc, builder);
        director.build(true);
        out.flush();
        return out.toByteArray();
    }

    @Override
    public java.util.List<String> findPodsUsed() throws DataSourceException, java.io.IOException, TagException, TemplateParseException, OutputLimitationException, net.evsavo.env.xml.TinyException {
        // Collects the names from the current document and then disposes it, without setting
        // docToken to null.
        java.util.List<String> foundPods = ReportProcessor.collectNames(this, docToken);
        docToken.dispose();
        return foundPods;
    }

    @Override
    public long processComplete() throws java.io.IOException, TagException, AlreadyProcessedException, DataSourceException,
            LicenseException, OutputLimitationException, TemplateParseException, net.evsavo.env.xml.TinyException {
        return completeInternal(false);
    }


    /**
     * Generates the actual report.
     *
     * @param batchMode
     * @return the amount of time to layout & convert the document.
     * @throws IOException          if error reading/writing the report.
     * @throws TagException         if invalid tag found in template.
     * @throws DataSourceException  if problem executing one of the queries.
     * @throws LicenseException
     * @throws TemplateParseException
     * @throws OutputLimitationException
     */
    public long processComplete(boolean batchMode)
            throws java.io.IOException, TagException, AlreadyProcessedException, DataSourceException,
            LicenseException, OutputLimitationException, TemplateParseException, net.evsavo.env.xml.TinyException {
        return completeInternal(batchMode);
    }


    /**
     * Generates the actual report.
     *
     * @return the amount of time to layout & convert the document.
     * @throws IOException          if error reading/writing the report.
     * @throws TagException         if invalid tag found in template.
     * @throws DataSourceException  if problem executing one of the queries.
     * @throws OutputLimitationException
     * @throws TemplateParseException
     */
    private long completeInternal(boolean batchMode)
            throws java.io.IOException, TagException, AlreadyProcessedException, DataSourceException,
            OutputLimitationException, TemplateParseException, net.evsavo.env.xml.TinyException {
        // The setup-time server reply is checked first, so a rejected report fails before any
        // output is written.
        if (phoneHomeConnection != null) {
            verifyPhoneHomeReply(phoneHomeConnection);
            phoneHomeConnection = null;
        }

        // In batch mode an internal buffer is emptied so that each record starts with empty
        // output. Caller streams and delegated runs are left alone.
        if (batchMode && (openXmlBuilder == null) && (reportOutput instanceof java.io.ByteArrayOutputStream))
            ((java.io.ByteArrayOutputStream) reportOutput).reset();

        net.evsavo.env.Assertions.trap(openXmlBuilder != null && this instanceof ProcessOpenXml);
        // Delegated path: the OpenXML processor completes into its own buffer, the external
        // builder turns those bytes into reportOutput, and the server is told the builder's page
        // count. This path returns 0 and skips the state checks, watermark and layout below.
        if (canUseExternalBuilder() && ((openXmlBuilder != null) && !(this instanceof ProcessOpenXml))) {
            openXmlBuilder.processComplete(true);
            try {
                buildReport(new java.io.ByteArrayInputStream(((java.io.ByteArrayOutputStream) openXmlBuilder
                        .getReport()).toByteArray()), reportOutput);
                LicenseServer.Connection phoneHomeConnection = startPhoneHome(this.numPages);
                if (phoneHomeConnection != null)
                    rejectReport(phoneHomeConnection);
                processCompleteCalled = true;
                return 0;
            } catch (EvsavoException e1) {
                throw new OutputLimitationException(3, "Error using external output builder: " + e1.getMessage(), e1);
            }
        }

        // Setup must have run, and completion may happen only once per report or per batch record.
        if (!setupDone)
            throw new AlreadyProcessedException(4);
        if (processCompleteCalled)
            throw new AlreadyProcessedException(5);

        processCompleteCalled = true;
        if (!licenseWrapper.isCheckInRequired())
            licenseWrapper.getDaemon().verify();

        // The watermark is added whenever the license demands one, except on auto-tagging runs.
        // protect() does nothing in this class.
        if (!autoTagDragDrop && licenseWrapper.license.needsWatermark(licenseWrapper.licenseKey)) {
            addWatermark();
            protect(licenseWrapper);
        }

        net.evsavo.document.AssertDocBody.check(docToken);
        try {
            // Closes the data XML document and flushes dataStream before the report is built.
            if (dataWriter != null) {
                dataWriter.getDocument().finish();
                this.dataStream.flush();
            }
        } catch (net.evsavo.env.xml.TinyException e1) {
            throw new java.io.IOException(e1.getMessage(), e1);
        }

        // The returned time covers only layout or evaluation, in milliseconds, not the building of
        // the output.
        java.util.Date start = new java.util.Date();
        // Without layout, expressions are evaluated in place and numPages becomes -1.
        // EquationException becomes DataSourceException type 1.
        if (performLayout()) {
            docToken = applyLayout(docToken);
            numPages = docToken.getHeader().getNumPages();
        } else {
            try {
                net.evsavo.xmlreport.layout.Evaluator.evaluate(this, docToken);
                numPages = -1;
            } catch (EquationException e1) {
                throw new net.evsavo.env.DataSourceException("processComplete()", e1, 1);
            }
        }

        long layoutTime = new java.util.Date().getTime() - start.getTime();

        // PDF form fields must have unique names
        if (getReportType() == 2) {
            // Each form field name keeps its first use. Empty names get a name from the field
            // type, and repeats get a random suffix. Example: with 3 names recorded, a second
            // "total" tries total_1 to total_8 (nextInt(3 × 2 + 2) + 1) until one is unused; the
            // range is always larger than the number of recorded names, so a free name exists.
            java.util.Map<String, String> fieldNames = new java.util.HashMap<>();
            net.evsavo.document.DocIterator di = new net.evsavo.document.DocIterator(docToken);
            while (di.hasNext()) {
                net.evsavo.document.element.Element elem = di.nextElement();
                if (!(elem instanceof net.evsavo.document.element.IElementForm))
                    continue;

                net.evsavo.document.element.IElementForm form = (net.evsavo.document.element.IElementForm) elem;
                String name = form.getFieldName();
                boolean nullName = ((name == null) || (name.length() == 0));
                if (!nullName && !fieldNames.containsKey(name)) {
                    fieldNames.put(name, "");
                    continue;
                }

                if (nullName) {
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
                    uniqueName = name + '_' + (uniqueRandom.nextInt((fieldNames.size() * 2) + 2) + 1);
                } while (fieldNames.containsKey(uniqueName));

                fieldNames.put(uniqueName, "");
                form.setFieldName(uniqueName);
            }
        }
        errorHandler.verify(docToken);

        // Report type 0, used by the setup probe, produces no output.
        if (getReportType() != 0) {
            // The document is first written as its matching OpenXML format into a temporary
            // buffer. The external builder then converts it into the caller's stream, which is
            // restored as reportOutput afterwards.
            if (canUseExternalBuilder()) {
                net.evsavo.env.Assertions.trap();
                OutputStream savedOut = reportOutput;
                reportOutput = new java.io.ByteArrayOutputStream();
                OutputBuilder builder;
                try {
                    if (docToken.getHeader().isDocx())
                        builder = new net.evsavo.format.wordml.WordMLOutputBuilder(docToken, reportOutput,
                                new ProcessDocx(this));
                    else if (docToken.getHeader().isXlsx())
                        builder = new net.evsavo.format.xlsx.XlsxOutputBuilder(docToken, reportOutput,
                                new ProcessXlsx(this));
                    else if (docToken.getHeader().isPptx())
                        builder = new net.evsavo.format.pptx.PptxOutputBuilder(docToken, reportOutput,
                                new ProcessPptx(this));
                    else
                        throw new OutputLimitationException(3,
                                "Third party builder cannot process templates of type "
                                        + docToken.getHeader().getTypeString());
                } catch (SetupException se) {
                    throw new OutputLimitationException(3,
                            "Problem making OpenXML copy of document", se);
                }

                net.evsavo.format.ReportDirector director = new net.evsavo.format.ReportDirector(docToken, builder);
                director.build(false);
                try {
                    buildReport(new java.io.ByteArrayInputStream(((java.io.ByteArrayOutputStream) reportOutput)
                            .toByteArray()), savedOut);
                } catch (EvsavoException e1) {
                    throw new OutputLimitationException(3, "Error using external output builder: " + e1.getMessage(), e1);
                }

                reportOutput = savedOut;
            } else {
                // Normal path: the builder for this report type writes the document, and layout is
                // used when performLayout says so.
                OutputBuilder builder = OutputBuilder.create(docToken, this, reportOutput);
                net.evsavo.format.ReportDirector director = new net.evsavo.format.ReportDirector(docToken, builder);
                director.build(performLayout());
            }
        }

        // Without layout there is no page count, so the server is told the number of body items
        // instead.
        int phoneHomeNumPages = ((this.numPages == -1) ? countBodyItems(docToken.getBody())
                : this.numPages);
        LicenseServer.Connection phoneHomeConnComplete = startPhoneHome(phoneHomeNumPages);
        if (phoneHomeConnComplete != null)
            rejectReport(phoneHomeConnComplete);

        // Flushes the output, then signals the daemon and releases the license use. The order
        // matters for per-thread keys, whose active entry is removed only at the release.
        reportOutput.flush();
        if (licenseWrapper.getDaemon() != null)
            licenseWrapper.getDaemon().reportCompleted();
        this.releaseLicenseUse();
        // With error tracking, the generated bytes are thrown away and only the error information
        // is the result. processSetup has already made this stream a ByteArrayOutputStream.
        if (this.trackErrors)
            ((java.io.ByteArrayOutputStream) this.reportOutput).reset();

        // Reset so that a later batch record from this object is counted again.
        setDontCount(false);
        if (logger.isDebugEnabled())
            logger.debug("report completed");

        return layoutTime;
    }


    private void buildReport(java.io.InputStream intermediate, java.io.OutputStream out) throws net.evsavo.env.EvsavoException {
        // The external builder writes the final output, and its page count becomes numPages.
        this.outputBuilder.buildReport(this, this.outputBuilderData, intermediate, out);
        this.numPages = this.outputBuilder.getPageCount();
    }


    /**
     * Only counted runs with a server report, meaning reportGuid was set by startScoutReport, send
     * the completion: template and report formats, pages, statistics and the nonce from the start
     * reply.
     */
    private LicenseServer.Connection startPhoneHome(int phoneHomeNumPages) {
        if (dontCount)
            return null;

        if (TextUtils.isNullOrEmpty(this.reportGuid))
            return null;

        try {
            String templateFormat = this.docToken.getHeader().getTypeString();
            String reportType = getReportTypeString();
            return licenseWrapper.completeReport(this.reportGuid, this.phoneHomeNonce, templateFormat, reportType,
                    phoneHomeNumPages, phoneHomeStats);
        } catch (LicenseException le) {
            throw le;
        } catch (Exception ex) {
            throw new LicenseException("Failed asking the Scout server to start a report.",
                    ex, 27);
        }
    }


    /**
     * When the completion reply is negative, between 4096 and 8191 random bytes are written to the
     * report stream, the stream is closed and LicenseException type 28 is thrown, so the stream no
     * longer holds only the report.
     */
    private void rejectReport(LicenseServer.Connection phoneHomeConnection) throws java.io.IOException {
        net.evsavo.env.xml.XmlDocument xmlDoc = LicenseServer.waitForReply(phoneHomeConnection);
        ServerResponse response = ServerResponse.parse(xmlDoc);
        if (!response.isSuccess()) {
            byte[] randomGarbage = new byte[uniqueRandom.nextInt(4096) + 4096];
            uniqueRandom.nextBytes(randomGarbage);
            this.reportOutput.write(randomGarbage);
            this.reportOutput.close();
            throw new LicenseException(28, response
                    .getMessage());
        }
    }

    /**
     * Counts every body item with BodyCounter; completeInternal uses the count when there is no
     * page count.
     */
    private int countBodyItems(net.evsavo.document.ListBody body) {
        BodyCounter count = new BodyCounter();
        body.forEach(count);
        return count.getCount();
    }

    /**
     * Adds the watermark to the document.
     */
    protected void addWatermark() {
        // Builds one paragraph holding the watermark text in the run style set here, then attaches
        // it to the four footers (indices 4 to 7) of the default section and of every section
        // element in the body.
        ElementText text = new ElementText(getWatermarkText());
        ElementChar chr = new ElementChar();
        chr.setFontSize(18);
        chr.setColor(new ColorProperty(255, 0, 0));
        ElementPara para = new ElementPara();
        para.getParaProperties().setAlign(new HorzAlignProperty('c'));
        para.getContent().add(chr);
        para.getContent().add(text);

        // the footers
        for (int i = 4; i < 8; i++) {
            // Each default-section footer is also marked as used after the watermark is added.
            net.evsavo.document.PageHeader footer = docToken.getHeader().getDefaultSection()
                    .getHeaderFooter(i);

            addWatermarkToFooter(para, footer);
            footer.setUsed(true);
        }

        for (Iterator iterator = docToken.getBody().iterator(); iterator.hasNext();) {
            net.evsavo.document.element.Element el = (net.evsavo.document.element.Element) iterator.next();
            if (el instanceof net.evsavo.document.element.ElementSection) {
                net.evsavo.document.element.ElementSection section = (net.evsavo.document.element.ElementSection) el;
                addWatermarkToSection(section, para);
            }
        }
    }

    /** Add the watermark to 1 footer */
    private void addWatermarkToFooter(ElementPara para, PageHeader footer) {
        // In Excel reports the footer is emptied so that the watermark replaces it. Otherwise a
        // single trailing blank paragraph is removed before the watermark paragraph is appended.
        if (isReportTypeExcel())
            footer.getBody().clear();
        else {
            Element lastElement = (footer.getBody().isEmpty() ? null : footer.getBody()
                    .getLast());

            if ((lastElement instanceof net.evsavo.document.element.ElementPara) && ((net.evsavo.document.element.ElementPara) lastElement).isBlank())
                footer.getBody().removeLast();
        }

        // Every footer gets its own new ElementPara built from para rather than sharing one
        // instance.
        footer.getBody().add(
                new ElementPara(para, 3,
                        3));
    }

    /** Add the watermark to 1 section */
    private void addWatermarkToSection(net.evsavo.document.element.ElementSection section, net.evsavo.document.element.ElementPara para) {
        net.evsavo.document.PageHeader footer;
        for (int i = 4; i < 8; i++) {
            footer = section.getHeaderFooter(i);

            if (isReportTypeExcel())
                footer.getBody().clear();

            addWatermarkToFooter(para, footer);
        }
    }

    /**
     * Returns the text of the watermark.
     */
    String getWatermarkText() {
        // Watermark text from the license takes priority. Otherwise the first matching case in
        // this order picks a fixed text: test, express, development key, then any other license.
        String text;

        if ((licenseWrapper.license.getWatermark() != null)
                && (licenseWrapper.license.getWatermark().length() > 0))
            text = licenseWrapper.license.getWatermark();
        else if (licenseWrapper.license.isTest())
            text = "Report created by Acme test version - www.acmedocs.example";
        else if (licenseWrapper.license.isExpress())
            text = "Report created by Acme Express - www.acmedocs.example";
        else if (licenseWrapper.licenseKey.isDevelopment())
            text = "Report created by Acme Developer System - www.acmedocs.example";
        else
            text = "Created by demo version of Acme - www.acmedocs.example";
        return text;
    }

    /**
     * Empty hook called right after the watermark is added; subclasses may override it.
     */
    protected void protect(KeyWrapper keyWrapper) {
    }


    /**
     * Applies layout to document and deals with page scaling.
     */
    private Document applyLayout(Document doc)
            throws OutputLimitationException, DataSourceException, TagException, TemplateParseException, java.io.IOException, net.evsavo.env.xml.TinyException {
        // Spreadsheets in page-based reports go through page scaling; all other documents are laid
        // out directly.
        if (doc.isSpreadsheet() && isPageBasedReport())
            doc = applyPageScaling(doc);
        else
            net.evsavo.xmlreport.layout.LayoutEngine.layout(this, doc, true);

        return doc;
    }

    /**
     * Applies page scaling to document.
     */
    private Document applyPageScaling(Document doc) throws OutputLimitationException, DataSourceException,
            TagException, TemplateParseException, java.io.IOException, net.evsavo.env.xml.TinyException {
        // Marks each worksheet as scaled when it fits to page or has a scale other than 100, where
        // 75 becomes 0.75. When no worksheet needs either, the document is laid out once. For
        // fit-to-page, a copy is laid out to measure its tables, scales are shrunk until columns
        // fit the allowed pages wide and rows the allowed pages tall, and then the real document
        // is laid out with those scales.
        java.util.ArrayList<net.evsavo.document.element.ElementSection> listSections = doc.getSections();

        boolean scaling = false;
        boolean fitToPage = false;
        for (net.evsavo.document.element.ElementSection section : listSections) {
            if (section instanceof net.evsavo.document.element.excel.ElementWorksheet) {
                net.evsavo.document.element.excel.ElementWorksheet wks = (net.evsavo.document.element.excel.ElementWorksheet) section;

                if (wks.getFitToPage().getValue()) {
                    fitToPage = true;
                    wks.setScaled(true);
                } else if (wks.getScalePercent().isSet()
                        && (wks.getScalePercent().getValue()
                        != 100)) {
                    scaling = true;
                    wks.setScaled(true);
                    wks.setScale((wks.getScalePercent().getValue()) / 100.0);
                }
            }
        }

        if (!scaling && !fitToPage) {
            net.evsavo.xmlreport.layout.LayoutEngine.layout(this, doc, true);
            return doc;
        }

        if (fitToPage) {
            // The copy is laid out only for measuring, so the real document's layout happens once,
            // after the scales are known.
            Document docFullSize = new Document(doc);
            net.evsavo.xmlreport.layout.LayoutEngine.layout(this, docFullSize, false);
            net.evsavo.document.element.excel.ElementWorksheet worksheet = null;
            net.evsavo.document.element.table.ElementTable table = null;
            int indexWorksheet = 0;
            net.evsavo.document.element.excel.ElementWorksheet docWorksheet = null;
            // Worksheets in the copy are paired with the original sections by order. The previous
            // worksheet's last table gets its height scaling before the next worksheet starts.
            for (Iterator iterator = docFullSize.getBody().iterator(); iterator.hasNext();) {
                net.evsavo.document.element.Element element = (net.evsavo.document.element.Element) iterator.next();
                if (element instanceof net.evsavo.document.element.excel.ElementWorksheet) {
                    fitHeightToPage(docWorksheet, worksheet, table);
                    worksheet = (net.evsavo.document.element.excel.ElementWorksheet) element;
                    docWorksheet = (net.evsavo.document.element.excel.ElementWorksheet) listSections.get(indexWorksheet++);
                } else if (element instanceof net.evsavo.document.element.table.ElementTable) {
                    // Tables on worksheets without fit-to-page keep their scale.
                    if (!worksheet.getFitToPage().getValue())
                        continue;

                    table = (net.evsavo.document.element.table.ElementTable) element;
                    double scale = 1.0;
                    // Example: text width 10000, three columns of 6000 and 1 page wide allowed. At
                    // scale 1 one column fits, so the scale becomes 10000 / (12000 + 1) ≈ 0.833
                    // for two columns. That gives two pages, so the next try uses three columns:
                    // 10000 / (18000 + 2) ≈ 0.556. The columns are then 3332 each, 9996 in total,
                    // one page, and the loop ends. A pages-wide value of 0 or less stops at once,
                    // and the scale never goes below 0.1.
                    while (true) {
                        int numPages = countPages(worksheet, table, scale);
                        if (worksheet.getFitToPagesWide().getValue() <= 0 || numPages
                                <= worksheet.getFitToPagesWide().getValue())
                            break;

                        int numCols = countColumnsFitting(worksheet, table, scale);
                        scale = scaleForColumns(worksheet, table, numCols + 1);
                        if (scale < 0.1) {
                            net.evsavo.env.Assertions.trap();
                            scale = 0.1;
                            break;
                        }
                    }

                    // When a worksheet has several tables, the smallest scale wins.
                    if (scale != 1.0) {
                        if (docWorksheet.isScaled())
                            docWorksheet.setScale(Math.min(scale,
                                    docWorksheet.getScale()));
                        else {
                            docWorksheet.setScaled(true);
                            docWorksheet.setScale(scale);
                        }
                    }
                }
            }

            fitHeightToPage(docWorksheet, worksheet, table);
        }

        net.evsavo.xmlreport.layout.LayoutEngine.layout(this, doc, true);
        return doc;
    }

    /**
     * If is rows per page, adjust row height accordingly.
     */
    private void fitHeightToPage(net.evsavo.document.element.excel.ElementWorksheet docWorksheet,
                                 net.evsavo.document.element.excel.ElementWorksheet worksheet, net.evsavo.document.element.table.ElementTable table) {
        // Applies only when pages tall is set and the worksheet has more rows than that. Height is
        // (rows − 1) × row height plus the table's height, the scale is pagesTall × rowHeight /
        // height, reduced by 1%. Example: 100 rows of 300 with a table 3000 high gives 32700, and
        // pagesTall 2 gives 600 / 32700 ≈ 0.01835, then ≈ 0.01817. An existing smaller scale is
        // kept.
        if ((docWorksheet == null) || (worksheet == null) || (table == null)
                || (worksheet.getFitToPagesTall().getValue() == 0)
                || (worksheet.getNumRows() <= worksheet.getFitToPagesTall().getValue()))
            return;

        int totalHeightTwips = (worksheet.getNumRows() - 1)
                * worksheet.getRowHeight()
                + (table.getLastRow().getBounds().getBottom()
                - table.getRow(0).getBounds().top);
        double scaleHeight = (double) (worksheet.getFitToPagesTall().getValue()
                * worksheet.getRowHeight())
                / (double) totalHeightTwips;
        scaleHeight *= 0.99;
        if (docWorksheet.isScaled())
            docWorksheet.setScale(Math.min(scaleHeight, docWorksheet.getScale()));
        else {
            docWorksheet.setScaled(true);
            docWorksheet.setScale(scaleHeight);
        }

    }

    /**
     * Returns the number of pages the table's columns span at the given scale.
     */
    private int countPages(net.evsavo.document.element.excel.ElementWorksheet worksheet, net.evsavo.document.element.table.ElementTable table,
                           double scale) {
        // Fills pages greedily: a column that would overflow starts a new page, except the first
        // column, which stays on page 1 however wide it is. Example: text width 100 with columns
        // 60, 50 and 30 gives pages [60] and [50, 30], so 2.
        int textWidth = worksheet.getTextWidth();
        int widthThisPage = 0;
        int numPages = 1;
        for (int colOn = 0; colOn < table.getNumColumns(); colOn++) {
            int colWidth = (int) (table.getColumn(colOn).getWidth() * scale);
            if ((colOn != 0) && ((widthThisPage
                    + colWidth) > textWidth)) {
                widthThisPage = colWidth;
                numPages++;
            } else
                widthThisPage += colWidth;
        }

        return numPages;
    }

    /**
     * Returns the number of columns that fit on the first page at the given scale.
     */
    private int countColumnsFitting(net.evsavo.document.element.excel.ElementWorksheet worksheet, net.evsavo.document.element.table.ElementTable table,
                                    double scale) {
        // Counts columns until the running width exceeds the text width. The first column always
        // counts, so a table with columns gives at least 1. Example: columns 60, 50 and 30 with
        // width 100 give 1.
        int textWidth = worksheet.getTextWidth();
        int widthThisPage = 0;
        int numCols = 0;
        for (int colOn = 0; colOn < table.getNumColumns(); colOn++) {
            int colWidth = (int) (table.getColumn(colOn).getWidth() * scale);
            widthThisPage += colWidth;
            if ((colOn != 0)
                    && (widthThisPage
                    > textWidth))
                break;
            numCols++;
        }

        return numCols;
    }

    /**
     * Gets scale required for numCols columns to fit on page.
     */
    private double scaleForColumns(net.evsavo.document.element.excel.ElementWorksheet worksheet, net.evsavo.document.element.table.ElementTable table,
                                   int numCols) {
        // Scale at which the first numCols unscaled columns fit the text width, adding 1 for each
        // gap between columns. Example: widths 60 and 50 with text width 100 give 100 / (110 + 1)
        // ≈ 0.90.
        int fullScaleWidth = 0;
        for (int colOn = 0; colOn < numCols; colOn++)
            fullScaleWidth += table.getColumn(colOn).getWidth();

        return ((worksheet.getTextWidth()) / (double) (fullScaleWidth + (numCols - 1)));
    }

    /**
     * The list of imported templates.
     */
    private java.util.List<ImportInfo> importInfoList;

    @Override
    public ImportInfo[] getImportInfo() {
        // Null when processSetup did not create the list, meaning neither tracking nor a debug
        // handler was on.
        if (importInfoList == null)
            return null;
        return importInfoList.toArray(new ImportInfo[0]);
    }

    public void addImportInfo(java.util.List<ImportInfo> importInfo) {
        // The list exists only when processSetup saw import tracking or a debug handler; without
        // it this throws NullPointerException.
        importInfoList.addAll(importInfo);
    }

    @Override
    public void setTrackErrors(int flag) {
        // Bit 4 turns on error tracking: the run is not counted and its output is discarded at
        // completion. Without bit 4 the run is counted again, which overrides an earlier
        // setDontCount(true).
        if ((flag & 4) != 0) {
            setDontCount(true);

            this.trackErrors = true;
        } else
            setDontCount(false);

        this.errorHandler.setTrackErrors(flag);
    }

    private final ErrorHandler errorHandler = new ErrorHandler();


    /**
     * Information about tags that had errors, and tags that had no data.
     */
    @Override
    public ErrorInfo getErrorInfo() {
        return this.errorHandler;
    }

    /**
     * Returns the report generated by this object.
     */
    @Override
    public java.io.OutputStream getReport() throws AlreadyProcessedException {
        // The stream is the caller's or the internal buffer, and it is valid only after
        // processComplete.
        if (!processCompleteCalled)
            throw new AlreadyProcessedException(6);
        return this.reportOutput;
    }


    /**
     * This will actually run the report, generating a single report with a single datasource. If you need to create a
     * report with multiple datasources, you must use the methods: processSetup, processData, processComplete.
     *
     * @throws IOException          if error reading/writing the template.
     * @throws TagException         if invalid tag found in template.
     * @throws DataSourceException  if problem processing the datasource.
     */
    @Override
    public void process()
            throws LicenseException, java.io.IOException, TemplateParseException,
            IllegalArgumentException, TagException, AlreadyProcessedException,
            DataSourceException, OutputLimitationException, net.evsavo.env.xml.TinyException {
        // Works only for constructors given a single datasource. It runs the three steps, applying
        // that datasource under the empty name.
        if (dataProvider == null)
            throw new IllegalArgumentException("cannot call process with a multiple data-source constructor");

        processSetup();
        processData(this.dataProvider, "");
        processComplete();
    }

    /**
     * Adjust this font name. Subclasses may override this to map font names.
     */
    public String adjustFontName(DocHeader hdr, String font) {
        // Fonts with no attributes in the header are returned unchanged.
        FontAttributes fa = hdr.getFontAttributes(font);
        if (fa == null) {
            return font;
        }

        return fa.h();
    }

    /**
     * Adjust this font size before applying it to a run. Subclasses may override this to adjust the font size.
     */
    public int adjustFontSize(int size) {
        return size;
    }

    /** true if we created the report output stream. */
    private boolean ownsReportOutput;
    /** the input template stream. */
    private InputStream templateStream;
    /** the report output stream. */
    private OutputStream reportOutput;

    /** Free up any data. Do this after the report has been written. */
    @Override
    public void close() {
        // Closes only a stream this report created; a caller's stream stays open. On a second call
        // the stream and document are already null, and releaseLicenseUse returns early once the
        // key is gone.
        if (this.ownsReportOutput && (this.reportOutput != null)) {
            try {
                this.reportOutput.close();
            } catch (java.io.IOException ignored) {
            }
            this.reportOutput = null;
        }
        if (docToken != null) {
            docToken.dispose();
            docToken = null;
        }
        releaseLicenseUse();
    }

    private void registerLicenseUse() {
        // Every counted run raises the daily count. Per-thread keys also register this report by
        // identity hash in the wrapper's active set and tell the daemon; releaseLicenseUse undoes
        // this.
        licenseWrapper.incrementCount();
        if (!licenseWrapper.licenseKey.isPerThread())
            return;

        if (licenseWrapper.getDaemon() != null)
            licenseWrapper.getDaemon().threadStarted();

        Integer key = System.identityHashCode(this);
        licenseWrapper.getActiveReports().put(key, key);
    }

    private void releaseLicenseUse() {
        if (licenseWrapper == null)
            return;

        if (!licenseWrapper.licenseKey.isPerThread())
            return;

        // The containsKey check means only the first release after a registration signals
        // threadEnded, so processComplete followed by close does not signal twice.
        Integer key = System.identityHashCode(this);
        if (!licenseWrapper.getActiveReports().containsKey(key))
            return;

        licenseWrapper.getActiveReports().remove(key);
        if (licenseWrapper.getDaemon() != null)
            licenseWrapper.getDaemon().threadEnded();
    }

    /**
     * Prints each line of msg as a framed console row: a "* " prefix, tabs replaced by five
     * spaces, padding to 66 columns and a closing "*", with characters at or above 256 counting as
     * two columns. Example: "Hello" becomes "* Hello", 7 columns, then 59 spaces and "*". Lines of
     * 66 columns or more get no closing "*". An empty message prints nothing, and a trailing
     * newline adds no empty row.
     */
    public static void statLine(String msg, boolean logIt) {
        if (logIt) logger.info(msg);
        for (int pos = 0; pos < msg.length(); ) {
            int end = msg.indexOf('\n', pos);
            if (end == -1)
                end = msg.length();
            String _msg = msg.substring(pos, end);
            pos = end + 1;

            StringBuilder buf = new StringBuilder("* " + _msg);
            for (int ind = 0; ind < buf.length(); ind++) {
                if (buf.charAt(ind) == '\t') {
                    buf.deleteCharAt(ind);
                    buf.insert(ind, "     ");
                    ind += 5;
                }
            }

            int len = 66;
            _msg = buf.toString();
            for (int ind = 0; ind < _msg.length(); ind++) {
                // characters above 0xFF count as two columns.
                if (_msg.charAt(ind) >= 256)
                    len -= 2;
                else
                    len--;
            }
            // can't "add" 0 spaces
            if (len > 0) {
                while (len-- > 0)
                    buf.append(' ');

                buf.append("*");
            }

            _msg = buf.toString();
            System.out.println(_msg);
        }
    }


    public static void statBanner() {
        System.out.println("*******************************************************************");
    }

    public static void applyLicenseKey(String key) {
        // Static, so the key applies to the whole process rather than to one report.
        logger.info("Using License Key Specified at Runtime...");
        net.evsavo.env.LicenseResolver.licenseText = key;
    }

    @Override
    public void setLicense(String license) {
        // Takes effect at the next license lookup, in processSetup or a copy constructor. An
        // already resolved licenseWrapper stays in use until then.
        this.userLicense = license;
    }

    /**
     * Synchronized entry used by the constructors; it runs the same one-time setup with startup
     * output.
     */
    private static synchronized void initialize() throws LicenseException, SetupException {
        net.evsavo.xmlreport.ProcessReport.setup(false);
    }

    /**
     * Initializes the engine once: loads the properties file, checks the license and writes the startup banner.
     */
    private synchronized static void setup(boolean quiet) throws SetupException {
        // One-time engine start: loads resources and the properties file, starts logging, prints a
        // banner unless quiet, checks the license, loads environment information, charting and
        // fonts, and logs which global properties it recognises. location records the last step
        // reached for the message of any wrapped runtime error.
        ReportProperties properties = new ReportProperties();
        // shutdown() clears initialized, so after a shutdown this passes and the engine starts
        // again.
        if (shutDown && initialized)
            throw new SetupException(1);

        shutDown = false;

        int location = 0;
        try {

            if (initialized)
                return;

            // initialized is set before the work, so if a step fails, later calls return at once
            // without retrying; initFailure holds the first error.
            initialized = true;

            location = 1;
            try {
                // An early resource read: failing here points to a classpath problem and is
                // reported on stderr.
                EvsavoReports.getResource("error.client");
            } catch (RuntimeException re) {
                System.err.println("Could not load resources. This is probably a classpath issue in your application server.");
                throw re;
            }

            location = 2;
            if (!SystemWrapper.isJSharp()) {
                String classpath = System.getProperty("java.class.path");
                // Only prints a warning when the client library name is on the classpath; setup
                // continues.
                if ((classpath != null) && classpath.contains("EvsavoReportsClient")) {
                    String msg = EvsavoReports.getResource("error.client");
                    System.err.println(msg);
                    logger.warn(msg);
                }
            }

            location = 3;
            // load our properties, if have one
            String fullFilename = null;
            boolean foundPropsFile = true;

            if (!SystemWrapper.isJSharp()) {
                // load our properties, if have one
                try {
                    final String propFilename =
                            (fullFilename = SystemProperties.Props.getString("EvsavoReports.properties.filename"));
                    java.util.Properties prop = new java.util.Properties();
                    fullFilename = SystemWrapper.resourceName(null, propFilename, 31);
                    LoadStream propStream = SystemWrapper
                            .loadResource(propFilename, 31);

                    location = 4;
                    // A missing properties file is not an error; it is reported in the banner
                    // later.
                    if (propStream == null)
                        foundPropsFile = false;
                    else {
                        location = 5;
                        prop.load(propStream.getStream());
                        EvsavoWrapper.addProperties(prop);
                        propStream.close();
                    }
                    location = 6;
                } catch (java.io.FileNotFoundException fnf) {
                    location = 7;
                    statLine(EvsavoReports.getResource("error.fileNotFound", fullFilename), true);
                    statLine(EvsavoReports.getResource("error.exception", fnf.getMessage()), true);
                    throw new LicenseException(6, fnf
                            .toString()
                            + " " + fullFilename);
                } catch (java.io.IOException ioe) {
                    location = 8;
                    statLine(EvsavoReports.getResource("error.exception", ioe.getMessage()), true);
                    throw new LicenseException(6, ioe
                            .toString());
                } catch (RuntimeException ex) {
                    if (fullFilename != null)
                        statLine(
                                EvsavoReports.getResource("error.fileNotFound", fullFilename), true);
                    statLine(EvsavoReports.getResource("error.exception", ex.getMessage()), true);
                    throw ex;
                }
            } else {
                fullFilename = SystemWrapper.resourceName(null, null, 32);
                logger.info("app.exe.config file: " + fullFilename);
            }

            location = 9;
            // The processreport.init.nostat property can silence output even when the caller did
            // not ask for quiet.
            if (!quiet)
                quiet = EvsavoWrapper.getBooleanProperty("processreport.init.nostat");

            // getLogDescription also initialises logging, so every later step logs with the final
            // configuration.
            String logMsg = ProcessReport.getLogDescription();

            location = 14;
            SystemWrapper.registerEvsavoCallbacks();
            if (logger.isDebugEnabled()) {
                logger.debug("MAC address(es): "
                        + TextUtils.join(
                        SystemWrapper.getAllMacAddress(), ";"));
                logger.debug("Host name: " + SystemWrapper.getHostName());
                logger.debug("Host address(es): "
                        + TextUtils.join(
                        SystemWrapper.getAllHostAddressesAsStrings(), ";"));
                logger.debug("Host GUID: " + SystemWrapper.getHostGUID());
            }
            net.evsavo.env.EnvironmentInfo.initialize();

            location = 15;
            if (!quiet) {
                System.out.println();
                ProcessReport.statBanner();
                ProcessReport.statLine(EvsavoReports.getResource("main.start", getVersion()), true);

                ProcessReport.statLine("Copyright (c) 2007 - 2020 by Acme Docs, Inc.", true);
                ProcessReport.statLine("All Rights Reserved", true);
                if (SystemWrapper.isDotNet())
                    ProcessReport.statLine("Copyrights for 3rd party libraries are in the respective library DLL file(s)", true);
                else
                    ProcessReport.statLine("Copyrights for 3rd party libraries are in the respective library JAR file(s)", true);

                if (!foundPropsFile)
                    ProcessReport.statLine(EvsavoReports.getResource("error.fileNotFound", fullFilename), true);
                if (fullFilename != null)
                    ProcessReport.statLine(EvsavoReports.getResource("main.propertiesFile", fullFilename), true);
                if (!TextUtils.isNullOrEmpty(logMsg))
                    ProcessReport.statLine(logMsg, true);
            }
            location = 16;
            String[] warn = net.evsavo.env.EnvironmentInfo.getWarnings();
            if (!quiet) {
                for (String s : warn)
                    ProcessReport.statLine(s, true);
            }

            if (net.evsavo.env.Assertions.isEnabled()
                    || EvsavoWrapper.getBooleanProperty("debug")) {
                if (!quiet)
                    ProcessReport.statLine(EvsavoReports.getResource("main.debugMode"), true);
                logger.info("Debug mode on");
            }

            if (!quiet) {
                // Reads the default layout.document value from new ReportProperties, not from any
                // report.
                if (!properties.getBoolean("layout.document"))
                    ProcessReport.statLine("Document layout is turned off", true);
            }

            location = 17;
            logger.info("classpath = " + System.getProperty("java.class.path"));

            if (logger.isDebugEnabled()) {
                if (!quiet)
                    ProcessReport.statLine(EvsavoReports.getResource("main.loggingOn"), true);
            }

            String msg = "jvm: " + (SystemWrapper.isJSharp() ? "IKVM" : System.getProperty("java.specification.version"))
                    + ", os: " + System.getProperty("os.name") + ", ver: " + System.getProperty("os.version");
            if (!quiet)
                ProcessReport.statLine(msg, true);
            msg = EvsavoReports.getResource("main.chartDirectorVersion", net.evsavo.env.EnvironmentInfo.getChartDirectorVersion());
            if (!quiet)
                ProcessReport.statLine(msg, true);
            if (!quiet) {
                msg = net.evsavo.env.EnvironmentInfo.getDescription();
                ProcessReport.statLine(msg, true);
            }
            location = 18;

            try {
                // A minimal report of type 0 used only to run the license lookup with status
                // output at startup. It uses the constructor that skips loadState, so it does not
                // re-enter setup. A missing license (type 1) is tolerated so that one can be
                // supplied later; other license errors stop setup, and other exceptions are
                // ignored.
                ProcessReport rpt = new ProcessReport() {

                    @Override
                    public int getReportType() {
                        return 0;
                    }

                    @Override
                    public String getReportTypeString() {
                        return null;
                    }

                    @Override
                    public ProcessReportAPIBase duplicate(OutputStream out) throws LicenseException {
                        return null;
                    }

                };
                // this will load the license information & log an error if have a problem.

                rpt.getLicenseForReport(false, null);
            } catch (Exception ex) {
                // rethrow unless the license key is not set.
                if (ex instanceof LicenseException) {
                    LicenseException le = ((LicenseException) ex);
                    if (le.getType() != 1)
                        throw le;
                }
            }
            location = 19;
            // Called after the license probe, with the same quiet flag.
            net.evsavo.env.EnvironmentInfo.load(quiet);

            location = 20;
            // A charting failure is only printed, so the engine still starts without charting.
            try {
                EvsavoWrapper.createDefaultChartProvider(properties);
            } catch (Throwable ex) {
                ProcessReport.statLine("Error: Charting provider not loaded: " + ex.getMessage(), true);
            }

            location = 21;
            //check for defined property
            java.util.Map<String, String> map = EvsavoWrapper.getAllDefindedProperties();
            StringBuilder buf = new StringBuilder();
            for (java.util.Iterator<java.util.Map.Entry<String, String>> it = map.entrySet().iterator(); it.hasNext(); ) {
                java.util.Map.Entry<String, String> entry = it.next();

                if (!SystemProperties.Props.isDefinedName(entry.getKey()))
                    continue;

                buf.append(entry.getKey()).append("=").append(entry.getValue()).append(";");
                it.remove();
            }

            if (logger.isInfoEnabled()) {
                if (buf.length() == 0)
                    logger.info("No system properties defined");
                else
                    logger.info("System properties defined: " + buf.toString());
            }

            buf = new StringBuilder();
            // New properties here serve only to ask isDefinedName for report property names.
            properties = new ReportProperties();

            for (java.util.Iterator<java.util.Map.Entry<String, String>> it = map.entrySet()
                    .iterator(); it.hasNext(); ) {
                java.util.Map.Entry<String, String> entry = it.next();

                if (!properties.isDefinedName(entry.getKey()))
                    continue;

                buf.append(entry.getKey()).append("=").append(entry.getValue()).append(";");
                it.remove();
            }

            if (logger.isInfoEnabled()) {
                if (buf.length() == 0)
                    logger.info("No report properties globally defined");
                else
                    logger.info("Report properties globally defined: " + buf.toString());
            }

            for (java.util.Iterator<java.util.Map.Entry<String, String>> it = map.entrySet()
                    .iterator(); it.hasNext(); ) {
                java.util.Map.Entry<String, String> entry = it.next();

                // Internal names are dropped silently and obsolete ones are dropped with a
                // warning. The two lists share no names, so it.remove() runs at most once per
                // entry.
                for (String key : internalPropertyNames) {
                    if (key.equals(entry.getKey())) {
                        it.remove();
                        break;
                    }
                }

                for (String key : obsoletePropertyNames) {
                    if (key.equals(entry.getKey())) {
                        logger.warn("You are setting the obsolete (and ignored) property "
                                + entry.getKey() + "=" + entry.getValue());
                        it.remove();
                        break;
                    }
                }
            }

            if (logger.isInfoEnabled()) {
                buf = new StringBuilder();
                for (java.util.Map.Entry<String, String> entry : map.entrySet())

                    buf.append(entry.getKey()).append("=").append(entry.getValue()).append(";");

                if (buf.length() != 0)
                    logger.info("Unrecognized properties globally defined: " + buf.toString());
            }

            // Fonts are loaded for PDF output as the last setup step, before the closing banner.
            net.evsavo.xmlreport.ProcessPdf.loadFonts(1);

            if (!quiet) {
                ProcessReport.statBanner();
                System.out.println();
            }
            System.out.flush();
        } catch (SetupException | LicenseException se) {
            if (initFailure == null)
                initFailure = se;
            throw se;
        } catch (RuntimeException ex) {
            if (initFailure == null)
                initFailure = ex;
            throw new RuntimeException("Error location " + location, ex);
        }
    }

    /**
     * Returns the startup message describing the logging setup.
     */
    private static String getLogDescription() {
        // Starts logging from the logging.filename property and returns a message describing the
        // result. An unknown state returns an empty string, which setup does not print.
        String logFile = SystemProperties.Props.getString("logging.filename");

        switch (net.evsavo.env.Logger.initLogging(logFile)) {
            case ON:
                return EvsavoReports.getResource("main.log4jFilename", logFile);
            case CONFIGURED:
                return EvsavoReports.getResource("main.log4jFilename", System
                        .getProperty("log4j.configurationFile"));
            case OFF:
                return EvsavoReports.getResource("main.log4jOff");
            case DEFAULT:
                return EvsavoReports.getResource("main.log4jFilename", "default");
            default:
                return "";
        }
    }

    /**
     * Pending start reply from startScoutReport. completeInternal checks it and clears it before
     * building output.
     */
    private LicenseServer.Connection phoneHomeConnection;
    /**
     * Set only for isScoutLicense runs; while it is null or empty, startPhoneHome sends nothing.
     */
    private String reportGuid;
    /**
     * Nonce from the start reply, sent back with the completion.
     */
    private String phoneHomeNonce;
    // number of reports currently being set up.
    private static int activeProcessCount = 0;
    // day of the year of the last report; some limits are per day.
    private static int lastProcessDay = -1;

    // true once the engine has been initialized.
    private static boolean initialized = false;
    // true once shutdown() has been called.
    private static boolean shutDown = false;

    // license info
    private KeyWrapper licenseWrapper = null;
    // license text set by the caller (null to use the default license).
    private String userLicense;

    /**
     * Validated licenses keyed by license text and shared by every report. shutdown() empties it,
     * and failed validations remove their entry.
     */
    private static final ConcurrentHashMap<String, KeyWrapper> licenseWrappers = new ConcurrentHashMap<>();

    /**
     * First setup failure; later failures do not replace it.
     */
    private static Throwable initFailure = null;

    // if true, we are running in debug mode.
    private boolean debugMode = false;
    // true if setup called.
    private boolean setupDone = false;

    // the datasource passed to the constructor (null if none).
    private DataSourceProvider dataProvider = null;
    // number of datasources applied.
    protected int numDatasources = 0;
    // the template/report document.
    protected Document docToken = null;
    // the OpenXML report used when an external output builder creates the report.
    private ProcessOpenXml openXmlBuilder = null;

    // true if processComplete was called.
    protected boolean processCompleteCalled = false;
    // if true, tags are not processed when loading the template.
    protected boolean ignoreTags = false;
    // metadata flags passed to the template parser.
    private int metadataFlags = 0;

    /**
     * The report title value compared with equals in processSetup to detect an auto-tagging run.
     */
    private static final String dragDropTagMarker = "_AUTO_TAG_DRAG_DROP_";
    // true if we are auto-tagging for drag-and-drop
    private boolean autoTagDragDrop = false;

    /** information on the datasource(s). */
    private PhoneHomeStats phoneHomeStats;
    /**
     * Used for the random form-field suffixes and for the random bytes written by rejectReport.
     */
    private final static Random uniqueRandom = new Random();

    /**
     * Counters passed to ReportProcessor.applyDataSources and sent by startPhoneHome with the
     * completion. Each report gets a new instance in loadState or in a copy constructor.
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

        /**
         * Package-private, so only code in this package can add to the chart count.
         */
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

    @Override
    public ReportProperties getProperties() {
        // Each instance has its own ReportProperties. The copy constructors start from a copy of
        // the source report's properties, and getChartProvider and the datasources also read them.
        return properties;
    }

    /**
     * the instance properties.
     */
    private final ReportProperties properties;

    // these are properties that are recognized, but internal only.
    private static final String[] internalPropertyNames = new String[]{
            "debug",
            "trap",
            "jsr105Provider",
            "report.embed.info",
            "processreport.init.nostat"
    };

    // these are properties that are recognized, but ignored.
    private static final String[] obsoletePropertyNames = new String[]{
            "api-key",
            "line.break",
            "write.as.fields",
            "txt.font_size",
            "report.charset"
    };
}
