package net.evsavo.env;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

/**
 * A Writer that uses a specified character encoding.
 */
public class CharsetWriter extends OutputStreamWriter {

	/**
	 * An unknown charset name fails here with UnsupportedEncodingException.
	 */
	public CharsetWriter(OutputStream out, String charset) throws UnsupportedEncodingException {
		super(out, charset);
		return;
	}

}
