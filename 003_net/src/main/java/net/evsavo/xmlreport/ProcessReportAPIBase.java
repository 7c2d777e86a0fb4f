package net.evsavo.xmlreport;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Map;

import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.TagException;
import net.evsavo.util.LicenseException;

/**
 * This is the interface you can call to read in a report template and generate a report document from it.
 */
public interface ProcessReportAPIBase {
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
     * @param n The value for the character set.
     */
    void setCharset(int n);

    /**
     *
     * @return The current character set.
     */
    int getCharset();

    /**
     * @param locale A Locale object to set number, date, locale options as necessary.
     */
    void setLocale(Locale locale);

    /**
     *
     * @return The locale set for number, date, etc.
     */
    Locale getLocale();

    /**
     *
     * @return The Evsavo.REPORT_TYPE_* report format for the input template.
     */
    int getReportType();

    /**
     * @return type of report as a string (e.g. "pdf").
     * @see #getReportType()
     */
    String getReportTypeString();

    /**
     *
     * @return True if the output report is designed principly to print, false if it is designed for viewing online.
     */
    boolean isPageBasedReport();

    /**
     *
     * @return True if this report type is Excel (returns true for xls, ods, or xlsx).
     */
    public boolean isReportTypeExcel();

    /**
     *
     * @return True if this report type is Word (returns true for doc, rtf, odt, or html).
     */
    public boolean isReportTypeWord();

    /**
     * @param s The title of the report file you are creating.
     */
    void setTitle(String s);

    /**
     *
     * @return The title of the newly created report document.
     */
    String getTitle();

    /**
     * @param s The subject of the report file you are creating.
     */
    void setSubject(String s);

    /**
     *
     * @return The subject of the newly created report document.
     */
    String getSubject();

    /**
     * @param s The keywords of the report file you are creating.
     */
    void setKeywords(String s);

    /**
     *
     * @return The keywords of the newly created report document.
     */
    String getKeywords();

    /**
     * Turn on debugging reports. This adds a couple tag annotations. This should only be used by support.
     *
     * @param b How to report errors.
     */
    void setDebugMode(boolean b);

    /**
     *
     * @return The current debugging mode.
     */
    boolean isDebugMode();

    /**
     * Thiw allows the user to use drill down templates. A drill down template is the name of the template
     *  that will be linked to and the location in the new report to put the hyperlink. The template used
     * by the user is "master" report. Basically, you take a snapshot of the master report and then create
     * a new report by running a detail template (a template that would use that snapshot to create a more detailed (or different perspective) report. You then
     * CONNECT these detail reports to the "master" report--give the application the name of the
     * detail template and where (in the "master" report) you want a link to the detail report.
     *
     * @param policy The current policy
     */
    void setDrillDownInfo(ProcessReport.DrillDownTemplate policy);

    /**
     *
     * @return The drill down policy in use.
     */
    ProcessReport.DrillDownTemplate getDrillDownInfo();

    /**
     * @param dir The base directory to be prepended to all file locations in the template.
     */
    void setBaseDirectory(String dir);

    /**
     *
     * @return The base directory to be prepended to all file locations in the template.
     */
    String getBaseDirectory();

    /**
     *
     * @return The setting for how the report tags (such as &lt;pod:data&gt;) are written to the output report.
     */
    int getWriteTags();

    /**
     * Set how the report tags (such as &lt;pod:data&gt;) are written to the output report.
     *
     * @param b The write tags setting.
     */
    void setWriteTags(int b);

    /**
     * Some template versions were unsupported or outdated. This allows the template to be processed as if written in the "correct" format for the serial. For
     * example, if you set TEMPLATE_VERSION_DOCX_SERIAL_1 on a TEMPLATE_VERSION_DOC_SERIAL_3 template, it will be processed as if it met all the rules of a
     * TEMPLATE_VERSION_DOC_SERIAL_1 template.
     *
     * @param version TEMPLATE_VERSION_* value from above for the newest version of this format to allow the templates to be processed as.
     */
    void setTemplateVersion(int version);

    /**
     *
     * @return The value passed into the last setTemplateVersion() call.
     */
    int getTemplateVersion();

