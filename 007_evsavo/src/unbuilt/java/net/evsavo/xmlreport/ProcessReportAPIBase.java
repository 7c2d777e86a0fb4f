package net.evsavo.xmlreport;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.TagException;
import net.evsavo.util.LicenseException;
import net.evsavo.xmlreport.errorhandling.ErrorInfo;

/**
 * <p>Base interface of the Evsavo Reports report processors.</p>
 *
 * NOTE: OBJECT INSTANCES OF CLASSES THAT IMPLEMENT THIS INTERFACE ARE NOT THREAD SAFE.
 */
public interface ProcessReportAPIBase
{
    /**
     * Get the extent for the report.
     *
     * @see #setRenderExtent
     */
    public int getRenderExtent();

    /**
     * Set the extent for the generated report.
     *
     * @param extent The extent to use for the report. Valid types:
     *  ProcessReportAPI.RENDER_EXTENT_ALL - can use all output on report template
     *  ProcessReportAPI.RENDER_EXTENT_CROP_MARGINS - crop right & bottom blank areas (margins)
     *  ProcessReportAPI.RENDER_EXTENT_CROP_CONTENT - only use content for sizing
     */
    public void setRenderExtent(int extent);

    /** @return the current render pages syntax. */
    public String getRenderPages();

    /**
     * Sets the pages of the report to render.
     * @param syntax The pages to render.
     */
    public void setRenderPages(String syntax) ;

    /**
     * Set the character set used when reading input and writing output.
     *
     * @param charSet ProcessReportAPI.CHARSET_DEFAULT, CHARSET_UNICODE or CHARSET_RTF.
     */
    public void setCharset(int charSet);

    /** @return The character set in use (e.g. CHARSET_DEFAULT). */
    public int getCharset();


    /** Set the locale to use for number, date & time formatting. */
    public void setLocale(Locale l);

    /** @return the locale to use for number, date & time formatting. */
    public Locale getLocale();


    /**
     * @return type of report.
     * @see #isReportTypeExcel()
     */
    public int getReportType();

    /**
     * @return type of report as a string (e.g. "pdf").
     * @see #getReportType()
     */
    public String getReportTypeString();

    /** True if the process is putting a report on separate pages. */
    public boolean isPageBasedReport();

    /** Check if the report type is an Excel type.
     * @return  True if an Excel report is being done.
     */
    public boolean isReportTypeExcel();

    /** Check if the report type is a Word type.
     * @return  True if a Word report is being done.
     */
    public boolean isReportTypeWord();


    /**
     * Name of the file's description metadata field.
     */
    public void setDescription(String val);

    /**
     * @return Name of the file's description metadata field.
     * @see #setDescription
     */
    public String getDescription();

    /**
     * Name of the file's title metadata field.
     */
    public void setTitle(String val);

    /**
     * @return Name of the file's title metadata field.
     * @see #setTitle
     */
    public String getTitle();

    /**
     * Name of the file's subject metadata field.
     */
    public void setSubject(String val);

    /**
     * @return Name of the file's subject metadata field.
     * @see #setSubject
     */
    public String getSubject();

    /**
     * Name of the file's keywords metadata field.
     */
    public void setKeywords(String val);

    /**
     * @return Name of the file's keywords metadata field.
     * @see #setKeywords
     */
    public String getKeywords();

    /** Sets debug mode. */
    public void setDebugMode(boolean debugger);
    /** @return whether debug mode is set or not. */
    public boolean isDebugMode();


    /**
     * Sets a map of user-furnished objects to be passed along to the report.
     *
     * @param parameters Key/values pairs that will be furnished to the report.
     */
    public void setParameters(java.util.Map<String, Object> parameters);

    /**
     * @return The parameters set via setParameters().
     */
    public java.util.Map<String, Object> getParameters();


    /** A DrillDownTemplate object tells Drill Down what template to use.
     */
    public void setDrillDownInfo(ProcessReport.DrillDownTemplate ddTemplate);

    /**
     * @return The drilldown info set via setDrillDownInfo().
     * @see #setDrillDownInfo
     */
    public ProcessReport.DrillDownTemplate getDrillDownInfo();

    /**
     * <p>
     * Set where the source data files are relative to. This is only used for relative paths.
     *
     * @param baseDirectory The full URL of the source data files directory.
     */
    public void setBaseDirectory(String baseDirectory);

    /**
     * <p>
     * Get the base directory for relative source paths.
     *
     * @return The full path of the source data files directory.
     */
    public String getBaseDirectory();


