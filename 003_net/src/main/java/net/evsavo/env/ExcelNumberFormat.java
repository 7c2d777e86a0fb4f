/*
 * Formats values for display using spreadsheet-style format codes and returns the text, plus a
 * font colour when the code names one, as a NumberFormatter.Display. format splits a code into up
 * to four semicolon sections and picks one by the value's type and sign: dates go to formatDate,
 * and numbers go to formatValue. formatValue either uses a cached DecimalFormat, fills digits into
 * a code with two digit runs, or walks the code, sending number runs to formatByPattern and date
 * codes through toDate to formatDate, which rewrites them as a SimpleDateFormat pattern. Two
 * static maps of at most 15 entries keep DecimalFormats between calls, one keyed by pattern and
 * one by locale.
 */
package net.evsavo.env;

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
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.evsavo.document.RgbColor;

import org.apache.log4j.Logger;

public class ExcelNumberFormat {
    /**
     * Access-ordered map (third constructor argument true), so removeEldestEntry drops the least
     * recently used entry once a sixteenth is added. Keys are pattern strings; each pattern keeps
     * one DecimalFormatCache whatever its locale, so formatting the same pattern in another locale
     * overwrites the entry.
     */
    private static Map formatCache = new LinkedHashMap(101, 0.75f, true) {
        @Override
        public boolean removeEldestEntry(Map.Entry eldest) {
            return size() > 15;
        }
    };

    /**
     * Same eviction rule as formatCache, but keyed by Locale. It holds one shared DecimalFormat
     * per locale.
     */
    private static Map decimalFormats = new LinkedHashMap(101, 0.75f, true) {
        @Override
        public boolean removeEldestEntry(Map.Entry eldest) {
            return size() > 15;
        }
    };

    private static Logger LOG = Logger.getLogger(ExcelNumberFormat.class);

    private ExcelNumberFormat() {
    }

    /**
     * Parses with the default locale's NumberFormat, not a caller's locale; NumberFormat.parse
     * reads a number from the start of the string and throws ParseException when none is there.
     */
    public static Number parseNumber(String src) throws ParseException {
        return NumberFormat.getInstance().parse(src);
    }