    /**
     *
     * @return True if a pod direction set on the image in the template should override any pod set in an image frame.
     */
    boolean isPreservePodFraming();

    /**
     * When pod==y or yt or xy or xyt there are two ways the result will be framed. In some versions of the template format setting the image to a 100% scale
     * would shrink the framing of the image upstream to match the scaling of the image. However, in some cases this changes the aspect ration of the underlying
     * image/pod and the pod does not look accurate. Passing false here will shrink the frame. Passing true will
     * not shrink the frame--this will result in greater "white space" around the image (often confused with a "not enough data" error) if the image shifts
     * scope often, but will result in better proportioned data if the image moves around in scale.
     *
     * @param b True to keep the frame constant in size (which increases "whitespace" on line graphs in particular),
     *          false to resize the frame to match the pod shrinking.
     */
    void setPreservePodFraming(boolean b);

    /**
     *
     * @return True if the outputStream() method will add in the "here is where this section came from"
     * data, false otherwise.
     */
    boolean isTrackImports();

    /**
     * Add in the "here is where this section came from" data to the resulting document. This only will work on DOC,
     * PPT and XLS documents.
     *
     * @param b true to add in the "here is where this section came from" data, false to leave it out.
     */
    void setTrackImports(boolean b);

    /**
     *
     * @return True if any of the uncommon formats that were loaded after they were needed should be removed from
     * Office documents, false to leave them in.
     */
    boolean isRemoveUnusedFormats();

    /**
     * Remove any of the uncommon formats that were loaded after they were needed should be removed from Office documents, false to leave them in.
     *
     * @param b true to remove any unused formats, false to leave them in.
     */
    void setRemoveUnusedFormats(boolean b);

    /**
     * The amount of time in seconds to spend on a single run of the library for this template before throwing a Timeout error.
     * 0 means the engine will not time out.
     *
     * @param n The number of seconds before timeout.
     */
    void setTimeout(int n);

    /**
     *
     * @return The amount of time in seconds to spend on a single run of the library for this template before throwing a Timeout error.
     * 0 means the engine will not time out.
     */
    int getTimeout();

    /**
     * If the template has report meta data (set in the file properties for docx files) then copy that into the output file.
     * If this is set, (REPORT_META_COPY_* != 0) IT WILL REPLACE THE EXISTING REPORT METADATA (if any). 0=don't copy,
     * REPORT_META_COPY_TEMPLATE=copy from template (if exists), REPORT_META_COPY_TEMPLATE_ONLY=copy from template even if does not exisit.
     * Note that the report meta data for a copied in block/list will be saved to the output regardless of this setting.
     *
     * @param n The value.
     */
    void setCopyMetadata(int n);

    /**
     *
     * @return If the template has report meta data (set in the file properties for docx files) then copy that into the output file.
     * 0=don't copy, REPORT_META_COPY_TEMPLATE=copy from template (if exists), REPORT_META_COPY_TEMPLATE_ONLY=copy from template even if does not exisit.
     */
    int getCopyMetadata();

    /**
     * Set how automatic hyphenation will be handled.
     *
     * @param mode  The hyphenation mode.
     */
    public void setHyphenate(int mode);

    /**
     * Return how we will handle hyphenation on the output document.
     *
     * @return How automatic hyphenation will be handled.
     */
    public int getHyphenate();

    /**
     * If this is false, any embedded objects (such as Excel on Word) will be converted to images in the output file. If true, the ability to edit
     * the object will be retained in the output file.
     *
     * @param b Whether embedded objects will be converted to images or retained.
     */
    void setCopyEmbeddedObjects(boolean b);

    /**
     *
     * @return  If true, embedded objects will be retained in the generated report, if false they will be flattened to images.
     */
    boolean isCopyEmbeddedObjects();

    /**
     * Make sure and check the licensing page for your tier of licenses for support of this feature.
     *
     * @param n The hiddenMode HIDDEN_* for how to handle hidden content.
     */
    void setHiddenMode(int n);

