package net.evsavo.util;

import java.awt.Color;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import net.evsavo.env.TraceException;
import net.evsavo.env.UrlCodec;
import net.evsavo.xmlreport.ReportLocale;

/**
 * This tries to implement the Excel number/time/date formats.
 * <p/>
 * A format may have up to four sections separated by ';': positive numbers, negative numbers, zero and text.
 * Bracketed color names such as [Red] select the text color.
 */
public class NumberFormatter {

    /**
     * Color names, parallel to the colors array.
     */
    public static String[] colorNames = new String[]{"Black", "Blue", "Cyan", "Green", "Magenta", "Red", "White", "Yellow"};

    /**
     * Color values for the parallel colorNames array.
     */
    public static Color[] colors = new Color[]{Color.black, Color.blue, Color.cyan, Color.green, Color.magenta, Color.red, Color.white, Color.yellow};

    private NumberFormatter() {}

    /**
     * Convert a standard Java Date/Time format string to one acceptable by Excel.
     *
     * @param format Java Date/Time format string.
     * @return the translated format string to be used with Excel dates.
     */
    public static String convertToNativeOffice(String format) {
        if (format.indexOf('M') == -1)
            return format;

        StringBuffer sbuf = new StringBuffer(format);
        for (int ii = 0; ii < sbuf.length(); ii++) {
            if (sbuf.charAt(ii) == 'M') {
                // A run is converted only when it is not glued to other letters. The previous
                // character may be 'm', a non-letter or the start.
                boolean ok1 = (ii == 0 || sbuf.charAt(ii - 1) == 'm' || !Character.isLetter(sbuf.charAt(ii - 1)));
                boolean ok2 = (ii == sbuf.length() - 1 || sbuf.charAt(ii + 1) == 'M' || !Character.isLetter(sbuf.charAt(ii + 1)));

                // only convert a run of M that is not embedded between other letters
                if (ok1 && ok2) {
                    // Converts the whole run and leaves ii on the first non-M character, which the
                    // loop increment then skips; that character is never an M.
                    while (ii < sbuf.length() && sbuf.charAt(ii) == 'M')
                        sbuf.setCharAt(ii++, 'm');
                }
            }
        }

        return sbuf.toString();
    }

    /**
     * Convert a Excel Date/Time format string to a standard one acceptable by Java.
     *
     * @param format Excel Date/Time format string.
     * @return the translated format string to be used with Java dates.
     */
    public static String convertFromNativeOffice(String format) {
        TraceException.traceIf(format.indexOf("nn") != -1);

        if (format.indexOf("m") == -1)
            return format;

        int hourCount = 0;
        int minCount = 0;
        int secCount = 0;
        int startMin = -1;
        StringBuffer sbuf = new StringBuffer(format);
        for (int ii = 0; ii < sbuf.length(); ii++) {
            char ch = sbuf.charAt(ii);
            switch (ch) {
                case 'h':
                    hourCount++;
                    break;

                case 'm':
                    minCount++;
                    if (startMin == -1)
                        startMin = ii;
                    break;

                case 's':
                    secCount++;
                    break;

                default:
                    if (minCount > 0) {
                        // An h or s in the same group means the run is minutes, as in "h:mm" or
                        // "mm:ss", so it stays lowercase and the counts start over.
                        if (hourCount > 0 || secCount > 0) {
                            hourCount = minCount = secCount = 0;
                            startMin = -1;
                        } else if (Character.isLetter(ch)) {
                            // With no hour or second in the group, a minute run followed by a
                            // letter such as d or y is a month, so "mm/dd/yy" becomes "MM/dd/yy".
                            // Separators like '/' or ':' do not end the group.
                            for (int kk = startMin; kk < startMin + minCount; kk++)
                                sbuf.setCharAt(kk, 'M');
                            hourCount = minCount = secCount = 0;
                            startMin = -1;
                        }
                    }
                    break;
            }
        }

        // A run still pending at the end with no h or s beside it is a month, e.g. "yyyy/m"
        // becomes "yyyy/M".
        if (minCount > 0 && hourCount == 0 && secCount == 0) {
            TraceException.trace();
            for (int kk = startMin; kk < startMin + minCount; kk++)
                sbuf.setCharAt(kk, 'M');
        }

        return sbuf.toString();
    }

