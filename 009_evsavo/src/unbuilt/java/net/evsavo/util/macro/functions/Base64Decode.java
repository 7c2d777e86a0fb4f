package net.evsavo.util.macro.functions;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.EquationException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;

/**
 * The base 64 decode takes a base 64 encoded image and returns a byte array.
 */

public class Base64Decode extends MacroFunction {
    public Base64Decode() {
        super(1);
        name = "BASE64DECODE";
        syntax = "BASE64DECODE(pic)";
        description = "Decodes base 64 encoded image.";
        paramCount2 = 1;
        paramNames = new String[]{"Encoded Image"};
        paramDescriptions = new String[]{"Image byte array."};
        paramTypes = new String[]{"text"};
        category = "Math & Trig";
    }

    /**
     * Returns true if this function depends on anything that might change, such as the date or a random number, such that it
     * must be recalculated each time it is used.
     *
     * @return boolean
     */
    public boolean isVolatile() {
        // Not volatile: the same encoded input always decodes to the same bytes.
        return false;
    }

    /**
     * Used by children to make calculation.
     *
     * @param currRow
     * @param nextRows
     * @param locale
     * @return the computed value. Can not return null - if no error but value is null, then return an object[0].
     */
    Object[] compute(DataSourceNode currRow, DataSourceNode[] nextRows, Locale locale) throws EquationException {
        // The encoded image is the only parameter, and it is required.
        if (arguments.size() == 0)
            throw new EquationException("Missing parameter for BASE64DECODE()", 1);

        byte[] bytes;
        Object[] oa;

        // get first parameter
        Expression expr = getArgument(0);
        oa = expr.evaluate(currRow, nextRows, locale);

        // A null result or a null first value gives #N/A.
        if ((oa == null) || (oa[0] == null)) // no data
            return new Object[]{"#N/A"};

        Object o0 = oa[0];

        Object[] retrunValue = checkError(o0);
        if (retrunValue != null)
            return retrunValue;

        // Text is decoded directly, and the decoded bytes are returned as a byte[].
        if (o0 instanceof String) {
            bytes = Base64.decodeBase64((String) o0);
            return new Object[]{bytes};
        }

        if (o0 instanceof byte[]) {
            // A byte[] is taken as the encoded text in bytes and decoded, not passed through.
            bytes = Base64.decodeBase64((byte[]) o0);
            return new Object[]{bytes};
        }

        // The whole stream is read into memory before decoding. A read failure becomes an
        // EquationException with code 4.
        if (o0 instanceof InputStream) {
            try {
                Diagnostics.verify();
                bytes = Base64.decodeBase64(IOUtils.toByteArray((InputStream) o0));
                return new Object[]{bytes};
            } catch (IOException e) {
                throw new EquationException("Base64Decode() could not read stream", e, 4);
            }
        }

        // Any other type is an error with code 2 that names the class received.
        throw new EquationException(
                "BASE64DECODE() can only decode a String or byte[]. Was passed a parameter of type " + o0.getClass().getName(), 2);
    }
}
