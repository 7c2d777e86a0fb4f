/*
 * Wraps a JDBC ResultSet and its PreparedStatement as a result set whose rows are maps keyed by
 * column name, ignoring case. Construction moves the cursor once, reads the column names from the
 * metadata and builds the first row. getFirst returns that row, and every row iterator hands it
 * out first. Later rows are built lazily as an iterator advances the one shared cursor with
 * rs.next(), so rows are read once and in order. close releases both JDBC objects.
 */
package net.evsavo.datasource.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.sql.Array;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;

import net.evsavo.datasource.abstract_datasource.IDataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultSet;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.EvsavoRuntimeException;
import net.evsavo.env.Checks;
import net.evsavo.util.IoUtils;

/**
 * A general class to handle the results of a query. Data is a TreeMap, with
 * key=table column name or  alias, value=value.
 */
public class JdbcResultSet implements IDataSourceResultSet {

    private ResultSet rs;

    private static org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(JdbcResultSet.class);
    /**
     * Kept only so close can release it together with the cursor.
     */
    PreparedStatement statement;
    JdbcDataSource dataSource;
    /**
     * Column names in metadata order, index 0 holding column 1; left null when the query returns
     * no rows.
     */
    String[] columnNames;
    private Integer size = null;
    String query;
    ResultSetMetaData metaData;

    public JdbcResultSet(ResultSet rs, PreparedStatement stmt, JdbcDataSource dsp, String select) throws DataSourceException {
        statement = stmt;
        dataSource = dsp;
        query = select;
        setResultSet(rs);

    }

    @Override
    public void close() {
        // The cursor is closed before its statement, and both references are cleared; any
        // exception is logged as a warning, never thrown.
        try {
            if (rs != null)
                rs.close();
            rs = null;
            if (statement != null)
                statement.close();
            statement = null;
        } catch (Exception ex) {
            log.warn("JdbcResult.close", ex);
        }
    }

    /**
     * Moves the cursor to the first row itself, so that row is read here and not by an iterator.
     * With no rows it returns early and leaves metaData, columnNames and _firstRow null, which
     * makes getFirst return null and hasNext return false. Any failure is wrapped in a
     * DataSourceException.
     */
    public void setResultSet(ResultSet rs) throws DataSourceException {
        try {
            this.rs = rs;
            //determine if there is a first result while creating iterator
            boolean hasFirst = rs.next();
            if (!hasFirst)
                return;
            metaData = rs.getMetaData();
            int collumnCount = metaData.getColumnCount();
            columnNames = new String[collumnCount];
            for (int i = 1; i <= collumnCount; ++i) {
                String colName = metaData.getColumnName(i);
                columnNames[i - 1] = colName;
            }
            if (_firstRow == null && hasFirst) {
                _firstRow = new JdbcResultRow(buildNextRowMap(), columnNames, query);
            }
        } catch (Exception e) {
            throw new DataSourceException("Failed building results", e, DataSourceException.UNKNOWN);
        }
    }

    /**
     * Builds a row from wherever the cursor sits without moving it, so the caller must call
     * rs.next() first.
     */
    protected IDataSourceResultRow getCurrentRow() throws DataSourceException {
        return new JdbcResultRow(buildNextRowMap(), columnNames, query);
    }

    /**
     * Despite the name, reads the current row and never advances the cursor. Keys ignore case, so
     * "ID" and "id" find the same value; when two columns share a name ignoring case, the later
     * column's value replaces the earlier one.
     */
    private Map<String, Object> buildNextRowMap() throws DataSourceException {
        try {
            Map<String, Object> rowMap = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
            for (int i = 1; i <= metaData.getColumnCount(); ++i) {
                Object val = null;
                int type = metaData.getColumnType(i);
                switch (type) {
                    case Types.CLOB:
                        // read the CLOB to the end, then convert to a string
                        Clob clob = rs.getClob(i);
                        if (clob == null)
                            break;
                        // The CLOB is drained in 1024-char chunks: a 2500-char value is read as
                        // 1024, 1024 and 452 chars before read returns -1.
                        Reader reader = clob.getCharacterStream();
                        StringBuffer buf = new StringBuffer();
                        char[] data = new char[1024];
                        for (; ; ) {
                            int count = reader.read(data);
                            if (count == -1)
                                break;
                            buf.append(data, 0, count);
                        }
                        reader.close();
                        val = buf.toString();
                        break;

                    case Types.BLOB:
                        // read the BLOB stream into the value
                        Checks.checkpoint();
                        InputStream is = rs.getBinaryStream(i);
                        // A NULL BLOB gives a null stream and leaves val null in the map.
                        if (is != null)
                            val = IoUtils.readAll(is);
                        break;

                    case Types.ARRAY:
                        Checks.checkpoint();
                        Array arr = rs.getArray(i);
                        if (arr != null)
                            val = arr.getArray();
                        break;

                    default:
                        val = rs.getObject(i);
                        break;
                }
                rowMap.put(columnNames[i - 1], val);
            }
            return rowMap;
        } catch (Exception e) {
            throw new DataSourceException("Failed building results", e, DataSourceException.UNKNOWN);
        }
    }

    public ResultSet getRs() {
        return rs;
    }

    /**
     * Returned by getFirst and by each iterator's first next(); null when there are no rows.
     */
    private IDataSourceResultRow _firstRow;

    @Override
    public IDataSourceResultRow getFirst() throws DataSourceException {
        return _firstRow;
    }

    /**
     * Each call returns a new iterator, but all share one cursor: a second iterator starts again
     * with _firstRow, then continues from wherever the cursor has already moved.
     */
    @Override
    public Iterator getRowIterator() {
        return new JdbcResultSetIterator();
    }

    @Override
    public String getResultSetQuery() {
        return this.query;
    }

    /**
     * Has three states: not started, where next returns _firstRow without moving the cursor;
     * started, possibly with a row buffered by hasNext; and exhausted once rs.next() has returned
     * false.
     */
    class JdbcResultSetIterator implements Iterator {
        boolean started = false;
        IDataSourceResultRow bufferedRow = null;
        boolean exhausted = false;

        public JdbcResultSetIterator() {

        }

        public boolean hasNext() {
            try {
                if (!started) {
                    return (_firstRow != null);
                }
                if (exhausted)
                    return false;
                if (bufferedRow != null)
                    return true;
                // hasNext must read ahead to learn whether a row exists, so it buffers that row
                // for the next call to next. Calling it twice moves the cursor only once, because
                // the buffer check returns first.
                boolean hasNext = rs.next();
                if (hasNext) {
                    bufferedRow = getCurrentRow();
                } else {
                    exhausted = true;
                }
                return hasNext;

            } catch (Exception e) {
                throw new EvsavoRuntimeException("unable to determine if resultset has next", e);
            }
        }

        public Object next() {
            try {
                //if we are in the middle of iterating, move the cursor
                if (!started) {
                    started = true;
                    return _firstRow;
                } else {
                    if (bufferedRow != null) {
                        IDataSourceResultRow toRet = bufferedRow;
                        bufferedRow = null;
                        return toRet;
                    }
                    boolean hasNext = rs.next();
                    if (hasNext) {
                        return getCurrentRow();
                    } else {
                        exhausted = true;
                        // At the end next returns null rather than throwing
                        // NoSuchElementException.
                        return null;
                    }
                }
            } catch (Exception e) {
                throw new EvsavoRuntimeException(e.getMessage(), e);
            }
        }

        public void remove() throws NoSuchElementException {
            throw new UnsupportedOperationException("JdbcResultSetIterator does not support remove");
        }

    }


}
