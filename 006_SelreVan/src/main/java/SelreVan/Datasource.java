/*
 * Describes one data source in the current request format and builds one from the older
 * DatasourceV1 form. The converting constructor copies the name, type, class name, data and schema
 * bytes, and turns a lone Uri into a "Url=..." connection string. It sets a schema connection
 * string only for the "xml" and "xml2" types. As a last step, when there is still no connection
 * string and no inline data, it assembles a semicolon-separated string from the V1 credential and
 * endpoint fields. The remaining members are plain accessors.
 */
package SelreVan;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

import net.evsavo.util.StringUtil;

@XmlRootElement(name = "Datasource")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonNaming(value = PropertyNamingStrategy.UpperCamelCaseStrategy.class)
public class Datasource implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Friendly name of the data source.
     */
    @XmlElement(name = "Name")
    private String name;

    /**
     * The type of data source (e.g. "xml").
     */
    @XmlElement(name = "Type")
    private String type;

    /**
     * The class name of the JDBC driver.
     */
    @XmlElement(name = "ClassName")
    private String className;

    /**
     * Connection string to the data source.
     */
    @XmlElement(name = "ConnectionString")
    private String connectionString;

    /**
     * Connection string to the schema describing the data in ConnectionString. Set for XML data sources.
     */
    @XmlElement(name = "SchemaConnectionString")
    private String schemaConnectionString;

    /**
     * The actual data file.
     */
    @XmlElement(name = "Data")
    private byte[] data;


    /**
     * The actual schema file.
     */
    @XmlElement(name = "SchemaData")
    private byte[] schemaData;


    /**
     * The list of data sets in this data source.
     */
    @XmlElementWrapper(name = "Datasets")
    @XmlElement(name = "Dataset")
    private DataSet[] datasets;

    /**
     * JAXB and Jackson both need a no-argument constructor so they can create the object before
     * filling its fields.
     */
    public Datasource() {
    }

    /**
     * src must not be null, because the first getter call would throw. The Variables and
     * ODataProtocol values of src are not copied into this object.
     */
    public Datasource(DatasourceV1 src) {
        name = src.getName();
        type = src.getType();
        className = src.getClassName();
        if (!StringUtil.isNullOrEmpty(src.getConnectionString()) || StringUtil.isNullOrEmpty(src.getUri()))
            connectionString = src.getConnectionString();
        else
            connectionString = String.format("Url=%s", src.getUri());
        data = src.getData();
        schemaData = src.getSchemaData();

        // Starts as an empty array, not null, so readers can iterate over it without a null check.
        datasets = new DataSet[0];

        // The comparison is case-sensitive. For any other type, schemaConnectionString stays null
        // even if src has one. The precedence rule is the same as for the main connection string.
        if ("xml".equals(src.getType()) || "xml2".equals(src.getType())) {

            if (!StringUtil.isNullOrEmpty(src.getSchemaConnectionString()) || StringUtil.isNullOrEmpty(src.getSchemaUri()))
                schemaConnectionString = src.getSchemaConnectionString();
            else
                schemaConnectionString = String.format("Url=%s", src.getSchemaUri());
        }

        // The fallback runs only when the steps above left no connection string and no inline data
        // was supplied.
        if (StringUtil.isNullOrEmpty(connectionString) && data == null) {
            // Build a connection string from the V1 connection fields.
            StringBuilder buf = new StringBuilder();
            if (!StringUtil.isNullOrEmpty(src.getUri()))
                buf.append(String.format("Url=%s;", src.getUri()));
            // Each non-empty field appends "Key=value;" in this fixed order. For example, Username
            // "u", Password "p" and ODataVersion "4" give "Username=u;Password=p;Version=4;".
            if (!StringUtil.isNullOrEmpty(src.getUsername()))
                buf.append(String.format("Username=%s;", src.getUsername()));
            if (!StringUtil.isNullOrEmpty(src.getPassword()))
                buf.append(String.format("Password=%s;", src.getPassword()));
            if (!StringUtil.isNullOrEmpty(src.getDomain()))
                buf.append(String.format("Domain=%s;", src.getDomain()));
            if (!StringUtil.isNullOrEmpty(src.getODataVersion()))
                buf.append(String.format("Version=%s;", src.getODataVersion()));
            // Both tokens map to the single Token key. SalesforceToken wins, so at most one Token
            // entry is written.
            if (!StringUtil.isNullOrEmpty(src.getSalesforceToken()))
                buf.append(String.format("Token=%s;", src.getSalesforceToken()));
            else if (!StringUtil.isNullOrEmpty(src.getSalesforceAccessToken()))
                buf.append(String.format("Token=%s;", src.getSalesforceAccessToken()));
            if (!StringUtil.isNullOrEmpty(src.getSalesforceSoapEndpoint()))
                buf.append(String.format("Endpoint=%s;", src.getSalesforceSoapEndpoint()));

            // If no field is set, the result is an empty string rather than null.
            connectionString = buf.toString();
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getConnectionString() {
        return connectionString;
    }

    public void setConnectionString(String connectionString) {
        this.connectionString = connectionString;
    }

    public String getSchemaConnectionString() {
        return schemaConnectionString;
    }

    public void setSchemaConnectionString(String schemaConnectionString) {
        this.schemaConnectionString = schemaConnectionString;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] getSchemaData() {
        return schemaData;
    }

    public void setSchemaData(byte[] schemaData) {
        this.schemaData = schemaData;
    }

    public DataSet[] getDatasets() {
        return datasets;
    }

    public void setDatasets(DataSet[] datasets) {
        this.datasets = datasets;
    }
}
