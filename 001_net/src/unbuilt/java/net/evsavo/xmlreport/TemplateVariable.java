/*
 * Models one template variable (name, guid, type, allow flags, default and allowed values, date
 * offset, data source) and builds such objects from the template-vars element of an autotag XML
 * document. FromXml walks each var child and hands it to SingleFromXml. SingleFromXml reads
 * attributes, treating absent ones as empty text, maps the type and cal-offset attributes to
 * enums, and turns either a default attribute or default-values/allowed-values children into lists
 * of LITERAL TemplateVariableValue objects through parseValue. Both copy constructors share the
 * source's value lists rather than copying them, so a change to one list shows in both variables.
 */
package net.evsavo.xmlreport;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.evsavo.datasource.DatasetBase;
import net.evsavo.env.Checks;
import net.evsavo.env.xml.DomElement;
import net.evsavo.env.xml.NodeList;

public class TemplateVariable {

    /**
     * In the XML, NUMBER maps to INTEGER or FLOAT, AUTO-SELECT maps to AUTO_SELECT, and any
     * unrecognised type maps to TEXT.
     */
    public enum VarType { BOOLEAN, CURRENCY, DATE, INTEGER, FLOAT, SELECT, TEXT, AUTO_SELECT};
    /**
     * numVal matches the number read from the cal-offset attribute, but SingleFromXml maps 1 to 6
     * through an explicit switch and does not look up numVal.
     */
    public enum CalOffset {
        FIXED(1), TODAY(2), START_OF_WEEK(3), START_OF_MONTH(4), START_OF_QUARTER(5), START_OF_YEAR(6);
        public int getNumVal() {
            return numVal;
        }

        int numVal;
        CalOffset(int i) { numVal = i; }
    }

    private String name;
    private String udtGuid;
    private boolean required;
    private boolean allowAll;
    private boolean allowList;
    private boolean allowFilter;
    private boolean allowSort;
    private VarType varType;
    /**
     * The Object-default constructors always create both lists. The Iterable constructors keep
     * whatever they are given, null included.
     */
    private List<TemplateVariableValue> defaultValues;
    private List<TemplateVariableValue> allowedValues;
    private CalOffset calOffset;
    private String description;
    private String dataSource;
    /**
     * Set only by the constructors that take a DatasetBase and by the copy constructors; every
     * other path leaves it null.
     */
    private DatasetBase dataset;
    /**
     * SingleFromXml sets this only for AUTO_SELECT variables whose auto-select-metadata attribute
     * is non-empty.
     */
    private String autoMetadata;

    /**
     * Turns all four allow flags on. A non-null defaultValue becomes one LITERAL entry, and null
     * gives an empty list. dataSource and dataset stay null.
     */
    public TemplateVariable(String vName, String vUdtGuid, boolean vRequired,
                            TemplateVariable.VarType varType, Object defaultValue, CalOffset calOffset, String description) {
        // Chained assignment, evaluated right to left: allowList becomes true, and each earlier
        // field takes the value of the one to its right, so all four end up true.
        this.allowFilter = allowAll = allowSort = allowList = true;
        this.name = vName;
        this.udtGuid = vUdtGuid;
        this.required = vRequired;
        this.varType = varType;
        if (defaultValue == null)
            defaultValues = new ArrayList<TemplateVariableValue>();
        else
        {
            defaultValues = new ArrayList<TemplateVariableValue>();
            defaultValues.add(new TemplateVariableValue(TemplateVariableValue.VALUE_REFERENCE.LITERAL, defaultValue));
        }
        allowedValues = new ArrayList<TemplateVariableValue>();
        this.calOffset = calOffset;
        this.description = description;
    }

