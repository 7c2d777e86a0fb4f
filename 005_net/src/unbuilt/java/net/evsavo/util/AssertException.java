/*
 * Throws AssertException for a false condition after calling Checks.trap, but only while
 * Checks.isEnabled returns true.
 */
package net.evsavo.util;

import net.evsavo.env.Checks;

public class AssertException extends RuntimeException {
    public static void _assert(boolean value) {
        if (!Checks.isEnabled())
            return;

        if (!value) {
            Checks.trap();
            throw new AssertException();
        }
    }

    /** Creates new AssertException */
    public AssertException() {
        super("Evsavo AssertException");
    }

}
