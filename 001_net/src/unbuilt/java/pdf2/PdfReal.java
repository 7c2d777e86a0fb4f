package pdf2;

import java.io.DataOutputStream;
import java.io.IOException;

public class PdfReal extends PdfObject implements ValueSource{

  private float val;

  /**
   * Creates a PdfReal representation with the given value.
   * @param val value to set the PdfReal to.
   */
  public PdfReal(double val){
    // Narrowing to float drops precision, so 0.1 is stored as about 0.10000000149, and getVal
    // returns that value rather than the original double.
    this.val = (float) val;
  }

  /**
   * Creates a PdfReal representation with the given value.
   * @param val value to set the PdfReal to.
   */
  public PdfReal(float val){
    this.val = val;
  }


  /**
   * Returns the value of this object.
   * @return this object's value.
   */
  @Override
  public double getVal(){
    return val;
  }


  /**
   * Returns the integer value of this object.
   * @return the integer value of this object.
   */
  @Override
  public int getInt(){
    // The cast truncates toward zero, so 2.9 gives 2 and -2.9 gives -2.
    return (int) val;
  }


  /**
   * Returns the float value of this object.
   * @return the float value of this object.
   */
  @Override
  public float getFloat(){
    return val;
  }


  /**
   * Clones the PdfReal object and returns the clone.
   * @return the clone of the PdfReal object.
   */
  @Override
  public Object clone(){
    return (PdfReal) super.clone();
  }


  /**
   * Writes this PdfReal object to a PDF document.
   * @param p PdfStreamWriter to write to.
   * @return Number of bytes written.
   * @throws IOException if an I/O error occurs.
   */
  @Override
  protected int write(PdfStreamWriter p) throws IOException{
    DataOutputStream dataStream = p.getOutput();
    String str = PdfStreamWriter.formatNumber(val);
    // The leading space separates this number from the token written before it.
    str =  ' ' + str;
    dataStream.writeBytes(str);

    // writeBytes writes one byte per char, so the string length, space included, equals the bytes
    // written.
    return str.length();
  }

}
