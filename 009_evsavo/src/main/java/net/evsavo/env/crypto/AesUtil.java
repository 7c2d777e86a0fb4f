/*
 * Encrypts and decrypts byte arrays with AES in ECB mode and no cipher padding, one 16-byte block
 * at a time, and derives AES keys from a password and salt by iterated SHA-1 hashing. encrypt
 * zero-fills the last partial block, and decrypt takes the original length so it can cut that fill
 * off again. deriveKey reads the password as UTF-16LE bytes and needs a 16-byte salt; the
 * remaining methods are standalone helpers.
 */
package net.evsavo.env.crypto;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public final class AesUtil {

    public static byte[] encrypt(byte[] data, int height, byte[] secretKey) throws NoSuchAlgorithmException, 
                    NoSuchPaddingException, InvalidKeyException, ShortBufferException, IOException {
        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secretKey, ALGORITHM));
        // The output is the input length rounded up to a whole block: 20 bytes give 20 + (16 − 4)
        // = 32, 32 bytes stay 32, and an empty array gives an empty result with no cipher call.
        byte[] resultingBytes = new byte[data.length + (data.length % AES_BLOCK_SIZE == 0 ? 0 : AES_BLOCK_SIZE - data.length % AES_BLOCK_SIZE)];
        
        for (int offset = 0; offset < data.length; offset += AES_BLOCK_SIZE) {
            // Each round copies at most 16 bytes into a fresh zeroed buffer, so the tail of a
            // short final block is zero. It then writes one full block at offset; with ECB and no
            // padding, update returns each full block at once.
            cipher.update(ByteBuffer.allocate(cipher.getBlockSize()).put(data, offset, 
                            cipher.getBlockSize() < data.length - offset ? 
                                            cipher.getBlockSize() : data.length - offset).array(), 0, cipher.getBlockSize(), resultingBytes, offset);
        }
            
        return resultingBytes;
    }

    public static byte[] decrypt(byte[] data, int height, byte[] secretKey, int dataSize) throws NoSuchAlgorithmException, 
                    NoSuchPaddingException, InvalidKeyException, UnsupportedEncodingException, ShortBufferException {
        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secretKey, ALGORITHM));
        byte[] resultingBytes = new byte[data.length + (data.length % AES_BLOCK_SIZE == 0 ? 0 : AES_BLOCK_SIZE - data.length % AES_BLOCK_SIZE)];
        
        for (int offset = 0; offset < data.length; offset += AES_BLOCK_SIZE) {
            cipher.update(ByteBuffer.allocate(cipher.getBlockSize()).put(data, offset, 
                            cipher.getBlockSize() < data.length - offset ? 
                                            cipher.getBlockSize() : data.length - offset).array(), 0, cipher.getBlockSize(), resultingBytes, offset);
        }
        
        // Keeps only the first dataSize bytes, dropping the zero fill that encrypt added; dataSize
        // must lie between 0 and the rounded length, or the copy throws.
        return ByteBuffer.allocate(dataSize).put(resultingBytes, 0, dataSize).array();
    }
    
    public static byte[] sha1(byte[] data) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance(DIGEST_ALGORITHM);
        return digest.digest(data);
    }

    public static byte[] deriveKey(String password, byte[] salt, int keyLength) throws NoSuchAlgorithmException,
                    UnsupportedEncodingException {
        if ((keyLength == 128) || (keyLength == 256)) {
            // ok
        } else
            throw new IllegalArgumentException("Key length must be 128 or 256 bits. Recieved: " + String.valueOf(keyLength));
        
        if (salt.length != SALT_LENGTH)
            throw new IllegalArgumentException("Length of parameter '" + "salt" + 
                            "' is incorrect length should be " + String.valueOf(SALT_LENGTH) + " bytes");
        
        // key holds a 4-byte little-endian counter followed by the 20-byte SHA-1 value, and each
        // round hashes all 24 bytes.
        byte[] key = new byte[SHA1_LENGTH + 4];
        MessageDigest md = MessageDigest.getInstance(DIGEST_ALGORITHM);
        byte[] pwd = toUtf16LeBytes(password);
        
        System.arraycopy(md.digest(ByteBuffer.allocate(salt.length + pwd.length).order(
                        ByteOrder.LITTLE_ENDIAN).put(salt).put(pwd).array()), 0, key, 4, SHA1_LENGTH);
        
        // Together with the hash after the loop, this makes ITERATIONS counter-prefixed hashes,
        // with counters 0 through 49999, each feeding the previous hash back in.
        for (int index = 0; index < ITERATIONS - 1; index++) {
            System.arraycopy(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(index).array(), 0, key, 0, 4);            
            System.arraycopy(md.digest(key), 0, key, 4, SHA1_LENGTH);
        }
        
        System.arraycopy(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(ITERATIONS - 1).array(), 0, key, 0, 4);        
        // The last hash is written to the front of key and followed by four zero bytes, so encKey
        // is SHA-1 of that hash plus a zero counter.
        System.arraycopy(md.digest(key), 0, key, 0, SHA1_LENGTH);
        System.arraycopy(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0).array(), 0, key, SHA1_LENGTH, 4);
        
        byte[] encKey = md.digest(key);

        byte[] x1 = new byte[64];
        byte[] x2 = new byte[64];
        // Each 64-byte pad keeps its filler byte wherever it is not XORed with encKey, so only the
        // first 20 bytes vary. Hashing both pads gives 40 bytes, of which the key takes the first
        // 16 or 32.
        Arrays.fill(x1, (byte)0x36);
        Arrays.fill(x2, (byte)0x5C);
        for (int index = 0; index < SHA1_LENGTH; index++) {
            x1[index] ^= encKey[index];
            x2[index] ^= encKey[index];
        }
        
        byte[] X = new byte[SHA1_LENGTH + SHA1_LENGTH];
        System.arraycopy(md.digest(x1), 0, X, 0, SHA1_LENGTH);
        System.arraycopy(md.digest(x2), 0, X, SHA1_LENGTH, SHA1_LENGTH);

        byte[] derivedKey = new byte[keyLength / 8];
        System.arraycopy(X, 0, derivedKey, 0, keyLength / 8);
        return derivedKey;
    }

    public static byte[] randomBytes(int length) {
        SecureRandom sr = new SecureRandom();
        return sr.generateSeed(length);
    }
    
    public static byte[] toUtf16LeBytes(String utf8) throws UnsupportedEncodingException {
        // UTF-16LE writes two bytes per BMP character and no byte order mark, so "ab" becomes 4
        // bytes.
        return utf8.getBytes(UTF16LE_CHARSET);
    }

    public static byte[] toUtf8Bytes(String utf8) throws UnsupportedEncodingException {
        return utf8.getBytes("UTF-8");
    }

    /**
     * Must match cipher.getBlockSize() for AES, because the loops step by this constant but copy
     * and write by that size.
     */
    private static final int AES_BLOCK_SIZE = 16;
    private static final int SALT_LENGTH = 16;
    private static final String CIPHER_TRANSFORMATION = "AES/ECB/NoPadding";
    private static final String ALGORITHM = "AES";
    private static final String UTF16LE_CHARSET = "UTF-16LE";
    private static final int ITERATIONS = 50000;
    private static final int SHA1_LENGTH = 20;
    private static final String DIGEST_ALGORITHM = "sha-1";
}
