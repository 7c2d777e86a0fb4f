package net.evsavo.util;

import java.awt.Color;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.StringTokenizer;

import net.evsavo.env.DebugTrap;
import net.evsavo.xmlreport.LocaleUtil;

/**
 * Handle formatting of numbers and times. This is done through the
 * Excel method of handling formats (;:/).
 */
public class NumberFormatter {
    /**
     * List of all the colors excel may set a number to.
     */
    static private String colorNames[] = {"Black", "Blue", "Cyan", "Green", "Magenta", "Red", "White", "Yellow"};

    /**
     * List of the Color objects for the above.
     */
    static private Color colors[] = {Color.black, Color.blue, Color.cyan, Color.green, Color.magenta, Color.red,
                Color.white, Color.yellow};

    /**
     * Class used when returning results.
     */
    public static class Display {
        private String text;
        private Color color;

        /**
         * Constructor.
         *
         * @param text  The string to display.
         * @param color The color to display it in.
         */
        public Display(String text, Color color) {
            this.text = text;
            this.color = color;
        }

        /**
         * Constructor.
         *
         * @param text The string to display.
         */
        public Display(String text) {
            this.text = text;
            this.color = null;
        }

        /**
         * Return the string to display.
         *
         * @return the string to display.
         */
        public String getText() {
            return text;
        }

        /**
         * Return the color to display the string in. May be null.
         *
         * @return the color to display the string in. May be null.
         */
        public Color getColor() {
            return color;
        }
    }

    /**
     * No instances.
     */
    private NumberFormatter() {
    }

    /**
     * Format the passed object to display as the passed format specifies.
     * We are assuming all Numbers are either Doubles or Longs.
     *
     * @param fmt    The format to apply.
     * @param val    The value to format.
     * @param locale Locale we are using (not the system default).
     * @return The Display to use.
     */
    public static Display format(String fmt, Object val, Locale locale) {
        // With no format, numbers and dates take the locale's default pattern. Anything else is
        // shown via toString with no color.
        if (fmt == null || fmt.length() == 0) {
            if (val instanceof java.lang.Number)
                fmt = LocaleUtil.getNumberPattern(locale);
            else if (val instanceof java.util.Date)
                fmt = LocaleUtil.getDatePattern(locale);
            else
                return new Display(val.toString());
        }

        // split up format
        String fmts[] = new String[4];
        // Sections are positive;negative;zero;text, and at most four are kept. StringTokenizer
        // drops empty tokens, so "0;;0" yields two sections, not three with an empty middle.
        StringTokenizer st = new StringTokenizer(fmt, ";");
        int fmtc = 0;
        while (st.hasMoreElements() && fmtc < 4)
            fmts[fmtc++] = (String) st.nextElement();

        // do the format.
        if (val instanceof java.util.Date && fmtc > 0)
            return new Display(formatDate(fmts[0], (Date) val, locale));
        // Dates always use only the first section. Other non-numbers use the fourth (text) section
        // when there is one, else their plain text. In that section '@' is replaced by the value,
        // and '*' or '_' together with the character after it become one space.
        if (!(val instanceof java.lang.Number)) {
            if (fmtc < 4)
                return new Display(val.toString());
            StringBuffer temp = new StringBuffer();
            for (int i = 0; i < fmts[3].length(); i++) {
                switch (fmts[3].charAt(i)) {
                    case '@':
                        temp.append(val);
                        break;
                    case '*':
                    case '_':
                        temp.append(' ');
                        ++i;
                        break;
                    default:
                        temp.append(fmts[3].charAt(i));
                }
            }
            return new Display(temp.toString());
        }

        Number num = (Number) val;
        String fm;
        // Zero takes the third section when there is one. A negative value takes the second
        // section and is made positive, so that section supplies its own sign or parentheses: -5
        // with "0;(0)" gives "(5)". With only one section the minus sign stays in the number.
        if (num.doubleValue() == 0) {
            if (fmtc >= 3)
                fm = fmts[2];
            else
                fm = fmts[0];
        } else if (num.doubleValue() < 0) {
            if (fmtc >= 2) {
                fm = fmts[1];
                // A Long stays a Long so formatNumber keeps its integer path.
                if (num instanceof Long)
                    num = new Long(-num.longValue());
                else
                    num = new Double(-num.doubleValue());
            } else
                fm = fmts[0];
        } else
            fm = fmts[0];

        return formatSection(fm, num, locale);
    }

