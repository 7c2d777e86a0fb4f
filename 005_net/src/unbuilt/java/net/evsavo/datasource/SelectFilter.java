/*
 * Models a group of field comparisons that are joined by one connective and can be turned into SQL
 * or XPath operators or readable text. Each nested Filter holds a field name, an integer operator
 * code and a comparison value, and the value's runtime type sets its data type. The outer list
 * keeps the filters in order, and the addAll flag decides whether toString joins them with "and"
 * or "or". The shared opTexts array is read directly by operator code, so the OP_ constants and
 * the array order must stay aligned.
 */
package net.evsavo.datasource;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 A filter to only include data that meets certain criteria.
 */
public class SelectFilter extends SelectBase
{
    /**
     * Kept in insertion order; getFilters returns this same list, so callers who change it change
     * this filter.
     */
    private List         filters  = new ArrayList();
    /**
     * When true, the filters are joined with "and", otherwise with "or"; isAndFilters reports this
     * flag.
     */
    private boolean      addAll;
    /**
     * Shared by every Filter.toString for date values, which it prints as a four-digit year, month
     * and day separated by hyphens.
     */
    private static      SimpleDateFormat dateFormat        = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Read by operator code: index 0 (OP_NONE) holds empty text and index 14 (OP_NOT_LIKE) holds
     * "is not like"; any code outside 0 to 14 throws ArrayIndexOutOfBoundsException in toString
     * and getOpCodeText.
     */
    private static      String[]         opTexts                = new String[]{
        "", "equals", "does not equal", "is greater than", "is greater than or equal to", "is less than",
        "is less than or equal to", "begins with", "does not begin with", "ends with", "does not end with",
        "contains", "does not contain", "is like", "is not like"
    };

    
    public static class Filter 
    {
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

        public static final int       DATA_TYPE_STRING   = 1;
        public static final int       DATA_TYPE_NUMBER   = 2;
        public static final int       DATA_TYPE_DATE     = 3;


        private String fieldName;
        private int opCode;
        /** One of the DATA_TYPE_ values, set from the type of format. */
        private int      dataType;
        /** The value to compare against. */
        private       Object format;

        public Filter(String fieldName, int opCode, Object format)
        {
            this.fieldName = fieldName;
            this.opCode = opCode;
            this.format = format;

            // Picks the data type from the value's runtime class; a null value matches no branch
            // and fails in getClass with a NullPointerException, and a java.util.Date is kept as
            // given rather than converted as in the Date overload.
            if (format instanceof Date)
                dataType = (DATA_TYPE_DATE);
            else if (format instanceof Number)
                dataType = (DATA_TYPE_NUMBER);
            else if (format instanceof String)
                dataType = (DATA_TYPE_STRING);
            else
                throw new IllegalArgumentException("unknown value type: " + format.getClass().getName());
        }

        public Filter(String fieldName, int opCode, String format)
        {
            this.fieldName = fieldName;
            this.opCode = opCode;
            this.dataType = DATA_TYPE_STRING;
            this.format = format;
        }

        public Filter(String fieldName, int opCode, Number format)
        {
            this.fieldName = fieldName;
            this.opCode = opCode;
            this.dataType = DATA_TYPE_NUMBER;
            this.format = format;
        }

        public Filter(String fieldName, int opCode, Date format)
        {
            this.fieldName = fieldName;
            this.opCode = opCode;
            this.dataType = DATA_TYPE_DATE;
            // A plain Date becomes a java.sql.Date with the same millisecond value, so getSqlValue
            // and getValue return the SQL type.
            if (!(format instanceof java.sql.Date))
                format = new java.sql.Date(format.getTime());
            this.format = format;
        }

        public String getFieldName()
        {
            return fieldName;
        }

        public int getOpCode()
        {
            return opCode;
        }

