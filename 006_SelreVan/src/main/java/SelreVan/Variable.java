/*
 * Describes one template variable: its name, type, requirement and allow flags, default and
 * allowed values, and select settings. JAXB maps it to a Variable XML element and Jackson to JSON
 * with upper-camel-case names. Create converts a TemplateVariable into this form. TypeToString and
 * CalOffsetToString turn its enum fields into lowercase strings, and makeVariablesArray turns its
 * value lists into VariableValue arrays. Create leaves value, select and selectFormat unset; the
 * accessors store and return values unchanged.
 */
package SelreVan;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;
import java.util.List;

import net.evsavo.xmlreport.TemplateVariable;
import net.evsavo.xmlreport.TemplateVariableValue;

@XmlRootElement(name = "Variable")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonNaming(PropertyNamingStrategy.UpperCamelCaseStrategy.class)
public class Variable implements Serializable
{
	private static final long serialVersionUID = 1L;

	@XmlElement(name = "Name")
	private String name;

	@XmlElement(name = "Description")
	private String description;

	@XmlElement(name = "Value")
	private String value;

	/**
	 * Holds the string produced by TypeToString, such as datetime or int, not the enum constant.
	 */
	@XmlElement(name = "Type")
	private String type;

	@XmlElement(name = "UdtGuid")
	private String udtGuid;

	@XmlElement(name = "Required")
	private boolean required;

	@XmlElement(name = "AllowAll")
	private boolean allowAll;

	@XmlElement(name = "AllowList")
	private boolean allowList;

	@XmlElement(name = "AllowFilter")
	private boolean allowFilter;

	@XmlElement(name = "AllowSort")
	private boolean allowSort;

	@XmlElement(name = "AutoMetadata")
	private String autoMetadata;

	/**
	 * DefaultValues and AllowedValues both use VariableValue child elements, so only their wrapper
	 * elements keep the two lists apart in XML.
	 */
	@XmlElementWrapper(name = "DefaultValues")
	@XmlElement(name = "VariableValue")
	private VariableValue[] defaultValues;

	@XmlElementWrapper(name = "AllowedValues")
	@XmlElement(name = "VariableValue")
	private VariableValue[] allowedValues;

	@XmlElement(name = "Datasource")
	private String datasource;

	/**
	 * Holds the lowercase form produced by CalOffsetToString, such as start_of_month.
	 */
	@XmlElement(name = "CalOffset")
	private String caloffset;

	@XmlElement(name = "Select")
	private String select;

	@XmlElement(name = "SelectFormat")
	private String selectFormat;

	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * @param value the value to set
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * @return the udt Guid
	 */
	public String getUdtGuid() {
		return udtGuid;
	}

