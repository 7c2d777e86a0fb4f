/*
 * A PDF boolean written as a space followed by true or false. TRUE and FALSE are shared constants,
 * and equals compares the wrapped value, so new PdfBoolean(true) equals TRUE.
 */
package pdf2;

import java.io.DataOutputStream;
import java.io.IOException;

public class PdfBoolean extends PdfObject {

	//for booleans, use these constants
	public static final PdfBoolean TRUE = new PdfBoolean(true);
	public static final PdfBoolean FALSE = new PdfBoolean(false);

	/**
	 * true or false 
	 */
	private boolean value;

	public PdfBoolean(boolean value) {
		this.value = value;
	}

	public Object clone() {
		return (PdfBoolean) super.clone();
	}

	//override equals
	public boolean equals(Object obj) {
		if (obj != null && obj instanceof PdfBoolean)
			return this.value == ((PdfBoolean) obj).value;
		else
			return false;
	}

	public String toString() {
		return (this.value == true)? "true" : "false";
	}

	protected int write(PdfStreamWriter writer) throws IOException {
		DataOutputStream output = writer.getOutput();
		String stringValue = this.toString();
		// The space separates the keyword from the previous token, and the returned count includes
		// it: " true" gives 5.
		stringValue = ' ' + stringValue;
		output.writeBytes(stringValue);
		return stringValue.length();
	}

}
