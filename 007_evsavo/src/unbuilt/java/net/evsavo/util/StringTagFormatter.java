package net.evsavo.util;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.evsavo.env.DataSourceException;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.MyParsePosition;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.tags.BaseTag;

import org.apache.log4j.Logger;

/**
 * Contains the code for converting data to raw values and raw values to text.
 */
public class StringTagFormatter {

    private static Logger log = Logger.getLogger(StringTagFormatter.class);

    private static boolean useDecimal = false;

    // read the use.decimal setting and log it.
    static {
        // This is read once, when the class loads. Later changes to the property are not seen.
        useDecimal = EvsavoWrapper.getBooleanProperty("use.decimal");
        if (log.isInfoEnabled())
            log.info("use.decimal = " + useDecimal);
    }

    /**
     * Convert the text from the input format to the output format. Note even if we leave the format the same, this
     * routine is needed to handle formats (like XML) that store data in a specific format.
     *
     * @param nodeText   the text to convert.
     * @param textType  the type of the node. Either empty/null (string), NUMBER or DATE
     * @return          the node text to use in the output.
     * @throws DataSourceException   thrown if conversion fails for some reason.
     */
    public static Object dataToRaw(String nodeText, String textType, Locale locale) throws DataSourceException {
        // if null return it. if empty return it.
        if (nodeText == null || nodeText.length() == 0)
            return nodeText;

        // A null type is handled like an untyped value. "TXT" is compared case-sensitively.
        if (textType == null)
            textType = "";
        if (textType.equals("TXT")) {
            Diagnostics.trace();
            return nodeText.toString();
        }

        // if they are are explicitly formatting as a number or date, assume that is what they want. A leading 0
        // means it is not treated as a number unless forced.
        boolean forceNumber = textType.equals("NUMBER");
        boolean forceDate = textType.equals("DATE");

        // if it is strictly a number, then return that.
        if (!forceDate && (forceNumber || (StringUtil.isNumeric(nodeText) && nodeText.charAt(0) != '0'))) {
            // A leading '0' keeps the text a string unless NUMBER is forced. For example, "01234"
            // stays text, and so does "0.5". "12" gives Long 12 and "12.5" gives Double 12.5.
            try {
                if (nodeText.contains(".")) {
                    return Double.valueOf(nodeText);
                } else {
                    return Long.valueOf(nodeText);
                }
            } catch (Exception ex) {
                Diagnostics.trace();
                // When NUMBER is forced, a failed parse returns the original text. Otherwise, for
                // example on a Long overflow, the date checks are tried.
                if (forceNumber)
                    return nodeText;
            }
        }

        // do the input date processing.
        if (!forceDate && !nodeText.contains("-"))
            return nodeText;

        // Unless DATE is forced, only text containing '-' reaches this point.
        Diagnostics.trace();
        // XML (xsd) dates, e.g. 2005-08-05, 2005-08-05T12:00, 2005-08-05T12:00:00, 2005-08-05T12:00:00.0543
        String str = nodeText.trim();
        String format;
        // The format is picked from the shape: no 'T' means a date only, '.' means fractional
        // seconds, and a single ':' means HH:mm.
        if (! str.contains("T"))
            format = "yyyy-MM-dd";
        else if (str.indexOf('.') != -1) {
            str = toMillisFraction(str);
            format = "yyyy-MM-dd'T'HH:mm:ss.SS";
        }
        else if (str.indexOf(':') == str.lastIndexOf(':')) {
            Diagnostics.trace();
            format = "yyyy-MM-dd'T'HH:mm";
        } else
            format = "yyyy-MM-dd'T'HH:mm:ss";
        MyParsePosition pos = new MyParsePosition(0);
        SimpleDateFormat stdFmt = new SimpleDateFormat(format);
        Date date = stdFmt.parse(str, pos);

        if (! pos.isError(str))
            return date;

        Diagnostics.trace();
        // Text that does not parse is returned unchanged, not reported as an error.
        return nodeText;
    } // end StringTagFormatter::dataToRaw()

