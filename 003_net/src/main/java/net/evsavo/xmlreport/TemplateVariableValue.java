package net.evsavo.xmlreport;

/**
 * Holds a value to appear as one of the default or allowed values for the Vars tag.
 */
public class TemplateVariableValue
	{
	/** The optional name of the value. Only applies for SELECT var values. Null if not used. */
	private String name;
	
	/** How this value is provided. */
	private VALUE_REFERENCE valueReference;
	
	/** Label associated with the value. Only applies for SELECT var values. */
	private String label;
	
	/** If of type LITERAL, an instance of that value. */
	private Object value;
	
	/** The optional name of the value. Only applies for SELECT var values. Null if not used. */
	public String getName()
		{
		return name;
		}
	public void setName(String n)
		{
		name = n;
		}	

	/** Get how this value is provided. */
	public VALUE_REFERENCE getValueReference()
		{
		return valueReference;
		}

	/** Get the label associated with the value. Only applies for SELECT var values. */
	public String getLabel()
		{
		return label;
		}

	/** Get the value. */
	public Object getValue()
		{
		return value;
		}

	/**
	 * Construct TemplateVariableValue.
	 * @param reference the reference type.
	 * @param value the literal value.
	 */
	public TemplateVariableValue(VALUE_REFERENCE reference, Object value)
		{
		// Name and label stay null with this constructor.
		this.name = null;
		this.valueReference = reference;
		this.value = value;
		}

	/**
	 * Construct TemplateVariableValue.
	 * @param reference the reference type.
	 * @param value the literal value.
	 * @param label the label associated with the value.
	 */
	public TemplateVariableValue(VALUE_REFERENCE reference, Object value, String label)
		{
		this.name = null;
		this.valueReference = reference;
		this.label = label;
		this.value = value;
		}

	/**
	 * Construct TemplateVariableValue.
	 * @param name the optional name of the value. Only applies for SELECT var values. Null if not used.
	 * @param reference the reference type.
	 * @param label the label associated with the value.
	 * @param value the literal value.
	 */
	public TemplateVariableValue(String name, VALUE_REFERENCE reference, String label, Object value)
		{
		// Argument order differs from the three-argument constructor: label comes before value
		// here.
		this.name = name;
		this.valueReference = reference;
		this.label = label;
		this.value = value;
		}

	/**
	 * Clone
	 * @param val the TemplateVariableValue to clone.
	 */
	public TemplateVariableValue(TemplateVariableValue val)
		{
		// Shallow copy: the value object is shared with val.
		this.name = val.name;
		this.valueReference = val.valueReference;
		this.label = val.label;
		this.value = val.value;
		}

	/**
	 * How this value will be provided.
	 */
	public enum VALUE_REFERENCE
		{
		/** The value is a literal value. */
		LITERAL,
		/** The value is provided by a param variable (param.variableName). */
		PARAM_VALUE, SELECT}
	}
