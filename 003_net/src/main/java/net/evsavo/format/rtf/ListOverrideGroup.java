package net.evsavo.format.rtf;

/**
 * Reads the list override table (\listoverridetable): each group inside it is one list index, read
 * by an RtfRegionHandler. Indexes marked by \ls are added to the header.
 */
public class ListOverrideGroup extends DocumentBuilder {
    private RtfRegionHandler indexHandler;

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
        indexHandler = new RtfRegionHandler(reader);
        reader.addHandler(indexHandler);
    }

    @Override
    public void endGroup() {
        if (indexHandler != null && indexHandler.getIndex().isLegit())
            reader.getDocument().getHeader().addListIndex(indexHandler.getIndex());
        indexHandler = null;
    }
}
