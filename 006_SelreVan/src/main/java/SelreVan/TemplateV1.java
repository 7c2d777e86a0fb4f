package SelreVan;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

// The client's template model in the older format.
@XmlRootElement(name = "TemplateV1")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonNaming(PropertyNamingStrategy.UpperCamelCaseStrategy.class)
public class TemplateV1 implements Serializable
{
	private static final long serialVersionUID = 1L;

	@XmlElement(name = "Data")
	private byte[] Data;

	/**
	 * Migration turns this into Template's ConnectionString as "Url=" plus this value. A null or
	 * empty Uri leaves ConnectionString unset.
	 */
	@XmlElement(name = "Uri")
	private String Uri;

	@XmlElement(name = "OutputFormat")
	private String OutputFormat;

	/**
	 * Only Name and Value of each entry survive migration. They become Parameters placed ahead of
	 * any datasource variables.
	 */
	@XmlElementWrapper(name = "Parameters")
	@XmlElement(name = "Parameter")
	private Variable[] Parameters;

	/**
	 * On migration, values of zero or less are dropped, and a positive value becomes the
	 * default.image.dpi property.
	 */
	@XmlElement(name = "Dpi")
	private int Dpi;

	/**
	 * Async, ApiKey and License have no counterpart in Template and are dropped when migrating.
	 */
	@XmlElement(name = "Async")
	private boolean Async;

	@XmlElement(name = "ApiKey")
	private String ApiKey;

    // Engine server version to be used.
	@XmlElement(name = "EngineVersion")
    private String EngineVersion;

	@XmlElement(name = "Format")
	private String Format;

	/**
	 * Copied unchanged into Template's version field, as EngineVersion is into engineVersion.
	 */
	@XmlElement(name = "Version")
	private String Version;

	/**
	 * Each entry becomes a Datasource, and its variables are appended to the migrated parameters
	 * after the template-level ones.
	 */
	@XmlElementWrapper(name = "Datasources")
	@XmlElement(name = "Datasource")
	private DatasourceV1[] Datasources;

	// Metadata refers to the Custom section in the Document Property Section.
	@XmlElement(name = "CopyMetadata")
	private String CopyMetadata;

	/**
	 * Description, Title, Subject, Keywords, Locale and Hyphenate are each copied into a report.*
	 * property only when non-empty.
	 */
	@XmlElement(name = "Description")
	private String Description;

	@XmlElement(name = "Title")
	private String Title;

	@XmlElement(name = "Subject")
	private String Subject;

	@XmlElement(name = "Keywords")
	private String Keywords;

	// Locale is the language and an optional country (use underscore or hyphen to separate),
	// for example en, en-US or en_US.
	@XmlElement(name = "Locale")
	private String Locale;

	// Leave null for default. Set to true or false if using the hyphenation module to turn on and off.
	@XmlElement(name = "Hyphenate")
	private String Hyphenate;

	@XmlElement(name = "TrackImports")
	private boolean TrackImports;

	// Maximum time to wait for report (in milliseconds). If zero then we use the server default (usually no timeout).
	@XmlElement(name = "Timeout")
	private int Timeout;

	/**
	 * Always migrated as report.remove-unused-formats with "true" or "false", since a boolean has
	 * no unset state.
	 */
	@XmlElement(name = "RemoveUnusedFormats")
	private boolean RemoveUnusedFormats;

	// If non-zero, the engine itself adds a page to the report with all detected errors.
	@XmlElement(name = "TrackErrors")
	private int TrackErrors;

	// Printer name. Only applicable to local engines. Plus the value "none" is interpreted directly.
	@XmlElement(name = "MainPrinter")
	private String MainPrinter;

	@XmlElement(name = "FirstPagePrinter")
	private String FirstPagePrinter;

	@XmlElement(name = "PrinterJobName")
	private String PrinterJobName;

	@XmlElement(name = "PrintCopies")
	private int PrintCopies;

	@XmlElement(name = "PrintDuplex")
	private String PrintDuplex;

	@XmlElement(name = "License")
	private String License;

	/**
	 * @return the data
	 */
	public byte[] getData() {
		return Data;
	}
	/**
	 * @param data the data to set
	 */
	public void setData(byte[] data)
	{
		Data = data;
	}

	/**
	 * @return the uri
	 */
	public String getUri() {
		return Uri;
	}
	/**
	 * @param uri the uri to set
	 */
	public void setUri(String uri) {
		Uri = uri;
	}