    /**
     *
     * @return The hiddenMode, one of the HIDDEN_* values, used by the library for how to handle hidden content.
     */
    int getHiddenMode();

    /**
     * This allows embedding data and/or the template in the file so at a later date it can be reprocessed as is or with new data.
     * This can be very handy when debugging and/or supporting a report for archiving.
     * Data can be put in as a UDT or as XML (depending on the format of the report and/or override). Typically only one
     * data chunk is created, but in some instances two will be created (for example UDT and XML).
     *
     * @param mode One of the DATAMODE_* values, optionally or'd with "override" with DATAMODE_OVERRIDE.
     */
    public void setDataMode(int mode);

    /**
     *
     * @return  One of the DATAMODE_* values, optionally or'd with "override" with DATAMODE_OVERRIDE.
     */
    public int getDataMode();

    /**
     * If set true, the XML template and data is inserted into the word as a layout document.
     * Set at your own risk. Once set, NOTHING can be added to the output document beyond what's in the template file.
     *
     * @param layoutDocument if true the XML template and data is inserted into the Word as a layout document.
     */
    public void setLayoutDocument(boolean layoutDocument);

    /**
     * @return True if the XML template and data is inserted into the Word as a layout document. If true, the output document CANNOT be modified or reprocessed.
     */
    public boolean isLayoutDocument();

    /**
     * If datamode!=DATAMODE_NONE this will return an UNPROCESSED stream you can read the associated data from. For example,
     * if you want to build your report data from a Hibernate object stream, this will return it (in UDT/zip form).
     *
     * @return An unprocessed stream (typically zipped) that you can read the associated data of the template from.
     * In most case it must be read, saved, the original data loaded, then processData called on that data.
     * @throws java.io.IOException On error reading the stream.
     * @throws AlreadyProcessedException If outputBuilt() has already been called or the Run() method invoked.
     */
    public OutputStream getDataStream() throws IOException, AlreadyProcessedException;

    /**
     * This will return an UNPROCESSED stream you can read the associated data from. For example,
     * if you want to build your report data from a Hibernate object stream, this will return it (in UDT/zip form).
     *
     * @param dataStream The unprocessed stream (typically zipped) that you can read the associated data of the template from.
     * The library will close the stream when done.
     */
    public void setDataStream(OutputStream dataStream);

    /**
     * @return The number of pages necessary to display the generated report.
     */
    int getNumPages();

    /**
     * Calls buildDataSchema, processDataXml (with a DataStream from the Provider), and then outputBuilt thread to
     * build the report in one easy call. This can take minutes, so should normally
     * be called in a separate thread. It will throw an AlreadyProcessedException if either the
     * .processData() or processReport() methods have been called.
     *
     * @throws TemplateParseException Thrown on problem reading the template itself. If this is an issue with
     * parsing. Note that a large number of problems with creating the report are only noticed when the report is processed.
     * The template is ready to be processed.
     * @throws IOException General IO error. There are many reasons for this to be thrown (including for some low level unchecked errors) and
     * in some cases may be wrapped with a TemplateFileException (the errors in the message/inner error
     * should explain it in these cases).
     * @throws TagException Some serious errors are not written to the report but reported here instead.
     * For example, if table cell tag is put in a list, it breaks the generation of the report, so an error is not written
     * directly into the report.
     * @throws IllegalArgumentException One or more properties of the data set are invalid. Invalid strings
     * are too long, invalid numbers outside the quantization... This is generally throw only by a call to a
     * dataSet.setDataValue() or dataSet.getField().setDataValue() call.
     * @throws AlreadyProcessedException If buildReport() or processData() has already been invoked.
     * @throws DataSourceException If no DataSourceProvider is set, this may be thrown if there is a failure getting
     * the information from the actual DataSource (such as a connection error).
     * @throws OutputLimitationException If your license or evaluation limits how big of a report
     * you may build, this will be thrown if you are over that limit. See the current tier license page on our web site
     * for more details.
     */
    void process()
            throws LicenseException, IOException, TemplateParseException, IllegalArgumentException, TagException,
            AlreadyProcessedException, DataSourceException, OutputLimitationException;

