/*
 * Builds a datasource over JSON, read from literal text, from a location named in a connection
 * string, or from a caller's stream. Each constructor parses the input once into a JsonQueryHelper
 * and creates a root JsonDataNode with no row. Nodes wrap result rows, and the node iterator turns
 * rows from the query's result iterator into new nodes, step slots per call. The nested comparator
 * orders numbers, dates and strings, parsing a string as a number when it is paired with one.
 */
package net.evsavo.datasource.json;

import java.io.InputStream;
import java.util.Comparator;
import java.util.Date;

import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.abstract_datasource.AbstractDataSource;
import net.evsavo.datasource.abstract_datasource.AbstractDataSourceIterator;
import net.evsavo.datasource.abstract_datasource.AbstractDataSourceNode;
import net.evsavo.datasource.abstract_datasource.IDataSourceQueryHelper;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.IDataSourceResultSet;
import net.evsavo.env.AccessProviderFactory;
import net.evsavo.env.Assertions;
import net.evsavo.env.DataConnectionException;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Logger;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.OutTag;
import net.evsavo.util.AccessProviders.BaseAccessProvider;
import net.evsavo.util.TextUtils;
import net.evsavo.util.macro.IMacroState;
import net.evsavo.util.number.NumberUtils;

import org.apache.commons.io.IOUtils;

/**
 * This implements a datasource from a JSON input, read either from a connection string or from the raw JSON text.
 */
public class JsonDataSource extends AbstractDataSource  {
	
	/**
	 * Set if the JSON is from a connection string (url) the engine opens itself.
	 */
	public final static int MODE_CONNECTION_STRING = 1;
	
	/**
	 * Set to use the provided string as the JSON text.
	 */
	public final static int MODE_RAW_TEXT    = 2;

	private static Logger log = Logger.getLogger(JsonDataSource.class);
	
	/**
	 * Final, so every successful constructor path assigns it exactly once; the others end in an
	 * exception.
	 */
	protected final JsonQueryHelper queryHelper;
	
	public JsonDataSource(String jsonConnectionString, int mode) throws DataConnectionException {
		if (log.isDebugEnabled()) log.debug("JsonDataSource("+TextUtils.sanitizeForLog(jsonConnectionString)+","+mode+")");
		
			// A root node exists even before parsing; it is replaced once the helper is built.
			this.rootNode=makeDataNode(null);
		if (!jsonConnectionString.contains("Url=") && (mode!=MODE_RAW_TEXT)) jsonConnectionString = "Url=" + jsonConnectionString + ';';
        if (mode==MODE_RAW_TEXT) {
            try {
                // The raw text is encoded as UTF-8 bytes and the helper is told "utf-8", so
                // encoding and decoding match.
                InputStream stream = IOUtils.toInputStream(jsonConnectionString, "utf-8");
                queryHelper = makeQueryHelper(stream, "utf-8");
                stream.close();
                this.rootNode=makeDataNode(null);
            } catch (Exception e) {
                log.error("JsonDataSource("+TextUtils.sanitizeForLog(jsonConnectionString)+")",e);
                throw new DataConnectionException ( "Error reading " + jsonConnectionString, e);
            }
        } else if (mode==MODE_CONNECTION_STRING) {
			if (!jsonConnectionString.contains("=")) jsonConnectionString = "Url=" + jsonConnectionString + ';';
            try {
                // The provider is chosen from the connection string and readImport supplies the
                // stream to parse.
                BaseAccessProvider provider = AccessProviderFactory.getAccessProvider(jsonConnectionString);
                BaseAccessProvider.Response response = provider.readImport(jsonConnectionString, null);
    	        InputStream stream = response.getStream();
    	        // An "Encoding" entry in the connection string overrides the utf-8 default.
    	        String enc = TextUtils.getConnectionValue(jsonConnectionString, "Encoding");
    	        if (TextUtils.isNullOrEmpty(enc)) enc = "utf-8";
    	        queryHelper = makeQueryHelper(stream, enc);
                stream.close();
        		response.close();
                this.rootNode=makeDataNode(null);
            } catch (Exception e) {
                log.error("JsonDataSource("+TextUtils.sanitizeForLog(jsonConnectionString)+")",e);
                // Any failure, parse errors included, becomes a DataConnectionException whose
                // message carries the whole connection string.
                throw new DataConnectionException ( "Error reading " + jsonConnectionString, e);
            }
			
		} else {
			// Any mode other than 1 or 2 is rejected here.
			throw new DataConnectionException("Does not recognize mode "+mode);
		}
	}
	
    /**
     * The stream is parsed here but not closed; the caller keeps ownership of it.
     */
    public JsonDataSource(InputStream jsonStream, String encoding) throws DataConnectionException {
    	queryHelper = makeQueryHelper(jsonStream, encoding);
        rootNode=makeDataNode(null);
    }
    
	
	protected JsonQueryHelper makeQueryHelper(InputStream jsonStream, String encoding) 
	    															throws DataConnectionException{
		// The helper receives this datasource and its properties along with the stream.
		return new JsonQueryHelper(jsonStream, encoding, this, getProperties());
	}
	
	@Override
	public String getDatasourceName() {
	    return "json";
	};
	
	protected JsonDataNode makeDataNode(IDataSourceResultRow row) {
		return new JsonDataNode(this, row);			
	};
	
	protected enum QueryMode
	{
	    RESULTS,
	    PATH_LIST;
	}

    /**
     * A node wraps one result row; the root node's row is null.
     */
    public class JsonDataNode extends AbstractDataSourceNode {	
    	
        public JsonDataNode(AbstractDataSource abstractDataSource, IDataSourceResultRow row) {
			super(abstractDataSource);
			this.resultRow = row;
		}

