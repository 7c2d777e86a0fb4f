package net.evsavo.env;

/**
 * Class used for setting breakpoints.
 * It starts of as a no-op and is enabled manually in the code when you want to stop on a line of code.
 * <p/>
 * It is a runtime exception so we do not have to catch it.
 */
public class DebugTrap extends RuntimeException {

    /**
     * While false, check and checkIf return at once without throwing.
     */
    public static boolean enabled = false;

    /**
     * Static function that can be called to cause the debugger to set a breakpoint on the return statement.
     */
    public static void check() {
        if (!enabled) return;
        try {
            // Gives the debugger a throw to stop on. It is caught right away, so it never reaches
            // the caller.
            throw new DebugTrap();
        } catch (DebugTrap k) {
            return;
        }
    }

    /**
     * Static function that can be called to cause the debugger to set a breakpoint on the return statement
     * if the boolean passed in is true.
     */
    public static void checkIf(boolean stopIt) {
        if (!enabled) return;
        try {
            if (stopIt) {
                // Throws only when enabled and stopIt are both true.
                throw new DebugTrap();
            }
        } catch (DebugTrap k) {
            return;
        }
    }

}
