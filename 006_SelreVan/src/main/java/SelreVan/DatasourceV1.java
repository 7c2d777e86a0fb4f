package SelreVan;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

/**
 * Older, flatter data source format that keeps the location and credentials as separate fields.
 * Datasource(DatasourceV1) converts it, and that conversion reads neither ODataProtocol nor
 * Variables.
 */
@XmlRootElement(name = "DatasourceV1")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonNaming(value = PropertyNamingStrategy.UpperCamelCaseStrategy.class)
public class DatasourceV1 implements Serializable {
    /**
     * Fixed so serialized instances stay readable after compatible changes to this class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Friendly name of the data source.
     */
    @XmlElement(name = "Name")
    private String Name;

    /**
     * The type of data source (e.g. "xml").
     */
    @XmlElement(name = "Type")
    private String Type;

    /**
     * The class name of the JDBC driver.
     */
    @XmlElement(name = "ClassName")
    private String ClassName;

    /**
     * Connection string to the data source.
     */
    @XmlElement(name = "ConnectionString")
    private String ConnectionString;

    /**
     * The actual data file.
     */
    @XmlElement(name = "Data")
    private byte[] Data;

    //<editor-fold desc="Web Application XML Properties">
    /**
     * Uri of the data.
     */
    @XmlElement(name = "Uri")
    private String Uri;


    /**
     * The actual schema file.
     */
    @XmlElement(name = "SchemaData")
    private byte[] SchemaData;
    /**
     * Uri of the schema which describes the data in Uri.
     */
    @XmlElement(name = "SchemaUri")
    private String SchemaUri;

    /**
     * Connection string to the schema describing the data in ConnectionString.
     */
    @XmlElement(name = "SchemaConnectionString")
    private String SchemaConnectionString;
    //</editor-fold>

    //<editor-fold desc="API Properties">
    /**
     * Used to authenticate with the database server.
     */
    @XmlElement(name = "Username")
    private String Username;
    /**
     * Used to authenticate with the database server.
     */
    @XmlElement(name = "Password")
    private String Password;
    /**
     * Used to authenticate with the database server.
     */
    @XmlElement(name = "Domain")
    private String Domain;
    /**
     * The version of the ODATA protocol.
     */
    @XmlElement(name = "ODataVersion")
    private String ODataVersion;
    /**
     * The ODATA format (e.g. atom or json).
     */
    @XmlElement(name = "ODataProtocol")
    private String ODataProtocol;
    /**
     * A secure token that is used when Salesforce is the datasource.
     */
    @XmlElement(name = "SalesforceToken")
    private String SalesforceToken;
    /**
     * An access token that is used when Salesforce is the datasource.
     */
    @XmlElement(name = "SalesforceAccessToken")
    private String SalesforceAccessToken;

    /**
     * A soap endpoint that is used when Salesforce is the datasource.
     */
    @XmlElement(name = "SalesforceSoapEndpoint")
    private String SalesforceSoapEndpoint;

    /**
     * Variables for the datasource.
     */
    @XmlElementWrapper(name = "Variables")
    @XmlElement(name = "Variable")
    private Variable[] Variables;
    //</editor-fold>

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getType() {
        // The conversion compares this with equals against "xml" and "xml2", so case matters and
        // any other spelling gets no schema connection string.
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }

    public String getClassName() {
        return ClassName;
    }

    public void setClassName(String className) {
        ClassName = className;
    }

    public String getConnectionString() {
        return ConnectionString;
    }

    public void setConnectionString(String connectionString) {
        ConnectionString = connectionString;
    }

    public byte[] getData() {
        // When this is non-null, the conversion never builds a connection string from the
        // credential fields.
        return Data;
    }

    public void setData(byte[] data) {
        Data = data;
    }

    public String getUri() {
        // Used by the conversion only when ConnectionString is empty, where it becomes
        // "Url=<uri>".
        return Uri;
    }

    public void setUri(String uri) {
        Uri = uri;
    }

    public byte[] getSchemaData() {
        return SchemaData;
    }

    public void setSchemaData(byte[] schemaData) {
        SchemaData = schemaData;
    }

    public String getSchemaUri() {
        // Follows the same rule as Uri, but for SchemaConnectionString and only for the xml and
        // xml2 types.
        return SchemaUri;
    }

    public void setSchemaUri(String schemaUri) {
        SchemaUri = schemaUri;
    }

    public String getSchemaConnectionString() {
        return SchemaConnectionString;
    }

    public void setSchemaConnectionString(String schemaConnectionString) {
        SchemaConnectionString = schemaConnectionString;
    }

    public String getUsername() {
        // Username, Password, Domain and ODataVersion reach the converted connection string only
        // when ConnectionString and Uri are empty and Data is null. An empty value adds no entry.
        return Username;
    }

    public void setUsername(String username) {
        Username = username;
    }

    public String getPassword() {
        return Password;
    }

    public void setPassword(String password) {
        Password = password;
    }

    public String getDomain() {
        return Domain;
    }

    public void setDomain(String domain) {
        Domain = domain;
    }

    public String getODataVersion() {
        return ODataVersion;
    }

    public void setODataVersion(String ODataVersion) {
        this.ODataVersion = ODataVersion;
    }

    public String getODataProtocol() {
        return ODataProtocol;
    }

    public void setODataProtocol(String ODataProtocol) {
        this.ODataProtocol = ODataProtocol;
    }

    public String getSalesforceToken() {
        // Written as Token= in the conversion, and preferred over SalesforceAccessToken when both
        // are set.
        return SalesforceToken;
    }

    public void setSalesforceToken(String salesforceToken) {
        SalesforceToken = salesforceToken;
    }

    public String getSalesforceAccessToken() {
        return SalesforceAccessToken;
    }

    public void setSalesforceAccessToken(String salesforceAccessToken) {
        SalesforceAccessToken = salesforceAccessToken;
    }

    public String getSalesforceSoapEndpoint() {
        // Written as Endpoint= in the converted connection string, after any token entry.
        return SalesforceSoapEndpoint;
    }

    public void setSalesforceSoapEndpoint(String salesforceSoapEndpoint) {
        SalesforceSoapEndpoint = salesforceSoapEndpoint;
    }

    public Variable[] getVariables() {
        return Variables;
    }

    public void setVariables(Variable[] variables) {
        Variables = variables;
    }
}
