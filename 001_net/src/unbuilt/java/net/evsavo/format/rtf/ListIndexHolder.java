/*
 * Group handler that owns one ParaListIndex, created empty when the handler is built, which
 * callers fill and read through the getter.
 */
package net.evsavo.format.rtf;

import net.evsavo.document.ParaListIndex;

public class ListIndexHolder extends RtfGroupHandler {
    /**
     * This is the list being filled in.
     */
    private ParaListIndex listIndex;

    public ListIndexHolder(RtfContext c) {
        super(c);
        listIndex = new ParaListIndex();
    }

    public ParaListIndex getListIndex() {
        return listIndex;
    }
}
