package net.evsavo.document;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import net.evsavo.document.model.ArrayListHolder;
import net.evsavo.env.Diagnostics;

/**
 * The ParaSublist objects that a parent sub-element has within a certain list level.
 */
public class ParaSubCollection implements Serializable
{
    /**
     * The list of sublists.
     */
    protected ArrayList<ParaSubList> subLists;

    public ParaSubCollection()
    {
        super();
        subLists = new ArrayList<ParaSubList>();
    }

    /**
     * Create a copy of a ParaSubCollection object.
     *
     * @param collection - ParaSubCollection object to copy
     */
    public ParaSubCollection(ParaSubCollection collection)
    {
        super();

        // The copy has its own ArrayList holding the same sub-lists, so sub-lists added through
        // either object do not appear in the other.
        this.subLists = new ArrayList<ParaSubList>(collection.subLists);
    }

    public void addSubList(ParaSubList subList)
    {
        subLists.add(subList);
    }

    /**
     * Get the sub-list by index.
     */
    public ParaSubList getSubList(int index)
    {
        // Any index out of range, including a negative one, returns null rather than throwing.
        if ((index < 0) || subLists.size() <= index)
            return null;
        return subLists.get(index);
    }

    /**
     * Get the number of sub-lists.
     */
    public int getSubListCount()
    {
        return subLists.size();
    }

    public Collection getSubLists()
    {
        // Returns the live list, so changes made through it affect this collection.
        return subLists;
    }

    public String toString()
    {
        StringBuffer b = new StringBuffer("sub:[");
        for (ParaSubList sub : subLists)
        {
            b.append("\r\n          ").append(sub.toString());
        }
        b.append("]}");
        return b.toString();
    }

    public boolean containsFlagged()
    {
        for (ParaSubList sub : subLists)
        {
            // A collection counts as flagged as soon as any one sub-list has positions.
            if (sub.hasPositions())
                return true;
        }
        return false;
    }

    public void addSubListsFrom(ParaList masterList, ParaSubCollection copyFrom)
    {
        for (int i = 0; i < copyFrom.subLists.size(); i++)
        {
            ParaSubList sub = copyFrom.subLists.get(i);
            // Each source sub-list is rebuilt against masterList and appended after the existing
            // ones.
            ParaSubList fromSub = new ParaSubList(masterList, sub);
            // can not have more than 9.
            Diagnostics.trapIf(subLists.size() >= 9);
            subLists.add(fromSub);
        }
    }


    public boolean equals(Object o)
    {
        if ((o == null) || (!(o instanceof ParaSubCollection)))
            return false;
        ParaSubCollection subColl2 = (ParaSubCollection) o;

        if (subLists.size() != subColl2.subLists.size())
            return false;
        // Sub-lists are compared pairwise in order, so the same sub-lists in a different order are
        // unequal.
        for (int i = 0; i < subLists.size(); i++)
        {
            if (!subLists.get(i).equals(subColl2.subLists.get(i)))
                return false;
        }

        return true;
    }

    /**
     * Creates a ParaSubCollection from a stored model.
     *
     * @param model - the stored model
     */
    public ParaSubCollection(ArrayListHolder model)
    {
        super();
        // model.items is used as it is. When it is null, an empty list is used.
        if (model.items != null)
            this.subLists = model.items;
        else
            this.subLists = new ArrayList<ParaSubList>();
    }

}
