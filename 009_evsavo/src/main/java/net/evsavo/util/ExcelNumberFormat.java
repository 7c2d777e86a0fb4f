/*
 * Renders numbers, dates and text the way an Excel number format string would show them, returning
 * the text and an optional color. formatValue picks a default pattern when none is given, splits
 * the format into positive, negative, zero and text sections, and chooses one by the value's sign
 * or type. Numbers then go through formatNumber, which either hands plain digit patterns to a
 * cached DecimalFormat, pours digits into a literal mask, or cuts the section into digit runs for
 * formatPattern alongside literals, colors and currency tokens. A number whose section has date
 * letters is read as an Excel serial date and goes through fromSerial and formatDate, which
 * translates the pattern for SimpleDateFormat; toSerial goes the other way. Three static caches
 * are shared by all calls: two hold at most the 15 most recently used entries, and the date cache
 * is never trimmed.
 */
package net.evsavo.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.StringTokenizer;

import net.evsavo.document.RgbColor;
import net.evsavo.env.LocaleText;
import net.evsavo.env.Diagnostics;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.log4j.Logger;

public class ExcelNumberFormat {

    /**
     * Least-recently-used cache of fast-path formats keyed by pattern alone: access order is on,
     * and once a put makes it 16 entries the eldest is dropped, so at most 15 stay. Each entry
     * remembers the locale it was built for, and a hit for another locale is not used.
     */
    private static Map<String, FormatCacheEntry> formatCache = new LinkedHashMap<String, FormatCacheEntry>(101, .75f,
            true) {
        public boolean removeEldestEntry(Map.Entry eldest) {
            return size() > 15;
        }
    };

    /**
     * Per-locale DecimalFormat instances, bounded to 15 the same way; each instance is shared and
     * its pattern is replaced by every caller, see decimalFormat.
     */
    private static Map<Locale, DecimalFormat> localeFormatCache = new LinkedHashMap<Locale, DecimalFormat>(101,
            .75f,
            true) {
        public boolean removeEldestEntry(Map.Entry eldest) {
            return size() > 15;
        }
    };

    /**
     * SimpleDateFormat instances keyed by Excel pattern, '|' and locale; entries are never
     * removed.
     */
    private static HashMap<String, SimpleDateFormat> dateFormatCache = new HashMap<String, SimpleDateFormat>();
    
    /**
     * Prints a double with no grouping and up to 20 fraction digits; the mask route reads its
     * digit string from this.
     */
    private static DecimalFormat plainFormat = new DecimalFormat("0.####################");

    private static Logger logger = Logger.getLogger(ExcelNumberFormat.class);

    /**
     * Parallel arrays: a bracketed name such as [Red] must match an entry here exactly, case
     * included, and the color at the same index is used.
     */
    private static String colorNames[] = new String[]{"Black", "Blue", "Cyan", "Green", "Magenta",
            "Red", "White", "Yellow"};
    private static RgbColor colorValues[] = new RgbColor[]{RgbColor.BLACK, RgbColor.BLUE, RgbColor.CYAN,
            RgbColor.GREEN, RgbColor.MAGENTA, RgbColor.RED, RgbColor.WHITE, RgbColor.YELLOW};

    private ExcelNumberFormat() {}

    /**
     * Uses the default locale; NumberFormat.parse(String) reads the longest leading number and
     * throws ParseException only when the text does not start with one, so "12abc" gives 12.
     */
    public static Number parseNumber(String value) throws ParseException {
        NumberFormat nf = NumberFormat.getInstance();
        return nf.parse(value);
    }