    /**
     * Format a number/date for output (pdf, rtf, etc) using the format/pattern. This does NOT handle HTML output.
     *
     * @param format format pattern (usually Excel format).
     * @param value  value (usually a number or Date) to format.
     * @return a Display object giving the formated value as a string and the text color to use.
     */
    public static Display format(String format, Object value, Locale locale) {
        // With no usable format, numbers and dates use the locale's default pattern. value must
        // not be null, because toString is called on it.
        if (format == null || format.length() == 0 || format.equals("General")) {
            if (value instanceof Number)
                format = ReportLocale.getNumberPattern(locale);
            else if (value instanceof Date)
                format = ReportLocale.getDatePattern(locale);
            else
                return new Display(value.toString());
        }

        String[] subformat = new String[4];
        // Empty sections are kept in place, so ii holds the number of sections given, from 1 to 4.
        String[] sections = format.split(";", -1);
        int ii = Math.min(sections.length, 4);
        System.arraycopy(sections, 0, subformat, 0, ii);
        for (int kk = 0; kk < 4; kk++) {
            // A missing negative or zero section reuses the positive one; a missing text section
            // becomes "General".
            if (subformat[kk] == null)
                subformat[kk] = (kk == 1 || kk == 2) ? subformat[0] : "General";

        }

        // Dates always use the first section. ii is at least 1 here.
        if (value instanceof Date && ii > 0)
            return new Display(formatDate(subformat[0], (Date) value, locale));

        // Non-numbers use the text section only when all four sections were given. Otherwise their
        // toString is returned unchanged.
        if (!(value instanceof Number)) {
            if (ii < 4)
                return new Display(value.toString());

            StringBuffer sb = new StringBuffer();
            for (int kk = 0; kk < subformat[3].length(); kk++) {
                switch (subformat[3].charAt(kk)) {
                    case '@':
                        sb.append(value);
                        break;

                    // '_' and '*' each take the next character as their argument, so both become
                    // one space and that character is skipped.
                    case '_':
                    case '*':
                        sb.append(' ');
                        kk++;
                        break;

                    default:
                        sb.append(subformat[3].charAt(kk));
                        break;

                }
            }
            return new Display(sb.toString());
        }

        // It's a Number. Get the correct subformat.
        Number number = (Number) value;
        // Zero uses the third section only when at least three were given.
        if (number.doubleValue() == 0)
            subformat[0] = (ii >= 3) ? subformat[2] : subformat[0];
        else if (number.doubleValue() < 0) {
            // The negative section supplies its own sign or parentheses, so the value is negated.
            // With one section the minus sign comes from the number. A Long stays a Long; other
            // Number types become Double.
            if (ii >= 2) {
                subformat[0] = subformat[1];
                if (number instanceof Long)
                    number = new Long(-number.longValue());
                else
                    number = new Double(-number.doubleValue());
            }
        } else
            subformat[0] = subformat[0];

        return formatNumber(subformat[0], number, locale);
    }

