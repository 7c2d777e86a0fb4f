package pdf2;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * This class represents a string object in a PDF file.
 */
final class PdfTextString extends PdfString2{
  private byte[] bytes;

  PdfTextString(String content){
    super(content);
    // Holds UTF-16BE code units with no byte order mark, two bytes per char.
    bytes = append(content);
  }

  PdfTextString(String content, boolean hex){
    super(content, hex);
    bytes = append(content);
  }

  PdfTextString(byte[] cont2){
    super();
    bytes = cont2;
  }


  /**
   * Returns the hashcode of this PdfString object.
   * @return the hashcode of this PdfString object.
   */
  @Override
  public int hashCode(){
    return super.getText().hashCode();
  }


  /**
   * Clones this PdfString object and returns the clone.
   * @return the clone of this PdfString object.
   */
  @Override
  public Object clone(){
    byte[] clone;
    // The byte array is copied so the clone and the original never share it. write() escapes a
    // copy and keeps bytes unescaped.
    PdfTextString o = (PdfTextString) super.clone();
    if(bytes != null){
      clone = new byte[bytes.length];
      for(int i = 0; i < bytes.length; i++)
        clone[i] = bytes[i];
      o.bytes = clone;
    }
    return o;
  }


  /**
   * Escape special characters in contents in order to be used in Strings in PDF Files.
   * @return A copy of contents, with escaped characters.
   */
  private static byte[] escape(byte[] contents) throws IOException{
    if(contents == null || contents.length == 0)
      return contents;
    else{
      char cur = 0;
      PdfOutputBuffer buff = new PdfOutputBuffer();
      for(int i = -1, len = contents.length; ++i < len; ){
        // Each byte is checked on its own, including the halves of two-byte chars. '(' is stored
        // as 00 28 and comes out as 00 5C 28.
        cur = (char) contents[i];
        switch(cur){
          case '\\':
          case '(':
          case ')':{
            buff.write(("\\" + cur).getBytes());
            break;
          }
          case '\r': {
            buff.write("\\r".getBytes());
            break;
          }
          case '\n': {
            buff.write("\\n".getBytes());
            break;
          }
          case '\t': {
            buff.write("\\t".getBytes());
            break;
          }
          case '\f': {
            buff.write("\\f".getBytes());
            break;
          }
          case '\b': {
            buff.write("\\b".getBytes());
            break;
          }
          default:
            buff.write(cur);
            break;
        }

      }

      return buff.toByteArray();
    }
  }


  /**
   * Convert a string in UTF-16 to hex that can be used in Strings in PDF Files.
   * Generated File is Big-Endian.
   * @return the hex digits of the UTF-16 encoding of s.
   */
  protected static String toUtf16Hex(String s){

    // An empty string yields no digits, so write() emits "<feff>".
    if(s.equals("")) {
      return s;
    }

    int len = s.length();
    ByteBuffer buffer = ByteBuffer.allocate(len*2);

    for(int i = 0; i < len; i++)
      buffer.putChar(s.charAt(i));

    StringBuffer hex = new StringBuffer();
    int capacity = buffer.capacity();
    for(int i = 0; i < capacity; i ++) {
      byte b = buffer.get(i);
      // Two hex digits per byte, high nibble first. The mask discards sign extension, so "A"
      // becomes bytes 00 41 and then "0041".
      int firstDigit = (b >> 4) & 0xf;
      hex.append(Integer.toHexString(firstDigit));

      int secondDigit = b&0xf;
      hex.append(Integer.toHexString(secondDigit));
    }

    return hex.toString();
  }


  /**
   * Writes this PdfString object to a PDF document.
   * @param p PdfStreamWriter to write to.
   * @return Number of bytes written.
   * @throws IOException if an I/O error occurs.
   */
  @Override
  protected int write(PdfStreamWriter p) throws IOException{
    int length = 0;
    // This reads the parent's text, not the decoded bytes. When it is null, nothing is written and
    // 0 is returned.
    if(super.getText() == null)
      return length;

    String str = super.getText();
    DataOutputStream out = p.getOutput();
    length = 2; //opening and closing delimiters

    if(hex){
      out.writeByte('<');
      String hex = toUtf16Hex(str);
      // Add identifier bytes to beginning of hex string
      String hexStr = "feff"+hex;
      out.writeBytes(hexStr);

      length += hexStr.length();
      out.writeByte('>');
    }else{
      if(bytes == null){
        ByteBuffer buffer = allocate(str, false);
        if(buffer == null)
          bytes = new byte[0];
        else{
          bytes = new byte[buffer.capacity()];
          buffer.position(0);
          buffer.get(bytes);
        }
      }

      out.writeByte('(');
      // UTF-16BE byte order mark
      out.writeByte(0xfe);
      out.writeByte(0xff);

      byte[] escaped = escape(bytes);

      out.write(escaped);

      length += escaped.length;
      // This counts the two byte-order-mark bytes written above.
      length += 2;
      out.writeByte(')');
    }

    return length;
  }


  public static ByteBuffer allocate(String text, boolean addHeader){
    // Null or empty text gives a zero-capacity buffer, with no byte order mark even when addHeader
    // is true.
    if(text == null || text.equals(""))
      return ByteBuffer.allocate(0);

    int len = text.length();
    // Two bytes per char, plus two for the byte order mark. "ab" with a header needs 6 bytes.
    ByteBuffer buffer = ByteBuffer.allocate(addHeader ? 2*len + 2 : 2*len);
    if(addHeader)
      buffer.putChar('\ufeff');

    for(int i = 0; i < len; i++)
      buffer.putChar(text.charAt(i));

    return buffer;
  }

  public final static byte[] append(String str){
    ByteBuffer buffer = allocate(str, false);
    byte[] bytes = new byte[buffer.capacity()];
    buffer.position(0);
    buffer.get(bytes);

    return bytes;
  }

  public static String fromUtf16(byte[] bytes){

    char[] chars = new char[bytes.length/2];
    for(int i = 0, j=0; i < bytes.length; i+=2, j++){
      // The high byte is shifted and masked, so 0xFE becomes 0xFE00. The input must have even
      // length, or bytes[i+1] goes out of range.
      int hi = bytes[i] << 8 & 0xffff;
      int lo = bytes[i+1] & 0xff;
      int c2 = hi | lo;

      chars[j] = (char) c2;
    }

    return new String(chars);
  }

  /**
   * Getter method for the content of this PdfString object.
   * @return the contents of the PdfString object.
   */
  @Override
  public synchronized String getText(){
    return fromUtf16(bytes);
  }
}
