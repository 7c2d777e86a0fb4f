/*
 * An OutputStreamWriter subtype with no behavior of its own, giving the charset-bound writer that
 * EnvUtils returns a distinct type.
 */
package net.evsavo.env;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

/**
 * OutputStreamWriter for a named character set.
 */
public class CharsetWriter extends OutputStreamWriter {

  public CharsetWriter(OutputStream out, String charsetName) throws UnsupportedEncodingException {
    super(out, charsetName);
  }
}