    /**
     * Formats the given value with the given Excel number format.
     *
     * @param excelFormat format to use
     * @param value       value to format
     * @param locale      locale to use
     * @return the formatted text and its color.
     */
    public static FormattedValue formatValue(String excelFormat, Object value, Locale locale) {
        // With no format, numbers and dates take the locale defaults from EvsavoReports; anything
        // else is shown with toString, so value must not be null here.
        if (excelFormat == null || excelFormat.length() == 0) {
            if (value instanceof Number)
                excelFormat = EvsavoReports.getFormatNumber(locale);
            else if (value instanceof Date || value instanceof Calendar)
                excelFormat = EvsavoReports.getFormatDate(locale);
            else
                return new FormattedValue(value.toString());
        }
        if (excelFormat.equals("General")) {
            // General on a number becomes "#0.######", at least one integer digit and up to six
            // decimals, so 1/3 shows as 0.333333.
            if (value instanceof Number)
                excelFormat = "#0.######";
            else if (value instanceof Date || value instanceof Calendar)
                excelFormat = EvsavoReports.getFormatDate(locale);
            else
                return new FormattedValue(value.toString());
        }

        // Sections are positive;negative;zero;text. Up to four are read, empty ones keeping their
        // place, and i counts those found. Missing negative and zero sections repeat the first; a
        // missing text section becomes General.
        String forms[] = new String[4];
        // The limit -1 keeps trailing empty strings, so "0;-0;" yields three sections, the last
        // empty, and a zero value then shows nothing.
        String[] sections = excelFormat.split(";", -1);
        int i = 0;
        // i ends as the number of sections read, at most 4; a fifth section is ignored.
        for (; i < sections.length && i < 4; i++)
            forms[i] = sections[i];
        for (int j = 0; j < 4; j++) {
            if (forms[j] == null)
                forms[j] = (j == 1 || j == 2) ? forms[0] : "General";
        }

        if (value instanceof Calendar) // convert Calendar to Date
            value = ((Calendar) value).getTime();
        // Dates have no sign, so only the first section is used, handed to formatDate as a date
        // pattern.
        if (value instanceof Date && i > 0) // after conversion
            return new FormattedValue(formatDate(forms[0], (Date) value, locale));
        else if (!(value instanceof Number)) {
            // Text is formatted only when a fourth section exists; otherwise it is shown as it
            // stands.
            if (i < 4)
                return new FormattedValue(value.toString());
            StringBuffer result = new StringBuffer();
            // '@' inserts the value's text, '_' and '*' each write one space and consume the
            // following character, and every other character, quotes included, is copied. Example:
            // section (@) with value abc gives (abc).
            for (int j2 = 0; j2 < forms[3].length(); j2++) {
                char c = forms[3].charAt(j2);
                switch (c) {
                    case '@':
                        result.append(value);
                        break;
                    case '_': // Skip next char
                    case '*': // Repeat next char
                        result.append(' ');
                        j2++;
                        break;
                    default:
                        result.append(forms[3].charAt(j2));
                }
            }
            return new FormattedValue(result.toString());
        }

        Number dValue = (Number) value;
        // The sign test uses floatValue, so a double too small for float, such as 1e-50, counts as
        // zero and takes the zero section.
        float f = dValue.floatValue();
        String form = null;
        // The zero section is taken only when at least three sections were given; otherwise the
        // first is used.
        if (f == 0)
            form = (i >= 3) ? forms[2] : forms[0];
        else if (f < 0) {
            // With a negative section the value is negated, because that section supplies its own
            // sign or brackets: "0;(0)" on -5 gives "(5)". With a single section the sign stays
            // and the number is printed with its minus.
            if (i >= 2) {
                form = forms[1];
                // Each boxed type is negated in its own type where the result allows: Integer,
                // Long, Double and Float keep their type, BigDecimal and BigInteger use negate,
                // while Short and Byte are promoted to int by unary minus and come back as
                // Integer. Keeping Long matters later, where Long values take integer arithmetic.
                if (dValue instanceof Integer) {
                    Diagnostics.throwIfDebug();
                    dValue = -(dValue.intValue());
                } else if (dValue instanceof Double)
                    dValue = -(dValue.doubleValue());
                else if (dValue instanceof BigDecimal) {
                    Diagnostics.throwIfDebug();
                    dValue = ((BigDecimal) dValue).negate();
                } else if (dValue instanceof BigInteger) {
                    Diagnostics.throwIfDebug();
                    dValue = ((BigInteger) dValue).negate();
                } else if (dValue instanceof Long)
                    dValue = -(dValue.longValue());
                else if (dValue instanceof Short) {
                    Diagnostics.throwIfDebug();
                    dValue = -(dValue.shortValue());
                } else if (dValue instanceof Byte) {
                    Diagnostics.throwIfDebug();
                    dValue = -(dValue.byteValue());
                } else if (dValue instanceof Float) {
                    Diagnostics.throwIfDebug();
                    dValue = -(dValue.floatValue());
                } else {
                    Diagnostics.throwIfDebug();
                    dValue = -(dValue.doubleValue());
                }
            } else
                form = forms[0];
        } else
            form = forms[0];
        return formatNumber(form, dValue, locale);
    }