    /**
     * Using ProcessReport in three steps is often more advantageous than one large step as we allow the
     * developer to do their own multithreading and/or do processing before and/or after on these
     * steps to fit into their own paradigm.
     * <p>
     * processData(), processComplete()... is equivalent to:
     * buildSchema() (save the schema if desired), processData(inputStream)
     * (or processData(dataBean)), colorize() (optional--can be done on its own thread), outputReport().
     * </p>
     *
     * @throws AlreadyProcessedException If buildReport() or processData() has already been invoked.
     * @throws IOException General IO error.
     * @throws TemplateParseException Thrown on problem reading the template itself.
     */
    void processSetup() throws AlreadyProcessedException, TemplateParseException, IOException, TagException,
            DataSourceException, LicenseException, OutputLimitationException;
    /**
     * Same setup step as processSetup() above, with a connectionTimeout supplied for this call
     * only. It declares the same exceptions, so callers can move between the two forms without
     * changing their catch blocks.
     */
    void processSetup(int connectionTimeout) throws AlreadyProcessedException, TemplateParseException, IOException, TagException,
            DataSourceException, LicenseException, OutputLimitationException;

    /**
     * Using ProcessReport in three steps is often more advantageous than one large step as we allow the
     * developer to do their own multithreading and/or do processing before and/or after on these
     * steps to fit into their own paradigm.
     * <p>
     * processData(), processComplete()... is equivalent to:
     * buildSchema() (save the schema if desired), processData(inputStream)
     * (or processData(dataBean)), colorize() (optional--can be done on its own thread), outputReport().
     * </p>
     * <p>
     * This must be called before processSetup() is called--after that the event handler is ignored.
     * </p>
     *
     * @param eventHandler The callback that will be invoked as the Document tree is being built--this allows
     *                     the parent application the chance to edit the Document tree as it is being built (handy to change fonts, etc).
     */
    void setEventHandler(EvsavoEventHandler eventHandler);

    /**
     * Using ProcessReport in three steps is often more advantageous than one large step as we allow the
     * developer to do their own multithreading and/or do processing before and/or after on these
     * steps to fit into their own paradigm.
     * <p>
     * processData(), processComplete()
     * </p>
     *
     * @return The event handler set with setEventHandler().
     */
    EvsavoEventHandler getEventHandler();

    /**
     * Using ProcessReport in three steps is often more advantageous than one large step as we allow the
     * developer to do their own multithreading and/or do processing before and/or after on these
     * steps to fit into their own paradigm.
     * <p>
     * processData(), processComplete()... is equivalent to:
     * buildSchema() (save the schema if desired), processData(inputStream)
     * (or processData(dataBean)), colorize() (optional--can be done on its own thread), outputReport().
     * </p>
     *
     * @param schemaStream  The output stream for the schema.
     * @throws IOException Thrown on IO errors. There are many reasons for this to be thrown (including for some low level unchecked errors) and
     * in some cases may be wrapped with a TemplateFileException (the errors in the message/inner error
     * should explain it in these cases).
     * @throws DataSourceException Thrown if there are errors related to the DataSource.
     * @throws TagException Serious errors are not written to the report but reported here instead.
     * @throws AlreadyProcessedException If buildReport() has already been invoked.
     */
    void buildSchema(OutputStream schemaStream)
            throws IOException, DataSourceException, TagException, AlreadyProcessedException;

