/*
 * Destination that owns one paragraph list index, created empty with the handler and handed out by
 * its getter for other code to fill.
 */
package net.evsavo.format.rtf;

import net.evsavo.document.ParaListIndex;

/**
 * Holds a paragraph list index.
 */
public class ParaListIndexHolder extends RtfDestination {

    private ParaListIndex paraListIndex;

    public ParaListIndexHolder(RtfParser sink) {
        super(sink);
        paraListIndex = new ParaListIndex();
    }

    public ParaListIndex getParaListIndex() {
        return paraListIndex;
    }

}
