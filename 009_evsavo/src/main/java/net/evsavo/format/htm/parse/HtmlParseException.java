/*
 * Checked exception for HTML template parse failures. Each constructor passes its arguments
 * straight to TemplateParseException, so message and cause behave as they do in that parent.
 * ColorTable.toColor raises it for unknown color names, and HtmlTag.CreateTag declares it.
 */
package net.evsavo.format.htm.parse;

import net.evsavo.format.TemplateParseException;

/**
 * This exception is thrown if an HTML template cannot be parsed properly.
 */
@SuppressWarnings("serial")
public class HtmlParseException extends TemplateParseException {

	/**
	 * Initializes a new instance of the <code>HtmlParseException</code> class.
	 */
	public HtmlParseException() {
		super();
	}

	/**
	 * Initializes a new instance of the <code>HtmlParseException</code> class.
	 * @param message a <code>String</code> message about the exception.
	 * @param cause a <code>Throwable</code> that caused this exception to be
	 *  thrown.
	 */
	public HtmlParseException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Initializes a new instance of the <code>HtmlParseException</code> class.
	 * @param message a <code>String</code> message about the exception.
	 */
	public HtmlParseException(String message) {
		super(message);
	}
}
