/*
 * Holds a report property as a name and value pair of strings. It is bound to an XML element named
 * Property with Name and Value children, and to a JSON object with the same upper camel case
 * names.
 */
package SelreVan;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

/**
 * A named report property passed with a template, e.g. report.title.
 */
@XmlRootElement(name = "Property")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonNaming(value = PropertyNamingStrategy.UpperCamelCaseStrategy.class)
public class Property implements Serializable {
    private static final long serialVersionUID = 1L;

    @XmlElement(name = "Name")
    private String name;

    /**
     * The value is plain text, so any typing is left to whoever reads it.
     */
    @XmlElement(name = "Value")
    private String value;

    /**
     * Needed so JAXB and Jackson can create an empty instance before filling its fields.
     */
    public Property() {
    }

    /**
     * Both arguments are stored without checks; a null name or value stays null.
     */
    public Property(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
