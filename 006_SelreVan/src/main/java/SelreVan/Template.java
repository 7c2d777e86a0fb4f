/*
 * Holds a report template request that JAXB maps to a Template XML element and Jackson maps to
 * JSON with upper-camel-case names. Callers fill it in one of three ways: the no-argument
 * constructor with setters, the constructor that takes every field, or the constructor that
 * converts a TemplateV1. The converting constructor reshapes the older model. It folds the Uri
 * into a connection string, merges top-level and per-datasource variables into one parameter list,
 * and turns loose document settings into named properties. Only setTrackErrors checks its input;
 * every other accessor stores and returns values unchanged.
 */
package SelreVan;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.evsavo.util.StringUtil;

// The client's template model.
@XmlRootElement(name = "Template")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonNaming(PropertyNamingStrategy.UpperCamelCaseStrategy.class)
public class Template implements Serializable
{
	/**
	 * Pinned so Java serialization does not derive a UID from the class shape; changing it makes
	 * earlier serialized forms unreadable.
	 */
	private static final long serialVersionUID = 1L;

    // The license from the header. Do not set if the full license is in the request.
	// (for JSON format)
    private String licenseFromHeader;

    // The engine version to use.
	// (For JSON format)
    private String engineVersion;

    // Version identifier, used to track template versions in your version control system.
	// (For JSON format)
	private String version;

	@XmlElement(name = "Guid")
    private String Guid;
	
	@XmlElement(name = "Callback")
	private String Callback;

	@XmlElement(name = "OutputFormat")
	private String OutputFormat;
	
	@XmlElement(name = "Data")
	private byte[] Data;

	@XmlElement(name = "ConnectionString")
	private String ConnectionString;

	@XmlElement(name = "Format")
	private String Format;

	/**
	 * Serialized as a Properties wrapper element holding one Property element per array entry;
	 * Parameters and Datasources below follow the same wrapper pattern.
	 */
	@XmlElementWrapper(name = "Properties")
	@XmlElement(name = "Property")
	private Property[] Properties;
	
	@XmlElementWrapper(name = "Parameters")
	@XmlElement(name = "Parameter")
	private Parameter[] Parameters;

	@XmlElementWrapper(name = "Datasources")
	@XmlElement(name = "Datasource")
	private Datasource[] Datasources;
	
	@XmlElement(name = "Tag")
	private String Tag;
	
	@XmlElement(name = "TrackImports")
	private boolean TrackImports;
	
	// Maximum time to wait for report (in milliseconds). If zero then no limit is set.
	private int Timeout;
	
	// If non-zero, the engine itself adds a page to the report with all detected errors.
	@XmlElement(name = "TrackErrors")
	private int TrackErrors;

	// Printer name. Only applicable to local templates. Plus the value "none" is interpreted directly.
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
	
	/**
	 * Constructor.
	 */
	public Template() {}

	/**
	 * Constructor.
	 */
	public Template(String guid, String connectionString, String callBack, String outputFormat, byte[] data, String format, Property[] properties, Parameter[] params, Datasource[] dataSources, String tag, boolean trackImports,  int timeOut, int trackErrors, String mainPrinter, String firstPagePrinter, String printerJobName, int printCopies, String printDuplex)
	{
		// Assigns each argument as given. trackErrors is stored without the 0 to 3 range check
		// that setTrackErrors applies. engineVersion, version and the license are not parameters
		// and stay null.
		Guid = guid;
		ConnectionString = connectionString;
		Callback = callBack;

		OutputFormat = outputFormat;
		Data = data;
		TrackImports = trackImports;

		Format = format;
		Properties = properties;
		Parameters = params;
		Datasources = dataSources;
		Tag = tag;

		Timeout = timeOut;
		TrackErrors = trackErrors;

		MainPrinter = mainPrinter;
		FirstPagePrinter = firstPagePrinter;
		PrinterJobName = printerJobName;
		PrintCopies = printCopies;
		PrintDuplex = printDuplex;
	}

