/*
 * Three java.util.Locale slots, primary, secondary and fallback, none of them defaulted.
 */
package net.evsavo.document.model;

import java.util.Locale;

public class LocaleHolder {
    public Locale primaryLocale;
    public Locale secondaryLocale;
    public Locale fallbackLocale;
}
