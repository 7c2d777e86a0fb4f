package net.evsavo.env;

import java.io.UnsupportedEncodingException;

/**
 * Implements some functions specific to character sets that depend on platform.
 *
 */
public class CharsetHelper {

    /**
     * Returns the character code from the String in the given code page.
     *
     * @param c     is the char to encode.
     * @param code  is the code page.
     * @return the character code in the charset, or 0 if it does not encode to one or two bytes.
     * @throws UnsupportedEncodingException if the encoding code passed in is not a valid encoding code.
     */
    public static int encodeChar(char c, int code) throws UnsupportedEncodingException {
        // Most code pages map to "Cp<code>", so 1252 becomes "Cp1252". The four listed pages use
        // their own Java charset names.
        String charsetName = "Cp" + code;

        switch (code) {
            case 932: charsetName = "SJIS"; break;
            case 936: charsetName = "GBK"; break;
            case 949: charsetName = "MS949"; break;
            case 950: charsetName = "MS950"; break;
        }
        // A character the charset cannot map comes back as the charset's replacement bytes, not as
        // 0.
        byte[] b = new String(new char[]{c}).getBytes(charsetName);
        if (b.length == 1 || b.length == 2) {
            int first;
            if (b.length == 1) {
                first = b[0] & 0xFF;
            } else {
                // Two bytes combine high byte first, so 0x82 0xA0 gives 0x82A0.
                first = ((b[0] & 0xFF) << 8) | (b[1] & 0xFF);
            }
            return first;
        }
        // Returned for an empty result or one of three or more bytes.
        return 0;
    }


    /**
     * Converts an array of bytes into a string.
     *
     * @param bytes is an array of bytes that represent a string.
     * @param pos means position in my array
     * @param len is the length of my substring.
     * @param chpgId is the code page ID we are converting from.
     * @return the unicode string.
     * @throws UnsupportedEncodingException if the encoding code passed in is not a valid encoding code.
     */
    public static String decodeBytes(byte[] bytes, int pos, int len, int chpgId) throws UnsupportedEncodingException {
        switch (chpgId) {
            // Each byte value becomes the char with the same code, so 0xE9 gives U+00E9.
            case 2:
                // each byte maps directly to a char
                StringBuffer chars = new StringBuffer(len);
                // pos and pos + len must lie within bytes.
                for (int i = pos; i < pos + len; i++)
                    chars.append((char) (bytes[i] & 0xff));
                return chars.toString();

            case 932:       // Japanese
                return new String(bytes, pos, len, "Shift_JIS");

            case 936:      // GBK, Chinese
                return new String(bytes, pos, len, "GBK");

            case 949:       // Korean
                return new String(bytes, pos, len, "MS949");

            // Any other id is looked up as "Cp<id>". An unknown name throws
            // UnsupportedEncodingException.
            default:
                return new String(bytes, pos, len, "Cp" + Integer.toString(chpgId));

        }
    }
}