    /**
     * Convert the text from the input format to the output format. Note even if we leave the format the same, this
     * routine is needed to handle formats (like XML) that store data in a specific format.
     *
     * @param nodeText   the text to convert.
     * @param textType  the type of data - may be null / empty, TXT, BITMAP, TEMPLATE, HTML, etc
     * @param inPattern    the pattern for the textType.
     * @return          the node text to use in the output.
     * @throws DataSourceException   thrown if conversion fails for some reason.
     */
    public static Object dataToRaw(String nodeText, String textType, String inPattern, Locale locale) throws DataSourceException {
        // if null return it. if empty return it.
        try {
            if (nodeText == null)
                return null;
            // Empty text gives null unless the type is "" or exactly "STRING". The check runs
            // before uppercasing, so "string" gives null.
            if (nodeText.length() == 0 && (textType == null || textType.length() > 0 && !textType.equals("STRING")))
                return null;
            if (textType == null)
                return nodeText;

            // Use uppercase to avoid case recognition errors
            textType = textType.toUpperCase();

            // if it is a straight string, just return it.
            if (textType.length() == 0 || textType.equals("BITMAP") || textType.equals("TEMPLATE") ||
                    textType.equals("HEX_TEMPLATE") || textType.equals("BASE64_TEMPLATE") ||
                    textType.equals("PDF") || textType.equals("TXT") || textType.equals("HTML"))
                return nodeText;

            // see if formatted
            if (textType.equals("STRING"))
                return nodeText;

            // After normalization, only NUMBER takes the numeric path. Every other type is parsed
            // as a date.
            FormatUtils.FormatSpec typeAndPattern = FormatUtils.createFormat(textType, null);
            textType = typeAndPattern.getType();

            // catch Excel errors - just pass them through
            if (nodeText.charAt(0) == '#') {
                // nodeText is non-empty here, because every empty case returned above, so
                // charAt(0) cannot throw.
                for (int ind = 0; ind < SimpleEvaluator.ERROR_VALUES.length; ind++) {
                    if (nodeText.equals(SimpleEvaluator.ERROR_VALUES[ind]))
                        return nodeText;
                }
            }

            NumberFormat numFmt = null;
            if (textType.equals("NUMBER"))
                numFmt = NumberFormat.getNumberInstance(locale);

            // if we are processing as a formatData object
            if (numFmt != null) {
                // use standard DecimalFormat patterns ()
                String inLocale = BaseTag.getFormatSubProp(inPattern, "locale");
                // A locale sub-property in inPattern replaces the caller's locale for parsing and
                // for the error message.
                if (! StringUtil.isNullOrEmpty(inLocale))
                    locale = LocaleNames.toLocale(inLocale);

                // inPattern must not be null on this path or the next.
                if (numFmt instanceof DecimalFormat && inPattern.length() > 0)
                    ((DecimalFormat) numFmt).applyPattern(inPattern);
                // The locale-aware parseNumber runs first. The pattern applied to numFmt is used
                // only when it returns null.
                Number rtn = StringUtil.parseNumber(nodeText, locale);
                if (rtn != null) {
                    return rtn;
                }

                // see if regular number
                MyParsePosition pos = new MyParsePosition(0);
                Number num = numFmt.parse(nodeText, pos);
                if (!pos.isError(nodeText))
                    return num;

                throw new NumberFormatException("Could not parse: " + nodeText);
            }

            // see if it is a date
            DateFormat dateFmt = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
            // "General" counts as no pattern and keeps the locale's MEDIUM date-time format.
            if (dateFmt instanceof SimpleDateFormat && inPattern.length() > 0 && ! inPattern.equals("General"))
                ((SimpleDateFormat) dateFmt).applyPattern(inPattern);
            // an XML date contains both a '-' and a 'T'.
            boolean xmlDateFmt = nodeText.indexOf('-') != -1 && nodeText.indexOf('T') != -1;
            // -1 means "not a plain integer". An input of exactly "-1" is handled the same way.
            long val = -1;
            try {
                if (!xmlDateFmt) {
                    String str = nodeText.trim();
                    if (str.length() > 0) {
                        boolean isAnum = true;
                        for (int ind = 0; ind < str.length(); ind++) {
                            // Digits with an optional leading '-' are accepted. "-" alone passes
                            // this loop, but parseLong throws and val stays -1.
                            if (!Character.isDigit(str.charAt(ind)) && !(ind == 0 && str.charAt(ind) == '-')) {
                                isAnum = false;
                                break;
                            }
                        }
                        if (isAnum)
                            val = Long.parseLong(str);
                    }
                }
            } catch (NumberFormatException ex) {
            }

            // if it is a number with no pattern, treat it as milliseconds since the epoch
            try {
                // A plain integer with no pattern is read as milliseconds since the epoch. For
                // example, "86400000" is one day after 1970-01-01 UTC.
                if (val != -1 && inPattern.length() == 0)
                    return new Date(val);
            } catch (NumberFormatException ne) {
            }

            Date date;
            MyParsePosition pos = new MyParsePosition(0);
            date = dateFmt.parse(nodeText, pos);
            if (date != null && !pos.isError(nodeText))
                return date;

            // A trailing Z or zone offset is cut off, not applied. For example,
            // "2005-08-05T12:00:00+02:00" parses as 12:00 in the default zone. The search starts
            // at 'T' so the hyphens in the date are skipped.
            if (xmlDateFmt) {
                String str = nodeText.trim();
                // strip a trailing Z or a time zone offset
                if (str.endsWith("Z"))
                    str = str.substring(0, str.length() - 1);
                else {
                    int timeOff = str.indexOf('T');
                    int tz = str.indexOf('-', timeOff);
                    if (tz != -1)
                        str = str.substring(0, tz);
                    else {
                        tz = str.indexOf('+', timeOff);
                        if (tz != -1)
                            str = str.substring(0, tz);
                    }
                }
                String format;
                if (str.indexOf('.') != -1) {
                    str = toMillisFraction(str);
                    format = "yyyy-MM-dd'T'HH:mm:ss.SS";
                }
                else if (str.indexOf(':') == str.lastIndexOf(':'))
                    format = "yyyy-MM-dd'T'HH:mm";
                else
                    format = "yyyy-MM-dd'T'HH:mm:ss";
                pos = new MyParsePosition(0);
                SimpleDateFormat stdFmt = new SimpleDateFormat(format);
                date = stdFmt.parse(str, pos);
                if (!pos.isError(str))
                    return date;
            }
            try {
                // An integer given with a pattern is read as epoch milliseconds only after the
                // pattern and XML parsing have failed.
                if (val != -1)
                    return new Date(val);
            } catch (NumberFormatException ne) {
            }

            // Styles 0 to 3 are FULL, LONG, MEDIUM and SHORT. Date-time is tried first, then date
            // only, then time only.
            for (int format = 0; format <= 3; format++) {
                DateFormat fmt = DateFormat.getDateTimeInstance(format, format, locale);
                pos = new MyParsePosition(0);
                date = fmt.parse(nodeText, pos);
                if (!pos.isError(nodeText)) {
                    return date;
                }
            }

            for (int format = 0; format <= 3; format++) {
                DateFormat fmt = DateFormat.getDateInstance(format, locale);
                pos = new MyParsePosition(0);
                date = fmt.parse(nodeText, pos);
                if (!pos.isError(nodeText)) {
                    return date;
                }
            }

            for (int format = 0; format <= 3; format++) {
                DateFormat fmt = DateFormat.getTimeInstance(format, locale);
                pos = new MyParsePosition(0);
                date = fmt.parse(nodeText, pos);
                if (!pos.isError(nodeText)) {
                    return date;
                }
            }

            // see if it is only the date portion
            nodeText = nodeText.trim();
            pos = new MyParsePosition(0);
            // The fixed ISO fragments, and M/d/yyyy after them, do not depend on the locale.
            dateFmt = new SimpleDateFormat("yyyy-MM-dd");
            date = dateFmt.parse(nodeText, pos);
            if (!pos.isError(nodeText)) {
                return date;
            }

            // see if it is only the year and month
            pos = new MyParsePosition(0);
            dateFmt = new SimpleDateFormat("yyyy-MM");
            date = dateFmt.parse(nodeText, pos);
            if (!pos.isError(nodeText)) {
                return date;
            }

            // see if it is only the year
            pos = new MyParsePosition(0);
            dateFmt = new SimpleDateFormat("yyyy");
            date = dateFmt.parse(nodeText, pos);
            if (!pos.isError(nodeText)) {
                return date;
            }

            // see if it is a M/d/yyyy date
            pos = new MyParsePosition(0);
            dateFmt = new SimpleDateFormat("M/d/yyyy");
            date = dateFmt.parse(nodeText, pos);
            if (!pos.isError(nodeText)) {
                return date;
            }

            throw new NumberFormatException("Could not parse: " + nodeText);
        } catch (Exception ex) {
            // Every failure here, including runtime exceptions, reaches the caller as a
            // DataSourceException.
            throw new DataSourceException("Could not convert the data '" + nodeText + "' to a " + textType + " using the pattern " + inPattern + ". Locale: " + locale.toString(), ex, 1);
        }
    } // end StringTagFormatter:dataToRaw

