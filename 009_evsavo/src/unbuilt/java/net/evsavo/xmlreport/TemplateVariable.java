package net.evsavo.xmlreport;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.evsavo.datasource.DatasetBase;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.util.StringTagFormatter;

/**
 * report - a Evsavo template variable.
 */
public class TemplateVariable {

    public enum VariableType {
		BOOLEAN,		//a boolean (on/off) value.
		CURRENCY,		//a currency value
		DATE,			//a date value
		INTEGER,		//an integer (actually a long) value
		FLOAT,			//a floating point (actually a double) value
		SELECT,			//a select list
		TEXT,			//a text string
		AUTO_SELECT;	//a select list where the items in the select list will be added to automatically
        /**
         * Get all the values in this enum as an array. The array contains the existing enum values,
         * so == is safe, and there is always and only one value for each entry in the enum list.
         *
         * @return An array of all the values in this enum.
         */
        public static VariableType[] all() {
            // As this is an enum, we don't actually need to clone the array; there is always and only one
            // pointer to each value, so == and isNull work. That said, it's safer in case someone decides
            // modifying the array is a good idea.
            return values().clone();
        }


        /**
         * Get the enum value with this name.
         *
         * @param name the name of the required enum value to find
         *
         * @return The required enum value, if it exists
         */
        public static VariableType byName(String name) {
            // Will throw IllegalArgumentException if name is invalid.
            return VariableType.valueOf(VariableType.class, name);
        }

    }

    /**
     * Offset applied to a DATE variable. Each code is the number SingleFromXml accepts in the
     * "cal-offset" attribute, so renumbering a constant changes how existing templates are read.
     */
    public enum CalendarOffset
    {
        FIXED(1),
        TODAY(2),
        START_OF_WEEK(3),
        START_OF_MONTH(4),
        START_OF_QUARTER(5),
        START_OF_YEAR(6);

        int code;

        public int getCode()
        {
            return code;
        }

        CalendarOffset(int code)
        {
            this.code = code;
        }

        /**
         * Returns a copy, so a caller can change the array without affecting what later calls
         * return.
         */
        public static CalendarOffset[] all() {
            // As this is an enum, we don't actually need to clone the array; there is always and only one
            // pointer to each value, so == and isNull work. That said, it's safer in case someone decides
            // modifying the array is a good idea.
            return values().clone();
        }

        /**
         * The name must match a constant exactly and case sensitively, e.g. "TODAY"; anything else
         * throws IllegalArgumentException.
         */
        public static CalendarOffset byName(String name) {
            // Will throw IllegalArgumentException if name is invalid.
            return CalendarOffset.valueOf(CalendarOffset.class, name);
        }


    }

    /**
     * name of this template variable.
     */
    private String name;

    /**
     * guid maintained by UDT to match this variable to it's description.
     */
    private String udtGuid;

    /**
     * true if this variable must be entered by the user.
     */
    private boolean required;

    /**
     * true if all must be specified.
     */
    private boolean  allowAll;

    /**
     * true if can use an IN list.
     */
    private boolean allowList;

    /**
     * true if user can insert filter above this template variable.
     */
    private boolean allowFilter;

    /**
     * true if user can insert sort above this template variable.
     */
    private boolean allowSort;

    /**
     * Variable type.
     */
    private VariableType varType;

    /**
     * Default value (for user to enter). May be empty.
     */
    private List<TemplateVariableValue> defaultValues;

    /**
     * If this is a SELECT, this contains the list of allowed values.
     */
    private List<TemplateVariableValue> allowedValues;

    /**
     * If this is a date, how to offset.
     */
    private CalendarOffset calOffset;

    /**
     * Description for user to enter.
     */
    private String description;

    /**
     * Data source - use UDT data source name (defined by user) instead.
     */
    private String dataSource;

    /**
     * dataSet.
     */
    private DatasetBase dataSet;

    /**
     * Additional metadata to the view generated to provide values for an AUTO_SELECT types variable. Ignored for all other types.
     */
    private String autoMetadata;


