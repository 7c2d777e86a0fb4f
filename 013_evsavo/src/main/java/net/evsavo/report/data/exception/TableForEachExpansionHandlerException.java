/*
 * Holds only a message, with no tag or error code, and passes it to EvsavoException.
 */
package net.evsavo.report.data.exception;

import net.evsavo.env.EvsavoException;

/**
 * The expansion of the forEach groups of a table failed.
 */
public class TableForEachExpansionHandlerException extends EvsavoException {

    public TableForEachExpansionHandlerException(String message) {
        super(message);
    }
}
