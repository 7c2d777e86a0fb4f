package net.evsavo.xmlreport;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.TagException;
import net.evsavo.util.LicenseException;
import net.evsavo.xmlreport.errorhandling.ErrorInfo;

/**
 * Processes a document (template), loading it with data from a data source
 * and writing the resulting document.
 */
public interface ProcessReportAPIBase {


    /**
     * Set the character set the template is in.
     *
     * @param val The character set of the template.
     * @see #getCharset()
     */
    public void setCharset(int val);

    /**
     * The character set the template is in.
     *
     * @return The character set to use for reading the template.
     * @see #setCharset(int)
     */
    public int getCharset();

    /**
     * Set the locale used for the report.
     *
     * @param val The locale.
     * @see #getLocale()
     */
    public void setLocale(Locale val);

    /**
     * The locale used for the report.
     *
     * @return The locale.
     * @see #setLocale(Locale)
     */
    public Locale getLocale();


    /**
     * Reports the report type. See TYP_XX constants.
     *
     * @return Report type.
     */
    public int getReportType();

    /**
     * The report type we are creating as a string.
     *
     * @return Report type.
     */
    public String getReportTypeString();

    /**
     * Return true if this is a page based report (word, pdf, etc.) or false if not (e.g. excel).
     */
    public boolean isPageBasedReport();

    /**
     * Is this report type Excel based?
     */
    public boolean isReportTypeExcel();

    /**
     * Is this report type Word based?
     */
    public boolean isReportTypeWord();


    /**
     * Set the Description (part of the document summary).
     */
    public void setDescription(String propDescription);

    /**
     * Get the Description (part of the document summary).
     */
    public String getDescription();

    /**
     * Set the Title (part of the document summary).
     */
    public void setTitle(String propTitle);

    /**
     * Get the Title (part of the document summary).
     */
    public String getTitle();

    /**
     * Set the Subject (part of the document summary).
     */
    public void setSubject(String subject);

    /**
     * Get the Subject (part of the document summary).
     */
    public String getSubject();

    /**
     * Set the Keywords (part of the document summary).
     */
    public void setKeywords(String text);

    /**
     * Get the Keywords (part of the document summary).
     */
    public String getKeywords();

    /**
     * Turn debug mode on or off.
     */
    public void setDebugMode(boolean v);

    /**
     * Check if debug mode is on, or off.
     */
    public boolean isDebugMode();

    /**
     * Set the drill down info.
     */
    public void setDrillDownInfo(ProcessReport.DrillDownTemplate dd);

    /**
     * Get the drill down info.
     */
    public ProcessReport.DrillDownTemplate getDrillDownInfo();

    /**
     * Set the base directory used to resolve relative paths.
     *
     * @param val The base directory.
     */
    public void setBaseDirectory(String val);

    /**
     * Get the base directory used to resolve relative paths.
     *
     * @return The base directory.
     */
    public String getBaseDirectory();

    /**
     * How tags are written to the resulting file.
     *
     * @see #setWriteTags(int)
     */
    public int getWriteTags();

    /**
     * Set how tags are written to the resulting file.
     */
    public void setWriteTags(int wt);

    /**
     * Set the template version to use.
     */
    public void setTemplateVersion(int templVersion);

    /**
     * Get the template version to use.
     */
    public int getTemplateVersion();

    /**
     * True if pod framing is preserved.
     */
    public boolean isPreservePodFraming();

    /**
     * Set whether pod framing is preserved.
     */
    public void setPreservePodFraming(boolean preservePodFraming);

    /**
     * True if imports are tracked.
     */
    public boolean isTrackImports();

    /**
     * Set whether imports are tracked.
     *
     * @see #isTrackImports()
     */
    public void setTrackImports(boolean trackImports);

    /**
     * If true, we remove unused font, list and style information.
     */
    public boolean isRemoveUnusedFormats();

    /**
     * If true, we remove unused font, list and style information.
     */
    public void setRemoveUnusedFormats(boolean removeUnusedFormats);

    /**
     * Set how long the process can run before it is aborted.
     *
     * @param seconds Number of seconds the process can run before it is aborted.
     */
    public void setTimeout(int seconds);

    /**
     * How long the process can run before it is aborted.
     *
     * @return the time in seconds.
     */
    public int getTimeout();

    /*
     * When the metadata (description, subject, title and keywords) is copied into the output
     * document. See the COPY_METADATA_XX constants.
     */
    public int getCopyMetadata();

    /*
     * Set when the metadata (description, subject, title and keywords) is copied into the output
     * document. See the COPY_METADATA_XX constants.
     */
    public void setCopyMetadata(int mode);

    /**
     * Get whether or not and how hyphenation is done.
     */
    public int getHyphenate();

    /**
     * Set whether or not and how hyphenation is done.
     *
     * @see #HYPHENATE_OFF
     * @see #HYPHENATE_ON
     * @see #HYPHENATE_TEMPLATE
     */
    public void setHyphenate(int val);

    /**
     * Should we import embedded objects or just the image.
     */
    public boolean isCopyEmbeddedObjects();

    /**
     * Should we import embedded objects or just the image.
     */
    public void setCopyEmbeddedObjects(boolean val);

    /**
     * The mode for controlling hidden content.
     */
    public int getHiddenMode();

