/*
 * Checked exception that carries only a message, for failures while writing PDF output.
 */
package net.evsavo.format.pdf.output;

/**
 * A failure while writing a PDF document or one of its parts.
 */
public class PdfOutputException extends Exception {
    private static final long serialVersionUID = 1L;

    public PdfOutputException(String message) {
        super(message);
    }
}
