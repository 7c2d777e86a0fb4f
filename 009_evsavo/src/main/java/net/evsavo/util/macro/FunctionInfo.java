/*
 * Carries metadata about one macro function together with a computed value. It holds the name,
 * description, category, help and examples, plus the arity, a default value, and parallel
 * per-parameter arrays of names, descriptions, values and types. It also holds the expression text
 * before and after the call. Every field is read and written through plain accessors with no
 * checks, so nothing ties the arity to the array lengths or the arrays to one another. Arrays are
 * stored and returned as the same references passed in, so a caller that edits an array after
 * setNames, setValues or similar changes what this object holds.
 */
package net.evsavo.util.macro;

public class FunctionInfo {
	
	private Object value;
	private String name;
	private String description;
	
	private Object defaultValue;
	private int arity;
	private String[] names;
	private String[] descriptions;
	private Object[] values;
	private String[] types;
	
	private String[] examples;
	private String category;
	private String help;

	private String prefix;
	private String suffix;
	
	/**
	 * Leaves every reference field null and the arity at 0.
	 */
	public FunctionInfo() {
		
	}
	
	/**
	 * Sets only the value; every other reference field stays null and the arity stays 0.
	 */
	public FunctionInfo(Object result) {
		this.value = result;
	}
	
	public Object getValue() {
		return value;
	}
	
	public void setValue(Object value) {
		this.value = value;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public Object getDefaultValue() {
		return defaultValue;
	}
	
	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}
	
	public int getArity() {
		return arity;
	}
	
	public void setArity(int arity) {
		this.arity = arity;
	}
	
	public String[] getNames() {
		return names;
	}
	
	public void setNames(String[] names) {
		this.names = names;
	}
	
	public String[] getDescriptions() {
		return descriptions;
	}
	
	public void setDescriptions(String[] descriptions) {
		this.descriptions = descriptions;
	}
	
	public Object[] getValues() {
		return values;
	}
	
	public void setValues(Object[] values) {
		this.values = values;
	}
	
	public String[] getTypes() {
		return types;
	}
	
	public void setTypes(String[] types) {
		this.types = types;
	}
	
	public String[] getExamples() {
		return examples;
	}
	
	public void setExamples(String[] examples) {
		this.examples = examples;
	}
	
	public String getHelp() {
		return help;
	}
	
	public void setHelp(String help) {
		this.help = help;
	}
	
	public String getCategory() {
		return category;
	}
	
	public void setCategory(String category) {
		this.category = category;
	}

	/**
	 * The text of the expression before the function call.
	 */
	public String getPrefix() {
		return prefix;
	}
	
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
	
	/**
	 * The text of the expression after the function call.
	 */
	public String getSuffix() {
		return suffix;
	}
	
	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}
}
