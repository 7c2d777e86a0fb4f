/*
 * Holds one value of a template variable: its kind, an optional name and label, and the value
 * object itself. Every constructor except the copy constructor replaces a null name, label or
 * value with an empty string. setName, however, stores its argument as given.
 */
package net.evsavo.xmlreport;

public class TemplateVariableValue {

    /**
     * TemplateVariable parsing only creates LITERAL values.
     */
    public enum ValueKind {
        LITERAL,
        PARAM_VALUE,
        SELECT;

        public static ValueKind[] valuesCopy() {
            return values().clone();
        }

        public static ValueKind fromName(String name) {
            return Enum.valueOf(ValueKind.class, name);
        }
    };

    private String name;
    private ValueKind valueReference;
    private String label;
    private Object value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    public ValueKind getValueReference() {
        return valueReference;
    }
    public String getLabel() {
        return label;
    }
    public Object getValue() {
        return value;
    }


    public TemplateVariableValue (String name, ValueKind valueReference, String label, Object value) {
        this.name = (name != null ? name : "");
        this.valueReference = valueReference;
        this.label = (label != null ? label : "");
        this.value = (value != null ? value : "");
    }
    /**
     * Name and label become empty strings, and a null value is stored as an empty string.
     */
    public TemplateVariableValue (ValueKind valueReference, Object value) {
        this.name = "";
        this.valueReference = valueReference;
        this.value = (value != null ? value : "");
        this.label = "";
    }
    public TemplateVariableValue (ValueKind valueReference, Object value, String label) {
        this.name = "";
        this.valueReference = valueReference;
        this.label = (label != null ? label : "");
        this.value = (value != null ? value : "");
    }
    /**
     * Copies field references, so the value object is shared with src rather than duplicated.
     */
    public TemplateVariableValue (TemplateVariableValue src) {
        name = src.name;
        valueReference = src.valueReference;
        label = src.label;
        value = src.value;
    }

}
