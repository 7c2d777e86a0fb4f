/*
 * Holds one Locale together with a flag that tells whether it was set explicitly or only carried
 * as a default. The Locale constructor and setValueNoDirty store a value without touching the
 * flag, while setValue marks it set. assign merges another property under a bit mode through the
 * inherited calcAssignMode and calcSet, and equals and hashCode cover both the value and the flag.
 */
package net.evsavo.document;

import java.util.Locale;

/* A single style property holding a Locale. */
public class LocaleProperty extends Property
{
   /** Value when set. */
   private Locale value;
   /** True if set. */
   private boolean set;

   public LocaleProperty()
   {
      value = null;
      set = false;
   }

   public LocaleProperty(Locale v)
   {
      value = normalize(v);
      set = false;
   }

   public LocaleProperty(LocaleProperty p)
   {
      value = normalize(p.value);
      set = p.set;
   }

   public void assign(LocaleProperty property, int assignMode)
   {
      boolean equal;

      // When useEqual rejects the mode, the values count as equal without being compared;
      // otherwise the comparison is null-safe.
      if (!useEqual(assignMode))
         equal = true;
      else
      {
         if (value == null)
            equal = property.value == null;
         else
            equal = value.equals(property.value);
      }

      boolean copied = false;

      if (calcAssignMode(set, property.set, assignMode))
      {
         // With bit 0x400 in the mode the value is not copied, but the set flag is still
         // recomputed below.
         if ((assignMode & 0x400) == 0)
         {
            value = property.value;
            copied = true;
         }
      }
      set = calcSet(equal, set, property.set, copied, assignMode);
   }

   public void reset()
   {
      value = null;
      set = false;
   }

   public Locale getValue()
   {
      return value;
   }

   public String getOpenXmlLocale()
   {
      // Needs a non-null value. Language "en" with country "US" gives "EN-US"; with no country it
      // gives "EN".
      String country = value.getCountry();
      if ((country == null) || (country.length() == 0))
         return value.getLanguage().toUpperCase();
      else
         return (value.getLanguage() + "-" + country).toUpperCase();
   }

   public void setValue(Locale v)
   {
      value = normalize(v);
      set = true;
   }

   public void setValueNoDirty(Locale v)
   {
      value = v;
   }

   public boolean isSet()
   {
      return set;
   }

   /** Normalizes a locale when it is stored; currently returns it unchanged. */
   private static Locale normalize(Locale value2)
   {
      return value2;
   }

   public boolean equals(Object o)
   {
      if (this == o)
         return true;
      if ((o == null) || (getClass() != o.getClass()))
         return false;

      LocaleProperty that = (LocaleProperty)o;

      // Two properties holding the same locale are unequal if only one is set.
      if (set != that.set)
         return false;
      if (value != null ? !value.equals(that.value) : that.value != null)
         return false;

      return true;
   }

   @Override
   public int hashCode()
   {
      int result;
      result = (value != null ? value.hashCode() : 0);
      result = result + (set ? 31 : 0);
      return result;
   }
}
