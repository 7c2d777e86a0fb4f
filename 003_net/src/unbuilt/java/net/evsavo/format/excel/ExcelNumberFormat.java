/*
 * Turns a number, or a date held as a Date, into display text that follows an Excel number format,
 * and returns it as a ScaleMath carrying the text and an optional color name. The constructor
 * splits the format at unquoted, unescaped semicolons and builds one Formatter per section. A
 * section becomes a DateFormatter when a date letter comes before any digit placeholder, and a
 * NumericFormatter otherwise; any leading [color] and [condition] is stripped first. format picks
 * a section from the section count, the value's sign and any conditions. A NumericFormatter
 * separates literal text from digit placeholders, formats the digits through RoundUpDecimalFormat,
 * which rounds halves away from zero first, and then puts the literal text back around the digits.
 */
package net.evsavo.format.excel;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import net.evsavo.env.ExcelDateConverter;
import net.evsavo.env.SystemWrapper;
import net.evsavo.util.TextUtil;

import org.apache.log4j.Logger;

/**
 * Parses an Excel number format and provides the capability to determine the
 * correct text representation of a number value. This class aims to be
 * compatible with Excel and quite similar to the <code>SimpleDateFormat</code>
 * and the <code> DecimalFormat</code> classes with respect to format strings.
 */
public class ExcelNumberFormat {
    /** The log4j logger. */
    public static Logger LOG = Logger.getLogger(net.evsavo.format.excel.ExcelNumberFormat.class);

    /** A list of color names which Excel supports */
    private static ArrayList COLOR_NAMES = new ArrayList();
    static {
        // Formatter.create compares bracket text with these names case-sensitively. A match
        // becomes the section's color and is passed on in the ScaleMath result; any other bracket
        // text is parsed as a condition.
        COLOR_NAMES.add("Black");
        COLOR_NAMES.add("Green");
        COLOR_NAMES.add("White");
        COLOR_NAMES.add("Blue");
        COLOR_NAMES.add("Magenta");
        COLOR_NAMES.add("Yellow");
        COLOR_NAMES.add("Cyan");
        COLOR_NAMES.add("Red");
    }

    /**
     * A list of characters which turns the rest of the format into text (which isn't
     * affected how digits are aligned).
     */
    private static ArrayList SPECIAL_CHARS = new ArrayList();
    static {
        // parsePattern copies each of these characters into the literal text it collects rather
        // than into the DecimalFormat pattern, so "$#,##0" keeps "$" as leading text. A comma
        // directly after one of them is also literal text, not a grouping separator.
        SPECIAL_CHARS.add("$");
        SPECIAL_CHARS.add("+");
        SPECIAL_CHARS.add("(");
        SPECIAL_CHARS.add(":");
        SPECIAL_CHARS.add("^");
        SPECIAL_CHARS.add("'");
        SPECIAL_CHARS.add("{");
        SPECIAL_CHARS.add("<");
        SPECIAL_CHARS.add("=");
        SPECIAL_CHARS.add("-");
        SPECIAL_CHARS.add("/");
        SPECIAL_CHARS.add(")");
        SPECIAL_CHARS.add("!");
        SPECIAL_CHARS.add("&");
        SPECIAL_CHARS.add("~");
        SPECIAL_CHARS.add("}");
        SPECIAL_CHARS.add(">");
        SPECIAL_CHARS.add(" ");
    }

    /**
     * Only read in the one-section case of format, where it makes the lone NumericFormatter stop
     * emitting spaces for '?' placeholders that received no digit.
     */
    private boolean alignmentDisabled = false;

    /**
     * Splits the given Excel number format into sections. Each section contains
     * the format for a particular type of number value.
     */
    private static ArrayList splitSections(String excelNumberFormat) {
        // Scans once and collects the text between semicolons. Backslash-escaped characters and
        // double-quoted runs are stepped over, so a semicolon inside them does not split the
        // format.
        ArrayList sections = new ArrayList();
        int startIdx = 0;
        for (int i = 0; i < excelNumberFormat.length(); i++) {
            char ch = excelNumberFormat.charAt(i);

            // Skips the escaped character, so an escaped ';' or '"' stays inside the current
            // section.
            if (ch == '\\')
                i++;
            else if (ch == '"') {
                // Moves past the opening quote and advances to the closing one; the outer loop's
                // increment then steps past it. With 0;"a;b";0 the sections are 0, "a;b" and 0.
                i++;
                for (ch = excelNumberFormat.charAt(i); ch != '"'; ch = excelNumberFormat
                        .charAt(i))
                    i++;
            } else if (ch == ';') {
                sections.add(excelNumberFormat.substring(startIdx, i));
                startIdx = i + 1;
            }
        }

        // The text after the last semicolon is always added, so an empty format yields one empty
        // section and a format ending in ';' yields a trailing empty section.
        sections.add(excelNumberFormat.substring(startIdx));
        return sections;
    }

    /**
     * Determines the type of the section.
     * 
     * @param section
     * @return A value for identifying the section type.
     */
    private static int sectionType(String section) {
        // Returns at the first decisive character: 0 for a numeric placeholder ('G' covers
        // General) and 1 for a date or time letter. So "0.00 d" is numeric and "d/m/yy 0" is a
        // date.
        for (int i = 0; i < section.length(); i++) {
            char ch = section.charAt(i);
            // Escaped and quoted characters are skipped, so letters inside quoted text do not mark
            // the section as a date.
            if (ch == '\\')
                i++;
            else if (ch == '"') {
                i++;
                for (ch = section.charAt(i); ch != '"'; ch = section.charAt(i))
                    i++;
            } else if (ch == 'G' || ch == '0' || ch == '#' || ch == '?')
                return 0;
            else if (ch == 'd' || ch == 'D' || ch == 'y' || ch == 'Y'
                    || ch == 'h' || ch == 'H' || ch == 'm' || ch == 'M'
                    || ch == 's' || ch == 'S')
                return 1;
        }

        // No placeholder or date letter was found, as in "@". create then falls back to a
        // NumericFormatter with no color and no condition.
        return 2;
    }

