package net.evsavo.xmlreport;

/**
 * The exception thrown by processSetup, processComplete, and getReport.
 * 
 */
public class AlreadyProcessedException extends java.lang.Exception {

	/**
	 * processSetup already called.
	 */
	public static final int SETUP_ALREADY_CALLED     = 0;
	/**
	 * Not yet in copy mode.
	 */
	public static final int NOT_COPY_MODE    = 1;
	/**
	 * Not yet in info mode.
	 */
	public static final int NOT_INFO_MODE = 2;
	/**
	 * Not yet in data mode.
	 */
	public static final int NOT_DATA_MODE = 3;
	/**
	 * processSetup not called yet.
	 */
	public static final int SETUP_NOT_CALLED     = 4;
	/**
	 * processComplete has been previously called.
	 */
	public static final int COMPLETE_ALREADY_CALLED  = 5;
	/**
	 * processComplete has not yet been called.
	 */
	public static final int COMPLETE_NOT_CALLED  = 6;
    /**
     * The order must match the code constants, 0 through 6, because the code indexes this array
     * directly.
     */
    private static String messages[] = {
            "You already called processSetup - you may not do so twice.",
            "You can only copy an object after calling processSetup and before calling processComplete",
            "You can only get info from an object after calling processSetup and before calling processComplete",
            "You can only apply data to an object after calling processSetup and before calling processComplete",
            "You must call processSetup first.",
            "You already called processComplete - you may not do so twice.",
            "You must call processComplete before calling getReport."
    };

	/**
	 * Creates the exception with the message for the given code. The code is one of the
	 * fields above, such as SETUP_ALREADY_CALLED.
	 */
    public AlreadyProcessedException(int code) {
        // A code outside 0..6 throws ArrayIndexOutOfBoundsException instead of building the
        // exception.
        super(messages[code]);
    }

	/**
	 * Returns the message that goes with this exception.
	 */
	public String get_Message() {
		// Returns the same text as getMessage().
		return (getMessage());
	}
}
