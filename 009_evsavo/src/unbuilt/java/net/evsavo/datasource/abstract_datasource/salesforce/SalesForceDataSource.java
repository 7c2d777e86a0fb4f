/*
 * A data source that reads Salesforce through a partner connection: one it logs into from
 * username, password and key, one passed in, or one shared with another SalesForceDataSource. Each
 * public constructor builds a root node and a SalesForceQueryHelper over the connection. Nodes run
 * a for-each tag's query through parse and walk the resulting set with an iterator that wraps each
 * row in a new node. close logs the connection out only when the constructor was told to.
 */
package net.evsavo.datasource.abstract_datasource.salesforce;

import com.sforce.soap.partner.Connector;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.ConnectorConfig;

import net.evsavo.datasource.DataSourceIterator;
import net.evsavo.datasource.DataSourceNode;
import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.datasource.abstract_datasource.AbstractDataSource;
import net.evsavo.datasource.abstract_datasource.DataSourceQueryHelper;
import net.evsavo.datasource.abstract_datasource.DataSourceResultRow;
import net.evsavo.datasource.abstract_datasource.DataSourceResultSet;
import net.evsavo.env.DataConnectionException;
import net.evsavo.env.DataSourceException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ForEachTag;
import net.evsavo.util.StringUtils2;

import org.apache.log4j.Logger;

public class SalesForceDataSource extends AbstractDataSource {
    private Logger log = Logger.getLogger(net.evsavo.datasource.abstract_datasource.salesforce.SalesForceDataSource.class);
    public PartnerConnection connection;
    /**
     * Set by each public constructor; false keeps the session alive for others holding the same
     * connection.
     */
    private boolean logoutWhenDone = true;
    protected SalesForceQueryHelper queryHelper;


    public DataSourceQueryHelper getQueryHelper() {
        return queryHelper;
    }



       /*   SalesForceDataSource constructors   */
    public SalesForceDataSource(String username, String password, String key, boolean closeConnectionOnClose) throws DataConnectionException {
        rootNode = this.new SalesForceDataSourceNode();
        logoutWhenDone = closeConnectionOnClose;
        ConnectorConfig config = new ConnectorConfig();
        config.setUsername(username);
        // Salesforce expects the security token appended directly to the password, so key is
        // joined with no separator.
        config.setPassword(password + key);
        try {
            connection = Connector.newConnection(config);

        } catch (ConnectionException e) {
            throw new DataConnectionException("Failed to establish a connection to salesforce. Check your credentails", e);
        }
        queryHelper = new SalesForceQueryHelper(connection);


    }

    /**
     * Leaves connection, helper and rootNode unset for subclasses to fill in.
     */
    protected SalesForceDataSource() {
    }

    protected Logger getLogger() {
        return log;
    }

    public SalesForceDataSource(PartnerConnection connection, boolean closeConnectionOnClose) throws DataConnectionException {        
        if (connection == null)
            throw new DataConnectionException("Connection cannot be null");
        rootNode = this.new SalesForceDataSourceNode();
        this.connection = connection;
        logoutWhenDone = closeConnectionOnClose;
        queryHelper = new SalesForceQueryHelper(connection);
    }

    /**
     * Shares the other source's connection instead of opening one; with closeConnectionOnClose
     * true, closing this copy logs out the shared session.
     */
    public SalesForceDataSource(DataSourceProvider dataSource, boolean closeConnectionOnClose) throws DataSourceException, DataConnectionException {      //copy constructor
        rootNode = this.new SalesForceDataSourceNode();
        if (!(dataSource instanceof SalesForceDataSource)) {
            throw new DataSourceException("Cannot copy a data source which is not a salesforce data source!", 0);
        }
        connection = ((SalesForceDataSource) dataSource).getConnection();
        logoutWhenDone = closeConnectionOnClose;
        queryHelper = new SalesForceQueryHelper(connection);

    }


    public String getDatasourceName() {
        return "sfdc";
    }


    public PartnerConnection getConnection() {
        return connection;            
    }

    /**
     * A failed logout is only logged, at info level, so close does not throw it.
     */
    public void logout() {
        try {
            connection.logout();                 
        } catch (ConnectionException e) {
            if (log.isInfoEnabled())
                log.info("Exception thrown while logging out of Salesforce!", e);
        }
    }

    public void close() {
        if (logoutWhenDone)
            logout();
    }

    public int getQueryMode(String query, BaseTag tag) throws DataSourceException {
        return StringUtils2.classifyValue(6, query, tag);
    }

    /*  Inner classes   */

    public class SalesForceDataSourceNode extends AbstractDataSource.AbstractDataSourceNode {

        public SalesForceDataSourceNode() {
            super();
        }


        public SalesForceDataSourceNode(DataSourceResultRow row) {
            super();
            doc = row;
        }

        /**
         * Cleans the tag's query for its mode, runs it through parse and keeps both the result set
         * and the new iterator on this node. A DataSourceException gets the tag and nodes attached
         * before it is rethrown.
         */
        public DataSourceIterator iterator(ForEachTag tag, DataSourceNode[] nodes) throws DataSourceException {
            try {
                String text = tag.getNode();
                int mode = getQueryMode(text, tag);
                text = BaseTag.cleanQuery(text, mode);

                data = (DataSourceResultSet) parse(text, nodes, mode, 1).getResult();

                it = this.new SalesForceDataSourceIterator(tag, nodes, data);
            }
            catch (DataSourceException dse) {
                SalesForceDataSource.this.SetDseProps(dse, tag, nodes);
                throw dse;
            }

            return it;

        }

        protected class SalesForceDataSourceIterator extends AbstractDataSourceNode.AbstractDataSourceIterator {

            public SalesForceDataSourceIterator(ForEachTag forEachTag, DataSourceNode[] parents, DataSourceResultSet set) {
                super(forEachTag, parents, set);
            }

            /**
             * Moves index forward by step first, then fills step slots with rows starting there; a
             * missing row or an exhausted itNodes leaves that slot null. Returns the first slot.
             */
            public Object next() {
                count++;
                index += step;

                for (int i = 0; i < step; i++) {
                    DataSourceResultRow row = (DataSourceResultRow)fullResults.getRow(index + i);
                    if (itNodes.hasNext() && row != null)
                        nodes[i] = new SalesForceDataSourceNode(row);                    
                    else
                        nodes[i] = null;
                }

                return nodes[0];
            }
        }
    }
}
