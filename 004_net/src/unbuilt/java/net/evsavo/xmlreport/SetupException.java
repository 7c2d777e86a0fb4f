/*
 * Checked exception whose message is picked from a fixed table by an integer type code.
 */
package net.evsavo.xmlreport;

/**
 * Thrown in cases where the SDK is not set up correctly or a call is made after Shutdown().
 */
public class SetupException extends Exception {
    // static fields identifying exception types.
    public static final int IMPORTING_CLASS_MISSING = 0;
    public static final int SHUTDOWN_CALLED = 1;

    // messages indexed by exception type.
    private static String[] messages = {
        "Could not create ImportFileClass",
        "You may not call Evsavo Reports after calling Shutdown()" };

    /**
     * type indexes messages directly, so only the two constants are valid. Any other value throws
     * ArrayIndexOutOfBoundsException instead of building the exception.
     */
    public SetupException(int type) {
        super(messages[type]);
    }

    /**
     * Returns the message of this exception.
     */
    public String get_Message() {
        return getMessage();
    }

}
