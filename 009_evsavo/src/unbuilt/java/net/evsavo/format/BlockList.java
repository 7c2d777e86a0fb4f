package net.evsavo.format;

import java.util.ListIterator;

import net.evsavo.document.ListWrapper;
import net.evsavo.document.element.ElementBlock;

/**
 * A list of blocks, kept sorted by draw order.
 */
public class BlockList
{
  private ListWrapper items = new ListWrapper();

  /**
   * Adds a block, in stacking order.
   * @param block A block.
   * @param extent Extent of block.
   * @param onTop Passed on to the draw order of the block.
   */
  public void add(ElementBlock block, Object extent, boolean onTop)
  {
    // The new block goes in before the first entry that compares greater, so entries stay in
    // ascending draw order. A block equal to others lands after them: orders 1, 3, 3, 5 plus a new
    // 3 give 1, 3, 3, 3, 5 with the new one fourth.
    DrawOrder drawOrder = new DrawOrder(block, extent, onTop);

    ListIterator iterator = items.listIterator();
    while (iterator.hasNext())
    {
      DrawOrder currentOrder = (DrawOrder)iterator.next();
      if (currentOrder.compareTo(drawOrder) > 0)
      {
        // Steps back over the greater entry so add inserts before it rather than after it.
        iterator.previous();
        iterator.add(drawOrder);
        return;
      }
    }
    // If we could not find one that we should be inserted before, append it to the end of the list
    items.add(drawOrder);
  }

  public ListIterator listIterator()
  {
    return items.listIterator();
  }

  public ListIterator listIteratorFrom(int ix)
  {
    return items.listIterator(ix);
  }

  public int size()
  {
    return items.size();
  }

  public void clear()
  {
    items.clear();
  }
}