    private static boolean isSpecialChar(char ch) {
        // Wraps the char in a one-character String because SPECIAL_CHARS holds Strings and
        // contains compares with equals.
        return SPECIAL_CHARS.contains("" + ch);
    }

    /**
     * When true, a '%' in a numeric section multiplies the value by 100, as DecimalFormat does;
     * when false, the value is shown as given. parse hands the same setting to every section.
     */
    private boolean scalePercent = true;

    /**
     * Parses the given Excel number format and returns a new instance of this
     * class.
     */
    public ExcelNumberFormat(String excelNumberFormat) {
        // Field initializers run before this body, so formatters already exists and scalePercent
        // is already true when parse reads them.
        parse(excelNumberFormat);
    }

    public ExcelNumberFormat(String excelNumberFormat, boolean scalePercent) {
        // Must be assigned before parse, which hands the value to each Formatter it creates.
        this.scalePercent = scalePercent;
        parse(excelNumberFormat);
    }

    /**
     * Parses the given Excel number format.
     */
    private void parse(String excelNumberFormat) {
        ArrayList sections = splitSections(excelNumberFormat);

        // Formatters keep the order of the sections; format addresses them by position 0, 1 and 2.
        for (int i = 0; i < sections.size(); i++)
            formatters
                    .add(Formatter.create((String) sections.get(i), scalePercent));
        // a lone numeric section shows the minus sign of a negative value itself
        if (formatters.size() == 1 && formatters.get(0) instanceof NumericFormatter)
            ((NumericFormatter) formatters.get(0)).showMinus = true;
    }

    /**
     * Filled once by parse and holds at least one Formatter, because splitSections always returns
     * at least one section. format reads the list but never changes it.
     */
    ArrayList formatters = new ArrayList();

    /**
     * Formats the given number using the parsed format.
     */
    public ScaleMath format(double number) {
        // Boxes the value so both entry points share one dispatch; a Double is what
        // NumericFormatter casts to.
        return format(new Double(number));
    }

    public ScaleMath format(Object number) {
        // second and third stay null when absent; the size checks below only use them when they
        // exist.
        Formatter first = (Formatter) formatters.get(0);
        Formatter second = formatters.size() > 1 ? (Formatter) formatters
                .get(1) : null;
        Formatter third = formatters.size() > 2 ? (Formatter) formatters.get(2)
                : null;

        if (formatters.size() == 1) {
            // simplest case
            Formatter onlyFormatter = (Formatter) formatters.get(0);
            // The setting is pushed into the formatter at call time and stays set on it for later
            // calls.
            if (alignmentDisabled && onlyFormatter instanceof NumericFormatter)
                ((NumericFormatter) onlyFormatter).disableAlignment();

            // A single section formats every value of either sign by itself.
            return onlyFormatter.format(number);
        }

        /*
         * following cases expect a number except when it's the second formatter
         * in the 2-format case where it is treated as the default format
         */

        else if (formatters.size() == 2) {
            // second format is default format
            if (first.hasCondition()) {
                // The condition is tested on the value as a double, so in this branch the value
                // must be a Double. A value that fails the condition goes to the second section.
                if (first.getCondition().matches(((Double) number).doubleValue()))
                    return first.format(number);

                return second.format(number);
            } else {
                // Without a condition, Dates, zero and positives take the first section and
                // negatives take the second. With "0.00;(0.00)" the value 0 shows as 0.00.
                if (number instanceof Date
                        || (number instanceof Double && ((Double) number)
                                .doubleValue() >= 0))
                    return first.format(number);

                return second.format(number);
            }

        } else if (formatters.size() == 3) {
            // A condition on the first section is checked before anything else, so a matching
            // value uses it regardless of sign.
            if (first.hasCondition()) {
                if (first.getCondition().matches(((Double) number).doubleValue()))
                    return first.format(number);

                // The second section may carry its own condition; a value that fails both
                // conditions lands in the third.
                if (second.hasCondition()) {
                    if (second.getCondition().matches(
                            ((Double) number).doubleValue()))
                        return second.format(number);

                    return third.format(number);
                } else {
                    // With no second condition, Dates and negatives take the second section, while
                    // zero and positives that failed the first condition take the third.
                    if (number instanceof Date
                            || (number instanceof Double && ((Double) number)
                                    .doubleValue() < 0))
                        return second.format(number);

                    return third.format(number);
                }

            } else {
                // Plain positive;negative;zero form: only Dates and values above zero use the
                // first section, so 0 moves on to the checks below.
                if (number instanceof Date
                        || (number instanceof Double && ((Double) number)
                                .doubleValue() > 0))
                    return first.format(number);

                // A condition on the second section replaces the sign test for the remaining
                // values, none of which is above zero.
                if (second.hasCondition()) {
                    if (second.getCondition().matches(
                            ((Double) number).doubleValue()))
                        return second.format(number);

                    return third.format(number);
                } else {
                    // Negatives go to the second section and zero goes to the third.
                    if (number instanceof Date
                            || (number instanceof Double && ((Double) number)
                                    .doubleValue() < 0))
                        return second.format(number);

                    return third.format(number);
                }
            }
        }

        // Reached only with four or more sections, which this dispatch does not map.
        throw new RuntimeException("Error applying number format.");
    }