    /**
     * The section is chosen by value: dates use the first section, other non-numbers the fourth,
     * and numbers the first, second or third by sign. Example: pattern "#,##0;(#,##0)" with -5
     * selects "(#,##0)", negates to 5 and gives "(5)".
     */
    public static net.evsavo.util.NumberFormatter.Display format(String pattern, Object value, Locale locale) {
        int parts;
        Number number;

        // A missing or "General" code is replaced by the report's default number or date pattern
        // for the locale; any other value is shown with toString.
        if ((pattern == null) || (pattern.length() == 0) || pattern.equals("General")) {
            if (value instanceof Number)
                pattern = net.evsavo.xmlreport.EvsavoReports.getFormatNumber(locale);
            else if ((value instanceof Date) || (value instanceof Calendar))
                pattern = net.evsavo.xmlreport.EvsavoReports.getFormatDate(locale);
            else
                return new net.evsavo.util.NumberFormatter.Display(value.toString());
        }

        String[] vals = new String[4];
        // Empty sections are kept in place, so parts counts the sections given. Missing negative
        // and zero sections default to the first section, and the text section to "General".
        String[] sections = pattern.split(";", -1);
        parts = Math.min(sections.length, 4);
        System.arraycopy(sections, 0, vals, 0, parts);
        for (int j = 0; j < 4; ++j) {
            if (vals[j] == null)
                vals[j] = ((j == 1) || (j == 2)) ? vals[0] : "General";
        }

        // A Calendar is reduced to its Date so it takes the date branch.
        if (value instanceof Calendar)
            value = ((Calendar) value).getTime();
        if ((value instanceof Date) && parts > 0)
            return new net.evsavo.util.NumberFormatter.Display(formatDate(vals[0], (Date) value, locale));
        else if (!(value instanceof Number)) {
            // Without a fourth section there is no text format, so the value is shown as is.
            if (parts < 4)
                return new net.evsavo.util.NumberFormatter.Display(value.toString());

            StringBuffer sb = new StringBuffer();
            for (int j = 0; j < vals[3].length(); ++j) {
                switch (vals[3].charAt(j)) {
                    case '_':
                    case '*':
                    /*note: asterisk handling is wrong - needs to repeat */
                        sb.append(' ');
                        // '_' and '*' consume the character after them, and that pair becomes one
                        // space.
                        ++j;
                        continue;
                    case '@':
                        sb.append(value);
                        continue;
                    default:
                        sb.append(vals[3].charAt(j));
                }
            }
            return new net.evsavo.util.NumberFormatter.Display(sb.toString());
        }

        String pat;
        number = (Number) value;
        // The sign test uses the float value, so zero picks the third section only when at least
        // three sections were given.
        float numVal = number.floatValue();
        if (numVal == 0) {
            if (parts >= 3 )
                pat = vals[2];
            else
                pat = vals[0];
        } else if (numVal < 0) {
            // The negative section supplies its own sign or brackets, so the value is made
            // positive first; otherwise DecimalFormat would add a second minus sign.
            if (parts >= 2 ) {
                // need a number with -value.
                pat = vals[1];
                if (number instanceof Integer) {
                    DebugTrace.trace();
                    number = new Integer(-((Integer) number).intValue());
                } else if (number instanceof Double)
                    number = new Double(-((Double) number).doubleValue());
                else if (number instanceof BigDecimal) {
                    DebugTrace.trace();
                    number = ((BigDecimal) number).negate();
                } else if (number instanceof BigInteger) {
                    DebugTrace.trace();
                    number = ((BigInteger) number).negate();
                } else if (number instanceof Long) {
                    DebugTrace.trace();
                    number = new Long(-((Long) number).longValue());
                } else if (number instanceof java.lang.Short) {
                    DebugTrace.trace();
                    // Unary minus on a short or byte yields an int, so these are negated into
                    // Integer values.
                    number = new Integer(-((Short) number).shortValue());
                } else if (number instanceof java.lang.Byte) {
                    DebugTrace.trace();
                    number = new Integer(-((Byte) number).byteValue());
                } else if (number instanceof java.lang.Float) {
                    DebugTrace.trace();
                    number = new Float(-((Float) number).floatValue());
                } else {
                    DebugTrace.trace();
                    number = new Double(-number.doubleValue());
                }
            } else
                pat = vals[0];
        } else {
            pat = vals[0];
        }

        return formatValue(pat, number, locale);
    }

    /**
     * Rewrites a code for Java formatters: double quotes become apostrophes, the '+' after E is
     * dropped, "AM/PM" becomes "a" and bracketed parts are removed. Example: "[Red]0.00E+00"
     * becomes "0.00E00".
     */
    public static String normalizePattern(String pattern) {
        // transform the various pattern formats into one we think we understand
        String replPat = pattern.replace('"', '\'').replace("E+", "E").replace("e+", "e").replace("AM/PM", "a");
        int hoursPos = replPat.indexOf('h');
        if (hoursPos != -1) {
            // Every "m" before the first "h" is treated as a month.
            DebugTrace.trace();
            replPat = replPat.substring(0, hoursPos).replace('m', 'M') + replPat.substring(hoursPos);
        }
        // remove color and the like.
        for (int startPos = replPat.indexOf('['); startPos != -1; startPos = replPat.indexOf('[')) {
            DebugTrace.trace();
            int endPos = replPat.indexOf(']', startPos);
            // if unclosed, just leave it.
            if (endPos == -1)
                break;
            // Splicing out one bracket pair; the loop then searches again from the start for the
            // next '['.
            replPat = replPat.substring(0, startPos) + replPat.substring(endPos + 1);
        }
        return replPat;
    }

