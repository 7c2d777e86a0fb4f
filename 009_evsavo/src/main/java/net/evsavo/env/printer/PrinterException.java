/*
 * Checked exception for print failures, carrying a message and optionally a cause, both handed to
 * EvsavoException.
 */
package net.evsavo.env.printer;

import net.evsavo.env.EvsavoException;

/**
 * Exception thrown when printing fails.
 */

public class PrinterException extends EvsavoException {
    public PrinterException() {
    }

    public PrinterException(String s) {
        super(s);
    }

    public PrinterException(String s, Throwable throwable) {
        super(s, throwable);
    }
}
