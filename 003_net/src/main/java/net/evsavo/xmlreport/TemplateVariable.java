package net.evsavo.xmlreport;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.evsavo.datasource.DatasetBase;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.env.xml.XmlElement2;

/** 
 * One instance of this class represents one template variable
 */
public class TemplateVariable
	{
	/** The name of the variable (without the leading 'param.'). */
	private String name;

	/** The GUID associated with the variable in the UDT (doclet), or null if not added from a UDT. */
	private String udtGuid;

	/** True if a value other than ALL is required */
	private boolean required;

	/** Whether or not the user can select the 'All' option */
	private boolean allowAll;

	/** Whether or not the user can select the value from a drop list */
	private boolean allowList;

	/** Whether or not the user can enter a filter to display a subset of values */
	private boolean allowFilter;

	/** Whether or not the user can specify to sort the values */
	private boolean allowSort;

	/** type of variable */
	private VAR_TYPE varType;

	/** initial values to use */
	private List defaultValues;

	/** allowed values */
	private List allowedValues;

	/** For dates only: offset to calendar start */
	private CAL_OFFSET calOffset;

	/** The description of the variable */
	private String description;

	/** If this variable is for an AUTO-SELECT variable, the name of the variable (sans param.) that is the datasource. */
	private String dataSource;

	/** If this variable is for an AUTO-SELECT variable, the dataset used to get the values for the list. */
	private DatasetBase dataSet;

	/** If this variable is for an AUTO-SELECT variable, the datasource's metadata path. */
	private String autoMetadata;

	/**
	 * Creates a variable with the given default value (if not null) and an empty list of allowed values.
	 */
	public TemplateVariable(String name, String udtGuid, boolean required, TemplateVariable.VAR_TYPE varType, Object defaultValue, TemplateVariable.CAL_OFFSET calOffset, String description)
		{
		// This constructor permits All, list, filter and sort by default.
		allowSort = allowList = allowFilter = allowAll = true;
		this.name = name;
		this.udtGuid = udtGuid;
		this.required = required;
		this.varType = varType;
		if (defaultValue == null)
			this.defaultValues = new ArrayList();
		else
			{
			defaultValues = new ArrayList();
			defaultValues.add(new TemplateVariableValue(TemplateVariableValue.VALUE_REFERENCE.LITERAL, defaultValue));
			}
		this.allowedValues = new ArrayList();
		this.calOffset = calOffset;
		this.description = description;
		}

	/**
	 * Creates a variable with the given default value (if not null) and an empty list of allowed values.
	 */
	public TemplateVariable(String name, String udtGuid, boolean required, boolean allowAll, boolean allowList, boolean allowFilter, boolean allowSort,
							TemplateVariable.VAR_TYPE varType, Object defaultValue, String description, String dataSource, DatasetBase dataSet)
		{
		this.name = name;
		this.udtGuid = udtGuid;
		this.required = required;
		this.allowAll = allowAll;
		this.allowList = allowList;
		this.allowFilter = allowFilter;
		this.allowSort = allowSort;
		this.varType = varType;
		if (defaultValue == null)
			this.defaultValues = new ArrayList();
		else
			{
			defaultValues = new ArrayList();
			defaultValues.add(new TemplateVariableValue(TemplateVariableValue.VALUE_REFERENCE.LITERAL, defaultValue));
			}
		this.allowedValues = new ArrayList();
		// Variables built this way always get a FIXED calendar offset.
		this.calOffset = CAL_OFFSET.FIXED;
		this.description = description;
		this.dataSource = dataSource;
		this.dataSet = dataSet;
		}

	/**
	 * @param name		Name of this variable.
	 * @param udtGuid	For UDT/doclet resources, the GUID of this variable in the UDT.
	 * @param required	True if a value other than ALL is required.
	 * @param varType	The variable type.
	 * @param defaultValues	List of default values (TemplateVariableValue's).
	 * @param allowedValues	List of allowed values (TemplateVariableValue's).
	 * @param calOffset	Type of calendar offset for DATE varType's.
	 * @param description	Description of this variable.
	 */
	public TemplateVariable(String name, String udtGuid, boolean required, VAR_TYPE varType, Iterable defaultValues, Iterable allowedValues, CAL_OFFSET calOffset, String description)
		{
		// Lists are taken as given, not copied. An Iterable that is not an ArrayList throws
		// ClassCastException, and null is stored as null.
		allowSort = allowList = allowFilter = allowAll = true;
		this.name = name;
		this.udtGuid = udtGuid;
		this.required = required;
		this.varType = varType;
		this.defaultValues = (ArrayList)defaultValues;
		this.allowedValues = (ArrayList)allowedValues;
		this.calOffset = calOffset;
		this.description = description;
		}

	/**
	 * @param name		Name of this variable.
	 * @param udtGuid	For UDT/doclet resources, the GUID of this variable in the UDT.
	 * @param required	True if a value other than ALL is required.
	 * @param allowAll	True to allow "all" result.
	 * @param allowList	True to allow user to select from a list of allowed values.
	 * @param allowFilter	True to allow user to specify text to filter list on.
	 * @param allowSort	True to allow user to sort the values in the list.
	 * @param varType	The variable type.
	 * @param defaultValues	List of default values (TemplateVariableValue's).
	 * @param allowedValues	List of allowed values (TemplateVariableValue's).
	 * @param description	Description of this variable.
	 * @param dataSource	If this variable is for an AUTO-SELECT variable, the name of the variable (sans param.) that is the datasource.
	 * @param dataSet	If this variable is for an AUTO-SELECT variable, the dataset used to get the values for the list.
	 */
	public TemplateVariable(String name, String udtGuid, boolean required, boolean allowAll, boolean allowList, boolean allowFilter, boolean allowSort,
							VAR_TYPE varType, Iterable defaultValues, Iterable allowedValues, String description, String dataSource, DatasetBase dataSet)
		{
		this.name = name;
		this.udtGuid = udtGuid;
		this.required = required;
		this.allowAll = allowAll;
		this.allowList = allowList;
		this.allowFilter = allowFilter;
		this.allowSort = allowSort;
		this.varType = varType;
		this.defaultValues = (ArrayList)defaultValues;
		this.allowedValues = (ArrayList)allowedValues;
		this.calOffset = CAL_OFFSET.FIXED;
		this.description = description;
		this.dataSource = dataSource;
		this.dataSet = dataSet;
		}

	/**
	 * Clone
	 * @param name	The name to give the clone.
	 * @param var	The TemplateVariable to copy.
	 */
	public TemplateVariable(String name, TemplateVariable var)
		{
		this.name = name;
		udtGuid = var.getUdtGuid();
		required = var.isRequired();
		allowAll = var.isAllowAll();
		allowList = var.isAllowList();
		allowFilter = var.isAllowFilter();
		allowSort = var.isAllowSort();
		varType = var.getVarType();
		// The clone shares the same default and allowed list objects with var, so changing a list
		// through either variable changes both.
		defaultValues = var.defaultValues;
		allowedValues = var.allowedValues;
		calOffset = var.getCalOffset();
		description = var.description;
		dataSource = var.getDataSource();
		dataSet = var.getDataSet();
		autoMetadata = var.getAutoMetadata();
		}

	/**
	 * Clone (no name change).
	 * @param var	The TemplateVariable to copy.
	 */
	public TemplateVariable(TemplateVariable var)
		{
		name = var.getName();
		udtGuid = var.getUdtGuid();
		required = var.isRequired();
		allowAll = var.isAllowAll();
		allowList = var.isAllowList();
		allowFilter = var.isAllowFilter();
		allowSort = var.isAllowSort();
		varType = var.getVarType();
		// The default and allowed lists are shared with var, not copied.
		defaultValues = var.defaultValues;
		allowedValues = var.allowedValues;
		calOffset = var.getCalOffset();
		description = var.description;
		dataSource = var.getDataSource();
		dataSet = var.getDataSet();
		autoMetadata = var.getAutoMetadata();
		}

	/**
	 * Returns one TemplateVariable per var element under template-vars, in document order. Returns
	 * an empty list when there is no template-vars element.
	 */
	public static ArrayList FromXml(XmlElement2 rootNode) throws Exception
		{
		XmlElement2 root = (XmlElement2) rootNode.selectNode("./template-vars");
		if (root == null)
			return new ArrayList();

		ArrayList list = new ArrayList();
		XmlNodeList nodes = root.selectNodes("./var");
		if (nodes != null)
			for (Iterator itr = nodes.iterator(); itr.hasNext();)
				{
				XmlElement2 node = (XmlElement2) itr.next();
				TemplateVariable var = SingleFromXml(node);
				list.add(var);
				}

		return list;
		}

	public static TemplateVariable SingleFromXml(XmlElement2 rootNode) throws Exception
		{
		// Every missing attribute reads as an empty string, so the tests below never see null.
		String name = (rootNode.readAttribute("name") != null ? rootNode.readAttribute("name") : "");
		String description = (rootNode.readAttribute("description") != null ? rootNode.readAttribute("description") : "");
		String required = (rootNode.readAttribute("required") != null ? rootNode.readAttribute("required") : "");
		String allowAll = (rootNode.readAttribute("allow-all") != null ? rootNode.readAttribute("allow-all") : "");
		String allowList = (rootNode.readAttribute("allow-list") != null ? rootNode.readAttribute("allow-list") : "");
		String allowFilter = (rootNode.readAttribute("allow-filter") != null ? rootNode.readAttribute("allow-filter") : "");
		String allowSort = (rootNode.readAttribute("allow-sort") != null ? rootNode.readAttribute("allow-sort") : "");
		String type = (rootNode.readAttribute("type") != null ? rootNode.readAttribute("type") : "");
		TemplateVariable.VAR_TYPE varType;
		// Stays FIXED unless the type is DATE and cal-offset holds a known code.
		TemplateVariable.CAL_OFFSET calOffset = TemplateVariable.CAL_OFFSET.FIXED;
		if (type.equals("CURRENCY"))
			varType = TemplateVariable.VAR_TYPE.CURRENCY;
		else if (type.equals("DATE"))
			{
			varType = TemplateVariable.VAR_TYPE.DATE;
			String co = (rootNode.readAttribute("cal-offset") != null ? rootNode.readAttribute("cal-offset") : "");
			// Codes 1 to 6 match the CAL_OFFSET codes. Any other number leaves FIXED. Non-numeric
			// text throws NumberFormatException out of this method.
			if (! isBlank(co))
				switch (Integer.parseInt(co))
					{
					case 1:
						calOffset = TemplateVariable.CAL_OFFSET.FIXED;
						break;
					case 2:
						calOffset = TemplateVariable.CAL_OFFSET.TODAY;
						break;
					case 3:
						calOffset = TemplateVariable.CAL_OFFSET.START_OF_WEEK;
						break;
					case 4:
						calOffset = TemplateVariable.CAL_OFFSET.START_OF_MONTH;
						break;
					case 5:
						calOffset = TemplateVariable.CAL_OFFSET.START_OF_QUARTER;
						break;
					case 6:
						calOffset = TemplateVariable.CAL_OFFSET.START_OF_YEAR;
						break;
					}
			}
		else if (type.equals("NUMBER"))
			{
			String decimal = (rootNode.readAttribute("decimal") != null ? rootNode.readAttribute("decimal") : "");
			// A blank decimal or "0" means a whole number, e.g. decimal="2" gives FLOAT. This
			// parser never produces BOOLEAN.
			if (isBlank(decimal) || decimal.equals("0"))
				varType = TemplateVariable.VAR_TYPE.INTEGER;
			else
				varType = TemplateVariable.VAR_TYPE.FLOAT;
			}
		else if (type.equals("SELECT"))
			varType = TemplateVariable.VAR_TYPE.SELECT;
		else if (type.equals("AUTO-SELECT"))
			varType = TemplateVariable.VAR_TYPE.AUTO_SELECT;
		else
			{
			// Unknown type names fall back to TEXT, with a trace when the name is not literally
			// "TEXT".
			DebugTrace.traceIf(! type.equals("TEXT"));
			varType = TemplateVariable.VAR_TYPE.TEXT;
			}

		List defVals;
		List allowedVals;
		try
			{
			String def = (rootNode.readAttribute("default") != null ? rootNode.readAttribute("default") : "");
			// A single default attribute takes priority: it becomes the only default, and the
			// allowed list is left empty.
			if (isBlank(def))
				{
				defVals = SingleFromXml(rootNode, "default-values");
				allowedVals = SingleFromXml(rootNode, "allowed-values");
				}
			else
				{
				String defType = (rootNode.readAttribute("default-type") != null ? rootNode.readAttribute("default-type") : "");
				defVals = new ArrayList();
				defVals.add(new TemplateVariableValue(TemplateVariableValue.VALUE_REFERENCE.LITERAL, parseDefaultValue(def, defType)));
				allowedVals = new ArrayList();
				}
			}
		catch (Exception e)
			{
			// Any exception while reading the single default falls back to the value child
			// elements.
			defVals = SingleFromXml(rootNode, "default-values");
			allowedVals = SingleFromXml(rootNode, "allowed-values");
			}

		String udtGuid;
		try
			{
			udtGuid = (rootNode.readAttribute("guid") != null ? rootNode.readAttribute("guid") : null);
			}
		catch (Exception e)
			{
			// wasn't one - not an error
			udtGuid = null;
			}
		// Only the exact lowercase string "true" makes the variable required.
		TemplateVariable ret = new TemplateVariable(name, udtGuid, required.equals("true"), varType, defVals, allowedVals, calOffset, description);
		ret.allowAll = ! allowAll.equals("false");
		ret.allowList = ! allowList.equals("false");
		ret.allowFilter = ! allowFilter.equals("false");
		ret.allowSort = ! allowSort.equals("false");

		if (varType == TemplateVariable.VAR_TYPE.AUTO_SELECT)
			{
			String meta = (rootNode.readAttribute("auto-select-metadata") != null ? rootNode.readAttribute("auto-select-metadata") : "");
			// Metadata is set only for AUTO_SELECT variables with a non-empty attribute, so
			// otherwise it stays null.
			if (meta.length() > 0)
				ret.setAutoMetadata(meta);
			}

		return ret;
		}

	/**
	 * Reads every value child of rootNode's valueName child. Children whose default attribute is blank are skipped,
	 * so the result may be shorter than the child count.
	 */
	private static List SingleFromXml(XmlElement2 rootNode, String valueName) throws Exception
		{
		List ret = new ArrayList();
		XmlNodeList nodes = rootNode.selectNodes("./" + valueName + "/value");
		if (nodes != null)
			for (Iterator itr = nodes.iterator(); itr.hasNext();)
				{
				XmlElement2 node = (XmlElement2) itr.next();
				String def = (node.readAttribute("default") != null ? node.readAttribute("default") : "");
				if (isBlank(def))
					continue;

				String defType = (node.readAttribute("default-type") != null ? node.readAttribute("default-type") : "");
				ret.add(new TemplateVariableValue(TemplateVariableValue.VALUE_REFERENCE.LITERAL, parseDefaultValue(def, defType)));
				}

		return ret;
		}

	/**
	 * Converts a default string by its declared type name. A failed conversion returns null, which
	 * is then stored as the literal value. Unrecognised type names return the string unchanged.
	 */
	private static Object parseDefaultValue(String val, String defType)
		{
		if (defType.equals("Decimal"))
			{
			try
				{
				// Parses with the default locale's symbols. DecimalFormat.parse stops at the first
				// character it cannot use, e.g. "12abc" gives 12.
				DecimalFormat num = new DecimalFormat();
				num.setParseBigDecimal(true);
				return (BigDecimal) num.parse(val);
				}
			catch (Exception e)
				{
				DebugTrace.trace();
				return null;
				}
			}
		else if (defType.equals("DateTime"))
			{
			try
				{
				return new SimpleDateFormat(val);
				}
			catch (Exception e)
				{
				DebugTrace.trace();
				return null;
				}
			}
		else if (defType.equals("Int16") || defType.equals("Int32"))
			return val;
		else if (defType.equals("Int64"))
			{
			try
				{
				// Gives a Long. Text out of the long range or not a number returns null.
				return Long.parseLong(val);
				}
			catch (Exception e)
				{
				DebugTrace.trace();
				return null;
				}
			}
		else if (defType.equals("float") || defType.equals("single"))
			return val;
		else if (defType.equals("double"))
			{
			DebugTrace.trace();
			try
				{
				return Double.parseDouble(val);
				}
			catch (Exception e)
				{
				DebugTrace.trace();
				return null;
				}
			}
		else if (defType.equals("String"))
			return val;

		return val;
		}

	/**
	 * Get the name of the variable (without the leading 'param.').
	 * @return The name of the variable (without the leading 'param.').
	 */
	public String getName()
		{
		return name;
		}

	/**
	 * Get the GUID associated with the variable in the UDT (doclet).
	 * @return The GUID associated with the variable in the UDT (doclet), or null if not added from a UDT.
	 */
	public String getUdtGuid()
		{
		return udtGuid;
		}

	/**
	 * Get True if a value other than ALL is required.
	 * @return True if a value other than ALL is required.
	 */
	public boolean isRequired()
		{
		return required;
		}

	/**
	 * Get Whether or not the user can select the 'All' option.
	 * @return Whether or not the user can select the 'All' option.
	 */
	public boolean isAllowAll()
		{
		return allowAll;
		}

	/**
	 * Get Whether or not the user can select the value from a drop list.
	 * @return Whether or not the user can select the value from a drop list.
	 */
	public boolean isAllowList()
		{
		return allowList;
		}

	/**
	 * Get whether or not the user can enter a filter to display a subset of values.
	 * @return whether or not the user can enter a filter to display a subset of values.
	 */
	public boolean isAllowFilter()
		{
		return allowFilter;
		}

	/**
	 * Get  whether or not the user can specify to sort the values.
	 * @return  whether or not the user can specify to sort the values.
	 */
	public boolean isAllowSort()
		{
		return allowSort;
		}

	/**
	 * Get the type of variable.
	 * @return The type of variable.
	 */
	public TemplateVariable.VAR_TYPE getVarType()
		{
		return varType;
		}

	/**
	 * Get for dates only: offset to calendar start.
	 * @return for dates only: offset to calendar start.
	 */
	public TemplateVariable.CAL_OFFSET getCalOffset()
		{
		return calOffset;
		}

	/**
	 * Get if this variable is for an AUTO-SELECT variable, the name of the variable (sans param.) that is the datasource.
	 * @return The name of the variable (sans param.) that is the datasource, if this variable is for an AUTO-SELECT variable.
	 */
	public String getDataSource()
		{
		return dataSource;
		}

	/**
	 * Get the dataset used to get the values for an AUTO-SELECT variable.
	 * @return the dataset used to get the values for an AUTO-SELECT variable.
	 */
	public DatasetBase getDataSet()
		{
		return dataSet;
		}

	/**
	 * Get  The description of the variable.
	 * @return The description of the variable.
	 */
	public String getDesription()
		{
		return description;
		}

	/**
	 * Get the datasource's metadata path, if this variable is for an AUTO-SELECT variable.
	 * @return The datasource's metadata path, if this variable is for an AUTO-SELECT variable.
	 */
	public String getAutoMetadata()
		{
		return autoMetadata;
		}

	/**
	 * Set the datasource's metadata path, if this variable is for an AUTO-SELECT variable.
	 * @param meta	The datasource's metadata path.
	 */
	public void setAutoMetadata(String meta)
		{
		autoMetadata = meta;
		}

	/**
	 * Get list of default values (TemplateVariableValue's)
	 * @return list of default values (TemplateVariableValue's)
	 */
	public List getDefaultValues()
		{
		return defaultValues;
		}

	/**
	 * Get list of allowed values (TemplateVariableValue's).
	 * @return List of allowed values (TemplateVariableValue's).
	 */
	public List getAllowedValues()
		{
		return allowedValues;
		}

	/**
	 * for DATE varType's.
	 */
	public enum CAL_OFFSET
		{
		/** fixed date. */
		FIXED (1),
		/** Today */
		TODAY (2),
		/** start of this week. */
		START_OF_WEEK (3),
		/** start of this month. */
		START_OF_MONTH (4),
		/** start of this quarter. */
		START_OF_QUARTER (5),
		/** start of this year. */
		START_OF_YEAR (6);

		/**
		 * Matches the numeric cal-offset attribute values read by SingleFromXml.
		 */
		int code;

		CAL_OFFSET(int code)
			{
			this.code = code;
			}
		}

	/**
	 * variable type.
	 */
	public enum VAR_TYPE
		{
		/** True/false.  */
		BOOLEAN,
		/** A BigDecimal.  */
		CURRENCY,
		/** A Date. */
		DATE,
		/** An integer. */
		INTEGER,
		/** A float. */
		FLOAT,
		/** User is presented a list to choose from. */
		SELECT,
		/** User is allowed to enter any text. */
		TEXT,
		AUTO_SELECT}

	/**
	 * True if the string is null, empty or only whitespace.
	 */
	static boolean isBlank(String s)
		{
		// The length check is needed because isWhitespaceOnly returns false for an empty string.
		return s == null || s.length() == 0 || isWhitespaceOnly(s);
		}

	static boolean isWhitespaceOnly(String s)
		{
		int i;
		int length = s.length();
		if (length > 0)
			{
			for (i = 0; i < length; i++)
				{
				if (! Character.isWhitespace(s.charAt(i)))
					{
					return false;
					}
				}
			return true;
			}
		else
			{
			return false;
			}
		}
	}
