/*
 * Destination that owns one paragraph list, created empty with the handler and handed out by its
 * getter for other code to fill.
 */
package net.evsavo.format.rtf;

import net.evsavo.document.ParaList;

/**
 * Holds a paragraph list.
 */
public class ParaListHolder extends RtfDestination {

    private ParaList paraList;

    public ParaListHolder(RtfParser sink) {
        super(sink);
        paraList = new ParaList();
    }

    public ParaList getParaList() {
        return paraList;
    }

}
