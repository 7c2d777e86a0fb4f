package net.evsavo.util;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;

import net.evsavo.env.Diagnostics;
import net.evsavo.xmlreport.EvsavoReports;

/**
 * Routines to work with format patterns for dates, times, and numbers
 * Currency and numbers are handled with a java DecimalFormat object
 * Datetime and time with a java SimpleDateFormat object
 */
public class FormatPatterns {
    private FormatPatterns() {
    }

    /**
     * Reads the optional pattern overrides for currency, number and percent.
     */
    static {
        // An override applies only when the property is present and non-empty; otherwise the field
        // stays null and the locale's own pattern is used.
        String val = EvsavoReports.getProperty("format.currency");
        if (val != null && val.length() > 0)
            currencyPattern = val;

        val = EvsavoReports.getProperty("format.number");
        if (val != null && val.length() > 0)
            numberPattern = val;

        val = EvsavoReports.getProperty("format.percent");
        if (val != null && val.length() > 0)
            percentPattern = val;
    }

    /**
     * These fields have no initializer, so the values the static block above assigns survive.
     * Adding "= null" would reset them, because static initializers run in source order.
     */
    private static String currencyPattern;
    private static String numberPattern;
    private static String percentPattern;

    /**
     * used by resolveFormat() to notify the caller of the correct format to use when displaying a value.
     */
    public static class FormatSpec {
        /**
         * Private, so only resolveFormat creates instances.
         */
        private FormatSpec(String type, String pattern) {
            this.type = type;
            this.pattern = pattern;
        }

        public String getType() {
            return type;
        }

        public String getPattern() {
            return pattern;
        }

        private String type; // NUMBER, DATE, null, or a type passed through unchanged
        private String pattern; // java format pattern.
    }

    /**
     * Given Word/Excel's view of how to format the item, make sure to put it in a format
     * compatible with Java, adjusting for locale/overrides, and return the correct type of data.
     *
     * @param type    NUMBER, CURRENCY, PERCENT, DATE, TIME, BOTH, or null if we aren't sure what the type is.
     * @param pattern - pattern for item, or null if none.
     * @return - the correct format to use when displaying a value.
     */
    public static FormatSpec resolveFormat(String type, String pattern) {
        if (type == null) {
            if (pattern == null)
                return new FormatSpec(null, null);

            return new FormatSpec(null, toJavaPattern(pattern));
        }

        // Types outside this list pass through with their pattern left unconverted.
        if (!type.equals("NUMBER") && !type.equals("CURRENCY") && !type.equals("PERCENT") &&
                !type.equals("DATE") && !type.equals("TIME") && !type.equals("BOTH"))
            return new FormatSpec(type, pattern);

        // A missing, empty or named-style pattern means the locale default is used; for the number
        // types the style name itself is ignored.
        if (pattern == null || pattern.length() == 0 || pattern.equals("SHORT") || pattern.equals("MEDIUM") ||
                pattern.equals("LONG") || pattern.equals("FULL")) {
            if (type.equals("NUMBER")) {
                DecimalFormat fmt = (DecimalFormat) NumberFormat.getNumberInstance(EvsavoReports.getDefaultLocale());
                if (numberPattern != null)
                    fmt.applyPattern(numberPattern);
                // CURRENCY and PERCENT are also reported as NUMBER, and only the pattern tells
                // them apart.
                return new FormatSpec("NUMBER", toJavaPattern(fmt.toPattern()));
            }
            if (type.equals("CURRENCY")) {
                DecimalFormat fmt = (DecimalFormat) NumberFormat.getCurrencyInstance(EvsavoReports.getDefaultLocale());
                if (currencyPattern != null)
                    fmt.applyPattern(currencyPattern);
                return new FormatSpec("NUMBER", toJavaPattern(fmt.toPattern()));
            }
            if (type.equals("PERCENT")) {
                DecimalFormat fmt = (DecimalFormat) NumberFormat.getPercentInstance(EvsavoReports.getDefaultLocale());
                if (percentPattern != null)
                    fmt.applyPattern(percentPattern);
                return new FormatSpec("NUMBER", toJavaPattern(fmt.toPattern()));
            }
            //// DATE, BOTH, or TIME
            int excelStyle = -1;
            if (pattern != null) {
                if (pattern.equals("SHORT"))
                    excelStyle = DateFormat.SHORT;
                else if (pattern.equals("MEDIUM"))
                    excelStyle = DateFormat.MEDIUM;
                else if (pattern.equals("LONG"))
                    excelStyle = DateFormat.LONG;
                else if (pattern.equals("FULL"))
                    excelStyle = DateFormat.FULL;
            }

            // With no named style, excelStyle stays -1 and getDateFormat falls back to MEDIUM.
            SimpleDateFormat fmt = (SimpleDateFormat) getDateFormat(excelStyle, type);
            return new FormatSpec("DATE", toJavaPattern(fmt.toPattern()));
        }

        // Only DATE, TIME and BOTH with an explicit pattern reach here, and all three come back as
        // DATE.
        if (!type.equals("NUMBER") && !type.equals("CURRENCY") && !type.equals("PERCENT"))
            return new FormatSpec("DATE", toJavaPattern(pattern));
        return new FormatSpec("NUMBER", toJavaPattern(pattern));
    }

