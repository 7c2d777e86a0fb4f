package net.evsavo.xmlreport.tagstate;

import java.util.HashMap;
import java.util.Map;

import net.evsavo.document.DocHeader;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ForEachTag;

/**
 * Information on what list indexes each tag is using.
 */
public class TagState {
    BaseTag tag;
    boolean noData;
    boolean inLoop;
    boolean resetLists;

    /**
     * Non-null only once resetLists has been true, either through the forEach constructor or
     * through setResetLists(true).
     */
    Map<Integer, Integer> listIndexMap;

    /**
     * State for a single tag.
     *
     * @param elem   The tag.
     * @param noData TRUE if should not display any contents inside the tag.
     */
    public TagState(BaseTag elem, boolean noData) {
        // resetLists is false here, so a plain tag has no index map until setResetLists(true) is
        // called.
        tag = elem;
        this.noData = noData;
        // and inLoop false and listIndexMap null
    }

    /**
     * State for a forEach tag.
     *
     * @param elem       The tag.
     * @param noData     TRUE if should not display any contents inside the tag.
     * @param resetLists TRUE if list indexes need to be reset for every iteration
     */
    public TagState(ForEachTag elem, boolean noData, boolean resetLists) {
        tag = elem;
        this.noData = noData;
        inLoop = false;
        this.resetLists = resetLists;
        if (resetLists)
            listIndexMap = new HashMap<Integer, Integer>();
        else
            listIndexMap = null;
    }

    public BaseTag getTag() {
        return tag;
    }

    public boolean getNoData() {
        return noData;
    }

    public boolean getInLoop() {
        return inLoop;
    }


    /**
     * Called before we start iterating over the next object in a loop.
     * @param startLoop TRUE if just starting loop / false is end body, get next one
     */
    public void startIteration(boolean startLoop) {
        inLoop = startLoop;
        // Clearing the map makes the next iteration duplicate its lists again rather than reuse
        // the indexes of the previous pass.
        if (listIndexMap != null)
            listIndexMap.clear();
    }

    /**
     * Returns true if resetting lists for each iteration of the loop.
     *
     * @return TRUE if resetting lists for this loop.
     */
    public boolean getResetLists() {
        return resetLists;
    }

    /**
     * Turn on/off list resets for loop iterations.
     *
     * @param resetLists TRUE if resetting lists for this loop.
     */
    public void setResetLists(boolean resetLists) {
        this.resetLists = resetLists;
        // Setting the flag back to false keeps any existing map, so mapListIndex still works after
        // that.
        if (resetLists && listIndexMap == null)
            listIndexMap = new HashMap<Integer, Integer>();
    }

    /**
     * Return the index for a list in the destination header. The first time a list index is asked for a
     * duplicate is created in the header and remembered; after that the remembered index is returned.
     *
     * @param destHdr   The header to put the index in.
     * @param listIndex The list's index in the original report header.
     * @return The same list's index in the current header.
     */
    public int mapListIndex(DocHeader destHdr, int listIndex) {
        // Precondition: resetLists has been true, otherwise listIndexMap is null and this throws
        // NullPointerException.
        Integer newIndex = listIndexMap.get(listIndex);
        if (newIndex != null)
            return (int) newIndex;
        // On first use the list is duplicated once. Later calls for the same listIndex return the
        // same duplicate until startIteration clears the map.
        int dupIndex = destHdr.dupListIndex(listIndex);
        listIndexMap.put(listIndex, dupIndex);

        return dupIndex;
    }
}
