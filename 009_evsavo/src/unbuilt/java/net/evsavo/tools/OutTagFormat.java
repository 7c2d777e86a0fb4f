/*
 * Command-line check that formats one string the way OutTag does and then with the plain java.text
 * formatter for the same type and locale, so the two results can be compared. The arguments are
 * checked and mapped to a type code. An optional third argument is read as either a locale or a
 * pattern. An OutTag built from an attribute map formats the text, then a NumberFormat or
 * DateFormat chosen by the type code parses and reformats the same string.
 */
package net.evsavo.tools;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.evsavo.tags.OutTag;
import net.evsavo.xmlreport.EvsavoReports;

/**
 * Format numbers/dates simular to the way the out tag does. In particular, this will let you specify a locale to see
 * how the default format method formats the number and how it parses a number.
 */
public class OutTagFormat {
    /**
     * Expects two or three arguments; it returns early on a bad count, an unknown type name, or a
     * failed parse in the second half, and so skips "All done".
     */
    public static void main(String[] args) throws Exception {
        int argError = 0;
        int type = 0;
        // The count is checked first so args[1] is only read when it exists; the type names must
        // match exactly, including case.
        if ((args.length != 2) && (args.length != 3))
            argError = 1;
        else {
            // Codes 0-2 pick a number formatter and 3-5 a date formatter in both switches below.
            if (args[1].equals("NUMBER"))
                type = 0;
            else if (args[1].equals("CURRENCY"))
                type = 1;
            else if (args[1].equals("PERCENT"))
                type = 2;
            else if (args[1].equals("DATE"))
                type = 3;
            else if (args[1].equals("TIME"))
                type = 4;
            else if (args[1].equals("BOTH"))
                type = 5;
            else {
                System.err.println("The second parameter must be NUMBER, CURRENCY, PERCENT, DATE, TIME, or BOTH");
                return;
            }
        }

        if (argError != 0) {
            System.out.println("usage: OutTagFormat string_to_format out_type [out_pattern | locale]");
            System.out.println("If the third parameter is ??_?? it is processed as a locale. Otherwise it is a pattern");
            System.out.println("Date/time will be parsed in short format, output in default format");
            return;
        }

        // a third parameter of the form ??_?? is a locale, anything else is a pattern
        Locale locale;
        String pattern = null;
        // Any five-character argument with an underscore at index 2 counts as a locale, so "fr_CA"
        // gives language fr and country CA; any other third argument, and a two-argument run, uses
        // the reports' default locale.
        if ((args.length == 3) && (args[2].length() == 5) && (args[2].charAt(2) == '_'))
            locale = new Locale(args[2].substring(0, 2), args[2].substring(3));
        else {
            locale = EvsavoReports.getDefaultLocale();
            pattern = (args.length == 3) ? args[2] : null;
        }
        System.out.println("Locale = " + locale.getDisplayName());

        // Set up the tag by creating attributes in a map, then creating the tag.
        Map m = new HashMap();
        // The keys are OutTag attribute names; format is added only when the third argument was
        // taken as a pattern.
        m.put("select", args[0]);
        m.put("type", args[1]);
        if (pattern != null)
            m.put("format", args[2]);
        OutTag ot = new OutTag(m, true, false);

        // Only NumberFormatException is caught, so a number OutTag rejects still lets the
        // java.text comparison below run.
        try {
            System.out.println("<wr:out text=\"" + args[0] + "\" type=\"" + args[1] + "\"" +
                    ((pattern == null) ? "" : " format=\"" + pattern + "\"") + "/> = "
                    + ot.formatText(args[0], null, locale, false, false).getText());
        } catch (NumberFormatException ex) {
            System.out.println("OutTag threw NumberFormatException: " + ex);
        }

        System.out.println();
        NumberFormat nf = null;
        DateFormat df = null;

        // Dates and times use SHORT style for parsing, as the usage text says; type is always 0 to
        // 5 by this point.
        switch (type) {
            case 0:
                nf = NumberFormat.getNumberInstance(locale);
                break;
            case 1:
                nf = NumberFormat.getCurrencyInstance(locale);
                break;
            case 2:
                nf = NumberFormat.getPercentInstance(locale);
                break;
            case 3:
                df = DateFormat.getDateInstance(DateFormat.SHORT, locale);
                break;
            case 4:
                df = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
                break;
            case 5:
                df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
                break;
        }

        if (nf != null) {
            if (!(nf instanceof DecimalFormat))
                System.out.println("Warning: NumberFormat object is not an instanceof DecimalFormat");
            System.out.println("Using NumberFormat based class " + nf.getClass().getName());
            // The pattern replaces the locale's default pattern while the formatter keeps that
            // locale's symbols; an empty pattern leaves the default in place.
            if ((nf instanceof DecimalFormat) && (pattern != null) && (pattern.length() > 0)) {
                DecimalFormat dnf = (DecimalFormat) nf;
                dnf.applyPattern(pattern);
            }
            double d = 0;
            try {
                // A plain Java number such as 1234.5 is taken as is; only when that fails is the
                // locale parser tried.
                d = Double.parseDouble(args[0]);
                System.out.println("parsing string - Double.parseDouble(" + args[0] + ") = " + d);
            } catch (NumberFormatException ignored) {
                ParsePosition pos = new ParsePosition(0);
                Number num = nf.parse(args[0], pos);
                // parse stops at the first character it cannot use, so "12abc" yields 12 with the
                // index at 2, less than the length 5, and counts as failure; checking the error
                // index first also keeps a null result from being used.
                if ((pos.getErrorIndex() >= 0) || (pos.getIndex() < args[0].length())) {
                    System.out.println("NumberFormat.parse(" + args[0] + ") failed");
                    return;
                }
                d = num.doubleValue();
                System.out.println("parsing string - NumberFormat.parse(" + args[0] + ") = " + d);
            }

            System.out.println("NumberFormat.format(" + d + ") = " + nf.format(d));
        }

        if (df != null) {
            if (!(df instanceof SimpleDateFormat))
                System.out.println("Warning: DateFormat object is not an instanceof SimpleDateFormat");
            System.out.println("Using DateFormat based class " + df.getClass().getName());
            if ((df instanceof SimpleDateFormat) && (pattern != null) && (pattern.length() > 0)) {
                SimpleDateFormat sdf = (SimpleDateFormat) df;
                sdf.applyPattern(pattern);
            }

            Date d = null;
            try {
                // A string of digits is taken as milliseconds since the epoch; anything else falls
                // through to the SHORT-style parser.
                d = new Date(Long.parseLong(args[0]));
                System.out.println("\u00c3\u0153parsing string - Long.parseLong(" + args[0] + ") = " + d.toString());
            } catch (NumberFormatException ignored) {
                ParsePosition pos = new ParsePosition(0);
                d = df.parse(args[0], pos);
                if ((pos.getErrorIndex() >= 0) || (pos.getIndex() < args[0].length())) {
                    System.out.println("DateFormat.parse(" + args[0] + ") failed");
                    return;
                }
            }

            // The output formatter is swapped for a MEDIUM-style one, so for dates a pattern
            // argument affects only parsing, not the printed result.
            switch (type) {
                case 3:
                    df = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
                    break;
                case 4:
                    df = DateFormat.getTimeInstance(DateFormat.MEDIUM, locale);
                    break;
                case 5:
                    df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
                    break;
            }

            System.out.println("DateFormat.format(" + d.toString() + ") = " + df.format(d));
        }

        System.out.println();

        System.out.println("All done");
    }
}