    /**
     * Formats one section by one of three routes: a cached DecimalFormat when the section holds
     * only # 0 . , %, a digit mask when digits resume after literal text, and otherwise a
     * left-to-right walk that separates digit runs from literals, colors, currency tokens and date
     * letters.
     */
    private static FormattedValue formatNumber(String form, Number dValue, Locale locale) {

        // An empty section, which shows nothing, is not a plain number pattern.
        boolean numOnly = form.length() > 0;
        // Example: "#,##0.00" qualifies, while "0.00E+00" and "$#,##0" do not.
        for (int i = 0; i < form.length(); i++)
            if ("#0.,%".indexOf(form.charAt(i)) == -1) {
                numOnly = false;
                break;
            }

        if (numOnly) { // if only digit characters, this is faster
            try {
                // A cached format is reused only when it was built for the same locale and
                // applyPattern succeeded; an entry for another locale or with a null format sends
                // the call to the routes below without replacing the entry.
                FormatCacheEntry fce = formatCache.get(form);
                if (fce != null && fce.format != null && fce.locale.equals(locale))
                    return new FormattedValue(fce.format.format(dValue));
                Diagnostics.throwIfDebugWhen(fce != null);
                if (fce == null) {
                    // NumberFormat.getInstance returns a fresh instance, so the cached one belongs
                    // to this cache alone. With Locale.US, "#,##0.00" on 1234.5 gives 1,234.50.
                    NumberFormat nf = NumberFormat.getInstance(locale);
                    if (nf instanceof DecimalFormat) {
                        DecimalFormat format = (DecimalFormat) nf;
                        format.applyPattern(form);
                        formatCache.put(form, new FormatCacheEntry(format, locale));
                        return new FormattedValue(format.format(dValue));
                    }
                }
            } catch (Exception e) {
                Diagnostics.throwIfDebug();
                // A pattern that fails is stored with a null format, so later calls for it go
                // straight to the other routes.
                formatCache.put(form, new FormatCacheEntry(null, locale));
            }
        }

        short type = 0; // 0 = no digits yet, 1 = in digits, 2 = text after digits, 3 = digits after text
        boolean quoted = false;
        boolean inBrackets = false;
        // Classifies the layout while skipping bracketed tokens and quoted text; E, '+' and a '-'
        // right after E count as digit characters. Digits, then text, then digits again means a
        // mask such as "000-0000", and the scan stops at state 3.
        for (int i = 0; i < form.length(); i++) {
            char c = form.charAt(i);
            boolean isAmbiguous = (c == '0' || c == '#' || c == '.' || c == ',' || c == 'E' || c ==
                            '+' || (c == '-' && i > 0 && form.charAt(i - 1) == 'E'));
            if (!quoted) {
                if (c == '[')
                    inBrackets = true;
                if (inBrackets && c == ']') {
                    inBrackets = false;
                    continue;
                } else if (inBrackets)
                    continue;
            }
            if (quoted && c == '"') {
                quoted = false;
                continue;
            }
            if (c == '"') {
                quoted = true;
                continue;
            }
            if (quoted)
                continue;
            // Text before the first digit character leaves the state at 0, so "$#,##0" ends in
            // state 1; only a digit character met in state 2 reaches the last branch.
            if (type != 0 || isAmbiguous) {
                if (type == 0 && isAmbiguous) // first digit character
                    type = 1;
                else if (type == 1 && isAmbiguous) // more digit characters
                {
                } else if (type == 1 && !isAmbiguous) // text after the digits
                    type = 2;
                else if (type == 2 && !isAmbiguous) // more text
                {
                } else { // getting here ==> mixed
                    type = 3;
                    break;
                }
            }
        }

        if (type == 3) {
            // Mask route: the plain decimal digits of the value are poured into the '0' and '#'
            // places of the section, the fraction part left to right and the integer part right to
            // left, and every other character is copied as it stands.
            String s = plainFormat.format(dValue.doubleValue());
            StringBuffer strip = new StringBuffer();
            int decimal1 = s.indexOf('.');
            int decimal2 = form.indexOf('.');
            // The fraction is filled only when both the value and the section have a '.'; with no
            // '.' in the section the value's fraction digits are dropped, not rounded.
            if (decimal1 != -1 && decimal2 != -1) {
                int currInSource = decimal1 + 1;
                for (int currInForm = decimal2 + 1; currInForm < form.length(); currInForm++) {
                    char c = form.charAt(currInForm);
                    switch (c) {
                        case '#':
                            // '#' shows a digit only if one is left, while '0' pads with 0; both
                            // advance through the source even after it is used up.
                            if (currInSource < s.length())
                                strip.append(s.charAt(currInSource));
                            currInSource++;
                            break;

                        case '0':
                            strip.append((currInSource < s.length()) ? s.charAt(currInSource) : '0');
                            currInSource++;
                            break;

                        default:
                            strip.append(form.charAt(currInForm));
                    }
                }
                // The locale's decimal separator goes in front only when some fraction character
                // was written.
                if (strip.length() > 0) {
                    strip.insert(0,
                            ((DecimalFormat) DecimalFormat.getInstance(locale)).getDecimalFormatSymbols()
                                    .getDecimalSeparator());
                }
            }
            if (decimal1 != -1)
                s = s.substring(0, decimal1);
            if (decimal2 != -1)
                form = form.substring(0, decimal2);
            // Integer part, filled from the right: digits beyond the section's places are dropped
            // and missing ones become '0' or nothing. Example "000-0000": 5551234 gives 555-1234,
            // 12345 gives 001-2345, and 123456789 gives 345-6789.
            int currInForm = form.length() - 1;
            int currInSource = s.length() - 1;
            for (; currInForm >= 0; currInForm--) {
                char c = form.charAt(currInForm);
                switch (c) {
                    case '#':
                        if (currInSource >= 0)
                            strip.insert(0, s.charAt(currInSource));
                        currInSource--;
                        break;

                    case '0':
                        strip.insert(0, (currInSource >= 0) ? s.charAt(currInSource) : '0');
                        currInSource--;
                        break;

                    default:
                        strip.insert(0, form.charAt(currInForm));
                }
            }
            return new FormattedValue(strip.toString());
        }

        // General route: color comes from a color bracket; sb collects the number output and
        // dateSb builds a SimpleDateFormat pattern in parallel, since only at the end is it known
        // whether date letters were met.
        RgbColor color = null;
        Number dValue2 = null;
        StringBuffer sb = new StringBuffer();
        StringBuffer digitSb = new StringBuffer();
        StringBuffer dateSb = new StringBuffer();
        // fraction is true when a '/' appears anywhere in the section; then digit runs before the
        // fraction show only the whole part of the value.
        boolean fraction = (form.indexOf('/') != -1);
        boolean isFraction = false;
        quoted = false;
        boolean isDate = false;
        for (int i = 0; i < form.length(); i++) {
            char c = form.charAt(i);
            char c2 = (i < form.length() - 1) ? form.charAt(i + 1) : 0;
            // Quoted text goes to both buffers, and each quote becomes a single quote in dateSb so
            // SimpleDateFormat treats the text as literal.
            if (quoted) {
                if (c == '"') {
                    quoted = !quoted;
                    dateSb.append('\'');
                } else {
                    sb.append(c);
                    dateSb.append(c);
                }
                continue;
            }
            if (!isDate) { // gotta have this, cause the date parts will get here
                boolean isE = (c == 'E' || c == 'e') && (c2 == '-' || c2 == '+');
                // A run starts at 0, # or ?, and once started continues through , . % / and E+ or
                // E-; after a '/' plain digits continue it too, so a fixed denominator like "?/8"
                // stays in one run.
                if (c == '0' || c == '#' || c == '?' || (isFraction && Character.isDigit(c)) ||
                        (digitSb.length() > 0 && (c == ',' || c == '.' || c == '%' || c == '/' ||
                                isE))
                        ) {
                    digitSb.append(c);
                    if (c == '/') {
                        isFraction = true;
                    }
                    if (isE) {
                        digitSb.append(c2);
                        i++;
                    }
                    continue;
                } else
                    isFraction = false;
                // A character that ends a run first flushes it through formatPattern. When the
                // section has a '/', such a run gets the whole part, floor for positives and ceil
                // for negatives, unless the value is a Long. Example "# ?/8" on 3.75: "#" gets 3.0
                // and prints 3, the space is copied, and "?/8" is flushed at the end with 3.75,
                // giving 3 6/8.
                if (digitSb.length() > 0) {
                    if (fraction && !(dValue instanceof Long)) {
                        dValue2 = (dValue.doubleValue() >= 0) ? (Number) new Double(Math.floor(dValue.doubleValue())) :
                                (Number) new Double(Math.ceil(dValue.doubleValue()));
                    } else
                        dValue2 = dValue;
                    sb.append(formatPattern(digitSb.toString(), dValue2, locale));
                    digitSb.delete(0, digitSb.length());
                }
            }
            if (c == '"') {
                quoted = !quoted;
                dateSb.append('\'');
            } else if (c == '@') // convert number to string
            {
                // '@' prints the number's own toString and also skips the character after it.
                sb.append(dValue.toString());
                i++;
            } else if (c == '\\') // next character is a literal
            {
                // A backslash copies the next character to both buffers as a literal.
                sb.append(c2);
                dateSb.append(c2);
                i++;
            } else if (c == '*') {
                if (c2 != 0) { // repeat char
                    char c3 = c2;
                    sb.append(c3);
                    dateSb.append(c3);
                    sb.append('\t');
                    dateSb.append('\t');
                    i++;
                } else {
                    sb.append(c);
                    dateSb.append(c);
                }
            } else if (c == '_') // leave a space in place of the next character
            {
                sb.append(' ');
                dateSb.append(' ');
                i++;
            } else if (c == '$' || c == '¤') // currency sign
                sb.append(Objects.toString(LocaleText.getCurrencySymbol(locale), String.valueOf(c)));
            else {
                // In a [$...] token, a '-' or digit after '$', as in [$-409], writes the locale's
                // currency symbol; any other character is written alone, so [$€-407] gives €.
                // Everything up to ']' is then skipped.
                if (c == '[' && (c2 == '$' || c2 == '¤')) { // ISO locale token
                    int decimalPos = form.indexOf(']', i);
                    if (decimalPos != -1) {
                        char c3 = form.charAt(i + 2);
                        boolean strip = (c3 == '-' || Character.isDigit(c3));
                        sb.append((!strip) ? c3 : Objects.toString(LocaleText.getCurrencySymbol(locale), String.valueOf(c2)));
                        i = decimalPos;
                        continue;
                    }
                    Diagnostics.throwIfDebug();
                }
                // Any other bracket is read as a color name: [Red] sets red, while conditions such
                // as [>100] and unknown names set nothing. The bracket is skipped either way.
                if (c == '[' && (c2 != '$' || c2 == '¤')) {
                    int decimalPos = form.indexOf(']', i);
                    if (decimalPos != -1) {
                        String colorName = form.substring(i + 1, decimalPos);
                        for (int j = 0; j < colorNames.length; j++)
                            if (colorName.equals(colorNames[j])) {
                                color = colorValues[j];
                                break;
                            }
                        i = decimalPos;
                        continue;
                    }
                    Diagnostics.throwIfDebug();
                }

                // The first m, d, y, h or s switches to date mode; from then on each remaining
                // character goes only to dateSb and no digit runs are collected.
                if (c == 'm' || c == 'd' || c == 'y' || c == 'h' || c == 's' || isDate) {
                    dateSb.append(c);
                    isDate = true;
                } else {
                    sb.append(c);
                    dateSb.append(c);
                }
            }
        }
        // A run still open at the end gets the value as passed in. Otherwise, once date letters
        // were seen, the whole output is replaced by the value read as a serial date and formatted
        // with dateSb, so "dd/mm/yyyy" on 36526 shows 01/01/2000.
        if (digitSb.length() > 0)
            sb.append(formatPattern(digitSb.toString(), dValue, locale));
        else if (isDate)
            sb = new StringBuffer(formatSerialDate(dateSb.toString(), dValue, locale));
        return new FormattedValue(sb.toString(), color);
    }

