package net.evsavo.env;

import org.apache.commons.codec.binary.Base64;

/**
 * Integration wrapper around the mime encoder.
 */
public class Base64Encoder {

    /**
     * Encodes the bytes in base 64.
     *
     * @param binaryData Binary data to encode to string format.
     * @param isChunked  whether to chunk or not.
     * @return data in base 64 format.
     */
    public static byte[] encode(byte[] binaryData, boolean isChunked) {
        // With isChunked true, the output is split into 76-character lines separated by CRLF.
        return Base64.encodeBase64(binaryData, isChunked);
    }

    /**
     * Decodes a binary stream from Base64 encoded data.
     *
     * @param base64Data base 64 encoded data.
     * @return raw data.
     */
    public static byte[] decode(byte[] base64Data) {
        // Characters outside the Base64 alphabet, such as line breaks, are skipped while decoding.
        return Base64.decodeBase64(base64Data);
    }

    /**
     * Decodes a binary stream from Base64 encoded data.
     *
     * @param base64Data base 64 encoded data.
     * @return raw data.
     */
    public static byte[] decode(String base64Data) {
        return Base64.decodeBase64(base64Data);
    }

}
