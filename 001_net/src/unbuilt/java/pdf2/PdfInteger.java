/*
 * Wraps a long as a PDF integer, written in decimal after a separating space. equals compares the
 * values.
 */
package pdf2;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Integer object
 *
 */
public class PdfInteger extends PdfObject {

	private long value;

	public PdfInteger(long value) {
		this.value = value;
	}

	public Object clone() {
		return (PdfInteger) super.clone();
	}

	//override equals to compare values
	public boolean equals(Object obj) {
		if (obj != null && obj instanceof PdfInteger)
			return this.value == ((PdfInteger) obj).value;
		else
			return false;
	}

	public int intValue() {
		// The narrowing cast keeps only the low 32 bits, so values outside the int range wrap.
		return (int) value;
	}

	public long longValue() {
		return (long) value;
	}

	protected int write(PdfStreamWriter writer) throws IOException {
		DataOutputStream output = writer.getOutput();
		String stringValue = Long.toString(value);
		// The count includes the space: -42 writes " -42" and returns 4.
		stringValue = ' ' + stringValue;
		output.writeBytes(stringValue);
		return stringValue.length();
	}

}
