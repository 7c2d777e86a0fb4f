package net.evsavo.xmlreport;

import net.evsavo.env.EvsavoException;

/**
 * This is the exception thrown when a part of the API is called in the
 * wrong sequence.
 *
 *
 */
public class AlreadyProcessedException extends EvsavoException {
	/**
	 * Constructor for AlreadyProcessedException
     * @param reason   The internal error code causing the exception.
     */
    public AlreadyProcessedException(int reason) {
        // The reason indexes messages directly. A value outside 0 through 6 throws
        // ArrayIndexOutOfBoundsException before the exception is built.
        super(messages[reason]);
    }

    /**
     * More user-friendly error message.
     *
     * @param description   A friendly description of the error, unique to context. May be null.
     * @param reason        The internal error code causing the exception.
     */
    public AlreadyProcessedException(String description, int reason) {
        // The description is placed before the fixed message with one space between. For example,
        // "Template" with SETUP_NOT_CALLED gives "Template You must call processSetup first."
        super(description == null ? messages[reason] : description + " " + messages[reason]);
    }

    /**
     * The codes run 0 through 6 and must match the order of messages. A new code needs its message
     * at the same position.
     */
    public static final int SETUP_ALREADY_CALLED = 0;
    public static final int NOT_COPY_MODE = SETUP_ALREADY_CALLED + 1;
    public static final int NOT_INFO_MODE = NOT_COPY_MODE + 1;
    public static final int NOT_DATA_MODE = NOT_INFO_MODE + 1;
    public static final int SETUP_NOT_CALLED = NOT_DATA_MODE + 1;
    public static final int COMPLETE_ALREADY_CALLED = SETUP_NOT_CALLED + 1;
    public static final int COMPLETE_NOT_CALLED = COMPLETE_ALREADY_CALLED + 1;

    /**
     * The error message (indexed by the above) for AlreadyProcessedException.
     */
    private static String[] messages = new String[] {
    	"You already called processSetup - you may not do so twice.",
        "You can only copy an object after calling processSetup and before calling processComplete",
    	"You can only get info from an object after calling processSetup and before calling processComplete",
    	"You can only apply data to an object after calling processSetup and before calling processComplete",
    	"You must call processSetup first.",
    	"You already called processComplete - you may not do so twice.",
        "You must call processComplete before calling getReport."
    };

}
