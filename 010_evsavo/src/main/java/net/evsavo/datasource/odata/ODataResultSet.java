/*
 * Wraps the entries of an OData feed as rows. Each row exposes the entry's properties as fields,
 * in the map's key order. A field whose value is a list made up entirely of entries becomes a
 * nested ODataResultSet, and a single entry becomes a nested row. Each nested set or row has a
 * query built by appending "/" and the field name to its parent's query. Every other value goes
 * through the shared ODataQueryHelper, and a conversion failure surfaces as a DataSourceException.
 */
package net.evsavo.datasource.odata;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.evsavo.datasource.abstract_datasource.DataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.FieldResult;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultSet;
import net.evsavo.env.DataSourceException;

import org.apache.olingo.odata2.api.ep.entry.ODataEntry;

/**
 * The entries an OData query returned, one row per entry. Child entries that the query expanded
 * stand in their parent's properties as a list (see ODataQueryHelper.createFlatResults) and are
 * read as a result set of their own.
 */
public class ODataResultSet implements IDataSourceResultSet {

    private List<ODataResultRow> rows;
    private String query;

    /**
     * @param entries the entries of the feed, in feed order.
     * @param query   the query that returned them.
     * @param helper  converts the property values to the data classes the engine uses.
     */
    public ODataResultSet(List<ODataEntry> entries, String query, ODataQueryHelper helper) {
        this.query = query;
        this.rows = new ArrayList<ODataResultRow>();
        // Null entries are skipped, so the number of rows can be smaller than entries.size(), and
        // row i need not be feed entry i.
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i) == null)
                continue;
            rows.add(new ODataResultRow(entries.get(i), query, helper));
        }
    }

    public IDataSourceResultRow getFirst() {
        // An empty feed gives null rather than an exception.
        if (rows.size() < 1)
            return null;
        return rows.get(0);
    }

    public Iterator getRowIterator() {
        return rows.iterator();
    }

    public String getResultSetQuery() {
        return query;
    }

    /**
     * Rows live in memory, so there is nothing to release.
     */
    public void close() {
    }

    /**
     * One entry: its properties are the fields, in the order the entry holds them.
     */
    public static class ODataResultRow extends DataSourceResultRow {

        private Map<String, Object> properties;
        private String[] fieldNames;
        private String query;
        private ODataQueryHelper helper;

        public ODataResultRow(ODataEntry entry, String query, ODataQueryHelper helper) {
            this.properties = entry.getProperties();
            // The field names are fixed at construction in the order the property map iterates.
            // Index-based lookups and getValue depend on that order.
            this.fieldNames = properties.keySet().toArray(new String[properties.size()]);
            this.query = query;
            this.helper = helper;
        }

        @Override
        public String[] getFieldNames() {
            return fieldNames;
        }

        /**
         * A list of child entries comes back as a result set (mode 0), a single child entry as a
         * row (mode 0), and any other value converted by the helper (mode 1). An unknown field
         * gives null.
         */
        @Override
        public FieldResult getFieldEx(String fieldName, int mode, String tagType) throws DataSourceException {
            Object value = properties.get(fieldName);
            // For a query "Orders" and field "Items", the nested set or row gets the query
            // "Orders/Items".
            String fieldQuery = query + "/" + fieldName;
            if (value instanceof List) {
                List<ODataEntry> children = new ArrayList<ODataEntry>();
                for (Object child : (List) value)
                    if (child instanceof ODataEntry)
                        children.add((ODataEntry) child);
                // The list becomes a result set only when every element is an entry. An empty list
                // therefore becomes an empty result set, while a list with any other element falls
                // through to the helper as a whole.
                if (children.size() == ((List) value).size())
                    return new FieldResult(new ODataResultSet(children, fieldQuery, helper), 0);
            }
            if (value instanceof ODataEntry)
                return new FieldResult(new ODataResultRow((ODataEntry) value, fieldQuery, helper), 0);
            // The mode and tagType arguments do not affect the result. Only
            // UnsupportedEncodingException is wrapped, and it becomes an IO_ERROR.
            try {
                return new FieldResult(helper.coerceValue(value), 1);
            } catch (UnsupportedEncodingException e) {
                throw new DataSourceException("Failed to convert to a data class.", e, DataSourceException.IO_ERROR);
            }
        }

        @Override
        public FieldResult getFieldEx(int field, int mode, String tagType) throws DataSourceException {
            // An index outside the field names throws ArrayIndexOutOfBoundsException.
            return getFieldEx(fieldNames[field], mode, tagType);
        }

        /**
         * The value of the row is that of its first field; a row without fields has none.
         */
        @Override
        public Object getValue(int mode, String tagType) throws DataSourceException {
            if (fieldNames.length == 0)
                return null;
            return getFieldEx(fieldNames[0], mode, tagType).getValue();
        }

        @Override
        public String getQuery() {
            return query;
        }

        @Override
        public String getUniquePath() {
            // Returns the query itself, so every row of one result set gives the same path.
            return query;
        }
    }
}