    /**
     * Tries three ways in turn: a pattern made only of digit codes goes straight to a cached
     * DecimalFormat; a code with two separate digit runs gets digits filled in place; anything
     * else is walked character by character.
     */
    public static net.evsavo.util.NumberFormatter.Display formatValue(String pattern, Number value, Locale locale) {
        // see if pattern is only #, 0, ., , and % (an empty section, which shows nothing, is not)
        boolean justNumbers = pattern.length() > 0;
        for (int i = 0; i < pattern.length(); ++i) {
            if ("#0.,%".indexOf(pattern.charAt(i)) == -1) {
                justNumbers = false;
                break;
            }
        }

        if (justNumbers) {
            try {
                // A hit is used only when it was built for the same locale; otherwise a new
                // DecimalFormat is built and replaces it.
                DecimalFormatCache df = (DecimalFormatCache) formatCache.get(pattern);
                if ((df != null) && df.locale.equals(locale))
                    return new net.evsavo.util.NumberFormatter.Display(df.format.format(value), null);
                NumberFormat numberFormat = NumberFormat.getInstance(locale);
                // If the locale's NumberFormat is not a DecimalFormat, or applyPattern or format
                // throws, the general walk below handles the pattern.
                if (numberFormat instanceof DecimalFormat) {
                    DecimalFormat format = (DecimalFormat) numberFormat;
                    // applyPattern, as in formatByPattern, always reads '.' as decimal and ','
                    // as grouping; the locale supplies the output separators.
                    format.applyPattern(pattern);
                    formatCache.put(pattern, new DecimalFormatCache(format, locale));
                    return new net.evsavo.util.NumberFormatter.Display(format.format(value), null);
                }
            } catch (Exception ex) {
                // on to the old way...
            }
        }

        // just strings and format characters: #,#0.00E+00
        int mode = 0;
        boolean hasBracket = false;
        boolean quoted = false;
        // mode 0 means no digit code yet, 1 inside the first run of digit codes, 2 after that run,
        // and 3 a second run was found. Quoted text and bracketed parts are skipped. Example:
        // "000-00-0000" reaches mode 3 at the first '0' after the '-'.
        for (int i = 0; i < pattern.length(); ++i) {
            char ch = pattern.charAt(i);
            boolean goodChar = (ch == '0') || (ch == '#') || (ch == '.') || (ch == ',') || (ch == 'E') || (ch == '+')
                    || ((ch == '-') && (i > 0) && (pattern.charAt(i - 1) == 'E'));
            if (quoted == false) {
                if (ch == '[')
                    hasBracket = true;
                if (hasBracket && (ch == ']')) {
                    hasBracket = false;
                    continue;
                } else if (hasBracket)
                    continue;
            }
            if (quoted && (ch == '\"'))
                quoted = false;
            else if (ch == '\"')
                quoted = true;
            else if (quoted == false)  // already have mode, just keep skipping till end
            {
                if ((mode != 0) || goodChar) {
                    if ((mode == 0) && goodChar)
                        mode = 1;
                    else if ((mode == 1) && goodChar)
                        continue;
                    else if ((mode == 1) && (goodChar == false))
                        mode = 2;
                    else if ((mode == 2) && (goodChar == false))
                        continue;
                    else {
                        mode = 3;
                        break;
                    }
                }
            }
        }

        // Digits of the long value are placed from the right into each '0' or '#'. Example:
        // 123456789 with "000-00-0000" gives "123-45-6789". Any fraction is dropped.
        if (mode == 3) {
			/* no fractions and other weird stuff */
            String numberStr = Long.toString(value.longValue());
            int ptr = numberStr.length() - 1;
            StringBuffer sb = new StringBuffer();
            for (int i = pattern.length() - 1; i >= 0; --i)   // insert numbers in reverse order
            {
                char ch = pattern.charAt(i);
                switch (ch) {
                    case '0':
                        // A '0' with no digits left shows "0", a '#' shows nothing, and digits
                        // beyond the leftmost placeholder are not shown.
                        sb.insert(0, (ptr >= 0) ? numberStr.charAt(ptr) : '0');
                        --ptr;
                        break;
                    case '#':
                        if (ptr >= 0)
                            sb.insert(0, numberStr.charAt(ptr));
                        --ptr;
                        break;
                    default:
                        sb.insert(0, pattern.charAt(i));
                }
            }
            return new net.evsavo.util.NumberFormatter.Display(sb.toString(), null);
        }

        // sb collects the shown text, numBuf the current run of number codes, and pripBuf a date
        // pattern made of the date codes and literal text, used if the code turns out to be a
        // date.
        java.awt.Color fontColor = null;
        StringBuffer sb = new StringBuffer();
        StringBuffer numBuf = new StringBuffer();
        StringBuffer pripBuf = new StringBuffer();
        boolean isFraction = (pattern.indexOf('/') != -1);
        boolean inFrac = false;
        quoted = false;
        boolean hasDate = false;
        int i = 0;
        while (i < pattern.length()) {
            char ch = pattern.charAt(i);
            char nxt = i < pattern.length() - 1 ? pattern.charAt(i + 1) : 0;
            if (quoted) {
                if (ch == '\"') {
                    quoted = ! quoted;
                    pripBuf.append('\'');
                } else {
                    sb.append(ch);
                    pripBuf.append(ch);
                }
            } else {
                boolean is1E = ((ch == 'E') || (ch == 'e')) && ((nxt == '-') || (nxt == '+'));
                // '0', '#' and '?' start or extend a run; ',', '.', '%', '/' and E followed by a
                // sign only extend one; plain digits count only after '/' for fixed denominators.
                // Once a date code is seen no run is started.
                if (! hasDate && ((ch == '0') || (ch == '#') || (ch == '?') || (inFrac && Character.isDigit(ch)) || ((numBuf.length() > 0)
                        && ((ch == ',') || (ch == '.') || (ch == '%') || (ch == '/') || is1E)))) {
                    numBuf.append(ch);
                    if (ch == '/')
                        inFrac = true;
                    if (is1E) {
                        numBuf.append(nxt);
                        ++i;
                    }
                    ++i;
                    continue;
                } else {
                    inFrac = false;
                    /* format what is in numBuf here. */
                    if (numBuf.length() > 0) {
                        // In a fraction code a run that ends before the last one shows the whole
                        // part, rounded toward zero. Example: "# ?/8" with 2.75 formats "#" with
                        // 2.0 giving "2", then " ", then "?/8" giving "6/8".
                        Number v2 = ((! isFraction) || (value instanceof Long)) ? value : (
                                (value.doubleValue() >= 0) ? ((Number) new Double(Math.floor(value.doubleValue()))) : (
                                        (Number) new Double(Math.ceil(value.doubleValue()))));
                        sb.append(formatByPattern(numBuf.toString(), v2, locale));
                        numBuf.delete(0, numBuf.length());
                    }
                }

                // Quote marks become apostrophes in pripBuf because SimpleDateFormat quotes
                // literals with apostrophes.
                if (ch == '\"') {
                    quoted = ! quoted;
                    pripBuf.append('\'');
                } else if (ch == '@') {
                    // '@' inserts the value and also skips the character after it.
                    sb.append(value.toString());
                    ++i;  // skip next char
                } else if (ch == '\\') {
                    sb.append(nxt);
                    pripBuf.append(nxt);
                    ++i;  // skip next char
                } else if (ch == '*') {
                    sb.append(' ');
                    pripBuf.append(' ');
                    ++i;  // skip next char
                } else if (ch == '_') {
                    sb.append(' ');
                    pripBuf.append(' ');
                    ++i;  // skip next char
                } else if (ch == '$')
                    sb.append(Objects.toString(LocaleText.getCurrencySymbol(locale), "$"));
                else {
                    if (ch == '[') {
                        int endPos = pattern.indexOf(']', i);
                        if (endPos != -1) {
                            String colorName = pattern.substring(i + 1, endPos);
                            // elapsed hours stay an hour field
                            if (colorName.equals("h") || colorName.equals("hh")) {
                                pripBuf.append(colorName);
                                hasDate = true;
                            }
                            // The bracket text is matched against NumberFormatter.colorNames and
                            // the colour at the same index is kept; the whole bracket is then
                            // skipped.
                            for (int j = 0; j < net.evsavo.util.NumberFormatter.colorNames.length; ++j)
                                if (colorName.equals(net.evsavo.util.NumberFormatter.colorNames[j])) {
                                    fontColor = net.evsavo.util.NumberFormatter.colors[j];
                                    break;
                                }
                            i = endPos + 1;
                            continue;
                        }
                        DebugTrace.trace();
                    }
                    // After the first date letter every later unquoted character goes only into
                    // pripBuf, so it is used only if the date pattern replaces sb.
                    if ((ch == 'm') || (ch == 'd') || (ch == 'y') || (ch == 'h') || (ch == 's') || hasDate) {
                        pripBuf.append(ch);
                        hasDate = true;
                        /* will all be caught at the end */
                    } else {
                        sb.append(ch);
                        pripBuf.append(ch);
                    }
                }
            }

            ++i;
        }

        // The last run is formatted with the full value. Only when there is no pending run and a
        // date code was seen is sb replaced by the value read as a serial date.
        if (numBuf.length() > 0) {
            sb.append(formatByPattern(numBuf.toString(), value, locale));
        } else if (hasDate)
            sb = new StringBuffer(formatDateFromNumber(pripBuf.toString(), value, locale));

        return new net.evsavo.util.NumberFormatter.Display(sb.toString(), fontColor);
    }

