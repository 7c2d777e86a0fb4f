package net.evsavo.datasource.json;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.evsavo.datasource.abstract_datasource.IDataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultSet;
import net.evsavo.util.Pair;

/**
 * A ResultSet derivative that acts on a pre-determined set of rows.  Think of this like the result of RDBMS
 * query where your iterate by getting the next row until the JDBC call returns false.
 * <p/>
 * Holds json data and derives attributes from the jsonpath such as "$.books[0].author".
 *
 */
public class JsonResultSet implements IDataSourceResultSet
    {
    /**
     * List of rows in the result set.
     */
    List <JsonResultRow> rows;

    /**
     * The query that produced these rows; returned unchanged by getResultSetQuery.
     */
    String query;

    /**
     * Creates a result set with the passed list data.
     *
     * @param resultList - a list of underlying data, from which the rows are made.
     * @param pathList - the path of each row; rows past the end of this list use its last path.
     */
    public JsonResultSet (final List resultList, final List pathList, final String query, final String tagType)
        {
        this.query = query;
        rows = new ArrayList<>();
        // Null entries are skipped, so a row's position in rows can be lower than its index in
        // resultList.
        for (int i = 0; i < resultList.size(); i++)
            {
            if (resultList.get(i) != null)
                {
                String pathName;
                // Paths pair with resultList by index, nulls included. An empty pathList makes the
                // fallback call get(-1), which throws IndexOutOfBoundsException at the first
                // non-null entry.
                if (i < pathList.size())
                    pathName = pathList.get(i).toString();
                else
                    pathName = pathList.get(pathList.size() - 1).toString();
                rows.add (createJsonResultRow(resultList.get(i), pathName, tagType));
                }
            }
        }

    /**
     * Builds one row per (data, path) pair; null pairs are skipped, so rows can be shorter than
     * records.
     */
    protected JsonResultSet (List<Pair<Object, String>> records, String query, String tagType)
        {
        this.query = query;
        rows = new ArrayList<>();
        for (Pair<Object, String> record : records)
            {
            if (record != null)
                rows.add(createJsonResultRow(record.first, record.second, tagType));
            }
        }

    /**
     * Appends each row's position in rows as an index, e.g. "$.books" at position 2 becomes
     * "$.books[2]". Paths already ending in ']' are left alone, so a second call changes nothing.
     */
    public void fixPathForEach ()
        {
        for (int i = 0; i < rows.size(); i++)
            {
            JsonResultRow row = rows.get(i);
            if (!row.path.endsWith("]"))
                row.path += "[" + i + "]";
            }
        }

    /**
     * Both constructors create rows through this, so a subclass can supply its own row type; it
     * runs during construction, before subclass fields are initialized.
     */
    protected JsonResultRow createJsonResultRow(Object o, String query, String tagType)
        {
        return new JsonResultRow(o, query, tagType);
        }

    /* (non-Javadoc)
         * @see net.evsavo.datasource.abstract_datasource.IDataSourceResultSet#getFirst()
         */
    @Override
    public IDataSourceResultRow getFirst ()
        {
        // An empty set yields null rather than throwing.
        if (rows.size() < 1)
            return null;
        return rows.get(0);
        }

    /* (non-Javadoc)
         * @see net.evsavo.datasource.abstract_datasource.IDataSourceResultSet#getRowIterator()
         */
    @Override
    public Iterator getRowIterator ()
        {
        // The iterator is over the live list, so path changes made by fixPathForEach are visible
        // through it.
        return rows.iterator();
        }

    /* (non-Javadoc)
         * @see net.evsavo.datasource.abstract_datasource.IDataSourceResultSet#getResultSetQuery()
         */
    @Override
    public String getResultSetQuery ()
        {
        return query;
        }

    /* (non-Javadoc)
         * @see net.evsavo.datasource.abstract_datasource.IDataSourceResultSet#isEmpty()
         */
    @Override
    public boolean isEmpty ()
        {
        return rows.size() == 0;
        }

    @Override
    public void close()
        {
        // nothing to clean up.
        }

    } // ~class JsonResultSet