    /**
     * Literal text between digit placeholders, in pattern order; insertLiterals writes it next to
     * the digits it sat between.
     */
    private static class StringPart {
        String text;

        public StringPart(String text) {
            this.text = text;
        }
    }

    /**
     * Marks one digit placeholder: '#', '0', or any other pattern letter parsePattern does not
     * treat as literal. insertLiterals pairs each printed digit with one of these, walking
     * outwards from the decimal point.
     */
    private static class DigitPart {
    }

    /**
     * Marks a '?' placeholder. It is matched to a digit like a DigitPart, but when no digit is
     * left for it, insertLiterals adds a space unless alignment is disabled.
     */
    private static class AlignmentDigitPart extends DigitPart {
    }

    /**
     * Marks where the decimal point fell among the parts, splitting them into an integer side and
     * a fraction side.
     */
    private static class DecimalPart {
    }

    /**
     * Wraps a DecimalFormat so that values are rounded half away from zero to the pattern's
     * decimal count before DecimalFormat applies its own half-even rounding. It also handles
     * percent scaling and exponent patterns.
     */
    private static class RoundUpDecimalFormat {
        private DecimalFormat decimalFormat;
        private int decimals = 0;
        private boolean hasPercent;
        private boolean scalePercent;
        private boolean hasExponent;
        private String exponentPattern = null;

        public RoundUpDecimalFormat(String pattern) {
            init(pattern, true);
        }

        public RoundUpDecimalFormat(String pattern, boolean scalePercent) {
            init(pattern, scalePercent);
        }

        private void init(String pattern, boolean scalePercent) {
            // The decimal count comes from the full pattern, so "0.00E00" gives 2, which then
            // applies to the mantissa.
            countDecimals(pattern);
            hasPercent = pattern.indexOf('%') != -1;

            // Everything after the first 'E' becomes the exponent's own pattern: "0.00E00" gives
            // the mantissa "0.00" and the exponent "00". DecimalFormat is built from the mantissa
            // part only.
            int indexOfE = pattern.indexOf('E');
            hasExponent = indexOfE != -1;
            if (hasExponent) {
                exponentPattern = pattern.substring(indexOfE + 1);
                pattern = pattern.substring(0, indexOfE);
            }

            decimalFormat = new DecimalFormat(pattern);
            this.scalePercent = scalePercent;
            if (!this.scalePercent)
                // prevent DecimalFormat from scaling up percentages
                decimalFormat.setMultiplier(1);
        }

        private void countDecimals(String pattern) {
            // Counts the '#' and '0' characters directly after the first '.', stopping at any
            // other character. "#,##0.0#" gives 2, "0.00%" gives 2, and a pattern without '.'
            // gives 0.
            int dotIdx = pattern.indexOf('.');
            if (dotIdx == -1)
                return;

            for (int i = dotIdx + 1; i < pattern.length()
                    && (pattern.charAt(i) == '#' || pattern.charAt(i) == '0'); i++)
                decimals++;
        }

        public String format(double number) {
            if (!hasExponent) {
                // when dealing with percentages, we do the rounding at the
                // 1 +/- maximumFractionDigits level so that rounding doesn't
                // accidentally kick in when we scale up the percentage to
                // fit into the 0 +/- maximumFractionDigits level

                // we also piggy back onto handling scaling of the number here as well

                boolean zeroPadToOne = SystemWrapper.isJSharp() && number == 0;
                if (zeroPadToOne)
                    // under J# a zero is formatted as a one instead and the
                    // '1' is replaced with a '0' before returning
                    number = hasPercent ? scalePercent ? 0.01 : 1 : 1;

                // For "0%" and 0.125, the value is scaled to 12.5, rounded to 13, divided back to
                // 0.13, and DecimalFormat shows 13%. Passing 0.125 straight through would let
                // half-even rounding give 12%.
                if (hasPercent && scalePercent)
                    number = number * 100;
                double rounded = roundTo(number, decimals);
                if (hasPercent && scalePercent)
                    rounded = rounded / 100;

                String value = decimalFormat.format(rounded);
                // With "0%" and scaling, a zero becomes 0.01, which formats as "1%" and is turned
                // back into "0%" here.
                if (zeroPadToOne)
                    value = TextUtil.replaceAllLiteral(value, "1", "0");

                return value;
            }

            // A DecimalFormat for the exponent is built from exponentPattern on every call; the
            // sign of the value is handled inside formatExponent.
            return formatExponent(number, decimals, decimalFormat,
                    new DecimalFormat(exponentPattern));
        }

