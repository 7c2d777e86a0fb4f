/*
 * Extends the integer property with an off flag. setOff stores -1 and marks the property set
 * whichever flag is passed, while setValue and setValueNoDirty clear the flag. assign, reset,
 * equals and hashCode treat the flag as part of the value.
 */
package net.evsavo.document;

/** An int property with an additional "off" flag. Turning it off sets the value to -1 and marks the property set. */
public class ListIndexProperty extends IntProperty
{
   private boolean off = false;

   public ListIndexProperty(int v)
   {
      super(v);
   }

   public ListIndexProperty(ListIndexProperty p)
   {
      super(p);
      off = p.off;
   }

   public boolean isOff()
   {
      return off;
   }

   public void setOff(boolean newOff)
   {
      off = newOff;
      value = -1;
      set = true;
   }

   public void setValue(int i)
   {
      super.setValue(i);
      off = false;
   }

   public void setValueNoDirty(int v)
   {
      super.setValueNoDirty(v);
      off = false;
   }

   public void assign(ListIndexProperty property, int assignMode)
   {
      // Both the flag and the number must match, so off with -1 is not the same as on with -1.
      boolean same = (off == property.off) && (value == property.value);
      boolean copied = false;

      if (calcAssignMode(set, property.set, assignMode))
      {
         if ((assignMode & 0x400) == 0)
         {
            // The value and the flag are copied together, so an off source leaves this property
            // off too.
            value = property.value;
            off = property.off;
            copied = true;
         }
      }
      set = calcSet(same, set, property.set, copied, assignMode);
   }

   public void reset()
   {
      super.reset();
      off = false;
   }

   public boolean equals(Object o)
   {
      if (this == o)
         return true;
      if ((o == null) || (getClass() != o.getClass()))
         return false;
      if (!super.equals(o))
         return false;

      ListIndexProperty that = (ListIndexProperty)o;

      if (off != that.off)
         return false;

      return true;
   }

   public int hashCode()
   {
      int result = super.hashCode();
      // The flag adds 1 after the inherited hash is multiplied by 31, so off and on properties
      // with the same value usually hash differently.
      result = (31 * result) + (off ? 1 : 0);
      return result;
   }
}
