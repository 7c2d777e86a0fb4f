/*
 * Exposes a Salesforce partner API connection as a query data source. The connection is opened
 * from a user name and password, taken as given, or shared from another instance of this class. A
 * SalesForceQueryHelper built over that same connection does the query work. ownsConnection
 * decides whether close() logs the session out, so if two owning instances share one connection,
 * closing either ends the session both use.
 */
package net.evsavo.datasource.abstract_datasource.salesforce;

import datasource.DataSource;
import data.source.QueryDataSourceProvider;

import com.sforce.soap.partner.Connector;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.ConnectorConfig;

import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.env.DataSourceException;
import net.evsavo.tags.BaseTag;
import net.evsavo.util.QueryModes;

import org.apache.log4j.Logger;

/**
 * DataSourceProvider for SalesForce datasources. 
 * <p>
 * This instantiates connections to SalesForce and handles the query
 * execution work.
 */
public class SalesForceDataSource extends QueryDataSourceProvider {

	/**
	 * Logger used to log events in the data source.
	 */
	private static Logger logger = Logger.getLogger(SalesForceDataSource.class);
	
	/**
	 * The connection used to talk to salesforce.
	 */
	public PartnerConnection connection;
	
	/**
	 * If set to true then when the data source is closed the connection
	 * will be logged out...
	 */
	private boolean ownsConnection = true;
	
	/**
	 * The helper used to query this data source
	 */
	private SalesForceQueryHelper queryHelper;

	
	/**
	 * Initialize the data source.
	 */
	public SalesForceDataSource(String userName, String password, String secretKey, boolean ownsConnection) {
		this.ownsConnection = ownsConnection;

		ConnectorConfig config = new ConnectorConfig();
		config.setUsername(userName);
		// The secret key is appended directly to the password, and that combined string is the
		// password the login sends.
		config.setPassword(password + secretKey);
		
		try {
		    // Logs in at once. A failure surfaces as an unchecked IllegalStateException carrying
		    // the cause, so no instance exists without a connection.
		    connection = Connector.newConnection(config);
		} catch (ConnectionException e) {
			throw new IllegalStateException("Unable to connect to Salesforce", e);
		}
		
		this.queryHelper = new SalesForceQueryHelper(connection);
	}
		

	/**
	 * Initialize the data source.
	 */
	public SalesForceDataSource(PartnerConnection conn, boolean ownsConnection) {
		
		// No login happens here; the given connection is used as it is.
		this.connection = conn;
		this.ownsConnection = ownsConnection;
		this.queryHelper = new SalesForceQueryHelper(connection);
	}
	
	/**
	 * Initialize the data source
	 */
	public SalesForceDataSource(DataSourceProvider jrds, boolean ownsConnection) 
		throws DataSourceException {
		
		// Only another SalesForceDataSource can be copied, and the copy reuses its connection
		// instead of logging in again. Any other provider raises DataSourceException.
		if(jrds instanceof SalesForceDataSource){
			// Create the salesforce connection
			SalesForceDataSource sfds = (SalesForceDataSource)jrds;
			connection = sfds.getConnection();
		} else
			throw new DataSourceException("Cannot copy a data source which is not a salesforce data source!", 0);
		
		this.ownsConnection = ownsConnection;
		this.queryHelper = new SalesForceQueryHelper(connection);
	}
	
	/**
	 * Get the connection that we interface with salesforce on.
	 * @return The PartnerConnection object that we have used to access the SalesForce API.
	 */
	public PartnerConnection getConnection(){
		return connection;
	}
	
	/**
	 * Method used to logout of salesforce.
	 */
	public void logout(){
		try {
			// A failed logout is only logged, and only when info logging is on, so close() never
			// throws for it.
			connection.logout();
		} catch (ConnectionException e) {
			if(logger.isInfoEnabled())
				logger.info("Exception thrown while logging out of Salesforce!", e);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see data.source.QueryDataSourceProvider#getLogger()
	 */
	@Override
	protected Logger getLogger() {
		return logger;
	}
	
	/*
	 * (non-Javadoc)
	 * @see data.source.QueryDataSourceProvider#close()
	 */
	@Override
	public void close() {
		// An instance that does not own the connection leaves the session open for the others
		// using it.
		if(ownsConnection)
			logout();
	}

	/*
	 * (non-Javadoc)
	 * @see data.source.QueryDataSourceProvider#getQueryMode(java.lang.String, net.evsavo.tags.BaseTag)
	 */
	@Override
	public int getQueryMode(String sql, BaseTag tag) throws DataSourceException {
		return QueryModes.getMode(6, sql, tag);
	}

	@Override
	public DataSource getQueryHelper() {
		return this.queryHelper;
	}
}
