package net.evsavo.format.htm.parse;

import net.evsavo.format.TemplateParseException;

/**
 * Parse error in HTML input; code that catches TemplateParseException also catches this.
 */
public class HtmlParseException extends TemplateParseException {
    public HtmlParseException() {
        super();
    }

    /**
     * Constructs a HtmlParseException with a detail message.
     *
     * @param message The detail message for this Exception
     * @param cause   The exception that caused this one
     */
    public HtmlParseException(String message, Throwable cause) {
        super(message, cause);
    }

    public HtmlParseException(String message) {
        super(message);
    }
}
