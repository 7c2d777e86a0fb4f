/*
 * Builds a flat copy of a template variable value that holds only strings, so it can go out
 * through JAXB as a VariableValue element and through Jackson with upper camel case names. Create
 * is the only place that reads the engine's TemplateVariableValue. Everything else is plain
 * getters and setters, and these do no conversion.
 */
package SelreVan;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

import net.evsavo.xmlreport.TemplateVariableValue;

/**
 * A serializable copy of one default or allowed value of a template variable, built from the
 * engine's TemplateVariableValue by Create.
 */
@XmlRootElement(name = "VariableValue")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonNaming(value = PropertyNamingStrategy.UpperCamelCaseStrategy.class)
public class VariableValue implements Serializable {
    private static final long serialVersionUID = 1L;

    @XmlElement(name = "Name")
    private String name;

    /**
     * How the value is provided: LITERAL, PARAM_VALUE or SELECT.
     */
    @XmlElement(name = "ValueReference")
    private String valueReference;

    @XmlElement(name = "Label")
    private String label;

    /**
     * The text of the value (its toString), null if the value is null.
     */
    @XmlElement(name = "Value")
    private String value;

    /**
     * Copies name, label, value reference and value; null parts stay null.
     */
    public static VariableValue Create(TemplateVariableValue val) {
        // val must not be null, because the first call on it would throw a NullPointerException.
        VariableValue v = new VariableValue();
        v.setName(val.getName());
        v.setLabel(val.getLabel());
        // Without this check, calling name() on a missing reference would throw.
        if (val.getValueReference() != null)
            v.setValueReference(val.getValueReference().name());
        // toString turns the value into text; for example, an Integer 42 becomes "42" and a string
        // stays as it is.
        if (val.getValue() != null)
            v.setValue(val.getValue().toString());
        return v;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValueReference() {
        return valueReference;
    }

    public void setValueReference(String valueReference) {
        this.valueReference = valueReference;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
