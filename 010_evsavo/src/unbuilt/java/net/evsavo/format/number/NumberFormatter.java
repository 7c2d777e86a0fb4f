/*
 * Turns a number or date into display text by applying a spreadsheet-style format code of up to
 * three semicolon-separated sections. The constructor splits the code with splitSections and turns
 * each part into a NumberSection or DateSection through FormatSection.create, which strips a
 * leading color and condition and uses detectType to choose the kind. format then picks one
 * section from the value's sign or from the sections' conditions and returns that section's
 * FormattedValue. NumberSection rewrites its part into a DecimalFormat pattern plus an ordered
 * list of digit, decimal-point and literal markers, formats the digits through DecimalFormatter,
 * and then puts the literals back around them. DateSection rewrites its part into a pattern for
 * the JDK date formatters. The sections list is built once in the constructor and read on every
 * call, and enableNoPadding only affects a lone number section.
 */
package net.evsavo.format.number;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import net.evsavo.env.Logger;
import net.evsavo.env.SystemWrapper;
import net.evsavo.util.TextUtils;
import net.evsavo.util.datetime.DateTimeValue;

/**
 * Display a number (or date) as a string, based on the Excel format code.
 */
public class NumberFormatter {
    /**
     * Shared logger; FormatSection.create uses it to warn about a leading bracket it cannot parse
     * as a condition, and then carries on without that condition.
     */
    public static Logger log = Logger.getLogger(NumberFormatter.class);
    
    /**
     * Results of detectType; a TEXT part is still built as a NumberSection, but with no color or
     * condition.
     */
    private static final int TYPE_NUMBER = 0;
    private static final int TYPE_DATE = 1;
    private static final int TYPE_TEXT = 2;
    /**
     * Names accepted as a color in a leading bracket. The lookup is an exact, case-sensitive
     * contains, so "[red]" is not a color and is tried as a condition instead.
     */
    private static ArrayList COLORS = new ArrayList();
    /**
     * One-character strings that NumberSection.parseSpec copies into the output as literal text; a
     * space is included, and a comma that follows one of these is also kept as literal text.
     */
    private static ArrayList SPECIAL_CHARS = new ArrayList();

    /**
     * Split a number format code into its sub-parts. e.g. 0.00;[Blue]0.00;$0.00;"Text -" 
     * @param formatCode String Excel format code
     * @return ArrayList containing the split parts of the code.
     */
    private static ArrayList splitSections(final String formatCode) {
        // Splits at each ';' that is not escaped by a backslash or inside double quotes, so
        // 0.00;"a;b" gives two parts, not three. The last part is always added, so a code with no
        // ';' gives one part and a trailing ';' gives an empty last part.
        ArrayList parts = new ArrayList();
        char ch;
        int startInd = 0;
        for (int i = 0; i < formatCode.length(); i++) {
            ch = formatCode.charAt(i);
            if (ch == '\\') {
                // Skips the escaped character so that an escaped ';' or '"' is not acted on.
                i += 1;
            } else if (ch == '"') {
                // Advances to the closing quote; the outer loop's own i++ then steps past it.
                for (i += 1, ch = formatCode.charAt(i); ch != '"'; i++, ch = formatCode.charAt(i)) {
                    // ignore
                }
            } else if (ch == ';') {
                parts.add(formatCode.substring(startInd, i));
                startInd = i + 1;
            }
        }
        parts.add(formatCode.substring(startInd));
        return parts;
    }

    /**
     * Detect if the format code represents a date/time, a number or text
     * @param formatSpec String the format code.
     * @return int TYPE_NUMBER, TYPE_DATE or TYPE_TEXT
     */
    private static int detectType(final String formatSpec) {
        // The first significant character outside quotes and escapes decides the type. For "0.00"
        // that is '0', so NUMBER; for "dd/mm" it is 'd', so DATE; a part like "@" or a quoted word
        // has neither and gives TEXT. Date letters are checked in both cases, but only an
        // upper-case G counts.
        char ch;
        for (int i = 0; i < formatSpec.length(); i++) {
            ch = formatSpec.charAt(i);
            if (ch == '\\') {
                i += 1;
            } else if (ch == '"') {
                for (i += 1, ch = formatSpec.charAt(i); ch != '"'; i++, ch = formatSpec.charAt(i)) {
                    // ignore
                }
            } else if (ch == 'G' || ch == '0' || ch == '#'|| ch == '?') {
                // G for General; 0, #, and ? for numeric placeholders
                return TYPE_NUMBER;
            } else if (ch == 'd' || ch == 'D' || ch == 'y' || ch == 'Y' || ch == 'h' || ch == 'H'
                    || ch == 'm' || ch == 'M' || ch == 's'|| ch == 'S') {
                // date or time component
                return TYPE_DATE;
            }
        }
        return TYPE_TEXT;
    }

    /**
     * Check if a character is one that gets printed to output as-is.
     * @param ch character in question
     * @return boolean whether ch is in the pre-defined set or not.
     */
    private static boolean isSpecialChar(char ch) {
        // Wraps ch in a one-character String because the list holds Strings, and a Character would
        // never be equal to one of them.
        return SPECIAL_CHARS.contains("" + ch); 
    }

    /**
     * Set via "enableNoPadding". When true, '?' placeholders are not padded with a space
     * where a digit would normally go.
     */
    private boolean noPadding = false;

    /**
     * Whether percentages are scaled by 100, as Excel does.
     * Defaults to true, but can be disabled via a constructor argument.
     */
    private boolean scalePercent = true;
    
    /**
     * One FormatSection per semicolon part, in code order; format only ever reads positions 0 to
     * 2.
     */
    ArrayList sections = new ArrayList();
    
