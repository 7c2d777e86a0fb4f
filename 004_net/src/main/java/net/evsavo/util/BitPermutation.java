/*
 * Each pass spreads the bits of every input byte to new positions within its block, following the
 * map, then XORs the zero-padded output with the key repeated from its first byte. The reverse
 * pass XORs first and then gathers each bit back from where the map sent it. The constructor
 * copies both arrays and accepts the map only if it holds each value from 0 to map.length - 1
 * exactly once.
 */
package net.evsavo.util;

import java.util.Arrays;

/**
 * Encodes and decodes bytes by permuting the bits within each block and XORing the result with a key.
 * Both directions apply their step twice.
 */

public class BitPermutation {

    /**
     * Entry 8*j+k gives the destination of bit k of byte j in a block, as destination byte times 8
     * plus destination bit.
     */
    private int[] map;
    private byte[] key;
    private int blockSize;

    public BitPermutation(int[] map, byte[] key) {
        // One map entry per key bit makes the block as many bytes as the key, so a 2-byte key
        // needs a 16-entry map.
        if (map.length != key.length * 8)
            throw new IllegalArgumentException("map.length does not match xor.length");
    
        // check there are no duplicates in the map
        boolean[] exists = new boolean[map.length];
        int i;
        for (i = 0; i < exists.length; i++)
            exists[i] = false;
    
        for (i = 0; i < map.length; i++) {
            if (map[i] < 0 || map.length <= map[i])
                throw new IllegalArgumentException("map has a value out of range");
            
            if (exists[map[i]])
                throw new IllegalArgumentException("map has a duplicate value " + map[i]);
                
            exists[map[i]] = true;
        }
        this.map = new int[map.length];
        System.arraycopy(map, 0, this.map, 0, map.length);
        this.key = new byte[key.length];
        System.arraycopy(key, 0, this.key, 0, key.length);
        
        blockSize = this.map.length / 8;
    }
    
    public byte[] encode(byte[] a) {
        return permute(permute(a));
    }


    private byte[] permute(byte[] a) {
        // round up to the nearest blockSize
        byte[] ret = new byte[((a.length+blockSize-1) / blockSize) * blockSize];
        // Output length rounds up to whole blocks, so 5 bytes with 2-byte blocks give 6, and
        // decode returns that padded length.
        Arrays.fill(ret, 0, ret.length, (byte)0);
        // base is the first byte of the current block; starting at -blockSize puts it at 0 when i
        // is 0.
        int base = -blockSize;
        for (int i = 0; i < a.length; i++) {
            if (i % blockSize == 0)
                base += blockSize;
            // up equals 8 * (i % blockSize), the map entry for bit 0 of this byte; with 2-byte
            // blocks, i = 3 gives 24 % 16 = 8.
            int up = (i * 8) % map.length;
            for (int bit = 1; bit < 256; bit <<= 1) {
                if ((a[i] & bit) != 0)
                    ret[base+map[up]/8] |= (1 << (map[up]%8));
                up++;
            }
        }

        // The key runs over the whole padded output, padding bytes included.
        int key_index = 0;
        for (int i = 0; i < ret.length; i++) {
            ret[i] ^= key[key_index];
            key_index++;
            if (key_index >= key.length)
                key_index = 0;
        }
        return ret;
    }

    public byte[] decode(byte[] a) {
        // Undoes the two passes of encode.
        return unpermute(unpermute(a));
    }

    private byte[] unpermute(byte[] a) {
        // round up to the nearest blockSize
        int size = ((a.length + blockSize - 1) / blockSize) * blockSize;
        byte[] b = new byte[size];

        // Only the input bytes are XORed; any padding in b stays zero.
        int key_index = 0;
        for (int i = 0; i < a.length; i++) {
            b[i] = (byte)(a[i] ^ key[key_index]);
            key_index++;
            if (key_index >= key.length)
                key_index = 0;
        }

        byte[] ret = new byte[size];
        Arrays.fill(ret, 0, ret.length, (byte)0);
        int base = -blockSize;
        for (int i = 0; i < ret.length; i++) {
            if (i % blockSize == 0)
                base += blockSize;
            int up = (i * 8) % map.length;
            for (int bit = 1; bit < 256; bit <<= 1) {
                // Reads each output bit from the spot permute wrote it to, which undoes the map.
                if ((b[base+map[up]/8] & (1 << (map[up]%8))) != 0)
                    ret[i] |= bit;
                up++;
            }
        }
        return ret;
    }

}