        private static String formatExponent(double number, int decimals,
                DecimalFormat decimalFormat, DecimalFormat exponentDecimalFormat) {

            // Works on the absolute value and puts the '-' in front at the end, so the mantissa is
            // formatted without a sign.
            boolean isNegative = number < 0;
            if (isNegative)
                number = number * -1;

            // Zero gets exponent 0 instead of taking the logarithm of zero.
            double logOfNumber = (number == 0) ? 0 : Math.log(number) / Math.log(10);
            // in the case of -1 < number < +1, we want the exponent to be
            // negative which is why we do the following -1 trick
            int exponent;
            // The (int) cast truncates toward zero, so a negative fractional logarithm is stepped
            // down by one. For 0.05 the logarithm is about -1.30, truncation gives -1, the
            // exponent becomes -2, and the mantissa is 5.
            if (logOfNumber < 0 && logOfNumber < (int) logOfNumber)
                exponent = ((int) logOfNumber) - 1;
            else
                exponent = (int) logOfNumber;

            number = number / Math.pow(10, exponent);

            // Rounding can carry the mantissa up to 10. For 9996 with two decimals, 9.996 rounds
            // to 10.0 and is rescaled to 1.0, with the exponent raised from 3 to 4.
            number = roundTo(number, decimals);
            if (number >= 10) {
                number = number / 10;
                exponent++;
            }

            String sign = isNegative ? "-" : "";
            // The exponent pattern formats the signed exponent, so -2 with "00" becomes "-02" and
            // 4 becomes "04".
            return sign + decimalFormat.format(number) + 'E'
                    + exponentDecimalFormat.format(exponent);
        }

        /**
         * Disregards those <code>ROUND_HALF</code> constants by always rounding
         * halves away from zero to the given number of decimal places.
         */
        private static double roundTo(double number, int places) {
            // Builds 10 to the power of places by repeated multiplication. Zero or negative places
            // leave it at 1, so the value is rounded to a whole number.
            double multiple = 1;
            while (places-- > 0)
                multiple = multiple * 10;

            // negative values are rounded on their absolute value so that
            // halves round away from zero

            int sign = number < 0 ? -1 : 1;
            // Math.round rounds halves upward, so -2.5 would become -2. Rounding the absolute
            // value gives 3 instead, and the sign then makes it -3.
            return sign * Math.round(sign * number * multiple) / multiple;
        }

        /**
         * NumericFormatter sets this to the empty string, so DecimalFormat prints no minus sign
         * and the sign comes from section literals or showMinus.
         */
        public void setNegativePrefix(String value) {
            decimalFormat.setNegativePrefix(value);
        }

        public void setMinimumIntegerDigits(int value) {
            decimalFormat.setMinimumIntegerDigits(value);
        }

        public void setMinimumFractionDigits(int value) {
            decimalFormat.setMinimumFractionDigits(value);
        }
    }

    private abstract static class Formatter {
        /**
         * Strips an optional leading [color] and [condition] from one section, then picks the
         * formatter type from sectionType applied to what remains.
         */
        public static Formatter create(String section, boolean scalePercent) {
            String color = null;
            Condition condition = null;
            // elapsed hours [h] or [hh] are hours, not a condition
            section = section.replace("[hh]", "hh").replace("[h]", "h");

            // Index where the real format starts. It stays 0 when the section has no leading
            // bracket or no closing bracket, which leaves the section intact.
            int conditionEndIdx = 0;
            if (section.startsWith("[")) {
                int openingBracketIdx = 1;
                int closeBracketIdx = section.indexOf(']', openingBracketIdx);

                String str = null;
                if (closeBracketIdx != -1) {
                    conditionEndIdx = closeBracketIdx + 1;

                    str = section.substring(openingBracketIdx, closeBracketIdx);
                    // For "[Red][<0]0.00" the color is Red, "<0" is handed to Condition, and the
                    // format is "0.00". With "[Blue]0" there is no second bracket, so only the
                    // color applies.
                    if (COLOR_NAMES.contains(str)) {
                        color = str;
                        // The next '[' is searched for anywhere after the first bracket pair.
                        openingBracketIdx = section.indexOf('[', closeBracketIdx + 1);
                        if (openingBracketIdx != -1) {
                            closeBracketIdx = section.indexOf(']',
                                    openingBracketIdx + 1);
                            if (closeBracketIdx != -1) {
                                conditionEndIdx = closeBracketIdx + 1;
                                str = section.substring(openingBracketIdx + 1,
                                        closeBracketIdx);
                                condition = new Condition(str);
                            }
                        }

                    } else {
                        // Text that is neither a color nor a valid condition is logged and
                        // dropped. conditionEndIdx already points past the bracket, so the bracket
                        // is removed from the format either way.
                        try {
                            condition = new Condition(str);
                        } catch (IllegalArgumentException e) {
                            LOG.warn("Invalid or unsupported Excel number format code encountered - ignoring.", e);
                        }
                    }
                }
            }

            String formatWithoutCond = section.substring(conditionEndIdx);
            // Type 0 keeps both color and condition, type 1 keeps only the color, and type 2 drops
            // both.
            int type = sectionType(formatWithoutCond);
            if (type == 0)
                return new NumericFormatter(color, condition,
                        formatWithoutCond, scalePercent);
            else if (type == 1)
                return new DateFormatter(color, formatWithoutCond);
            else
                // fall back to simply passing the Excel number format to
                // NumericFormatter which will just ignore the format and
                // try the best it can at displaying the unformatted value
                return new NumericFormatter(null, null, formatWithoutCond, scalePercent);
        }

        public abstract boolean hasCondition();

        public abstract ScaleMath format(Object number);

        public abstract Condition getCondition();
    }

    /**
     * Formats a Date with a SimpleDateFormat pattern that the constructor translates once from the
     * Excel date codes.
     */
    private static class DateFormatter extends Formatter {
        private String color;
        private String pattern;

        public DateFormatter(String color, String pattern) {
            this.color = color;
            this.pattern = pattern;
            convertPattern();
        }