    /**
     * Pairs a fast-path format with the locale it was built for; format is null when the pattern
     * could not be applied.
     */
    private static class FormatCacheEntry {
        Locale locale;
        DecimalFormat format;

        private FormatCacheEntry(DecimalFormat format, Locale locale) {
            this.locale = locale;
            this.format = format;
        }
    }

    /**
     * Formatting result: the text plus the color named by a color bracket, or null when there was
     * none.
     */
    public static class FormattedValue {
        private String text;
        private RgbColor color;

        public FormattedValue(String text, RgbColor color) {
            this.text = text;
            this.color = color;
        }

        public FormattedValue(String text) {
            this.text = text;
            this.color = null;
        }

        public String getText() {
            return text;
        }

        public RgbColor getColor() {
            return color;
        }
    }

    /**
     * @param d the date to convert to a serial date.
     * @return the serial date as a double
     */
    public static double toSerial(Date d) {
        // Counts 365 days per year since 1900 plus one per fourth year, then the day of the year
        // and 1, in the default time zone; the time of day adds its seconds over 86400. Example: 1
        // Jan 2000 gives 36500 + 24 + 1 + 1 = 36526, and noon adds 0.5.
        Calendar c = new GregorianCalendar();
        c.setTime(d);
        int year = c.get(Calendar.YEAR);
        return (365 * (year - 1900) + ((year - 1 - 1900) / 4) + c.get(Calendar
                .DAY_OF_YEAR) + 1 + (60 * 60 *
                c.get(Calendar.HOUR_OF_DAY) + 60 * c.get(Calendar.MINUTE) + c.get
                (Calendar.SECOND)) / (double) (24 * 60 * 60));
    }