    /**
     * Converts a date to a serial day count with the time of day as a fraction. Example:
     * 2000-01-01 gives 100*365 + 99/4 (24) + 1 + 1 = 36526, and noon adds 43200/86400 = 0.5.
     */
    public static double toSerialNumber(Date date) {
        Calendar c = new GregorianCalendar();
        c.setTime(date);
        int year = c.get(Calendar.YEAR);
        return (year - 1900) * 365 + ((year - 1 - 1900) / 4) + c.get(Calendar.DAY_OF_YEAR) + 1 +
                ((c.get(Calendar.HOUR_OF_DAY) * 60 * 60 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND)) / (double) (24 * 60 * 60));
    }

    /**
     * Inverse of toSerialNumber. Adding serial-2 days to 1900-01-01 gives 36526 -> 2000-01-01. The
     * time of day comes from the fractional part, rounded to whole seconds (0.5 -> 43200 s).
     */
    public static Date toDate(Number serialNumber) {
        // Midnight on 1900-01-01 in the default time zone, so the result is local time.
        Calendar c = new GregorianCalendar(1900, 0, 1);
        //add days
        c.add(Calendar.DAY_OF_MONTH, serialNumber.intValue() - 2);
        //add seconds
        c.add(Calendar.SECOND, (int) Math.round((serialNumber.doubleValue() - serialNumber.intValue()) * 24 * 60 * 60));

        return c.getTime();
    }

    /**
     * Serial numbers above 3650000 give "#NUM!" instead of a date.
     */
    public static String formatDateFromNumber(String pattern, Number serialNumber, Locale locale) {
        if (serialNumber.longValue() > 3650000L)
            return "#NUM!";
        return ExcelNumberFormat.formatDate(pattern, toDate(serialNumber), locale);
    }

    /**
     * Elapsed hours ([h], [hh]) become hours, then brackets are removed so locale codes never reach
     * SimpleDateFormat.
     * Only the first "AM/PM" becomes 'a'; without it h is the 24-hour H. An empty or "General"
     * pattern keeps the locale's SHORT date and time format.
     */
    public static String formatDate(String pattern, Date date, Locale locale) {
        String javaPattern = removeBracketedSections(pattern.replace("[hh]", "hh").replace("[h]", "h")).replace('"', '\'');
        // A backslash outside quotes makes the next character literal: "\o\f" becomes 'of'.
        StringBuilder buf = new StringBuilder();
        boolean quoted = false, escaped = false;
        for (int k = 0; k < javaPattern.length(); k++) {
            char ch = javaPattern.charAt(k);
            if (ch == '\'')
                quoted = !quoted;
            if (quoted || (ch != '\\') || (k + 1 == javaPattern.length())) {
                buf.append(ch);
                escaped = false;
                continue;
            }
            // A backslash right after another escaped character reopens the last quoted run by
            // removing its closing apostrophe, so consecutive escapes stay one literal.
            if (escaped)
                buf.setLength(buf.length() - 1);
            else
                buf.append('\'');
            buf.append(javaPattern.charAt(++k)).append('\'');
            escaped = true;
        }
        // Excel uses "m" for both month and minute. Every unquoted "m" before the first
        // hour code is treated as a month and becomes Java's "M", unless the next other
        // letter is s, as in "mm:ss".
        boolean inQuote = false;
        for (int i = 0; i < buf.length(); i++) {
            char aChar = buf.charAt(i);
            if ((aChar == 'h') || (aChar == 'H'))
                break;

            if (aChar == '\'')
                inQuote = !inQuote;
            else if ((!inQuote) && (aChar == 'm') && !beforeSeconds(buf, i))
                buf.setCharAt(i, 'M');
        }
        int i;
        // Only the first "AM/PM" is replaced, at the same position.
        if ((i = buf.toString().indexOf("AM/PM")) != -1) {
            buf.delete(i, i + 5);
            buf.insert(i, 'a');
        } else if (buf.indexOf("tt") == -1) {
            // Without AM/PM Excel's hour is the 24-hour one, Java's "H".
            inQuote = false;
            for (int j = 0; j < buf.length(); j++) {
                if ((buf.charAt(j) == '\'') || (buf.charAt(j) == '"'))
                    inQuote = !inQuote;
                else if ((!inQuote) && (buf.charAt(j) == 'h'))
                    buf.setCharAt(j, 'H');
            }
        }

        // Starts from the locale's SHORT date and time format, kept when the rewritten pattern is
        // empty or "General".
        SimpleDateFormat formatter = (SimpleDateFormat) DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
        // "dddd" is mapped before "ddd", which it contains, so full day names become "EEEE".
        if ((buf != null) && (buf.length() > 0) && (! buf.toString().equals("General")))
            formatter.applyPattern(net.evsavo.util.TextUtil.replaceAllLiteral(net.evsavo.util.TextUtil.replaceAllLiteral(
                    net.evsavo.util.TextUtil.replaceAllLiteral(buf.toString(), "tt", "a"), "dddd", "EEEE"), "ddd", "EEE"));
        return formatter.format(date);
    }

    /**
     * True if the next letter other than 'm' at or after index is 's'.
     */
    private static boolean beforeSeconds(StringBuilder buf, int index) {
        for (int i = index; i < buf.length(); i++) {
            char ch = buf.charAt(i);
            if (ch == 's')
                return true;
            // Example: in "mm/dd" the search reaches 'd' before any 's', so that "m" becomes a
            // month.
            if ((ch != 'm') && Character.isLetter(ch))
                return false;
        }
        return false;
    }

    /**
     * Works on the first '[' and the first ']' and recurses until one is missing. Example:
     * "[Red]0.00" becomes "0.00".
     */
    public static String removeBracketedSections(String code) {
        int start = code.indexOf('[');
        int end = code.indexOf(']');
        if ((start == -1) || (end == -1))
            return code;
        if (start == 0)
            return removeBracketedSections(code.substring(end + 1));
        else if (end >= code.length() - 1)
            return removeBracketedSections(code.substring(0, start));

        return removeBracketedSections(code.substring(0, start) + code.substring(end + 1));
    }

    /**
     * Formats one run of number codes. Codes without E or '/' go to DecimalFormat, scientific
     * codes are adjusted around DecimalFormat, and fraction codes are computed here.
     */
    public static String formatByPattern(String pattern, Number num, Locale locale) {
        try {
            // Each trailing comma divides the value by 1000: 1234567 with "#,##0," gives "1,235".
            for (; pattern.endsWith(","); pattern = pattern.substring(0, pattern.length() - 1))
                num = new Double(num.doubleValue() / 1000);
            int zerosLeft = 0;
            int poundsLeft = 0;
            int zerosRight = 0;
            int qRight = 0;
            int poundsRight = 0;
            int zerosEtc = 0;
            int denomMultiplier = 1;
            int percentMultiplier = 1;
            boolean percent = false;
            String E = "";
            int zeroE = 0;
            int numberChars = 0;
            boolean hasFraction = false;
            boolean hasDecimal = true;
            boolean hasComma = false;
            boolean hasE = false;
            // poundsRight counts every '0', '#' and '?' after the point or slash and zerosRight
            // only the '0's; these two decide the digit count of scientific and fraction results.
            for (int i = 0; i < pattern.length(); ++i) {
                char ch = pattern.charAt(i);
                switch (ch) {
                    case '0':
                        if (hasE) {
                            ++zeroE;
                            continue;
                        }
                        zerosLeft += (hasDecimal) ? 1 : 0;
                        zerosRight += (hasDecimal) ? 0 : 1;
                        zerosEtc += (hasDecimal && hasComma) ? 1 : 0;
                        poundsRight += (hasDecimal) ? 0 : 1;
                        break;
                    case '+':
                    case '-':
                        if (hasE)
                            E += pattern.charAt(i);
                        break;
                    case '#':
                        zerosEtc += (hasDecimal && hasComma) ? 1 : 0;
                        poundsRight += (hasDecimal) ? 0 : 1;
                        break;
                    case '?':
                        poundsLeft += (hasDecimal) ? 1 : 0;
                        qRight += (hasDecimal) ? 0 : 1;
                        poundsRight += (hasDecimal) ? 0 : 1;
                        zerosEtc += (hasDecimal && hasComma) ? 1 : 0;
                        break;
                    case '.':
                        hasDecimal = false;
                        break;
                    case ',':
                        if (hasDecimal)
                            hasComma = true;
                        else
                            denomMultiplier *= 1000;
                        break;
                    case '/':
                        hasDecimal = false;
                        hasFraction = true;
                        break;
                    case '%':
                        percent = true;
                        percentMultiplier *= 100;
                        break;
                    case 'e':
                    case 'E':
                        E += pattern.charAt(i);
                        hasE = true;
                        break;
                    default:
                        break;
                }
            }

            if ((hasE == false) && (hasFraction == false)) {
                DecimalFormat format = getDecimalFormat(locale);
                format.applyPattern(pattern);
                String result = format.format(num);
                // For zero, a leading "0" is dropped when the digit code before the point, or the
                // last code if there is none, is '#'. Example: "#" with 0 gives "0" from
                // DecimalFormat, then "".
                if (num.doubleValue() == 0) {
                    int posd = pattern.indexOf('.');
                    DebugTrace.traceIf(posd == 0);
                    boolean stripZero = ((posd != 0) && (((posd == -1) ? pattern.charAt(pattern.length() - 1) : pattern.charAt(posd - 1)) == '#'));
                    if (stripZero && result.startsWith("0"))
                        return result.substring(1);
                }
                return result;
            } else if (hasE) {
                DecimalFormat format = getDecimalFormat(locale);
                StringBuilder goodPat = new StringBuilder(pattern);
                int index = goodPat.toString().indexOf("E+");
                if (index != -1)
                    goodPat.deleteCharAt(index + 1);
                index = goodPat.toString().indexOf("e+");
                if (index != -1)
                    goodPat.deleteCharAt(index + 1);
                // "E-" shows only a negative exponent's sign.
                boolean minusOnly = goodPat.toString().toUpperCase().indexOf("E-") != -1;
                if (minusOnly)
                    goodPat.deleteCharAt(goodPat.toString().toUpperCase().indexOf("E-") + 1);
                format.applyPattern(goodPat.toString());
                StringBuilder ret = new StringBuilder(format.format(num));
                int pose = ret.toString().indexOf('E');
                int posd = ret.toString().indexOf('.');
                if ((pose != -1) && (posd != -1) && (posd < pose)) {
					/* see if it would come out right if we dropped the format part and just use that"*/
                    int dlen = pose - posd - 1;
                    // If DecimalFormat showed fewer or more fraction digits than the code allows,
                    // the mantissa is rebuilt with exactly poundsRight digits and the first
                    // result's point position and exponent are kept.
                    if ((dlen > poundsRight) || (dlen < zerosRight)) {
						/* no - build new pattern using X.XXXe0, number of Xs before are integer length */
                        goodPat.delete(0, goodPat.length());
                        for (int i = 0; i < posd; ++i)
                            goodPat.append('0');
                        goodPat.append('.');
                        for (int i = 0; i < poundsRight; ++i)
                            goodPat.append('0');
                        goodPat.append("E0");
                        format.applyPattern(goodPat.toString());
                        StringBuilder twoeval = new StringBuilder(format.format(num));
                        DebugTrace.traceIf(twoeval.toString().indexOf('.') != ret.toString().indexOf('.'));
                        // now insert the decimal from the first one
                        twoeval.deleteCharAt(twoeval.toString().indexOf('.'));
                        twoeval.insert(ret.toString().indexOf('.'), '.');
                        // now put the mantissa of the second in front of the exponent of the first
                        ret.delete(0, ret.toString().indexOf('E'));
                        ret.insert(0, twoeval.substring(0, twoeval.toString().indexOf('E')));
                    }
                }
                index = ret.toString().indexOf('E');
                // A '+' is inserted only when the exponent starts with a digit, so a negative
                // exponent keeps its own minus.
                if (!minusOnly && (index != -1) && (index < ret.length() - 1) && Character.isDigit(ret.charAt(index + 1)))
                    ret.insert(index + 1, '+');
                return ret.toString();
            }

            // need to apply /.
            if (percentMultiplier != 1) {
                if (num instanceof Long)
                    num = new Long(num.longValue() * percentMultiplier);
                else
                    num = new Double(num.doubleValue() * percentMultiplier);
            }
            if (denomMultiplier != 1) {
                if (num instanceof Long)
                    num = new Long(num.longValue() / denomMultiplier);
                else
                    num = new Double(num.doubleValue() / denomMultiplier);
            }
            // Only the fractional part of the magnitude is shown, so 2.75 and -2.75 give 0.75. A
            // whole number always gives "0/0", whatever the pattern.
            double fvalue = Math.abs(num.doubleValue()) - Math.floor(Math.abs(num.doubleValue()));
            if (fvalue == 0.0)
                return "0/0";
            int loc = pattern.indexOf('/');
            String denomStr = pattern.substring(loc + 1);
            // A numeric denominator fixes the result. Example: "?/8" with 2.75 takes 0.75, rounds
            // 0.75*8 to 6 and gives "6/8".
            if (Character.isDigit(denomStr.charAt(0))) {
                int denomVal = Integer.parseInt(denomStr);
                int numVal = (int) Math.round(fvalue * denomVal);
                return Integer.toString(numVal) + '/' + Integer.toString(denomVal);
            } else {
                // Otherwise Fraction.fromDouble picks the fraction, given poundsRight from the
                // codes after the slash.
                net.evsavo.util.Fraction f = net.evsavo.util.Fraction.fromDouble(fvalue, poundsRight);
                return Integer.toString(f.getNumerator()) + '/' + Integer.toString(f.getDenominator());
            }
        } catch (Exception ex) {
            // On any failure the value is shown with toString, after any division by trailing
            // commas.
            LOG.warn("Could not format with pattern: " + pattern + ", number: " + num + ", locale: " + locale, ex);
            return num.toString();
        }
    }

    /**
     * Returns the one cached instance for the locale, creating it on first use. The same instance
     * is handed to every caller, which is why each caller applies its own pattern before
     * formatting.
     */
    private static DecimalFormat getDecimalFormat(Locale locale) {
        DecimalFormat format = (DecimalFormat) decimalFormats.get(locale);
        if (format != null)
            return format;

        format = (DecimalFormat) NumberFormat.getNumberInstance(locale);
        decimalFormats.put(locale, format);

        return format;
    }

    /**
     * Pairs a DecimalFormat with the locale it was built for, so formatValue reuses it only for
     * that locale.
     */
    private static class DecimalFormatCache {
        Locale locale;
        DecimalFormat format;

        private DecimalFormatCache(DecimalFormat format, Locale locale) {
            this.locale = locale;
            this.format = format;
        }
    }
}
