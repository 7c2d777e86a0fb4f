package net.evsavo.env;

/**
 * An error occurred connecting to a data source.
 */
public class DataConnectionException extends EvsavoException {

    /**
     * Class name of the connector (class name of the Connector class) that was used.
     */
    private String connectorClass;

    /**
     * Connection string used.
     */
    private String connectionString;

    /**
     * Server name used.
     */
    private String serverName;

    /**
     * Database used.
     */
    private String databaseName;


    /**
     * An external error occurred (an exception threw).
     *
     * @param message Message to give user as to what happened.
     * @param cause   the cause (Exception) that wraps message.
     */
    public DataConnectionException(String message, Throwable cause) {
        // The connector class, connection string, server and database all stay null with this
        // constructor.
        super(message, cause);
    }

    /**
     * An error occurred.
     *
     * @param message Message to give user as to what happened.
     */
    public DataConnectionException(String message) {
        super(message);
    }

    /**
     * Creates a new instance of <code>DataConnectionException</code> with the connector class used.
     */
    public DataConnectionException(String msg, String connectorClass, Throwable cause) {
        // Only the connector class is recorded. The connection string, server and database stay
        // null.
        super(msg, cause);
        this.connectorClass = connectorClass;
    }

    /**
     * Creates a new instance of <code>DataConnectionException</code> with the connection details used.
     */
    public DataConnectionException(String msg, String connectorClass, String connectionString, String serverName, String databaseName, Throwable cause) {
        super(msg, cause);
        this.connectorClass = connectorClass;
        this.connectionString = connectionString;
        this.serverName = serverName;
        this.databaseName = databaseName;
    }

    /**
     * These getters return null when the matching value was not passed to the constructor.
     */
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
