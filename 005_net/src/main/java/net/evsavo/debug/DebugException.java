/*
 * Unchecked exception carrying an int debug mode.
 */
package net.evsavo.debug;

public class DebugException extends RuntimeException
{
    public static final int STOP = 0;

    private int mode = STOP;

    public DebugException(int mode)
    {
        this.mode = mode;
    }

    public int getMode()
    {
        return mode;
    }

    /**
     * Only STOP gets a fixed text; other modes return the superclass message, which is null
     * because no message is passed.
     */
    public String getMessage()
    {
        switch (mode)
        {
            case STOP:
                return "DebugException - STOP";
        }

        return super.getMessage();
    }
}