    /**
     * Constructor.
     *
     * @param name Name of this variable.
     * @param udtGuid Id into a UDT.
     * @param required true if this variable must be entered by the user.
     * @param allowAll true if can select all.
     * @param allowList true if can use an IN list.
     * @param allowFilter true if user can insert filter above this template variable.
     * @param allowSort true if user can insert sort above this template variable.
     * @param varType Variable type.
     * @param defaultValue Default value (for user to enter). May be null. Stored as a literal value.
     * @param description Description for user to enter.
     * @param dataSource Data source - use UDT data source name (defined by user) instead.
     * @param dataSet data source.
     */
    public TemplateVariable(String name, String udtGuid, boolean required, boolean allowAll, boolean allowList, boolean allowFilter, boolean allowSort, VariableType varType, Object defaultValue, String description, String dataSource, DatasetBase dataSet)
    {
        this.name = name;
        this.udtGuid = udtGuid;
        this.required = required;
        this.allowAll = allowAll;
        this.allowList = allowList;
        this.allowFilter = allowFilter;
        this.allowSort = allowSort;
        this.varType = varType;
        // A null default gives an empty list, not a list holding a null entry, so getDefaultValues
        // can always be iterated.
        if (defaultValue == null)
            defaultValues = new ArrayList<TemplateVariableValue>();
        else {
            defaultValues = new ArrayList<TemplateVariableValue>();
            defaultValues.add(new TemplateVariableValue(TemplateVariableValue.ValueSource.LITERAL, defaultValue));
        }
        // Allowed values start empty and this constructor offers no way to fill them; calOffset is
        // always FIXED here.
        allowedValues = new ArrayList<TemplateVariableValue>();
        this.calOffset = CalendarOffset.FIXED;
        this.description = description;
        this.dataSource = dataSource;
        this.dataSet = dataSet;
    }

    /**
     * Constructor. All, list, filter and sort are allowed.
     *
     * @param name Name of this variable.
     * @param udtGuid Id into a UDT.
     * @param required true if this variable must be entered by the user.
     * @param varType Variable type.
     * @param defaultValue Default value (for user to enter). May be null. Stored as a literal value.
     * @param calOffset Offset when type=DATE.
     * @param description Description for user to enter.
     */
    public TemplateVariable(String name, String udtGuid, boolean required, VariableType varType, Object defaultValue, CalendarOffset calOffset, String description)
    {
        // This overload turns on all four options and leaves dataSource, dataSet and autoMetadata
        // null.
        allowSort = true;
        allowList = true;
        allowFilter = true;
        allowAll = true;
        this.name = name;
        this.udtGuid = udtGuid;
        this.required = required;
        this.varType = varType;
        if (defaultValue == null)
            defaultValues = new ArrayList<TemplateVariableValue>();
        else {
            defaultValues = new ArrayList<TemplateVariableValue>();
            defaultValues.add(new TemplateVariableValue(TemplateVariableValue.ValueSource.LITERAL, defaultValue));
        }
        allowedValues = new ArrayList<TemplateVariableValue>();
        this.calOffset = calOffset;
        this.description = description;
    }

    /**
     * Constructor.
     *
     * @param name Name of this variable.
     * @param udtGuid Id into a UDT.
     * @param required true if this variable must be entered by the user.
     * @param allowAll true if can select all.
     * @param allowList true if can use an IN list.
     * @param allowFilter true if user can insert filter above this template variable.
     * @param allowSort true if user can insert sort above this template variable.
     * @param varType Variable type.
     * @param defaultValues Default values (for user to enter). Must be an ArrayList.
     * @param allowedValues All of the allowed values when this is a SELECT. Must be an ArrayList.
     * @param description Description for user to enter.
     * @param dataSource Data source - use UDT data source name (defined by user) instead.
     * @param dataSet data source.
     */
    public TemplateVariable(String name, String udtGuid, boolean required, boolean allowAll, boolean allowList, boolean allowFilter, boolean allowSort, VariableType varType, Iterable<TemplateVariableValue> defaultValues, Iterable<TemplateVariableValue> allowedValues, String description, String dataSource, DatasetBase dataSet)
    {
        this.name = name;
        this.udtGuid = udtGuid;
        this.required = required;
        this.allowAll = allowAll;
        this.allowList = allowList;
        this.allowFilter = allowFilter;
        this.allowSort = allowSort;
        this.varType = varType;
        // Both casts require ArrayList instances and throw ClassCastException for any other
        // Iterable. A null passes the cast and is stored as null. The lists are stored as given,
        // not copied, so later changes by the caller show up here.
        this.defaultValues = (ArrayList<TemplateVariableValue>)defaultValues;
        this.allowedValues =  (ArrayList<TemplateVariableValue>)allowedValues;
        this.calOffset = CalendarOffset.FIXED;
        this.description = description;
        this.dataSource = dataSource;
        this.dataSet = dataSet;
    }

