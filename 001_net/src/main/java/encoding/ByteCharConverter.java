package encoding;

/**
 *  Convert a character to a byte array and
 *  vice-versa.
 */
public interface ByteCharConverter {


    /**
     *  Convert a character string to a byte string
     *  @param s character string
     *  @return byte string
     */
    public byte[] charToByte(String s, String encoding);

    /**
     *  Convert a character to a byte string
     *  @param ch character
     *  @return byte string
     */
    public byte[] charToByte(char ch, String encoding);

    /**
     *  Convert a byte string to a string
     *  @param data byte array
     *  @return String
     */
    public String byteToChar(byte[] data, String encoding);


}
