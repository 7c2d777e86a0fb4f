/*
 * An OutputStreamWriter fixed to the charset named at construction. It adds no behaviour of its
 * own, so writing, flushing and closing work as in the base class.
 */
package net.evsavo.env;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

/**
 * Write strings out in the given character set.
 */
public class CharsetWriter extends OutputStreamWriter
{
    /**
     * Create a CharsetWriter on the given stream.
     *
     * @param outStream   the stream to write to.
     * @param charsetName the Charset to write out on.
     */
    public CharsetWriter(OutputStream outStream, String charsetName) throws UnsupportedEncodingException
    {
        super (outStream, charsetName);
    }
}