    /**
     * Format the passed object to display as the passed section/sub-format specifies.
     * We are assuming all Numbers are either Doubles or Longs.
     *
     * @param fmt    The format to apply (section of the number or date format).
     * @param val    The value to format.
     * @param locale Locale we are using (not the system default).
     * @return The Display to use.
     */
    private static Display formatSection(String fmt, Number val, Locale locale) {
        Color color = null;
        StringBuffer retv = new StringBuffer();
        StringBuffer len = new StringBuffer();
        StringBuffer dateTime = new StringBuffer();
        boolean frac = fmt.indexOf('/') != -1;      // with a fraction, digit groups before it get only the whole part
        boolean vulg = false;
        boolean quote = false;
        boolean isDateTime = false;

        for (int i = 0; i < fmt.length(); i++) {
            char ch = fmt.charAt(i);
            // nch is 0 past the last character.
            char nch = (i < fmt.length() - 1) ? fmt.charAt(i + 1) : 0;
            // Inside double quotes every character is literal. It goes into both buffers so quoted
            // text survives whether the section ends up numeric or date/time.
            if (quote) {
                if (ch == '"') {
                    quote = !quote;
                    dateTime.append(ch);
                } else {
                    retv.append(ch);
                    dateTime.append(ch);
                }
                continue;
            }

            // Number placeholders are only recognised before the first date/time letter. After
            // that, '0' and '.' belong to the date pattern, as in "ss.00".
            if (!isDateTime) {
                // An 'E' or 'e' counts as an exponent only when a sign follows it, as in
                // "0.00E+00". The sign is taken into the run with it.
                boolean e = (ch == 'E' || ch == 'e') && (nch == '-' || nch == '+');
                // Placeholders build one run in len. ',', '.', '%', '/' and the exponent only
                // extend a run that has already started, so a leading comma is literal text. After
                // '/', plain digits also join the run as a fixed denominator: "# ?/8" gives the
                // runs "#" and "?/8".
                if (ch == '0' || ch == '#' || ch == '?' || (vulg && Character.isDigit(ch)) ||
                        (len.length() > 0 && (ch == ',' || ch == '.' || ch == '%' || ch == '/' || e))) {
                    len.append(ch);
                    if (ch == '/')
                        vulg = true;
                    if (e) {
                        len.append(nch);
                        ++i;
                    }
                    continue;
                }

                // Any other character ends the run, which is formatted before the character itself
                // is handled.
                vulg = false;
                if (len.length() > 0) {
                    Number num;
                    // When the section has a fraction, an earlier run shows only the whole part,
                    // truncated toward zero. The final fraction run gets the full value: 3.75 with
                    // "# ?/4" gives "3 3/4".
                    if (frac && !(val instanceof Long)) {
                        if (val.doubleValue() >= 0)
                            num = new Double(Math.floor(val.doubleValue()));
                        else
                            num = new Double(Math.ceil(val.doubleValue()));
                    } else
                        num = val;
                    retv.append(formatNumber(len.toString(), num, locale));
                    len.delete(0, len.length());
                }
            }

            if (ch == '"') {
                quote = !quote;
                dateTime.append(ch);
                continue;
            }
            // '@' inserts the value's own text and also consumes the character after it.
            if (ch == '@') {
                retv.append(val.toString());
                ++i;
                continue;
            }
            // A backslash makes the next character literal.
            if (ch == '\\') {
                retv.append(nch);
                dateTime.append(ch).append(nch);
                ++i;
                continue;
            }
            // Repeat-fill '*' and width-padding '_' both become one space, and the character after
            // them is consumed.
            if (ch == '*') {
                retv.append(' ');
                dateTime.append(' ');
                ++i;
                continue;
            }
            if (ch == '_') {
                retv.append(' ');
                dateTime.append(' ');
                ++i;
                continue;
            }
            if (ch == '$') {
                retv.append('$');
                continue;
            }
            // A bracketed name sets the display color when it matches an entry of colorNames
            // exactly and case-sensitively, e.g. "[Red]". Other bracketed codes such as "[h]" are
            // skipped entirely. With no closing bracket, the '[' is handled as a literal
            // character.
            if (ch == '[') {
                // assume must be a color
                int c = fmt.indexOf(']', i);
                if (c != -1) {
                    String hn = fmt.substring(i + 1, c);
                    for (int j = 0; j < colorNames.length; j++) {
                        if (hn.equals(colorNames[j])) {
                            color = colors[j];
                            break;
                        }
                    }
                    i = c;
                    continue;
                }
                DebugTrap.check();
            }

            // a date/time character switches the rest of the section to date/time; other characters are literal.
            switch (ch) {
                // These letters switch the rest of the section to date/time. From then on
                // characters only go to dateTime, whose result replaces retv at the end; literals
                // seen before the switch were copied there as well.
                case 'm':
                case 'd':
                case 'y':
                case 'h':
                case 's':
                    isDateTime = true;
                // note fallthrough
                default:
                    if (isDateTime)
                        dateTime.append(ch);
                    else {
                        retv.append(ch);
                        dateTime.append(ch);
                    }
            }
        }

        // The last run gets the unmodified value. A date/time section replaces everything built so
        // far, since dateTime holds its literals too.
        if (len.length() > 0)
            retv.append(formatNumber(len.toString(), val, locale));
        else if (isDateTime)
            retv = new StringBuffer(formatSerial(dateTime.toString(), val, locale));

        return new Display(retv.toString(), color);
    }

