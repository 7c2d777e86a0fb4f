/*
 * Enumerates the configuration properties, each with a lookup name, a default value and a
 * converter that turns a text value into the property's type. Props looks a property up by its
 * name, converts any non-empty text found with convertValue, and otherwise falls back to
 * getDefault.
 */
package net.evsavo.util;

import java.util.Locale;

/**
 * Enum for supported properties.
 *
 */
public enum Property
{
    /**
     * Locale.getDefault() is read once, when the enum is initialized, so later changes to the JVM
     * default locale are not seen here.
     */
    REPORT_LOCALE("report.locale", Locale.getDefault(), Converters.localeConverter),
    JBOSS_SECURITY_PROVIDER("jboss.security.provider", false, Converters.booleanConverter);

    private String label;
    private Object defaultValue;
    private Converter converter;

    private <T> Property(String label, T defaultValue, Converter<T> converter)
    {
        this.label = label;
        this.defaultValue = defaultValue;
        this.converter = converter;
    }

    public String getName()
    {
        return label;
    }

    @SuppressWarnings({"unchecked"})
    public <T> T getDefault()
    {
        return (T) defaultValue;
    }

    @SuppressWarnings({"unchecked"})
    <T> T convertValue(String value)
    {
        return (T) converter.convert(value);
    }

    private static abstract class Converter<T>
    {
        public abstract T convert(String value);
    }

    /**
     * Holding the converters in a nested class lets the constant declarations above pass them as
     * arguments; static fields declared in the enum itself could not be used there, because the
     * constants are initialized first.
     */
    private static class Converters
    {
        private static final StringConverter stringConverter = new StringConverter();
        private static final LocaleConverter localeConverter = new LocaleConverter();
        private static final BooleanConverter booleanConverter = new BooleanConverter();
    }

    private static class StringConverter extends Converter<String>
    {
        private StringConverter()
        {
        }

        public String parse(String value)
        {
            return value;
        }

        @Override
        public String convert(String value)
        {
            return parse(value);
        }
    }

    private static class LocaleConverter extends Converter<Locale>
    {
        private LocaleConverter()
        {
        }

        /**
         * A two-character value is taken as a language only; otherwise the first two characters
         * are the language and everything after index 2 is the country, so "en_US" gives language
         * "en" and country "US". A one-character value throws StringIndexOutOfBoundsException.
         */
        public Locale parse(String value)
        {
            if (value.length() == 2)
                return new Locale(value);
            else
                return new Locale(value.substring(0, 2), value.substring(3));
        }

        @Override
        public Locale convert(String value)
        {
            return parse(value);
        }
    }

    private static class BooleanConverter extends Converter<Boolean>
    {
        private BooleanConverter()
        {
        }

        public Boolean parse(String value)
        {
            return Boolean.parseBoolean(value);
        }

        @Override
        public Boolean convert(String value)
        {
            return parse(value);
        }
    }
}
