/*
 * BASE64DECODE turns a Base64 String, byte array or InputStream into decoded bytes using Commons
 * Codec. A missing value returns #N/A and an error value is passed through. A stream is read fully
 * into memory before decoding. Any other argument type raises an EquationException naming its
 * class.
 */
package net.evsavo.util.macro.function;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.Checks;
import net.evsavo.env.EquationException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;

/**
 * C = Base64Decode(pic)
 * <p/>
 * Decodes a Base64 encoded String, byte array or stream into a byte array.
 */
public class Base64Decode extends BaseFunction {
    public Base64Decode() {
        super(1);
        name = "BASE64DECODE";
        syntax = "BASE64DECODE(pic)";
        description = "Decodes base 64 encoded image.";
        paramCount = 1;
        paramNames = new String[]{"Encoded Image"};
        paramDescriptions = new String[]{"Image byte array."};
        paramTypes = new String[]{"text"}; // must be byte[] or string - I can't force that.
        category = "Math & Trig";
    }

    /** {@inheritDoc} */
    @Override
    public boolean isConstant() {
        // This function reports itself as not constant, unlike the numeric functions here, which
        // return true.
        return false;
    }

    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {
        if (children.size() == 0)
            throw new EquationException("Missing parameter for BASE64DECODE()", 1);

        Object[] objectStringArray = getChild(0).evaluateNonEmpty(topNode, nodeStack, locale);
        // A null result or a null first value yields #N/A rather than an exception.
        if ((objectStringArray == null) || (objectStringArray[0] == null))
            return new Object[]{"#N/A"};

        Object[] rtn = checkError(objectStringArray[0]);
        if (rtn != null)
            return rtn;

        if (objectStringArray[0] instanceof String) {
            byte[] decodedBytes = Base64.decodeBase64((String) objectStringArray[0]);
            return new Object[]{decodedBytes};
        } else if (objectStringArray[0] instanceof byte[]) {
            byte[] decodedBytes = Base64.decodeBase64((byte[]) objectStringArray[0]);
            return new Object[]{decodedBytes};
        } else if (objectStringArray[0] instanceof InputStream) {
            try {
                Checks.mark();
                byte[] bytes = IOUtils.toByteArray((InputStream) objectStringArray[0]);
                byte[] decodedBytes = Base64.decodeBase64(bytes);
                return new Object[]{decodedBytes};
            } catch (IOException e) {
                throw new EquationException("Base64Decode() could not read stream", e, 4);
            }
        } else
            throw new EquationException("BASE64DECODE() can only decode a String or byte[]. Was passed a parameter of type " + objectStringArray[0].getClass().getName(),
                    2);
    }
}
