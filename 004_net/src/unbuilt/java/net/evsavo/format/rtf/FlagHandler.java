package net.evsavo.format.rtf;

/**
 * Handler that only decides whether or not it collects text.
 * <p/>
 */

public class FlagHandler extends RtfHandler {
    private boolean flag;

    protected FlagHandler(RtfDocumentReader context, boolean flag) {
        super(context);
        // Fixed at construction, this flag alone decides collectsText.
        this.flag = flag;
    }

    public boolean collectsText() {
        return flag;
    }

}
