/*
 * Loads a JSON document into a JsonQueryHelper that answers queries, and exposes it as a data
 * source named "json". The document comes either from text given directly or from a connection
 * string read through an access provider. The constructors build the query helper and the root
 * data node. JsonDataNode then classifies queries, runs JsonDataIterator loops that wrap each
 * result row in a new node from makeDataNode, and resolves bitmaps. Data-set queries are merged by
 * text substitution.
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
import net.evsavo.env.DataConnectionException;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Checks;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.tags.OutTag;
import net.evsavo.util.AccessProviders.BaseAccessProvider;
import net.evsavo.util.macro.IMacroState;
import net.evsavo.util.StringUtil;

import org.apache.commons.io.IOUtils;

public class JsonDataSource extends AbstractDataSource {

    /**
     * Values for the constructor's mode argument; any other value makes it throw
     * DataConnectionException.
     */
    public static final int MODE_CONNECTION_STRING = 1;
    public static final int MODE_RAW_TEXT = 2;
    private static org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(JsonDataSource.class);
    /**
     * Set once on every constructor path that does not throw, through the makeQueryHelper factory.
     */
    protected final JsonQueryHelper queryHelper;

    public JsonDataSource(String jsonConnectionString, int mode) throws DataConnectionException {
        if (log.isDebugEnabled())
            log.debug("JsonDataSource(" + StringUtil.maskPasswords(jsonConnectionString) + "," + mode + ")");

        rootNode = makeDataNode(null);
        // A bare location is turned into a connection string unless the mode is raw text: in
        // connection-string mode "data/a.json" becomes "Url=data/a.json;". A string that already
        // contains "Url=" is left as it is.
        if (!jsonConnectionString.contains("Url=")) {
            if (mode != MODE_RAW_TEXT)
                jsonConnectionString = "Url=" + jsonConnectionString + ';';
        }

        // In raw-text mode the argument is the JSON itself, encoded as UTF-8 and parsed from an
        // in-memory stream.
        if (mode == MODE_RAW_TEXT) {
            try {
                InputStream stream = IOUtils.toInputStream(jsonConnectionString, "utf-8");
                queryHelper = makeQueryHelper(stream, "utf-8");
                stream.close();
                rootNode = makeDataNode(null);
            } catch (Exception e) {
                log.warn("JsonDataSource(" + StringUtil.maskPasswords(jsonConnectionString) + ")", e);
                throw new DataConnectionException("Error reading " + jsonConnectionString, e);
            }

        } else if (mode == MODE_CONNECTION_STRING) {
            if (!jsonConnectionString.contains("=")) {
                jsonConnectionString = "Url=" + jsonConnectionString + ';';
            }

            try {
                // The factory picks a provider for the connection string, and readImport returns a
                // response whose stream holds the JSON.
                BaseAccessProvider jsonProvider = AccessProviderFactory.getAccessProvider(jsonConnectionString);
                BaseAccessProvider.Response jsonResponse = jsonProvider.readImport(jsonConnectionString, null);
                InputStream jsonStream = jsonResponse.getStream();
                // The optional Encoding property picks the charset; when it is absent or empty,
                // utf-8 is used.
                String encoding = StringUtil.getConnectionProperty(jsonConnectionString, "Encoding");
                if (StringUtil.isNullOrEmpty(encoding))
                    encoding = "utf-8";
                queryHelper = makeQueryHelper(jsonStream, encoding);
                // The stream and the response are both closed once the helper is built, so the
                // helper cannot read from them afterwards.
                jsonStream.close();
                jsonResponse.close();
                rootNode = makeDataNode(null);
            } catch (Exception e) {
                // The warning and the rethrown message both mask passwords in the connection
                // string.
                log.warn("JsonDataSource(" + StringUtil.maskPasswords(jsonConnectionString) + ")", e);
                throw new DataConnectionException("Error reading " + StringUtil.maskPasswords(jsonConnectionString), e);
            }
        } else {
            throw new DataConnectionException("Does not recognize mode " + mode);
        }
    }

    /**
     * Builds from a stream that is already open; the caller supplies the encoding, and no
     * connection string is parsed. The stream is not closed here.
     */
    public JsonDataSource(InputStream jsonStream, String encoding) throws DataConnectionException {
        queryHelper = makeQueryHelper(jsonStream, encoding);
        rootNode = makeDataNode(null);
    }


    /**
     * Factory hooks called from the constructors, so an override runs before any subclass field
     * initialisers have run.
     */
    protected JsonQueryHelper makeQueryHelper(InputStream jsonStream, String encoding) throws DataConnectionException {
        return new JsonQueryHelper(jsonStream, encoding, this);
    }

    /**
     * Makes the root node, whose row is null, and one node for each loop row in
     * JsonDataIterator.next.
     */
    protected JsonDataNode makeDataNode(IDataSourceResultRow row) {
        return new JsonDataNode(this, row);
    }

    @Override
    public String getDatasourceName() {
        return "json";
    }

    /**
     * For each type of query that can be performed.
     */
    protected static enum QueryMode {
        RESULTS,
        PATH_LIST
    }

    /**
     * Orders a pair only when both values are Integer, both Date, both Double or both String,
     * using their natural order. Strings compare case-sensitively, so "B" sorts before "a". Mixed
     * pairs such as Integer 3 and Double 2.5 are not converted and end in ClassCastException.
     */
    public static class SortingComparer implements Comparator {
        public int compare(Integer first, Integer second) {
            return first.compareTo(second);
        }

        public int compare(Date first, Date second) {
            return first.compareTo(second);
        }

        public int compare(Double first, Double second) {
            return first.compareTo(second);
        }

        public int compare(String first, String second) {
            return first.compareTo(second);
        }

        public int compare(Object first, Object second) throws ClassCastException {
            if ((first instanceof Integer) && (second instanceof Integer))
                return compare((Integer) first, (Integer) second);
            if ((first instanceof Date) && (second instanceof Date))
                return compare((Date) first, (Date) second);
            if ((first instanceof Double) && (second instanceof Double))
                return compare((Double) first, (Double) second);
            if ((first instanceof String) && (second instanceof String))
                return compare((String) first, (String) second);

            Checks.checkpoint();
            throw new ClassCastException("Could not sort the elements: " + first.toString() + " and: " + second.toString());
        }

    }


    public class JsonDataNode extends AbstractDataSourceNode {


        /**
         * The row is the result row this node stands for; the root node passes null.
         */
        public JsonDataNode(AbstractDataSource abstractDataSource, IDataSourceResultRow row) {
            super(abstractDataSource);
            this.resultRow = row;
        }

        public JsonDataNode(AbstractDataSource abstractDataSource) {
            super(abstractDataSource);
        }


        protected class JsonDataIterator extends AbstractDataSourceIterator {
            public JsonDataIterator(ForEachTag t, DataSourceNode[] stack, IDataSourceResultSet resultSet) throws DataSourceException {
                super(JsonDataSource.this, t, stack, resultSet);
            }

            /**
             * Counts one step and advances the index by the step size, then fills that many slots
             * of getNodes(). Each slot takes the next row of fullResultsIterator. A slot becomes
             * null when the rows run out or getItNodes() has nothing left, and a row drawn in that
             * case is dropped. With step 2 and one row left, slot 0 gets a new node, slot 1 gets
             * null, and slot 0's node is returned.
             */
            public Object next() {
                setCount(getCount() + 1);
                setIndex(getIndex() + getStep());
                for (int i = 0; i < getStep(); i++) {
                    IDataSourceResultRow resultRow;
                    if (fullResultsIterator.hasNext()) {
                        resultRow = fullResultsIterator.next();
                    } else {
                        resultRow = null;
                    }
                    if (getItNodes().hasNext() && resultRow != null) {
                        getNodes()[i] = JsonDataSource.this.makeDataNode(resultRow);
                    } else {
                        getNodes()[i] = null;
                    }
                }
                return getNodes()[0];
            }

            public void remove() throws UnsupportedOperationException {
                throw new UnsupportedOperationException("DataSourceIterator does not support remove");
            }

        }

        /**
         * Only the JSON-path test decides; textIsNode is ignored.
         */
        public boolean isSelect(String select, boolean textIsNode) {
            return StringUtil.isJsonPath(select);
        }

        protected DataSourceIterator makeDataSourceIterator(ForEachTag tag, DataSourceNode[] stack, IDataSourceResultSet data) throws DataSourceException {
            return new JsonDataIterator(tag, stack, data);
        }

        @Override
        public void close() throws DataSourceException {
            // Closes this node's iterator if one was opened; a node that never looped has nothing
            // to release.
            if (it != null)
                it.close();
        }

        /**
         * Returns what type of query this is.
         *
         * @param select the query.
         * @param tag    the tag containing the query (used to retrieve any flags/ options).
         * @return the query mode.
         */
        public int getQueryMode(String select, BaseTag tag) throws DataSourceException {
            // Uses the same classification as the data source's own getQueryMode, so a node and
            // its source read a query alike.
            return StringUtil.classifyQuery(5, select, tag);
        }


        /**
         * This is called by a &lt;out&gt; tag to output an image. A trailing [*] is removed from the query
         * before the image is looked up.
         *
         * @param tag      the xml tag requesting the image.
         * @param node     an array of nodes, the last is the most recent loop (-1 if the last no loop).
         * @param state    the macro state at the time tag is called.
         * @return an InputStream to the image.
         */
        public InputStream getBitmap(OutTag tag, DataSourceNode[] node, IMacroState state) throws DataSourceException {
            String tagType = tag.getAttribute("type");
            int queryMode = getQueryMode(tag.getNode(), tag);
            String query = BaseTag.cleanQuery(tag.getNode(), queryMode);
            // For example, "$.photos[*]" is looked up as "$.photos"; the query mode was taken from
            // the uncleaned node text.
            if (query.endsWith("[*]"))
                query = query.substring(0, query.length() - 3);
            // Hands the cleaned query, its mode and the tag's type attribute to the general
            // getBitmap overload.
            return getBitmap(query, queryMode, tagType, tag, node, state);
        }

    }

    @Override
    public IDataSourceQueryHelper getQueryHelper() {
        return queryHelper;
    }

    @Override
    public void close() throws DataSourceException {
        // Only the root node is closed; the nodes made for loop rows are not tracked here.
        rootNode.close();
    }


    @Override
    public boolean supportsDataSets() {
        return true;
    }

    @Override
    public String combineQueryForDataSet(String dataSetQuery, String query, String dataSetName) {
        // Replaces every literal "$[name]" with the data-set query: with name "orders" and
        // dataSetQuery "$.data.orders", "$[orders].id" becomes "$.data.orders.id". A query without
        // the placeholder comes back unchanged.
        return query.replace("$[" + dataSetName + "]", dataSetQuery);
    }

    @Override
    public int getQueryMode(String select, BaseTag tag) {
        return StringUtil.classifyQuery(5, select, tag);
    }


}
