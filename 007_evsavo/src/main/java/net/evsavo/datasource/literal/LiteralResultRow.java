package net.evsavo.datasource.literal;

import net.evsavo.datasource.abstract_datasource.DataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.FieldResult;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Checks;

/**
 * A row whose single field is the wrapped value, reached by the empty or null name or by index 0.
 */
public class LiteralResultRow extends DataSourceResultRow {
    private Object data;

    public LiteralResultRow(Object data) {
        this.data = data;
    }

    @Override
    public String[] getFieldNames() {
        Checks.trap();
        return new String[]{""};
    }

    public FieldResult getFieldEx(String field, int queryMode, String queryType) throws DataSourceException {
        // Any non-empty field name gives null; only a null or empty name addresses the value.
        if (field != null && field.length() > 0)
            return null;

        Checks.trap();
        // A mode other than 1 is only trapped; the value is still returned with that mode.
        Checks.trapIf(queryMode != 1);
        return new FieldResult(data, queryMode);
    }

    /**
     * Ignores both arguments and returns the wrapped object unchanged.
     */
    public Object getValue(int queryMode, String queryType) throws DataSourceException {
        return data;
    }

    public FieldResult getFieldEx(int i, int queryMode, String queryType) throws DataSourceException {
        // Index 0 is the only field; every other index gives null.
        if (i != 0) {
            Checks.trap();
            return null;
        }

        Checks.trap();
        Checks.trapIf(queryMode != 1);
        return new FieldResult(data, queryMode);
    }

    /**
     * Returns the query string used to obtain this result.
     *
     * @return the query string used to obtain this result.
     */
    public String getQuery() {
        // A literal row has no query, path or field name, so these all return the empty string.
        Checks.trap();
        return "";
    }

    /**
     * Returns a string representing this unique path within the document/results. For example, for Xml: /receipt/records[1]/record[2]
     *
     * @return Returns a string representing this unique path within the document/results.
     */
    public String getUniquePath() {
        Checks.trap();
        return "";
    }

    /**
     * This is for reporting only. Returns first field name in a result set. Generally the row only has a single field and this
     * function will tell you that field's name. Used in error checking when we expect a single field but get an iterating result set.
     *
     * @param i Zero based field location.
     * @return first field name in a result set.
     */
    public String getFieldName(int i) {
        Checks.trap();
        return "";
    }
}
