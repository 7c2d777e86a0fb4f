package net.evsavo.format;

import net.evsavo.env.EvsavoException;

/**
 * Thrown when a template cannot be parsed.
 *
 */
public class TemplateParseException extends EvsavoException {

    /**
     * Generic constructor.
     */
    public TemplateParseException() {
        // The no-argument form always carries this fixed message naming the accepted template
        // formats.
        super("This is not a supported template format. Acme only supports DOCX, PPTX, & XLSX");
    }


    /**
     * Create an exception with a message and cause.
     * @param message Message if we have one.
     * @param cause Actual exception that caused this one.
     */
    public TemplateParseException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Create an exception with a message.
     * @param message Message if we have one.
     */
    public TemplateParseException(String message) {
        super(message);
    }

}