    /**
     * Using ProcessReport in three steps is often more advantageous than one large step as we allow the
     * developer to do their own multithreading and/or do processing before and/or after on these
     * steps to fit into their own paradigm.
     * <p>
     * processData(), processComplete()... is equivalent to:
     * buildSchema() (save the schema if desired), processData(inputStream)
     * (or processData(dataBean)), colorize() (optional--can be done on its own thread), then outputReport().
     * </p>
     *
     * @param provider The provider to use to match field tags in the data source to the datasource field.
     * @param dataSourceName Typically this is the connection name for a database, the full path for a text data file(s) (the directory), the
     *                       url for a web service, and the full path to the xml file for xml data sources.
     * @throws IOException Thrown on IO errors. There are many reasons for this to be thrown (including for some low level unchecked errors) and
     * in some cases may be wrapped with a TemplateFileException (the errors in the message/inner error
     * should explain it in these cases).
     * @throws TagException Some serious errors are not written to the report but reported here instead.
     * @throws OutputLimitationException If your license or evaluation limits how big of a report
     * you may build, this will be thrown if you are over that limit. See the current tier license page on our web site
     * for more details.
     * @throws IllegalArgumentException One or more properties of the dataSource are invalid.
     * @throws AlreadyProcessedException If buildReport() or processData() has already been invoked.
     * @throws TemplateParseException Thrown on problem reading the template itself.
     * @throws DataSourceException  Thrown if there are errors related to the DataSource.
     */
    void processData(DataSourceProvider provider, String dataSourceName)
            throws IOException, TagException, AlreadyProcessedException, DataSourceException, TemplateParseException,
            OutputLimitationException;

    /**
     * Using ProcessReport in three steps is often more advantageous than one large step as we allow the
     * developer to do their own multithreading and/or do processing before and/or after on these
     * steps to fit into their own paradigm.
     * <p>
     * processData(), processComplete()... is equivalent to:
     * buildSchema() (save the schema if desired), processData(inputStream)
     * (or processData(dataBean)), colorize() (optional--can be done on its own thread), then outputReport().
     * </p>
     *
     * @param data The map of source data to be processed.
     * @throws IOException Thrown on IO errors. There are many reasons for this to be thrown (including for some low level unchecked errors) and
     * in some cases may be wrapped with a TemplateFileException (the errors in the message/inner error
     * should explain it in these cases).
     * @throws TagException Some serious errors are not written to the report but reported here instead.
     * @throws OutputLimitationException If your license or evaluation limits how big of a report
     * you may build, this will be thrown if you are over that limit. See the current tier license page on our web site
     * for more details.
     * @throws IllegalArgumentException One or more properties of the dataSource are invalid.
     * @throws AlreadyProcessedException If buildReport() or processData() has already been invoked.
     * @throws TemplateParseException Thrown on problem reading the template itself.
     * @throws DataSourceException  Thrown if there are errors related to the DataSource.
     */
    void processData(Map data)
            throws IOException, TagException, AlreadyProcessedException, DataSourceException, TemplateParseException,
            OutputLimitationException;


    /**
     * Updates POD images within a collection to a new data set without having to build/process a data set. An
     * example of where this would be of interest is in creating charts where the measure may
     * change (say, from points to dollars) without the otherwise need for a new data set or reprocessing.
     * This can be called multiple times to update different pods. It is recommended you do any
     * datasource setup work before doing this (the first is filtering), so the filter can be properly applied
     * to the existing data set. If any filters are set up this way, the replace list should be the entire new list.
     * This can be called before or after process, but it must be called before processComplete(). If this is called
     * before process(), a temp DOM tree is built, which may be beneficial/important as the final result must be
     * finalized to the output file format and can only be called once per invocation.
     * If this is used, the process(DataSourceProvider) method must be used. ALL SQL fields must be mapped even
     * if their data will not be used in any pod update process. All embedded Java data providers will be
     * process for every pod udate process; they are not "aware" of what fields may be changing at any point
     * in time. You can effectively bypass that (and make sure the data is never read) by setting
     * DataSource.setUsed(Boolean).
     *
     * @param updates Each of the pods (by ID) to change the data set for. UdtUpdate.headers will be null
     * @throws DataSourceException Thrown on errors connecting to or reading from the data source.
     * @throws IOException Thrown on IO errors. There are many reasons for this to be thrown (including for some low level unchecked errors) and
     * in some cases may be wrapped with a TemplateFileException (the errors in the message/inner error
     * should explain it in these cases).
     * @throws TagException  Some serious errors are not written to the report but reported here instead.
     * @throws TemplateParseException Thrown on problem reading the template itself (if any images
     * need to be resized).
     * @throws OutputLimitationException If your license or evaluation limits how big of a report
     * you may build, this will be thrown if you are over that limit. See the current tier license page on our web site
     * for more details.
     */
    void updatePods(UdtUpdate[] updates)
            throws DataSourceException, IOException, TagException, TemplateParseException, OutputLimitationException;