    /**
     * @return Bitmask of currently set tag copying options.
     * @see #setWriteTags
     */
    public int getWriteTags();

    /**
     * Selects what tag types will be copied into the output.
     *
     * @param typ Type is bitmask of the types you want written.
     */
    public void setWriteTags(int typ);

    /** Sets the template tag format version to use. */
    public void setTemplateVersion(int version);

    /** Gets the template tag format version used. */
    public int getTemplateVersion();


    /**
     * @return true if the text framing pods is preserved in the output.
     */
    public boolean isPreservePodFraming();

    /**
     * If set, the text framing pods is preserved in the output.
     */
    public void setPreservePodFraming(boolean preservePodFraming);


    boolean isTrackImports();

    void setTrackImports(boolean importUdt);

    boolean isRemoveUnusedFormats();

    void setRemoveUnusedFormats(boolean removeUnusedFormats);

    /**
     * The value is in seconds.
     */
    public void setTimeout(int seconds);

    public int getTimeout();



    /**
     * Returns one of the COPY_METADATA_* constants. ProcessRtf starts at
     * COPY_METADATA_IF_NO_DATASOURCE, and the openxml.copy-metadata property can override that.
     */
    public int getCopyMetadata();

    /**
     * Takes a COPY_METADATA_* value. ProcessRtf stores it without checking that it is 0, 1 or 2.
     */
    public void setCopyMetadata(int copy);

    /**
     * One of HYPHENATE_OFF, HYPHENATE_TEMPLATE or HYPHENATE_ON.
     */
    public int getHyphenate();

    public void setHyphenate(int set);

    public boolean isCopyEmbeddedObjects();

    public void setCopyEmbeddedObjects(boolean set);

    /**
     * Bitmask of the HIDDEN_* flags, which may be combined. For example, 2 | 4 = 6 includes both
     * hidden sheets and hidden rows/columns.
     */
    public int getHiddenMode();

    /**
     * Pass an OR of HIDDEN_* flags. A value of 0 selects none of them.
     */
    public void setHiddenMode(int set);

    /**
     * Bitmask of the DATA_MODE_* flags. For example, DATA_MODE_DATA | DATA_MODE_INCLUDE_BITMAPS =
     * 1 | 8 = 9.
     */
    public int getDataMode();

    public void setDataMode(int set);

    public boolean isLayoutDocument();

    public void setLayoutDocument(boolean set);


    public boolean isUseExternalOutputBuilder();

    public void setUseExternalOutputBuilder(boolean set);

    /**
     * Typed as Object, so nothing at compile time ties this value to the external output builder
     * it is meant for.
     */
    public Object getOutputBuilderData();

    public void setOutputBuilderData(Object val);

    /** The output stream for the report data. */
    public OutputStream getDataStream() throws IOException, AlreadyProcessedException;

    /** The output stream for the report data. */
    public void setDataStream(OutputStream output);


    /**
     * @return      # of pages in the "report" (output).
     */
    public int getNumPages();


    /**
     * Write report (as specified in the report template - doc/txt/html/pdf/etc.).
     *
     * @throws IOException
     * @throws LicenseException
     * @throws TinyException
     * @throws TagException
     * @throws AlreadyProcessedException
     * @throws DataSourceException
     * @throws TemplateParseException
     * @throws OutputLimitationException If process would exceed output limitations
     */
    public void process()
            throws net.evsavo.util.LicenseException,
            IOException,
            TemplateParseException,
            IllegalArgumentException,
            TagException,
            AlreadyProcessedException,
            DataSourceException,
            OutputLimitationException,
            TinyException;


    /**
     * Just does template setup - computes all the information in the template for later use.
     *
     * @throws IOException
     * @throws LicenseException
     * @throws TagException
     * @throws AlreadyProcessedException
     * @throws DataSourceException
     * @throws TemplateParseException
     * @throws OutputLimitationException
     * @see #buildSchema
     */
    public void processSetup()
            throws net.evsavo.util.LicenseException,
            IOException,
            TemplateParseException,
            TagException,
            AlreadyProcessedException,
            DataSourceException,
            OutputLimitationException;

    /** Similar to processSetup(), but allows processing options/limitations.
     *
     * @param limitFlags    Bit mask of processing limitations.
     *
     * @throws IOException
     * @throws LicenseException
     * @throws OutputLimitationException
     * @throws TemplateParseException
     * @throws TagException
     * @throws AlreadyProcessedException
     * @throws DataSourceException
     */
    public void processSetup(int limitFlags)
            throws AlreadyProcessedException,
                   TemplateParseException, IOException, TagException,
                   DataSourceException, LicenseException, OutputLimitationException;


