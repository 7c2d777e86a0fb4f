/*
 * Reads a list definition group: the import font is active from construction until finishGroup,
 * and each startGroup registers a new RtfListHandler.
 */
package net.evsavo.format.rtf;

public class ListGroup extends DocumentBuilder {
    RtfListHandler listHandler;

    public ListGroup(RtfReader rr) {
        super(rr);
        reader.getImportFont().setActive(true);
        listHandler = null;
    }

    @Override
    public void startGroup() throws RtfException {
        listHandler = new RtfListHandler(reader);
        reader.addHandler(listHandler);
    }

    @Override
    public void endGroup() {

        // Only a list whose isLegit check passes reaches the document header, and listHandler is
        // cleared either way.
        if (listHandler.getList().isLegit()) {
            reader.getDocument().getHeader().addList(listHandler.getList());
        }
        listHandler = null;
    }

    @Override
    public void finishGroup() {

        reader.getImportFont().setActive(false);
    }
}
