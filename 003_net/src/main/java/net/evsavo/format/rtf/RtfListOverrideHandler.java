/*
 * Holds one empty ParaListIndex for the life of its group; it captures the group, the index is
 * filled through getIndex(), and ListOverrideGroup reads it back at group end.
 */
package net.evsavo.format.rtf;

import net.evsavo.document.ParaListIndex;

/**
 * Reads one entry of the list override table ({\listoverride\listid...\listoverridecount0\ls1}).
 * The controls of the group set the list index through the reader; ListOverrideGroup adds it to the
 * header.
 */
public class RtfListOverrideHandler extends DocumentBuilder {
    private ParaListIndex index;

    public RtfListOverrideHandler(RtfReader reader) {
        super(reader);
        index = new ParaListIndex();
    }

    public ParaListIndex getIndex() {
        return index;
    }

    @Override
    public boolean isCapturing() {
        return true;
    }
}