    /**
     * Provide a way for outside functions to convert a Date into an Excel serial date.
     *
     * @param date The date to convert from
     * @return The Excel serial date.
     */
    public static double convertToExcelDate(Date date) {
        // Fields come from a GregorianCalendar in the default time zone. Leap days are counted as
        // (year - 1901) / 4, which Java's integer division makes 0 for 1900. Example: 2000-01-01
        // 00:00 gives 36500 + 24 + 1 + 1 = 36526, and noon that day adds 0.5. Seconds are the
        // finest unit kept.
        Calendar cal = new GregorianCalendar();
        cal.setTime(date);
        int year = cal.get(Calendar.YEAR);

        double val;
        val = (year - 1900) * 365                   // years, plus leap days before next leap year (ie if
                + (year - 1 - 1900) / 4               //  year 4 is a leap year, will have leap day coming to year 5)
                + cal.get(Calendar.DAY_OF_YEAR) + 1
                + (cal.get(Calendar.HOUR_OF_DAY) * 60 * 60 + cal.get(Calendar.MINUTE) * 60 + cal.get(Calendar.SECOND))
                / 86400.0;
        return val;
    }

    /**
     * Provide a way for outside functions to convert an Excel serial date into a Date.
     *
     * @param serial The serial date to convert from
     * @return The date.
     */
    public static Date convertFromExcelDate(Number serial) {
        // Reverse of convertToExcelDate: serial 2 is 1900-01-01, so 36526 counts 36524 days
        // forward to 2000-01-01. The fraction becomes whole seconds, truncated: 36526.75 adds
        // 64800 seconds, i.e. 18:00. Uses the default time zone.
        Calendar cal = new GregorianCalendar(1900, 0, 1);
        cal.add(Calendar.DAY_OF_MONTH, serial.intValue() - 2);
        cal.add(Calendar.SECOND, (int) ((serial.doubleValue() - serial.intValue()) * 24 * 60 * 60));
        return cal.getTime();
    }

    /**
     * Handle the conversion of Excel date serial value into a date and format it according to the passed sub-format
     * definition. Values above 3650000 report "#NUM!".
     *
     * @param fmt    The format to apply.
     * @param val    The value to format.
     * @param locale Locale we are using (not the system default).
     * @return The text for this date.
     */
    private static String formatSerial(String fmt, Number val, Locale locale) {
        // The limit is checked on longValue, so the fraction is ignored.
        if (val.longValue() > 3650000)
            return "#NUM!";
        Date date = convertFromExcelDate(val);
        return formatDate(fmt, date, locale);
    }

