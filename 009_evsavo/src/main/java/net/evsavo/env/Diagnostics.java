/*
 * Holds a process-wide debug flag and assertion hooks that do nothing unless the flag is set. The
 * flag is switched on at class load when the "debug" property from EvsavoReports equals "true", in
 * any case. The hooks throw and catch a Diagnostics instance themselves, so no exception ever
 * reaches the caller.
 */
package net.evsavo.env;

import net.evsavo.xmlreport.EvsavoReports;

/**
 * For diagnostics.
 */
public class Diagnostics extends RuntimeException {
    /**
     * true to issue all asserts.
     */
    private static boolean debugEnabled = false;

    /**
     * static init.
     */
    static {
        String val = EvsavoReports.getProperty("debug");
        // The null check must come first because compareToIgnoreCase is called on val; "TRUE" or
        // "True" also enable debug.
        if ((val != null) && (val.compareToIgnoreCase("true") == 0)) {
            setDebug(true);
        }
    }

    /**
     * Throw an assert if debug is on.
     */
    public static void throwIfDebug() {
        if (!isDebug()) {
            return;
        }

        // thrown and caught immediately; only observable in a debugger
        try {
            throw new Diagnostics();
        } catch (Diagnostics e) {
            return;
        }
    }


    /**
     * Throw an assert if logicTest is true and debug is on.
     * @param logicTest if true, do assertion.
     */
    public static void throwIfDebugWhen(boolean logicTest) {
        if (!isDebug()) {
            return;
        }

        try {
            // With logicTest false nothing is thrown, even in debug mode, and the empty catch
            // keeps a throw from leaving this method.
            if (logicTest) {
                throw new Diagnostics();
            }
        } catch (Diagnostics e) {
        }
    }

    /**
     * @return the debug
     */
    public static boolean isDebug() {
        return debugEnabled;
    }

    /**
     * @param debug the debug to set
     */
    public static void setDebug(boolean debug) {
        Diagnostics.debugEnabled = debug;
    }
}
