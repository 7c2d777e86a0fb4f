package net.evsavo.util;

import java.util.Arrays;

/**
 * This scrambles data using a bit permutation and an xor. Note this is a reversible process, so it is not a
 * security measure. It can be used to protect the data from passive attacks (such and a cut & paste, reading
 * with a hex editor, or statistical analysis). Note it works with blocks, some bits on each block will be crosslinked
 * with other bits. You cannot just scramble the first X bytes of an array and leave the rest plain text.
 */
public class BitScrambler {
	/**
	 * This is a permutation of the bit positions. The size, in bytes, is permutation.length / 8 (must be multiple).
	 * The mask size must match it. Each input byte is encoded into one specific output byte. The input data
	 * is an array of bytes used for this converstion:
	 * in, out pairs:<br>
	 *             0-8
	 * Output bit   Input bit
	 *      0         3
	 *      1         6
	 *      2         0
	 *      3         2
	 *      4         7
	 *      5         1
	 *      6         5
	 *      7         4
	 */
	private int[] permutation;
	private byte[] mask;
	private int blockBytes; 
	
	/**
	 * Create the class, 
	 * @param permutation a list of bit positions in the output (position is the array index). The size, in bytes, is map.length / 8 (must be multiple).
	 * @param mask a xor mask used to scramble the first pass of scrambling. The size, in bytes, is permutation.length / 8.
	 */
	public BitScrambler (int[] permutation, byte[] mask) {
		// One block is mask.length bytes, so the permutation needs exactly 8 entries per mask
		// byte.
		if (permutation.length != mask.length * 8)
			throw new IllegalArgumentException ("map.length does not match xor.length");
				
		// vrify a valid permutation.
		boolean[] check = new boolean[permutation.length];
		for (int i = 0; i < check.length; i++)
			check[i] = false;
		
		// Every position from 0 to length-1 must appear exactly once. This makes the mapping a
		// bijection that decode can reverse.
		for (int i = 0; i < permutation.length; i++) {
			if (permutation[i] < 0 || permutation.length <= permutation[i])
				throw new IllegalArgumentException ("map has a value out of range");
			if (check[permutation[i]])
				throw new IllegalArgumentException ("map has a duplicateBackPattern value " + permutation[i]);
			check[permutation[i]] = true;
		}
		
		// The arrays are copied, so later changes to the caller's arrays have no effect.
		this.permutation = new int[permutation.length];
		System.arraycopy(permutation, 0, this.permutation, 0, permutation.length);
		
		this.mask = new byte[mask.length];
		System.arraycopy(mask, 0, this.mask, 0, mask.length);
		
		blockBytes = this.permutation.length / 8;
	}
	
	/**
	 * Encode (scramble) a set of bytes using a permutation and an xor.
	 * @param data the array of input bytes.
	 * @return the encoded array. Note that if the input array is not a multiple of the block size, the 
	 * final block is padded. The array will be the length of the data rounded up to the nearest multiple
	 * of the block size.
	 */
	public byte[] encode(byte[] data) {
		// Two passes are applied, and decode reverses both. The output length is rounded up to a
		// whole block. For example, with 4-byte blocks, 5 bytes in gives 8 bytes out.
		return permuteBlocks(permuteBlocks(data));
	}
	
	private byte[] permuteBlocks(byte[] data) {
		// Padding bytes start as zero and after the xor hold the mask bytes.
		byte[] rtn = new byte[((data.length + blockBytes - 1) / blockBytes)  * blockBytes];
		Arrays.fill(rtn, 0, rtn.length, (byte)0);
		// for each source byte, destination block will be increased by blockBytes at block edges.
		int dest = -blockBytes;
		for (int src =  0; src < data.length; src++) {
			if ((src % blockBytes) == 0)
				dest += blockBytes;
			// A bit moves only within its own block. For example, with 2-byte blocks, src 3 is
			// byte 1 of block 1, so mapInd starts at (3*8)%16 = 8.
			int mapInd = (src * 8) % this.permutation.length;
			int msk = 1; 
			while (msk < 256) {
				if ((data[src] & msk) != 0)
					rtn[dest + permutation[mapInd] / 8] |= 1 << permutation[mapInd] % 8;
				msk <<= 1;
				mapInd++;
			}	
		}
		
		// The output length is a multiple of mask.length, so the mask restarts at every block
		// boundary.
		int xorPos = 0;
		for (int ind =  0; ind < rtn.length; ind++) {
			rtn[ind] ^= mask[xorPos];
			xorPos++;
			if (xorPos >= mask.length)
				xorPos = 0;
		}
		
		return rtn;
	}
	
	/**
	 * Decode (unscramble) a set of bytes using a permutation and an xor. 
	 * @param data the array of encoded bytes.
	 * @return the decoded array. Note that if the encoded data had padding, it will be returned, 
	 * so the array may contain null bytes at the end.
	 */
	public byte[] decode(byte[] data) {
		// unpermuteBlocks applies the xor first and then the inverse mapping, the reverse of
		// permuteBlocks.
		return unpermuteBlocks(unpermuteBlocks(data));
	}

	/**
	 * Decode (unscramble) a set of bytes using a permutation and an xor. 
	 * This not only converts it to a string, but removes any padding from the end.
	 * @param data the array of encoded bytes.
	 * @return the decoded string, with trailing null bytes removed.
	 */
	public String decodeToString(byte[] data) {
		// Trailing zero bytes are removed, so real trailing zeros in the data are lost. The bytes
		// are decoded with the platform default charset.
		data = decode(data);
		int len = data.length;
		while (len > 0 && data[len - 1] == 0)
			len--;
		return new String(data, 0, len);
	}

	private byte[] unpermuteBlocks(byte[] data) {
		// Masking rounds up to a whole block only when blockBytes is a power of two. For example,
		// with 4 and 5 bytes: (5+3) & ~3 = 8.
		int len = (data.length + blockBytes -1) & (0xffffffff - (blockBytes - 1));
		byte[] tmp = new byte[len];
		int xorPos = 0;
		for (int src =  0; src < data.length; src++) {
			tmp[src] = (byte)(data[src] ^ mask[xorPos]);
			xorPos++;
			if (xorPos >= mask.length)
				xorPos = 0;
		}
		
		byte[] rtn = new byte[len];
		Arrays.fill(rtn, 0, rtn.length, (byte)0);
		
		int src = -blockBytes;
		for (int dest =  0; dest < rtn.length; dest++) {
			if ((dest % blockBytes) == 0)
				src += blockBytes;
			int mapInd = (dest * 8) % this.permutation.length;
			int msk = 1; 
			while (msk < 256) {
				// The same mapInd reads back the bit that permuteBlocks set for this output bit.
				if ((tmp[src + permutation[mapInd] / 8] & (1 << permutation[mapInd] % 8)) != 0)
					rtn[dest] |= msk;
				msk <<= 1;
				mapInd++;
			}	
		}
		
		return rtn;
	}
}
