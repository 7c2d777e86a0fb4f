/*
 * Diagnostic tool that formats one input string both through OutTag and through the matching JDK
 * NumberFormat or DateFormat, printing each result for comparison. The second argument picks the
 * format type. An optional third argument is a locale when it looks like ll_CC and a pattern
 * otherwise. The OutTag path builds an attribute map in the form of a tag's attributes and prints
 * its formatText output. The JDK path parses the input, as a plain number first and with the
 * formatter as a fallback, then formats the value.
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

public class OutTagFormat {
    public static void main(String[] args) throws Exception {
        if (args.length != 2 && args.length != 3) {
            System.out.println("usage: OutTagFormat string_to_format out_type [out_pattern | locale]");
            System.out.println("If the third parameter is ??_?? it is processed as a locale. Otherwise it is a pattern");
            System.out.println("Date/time will be parsed in short format, output in default format");
            return;
        }

        int type;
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

        Locale locale;
        String pattern;
        // Only a five-character value with '_' at index 2 is a locale: fr_FR gives Locale(fr, FR)
        // and no pattern, while #,##0.00 or en_US_x stay a pattern used with the default locale.
        if ((args.length == 3) && (args[2].length() == 5) && (args[2].charAt(2) == '_')) {
            locale = new Locale(args[2].substring(0, 2), args[2].substring(3));
            pattern = null;
        } else {
            locale = EvsavoReports.getDefaultLocale();
            pattern = (args.length == 3) ? args[2] : null;
        }

        System.out.println("Locale = " + locale.getDisplayName());

        Map map = new HashMap();
        map.put("select", args[0]);
        map.put("type", args[1]);
        // The format attribute is set only when there is a pattern, so a locale argument never
        // reaches OutTag as a format.
        if (pattern != null)
            map.put("format", args[2]);
        OutTag tag = new OutTag(map, true, false);
        try {
            System.out.println(
                    "<wr:out text=\"" + args[0] + "\" type=\"" + args[1] + '\"' + ((pattern == null) ? "" : " format=\"" + pattern + '\"') + "/> = " +
                            tag.formatText(args[0], null, locale, false, false).getText());
        } catch (NumberFormatException nfe) {
            System.out.println("OutTag threw NumberFormatException: " + nfe);
        }
        System.out.println();

        NumberFormat numFmt = null;
        DateFormat dateFmt = null;
        // SHORT styles for dates and times match the parse format the usage text promises; numeric
        // types use the locale's default number, currency or percent instance.
        switch (type) {
            case 0:
                numFmt = NumberFormat.getNumberInstance(locale);
                break;
            case 1:
                numFmt = NumberFormat.getCurrencyInstance(locale);
                break;
            case 2:
                numFmt = NumberFormat.getPercentInstance(locale);
                break;
            case 3:
                dateFmt = DateFormat.getDateInstance(DateFormat.SHORT, locale);
                break;
            case 4:
                dateFmt = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
                break;
            case 5:
                dateFmt = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
                break;
        }

        if (numFmt != null) {
            if (!(numFmt instanceof DecimalFormat))
                System.out.println("Warning: NumberFormat object is not an instanceof DecimalFormat");
            System.out.println("Using NumberFormat based class " + numFmt.getClass().getName());
            // A pattern is applied only to a DecimalFormat; with any other NumberFormat it is
            // ignored, which the warning above signals.
            if (numFmt instanceof DecimalFormat && pattern != null && pattern.length() > 0)
                ((DecimalFormat) numFmt).applyPattern(pattern);

            double val;
            try {
                // Plain numeric text is taken by Double.parseDouble first; text such as 1,234.50
                // throws and is then parsed with the locale formatter, giving 1234.5 in en_US.
                val = Double.parseDouble(args[0]);
                System.out.println("parsing string - Double.parseDouble(" + args[0] + ") = " + val);
            } catch (NumberFormatException nfe) {
                ParsePosition pos = new ParsePosition(0);
                Number num = numFmt.parse(args[0], pos);
                // Parsing succeeds only if the whole input is consumed: for 12abc the parser stops
                // at index 2, which is less than the length 5, so it is reported as failed.
                if (pos.getErrorIndex() >= 0 || pos.getIndex() < args[0].length()) {
                    System.out.println("NumberFormat.parse(" + args[0] + ") failed");
                    return;
                }
                val = num.doubleValue();
                System.out.println("parsing string - NumberFormat.parse(" + args[0] + ") = " + val);
            }
            System.out.println("NumberFormat.format(" + val + ") = " + numFmt.format(val));
        }

        if (dateFmt != null) {
            if (!(dateFmt instanceof SimpleDateFormat))
                System.out.println("Warning: DateFormat object is not an instanceof SimpleDateFormat");
            System.out.println("Using DateFormat based class " + dateFmt.getClass().getName());
            if (dateFmt instanceof SimpleDateFormat && pattern != null && pattern.length() > 0)
                ((SimpleDateFormat) dateFmt).applyPattern(pattern);

            Date date = null;
            try {
                // Digits-only input is a millisecond count since the epoch, so 0 becomes the epoch
                // instant; anything else is parsed with the SHORT or pattern formatter.
                date = new Date(Long.parseLong(args[0]));
                System.out.println("parsing string - Long.parseLong(" + args[0] + ") = " + date.toString());
            } catch (NumberFormatException nfe) {
                ParsePosition pos = new ParsePosition(0);
                date = dateFmt.parse(args[0], pos);
                if (pos.getErrorIndex() >= 0 || pos.getIndex() < args[0].length()) {
                    System.out.println("DateFormat.parse(" + args[0] + ") failed");
                    return;
                }
            }
            // Output always uses a fresh MEDIUM-style formatter for the same type, so a supplied
            // pattern governs only parsing, never the printed result.
            switch (type) {
                case 3:
                    dateFmt = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
                    break;
                case 4:
                    dateFmt = DateFormat.getTimeInstance(DateFormat.MEDIUM, locale);
                    break;
                case 5:
                    dateFmt = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
                    break;
            }
            System.out.println("DateFormat.format(" + date.toString() + ") = " + dateFmt.format(date));
        }

        System.out.println();
        System.out.println("All done");
    }
}
