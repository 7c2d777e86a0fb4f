/*
 * Carries a message, an error code and the tag at fault; the constructor reorders them into
 * TagException's (type, message, tag) order.
 */
package net.evsavo.report.data.exception;

import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;

/**
 * A forEach tag that is placed or nested in a way that the table expansion cannot handle.
 */
public class ForeachTagException extends TagException {

    /**
     * @param message what is wrong
     * @param type the error code, used as the exception's type
     * @param tag the tag the error occurred on
     */
    public ForeachTagException(String message, int type, BaseTag tag) {
        super(type, message, tag);
    }
}
