package net.evsavo.format;

import java.util.ListIterator;

import net.evsavo.document.ElementDeque;
import net.evsavo.document.element.ElementBlock;

/**
 * Set of blocks kept in sorted order.
 */
public class SortedBlockList
{
    private ElementDeque blocks;

    public SortedBlockList()
    {
        blocks = new ElementDeque();
    }

    /**
     * Insert block in the set of blocks.
     *
     * @param block New block.
     * @param obj   Object associated with the block.
     */
    public void insert(ElementBlock block, Object obj)
    {
        BlockEntry entry = new BlockEntry(block, obj);
        ListIterator iterator = blocks.listIterator();
        while (iterator.hasNext())
        {
            BlockEntry item = ((BlockEntry)iterator.next());
            // Strictly greater, so a new entry equal to existing ones lands after them and equal
            // entries keep insertion order.
            if (item.compareTo(entry) > 0)
            {
                // Step back over the larger item so add places the new entry before it.
                iterator.previous();
                iterator.add(entry);
                return;
            }
        }

        // Reached on an empty list or when no item is larger: the entry goes at the end.
        blocks.add(entry);
    }

    /**
     * Returns an iterator over the entries.
     *
     * @return Iterator over the entries.
     */
    public ListIterator iterator()
    {
        return blocks.listIterator();
    }

    /**
     * Returns number of elements.
     *
     * @return Numbers of elements.
     */
    public int size()
    {
        return blocks.size();
    }

    public void clear()
    {
        blocks.clear();
    }
}