    /**
     * Any type other than DATE or TIME gets a date-time format with the same style for both
     * halves.
     */
    private static DateFormat getDateFormat(int excelStyle, String type) {
        DateFormat fmt;
        if (type.equals("DATE")) {
            if (excelStyle == -1)
                fmt = DateFormat.getDateInstance(DateFormat.MEDIUM, EvsavoReports.getDefaultLocale());
            else
                fmt = DateFormat.getDateInstance(excelStyle, EvsavoReports.getDefaultLocale());
        } else if (type.equals("TIME")) {
            if (excelStyle == -1)
                fmt = DateFormat.getTimeInstance(DateFormat.MEDIUM, EvsavoReports.getDefaultLocale());
            else
                fmt = DateFormat.getTimeInstance(excelStyle, EvsavoReports.getDefaultLocale());
        } else {
            if (excelStyle == -1)
                fmt = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, EvsavoReports.getDefaultLocale());
            else
                fmt = DateFormat.getDateTimeInstance(excelStyle, excelStyle, EvsavoReports.getDefaultLocale());
        }
        return fmt;
    }

    /**
     * Note that SimpleDateFormat is just locale independent Java format
     *
     * @param pattern - either a SimpleDateFormat pattern OR an OpenOffice format pattern
     * @return the converted pattern
     */
    public static String toJavaPattern(String pattern) {
        // EEEE must be replaced before EEE, or "EEEE" would turn into "dddE".
        String res = pattern.replaceAll("EEEE", "dddd");
        res = res.replaceAll("EEE", "ddd");

        // a run of M that is not joined to other letters (or follows an m) becomes m
        if (res.indexOf('M') == -1)
            return res;

        StringBuilder sb = new StringBuilder(res);

        for (int i = 0; i < sb.length(); i++) {
            if (sb.charAt(i) != 'M')
                continue;
            // Only the first M of a run is tested, and once it qualifies the whole run is
            // rewritten, even if a letter follows it. "MM/dd" becomes "mm/dd" and "hh:MM" becomes
            // "hh:mm", while "Mon" stays.
            boolean fBefore = (i == 0 || sb.charAt(i - 1) == 'm' || !Character.isLetter(sb.charAt(i - 1)));
            boolean fAfter = (i == sb.length() - 1 ||
                    sb.charAt(i + 1) == 'M' || !Character.isLetter(sb.charAt(i + 1)));
            if (!fBefore || !fAfter)
                continue;
            while (i < sb.length() && sb.charAt(i) == 'M') {
                sb.setCharAt(i++, 'm');
            }
        }

        return sb.toString();
    }

    /**
     * Note that SimpleDateFormat is just locale independent Java format
     *
     * @param pattern - either a SimpleDateFormat pattern OR an OpenOffice format pattern
     * @return the converted pattern
     */
    public static String toExcelPattern(String pattern) {
        // dddd must be replaced before ddd, or "dddd" would turn into "EEEd".
        String res = pattern.replaceAll("dddd", "EEEE");
        res = res.replaceAll("ddd", "EEE");

        Diagnostics.throwIfDebugWhen(res.indexOf("nn") != -1);

        // a run of m with no hour or second beside it is a month and becomes M
        if (res.indexOf("m") == -1)
            return res;

        StringBuilder sb = new StringBuilder(res);
        int hours = 0;
        int minutes = 0;
        int seconds = 0;
        int minutei = -1;
        // Non-letter separators do not end an m run; the next letter other than h, H, m or s does.
        // The run becomes M only if no h, H or s was seen since the last reset, so "mm/dd/yyyy"
        // becomes "MM/dd/yyyy" while "hh:mm" and "mm:ss" stay.
        for (int i = 0; i < sb.length(); i++) {
            char c = sb.charAt(i);
            switch (c) {
                case 'H':
                case 'h':
                    hours++;
                    break;
                case 'm':
                    minutes++;
                    if (minutei == -1)
                        minutei = i;
                    break;
                case 's':
                    seconds++;
                    break;
                default:
                    if (minutes == 0)
                        break;
                    if (hours > 0 || seconds > 0) {
                        minutes = hours = seconds = 0;
                        minutei = -1;
                        break;
                    }
                    if (!Character.isLetter(c))
                        break;
                    for (int j = minutei; j < minutei + minutes; j++)
                        sb.setCharAt(j, 'M');
                    minutes = hours = seconds = 0;
                    minutei = -1;
            }
        }
        // An m run that ends the pattern is handled here, so "yyyy-mm" becomes "yyyy-MM".
        if (minutes > 0 && hours == 0 && seconds == 0) {
            Diagnostics.throwIfDebug();
            for (int j = minutei; j < minutei + minutes; j++)
                sb.setCharAt(j, 'M');
        }

        return sb.toString();
    }


    /**
     * Putting the pattern in standard format makes the following possible:
     * - matching a pattern against another pattern
     * - converting the pattern to cross-channel formats (ie Word, OpenOffice, Java).
     * <p>
     * Handles only a few basic items: quotes, exponent signs, AM/PM, m vs M before the hour,
     * and bracketed sections.
     *
     * @param pattern the pattern to normalize
     * @return the normalized pattern
     */
    public static String normalizePattern(String pattern) {
        // Double quotes become single quotes, the literal-text quoting SimpleDateFormat uses.
        String res = pattern.replace('"', '\'');
        res = res.replace("E+", "E");
        res = res.replace("e+", "e");
        res = res.replace("AM/PM", "a");

        // before the first hour, m is a month, so make it M
        int i = res.indexOf('h');
        if (i != -1) {
            Diagnostics.throwIfDebug();
            // "mm/dd hh:mm" becomes "MM/dd hh:mm"; with no h, every m is left alone.
            res = res.substring(0, i).replace('m', 'M') + res.substring(i);
        }

        // drop every [...] section
        for (int i2 = res.indexOf('['); i2 != -1; i2 = res.indexOf('[')) {
            Diagnostics.throwIfDebug();
            // An unclosed [ stops the loop and is kept, along with everything after it.
            // "[Red]0.00" becomes "0.00".
            int i3 = res.indexOf(']', i2);
            if (i3 == -1)
                break;
            res = res.substring(0, i2) + res.substring(i3 + 1);
        }

        return res;
    }
}