        private void convertPattern() {
            // Translates in one pass. dddd and ddd become the day-name codes EEEE and EEE, AM/PM
            // becomes 'a', escaped characters and double-quoted text become single-quoted
            // literals, and an m read as a month becomes M. Other letters, such as y, d and s,
            // pass through unchanged.
            StringBuffer newPatternBuf = new StringBuffer();

            boolean hasHour = false;
            boolean isMonth = false;
            // Holds positions in the output buffer, not in the Excel pattern, because earlier
            // replacements change lengths; after the loop they are used to swap h for H.
            ArrayList hourIdxs = new ArrayList();
            boolean hasAmPm = false;
            boolean inDoubleQuotes = false;

            for (int i = 0; i < pattern.length(); i++) {
                char ch = pattern.charAt(i);

                if (!inDoubleQuotes) {
                    if (ch == 'd') {
                        if (pattern.length() - i >= 4
                                && pattern.charAt(i + 3) == 'd'
                                && pattern.substring(i, i + 4).equals("dddd")) {
                            newPatternBuf.append("EEEE");
                            i += 3;
                            continue;
                        } else if (pattern.length() - i >= 3
                                && pattern.charAt(i + 2) == 'd'
                                && pattern.substring(i, i + 3).equals("ddd")) {
                            newPatternBuf.append("EEE");
                            i += 2;
                            continue;
                        }
                    } else if (ch == 'A'
                            && pattern.length() - i >= 5
                            && pattern.substring(i, i + 5).equals("AM/PM")) {
                        // Marks the format as 12-hour, which keeps every h as SimpleDateFormat's
                        // 1-12 hour letter.
                        hasAmPm = true;
                        newPatternBuf.append('a');
                        i += 4;
                        continue;
                    } else if (ch == '\\') {
                        // Wraps the next character in single quotes, SimpleDateFormat's literal
                        // marker, so "\-" becomes "'-'".
                        newPatternBuf.append("'" + pattern.charAt(++i) + "'");
                        continue;
                    } else if (ch == 'm' && !hasHour && !pattern.substring(i).matches("(?s)m+[^a-zA-Z]*s.*")) {
                        // m before any hour is the month, unless seconds follow, as in "mm:ss"
                        newPatternBuf.append('M');
                        continue;
                    }
                }

                // Double quotes become single quotes. While inside them the checks above are
                // skipped, so letters in the text are not translated to day names, AM/PM or
                // months.
                if (ch == '"') {
                    newPatternBuf.append('\'');
                    inDoubleQuotes = !inDoubleQuotes;
                } else {
                    // Once an h has been seen, hasHour makes every later m a minute, as in "h:mm".
                    if (ch == 'h') {
                        hourIdxs.add(new Integer(newPatternBuf.length()));
                        hasHour = true;
                    }

                    newPatternBuf.append(ch);
                }
            }

            // Without AM/PM every recorded h becomes H, the 0-23 hour: "hh:mm" turns into "HH:mm",
            // while "h:mm AM/PM" stays "h:mm a".
            if (!hasAmPm) {
                for (Iterator it = hourIdxs.iterator(); it.hasNext();) {
                    Integer idx = (Integer) it.next();
                    newPatternBuf.setCharAt(idx.intValue(), 'H');
                }
            }

            pattern = newPatternBuf.toString();
        }

        public boolean hasCondition() {
            return false;
        }

        public Condition getCondition() {
            return null;
        }

        public ScaleMath format(double number) {
            // Converts the numeric value with ExcelDateConverter.toDate and formats the resulting
            // Date, since format(Object) needs a Date.
            return format(ExcelDateConverter.toDate(new Double(number)));
        }

        public ScaleMath format(Object number) {
            Date date = (Date)number;
            // A new SimpleDateFormat is created on each call from the translated pattern, using
            // the default locale and time zone.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
            String formatted = simpleDateFormat.format(date);
            ScaleMath result = new ScaleMath();
            if (color != null)
                result.setColor(color);
            result.setText(formatted);
            return result;
        }
    }

    /**
     * Formats Double values for one numeric section. The constructor splits the pattern into a
     * DecimalFormat pattern and a list of parts; format runs the digits through
     * RoundUpDecimalFormat, and insertLiterals then places the literal text.
     */
    private static class NumericFormatter extends Formatter {
        private String color;
        private Condition condition;
        private boolean alignmentDisabled = false;
        /**
         * Set by ExcelNumberFormat.parse when this is the only section. Negatives then gain a
         * leading '-', which the emptied negative prefix would otherwise drop, except with General
         * and exponent patterns.
         */
        private boolean showMinus = false;
        /**
         * Passed to RoundUpDecimalFormat in format. formatThousands does not pass it and so always
         * scales '%'.
         */
        private boolean scalePercent = true;

        private static RoundUpDecimalFormat newDecimalFormat(String pattern) {
            return new RoundUpDecimalFormat(pattern);
        }

        private static RoundUpDecimalFormat newDecimalFormat(String pattern, boolean scalePercent) {
            return new RoundUpDecimalFormat(pattern, scalePercent);
        }

        /**
         * Filled by parsePattern. parts records digits, decimal points and literal text in pattern
         * order; leadingText holds the literal text before the first placeholder; pattern is
         * replaced by the DecimalFormat pattern left once literals are removed.
         */
        private ArrayList parts = new ArrayList();
        private String leadingText = null;
        private String pattern = "";

        public NumericFormatter(String color, Condition condition,
                String pattern, boolean scalePercent) {
            this.color = color;
            this.condition = condition;
            this.pattern = pattern;
            this.scalePercent = scalePercent;

            parsePattern();
        }

