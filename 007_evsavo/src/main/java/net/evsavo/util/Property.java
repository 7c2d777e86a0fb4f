/*
 * Each constant binds a property key to a typed default and a converter from the configured
 * string. Props looks a key up through getName, converts a non-empty configured string with
 * convert, and otherwise falls back to getDefault. The converters sit in a nested holder class,
 * initialized on first access, so the constant constructors can use them while the enum is still
 * initializing.
 */
package net.evsavo.util;

import java.util.Locale;

/**
 * Properties read through Props, each with its name, default value and string converter.
 *
 */
public enum Property {
   /**
    * Locale.getDefault() is read once, when the enum is initialized, not on each lookup.
    */
   REPORT_LOCALE               ("report.locale",                Locale.getDefault(), Converters.localeConverter),
   JBOSS_SECURITY_PROVIDER     ("jboss.security.provider",      false, Converters.booleanConverter),
   USE_OLD_CHART_RENDERING     ("use.old.chart.rendering",      false, Converters.booleanConverter),
   HIDE_CHART_WORKSHEET_DATA   ("hide-chart-worksheet-data",    true,  Converters.booleanConverter)
   ;

   ////////// Supporting private classes ///////////////////////////////////////////////////////////////////////////

   private static class Converters {
      private static final StringConverter stringConverter = new StringConverter();
      private static final LocaleConverter localeConverter = new LocaleConverter();
      private static final BooleanConverter booleanConverter = new BooleanConverter();
   }

   private static abstract class Converter<T> {
      public abstract T convert(String s);
   }

   private static class StringConverter extends Converter<String> {

      public String identity(String s) {
         return s;
      }

      @Override
      public String convert(String s) {
          return identity(s);
      }
   }

   private static class LocaleConverter extends Converter<Locale> {

      public Locale toLocale(String s) {
         if (s.length() == 2) {
            return new Locale(s);
         }
         else {
            // Any string not two characters long is split as language then country, skipping the
            // separator at index 2: "en_US" gives language "en" and country "US"; a one-character
            // string throws.
            return new Locale(s.substring(0, 2), s.substring(3));
         }
      }

      @Override
      public Locale convert(String s) {
         return toLocale(s);
      }
   }

   private static class BooleanConverter extends Converter<Boolean> {

      public Boolean toBoolean(String s) {
         // Only "true", in any case, yields true; any other text, such as "yes", gives false.
         return Boolean.parseBoolean(s);
      }

      @Override
      public Boolean convert(String s) {
         return toBoolean(s);
      }
   }

   private Property(String name, Object defaultValue, Converter converter) {
      propertyName = name;
      this.defaultValue = defaultValue;
      this.converter = converter;
   }

   ////////// Properties and Methods to Interface with the Props Class /////////////////////////////////////////////

   public String getName() {
      return propertyName;
   }

   public <T> T getDefault() {
      // The cast is unchecked, so a caller expecting the wrong type fails at its own assignment,
      // not here.
      return (T) defaultValue;
   }

   <T> T convert(String s) {
      return (T) converter.convert(s);
   }

   private String propertyName;
   private Object defaultValue;
   private Converter converter;
}
