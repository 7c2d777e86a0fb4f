/*
 * Holds a list of field comparisons and whether they are combined with "and" or "or", and renders
 * them as English text for display. Each nested Filter keeps a field name, an opcode, a value and
 * a data type taken from the value's class. A query builder reads the SQL operator from
 * getSqlOpCode and the matching value from getSqlValue, or reads the XPath operator from
 * getXpathOpCode. The static compareText array is indexed by the same OP_* numbers, so the display
 * text and the opcodes must stay in the same order.
 */
package net.evsavo.datasource;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Holds a set of filters, combined either with "and" or with "or".
 */
public class SelectFilter extends SelectBase
{
    /**
     * The list of Filters.
     */
    private List filters = new ArrayList();

    /**
     * Chooses the separator in toString: true joins the filters with " and ", false (the default
     * for the queryId-only constructor) with " or ".
     */
    private boolean andFilters;

    // formats dates for display
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Codes for compare to display.
     */
    private static String [] compareText = { "", "equals", "does not equal", "is greater than", "is greater than or equal to", "is less than", "is less than or equal to", "begins with", "does not begin with", "ends with", "does not end with", "contains", "does not contain", "is like", "is not like" };

    /**
     * Create a Filter object with no filters.
     *
     * @param queryId The reference number of filter.
     */
    public SelectFilter(final int queryId)
    {
        // Leaves the filter list empty and andFilters false, so toString returns "" until filters
        // are added through getFilters().
        super(queryId);
    }

    /**
     * Create a Filter object from a list of filters.
     *
     * @param queryId The reference number of filter.
     * @param queryName The name of the filter.
     * @param filters The list of filter comparisons.
     * @param andFilters true iff filters or ANDed (rather than ORed).
     */
    public SelectFilter(final int queryId, final String queryName, final Filter[] filters, boolean andFilters)
    {
        super(queryId, queryName);
        // Copies the array's elements into the owned list, so replacing array slots later does not
        // change this filter; a null array throws NullPointerException.
        this.filters.addAll(Arrays.asList(filters));
        this.andFilters = andFilters;
    }

    /**
     * @return the andFilters
     */
    public boolean isAndFilters()
    {
        return andFilters;
    }

    /**
     * @return the number of filters.
     */
    public int getNumFilters()
    {
        // Counts the live list, so it includes any filters added through getFilters().
        return filters.size();
    }

    /**
     * @return the filters
     */
    public List getFilters()
    {
        // Returns the internal list itself, not a copy, so callers can add or remove filters and
        // change what toString and getNumFilters report.
        return filters;
    }

    /**
     * Returns the filters joined with " and " or " or ".
     *
     * @return the Filter as a formatted string.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        // The separator is written only between items: two filters with andFilters true give "a
        // equals 'x' and b is greater than 5", one filter gives just its own text, and an empty
        // list gives "".
        for (int i = 0; i < filters.size(); i++)
        {
            // StringBuffer.append(Object) calls Filter.toString, so each item is rendered in the
            // English form built there.
            sb.append(filters.get(i));
            if (i < filters.size() - 1)
                sb.append(andFilters ? " and " : " or ");
        }

        return sb.toString();
    }

    /**
     * Returns the display text of the given opcodes, ready to put in a combo box.
     *
     * @param dataTypes The opcodes to describe (see Filter).
     *
     * @return the display text of each opcode.
     */
    public static String[] getOpCodeText(int[] dataTypes)
    {
        List list = new ArrayList();
        // Each element is used directly as an index into compareText: {1, 11} gives {"equals",
        // "contains"}, and any value outside 0 to 14 throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < dataTypes.length; i++)
            list.add(compareText[dataTypes[i]]);
        return (String[]) list.toArray(new String[list.size()]);
    }

    /**
     * Return the text description of an opcode.
     *
     * @param opCode the operator code.
     *
     * @return the display text.
     */
    public static String getOpCodeText(int opCode)
    {
        // Same lookup as above for one code; OP_NONE (0) maps to the empty string.
        return compareText[opCode];
    }

