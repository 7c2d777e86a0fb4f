// Stand-in for the licence-file cipher that License uses (its code is not in the shipped parts): it
// decodes and encodes nothing, so every licence read through it is refused.
package net.evsavo.util;

import java.io.IOException;

/**
 * The cipher of licence files. This stand-in keeps the licence check in force: decrypt and encrypt
 * always fail, and License.readLicense turns that into a LicenseException.
 */
class ScrambleCipher {

    /**
     * @param order byte order of a block.
     * @param seed  initial block.
     */
    ScrambleCipher(int[] order, byte[] seed) {
    }

    /**
     * Always refuses.
     *
     * @param data encoded licence.
     * @return never returns.
     * @throws IOException always.
     */
    byte[] decrypt(byte[] data) throws IOException {
        // The data array is never read, so any input, even an empty or null array, ends in this
        // same IOException, and no licence bytes are ever decoded.
        throw new IOException("licence cipher not available: licence refused");
    }

    /**
     * Always refuses.
     *
     * @param data licence text.
     * @return never returns.
     * @throws IOException always.
     */
    byte[] encrypt(byte[] data) throws IOException {
        // The data and the constructor's order and seed are ignored here too, so nothing is ever
        // produced; callers must expect this IOException on every attempt.
        throw new IOException("licence cipher not available: no licence file is written");
    }
}