    public void setEventHandler(EvsavoEventHandler eventHandler);

    public EvsavoEventHandler getEventHandler();

    /**
     * Build a schema from the template.
     *
     * @param output    The stream to write the schema into.
     * @throws IOException
     * @throws TagException
     * @throws AlreadyProcessedException
     * @throws DataSourceException
     */
    public void buildSchema(OutputStream output)
            throws IOException, DataSourceException,
            TagException, AlreadyProcessedException;

    /**
     * Write report (as specified in the report template - doc/txt/html/pdf/etc.) joining the specified datasource.
     *
     * @param source    The data source to use.
     * @param name      the name of the data source to use (pods refer to the data source).
     * @throws IOException
     * @throws TinyException
     * @throws TagException
     * @throws AlreadyProcessedException
     * @throws DataSourceException
     * @throws TemplateParseException
     * @throws OutputLimitationException If process would exceed output limitations
     */
    public void processData(DataSourceProvider source, String name)
            throws IOException, TagException,
            AlreadyProcessedException, DataSourceException, TemplateParseException,
            OutputLimitationException, TinyException;


    /**
     * Write report (as specified in the report template - doc/txt/html/pdf/etc.) joining the specified datasources.
     *
     * @param sources The data sources to use, by name.
     * @throws IOException
     * @throws TinyException
     * @throws TagException
     * @throws AlreadyProcessedException
     * @throws DataSourceException
     * @throws TemplateParseException
     * @throws OutputLimitationException If process would exceed output limitations
     */
    public void processData(Map<String, DataSourceProvider> sources)
            throws IOException, TagException,
            AlreadyProcessedException, DataSourceException, TemplateParseException,
            OutputLimitationException, TinyException;

    /**
     * Updates the pods with the ones passed in.
     *
     * @param updates The pod updates.
     */
    public void updatePods(UdtUpdate[] updates)
            throws DataSourceException,
            IOException, TagException,
            TemplateParseException,
            OutputLimitationException, TinyException;

    /**
     * Get the pods used.
     *
     * @return List of the pods used.
     */
    public List<String> findPodsUsed()
            throws DataSourceException,
            IOException, TagException,
            TemplateParseException,
            OutputLimitationException, TinyException;

    /** Completes processing of the report.
     *
     * @throws LicenseException
     */
    public long processComplete()
            throws IOException, TagException, AlreadyProcessedException,
            DataSourceException, LicenseException,
            OutputLimitationException, TemplateParseException, TinyException;


    /**
     * Sets up batch processing.
     *
     * @param sources   The data sources to use, by name.
     * @param name      the name of the data source to use (pods refer to the data source).
     * @param tags      The tags map.
     * @throws IOException
     * @throws TagException
     * @throws AlreadyProcessedException
     * @throws DataSourceException
     * @throws TemplateParseException
     * @throws OutputLimitationException
     */
    public void batchSetup(Map<String, DataSourceProvider> sources, String name, Map<String, String> tags)
        throws IOException, TagException, AlreadyProcessedException,
        DataSourceException, TemplateParseException, OutputLimitationException;

    /** Writes the next batch report to the given stream. */
    public BatchResult batchNext(OutputStream output)
            throws IOException, TagException,
            AlreadyProcessedException, DataSourceException, TemplateParseException,
            OutputLimitationException, TinyException;


    public ImportInfo[] getImportInfo();


    /**
     * Sets how errors in the template are handled.
     *
     * @param errHandling Bit combination of the ProcessReportAPI.ERROR_HANDLING_* flags.
     * @see #getErrorInfo
     */
    public void setTrackErrors(int errHandling);


    /**
     * Gets the errors found in the template (e.g. bad tags), if setTrackErrors was called to track them.
     *
     * @return The errors found in the template (e.g. bad tags).
     * @see #setTrackErrors
     */
    public ErrorInfo getErrorInfo();


    /**
     * Gets the stream holding the report.
     *
     * @throws AlreadyProcessedException
     */
    public OutputStream getReport() throws AlreadyProcessedException;

    /**
     * This method can be called to clean up memory.
     */
    public void close();

    /**
     * The implementations here return a new instance of their own class, built from this one's
     * settings. Since instances are not thread safe, this is how to get a second processor with
     * the same setup instead of sharing one.
     */
    ProcessReportAPIBase duplicate(OutputStream out) throws AlreadyProcessedException, LicenseException, SetupException;

}
