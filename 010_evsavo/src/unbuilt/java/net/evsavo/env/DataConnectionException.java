package net.evsavo.env;

import net.evsavo.util.TextUtils;

/**
 * Exception thrown if a connection to a data source cannot be made. The context of the connection
 * string is added to the message.
 */
public class DataConnectionException extends EvsavoException {

    /**
     * Class we are using to connect.
     */
    private String connectorClass;
    /**
     * connectionString - masked version of connection string.
     */
    private String connectionString;
    /**
     * Server we are connecting to. May be null.
     */
    private String serverName;
    /**
     * Database we are connecting to. May be null.
     */
    private String databaseName;

    /**
     * Exception/message.
     *
     * @param message       Exception/message.
     */
    public DataConnectionException(final String message) {
        // Only the message is set; the connection fields stay null.
        super(message);
    }

    /**
     * Exception/message.
     *
     * @param message       Exception/message.
     * @param cause         The exception that was originally thrown by other lower layer functions.
     */
    public DataConnectionException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * Exception/message. The connector class is added to the message.
     *
     * @param message  Message, which includes details about failure.
     * @param connClass Class we are using to connect.
     * @param cause         The exception that was originally thrown by other lower layer functions.
     */
    public DataConnectionException(final String message, final String connClass, final Throwable cause) {
        // Message "Login failed" with class "x.Y" becomes "Login failed;connectorclass=x.Y;". A
        // null or empty class leaves only the trailing ";".
        super(message + ";" + describeConnection(connClass, null, null, null), cause);
        connectorClass = connClass;
    }

    /**
     * Exception/message. The connection details are added to the message.
     *
     * @param message    Message, which includes details about failure.
     * @param conectClass   Class we are using to connect.
     * @param connString    connection string; it is stored and reported masked.
     * @param server        Server we are connecting to. May be null.
     * @param dataBase      Database we are connecting to. May be null.
     * @param cause         The exception that was originally thrown by other lower layer functions.
     */
    public DataConnectionException(final String message, final String conectClass, final String connString,
                                   final String server, final String dataBase, final Throwable cause) {
        // The connection string is masked both in the message and in the stored field; the
        // unmasked value is not kept.
        super(message + ";" + describeConnection(conectClass, connString, server, dataBase), cause);
        connectorClass = conectClass;
        connectionString = TextUtils.maskPassword(connString);
        serverName = server;
        databaseName = dataBase;
    }

    /**
     * Used to help build the message.
     *
     * @param connClass Class we are using to connect.
     * @param connString    connection string; it is added masked.
     * @param server        Server we are connecting to. May be null.
     * @param dataBase      Database we are connecting to. May be null.
     * @return Description of data source to add to message.
     */
    private static String describeConnection(final String connClass, final String connString, final String server,
                                             final String dataBase) {
        // Each part is added only when non-empty and ends with ";", so all-empty input gives "".
        // Server "s1" alone gives "server=s1;".
        StringBuilder buf = new StringBuilder();
        if (!TextUtils.isNullOrEmpty(connClass)) {
            buf.append("connectorclass=" + connClass + ";");
        }
        if (!TextUtils.isNullOrEmpty(connString)) {
            buf.append("connectionstring=" + TextUtils.maskPassword(connString) + ";");
        }
        if (!TextUtils.isNullOrEmpty(server)) {
            buf.append("server=" + server + ";");
        }
        if (!TextUtils.isNullOrEmpty(dataBase)) {
            buf.append("database=" + dataBase + ";");
        }
        return buf.toString();
    }

    /**
     * @return Class we are using to connect.
     */
    public String getConnectorClass() {
        return connectorClass;
    }

    /**
     * @return connectionString - masked version of connection string.
     */
    public String getConnectionString() {
        return connectionString;
    }

    /**
     * @return Server we are connecting to. May be null.
     */
    public String getServerName() {
        return serverName;
    }

    /**
     * @return Database we are connecting to. May be null.
     */
    public String getDatabaseName() {
        return databaseName;
    }
}
