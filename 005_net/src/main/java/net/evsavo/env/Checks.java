/*
 * Every public method forwards to one of two private helpers, stop or stopIf, which pass on to
 * Diagnostics, so the many names differ only in wording and not in effect.
 */
package net.evsavo.env;

/**
 * The names under which the report code marks places to set a breakpoint: code that reached an odd
 * or noteworthy state. They hand on to {@link Diagnostics}, which does the job: each call is a
 * no-op unless debug is on (the "debug" property), and then throws and at once catches an
 * exception, so a breakpoint on it stops at the caller's frame. The calls with a condition stop
 * only when it is true. No call changes program flow.
 */
public class Checks {

    /**
     * Passes the condition on unchanged; a caller holding a value that should be true must invert
     * it, as assertTrue does.
     */
    private static void stopIf(boolean stopIt) {
        Diagnostics.throwIfDebugWhen(stopIt);
    }

    private static void stop() {
        Diagnostics.throwIfDebug();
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

    public static void fail() { stop(); }

    public static void bad() { stop(); }

    public static void unexpected() { stop(); }

    // stops when the condition is true

    public static void trap(boolean stopIt) { stopIf(stopIt); }

    public static void trapIf(boolean stopIt) { stopIf(stopIt); }

    public static void check(boolean stopIt) { stopIf(stopIt); }

    public static void traceBranch(boolean stopIt) { stopIf(stopIt); }

    public static void breakpointIf(boolean stopIt) { stopIf(stopIt); }

    // stops when the condition that should hold is false

    public static void assertTrue(boolean holds) { stopIf(!holds); }
}
