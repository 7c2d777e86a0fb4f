/*
 * Pairs a parameter name with a typed ParamValue. JAXB writes it as a Parameter element whose
 * Value child is the nested ParamValue element, and Jackson maps it to Name and Value properties.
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
 * A named parameter passed with a template; its value carries its type (see ParamValue).
 */
@XmlRootElement(name = "Parameter")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonNaming(value = PropertyNamingStrategy.UpperCamelCaseStrategy.class)
public class Parameter implements Serializable {
    private static final long serialVersionUID = 1L;

    @XmlElement(name = "Name")
    private String name;

    /**
     * Kept as a ParamValue rather than a string, so the value keeps its type through XML and JSON.
     */
    @XmlElement(name = "Value")
    private ParamValue value;

    /**
     * Needed so JAXB and Jackson can create an empty instance before filling its fields.
     */
    public Parameter() {
    }

    /**
     * Both arguments are stored as given, with no null check.
     */
    public Parameter(String name, ParamValue value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ParamValue getValue() {
        return value;
    }

    public void setValue(ParamValue value) {
        this.value = value;
    }
}