    /**
     * This object is a filter used in a SQL clause (between the where and any order by.) We keep this in a
     * form that can be transalated to a real SQL WHERE clause or an xpath comparison.
     *
     */
    public static class Filter
    {
        /**
         * The OP_* values double as indexes into SelectFilter.compareText: OP_CONTAINS is 11, and
         * compareText[11] is "contains".
         */
        public static final int OP_NONE = 0;
        public static final int OP_EQUALS = 1;
        public static final int OP_NOT_EQUALS = 2;
        public static final int OP_GREATER_THAN = 3;
        public static final int OP_GREATER_THAN_OR_EQUAL = 4;
        public static final int OP_LESS_THAN = 5;
        public static final int OP_LESS_THAN_OR_EQUAL = 6;
        public static final int OP_BEGIN_WITH = 7;
        public static final int OP_NOT_BEGIN_WITH = 8;
        public static final int OP_END_WITH = 9;
        public static final int OP_NOT_END_WITH = 10;
        public static final int OP_CONTAINS = 11;
        public static final int OP_NOT_CONTAINS = 12;
        public static final int OP_LIKE = 13;
        public static final int OP_NOT_LIKE = 14;
        /**
         * DATA_TYPE_* values are assigned by the constructors from the value's class and select
         * the branch in toString and getSqlValue.
         */
        public static final int DATA_TYPE_STRING = 1;
        public static final int DATA_TYPE_NUMBER = 2;
        public static final int DATA_TYPE_DATE = 3;

        /**
         * The name of the field (the column name or the traversal path to the field.)
         */
        private String fieldName;

        /**
         * The op code comparing fieldName to value.
         */
        private int opCode;

        /**
         * The value the field is compared against.
         */
        private Object value;

        /**
         * The data type of the value (DATA_TYPE_*), string, number or date.
         */
        private int type;

        /**
         * Create a new instance of a Filter. The type of <code>value</code> should match the datatype.
         *
         * @param fieldName The name of the field (the column name or the traversal path to the field.)
         * @param opCode The op code comparing fieldName to value.
         * @param value The value the field is compared against.
         */
        public Filter(final String fieldName, final int opCode, final Object value)
        {
            // Java picks the String, Number or Date constructor when the argument's static type
            // matches, so this one runs only for arguments typed as Object.
            super();
            this.fieldName = fieldName;
            this.opCode = opCode;
            this.value = value;
            // Checks Date first, then Number, then String. A Date is stored as given here, unlike
            // the Date constructor, which converts to java.sql.Date.
            if (value instanceof Date)
                this.type = DATA_TYPE_DATE;
            else if (value instanceof Number)
                this.type = DATA_TYPE_NUMBER;
            else if (value instanceof String)
                this.type = DATA_TYPE_STRING;
            else
                throw new IllegalArgumentException("unknown value type: " + value.getClass().getName());
        }

        /**
         * Create a new instance of a Filter, comparing a string to a string.
         *
         * @param fieldName The name of the field (the column name or the traversal path to the field.)
         * @param opCode The op code comparing fieldName to value.
         * @param value The value the field is compared against.
         */
        public Filter(final String fieldName, final int opCode, final String value)
        {
            super();
            this.fieldName = fieldName;
            this.opCode = opCode;
            // The type is fixed by the parameter type, so a null String is accepted and stored as
            // a string filter.
            this.type = DATA_TYPE_STRING;
            this.value = value;
        }

        /**
         * Create a new instance of a Filter, comparing a number to a number.
         *
         * @param fieldName The name of the field (the column name or the traversal path to the field.)
         * @param opCode The op code comparing fieldName to value.
         * @param value The value the field is compared against.
         */
        public Filter(final String fieldName, final int opCode, final Number value)
        {
            super();
            this.fieldName = fieldName;
            this.opCode = opCode;
            this.type = DATA_TYPE_NUMBER;
            this.value = value;
        }

        /**
         * Create a new instance of a Filter, comparing a date to a date.
         *
         * @param fieldName The name of the field (the column name or the traversal path to the field.)
         * @param opCode The op code comparing fieldName to value.
         * @param value The value the field is compared against.
         */
        public Filter(final String fieldName, final int opCode, final Date value)
        {
            super();
            this.fieldName = fieldName;
            this.opCode = opCode;
            this.type = DATA_TYPE_DATE;
            // Keeps a java.sql.Date as is, otherwise converts from the millisecond value; a null
            // date throws NullPointerException at getTime().
            this.value = value instanceof java.sql.Date ? value : new java.sql.Date(value.getTime());
        }

        /**
         * @return the fieldName
         */
        public String getFieldName()
        {
            return fieldName;
        }

        /**
         * @return the opCode
         */
        public int getOpCode()
        {
            return opCode;
        }

