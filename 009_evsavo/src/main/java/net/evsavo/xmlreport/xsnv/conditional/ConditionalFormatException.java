/*
 * Checked exception for rule text that cannot be parsed; its message prefixes the stored code
 * text.
 */
package net.evsavo.xmlreport.xsnv.conditional;

public class ConditionalFormatException extends Exception {
	private final String code;
	
	public ConditionalFormatException(String code) {
		this.code = code;
	}
	
	@Override
	public String getMessage() {
		return "Failed to parse conditional format code: " + this.code;
	}
}
