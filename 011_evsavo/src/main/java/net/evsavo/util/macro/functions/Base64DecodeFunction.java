/*
 * Decodes a Base64 argument into raw bytes with the Apache Commons Codec decoder. computeValues
 * evaluates only the first token and returns #N/A when it produces no value. It passes through any
 * error value found by checkError. It then accepts a String, a byte array or an InputStream; a
 * stream is first read fully with Commons IO. Any other type raises an EquationException.
 */
package net.evsavo.util.macro.functions;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.Checks;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;

public class Base64DecodeFunction extends BaseFunction
{
  public Base64DecodeFunction() {
    super(1);
    name = "BASE64DECODE";
    syntax = "BASE64DECODE(pic)";
    description = "Decodes base 64 encoded image.";

    // parameters
    paramCount = 1;
    paramNames = new String[] {"Encoded Image"};
    paramDescriptions = new String[] {"Image byte array."};
    paramTypes = new String[] {"text"};
    category = "Math & Trig";
  }

  @Override
  public boolean isVariadic() {
    return false;
  }

  @Override
  Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
    // Only an empty token list is rejected here; any tokens after the first are never evaluated.
    if (tokens.size() == 0)
      throw new EquationException("Missing parameter for " + name + "()", 1);

    byte[] data;
    byte[] decodedBytes;

    Object[] values = getToken(0).evaluate(topNode, nodeStack, locale, properties);
    // A null result array or a null first value yields #N/A instead of an exception.
    if ((values == null) || (values[0] == null))
      return new Object[] {"#N/A"};

    Object[] rtn = checkError(values[0]);
    if (rtn != null)
      return rtn;

    if (values[0] instanceof String) {
      decodedBytes = org.apache.commons.codec.binary.Base64.decodeBase64((String) values[0]);

      return new Object[] {decodedBytes};
    } else if (values[0] instanceof byte[]) {
      decodedBytes = Base64.decodeBase64((byte[]) values[0] );

      return new Object[] {decodedBytes};
    } else if (values[0] instanceof InputStream) {
      try {
        Checks.verify();
        // The stream is read to its end before decoding, and an IOException while reading becomes
        // an EquationException with code 4.
        data = IOUtils.toByteArray((InputStream) values[0]);
        decodedBytes = Base64.decodeBase64(data);

        return new Object[] {decodedBytes};
      } catch (IOException e) {
        throw new EquationException("Base64Decode() could not read stream", e, 4);
      }
    } else {
      // values[0] cannot be null here because of the earlier check, so getClass is always
      // available for the message; this case uses code 2.
      throw new EquationException("BASE64DECODE() can only decode a String or byte[]. Was passed a parameter of type "
        + values[0].getClass().getName(), 2);
    }
  }
}