        /**
         * Parses the pattern in order to strip away the characters and digits parts
         * that should not be used for formatting a numeric value.
         */
        private void parsePattern() {
            // buf collects the DecimalFormat pattern, and mask collects the current run of literal
            // text until a placeholder or the end of the pattern ends it. "$#,##0.00" gives
            // leadingText "$", the pattern "#,##0.00", and parts of four digits, a decimal point
            // and two digits.
            StringBuffer buf = new StringBuffer();
            StringBuffer mask = new StringBuffer();
            boolean onFirstPart = true;
            boolean appendedToMask = false;
            boolean inExponent = false;

            for (int i = 0; i < pattern.length(); i++) {
                char ch = pattern.charAt(i);
                // A sign right after 'E' is dropped, so "0.00E+00" reaches DecimalFormat as
                // "0.00E00".
                if ((ch == '+' || ch == '-') && inExponent)
                    inExponent = false;

                else if (isSpecialChar(ch)) {
                    // appendedToMask lets a comma that follows join the literal text.
                    appendedToMask = true;
                    mask.append(ch);

                    // Literal text at the very end has no placeholder after it to flush it, so it
                    // is saved here.
                    if (i == pattern.length() - 1) {
                        if (onFirstPart)
                            leadingText = mask.toString();
                        else
                            parts.add(new StringPart(mask.toString()));

                        break;
                    }

                } else if (ch == ',')
                {
                    // , as thousand separator, or literal text after a special char
                    if (appendedToMask)
                        mask.append(ch);
                    else
                        buf.append(ch);
                }

                else if (ch == '\\') {
                    // The escaped character joins the literal text; the end check then saves it
                    // when nothing follows.
                    mask.append(pattern.charAt(++i));
                    if (i == pattern.length() - 1) {
                        if (onFirstPart)
                            leadingText = mask.toString();
                        else
                            parts.add(new StringPart(mask.toString()));

                        break;
                    }
                }

                else if (ch == '"') {
                    // Copies the quoted text without its quotes into the literal run. "0.00
                    // \"kg\"" ends with one part holding the space and kg.
                    char curCh = pattern.charAt(++i);
                    while (curCh != '"') {
                        mask.append(curCh);
                        curCh = pattern.charAt(++i);
                    }

                    if (i == pattern.length() - 1) {
                        if (onFirstPart)
                            leadingText = mask.toString();
                        else
                            parts.add(new StringPart(mask.toString()));

                        break;
                    }

                } else {
                    // both the '#' and '0' are optional characters when
                    // talking about digits, but differ in the way the
                    // number is positioned in the cell

                    if (mask.length() > 0) {
                        // A placeholder closes the literal run: before any placeholder the run
                        // becomes leadingText, after one it becomes a StringPart between digit
                        // parts.
                        if (onFirstPart)
                            leadingText = mask.toString();
                        else
                            parts.add(new StringPart(mask.toString()));

                        mask = new StringBuffer();
                    }

                    // From here on, literal text goes into parts, and a comma counts as a grouping
                    // separator again.
                    onFirstPart = false;
                    appendedToMask = false;

                    if (ch == '.') {
                        buf.append(ch);
                        parts.add(new DecimalPart());

                    } else {
                        if (ch == 'E')
                            inExponent = true;
                        else
                            inExponent = false;

                        if (ch == '?') {
                            ch = '#'; // simplifies the code later on a bit and
                            // it works in
                            // DecimalFormat

                            // strictly speaking, this is effectively handled as if
                            // it were a regular '#' but a new part is added to
                            // indicate that if possible we should have at least one
                            // space width appended
                            buf.append(ch);
                            parts.add(new AlignmentDigitPart());
                        } else {
                            buf.append(ch);
                            parts.add(new DigitPart());
                        }
                    }
                }
            }

            // pattern now holds only the DecimalFormat pattern, which format and its helpers read.
            pattern = buf.toString();
        }

        public boolean hasCondition() {
            return condition != null;
        }

        public Condition getCondition() {
            return condition;
        }

        public void disableAlignment() {
            alignmentDisabled = true;
        }

        public ScaleMath format(Object number) {
            // The value must be a Double. General and patterns ending in ',' have their own
            // helpers; every other pattern goes through RoundUpDecimalFormat with the settings
            // below.
            double dNumber = ((Double) number).doubleValue();

            String formatted = null;
            if (pattern.equals("General"))
                formatted = formatGeneral(dNumber);
            else if (pattern.trim().endsWith(","))
                // 1234, displays as 1
                // 1234,, displays as 0
                formatted = formatThousands(dNumber);
            else {
                int dotIndex = pattern.indexOf('.');
                boolean hasDecimalPoint = dotIndex != -1;
                boolean startsWithDot = dotIndex == 0;
                int zeroIndex = -1;
                if (hasDecimalPoint)
                    zeroIndex = pattern.substring(0, dotIndex).indexOf('0');
                // True whenever a '0' appears before the decimal point; false for any pattern
                // without a decimal point.
                boolean onlyZeroBeforeDecimalPoint = zeroIndex != -1;
                boolean hasZerosAfterDecimalPoint = (hasDecimalPoint ? pattern
                        .indexOf('0', dotIndex) : -1) != -1;
                boolean hasNoDecimalPlace = dNumber == ((int) dNumber);

                RoundUpDecimalFormat format = newDecimalFormat(pattern, scalePercent);
                // The sign comes only from literals in the section, or is put in front below when
                // the section is the only one. Under "0;(0)", -5 is formatted by the second
                // section as "5" and then wrapped to "(5)".
                format.setNegativePrefix(""); // we deal with the prefix ourselves
                // With no '0' before the point, a value below 1 in size keeps no integer digit, so
                // "#.00" shows 0.5 as ".50".
                if (!onlyZeroBeforeDecimalPoint && Math.abs(dNumber) < 1)
                    format.setMinimumIntegerDigits(0);

                if (startsWithDot && !hasZerosAfterDecimalPoint)
                    format.setMinimumFractionDigits(0);

                formatted = format.format(dNumber);
                if (hasDecimalPoint && !hasZerosAfterDecimalPoint
                        && hasNoDecimalPlace && !startsWithDot) {
                    // add period because DecimalFormat would display
                    // 2.0 as 2.
                    int formattedLength = formatted.length();
                    // left takes the whole text and right is empty, so the point is appended at
                    // the end: "#.##" shows 2 as "2.".
                    String left = formatted.substring(0, formattedLength);
                    String right = formatted.substring(formattedLength);
                    formatted = left + '.' + right;
                }
            }

            // Literal text is placed first, so the minus sign added next goes in front of the
            // leading text too: a lone section "$0" shows -5 as "-$5".
            formatted = insertLiterals(formatted);
            // a lone section puts the minus sign in front of everything; General and exponents keep their own
            if (showMinus && dNumber < 0 && !pattern.equals("General") && pattern.indexOf('E') == -1)
                formatted = "-" + formatted;

            ScaleMath result = new ScaleMath();
            result.setText(formatted);
            if (color != null)
                result.setColor(color);
            // Whatever the condition returns for this value replaces the section color.
            if (condition != null)
                result.setColor(condition.getColor(((Double) number).doubleValue()));

            return result;
        }

