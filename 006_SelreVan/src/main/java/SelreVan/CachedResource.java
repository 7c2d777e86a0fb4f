package SelreVan;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

/**
 * Caches a file so it can be referenced multiple times.
 */
@XmlRootElement(name = "CachedResource")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonNaming(value = PropertyNamingStrategy.UpperCamelCaseStrategy.class)
public class CachedResource implements Serializable {
    /**
     * The GUID that uniquely identifies this cached resource.
     */
    @XmlElement(name = "ResourceID")
    public String ResourceID;

    /**
     * The ID of an existing CachedTemplate associated with this resource.
     */
    @XmlElement(name = "TemplateID")
    public String TemplateID;

    /**
     * A connection string that contains all the required information to access an external database if the data is
     * not provided directly as part of this request.
     */
    @XmlElement(name = "ConnectionString")
    public String ConnectionString;

    /**
     * The actual specified file's binary data (as opposed to a URL).
     */
    @XmlElement(name = "Data")
    public byte[] Data;

    /**
     * Type of resource.
     */
    @XmlElement(name = "FileType")
    public String FileType;
}