    /**
     * Format a number for JAVA output (pdf, rtf, etc) using the format/pattern. This does NOT handle HTML output.
     *
     * @param format format pattern (usually Excel format).
     * @param number value (usually a number or Date) to format.
     * @param locale locale
     * @return a Display object giving the formatted value as a string and the text color to use.
     */
    private static Display formatNumber(String format, Number number, Locale locale) {
        /**
         * 0 before the number, 1 in the number, 2 after it, 3 when number characters follow again
         */
        int inNumber = 0;
        boolean inExp = false;
        boolean inQuote = false;
        for (int kk = 0; kk < format.length(); kk++) {
            char ch = format.charAt(kk);
            // 'E' and '+', or '-' after 'E', count as number characters so an exponent such as
            // "0.00E+00" stays within one run. Quoted text never counts.
            if (ch == '"')
                inQuote = !inQuote;
            boolean num = !inQuote && (ch == '0' || ch == '#' || ch == '.' || ch == ',' || ch == 'E' || ch == '+'/*exponent*/
                    || (ch == '-' && kk > 0 && format.charAt(kk - 1) == 'E'));
            if (ch == '[')
                inExp = true;
            if (inExp && ch == ']')
                inExp = false;
            else if (!inExp) {
                // Placeholders in one run reach state 2 at most. State 3 means a second run
                // follows text, as in "000-00-0000". Bracketed text is ignored.
                if (inNumber == 0 && !num)
                    continue;
                else if (inNumber == 0 && num)
                    inNumber = 1;
                else if (inNumber == 1 && num)
                    continue;
                else if (inNumber == 1 && !num)
                    inNumber = 2;
                else if (inNumber == 2 && !num)
                    continue;
                else {
                    inNumber = 3;
                    break;
                }
            }
        }

        // digits mixed with other text: fill the digit placeholders from the right with the integer value
        if (inNumber == 3) {
            // Only the integer part is used: 123456789 with "000-00-0000" gives "123-45-6789". A
            // '0' with no digit left gives '0' and a '#' gives nothing. Digits beyond the leftmost
            // placeholder are dropped. Brackets are copied as text and no color is returned.
            String num = Long.toString(number.longValue());
            int numInd = num.length() - 1;
            StringBuffer sbuf = new StringBuffer();
            for (int kk = format.length() - 1; kk >= 0; kk--) {
                switch (format.charAt(kk)) {
                    case '0':
                        sbuf.insert(0, (numInd >= 0) ? num.charAt(numInd) : '0');
                        numInd--;
                        break;

                    case '#':
                        if (numInd >= 0)
                            sbuf.insert(0, num.charAt(numInd));
                        numInd--;
                        break;

                    default:
                        sbuf.insert(0, format.charAt(kk));
                        break;

                }
            }

            return new Display(sbuf.toString(), null);
        }

        Color color = null;
        StringBuffer sbuf = new StringBuffer();
        StringBuffer numStr = new StringBuffer();
        // sbuf builds the numeric result and dateStr the elapsed-time pattern. Literal text goes
        // to both because only one of them is used at the end.
        StringBuffer dateStr = new StringBuffer();
        boolean isFrac = format.indexOf('/') != -1;
        boolean lastSlash = false;

        boolean quote = false;
        boolean isDate = false;
        for (int kk = 0; kk < format.length(); kk++) {
            char ch = format.charAt(kk);
            char ch2 = (kk < format.length() - 1) ? format.charAt(kk + 1) : '\0';

            if (quote) {
                if (ch == '"')
                    quote = !quote;
                else {
                    sbuf.append(ch);
                    dateStr.append(ch);
                }

                continue;
            }

            if (!isDate) {
                boolean exp = false;
                if ((ch == 'E' || ch == 'e') && (ch2 == '-' || ch2 == '+'))
                    exp = true;

                // ',', '.', '%', '/' and an exponent only extend a run already started by a
                // placeholder, so a leading comma or point is literal text. After '/', digits are
                // kept as a fixed denominator, e.g. the 8 in "?/8".
                if (ch == '0' || ch == '#' || ch == '?' || (lastSlash && Character.isDigit(ch)) || (numStr.length() > 0 && (ch == ',' || ch == '.' || ch == '%' || ch == '/' || exp))) {
                    numStr.append(ch);
                    if (ch == '/')
                        lastSlash = true;
                    if (exp) {
                        numStr.append(ch2);
                        kk++;
                    }
                    continue;
                }
                lastSlash = false;

                // A non-number character ends the run, so it is formatted now. In a fraction
                // format a non-Long value is truncated toward zero here to give the whole part.
                // For "# ?/?" and 2.5 the "#" shows 2, and the final run receives the full 2.5, so
                // the fraction comes from the remaining 0.5.
                if (numStr.length() > 0) {
                    Number nn = number;
                    if (isFrac && !(number instanceof Long)) {
                        if (nn.doubleValue() >= 0)
                            nn = new Double(Math.floor(nn.doubleValue()));
                        else
                            nn = new Double(Math.ceil(nn.doubleValue()));
                    }
                    sbuf.append(formatNumeric(numStr.toString(), nn, locale));
                    numStr.delete(0, numStr.length());
                }
            }

            if (ch == '"')
                quote = !quote;
            else if (ch == '@') {
                sbuf.append(number.toString());
                kk++;
            } else if (ch == '\\') {
                sbuf.append(ch2);
                dateStr.append(ch2);
                kk++;
            } else if (ch == '*') {
                sbuf.append(' ');
                dateStr.append(' ');
                kk++;
            } else if (ch == '_') {
                sbuf.append(' ');
                dateStr.append(' ');
                kk++;
            } else if (ch == '$')
                sbuf.append(UrlCodec.currencySymbol(locale));
            else {
                // A known color name sets the color, elapsed hours [h] or [hh] become hours, and any
                // other bracketed text is skipped whole. Names must match exactly, e.g. "Red", not "red". An unclosed '['
                // falls through and is kept as text.
                if (ch == '[') {
                    int endInd = format.indexOf(']', kk);
                    if (endInd == -1)
                        TraceException.trace();
                    else {
                        String str = format.substring(kk + 1, endInd);
                        for (int jj = 0; jj < colorNames.length; jj++) {
                            if (str.equals(colorNames[jj])) {
                                color = colors[jj];
                                break;
                            }
                        }
                        if (str.equals("h") || str.equals("hh")) {
                            isDate = true;
                            dateStr.append(str);
                        }
                        kk = endInd;
                        continue;
                    }
                }

                switch (ch) {
                    // Any of these letters switches to elapsed-time mode for the rest of the
                    // format, and every later character goes only to dateStr.
                    case 'm':
                    case 'y':
                    case 'd':
                    case 'h':
                    case 's':
                        isDate = true;
                        dateStr.append(ch);
                        break;

                    default:
                        if (isDate) {
                            isDate = true;
                            dateStr.append(ch);
                        } else {
                            sbuf.append(ch);
                            dateStr.append(ch);
                        }
                        break;

                }
            }
        }

        // The last run gets the original value, not the truncated one. In elapsed-time mode the
        // number is read as an Excel serial, and the whole result is replaced by the formatted
        // date.
        if (numStr.length() > 0)
            sbuf.append(formatNumeric(numStr.toString(), number, locale));
        else if (isDate)
            sbuf = new StringBuffer(formatElapsed(dateStr.toString(), number, locale));

        return new Display(sbuf.toString(), color);
    }

