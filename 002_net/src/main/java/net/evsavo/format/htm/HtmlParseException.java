package net.evsavo.format.htm;

import net.evsavo.format.TemplateParseException;

/** This is thrown either when an error occurs during parsing an HTML file, or if the
 * parsing somehow leaves the parser in an invalid state.
 */
public class HtmlParseException extends TemplateParseException {
	
    public HtmlParseException() {
		super();
	}
	
	/**
	 * Keeps the cause, so the underlying failure stays in the stack trace.
	 */
	public HtmlParseException(String msg, Throwable cause) {
		super(msg, cause);		
	}
	
    public HtmlParseException(String msg) {
		super(msg);		
    }
}