    static {
        // Filled in a static initializer, which runs before any constructor, so create and
        // isSpecialChar always see the full lists.
        COLORS.add("Black");
        COLORS.add("Green");
        COLORS.add("White");
        COLORS.add("Blue");
        COLORS.add("Magenta");
        COLORS.add("Yellow");
        COLORS.add("Cyan");
        COLORS.add("Red");
        
        SPECIAL_CHARS.add("$");
        SPECIAL_CHARS.add("+");
        SPECIAL_CHARS.add("(");
        SPECIAL_CHARS.add(":");
        SPECIAL_CHARS.add("^");
        SPECIAL_CHARS.add("\'");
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
     * Leaves scalePercent at true, so a '%' pattern multiplies the value by 100.
     */
    public NumberFormatter(final String formatCode) {
        parseFormat(formatCode);
    }

    public NumberFormatter(final String formatCode, boolean scalePercent) {
        // Must be set before parseFormat, because each section copies scalePercent when it is
        // built.
        this.scalePercent = scalePercent;
        parseFormat(formatCode);
    }
    
    private void parseFormat(final String formatCode) {
        ArrayList formatCodeParts = splitSections(formatCode);
        for (int i = 0; i < formatCodeParts.size(); i++) {
            // The constructor's scalePercent is handed to each section here; NumberSection passes
            // it on to every DecimalFormatter it makes for its own spec.
            sections.add(FormatSection.create((String)formatCodeParts.get(i), this.scalePercent));
        }
        // a lone number section shows the minus sign of a negative value itself
        if (sections.size() == 1 && sections.get(0) instanceof NumberSection)
            ((NumberSection) sections.get(0)).showMinus = true;
    }

    public FormattedValue format(double number) {
        // Boxes the primitive so that the Double checks in format(Object) apply.
        return format(new Double(number));
    }
    
    public FormattedValue format(final Object value) {
        // Picks one section. With two sections and no condition, a Date or a Double of zero or
        // more uses the first and anything else the second. With three sections and no conditions,
        // a Date or positive value uses the first, a negative the second, and zero or any other
        // value the third. Example: -5 with "0;(0);\"zero\"" takes "(0)" and gives "(5)", because
        // only a lone section shows the minus sign.
        FormatSection partOne = (FormatSection) sections.get(0);
        FormatSection partTwo = (sections.size() > 1) ? (FormatSection) sections.get(1) : null;
        FormatSection partThree = (sections.size() > 2) ? (FormatSection) sections.get(2) : null;
        if (sections.size() == 1) {
            partOne = (FormatSection) sections.get(0);
            
            // Padding is switched off here rather than in enableNoPadding, so it takes effect on
            // any format call made after enableNoPadding; only a lone number section is affected.
            if (noPadding && partOne instanceof NumberSection) {
                ((NumberSection) partOne).disableSpacePadding();
            }
            
            return partOne.format(value);
        
        } else if (sections.size() == 2) {
            // A condition on the first section is tested first: for example "[<100]0;0.00" formats
            // 50 with the first part and 150 with the second.
            if (partOne.hasCondition()) {
                if (partOne.getCondition().matches((Double)value))
                    return partOne.format(value);
                return partTwo.format(value);
            } else {
                // positive/zero value and negative value
                if ((value instanceof Date) || 
                        (value instanceof Double && (Double)value >= 0) ) {
                    return partOne.format(value);
                }
                return partTwo.format(value);
            }
        
        } else if (sections.size() == 3) {
            // With a condition on the first section, a value it does not match is tested against
            // the second section's condition if there is one; otherwise negatives take the second
            // section and the rest the third.
            if (partOne.hasCondition()) {
                if (partOne.getCondition().matches((Double)value))
                    return partOne.format(value);
                else if (partTwo.hasCondition()) {
                    if (partTwo.getCondition().matches((Double)value))
                        return partTwo.format(value);
                    else
                        return partThree.format(value);
                } else {
                    // negative value and other values
                    if ((value instanceof Date) || 
                            (value instanceof Double && (Double)value < 0) ) {
                        return partTwo.format(value);
                    }
                    return partThree.format(value);
                }
            } else {
                // positive value, zero value, negative value
                if ((value instanceof Date) || 
                        (value instanceof Double && (Double)value > 0) ) {
                    return partOne.format(value);
                }
                // Zero and negative values reach this point; a condition on the second section
                // decides between the second and third, otherwise negatives take the second and
                // zero the third.
                if (partTwo.hasCondition()) {
                    if (partTwo.getCondition().matches((Double)value))
                        return partTwo.format(value);
                    else
                        return partThree.format(value);
                } else {
                    // negative value and zero value
                    if ((value instanceof Date) || 
                            (value instanceof Double && (Double)value < 0) ) {
                        return partTwo.format(value);
                    }
                    return partThree.format(value);
                }
            }
        
        } else {
            // Four or more parts, such as a trailing text section, are not handled and end
            // formatting with this exception.
            throw new RuntimeException("Error applying number format.");
        }
    }

    /**
     * Disable the space padding added for '?' placeholders.
     */
    public void enableNoPadding() {
        // Only sets a flag: format applies it to a lone NumberSection on its next call, and once
        // applied it stays set for that section.
        this.noPadding = true;
    }

    /** Marker object for special placeholder in number format code. */
    private static class DigitPart {
    }

    /** Marker object for a '?' placeholder in number format code. */
    private static class DigitPlaceholder extends DigitPart {
        /**
         * DigitPlaceholder is also a DigitPart, so insertLiterals matches it to a digit like any
         * other placeholder and treats it differently only when no digit is left for it, turning
         * it into a space.
         */
        private DigitPlaceholder() {
            super();
        }
    }

    /** Literal object (value to be inserted into formatted number, e.g. '(' or '-') */
    private static class LiteralPart {
        /**
         * Text copied verbatim into the output, gathered from special characters, backslash
         * escapes or quoted text.
         */
        String text;
        
        public LiteralPart(final String text) {
            this.text = text;
        }
    }

    /** Marker object for the decimal point in number format code. */
    private static class DecimalPointPart {
    }


    /**
     * One section of a format code. The format code may have up to three sections, separated by semicolons.
     */
    private abstract static class FormatSection {
        
        /**
         * Create an apporpriate (sub-class) version of this class from the given format code snippet.
         * An invalid condition is logged and ignored.
         * @param formatCodePart part of the overall format code (from splitSections)
         * @param scalePercent whether the numbers should be multiplied by 100 if using percentages.
         * @return either a NumberSection or DateSection instance
         */
        public static FormatSection create(String formatCodePart, boolean scalePercent) {
            // elapsed hours [h] or [hh] are hours, not a condition
            formatCodePart = formatCodePart.replace("[hh]", "hh").replace("[h]", "h");
            // A first bracket naming a color may be followed by a second bracket holding a
            // condition, so "[Red][<100]0.0" gives color Red, condition "<100" and spec "0.0". A
            // first bracket that is not a color is parsed as a condition and no second bracket is
            // looked for. Without a closing bracket the whole part stays as the spec.
            String color = null;
            NumberCondition condition = null;
            int indFormatSpec = 0;
            if (formatCodePart.startsWith("[")) {
                int indCloseBracket = formatCodePart.indexOf(']', 1);
                String colorSpec = null;
                if (indCloseBracket != -1) {
                    indFormatSpec = indCloseBracket + 1;
                    colorSpec = formatCodePart.substring(1, indCloseBracket);
                    if (NumberFormatter.COLORS.contains(colorSpec)) {
                        color = colorSpec;
                        int indSecondBracket = formatCodePart.indexOf('[', indCloseBracket + 1);
                        if (indSecondBracket != -1) {
                            int indSecondCloseBracket = formatCodePart.indexOf(']', indSecondBracket + 1);
                            if (indSecondCloseBracket != -1) {
                                indFormatSpec = indSecondCloseBracket + 1;
                                String conditionSpec = formatCodePart.substring(indSecondBracket + 1, indSecondCloseBracket);
                                condition = new NumberCondition(conditionSpec);
                            }
                        }
                    } else {
                        String conditionSpec = colorSpec;
                        try { // prevent Exception due to invalid condition spec, like [/ ]
                            condition = new NumberCondition(conditionSpec);
                        } catch (IllegalArgumentException ex) {
                            NumberFormatter.log.warn("Invalid or unsupported Excel number format code encountered - ignoring.", ex);
                        }
                    }
                }
            }
            // Everything after the last bracket that was read becomes the spec passed to the
            // chosen section.
            String formatSpec = formatCodePart.substring(indFormatSpec);
            int type = NumberFormatter.detectType(formatSpec);
            if (type == NumberFormatter.TYPE_NUMBER) {
                return new NumberSection(color, condition, formatSpec, scalePercent);
            }
            if (type == NumberFormatter.TYPE_DATE) {
                // A date section keeps the color but gets no condition, so hasCondition is false
                // for it even when a condition was parsed.
                return new DateSection(color, formatSpec);
            }
            /*  TYPE_TEXT */
            return new NumberSection(null, null, formatSpec, scalePercent);
        }
        
        public abstract boolean hasCondition();
        public abstract FormattedValue format(final Object value);
        public abstract NumberCondition getCondition();
    }

    /**
     * Formats a number with a java.text.DecimalFormat built from the pattern, after its own
     * half-up rounding to the pattern's decimal places, and handles an 'E' exponent itself by
     * formatting coefficient and exponent separately.
     */
    private static class DecimalFormatter {
        private DecimalFormat format;
        private int decimalPlaces = 0;
        private boolean hasPercent;
        private boolean scalePercent;
        private boolean hasExponent;
        private String exponentPattern = null;
        
        public DecimalFormatter(String pattern) {
            // Scales percentages by default; this is the constructor reached from formatGeneral,
            // formatScaled and formatWithDigits.
            init(pattern, true);
        }

        public DecimalFormatter(String pattern, boolean scalePercent) {
            init(pattern, scalePercent);
        }

        private void init(String pattern, boolean scalePercent) {
            // decimalPlaces is counted on the whole pattern, before any exponent part is cut off,
            // so "0.00E00" gives 2.
            countDecimals(pattern);

            hasPercent = (pattern.indexOf('%') != -1);
            int indE = pattern.indexOf('E');
            hasExponent = (indE != -1);
            if (hasExponent) {
                // For "0.00E00" the coefficient pattern becomes "0.00" and the exponent pattern
                // "00", so DecimalFormat never sees the E.
                exponentPattern = pattern.substring(indE + 1);
                pattern = pattern.substring(0, indE);
            }

            format = new DecimalFormat(pattern);

            this.scalePercent = scalePercent;
            if (! this.scalePercent) {
                // A pattern with '%' makes DecimalFormat multiply by 100; a multiplier of 1 shows
                // the value as given, so 12.5 with "0.0%" prints 12.5%.
                format.setMultiplier(1);
            }
            
        }
        
        private void countDecimals(final String pattern) {
            // Counts the run of '#' and '0' right after the first '.': "0.00#%" gives 3, "0" gives
            // 0, and counting stops at the first other character.
            int indDec = pattern.indexOf('.');
            if (indDec == -1) {
                return;
            }
            for (int i = indDec + 1; i < pattern.length() && (pattern.charAt(i) == '#' || pattern.charAt(i) == '0'); i++) {
                decimalPlaces += 1;
            }
            
        }
        
        public String formatValue(double number) {
            if (! hasExponent)
                return formatNonScientific(number);
            // A new DecimalFormat is built from exponentPattern on each call.
            return formatScientific(number, decimalPlaces, format, new DecimalFormat(exponentPattern));
        }
        
        /**
         * Format the string for non-scientific.
         */
        private String formatNonScientific(double number) {
            // adjust for J# issue
            boolean isAdjustJSharpZero = SystemWrapper.isJSharp() && number == 0;
            // On J# a zero is formatted as 1 (or 0.01 when the percent is scaled, which shows as
            // 1%), and every '1' in the text is then changed to '0'; "0.00" thus gives "1.00" and
            // then "0.00".
            if (isAdjustJSharpZero) {
                if (hasPercent) {
                    if (scalePercent)
                        number = .01;
                    else
                        number = 1;
                } else
                    number = 1;
            }

            // With a scaled percent the rounding is done on the percentage: 0.12345 with "0.0%"
            // becomes 12.345, is rounded to 12.3 and divided back to 0.123, which DecimalFormat
            // shows as 12.3%.
            if (hasPercent && scalePercent) {
                number *= 100;
            }

            // Rounding before DecimalFormat makes halves go away from zero: 2.5 with "0" becomes
            // 3, while DecimalFormat on its own rounds half-even and would give 2.
            number = roundTo(number, decimalPlaces);

            if (hasPercent && scalePercent) {
                number = number / 100.0;
            }
            
            String formatted = this.format.format(number);
            
            if (isAdjustJSharpZero)
                formatted = TextUtils.replaceAll(formatted, "1", "0");
            
            return formatted;
            
        }
        
        /**
         * Format a number in scientific notation: the coefficient, rounded to the given
         * number of decimal places, then "E" and the exponent.
         */
        private static String formatScientific(double num, int places, DecimalFormat coefFormat, DecimalFormat exponentFormat) {
            // The sign is removed so the logarithm is taken of a positive value, and it comes back
            // as a '-' in front of the result.
            boolean isNeg = (num < 0);
            
            if (isNeg)
                num *= -1;
            
            // power is the floor of log10(num): for 12345 p is about 4.09 and power 4; for 0.05 p
            // is about -1.30, which truncates to -1, so 1 is subtracted to get -2. Zero keeps
            // power 0.
            double p = (num == 0) ? 0 : Math.log(num) / Math.log(10);
            int power;
            if (p < 0 && p < (int) p)
                power = (int) p - 1;
            else
                power = (int) p;
            // The coefficient is 1.2345 for 12345, rounded to places next, giving 1.23 for two
            // places.
            double fraction = num / Math.pow(10, power);
            fraction = roundTo(fraction, places);
            
            // Rounding can carry up to 10, as 9.996 does at two places; the coefficient is then
            // divided back to 1 and the exponent raised by one.
            if (fraction >= 10) {
                fraction /= 10;
                power += 1;
            }

            String prefix = isNeg ? "-" : "";

            // exponentFormat shows a negative power with its own minus, so 0.05 with "0.0E00"
            // gives 5.0E-02.
            return prefix + coefFormat.format(fraction) + "E" +
                    exponentFormat.format(power);
            
        }
        
        private static double roundTo(double value, int decimalPlace) {
            // Scales by 10 to the decimalPlace, rounds with Math.round and scales back: 1.25 to
            // one place is 12.5, rounded to 13, giving 1.3. Negative values are rounded as
            // positives and the sign restored, so -1.25 gives -1.3 rather than -1.2.
            double power_of_ten = 1;
            while ( decimalPlace-- > 0 ) {
                power_of_ten *= 10.0;
            }
            int multiplier = value < 0 ? -1 : 1;
            
            return multiplier * Math.round( multiplier * value * power_of_ten ) / power_of_ten;
        }
        
        public void setNegativePrefix(String s) {
            // An empty prefix hides the minus sign; the section then shows the sign through its
            // literals or through showMinus.
            format.setNegativePrefix(s);
        }
        
        public void setMinIntegerDigits(int i) {
            format.setMinimumIntegerDigits(i);
        }

        public void setMinFractionDigits(int i) {
            format.setMinimumFractionDigits(i);
        }

    }


    /** NumberSection of a format code. For the literals, their location relative to the decimal point must be retained. */
    private static class NumberSection extends FormatSection {
        private String color;
        private NumberCondition condition;

        
        /**
         * Create a DecimalFormatter for the defined section.
         */
        private static DecimalFormatter createFormatter(String formatPattern) {
            return new DecimalFormatter(formatPattern);
        }
        private static DecimalFormatter createFormatter(String formatPattern, boolean scalePercent) {
            return new DecimalFormatter(formatPattern, scalePercent);
        }
        
        private boolean suppressSpacePadding = false;
        /**
         * Set only by NumberFormatter.parseFormat when this is the lone section; format then puts
         * '-' in front of a negative result.
         */
        private boolean showMinus = false;
        private boolean scalePercent = true;
        /**
         * Markers in spec order: a DigitPart for each placeholder or other pattern character, a
         * DecimalPointPart for '.', and a LiteralPart for literal text after the first
         * placeholder.
         */
        private ArrayList parts = new ArrayList();
        /**
         * Literal text found before the first placeholder; insertLiterals puts it in front of
         * everything, last.
         */
        private String prefix = null;
        /**
         * Holds the raw spec until parseSpec replaces it with the DecimalFormat pattern it builds.
         */
        private String formatSpec = "";

        public NumberSection(final String color, final NumberCondition condition, final String formatSpec, boolean scalePercent) {
            super();
            this.color = color;
            this.condition = condition;
            this.formatSpec = formatSpec;
            this.scalePercent = scalePercent;

            parseSpec();
        }

        private void parseSpec() {
            // Walks the spec once, splitting it into a DecimalFormat pattern (fmtNumBuf) and
            // literal text (stringPart). "$#,##0.00" gives prefix "$", pattern "#,##0.00" and
            // parts of four DigitParts, a DecimalPointPart and two DigitParts; the comma goes only
            // into the pattern.
            StringBuffer fmtNumBuf = new StringBuffer();
            StringBuffer stringPart = new StringBuffer();
            boolean isFrontString = true;
            boolean isSpacePrev = false;
            // isEBefore marks an 'E' just seen, so the sign after it in "0.00E+00" is dropped: the
            // pattern becomes "0.00E00" and DecimalFormatter writes the exponent sign itself.
            boolean isEBefore = false;
            
            char ch;
            for (int i = 0; i < formatSpec.length(); i++) {
                ch = formatSpec.charAt(i);
                
                if ((ch == '+' || ch == '-') && isEBefore) {
                    isEBefore = false;
                    continue;
                }
                
                if (NumberFormatter.isSpecialChar(ch)) {
                    isSpacePrev = true;
                    stringPart.append(ch);
                    
                    // a literal at the very end of the spec is stored right away
                    if (i == formatSpec.length() - 1) {
                        if (isFrontString)
                            prefix = stringPart.toString();
                        else
                            parts.add(new LiteralPart(stringPart.toString()));
                        break;
                    }
                    continue;
                } else if (ch == ',') {
                    // A comma right after special characters is kept as literal text instead of
                    // going to DecimalFormat as grouping or scaling.
                    if (isSpacePrev)
                        stringPart.append(ch);
                    else
                        fmtNumBuf.append(ch);
                    continue;
                } else if (ch == '\\') {
                    // A backslash makes the next character literal; the backslash itself is not
                    // kept.
                    i += 1;
                    ch = formatSpec.charAt(i);
                    stringPart.append(ch);
                    if (i == formatSpec.length() - 1) {
                        if (isFrontString)
                            prefix = stringPart.toString();
                        else
                            parts.add(new LiteralPart(stringPart.toString()));
                        break;
                    }
                    continue;
                } else if (ch == '\"') {
                    // Quoted text is copied without its quotes, and i ends on the closing quote.
                    for (i += 1, ch = formatSpec.charAt(i); ch != '\"'; i++, ch = formatSpec.charAt(i)) {
                        stringPart.append(ch);
                    }

                    if (i == formatSpec.length() - 1) {
                        if (isFrontString)
                            prefix = stringPart.toString();
                        else
                            parts.add(new LiteralPart(stringPart.toString()));
                        break;
                    }

                    continue;
                }
                
                // A placeholder or '.' ends the pending literal: before the first one it becomes
                // the prefix, later it becomes a LiteralPart between markers.
                if (stringPart.length() > 0) {
                    if (isFrontString)
                        prefix = stringPart.toString();
                    else
                        parts.add(new LiteralPart(stringPart.toString()));
                    stringPart = new StringBuffer();
                }
                isFrontString = false;
                isSpacePrev = false;
                if (ch == '.') {
                    fmtNumBuf.append(ch);
                    parts.add(new DecimalPointPart());
                } else {
                    isEBefore = (ch == 'E');

                    // '?' becomes '#' in the pattern, so DecimalFormat leaves out a missing digit,
                    // while its DigitPlaceholder lets insertLiterals put a space there instead.
                    if (ch == '?') {
                        fmtNumBuf.append('#');
                        parts.add(new DigitPlaceholder());
                    } else {
                        // Any other character, such as 0, #, % or E, goes into the pattern
                        // unchanged and takes a DigitPart slot.
                        fmtNumBuf.append(ch);
                        parts.add(new DigitPart());
                    }
                }
            }
            
            formatSpec = fmtNumBuf.toString();        
        }
        
        @Override
        public boolean hasCondition() {
            return condition != null;
        }
       
        @Override
        public NumberCondition getCondition() {
            return condition;
        }

        public void disableSpacePadding() {
            this.suppressSpacePadding = true;
        }
        
        @Override
        public FormattedValue format(Object value) {
            // convert to double value - Excel internal date value
            value = DateTimeValue.coerce(value);
            if (value instanceof DateTimeValue) {
                value = ((DateTimeValue)value).toExcelDate(true);
            }
            double number = ((Double)value).doubleValue();

            String formattedValue = null;
            
            if (formatSpec.equals("General")) {
                formattedValue = formatGeneral(number);
            } else {
                // A spec ending in commas, such as "0,,", is sent to formatScaled, which divides
                // by 1000 per comma, instead of the main path.
                boolean isScaleDown = formatSpec.trim().endsWith(",");
                if (isScaleDown) {
                    formattedValue = formatScaled(number);
                } else {
                    int indDecimal = formatSpec.indexOf('.');
                    boolean isDecimal = (indDecimal != -1);
                    boolean isIntPartEmpty = (indDecimal == 0);
        
                    int indZeroBeforeDecimal = -1;
                    if (isDecimal) {
                        String beforeDecimal = formatSpec.substring(0, indDecimal);
                        indZeroBeforeDecimal = beforeDecimal.indexOf('0');
                    }
                    boolean isZeroBeforeDecimal = (indZeroBeforeDecimal != -1);
        
                    int indZeroAfterDecimal = isDecimal ? formatSpec.indexOf('0', indDecimal) : -1;
                    boolean isZeroAfterDecimal = (indZeroAfterDecimal != -1);
        
                    boolean isValInteger = number == (int)number;
                    DecimalFormatter formatter = createFormatter(formatSpec, scalePercent);
                    
                    formatter.setNegativePrefix(""); // prevent -, negative value will be contained in the literal portion, or put in front below
                    // Without a '0' before the point, a value below one drops its leading zero:
                    // "#.00" with 0.5 gives ".50".
                    if (! isZeroBeforeDecimal && Math.abs(number) < 1) {
                        formatter.setMinIntegerDigits(0);
                    }
                    // A spec starting with '.' and holding no '0' after it lets the fraction be
                    // empty.
                    if (isIntPartEmpty && ! isZeroAfterDecimal) {
                        formatter.setMinFractionDigits(0);
                    }

                    formattedValue = formatter.formatValue(number);
                    // For a spec with '.' but only '#' after it, an integer value would print with
                    // no point, so one is added at the end: "#.##" with 5 gives "5.".
                    if (isDecimal && ! isZeroAfterDecimal && isValInteger && ! isIntPartEmpty) {
                        int indDecAppend = formattedValue.length();
                        String firstPart = formattedValue.substring(0, indDecAppend);
                        String secondPart = formattedValue.substring(indDecAppend);
                        formattedValue = firstPart + "." + secondPart;
                    }
                }
            }
            
            formattedValue = insertLiterals(formattedValue);
            // a lone section puts the minus sign in front of everything; General and exponents keep their own
            if (showMinus && number < 0 && ! formatSpec.equals("General") && formatSpec.indexOf('E') == -1)
                formattedValue = "-" + formattedValue;

            FormattedValue formatResult = new FormattedValue();
            formatResult.setValue(formattedValue);
            if (color != null) {
                formatResult.setColor(color);
            }
            // matches is called again on the number so the result carries whether this section's
            // condition held.
            if (condition != null) {
                formatResult.setConditionResult(condition.matches(number));
            }
            
            return formatResult;
        }
        
        /**
         * Chooses a pattern by range: 0 prints "0", values from 1 up to 999999999.5 use
         * formatWithDigits, values from 0.0000001 up to 1 use up to seven decimals, and smaller or
         * larger values use scientific form; the negative ranges are narrower. 1234567890 takes
         * "#.###E00", rounds the coefficient to 1.235 and gives "1.235E+09".
         */
        private String formatGeneral(double number) {
            String formattedValue;
            if (number == 0) {
                formattedValue = "0";
            } else if (number >= 999999999.5) {
                formattedValue = createFormatter("#.###E00").formatValue(number);
                // formatScientific writes no sign for a positive exponent, so one is added here.
                formattedValue = TextUtils.replaceAll(formattedValue, "E", "E+");
            } else if (1 <= number && number < 999999999.5) {
                formattedValue = formatWithDigits(number);
            } else if (0.0000001 <= number && number < 1) {
                formattedValue = createFormatter("0.#######").formatValue(number);
            } else if (0 < number && number < 0.0000001) {
                formattedValue = createFormatter("0.###E00").formatValue(number);
            } else if (-0.000001 < number && number < 0) {
                formattedValue = createFormatter("0.##E00").formatValue(number);
            } else if (-1.0 < number && number <= -0.000001) {
                formattedValue = createFormatter("0.######").formatValue(number);
            } else if (-99999999.5 < number && number <= -1.0) {
                formattedValue = formatWithDigits(number);
            } else if (number <= -99999999.5) {
                formattedValue = createFormatter("#.##E00").formatValue(number);
                formattedValue = TextUtils.replaceAll(formattedValue, "E", "E+");
            } else {
                // Only a value that fails every comparison above, such as NaN, reaches this
                // pattern.
                formattedValue = createFormatter("########.########").formatValue(number);
            }
            return formattedValue;
        }
        /**
         * if this format section ends in a bunch of commas, remove them and reduce the number
         * by that many thousands. 
         */
        private String formatScaled(double number) {
            // Trailing spaces are split off and appended after formatting, so the commas before
            // them still count as trailing.
            String estFormatSpec = formatSpec;
            String endSpace = "";
            if (formatSpec.charAt(formatSpec.length() - 1) == ' ') {
                int indOn;
                for (indOn = formatSpec.length() - 1; indOn > 0; indOn--) {
                    if (formatSpec.charAt(indOn) != ' ')
                        break;
                }
                estFormatSpec = formatSpec.substring(0, indOn + 1);
                endSpace = formatSpec.substring(indOn + 1);
            }

            StringBuffer formatSpecAdjusted = new StringBuffer();
            formatSpecAdjusted.append(estFormatSpec);
            // The loop stops at index 1, so the first character of the spec is never removed, even
            // if it is a comma.
            int indexOn = estFormatSpec.length() - 1;
            double scaledV = number;
            String formattedValue;
            // Each trailing comma is removed and divides the value by 1000: 500 with "0," gives "1".
            while (indexOn > 0 && estFormatSpec.charAt(indexOn) == ',') {
                scaledV /= 1000D;
                formatSpecAdjusted.deleteCharAt(indexOn--);
            }
            // the sign is handled as in format
            DecimalFormatter formatter = createFormatter(formatSpecAdjusted.toString());
            formatter.setNegativePrefix("");
            formattedValue = formatter.formatValue(scaledV);
            formattedValue += endSpace;
            return formattedValue;
        }
        
        /**
         * Insert the literal parts of the format around the digits of the formatted number.
         */
        private String insertLiterals(String formattedValue) {
            // find the decimal pt placeholder
            int indDecimalPart = -1;
            for (int i = 0; i < parts.size(); i++) {
                if (parts.get(i) instanceof DecimalPointPart) {
                    indDecimalPart = i;
                    break;
                }
            }

            StringBuffer result = new StringBuffer(formattedValue);

            // First pass, right of the point: each digit in the result is matched to the next
            // marker after the DecimalPointPart, and literals met on the way are inserted in front
            // of that digit.
            if (indDecimalPart != -1 && parts.size() > indDecimalPart + 1) {
                int partInd = indDecimalPart + 1;
                StringBuffer stringBefore;
                for (int i = TextUtils.indexOfChar(result, '.') + 1; i < result.length(); i++) {
                    if (partInd >= parts.size())
                        break;
                    if (Character.isDigit(result.charAt(i))) {
                        // if partInd is not a DigitPart, collect the literal pieces up to the next digit part, then insert them
                        stringBefore = new StringBuffer();
                        if (! (parts.get(partInd) instanceof DigitPart)) {
                            while (partInd < parts.size()
                                    && ! (parts.get(partInd) instanceof DigitPart)) {
                                Object part = parts.get(partInd);
                                if (part instanceof LiteralPart)
                                    stringBefore.append(((LiteralPart) part).text);
                                partInd += 1;
                            }

                            result.insert(i, stringBefore);
                            // After inserting at i the digit has moved right by the inserted
                            // length; stepping to just before it lets the next iteration see the
                            // same digit and match it to the DigitPart that stopped the loop.
                            i += stringBefore.length() - 1;
                        } else {
                            partInd++; // expected to be a DigitPart placeholder
                        }
                    }
                }
                
                // if there is some literal text that hadn't been added yet, put it on the end
                while (partInd < parts.size()) {
                    if (parts.get(partInd) instanceof LiteralPart) {
                        result.append(((LiteralPart) parts.get(partInd)).text);
                    } else if (! suppressSpacePadding
                            && parts.get(partInd) instanceof DigitPlaceholder) {
                        result.append(' ');
                    }
                    partInd++;
                }
            }

            // Second pass, left of the point, runs backwards from the last integer digit (or the
            // last character when there is no point) through the markers before the
            // DecimalPointPart. For "(0)" the parts are a DigitPart and a LiteralPart ")"; with 5,
            // the ")" is found at the digit, inserted after it, and the prefix then gives "(5)".
            int partInd = (indDecimalPart == -1) ? parts.size() - 1 : indDecimalPart - 1;
            
            int resDecInd = TextUtils.indexOfChar(result, '.');
            int startInd = (resDecInd == -1) ? result.length() - 1 : resDecInd - 1;
            for (int i = startInd; i >= 0; i--) {
                if (partInd < 0)
                    break;

                if (Character.isDigit(result.charAt(i))) {
                    // if partInd is not a DigitPart, collect a string of all
                    // the stuff up to the next digit part, then insert it
                    StringBuffer stringBefore = new StringBuffer();

                    if (! (parts.get(partInd) instanceof DigitPart)) {

                        while (partInd >= 0
                                && !(parts.get(partInd) instanceof DigitPart)) {
                            Object part = parts.get(partInd);
                            if (part instanceof LiteralPart)
                                stringBefore.append(((LiteralPart) part).text);
                            partInd += -1;
                        }
                        // Inserting after the digit leaves i on the same digit, and the extra
                        // decrement uses up the DigitPart that stopped the loop for it.
                        result.insert(i + 1, stringBefore);
                        partInd--;
                    } else {
                        partInd--;
                    }
                }
            }
            
            // if there is some literal text that hadn't been added yet, put it on the beginning
            while( partInd >= 0 ) {
                if (parts.get(partInd) instanceof LiteralPart) {
                    result.insert(0, ((LiteralPart)parts.get(partInd)).text);
                } else if (! suppressSpacePadding && parts.get(partInd) instanceof DigitPlaceholder) {
                    result.insert(0, ' ');
                }
                partInd -= 1;
            }
            // The prefix goes on last, so it stays outside any padding spaces and literals added
            // above.
            if (prefix != null)
                result.insert(0, prefix);
            
            formattedValue = result.toString();
            
            return formattedValue;
        }
        
        /**
         * Builds a '#' pattern sized to the number: at most eight digits for positives and seven
         * for negatives, left digits first. For 2.5 the left loop counts 1 digit, the fraction 0.5
         * needs one step to become whole, so the pattern is "#.#" and the result "2.5".
         */
        private String formatWithDigits(double number) {
            int maxDigits = (number > 0) ? 8 : 7;
            
            // determine number of leftPart digits
            double n = number;
            int digitsLeft = 0;
            if (number > 0) {
                while (n > 1)   {
                    digitsLeft += 1;
                    n = n / 10;
                }
            } else {
                while (n < -1)   {
                    digitsLeft += 1;
                    n = n / 10;
                }
            }

            // determine number of rightPart digits
            int digitsRight = 0;
            int digitsRemain = maxDigits - digitsLeft;
            // Fraction digits are counted until the shifted fraction is whole or the digit budget
            // is used up; a longer fraction is then rounded to the digits the pattern allows.
            n = number - (int)number;
            for (int i = 0; i < digitsRemain; i++)   {
                if (n == (int)n)
                    break;

                digitsRight += 1;
                n = n * 10;
            }
            
            // format sub number pattern. for each digit, use a "#"
            StringBuffer formatCode = new StringBuffer();
            for (int i = 0; i < digitsLeft; i++)
                formatCode.append('#');
            
            // add decimal
            if (digitsRight > 0) {
                formatCode.append('.');
                for (int i = 0; i < digitsRight; i++)
                    formatCode.append('#');
            }

            // format
            String formattedValue = createFormatter(formatCode.toString()).formatValue(number);
            return formattedValue;
        }
    }
        
    /**
     * Date/time section of a format code.
     */
    private static class DateSection extends FormatSection {
        private String color;
        private String pattern;
        
        public DateSection(final String color, final String formatSpec) {
            super();
            this.color = color;
            this.pattern = formatSpec;
            convertPattern();
        }

        /**
         * Rewrites the date code into a pattern for SimpleDateFormat and DateTimeFormatter:
         * "dd/mm/yyyy" becomes "dd/MM/yyyy", "h:mm AM/PM" becomes "h:mm a", and "yyyy-mm-dd hh:mm"
         * becomes "yyyy-MM-dd HH:mm". Characters with no rule, such as y, d or s, are copied as
         * they are.
         */
        private void convertPattern() {
            StringBuffer fmtDateBuf = new StringBuffer();
            
            // determine if hh is HH (though not perfect, should work in most instances)
            char ch;
            boolean isSeenH = false;
            boolean isOnD = false;
            ArrayList hourIndicies = new ArrayList();
            boolean isSeenAmPm = false;
            boolean inQuoteString = false;
            
            for (int i = 0; i < pattern.length(); i++) {
                ch = pattern.charAt(i);
                if (! inQuoteString) {
                    if (ch == 'd') {

                        // dddd is tested before ddd so the longer run wins; both become
                        // day-of-week names.
                        if (pattern.length() - i >= 4 && pattern.charAt(i + 3) == 'd') {

                            // see if it is dddd, put EEEE
                            if (pattern.substring(i, i + 4).equals("dddd")) {
                                fmtDateBuf.append("EEEE");
                                i += 3;
                                continue;
                            }
                        }

                        if (pattern.length() - i >= 3 && pattern.charAt(i + 2) == 'd') {

                            // see if it is ddd, put EEE
                            if (pattern.substring(i, i + 3).equals("ddd")) {
                                fmtDateBuf.append("EEE");
                                i += 2;
                                continue;
                            }
                        }
                    }

                    if (ch == 'A') {
                        if (pattern.length() - i >= 5 && pattern.substring(i, i + 5).equals("AM/PM")) {
                            isSeenAmPm = true;

                            // An AM/PM marker keeps the hours as 'h', the 12-hour field, at the
                            // end of the conversion.
                            fmtDateBuf.append('a');
                            i += 4;
                            continue;
                        }
                    }

                    if (ch == '\\') {
                        // A backslash-escaped character is wrapped in single quotes; an escaped
                        // single quote becomes two quotes, which both date pattern classes read as
                        // one literal quote.
                        char quoted = pattern.charAt(++i);
                        if (quoted == '\'') {
                            fmtDateBuf.append("'" + quoted);
                        } else {
                            fmtDateBuf.append("'" + quoted + "'");
                        }
                        continue;
                    }
                    
                    // an 'm' before any hour is a month, unless seconds follow
                    if (ch == 'm') {
                        // The regex looks ahead past non-letters for an 's': in "mm:ss" both m's
                        // stay minutes, while in "mm-dd" the 'd' blocks the match and they become
                        // months. After any 'h', every 'm' is kept as minutes.
                        if (!isSeenH && !pattern.substring(i).matches("(?s)m+[^a-zA-Z]*s.*")) {
                            fmtDateBuf.append('M');
                            continue;
                        }
                    }
                }
                
                // Double quotes become single quotes, the quoting that both date pattern classes
                // use; between them the letter rules above are skipped.
                if (ch == '\"') {
                    fmtDateBuf.append('\'');
                    inQuoteString = !inQuoteString;
                    continue;
                }

                // remember where the hours are, they become 'H' if there is no AM/PM
                if (ch == 'h') {
                    // The position is taken in the output buffer, not in the input, because
                    // earlier rewrites change the length.
                    hourIndicies.add(Integer.valueOf(fmtDateBuf.length()));
                    isSeenH = true;
                }

                fmtDateBuf.append(ch);
            }

            // Without AM/PM the hours become 'H', the 24-hour field.
            if (! isSeenAmPm) {
                // replace all the h's with H's...
                Iterator it = hourIndicies.iterator();
                int hourInd;
                while (it.hasNext()) {
                    hourInd = ((Integer)it.next()).intValue();
                    fmtDateBuf.setCharAt(hourInd, 'H');
                }
            }

            pattern = fmtDateBuf.toString();
        }
        
        @Override
        public boolean hasCondition() {
            return false;
        }
        
        @Override
        public NumberCondition getCondition() {
            return null;
        }
        
        public FormattedValue formatNumber(double value) {
            // A Double is read as a spreadsheet serial date through DateTimeValue and then
            // formatted on the DateTimeValue path.
            DateTimeValue dateTime = DateTimeValue.fromExcelDate(Double.valueOf(value).doubleValue(), true);
            return format((Object) dateTime);
        }
        
        @Override
        public FormattedValue format(Object value) {
            // Only Date, DateTimeValue and Double are accepted; any other type raises
            // IllegalArgumentException.
            if (value instanceof Date) {
                return format((Date)value);
            } else if (value instanceof DateTimeValue) {
                return format((DateTimeValue)value);
            } else if (value instanceof Double) {
                return formatNumber(((Double)value).doubleValue());
            }
            throw new IllegalArgumentException("Argument not recongnized as date. Unable to format");
        }
        
        public FormattedValue format(Date date) {
            // A new SimpleDateFormat is made on each call, using the JVM's default locale and the
            // converted pattern.
            SimpleDateFormat formatter = new SimpleDateFormat(this.pattern);
            String formattedValue = formatter.format(date);

            FormattedValue result = new FormattedValue();
            if (color != null) {
                result.setColor(color);
            }
            result.setValue(formattedValue);
            return result;
        }

        public FormattedValue format(DateTimeValue dateTime) {
            // The same converted pattern is read by DateTimeFormatter here, so it has to be valid
            // for both date pattern classes.
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(this.pattern);
            String formattedValue = formatter.format(dateTime.toLocalDateTime3());
            
            FormattedValue result = new FormattedValue();
            if (color != null) {
                result.setColor(color);
            }
            result.setValue(formattedValue);
            return result;
        }
    }
    
}
