/*
 * Keeps ElementBlock entries, each paired with an object, as DrawOrderEntry items ordered by their
 * compareTo. Iteration walks them in that order.
 */
package net.evsavo.format;

import java.util.ListIterator;

import net.evsavo.document.DequeList;
import net.evsavo.document.element.ElementBlock;

public class SortedBlockList {

    private DequeList entries = new DequeList();

    /**
     * Scans from the front to the first entry that compares greater and inserts before it. Equal
     * entries keep their insertion order, and with no greater entry the new one goes last.
     */
    public void insertSorted(ElementBlock block, Object object) {
        DrawOrderEntry draw = new DrawOrderEntry(block, object);
        ListIterator iter = entries.listIterator();
        while (iter.hasNext()) {
            DrawOrderEntry entry = (DrawOrderEntry) iter.next();
            if (entry.compareTo(draw) > 0) {
                iter.previous();
                iter.add(draw);
                return;
            }
        }
        entries.add(draw);
    }

    public ListIterator iterator() {
        return entries.listIterator();
    }

    public int size() {
        return entries.size();
    }

    public void clear() {
        entries.clear();
    }
}