    /**
     * Holds the result of format. Both fields are set only in the constructors.
     */
    public static class Display {
        private String text;
        private Color color;

        /**
         * Include the translated text and color for this Display.
         *
         * @param text  the formatted text.
         * @param color color for text based on one or more special strings in the format, such as [Red] or [Green], or
         *              null if no color specified.
         */
        public Display(String text, Color color) {
            this.text = text;
            this.color = color;
        }

        /**
         * Include the translated text and no color for this Display.
         *
         * @param text the formatted text.
         */
        public Display(String text) {
            this.text = text;
            color = null;
        }

        /**
         * @return the text for this Display.
         */
        public String getText() {
            return text;
        }

        /**
         * @return the color for this Display, or null if no color was specified in the format.
         */
        public Color getColor() {
            return color;
        }
    }

    /**
     * Convert a Date to an Excel model date.
     *
     * @param date Date to convert.
     * @return Date as an Excel-style date (# of days + decimal fraction of a day).
     */
    public static double convertToExcelDate(Date date) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        // Counts leap years from 1904 up to the year before, by integer division. 1900 adds none.
        int leapYears = ((year - 1) - 1900) / 4;
        // The extra 1 follows Excel's serial numbering, which includes a 29 February 1900.
        // Example: 2000-01-01 gives 100*365 + 24 + 1 + 1 = 36526, and at 12:00 the result is
        // 36526.5. Milliseconds are dropped.
        int dayCnt = (year - 1900) * 365 + leapYears + calendar.get(Calendar.DAY_OF_YEAR) + 1;
        double secs = (double)
                (calendar.get(Calendar.HOUR_OF_DAY) * (60 * 60) +
                        calendar.get(Calendar.MINUTE) * (60) +
                        calendar.get(Calendar.SECOND));
        double secsPart = secs / (60.0 * 60.0 * 24.0);
        return (double) dayCnt + secsPart;
    }

    /**
     * Convert an Excel model date to a Date.
     *
     * @param date Excel-style date to convert.
     * @return Date.
     */
    public static Date convertFromExcelDate(Number date) {
        Calendar calendar = new GregorianCalendar(1900, Calendar.JANUARY, 1);
        // Inverse of convertToExcelDate: serial 36526 adds 36524 days to 1900-01-01, giving
        // 2000-01-01. A serial below 2 lands in late December 1899.
        calendar.add(Calendar.DAY_OF_MONTH, date.intValue() - 2);
        // The fractional day becomes whole seconds, rounded: 0.5 adds 43200.
        calendar.add(Calendar.SECOND, (int) Math.round((date.doubleValue() - (double) date.intValue()) * 24.0 * 60.0 * 60.0));
        return calendar.getTime();
    }

    /**
     * Format an elapsed time (duration) given as an Excel-style date, using the dateStr as the format string.
     *
     * @param dateStr - date format string.
     * @param duration - Excel-style date (# of days + decimal fraction of a day).
     * @return String representation of "duration" using "format".
     */
    private static String formatElapsed(String dateStr, Number duration, Locale locale) {
        // Serials above 3,650,000 days give Excel's "#NUM!" text instead of a date.
        if (duration.longValue() > 10000L * 365L)
            return "#NUM!";

        Date date = convertFromExcelDate(duration);
        return formatDate(dateStr, date, locale);
    }

    /**
     * Format a date/time (duration), using the dateStr as the format string.
     *
     * @param dateStr - date format string.
     * @param date    - date to format.
     * @return String representation of "date" using "format".
     */
    private static String formatDate(String dateStr, Date date, Locale locale) {
        String patt = applyPattern(dateStr.replace("[hh]", "hh").replace("[h]", "h")).replace('"', '\'');
        // A backslash outside quotes makes the next character literal: "\o\f" becomes 'of'.
        StringBuffer sb = new StringBuffer();
        boolean quoted = false, escaped = false;
        for (int ii = 0; ii < patt.length(); ii++) {
            char ch = patt.charAt(ii);
            if (ch == '\'')
                quoted = !quoted;
            if (quoted || ch != '\\' || ii + 1 == patt.length()) {
                sb.append(ch);
                escaped = false;
                continue;
            }
            if (escaped)
                sb.setLength(sb.length() - 1);
            else
                sb.append('\'');
            sb.append(patt.charAt(++ii)).append('\'');
            escaped = true;
        }
        for (int ii = 0; ii < sb.length(); ii++) {
            // quoted text is literal
            if (sb.charAt(ii) == '\'')
                quoted = !quoted;
            if (quoted)
                continue;
            if (sb.charAt(ii) == 'h' || sb.charAt(ii) == 'H')
                break;
            // Lowercase m before the first h or H is a month and becomes 'M', unless the next
            // other letter is s, as in "mm:ss". Later m stays
            // minutes, so "mm/dd/yy h:mm" becomes "MM/dd/yy h:mm".
            if (sb.charAt(ii) == 'm' && !beforeSeconds(sb, ii))
                sb.setCharAt(ii, 'M');
        }
        // Only the first "AM/PM" is replaced by the am/pm letter 'a'.
        int ind = sb.toString().indexOf("AM/PM");
        if (ind != -1) {
            sb.delete(ind, ind + 5);
            sb.insert(ind, 'a');
        }

        // The locale's short date-time pattern is kept when the translated pattern is empty or
        // "General".
        SimpleDateFormat dateFormat = (SimpleDateFormat) DateFormat.getDateTimeInstance(
                DateFormat.SHORT, DateFormat.SHORT, locale);
        if (sb != null && sb.length() > 0 && !sb.toString().equals("General")) {
            String javaPatt = TextUtils.replaceAll(TextUtils.replaceAll(TextUtils.replaceAll(sb.toString(), "tt", "a"), "dddd", "EEEE"), "ddd", "EEE");
            // Without an am/pm marker the hours are 24-hour, as in Excel. Quoted text stays.
            if (javaPatt.replaceAll("'[^']*'", "").indexOf('a') == -1)
                javaPatt = javaPatt.replaceAll("h(?=([^']*'[^']*')*[^']*$)", "H");
            dateFormat.applyPattern(javaPatt);
        }
        return dateFormat.format(date);
    }

    /**
     * @param sb  the pattern.
     * @param ind index of an 'm' in the pattern.
     * @return true if the next letter other than 'm' after ind is 's'.
     */
    private static boolean beforeSeconds(StringBuffer sb, int ind) {
        for (int ii = ind; ii < sb.length(); ii++) {
            char ch = sb.charAt(ii);
            if (ch == 's')
                return true;
            if (ch != 'm' && Character.isLetter(ch))
                return false;
        }
        return false;
    }


    /**
     * Remove the bracketed sections of an Excel pattern so it can be used with a SimpleDateFormat.
     *
     * @param p the Excel pattern.
     * @return the pattern without bracketed sections.
     */
    private static String applyPattern(String p) {
        // Removes bracketed parts one at a time, from the first '[' to the first ']'. For example,
        // "[h]:mm" becomes ":mm".
        int indSt = p.indexOf('[');
        int indEnd = p.indexOf(']');
        if (indSt == -1 || indEnd == -1)
            return p;

        if (indSt == 0)
            return applyPattern(p.substring(indEnd + 1));
        else if (indEnd >= p.length() - 1)
            return applyPattern(p.substring(0, indSt));
        else
            return applyPattern(p.substring(0, indSt) + p.substring(indEnd + 1));
    }

    /**
     * This formats the number into a string.
     *
     * @param format pattern (usually Excel format).
     * @param number value (usually a number or Date) to format.
     * @param locale locale.
     * @return number as a formatted string.
     */
    private static String formatNumeric(String format, Number number, Locale locale) {
        int intDigits = 0;
        int intChars = 0;
        int fracDigits = 0;
        int fracChars = 0;
        int decLen = 0;
        int thousandlen = 0;
        int divisor = 1;
        int multiplier = 1;
        boolean exponential = false;
        String exp = "";
        int expDigits = 0;
        boolean percent = false;

        boolean isFract = false;
        boolean numerator = true;

        boolean thousands = false;
        for (int ii = 0; ii < format.length(); ii++) {
            switch (format.charAt(ii)) {
                case '0':
                    if (exponential)
                        expDigits++;
                    else {
                        intDigits += (numerator) ? 1 : 0;
                        fracDigits += (numerator) ? 0 : 1;
                        // thousandlen counts the placeholders after the first comma and is used as
                        // the group size: "#,##0" gives 3.
                        thousandlen += (numerator && thousands) ? 1 : 0;
                        decLen += (numerator) ? 0 : 1;
                    }
                    break;

                case '?':
                    intChars += (numerator) ? 1 : 0;
                    fracChars += (numerator) ? 0 : 1;
                    decLen += (numerator) ? 0/*special*/ : 1;
                    thousandlen += (numerator && thousands) ? 1 : 0;
                    break;

                case '#':
                    thousandlen += (numerator && thousands) ? 1 : 0;
                    // decLen counts every placeholder after the point or slash and sets how many
                    // decimals are rounded.
                    decLen += (numerator) ? 0/*special*/ : 1;
                    break;

                // A comma before the point turns on grouping. One after the point or slash divides
                // the value by 1000.
                case ',':
                    if (numerator)
                        thousands = true;
                    else
                        divisor *= 1000;
                    break;

                case '.':
                    numerator = false;
                    break;

                case 'E':
                case 'e':
                    exp += format.charAt(ii);
                    exponential = true;
                    break;

                case '+':
                case '-':
                    if (exponential)
                        exp += format.charAt(ii);
                    break;

                case '/':
                    isFract = true;
                    numerator = false;
                    break;

                case '%':
                    percent = true;
                    multiplier *= 100;
                    break;

            }
        }

        // Each '%' multiplies by 100.
        if (multiplier != 1) {
            if (number instanceof Long)
                number = new Long(number.longValue() * (long) multiplier);
            else
                number = new Double(number.doubleValue() * multiplier);
        }
        // A Long is divided with truncation: 1500 with a divisor of 1000 gives 1.
        if (divisor != 1) {
            if (number instanceof Long)
                number = new Long(number.longValue() / (long) divisor);
            else
                number = new Double(number.doubleValue() / divisor);
        }

        DecimalFormatSymbols sym = new DecimalFormatSymbols(locale);
        if (!exponential && !isFract) {
            StringBuffer sbuf = new StringBuffer();

            // treat 0.0 as the integer 0
            if (number instanceof Double && number.doubleValue() == 0.0)
                number = new Long(0);
            // A Long prints as is, plus a separator when '0' places follow the point. Those zeros
            // are appended below, so 5 with "0.00" gives "5.00".
            if (number instanceof Long) {
                sbuf.append(number.toString());
                if (fracDigits > 0)
                    sbuf.append(sym.getDecimalSeparator());
            } else {
                if (decLen == 0) {
                    long lvalue = Math.round(number.doubleValue());
                    sbuf.append(Long.toString(lvalue));
                } else {
                    // Rounds at decLen decimals, then drops trailing zeros. 2.5 with "0.00" gives
                    // 250, then "2.50", then "2.5", and the missing zero is added back below.
                    // 3.14159 gives "3.14".
                    double dblValue = number.doubleValue();
                    for (int ii = 0; ii < decLen; ii++)
                        dblValue *= 10.0;
                    long lvalue = Math.round(dblValue);

                    sbuf.append(Long.toString(Math.abs(lvalue)));
                    while (sbuf.length() < decLen)
                        sbuf.insert(0, sym.getZeroDigit());
                    sbuf.insert(sbuf.length() - decLen, sym.getDecimalSeparator());
                    while (sbuf.charAt(sbuf.length() - 1) == '0')
                        sbuf.deleteCharAt(sbuf.length() - 1);
                    // The point is kept only when a '0' requires digits after it.
                    if (sbuf.charAt(sbuf.length() - 1) == sym.getDecimalSeparator() && fracDigits == 0)
                        sbuf.deleteCharAt(sbuf.length() - 1);
                    if (lvalue < 0)
                        sbuf.insert(0, '-');
                }
            }

            // note !!!!!!!!!!!!!! this depends on sbuf NOT containing localized numbers.
            int neg = (sbuf.length() > 0 && sbuf.charAt(0) == '-') ? 1 : 0;

            // Padding goes after a leading minus sign. extra counts '?' slots beyond the integer
            // digits, filled with spaces; extra2 counts '0' slots, filled with zeros.
            int extra = intChars - (indexOfSeparator(sbuf.toString(), sym.getDecimalSeparator()) - neg);
            int extra2 = intDigits - (indexOfSeparator(sbuf.toString(), sym.getDecimalSeparator()) - neg);
            while (extra2 > 0) {
                sbuf.insert(neg, sym.getZeroDigit());
                extra2--;
            }
            // Groups leftwards from the decimal separator and stops before the sign: 1234567 with
            // "#,##0" gives "1,234,567". Zeros are padded before grouping and spaces after, so
            // spaces are never grouped.
            if (thousandlen != 0) {
                int end = indexOfSeparator(sbuf.toString(), sym.getDecimalSeparator());
                while (end - thousandlen > neg) {
                    end -= thousandlen;
                    sbuf.insert(end, sym.getGroupingSeparator());
                }
            }
            while (extra > 0) {
                sbuf.insert(neg, ' ');
                extra--;
            }

            // Mandatory '0' places get zeros, and the remaining '?' places get spaces.
            extra2 = fracDigits - digitsAfterPoint(sbuf.toString(), sym.getDecimalSeparator());
            extra = fracChars - digitsAfterPoint(sbuf.toString(), sym.getDecimalSeparator()) - extra2;
            while (extra2 > 0) {
                sbuf.append(sym.getZeroDigit());
                extra2--;
            }
            while (extra > 0) {
                sbuf.append(' ');
                extra--;
            }

            if (percent)
                sbuf.append(sym.getPercent());

            return sbuf.toString();
        }

        // Use JAVA for exponentials. We just use number of digits from Excel
        if (exponential) {
            // Only the digit counts are taken from the format: "0.00E+00" becomes the pattern
            // "0.00E00".
            DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(locale);
            StringBuffer sbuf = new StringBuffer();
            while (intDigits > 0) {
                sbuf.append('0');
                intDigits--;
            }
            sbuf.append('.');
            while (fracDigits > 0) {
                sbuf.append('0');
                fracDigits--;
            }
            sbuf.append('E');
            while (expDigits > 0) {
                sbuf.append('0');
                expDigits--;
            }
            df.applyPattern(sbuf.toString());
            String num = df.format(number);

            // Java's 'E' is replaced by the format's exponent text, so 12345 prints as "1.23E+04".
            int ii = num.indexOf('E');
            // A negative exponent keeps Java's minus sign in place of the format's sign, and "E-"
            // shows no sign for a positive one.
            if ((ii + 1 < num.length() && num.charAt(ii + 1) == sym.getMinusSign()) || exp.indexOf('+') == -1)
                return num.substring(0, ii) + exp.charAt(0) + num.substring(ii + 1);
            return num.substring(0, ii) + exp + num.substring(ii + 1);
        }

        // it's a fraction
        double value = Math.abs(number.doubleValue() % 1);
        if (value == 0)
            return "0/0";

        String denomstr = format.substring(format.indexOf('/') + 1);
        // A digit after the slash fixes the denominator, and the result is not reduced: 0.3 with
        // "?/8" gives "2/8".
        if (Character.isDigit(denomstr.charAt(0))) {
            int denom = Integer.parseInt(denomstr);
            int numer = (int) Math.round(value * denom);
            return Integer.toString(numer) + '/' + Integer.toString(denom);
        }

        // it's a fraction, with varying denominator
        Fraction fract = Fraction.fromDouble(value, decLen);
        return Integer.toString(fract.getNumerator()) + '/' + Integer.toString(fract.getDenominator());
    }


    /**
     * @param str the string
     * @param ch  the separator
     * @return the index of the separator or the length of the string if not found.
     */
    private static int indexOfSeparator(String str, char ch) {
        int ii = str.indexOf(ch);
        if (ii != -1)
            return ii;

        // A string without the separator is treated as all integer digits.
        return str.length();
    }


    /**
     * @param str the string
     * @param ch  the separator
     * @return the number of digits after the separator or 0 if none.
     */
    private static int digitsAfterPoint(String str, char ch) {
        int ii = str.indexOf(ch);
        if (ii != -1)
            return str.length() - ii - 1;

        return 0;
    }

}
