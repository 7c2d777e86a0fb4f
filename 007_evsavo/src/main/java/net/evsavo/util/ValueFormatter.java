package net.evsavo.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.evsavo.document.RgbColor;
import net.evsavo.env.Checks;
import net.evsavo.env.LocaleText;
import net.evsavo.util.datetime.DateTimeValue;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.log4j.Logger;

/**
 * This class formats values into formatted strings. These can be any Number, including BigDecimal and BigInteger,
 * dates and plain objects.
 * <p/>
 * Format strings come in up to four "sections" separated by semicolons: not negative;negative;zero;text.
 * A missing negative or zero section uses the first section, a missing text section is "General".
 * When the negative section is used the number is negated first, so that section has to show any sign itself.
 * <p/>
 * <b>Numbers:</b><br>
 * 0: show a digit in that position, padding with 0 where the number has none.<br>
 * #: show a digit in that position if the number has one.<br>
 * ?: a digit position like #.<br>
 * .: decimal point - only one.<br>
 * ,: thousands separator. Trailing commas divide the number by 1000 each.
 * <p/>
 * Fractions trigger on "/". The denominator is either a number ("?/16") or is computed from the number of digits
 * given for it.<br>
 * Scientific style uses "E+", "E-", "e+" or "e-" followed by the exponent digits.
 * <p/>
 * Processing is:
 * <ol>
 * <li>If only simple format characters are found, use native Java DecimalFormat.</li>
 * <li>If no scientific notation or fraction is found, use DecimalFormat with the pattern.</li>
 * <li>If scientific notation, then use DecimalFormat and, if the mantissa has more digits than the trailing digits
 * or fewer than the trailing 0's, reformat it with exactly the number of trailing digits.</li>
 * <li>If fraction, then compute it using the given denominator or the number of trailing digits.</li>
 * </ol>
 * Date formats are converted to Java date patterns and the number is taken as a serial date.
 * <br><br>
 * <b>Text</b>
 * A \ indicates to just escape the following character. "*" followed by a character puts that character and a tab.
 * "_" followed by a character puts a space in place of that character.
 */
public class ValueFormatter {
    /**
     * Access-ordered, so a get counts as use. Only the 15 most recently used patterns are kept,
     * whatever the initial capacity is.
     */
    private static Map<String, CacheEntry> formatCache = new LinkedHashMap<String, CacheEntry>(101, 0.75f, true) {
        // key is pattern, value is cache entry
        @Override
        public boolean removeEldestEntry(Map.Entry eldest) {
            return size() > 15;
        }
    };
    /**
     * Access-ordered and capped at 15 locales. Callers apply their own pattern to the cached
     * instance.
     */
    private static Map<Locale, DecimalFormat> decimalFormatCache = new LinkedHashMap<Locale, DecimalFormat>(101, 0.75f, true) {
        // key is locale, value is cache entry
        @Override
        public boolean removeEldestEntry(Map.Entry eldest) {
            return size() > 15;
        }
    };

    /**
     * Not bounded: one formatter per distinct format and locale pair. The key uses the format
     * before bracketed conditions are stripped.
     */
    private static HashMap<String, DateTimeFormatter> dateFormatterCache = new HashMap<String, DateTimeFormatter>();   // key is locale/format pair

    private ValueFormatter() {
    }

    /**
     * Parse a number following the settings for the current locale. For example, comma for decimal point in some
     * locales.
     *
     * @return a Number representing the parsed number.
     * @throws ParseException if number does not parse as a number.
     */
    public static Number parseNumber(String num) throws ParseException {
        // Uses the default locale, not a passed one. Parsing starts at the beginning and may stop
        // before the end, so "1.5abc" gives 1.5.
        return NumberFormat.getInstance().parse(num);
    }