	/**
	 * Convert from an older format version.
	 * @param src The original version to migrate from.
	 * @throws Exception on data errors.
	 */
	public Template(TemplateV1 src) throws Exception {
		// Scalar settings, TrackErrors included, are copied straight from the source without the
		// range check in setTrackErrors. Guid, Callback, Tag and the license are not set here and
		// stay null.
		TrackErrors = src.getTrackErrors();
		OutputFormat = src.getOutputFormat();
		Data = src.getData();
		// A null or empty Uri leaves ConnectionString null; otherwise Uri abc becomes
		// ConnectionString Url=abc.
		if (!StringUtil.isNullOrEmpty(src.getUri()))
			ConnectionString = String.format("%s=%s", "Url", src.getUri());
		engineVersion = src.getEngineVersion();
		version = src.getVersion();
		Format = src.getFormat();
		TrackImports = src.isTrackImports();
		Timeout = src.getTimeout();
		TrackErrors = src.getTrackErrors();
		MainPrinter = src.getMainPrinter();
		FirstPagePrinter = src.getFirstPagePrinter();
		PrinterJobName = src.getPrinterJobName();
		PrintCopies = src.getPrintCopies();
		PrintDuplex = src.getPrintDuplex();
        // Only name and value are carried into each Parameter; the other Variable settings, such
        // as type, required or allowed values, are dropped.
        List<Parameter> vars = new ArrayList<>();
		if (src.getParameters() != null) {
			for(Variable var : src.getParameters())
				vars.add(new Parameter(var.getName(), new ParamValue(var.getValue())));
		}

        // Each source datasource is converted, and its variables are appended after the top-level
        // ones. The result lists top-level parameters first, then datasource variables in
        // datasource order. Duplicate names stay as separate entries.
        List<Datasource> datasources = new ArrayList<>();
		if (src.getDatasources() != null) {
			for (DatasourceV1 srcDatasource : src.getDatasources()) {
				datasources.add(new Datasource(srcDatasource));
				if (srcDatasource.getVariables() != null) {
					for(Variable var : srcDatasource.getVariables())
						vars.add(new Parameter(var.getName(), new ParamValue(var.getValue())));
				}
			}
		}
		// Both arrays come out empty rather than null when the source has no parameters or
		// datasources.
		Datasources = datasources.toArray(new Datasource[0]);
		Parameters = vars.toArray(new Parameter[0]);

		// Builds engine properties from document settings, most of them only when set. For
		// example, Dpi 300 gives default.image.dpi = 300, while Dpi 0 adds nothing.
		List<Property> props = new ArrayList<>();
		if (src.getDpi() > 0)
			props.add(new Property("default.image.dpi", Integer.toString(src.getDpi())));
		// CopyMetadata is translated through copyMetadataMap, so always becomes the property value
		// yes.
		if (!StringUtil.isNullOrEmpty(src.getCopyMetadata()))
			props.add(new Property("openxml.copy-metadata", copyMetadataMap.get(src.getCopyMetadata())));
		if (!StringUtil.isNullOrEmpty(src.getDescription()))
			props.add(new Property("report.description", src.getDescription()));
		if (!StringUtil.isNullOrEmpty(src.getTitle()))
			props.add(new Property("report.title", src.getTitle()));
		if (!StringUtil.isNullOrEmpty(src.getSubject()))
			props.add(new Property("report.subject", src.getSubject()));
		if (!StringUtil.isNullOrEmpty(src.getKeywords()))
			props.add(new Property("report.keywords", src.getKeywords()));
		if (!StringUtil.isNullOrEmpty(src.getLocale()))
			props.add(new Property("report.locale", src.getLocale()));
		// Added unconditionally, so a source with all defaults still yields exactly one property:
		// report.remove-unused-formats = false.
		props.add(new Property("report.remove-unused-formats", src.isRemoveUnusedFormats() ? "true" : "false"));
		if (!StringUtil.isNullOrEmpty(src.getHyphenate()))
			props.add(new Property("report.hyphenate", src.getHyphenate()));
		Properties = props.toArray(new Property[0]);
	}
	/**
	 * Maps the old CopyMetadata words to property values: never to no, always to yes, nodatasource
	 * to no-datasource. Keys are matched exactly as written.
	 */
	private static Map<String, String> copyMetadataMap = Map.of("never", "no", "always", "yes", "nodatasource", "no-datasource");