    /**
     * Constructor. All, list, filter and sort are allowed.
     *
     * @param name Name of this variable.
     * @param udtGuid Id into a UDT.
     * @param required true if this variable must be entered by the user.
     * @param varType Variable type.
     * @param defaultValues Default values (for user to enter). Must be an ArrayList.
     * @param allowedValues All of the allowed values when this is a SELECT. Must be an ArrayList.
     * @param calOffset Offset when type=DATE.
     * @param description Description for user to enter.
     */
    public TemplateVariable(String name, String udtGuid, boolean required, VariableType varType, Iterable<TemplateVariableValue> defaultValues, Iterable<TemplateVariableValue> allowedValues, CalendarOffset calOffset, String description)
    {
        // dataSource, dataSet and autoMetadata stay null in this overload.
        allowSort = true;
        allowList = true;
        allowFilter = true;
        allowAll = true;
        this.name = name;
        this.udtGuid = udtGuid;
        this.required = required;
        this.varType = varType;
        // Same rule as the other Iterable constructor: ArrayList only, stored without copying.
        // SingleFromXml passes lists that readValues and the single-default branch always build as
        // ArrayList.
        this.defaultValues = (ArrayList<TemplateVariableValue>)defaultValues;
        this.allowedValues =  (ArrayList<TemplateVariableValue>)allowedValues;
        this.calOffset = calOffset;
        this.description = description;
    }

    /**
     * Constructor (copy constructor).
     *
     * @param name Name of this variable.
     * @param variable value to copy from.
     */
    public TemplateVariable(String name, TemplateVariable variable)
    {
        // The new variable shares the default and allowed value lists with the source, so adding
        // or removing values through either one changes both. Only the name differs.
        this.name = name;
        udtGuid = variable.getUdtGuid();
        required = variable.isRequired();
        allowAll = variable.isAllowAll();
        allowList = variable.isAllowList();
        allowFilter = variable.isAllowFilter();
        allowSort = variable.isAllowSort();
        varType = variable.getVarType();
        defaultValues = variable.defaultValues;
        allowedValues =  variable.allowedValues;
        calOffset = variable.getCalOffset();
        description = variable.description;
        dataSource = variable.getDataSource();
        dataSet = variable.getDataSet();
        autoMetadata = variable.getAutoMetadata();
    }

    /**
     * Constructor (copy constructor).
     *
     * @param variable value to copy from.
     */
    public TemplateVariable(TemplateVariable variable)
    {
        // As in the named copy constructor, the value lists are the source's own list objects, not
        // copies.
        name = variable.getName();
        udtGuid = variable.getUdtGuid();
        required = variable.isRequired();
        allowAll = variable.isAllowAll();
        allowList = variable.isAllowList();
        allowFilter = variable.isAllowFilter();
        allowSort = variable.isAllowSort();
        varType = variable.getVarType();
        defaultValues = variable.defaultValues;
        allowedValues =  variable.allowedValues;
        calOffset = variable.getCalOffset();
        description = variable.description;
        dataSource = variable.getDataSource();
        dataSet = variable.getDataSet();
        autoMetadata = variable.getAutoMetadata();
    }

    /**
     * Parse the section of the XML document representing the variables and convert to the list
     * of templates. If the section is missing, an empty list is returned (no exception thrown).
     *
     * @param ele Element that contains "template-vars"
     * @return Array of all variables defined in this template.
     */
    public static ArrayList<TemplateVariable> FromXml(XmlElement2 ele) throws Exception
    {
        // Only a direct "template-vars" child is searched. When it is absent a fresh empty list is
        // returned, so callers never need a null check.
        XmlElement2 eleTags = (XmlElement2)ele.selectNode("./template-vars");
        if (eleTags == null)
            return new ArrayList<TemplateVariable>();

        ArrayList<TemplateVariable> vars = new ArrayList<TemplateVariable>();
        XmlNodeList eles = eleTags.selectNodes("./var");
        if (eles != null) {
            // Variables keep the document order of the "var" elements. An exception while parsing
            // any one of them propagates, and no partial list is returned.
            for (Iterator iterator = eles.iterator(); iterator.hasNext(); ) {
                Object element = iterator.next();
                vars.add(SingleFromXml((XmlElement2)element));
            }
        }

        return vars;
    }

