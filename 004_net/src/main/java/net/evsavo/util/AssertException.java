/*
 * Throws an unchecked AssertException on a false condition, after calling DebugTrap.check, but
 * only while DebugTrap.enabled is set.
 */
package net.evsavo.util;

import net.evsavo.env.DebugTrap;

public class AssertException extends RuntimeException {

    public static void _assert(boolean condition) {
        if (!DebugTrap.enabled)
            return;

        if (!condition) {
            DebugTrap.check();
            throw new AssertException();
        }
    }

    public String get_Message() { return getMessage(); }
}