    /**
     * format an object into a string using a supplied format string.
     *
     * @param format Format string.
     * @param text   InfoPath object to be rendered.
     * @param locale locale for the number format if format style (commas may be for point or sep, currency symbols, etc.)
     * @return string representing formatted object.
     */
    public static FormattedText format(String format, Object text, Locale locale) {
        String[] formats;
        int ind;
        int numFormats;

        // With no format, numbers and dates take the locale default. Any other value is shown with
        // toString.
        if ((format == null) || (format.length() == 0)) {
            if (text instanceof Number)
                format = EvsavoReports.getFormatNumber(locale);
            else if (text instanceof Date)
                format = EvsavoReports.getFormatDate(locale);
            else
                return new FormattedText(text.toString());       // crude
        }

        if (format.equals("General")) {
            if (text instanceof Number)
                format = "#0.######";
            else if ((text instanceof Date) || (text instanceof DateTimeValue))
                format = EvsavoReports.getFormatDate(locale);
            else
                return new FormattedText(text.toString());       // crude
        }

        // Sections: 1st not negative, 2nd negative, 3rd zero, 4th text.
        formats = new String[4];
        // An empty section keeps its place, so "0;;0" yields three sections and the negative
        // section is empty.
        String[] sections = format.split(";", -1);
        numFormats = 0;
        while (numFormats < sections.length && numFormats < 4)
            formats[numFormats] = sections[numFormats++];
        for (ind = 0; ind < 4; ind++)
        {
            // Negative and zero sections fall back to the first section, and the text section
            // falls back to "General".
            if (formats[ind] == null)
                formats[ind] = ((ind == 1) || (ind == 2)) ? formats[0] : "General";
        }

        if (text instanceof Calendar)
            text = ((Calendar)text).getTime();
        // A date uses the first section, so ";;;" shows nothing.
        if ((text instanceof DateTimeValue) && (numFormats > 0))
            return new FormattedText(formatDateValue(formats[0], (DateTimeValue) text, locale));
        else if ((text instanceof Date) && (numFormats > 0))
            return new FormattedText(formatDate(formats[0], (Date) text, locale));
        else if (!(text instanceof Number)) {
            // have to handle text formats.
            if (numFormats < 4)
                return new FormattedText(text.toString());
            else {
                StringBuffer buf = new StringBuffer();
                // In the text section, '*' and '_' each emit one space and swallow the next
                // character, and '@' inserts the value.
                for (ind = 0; ind < formats[3].length(); ind++) {
                    switch (formats[3].charAt(ind)) {
                        case '*':
                        case '_':
                            buf.append(' ');
                            ind++;
                            break;
                        case '@':
                            buf.append(text);
                            break;
                        default:
                            buf.append(formats[3].charAt(ind));
                            break;
                    }
                }
                return new FormattedText(buf.toString());
            }
        } else {   // numbers below
            Number num = (Number) text;
            // The section is picked from the float value, so a magnitude below float range (such
            // as 1e-50) counts as zero and uses the zero section.
            float f = num.floatValue();
            String fmt;
            if (f == 0)
                fmt = (numFormats >= 3) ? formats[2] : formats[0];
            else if (f < 0)
                if (numFormats >= 2) {
                    // we negate the number because the negative format does not display the -
                    fmt = formats[1];
                    // The value is negated so that the negative section prints no '-' of its own.
                    // A Short or Byte comes back as an Integer.
                    if (num instanceof Integer) {
                        Checks.trap();
                        num = (Integer.valueOf(-num.intValue()));
                    } else if (num instanceof Double)
                        num = (Double.valueOf(-num.doubleValue()));
                    else if (num instanceof BigDecimal) {
                        Checks.trap();
                        num = (((BigDecimal) num).negate());
                    } else if (num instanceof BigInteger) {
                        Checks.trap();
                        num = (((BigInteger) num).negate());
                    } else if (num instanceof Long)
                        num = (Long.valueOf(-num.longValue()));
                    else if (num instanceof Short) {
                        Checks.trap();
                        num = (Integer.valueOf(-num.shortValue()));
                    } else if (num instanceof Byte) {
                        Checks.trap();
                        num = (Integer.valueOf(-num.byteValue()));
                    } else if (num instanceof Float) {
                        Checks.trap();
                        num = (Float.valueOf(-num.floatValue()));
                    } else {
                        Checks.trap();
                        num = (Double.valueOf(-num.doubleValue()));
                    }
                } else
                    fmt = formats[0];
            else
                // f>0. Use first format.
                fmt = formats[0];

            return (formatNumber(fmt, num, locale));
        }
    }