    /**
     * Parse a single section of the XML document representing a variable and convert to a variable.
     * @param ele Element to read from.
     * @returns The variable read in from the XML
     * @throws Exception
     */
    public static TemplateVariable SingleFromXml(XmlElement2 ele) throws Exception
    {
        // A missing attribute reads as an empty string. required is true only for the exact
        // lowercase text "true", so "True", "1" or "yes" give false; an allow flag is false only
        // for "false", so a missing one stays true.
        String name = ele.readAttributeValue("name") != null ? ele.readAttributeValue("name") : "";
        String desc = ele.readAttributeValue("description") != null ? ele.readAttributeValue("description") : "";
        boolean req = (ele.readAttributeValue("required") != null ? ele.readAttributeValue("required") : "").equals("true");
        boolean all = !(ele.readAttributeValue("allow-all") != null ? ele.readAttributeValue("allow-all") : "").equals("false");
        boolean list = !(ele.readAttributeValue("allow-list") != null ? ele.readAttributeValue("allow-list") : "").equals("false");
        boolean filter = !(ele.readAttributeValue("allow-filter") != null ? ele.readAttributeValue("allow-filter") : "").equals("false");
        boolean sort = !(ele.readAttributeValue("allow-sort") != null ? ele.readAttributeValue("allow-sort") : "").equals("false");
        // Type names are matched exactly and case sensitively, with "AUTO-SELECT" spelt with a
        // hyphen. Any unknown or missing type becomes TEXT, so BOOLEAN is never produced here.
        String varType = ele.readAttributeValue("type") != null ? ele.readAttributeValue("type") : "";
        TemplateVariable.VariableType type;
        CalendarOffset calOffset = CalendarOffset.FIXED;
        if (varType.equals("CURRENCY"))
        {
            type = TemplateVariable.VariableType.CURRENCY;
        }
        else if (varType.equals("DATE"))
        {
            type = TemplateVariable.VariableType.DATE;
            // A non-numeric cal-offset throws NumberFormatException out of this method. A number
            // outside 1 to 6 falls through the switch and keeps FIXED.
            String offset = ele.readAttributeValue("cal-offset") != null ? ele.readAttributeValue("cal-offset") : "";
            if (!isBlank(offset))
            {
                switch (Integer.parseInt(offset))
                {
                    case 1: // FIXED is already the default
                        calOffset = CalendarOffset.FIXED;
                        break;
                    case 2:
                        calOffset = CalendarOffset.TODAY;
                        break;
                    case 3:
                        calOffset = CalendarOffset.START_OF_WEEK;
                        break;
                    case 4:
                        calOffset = CalendarOffset.START_OF_MONTH;
                        break;
                    case 5:
                        calOffset = CalendarOffset.START_OF_QUARTER;
                        break;
                    case 6:
                        calOffset = CalendarOffset.START_OF_YEAR;
                        break;
                }
            }
        }
        else if (varType.equals("NUMBER"))
        {
            // A NUMBER with a missing or blank "decimal" attribute, or exactly "0", becomes
            // INTEGER. Any other text, including "00" or "2", becomes FLOAT.
            String decimals = ele.readAttributeValue("decimal") != null ? ele.readAttributeValue("decimal") : "";
            if (isBlank(decimals) || decimals.equals("0"))
                type = TemplateVariable.VariableType.INTEGER;
            else
                type = TemplateVariable.VariableType.FLOAT;
        }
        else if (varType.equals("SELECT"))
        {
            type = TemplateVariable.VariableType.SELECT;
        }
        else if (varType.equals("AUTO-SELECT"))
                type = TemplateVariable.VariableType.AUTO_SELECT;
        else
        {
            type = TemplateVariable.VariableType.TEXT;
        }
        List<TemplateVariableValue> defaults;
        List<TemplateVariableValue> allowed;
        try {
            // A non-blank "default" attribute wins. It becomes the only default and the allowed
            // list is left empty, so any "default-values" or "allowed-values" sections are
            // ignored.
            String strDefault = ele.readAttributeValue("default") != null ? ele.readAttributeValue("default") : "";
            if (!isBlank(strDefault)) {
                String strType = ele.readAttributeValue("default-type") != null ? ele.readAttributeValue("default-type") : "";
                defaults = new ArrayList<TemplateVariableValue>();
                defaults.add(new TemplateVariableValue(TemplateVariableValue.ValueSource.LITERAL, parseValue(strDefault, strType)));
                allowed = new ArrayList<TemplateVariableValue>();
            }
            else {
                defaults = readValues(ele, "default-values");
                allowed = readValues(ele, "allowed-values");
            }
        }
        catch (Exception ex)
        {
            // Reached only if reading the single default throws. parseValue catches its own parse
            // failures, so an unparseable number does not land here; it yields null, which
            // TemplateVariableValue stores as "".
            defaults = readValues(ele, "default-values");
            allowed = readValues(ele, "allowed-values");
        }

        // id stays null when the element has no "guid" attribute.
        String id = null;
        try{
            id = ele.readAttributeValue("guid") != null ? ele.readAttributeValue("guid") : null;
        }
        catch (Exception e)
        {

        }
        TemplateVariable var =  new TemplateVariable(name, id, req, type, defaults, allowed, calOffset, desc);
        var.allowAll = all;
        var.allowList = list;
        var.allowFilter = filter;
        var.allowSort = sort;
        if (type == TemplateVariable.VariableType.AUTO_SELECT)
        {
            // Metadata is kept only for AUTO_SELECT and only when non-empty; otherwise
            // autoMetadata stays null.
            String atm = ele.readAttributeValue("auto-select-metadata") != null ? ele.readAttributeValue("auto-select-metadata") : "";
            if (atm.length() > 0)
                var.setAutoMetadata(atm);
        }

        return var;
    }

