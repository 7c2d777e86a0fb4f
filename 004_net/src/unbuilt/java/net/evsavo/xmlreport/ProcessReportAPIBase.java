package net.evsavo.xmlreport;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

import net.evsavo.bean.BeanProvider;
import net.evsavo.bean.BeanProviderException;
import net.evsavo.datasource.DataSourceException;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.format.FormatException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.TagException;
import net.evsavo.util.LicenseException;

/**
 * The user-callable point of running a report.<br>
 * <p>
 * For details on each method, see the ProcessReportAPIBase and ProcessReportAPI interface docs.
 */

public interface ProcessReportAPIBase {
    /**
     * This forces the report output to use a particular charset.
     *
     * @param charset one of: CHARSET_DEFAULT, CHARSET_UNICODE, CHARSET_RTF
     */
    public void setCharset(int charset);

    /** @see #setCharset */
    public int getCharset();

    /**
     * This sets the locale of the report.
     * @param locale the locale to use on formatting numbers, dates and char sets.
     */
    public void setLocale(Locale locale);

    /** @see #setLocale */
    public Locale getLocale();

    /**
     * Used for (all formats) determining what type of report we using.
     * @return one of the TYP_* values.
     */
    public int getReportType();

    /**
     * This sets the document's title.
     *
     * @param title document title.
     */
    public void setTitle(String title);

    /**
     * This gets the document's title.
     * @return the document title.
     */
    public String getTitle();

    /**
     * This sets the document's subject.
     *
     * @param subject document subject.
     */
    public void setSubject(String subject);

    /**
     * This gets the document's subject.
     *
     * @return subject document subject.
     */
    public String getSubject();

    /**
     * This sets the document's keywords.
     *
     * @param keywords keywords to use.
     */
    public void setKeywords(String keywords);

    /**
     * This gets the document's keywords.
     *
     * @return The document's keywords.
     */
    public String getKeywords();

    /**
     * Set true if you want to get debug data.
     * @param debug   Boolean used for whether we do debug code.
     */
    public void setDebugMode (boolean debug);

    /**
     * Returns true if we are using debug mode.
     * @return  true if we are using debug mode.
     */
    public boolean isDebugMode ();

    /**
     * The base directory to use for relative paths in the template.
     * @param baseDirectory    The base directory.
     */
    public void setBaseDirectory (String baseDirectory);

    /** @return the base directory. */
    public String getBaseDirectory ();

    /** @return the number of pages we generated. */
    public int getNumPages();

    /**
     * Process a report on a template.
     *
     * @exception IOException             Problem w/ one of the template files.
     * @exception TemplateParseException  Problem parsing the template/control file.
     * @exception TagException            Problem w/ a tag in the template.
     * @exception AlreadyProcessedException Process() has already been called for this object.
     * @exception DataSourceException     Something was wrong w/ the specified data source (file not found, invalid data, etc)
     * @exception BeanProviderException   Problem w/ a bean provider for a bean.
     * @exception FormatException         Something was wrong w/ the data vs the configuration.
     * @exception LicenseException        If the license key is invalid or cannot be loaded, this is thrown.
     */
    public void process() throws LicenseException, IOException, TemplateParseException, IllegalArgumentException,
                                 TagException, AlreadyProcessedException, DataSourceException, BeanProviderException, FormatException;

    /**
     * Called first in the process of creating a document. Processes the template file and readies the
     * report to receive the data.
     *
     * @exception IOException             Problem w/ one of the template files.
     * @exception TemplateParseException  Problem parsing the template/control file.
     * @exception TagException            Problem w/ a tag in the template.
     * @exception AlreadyProcessedException Process() has already been called for this object.
     * @exception DataSourceException     Something was wrong w/ the specified data source (file not found, invalid data, etc)
     * @exception BeanProviderException   Problem w/ a bean provider for a bean.
     * @exception LicenseException        If the license key is invalid or cannot be loaded, this is thrown.
     */
    public void processSetup() throws AlreadyProcessedException, TemplateParseException, IOException, TagException, DataSourceException, BeanProviderException, LicenseException;

