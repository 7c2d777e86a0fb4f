package net.evsavo.format;

/**
 * An abstract output handler; subclasses implement both methods.
 */

public abstract class AbstractOutputHandler implements ColorRef {
    /**
     * Subclasses must implement both callbacks and whatever ColorRef declares.
     */
    public abstract void onBreak(int type);

    public abstract void onEnd();
}
