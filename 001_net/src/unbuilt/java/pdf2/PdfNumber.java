package pdf2;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * <p/>
 * This class represents the <i>Number</i> object in a PDF file.  The PDF notation
 * for the Number object is in the form: 345, 34.5, 0.345, etc.  This is just a representation
 * of the number object using a Java int value.
 * <p/>

 */
public class PdfNumber extends PdfObject implements ValueSource {
    /**
     * Shared instance; equality is by value, so it matches any PdfNumber(0).
     */
    public static final PdfNumber ZERO = new PdfNumber(0);

    /**
     * Integer only; fractional numbers are held in PdfReal.
     */
    private int value;

    /**
     * PdfNumber
     * @param value int
     */
    public PdfNumber(int value) { this.value = value; }

    /**
     * clone
     * @return Object
     */
    @Override
    public Object clone() { return (PdfNumber) super.clone(); }

    /**
     * equals
     * @param obj Object
     * @return boolean
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || (obj instanceof PdfNumber) == false)
            return false;
        // Compares the int value, which is also the hash code, so equal numbers hash alike.
        return value == ((PdfNumber) obj).value;
    }

    /**
     * hashCode
     * @return int
     */
    @Override
    public int hashCode() { return value; }
    
    /**
     * getVal
     * @return double
     */
    @Override
    public double getVal() { 
    	return value; 
    }
    
    /**
     * getInt
     * @return int
     */
    @Override
    public int getInt() { 
    	return value; 
    }
	
	/**
	 * getLong
	 * @return long
	 */
	public long getLong() {
		return value;
	}
	
	/**
	 * getFloat
	 * @return float
	 */
	@Override
	public float getFloat() {
		// Ints above 2^24 lose precision as float, e.g. 16777217 becomes 16777216.
		return value;
	}

    /**
     * write
     * @param w PdfOutput
     * @return int
     * @throws IOException
     */
    @Override
    protected int write(PdfOutput w) throws IOException
    {
        final DataOutputStream output = w.getOutput();

        // The leading space separates this from the previous token. For example, 42 writes " 42"
        // and returns 3, and -5 writes " -5".
        final String s = " " + (Integer.toString(value));
        output.writeBytes(s);
        return s.length();
    }
}
