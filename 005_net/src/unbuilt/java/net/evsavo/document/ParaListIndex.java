package net.evsavo.document;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** An index into the lists, with its own sublists and start overrides. */
public class ParaListIndex extends ParaSubCollection implements Serializable, Comparable
{
   /** Internal id, -1 if not set. */
   private int id;

   /** Usage count. */
   private int count;

   /** The list index. */
   private int listIndex;

   /** True if marked as a real list entry. */
   private boolean legit;

   /** True if any part of the list is used. */
   private boolean used;

   /** Start overrides by level. Each entry is an Integer or null. */
   private List startOverride;

   /**
    * Public constructor.
    */
   public ParaListIndex()
   {
      super();
      id = -1;
      // Count and index both start at 1, not 0.
      count = 1;
      listIndex = 1;
      legit = false;
      used = false;
      startOverride = new ArrayList();
   }

   /**
    * Copy constructor.
    */
   public ParaListIndex(ParaListIndex index)
   {
      super(index);
      id = index.id;
      count = index.count;
      listIndex = index.listIndex;
      legit = index.legit;
      used = index.used;
      // A new list, so overrides set on the copy do not change the original.
      startOverride = new ArrayList(index.startOverride);
   }

   /**
    * Sets the internal id.
    */
   public void setId(int id)
   {
      this.id = id;
   }

   /**
    * Returns the internal id.
    */
   public int getId()
   {
      return id;
   }

   /**
    * Set the usage count.
    */
   public void setCount(int count)
   {
      this.count = count;
   }

   /**
    * Get the usage count.
    */
   public int getCount()
   {
      return count;
   }

   /**
    * Set the list index.
    */
   public void setIndex(int index)
   {
      this.listIndex = index;
   }

   /**
    * Get the list index.
    */
   public int getIndex()
   {
      return listIndex;
   }

   /** Get the larger of the number of sublists of this index and of the list. */
   public int getMergedNumSublist(ParaList list)
   {
      // The merged view covers the longer of the two sublist counts.
      return Math.max(getNumSublist(), list.getNumSublist());
   }

   /** Gets this index's sublist i if it has one, else the list's sublist i. */
   public ParaSubList getMergedSublist(int i, ParaList list)
   {
      // Worked: with 2 sublists here and 9 in the list, levels 0-1 come from this index and levels
      // 2-8 from the list.
      if (i < getNumSublist())
         return getSublist(i);
      else
         return list.getSublist(i);
   }

   /**
    * Marks this item as a real list entry.
    */
   public void setLegit()
   {
      legit = true;
   }

   /**
    * True if this is marked as a real list entry.
    */
   public boolean isLegit()
   {
      return legit;
   }

   /**
    * Sets a flag that is true if this listIndex is used.
    */
   public void setUsed(boolean used)
   {
      this.used = used;
   }

   /**
    * True if this listIndex is used.
    */
   public boolean isUsed()
   {
      return used;
   }

   /** Get the start override for that level. */
   public int getStartOverride(int level)
   {
      // Call only when hasStartOverride(level) is true; otherwise the entry is missing or null.
      return ((Integer)startOverride.get(level)).intValue();
   }

   /** Return true if there is an override for that level. */
   public boolean hasStartOverride(int level)
   {
      if (startOverride.size() <= level)
         return false;
      return startOverride.get(level) != null;
   }

   /** Set the start override for that level. */
   public void setStartOverride(int level, int start)
   {
      // Pads with nulls up to level. Worked: on an empty list, setStartOverride(3, 5) gives [null,
      // null, null, 5], and hasStartOverride(1) is then false.
      while (startOverride.size() < level)
         startOverride.add(null);
      if (startOverride.size() == level)
         startOverride.add(new Integer(start));
      else
         startOverride.set(level, new Integer(start));
   }

   /** Description of the list index. */
   public String toString()
   {
      return "listIndex{" + id + "," + listIndex + "}";
   }

   /** Compare based on index. */
   public int compareTo(final Object p)
   {
      // Orders by listIndex alone; id and the overrides are ignored.
      return listIndex - ((ParaListIndex)p).listIndex;
   }
}
