/*
 * Derives an RC4 key from a padded password, a 32-byte owner entry, permission bits and a document
 * id through MD5. It then produces per-object keys and an RC4 keystream that encrypts or decrypts
 * bytes. initKey pads the password, then runs buildDigest and finishDigest. initKeyWithUser first
 * runs deriveKey over the owner entry and feeds the result into the same two steps.
 * computeObjectKey must come after one of these because it hashes the stored key, and initRc4 must
 * come after it and before crypt. The digester, the RC4 permutation and x and y are shared
 * instance state, and each instance method that touches them is synchronized.
 */
package pdf2;

import java.security.MessageDigest;

public class Rc4Encryption {

    //------------------------------------------------------------------
    //------------------------------------------------------------------
    //
    // Package Variables
    //
    //------------------------------------------------------------------

    /**All the encryption keys.*/
    protected byte[] ownerEntry = new byte[32];
    /**
     * Result of finishDigest: with a 16-byte key only bytes 0 to 15 are filled and the rest are
     * zeroed; with a 5-byte key all 32 bytes are encrypted PADDING.
     */
    protected byte[] outputKey = new byte[32];
    protected byte[] objectKey;
    /**
     * Set by buildDigest to 5 bytes, or 16 in 128-bit mode; finishDigest and computeObjectKey read
     * it.
     */
    protected byte[] key; //the local copy
    /**
     * Rebuilt by each initRc4State call and advanced by every crypt call.
     */
    protected byte[] rc4State = new byte[256];
    protected byte[] documentId;
    protected byte[] objectKeyInput = new byte[5];
    protected int permissionBits;

    /**Computing the hashed passwords uses a digest.*/
    protected MessageDigest md5;

    /** Intermediate variables used during the encryption and/or decryption. */
    protected int keyLength;
    protected int x, y;

    /**
     * Fixed bytes that fill out short passwords and also feed finishDigest.
     */
    protected static final byte[] PADDING = new byte[] {40, -65, 78, 94, 78,
            117, -118, 65, 100, 0, 78, 86, -1, -6, 1, 8, 46, 46, 0, -74, -48,
            104, 62, -128, 47, 12, -87, -2, 100, 83, 105, 122};

    /**
     * This value is part of the input used to generate the document id.
     */
    protected static long idCounter = System.currentTimeMillis();

    /**
     * The permissions accorded to the document.
     */
    protected int permissions;

    /**
     * The password used when opening the document.
     */
    protected String userPassword;

    /**
     * The password used to change permissions and other security-related
     * details.
     */
    protected String ownerPassword;

    //------------------------------------------------------------------
    //------------------------------------------------------------------
    //
    // Construction
    //
    //------------------------------------------------------------------

    protected Rc4Encryption() {
        try {
            md5 = MessageDigest.getInstance("MD5");

            userPassword = "";
            ownerPassword = "";
            permissions = 0;
            // Default bits, replaced whenever buildDigest is called.
            permissionBits = 0xfffff0c0;

        } catch (Exception e) {}



    }

    //------------------------------------------------------------------
    //------------------------------------------------------------------
    //
    // Private Methods
    //
    //------------------------------------------------------------------

    private synchronized byte[] padPassword(byte[] inputPassword) {
        // Pad or truncate the password to 32 bytes.

        byte[] result = new byte[32];

        // A null password becomes the full 32 PADDING bytes.
        if (inputPassword == null) {
            System.arraycopy(PADDING, 0, result, 0, 32);
        } else {
            // Passwords longer than 32 bytes are cut to their first 32.
            System.arraycopy(inputPassword, 0, result, 0, Math.min(inputPassword.length, 32));

            if (inputPassword.length < 32) {
                // The tail comes from the start of PADDING: a 10-byte password keeps bytes 0 to 9,
                // and PADDING bytes 0 to 21 fill positions 10 to 31.
                System.arraycopy(PADDING, 0, result, inputPassword.length, 32 -
                        inputPassword.length);
            }
        }

        return (result);
    }

    //------------------------------------------------------------------
    //------------------------------------------------------------------
    //
    // Protected Methods
    //
    //------------------------------------------------------------------

    protected synchronized byte[] deriveKey(byte[] ownerEntry, byte[]
            paddedInput, boolean use128bitKey) {
        // In 128-bit mode the MD5 of the padded input is rehashed 50 times, and its 16 bytes,
        // XORed with the pass number 0 to 19, key 20 RC4 passes over a copy of the owner entry.
        // Otherwise one pass keyed by the first 5 digest bytes encrypts the owner entry into
        // result. The owner entry needs at least 32 bytes in 128-bit mode and at most 32
        // otherwise.
        byte[] result = new byte[32];
        byte[] digest = md5.digest(paddedInput);

        if (use128bitKey) {
            byte[] relevant = new byte[16];

            for (int i = 0; i < 50; i++) {
                digest = md5.digest(digest);
            }

            // Copying first leaves the caller's owner entry unchanged, since cryptAll works in
            // place.
            System.arraycopy(ownerEntry, 0, result, 0, 32);

            for (int i = 0; i < 20; i++) {
                for (int j = 0; j < relevant.length; j++) {
                    relevant[j] = (byte)(digest[j] ^ i);
                }

                // Now, decode this one pass (32 bytes)

                initRc4State(relevant);
                cryptAll(result);
            }
        } else {
            // Bytes of result beyond the owner entry's length stay zero.
            initRc4State(digest, 0, 5);
            cryptInto(ownerEntry, result);
        }

        return (result);
    }

