package net.evsavo.document;

import java.util.ArrayList;
import java.util.Collection;

/**
 * An ArrayList with Deque additions.
 */
public class DequeList extends ArrayList
{
    /**
     * Returns the first element in this list.
     */
    public Object getFirst()
    {
        // On an empty list get(0) throws IndexOutOfBoundsException.
        return super.get(0);
    }

    /**
     * Returns the last element in this list.
     */
    public Object getLast()
    {
        // On an empty list the index is -1 and ArrayList throws IndexOutOfBoundsException.
        return super.get(size() - 1);
    }

    /**
     * Removes and returns the first element from this list.
     */
    public Object removeFirst()
    {
        // Removing index 0 shifts every remaining element down, so the cost grows with size.
        return super.remove(0);
    }

    /**
     * Removes and returns the last element from this list.
     */
    public Object removeLast()
    {
        return super.remove(size() - 1);
    }

    /**
     * Inserts the specified element at the beginning of this list.
     *
     * @param obj the element to add
     * @see #add(int, Object)
     */
    public void addFirst(Object obj)
    {
        // Inserting at index 0 shifts every existing element up one place.
        super.add(0, obj);
    }

    /**
     * Inserts the specified element at the end of this list.
     *
     * @param obj the element to add
     */
    public void addLast(Object obj)
    {
        super.add(obj);
    }

    /**
     * Appends all of the elements in the specified collection to the end of this list, in the order that they are
     * returned by the specified collection's iterator.
     *
     * @param obj collection containing elements to be added to this list.
     * @return <tt>true</tt> if this list changed as a result of the call.
     */
    @Override
    public boolean addAll(Collection obj)
    {
        // Pure delegation; behaviour is the same as ArrayList's.
        return super.addAll(obj);
    }

    /**
     * Inserts all of the elements in the specified collection into this list, starting at the specified position.
     *
     * @param index int the position to insert at.
     * @param obj collection containing elements to be added to this list.
     * @return <tt>true</tt> if this list changed as a result of the call.
     * @throws NullPointerException if the specified collection is null
     */
    @Override
    public boolean addAll(int index, Collection obj)
    {
        return super.addAll(index, obj);
    }

    /**
     * Used as a stack, the last element is the top.
     *
     * @return the top element
     */
    public Object peek()
    {
        return getLast();
    }

    public Object pop()
    {
        return removeLast();
    }

    public void push(Object obj)
    {
        addLast(obj);
    }
}