        /**
         * All pattern operators map to like or not like, and getSqlValue adds the wildcards;
         * OP_NONE or any unlisted code throws.
         */
        public String getSqlOpCode()
        {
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
                case OP_BEGIN_WITH:
                case OP_END_WITH:
                case OP_CONTAINS:
                case OP_LIKE:
                    return "like";

                case OP_NOT_BEGIN_WITH:
                case OP_NOT_END_WITH:
                case OP_NOT_CONTAINS:
                case OP_NOT_LIKE:
                    return "not like";
            }
            throw new IllegalArgumentException("unknown opcode " + opCode);
        }

        /**
         * Only the six comparison operators have XPath forms; the pattern operators and OP_NONE
         * throw IllegalArgumentException.
         */
        public String getXpathOpCode()
        {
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
            }
            throw new IllegalArgumentException("unknown opcode " + opCode);
        }

        /**
         * Numbers and dates are returned unchanged. For strings, "abc" becomes "abc%" with
         * OP_BEGIN_WITH, "%abc" with OP_END_WITH and "%abc%" with OP_CONTAINS. OP_LIKE and the
         * comparison operators keep the text exactly as given.
         */
        public Object getSqlValue()
        {
            if (dataType != DATA_TYPE_STRING)
                return format;
            switch (opCode)
            {
                case OP_BEGIN_WITH:
                case OP_NOT_BEGIN_WITH:
                    return format.toString() + '%';
                case OP_END_WITH:
                case OP_NOT_END_WITH:
                    return '%' + format.toString();
                case OP_CONTAINS:
                case OP_NOT_CONTAINS:
                    return '%' + format.toString() + '%';
            }
            return format;
        }

        public Object getValue()
        {
            return format;
        }

        public String getValueAsString()
        {
            return format.toString();
        }

        /**
         * Throws ClassCastException unless the value is a Number.
         */
        public Number getValueAsNumber()
        {
            return (Number) format;
        }

        /**
         * Throws ClassCastException unless the value is a Date.
         */
        public Date getValueAsDate()
        {
            return (Date) format;
        }

        /**
         * For example, field "age" with OP_GREATER_THAN and number 5 gives "age is greater than
         * 5"; string and date values are wrapped in single quotes.
         */
        public String toString()
        {
            switch (dataType)
            {
                case DATA_TYPE_STRING:
                    return fieldName + ' ' + opTexts[opCode] + " '" + getValueAsString() + '\'';
                case DATA_TYPE_NUMBER:
                    return fieldName + ' ' + opTexts[opCode] + ' ' + getValueAsNumber();
                case DATA_TYPE_DATE:
                    return fieldName + ' ' + opTexts[opCode] + " '" + dateFormat.format(getValueAsDate()) + '\'';
            }
            return super.toString();
        }
    }

    /**
     * Starts with no filters and addAll false, so toString returns "" and any filters added later
     * are joined with "or".
     */
    public SelectFilter(int localId)
    {
        super(localId);
    }

    public SelectFilter(int localId, String label, Filter[] filters, boolean addAll)
    {
        super(localId, label);
        // Copies the array's elements into the list, so later changes to the array are not seen
        // here.
        this.filters.addAll(Arrays.asList(filters));
        this.addAll = addAll;
    }

    public boolean isAndFilters()
    {
        return addAll;
    }

    public int getNumFilters()
    {
        return filters.size();
    }

    public List getFilters()
    {
        return filters;
    }

    /**
     * Puts the connective only between filters: two filters with addAll true give "a equals 'x'
     * and b is less than 3".
     */
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        for (int j = 0; j < filters.size(); j++)
        {
            buf.append(filters.get(j));
            if (j < filters.size() - 1)
                buf.append(addAll ? " and " : " or ");
        }
        return buf.toString();
    }

    /**
     * Maps each code through opTexts in order, so {1, 11} gives {"equals", "contains"}.
     */
    public static String[] getOpCodeText(int[] opCodes)
    {
        List list = new ArrayList();
        for (int j = 0; j < opCodes.length; j++)
            list.add(opTexts[opCodes[j]]);
        return (String[]) list.toArray(new String[list.size()]);
    }

    public static String getOpCodeText(int opCode)
    {
        return opTexts[opCode];
    }
}
