package net.evsavo.document;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.evsavo.document.model.DocListProps;

/**
 * The list index of a paragraph.
 */
public class ParaListIndex extends ParaSubCollection implements Serializable, Comparable
{
    /**
     * The list ID.
     */
    private int listId;

    /**
     * The Startat/Level value.
     */
    private int startAt;

    /**
     * Position within the list. This starts at 1.
     */
    private int position;

    /**
     * True if the list is reset at this position.
     */
    private boolean reset;

    /**
     * The value at each level.
     */
    private List values;

    public ParaListIndex()
    {
        super();
        // Defaults are listId -1, and startAt and position 1.
        listId = -1;
        startAt = 1;
        position = 1;
        reset = false;
        values = new ArrayList();
    }

    /**
     * Create a copy of a ParaListIndex object.
     *
     * @param index - ParaListIndex object to copy
     */
    public ParaListIndex(ParaListIndex index)
    {
        super(index);

        this.listId = index.listId;
        this.startAt = index.startAt;
        this.position = index.position;
        this.reset = index.reset;
        // The level values are copied; the ParaSubCollection copy constructor gives the copy its
        // own list of the same sub-lists.
        this.values = new ArrayList(index.values);
    }

    public void setListId(int listId)
    {
        this.listId = listId;
    }

    public int getListId()
    {
        return listId;
    }

    public void setStartAt(int startAt)
    {
        this.startAt = startAt;
    }

    public int getStartAt()
    {
        return startAt;
    }

    public void setPosition(int position)
    {
        this.position = position;
    }

    public int getPosition()
    {
        return position;
    }

    public int maxSubListCount(ParaList list)
    {
        return Math.max(getSubListCount(), list.getSubListCount());
    }

    public ParaSubList subListAt(int itemNumBase1, ParaList list)
    {
        // A sub-list at this index that is present and non-null wins. Otherwise this falls back to
        // the master list's sub-list at the same index, which may itself be null.
        if (itemNumBase1 < getSubListCount())
        {
            ParaSubList sub = getSubList(itemNumBase1);
            if (sub != null)
                return sub;
        }
        return list.getSubList(itemNumBase1);
    }

    public void setReset(boolean reset)
    {
        this.reset = reset;
    }

    public boolean isReset()
    {
        return reset;
    }

    /**
     * Get the value for the indicated level.
     *
     * @param level - the level to get the value for.
     * @return the value at the indicated level.
     */
    public int valueAt(int level)
    {
        // This throws IndexOutOfBoundsException past the end and NullPointerException on a gap;
        // check with hasValueAt first.
        return ((Integer) values.get(level)).intValue();
    }

    public boolean hasValueAt(int level)
    {
        if (values.size() <= level)
            return false;

        return values.get(level) != null;
    }

    public void setValueAt(int level, int val)
    {
        // Levels below the target are filled with null. For example, setting level 3 on an empty
        // list gives [null, null, null, val].
        while (values.size() < level)
            values.add(null);
        if (values.size() == level)
            values.add(Integer.valueOf(val));
        else
            values.set(level, Integer.valueOf(val));
    }

    public String toString()
    {
        return "listIndex{" + listId + "," + position + "}";
    }


    public int compareTo(Object o)
    {
        // Orders by position only. A null argument or another type throws.
        return position - ((ParaListIndex) o).position;
    }

    /**
     * Creates a ParaListIndex from a stored model.
     *
     * @param model - the stored model
     */
    public ParaListIndex(DocListProps model)
    {
        super(model);
        listId = -1;
        startAt = 1;
        position = 1;
        values = new ArrayList();
        // listLevel feeds startAt, listCount feeds position, restart feeds reset, and entries is
        // taken as the values list without copying.
        if (model.listId != null)
            this.listId = model.listId;
        if (model.listLevel != null)
            this.startAt = model.listLevel;
        if (model.listCount != null)
            this.position = model.listCount;
        if (model.restart != null)
            this.reset = model.restart;
        if (model.entries != null)
            this.values = model.entries;
    }

}