    /**
     * Using ProcessReport in three steps is often more advantageous than one large step as we allow the
     * developer to do their own multithreading and/or do processing before and/or after on these
     * steps to fit into their own paradigm.
     * <p>
     * processData(), processComplete()... is equivalent to:
     * buildSchema() (save the schema if desired), processData(inputStream)
     * (or processData(dataBean)), colorize() (optional--can be done on its own thread), then (must be) outputReport().
     * </p>
     *
     * @throws AlreadyProcessedException If buildReport() has already been invoked.
     */
    void colorize() throws AlreadyProcessedException;

    /**
     * Using ProcessReport in three steps is often more advantageous than one large step as we allow the
     * developer to do their own multithreading and/or do processing before and/or after on these
     * steps to fit into their own paradigm.
     * <p>
     * processData(), processComplete()... is equivalent to:
     * buildSchema() (save the schema if desired), processData(inputStream)
     * (or processData(dataBean)), colorize() (optional--can be done on its own thread), then (must be)outputReport().
     * </p>
     *
     * @throws IOException Thrown on IO errors. There are too many reasons for this to be thrown (including for some low level unchecked errors) and
     * in some cases may be wrapped with a TemplateFileException (the errors in the message/inner error
     * should explain it in these cases).
     * @throws TagException Some serious errors are not written to the report but reported here instead.
     *                      For example, one part of an image ({pod) must be the first thing in a cell (and if it isn't that breaks things or
     *                      causes things to move around), so if it isn't it acts as if the pod formatting wasn't there and returns a TagException.
     * @throws DataSourceException   Thrown if there are errors related to the DataSource.
     * @throws OutputLimitationException If your license or evaluation limits how big of a report
     * you may build, this will be thrown if you are over that limit. See the current tier license page on our web site
     * for more details.
     * @throws AlreadyProcessedException If buildReport() has already been invoked.
     * @throws TemplateParseException Thrown on problem reading the template itself.
     */
    void processComplete()
            throws IOException, TagException, AlreadyProcessedException, DataSourceException, LicenseException,
            OutputLimitationException, TemplateParseException;

    /**
     *
     * @return Information on any files imported into this template using include or 2 way merge. The information is returned as an ImportInfo array (or null
     * if no data exists). The list will be sorted in order of the import tag on the main file. Note that the location property of the ImportInfo object is
     * loaded from the file template; if that file has information from subreports (using importDocument and joinDocument) the location property may only
     * have information on the outermost set of joined documents.
     */
    public ImportInfo[] getImportInfo();

    /**
     * Returns the stream the generated report is written to.
     *
     * @throws AlreadyProcessedException If buildReport() or processData() has already been invoked.
     * @return The generated report data.
     */
    public OutputStream getReport() throws AlreadyProcessedException;

    /**
     * Do an explicit cleanup of data. Note that ProcessReports are final--you cannot reuse
     * data (after calling it once) for a different template or databinding. Best practice (when you are done
     * with the file, image, rtf or xslt conversion path) is to call this method completely (don't skip methods, don't reorder
     * methods). This will free up large amounts of memory.
     */
    public void close();

    /**
     * This can be used to create multiple reports from the same template without reparsing the template.
     * You will have to call setBaseDirectory again on the new template, this does not copy that.
     * This cannot be called AFTER process*() is called.
     *
     * @param outputStream The stream to write the new report file to.
     * @return A duplicate reportProcesser which can be used to process a second report with the same template. The template structure itself will not be
     *         reprocessed, but any data you read in is duplicated.
     * @throws AlreadyProcessedException Thrown if you call this after the process*(DataSourceProvider) method.
     * @throws LicenseException If it is an evaluation version and it is expired (in this case, the template passes preliminary verification but report
     * generation is not allowed).
     * @throws SetupException       General setup errors (such as templates not being set or ready for processing).
     */
    ProcessReportAPIBase duplicate(OutputStream outputStream) throws AlreadyProcessedException, LicenseException, SetupException;
}
