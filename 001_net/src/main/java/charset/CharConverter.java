package charset;

/**
 * Converts between strings or single chars and bytes in a named encoding.
 */
public interface CharConverter {
   public byte[] charToByte(String src, String encoding); // from string
   public byte[] charToByte(char c, String encoding); // from char
   public String byteToChar(byte b[], String encoding); // to string
}
