package net.evsavo.document;

import java.io.Serializable;
import java.util.Locale;

import net.evsavo.document.model.LocaleHolder;
import net.evsavo.xmlreport.EvsavoReports;

/**
 * Holds the latin, bidi and east asian locales.
 */

public final class LangProperty implements Serializable
{
    /**
     * Any of the three locales may be null; hasLocale, equals and hashCode all allow for that.
     */
    private final Locale latin;
    private final Locale bidi;
    private final Locale eastAsia;

    /**
     * Default instance. Uses Locale from EvsavoReports.
     */
    public static  LangProperty DEFAULT = new LangProperty(EvsavoReports.getDefaultLocale(),
                                                           EvsavoReports.getDefaultBidiLocale(),
                                                           EvsavoReports.getDefaultAsianLocale());

    public LangProperty(Locale latin, Locale bidi, Locale eastAsia)
    {
        this.latin = latin;
        this.bidi = bidi;
        this.eastAsia = eastAsia;
    }

    /**
     * Copy constructor.
     */
    public LangProperty(LangProperty langProperty)
    {
        // Locale is immutable, so sharing the references gives an independent copy.
        this.latin = langProperty.latin;
        this.bidi = langProperty.bidi;
        this.eastAsia = langProperty.eastAsia;
    }

    /**
     * A null argument keeps this instance's current locale for that slot, so there is no way to
     * clear a slot through this method. This instance is never changed.
     */
    public LangProperty withLocales(Locale latin, Locale bidi, Locale eastAsia)
    {
        return new LangProperty(latin != null ? latin : this.latin,
                                bidi != null ? bidi : this.bidi,
                                eastAsia != null ? eastAsia : this.eastAsia);
    }

    public Locale getLatin()
    {
        return this.latin;
    }

    public Locale getBidi()
    {
        return this.bidi;
    }

    public Locale getEastAsia()
    {
        return this.eastAsia;
    }

    /**
     * Returns a string in the format {language}-{country}.
     * Example: "en-US"
     * <p/>
     * If the locale has no country, the upper case language is returned.
     *
     * @param locale locale, must not be null
     * @return string form of locale.
     */
    public static String toTag(Locale locale)
    {
        // With a country the result is lower-case language, "-", upper-case country: "en" and "US"
        // give "en-US". Without a country only the upper-cased language is returned, so "fr" gives
        // "FR".
        String country = locale.getCountry();
        if (country == null || country.length() == 0)
            return locale.getLanguage().toUpperCase();
        else
            return locale.getLanguage().toLowerCase() + "-" + country.toUpperCase();
    }

    /**
     * Return true if any locale is set.
     *
     * @return true if any of the Locale are set to non-null (non-empty LangProperty)
     */
    public boolean hasLocale()
    {
        return latin != null || bidi != null || eastAsia != null;
    }

    /**
     * Returns true if given Object is equals to this object.
     * Each of its 3 internal Locales need to equal to the 3 locales in other.
     * Both latin, bidi and eastAsia must be equal for this to be true.
     *
     * @param o object to compare to
     * @return true if equal
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LangProperty that = (LangProperty) o;

        // Two null slots count as equal, so two instances with all slots null are equal.
        if (latin != null ? !latin.equals(that.latin) : that.latin != null) return false;
        if (bidi != null ? !bidi.equals(that.bidi) : that.bidi != null) return false;
        if (eastAsia != null ? !eastAsia.equals(that.eastAsia) : that.eastAsia != null) return false;

        return true;
    }

    /**
     * Return hashCode based on the internal locales.
     *
     * @return the hashcode
     */
    @Override
    public int hashCode()
    {
        // Null slots contribute 0, which keeps the hash consistent with equals.
        int result = latin != null ? latin.hashCode() : 0;
        result = 31 * result + (bidi != null ? bidi.hashCode() : 0);
        result = 31 * result + (eastAsia != null ? eastAsia.hashCode() : 0);
        return result;
    }

    @Override
    public String toString()
    {
        return "LangProperty{"
                + "latin=" + this.latin
                + ", bidi=" + this.bidi
                + ", eastAsia=" + this.eastAsia
                + '}';
    }

    public LangProperty(LocaleHolder holder)
    {
        // Values are taken as they are, nulls included.
        this.latin = holder.latin;
        this.bidi = holder.bidi;
        this.eastAsia = holder.eastAsia;
    }
}