    /**
     * Called first in the process of creating a document. Processes the template file and readies the
     * report to receive the data. This version allows you to specify only part of the template to generate.
     *
     * @param partFlags See {@link ProcessReport ProcessReport.PART_*} for flags.
     * @exception IOException             Problem w/ one of the template files.
     * @exception TemplateParseException  Problem parsing the template/control file.
     * @exception TagException            Problem w/ a tag in the template.
     * @exception AlreadyProcessedException Process() has already been called for this object.
     * @exception DataSourceException     Something was wrong w/ the specified data source (file not found, invalid data, etc)
     * @exception BeanProviderException   Problem w/ a bean provider for a bean.
     * @exception LicenseException        If the license key is invalid or cannot be loaded, this is thrown.
     */
    public void processSetup(int partFlags) throws AlreadyProcessedException, TemplateParseException, IOException, TagException, DataSourceException, BeanProviderException, LicenseException;

    /**
     * Adds a bean provider to the report.
     *
     * @param beanName   The name of the bean.
     * @param beanProvider The instance that provides the bean data.
     */
    public void addBean(String beanName, BeanProvider beanProvider) ;

    /**
     * This writes out the schema file to the stream.
     * @param schema    stream to write the XML Schema file to
     * @exception IOException             Problem w/ one of the template files.
     * @exception DataSourceException     Something was wrong w/ the specified data source (file not found, invalid data, etc)
     * @exception BeanProviderException   Problem w/ a bean provider for a bean.
     * @exception TagException            Problem w/ a tag in the template.
     * @exception AlreadyProcessedException processSetup has already been called for this object.
     */
    public void buildSchema(OutputStream schema) throws IOException, DataSourceException, BeanProviderException, TagException, AlreadyProcessedException;

    /**
     * Read the specified data source and merge it into the report.
     *
     * @param dataSrcProvider The data source provider.
     * @param morePartName   Name of a section in the template file.
     * @exception IOException             Problem w/ one of the template files.
     * @exception TagException            Problem w/ a tag in the template.
     * @exception AlreadyProcessedException Process() has already been called for this object.
     * @exception DataSourceException     Something was wrong w/ the specified data source (file not found, invalid data, etc)
     * @exception BeanProviderException   Problem w/ a bean provider for a bean.
     */
    public void processData(DataSourceProvider dataSrcProvider, String morePartName) throws IOException, TagException, AlreadyProcessedException, DataSourceException, BeanProviderException;

    /**
     * Called last in the process of creating a document. Writes the document out.
     *
     * @exception IOException             Problem w/ one of the template files.
     * @exception TagException            Problem w/ a tag in the template.
     * @exception AlreadyProcessedException Process() has already been called for this object.
     * @exception DataSourceException     Something was wrong w/ the specified data source (file not found, invalid data, etc)
     * @exception BeanProviderException   Problem w/ a bean provider for a bean.
     * @exception LicenseException        If the license key is invalid or cannot be loaded, this is thrown.
     * @exception FormatException         Something was wrong w/ the data vs the configuration.
     */
    public void processComplete() throws IOException, TagException, AlreadyProcessedException, DataSourceException, BeanProviderException, LicenseException, FormatException;

    /**
     * Query the output stream.
     *
     * @return the stream to write the formatted output to.
     * @exception AlreadyProcessedException Process() has already been called for this object.
     */
    public OutputStream getReport() throws AlreadyProcessedException;

    /**
     * Closes this object.
     */
    public void close();

    /**
     * Creates a copy of this report that writes to a new output stream, ready for new data.
     * <h2>Example</h2>
     * <PRE>
     * ProcessReport p2 = p.duplicate(new FileOutputStream ("report2.rtf"));
     * p2.processSetup();
     * p2.processData(new XmlDataSourceProvider ("newDB.xml"), "Company");
     * p2.processComplete();
     * </PRE>
     * @param output the destination when we get the resulting report file
     * @return The new report, in the data processing stage - ready for new data.
     */
    public ProcessReportAPIBase duplicate(OutputStream output) throws AlreadyProcessedException, LicenseException, SetupException;

}
