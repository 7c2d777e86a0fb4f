/*
 * Describes one template variable: its name, guid, type, flags for all, list, filter and sort use,
 * calendar offset, and lists of default and allowed values. FromXml walks the var elements under
 * template-vars, and SingleFromXml turns each one into a TemplateVariable. SingleFromXml maps the
 * type attribute onto VarType and uses parseDefaultValue to parse default strings into BigDecimal,
 * Long, Double, String or whatever StringTagFormatter.dataToRaw returns for dates. Parsed values
 * are wrapped as LITERAL TemplateVariableValue entries. Constructors that take value lists keep
 * the given lists, and the copy constructors share the source's lists instead of copying them.
 */
package net.evsavo.xmlreport;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.evsavo.env.Diagnostics;
import net.evsavo.util.StringTagFormatter;

public class TemplateVariable {

    /**
     * SingleFromXml produces every constant except BOOLEAN; no attribute value maps to BOOLEAN.
     */
    public enum VarType {
        BOOLEAN,
        CURRENCY,
        DATE,
        INTEGER,
        FLOAT,
        SELECT,
        TEXT,
        AUTO_SELECT;

        public static VarType[] valuesCopy() {
            return values().clone();
        }

        /**
         * The name must match a constant exactly, for example "AUTO_SELECT" and not "AUTO-SELECT",
         * or Enum.valueOf throws IllegalArgumentException.
         */
        public static VarType fromName(String name) {
            return Enum.valueOf(VarType.class, name);
        }
    };
    /**
     * numVal matches the integer stored in the XML cal-offset attribute; SingleFromXml maps 1
     * through 6 back onto these constants.
     */
    public enum CalOffset {
        FIXED(1),
        TODAY(2),
        START_OF_WEEK(3),
        START_OF_MONTH(4),
        START_OF_QUARTER(5),
        START_OF_YEAR(6);

        int numVal;

        public static CalOffset[] valuesCopy() {
            return values().clone();
        }

        public static CalOffset fromName(String name) {
            return Enum.valueOf(CalOffset.class, name);
        }

        CalOffset(int value) {
            this.numVal = value;
        }
        public int getNumVal() {
            return numVal;
        }
    };

    private String name;
    private String udtGuid;
    private boolean required;
    private boolean allowAll;
    private boolean allowList;
    private boolean allowFilter;
    private boolean allowSort;
    private VarType varType;
    private List<TemplateVariableValue> defaultValues;
    private List<TemplateVariableValue> allowedValues;
    private CalOffset calOffset;
    private String description;
    private String dataSource;
    private String autoMetadata;