    /**
     * The caller chooses each allow flag. calOffset is always FIXED because no offset parameter
     * exists.
     */
    public TemplateVariable(String vName, String vUdtGuid, boolean vRequired,
                            boolean allowAll, boolean allowList, boolean allowFilter, boolean allowSort,
                            VarType varType, Object defaultValue, String description, String dataSourceName, DatasetBase dataset) {
        this.allowAll = allowAll;
        this.allowFilter = allowFilter;
        this.allowList = allowList;
        this.allowSort = allowSort;
        this.name = vName;
        this.udtGuid = vUdtGuid;
        this.required = vRequired;
        this.varType = varType;
        if (defaultValue == null)
            defaultValues = new ArrayList<TemplateVariableValue>();
        else
        {
            defaultValues = new ArrayList<TemplateVariableValue>();
            defaultValues.add(new TemplateVariableValue(TemplateVariableValue.VALUE_REFERENCE.LITERAL, defaultValue));
        }
        allowedValues = new ArrayList<TemplateVariableValue>();
        this.calOffset = CalOffset.FIXED;
        this.description = description;
        this.dataSource = dataSourceName;
        this.dataset = dataset;
    }

    /**
     * Each Iterable must be an ArrayList or null. Any other Iterable, such as a LinkedList, fails
     * the raw cast with ClassCastException. Element types are not checked.
     */
    public TemplateVariable(String vName, String vUdtGuid, boolean vRequired,
                            TemplateVariable.VarType varType, Iterable defaultValues, Iterable allowedValues,
                            CalOffset calOffset, String description) {
        this.allowFilter = allowAll = allowSort = allowList = true;
        this.name = vName;
        this.udtGuid = vUdtGuid;
        this.required = vRequired;
        this.varType = varType;
        this.defaultValues = (ArrayList<TemplateVariableValue>) defaultValues;
        this.allowedValues = (ArrayList<TemplateVariableValue>) allowedValues;
        this.calOffset = calOffset;
        this.description = description;
    }

    /**
     * Combines caller-chosen flags with the ArrayList-or-null precondition of the Iterable
     * constructor above; calOffset is fixed at FIXED.
     */
    public TemplateVariable(String vName, String vUdtGuid, boolean vRequired,
                            boolean allowAll, boolean allowList, boolean allowFilter, boolean allowSort,
                            VarType varType, Iterable defaultValues, Iterable allowedValues, String description, String dataSourceName, DatasetBase dataset) {
        this.allowAll = allowAll;
        this.allowList = allowList;
        this.allowFilter = allowFilter;
        this.allowSort = allowSort;
        this.name = vName;
        this.udtGuid = vUdtGuid;
        this.required = vRequired;
        this.varType = varType;
        this.defaultValues = (ArrayList<TemplateVariableValue>) defaultValues;
        this.allowedValues = (ArrayList<TemplateVariableValue>) allowedValues;
        this.calOffset = CalOffset.FIXED;
        this.description = description;
        this.dataSource = dataSourceName;
        this.dataset = dataset;
    }

    /**
     * Copies every field except the name from source. The two value lists are shared with source,
     * not duplicated.
     */
    public TemplateVariable(String vName, TemplateVariable source) {
        this.name = vName;
        this.udtGuid = source.getUdtGuid();
        this.required = source.isRequired();
        this.allowAll = source.isAllowAll();
        this.allowList = source.isAllowList();
        this.allowFilter = source.isAllowFilter();
        this.allowSort = source.isAllowSort();
        this.varType = source.getVarType();
        this.defaultValues = source.defaultValues;
        this.allowedValues = source.allowedValues;
        this.calOffset = source.getCalOffset();
        this.description = source.description;
        this.dataSource = source.getDataSource();
        this.dataset = source.getDataSet();
        this.autoMetadata = source.getAutoMetadata();
    }

