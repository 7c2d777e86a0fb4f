/*
 * Signals a call made at the wrong point in the processSetup, processComplete and getReport
 * sequence. Each code constant is an index into MESSAGES, and both constructors turn a code into
 * the text passed to EvsavoException.
 */
package net.evsavo.xmlreport;

import net.evsavo.env.EvsavoException;

public class AlreadyProcessedException extends EvsavoException {
    /**
     * Codes 0 through 6 index MESSAGES by position, so adding or reordering a constant means
     * reordering the array to match.
     */
    public static final int DOUBLE_SETUP = 0;
    public static final int COPY_NOT_ALLOWED = 1;
    public static final int INFO_NOT_ALLOWED = 2;
    public static final int APPLY_NOT_ALLOWED = 3;
    public static final int SETUP_REQUIRED = 4;
    public static final int DOUBLE_COMPLETE = 5;
    public static final int COMPLETE_REQUIRED = 6;
    static private String[] MESSAGES={
            "You already called processSetup - you may not do so twice.",
            "You can only copy an object after calling processSetup and before calling processComplete",
            "You can only get info from an object after calling processSetup and before calling processComplete",
            "You can only apply data to an object after calling processSetup and before calling processComplete",
            "You must call processSetup first.",
            "You already called processComplete - you may not do so twice.",
            "You must call processComplete before calling getReport."};

    public AlreadyProcessedException(int code) {
        // A code outside 0..6 throws ArrayIndexOutOfBoundsException here instead of building this
        // exception.
        super(MESSAGES[code]);
    }

    public AlreadyProcessedException(String mess, int code) {
        // A null prefix gives the stock text alone; otherwise the prefix and stock text are joined
        // by one space, e.g. "Report A" with code 4 gives "Report A You must call processSetup
        // first."
        super(mess == null ? MESSAGES[code] : mess + " " + MESSAGES[code]);
    }

}
