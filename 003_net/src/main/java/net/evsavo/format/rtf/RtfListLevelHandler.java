/*
 * Creates a ParaSubList numbered by the list's current sublist count, so a list that already has 2
 * levels gets level 2 next, and appends it to the list when its group finishes.
 */
package net.evsavo.format.rtf;

import net.evsavo.document.ParaList;
import net.evsavo.document.ParaSubList;

/**
 * Reads one level of a list definition ({\listlevel\levelnfc0...}). The controls of the group set
 * the level through the reader; the level is added to its list when the group ends.
 */
public class RtfListLevelHandler extends DocumentBuilder {
    private ParaList list;
    private ParaSubList subList;

    public RtfListLevelHandler(RtfReader reader, ParaList list) {
        super(reader);
        this.list = list;
        subList = new ParaSubList(reader.getDocHeader(), list.getNumSublist());
    }

    public ParaSubList getSubList() {
        return subList;
    }

    @Override
    public boolean isCapturing() {
        return true;
    }

    @Override
    public void finishGroup() {
        list.addSublist(subList);
    }
}