    /**
     * Same as the renaming copy constructor, but keeps source's name.
     */
    public TemplateVariable(TemplateVariable source)
    {
        this.name = source.getName();
        this.udtGuid = source.getUdtGuid();
        this.required = source.isRequired();
        this.allowAll = source.isAllowAll();
        this.allowList = source.isAllowList();
        this.allowFilter = source.isAllowFilter();
        this.allowSort = source.isAllowSort();
        this.varType = source.getVarType();
        this.defaultValues = source.defaultValues;
        this.allowedValues = source.allowedValues;
        this.calOffset = source.getCalOffset();
        this.description = source.description;
        this.dataSource = source.getDataSource();
        this.dataset = source.getDataSet();
        this.autoMetadata = source.getAutoMetadata();
    }
    /**
     * Returns an empty list when node has no template-vars child or no var children; otherwise it
     * returns one TemplateVariable per var, in iterator order. An exception from SingleFromXml,
     * such as a non-numeric cal-offset, propagates, and no partial list is returned.
     */
    public static ArrayList FromXml( DomElement node ) throws Exception {

        // The relative path only matches a direct child of node.
        DomElement vars = (DomElement) node.selectNode( "./template-vars" );
        if( vars == null )
            return new ArrayList<TemplateVariable>();

        ArrayList<TemplateVariable> variables = new ArrayList<TemplateVariable>();

        NodeList varList = vars.selectNodeList("./var");
        if( varList != null ) {
            Iterator iterator1 = varList.iterator();
            for (; iterator1.hasNext(); ) {
                DomElement nodeVar = (DomElement) iterator1.next();
                TemplateVariable var = SingleFromXml(nodeVar);
                variables.add(var);
            }
        }

        return variables;
    }

