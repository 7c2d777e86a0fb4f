package net.evsavo.env;

/**
 * Places to set a breakpoint in code that reached an odd or noteworthy state.
 * Each call is a no-op until enabled is set (by hand, or in the debugger); then it throws and at
 * once catches a Checks, so a breakpoint on that exception stops at the caller's frame.
 * The calls with a condition stop only when it is true. No call changes program flow.
 * <p/>
 * It is a runtime exception so we do not have to catch it.
 */
public class Checks extends RuntimeException {

    /**
     * While false, every call returns at once without throwing.
     */
    public static boolean enabled = false;

    private static void stopIf(boolean stopIt) {
        if (!enabled) return;
        try {
            if (stopIt) {
                // just set a breakpoint here, then step up to the calling method frame
                throw new Checks();
            }
        } catch (Checks k) {
            return;
        }
    }

    private static void stop() {
        stopIf(true);
    }

    // unconditional stops

    public static void trap() { stop(); }

    public static void check() { stop(); }

    public static void verify() { stop(); }

    public static void mark() { stop(); }

    public static void checkpoint() { stop(); }

    public static void note() { stop(); }

    public static void trace() { stop(); }

    public static void warn() { stop(); }

    public static void breakpoint() { stop(); }

    public static void debugBreak() { stop(); }

    public static void debugHook() { stop(); }

    public static void fail() { stop(); }

    public static void bad() { stop(); }

    public static void unexpected() { stop(); }

    public static void unexpectedCase() { stop(); }

    public static void assertFailed() { stop(); }

    public static void flagMismatch() { stop(); }

    // stops when the condition is true

    public static void trap(boolean stopIt) { stopIf(stopIt); }

    public static void trapIf(boolean stopIt) { stopIf(stopIt); }

    public static void check(boolean stopIt) { stopIf(stopIt); }

    public static void noteIf(boolean stopIt) { stopIf(stopIt); }

    public static void traceBranch(boolean stopIt) { stopIf(stopIt); }

    public static void breakpointIf(boolean stopIt) { stopIf(stopIt); }

    // stops when the condition that should hold is false

    public static void verify(boolean holds) { stopIf(!holds); }

    public static void assertTrue(boolean holds) { stopIf(!holds); }
}
