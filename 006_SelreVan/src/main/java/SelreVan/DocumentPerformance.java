package SelreVan;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;
import java.util.Date;

/**
 * Timing information on the generated document.
 */
@XmlRootElement(name = "DocumentPerformance")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonNaming(value = PropertyNamingStrategy.UpperCamelCaseStrategy.class)
public class DocumentPerformance implements Serializable {
    /**
     * The guid for this request.
     */
    @XmlElement(name = "guid")
    public String guid;

    /**
     * The time the call was created.
     */
    @XmlElement(name = "CreationTime")
    public Date CreationTime;

    /**
     * The time the generation started.
     */
    @XmlElement(name = "GenerationStartTime")
    public Date GenerationStartTime;

    /**
     * The time the generation ended.
     */
    @XmlElement(name = "CompletionTime")
    public Date CompletionTime;

    /**
     * For deserializers, and leaves guid and all three times null. The XML element name is
     * lowercase guid, unlike the other names.
     */
    public DocumentPerformance() {}

    /**
     * Stamps CreationTime with the current clock. GenerationStartTime and CompletionTime stay null
     * until assigned.
     */
    public DocumentPerformance(String guid) {
        this.guid = guid;
        CreationTime = new Date(System.currentTimeMillis());
    }

}
