/*
 * Converts between Java characters and the byte values of numbered code pages. Four East Asian
 * code pages map to Java charset names, and any other number is built as "Cp" plus the number.
 */
package net.evsavo.env;

import java.io.UnsupportedEncodingException;

/** Encodes single characters into their <i>native</i> (single byte or double-byte) code page value and decodes
 * byte ranges of a code page into strings.
 */
public class CodePageUtil {
	
    public static int encodeChar(char c, int codePage) throws UnsupportedEncodingException {
        String charsetName = "Cp" + codePage;
        int out;
		byte[] bytes;

        switch (codePage) {
        case 932:
            charsetName = "SJIS";
            break;

        case 949:
            charsetName = "MS949";
            break;

        case 950:
            charsetName = "MS950";
            break;

        case 936:
            charsetName = "GBK";
            break;

        default:
            break;
        }

		// An unknown charset name throws UnsupportedEncodingException. An encoding of any length
		// other than one or two bytes, including zero, yields 0.
		bytes = new String(new char[]{c}).getBytes(charsetName);
		if ((bytes.length != 1) && (bytes.length != 2))
			return 0;
		
		// A single byte is returned unsigned, so 0xE9 gives 233 rather than -23. With two bytes
		// the lead byte goes high: 0x82 then 0xA0 give 0x82A0.
		if (bytes.length == 1)
			out = (bytes[0] & 0xff);
		else
			out =  (bytes[1] & 0xff) | ((bytes[0] & 0xff) << 8);

		return out;
	}


    public static String decodeBytes(byte[] bytes, int offset, int len, int codePage)
            throws UnsupportedEncodingException {
        String out;

        switch (codePage) {
        default:
            // Code page 950 has no case here, so it is decoded as "Cp950".
            out = new String(bytes, offset, len, "Cp" + Integer.toString(codePage));
            return out;

        case 932:
            out = new String(bytes, offset, len, "Shift_JIS");
            return out;

        case 2: // each byte becomes one character
        {
            StringBuffer sb = new StringBuffer(len);
            int off;

            // Masking with 0xff keeps bytes 128 to 255 positive, so byte 0xE9 becomes U+00E9.
            for (off = offset; off < offset + len; off++)
                sb.append((char) (bytes[off] & 0xff));

            return sb.toString();
        }

        case 949:
            out = new String(bytes, offset, len, "MS949");
            return out;

        case 936:
            out = new String(bytes, offset, len, "GBK");
            return out;
        }
    }


}
