package net.evsavo.env;

import org.apache.commons.codec.binary.Base64;

/**
 * Utility to encode over Base64 using commons-codec.
 *
 */
public class Base64Encoder {

	/**
	 * Base-64 encode the given data
	 */
	public static byte[] encode(byte[] in, boolean chunked) {
		// When chunked is true, commons-codec splits the output into 76-character lines.
		return Base64.encodeBase64(in, chunked);
	}

	/**
	 * Decode data from BASE64
	 *
	 * @param data The BASE64 data
	 * @return the data
	 */
	public static byte[] decode(byte[] data) {
		return Base64.decodeBase64(data);
	}

}
