package net.evsavo.env;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * Hex encoder/decoder using Commons Codec.
 */
public class HexCodec {
    /**
     * One shared instance is used. Encoding gives two lowercase hex bytes per input byte, so
     * {0x1F} becomes "1f".
     */
    private static Hex hexCodec = new Hex();

    /**
     * @param data - the binary data to convert to hex.
     * @return the encoded data.
     */
    public static byte[] encodeHex(byte[] data) {
        return hexCodec.encode(data);
    }

    /**
     * @param data - the hex encoded data to convert to binary.
     * @return the decoded data
     */
    public static byte[] decodeHex(byte[] data) throws EvsavoException {
        try {
            // Odd-length input or a non-hex character raises DecoderException, which is rewrapped.
            return hexCodec.decode(data);
        } catch (DecoderException e) {
            throw new EvsavoException("Error decoding hex encoded string", e);
        }
    }
}