    /**
     * Hashes the padded input, owner entry, permission bits and document id, in that order, into
     * key. The fields keep the caller's arrays, not copies, and finishDigest later reads
     * documentId.
     */
    private synchronized void buildDigest(byte[] documentId, byte[] paddedInput,
                                   byte[] ownerEntry, int permissionBits,
                                   boolean use128bitKey) {
        this.documentId = documentId;
        this.ownerEntry = ownerEntry;
        this.permissionBits = permissionBits;

        key = new byte[use128bitKey ? 16 : 5];

        md5.reset();
        md5.update(paddedInput);
        md5.update(ownerEntry);

        byte[] permissionBuffer = new byte[4];

        // Little-endian, so 0xfffff0c0 is hashed as the bytes c0, f0, ff, ff.
        permissionBuffer[0] = (byte)permissionBits;
        permissionBuffer[1] = (byte)(permissionBits >> 8);
        permissionBuffer[2] = (byte)(permissionBits >> 16);
        permissionBuffer[3] = (byte)(permissionBits >> 24);

        md5.update(permissionBuffer, 0, 4);

        // A null document id is left out of the hash.
        if (documentId != null) {
            md5.update(documentId);
        }

        byte[] digest = md5.digest();

        // The extra 50 iterations.

        if (key.length == 16) {
            // Only the 16-byte key gets 50 extra rounds, each hashing the previous digest.
            for (int i = 0; i < 50; i++) {
                digest = md5.digest(digest);
            }
        }

        System.arraycopy(digest, 0, key, 0, key.length);
    }

    /**
     * Must run after buildDigest, which sets key and documentId.
     */
    private synchronized void finishDigest() {
        // With a 16-byte key, the output key is computed from the padding and document id.

        if (key.length == 16) {
            md5.update(PADDING);

            // The previous digest call reset the digester, so this is MD5 of PADDING followed by
            // the document id.
            byte[] digest = md5.digest(documentId);

            System.arraycopy(digest, 0, outputKey, 0, 16);

            for (int i = 16; i < 32; i++) {
                outputKey[i] = 0;
            }

            // Twenty passes over outputKey bytes 0 to 15, pass i keyed by key XOR i; digest is
            // reused as the key buffer.
            for (int i = 0; i < 20; i++) {
                for (int j = 0; j < key.length; j++) {
                    digest[j] = (byte)(key[j] ^ i);
                }

                initRc4State(digest, 0, key.length);

                // Encrypt the output key in place.

                cryptInPlace(outputKey, 0, 16);
            }
        } else {
            // With a 5-byte key, all 32 PADDING bytes are encrypted into outputKey.
            initRc4State(key);
            cryptInto(PADDING, outputKey);
        }
    }





    /**
     * Hashes the time, free heap and static counter into 16 bytes; the counter rises on each call
     * under the class lock, so two calls in one millisecond still hash different text.
     */
    protected static synchronized byte[] generateFileId() {
        MessageDigest digester = null;

        try {
            digester = MessageDigest.getInstance("MD5");
        } catch (Exception e) {}

        long current = System.currentTimeMillis();
        long free = Runtime.getRuntime().freeMemory();
        byte[] bytes = (current + "+" + free + "+" + idCounter++).getBytes();

        return (digester.digest(bytes));
    }

    protected synchronized void initKey(byte[] documentId, byte[] inputPassword,
                                 byte[] ownerEntry, int permissionBits,
                                 boolean use128bitKey) {
        computeKey(documentId, padPassword(inputPassword), ownerEntry,
                   permissionBits, use128bitKey);
    }

    private synchronized void computeKey(byte[] documentId, byte[] inputPassword,
                                  byte[] ownerEntry, int permissionBits,
                                  boolean use128bitKey) {

        buildDigest(documentId, inputPassword, ownerEntry, permissionBits,
                    use128bitKey);
        finishDigest();
    }

    protected synchronized void initKeyWithUser(byte[] documentId, byte[]
            inputPassword, byte[] ownerPassword, byte[] ownerEntry, int
            permissionBits, boolean use128bitKey) {
        // Like initKey, except deriveKey's 32-byte output replaces the padded password that
        // buildDigest hashes; the owner entry itself is still hashed unchanged.
        computeKeyWithUser(documentId, padPassword(inputPassword), ownerPassword,
                           ownerEntry, permissionBits, use128bitKey);
    }

