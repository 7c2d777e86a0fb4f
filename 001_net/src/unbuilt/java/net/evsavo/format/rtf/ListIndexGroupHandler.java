package net.evsavo.format.rtf;

public class ListIndexGroupHandler extends RtfGroupHandler {
    /**
     * The list index we are currently filling in.
     */
    ListIndexHolder listIndex = null;

    public ListIndexGroupHandler(RtfContext c) {
        super(c);
    }

    @Override
    public void begin() throws RtfException {
        // create a temp list we can add to
        listIndex = new ListIndexHolder(context);
        // Pushing the holder lets the tokens of this group fill in its ParaListIndex. end()
        // assumes begin() ran first.
        context.pushGroup(listIndex);
    }

    @Override
    public void end() {
        // add the current list (if we found one) to the header
        if (listIndex.getListIndex().isLegit()) {
            context.getDocument().getHeader().addListIndex(listIndex.getListIndex());
        }
        listIndex = null;
    }
}
