package net.evsavo.datasource;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * <P>A Select Variable - acts like or mimics the functionality of a 'select' command. Could have been called a SelectWhere.</p>
 */
public class SelectVariable extends SelectBase {

    /**
     * The list of filters which can be applied 'and'/'or'.
     */
    private List filters = new ArrayList();

    /**
     * Should the filters above be joined with 'and' or 'or'. true=and.
     */
    private boolean andFilters;

    /**
     * Creates a new instance of SelectVariable
     * <p/>
     * - SELECT
     *
     * @param sort One of the SORT values.
     */
    public SelectVariable(int sort) {
        // Creates an instance with no filters, andFilters false and a null varName.
        super(sort);
    }

    /**
     * Creates a new instance of SelectVariable
     * <p/>
     * - SELECT
     *
     * @param sort        One of the SORT values.
     * @param varName     Design variable name if known, otherwise empty.
     * @param filters     The list of filters which can be applied.
     * @param andFilters  True if filters should be joined by 'and', false if 'or'.
     */
    public SelectVariable(int sort, String varName, Filter[] filters, boolean andFilters) {
        super(sort, varName);

        // The filters are copied into this object's own list, so later changes to the caller's
        // array do not affect it. A null array throws NullPointerException.
        for (int i = 0; i < filters.length; i++)
            this.filters.add(filters[i]);
        this.andFilters = andFilters;
    }


    /**
     * Get a boolean saying if the filters are to be joined by 'and'.
     *
     * @return true if filters are joined with 'and', false if with 'or'.
     */
    public boolean isAndFilters() {
        return andFilters;
    }

    /**
     * Return the number of Filter objects.
     * <p/>
     * - EXECUTE
     *
     * @return The number of Filter objects.
     */
    public int getNumFilters() {
        // getFilter accepts indexes 0 to this count minus one. Any other index throws
        // IndexOutOfBoundsException.
        return filters.size();
    }

    /**
     * Return the specified filter.
     * <p/>
     * - EXECUTE
     *
     * @param index Index of filter.
     * @return The specified filter.
     */
    public Filter getFilter(int index) {
        return (Filter) filters.get(index);
    }

    /**
     * Formats field with filters.
     *
     * @return filter - formated to a false sql where clause (sql lite).
     */
    public String toString() {
        StringBuffer out = new StringBuffer();
        // The filters are joined without parentheses. With no filters the result is the empty
        // string.
        for (int i = 0; i < filters.size(); i++) {
            out.append(filters.get(i));
            if (i < filters.size() - 1)
                out.append(andFilters ? " and " : " or ");
        }

        return out.toString();
    }

    /**
     * A simple class to handle filters for selects
     *
     * - SELECT
     */
    public static class Filter {
        public final static int OP_NONE = 0;
        public final static int OP_EQUALS = 1;
        public final static int OP_NOT_EQUALS = 2;
        public final static int OP_GREATER_THAN = 3;
        public final static int OP_GREATER_THAN_OR_EQUAL = 4;
        public final static int OP_LESS_THAN = 5;
        public final static int OP_LESS_THAN_OR_EQUAL = 6;
        public final static int OP_BEGIN_WITH = 7;
        public final static int OP_NOT_BEGIN_WITH = 8;
        public final static int OP_END_WITH = 9;
        public final static int OP_NOT_END_WITH = 10;
        public final static int OP_CONTAINS = 11;
        public final static int OP_NOT_CONTAINS = 12;
        public final static int OP_LIKE = 13;
        public final static int OP_NOT_LIKE = 14;

        /**
         * String data type
         */
        public final static int DATA_TYPE_STRING = 1;

        /**
         * Number data type
         */
        public final static int DATA_TYPE_NUMBER = 2;

        /**
         * Date data type
         */
        public final static int DATA_TYPE_DATE = 3;

        private String fieldName;
        private int opCode;
        private int dataType;
        private Object value;

        public Filter(String fieldName, int opCode, Object value) {
            this.fieldName = fieldName;
            this.opCode = opCode;
            this.value = value;
            // The type is inferred from the runtime class. Unlike the Date overload, a Date here
            // is kept as is, not converted to java.sql.Date. A null value throws
            // NullPointerException from getClass.
            if (value instanceof Date)
                this.dataType = DATA_TYPE_DATE;
            else if (value instanceof Number)
                this.dataType = DATA_TYPE_NUMBER;
            else if (value instanceof String)
                this.dataType = DATA_TYPE_STRING;
            else
                throw new IllegalArgumentException("unknown value type: " +
                        value.getClass().getName());
        }