        private String formatGeneral(double number) {
            // Positive values of at least 9.999999995E8 use a three-decimal exponent form with
            // "E+", so 1.5E9 shows as "1.5E+09". From 1 upward, formatWithDigits is used; from
            // 1E-7 up to 1, up to seven decimals; below 1E-7, an exponent form. Negatives use
            // narrower limits and fewer digits, and keep their '-' because these formats keep the
            // default negative prefix.
            String formatted = null;
            // Zero is handled first. Together the ranges below cover every other value except NaN,
            // which fails every comparison and reaches the final pattern.
            if (number == 0)
                formatted = "0";
            else if (number >= 9.999999995E8)
                formatted = TextUtil.replaceAllLiteral(newDecimalFormat("#.###E00").format(number),
                        "E", "E+");

            else if (1 <= number && number < 9.999999995E8)
                formatted = formatWithDigits(number);

            else if (1E-7 <= number && number < 1)
                formatted = newDecimalFormat("0.#######").format(number);

            else if (0 < number && number < 1E-7)
                formatted = newDecimalFormat("0.###E00").format(number);

            else if (-1E-6 < number && number < 0)
                formatted = newDecimalFormat("0.##E00").format(number);

            else if (-1 < number && number <= -1E-6)
                formatted = newDecimalFormat("0.######").format(number);

            else if (-9.99999995E7 < number && number <= -1)
                formatted = formatWithDigits(number);

            else if (number <= -9.99999995E7)
                formatted = TextUtil.replaceAllLiteral(newDecimalFormat("#.##E00").format(number),
                        "E", "E+");

            else
                formatted = newDecimalFormat("########.########").format(number);

            return formatted;
        }

        private String formatThousands(double number) {
            // Formats patterns that end in commas (after trim) by scaling the value. Trailing
            // spaces are held back and re-appended, and each trailing comma divides by 1000 and is
            // dropped from the pattern.
            String wholeNumberPattern = pattern;
            String trailingSpaces = "";

            if (pattern.charAt(pattern.length() - 1) == ' ') {
                int numOfTrailingSpaces = 0;
                // Counts spaces backwards from the end; index 0 is never examined.
                for (int j = pattern.length() - 1; j > 0; j--) {
                    char tempCh = pattern.charAt(j);
                    if (tempCh == ' ')
                        numOfTrailingSpaces++;
                    else
                        break;
                }

                wholeNumberPattern = pattern.substring(0, pattern.length()
                        - numOfTrailingSpaces);
                trailingSpaces = pattern.substring(pattern.length()
                        - numOfTrailingSpaces);
            }

            StringBuffer buf = new StringBuffer();
            buf.append(wholeNumberPattern);

            double newNumber = number;
            // Each trailing ',' divides by 1000 and is removed from the pattern. With "0," 1234
            // becomes 1.234 and shows "1"; with "0,," 0.001234 shows "0".
            for (int j = wholeNumberPattern.length() - 1; j > 0
                    && wholeNumberPattern.charAt(j) == ','; j--) {
                // With "#,##0," and 1234567, the value becomes 1234.567 and the pattern "#,##0",
                // which rounds to "1,235".
                newNumber = newNumber / 1000;
                buf.deleteCharAt(j);
            }

            // the sign is handled as in format
            RoundUpDecimalFormat format = newDecimalFormat(buf.toString());
            // The one-argument constructor is used here, so a '%' scales by 100 regardless of
            // scalePercent.
            format.setNegativePrefix("");
            String newFormatted = format.format(newNumber);

            return newFormatted + trailingSpaces;
        }

