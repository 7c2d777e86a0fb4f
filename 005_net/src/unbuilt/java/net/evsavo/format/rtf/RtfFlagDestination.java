/*
 * Declares a destination that differs from the defaults only in whether it accepts text, which the
 * flag given to its constructor fixes.
 */
package net.evsavo.format.rtf;

public class RtfFlagDestination extends RtfDestination {
    private boolean acceptsTextFlag;

    protected RtfFlagDestination(RtfParser sink, boolean acceptsTextFlag) {
        super(sink);
        this.acceptsTextFlag = acceptsTextFlag;
    }

    @Override // net.evsavo.format.rtf.RtfDestination
    public boolean acceptsText() {
        return this.acceptsTextFlag;
    }
}
