package SelreVan;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

/**
 * Caches a template so it can be referenced multiple times.
 */
@XmlRootElement(name = "CachedTemplate")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonNaming(value = PropertyNamingStrategy.UpperCamelCaseStrategy.class)
public class CachedTemplate implements Serializable {
    /**
     * The GUID that uniquely identifies this cached template.
     */
    @XmlElement(name = "TemplateID")
    public String TemplateID;

    /**
     * A connection string that contains all the required information to access the external template if the data is
     * not provided directly as part of this request.
     */
    @XmlElement(name = "ConnectionString")
    public String ConnectionString;

    /**
     * The actual specified template's binary data (as opposed to a URL).
     */
    @XmlElement(name = "Data")
    public byte[] Data;
}
