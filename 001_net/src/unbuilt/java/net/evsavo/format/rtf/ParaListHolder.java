package net.evsavo.format.rtf;

import net.evsavo.document.ParaList;

public class ParaListHolder extends RtfGroupHandler {
    /**
     * The list we fill in from the listTable, or listOverrideTable, group.
     */
    private ParaList paraList;

    public ParaListHolder(RtfContext c) {
        super(c);
        // Starts empty; the caller checks isLegit() before keeping it.
        paraList = new ParaList();
    }

    public ParaList getParaList() {
        return paraList;
    }
}