        /**
         * @return the opCode formatted for SQL.
         */
        public String getSqlOpCode()
        {
            // OP_NONE (0) and any code above 14 reach the default branch and throw.
            switch (opCode)
            {
                case OP_EQUALS:
                    return "=";
                case OP_NOT_EQUALS:
                    return "!=";
                case OP_GREATER_THAN:
                    return ">";
                case OP_GREATER_THAN_OR_EQUAL:
                    return ">=";
                case OP_LESS_THAN:
                    return "<";
                case OP_LESS_THAN_OR_EQUAL:
                    return "<=";
                // The begin, end and contains forms all become "like"; the wildcards that make
                // them differ are added by getSqlValue, so the two methods must be used together.
                case OP_BEGIN_WITH:
                case OP_END_WITH:
                case OP_CONTAINS:
                    return "like";
                case OP_NOT_BEGIN_WITH:
                case OP_NOT_END_WITH:
                case OP_NOT_CONTAINS:
                    return "not like";
                case OP_LIKE:
                    return "like";
                case OP_NOT_LIKE:
                    return "not like";
                default:
                    throw new IllegalArgumentException("unknown opcode " + opCode);
            }
        }

        /**
         * @return the opcode formatted for an xpath query.
         */
        public String getXpathOpCode()
        {
            // Only the six plain comparisons have an XPath form; every pattern opcode (7 to 14)
            // and OP_NONE throws IllegalArgumentException.
            switch (opCode)
            {
                case OP_EQUALS:
                    return "=";
                case OP_NOT_EQUALS:
                    return "!=";
                case OP_GREATER_THAN:
                    return ">";
                case OP_GREATER_THAN_OR_EQUAL:
                    return ">=";
                case OP_LESS_THAN:
                    return "<";
                case OP_LESS_THAN_OR_EQUAL:
                    return "<=";
                default:
                    throw new IllegalArgumentException("unknown opcode " + opCode);
            }
        }

        /**
         * @return the value formatted for SQL (string values get the like wildcards).
         */
        public Object getSqlValue()
        {
            // Numbers and dates are returned unchanged whatever the opcode; only string values get
            // wildcards.
            if (type != DATA_TYPE_STRING)
                return value;
            switch (opCode)
            {
                // Example: value "abc" gives "abc%" for begin-with, "%abc" for end-with and
                // "%abc%" for contains, matching the "like" or "not like" from getSqlOpCode.
                case OP_BEGIN_WITH:
                case OP_NOT_BEGIN_WITH:
                    return value.toString() + '%';
                case OP_END_WITH:
                case OP_NOT_END_WITH:
                    return "%" + value.toString();
                case OP_CONTAINS:
                case OP_NOT_CONTAINS:
                    return "%" + value.toString() + '%';
                // LIKE and NOT LIKE pass the value through untouched, so the caller supplies its
                // own wildcards.
                case OP_LIKE:
                case OP_NOT_LIKE:
                default:
                    return value;
            }
        }

        /**
         * @return the value
         */
        public Object getValue()
        {
            return value;
        }

        /**
         * @return the value as a string.
         */
        public String getValueAsString()
        {
            // Throws NullPointerException when a null string was stored through the String
            // constructor.
            return value.toString();
        }

        /**
         * @return the value as a number.
         */
        public Number getValueAsNumber()
        {
            // Throws ClassCastException unless the stored value is a Number, so check
            // getValueAsNumber against the type first.
            return (Number)value;
        }

        /**
         * @return the value as a date.
         */
        public Date getValueAsDate()
        {
            // Values from the Date constructor are java.sql.Date, which is a subclass of Date, so
            // the cast succeeds.
            return (Date)value;
        }

        /**
         * Print this record in normal English (used for debugging.)
         *
         * @return this record in normal English.
         */
        public String toString()
        {
            // Strings and dates are quoted and numbers are not; for example, ("age", OP_LESS_THAN,
            // 5) gives "age is less than 5".
            switch (type)
            {
                case DATA_TYPE_STRING:
                    return fieldName + ' ' + SelectFilter.compareText[opCode] + " '" + getValueAsString() + '\'';
                case DATA_TYPE_NUMBER:
                    return fieldName + ' ' + SelectFilter.compareText[opCode] + ' ' + getValueAsNumber();
                case DATA_TYPE_DATE:
                    // Dates are formatted with the shared yyyy-MM-dd formatter.
                    return fieldName + ' ' + SelectFilter.compareText[opCode] + " '" + sdf.format(getValueAsDate()) + '\'';
                // Only reached if type is outside 1 to 3, which no constructor sets, because the
                // Object constructor throws first.
                default:
                    return super.toString();
            }
        }
    }
}
