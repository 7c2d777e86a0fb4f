/*
 * Carries only a message, handed unchanged to EvsavoException.
 */
package net.evsavo.env;

/**
 * An import tag whose file cannot be imported into the report.
 */
public class InvalidImportException extends EvsavoException {

    public InvalidImportException(String message) {
        super(message);
    }
}
