package net.evsavo.format.rtf;

public class ListGroupHandler extends RtfGroupHandler {
    /**
     * This is where we collect the current list items.
     */
    ParaListHolder paraListHolder;

    public ListGroupHandler(RtfContext c) {
        super(c);
        // Skipping starts at construction and is cleared only in finish().
        context.getState().setSkipping(true);
        paraListHolder = null;
    }

    @Override
    public void begin() throws RtfException {
        // create a temp list we can add to
        paraListHolder = new ParaListHolder(context);
        context.pushGroup(paraListHolder);
    }

    @Override
    public void end() {
        // add the current list (if we found one) to the header
        if (paraListHolder.getParaList().isLegit()) {
            context.getDocument().getHeader().addList(paraListHolder.getParaList());
        }
        paraListHolder = null;
    }

    @Override
    public void finish() {
        context.getState().setSkipping(false);
    }

}