	/**
	 * @return the OutputFormat
	 */
	public String getOutputFormat() {
		return OutputFormat;
	}
	/**
	 * @param outputFormat the OutputFormat to set
	 */
	public void setOutputFormat(String outputFormat) {
		OutputFormat = outputFormat;
	}

	/**
	 * @return the Parameters
	 */
	public Variable[] getParameters() {
		return Parameters;
	}
	/**
	 * @param parameters the Parameters to set
	 */
	public void setParameters(Variable[] parameters) {
		Parameters = parameters;
	}

	public int getDpi() {
		return Dpi;
	}
	public void setDpi(int dpi) {
		Dpi = dpi;
	}

	public boolean isAsync() {
		return Async;
	}
	public void setAsync(boolean async) {
		Async = async;
	}

	public String getApiKey() {
		return ApiKey;
	}
	public void setApiKey(String apiKey) {
		ApiKey = apiKey;
	}

	/**
	 * @return the engineVersion
	 */
	public String getEngineVersion() {
		return EngineVersion;
	}
	/**
	 * @param engineVersion the engineVersion to set
	 */
	public void setEngineVersion(String engineVersion) {
		EngineVersion = engineVersion;
	}

	/**
	 * @return the format
	 */
	public String getFormat() {
		return Format;
	}
	/**
	 * @param format the format to set
	 */
	public void setFormat(String format) {
		Format = format;
	}

	/**
	 * @return the version
	 */
	public String getVersion() {
		return Version;
	}
	/**
	 * @param version the version to set
	 */
	public void setVersion(String version) {
		Version = version;
	}

	/**
	 * @return the datasources
	 */
	public DatasourceV1[] getDatasources() {
		return Datasources;
	}
	/**
	 * @param datasources the datasources to set
	 */
	public void setDatasources(DatasourceV1[] datasources) {
		Datasources = datasources;
	}

	public String getCopyMetadata() {
		return CopyMetadata;
	}
	public void setCopyMetadata(String copyMetadata) {
		CopyMetadata = copyMetadata;
	}

	public String getDescription() {
		return Description;
	}
	public void setDescription(String description) {
		Description = description;
	}

	public String getTitle() {
		return Title;
	}
	public void setTitle(String title) {
		Title = title;
	}

	public String getSubject() {
		return Subject;
	}
	public void setSubject(String subject) {
		Subject = subject;
	}

	public String getKeywords() {
		return Keywords;
	}
	public void setKeywords(String keywords) {
		Keywords = keywords;
	}

	public String getLocale() {
		return Locale;
	}
	public void setLocale(String locale) {
		Locale = locale;
	}

	public String getHyphenate() {
		return Hyphenate;
	}
	public void setHyphenate(String hyphenate) {
		Hyphenate = hyphenate;
	}

	public boolean isTrackImports() {
		return TrackImports;
	}
	public void setTrackImports(boolean trackImports) {
		TrackImports = trackImports;
	}

	public int getTimeout() {
		return Timeout;
	}
	public void setTimeout(int timeout) {
		Timeout = timeout;
	}

	public boolean isRemoveUnusedFormats() {
		return RemoveUnusedFormats;
	}
	public void setRemoveUnusedFormats(boolean removeUnusedFormats) {
		RemoveUnusedFormats = removeUnusedFormats;
	}

	public int getTrackErrors() {
		return TrackErrors;
	}
	/**
	 * No range check here. Migration copies the value straight into Template's field, so values
	 * outside 0 to 3 pass through unchanged.
	 */
	public void setTrackErrors(int trackErrors) {
		TrackErrors = trackErrors;
	}

	public String getMainPrinter() {
		return MainPrinter;
	}
	public void setMainPrinter(String mainPrinter) {
		MainPrinter = mainPrinter;
	}

	public String getFirstPagePrinter() {
		return FirstPagePrinter;
	}
	public void setFirstPagePrinter(String firstPagePrinter) {
		FirstPagePrinter = firstPagePrinter;
	}

	public String getPrinterJobName() {
		return PrinterJobName;
	}
	public void setPrinterJobName(String printerJobName) {
		PrinterJobName = printerJobName;
	}

	public int getPrintCopies() {
		return PrintCopies;
	}
	public void setPrintCopies(int printCopies) {
		PrintCopies = printCopies;
	}

	public String getPrintDuplex() {
		return PrintDuplex;
	}
	public void setPrintDuplex(String printDuplex) {
		PrintDuplex = printDuplex;
	}

	/**
	 * @return the License
	 */
	public String getLicense() {
		return License;
	}
	/**
	 * @param license the License to set
	 */
	public void setLicense(String license) {
		License = license;
	}

}