	/**
	 * @param udtGuid the udt Guid to set
	 */
	public void setUdtGuid(String udtGuid) {
		this.udtGuid = udtGuid;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}
	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}
	/**
	 * @param type the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}
	/**
	 * @return the required
	 */
	public boolean isRequired() {
		return required;
	}
	/**
	 * @param required the required to set
	 */
	public void setRequired(boolean required) {
		this.required = required;
	}

	/**
	 * @return the allowAll
	 */
	public boolean isAllowAll() {
		return allowAll;
	}
	/**
	 * @param allowAll the allowAll to set
	 */
	public void setAllowAll(boolean allowAll) {
		this.allowAll = allowAll;
	}

	/**
	 * @return the allowList
	 */
	public boolean isAllowList() {
		return allowList;
	}
	/**
	 * @param allowList the allowList to set
	 */
	public void setAllowList(boolean allowList) {
		this.allowList = allowList;
	}

	/**
	 * @return the allowFilter
	 */
	public boolean isAllowFilter() {
		return allowFilter;
	}
	/**
	 * @param allowFilter the allowFilter to set
	 */
	public void setAllowFilter(boolean allowFilter) {
		this.allowFilter = allowFilter;
	}

	/**
	 * @return the allowSort
	 */
	public boolean isAllowSort() {
		return allowSort;
	}
	/**
	 * @param allowSort the allowSort to set
	 */
	public void setAllowSort(boolean allowSort) {
		this.allowSort = allowSort;
	}

	/**
	 * @return the autoMetadata
	 */
	public String getAutoMetadata() {
		return autoMetadata;
	}
	/**
	 * @param autoMetadata the autoMetadata to set
	 */
	public void setAutoMetadata(String autoMetadata) {
		this.autoMetadata = autoMetadata;
	}

	/**
	 * @return the defaultValues
	 */
	public VariableValue[] getDefaultValues() {
		return defaultValues;
	}

	/**
	 * @param defaultValues the defaultValues to set
	 */
	public void setDefaultValues(VariableValue[] defaultValues) {
		this.defaultValues = defaultValues;
	}

	/**
	 * @return the allowedValues
	 */
	public VariableValue[] getAllowedValues() {
		return allowedValues;
	}

	/**
	 * @param allowedValues the allowedValues to set
	 */
	public void setAllowedValues(VariableValue[] allowedValues) {
		this.allowedValues = allowedValues;
	}

	public String getDatasource() {
		return datasource;
	}

	public void setDatasource(String datasource) {
		this.datasource = datasource;
	}

	public String getCaloffset() {
		return caloffset;
	}

	public void setCaloffset(String caloffset) {
		this.caloffset = caloffset;
	}

	public String getSelect() {
		return select;
	}

	public void setSelect(String select) {
		this.select = select;
	}

	public String getSelectFormat() {
		return selectFormat;
	}

	public void setSelectFormat(String selectFormat) {
		this.selectFormat = selectFormat;
	}

	/**
	 * Copies each TemplateVariable setting into a new Variable, with the description read through
	 * getDesription. The enum and list fields go through the helpers below, so a null type, offset
	 * or value list throws there. value, select and selectFormat stay null.
	 */
	public static Variable Create(TemplateVariable var) {
		Variable v = new Variable();
		v.setName(var.getName());
		v.setDescription(var.getDesription());
		v.setType(TypeToString(var.getVarType()));
		v.setUdtGuid(var.getUdtGuid());
		v.setRequired(var.isRequired());
		v.setAllowAll(var.isAllowAll());
		v.setAllowFilter(var.isAllowFilter());
		v.setAllowSort(var.isAllowSort());
		v.setAllowList(var.isAllowList());
		v.setAutoMetadata(var.getAutoMetadata());
		v.setDefaultValues(makeVariablesArray(var.getDefaultValues()));
		v.setAllowedValues(makeVariablesArray(var.getAllowedValues()));
		v.setDatasource(var.getDataSource());
		v.setCaloffset(CalOffsetToString(var.getCalOffset()));
		return v;
	}

	private static String TypeToString(TemplateVariable.VAR_TYPE type)
	{
		// DATE maps to datetime and INTEGER to int; the other cases map to their lowercase names.
		// A constant with no case gives an empty string, and a null type throws
		// NullPointerException at the switch.
		switch (type) {
			case AUTO_SELECT:
				return "auto_select";
			case BOOLEAN:
				return "boolean";
			case CURRENCY:
				return "currency";
			case DATE:
				return "datetime";
			case FLOAT:
				return "float";
			case INTEGER:
				return "int";
			case SELECT:
				return "select";
			case TEXT:
				return "text";
		}
		return "";
	}

	private static String CalOffsetToString(TemplateVariable.CAL_OFFSET off)
	{
		// Each offset maps to its lowercase name, so START_OF_QUARTER gives start_of_quarter. A
		// constant with no case gives an empty string, and a null offset throws
		// NullPointerException at the switch.
		switch (off) {
			case FIXED:
				return "fixed";
			case START_OF_MONTH:
				return "start_of_month";
			case START_OF_QUARTER:
				return "start_of_quarter";
			case START_OF_WEEK:
				return "start_of_week";
			case START_OF_YEAR:
				return "start_of_year";
			case TODAY:
				return "today";
		}
		return "";
	}

	private static VariableValue[] makeVariablesArray(List<TemplateVariableValue> vals) {
		// Builds an array of the same size and order as the list, so two values give a two-element
		// array. An empty list gives an empty array, and a null list throws NullPointerException
		// at size().
		VariableValue[] allVals = new VariableValue[vals.size()];
		for (int i = 0; i < vals.size(); i++) {
			allVals[i] = VariableValue.Create(vals.get(i));
		}
		return allVals;
	}
}
