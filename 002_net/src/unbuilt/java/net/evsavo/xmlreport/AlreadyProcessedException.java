package net.evsavo.xmlreport;

import net.evsavo.env.EvsavoException;

/**
 * This exception is thrown when you call a method on an object that requires it be in a specific state
 * (ex: calling processSetup) and it is not in that state.
 */
public class AlreadyProcessedException extends EvsavoException
{
    /**
     * Each code is an index into messages, so it must equal the position of its text there. A new
     * code needs its message appended at the matching position.
     */
    static final public int SETUP_ALREADY_CALLED = 0;
    static final public int NOT_COPY_MODE = 1;
    static final public int NOT_INFO_MODE = 2;
    static final public int NOT_DATA_MODE = 3;
    static final public int SETUP_NOT_CALLED = 4;
    static final public int COMPLETE_ALREADY_CALLED = 5;
    static final public int COMPLETE_NOT_CALLED = 6;

    static private String messages[] =
    {
        "You already called processSetup - you may not do so twice.",
        "You can only copy an object after calling processSetup and before calling processComplete",
        "You can only get info from an object after calling processSetup and before calling processComplete",
        "You can only apply data to an object after calling processSetup and before calling processComplete",
        "You must call processSetup first.",
        "You already called processComplete - you may not do so twice.",
        "You must call processComplete before calling getReport."
    };


    /**
     * you will generally specify the argument using AlreadyProcessedException.xxx
     */
    public AlreadyProcessedException(int messageNum)
    {
        // A number outside 0 to 6 throws ArrayIndexOutOfBoundsException here, and this exception
        // is never built.
        super(messages[messageNum]);
    }
}