    /**
     * Formats a number, using either the attached styles or InfoPath formatting codes.
     *
     * @param fmt    InfoPath style format string.
     * @param num    number to format.
     * @param locale locale for the number format if format style (commas may be for point or sep, currency symbols, etc.)
     * @return string representing formatted object and its color, if any.
     */
    private static FormattedText formatNumber(String fmt, Number num, Locale locale) {
        final char CHAR_PERIOD = '.';
        final char CHAR_COMMA = ',';
        final char CHAR_ZERO = '0';
        final char CHAR_POUND = '#';

        // An empty section, which shows nothing, is not a plain number pattern.
        boolean simpleFormat = fmt.length() > 0;
        int ind;
        for (ind = 0; ind < fmt.length(); ind++) {
            // A pattern made only of these characters can go straight to DecimalFormat.
            if ("#0.,%".indexOf(fmt.charAt(ind)) == -1) {
                simpleFormat = false;
                break;
            }
        }

        // if simple, see if we have one already made
        if (simpleFormat) {
            try {
                CacheEntry entry = formatCache.get(fmt);
                // Entries are keyed by pattern alone. An entry for another locale is neither used
                // nor replaced, so that call takes the general code below. An entry with a null
                // format marks a pattern that failed before.
                if ((entry != null) && (entry.format != null) && entry.locale.equals(locale))
                    return new FormattedText(entry.format.format(num), null);

                if (entry == null) {
                    NumberFormat nf = NumberFormat.getInstance(locale);
                    if (nf instanceof DecimalFormat) {
                        DecimalFormat df = (DecimalFormat) nf;
                        df.applyPattern(fmt);
                        formatCache.put(fmt, new CacheEntry(df, locale));
                        return new FormattedText(df.format(num), null);
                    }
                    // otherwise, we go to complicated code
                }
            } catch (Exception ex) {
                Checks.trap();
                // remember the pattern failed so the code below handles it from now on
                formatCache.put(fmt, new CacheEntry(null, locale));
            }
        }

        // else continue on. We have three cases at this point: it's a percent, a fraction, or it's just too complicated.
        // mode: Numeric, Special, Exponent. If we encounter special, then we know it's too complicated.
        int mode = 0;
        boolean isNumber;

        // if we are in quotes, then just echo literally till endquotes. If not, then test.
        boolean currency = false;
        boolean quote = false;
        // Classifies the format outside quotes and [..] blocks. Mode 0 means no number character
        // seen yet, 1 means inside the first run of number characters, and 2 means after that run.
        // A number character after mode 2 gives mode 3, as in "00-00".
        for (int index = 0; index < fmt.length(); index++) {
            char ch = fmt.charAt(index);
            isNumber = ch == CHAR_ZERO || ch == CHAR_POUND || ch == CHAR_PERIOD || ch == CHAR_COMMA || ch == 'E' || ch == '+'
                    || (ch == '-' && index > 0 && fmt.charAt(index - 1) == 'E');
            if (!quote) {
                if (ch == '[') {
                    currency = true;
                }
                if (currency && ch == ']') {
                    currency = false;
                    continue;
                }
                if (currency)
                    continue;
            }
            if (quote && ch == '"')
                quote = false;
            else if (ch == '"')
                quote = true;
            else if (!quote && (mode != 0 || isNumber)) {
                if (mode == 0 && isNumber) // first one
                {
                    mode = 1;
                } else if (mode == 1 && isNumber)
                    continue;
                else if (mode == 1 && !isNumber) {
                    mode = 2;
                } else if (mode == 2 && !isNumber)
                    continue;
                else
                // anything else is special
                {
                    mode = 3;
                    break;
                }
            }
        }

        // too complicated, so place the digits of the number into the format by hand, inserting any needed zeroes.
        if (mode == 3) {
            // Mode 3 fills the format's digit positions from a plain rendering of the number:
            // fraction digits left to right after '.', and whole digits right to left. Every other
            // format character is copied literally.
            String number = plainFormat.format(num.doubleValue());
            StringBuffer rtn = new StringBuffer();

            int indNumber = number.indexOf(CHAR_PERIOD);
            int indFormat = fmt.indexOf(CHAR_PERIOD);
            if ((indNumber != -1) && (indFormat != -1)) {
                // at this point, number and fmt have a . so proceed
                int numIndex = indNumber + 1;
                int fmtIndex;
                for (fmtIndex = indFormat + 1; fmtIndex < fmt.length(); fmtIndex++) {
                    switch (fmt.charAt(fmtIndex)) {
                        case CHAR_POUND:
                            if (numIndex < number.length())
                                rtn.append(number.charAt(numIndex));
                            numIndex++;
                            break;
                        case CHAR_ZERO:
                            rtn.append((numIndex < number.length()) ? number.charAt(numIndex) : CHAR_ZERO);
                            numIndex++;
                            break;
                        default:
                            rtn.append(fmt.charAt(fmtIndex));
                            break;
                    }
                }
                // The separator is added only when fraction text was produced. It comes from the
                // requested locale, while the digits came from plainFormat.
                if (rtn.length() > 0)
                    rtn.insert(0, ((DecimalFormat) DecimalFormat.getInstance(locale)).getDecimalFormatSymbols().getDecimalSeparator());
            }

            // Put front end of format string and number on front, with correct padding.
            if (indNumber != -1)
                number = number.substring(0, indNumber);
            if (indFormat != -1)
                fmt = fmt.substring(0, indFormat);
            int fmtIndex = fmt.length() - 1;
            int numIndex = number.length() - 1;
            // '0' pads with zeros once the digits run out, and '#' adds nothing. Digits beyond the
            // format's positions are not shown, so 1234 with "00-00" gives "12-34", 5 gives
            // "00-05" and 123456 gives "34-56".
            for (; fmtIndex >= 0; fmtIndex--) {
                switch (fmt.charAt(fmtIndex)) {
                    case CHAR_POUND:
                        if (numIndex >= 0)
                            rtn.insert(0, number.charAt(numIndex));
                        numIndex--;
                        break;
                    case CHAR_ZERO:
                        rtn.insert(0, (numIndex >= 0) ? number.charAt(numIndex) : CHAR_ZERO);
                        numIndex--;
                        break;
                    default:
                        rtn.insert(0, fmt.charAt(fmtIndex));
                        break;
                }
            }
            return new FormattedText(rtn.toString(), null);
        }

        RgbColor clr = null;
        StringBuffer buf = new StringBuffer();
        StringBuffer numFmt = new StringBuffer();   // we have to keep all number format characters together and format them together at the end
        StringBuffer dateFmt = new StringBuffer();  // For dates we duplicate buf but with original format string so when printed we can check dd/mm.
        char ch, chNext;
        boolean isDate;

        boolean haveFraction = (fmt.indexOf('/') != -1);
        boolean inDenominator = false;

        boolean inText = false;
        isDate = false;
        for (ind = 0; ind < fmt.length(); ind++) {
            ch = fmt.charAt(ind);
            chNext = (ind < fmt.length() - 1) ? fmt.charAt(ind + 1) : 0;

            if (inText) {
                if (ch == '"')
                    inText = !inText;
                else {
                    buf.append(ch);
                    dateFmt.append(ch);
                }
                continue;
            }

            // Once a date letter is seen, number runs stop being collected and later characters go
            // to the date pattern.
            if (!isDate) {
                boolean isExp = ((ch == 'E') || (ch == 'e')) && ((chNext == '-') || (chNext == '+'));
                // A run starts only at '0', '#' or '?'. The characters ',', '.', '%', '/' and an
                // E/e followed by a sign only extend an existing run, and digits right after '/'
                // form a literal denominator.
                if ((ch == CHAR_ZERO) || (ch == CHAR_POUND) || (ch == '?') ||
                        (inDenominator && Character.isDigit(ch)) ||
                        (numFmt.length() > 0) && ((ch == CHAR_COMMA) || (ch == CHAR_PERIOD) || (ch == '%') || (ch == '/') || isExp))
                {
                    numFmt.append(ch);
                    if (ch == '/')
                        inDenominator = true;
                    // The sign after E belongs to the run, so it is consumed here.
                    if (isExp) {
                        numFmt.append(chNext);
                        ind++;
                    }
                    continue;
                }
                inDenominator = false;
                if (numFmt.length() > 0) {
                    Number val;
                    // with a fraction the whole number part is formatted here, the fraction comes from the pattern.
                    if (haveFraction && !(num instanceof Long))
                        val = (num.doubleValue() >= 0) ? Double.valueOf(Math.floor(num.doubleValue())) : Double.valueOf(Math.ceil(num.doubleValue()));
                    else
                        val = num;
                    buf.append(formatNumberPattern(numFmt.toString(), val, locale));
                    numFmt.delete(0, numFmt.length());
                    // but continue on because we want an extra space (ch==' ')
                }
            }

            if (ch == '"')
                inText = !inText;
            else if (ch == '@') {
                // '@' shows the number's toString and also skips the character after it.
                buf.append(num.toString());
                ind++;
            } else if (ch == '\\') {
                buf.append(chNext);
                dateFmt.append(chNext);
                ind++;
            } else if (ch == '*') {
                if (chNext != 0) {
                    char leader = chNext;
                    buf.append(leader);
                    dateFmt.append(leader);
                    buf.append('\t');
                    dateFmt.append('\t');
                    ind++;
                } else {
                    buf.append(ch);
                    dateFmt.append(ch);
                }
            } else if (ch == '_') {
                buf.append(' ');
                dateFmt.append(' ');
                ind++;
            } else if (ch != '$' && ch != '¤') {

                // Hex Code for Currency Symbols
                if ((ch == '[') && ((chNext == '$') || (chNext == '¤'))) {
                    int pos = fmt.indexOf(']', ind);
                    if (pos != -1) {
                        char curr = fmt.charAt(ind + 2);
                        boolean haveCurr = (curr != '-' && !Character.isDigit(curr));
                        buf.append((haveCurr) ? curr : Objects.toString(LocaleText.getCurrencySymbol(locale), String.valueOf(chNext)));  //  XL default is $
                        ind = pos;
                        continue;
                    } else
                        Checks.trap();
                }

                // Color
                if ((ch == '[') && ((chNext != '$') || (chNext == '¤'))) {
                    int pos = fmt.indexOf(']', ind);
                    if (pos != -1) {
                        String color = fmt.substring(ind + 1, pos);
                        int clrOn;
                        for (clrOn = 0; clrOn < colorNames.length; clrOn++) {
                            if (color.equals(colorNames[clrOn])) {
                                clr = colorValues[clrOn];
                                break;
                            }
                        }
                        ind = pos;
                        continue;
                    } else
                        Checks.trap();
                }

                // once a date character is found, everything after it goes to the date format
                if ((ch != 'm') && (ch != 'd') && (ch != 'y') && (ch != 'h') && (ch != 's') && !isDate) {
                    buf.append(ch);
                    dateFmt.append(ch);
                } else {
                    dateFmt.append(ch);
                    isDate = true;
                }
            } else
                buf.append(Objects.toString(LocaleText.getCurrencySymbol(locale), String.valueOf(ch)));
        }

        // The last run is formatted with the full value, which is not truncated. A date is used
        // only when no number run is pending, and it replaces buf entirely. Literals before the
        // date therefore come from dateFmt.
        if (numFmt.length() > 0) {
            buf.append(formatNumberPattern(numFmt.toString(), num, locale));
        }
        // if it's a date, then have to handle outside of normal process.
        else if (isDate) {
            buf = new StringBuffer(formatSerialDate(dateFmt.toString(), num, locale));
        }

        return new FormattedText(buf.toString(), clr);
    }