    /**
     * Sets all four allow flags to true. A non-null defValue becomes the only default, wrapped as
     * LITERAL, while null leaves the default list empty. The allowed list starts empty and
     * dataSource stays null.
     */
    public TemplateVariable(String name, String udtGuid, boolean required, VarType varType, Object defValue, CalOffset calOffset, String description) {
        allowSort = allowList = allowFilter = allowAll = true;
        this.name = name;
        this.udtGuid = udtGuid;
        this.required = required;
        this.varType = varType;
        if(defValue == null)
            this.defaultValues = new ArrayList<TemplateVariableValue>();
        else {
            this.defaultValues = new ArrayList<TemplateVariableValue>();
            this.defaultValues.add(new TemplateVariableValue(TemplateVariableValue.ValueKind.LITERAL, defValue));
        }
        this.allowedValues = new ArrayList<TemplateVariableValue>();
        this.calOffset = calOffset;
        this.description = description;
    }
    /**
     * Like the first constructor but with explicit flags and a datasource; calOffset is set to
     * FIXED.
     */
    public TemplateVariable(String name, String udtGuid, boolean required, boolean allowAll, boolean allowList,
                            boolean allowFilter, boolean allowSort, VarType varType, Object defValue, 
                            String description, String datasource) {
        this.name = name;
        this.udtGuid = udtGuid;
        this.required = required;
        this.allowAll = allowAll;
        this.allowList = allowList;
        this.allowFilter = allowFilter;
        this.allowSort = allowSort;
        this.varType = varType;
        if(defValue == null)
            this.defaultValues = new ArrayList<TemplateVariableValue>();
        else {
            this.defaultValues = new ArrayList<TemplateVariableValue>();
            this.defaultValues.add(new TemplateVariableValue(TemplateVariableValue.ValueKind.LITERAL, defValue));
        }
        this.allowedValues = new ArrayList<TemplateVariableValue>();
        this.calOffset = CalOffset.FIXED;
        this.description = description;
        this.dataSource = datasource;
    }
    /**
     * The iterables are cast and stored as they are, so they must be ArrayList instances or the
     * constructor throws ClassCastException. Later changes to those lists show up in this
     * variable, and dataSource stays null.
     */
    public TemplateVariable(String name, String udtGuid, boolean required, VarType varType, Iterable<TemplateVariableValue> defaultValues, Iterable<TemplateVariableValue> allowedValues, CalOffset calOffset, String description) {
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
     * Follows the same list rules as the constructor above, with explicit flags, a datasource and
     * calOffset set to FIXED.
     */
    public TemplateVariable(String name, String udtGuid, boolean required, boolean allowAll, boolean allowList,
                            boolean allowFilter, boolean allowSort, VarType varType, Iterable<TemplateVariableValue> defaultValues, 
                            Iterable<TemplateVariableValue> allowedValues, String description, String datasource) {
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
        this.calOffset = CalOffset.FIXED;
        this.description = description;
        this.dataSource = datasource;
    }

    /**
     * Copies every field except the name, which is replaced. The value lists are shared with src
     * rather than copied, so changing one variable's list changes the other's.
     */
    public TemplateVariable(String name, TemplateVariable src) {
        this.name = name;
        udtGuid = src.getUdtGuid();
        required = src.isRequired();
        allowAll = src.isAllowAll();
        allowList = src.isAllowList();
        allowFilter = src.isAllowFilter();
        allowSort = src.isAllowSort();
        varType = src.getVarType();
        this.defaultValues = src.defaultValues;
        this.allowedValues = src.allowedValues;
        calOffset = src.getCalOffset();
        description = src.description;
        dataSource = src.getDataSource();
        autoMetadata = src.getAutoMetadata();
    }

    /**
     * Shares the value lists with src in the same way as the renaming copy constructor.
     */
    public TemplateVariable(TemplateVariable src) {
        name = src.getName();
        udtGuid = src.getUdtGuid();
        required = src.isRequired();
        allowAll = src.isAllowAll();
        allowList = src.isAllowList();
        allowFilter = src.isAllowFilter();
        allowSort = src.isAllowSort();
        varType = src.getVarType();
        this.defaultValues = src.defaultValues;
        this.allowedValues = src.allowedValues;
        calOffset = src.getCalOffset();
        description = src.description;
        dataSource = src.getDataSource();
        autoMetadata = src.getAutoMetadata();
    }

    /**
     * Returns an empty list when there is no template-vars child; otherwise it returns one
     * variable per var child. Any exception from SingleFromXml, such as a non-numeric cal-offset,
     * propagates to the caller.
     */
    public static ArrayList<TemplateVariable> FromXml(net.evsavo.env.xml.XmlElement2 bear) throws Exception {
        net.evsavo.env.xml.XmlElement2 node = (net.evsavo.env.xml.XmlElement2)bear.selectSingleNode("./template-vars");
        if(node == null)
            return new ArrayList<TemplateVariable>();
        
        ArrayList<TemplateVariable> rtn = new ArrayList<TemplateVariable>();
        net.evsavo.env.xml.XmlNodeList listVars = node.selectNodes("./var");
        if (listVars != null) {
            for (Iterator it = listVars.iterator(); it.hasNext();) {
                net.evsavo.env.xml.XmlElement2 nodeVar = (net.evsavo.env.xml.XmlElement2)it.next();
                rtn.add(SingleFromXml(nodeVar));
            }
        }
        return rtn;
    }

    public static TemplateVariable SingleFromXml(net.evsavo.env.xml.XmlElement2 nodeVar) throws Exception {
        // A missing name or description becomes an empty string rather than null.
        String name = nodeVar.getAttribute("name") != null ? nodeVar.getAttribute("name") : "";
        String description = nodeVar.getAttribute("description") != null ? nodeVar.getAttribute("description") : "";

        String str = (nodeVar.getAttribute("required") != null ? nodeVar.getAttribute("required") : "");
        // required is true only for the exact lowercase value "true"; an allow flag is false only
        // for "false", so a missing attribute keeps the constructor's true.
        boolean required = str.equals("true");
        str = (nodeVar.getAttribute("allow-all") != null ? nodeVar.getAttribute("allow-all") : "");
        boolean allowAll = !str.equals("false");
        str = (nodeVar.getAttribute("allow-list") != null ? nodeVar.getAttribute("allow-list") : "");
        boolean allowList = !str.equals("false");
        str = (nodeVar.getAttribute("allow-filter") != null ? nodeVar.getAttribute("allow-filter") : "");
        boolean allowFilter = !str.equals("false");
        str = (nodeVar.getAttribute("allow-sort") != null ? nodeVar.getAttribute("allow-sort") : "");
        boolean allowSort = !str.equals("false");
        str = (nodeVar.getAttribute("type") != null ? nodeVar.getAttribute("type") : "");
        VarType type;
        CalOffset calOffset = CalOffset.FIXED;
        // Type strings are case-sensitive; anything unrecognised, including a missing type,
        // becomes TEXT.
        if (str.equals("CURRENCY"))
            type = VarType.CURRENCY;
        else if (str.equals("DATE")) {
            type = VarType.DATE;
            // cal-offset is read only for DATE. A blank value or a number outside 1 to 6 keeps
            // FIXED, and non-numeric text throws NumberFormatException out of this method.
            str = (nodeVar.getAttribute("cal-offset") != null ? nodeVar.getAttribute("cal-offset") : "");
            if (!isNullOrBlank(str)) {
                switch (Integer.parseInt(str)) {
                    case 1:
                        calOffset = CalOffset.FIXED;
                        break;
                    case 2:
                        calOffset = CalOffset.TODAY;
                        break;
                    case 3:
                        calOffset = CalOffset.START_OF_WEEK;
                        break;
                    case 4:
                        calOffset = CalOffset.START_OF_MONTH;
                        break;
                    case 5:
                        calOffset = CalOffset.START_OF_QUARTER;
                        break;
                    case 6:
                        calOffset = CalOffset.START_OF_YEAR;
                        break;
                }
            }
        } else if (str.equals("NUMBER")) {
            // NUMBER splits on decimal: absent, blank or "0" gives INTEGER, and any other value
            // such as "2" or "00" gives FLOAT.
            str = (nodeVar.getAttribute("decimal") != null ? nodeVar.getAttribute("decimal") : "");
            if (isNullOrBlank(str) || str.equals("0"))
                type = VarType.INTEGER;
            else
                type = VarType.FLOAT;
        } else if (str.equals("SELECT"))
            type = VarType.SELECT;
        else if (str.equals("AUTO-SELECT"))
            type = VarType.AUTO_SELECT;
        else
            type = VarType.TEXT;

        List<TemplateVariableValue> defaultVars;
        List<TemplateVariableValue> allowedVars;
        try {
            // A non-blank default attribute wins: it becomes the only default and the allowed list
            // stays empty, so any default-values and allowed-values children are ignored.
            // Otherwise both lists come from child value elements.
            String defString = nodeVar.getAttribute("default") != null ? nodeVar.getAttribute("default") : "";
            if (!isNullOrBlank(defString)) {
                String defType = nodeVar.getAttribute("default-type") != null ? nodeVar.getAttribute("default-type") : "";
                defaultVars = new ArrayList<TemplateVariableValue>();
                defaultVars.add(new TemplateVariableValue(TemplateVariableValue.ValueKind.LITERAL, parseDefaultValue(defString, defType)));
                allowedVars = new ArrayList<TemplateVariableValue>();
            } else {
                defaultVars = loadValues(nodeVar, "default-values");
                allowedVars = loadValues(nodeVar, "allowed-values");
            }
        } catch (Exception e) {
            // If the attribute branch throws, both lists fall back to the child elements.
            defaultVars = loadValues(nodeVar, "default-values");
            allowedVars = loadValues(nodeVar, "allowed-values");
        }

        String guid;
        try {
            // guid stays null when absent, and the constructor stores it as udtGuid.
            guid = (nodeVar.getAttribute("guid") != null ? nodeVar.getAttribute("guid") : null);
        } catch (Exception e) {
            guid = null;
        }

        // This constructor sets all allow flags to true, so the parsed flags are written
        // afterwards to override them.
        TemplateVariable myVar = new TemplateVariable(name, guid, required, type, defaultVars, allowedVars, calOffset, description);
        myVar.allowAll = allowAll;
        myVar.allowList = allowList;
        myVar.allowFilter = allowFilter;
        myVar.allowSort = allowSort;

        if (type == VarType.AUTO_SELECT) {
            // Metadata is kept only for AUTO_SELECT and only when non-empty; other types leave it
            // null.
            str = nodeVar.getAttribute("auto-select-metadata") != null ? nodeVar.getAttribute("auto-select-metadata") : "";
            if (str.length() > 0)
                myVar.setAutoMetadata(str);
        }
        return myVar;
    }

    /**
     * Collects values from ./nodeName/value children, each given by its default and default-type
     * attributes. Values that are null, empty or only whitespace are skipped, so the list may be
     * shorter than the number of children.
     */
    private static List<TemplateVariableValue> loadValues(net.evsavo.env.xml.XmlElement2 nodeVar, String nodeName) throws Exception {
        List<TemplateVariableValue> values = new ArrayList<TemplateVariableValue>();
        net.evsavo.env.xml.XmlNodeList listDefault = nodeVar.selectNodes("./" + nodeName + "/value");
        if (listDefault != null) {
            for (Iterator it = listDefault.iterator(); it.hasNext();) {
                net.evsavo.env.xml.XmlElement2 nodeDefault = (net.evsavo.env.xml.XmlElement2)it.next();

                //if no default-type - assume String
                String defValue = (nodeDefault.getAttribute("default") != null ? nodeDefault.getAttribute("default") : "");
                if (isNullOrBlank(defValue))
                    continue;
                String defType = (nodeDefault.getAttribute("default-type") != null
                        ? nodeDefault.getAttribute("default-type") : "");
                // parseDefaultValue may return null for a bad number; the TemplateVariableValue
                // constructor then stores an empty string.
                values.add(new TemplateVariableValue(TemplateVariableValue.ValueKind.LITERAL, parseDefaultValue(defValue, defType)));
            }
        }
        return values;
    }

    /**
     * Type names are matched case-sensitively: "Decimal", "DateTime", "Int16", "Int32" and
     * "Int64", plus lower-case "float", "single" and "double". Unknown or empty types return the
     * string unchanged.
     */
    private static Object parseDefaultValue(String defString, String defType) {
        if (defType.equals("Decimal")) {
            try {
                // DecimalFormat uses the default locale and parses from the start, ignoring
                // trailing text, so in an English locale "1,234.5x" gives BigDecimal 1234.5. Text
                // with no leading number returns null.
                DecimalFormat nf = new DecimalFormat();
                nf.setParseBigDecimal(true);
                BigDecimal decimal = (BigDecimal) nf.parse(defString);
                return decimal;
            } catch (Exception e) {
                Diagnostics.trap();
                return null;
            }
        } else if (defType.equals("DateTime")) {
            try {
                // If the date cannot be converted, the original string is returned instead of
                // null.
                Object date = StringTagFormatter.dataToRaw(defString, "DATE", "", Locale.getDefault());
                return date;
            } catch (Exception e) {
                return defString;
            }
        } else if (defType.equals("Int16") || defType.equals("Int32") || defType.equals("Int64")) {
            try {
                // All three integer widths become a Long; "1.0" or "12a" fails and returns null.
                Long longValue = Long.parseLong(defString);
                return longValue;
            } catch (Exception e) {
                Diagnostics.trap();
                return null;
            }
        } else if (defType.equals("float") || defType.equals("single") ||
                defType.equals("double")) {
            Diagnostics.trap();
            try {
                // The double is autoboxed to a Double.
                double number = Double.parseDouble(defString);
                return number;
            } catch (Exception e) {
                Diagnostics.trap();
                return null;
            }
        } else if (defType.equals("String"))
            return defString;
        else
            // treat unknown types as Strings
            return defString;
    }

    public String getName() {
        return name;
    }

    public String getUdtGuid() {
        return udtGuid;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isAllowAll() {
        return allowAll;
    }

    public boolean isAllowList() {
        return allowList;
    }

    public boolean isAllowFilter() {
        return allowFilter;
    }

    public boolean isAllowSort() {
        return allowSort;
    }

    public VarType getVarType() {
        return varType;
    }
    
    public CalOffset getCalOffset() {
        return calOffset;
    }

    public String getDataSource() {
        return dataSource;
    }

    public String getDesription() {
        return description;
    }

    public String getAutoMetadata() {
        return autoMetadata;
    }

    public void setAutoMetadata(String value) {
        autoMetadata = value;
    }

    public List<TemplateVariableValue> getDefaultValues() {
        return defaultValues;
    }

    public List<TemplateVariableValue> getAllowedValues() {
        return allowedValues;
    }

    /**
     * True for null, empty or whitespace-only text such as " \t". The length test is needed
     * because isBlank returns false for an empty string.
     */
    static boolean isNullOrBlank(String s)
    {
        return (s == null || s.length() == 0 || isBlank(s));
    }
    static boolean isBlank(String s)
    {
        int length = s.length();

        if (length > 0)
        {
            for (int i = 0; i < length; i++)
            {
                if (!Character.isWhitespace(s.charAt(i)))
                { // if any char is not whitespace
                    return false;
                }
            }
            // whole string is whitespaces
            return true;
        }
        else
        { // empty string
            return false;
        }
    }
}
