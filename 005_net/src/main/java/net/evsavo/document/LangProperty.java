/*
 * Groups three LocaleProperty parts for latin, bidi and east Asian text and applies reset, isSet,
 * assign, equals and hashCode to all three together. The copy constructor builds new
 * LocaleProperty objects, so a copy never shares its parts with the source.
 */
package net.evsavo.document;

import net.evsavo.xmlreport.EvsavoReports;

/**
 * The languages of text: latin, bidi and east Asian, each a LocaleProperty.
 */
public class LangProperty extends Property
{
   /** Latin language. */
   private LocaleProperty latin;
   private LocaleProperty bidi;
   private LocaleProperty eastAsia;

   public LangProperty()
   {
      // Each part starts with a default locale but is not marked set, because
      // LocaleProperty(Locale) leaves set false; isSet() is therefore false on a new object.
      latin = new LocaleProperty(EvsavoReports.getDefaultLocale());
      eastAsia = new LocaleProperty(EvsavoReports.getDefaultAsianLocale());
      bidi = new LocaleProperty(EvsavoReports.getDefaultBidiLocale());
   }

   public LangProperty(LangProperty lang)
   {
      latin = new LocaleProperty(lang.latin);
      bidi = new LocaleProperty(lang.bidi);
      eastAsia = new LocaleProperty(lang.eastAsia);
   }

   public void reset()
   {
      latin.reset();
      bidi.reset();
      eastAsia.reset();
   }

   public LocaleProperty getLatin()
   {
      return latin;
   }

   public LocaleProperty getBidi()
   {
      return bidi;
   }

   public LocaleProperty getEastAsia()
   {
      return eastAsia;
   }

   public boolean isSet()
   {
      // True when at least one part was set explicitly.
      return latin.isSet() || bidi.isSet() || eastAsia.isSet();
   }

   public void assign(LangProperty lang, int assignMode)
   {
      // The source's set state is judged over all three parts together, so if only latin is set,
      // bit 0x800 still goes into the mode passed for bidi and eastAsia.
      if (lang.isSet())
         assignMode |= 0x800;
      latin.assign(lang.latin, assignMode);
      bidi.assign(lang.bidi, assignMode);
      eastAsia.assign(lang.eastAsia, assignMode);
   }

   @Override
   public boolean equals(Object o)
   {
      if (!(o instanceof LangProperty))
         return false;
      LangProperty lang = (LangProperty)o;
      return latin.equals(lang.latin) && bidi.equals(lang.bidi) && eastAsia.equals(lang.eastAsia);
   }

   @Override
   public int hashCode()
   {
      return latin.hashCode() + 31 * bidi.hashCode() + 31 * 31 * eastAsia.hashCode();
   }

   @Override
   public String toString()
   {
      // reset() leaves each value null, so call this only while all three parts hold a locale.
      return "latin:" + latin.getValue().toString() + "; bidi:" + bidi.getValue().toString() +
         "; eastAsia:" + eastAsia.getValue().toString();
   }
}
