package net.evsavo.format.rtf;

import net.evsavo.document.ParaList;

/**
 * Reads one list definition of the list table ({\list\listtemplateid... {\listlevel...}...}). The
 * controls of the group set the list through the reader; ListGroup adds it to the header.
 */
public class RtfCsHandler extends DocumentBuilder {
    private ParaList list;

    public RtfCsHandler(RtfReader reader) {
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