    /**
     * Handle the conversion of a date into using the passed sub-format definition.
     *
     * @param fmt    The format to apply.
     * @param date   The date value to format.
     * @param locale Locale we are using (not the system default).
     * @return The text for this date.
     */
    private static String formatDate(String fmt, Date date, Locale locale) {
        // Bracketed codes have no SimpleDateFormat meaning and are removed first.
        fmt = stripBrackets(fmt);
        StringBuffer buf = new StringBuffer(fmt);
        // The format uses 'm' for both months and minutes. Every 'm' before the first 'h' becomes
        // the month letter 'M', and later ones stay minutes: "mm/dd/yyyy hh:mm" becomes
        // "MM/dd/yyyy hh:mm". With no 'h', every 'm' is a month.
        // Quoted or backslash-escaped text is skipped.
        boolean lit = false, hour = false, twelve = false;
        for (int i = 0; i < buf.length(); i++) {
            char c = buf.charAt(i);
            if (c == '"')
                lit = !lit;
            else if (c == '\\')
                ++i;
            else if (!lit && c == 'h')
                hour = true;
            else if (!lit && c == 'a')
                twelve = true;
            else if (!lit && !hour && c == 'm')
                buf.setCharAt(i, 'M');
        }
        // Only the first "AM/PM" is replaced by the SimpleDateFormat am/pm letter 'a'.
        int j = buf.toString().indexOf("AM/PM");
        if (j != -1) {
            buf.delete(j, j + "AM/PM".length());
            buf.insert(j, 'a');
            twelve = true;
        }
        // Quoted and backslash-escaped text becomes single-quoted literal text. Without an am/pm
        // marker the hour is the 24-hour 'H'.
        StringBuffer pat = new StringBuffer();
        boolean q = false;
        lit = false;
        for (int i = 0; i < buf.length(); i++) {
            char c = buf.charAt(i);
            if (c == '"') {
                lit = !lit;
                continue;
            }
            boolean esc = lit || (c == '\\' && i + 1 < buf.length());
            if (!lit && esc)
                c = buf.charAt(++i);
            if (esc != q) {
                pat.append('\'');
                q = esc;
            }
            if (esc && c == '\'')
                pat.append('\'');
            pat.append(!esc && c == 'h' && !twelve ? 'H' : c);
        }
        if (q)
            pat.append('\'');
        // The locale's date-time instance only carries the locale's symbols. Its pattern is
        // replaced below.
        SimpleDateFormat fmtt = (SimpleDateFormat) SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT,
                DateFormat.SHORT, locale);
        fmtt.applyPattern(pat.toString());
        return fmtt.format(date);
    }

    /**
     * Remove any bracketed sections ([h], [$-F800], etc.) from the passed string (not valid Java date format).
     *
     * @param str The formate string to remove the brackets from.
     * @return The string with brackets removed.
     */
    private static String stripBrackets(String str) {
        // Removes the span from the first '[' to the first ']', then repeats on the result:
        // "[$-409]mm/dd [h]" becomes "mm/dd ".
        int a = str.indexOf('[');
        int b = str.indexOf(']');
        if (a == -1 || b == -1)
            return str;
        else if (a == 0)
            return stripBrackets(str.substring(b + 1));
        else if (b >= str.length() - 1)
            return stripBrackets(str.substring(0, a));
        else
            return stripBrackets(str.substring(0, a) + str.substring(b + 1));
    }

    /**
     * Handle the formatting of a number with the passed sub-format definition.
     *
     * @param fmt    The format to apply.
     * @param val    The value to format.
     * @param locale Locale we are using (not the system default).
     * @return The text for this number.
     */
    private static String formatNumber(String fmt, Number val, Locale locale) {
        int zeros = 0, quests = 0;          // before decimal pt
        int zeros2 = 0, quests2 = 0;          // after decimal pt
        int frac = 0;                         // fraction format
        int decLen = 0;                       // digits after the decimal point
        int groupSize = 0;                    // digits between grouping commas
        int decDiv = 1;                       // divide by this factor
        int md = 1;                           // multiply by this factor
        StringBuffer right2 = new StringBuffer();   // exponent marker and sign
        int expZeros = 0;                     // exponent digits
        int psec = 0;                         // percent
        boolean decPword = false;
        boolean group = false;
        boolean era = false;                  // scientific (exponent) format
        // One pass tallies the run. '0' is a forced digit, '?' a digit padded with a space, and
        // '#' an optional digit, counted separately before and after the point or slash. Example:
        // "#,##0.00" gives zeros 1, groupSize 3, zeros2 2, decLen 2.
        for (int i = 0; i < fmt.length(); i++) {
            switch (fmt.charAt(i)) {
                case '0':
                    // After the exponent marker, '0' counts exponent digits only.
                    if (era) {
                        ++expZeros;
                        break;
                    }
                    zeros += decPword ? 0 : 1;
                    zeros2 += decPword ? 1 : 0;
                // note fallthrough
                case '#':
                    groupSize += (!decPword && group) ? 1 : 0;
                    decLen += decPword ? 1 : 0;
                    break;
                case '?':
                    quests += decPword ? 0 : 1;
                    quests2 += decPword ? 1 : 0;
                    decLen += decPword ? 1 : 0;
                    groupSize += (!decPword && group) ? 1 : 0;
                    break;
                // A comma before the point turns on grouping. Each comma after it scales the value
                // down by 1000.
                case ',':
                    if (!decPword)
                        group = true;
                    else
                        decDiv *= 1000;
                    break;
                case '%':
                    // Each '%' multiplies by 100, but only one '%' sign is printed.
                    psec = 1;
                    md *= 100;
                    break;
                case 'e':
                case 'E':
                    era = true;
                // note fallthrough
                case '+':
                case '-':
                    // The exponent marker and any sign after it are kept for the output, e.g.
                    // "E+".
                    if (era)
                        right2.append(fmt.charAt(i));
                    break;
                case '.':
                    decPword = true;
                    break;
                // The slash switches to fraction mode. Placeholders after it add to decLen as the
                // denominator width.
                case '/':
                    frac = 1;
                    decPword = true;
                    break;
            }
        }

        // A Long stays a Long, so division truncates: 1500 with "0.0," scales to 1.
        if (md != 1)
            if (val instanceof Long)
                val = new Long(val.longValue() * md);
            else
                val = new Double(val.doubleValue() * md);

        if (decDiv != 1)
            if (val instanceof Long)
                val = new Long(val.longValue() / decDiv);
            else
                val = new Double(val.doubleValue() / decDiv);

        if (!era && frac != 0) {
            // Only the fractional part is shown, and a whole number prints as "0/0".
            double frac2 = Math.abs(val.doubleValue() % 1);
            if (frac2 == 0)
                return "0/0";

            // a fixed denominator is used when the format gives one.
            String right2s = fmt.substring(fmt.indexOf('/') + 1);
            // Digits after the slash fix the denominator, and the numerator is rounded: 0.3 with
            // "?/8" gives round(2.4) = 2, so "2/8".
            if (Character.isDigit(right2s.charAt(0))) {
                int den = Integer.parseInt(right2s);
                int num = (int) Math.round(frac2 * den);
                return Integer.toString(num) + '/' + Integer.toString(den);
            }

            // Otherwise the fractional part goes to Fraction together with the count of
            // denominator placeholders.
            Fraction rat = Fraction.fromDouble(frac2, decLen);
            return Integer.toString(rat.getNumerator()) + '/' + Integer.toString(rat.getDenominator());
        }

        if (era) {
            // The locale's instance keeps its symbols while the pattern is rebuilt from the
            // counts. Example: "0.00E+00" with 1234.5 builds "0.00E00", which yields "1.23E03";
            // the kept marker turns that into "1.23E+03".
            DecimalFormat format = (DecimalFormat) NumberFormat.getNumberInstance(locale);
            StringBuffer patStr = new StringBuffer();
            while (zeros-- > 0)
                patStr.append('0');
            patStr.append('.');
            while (zeros2-- > 0)
                patStr.append('0');
            patStr.append('E');
            while (expZeros-- > 0)
                patStr.append('0');
            format.applyPattern(patStr.toString());
            String eras = format.format(val);
            int i = eras.indexOf('E');
            // The library prints only a minus; a plus is shown when the format asks for one.
            String sign = (eras.charAt(i + 1) != '-' && right2.indexOf("+") != -1) ? "+" : "";
            return eras.substring(0, i) + right2.charAt(0) + sign + eras.substring(i + 1);
        } else {
            StringBuffer retv = new StringBuffer();
            // A Double zero takes the integer path, so "#.##" yields "0." rather than ".".
            if (val instanceof Double && val.doubleValue() == 0)
                val = new Long(0);

            // Long values print exactly, with a bare point when the format has one. Decimal
            // padding is added below.
            if (val instanceof Long) {
                retv.append(val.toString());
                if (decPword)
                    retv.append('.');
            } else if (decLen == 0) {
                // With no decimal places, Math.round gives a whole number, with halves going
                // toward positive infinity.
                retv.append(Long.toString(Math.round(val.doubleValue())));
            } else {
                // Scale by 10^decLen, round, pad to decLen digits and put the point back. Trailing
                // zeros are dropped here and restored by the padding below: 2.5 with "0.00" gives
                // 250, "2.50", "2.5", then "2.50". 0.05 with "#.##" gives "05", then ".05".
                double d = val.doubleValue();
                for (int i = 0; i < decLen; i++)
                    d *= 10;
                long r = Math.round(d);
                StringBuffer str = new StringBuffer(Long.toString(Math.abs(r)));
                while (str.length() < decLen)
                    str.insert(0, '0');
                str.insert(str.length() - decLen, '.');
                while (str.charAt(str.length() - 1) == '0')
                    str.deleteCharAt(str.length() - 1);
                if (r < 0)
                    retv.append('-');
                retv.append(str.toString());
            }

            // off skips a leading minus, so padding and grouping go after the sign. The digit
            // counts are taken before anything is inserted.
            int off = retv.charAt(0) == '-' ? 1 : 0;
            int l = quests - (integerDigits(retv.toString()) - off);
            // Leading '0' slots not filled by digits become zeros: 5 with "000" gives "005".
            int z = zeros - (integerDigits(retv.toString()) - off);
            while (z-- > 0)
                retv.insert(off, '0');

            // Commas are inserted from the right every groupSize digits, never directly after the
            // sign: "-1234567" with groupSize 3 becomes "-1,234,567".
            if (groupSize != 0) {
                int ff = integerDigits(retv.toString()) - groupSize;
                while (ff > off) {
                    retv.insert(ff, ',');
                    ff -= groupSize;
                }
            }

            // Spaces for unused '?' slots are added after grouping, so they never get a comma.
            while (l-- > 0)
                retv.insert(off, ' ');

            // Missing forced decimals are zero-filled. The '?' count is reduced by those zeros
            // before spaces fill the rest.
            z = zeros2 - decimalDigits(retv.toString());
            l = quests2 - decimalDigits(retv.toString()) - z;
            while (z-- > 0)
                retv.append('0');
            while (l-- > 0)
                retv.append(' ');

            // The percent sign goes at the end of the run, wherever it stood in the format.
            if (psec != 0)
                retv.append('%');

            return retv.toString();
        }
    }

    /**
     * Returns the number of digits before the decimal point (or total digits if
     * no decimal point).
     *
     * @param str The string to count the digits in.
     * @return The digits to the (implied) left of the decimal point.
     */
    private static int integerDigits(String str) {
        // This counts characters, so a leading '-' is included; callers subtract it via off.
        int i = str.indexOf(".");
        return (i != -1) ? i : str.length();
    }

    /**
     * Returns the number of digits after the decimal point.
     *
     * @param str The string to get the digits from.
     * @return The number of digits to the right of the decimal point.
     */
    private static int decimalDigits(String str) {
        int i = str.indexOf(".");
        return (i != -1) ? str.length() - i - 1 : 0;
    }
}