    /*
    * The date part of an InfoPath date is the days since Dec 30, 1899 (so 01/01/1900 is 2) and the time is
    *   the fraction of the day: 0.50 = 12:00 PM
    */

    /**
     * Returns the serial number of the given date
     *
     * @param date Date
     * @return Returns the serial number of the given date, assuming the 1900 system.
     */
    public static double toSerialNumber(Date date) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(date);
        int year = cal.get(Calendar.YEAR);

        // days of the whole years since 1900 plus one per leap year, then the day of the year
        int days = ((year - 1900) * 365) + ((year - 1 - 1900) / 4) + cal.get(Calendar.DAY_OF_YEAR) + 1;
        int seconds = cal.get(Calendar.HOUR_OF_DAY) * 60 * 60 + cal.get(Calendar.MINUTE) * 60 + cal.get(Calendar.SECOND);
        return days + ((double) seconds / (24.0 * 60 * 60));
    }

    /**
     * Returns the date of the given serial number
     *
     * @param date Double
     * @return Returns the date of the given serial number, assuming the 1900 system.
     */
    public static Date toDate(Number date) {
        Calendar cal = new GregorianCalendar(1900, 0, 1);
        // Day 2 is 1900-01-01, so the whole part minus two is added as days and the fraction
        // becomes seconds. For example, 367.25 gives 1901-01-01 plus 21600 seconds, which is
        // 06:00.
        cal.add(Calendar.DAY_OF_MONTH, date.intValue() - 2);
        double seconds = date.doubleValue() - date.intValue();
        cal.add(Calendar.SECOND, (int) Math.round(seconds * 24.0 * 60.0 * 60.0));
        return cal.getTime();
    }

    private static String formatSerialDate(String format, Number num, Locale locale) {
        // 3650000 days is about 10,000 years.
        if (num.longValue() > 3650000L) // if date greater than 10,000 years, it's too big a number
            return ("#NUM!");
        else {
            Date date = toDate(num);
            return formatDate(format, date, locale);
        }

    }

    private static String formatDate(String format, Date date, Locale locale) {
        return formatDateValue(format, new DateTimeValue(date), locale);
    }

    private static String formatDateValue(String format, DateTimeValue date, Locale locale) {
        String key = format + '|' + locale.toString();

        DateTimeFormatter dtf;
        if (!dateFormatterCache.containsKey(key)) {
            int ind;

            // strip conditions []
            format = stripConditions(format.replace("[hh]", "hh").replace("[h]", "h"));

            String patt = format.replace('"', '\'');
            // A backslash outside quotes makes the next character literal: "\o\f" becomes 'of'.
            StringBuilder buf = new StringBuilder();
            boolean inQuote = false, escaped = false;
            for (ind = 0; ind < patt.length(); ind++) {
                char ch = patt.charAt(ind);
                if (ch == '\'')
                    inQuote = !inQuote;
                if (inQuote || ch != '\\' || ind + 1 == patt.length()) {
                    buf.append(ch);
                    escaped = false;
                    continue;
                }
                if (escaped)
                    buf.setLength(buf.length() - 1);
                else
                    buf.append('\'');
                buf.append(patt.charAt(++ind)).append('\'');
                escaped = true;
            }
            // following has to be munged for Java
            inQuote = false;
            // 'm' means month only before the first h or H and when no seconds follow; after that it
            // stays minutes for Java.
            // Text inside single quotes is left as it is. For example, "mm/dd hh:mm" becomes
            // "MM/dd hh:mm".
            for (ind = 0; ind < buf.length(); ind++) {
                char ch = buf.charAt(ind);
                if (ch == 'h' || ch == 'H')    // months only count before hours
                    break;
                else if (ch == '\'')
                    inQuote = !inQuote;
                else if (!inQuote && (ch == 'm') && !buf.substring(ind).matches("(?s)m+[^a-zA-Z]*s.*")) {
                    buf.setCharAt(ind, 'M'); //replace 'm' with 'M' in buf
                }
            }
            // Only the first AM/PM, am/pm and dddd are converted, while every "tt" becomes 'a'.
            int pos = buf.toString().indexOf("AM/PM"); //replace 'AM/PM' with 'a'
            if (pos != -1) {
                buf.delete(pos, pos + 5);
                buf.insert(pos, 'a');
            }
            pos = buf.toString().indexOf("am/pm"); //replace 'am/pm' with 'a'
            if (pos != -1) {
                buf.delete(pos, pos + 5);
                buf.insert(pos, 'a');
            }
            pos = buf.toString().indexOf("dddd"); //replace 'dddd' with 'EEEE'
            if (pos != -1) {
                buf.delete(pos, pos + 4);
                buf.insert(pos, "EEEE");
            }
            pos = buf.toString().indexOf("ddd"); //replace 'ddd' with 'EEE'
            if (pos != -1) {
                buf.delete(pos, pos + 3);
                buf.insert(pos, "EEE");
            }
            while (true) {
                int index = buf.indexOf("tt");
                if (index == -1)
                    break;

                Checks.trap();
                buf.replace(index, index + 2, "a");
            }
            // Without an am/pm marker the hours are 24-hour, as in Excel. Quoted text stays.
            if (buf.toString().replaceAll("'[^']*'", "").indexOf('a') == -1)
                buf = new StringBuilder(buf.toString().replaceAll("h(?=([^']*'[^']*')*[^']*$)", "H"));

            dtf = DateTimeFormatter.ofPattern(buf.toString(), locale);
            dateFormatterCache.put(key, dtf);
        }
        else
            dtf = dateFormatterCache.get(key);

        String strDate = dtf.format(date.toTemporal());
        // Backslash escapes from the format survive into the output, so they are dropped here.
        strDate = strDate.replace("\\", "");    // drop escape characters
        // Java prints AM or PM in capitals, so a lower-case am/pm format lowers the first one
        // found.
        if (format.contains("am/pm")) {
            int index = strDate.indexOf("AM");
            if (index != -1)
                strDate = strDate.substring(0, index) + "am" + strDate.substring(index + 2);
            else {
                index = strDate.indexOf("PM");
                if (index != -1)
                    strDate = strDate.substring(0, index) + "pm" + strDate.substring(index + 2);
            }
        }
        return strDate;
    }

    private static String stripConditions(String format) {
        // strip conditions []
        int start = format.indexOf('[');
        int end = format.indexOf(']');
        if ((start != -1) && (end != -1))
            return (start == 0)
                    ? stripConditions(format.substring(end + 1))
                    : (end >= format.length() - 1)
                    ? stripConditions(format.substring(0, start))
                    : stripConditions(format.substring(0, start) + format.substring(end + 1));

        return format;
    }

    private static String formatNumberPattern(String format, Number num, Locale locale) {
        try {
            String exp;

            // div by 1000 and remove comma when needed
            while (format.endsWith(",")) {
                num = NumberUtils.divide3(num, Integer.valueOf(1000));
                format = format.substring(0, format.length() - 1);
            }

            int numLeadingZeros = 0;
            int numLeadingSpaces = 0;
            int numTrailingZeros = 0;
            int numTrailingSpaces = 0;
            int numTrailingDigits = 0;    // includes 0's & ?'s
            int thouOffset = 0;
            int divBy = 1;
            int mulBy = 1;
            exp = "";
            int expNumZeros = 0;
            boolean isPercent = false;
            boolean isFraction = false;

            boolean beforeDecimal = true;
            boolean afterComma = false;
            boolean afterExp = false;
            // Counts digit positions. numTrailingDigits counts 0, # and ? after a '.' or '/'. A
            // comma after '.' or '/' counts toward the divisor rather than grouping.
            for (int ind = 0; ind < format.length(); ind++) {
                switch (format.charAt(ind)) {
                    case '+':
                    case '-':
                        if (afterExp)
                            exp += format.charAt(ind);
                        break;

                    case '.':
                        beforeDecimal = false;
                        break;

                    case ',':
                        if (beforeDecimal)
                            afterComma = true;
                        else
                            divBy *= 1000;
                        break;

                    case '0':
                        if (afterExp)
                            expNumZeros++;
                        else {
                            numLeadingZeros += (beforeDecimal ? 1 : 0);
                            numTrailingZeros += beforeDecimal ? 0 : 1;
                            thouOffset += (beforeDecimal && afterComma) ? 1 : 0;
                            numTrailingDigits += beforeDecimal ? 0 : 1;
                        }
                        break;

                    case'#':
                        thouOffset += (beforeDecimal && afterComma) ? 1 : 0;
                        numTrailingDigits += beforeDecimal ? 0 : 1;
                        break;

                    case '?':
                        numLeadingSpaces += beforeDecimal ? 1 : 0;
                        numTrailingSpaces += beforeDecimal ? 0 : 1;
                        numTrailingDigits += beforeDecimal ? 0 : 1;
                        thouOffset += (beforeDecimal && afterComma) ? 1 : 0;
                        break;

                    case '%':
                        isPercent = true;
                        mulBy *= 100;
                        break;

                    case 'E':
                    case 'e':
                        exp += format.charAt(ind);
                        afterExp = true;
                        break;

                    case '/':
                        beforeDecimal = false;
                        isFraction = true;
                        break;

                    default:
                        break;
                }
            }


            // The DecimalFormat is the shared per-locale instance, so its pattern must be applied
            // again on every call.
            if (!afterExp && !isFraction) // no exponent and no fraction, so just go to Java.
            {
                DecimalFormat df = getDecimalFormat(locale);
                df.applyPattern(format);
                String str = df.format(num);
                if (num.doubleValue() == 0) {
                    int pos;
                    // check for # left of the decimal point
                    pos = format.indexOf('.');
                    Checks.trapIf(pos == 0);   // didn't handle this case - wasn't sure it could even happen
                    // A '#' just before the decimal point (or at the end) means zero shows no
                    // leading digit. For example, "#" on 0 gives an empty string.
                    boolean zeroIsBlank = (pos != 0) && ((pos == -1) ? (format.charAt(format.length() - 1) == '#') : (format.charAt(pos - 1) == '#'));
                    if (zeroIsBlank && str.startsWith("0"))
                        str = str.substring(1);
                }
                return str;
            }

            if (afterExp) {
                DecimalFormat df = getDecimalFormat(locale);

                // DecimalFormat does not take the + after the E, so drop it from the pattern.
                StringBuilder pattern = new StringBuilder(format);
                // DecimalFormat's exponent pattern has no '+', so it is removed here and added
                // back to the result below.
                int posExponent = pattern.toString().indexOf("E+");
                if (posExponent != -1)
                    pattern.deleteCharAt(posExponent + 1);
                posExponent = pattern.toString().indexOf("e+");
                if (posExponent != -1)
                    pattern.deleteCharAt(posExponent + 1);
                // "E-" shows only a negative exponent's sign.
                boolean minusOnly = pattern.toString().toUpperCase().indexOf("E-") != -1;
                if (minusOnly)
                    pattern.deleteCharAt(pattern.toString().toUpperCase().indexOf("E-") + 1);
                df.applyPattern(pattern.toString());
                StringBuilder rtn = new StringBuilder(df.format(num));
                posExponent = rtn.toString().indexOf('E');
                final int posMantissa = rtn.toString().indexOf('.');
                if ((posExponent != -1) && (posMantissa != -1) && (posMantissa < posExponent)) {
                    int lenMantissa = posExponent - posMantissa - 1;
                    // When the mantissa has more decimals than the format allows, or fewer than
                    // its required zeros, it is formatted again with exactly numTrailingDigits
                    // decimals. The new digits are then spliced in front of the original exponent.
                    if ((lenMantissa > numTrailingDigits) || (lenMantissa < numTrailingZeros))    // add or strip zeros to
                    {
                        // note: can't use string addressing on numbers since might not be Ascii and assume 0..9
                        pattern.delete(0, pattern.length());
                        for (int ind = 0; ind < posMantissa; ind++)
                            pattern.append('0');
                        pattern.append('.');
                        for (int ind = 0; ind < numTrailingDigits; ind++)
                            pattern.append('0');
                        pattern.append("E0");
                        df.applyPattern(pattern.toString());
                        StringBuilder numPart = new StringBuilder(df.format(num));
                        Checks.trapIf(numPart.toString().indexOf('.') != rtn.toString().indexOf('.'));
                        numPart.deleteCharAt(numPart.toString().indexOf('.'));
                        numPart.insert(rtn.toString().indexOf('.'), '.');
                        rtn.delete(0, rtn.toString().indexOf('E'));
                        rtn.insert(0, numPart.substring(0, numPart.toString().indexOf('E')));
                    }
                }

                // after E: insert '+' if positive
                posExponent = rtn.toString().indexOf('E');
                // A non-negative exponent gets '+', so "0.00E+00" on 12345 gives "1.23E+04".
                if (!minusOnly && (posExponent != -1) && (posExponent < rtn.length() - 1)) {
                    if (Character.isDigit(rtn.charAt(posExponent + 1)))
                        rtn.insert(posExponent + 1, '+');
                }

                return rtn.toString();
            }

            if (mulBy != 1) {
                if (num instanceof Long)
                    num = num.longValue() * mulBy;
                else
                    num = num.doubleValue() * mulBy;
            }
            if (divBy != 1) {
                if (num instanceof Long)
                    num = num.longValue() / divBy;
                else
                    num = num.doubleValue() / divBy;
            }

            // keep only the fractional part
            double val;
            // Only the fractional part is shown: -3.25 gives 0.25. A whole number returns "0/0".
            val = Math.abs(num.doubleValue() % 1);
            if (val == 0.0)
                return ("0/0");

            // To specify our own denominator, we do what Excel does: "?/16" etc.
            final String strDenom = format.substring(format.indexOf('/') + 1);
            final int denom;
            final int numer;
            // A literal denominator is rounded to: "?/16" on 0.3 gives round(4.8) = 5, which is
            // "5/16". Otherwise the number of digit positions after '/' is passed to
            // Fraction.fromDouble.
            if (Character.isDigit(strDenom.charAt(0))) {
                denom = Integer.parseInt(strDenom);
                numer = (int) Math.round(val * denom);
                return Integer.toString(numer) + '/' + Integer.toString(denom);
            } else {
                Fraction frac = Fraction.fromDouble(val, numTrailingDigits);
                return Integer.toString(frac.getNumerator()) + '/' + Integer.toString(frac.getDenominator());
            }
        } catch (Exception ex) {
            logger.warn("Could not format with pattern: " + format + ", number: " + num + ", locale: " + locale, ex);
            return num.toString();
        }
    }

    private static class CacheEntry {
        Locale locale;
        DecimalFormat format;

        private CacheEntry(DecimalFormat decimalFormat, Locale locale) {
            this.locale = locale;
            this.format = decimalFormat;
        }
    }

    private static DecimalFormat getDecimalFormat(Locale locale) {
        DecimalFormat df = decimalFormatCache.get(locale);
        if (df != null)
            return df;

        df = (DecimalFormat) NumberFormat.getNumberInstance(locale);
        decimalFormatCache.put(locale, df);
        return df;
    }

    /**
     * Up to 20 fraction digits with no grouping and no exponent, so mode 3 gets one digit
     * character per position.
     */
    private static DecimalFormat plainFormat = new DecimalFormat("0.####################", DecimalFormatSymbols.getInstance(Locale.ROOT)); // use to force 0's to be correct
    private static Logger logger = Logger.getLogger(ValueFormatter.class);


    /**
     * Wraps a formatted number to get the formatted text representation and the color (if any). Components may be null.
     */
    public static class FormattedText {
        private String text;
        private RgbColor color;

        /**
         * Wraps the given text and color
         *
         * @param text Text
         * @param color RgbColor
         */
        public FormattedText(String text, RgbColor color) {
            this.text = text;
            this.color = color;
        }

        /**
         * Wraps the given text with no color (the color is null)
         *
         * @param text String
         */
        public FormattedText(String text) {
            this.text = text;
            this.color = null;
        }

        /**
         * Returns the formatted text
         *
         * @return Text
         */
        public String getText() {
            return text;
        }

        /**
         * Returns the color or null
         *
         * @return RgbColor or null
         */
        public RgbColor getColor() {
            return color;
        }
    }

    /**
     * Kept in the same order as colorValues, because a match uses the same index in both arrays.
     */
    private static String[] colorNames = {"Black", "Blue", "Cyan", "Green", "Magenta", "Red", "White", "Yellow"};

    private static RgbColor[] colorValues = {RgbColor.BLACK,
            RgbColor.BLUE,
            RgbColor.CYAN,
            RgbColor.GREEN,
            RgbColor.MAGENTA,
            RgbColor.RED,
            RgbColor.WHITE,
            RgbColor.YELLOW};
}
