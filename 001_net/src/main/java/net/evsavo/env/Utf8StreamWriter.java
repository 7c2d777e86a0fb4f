/*
 * A plain OutputStreamWriter whose encoding is whatever charset name is passed in; an unknown name
 * throws UnsupportedEncodingException.
 */
package net.evsavo.env;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

/**
 * An OutputStreamWriter using the given charset.
 */
public class Utf8StreamWriter extends OutputStreamWriter {
    public Utf8StreamWriter(OutputStream out, String charsetName) throws UnsupportedEncodingException {
        super(out, charsetName);
    }
}