        public Filter(String fieldName, int opCode, String value) {
            this.fieldName = fieldName;
            this.opCode = opCode;
            this.dataType = DATA_TYPE_STRING;
            this.value = value;
        }

        public Filter(String fieldName, int opCode, Number value) {
            this.fieldName = fieldName;
            this.opCode = opCode;
            this.dataType = DATA_TYPE_NUMBER;
            this.value = value;
        }

        public Filter(String fieldName, int opCode, Date value) {
            this.fieldName = fieldName;
            this.opCode = opCode;
            this.dataType = DATA_TYPE_DATE;
            // Only the millisecond value is kept. java.sql.Date extends Date, so getValueAsDate
            // still works.
            if (!(value instanceof java.sql.Date))
                value = new java.sql.Date(value.getTime());
            this.value = value;
        }

        public String getFieldName() {
            return fieldName;
        }

        public int getOpCode() {
            return opCode;
        }

        public String getSqlOpCode() {
            // BEGIN_WITH, END_WITH and CONTAINS all map to like. getSqlValue supplies the
            // wildcards for them. OP_NONE throws.
            switch (opCode) {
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

        public String getXpathOpCode() {
            // Only plain comparisons have an XPath form. Every string-matching op code throws
            // here.
            switch (opCode) {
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
         * Examples: OP_BEGIN_WITH "ab" gives "ab%", OP_END_WITH gives "%ab", and CONTAINS or
         * NOT_CONTAINS give "%ab%". OP_LIKE passes the value unchanged, so the caller supplies any
         * wildcards.
         */
        public Object getSqlValue() {
            // if not string (so date or number) just return straight
            if (dataType != DATA_TYPE_STRING)
                return value;

            // if string, we may modify for extra sql functions
            switch (opCode) {
                case OP_BEGIN_WITH:
                case OP_NOT_BEGIN_WITH:
                    return value.toString() + '%';
                case OP_END_WITH:
                case OP_NOT_END_WITH:
                    return '%' + value.toString();
                case OP_CONTAINS:
                case OP_NOT_CONTAINS:
                    return '%' + value.toString() + '%';
            }
             return value;
       }

        public Object getValue() {
            return value;
        }

        public String getValueAsString() {
            return value.toString();
        }

        public Number getValueAsNumber() {
            return (Number) value;
        }

        public Date getValueAsDate() {
            return (Date) value;
        }

        /**
         * Formats field with user-defined select.
         *
          * @return filter - formated to a false sql where clause (sql lite).
         */
        public String toString() {
            // This is display text, not SQL. Operators come from opCodeText, strings and dates are
            // quoted, and dates show day precision only.
            switch (dataType) {
                case DATA_TYPE_STRING:
                    return fieldName + ' '  +  opCodeText[opCode] + " '" +  getValueAsString() + '\'';
                case DATA_TYPE_NUMBER:
                    return fieldName + ' '  + opCodeText[opCode] + ' ' +  getValueAsNumber();
                case DATA_TYPE_DATE:
                    return fieldName + ' '  + opCodeText[opCode] + " '"  + dateFormat.format(getValueAsDate()) + '\'';
            }

            // Reached only when dataType is none of the three types. No constructor here produces
            // that.
            return super.toString();
        }
    }

    /**
     * A single instance is shared by every Filter.toString call. It formats to day precision only.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Indexed by op code, so the order must match the OP_ constants from 0 to 14. Index 0
     * (OP_NONE) is the empty string.
     */
    private static String[] opCodeText = {"", "equals", "does not equal", "is greater than", "is greater than or equal to",
                    "is less than", "is less than or equal to", "begins with", "does not begin with",
                    "ends with", "does not end with", "contains", "does not contain",
                    "is like", "is not like"};

    /**
     * The output keeps the input order. A code outside the table throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String[] getOpCodeText(int[] opCodes) {
        List out = new ArrayList();
        for (int i=0; i<opCodes.length; i++)
            out.add(opCodeText[opCodes[i]]);
        return (String[])out.toArray(new String[out.size()]);
    }

    public static String getOpCodeText(int opCode) {
        return opCodeText[opCode];
    }


}
