package net.evsavo.xmlreport;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.TagException;
import net.evsavo.util.LicenseException;

/**
 * This interface defines the API used by template developers for all ProcessXXX (Rtf, Pdf, Docx, Odt, etc)
 * classes. This is so someone can switch formats without impacting their data gathering code. Any functionality
 * inconsistent between the different formats is defined in that format's ProcessXXXAPI interface.
 */
public interface ProcessReportAPIBase {
   /**
    * Set the charset for this report. This sets the charset as well as the charset field in the document (RTF,
    * HTML meta), so is distinct from the charset that is used to read/write the file output.
    */
   void setCharset(int charset);

   /**
    * Get the charset for this report.
    */
   int getCharset();

   /**
    * Set the locale for this report.
    */
   void setLocale(Locale locale);

   /**
    * Get the locale for this report.
    */
   Locale getLocale();

   /**
    * Returns the type of report we are processing.
    */
   int getReportType();

   /**
    * Returns true if this type of report is page based (as opposed to pane based).
    */
   boolean isPageBasedReport();

   /**
    * Set the document title used when saving.
    */
   void setTitle(String title);

   /**
    * Get the document title used when saving.
    */
   String getTitle();

   /**
    * Set the document subject used when saving.
    */
   void setSubject(String subject);

   /**
    * Get the document subject used when saving.
    */
   String getSubject();

   /**
    * Sets the serialized, comma delimited document keywords.
    */
   void setKeywords(String keywords);

   /**
    * Get the serialized, comma delimited document keywords.
    */
   String getKeywords();

   /**
    * Turn on/off debug mode for this report.
    */
   void setDebugMode(boolean debugmode);

   /**
    * Get debug mode state for this report.
    */
   boolean isDebugMode();

   /**
    * Set the drill down info for this report.
    */
   void setDrillDownInfo(ProcessReport.DrillDownTemplate info);

   /**
    * Get the drill down info for this report.
    *
    * @return the drill down info, or null if none exists.
    */
   ProcessReport.DrillDownTemplate getDrillDownInfo();

   /**
    * Get the report base directory.
    */
   String getBaseDirectory();

   /**
    * Set the report base directory.
    */
   void setBaseDirectory(String baseDir);

   /**
    * Returns the WRITE_TAGS_ used to denote how we write out tags for this report.
    */
   int getWriteTags();

   /**
    * Sets the WRITE_TAGS_ used to denote how we write out tags for this report.
    */
   void setWriteTags(int writeTags);

   /**
    * Set the template version for the template.
    */
   void setTemplateVersion(int templateVersion);

   /**
    * Get the template version for the template.
    */
   int getTemplateVersion();

   /**
    * Returns true if preserving POD framing.
    */
   public boolean isPreservePodFraming();

   /**
    * Sets whether POD framing is preserved.
    */
   public void setPreservePodFraming(boolean preservePodFraming);

   /**
    * Returns true if imported (embedded) content is tracked.
    */
   public boolean isTrackImports();

   /**
    * If set to true, imported (embedded) content is tracked.
    */
   public void setTrackImports(boolean trackImports);

   /**
    * Returns true if unused formats are removed.
    */
   public boolean isRemoveUnusedFormats();

   /**
    * If set to true, unused formats are removed.
    */
   public void setRemoveUnusedFormats(boolean removeUnusedFormats);

   /**
    * Sets the timeout (in seconds) for the report generation.
    */
   public void setTimeout(int timeoutSec);

   /**
    * Get the timeout (in seconds) for the report generation.
    */
   public int getTimeout();

   /**
    * Returns the METADATA mode for this report.
    */
   public int getCopyMetadata();

   /**
    * Set the METADATA mode for this report.
    */
   public void setCopyMetadata(int copyMetadata);

   /**
    * Get the HYPHENATE mode for this report.
    */
   public int getHyphenate();

   /**
    * Set the HYPHENATE mode for this report.
    */
   public void setHyphenate(int hyphenate);

   /**
    * Returns true if the embedded objects (ex. MS Word doc) should be copied over to the output.
    */
   boolean isCopyEmbeddedObjects();

   /**
    * If set to true, then the embedded objects (ex. MS Word doc) will be copied over to the output.
    */
   void setCopyEmbeddedObjects(boolean val);

   /**
    * The mode for handling hidden text.
    */
   int getHiddenMode();

   /**
    * The mode for handling hidden text.
    */
   void setHiddenMode(int hiddenMode);

   /**
    * Get the value for how embedded data should be saved.
    */
   int getDataMode();

   /**
    * Set the value for how embedded data should be saved.
    */
   void setDataMode(int dataMode);

   /**
    * Get the data stream for this report.
    */
   OutputStream getDataStream() throws IOException, AlreadyProcessedException;

   /**
    * Set the data stream for this report.
    */
   void setDataStream(OutputStream stream);

   /**
    * Once the report has been generated, returns the number of pages in it.
    */
   int getNumPages();

   /**
    * Generates the report to the output stream given. If the report fails trying to run, throws an exception.
    */
   void process() throws LicenseException, IOException, TemplateParseException,
         IllegalArgumentException, TagException, AlreadyProcessedException, DataSourceException, OutputLimitationException;

   /**
    * Does all the work before process.
    */
   void processSetup() throws AlreadyProcessedException, TemplateParseException,
         IOException, TagException, DataSourceException, LicenseException, OutputLimitationException;

   /**
    * Does all the work before process.
    */
   void processSetup(int flags) throws AlreadyProcessedException, TemplateParseException,
         IOException, TagException, DataSourceException, LicenseException, OutputLimitationException;

   /**
    * Sets an implementation of {@link net.evsavo.xmlreport.EvsavoEventHandler}.
    */
   void setEventHandler(EvsavoEventHandler eventHandler);

   /**
    * Gets the implementation of {@link net.evsavo.xmlreport.EvsavoEventHandler}.
    */
   EvsavoEventHandler getEventHandler();

   /**
    * Write out the XML schema of data that will be gathered from this template.
    */
   void buildSchema(OutputStream schemaOutstr)
         throws IOException, DataSourceException, TagException, AlreadyProcessedException;

   /**
    * Adds the data for the report from a single data source.
    */
   void processData(DataSourceProvider data, String outName)
         throws IOException, TagException, AlreadyProcessedException, DataSourceException, TemplateParseException,
         OutputLimitationException;

   /**
    * Adds the data for the report from multiple data sources.
    */
   void processData(ArrayList data, ArrayList outName)
         throws IOException, TagException, AlreadyProcessedException, DataSourceException, TemplateParseException,
         OutputLimitationException;

   /**
    * Allows the user to change the UDT associated with any pods.
    */
   void updatePods(UdtUpdate[] udts) throws DataSourceException, IOException, TagException, TemplateParseException,
         OutputLimitationException;

   /**
    * Colorizes the template.
    */
   void colorize() throws AlreadyProcessedException;

   /**
    * This should be called a final time after everything is done (data added, reports generated, etc).
    */
   void processComplete()
         throws IOException, TagException, AlreadyProcessedException, DataSourceException, LicenseException, OutputLimitationException, TemplateParseException;

   /**
    * Returns the list of files we "embeded".
    */
   ImportInfo[] getImportInfo();

   /**
    * Returns the OutputStream with the report data in it.
    */
   OutputStream getReport() throws AlreadyProcessedException;

   /**
    * Release any resources held by this class.
    */
   void close();

   /**
    * Creates a new, duplicate version of this report writing to the given output.
    */
   public ProcessReportAPIBase duplicate(OutputStream output)
         throws AlreadyProcessedException, LicenseException, SetupException;
}
