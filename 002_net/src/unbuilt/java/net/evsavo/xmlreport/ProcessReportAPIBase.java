package net.evsavo.xmlreport;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

import net.evsavo.bean.BeanProvider;
import net.evsavo.bean.BeanProviderException;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.env.DataSourceException;
import net.evsavo.format.OutputLimitationException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.TagException;
import net.evsavo.util.LicenseException;

/**
 * Interface to run the XML reporting.
 */
public interface ProcessReportAPIBase
{
    /**
     * Sets the charset encoding to use for output. Should be one of the CHARSET_* constants.
     *
     * @param cs CHARSET_* value.
     */
    public void setCharset(int cs);

    /**
     * Gets the charset encoding to use for output. Should be one of the CHARSET_* constants.
     *
     * @return CHARSET_* value.
     */
    public int getCharset();

    /**
     * Sets the locale to use for parsing numbers and dates in XML data sources.
     *
     * @param l java.util.Locale to use (LOCALE_DEFAULT or null if the default Locale should be used).
     */
    public void setLocale(Locale l);

    /**
     * Gets the locale to use for parsing numbers and dates in XML data sources.
     *
     * @return java.util.Locale to use (LOCALE_DEFAULT if the default Locale should be used).
     */
    public Locale getLocale();

    /**
     * Gets the type of the report.
     *
     * @return The TYP_* value.
     */
    public int getReportType();

    /** Set the title. */
    public void setTitle(String title);

    /** Return the title. */
    public String getTitle();

    /** Set the subject. */
    public void setSubject(String subject);

    /** Return the subject. */
    public String getSubject();

    /** Set the keywords. */
    public void setKeywords(String keywords);

    /** Return the keywords. */
    public String getKeywords();

    /**
     * If in debug mode, more information is written to the log for problems with the template. This
     * can be helpful in diagnosing them.
     */
    public void setDebugMode(boolean b);

    /**
     * If in debug mode, more information is written to the log for problems with the template. This
     * can be helpful in diagnosing them.
     */
    public boolean isDebugMode();

    /**
     * If your document references other documents, you need to add information about the references here.
     */
    public void setTemplateInfo(ProcessReport.DrillDownTemplate templateInfo);

    /**
     * Get the information about referenced documents.
     */
    public ProcessReport.DrillDownTemplate getTemplateInfo();

    /**
     * This interface puts no rule on null or on the form of the path. Each implementation decides
     * how the directory is used.
     */
    public void setBaseDirectory(String baseDirectory);

    /**
     * This returns whatever was last set, so callers cannot assume it is non-null.
     */
    public String getBaseDirectory();

    /**
     * Get the current setting of the write tags variable.
     *
     * @return The value of the write tags variable.
     */
    public int getWriteTags();

    /**
     * If set to not 0, the file is written with the tag commands.
     *
     * @param WriteTags Set to not 0 to write the tag commands.
     */
    public void setWriteTags(int WriteTags);

    /**
     * Only used with PODS framed documents. If true, the framed area from the smartdoc is
     * preserved as a frame. If false, it just adds the data from the smartdoc, not the smartdoc framing.
     */
    public boolean isPreservePodFraming();

    /**
     * Only used with PODS framed documents. If true, the framed area from the smartdoc is
     * preserved as a frame. If false, it just adds the data from the smartdoc, not the smartdoc framing.
     */
    public void setPreservePodFraming(boolean preserve);

    /**
     * If true, the import details are tracked (get getImportInfo()).
     *
     * @param on true if track imports
     */
    public void setTrackImports(boolean on);

    /**
     * If true, the import details are tracked (get getImportInfo()).
     *
     * @return true if tracking imports
     */
    public boolean isTrackImports();

    /**
     * Strip all the unused formats.
     * @param removeUnusedFormats true to remove unused formats.
     */
    public void setRemoveUnusedFormats(boolean removeUnusedFormats);

    /**
     * Strip all the unused formats.
     * @return true if removing unused formats
     */
    public boolean isRemoveUnusedFormats();

    /**
     * The number of minutes to process before throwing an exception -- set to 0 for no timeout.
     *
     * @param timeoutInMinutes Number of minutes to allow for process to work.
     */
    public void setTimeout(int timeoutInMinutes);

    /**
     * The number of minutes to process before throwing an exception -- 0 is no timeout.
     *
     * @return timeoutInMinutes Number of minutes to allow for process to work.
     */
    public int getTimeout();

    /**
     * The number of pages in the final report.
     *
     * @return number of pages in the final report
     */
    public int getNumPages();
    /**
     * Build the report in a single step. If you want finer control of the process, you can
     * use processSetup(), processData(), and processComplete().
     *
     * @throws LicenseException       if they have an invalid or expired license
     * @throws IOException            if reading or writing report
     * @throws TemplateParseException if invalid template
     * @throws IllegalArgumentException
     *                                
     * @throws TagException           if error related to one of the tags
     * @throws AlreadyProcessedException
     *                                
     * @throws DataSourceException    if error getting data
     * @throws BeanProviderException  if error adding data
     * @throws OutputLimitationException
     *                                if the report cannot be output because it is too big
     */
    public void process() throws LicenseException, IOException, TemplateParseException, IllegalArgumentException, TagException, AlreadyProcessedException, DataSourceException,
            BeanProviderException, OutputLimitationException;

