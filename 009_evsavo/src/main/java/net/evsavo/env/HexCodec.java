/*
 * Encodes bytes as hex digit bytes and decodes them back with Commons Codec, turning decode
 * failures into the checked EvsavoException.
 */
package net.evsavo.env;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * Class to encode/decode based on hex.
 */
public class HexCodec {

    private static Hex hexEncoder = new Hex();

    public static byte[] encodeHex(byte[] plainText) {
        return hexEncoder.encode(plainText);
    }

    public static byte[] decodeHex(byte[] plainText) throws EvsavoException {
        try {
            // Odd-length input or a non-hex digit makes Commons Codec throw DecoderException.
            return hexEncoder.decode(plainText);
        } catch (DecoderException err) {
            throw new EvsavoException("Error decoding hex encoded string", err);
        }
    }
}