    /**
     * Builds one variable from a var element. It derives flags, type and offset from attributes,
     * then the value lists, then applies the XML flags over the all-true defaults of the
     * constructor it calls.
     */
    public static TemplateVariable SingleFromXml( DomElement node ) throws Exception
    {
        // Each attribute is read twice, once for the null check and once for use. An absent
        // attribute becomes "", so the equals calls below never see null.
        String name = (node.getAttributeValueOf("name") != null )?node.getAttributeValueOf("name"):"";
        String description = (node.getAttributeValueOf("description") != null )?node.getAttributeValueOf("description"):"";

        // required is true only for the exact lower-case text "true"; "TRUE" or "1" give false.
        // An allow flag is false only for "false", so a missing one stays true.
        boolean required = ((node.getAttributeValueOf("required") != null )?node.getAttributeValueOf("required"):"").equals("true");
        boolean allowAll = !((node.getAttributeValueOf("allow-all") != null )?node.getAttributeValueOf("allow-all"):"").equals("false");
        boolean allowList = !((node.getAttributeValueOf("allow-list") != null )?node.getAttributeValueOf("allow-list"):"").equals("false");
        boolean allowFilter = !((node.getAttributeValueOf("allow-filter") != null )?node.getAttributeValueOf("allow-filter"):"").equals("false");
        boolean allowSort = !((node.getAttributeValueOf("allow-sort") != null )?node.getAttributeValueOf("allow-sort"):"").equals("false");

        // Matching is case-sensitive: "date" or "Number" fall through to TEXT.
        String type = (node.getAttributeValueOf("type") != null )?node.getAttributeValueOf("type"):"";
        VarType varType;
        // Stays FIXED unless a DATE variable has a cal-offset from 1 to 6. Other numbers, such as
        // 9, hit the empty default branch and keep FIXED.
        CalOffset calOffset = CalOffset.FIXED;
        if( type.equals("CURRENCY") )
            varType = VarType.CURRENCY;
        else if( type.equals("DATE") ) {
            varType = VarType.DATE;
            String calOffsetTypeNum = (node.getAttributeValueOf("cal-offset") != null )?node.getAttributeValueOf("cal-offset"):"";
            if( isNullOrBlank( calOffsetTypeNum ) == false ) {
                // Integer.parseInt throws NumberFormatException for values like " 2" or "two".
                // Nothing here catches it, so it propagates out of SingleFromXml and FromXml.
                switch (Integer.parseInt(calOffsetTypeNum)) {
                    case 1 :  calOffset = CalOffset.FIXED; break;
                    case 2 :  calOffset = CalOffset.TODAY; break;
                    case 3 :  calOffset = CalOffset.START_OF_WEEK; break;
                    case 4 :  calOffset = CalOffset.START_OF_MONTH; break;
                    case 5 :  calOffset = CalOffset.START_OF_QUARTER; break;
                    case 6 :  calOffset = CalOffset.START_OF_YEAR; break;
                    default:
                }
            }

        } else if( type.equals("NUMBER") ) {
            // Only "0", an absent, empty or whitespace-only value gives INTEGER; "00" or "0.0" gives FLOAT.
            String decimals = (node.getAttributeValueOf("decimal") != null )?node.getAttributeValueOf("decimal"):"";
            if( isNullOrBlank( decimals ) || decimals.equals("0") )
                varType = VarType.INTEGER;  // it is an integer
            else
                varType = VarType.FLOAT;  // there are decimals so it is a float.
        } else if( type.equals("SELECT") )
            varType = VarType.SELECT;
        else if( type.equals("AUTO-SELECT") )
            varType = VarType.AUTO_SELECT;
        else
            varType = VarType.TEXT;  // "TEXT" or ""


        // These are raw List types because the child-list overload of SingleFromXml returns a raw
        // List.
        List defaultValues;
        List allowedValues;
        // A non-blank default attribute takes precedence over the child lists; allowedValues is
        // then empty even when allowed-values children exist. If this branch throws, both lists
        // are read from the children instead.
        try {
            String defaultString = (node.getAttributeValueOf("default") != null )?node.getAttributeValueOf("default"):"";
            if( isNullOrBlank( defaultString ) == false ) {
                String defaultType = (node.getAttributeValueOf("default-type") != null )?node.getAttributeValueOf("default-type"):"";
                defaultValues = new ArrayList<TemplateVariableValue>();
                defaultValues.add(new TemplateVariableValue(TemplateVariableValue.VALUE_REFERENCE.LITERAL, parseValue(defaultString, defaultType)));
                allowedValues = new ArrayList<TemplateVariableValue>();
            } else {
                defaultValues = SingleFromXml( node, "default-values");
                allowedValues = SingleFromXml( node, "allowed-values");
            }
        } catch( Exception ex ) {
            // These calls are inside the catch block, so an exception they throw propagates to the
            // caller.
            defaultValues = SingleFromXml( node, "default-values");
            allowedValues = SingleFromXml( node, "allowed-values");
        }

        // Unlike the other attributes, guid stays null when it is absent instead of becoming "".
        String guid = null;
        try {
            guid = (node.getAttributeValueOf("guid") != null )?node.getAttributeValueOf("guid"):null;
        }catch( Exception ex ) {

        }
        // The constructor sets all allow flags to true; the next four lines replace them with the
        // values read from the XML.
        TemplateVariable variable = new TemplateVariable(name, guid, required, varType, defaultValues, allowedValues, calOffset, description );
        variable.allowAll = allowAll;
        variable.allowList = allowList;
        variable.allowFilter = allowFilter;
        variable.allowSort = allowSort;
        if( varType == VarType.AUTO_SELECT )
        {
            String metadata = ((node.getAttributeValueOf("auto-select-metadata") != null )?node.getAttributeValueOf("auto-select-metadata"):"");
            // Only the length is checked, so whitespace-only metadata is still stored.
            if( metadata.length() > 0 ) {
                variable.setAutoMetadata( metadata );
            }
        }
        return variable;
    }

    /**
     * Each value child of the tagName child adds one LITERAL, parsed from its default and default-type attributes, in
     * document order. Whitespace-only defaults are skipped.
     */
    private static List SingleFromXml( DomElement node, String tagName ) throws Exception
    {
        // A raw ArrayList, so the ArrayList cast in the Iterable constructors succeeds on it.
        List values = new ArrayList();

        // Reads only value elements under a direct tagName child. A null NodeList or no matches
        // gives an empty list.
        NodeList valueSet = node.selectNodeList("./" + tagName + "/value");
        if( valueSet != null )
        {
            Iterator iterator1 = valueSet.iterator();
            for(; iterator1.hasNext(); )
            {
                DomElement valueNode = (DomElement) iterator1.next();
                String defaultValue = (valueNode.getAttributeValueOf("default") != null )?valueNode.getAttributeValueOf("default"):"";
                if( isNullOrBlank( defaultValue ) == false )
                {
                    String valueType = (valueNode.getAttributeValueOf("default-type") != null )?valueNode.getAttributeValueOf("default-type"):"";
                    values.add(new TemplateVariableValue(TemplateVariableValue.VALUE_REFERENCE.LITERAL, parseValue(defaultValue, valueType)));
                }
            }
        }
        return values;
    }