    private static String formatSerialDate(String form, Number serial, Locale locale) {
        // Serials above 3650000 give "#NUM!" instead of a date; longValue truncates, so only whole
        // days are compared.
        if (serial.longValue() > 3650000)
            return "#NUM!"; // on Excel too big
        Date d = fromSerial(serial);
        return formatDate(form, d, locale);
    }

    public static Date fromSerial(Number serial) {
        // Inverse of toSerial: 36526 adds 36524 days to 1 Jan 1900 and lands on 1 Jan 2000. The
        // fraction becomes whole seconds, rounded, in the default time zone.
        Calendar c = new GregorianCalendar(1900, 0, 1);
        // Serial 2 lands on 1 Jan 1900, matching toSerial. Example: 36526.25 is 1 Jan 2000 plus
        // 21600 seconds, 06:00.
        c.add(Calendar.DAY_OF_MONTH, serial.intValue() - 2);
        c.add(Calendar.SECOND,
                (int) Math.round(
                        (serial.doubleValue() - (double) serial.intValue()) * 24 * 60 * 60
                ));
        return c.getTime();
    }

    /**
     * Returns the result of formatting the date with the given format and the
     * given locale.
     *
     * @param form   a <code>String</code> representing the format
     * @param date   the <code>Date</code> to be formatted
     * @param locale the <code>Locale</code> specifying the conventions for
     *               formatting the date
     * @return a <code>String</code> representing the formatted date value
     */
    private static String formatDate(String form, Date date, Locale locale) {
        SimpleDateFormat sdf = null;
        // A translated SimpleDateFormat is built once per pattern and locale pair and reused
        // afterwards.
        String key = form + '|' + locale.toString();
        if (!dateFormatCache.containsKey(key)) {
            // [h] and [hh] lose their brackets, other bracketed tokens such as [$-409] or colors
            // are removed, and double quotes become SimpleDateFormat's single quotes.
            String format = stripBrackets(form.replace("[hh]", "hh").replace("[h]", "h")).replace('"', '\'');
            StringBuilder sb = new StringBuilder(format);
            boolean quoted = false;
            // Every m before the first h or H becomes month unless seconds follow, as in "mm:ss";
            // from the first hour letter on nothing changes. So "mm/dd/yy hh:mm" becomes
            // "MM/dd/yy hh:mm". Text in single quotes is left alone.
            for (int i = 0; i < sb.length(); i++) {
                char c = sb.charAt(i);
                if (c == 'h' || c == 'H')
                    break; // hour
                if (c == '\'')
                    quoted = !quoted;
                else if (!quoted && c == 'm' && !beforeSeconds(sb, i))
                    sb.setCharAt(i, 'M');
            }
            // Only the first AM/PM is replaced, by SimpleDateFormat's 'a'.
            int idx = sb.toString().indexOf("AM/PM");
            if (idx != -1) {
                sb.delete(idx, idx + 5);
                sb.insert(idx, 'a');
            } else if (sb.indexOf("tt") == -1) {
                // Without AM/PM Excel's hour is the 24-hour one, Java's H.
                quoted = false;
                for (int i = 0; i < sb.length(); i++) {
                    if (sb.charAt(i) == '\'')
                        quoted = !quoted;
                    else if (!quoted && sb.charAt(i) == 'h')
                        sb.setCharAt(i, 'H');
                }
            }
            // "dddd" -> "EEEE" for full day of week
            idx = sb.toString().indexOf("dddd");
            if (idx != -1) {
                sb.delete(idx, idx + 4);
                sb.insert(idx, "EEEE");
            }
            // "ddd" -> "EEE" for the short day of week
            idx = sb.toString().indexOf("ddd");
            // Only the first occurrence of each is replaced; the EEEE from the step above holds no
            // d, so it is not matched again.
            if (idx != -1) {
                sb.delete(idx, idx + 3);
                sb.insert(idx, "EEE");
            }
            // Starts from the locale's short date-time format, which stays in effect for an empty
            // or General pattern; any other pattern replaces it after passing through
            // StringUtils2.setStyleValue.
            sdf = (SimpleDateFormat) DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
            if (sb != null && sb.length() > 0 && !sb.toString().equals("General")) // Excel has no default pattern, except General
            {
                String s = StringUtils2.setStyleValue(sb.toString(), "tt", "a");
                sdf.applyPattern(s);
            }
            dateFormatCache.put(key, sdf);
        } else sdf = dateFormatCache.get(key);
        // A backslash is not a pattern letter, so SimpleDateFormat prints it; removing it leaves
        // only the escaped character.
        return sdf.format(date).replace("\\", ""); // drop backslashes left in the output
    }

