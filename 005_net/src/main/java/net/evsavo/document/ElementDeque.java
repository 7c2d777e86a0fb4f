/*
 * Wraps ArrayList with stack/queue calls at both ends; the first-end calls shift every element,
 * while the last-end calls touch only the tail.
 */
package net.evsavo.document;

import java.util.ArrayList;
import java.util.Collection;

/**
 * List with deque style access at both ends.
 */
public class ElementDeque extends ArrayList {

    public ElementDeque() {
    }

    public ElementDeque(Collection c) {
        super(c);
    }

    public Object peekFirst() {
        // On an empty list this throws IndexOutOfBoundsException rather than returning null.
        return super.get(0);
    }

    public Object peekLast() {
        // For an empty list, size() - 1 is -1, so get throws.
        return super.get(size() - 1);
    }

    public Object popFirst() {
        return super.remove(0);
    }

    public Object popLast() {
        return super.remove(size() - 1);
    }

    public void pushFirst(Object v) {
        // Inserting at index 0 moves every existing element up one slot.
        super.add(0, v);
    }

    public void pushLast(Object v) {
        super.add(v);
    }

    public boolean addAll(Collection c) {
        return super.addAll(c);
    }

    public boolean addAll(int index, Collection c) {
        return super.addAll(index, c);
    }

}
