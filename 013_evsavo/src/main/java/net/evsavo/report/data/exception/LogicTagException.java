/*
 * Same shape as the forEach tag error: a message, an error code and a tag, passed on in
 * TagException's (type, message, tag) order.
 */
package net.evsavo.report.data.exception;

import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;

/**
 * An if/switch tag that is placed or nested in a way that the table logic cannot handle.
 */
public class LogicTagException extends TagException {

    /**
     * @param message what is wrong
     * @param type the error code, used as the exception's type
     * @param tag the tag the error occurred on
     */
    public LogicTagException(String message, int type, BaseTag tag) {
        super(type, message, tag);
    }
}
