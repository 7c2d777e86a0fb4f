package net.evsavo.util;

import java.util.Arrays;

/**
 * Permutes bits within groups of key.length bytes and XORs each group with the key. encode applies
 * this twice, and decode reverses both passes.
 */
public class BitScrambler {
    private int[] bitMap;
    private byte[] key;
    private int groupSize;

    /**
     * Create our scrambler from the map and key.
     * @param bitMap A unique value for each bit in the file, indicating the position that bit should be moved to.
     *  Its length must be 8 times the key length.
     * @param key   The key used to invert (xor) the bits.
     */
    public BitScrambler(int[] bitMap, byte[] key) {
        // The map needs one entry per bit of a group. For example, a 4-byte key needs 32 entries.
        if (bitMap.length != key.length * 8)
            throw new IllegalArgumentException("map.length does not match xor.length");

        // make sure all the map values appear once and in range
        boolean[] found = new boolean[bitMap.length];
        for (int i = 0; i < found.length; i++)
            found[i] = false;
        // The map must be a permutation of 0..length-1, so each output bit has exactly one source
        // and the mapping can be reversed.
        for (int i = 0; i < bitMap.length; i++) {
            if (bitMap[i] < 0 || bitMap.length <= bitMap[i])
                throw new IllegalArgumentException("map has a value out of range");
            if (found[bitMap[i]])
                throw new IllegalArgumentException("map has a duplicate value " + bitMap[i]);
            found[bitMap[i]] = true;
        }

        // Copies both arrays, so later changes to the caller's arrays do not change this
        // scrambler.
        this.bitMap = new int[bitMap.length];
        System.arraycopy(bitMap, 0, this.bitMap, 0, bitMap.length);

        this.key = new byte[key.length];
        System.arraycopy(key, 0, this.key, 0, key.length);

        groupSize = this.bitMap.length / 8;
    }

    public byte[] encode(byte[] data) {
        return forward(forward(data));
    }

    private byte[] forward(byte[] data) {
        // The output is rounded up to whole groups, with the padding set to zero before the XOR.
        // For example, with groupSize 4, 10 bytes become 12.
        int cgt = (data.length + groupSize - 1) / groupSize;
        byte[] out = new byte[cgt * groupSize];
        Arrays.fill(out, 0, out.length, (byte)0);

        int kp = 0, bmp = 0, k = -groupSize;
        for (int i = 0; i < data.length; i++) {
            if ((i % groupSize) == 0)
                k += groupSize;

            // Bit n of input byte i moves to bit position bitMap[(i % groupSize) * 8 + n] within
            // the group that starts at k.
            bmp = (i * 8) % bitMap.length;
            for (int bit = 1; bit < 256; bit <<= 1) {
                if ((data[i] & bit) != 0) {
                    out[k + bitMap[bmp] / 8] |= (byte)(1 << (bitMap[bmp] % 8));
                }

                bmp ++;
            }
        }

        // now xor with key
        kp = 0;
        // out.length is a multiple of key.length, so kp returns to 0 at the start of each group.
        for (int i = 0; i < out.length; i++) {
            out[i] ^= key[kp ++];
            if (kp >= key.length)
                kp = 0;
        }

        return out;
    }

    public byte[] decode(byte[] data) {
        return unscramble(unscramble(data));
    }

    private byte[] unscramble(byte[] data) {
        // first we un-xor
        int cgt = (data.length + groupSize - 1) & (0xFFFFFFFF ^ (groupSize -1));
        byte[] xored = new byte[cgt];
        int kp = 0;
        // Bytes past data.length stay zero and are not XORed.
        for (int i = 0; i < data.length; i++) {
            xored[i] = (byte)(data[i] ^ key[kp ++]);
            if (kp >= key.length)
                kp = 0;
        }

        // then we unscramble
        byte[] out = new byte[cgt];
        Arrays.fill(out, 0, out.length, (byte)0);

        int bmp = 0, k = -groupSize;
        for (int i = 0; i < out.length; i++) {
            if ((i % groupSize) == 0)
                k += groupSize;

            bmp = (i * 8) % bitMap.length;
            for (int bit = 1; bit < 256; bit <<= 1) {
                // Reads each bit back from the position forward() moved it to, which reverses the
                // permutation.
                if ((xored[k + bitMap[bmp] / 8] & (byte)(1 << (bitMap[bmp] % 8))) != 0)
                    out[i] |= bit;

                bmp ++;
            }
        }

        return out;
    }
}