    /**
     * Read in lists of values (allowed or default) under a section.
     * If no values exist, an empty list is returned. Never returns null.
     * @param ele Section to read values from.
     * @param sectionName Name of the section that contains the values - this will be a direct child of the section passed in.
     * @return List of zero of more TemplateVariableValues
     * @throws Exception
     */
    private static List<TemplateVariableValue> readValues(XmlElement2 ele, String sectionName) throws Exception
    {
        // Always returns a fresh ArrayList, which the Iterable constructors need for their casts.
        List<TemplateVariableValue> vals = new ArrayList<TemplateVariableValue>();
        // Values come from the "value" children of the named direct child section. Entries with a
        // blank "default" attribute are skipped rather than stored as empty values.
        XmlNodeList eles = ele.selectNodes("./" + sectionName + "/value");
        if (eles != null)
        {
            for (Iterator iterator = eles.iterator(); iterator.hasNext();)
            {
                Object element2 = iterator.next();
                XmlElement2 e2 = (XmlElement2)element2;
                String strDefault = e2.readAttributeValue("default") != null ? e2.readAttributeValue("default") : "";
                if (isBlank(strDefault))
                    continue;
                String strType = e2.readAttributeValue("default-type") != null ? e2.readAttributeValue("default-type") : "";
                vals.add(new TemplateVariableValue(TemplateVariableValue.ValueSource.LITERAL, parseValue(strDefault, strType)));
            }
        }
        return vals;
    }

    /**
     * Parse datavalue according to specified type, returning appropriate Object value. A number that
     * cannot be parsed results in a null return value; a date that cannot be parsed is returned as the string.
     * @param strDefault String value
     * @param strType Type of variable.
     * @return The value, either as a string or the equivelent data type.
     */
    private static Object parseValue(String strDefault, String strType)
    {
        // Type names are case sensitive: "Decimal" and "Int32" are capitalised, while "float" and
        // "double" are lowercase. An unknown or empty type returns the text unchanged.
        if (strType.equals("Decimal")) { //assume no conversion and use BigDecimal type.
            try {
                // Parsing uses the JVM default locale's symbols and stops at the first character
                // it cannot use. In an English locale "1,234.5" gives 1234.5 and "12.5kg" gives
                // 12.5. Text with no leading number throws, and null is returned.
                DecimalFormat df=new DecimalFormat();
                df.setParseBigDecimal(true);
                BigDecimal value=(BigDecimal)df.parse(strDefault);
                return value;
            }
            catch (Exception ex) {
                Diagnostics.trap();
            }
            return null;
        }
        if (strType.equals("DateTime")){
            try {
                // If the date cannot be converted, the raw text is returned instead of null,
                // unlike the numeric branches.
                return StringTagFormatter.dataToRaw(strDefault, "DATE", "", Locale.getDefault());
            }
            catch (Exception ex) {
            }
            return strDefault;
        }
        // All three widths are parsed as long, so "Int16" accepts values outside the 16-bit range.
        // Text such as "3.0" or " 7" fails and gives null.
        if (strType.equals("Int16") || strType.equals("Int32") || strType.equals("Int64")){
            try {
                return Long.parseLong(strDefault);
            }
            catch (Exception ex)
            {
                Diagnostics.trap();
            }
            return null;
        }
        // Double.parseDouble ignores surrounding whitespace and accepts forms such as "1e3" or
        // "NaN".
        if (strType.equals("float") || strType.equals("single") || strType.equals("double"))
        {
            Diagnostics.trap();
            try
            {
                return Double.parseDouble(strDefault);
            }
            catch (Exception ex) {
            Diagnostics.trap();
            }
            return null;
        }
        if (strType.equals("String"))
            return strDefault;
        return strDefault;
    }

