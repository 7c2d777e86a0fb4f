package net.evsavo.format.rtf;

public class FontTableHandler extends RtfGroupHandler {
    /**
     * Holds each nested font group (we have a DocHeader.Font which we then move into DocHeader).
     */
    private FontGroupHandler fontHandler = null;

    /**
     * Depth of the \fonttbl group.
     */
    private int baseDepth;

    /**
     * Constructor - start looking every font info group.
     *
     * @param c Rft context
     */
    public FontTableHandler(RtfContext c) {
        super(c);
        context.getState().setSkipping(true);
        fontHandler = null;
        baseDepth = context.getState().depth();
    }

    @Override
    public void onControlWord(RtfToken token) throws RtfException {
        // if this token started a new group that isn't already being collected, then make a FontGroupHandler
        // to start collecting it.
        if (fontHandler == null && context.getState().depth() >= baseDepth) {
            fontHandler = new FontGroupHandler(context);
            // now this font will start adding to fontHandler
            context.pushGroup(fontHandler);
        }
    }

    @Override
    public void complete() throws RtfException {
        // add it to the header
        context.getDocument().getHeader().addFont(fontHandler.getFont());
        fontHandler = null;
    }

    @Override
    public void finish() throws RtfException {
        context.getState().setSkipping(false);
        // Skipping ends and the destination flag is cleared before this handler pops itself.
        context.getState().setDestination(false);

        context.popGroup();
    }
}