    /**
     * Convert the raw in the data source's format to the text as it should be output. The
     * textPattern includes the type of the data and the pattern, so this routine just peels them off.
     *
     * @param nodeText   the text to convert.
     * @param textPattern    the pattern for the data type of the node in the format type-pattern.
     * @return          the node text to use in the output.
     * @see #rawToText(Object, String, String, java.util.Locale) 
     */
    public static String rawToText(Object nodeText, String textPattern, Locale locale) {
        // The split is at the first '-'. For example, "DATE-yyyy-MM-dd" gives type "DATE" and
        // pattern "yyyy-MM-dd".
        int pos = textPattern.indexOf('-');
        if (pos == -1)
            return rawToText(nodeText, textPattern, "", locale);
        else
            return rawToText(nodeText, textPattern.substring(0, pos), textPattern.substring(pos + 1), locale);
    }

    /**
     * Convert the raw in the data source's format to the text as it should be output. Note even if we leave the format the same, this
     * pretty much means calling toString().
     *
     * @param rawValue   the raw text to convert.
     * @param textType  the type of data - may be empty, TXT, BITMAP, TEMPLATE, HTML, etc
     * @param outPattern    the pattern for the textType.
     * @param locale    the locale to format with.
     * @return          the node text to use in the output.
     */
    public static String rawToText(Object rawValue, String textType, String outPattern, Locale locale) {
        // Null or empty input gives null, not "". textType must not be null and is compared
        // case-sensitively.
        if (rawValue == null || rawValue instanceof String && ((String) rawValue).length() == 0)
            return null;

        // if it is a straight string, just return it.
        if (textType.length() == 0 || textType.equals("BITMAP") || textType.equals("PDF") ||
                textType.equals("TXT") || textType.equals("HEX_TEMPLATE") ||
                textType.equals("BASE64_TEMPLATE") || textType.equals("TEMPLATE") || textType.equals("HTML"))
            return rawValue.toString();

        return ValueFormatter.format(outPattern, rawValue, locale).getText();
    }

    /**
     * Rewrite the fractional seconds after the first '.' as exactly three digits (milliseconds).
     */
    private static String toMillisFraction(String str) {
        int dot = str.indexOf('.');
        int end = dot + 1;
        while (end < str.length() && Character.isDigit(str.charAt(end)))
            end++;
        if (end == dot + 1)
            return str;
        String frac = (str.substring(dot + 1, end) + "000").substring(0, 3);
        return str.substring(0, dot + 1) + frac + str.substring(end);
    }
}
