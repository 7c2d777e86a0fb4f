package net.evsavo.document;

import java.util.LinkedList;

import net.evsavo.util.NumberLabels;

/**
 * Base class for fields that display a number. Instances of this class represent the field.
 *
 * @no.doc.part Fields
 */
public abstract class ElementFieldNumber extends ElementField {
	private static final long serialVersionUID = 1L;

	// the numbering format:
	protected int numFormat = 0;

	/**
	 * 1 2 3 4 ...
	 */
	public final static int ARABIC = 0;

	/**
	 * I II III IV ...
	 */
	public final static int ROMAN = 1;

	/**
	 * i ii iii iv ...
	 */
	public final static int roman = 2;

	/**
	 * A B C D ...
	 */
	public final static int ALPHA = 3;

	/**
	 * a b c d ...
	 */
	public final static int alpha = 4;
	/** The number with a leading 0: 01, 02, 03, 04, 05, and so on. **/
	public final static int ZERO_ARABIC = 22;

	public final static int BULLET = 23;

	/** No numbering. **/
	public final static int NO_NUMBERING = 255;

	/**
	 * Create the field from its instruction and reads the number format from its \* switches.
	 *
	 * @param cmd The field instruction.
	 * @param body The elements of the field body.
	 */
	protected ElementFieldNumber(String cmd, LinkedList body) {
		super(cmd, body);

		// Every "\* " switch is scanned in turn, so the last recognized format wins. An
		// unrecognized name leaves numFormat as it was.
		int pos = 0;
		int len = cmd.length();
		while (pos < len) {
			pos = cmd.indexOf("\\* ", pos);
			if (pos == -1)
				break;
			// Step past the three characters of "\* " to the switch name.
			pos += 3;

			while (pos < len && cmd.charAt(pos) == ' ')
				pos++;

			// The name runs to the next space or to the end of the instruction. pos moves to that
			// point, so the next indexOf resumes after this switch.
			int pos2 = cmd.indexOf(' ', pos);
			if (pos2 == -1)
				pos2 = len;
			String op = cmd.substring(pos, pos2);
			pos = pos2;
			if (op.equals("arabic"))
				numFormat = ARABIC;
			else if (op.equals("roman"))
				numFormat = roman;
			else if (op.equals("ROMAN"))
				numFormat = ROMAN;
			else if (op.equals("alphabetic"))
				numFormat = alpha;
			else if (op.equals("ALPHABETIC"))
				numFormat = ALPHA;
		}
	}

	/**
	 * Format the number using the number format of this field.
	 * 
	 * @param pageNum The number.
	 * @return The number as a string.
	 */
	protected String formatNumber(int pageNum) {
		return formatNumber(numFormat, pageNum);
	}

	/**
	 * Format the given number according to the field format.
	 *
	 * @param numFormat The number type constant (defined above).
	 * @param number The number to format.
	 * @return The formatted number.
	 */
	public  static String formatNumber(int numFormat, int number) {
      String s;
  
		switch (numFormat) {
			case ROMAN:
				s = NumberLabels.toRoman(number).toUpperCase();
        break;
			case roman:
				s = NumberLabels.toRoman(number);
        break;
			case ALPHA:
				s = NumberLabels.toLetters(number).toUpperCase();
        break;
			case alpha:
				s = NumberLabels.toLetters(number);
        break;
      case ZERO_ARABIC:
        // Only one zero is ever prepended, so 7 gives "07" but 12 gives "012".
        s = "0"+Integer.toString (number);
        break;
			// Any other code, including BULLET and NO_NUMBERING, falls back to plain Arabic
			// digits.
			default:
				s = Integer.toString (number);
        break;
        
		} // switch

    return s;
	} // formatNumber


	public boolean isDynamic() {
		return true;
	}

	/**
	 * Indicates whether some other object is "equal to" this one.
	 *
	 * @param o the reference object with which to compare.
	 * @return true if this object is the same as the obj argument; false otherwise.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof ElementFieldNumber))
			return false;
		if (!super.equals(o))
			return false;

		ElementFieldNumber of = (ElementFieldNumber) o;
		return (of.numFormat == numFormat);
	}

	/**
	 * Get a hashCode for this object.
	 *
	 * @return a hashCode for this object.
	 */
	public int hashCode() {
		// numFormat is mixed in because equals also compares it.
		return super.hashCode() ^ numFormat;
	}

	public String toString() {
		return super.toString() + ", numFmt:" + numFormat;
	}
}
