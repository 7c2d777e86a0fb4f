/*
 * Wraps an olap4j connection reached through the XMLA driver and builds an OLAPQueryHelper on that
 * connection, which runs the queries. The host constructor registers the driver by loading its
 * class, connects, and unwraps the JDBC connection to an OlapConnection. If that fails, the error
 * is printed and the connection stays null. The provider constructor shares another
 * OLAPDataSource's open connection. logoutWhenDone then decides whether close() on this instance
 * closes that shared connection.
 */
package net.evsavo.datasource.abstract_datasource.OLAP;

import java.sql.DriverManager;
import java.sql.SQLException;

import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.datasource.abstract_datasource.AbstractDataSource;
import net.evsavo.datasource.abstract_datasource.DataSourceQueryHelper;
import net.evsavo.env.DataSourceException;
import net.evsavo.tags.BaseTag;
import net.evsavo.util.StringUtils2;

import org.apache.log4j.Logger;
import org.olap4j.OlapConnection;
import org.olap4j.OlapWrapper;

/**
 * An OLAP data source, connected through the olap4j XMLA driver.
 */
public class OLAPDataSource extends AbstractDataSource

{
    private OLAPQueryHelper queryHelper;
    private static Logger log = Logger.getLogger(OLAPDataSource.class);
    /**
     * Package-private and possibly shared with copies made through the provider constructor. It is
     * null when the host constructor could not connect.
     */
    OlapConnection connection = null;

    /**
     * Defaults to true, so a source that opened its own connection closes it in close().
     */
    private boolean logoutWhenDone = true;

    /**
     * Returns the helper class to the datasource.
     *
     * @return helper class to the datasource.
     */
    public DataSourceQueryHelper getQueryHelper()
    {
        return queryHelper;
    }

    /**
     * This creates an open data source. Errors while connecting are printed and leave the connection null.
     *
     * @param host     the server to connect to.
     * @param catalog  the catalog to use.
     * @param user     the user name for the server.
     * @param password the password for the server.
     */
    public OLAPDataSource(String host, String catalog, String user, String password)
    {
        this();

        try
        {
            // Register the driver
            Class.forName("org.olap4j.driver.xmla.XmlaOlap4jDriver");
            logoutWhenDone = logoutWhenDone;

            // Example: host "srv" and catalog "Sales" give "jdbc:xmla:SERVER=srv; CATALOG=Sales".
            final String url = "jdbc:xmla:SERVER=" + host + "; CATALOG=" + catalog;
            try{
                connection = ((OlapWrapper)DriverManager.getConnection(url, user, password)).unwrap(OlapConnection.class);
            }catch(SQLException e){
                e.printStackTrace();
            }

            // Runs even after a SQLException, so the helper may hold a null connection; after a
            // ClassNotFoundException this line is skipped and getQueryHelper returns null.
            queryHelper = new OLAPQueryHelper(connection);

        }catch( ClassNotFoundException e )
        {
            e.printStackTrace();
        }
    }

    /**
     * This creates a open data source.
     *
     * @param provider        the provider to copy the connection (or whatever) from.
     * @param logoutWhenDone  if <code>true</code> we logout when done with connection.
     *
     * @throws DataSourceException thrown on data source errors.
     */
    public OLAPDataSource(final DataSourceProvider provider, final boolean logoutWhenDone)
            throws DataSourceException
    {
        this();

        // Only another OLAPDataSource can supply an OlapConnection, so any other provider type is
        // rejected with a DataSourceException.
        if (!(provider instanceof OLAPDataSource))
            throw new DataSourceException("Cannot copy a data source which is not a OLAP4J data source!", 0);
        this.connection = ((OLAPDataSource)provider).getConnection();
        this.logoutWhenDone = logoutWhenDone;

        queryHelper = new OLAPQueryHelper(connection);
    }

    protected OLAPDataSource()
    {
        SynTaxmode = 7;
    }

    protected Logger getLogger()
    {
        return log;
    }

    public String getDatasourceName()
    {
        return "OLAP4J";
    }

    public int getParamMode()
    {
        return 0;
    }

    /**
     * Disconnects from the server and cleans up all allocations.
     */
    public void close()

    {
        try
        {
            // A copy created with logoutWhenDone false leaves the shared connection open for its
            // provider. If connecting failed, the null connection makes this throw
            // NullPointerException, which the catch does not handle.
            if (logoutWhenDone)
                connection.close();
        }catch ( SQLException e ) {
            //IGNORE
        }
    }

    /**
     * Gets the connection
     *
     * @return The open connection to the database (or null.)
     */
    public OlapConnection getConnection()
    {
        return connection;
    }

    /**
     * This figures out what mode we call this.
     */
    public int getQueryMode(final String tagValue, final BaseTag tag)
            throws DataSourceException
    {
        return StringUtils2.classifyValue(7, tagValue, tag);
    }



    public boolean isSelect(final String query, final boolean selectOnly)
    {
        return StringUtils2.isSelectStatement(query);
    }

}
