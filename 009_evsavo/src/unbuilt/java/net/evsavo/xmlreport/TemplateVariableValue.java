package net.evsavo.xmlreport;

/**
 * report - a value used in Evsavo template variables (used for defaults or allowed values).
 */
public class TemplateVariableValue {
    public enum ValueSource {
		LITERAL, 	//it is the literal value of Value.
		PARAM_VALUE,//this references a parameter value
		SELECT; 	//this references a select item.
        public static ValueSource[] all() {
            // As this is an enum, we don't actually need to clone the array; there is always and only one
            // pointer to each value, so == and isNull work. That said, it's safer in case someone decides
            // modifying the array is a good idea.
            return values().clone();
        }


        public static ValueSource byName(String name) {
            // Will throw IllegalArgumentException if name is invalid.
            return ValueSource.valueOf(ValueSource.class, name);
        }

    }

    private String name;

    /**
	 * Get the name. Never null.
	 *
     * @return the name.
	 */
	public String getName() {
        return name;
    }

    /**
     * Set the name.
     *
     * @param value the name.
     */
    public void setName(String value) {
        this.name = value;
    }

	/**
	 * always used.
	 */
	private ValueSource valueReference;

	/**
	 * Get if a literal or a reference.
	 *
     * @return ValueSource.LITERAL if it is the literal value of Value, else it is a reference.
	 */
	public ValueSource getValueReference() {
        return valueReference;
    }

    /**
     * used for allowed values.
     */
    private String label;

    /**
     * Get the label. Never null.
     *
     * @return the label for this entry.
     */
    public String getLabel() {
        return label;
    }

	/**
	 * variable object.
	 */
	private Object value;

	/**
	 * Get the value.
	 *
     * @return the value (type depending on type of variable).
	 */
	public Object getValue() {
        return value;
    }

    /**
     * Create one. Null strings and values are stored as "".
     *
	 * @param name the name (may be null/empty).
	 * @param valueSource ValueSource.LITERAL if this is the value to use, else a reference.
	 * @param label the label to display.
     * @param value the literal value of value (type depending on type of variable).
     */
	public TemplateVariableValue(String name, ValueSource valueSource, String label, Object value) {
		// Null name, label and value are all replaced by "", so the getters never return null.
		// Once stored, a null value cannot be told apart from an empty string.
		this.name = (name == null) ? "" : name;
		// valueSource is stored as given and is not checked for null.
		this.valueReference = valueSource;
		this.label = (label == null) ? "" : label;
		this.value = (value == null) ? "" : value;
	}

    /**
     * Create a value with no name or label.
     *
     * @param valueSource ValueSource.LITERAL if this is the value to use, else a reference.
     * @param value the literal value of value (type depending on type of variable).
     */
    public TemplateVariableValue(ValueSource valueSource, Object value) {
        // Name and label are both "", which keeps the never-null promise of getName and getLabel.
        this.name = "";
        this.valueReference = valueSource;
        this.value = (value == null) ? "" : value;
        this.label = "";
    }

    /**
     * Create a select type.
     *
     * @param valueSource ValueSource.LITERAL if this is the value to use, else a reference.
     * @param value the 'value' part of the select (the underlying value passed on).
     * @param label the label to display.
     */
    public TemplateVariableValue(ValueSource valueSource, Object value, String label) {
        this.name = "";
        this.valueReference = valueSource;
        // A null label or value becomes "", the same as in the full constructor.
        this.label = (label == null) ? "" : label;
        this.value = (value == null) ? "" : value;
    }

    /**
     * Copy constructor.
     *
     * @param valueParam value to copy from.
     */
	public TemplateVariableValue(TemplateVariableValue valueParam) {
		// Fields are copied directly, so the value object is shared with the source, not
		// duplicated.
		name = valueParam.name;
		valueReference = valueParam.valueReference;
		label = valueParam.label;
		value = valueParam.value;
	}

}
