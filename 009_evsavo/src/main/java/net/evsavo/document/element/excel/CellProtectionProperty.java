/*
 * Pairs the hidden and locked cell protection flags into one composite property. Copying, merging
 * with a substitution mask, clearing, the set test, equality and hashing each apply to both flags
 * in turn.
 */
package net.evsavo.document.element.excel;

import net.evsavo.document.BoolProperty;
import net.evsavo.document.Property;

public class CellProtectionProperty extends Property {
   private BoolProperty hidden;
   private BoolProperty locked;

   public CellProtectionProperty() {
      hidden = new BoolProperty();
      locked = new BoolProperty();
   }

   public CellProtectionProperty(CellProtectionProperty rhs) {
      hidden = new BoolProperty(rhs.hidden);
      locked = new BoolProperty(rhs.locked);
   }

   public BoolProperty getHidden() {
      return hidden;
   }

   public BoolProperty getLocked() {
      return locked;
   }

   /**
    * Both flags receive the same substitutionMask, so each BoolProperty decides by itself whether
    * rhs's value replaces its own.
    */
   public void assign(CellProtectionProperty rhs, int substitutionMask) {
      hidden.assign(rhs.hidden, substitutionMask);
      locked.assign(rhs.locked, substitutionMask);
   }

   public void reset() {
      hidden.reset();
      locked.reset();
   }

   public boolean isSet() {
      return hidden.isSet() || locked.isSet();
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      CellProtectionProperty that = (CellProtectionProperty) o;

      if (!hidden.equals(that.hidden)) return false;
      if (!locked.equals(that.locked)) return false;

      return true;
   }

   @Override
   public int hashCode() {
      // Uses multiplier 31 over both flags; for example, hidden hashing to 1 and locked to 2 gives
      // 31*1 + 2 = 33.
      int result = hidden.hashCode();
      result = 31 * result + locked.hashCode();
      return result;
   }
}
