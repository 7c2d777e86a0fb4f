package net.evsavo.datasource;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import net.evsavo.env.DataSourceException;

import org.apache.commons.codec.binary.Base64;

/**
 * The base class for data source providers.
 */
public abstract class DataSourceBase {

    /**
     * Retrieve the value of a variable. if current node does not have it, keep going back. If it does not exist for any
     * node (including root) then return null.
     *
     * @param nodes    The current state of processing.
     * @param variable The current variable we are evaluating.
     * @return The variable value. Null if it does not exist (anywhere along the node path).
     */
    protected Object lookupVariable(DataSourceNode[] nodes, String variable) {
        // Walks from the last node back to index 0, so a variable on a later node hides one of the
        // same name on an earlier node. An empty array returns null.
        for (int ind = nodes.length - 1; ind >= 0; ind--) {
            // Each node is asked through its own provider, which must be a DataSourceBase or the
            // cast throws ClassCastException. The whole nodes array is passed, not only
            // nodes[ind].
            Object node = ((DataSourceBase) nodes[ind].getDataSourceProvider()).getNativeVariable(nodes, variable);
            // A null result counts as "not found", so a variable whose value is null on a later
            // node falls through to earlier nodes.
            if (node != null)
                return node;
        }
        return null;
    }

    /**
     * Gets the value for the key in the current table row.
     *
     * @param nodes    The current state of processing.
     * @param variable The variable to lookup.
     * @return The value of the column in this Dataset. Null if cannot find it.
     */
    protected abstract Object getNativeVariable(DataSourceNode[] nodes, String variable);

    /**
     * Converts the passed object to an input stream. If null or an empty byte array, returns null.
     *
     * @param object The Object to convert.
     * @return The object converted to an input stream.
     */
    public static InputStream convertToInputStream(Object object)
            throws DataSourceException {
        if (object == null)
            return null;

        if (object instanceof InputStream)
            return (InputStream) object;

        // A zero-length byte array gives null, the same as a null input, rather than an empty
        // stream.
        if (object instanceof byte[]) {
            byte[] buf = (byte[]) object;
            return (buf.length == 0) ? null : new ByteArrayInputStream(buf);
        }

        if (object instanceof String) {
            try {
                // A String is taken as Base64 text, turned into bytes with the platform default
                // charset before decoding.
                return new ByteArrayInputStream(Base64.decodeBase64(((String) object).getBytes()));
            } catch (Exception ex) {
                // Any failure while decoding is reported with error code 10.
                throw new DataSourceException("Base64 decode error on query results", 10);
            }
        }
        // Any other type is rejected with error code 1, and the message names its runtime class.
        throw new DataSourceException("Query must return an InputStream, String, or byte[]. It is returning a "
                + object.getClass().getName(), 1);
    }

}
