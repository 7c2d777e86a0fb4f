/*
 * Records one open tag, whether list indexes inside it are duplicated, and, for for-each tags, an
 * optional cache mapping each original list index to the duplicate a header created for it.
 */
package app.tag;

import java.util.HashMap;
import java.util.Map;

import net.evsavo.document.DocHeader;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ForEachTag;

public class TagFrame
{

    BaseTag tag;
    boolean dupListIndex;
    boolean needsReset;
    boolean cacheListIndex;
    /**
     * Only the for-each constructor creates this map, and only when caching is requested;
     * otherwise it stays null.
     */
    Map dupListIndexCache;

    public TagFrame(BaseTag tag, boolean dupListIndex)
    {
        this.tag = tag;
        this.dupListIndex = dupListIndex;
    }

    public TagFrame(ForEachTag tag, boolean dupListIndex, boolean cacheListIndex)
    {
        this.tag = tag;
        this.dupListIndex = dupListIndex;
        this.needsReset = false;
        this.cacheListIndex = cacheListIndex;
        if (cacheListIndex)
            dupListIndexCache = new HashMap();
    }

    public BaseTag getTag()
    {
        return tag;
    }

    public boolean getDupListIndex()
    {
        return dupListIndex;
    }

    public boolean getNeedsReset()
    {
        return needsReset;
    }

    public void setNeedsReset(boolean needsReset)
    {
        this.needsReset = needsReset;
        // Clearing the cache on reset makes the next lookup ask the header for a fresh duplicate.
        if (dupListIndexCache != null)
            dupListIndexCache.clear();

    }

    public boolean getCacheListIndex()
    {
        return cacheListIndex;
    }

    /**
     * Needs a frame built with caching on, since the cache is otherwise null. The first call for
     * index 3 stores hdr.dupListIndex(3); later calls return that stored value.
     */
    public int lookupDupListIndex(DocHeader hdr, int index)
    {
        Integer indexObj = (Integer) dupListIndexCache.get(new Integer(index));
        if (indexObj != null)
            return indexObj.intValue();
        int newIndex = hdr.dupListIndex(index);
        dupListIndexCache.put(new Integer(index), new Integer(newIndex));
        return newIndex;
    }
}