        /**
         * Inserts the stored string parts into the given string.
         */
        private String insertLiterals(String str) {
            // Finds the first DecimalPart; -1 means the pattern had no decimal point, so every
            // part lies on the integer side.
            int decimalIndex = -1;
            for (int i = 0; i < parts.size(); i++) {
                if (parts.get(i) instanceof DecimalPart) {
                    decimalIndex = i;
                    break;
                }
            }

            StringBuffer buf = new StringBuffer(str);

            // Fraction side: walks right from just after the '.' in the text, pairing each digit
            // with the next DigitPart and inserting any literal parts met before that DigitPart.
            if (decimalIndex != -1 && parts.size() > decimalIndex + 1) {
                // check for string parts following the decimal point
                int partIdx = decimalIndex + 1;

                int startIdx = TextUtil.indexOfChar(buf, '.') + 1;
                for (int i = startIdx; i < buf.length() && partIdx < parts.size(); i++)
                    if (Character.isDigit(buf.charAt(i))) {
                        StringBuffer stringPartBuf = new StringBuffer();

                        if (!(parts.get(partIdx) instanceof DigitPart)) {
                            while (partIdx < parts.size()
                                    && !(parts.get(partIdx) instanceof DigitPart)) {
                                Object part = parts.get(partIdx);
                                if (part instanceof StringPart)
                                    stringPartBuf
                                            .append(((StringPart) part).text);

                                partIdx++;
                            }

                            buf.insert(i, stringPartBuf);
                            // The inserted text is skipped, and after the loop's increment the
                            // same digit is examined again, now against the DigitPart that stopped
                            // the scan.
                            i += stringPartBuf.length() - 1;
                        } else
                            partIdx++;
                    }

                // Parts left over once the digits run out: literal text is appended, an unused '?'
                // adds a space, and an unused '#' or '0' adds nothing. With "0.0??" the value 1.5
                // becomes "1.5" followed by two spaces.
                for (; partIdx < parts.size(); partIdx++)
                    if (parts.get(partIdx) instanceof StringPart)
                        buf
                                .append(((StringPart) parts.get(partIdx)).text);

                    else if (!alignmentDisabled
                            && parts.get(partIdx) instanceof AlignmentDigitPart)
                        buf.append(' ');
            }

            // Integer side: starts at the last part before the decimal point and the last
            // character before the '.', walking left and pairing digits with DigitParts. Grouping
            // commas and other non-digits in the text are passed over.
            int partIdx = decimalIndex == -1 ? parts.size() - 1 : decimalIndex - 1;
            int dotIndex = TextUtil.indexOfChar(buf, '.');
            int startIdx = dotIndex == -1 ? buf.length() - 1 : dotIndex - 1;

            for (int i = startIdx; i >= 0 && partIdx >= 0; i--)
                if (Character.isDigit(buf.charAt(i))) {
                    StringBuffer stringPartBuf = new StringBuffer();

                    if (!(parts.get(partIdx) instanceof DigitPart)) {
                        while (partIdx >= 0
                                && !(parts.get(partIdx) instanceof DigitPart)) {
                            Object part = parts.get(partIdx);
                            if (part instanceof StringPart)
                                stringPartBuf
                                        .append(((StringPart) part).text);

                            partIdx--;
                        }

                        // Literal parts found before the next DigitPart go right after the current
                        // digit, and that DigitPart is consumed for it. With the pattern 0"-"00
                        // the value 123 becomes "1-23".
                        buf.insert(i + 1, stringPartBuf);
                        partIdx--;
                    } else
                        partIdx--;
                }

            // Literal parts to the left of the highest printed digit go in front, and each unused
            // '?' adds a leading space unless alignment is disabled.
            for (; partIdx >= 0; partIdx--)
                if (parts.get(partIdx) instanceof StringPart)
                    buf.insert(0, ((StringPart) parts.get(partIdx)).text);

                else if (!alignmentDisabled
                        && parts.get(partIdx) instanceof AlignmentDigitPart)
                    buf.insert(0, ' ');

            // leadingText goes first of all, ahead of any inserted literals and alignment spaces.
            if (leadingText != null)
                buf.insert(0, leadingText);

            return buf.toString();
        }

        private String formatWithDigits(double number) {
            // Builds a '#' pattern that allows up to eight digits for positives and seven for
            // negatives, shared between integer and fraction digits.
            int maxDigits = number > 0 ? 8 : 7; // or decimals for a negative
            // number

            int decimals = 0;
            double newNumber = number;
            int leadingDigits = 0;
            // Counts integer digits by dividing by 10 while the value stays above 1 in size:
            // 123.45 gives 3, which leaves 5 fraction digits for a positive value.
            if (number > 0) // positive
                while (newNumber > 1) {
                    leadingDigits++;
                    newNumber = newNumber / 10;
                }
            else
                // number < 0
                while (newNumber < -1) {
                    leadingDigits++;
                    newNumber = newNumber / 10;
                }

            int decimalsNeeded = maxDigits - leadingDigits;
            int decimalsCount = 0;
            // Counts fraction digits by multiplying the fractional part by 10 until it is whole or
            // the budget is spent; for 2.5 one digit is enough.
            double fractionalPart = number - (int) number;

            while (decimalsCount < decimalsNeeded
                    && fractionalPart != (int) fractionalPart) {
                decimalsCount++;
                decimals++;
                fractionalPart = fractionalPart * 10;
            }

            StringBuffer patternBuf = new StringBuffer();
            for (int j = 0; j < leadingDigits; j++)
                patternBuf.append('#');

            if (decimals > 0) {
                patternBuf.append('.');
                for (int j = 0; j < decimals; j++)
                    patternBuf.append('#');
            }

            // The '#' places add no padding zeros: for 2.5 the pattern "#.#" gives "2.5", after
            // RoundUpDecimalFormat has rounded to the counted places.
            return newDecimalFormat(patternBuf.toString()).format(number);
        }
    }
}
