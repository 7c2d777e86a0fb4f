package net.evsavo.format.rtf;

/**
 * General group handler that allows you to set what "flag" is on the class.
 */
public class FlagGroupHandler extends RtfGroupHandler {
    private boolean flag;

    /**
     * Constructs a generic group handler.
     *
     * @param c    RTF context
     * @param flag we return this for the "flag()" call.
     */
    protected FlagGroupHandler(RtfContext c, boolean flag) {
        super(c);
        this.flag = flag;
    }

    @Override
    public boolean flag() {
        // Fixed at construction; subclasses choose the value.
        return flag;
    }
}