	/**
	 * @return The engine version to use.
	 */
	public String getEngineVersion() {
		// This field has no XmlElement annotation, but field access still binds it in XML, under
		// the element name engineVersion; version and licenseFromHeader are bound the same way.
		return engineVersion;
	}

	/**
	 * @param engineVersion The engine version to use.
	 */
	public void setEngineVersion(String engineVersion) {
		this.engineVersion = engineVersion;
	}

	/**
	 * Timeout has no XmlElement annotation either, yet field access binds it in XML as Timeout.
	 */
	public int getTimeout() {
		return Timeout;
	}


	public void setTimeout(int timeout) {
		Timeout = timeout;
	}


	/**
	 * @return the licenseFromHeader
	 */
	@JsonProperty("License")
	public String getLicenseFromHeader() {
		// Jackson writes this under the JSON key License. setLicense is the matching setter, and
		// the naming strategy gives it the same key, so reads and writes line up.
		return licenseFromHeader;
	}

	/**
	 * @param licenseFromHeader the licenseFromHeader to set
	 */
	public void setLicense(String licenseFromHeader) {
		this.licenseFromHeader = licenseFromHeader;
	}


	/**
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}


	/**
	 * @param v the version to set
	 */
	public void setVersion(String v) {
		version = v;
	}


	public String getGuid() {
		return Guid;
	}


	public void setGuid(String guid) {
		Guid = guid;
	}


	public String getCallback() {
		return Callback;
	}


	public void setCallback(String callback) {
		Callback = callback;
	}


	public String getOutputFormat() {
		return OutputFormat;
	}


	public void setOutputFormat(String outputFormat) {
		OutputFormat = outputFormat;
	}


	/**
	 * Returns the stored array itself, so changes made by the caller alter this template.
	 */
	public byte[] getData() {
		return Data;
	}


	public void setData(byte[] data) {
		Data = data;
	}


	public String getConnectionString() {
		return ConnectionString;
	}


	public void setConnectionString(String connectionString) {
		ConnectionString = connectionString;
	}


	public String getFormat() {
		return Format;
	}


	public void setFormat(String format) {
		Format = format;
	}


	public Property[] getProperties() {
		return Properties;
	}


	public void setProperties(Property[] properties) {
		Properties = properties;
	}


	public Parameter[] getParameters() {
		return Parameters;
	}


	public void setParameters(Parameter[] parameters) {
		Parameters = parameters;
	}


	public Datasource[] getDatasources() {
		return Datasources;
	}


	public void setDatasources(Datasource[] datasources) {
		Datasources = datasources;
	}


	public String getTag() {
		return Tag;
	}


	public void setTag(String tag) {
		Tag = tag;
	}


	public boolean isTrackImports() {
		return TrackImports;
	}


	public void setTrackImports(boolean trackImports) {
		TrackImports = trackImports;
	}


	public int getTrackErrors() {
		return TrackErrors;
	}


	public void setTrackErrors(int trackErrors) {
		TrackErrors = trackErrors;
		// Values outside 0 to 3 fall back to 0, so 5 or -1 store 0 while 2 is kept. This check
		// runs only through this setter; both constructors assign the field directly.
		if (trackErrors < 0 || trackErrors > 3)
			TrackErrors = 0;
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


}
