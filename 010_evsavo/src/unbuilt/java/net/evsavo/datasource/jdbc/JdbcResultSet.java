/*
 * Wraps a JDBC ResultSet and its PreparedStatement, turning each row into a case-insensitive map
 * held by a JdbcResultRow. The constructor advances the cursor once and, if a row exists, reads
 * the column names from the metadata and caches that row as the first row, so the cursor already
 * sits on it. The iterator hands back the cached row first and then advances the shared cursor for
 * each later row, so all iterators from one instance share that cursor and each row is read only
 * once. close releases the result set and then the statement.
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
import net.evsavo.env.Assertions;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Logger;
import net.evsavo.env.EvsavoRuntimeException;
import net.evsavo.util.UrlUtil;
import net.evsavo.util.datetime.DateTimeValue;

public class JdbcResultSet implements IDataSourceResultSet {
    /**
     * Set to null by close; the iterator's hasNext then reports no more rows.
     */
    private ResultSet rs;
    private static Logger log = Logger.getLogger(JdbcResultSet.class);
    PreparedStatement statement;
    JdbcDataSource dataSource;
    String[] columnNames;
	private Integer size = null;
    String selectQuery;
    ResultSetMetaData metaData;
    
    /**
     * The row read during construction; stays null when the query returned no rows, which is how
     * getFirst and the iterator see an empty result.
     */
    private IDataSourceResultRow _firstRow;
    
    @Override
    public void close() {
        // The result set is closed before its statement, and both fields are nulled so a second
        // close does nothing; failures are logged, not thrown.
        try {
            if (rs!=null) {
                rs.close();
                rs=null;
            }
            if (statement!=null) {
                statement.close();
                statement = null;
            }
        } catch (Exception ex) {
            log.error("JdbcResult.close", ex);
        }
    }

    @SuppressWarnings("resource")
	public JdbcResultSet(ResultSet rs, PreparedStatement stmt, JdbcDataSource dsp, String select) throws DataSourceException {
        this.statement = stmt;
        dataSource = dsp;
        this.selectQuery = select;

        setResultSet(rs);
    }
    
    public void setResultSet(ResultSet rs) throws DataSourceException{
		try {            
        	this.rs 		 = rs;
        	// This first next() both tests for rows and moves onto row 1; on an empty result
        	// metaData, columnNames and _firstRow all stay null.
        	boolean hasFirst = rs.next();
            if (!hasFirst) {
            	return;
            }
            
            this.metaData = rs.getMetaData();            
            int collumnCount = metaData.getColumnCount();
            
            // JDBC columns are numbered from 1, so column i is stored at columnNames[i-1], the
            // index buildNextRowMap also uses.
            columnNames = new String[collumnCount];
            for (int i = 1; i <= collumnCount; i++) {
                String colName	= metaData.getColumnName(i);
                columnNames[i - 1] = colName;
            }

            // A first row cached by an earlier call is kept.
            if (_firstRow == null && hasFirst) {
                _firstRow = new JdbcResultRow(buildNextRowMap(), this.columnNames, selectQuery);                
            }
                 
        } catch (Exception e) {
            throw new DataSourceException("Failed building results", e, 0);
        }
	}
    
    /**
     * Builds from the cursor's present position, so callers must have just had rs.next() return
     * true.
     */
    protected IDataSourceResultRow getCurrentRow() throws DataSourceException{
    	return new JdbcResultRow(buildNextRowMap(), columnNames, selectQuery);
    }

    private Map<String, Object> buildNextRowMap() throws DataSourceException {
    	try {
    		// Case-insensitive keys let JdbcResultRow find "NAME" and "name" alike; two columns
    		// differing only in case share one key, and the later column's value wins.
    		Map<String,Object> rowMap = new TreeMap<String,Object>(String.CASE_INSENSITIVE_ORDER);

    		// Relies on metaData having been set by setResultSet.
    		for (int i=1; i<= metaData.getColumnCount(); i++) {
    			Object val = null;
    			int type = metaData.getColumnType(i);
    			switch (type) {
    			case Types.ARRAY:
    				Assertions.trap();
    				Array arr = rs.getArray(i);
    				if (arr != null)
    					val = arr.getArray();
    				break;
    			case Types.BLOB:
    				Assertions.trap();
    				InputStream is = rs.getBinaryStream(i);
    				if (is != null)
						val = UrlUtil.readStream(is);
    				break;
    			// The CLOB is read whole into a String in 1024-char chunks; for 2500 chars the
    			// reads return 1024, 1024 and 452, then -1 ends the loop.
    			case Types.CLOB:
    				Clob clob = rs.getClob(i);
    				if (clob == null)
    					break;
    				Reader reader = clob.getCharacterStream();
    				StringBuffer buf = new StringBuffer();
    				char[] data = new char[1024];
    				while (true) {
    					int count = reader.read(data);
    					if (count == -1)
    						break;
    					buf.append(data, 0, count);
    				}
    				reader.close();
    				val = buf.toString();
    				break;
    			// Other types pass through DateTimeValue.coerce, as JdbcResultRow also does on
    			// lookup.
    			default:
    				val = rs.getObject(i);
    				val = DateTimeValue.coerce(val);
    				break;
    			}

    			// Every column gets a key, even when its value is null, so a SQL NULL and an empty
    			// CLOB, BLOB or ARRAY reference both come back as null.
    			rowMap.put(columnNames[i-1], val);
    		}
    		return rowMap;
    		
    	} catch (Exception e) {
			throw new DataSourceException("Failed building results", e, 0);
    	}
	}
    
    public ResultSet getRs() {
        return rs;
    }

	@Override
	public IDataSourceResultRow getFirst() throws DataSourceException{
		return _firstRow;
	}
	
	/**
     * Always reports the recordset as not empty.
     * @return false.
     */
    @Override
    public boolean isEmpty() {
    	// Returns false even when there were no rows; getFirst returning null is the real
    	// emptiness test.
    	return false;
    }
    
    /**
     * Returns an iterator of all rows.
     * @return An iterator of all rows (each one of type JdbcResultRow).
     */    
    @Override
    @SuppressWarnings("rawtypes")
    public Iterator getRowIterator() {
    	return new JdbcResultSetIterator();
    }

	/**
	 * Before the first next, hasNext only reports whether the cached first row exists; after that
	 * it may advance the cursor and park the row in pendingRow, so the following next returns it
	 * without advancing again.
	 */
	class JdbcResultSetIterator implements Iterator {
		boolean 				started 	= false;
		IDataSourceResultRow 	pendingRow 	= null;
		boolean					finished 	= false;
		
		@Override
		public boolean hasNext() {
			try {
				if (!started) {
					return _firstRow!=null;
				}
				
				if (finished) {
					return false;
				}
				
				if (pendingRow != null) {
					return true;
				}
				
				if (rs==null) {
					return false;
				}
				
				// The shared cursor moves here, not in next, whenever hasNext is called with no
				// row pending.
				boolean hasNext = rs.next();
				if (hasNext) {
					pendingRow = getCurrentRow();	
				} else {
					finished = true;
				}
				
				return hasNext;
			} catch (Exception e) {
				// Iterator methods cannot throw checked exceptions, so JDBC failures become
				// runtime exceptions.
				throw new EvsavoRuntimeException("unable to determine if resultset has next", e);
			}
		}

		@Override
		public Object next() {
			try {
				if (!started) {		
					started = true;
					return _firstRow;
				}
				
				if (pendingRow != null) {
					IDataSourceResultRow toRet = pendingRow;
					pendingRow = null;
					return toRet;
				}								
				
				// A next with no prior hasNext advances the cursor itself; at the end it returns
				// null rather than throwing NoSuchElementException.
				if (rs.next()) {
					return getCurrentRow();
				} else {
					finished = true;
					return null;
				}
					
			} catch (Exception e) {
				throw new EvsavoRuntimeException(e.getMessage(), e);
			}
		}

		@Override
		public void remove() throws NoSuchElementException {
			throw new UnsupportedOperationException("JdbcResultSetIterator does not support remove");
		}
		
	}
	
    @Override
    public String getResultSetQuery() {
        return selectQuery;
    }

}
