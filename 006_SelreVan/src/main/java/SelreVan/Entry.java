/*
 * Holds one key and value pair of strings. JAXB writes it as an Entry element with Key and Value
 * children, and Jackson writes it as an object whose Key and Value names come from the upper camel
 * case naming.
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
 * A key and its value, e.g. one property of a data source profile or one attribute of a tag.
 */
@XmlRootElement(name = "Entry")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonNaming(value = PropertyNamingStrategy.UpperCamelCaseStrategy.class)
public class Entry implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * With field access, JAXB reads and writes this field directly, so the XML form does not
     * depend on the getter and setter.
     */
    @XmlElement(name = "Key")
    private String key;

    @XmlElement(name = "Value")
    private String value;

    /**
     * Needed so JAXB and Jackson can create an empty instance before filling its fields.
     */
    public Entry() {
    }

    /**
     * Neither part is checked, so null or duplicate keys are stored as given.
     */
    public Entry(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
