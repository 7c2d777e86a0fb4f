package net.evsavo.document;

import java.util.ArrayList;
import java.util.Collection;

import net.evsavo.document.model.EmptyMarkerB;

// Class that wraps up a List and pretends to be a List

public class ListWrapper extends ArrayList
{
    /**
     * Behaves as a plain ArrayList. The methods below add list-style names on top without any
     * further bookkeeping.
     */
    public ListWrapper()
    {
        super();
    }

    /**
     * Creates a list containing the elements in the specified
     * collection.
     *
     * @param toAdd The collection whose elements are to be placed into
     *              this list.
     * @throws NullPointerException if the specified collection is null
     */
    public ListWrapper(Collection toAdd)
    {
        super(toAdd);
    }

    /**
     * Returns the first element in this list.
     */
    public Object first()
    {
        // Throws IndexOutOfBoundsException on an empty list, as do last, takeFirst and takeLast.
        return super.get(0);
    }

    /**
     * Returns the last element in this list.
     */
    public Object last()
    {
        return super.get(size() - 1);
    }

    /**
     * Removes and returns the first item in the list.
     */
    public Object takeFirst()
    {
        // Removing from the front shifts every remaining element down one place.
        return super.remove(0);
    }

    /**
     * Removes and returns the last item in this list.
     */
    public Object takeLast()
    {
        return super.remove(size() - 1);
    }

    /**
     * Inserts the specified element at the start of this list.
     *
     * @param element element to be inserted
     */
    public void insertFirst(Object element)
    {
        super.add(0, element);
    }

    /**
     * Adds the specified element to the end of this list.
     *
     * @param element element to be added
     */
    public void append(Object element)
    {
        super.add(element);
    }

    /**
     * Appends all of the elements in the given collection to
     * this list.
     *
     * @param toAdd The elements that are to be added at the end of this
     *              list.
     */
    @Override
    public boolean addAll(Collection toAdd)
    {
        // Only delegates to ArrayList. Unlike ListBody, no element links are maintained.
        return super.addAll(toAdd);
    }

    /**
     * Inserts all of the elements in the given collection to
     * this list.
     *
     * @param index The elements are inserted starting at this index.
     * @param toAdd The elements that are to be added to this list.
     */
    @Override
    public boolean addAll(int index, Collection toAdd)
    {
        return super.addAll(index, toAdd);
    }

    /**
     * The marker is ignored and the result is an empty list.
     */
    public ListWrapper(EmptyMarkerB marker)
    {
    }
}
