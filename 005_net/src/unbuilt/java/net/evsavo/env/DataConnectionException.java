/*
 * Signals a failure to reach a data source and can carry the connector class, connection string,
 * server name and database name. Each constructor sets only the fields it takes, so the getters
 * for the other fields return null.
 */
package net.evsavo.env;

/**
 * An exception for when we cannot connect to the datasource.
 */
public class DataConnectionException extends EvsavoException {

	/**
	 * Set by the three- and six-argument constructors. Stays null after the message-only
	 * constructors.
	 */
	private String connectorClass;
	private String connectionString;
	private String serverName;
	private String databaseName;

	public DataConnectionException(final String message) {
		super(message);
	}
	
	public DataConnectionException(final String message, final Throwable ex) {
		super(message, ex);
	}
	
	public DataConnectionException(final String message,
								   final String connectorClass, final Throwable ex) {
		super(message, ex);
		this.connectorClass = connectorClass;
	}
	
	/**
	 * Stores every connection detail exactly as given, and the getters hand each one back
	 * unchanged.
	 */
	public DataConnectionException(final String message, final String connectorClass,
								   final String connectionString, final String serverName, final String databaseName,
								   final Throwable ex) {
		super(message, ex);
		this.connectorClass = connectorClass;
		this.connectionString = connectionString;
		this.serverName = serverName;
		this.databaseName = databaseName;
	}
	
	public String getConnectorClass() {
		return connectorClass;
	}
	
	public String getConnectionString() {
		return connectionString;
	}
	
	public String getServerName() {
		return serverName;
	}
	
	public String getDatabaseName() {
		return databaseName;
	}
}