		public JsonDataNode(AbstractDataSource abstractDataSource) {
			super(abstractDataSource);
		}
		
		protected  class JsonDataIterator extends AbstractDataSourceIterator{

            public JsonDataIterator(ForEachTag t, DataSourceNode[] stack, IDataSourceResultSet resultSet) 
            																throws DataSourceException{
                super(JsonDataSource.this, t, stack, resultSet);
            }

            /**
             * Each call adds 1 to the count and step to the index, then fills step node slots;
             * with step 2 and three rows left, the first call fills slots 0 and 1, and the second
             * fills slot 0 and sets slot 1 to null.
             */
            @Override
            public Object next() {
                setCount (getCount()+1);
                setIndex(getIndex()+getStep());
                for (int j = 0; j < getStep(); j++) {
                    
                	IDataSourceResultRow resultRow = null;
                    if (fullResultsIterator.hasNext()) 
                    	resultRow = fullResultsIterator.next();
                    else
                    	resultRow = null;
                                        
                    // A slot gets a new node only while getItNodes() reports more and a row was
                    // read; otherwise it is null, so a null slot 0 marks the end.
                    if (getItNodes().hasNext() && resultRow!=null)
                        getNodes()[j] = JsonDataSource.this.makeDataNode(resultRow);
                    else
                    	getNodes()[j] = null;
                    }
                    
                // Only the first slot is returned; the other step-1 nodes are reached through
                // getNodes().
                return getNodes()[0];
            }

            @Override
            public void remove() throws UnsupportedOperationException {
                throw new UnsupportedOperationException("DataSourceIterator does not support remove");
            }
        }
		
		@Override
		public boolean isSelect(String select, boolean textIsNode) {
		    return TextUtils.isSelect(select);
		}
		
		@Override
		protected DataSourceIterator makeDataSourceIterator(ForEachTag t, DataSourceNode[] stack, IDataSourceResultSet resultSet)
		                                                                                throws DataSourceException {
			return new JsonDataIterator(t, stack, resultSet);
		}
		
		@Override
		public void close() throws DataSourceException {
			if (it!=null)
				it.close();			
		}
		
		@Override
		public int getQueryMode(String select, BaseTag tag) throws DataSourceException{
			 // Makes the same call as the datasource's own getQueryMode, so node and datasource
			 // always give the same mode for a select.
			 return TextUtils.getQueryMode(5, select, tag);
		}
		
	    @Override
	    public InputStream getBitmap(OutTag tag, DataSourceNode[] stack, IMacroState state) throws DataSourceException{
	        String type = tag.getAttribute("type");
	        int queryMode=getQueryMode(tag.getNode(), tag);
	        String select = BaseTag.cleanQuery(tag.getNode(), queryMode);
	        // A trailing "[*]" is dropped, e.g. "$.images[*]" becomes "$.images".
	        if (select.endsWith("[*]"))
	            select = select.substring(0, select.length() - 3);
	        
	        return getBitmap(select, queryMode, type, tag, stack, state);
	    }
	    
	}

    @Override
    public IDataSourceQueryHelper getQueryHelper() {
        return this.queryHelper;
    }

	@Override
	public void close() throws DataSourceException {
		// Closing the datasource only closes the root node and its iterator.
		rootNode.close();		
	}
	
    @Override
    public int getQueryMode(String select, BaseTag tag){
        return TextUtils.getQueryMode(5, select, tag);
    }

    @Override
    public boolean supportsDataSets() {
        return true;
    }

    @Override
    public String combineQueryForDataSet(String dataSetQuery, String query, String dataSetName) {
        // Every placeholder occurrence is replaced; with dataSetName "orders", dataSetQuery
        // "$.store.orders" and query "$[orders].items", the result is "$.store.orders.items".
        return query.replace("$[" + dataSetName + "]", dataSetQuery);
    }
    
    /**
     * Compares numbers, dates and strings for sort purposes. If a string is compared with a number, it will attempt
     * to convert the string to a number and sort that way. If that fails a ClassCastException is thrown.
     */
    public static class SortingComparer implements Comparator {

		public int compare(Number n1, Number n2) {
			return NumberUtils.compare(n1, n2, false);
		}

		public int compare(Date n1, Date n2) {
			return n1.compareTo(n2);
		}

		public int compare(String n1, String n2) {
			return n1.compareTo(n2);
		}

        /**
         * Matching types compare directly; a String paired with a Number is parsed first, so "10"
         * against 9 compares 10 with 9 and returns a positive value.
         */
        @Override
        public int compare(Object p0, Object p1) throws ClassCastException {
            if ((p0 instanceof Number) && (p1 instanceof Number))
                return compare((Number)p0, (Number)p1);
            
            if ((p0 instanceof Date) && (p1 instanceof Date))
                return compare((Date)p0, (Date)p1);
            
            if ((p0 instanceof String) && (p1 instanceof String))
                return compare((String)p0, (String)p1);
            
            if ((p0 instanceof String) && (p1 instanceof Number)) {
                Number num = NumberUtils.parse((String) p0, null);
                if (num != null)
                    return compare(num, (Number)p1);
            }
            else if ((p0 instanceof Number) && (p1 instanceof String)) {
                Number num = NumberUtils.parse((String) p1, null);
                if (num != null)
                    return compare((Number)p0, num);
            }

            // Reached when no branch returned, such as a Date against a String or a string that
            // does not parse as a number.
            Assertions.trap();
            throw new ClassCastException ("Could not sort the types: " + p0.getClass().getName() + " and: " + p1.getClass().getName());
        }

    }
}
