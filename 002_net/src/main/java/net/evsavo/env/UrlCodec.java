/*
 * Only static helpers are offered; the private constructor keeps the class from being
 * instantiated. encode and decode are inverses over UTF-8 form encoding, and each maps null to a
 * fixed result. currencySymbol asks DecimalFormatSymbols for the locale's symbol.
 */
package net.evsavo.env;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Encodes and decodes the parts of a URL (UTF-8, as application/x-www-form-urlencoded) and gives the
 * currency symbol of a locale.
 */
public class UrlCodec {

    private UrlCodec() {
    }

    /**
     * Encodes one part of a URL, e.g. "a b/c" gives "a+b%2Fc". Null gives "".
     *
     * @param text the text to encode.
     * @return the encoded text.
     */
    public static String encode(String text) {
        if (text == null)
            return "";
        try {
            // URLEncoder turns a space into '+' rather than %20, and it leaves letters, digits and
            // the characters . - * _ unchanged.
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported
            throw new IllegalStateException(e);
        }
    }

    /**
     * Decodes text encoded by encode, e.g. "a+b%2Fc" gives "a b/c". Text that is not validly encoded
     * (such as a '%' not followed by two hex digits) is returned unchanged. Null stays null.
     *
     * @param text the text to decode.
     * @return the decoded text.
     */
    public static String decode(String text) {
        if (text == null)
            return null;
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported
            throw new IllegalStateException(e);
        } catch (IllegalArgumentException e) {
            // URLDecoder throws IllegalArgumentException on a bad escape. Catching it here is what
            // makes malformed input come back as given instead of failing the caller.
            return text;
        }
    }

    /**
     * Returns the currency symbol of the locale, e.g. "$" for en_US. A locale without a country
     * gives the generic currency sign.
     *
     * @param locale the locale.
     * @return the currency symbol.
     */
    public static String currencySymbol(Locale locale) {
        return DecimalFormatSymbols.getInstance(locale).getCurrencySymbol();
    }
}