    /**
     * Set the mode for controlling hidden content. See the HIDDEN_XX flags.
     *
     * @param val The hidden mode flags.
     * @see #HIDDEN_SHOW_NO_PRINT
     * @see #HIDDEN_SHOW_HIDDEN_SHEETS
     * @see #HIDDEN_SHOW_ALL_ROWS_COLUMNS
     * @see #HIDDEN_IGNORE_PRINT_RANGE
     */
    public void setHiddenMode(int val);

    /**
     * The data mode flags.
     *
     * @see #DATA_MODE_ALL_ATTRIBUTES
     * @see #DATA_MODE_DATA
     * @see #DATA_MODE_EMBED
     * @see #DATA_MODE_INCLUDE_BITMAPS
     * @see #DATA_MODE_SELECT
     */
    public int getDataMode();

    /**
     * Set the data mode flags.
     *
     * @see #DATA_MODE_ALL_ATTRIBUTES
     * @see #DATA_MODE_DATA
     * @see #DATA_MODE_EMBED
     * @see #DATA_MODE_INCLUDE_BITMAPS
     * @see #DATA_MODE_SELECT
     */
    public void setDataMode(int val);

    /**
     * True if the document is laid out.
     */
    public boolean isLayoutDocument();

    /**
     * Set whether the document is laid out.
     */
    public void setLayoutDocument(boolean layoutDocument);

    /**
     * Is an external output builder used to build the document?
     *
     * @return <code>true</code> if an external output builder is used.
     */
    public boolean isUseExternalOutputBuilder();

    /**
     * Set whether an external output builder is used to build the document.
     *
     * @param val <code>true</code> if an external output builder is used.
     */
    public void setUseExternalOutputBuilder(boolean val);


    /**
     * The output stream to write the data to.
     *
     * @return The output stream.
     * @see #setDataStream(OutputStream)
     */
    public OutputStream getDataStream() throws IOException, AlreadyProcessedException;

    /**
     * Set the output stream to write the data to.
     *
     * @param data The output stream.
     * @see #getDataStream()
     */
    public void setDataStream(OutputStream data);

    /**
     * Get the number of pages in the produced document.
     *
     * @return The number of pages in the produced document.
     */
    public int getNumPages();

    /**
     * Process the document, creating the resulting document.
     */
    public void process() throws LicenseException, IOException, TemplateParseException, IllegalArgumentException, TagException, AlreadyProcessedException, DataSourceException, OutputLimitationException;

    /**
     * Set up the processing before loading data.
     */
    public void processSetup() throws AlreadyProcessedException, TemplateParseException, IOException, TagException, DataSourceException, LicenseException, OutputLimitationException;

    /**
     * Set up the processing before loading data, with the given flags.
     */
    public void processSetup(int flags) throws AlreadyProcessedException, TemplateParseException, IOException, TagException, DataSourceException, LicenseException, OutputLimitationException;

    /**
     * Set the event handler that will receive notice of events occurring during the processing.
     * @param eh the handler
     */
    public void setEventHandler(EvsavoEventHandler eh);

    /**
     * Return the event handler.
     * @return the existing handler
     */
    public EvsavoEventHandler getEventHandler();

    /**
     * Write a schema of the template to the given stream.
     *
     * @param schemaOutput The schema output stream.
     */
    public void buildSchema(OutputStream schemaOutput) throws IOException, DataSourceException, TagException, AlreadyProcessedException;

    /**
     * Process a datasource on an already setup template.
     *
     * @param dsp    provides the data source
     * @param tid    the name of the data source
     */
    public void processData(DataSourceProvider dsp, String tid) throws IOException, TagException, AlreadyProcessedException, DataSourceException, TemplateParseException, OutputLimitationException;

    /**
     * Process datasources on an already setup template.
     *
     * @param dsps map of data source names to their providers.
     */
    public void processData(Map<String, DataSourceProvider> dsps) throws IOException, TagException, AlreadyProcessedException, DataSourceException, TemplateParseException, OutputLimitationException;

    /**
     * Update the pods in the template.
     *
     * @param updates the updates to apply.
     */
    public void updatePods(UdtUpdate[] updates) throws DataSourceException, IOException, TagException, TemplateParseException, OutputLimitationException;

    /**
     * Find the pods used in the template.
     *
     * @return the list of pods used.
     */
    public List<String> findPodsUsed() throws DataSourceException, IOException, TagException, TemplateParseException, OutputLimitationException;

    /**
     * All done, complete the file output.
     */
    public long processComplete() throws IOException, TagException, AlreadyProcessedException, DataSourceException, LicenseException, OutputLimitationException, TemplateParseException;

    /**
     * Return the information on the imports.
     */
    public ImportInfo[] getImportInfo();

    /**
     * Set the error handling flags. See the ERROR_HANDLING_XX constants.
     */
    public void setTrackErrors(int val);

    /**
     * Return the information on errors found during processing.
     */
    public ErrorInfo getErrorInfo();


    /**
     * Getter for the report output stream.
     *
     * @return The report output stream.
     */
    public OutputStream getReport() throws AlreadyProcessedException;


    /**
     * Clean up after processing.
     */
    public void close();

    /**
     * Duplicate the report and point the output to a new Stream.
     *
     * @param newStream the Stream to write the output to
     * @return Report object with the new Stream
     * @throws LicenseException           if no license was found.
     * @throws AlreadyProcessedException if we have already run process on the template (or copy).
     */
    public ProcessReportAPIBase duplicate(OutputStream newStream) throws AlreadyProcessedException, LicenseException, SetupException;

}