    /**
     * Called to check the template, load it into memory, and read any schema lines
     * (do not build the actual report -- once you call setup you do not call process()).
     *
     * @throws AlreadyProcessedException
     *                                
     * @throws TemplateParseException if invalid template
     * @throws IOException            if reading or writing report
     * @throws TagException           if error related to one of the tags
     * @throws DataSourceException    if error getting data
     * @throws BeanProviderException  if error adding data
     * @throws LicenseException       if no valid license is active
     */
    public void processSetup() throws AlreadyProcessedException, TemplateParseException, IOException, TagException, DataSourceException, BeanProviderException, LicenseException;


    /**
     * Called to check the template, load it into memory, and read any schema lines
     * (do not build the actual report -- once you call setup you do not call process()).
     *
     * @param flags processing flags
     * @throws AlreadyProcessedException
     *                                
     * @throws TemplateParseException if invalid template
     * @throws IOException            if reading or writing report
     * @throws TagException           if error related to one of the tags
     * @throws DataSourceException    if error getting data
     * @throws BeanProviderException  if error adding data
     * @throws LicenseException       if no valid license is active
     */
    public void processSetup(int flags) throws AlreadyProcessedException, TemplateParseException, IOException, TagException, DataSourceException, BeanProviderException, LicenseException;

    /**
     * Add a bean to our mix of data.
     *
     * @param name   The instance name to use to refer to this bean.
     * @param source The BeanProvider.
     */
    public void addBean(String name, BeanProvider source);

    /**
     * Called to create the schema.
     *
     * @param stream stream to write schema to.
     * @throws net.evsavo.tags.TagException
     *
     * @throws java.io.IOException
     *
     * @throws net.evsavo.env.DataSourceException
     *
     * @throws net.evsavo.bean.BeanProviderException
     *
     * @throws AlreadyProcessedException
     *                                
     */
    public void buildSchema(OutputStream stream) throws IOException, DataSourceException, BeanProviderException, TagException, AlreadyProcessedException;

    /**
     * Used to fill the report with data (setup must have been called once).
     *
     * @param source  The DataSourceProvider.
     * @param dataSet The data set in the DataSourceProvider to use.
     * @throws java.io.IOException
     *
     * @throws AlreadyProcessedException
     *                                
     * @throws net.evsavo.tags.TagException
     *
     * @throws net.evsavo.env.DataSourceException
     *
     * @throws net.evsavo.bean.BeanProviderException
     *
     */
    public void processData(DataSourceProvider source, String dataSet) throws IOException, TagException, AlreadyProcessedException, DataSourceException, BeanProviderException;

    /**
     * This allows updating the pods of a string of documents -- the updates must be for documents that
     * provide pods to the parent documents.
     *
     * @param updates string of updates to perform.
     */
    public void updatePods(UdtUpdate[] updates) throws DataSourceException, IOException, TagException, BeanProviderException;

    /**
     * This will parse the setup colorizing areas found so that the generated report can show colored data.
     *
     * @throws AlreadyProcessedException if called after processing has completed
     *
     */
    public void colorize() throws AlreadyProcessedException;
    /**
     * After all the data has been bound, call this to close off the report. You must call close() after calling it.
     *
     * @throws IOException              if reading or writing report
     * @throws TagException             if error related to one of the tags
     * @throws AlreadyProcessedException
     *                                  
     * @throws DataSourceException      if error getting data
     * @throws BeanProviderException    if error adding data
     * @throws net.evsavo.util.LicenseException
     *                                  If no valid license is active
     * @throws net.evsavo.format.OutputLimitationException
     *                                  if the report cannot be output because it is too big
     */
    public void processComplete() throws IOException, TagException, AlreadyProcessedException, DataSourceException, BeanProviderException, LicenseException, OutputLimitationException;

    /**
     * Return an array describing what element appears on which page.  Note that in order for this to work,
     * trackImports must be true.
     * @return array describing information on where elements are placed
     */
    public ImportInfo[] getImportInfo();

    /**
     * Get the OutputStream used to actually write the report to.
     *
     * @return The OutputStream.
     */
    public OutputStream getReport() throws AlreadyProcessedException;

    /**
     * Closes the report and any open streams.
     */
    public void close();

    /**
     * Duplicate this print job for output to a new stream.
     *
     * @param newStream new stream for this next print job.
     * @throws net.evsavo.util.LicenseException
     *
     * @throws net.evsavo.xmlreport.AlreadyProcessedException
     *
     * @throws net.evsavo.xmlreport.SetupException
     *
     */
    public ProcessReportAPIBase duplicate(OutputStream newStream) throws AlreadyProcessedException, LicenseException, SetupException;

}
