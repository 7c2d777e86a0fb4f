package app.template;

import java.util.HashMap;
import java.util.Map;

import net.evsavo.document.DocHeader;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ForEachTag;

/**
 * A single tag on the tag list of a TagFrame.
 *
 */
public class TagState {

    /**
     * The tag this frame is a part of.
     */
    BaseTag tag;

    /**
     * True if list indexes in this block are to be duplicated.
     */
    boolean dupListIndex;

    /**
     * State flag for this tag. Setting it clears the index map.
     */
    boolean active;

    /**
     * True if this foreach tag keeps a map of real list indexes to duplicate list indexes.
     */
    boolean mapListIndexes;

    /**
     * Maps the real list index to the duplicate list index (only created when mapListIndexes is true).
     */
    Map indexMap;

    /**
     * Basic tags get no index map: mapListIndexes stays false and indexMap stays null, so
     * resolveListIndex needs a state built with the foreach constructor.
     */
    public TagState (BaseTag tag, boolean dupListIndex) {
        this.tag = tag;
        this.dupListIndex = dupListIndex;
    }

    public TagState (ForEachTag tag, boolean dupListIndex, boolean mapListIndexes) {
        this.tag = tag;
        this.dupListIndex = dupListIndex;
        this.active = false;
        this.mapListIndexes = mapListIndexes;
        // indexMap exists only when mapListIndexes is true. setActive checks for null, but
        // resolveListIndex does not.
        if (mapListIndexes)
            indexMap = new HashMap();
    }

    /**
     * @return The tag this frame is a part of.
     */
    public BaseTag getTag() {
        return tag;
    }


    /**
     * @return True if list indexes in this block are to be duplicated.
     */
    public boolean isDupListIndex() {
        return dupListIndex;
    }

    /**
     * @return The state flag for this tag.
     */
    public boolean isActive() {
        return active;
    }

    /**
     * Sets the state flag for this tag and clears the index map (if any).
     * @param active the new state.
     */
    public void setActive(boolean active) {
        this.active = active;
        // Clearing on every change of state means each activation starts with no stored duplicates
        // and asks the header again.
        if (indexMap != null)
            indexMap.clear();
    }

    /**
     * @return True if this foreach tag keeps a map of real list indexes to duplicate list indexes.
     */
    public boolean isMapListIndexes() {
        return mapListIndexes;
    }

    /**
     * Returns the duplicate list index for a real list index. The header is only asked the first time for each
     * index, after that the stored value is returned.
     *
     * @param header the header to use to lookup the list index.
     * @param index the index we are requesting.
     * @return the duplicate list index for the passed in real list index.
     */
    public int resolveListIndex(DocHeader header, int index) {
        // The int key is boxed to Integer, the same as in put below, so lookups match stored
        // entries.
        Integer result=(Integer) indexMap.get(index);
        if (result != null)
            return result;
        // Only the first request for an index reaches the header. Resolving index 5 twice calls
        // dupListIndex(5) once, until setActive clears the map.
        int r = header.dupListIndex(index);
        indexMap.put(index, r);
        return r;
    }

}
