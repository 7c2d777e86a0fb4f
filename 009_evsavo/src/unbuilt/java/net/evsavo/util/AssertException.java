package net.evsavo.util;

import net.evsavo.env.Diagnostics;

/**
 * AssertException This is thrown when an assertion (through AssertException._assert) fails.
 **/

public class AssertException extends RuntimeException
{
    /**
     * Tests an assertion. If the assertion is false then this Exception is thrown.
     *
     * @param assertion true for success, false if assert fails.
     */
    public static void _assert(boolean assertion)
    {
        // While diagnostics are disabled, assertions are skipped and a false assertion returns
        // silently.
        if (!Diagnostics.isEnabled())
            return;

        if (!assertion)
        {
            // The trace is recorded before throwing so the failure is logged even if the exception
            // is caught.
            Diagnostics.trace();
            throw new AssertException();
        }
    }

    /**
     * main constructor.
     */
    public AssertException()
    {
        super("Evsavo AssertException");
    }
}