    private synchronized void computeKeyWithUser(byte[] documentId, byte[]
            inputPassword, byte[] ownerPassword, byte[] ownerEntry, int
            permissionBits, boolean use128bitKey) {
        byte[] padded = deriveKey(ownerEntry, inputPassword, use128bitKey);

        buildDigest(documentId, padded, ownerEntry, permissionBits, use128bitKey);
        finishDigest();
    }

    // ------------------------------------------------------------------
    // RC4 Algorithm
    // ------------------------------------------------------------------

    protected synchronized void initRc4() {
        initRc4State(objectKey, 0, keyLength);
    }

    /**
     * MD5 of key followed by five bytes; object 0x012345 with generation 2 appends 45 23 01 02 00.
     */
    protected synchronized void computeObjectKey(int objectNumber, int generation) {
        md5.reset();

        objectKeyInput[0] = (byte)objectNumber;
        objectKeyInput[1] = (byte)(objectNumber >> 8);
        objectKeyInput[2] = (byte)(objectNumber >> 16);

        objectKeyInput[3] = (byte)generation;
        objectKeyInput[4] = (byte)(generation >> 8);

        md5.update(key);
        objectKey = md5.digest(objectKeyInput);
        // Compute the complete key.

        keyLength = key.length + 5;

        // A 5-byte key gives 10; a 16-byte key gives 21, capped at 16, the MD5 digest length.
        if (keyLength > 16) {
            keyLength = 16;
        }
    }

    /**
     * Initialize the RC4 permutation state from the given array.<p>
     *
     */
    protected synchronized void initRc4State(byte[] input) {
        initRc4State(input, 0, input.length);
    }

    /**
     * Initialize the RC4 permutation state from the given subset of the given
     * array.<p>
     *
     */
    protected synchronized void initRc4State(byte[] input, int start, int length) {
        // RC4 key scheduling over input[start] to input[start + length - 1], cycling the key bytes
        // across 256 steps; a zero length makes the modulo throw ArithmeticException.
        int i;
        int j;
        int keyIndex = 0;

        // Initialize the state.

        for (i = 0; i < 256; i++) {
            rc4State[i] = (byte)i;
        }

        x = 0;
        y = 0;

        for (i = j = 0; i < 256; i++) {
            j = (input[keyIndex + start] + rc4State[i] + j) & 0xff;

            byte temp = rc4State[i];

            rc4State[i] = rc4State[j];
            rc4State[j] = temp;
            keyIndex = (keyIndex + 1) % length;
        }
    }



    /**
     * Use the RC4 permutation to encrypt/decrypt a subset of the given array,
     * placing the results in the given output array.<p>
     */
    protected synchronized void crypt(byte[] input, int startIn, int length,
                               byte[] out) {
        // Each byte advances x and y, swaps two entries and XORs a keystream byte, so one call
        // both encrypts and decrypts. State carries over between calls, continuing one keystream.
        // out is written at the input's indices, so it must reach startIn + length.
        int stopAt = startIn + length;

        for (int i = startIn; i < stopAt; i++) {
            x = (x + 1) & 0xff;
            y = (rc4State[x] + y) & 0xff;

            byte temp = rc4State[x];

            rc4State[x] = rc4State[y];
            rc4State[y] = temp;

            out[i] = ((byte)(((int)input[i]) ^
                             ((int)rc4State[(rc4State[x] + rc4State[y]) & 0xff])));
        }
    }



    /**
     * Use the RC4 permutation to encrypt/decrypt a subset of the given array.<p>
     */
    protected synchronized void cryptInPlace(byte[] input, int startIn, int length)
    {
        crypt(input, startIn, length, input);
    }

    /**
     * Use the RC4 permutation to encrypt/decrypt the entire input array.<p>
     */
    protected synchronized void cryptInto(byte[] in, byte[] out)
    {
        crypt(in, 0, in.length, out);
    }

    /**
     * Use the RC4 permutation to encrypt/decrypt the entire input array.<p>
     */
    protected synchronized void cryptAll(byte[] in)
    {
        crypt(in, 0, in.length, in);
    }

    /**
     * Use the state of the supplied cryptographer to do the work, leaving the results in the
     * same array.
     */
    protected static void cryptWith(byte[] in, int start, int length, Rc4Encryption crypter) {
    	// Advances the supplied instance's keystream, so later calls on it continue after these
    	// bytes.
    	crypter.crypt(in, start, length, in);
    }

    /**Set document permissions.*/
    public synchronized void setPermissions(int newPermissions)
    {
        // Sets only permissions; the hashed permissionBits stay as they were.
        permissions = newPermissions;
    }

}