    /** True if the next letter other than 'm' at or after index is 's'. */
    private static boolean beforeSeconds(StringBuilder sb, int index) {
        // Example: in "mm:ss" the ':' is not a letter and 's' follows, giving true so the m stays
        // minutes; in "mm/dd" the 'd' gives false.
        for (int i = index; i < sb.length(); i++) {
            char c = sb.charAt(i);
            if (c == 's')
                return true;
            if (c != 'm' && Character.isLetter(c))
                return false;
        }
        return false;
    }

    private static String stripBrackets(String s) {
        // Removes each [..] part using the first '[' and the first ']', recursing until none are
        // left: "[$-409]h:mm" gives "h:mm" and "0[Red]x" gives "0x". Brackets are expected in
        // order and not nested.
        int firstBracket = s.indexOf('[');
	    int secondBracket = s.indexOf(']');
	    if (firstBracket == -1 || secondBracket == -1)
		    return s;
	    if (firstBracket == 0)
		    return stripBrackets(s.substring(secondBracket + 1));
	    else
		    return (secondBracket >= s.length() - 1) ? stripBrackets(s.substring(0, firstBracket)) :
				    stripBrackets(s.substring(0, firstBracket) + s.substring(secondBracket + 1));
    }

    /**
     * Formats a number with a single Excel digit pattern.
     *
     * @param form   the digit pattern
     * @param dValue the number to format
     * @param locale the locale to use
     * @return the formatted number
     */
    private static String formatPattern(String form, Number dValue, Locale locale) {
        try {
            // In Excel each trailing comma scales the value by a thousand; here it is removed and
            // the value goes through NumberUtil.divide with 1000.
            while (form.endsWith(",")) {
                form = form.substring(0, form.length() - 1);
                dValue = net.evsavo.util.number.NumberUtil.divide(dValue, 1000);
            }
            boolean exponential = false;
            boolean fraction = false;
            int leadingZeros = 0;
            int leadingHashes = 0;
            int trailingZeros = 0;
            int trailingHashes = 0;
            int dec = 0;
            int numDiv3s = 0;
            int multiplier = 1;
            String exponent = "";
            int exponentDigits = 0;
            int groupingSize = 0;
            boolean isPercent = false;
            boolean leading = true;
            boolean isIntegerSep = false;
            // One pass counts what the later routes need: dec counts placeholders after '.' or
            // '/', trailingZeros the 0s after '.', numDiv3s the commas after '.' or '/', and
            // exponent collects E with its sign. Example "0.00E+00": dec 2, trailingZeros 2,
            // exponent "E+", exponentDigits 2.
            for (int i = 0; i < form.length(); i++) {
                switch (form.charAt(i)) {
                    case 'E':
                    case 'e':
                        exponent += form.charAt(i);
                        exponential = true;
                        break;

                    case '-':
                    case '+':
                        if (exponential) {
                            exponent += form.charAt(i);
                        }
                        break;

                    case ',':
                        // before the decimal point a grouping separator, after it a division by 1000
                        if (leading) {
                            isIntegerSep = true;
                        } else
                            numDiv3s++;
                        break;

                    case '0':
                        if (exponential) {
                            exponentDigits++;
                        } else {
                            leadingZeros += (leading) ? 1 : 0;
                            trailingZeros += (leading) ? 0 : 1;
                        }
                        if (!exponential) {
                            if (leading && isIntegerSep)
                                groupingSize++;
                            else if (!leading)
                                dec++;
                        }
                        break;

                    case '?':
                        leadingHashes += (leading) ? 1 : 0;
                        trailingHashes += (leading) ? 0 : 1;
                        if (leading && isIntegerSep)
                            groupingSize++;
                        else if (!leading)
                            dec++;
                        break;

                    case '#':
                        if (leading && isIntegerSep)
                            groupingSize++;
                        else if (!leading)
                            dec++;
                        break;

                    case '/':
                        leading = false;
                        fraction = true;
                        break;

                    case '%':
                        //Percentages multiply the value by 100
                        isPercent = true;
                        multiplier *= 100;
                        break;

                    case '.':
                        leading = false;
                        break;

                    default:
                        break;
                }
            }

            // Plain numbers go to the shared locale DecimalFormat, which handles grouping commas,
            // '%' and zero padding itself; applyPattern runs before each use because the instance
            // is shared.
            if (!exponential && !fraction) { //It is not an exponetial not a fraction (it's a number)
                DecimalFormat decimalFormat = decimalFormat(locale);
                decimalFormat.applyPattern(form);
                String numberString = decimalFormat.format(dValue);

                // Match Excel: a zero value shows no leading 0 when the integer part of the pattern ends in '#'
                boolean excelMatch = false;
                // Example: "#,###" on 0 gives 0 from DecimalFormat, trimmed to an empty string,
                // while "#,##0" keeps the 0.
                if (dValue.doubleValue() == 0) {
                    int idxDecPoint = form.indexOf('.');
                    Diagnostics.throwIfDebugWhen(idxDecPoint == 0); // the format is not expected to start with a dec point
                    if (idxDecPoint == 0)
                        excelMatch = false;
                    else {
                        if (idxDecPoint == -1)
                            excelMatch = (form.charAt(form.length() - 1) == '#');
                        else
                            excelMatch = (form.charAt(idxDecPoint - 1) == '#');
                    }
                    if (excelMatch && numberString.startsWith("0"))
                        numberString = numberString.substring(1);
                }
                return numberString;
            }

            if (exponential) {
                final DecimalFormat decimalFormat = decimalFormat(locale);
                StringBuilder strippedForm = new StringBuilder(form);
                // DecimalFormat does not accept a '+' after the exponent sign
                int index = strippedForm.toString().indexOf("E+");
                // Only the first E+ and the first e+ lose their '+'.
                if (index != -1)
                    strippedForm.deleteCharAt(index + 1);
                index = strippedForm.toString().indexOf("e+");
                if (index != -1)
                    strippedForm.deleteCharAt(index + 1);
                // "E-" shows only a negative exponent's sign.
                boolean minusOnly = strippedForm.toString().toUpperCase().indexOf("E-") != -1;
                // minusOnly remembers E- so the '+' added below is left out; the '-' itself is
                // removed before applyPattern.
                if (minusOnly)
                    strippedForm.deleteCharAt(strippedForm.toString().toUpperCase().indexOf("E-") + 1);
                decimalFormat.applyPattern(strippedForm.toString());
                StringBuilder decimal = new StringBuilder(decimalFormat.format(dValue));
                index = decimal.toString().indexOf('E');
                int decimalPointIndex = decimal.toString().indexOf('.');
                /*
                 * If the number of digits between the decimal point and the exponent is outside the
                 * pattern's range, format again with a fixed number of fraction digits and insert
                 * that mantissa into the result.
                 */
                if (index != -1 && decimalPointIndex != -1 && decimalPointIndex < index) {
                    // The count of digits between '.' and 'E' in the first result is checked
                    // against dec, the most fraction places allowed, and trailingZeros, the
                    // fewest.
                    int wantedDigitsOnTheLeft = index - decimalPointIndex - 1;
                    if (wantedDigitsOnTheLeft > dec || wantedDigitsOnTheLeft < trailingZeros) {
                        // The rebuilt pattern has as many 0s before '.' as the first result had
                        // characters there, exactly dec after it, and E0. Only its mantissa is
                        // used, with its '.' moved to where the first result had it, and the first
                        // result's exponent is kept.
                        strippedForm.delete(0, strippedForm.length());
                        for (int i = 0; i < decimalPointIndex; i++)
                            strippedForm.append('0');
                        strippedForm.append('.');
                        for (int i = 0; i < dec; i++)
                            strippedForm.append('0');
                        strippedForm.append("E0");

                        decimalFormat.applyPattern(strippedForm.toString());
                        StringBuilder decimal2 = new StringBuilder(decimalFormat.format(dValue));
                        Diagnostics.throwIfDebugWhen(decimal2.toString().indexOf('.') != decimal.toString().indexOf('.'));
                        decimal2.deleteCharAt(decimal2.toString().indexOf('.'));
                        decimal2.insert(decimal.toString().indexOf('.'), '.');
                        decimal.delete(0, decimal.toString().indexOf('E'));
                        decimal.insert(0, decimal2.substring(0, decimal2.toString().indexOf('E')));
                    }
                }

                // Every non-negative exponent gets '+', whether or not the pattern had "E+", but not
                // with "E-". "0.00E+00" on 12345 gives "1.23E04", then "1.23E+04". Negative
                // exponents already carry '-'.
                index = decimal.toString().indexOf('E');
                if (!minusOnly && index != -1 && index < decimal.length() - 1) {
                    char afterExponent = decimal.charAt(index + 1);
                    if (Character.isDigit(afterExponent))
                        decimal.insert(index + 1, '+');
                }
                return decimal.toString();
            }

            // Fraction below:
            boolean longValue = (dValue instanceof Long);
            // Fractions apply '%' and commas after '.' or '/' by hand; Long values keep integer
            // arithmetic, so the division truncates.
            if (multiplier != 1) {
                dValue = (longValue) ? (Number) new Long(dValue.longValue() * multiplier) :
                        (Number) new Double(dValue.doubleValue() * multiplier);
            }
            if (numDiv3s != 0) {
                dValue = (longValue) ? (Number) new Long(dValue.longValue() / (long) Math.pow(1000,
                        numDiv3s)) :
                        (Number) new Double(dValue.doubleValue() / Math.pow(1000, numDiv3s));
            }

            // Only the fractional part of the magnitude is shown: 3.75 and -3.75 give 0.75.
            double abs = Math.abs(dValue.doubleValue()) - Math.floor(Math.abs(dValue.doubleValue()));

            // A whole number, 0 included, prints "0/0".
            if (abs == 0)
                return "0/0";
            String afterBar = form.substring(form.indexOf('/') + 1);
            // A digit right after '/' sets a fixed denominator: "?/8" on 3.75 rounds 0.75 * 8 to 6
            // and prints 6/8, and "?/16" on 0.3 rounds 4.8 to 5/16.
            if (Character.isDigit(afterBar.charAt(0))) {
                int denominator = Integer.parseInt(afterBar);
                int numerator = (int) Math.round((abs * denominator));
                return (Integer.toString(numerator)) + '/' + Integer.toString(denominator);
            } else {
                // With '?' or '#' after the bar, the placeholder count dec goes to
                // Fraction.fromDouble.
                Fraction approx = Fraction.fromDouble(abs, dec);
                return (Integer.toString(approx.getNumerator())) + '/' + Integer.toString(approx.getDenominator());
            }
        } catch (Exception e) {
            // Any failure while formatting is logged, and the value's toString is returned after
            // any trailing-comma division already applied.
            logger.warn("Could not format with pattern: " + form + ", number: " + dValue + ", locale: " + locale, e);
            return dValue.toString();
        }
    }

    /**
     * Returns the locale's cached DecimalFormat, creating it on first use; callers apply their own
     * pattern, so the pattern it last held does not matter.
     */
    private static DecimalFormat decimalFormat(Locale locale) {
        DecimalFormat decimalFormat = localeFormatCache.get(locale);
        if (decimalFormat != null)
            return decimalFormat;
        decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(locale);
        localeFormatCache.put(locale, decimalFormat);
        return decimalFormat;
    }
}
