/*
 * Holds one variable value: how it is referenced (LITERAL, PARAM_VALUE or SELECT), an optional
 * name and label, and the value object. Every constructor except the copy constructor replaces a
 * null name, label or value with "". The copy constructor takes fields as they are, sharing the
 * value object. After construction, only the name can change, through setName.
 */
package net.evsavo.xmlreport;

/**
 * <p>Part of TemplateVariable, which embodies a variable value with a label.
 */

public class TemplateVariableValue {
    public enum VALUE_REFERENCE {LITERAL, PARAM_VALUE, SELECT};

    private String name;
    private VALUE_REFERENCE valueReference;
    private String label;
    /**
     * This can be any object. parseValue in TemplateVariable supplies a String, BigDecimal, Long,
     * Double or SimpleDateFormat.
     */
    private Object value;

    public String getName() {
        return name;
    }

    public void setName( String value ) {
        this.name = value;
    }

    public VALUE_REFERENCE getValueReference() {
        return this.valueReference;
    }

    public String getLabel() {
        return label;
    }

    public Object getValue() {
        return value;
    }

    public TemplateVariableValue( String name, VALUE_REFERENCE vref, String label, Object value )
    {
        this.name = name != null ? name : "";
        // vref is stored as given, including null.
        this.valueReference = vref;
        this.label = label != null ? label : "";
        this.value = value != null ? value : "";
    }

    public TemplateVariableValue( VALUE_REFERENCE vref, Object value )
    {
        this.name = "";
        this.valueReference = vref;
        this.value = value != null ? value : "";
        this.label = "";
    }

    public TemplateVariableValue(VALUE_REFERENCE vref, Object value, String label) {
        this.name = "";
        this.valueReference = vref;
        this.label = label != null ? label : "";
        this.value = value != null ? value : "";
    }

    /**
     * Copies references only, so a mutable value object is shared between the copy and the
     * original.
     */
    public TemplateVariableValue( TemplateVariableValue copy)
    {
        this.name = copy.name;
        this.valueReference = copy.valueReference;
        this.label = copy.label;
        this.value = copy.value;
    }
}
