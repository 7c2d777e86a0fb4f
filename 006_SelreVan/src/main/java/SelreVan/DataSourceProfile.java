/*
 * Holds the description of one data source as a plain bean: a name, a root path, a vendor type, an
 * array of Entry items and an array of DataSetProfile items. Nothing is computed here, so each
 * getter returns the stored field as it is and each setter replaces it. JAXB reads and writes the
 * private fields directly, and Jackson reads and writes through the accessors using UpperCamelCase
 * names.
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

@XmlRootElement(name = "DataSourceProfile")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonNaming(value = PropertyNamingStrategy.UpperCamelCaseStrategy.class)
public class DataSourceProfile implements Serializable {
    /**
     * A fixed serialVersionUID keeps Java-serialized instances readable across builds as long as
     * the field layout stays compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Friendly name of the data source.
     */
    @XmlElement(name = "Name")
    private String name;

    /**
     * The root path for all included tables.
     */
    @XmlElement(name = "RootPath")
    private String rootPath;

    /**
     * The type of data source.
     */
    @XmlElement(name = "VendorType")
    private String vendorType;

    /**
     * Additional neutral properties.
     */
    @XmlElementWrapper(name = "Properties")
    @XmlElement(name = "Entry")
    private Entry[] properties;

    /**
     * List of all data set profiles.
     */
    @XmlElementWrapper(name = "Datasets")
    @XmlElement(name = "DataSetProfile")
    private DataSetProfile[] datasets;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRootPath() {
        return rootPath;
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }

    public String getVendorType() {
        return vendorType;
    }

    public void setVendorType(String vendorType) {
        this.vendorType = vendorType;
    }

    /**
     * Returns the stored array itself rather than a copy, so a caller that changes its entries
     * changes this profile. It is null until set.
     */
    public Entry[] getProperties() {
        return properties;
    }

    public void setProperties(Entry[] properties) {
        this.properties = properties;
    }

    /**
     * In XML, each element of this array becomes a DataSetProfile element inside a Datasets
     * wrapper.
     */
    public DataSetProfile[] getDatasets() {
        return datasets;
    }

    public void setDatasets(DataSetProfile[] datasets) {
        this.datasets = datasets;
    }
}
