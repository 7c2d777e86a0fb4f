/*
 * Exception for failures while reaching a data source's connection. It can carry the connector
 * class name, a password-masked connection string, and the server and database names. Only the
 * longest constructor sets all four fields. The others leave some or all of them null.
 */
package net.evsavo.env;

import net.evsavo.util.StringUtil;

/**
 * Error raised related to accessing the data source's connection.
 *
 */
public class DataConnectionException extends EvsavoException {
    /**
     * These fields are set only in constructors and have no setters. Callers of the getters must
     * expect null whenever a shorter constructor was used.
     */
    private String connectorClass, connectionString, serverName, databaseName;

    public DataConnectionException(String message) {
        super(message);
    }

    public DataConnectionException(String message, Throwable cause) {
        super(message, cause);
    }

    public DataConnectionException(String message, String connectorClass, Throwable cause) {
        super(message, cause);
        this.connectorClass = connectorClass;
    }

    public DataConnectionException(String message, String connectorClass, String connectionString, String serverName, String databaseName, Throwable cause) {
        super(message, cause);
        this.connectorClass = connectorClass;
        // The argument passes through StringUtil.maskPasswords before it is stored.
        // getConnectionString therefore returns that masked result, never the raw argument.
        this.connectionString = StringUtil.maskPasswords(connectionString);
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
