package net.evsavo.format;

import net.evsavo.env.EvsavoException;

/**
 * Thrown if the file is not a supported template type or there is an error loading the file.
 */
public class TemplateParseException  extends EvsavoException {

    /**
     * Thrown if the file is not a supported template format.
     */
    public TemplateParseException () {
        super("This is not a supported template format. Examplesoft only supports RTF, WordML, DOCX, PPTX, & XLSX");
    }

    /**
     * Keeps the underlying failure as the cause, so its stack trace stays attached.
     */
    public TemplateParseException (String message, Throwable aCause) {
        super(message, aCause);
    }

    /**
     * For failures with no underlying exception.
     */
    public TemplateParseException (String message) {
        super(message);
    }

}
