package net.evsavo.util;

import java.util.Arrays;

/**
 * BitScrambler scrambles and unscrambles a block of bytes. It provides simple, flexible scrambling with a fairly
 * low overhead in CPU. Security is not very good.<br/>
 * <br/>
 *
 * To use this code, you pass it a map of bits to swap and an array of bytes to XOR the data with.
 *
 * BitScrambler scrambler = new BitScrambler(map, xor);
 * byte [] bytesScrambled = scrambler.encode(bytes);
 * byte [] originalBytes = scrambler.decode(bytes);
 * String s = scrambler.decodeToString(bytes);
 *
 * The map describes strips (or blocks in my notation) to reorder. The index in the map is a bit in the block, its
 * value is the replacement bit's position.
 *
 */
public class BitScrambler
{
    private int[] bitMap;
    private byte[] xorKey;
    private int blockSize;

    /**
     * bitMap is an array of integers. The position of the number is the current position in the file and the value is
     * its future position. xor is an array to be exclusive or'd with.
     *
     * @param bitMap the bit positions; its length must be 8 times the length of xorKey
     * @param xorKey the bytes to exclusive or the data with
     */
    public BitScrambler(int[] bitMap, byte[] xorKey)
    {
        // One map entry is needed for each bit of the key, so a 4-byte key needs 32 entries. The
        // block size equals the key length.
        if (bitMap.length != xorKey.length * 8)
            throw new IllegalArgumentException("map.length does not match xor.length");

        // see if map is ok
        boolean[] found = new boolean[bitMap.length];
        for (int i = 0; i < found.length; ++i)
            found[i] = false;
        // The map must be a permutation of 0 to n-1, each value once; otherwise bits would collide
        // or be lost and unscramble could not invert it.
        for (int i = 0; i < bitMap.length; ++i)
        {
            if (bitMap[i] < 0 || bitMap.length <= bitMap[i])
                throw new IllegalArgumentException("map has a value out of range");
            if (found[bitMap[i]])
                throw new IllegalArgumentException("map has a duplicateBackPattern value " + bitMap[i]);
            found[bitMap[i]] = true;
        }

        // The arrays are copied, so later changes to the caller's arrays do not affect this
        // scrambler.
        this.bitMap = new int[bitMap.length];
        System.arraycopy(bitMap, 0, this.bitMap, 0, bitMap.length);
        this.xorKey = new byte[xorKey.length];
        System.arraycopy(xorKey, 0, this.xorKey, 0, xorKey.length);
        blockSize = this.bitMap.length / 8;
    }

    /**
     * Scramble a block of bytes
     *
     * @param bytes the bytes to be scrambled. When this is done, it is not guaranteed to be the same size and these are
     *              likely not same bytes passed in.
     * @return the byte array of scrambled bytes
     */
    public byte[] encode(byte[] bytes)
    {
        // Two passes are applied; decode undoes them with two unscramble passes, so both methods
        // must keep the same pass count.
        return scramble(scramble(bytes));
    }

    private byte[] scramble(byte[] bytes)
    {
        // The output is rounded up to whole blocks and zero-padded: 5 bytes with a 4-byte block
        // give 8. The second pass gets a whole-block input, so it does not grow further.
        byte[] nval = new byte[((bytes.length + blockSize - 1) / blockSize) * blockSize];
        Arrays.fill(nval, 0, nval.length, (byte) 0);

        int destPos = -blockSize;
        for (int i = 0; i < bytes.length; ++i)
        {
            if (i % blockSize == 0)
                destPos += blockSize;

            // Map index of this byte's first bit within its block: with a 4-byte block, byte 5
            // starts at bit 8.
            int bit = (i * 8) % bitMap.length;
            for (int bitPos = 1; bitPos < 0x100; bitPos <<= 1)
            {
                if ((bytes[i] & bitPos) != 0)
                {
                    // Source bit goes to map position bitMap[bit] in the same block: byte
                    // bitMap[bit]/8, bit bitMap[bit]%8, counting from the least significant bit.
                    nval[destPos + (bitMap[bit] / 8)] |= 1 << (bitMap[bit] % 8);
                }
                ++bit;
            }
        }

        // The output length is a multiple of the key length, so the key index restarts at 0 at
        // every block boundary.
        int key = 0;
        for (int i = 0; i < nval.length; ++i)
        {
            nval[i] ^= xorKey[key];
            ++key;
            if (key >= xorKey.length)
                key = 0;
        }

        return nval;
    }

    /**
     * Un-scramble a block of bytes
     *
     * @param bytes the bytes to be un-scrambled. When this is done, it is not guaranteed to be the same size and
     *              these are likely not same bytes passed in.
     * @return the byte array of un-scrambled bytes
     */
    public byte[] decode(byte[] bytes)
    {
        return unscramble(unscramble(bytes));
    }

    /**
     * Un-scramble a block of bytes
     *
     * @param bytes the bytes to be un-scrambled. When this is done, it is not guaranteed to be the same size and
     *              these are likely not same bytes passed in.
     * @return the un-scrambled String (converting the bytes with the platform default charset)
     */
    public String decodeToString(byte[] bytes)
    {
        byte[] rawOut = decode(bytes);
        int len = rawOut.length;
        // Trailing zero bytes are dropped as padding, so text that really ends in zero bytes loses
        // them.
        while (len > 0 && rawOut[len - 1] == 0)
            --len;
        return new String(rawOut, 0, len);
    }

    private byte[] unscramble(byte[] bytes)
    {
        // Rounds up to a multiple of blockSize by masking; this matches scramble's rounding only
        // when blockSize is a power of two, e.g. 4: 5 gives 8.
        int pad = (bytes.length + blockSize - 1) & ~(blockSize - 1);
        byte[] pbytes = new byte[pad];

        int key = 0;
        // The XOR is undone first, reversing the order of the steps in scramble.
        for (int i = 0; i < bytes.length; ++i)
        {
            pbytes[i] = (byte) (bytes[i] ^ xorKey[key]);
            ++key;
            if (key >= xorKey.length)
                key = 0;
        }

        byte[] nval = new byte[pbytes.length];
        Arrays.fill(nval, 0, nval.length, (byte) 0);

        int srcPos = -blockSize;
        for (int i = 0; i < nval.length; ++i)
        {
            if (i % blockSize == 0)
                srcPos += blockSize;

            int bit = (i * 8) % bitMap.length;
            for (int bitPos = 1; bitPos < 0x100; bitPos <<= 1)
            {
                // Reads the bit back from the map position where scramble put it and restores it
                // at its original position.
                if ((pbytes[srcPos + (bitMap[bit] / 8)] & (1 << (bitMap[bit] % 8))) != 0)
                    nval[i] |= bitPos;
                ++bit;
            }
        }

        return nval;
    }

}
