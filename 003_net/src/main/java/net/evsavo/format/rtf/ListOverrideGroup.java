/*
 * Captures the list override table and pairs each nested group with an RtfListOverrideHandler,
 * held in indexHandler from startGroup to endGroup.
 */
package net.evsavo.format.rtf;

/**
 * Reads the list override table (\listoverridetable): each group inside it is one list index, read
 * by an RtfListOverrideHandler. Indexes marked by \ls are added to the header.
 */
public class ListOverrideGroup extends DocumentBuilder {
    private RtfListOverrideHandler indexHandler;

    public ListOverrideGroup(RtfReader reader) {
        super(reader);
        indexHandler = null;
    }

    @Override
    public boolean isCapturing() {
        return true;
    }

    @Override
    public void startGroup() throws RtfException {
        indexHandler = new RtfListOverrideHandler(reader);
        reader.addHandler(indexHandler);
    }

    @Override
    public void endGroup() {
        // Only an index for which isLegit() holds goes into the header; the field is cleared
        // either way, so a second endGroup with no new group adds nothing.
        if (indexHandler != null && indexHandler.getIndex().isLegit())
            reader.getDocument().getHeader().addListIndex(indexHandler.getIndex());
        indexHandler = null;
    }
}
