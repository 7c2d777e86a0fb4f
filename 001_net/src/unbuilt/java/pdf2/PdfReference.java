package pdf2;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An indirect object reference.
 * <p/>
 * Written as the object number, then the generation number, then R.
 */
public class PdfReference extends PdfObject {
  /**
   * Create an object reference to an indirect object.
   *
   * @param oid  The object id to update.
   * @param gen  The generation number to update.
   */
  public PdfReference(int oid, int gen) {
    objectNumber = oid;
    generation = gen;
  }

  /**
   * Clone the object.
   *
   * @return The cloned object.
   */
  @Override
  public Object clone() {
    return super.clone();
  }

  /**
   * Write out this indirect object reference.
   *
   * @param strm The stream to write to.
   * @return The number of bytes written.
   * @throws IOException Thrown if unable to write to the file.
   */
  @Override
  protected int write(PdfStreamWriter strm) throws IOException {
    DataOutputStream output = strm.getOutput();
    int count = 0;

    // An object number of 0 or less has no indirect object to point to, so the PDF null keyword is
    // written instead.
    if (objectNumber <= 0) {
      output.writeBytes(" null ");
      count += 6;
    }
    else {
      // Object 12, generation 0 writes " 12 0 R", 7 bytes; writeBytes emits one byte per char, so
      // count must track each piece exactly.
      String temp = Integer.toString(objectNumber);
      output.writeBytes(' ' + temp);
      count += temp.length() + 1;
      output.writeByte(' ');
      count++;
      temp = Integer.toString(generation);
      output.writeBytes(temp);
      count += temp.length();
      output.writeBytes(" R");
      count += 2;
    }
    return count;
  }
}
