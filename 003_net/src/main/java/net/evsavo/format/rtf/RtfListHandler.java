/*
 * Holds one ParaList, created empty; the handler only captures the group, and the list's settings
 * and levels are filled through getList() while the group is read.
 */
package net.evsavo.format.rtf;

import net.evsavo.document.ParaList;

/**
 * Reads one list definition of the list table ({\list\listtemplateid... {\listlevel...}...}). The
 * controls of the group set the list through the reader; ListGroup adds it to the header.
 */
public class RtfListHandler extends DocumentBuilder {
    private ParaList list;

    public RtfListHandler(RtfReader reader) {
        super(reader);
        list = new ParaList();
    }

    public ParaList getList() {
        return list;
    }

    @Override
    public boolean isCapturing() {
        return true;
    }
}
