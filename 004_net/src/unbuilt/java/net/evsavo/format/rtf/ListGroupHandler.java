package net.evsavo.format.rtf;

/**
 * Handler for a group of lists.  Each sub group gets its own handler; complete ones are added to
 * the document header.  Values stop at semicolons until the property ends.
 * <p/>
 */

public class ListGroupHandler extends RtfHandler {
    BlockInfoHolder listGroup;

    public ListGroupHandler(RtfDocumentReader context) {
        super(context);

        // Semicolon stopping is set on the shared tokenizer and stays on until onPropertyEnd.
        context.getReader().setStopAtSemicolon(true);
        listGroup = null;
    }

    public void onGroupOpen() throws RtfException {
        listGroup = new BlockInfoHolder(context);
        context.pushHandler(listGroup);
    }

    public void onGroupClose() {
            // This needs a matching onGroupOpen, because listGroup is null otherwise.
            if (listGroup.getBlockInfo().isComplete())
                    context.getDocument().getHeader().addBlockInfo(listGroup.getBlockInfo());
        listGroup = null;
    }

    public void onPropertyEnd() {
        context.getReader().setStopAtSemicolon(false);
    }
}