    /**
     * get name.
     *
     * @return variable name.
     */
    public String getName()
    {
        return name;
    }

    /**
     * guid maintained by UDT to match this variable to it's description.
     *
     * @return guid maintained by UDT.
     */
    public String getUdtGuid()
    {
        return udtGuid;
    }

    /**
     * get required.
     *
     * @return true if this variable must be entered by the user.
     */
    public boolean isRequired()
    {
        return required;
    }

    /**
     * get true if has an ALL option.
     *
     * @return true if can select all.
     */
    public boolean isAllowAll()
    {
        return allowAll;
    }

    /**
     * get true if can use an IN list.
     *
     * @return true if can use an IN list.
     */
    public boolean isAllowList()
    {
        return allowList;
    }

    /**
     * get true if user can insert filter above this template variable.
     *
     * @return true if user can insert filter above this template variable.
     */
    public boolean isAllowFilter()
    {
        return allowFilter;
    }

    /**
     * get true if user can insert sort above this template variable.
     *
     * @return true if user can insert sort above this template variable.
     */
    public boolean isAllowSort()
    {
        return allowSort;
    }

    /**
     * get variable type.
     *
     * @return Variable type.
     */
    public VariableType getVarType()
    {
        return varType;
    }

    /**
     * get  calOffset.
     *
     * @return Offset when type=DATE.
     */
    public CalendarOffset getCalOffset()
    {
        return calOffset;
    }

    /**
     * get data source name - use UDT data source name (defined by user) instead.
     *
     * @return Data source name - use UDT data source name (defined by user) instead.
     */
    public String getDataSource()
    {
        return dataSource;
    }

    /**
     * get data source.
     *
     * @return data source.
     */
    public DatasetBase getDataSet()
    {
        return dataSet;
    }

    /**
     * get description for user to enter.
     *
     * @return description.
     */
    public String getDesription()
    {
        return description;
    }

    /**
     * Additional metadata to the view generated to provide values for an AUTO_SELECT types variable. Ignored for all other types.
     *
     * @return Additional metadata.
     */
    public String getAutoMetadata()
    {
        return autoMetadata;
    }

    /**
     * set the additional metadata (variable of type AUTO_SELECT).
     *
     * @param autoMetadata additional metadata.
     */
    public void setAutoMetadata(String autoMetadata)
    {
        this.autoMetadata = autoMetadata;
    }

    /**
     * Get the default values.
     *
     * @return the default values (for user to enter). May be empty.
     */
    public List<TemplateVariableValue> getDefaultValues()
    {
        // Returns the stored list itself, so changes by the caller alter this variable and any
        // copy sharing the list.
        return defaultValues;
    }

    /**
     * Get if this is a SELECT, get the list of allowed values.
     * 
     * @return Allowed values (for a SELECT). May be empty even if is a SELECT.
     */
    public List<TemplateVariableValue> getAllowedValues()
    {
        // Returns the stored list itself; copies made with the copy constructors share it.
        return allowedValues;
    }

    /**
     * Null, empty and whitespace-only text all count as blank, e.g. " \t".
     */
    static boolean isBlank(String str) {
        return str == null || str.length() == 0 || isWhitespaceOnly(str);
    }

    /**
     * True only for a non-empty string made entirely of whitespace. For "" the loop test sets len
     * to 0 and the result is false.
     */
    static boolean isWhitespaceOnly(String str) {
        int i;
        int len;
        for(i = 0; i < (len = str.length()); ++i) {
            if(!Character.isWhitespace(str.charAt(i))) {
                return false;
            }
        }
        return len > 0;
    }
}
