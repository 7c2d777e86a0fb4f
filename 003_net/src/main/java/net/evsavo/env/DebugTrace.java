package net.evsavo.env;

import net.evsavo.xmlreport.EvsavoReports;

/**
 * Exception that allows you to easily set a breakpoint in code in your IDE.
 */
public class DebugTrace extends RuntimeException {

    /**
     * Set from the "debug" property when the class is first loaded, and changeable afterwards
     * through setDebugEnabled.
     */
    private static boolean debugEnabled = false;

    static {
        final String s = EvsavoReports.getProperty("debug");
        if ( s != null && s.compareToIgnoreCase("true") == 0 )
             setDebugEnabled(true);
    }

    /**
     * Sets the breakpoint just when it is called. Just step up to get to the calling method frame.
     */
    public static void trace() {
        // When debugging is off, this returns before any exception is constructed, so calls cost
        // only a field read.
        if ( !isDebugEnabled() )
            return;

        try {
            // Thrown and caught at once, so a breakpoint on this line or on DebugTrace exceptions
            // stops here without changing program flow.
            throw new DebugTrace(); // just set a breakpoint here to get to calling method
        } catch (DebugTrace e) {
        }
    }

    /**
     * Sets the breakpoint just when it is called if condition set. Just step up to get to the calling method frame.
     *
     * @param condition do nothing if condition false, set breakpoint if true
     */
    public static void traceIf(boolean condition) {
        if ( !isDebugEnabled() )
            return;

        try {
            if (condition)
                throw new DebugTrace(); // just set a breakpoint here to get to calling method
        } catch (DebugTrace e) {
        }
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static void setDebugEnabled(boolean debug) {
        debugEnabled = debug;
    }
}