    /**
     * Converts data according to the type name in dataType, matched case-sensitively. Decimal
     * gives a BigDecimal, Int64 a Long, and double a Double. Int16, Int32, float, single, String
     * and any unknown name return the text unchanged. A failed conversion returns null, which
     * TemplateVariableValue then stores as "".
     */
    private  static Object parseValue( String data, String dataType)
    {
        if( dataType.equals("Decimal"))
        {
            try {
                // DecimalFormat uses the default locale's separators and stops at the first
                // character it cannot use. In an English locale "1,234.5" gives 1234.5, and
                // "12abc" gives 12.
                DecimalFormat decimalToString = new DecimalFormat();
                decimalToString.setParseBigDecimal( true );
                BigDecimal parsedValue =  (BigDecimal)(decimalToString.parse( data ));
                return parsedValue;

            } catch( Exception ex ) {
                Checks.trap();
                return null;
            }
        } else if( dataType.equals("DateTime")) {
            try {
                // The text is used as a date pattern, not parsed as a date. The result is a
                // SimpleDateFormat built from it, and a pattern the class rejects makes this
                // branch return null.
                SimpleDateFormat dateTime = new SimpleDateFormat( data );
                return dateTime;
            } catch( Exception ex ) {
                Checks.trap();
                return null;
            }
        } else if( dataType.equals( "Int16") || dataType.equals("Int32")) {
            // Int16 and Int32 values are kept as the raw string, not as numbers.
            return  data;
        } else if( dataType.equals( "Int64") ) {
            try {
                // Long.parseLong accepts only an optionally signed integer: "42" gives 42L, while
                // "4.2" or " 42" give null.
                return Long.parseLong( data );
            } catch( Exception ex ) {
                Checks.trap();
                return null;
            }
        } else if( dataType.equals("float") || dataType.equals("single") ) {
            return  data;
        }else if( dataType.equals("double")) {
            // Checks.trap runs for every double value, before the parse, not only when parsing
            // fails.
            Checks.trap();
            try {
                // Double.parseDouble trims leading and trailing whitespace, so " 1.5 " gives 1.5.
                return Double.parseDouble( data );
            } catch( Exception ex ) {
                Checks.trap();
                return null;
            }
        } else if( dataType.equals("String")) {
            return data;
        }
        return data;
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

    public DatasetBase getDataSet() {
        return dataset;
    }

    /**
     * When the variable came from SingleFromXml, this returns "" if the description attribute was
     * absent.
     */
    public String getDesription()
    {
        return description;
    }

    public String getAutoMetadata() {
        return autoMetadata;
    }

    public void setAutoMetadata(String value) {
        autoMetadata = value;
    }

    /**
     * Returns the live list, which may be shared with copies made through the copy constructors.
     */
    public List<TemplateVariableValue> getDefaultValues() {
        return defaultValues;
    }

    public List<TemplateVariableValue> getAllowedValues() {
        return allowedValues;
    }
    /**
     * True for null, an empty string or an all-whitespace string.
     */
    static boolean isNullOrBlank(String str)
    {
        if( str == null )
            return true;

        // The length check is needed because isBlank returns false for an empty string.
        return str.length() == 0 || isBlank( str );

    }

    /**
     * True only for a non-empty string whose characters all satisfy Character.isWhitespace; ""
     * gives false.
     */
    static boolean isBlank( String str )
    {
        int len = str.length();
        if(len > 0)
        {
            for(int i =0; i<len; i++)
            {
                if( Character.isWhitespace( str.charAt(i ) ) == false )
                    return false;
            }
            return true;
        }
        return false;
    }
}
