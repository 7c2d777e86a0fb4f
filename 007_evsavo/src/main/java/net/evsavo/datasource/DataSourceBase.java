package net.evsavo.datasource;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import net.evsavo.env.DataSourceException;

import org.apache.commons.codec.binary.Base64;

/**
 * Base class for the data sources (literal, JSON, XML, etc).
 */
public abstract class DataSourceBase {

    /**
     * Convert Base64 string to a stream and handle nulls
     * @param value -- result of a query
     * @return the stream, or null if the value is null or an empty byte array.
     */
    public static InputStream convertToInputStream(Object value) throws DataSourceException {
        if (value == null)
            return null;

        // An InputStream is returned unchanged, with no copy made.
        if (value instanceof InputStream)
            return (InputStream) value;

        if (value instanceof byte[]) {
            byte[] buffer = (byte[]) value;
            // An empty array counts as no value, the same as null.
            if (buffer.length == 0)
                return null;

            return new ByteArrayInputStream(buffer);
        }

        // A String is decoded from Base64 into bytes, not read as text.
        if (value instanceof String) {
            try {
                return new ByteArrayInputStream(Base64.decodeBase64(((String) value).getBytes("UTF-8")));
            }
            catch (Exception ex) {
                throw new DataSourceException("Base64 decode error on query results", 10);
            }
        }

        throw new DataSourceException("Query must return an InputStream, String, or byte[]. It is returning a " +
                value.getClass().getName(), DataSourceException.INVALID_SELECT);
    }

    /**
     * @return true if this data source supports data sets.
     */
    public abstract boolean supportsDataSets();

    /**
     * Try to look up the data value by name, starting at the top of the stack.
     * @param stack the data source nodes to search; null entries are skipped.
     * @param fieldName the name of the variable.
     * @return the value or null if not found
     */
    public static Object lookupVariable(DataSourceNode[] stack, String fieldName) {
        // The scan runs from the last entry down, so the innermost node hides any outer node that
        // has the same name.
        for (int ii = stack.length - 1; ii >= 0; ii--) {
            if (stack[ii] == null)
                continue;
            Object val = stack[ii].getNativeVariable(stack, fieldName);
            // A null value means the name was not found here, so the search moves on to outer
            // nodes. An empty stack returns null.
            if (val != null)
                return val;
        }

        return null;
    }

}
