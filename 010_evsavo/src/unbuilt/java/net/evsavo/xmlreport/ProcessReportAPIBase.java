/*
 * Declares the operations every report processor offers, whatever its output type. These are
 * getters and setters for render range, charset, locale, document metadata, template handling and
 * output-builder options. They also include the setup, data-feeding, schema and batch calls with
 * their checked exceptions, and access to the report, error information, a copy and the backing
 * properties. The classes shown implement it through ProcessReport and differ mainly in report
 * type, the page-based flag and how duplicate treats its stream.
 */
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
import net.evsavo.format.IOutputBuilderEngine;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.TagException;
import net.evsavo.util.LicenseException;
import net.evsavo.xmlreport.errorhandling.ErrorInfo;

public interface ProcessReportAPIBase {
    public int getRenderExtent();

    public void setRenderExtent(int extent);

    public String getRenderPages();

    public void setRenderPages(String pages);

    public void setCharset(int charset);

    public int getCharset();

    public void setLocale(Locale locale);

    public Locale getLocale();

    public void setLicense(String license);

    /**
     * The implementations shown return 2 for pdf, 10 for pptx, 11 for printer and 13 for image.
     * Each is paired with the matching name from getReportTypeString.
     */
    public int getReportType();

    public String getReportTypeString();

    /**
     * The pdf, image and printer implementations shown all return true.
     */
    public boolean isPageBasedReport();

    public boolean isReportTypeExcel();

    public boolean isReportTypeWord();

    public void setDescription(String description);

    public String getDescription();

    public void setTitle(String title);

    public String getTitle();

    public void setSubject(String subject);

    public String getSubject();

    public void setKeywords(String keywords);

    public String getKeywords();

    public void setDebugMode(boolean debugMode);

    public boolean isDebugMode();

    public void setParameters(Map<String, Object> parameters);

    public Map<String, Object> getParameters();

    public void setDrillDownInfo(ProcessReport.DrillDownTemplate drillDownInfo);

    public ProcessReport.DrillDownTemplate getDrillDownInfo();

    public void setBaseDirectory(String baseDirectory);

    public String getBaseDirectory();

    public int getWriteTags();

    public void setWriteTags(int writeTags);

    public void setTemplateVersion(int templateVersion);

    public int getTemplateVersion();

    public boolean isPreservePodFraming();

    public void setPreservePodFraming(boolean preservePodFraming);

    public boolean isTrackImports();

    public void setTrackImports(boolean trackImports);

    public boolean isRemoveUnusedFormats();

    public void setRemoveUnusedFormats(boolean removeUnusedFormats);

    public void setTimeout(int timeout);

    public int getTimeout();

    public int getCopyMetadata();

    public void setCopyMetadata(int copyMetadata);

    public int getHyphenate();

    public void setHyphenate(int hyphenate);

    public int getHiddenMode();

    public void setHiddenMode(int hiddenMode);

    public int getDataMode();

    public void setDataMode(int dataMode);

    public boolean isLayoutDocument();

    public void setLayoutDocument(boolean layoutDocument);

    public boolean isUseExternalOutputBuilder();

    public void setUseExternalOutputBuilder(boolean useExternalOutputBuilder);

    public void setOutputBuilder(IOutputBuilderEngine outputBuilder);

    public IOutputBuilderEngine getOutputBuilder();

    public Object getOutputBuilderData();

    public void setOutputBuilderData(Object outputBuilderData);

    public OutputStream getDataStream() throws IOException, AlreadyProcessedException;

    public void setDataStream(OutputStream dataStream);

    public int getNumPages();

    public boolean hasProcessedTags();

    public int getModeProcessEmbedded();

    public void setModeProcessEmbedded(int mode);

    public void process() throws LicenseException, IOException, TemplateParseException, IllegalArgumentException, TagException, AlreadyProcessedException, DataSourceException, OutputLimitationException, TinyException;

    /**
     * Of the two processSetup forms, only the one taking a mode also declares SetupException.
     */
    public void processSetup() throws AlreadyProcessedException, TemplateParseException, IOException, TagException, DataSourceException, LicenseException, OutputLimitationException;

    public void processSetup(int mode) throws AlreadyProcessedException, TemplateParseException, IOException, TagException, DataSourceException, LicenseException, OutputLimitationException, SetupException;

    public void setEventHandler(EvsavoEventHandler eventHandler);

    public EvsavoEventHandler getEventHandler();

    public void buildSchema(OutputStream out) throws IOException, DataSourceException, TagException, AlreadyProcessedException;

    public void processData(DataSourceProvider dataSource, String name) throws IOException, TagException, AlreadyProcessedException, DataSourceException, TemplateParseException, OutputLimitationException, TinyException;

    /**
     * The map form takes several data providers at once, each under a String key. The other form
     * takes one provider and its name.
     */
    public void processData(Map<String, DataSourceProvider> dataSources) throws IOException, TagException, AlreadyProcessedException, DataSourceException, TemplateParseException, OutputLimitationException, TinyException;

    public List<String> findPodsUsed() throws DataSourceException, IOException, TagException, TemplateParseException, OutputLimitationException, TinyException;

    public long processComplete() throws IOException, TagException, AlreadyProcessedException, DataSourceException, LicenseException, OutputLimitationException, TemplateParseException, TinyException;

    public void batchSetup(Map<String, DataSourceProvider> dataSources, String dataSourceName, Map<String, String> options) throws IOException, TagException, AlreadyProcessedException, DataSourceException, TemplateParseException, OutputLimitationException;

    /**
     * Writes to the stream it is given on each call, not to the report stream, and returns a
     * BatchResult.
     */
    public BatchResult batchNext(OutputStream out) throws IOException, TagException, AlreadyProcessedException, DataSourceException, TemplateParseException, OutputLimitationException, TinyException;

    public ImportInfo[] getImportInfo();

    public void setTrackErrors(int mode);

    public ErrorInfo getErrorInfo();

    public OutputStream getReport() throws AlreadyProcessedException;

    public void close();

    /**
     * ProcessPdf and ProcessPptx return a new instance built from this one that writes to out.
     * ProcessPrinter ignores out and copies its printer settings. ProcessImage throws
     * UnsupportedOperationException, because its result is a list of page byte arrays rather than
     * one stream.
     */
    public ProcessReportAPIBase duplicate(OutputStream out) throws AlreadyProcessedException, LicenseException, SetupException;

    /**
     * The implementations shown keep most options here under dotted keys such as "pdf.security" or
     * "image.format". API constants go through setApiInt and getApiInt, and plain values through
     * set, getInt, getString and getBoolean.
     */
    public ReportProperties getProperties();
}
