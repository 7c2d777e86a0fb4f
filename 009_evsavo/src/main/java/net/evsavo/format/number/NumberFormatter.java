package net.evsavo.format.number;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import net.evsavo.env.SystemWrapper;
import net.evsavo.util.ExcelNumberFormat;
import net.evsavo.util.StringUtils2;

import org.apache.log4j.Logger;

/**
 * Converts a numeric format pattern from Excel to Java.
 * <p>
 * Differences from Excel:
 * <ul>
 * <li>"E+" / "E-" inside a number format section is rendered as "E"; the "+" or "-" following the "E" is dropped.</li>
 * <li>"ddd" and "dddd" are rendered as the short and long day of week names.</li>
 * <li>"m" is assumed to mean month until an "h" has occurred, and minute afterwards.</li>
 * </ul>
 */
public class NumberFormatter {
    public static Logger log = Logger.getLogger(NumberFormatter.class);

    /** Number. */
    private static final int KIND_NUMBER = 0;

    /** Date. */
    private static final int KIND_DATE = 1;

    /** Textual contents. */
    private static final int KIND_TEXT = 2;

    /** List of valid color names. */
    private static ArrayList COLOR_NAMES = new ArrayList();

    /** List of characters that are treated as literal characters in a number format, when NOT backslash escaped. */
    private static ArrayList LITERAL_CHARS = new ArrayList();

    static {
        // Names are matched case-sensitively with contains in Section.parse, so "[red]" is not a
        // color and is tried as a condition instead.
        COLOR_NAMES.add("Black");
        COLOR_NAMES.add("Green");
        COLOR_NAMES.add("White");
        COLOR_NAMES.add("Blue");
        COLOR_NAMES.add("Magenta");
        COLOR_NAMES.add("Yellow");
        COLOR_NAMES.add("Cyan");
        COLOR_NAMES.add("Red");

        // Stored as one-character strings for isLiteralChar. '+' and '-' are dropped instead when
        // they directly follow an exponent 'E' in parsePattern.
        LITERAL_CHARS.add("$");
        LITERAL_CHARS.add("+");
        LITERAL_CHARS.add("(");
        LITERAL_CHARS.add(":");
        LITERAL_CHARS.add("^");
        LITERAL_CHARS.add("'");
        LITERAL_CHARS.add("{");
        LITERAL_CHARS.add("<");
        LITERAL_CHARS.add("=");
        LITERAL_CHARS.add("-");
        LITERAL_CHARS.add("/");
        LITERAL_CHARS.add(")");
        LITERAL_CHARS.add("!");
        LITERAL_CHARS.add("&");
        LITERAL_CHARS.add("~");
        LITERAL_CHARS.add("}");
        LITERAL_CHARS.add(">");
        LITERAL_CHARS.add(" ");
    }

    /**
     * Splits a number format string into sections.
     *
     * @param format The Excel number format string.
     * @return The sections of the format string.
     */
    private static ArrayList splitSections(String format) {
        // Note: Doesn't just split on semicolons, since those need to be ignored if inside a quoted string,
        // or if they are backslash escaped.

        ArrayList sections = new ArrayList();
        int sectionStart = 0;
        int length = format.length();
        for (int ix = 0; ix < length; ix++) {
            char ch = format.charAt(ix);

            // backslash escaping
            if (ch == '\\') {
                // skip the next char, i.e. ignore it and its semantic significance
                ix++;
                continue;
            }

            // double-quote escaping
            if (ch == '"') {
                // skip any number of chars, until the end quote is found
                ix++;
                // Quoted text is skipped whole, so a ';' inside quotes does not split the format.
                ch = format.charAt(ix);
                while (ch != '"') {
                    ix++;
                    ch = format.charAt(ix);
                }
                continue;
            }

            // section separator
            if (ch == ';') {
                sections.add(format.substring(sectionStart, ix));
                sectionStart = ix + 1;
            }
        }

        // The last section is always added, so the list is never empty: "" gives one empty
        // section, and "0;" gives "0" and "".
        sections.add(format.substring(sectionStart));
        return sections;
    }

    /**
     * Determines the kind of formatting section represented by the format pattern string.
     *
     * @param section The section pattern.
     * @return The section kind, either KIND_NUMBER, KIND_DATE, or KIND_TEXT.
     */
    private static int classifySection(String section) {
        int sectionLength = section.length();
        for (int ix = 0; ix < sectionLength; ix++) {
            char ch = section.charAt(ix);

            // backslash escaping
            if (ch == '\\') {
                // skip the next char, i.e. ignore it and its semantic significance
                ix++;
                continue;
            }

            // double-quote escaping
            if (ch == '"') {
                // skip any number of chars, until the end quote is found
                ix++;
                ch = section.charAt(ix);
                while (ch != '"') {
                    ix++;
                    ch = section.charAt(ix);
                }
                continue;
            }

            // The first unescaped, unquoted placeholder or date letter decides the kind, and
            // number characters are tested first. "General" counts as a number because of its 'G'.
            if (ch == 'G' || ch == '0' || ch == '#' || ch == '?') {
                return KIND_NUMBER;
            }
            else if (ch == 'd' || ch == 'D' || ch == 'y' || ch == 'Y' ||
                    ch == 'h' || ch == 'H' || ch == 'm' || ch == 'M' ||
                    ch == 's' || ch == 'S') {
                return KIND_DATE;
            }
        }

        // Sections with neither kind of character, such as "@" or plain literal text, are text.
        return KIND_TEXT;
    }

    /**
     * LITERAL_CHARS holds one-character strings, so the char is converted before the lookup.
     */
    private static boolean isLiteralChar(char ch) {
        return LITERAL_CHARS.contains("" + ch);
    }

    /** Indicates whether space placeholders of a single decimal section are suppressed. */
    private boolean noPadding = false;

    /** Indicates whether percent values should be scaled (multiplied up, then showing suffixed percent char). */
    private boolean percentScaling = true;

    /** List of {@link Section}s. */
    ArrayList sections = new ArrayList();

    /**
     * Initializes a new instance of {@link NumberFormatter}.
     *
     * @param excelFormat The Excel number format string.
     */
    public NumberFormatter(String excelFormat) {
        parseSections(excelFormat);
    }

    /**
     * Initializes a new instance of {@link NumberFormatter}.
     *
     * @param excelFormat    The Excel number format string.
     * @param percentScaling Indicates whether percent values should be scaled.
     */
    public NumberFormatter(String excelFormat, boolean percentScaling) {
        // Must be assigned before parseSections, because each section reads percentScaling when it
        // is built.
        this.percentScaling = percentScaling;
        parseSections(excelFormat);
    }

    /**
     * Parses the number format and assigns each section to the {@link #sections} member variable.
     *
     * @param excelFormat The Excel number format string.
     */
    private void parseSections(String excelFormat) {
        ArrayList tempSections = splitSections(excelFormat);
        for (int ix = 0; ix < tempSections.size(); ix++) {
            String section = (String) tempSections.get(ix);
            // Sections keep the order of the format string; format treats indexes 0, 1 and 2 as
            // the positive, negative and zero sections.
            sections.add(Section.parse(section, percentScaling));
        }
        // a lone decimal section shows the minus sign of a negative value itself
        if (sections.size() == 1 && sections.get(0) instanceof DecimalFormatter)
            ((DecimalFormatter) sections.get(0)).showMinus = true;
    }

    /**
     * Formats number to a string, also allowing for determination of any color formatting
     * indicated in the format string.
     *
     * @param value The value to format.
     * @return A {@link Color2}, with the label and color properly applied.
     */
    public Color2 format(double value) {
        return format(new Double(value));
    }

    /**
     * Formats a number or date to a string, also allowing for determination of any color formatting
     * indicated in the format string.
     *
     * @param value Either a Double or a Date.
     * @return A {@link Color2} instance, with the label and color properly applied.
     */
    public Color2 format(Object value) {
        // Excel number formats have up to 4 sections:
        // 1: positive
        // 2: negative
        // 3: zero
        // 4: text
        //
        // Only up to 3 sections are supported here. Conditions defined on the first or second section
        // override the normal section order as specified above.

        Section section1 = (Section) sections.get(0);
        // sections always holds at least one entry, because splitSections always adds the final
        // section.
        Section section2 = sections.size() > 1 ? (Section) sections.get(1) : null;
        Section section3 = sections.size() > 2 ? (Section) sections.get(2) : null;

        // There is 1 section only.
        // Assume that anything over 0 or greater shows this section, i.e. ignore any defined conditions
        if (sections.size() == 1) {
            Section section = (Section) sections.get(0);
            // noPadding reaches a DecimalFormatter only here, so it has no effect on formats with
            // more than one section.
            if (noPadding && section instanceof DecimalFormatter)
                ((DecimalFormatter) section).setNoPadding();
            return section.format(value);
        }

        // There are 2 sections
        if (sections.size() == 2) {
            // check for conditions
            if (section1.hasCondition()) {
                // Conditions compare numbers only, so value must be a Double whenever a tested
                // section has a condition.
                if (section1.getCondition().matches(((Double) value).doubleValue()))
                    return section1.format(value);
                else
                    return section2.format(value);
            }
            else {
                // assume that anything over 0 or greater shows section 1
                if (value instanceof Date || (value instanceof Double && ((Double) value).doubleValue() >= 0))
                    return section1.format(value);
                else
                    return section2.format(value);
            }
        }

        // There are 3 sections
        if (sections.size() == 3) {
            // check if the first section has conditions
            if (section1.hasCondition()) {
                if (section1.getCondition().matches(((Double) value).doubleValue()))
                    return section1.format(value);
                else {
                    // check if the second section has conditions
                    if (section2.hasCondition()) {
                        if (section2.getCondition().matches(((Double) value).doubleValue()))
                            return section2.format(value);
                        else
                            return section3.format(value);
                    }
                    else {
                        // Reached when value fails the first section's condition: negatives and
                        // Dates go to section 2, and everything else, zero included, to section 3.
                        if (value instanceof Date || (value instanceof Double && ((Double) value).doubleValue() < 0))
                            return section2.format(value);
                        else
                            return section3.format(value);
                    }
                }
            }
            else {
                // no conditions on the first section, so check positive and negative
                if (value instanceof Date || (value instanceof Double && ((Double) value).doubleValue() > 0))
                    return section1.format(value);
                else {
                    // check if the second section has conditions
                    if (section2.hasCondition()) {
                        if (section2.getCondition().matches(((Double) value).doubleValue()))
                            return section2.format(value);
                        else
                            return section3.format(value);
                    }
                    else {
                        // Here value is not above zero: negatives go to section 2, and zero to
                        // section 3.
                        if (value instanceof Date || (value instanceof Double && ((Double) value).doubleValue() < 0))
                            return section2.format(value);
                        else
                            return section3.format(value);
                    }
                }
            }
        }

        // Formats with four or more sections end here, for example "0;-0;0;@".
        throw new RuntimeException("Error applying number format.");
    }

    /**
     * Must be called before format; it affects only formats with a single decimal section.
     */
    public void setNoPadding() {
        noPadding = true;
    }

    /**
     * Represents a section of a number format, with an optional color and condition.
     */
    private static abstract class Section {
        /**
         * Initializes a new instance of Section.
         */
        public Section() {
        }

        /**
         * Parses a format section.
         *
         * @param section        The section to parse.
         * @param percentScaling Indicates whether percent values should be scaled.
         * @return A new {@link NumberFormatter.Section} instance.
         */
        public static Section parse(String section, boolean percentScaling) {
            String color = null;
            Condition condition = null;
            int start = 0;
            // elapsed hours [h] or [hh] are hours, not a condition
            section = section.replace("[hh]", "hh").replace("[h]", "h");

            // check for color and condition specification
            if (section.startsWith("[")) {
                // get the color or condition inside the first bracket pair
                int pos1 = section.indexOf(']', 1);
                int pos2 = -1; // -1 is invalid
                // Without a closing ']', start stays 0 and the '[' remains part of the pattern.
                if (pos1 != -1) {
                    // set start to be used later
                    start = pos1 + 1;

                    // check if color or condition, by matching against defined colors
                    String specifier = section.substring(1, pos1);
                    // Only the first bracket pair is tested. A color must match COLOR_NAMES
                    // exactly, and a condition may follow it in a later bracket pair.
                    if (COLOR_NAMES.contains(specifier)) {
                        color = specifier;

                        // look for a condition following the color
                        pos1 = section.indexOf('[', pos1 + 1);
                        if (pos1 != -1) {
                            pos2 = section.indexOf(']', pos1 + 1);
                            if (pos2 != -1) {
                                start = pos2 + 1;
                                specifier = section.substring(pos1 + 1, pos2);
                                // An IllegalArgumentException from this Condition is not caught
                                // here, so it propagates out of parse.
                                condition = new Condition(specifier);
                            }
                        }
                    }
                    else {
                        // check if condition
                        try {
                            // start already points past the bracket, so an unrecognised specifier
                            // is dropped from the pattern even though no condition is kept.
                            condition = new Condition(specifier);
                        }
                        catch (IllegalArgumentException e) {
                            // not a valid condition, so ignore it
                            log.warn("Invalid or unsupported Excel number format code encountered - ignoring.", e);
                        }
                    }
                } // end if
            } // end if

            // Extract the pattern string and classify the content
            String pattern = section.substring(start);
            // Date sections keep the color but drop the condition. Text is formatted as a decimal
            // section with neither color nor condition.
            int kind = classifySection(pattern);
            if (kind == KIND_NUMBER)
                return new DecimalFormatter(color, condition, pattern, percentScaling);
            else if (kind == KIND_DATE) {
                return new DateFormatter(color, pattern);
            }
            else {
                // text formats are treated as a decimal format without color or condition
                return new DecimalFormatter(null, null, pattern, percentScaling);
            }
        }

        /**
         * Indicates whether this section is condition-based.
         *
         * @return true if a condition applies to this section.
         */
        public abstract boolean hasCondition();

        /**
         * Indicates the condition that is applied to this section if condition-based.
         *
         * @return The condition, or null.
         */
        public abstract Condition getCondition();

        /**
         * Formats the value using this section.
         *
         * @param value The value to format.
         * @return The formatted output.
         */
        public abstract Color2 format(Object value);
    }

    /**
     * Represents a section of an Excel number format that is intended to provide date formatting.
     */
    private static class DateFormatter extends Section {
        /** Color name or null. No check of validity is made. */
        private String color;

        /** Pattern string for Java's {@link SimpleDateFormat} class. */
        private String pattern;

        /**
         * Initializes a new instance of {@link NumberFormatter.DateFormatter}.
         *
         * @param color   Color name or null. No check of validity is made.
         * @param pattern Excel date pattern, translated for Java's {@link SimpleDateFormat} class.
         */
        public DateFormatter(String color, String pattern) {
            this.color = color;
            this.pattern = pattern;

            translatePattern();
        }

        /**
         * Translates {@link #pattern} from an Excel to Java format.
         */
        private void translatePattern() {
            // Translation rules: "dddd" and "ddd" become "EEEE" and "EEE"; 'm' means month until
            // an 'h' has been seen, and minute afterwards; "AM/PM" becomes 'a'; Excel's double
            // quotes and backslashes become SimpleDateFormat's single quotes. For example,
            // "dd/mm/yyyy hh:mm" becomes "dd/MM/yyyy HH:mm", and "h:mm AM/PM" becomes "h:mm a".
            StringBuffer p = new StringBuffer();
            boolean hours = false;
            boolean minutes = false;
            ArrayList hourIndexes = new ArrayList();
            boolean amPm = false;
            boolean literal = false;

            // iterate to parse the pattern
            int len = pattern.length();
            for (int ix = 0; ix < len; ix++) {
                char ch = pattern.charAt(ix);

                // Letters inside a quoted literal skip these translations.
                if (literal == false) {
                    // search for day of week
                    if (ch == 'd') {
                        // "dddd" is the long day of week name
                        if (len - ix >= 4 && pattern.charAt(ix + 3) == 'd') {
                            String search = pattern.substring(ix, ix + 4);
                            if (search.equals("dddd")) {
                                p.append("EEEE");
                                ix += 3;
                                continue;
                            }
                        }

                        // "ddd" is the short day of week name
                        if (len - ix >= 3 && pattern.charAt(ix + 2) == 'd') {
                            String search = pattern.substring(ix, ix + 3);
                            if (search.equals("ddd")) {
                                p.append("EEE");
                                ix += 2;
                                continue;
                            }
                        }
                    }

                    // search for AM/PM designator; keeps 12 hour mode
                    if (ch == 'A') {
                        if (len - ix >= 5 && pattern.substring(ix, ix + 5).equals("AM/PM")) {
                            amPm = true;
                            p.append('a');
                            ix += 4;
                            continue;
                        }
                    }

                    // look for backslash escaping; convert to quote
                    if (ch == '\\') {
                        // get next char, which is escaped
                        ix++;
                        // SimpleDateFormat treats text between single quotes as literal, so "\-"
                        // becomes "'-'".
                        p.append("'" + pattern.charAt(ix) + "'");
                        continue;
                    }

                    // SimpleDateFormat reads 'm' as minute and 'M' as month, so a month is written
                    // as 'M'. Once an 'h' has appeared, or when seconds follow, 'm' passes through
                    // as minute.
                    if (ch == 'm') {
                        if (hours == false && !pattern.substring(ix).matches("(?s)m+[^a-zA-Z]*s.*")) {
                            p.append('M');
                            continue;
                        }
                    }
                }

                // look for literals; double-quote escaped strings
                if (ch == '"') {
                    // Each Excel double quote becomes a single quote, and the flag toggles so the
                    // text between them stays untranslated.
                    p.append('\'');
                    literal = literal == false;
                    continue;
                }

                if (ch == 'h') {
                    // keep track of where this occurred, in case we have to switch to 24 hour mode
                    hourIndexes.add(new Integer(p.length()));
                    hours = true;
                }

                p.append(ch);
            }

            // Without "AM/PM" the hours are 24-hour, so every recorded 'h' (1-12) becomes 'H'
            // (0-23).
            if (amPm == false) {
                // switch to 24 hour mode
                for (Iterator i = hourIndexes.iterator(); i.hasNext();) {
                    int ix = ((Integer) i.next()).intValue();
                    p.setCharAt(ix, 'H');
                }
            }

            // set the parsed content
            this.pattern = p.toString();
        }

        /* javadoc inherited. */
        public boolean hasCondition() {
            return false;
        }

        /* javadoc inherited. */
        public Condition getCondition() {
            return null;
        }

        /* Formats a numeric value after converting it to a date. */
        public Color2 format(double value) {
            // An Excel serial number is converted to a Date with ExcelNumberFormat.fromSerial
            // before formatting.
            return format(ExcelNumberFormat.fromSerial(new Double(value)));
        }

        /* javadoc inherited. */
        public Color2 format(Object value) {
            // value must be a Date. A new SimpleDateFormat is built on each call, using the
            // default locale and time zone.
            Date d = (Date) value;

            SimpleDateFormat format = new SimpleDateFormat(pattern);
            String label = format.format(d);
            Color2 l = new Color2();
            if (color != null)
                l.setColor(color);
            l.setLabel(label);

            return l;
        }
    }

    /**
     * Represents a section of an Excel number format intended to provide decimal formatting
     * of the number that is the main value of the cell.
     */
    private static class DecimalFormatter extends Section {
        /** Color name or null. No check of validity is made. */
        private String color;

        /** Condition that controls whether this section is the one being applied. */
        private Condition condition;

        /** Indicates whether space placeholders are suppressed instead of rendered as spaces. */
        private boolean noPadding = false;

        /** Indicates whether a negative value is shown with a leading minus sign (the only section). */
        private boolean showMinus = false;

        /** Indicates whether percent values should be scaled (multiplied up, then showing suffixed percent char). */
        private boolean percentScaling = true;

        /** Tokens of the input Excel formatting string. */
        private ArrayList tokens = new ArrayList();

        /** Literal value that is to appear at the start, regardless of whether or not a value is to be digitised. */
        private String literalPrefix = null;

        /** Number format pattern string, suitable for use with Java's {@link DecimalFormat} class. */
        private String pattern = "";

        /**
         * Creates a new {@link DecimalPattern} based on a format pattern.
         *
         * @param pattern The decimal pattern.
         * @return A new {@link DecimalPattern} instance.
         */
        private static DecimalPattern createPattern(String pattern) {
            return new DecimalPattern(pattern);
        }

        /**
         * Creates a new {@link DecimalPattern} based on a format pattern.
         *
         * @param pattern        The decimal pattern.
         * @param percentScaling Indicates whether or not to scale decimal value up to display as a percent value.
         * @return A new {@link DecimalPattern} instance.
         */
        private static DecimalPattern createPattern(String pattern, boolean percentScaling) {
            return new DecimalPattern(pattern, percentScaling);
        }

        /**
         * Initializes a new instance of DecimalFormatter.
         *
         * @param color          Color name or null. No check of validity is made.
         * @param condition      {@link Condition} that controls whether this section is the one being applied.
         * @param pattern        Decimal pattern string.
         * @param percentScaling Indicates whether or not to scale decimal value up to display as a percent value.
         */
        public DecimalFormatter(String color, Condition condition, String pattern, boolean percentScaling) {
            this.color = color;
            this.condition = condition;
            this.pattern = pattern;
            this.percentScaling = percentScaling;

            parsePattern();
        }

        /**
         * Parses {@link NumberFormatter.DecimalFormatter#pattern} and assigns a parsed form
         * to {@link #tokens} and {@link #pattern}.
         */
        private void parsePattern() {
            // Builds two things in one pass. pattern, for DecimalFormat, holds only placeholders,
            // '.', ',' and 'E'. tokens records where placeholders, the point and literals sit, so
            // insertLiterals can put the literals back. For example, "0.00\" kg\"" gives the
            // pattern "0.00" plus a trailing Literal " kg".
            StringBuffer buf = new StringBuffer();
            StringBuffer mark = new StringBuffer();
            boolean startsWithLiteral = true;
            boolean isLiteral = false;

            // allows us to correctly handle the '+' and '-' chars inside the exponent part that start with 'E'
            // and possibly contain +, - or digits
            boolean inExponent = false;

            for (int ix = 0; ix < pattern.length(); ix++) {
                char ch = pattern.charAt(ix);

                // This test must come before the literal check, because '+' and '-' are otherwise
                // literal characters. For example, "0.00E+00" yields the pattern "0.00E00", and
                // the sign is not kept as a literal.
                if ((ch == '+' || ch == '-') && inExponent) {
                    // the '+' or '-' found right after the 'E' of an exponent part is dropped
                    inExponent = false; // can only be one char
                    continue;
                }

                // Literal runs collect in mark. Before the first placeholder a run becomes
                // literalPrefix; after it, a run becomes a Literal token placed before the next
                // placeholder.
                if (isLiteralChar(ch)) {
                    isLiteral = true;

                    // accumulate literal chars in a mark buffer, perhaps for later anchoring to a digit placeholder
                    mark.append(ch);
                    // A literal run that ends the pattern has no following placeholder to flush
                    // it, so it is flushed here.
                    if (ix == pattern.length() - 1) {
                        if (startsWithLiteral) {
                            literalPrefix = mark.toString();
                        }
                        else {
                            tokens.add(new Literal(mark.toString()));
                        }
                        break;
                    }
                    continue;
                }

                // A comma right after literal characters is kept as literal text instead of acting
                // as grouping in the DecimalFormat pattern.
                if (ch == ',') {
                    if (isLiteral)
                        mark.append(ch);
                    else
                        buf.append(ch);
                    continue;
                }

                // The escaped character goes straight into mark, so even '0' or '#' is shown
                // literally.
                if (ch == '\\') {
                    // ensure escaped content is treated as a literal
                    char lit = pattern.charAt(++ix);
                    mark.append(lit);
                    if (ix == pattern.length() - 1) {
                        if (startsWithLiteral) {
                            literalPrefix = mark.toString();
                        }
                        else {
                            tokens.add(new Literal(mark.toString()));
                        }
                        break;
                    }
                    continue;
                }

                if (ch == '"') {
                    // skip any number of chars, until the end quote is found
                    char lit = pattern.charAt(++ix);
                    while (lit != '"') {
                        mark.append(lit);
                        lit = pattern.charAt(++ix);
                    }

                    if (ix == pattern.length() - 1) {
                        if (startsWithLiteral) {
                            literalPrefix = mark.toString();
                        }
                        else {
                            tokens.add(new Literal(mark.toString()));
                        }
                        break;
                    }
                    continue;
                }

                // Must be a digit placeholder
                if (mark.length() > 0) {
                    if (startsWithLiteral)
                        literalPrefix = mark.toString();
                    else
                        tokens.add(new Literal(mark.toString()));
                    // reset the mark buffer ready for use later
                    mark = new StringBuffer();
                }

                startsWithLiteral = false;
                isLiteral = false;

                if (ch == '.') {
                    buf.append(ch);
                    tokens.add(new DecimalPoint());
                }
                else {
                    // record any inexponent part state
                    inExponent = ch == 'E';

                    // '?' is a space placeholder, formatted like '#'
                    if (ch == '?') {
                        // DecimalFormat has no '?', so it is formatted as '#'. The
                        // SpacePlaceholder token lets insertLiterals pad with a space when no
                        // digit consumes it.
                        buf.append('#');
                        tokens.add(new SpacePlaceholder());
                    }
                    else {
                        buf.append(ch);
                        tokens.add(new DigitPlaceholder());
                    }
                }
            }

            pattern = buf.toString();
        }

        /* javadoc inherited. */
        public boolean hasCondition() {
            return condition != null;
        }

        /* javadoc inherited. */
        public Condition getCondition() {
            return this.condition;
        }

        public void setNoPadding() {
            noPadding = true;
        }

        /* javadoc inherited. */
        public Color2 format(Object value) {
            // value must be a Double, for text sections too.
            double d = ((Double) value).doubleValue();
            String label = null;

            // "General" survives parsing unchanged, because all its letters count as placeholders.
            if (pattern.equals("General")) {
                label = formatGeneral(d);
            }
            else if (pattern.trim().endsWith(",")) {
                // Trailing commas scale the value by thousands: "#,000,"
                label = formatThousands(d);
            }
            else {
                // check for initial or final decimal point in the format string
                int dp = pattern.indexOf('.');
                boolean hasDp = dp != -1;
                boolean initialDp = dp == 0;

                // get the index of an initial or final zero if any
                int zero = -1;
                if (hasDp)
                    zero = pattern.substring(0, dp).indexOf('0');
                // Set only when the pattern has a point; without one it stays false.
                boolean hasZeroWholeNum = zero != -1;

                boolean hasZeroFraction = false;
                if (hasDp) {
                    zero = pattern.indexOf('0', dp);
                    hasZeroFraction = zero != -1;
                }

                // check for zero fraction part
                boolean hasFraction = d != (int) d;

                // The minus sign is removed from this pattern, so a negative shows no sign unless
                // the section's literals supply one, or the section is the only one (the sign is
                // put in front below). For example, a second section "(0)" renders -5 as "(5)".
                DecimalPattern nf = createPattern(pattern, percentScaling);

                // the sign is not rendered by the decimal pattern
                nf.setNegativePrefix("");

                // deal with wholenum/fraction part zeros in the format
                if (hasZeroWholeNum == false && Math.abs(d) < 1.0) {
                    // Without a '0' before the point, a value below 1 gets no leading zero: "#.00"
                    // formats 0.5 as ".50".
                    nf.setMinimumIntegerDigits(0);
                }

                if (initialDp && hasZeroFraction == false) {
                    // A pattern that starts with '.' and has no '0' after it, such as ".##", may
                    // show no fraction digits at all.
                    nf.setMinimumFractionDigits(0);
                }

                label = nf.format(d);

                // handle formatting exceptions between Java and Excel
                if (hasDp && hasZeroFraction == false && hasFraction == false && initialDp == false && hasFraction == false) {
                    // an integer value is tailed by a decimal point
                    int dotPos = label.length();
                    // dotPos is the label length, so p2 is empty and the point is appended at the
                    // end. This runs only for whole values whose pattern has a point that is not
                    // first and no '0' after it.
                    String p1 = label.substring(0, dotPos);
                    String p2 = label.substring(dotPos);
                    label = p1 + "." + p2;
                }
            }

            // format with literals from the pattern
            label = insertLiterals(label);
            // the minus sign goes in front of everything; General and exponents keep their own
            if (showMinus && d < 0 && !pattern.equals("General") && pattern.indexOf('E') == -1)
                label = "-" + label;

            // make up the color formatted string label object
            Color2 result = new Color2();
            result.setLabel(label);

            if (color != null)
                result.setColor(color);

            // Visibility follows this section's own condition, tested again on the same value.
            if (condition != null)
                result.setVisible(condition.matches(d));

            return result;
        }

        /**
         * Chooses a notation by magnitude band: fixed notation for positives from 1E-7 up to just
         * under 1E9, scientific outside. Negatives switch to scientific one digit earlier at the
         * large end.
         */
        private String formatGeneral(double d) {
            if (d == 0.0)
                return "0";

            String s = null;

            // The exponent pattern "00" has no plus sign, so one is added after formatting; 1.5E9
            // gives "1.5E09" and then "1.5E+09".
            if (d >= 9.999999995E8) {
                DecimalPattern nf = createPattern("#.###E00"); // the trailing +/- are implicit
                s = nf.format(d);

                // add the explicit plus sign of the exponent
                s = StringUtils2.replaceAll(s, "E", "E+");
            }
            else if (1.0 <= d && d < 9.999999995E8) {
                s = formatFixed(d);
            }
            else if (1E-7 <= d && d < 1.0) {
                DecimalPattern nf = createPattern("0.#######");
                s = nf.format(d);
            }
            else if (0 < d && d < 1E-7) {
                // The exponent's minus comes from formatting a negative exponent; 2.5E-8 gives
                // "2.5E-08".
                DecimalPattern nf = createPattern("0.###E00"); // the plus/minus values are implicit
                s = nf.format(d);
            }
            else if (-1E-6 < d && d < 0) {
                // Small negatives keep at most two mantissa decimals; -5E-7 gives "-5E-07".
                DecimalPattern nf = createPattern("0.##E00"); // the plus/minus values are implicit
                s = nf.format(d);
            }
            else if (-1 < d && d <= -1E-6) {
                DecimalPattern nf = createPattern("0.######");
                s = nf.format(d);
            }
            else if (-9.99999995E7 < d && d <= -1) {
                s = formatFixed(d);
            }
            else if (d <= -9.99999995E7) {
                // For example, -2.5E8 gives "-2.5E+08".
                DecimalPattern nf = createPattern("#.##E00"); // the plus/minus values are implicit
                s = nf.format(d);
                // add the explicit plus sign of the exponent
                s = StringUtils2.replaceAll(s, "E", "E+");
            }
            else {
                // Reached only for NaN, because every other double, infinities included, falls
                // into one of the bands above.
                DecimalPattern nf = createPattern("########.########");
                s = nf.format(d);
            }

            return s;
        }

        /**
         * Each trailing comma divides the value by 1000. For example, "#,##0," with 12345678
         * divides once to 12345.678 and formats it with "#,##0" as "12,346". Trailing spaces are
         * split off first and reattached unchanged.
         */
        private String formatThousands(double d) {
            String pattern = this.pattern;
            String decorator = "";

            // remove any spaces that halign the label content
            if (pattern.charAt(pattern.length() - 1) == 0x20) {
                // count the number of spaces, or break if near beginning of the pattern string
                int numSpaces = 0;
                // The scan stops before index 0, so at most length-1 spaces are counted.
                for (int ix = pattern.length() - 1; ix > 0; ix--) {
                    char ch = pattern.charAt(ix);
                    if (ch != 0x20)
                        break;
                    else
                        numSpaces++;
                }

                // make the pattern the bit without any spaces at the end
                pattern = pattern.substring(0, pattern.length() - numSpaces);

                // get the spaces out
                decorator = this.pattern.substring(this.pattern.length() - numSpaces);
            }

            // format the number, but don't use Java's implicit comma thousands separators as Excel behaves
            // differently (i.e. the comma is just a dividing factor if it is on the right-hand side of the
            // non-fractional part).
            StringBuffer p = new StringBuffer();
            p.append(pattern);

            // right-to-left iteration to remove 1 comma each time, dividing the value by 1000
            int ix = pattern.length() - 1;
            double next = d;
            // Stops at the first non-comma, so only a trailing run of commas scales the value;
            // inner commas remain grouping separators. 500 with "0," gives "1".
            while (ix > 0) {
                if (pattern.charAt(ix) == ',') {
                    next = next / 1000;
                    p.deleteCharAt(ix--);
                }
                else
                    break;
            }

            // format the adjusted number using Java; the sign is handled as in format
            DecimalPattern nf = createPattern(p.toString());
            nf.setNegativePrefix("");
            String label = nf.format(next);

            return label + decorator;
        }

        /**
         * Tokens are matched to the digits of label outward from the decimal point: rightwards for
         * the fraction, leftwards for the whole part. Characters in label that are not digits,
         * such as grouping commas, the sign or 'E', consume no token. SpacePlaceholder is a
         * DigitPlaceholder, so a matched '?' is consumed like any digit. Leftover tokens are added
         * at the ends, and each leftover '?' adds a space unless noPadding is set. For example,
         * "0.0?" with 1.5 gives "1.5 ", or "1.5" with noPadding.
         */
        private String insertLiterals(String label) {
            // split the label to the left and right of the decimal point
            int decimalTokenIx = -1;
            for (int ix = 0; ix < tokens.size(); ix++) {
                if (tokens.get(ix) instanceof DecimalPoint) {
                    decimalTokenIx = ix;
                    break;
                }
            }

            StringBuffer sb = new StringBuffer(label);

            // process the units to the right of the decimal point, if any
            if (decimalTokenIx != -1) {
                // process the units to the right of the decimal point if any
                if (tokens.size() > decimalTokenIx + 1) {
                    int tokenIx = decimalTokenIx + 1;
                    for (int ix = StringUtils2.indexOfChar(sb, '.') + 1;; ix++) {
                        if (ix >= sb.length() || tokenIx >= tokens.size())
                            break;

                        char ch = sb.charAt(ix);
                        if (Character.isDigit(ch)) {
                            // look to stick in a literal between this digit and the next one along
                            StringBuffer literal = new StringBuffer();
                            if (tokens.get(tokenIx) instanceof DigitPlaceholder) {
                                tokenIx++;
                                continue;
                            }

                            // accumulate literal content
                            while (tokenIx < tokens.size() && !(tokens.get(tokenIx) instanceof DigitPlaceholder)) {
                                Object token = tokens.get(tokenIx);
                                if (token instanceof Literal)
                                    literal.append(((Literal) token).text);
                                tokenIx++;
                            }

                            // insert this literal just before the char at position ix
                            sb.insert(ix, literal);
                            // After the insert, ix is set so that the loop's increment lands on
                            // the same digit again, now shifted right. That pass pairs the digit
                            // with the placeholder that ended the literal scan.
                            ix += literal.length() - 1;
                        }
                    }

                    // add any remaining literal content
                    while (tokenIx < tokens.size()) {
                        if (tokens.get(tokenIx) instanceof Literal)
                            sb.append(((Literal) tokens.get(tokenIx)).text);
                        else if (noPadding == false && tokens.get(tokenIx) instanceof SpacePlaceholder)
                            sb.append(' ');

                        tokenIx++;
                    }
                }
            }

            // process the units to the left of the decimal point
            // position the indices at the rhs of each string
            int tokenIx = decimalTokenIx == -1 ? tokens.size() - 1 : decimalTokenIx - 1;
            int ch = StringUtils2.indexOfChar(sb, '.');
            int ix = ch == -1 ? sb.length() - 1 : ch - 1;
            for (;; ix--) {
                if (ix < 0 || tokenIx < 0)
                    break;

                ch = sb.charAt(ix);
                if (Character.isDigit((char) ch)) {
                    // look to stick in a literal between this digit and the next one along
                    StringBuffer literal = new StringBuffer();
                    if (tokens.get(tokenIx) instanceof DigitPlaceholder) {
                        tokenIx--;
                        continue;
                    }

                    // accumulate literal content
                    while (tokenIx >= 0 && !(tokens.get(tokenIx) instanceof DigitPlaceholder)) {
                        Object token = tokens.get(tokenIx);
                        if (token instanceof Literal)
                            literal.append(((Literal) token).text);
                        tokenIx--;
                    }

                    // insert this literal just after the char at position ix
                    sb.insert(ix + 1, literal);
                    // Consumes the placeholder that stopped the literal scan; it stands for the
                    // digit at ix.
                    tokenIx--;
                }
            }

            // add any remaining literal content
            while (tokenIx >= 0) {
                if (tokens.get(tokenIx) instanceof Literal)
                    sb.insert(0, ((Literal) tokens.get(tokenIx)).text);
                else if (noPadding == false && tokens.get(tokenIx) instanceof SpacePlaceholder)
                    sb.insert(0, ' ');

                tokenIx--;
            }

            if (literalPrefix != null)
                sb.insert(0, literalPrefix);
            return sb.toString();
        }

        /**
         * Example: 12.25 divides twice before dropping below 1, so leftDigits is 2 and the decimal
         * budget is 6. The remainder 0.25 becomes whole after two multiplications, giving the
         * pattern "##.##" and the label "12.25". Negatives get one digit less because of the sign.
         */
        private String formatFixed(double d) {
            // Work out the format pattern at runtime; at most 8 digits are rendered
            // for numbers greater than zero, and 7 otherwise.
            int maxDigits = d > 0 ? 8 : 7;

            // count number of digits before the decimal point
            double scaled = d;
            int leftDigits = 0;
            if (d > 0)
                while (scaled > 1.0) {
                    leftDigits++;
                    scaled /= 10.0;
                }
            else
                while (scaled < -1.0) {
                    leftDigits++;
                    scaled /= 10.0;
                }

            // compute the number of digits after the decimal point
            int decimalDigits = 0;
            // (int) truncates toward zero, so the remainder keeps the sign of d: -3.5 leaves -0.5.
            double value = (int) d;
            double remainder = d - value;
            int maxDecimalDigits = maxDigits - leftDigits;
            // Stops at the first whole remainder or when the budget is spent. A remainder that
            // never becomes whole in binary, such as one from 0.1, runs to the budget; the '#'
            // places let DecimalFormat drop trailing zeros after rounding.
            for (int ix = 0; ix < maxDecimalDigits; ix++) {
                if (remainder == (int) remainder)
                    break;
                remainder *= 10;
                decimalDigits++;
            }

            StringBuffer p = new StringBuffer();
            for (int ix = 0; ix < leftDigits; ix++)
                p.append('#');

            if (decimalDigits > 0) {
                p.append('.');
                for (int ix = 0; ix < decimalDigits; ix++)
                    p.append('#');
            }

            DecimalPattern f = createPattern(p.toString());
            return f.format(d);
        }
    }

    /**
     * Wraps a {@link DecimalFormat}, adding rounding, percent and scientific notation handling.
     */
    private static class DecimalPattern {
        /** Indicates that this is an exponential (scientific) format. */
        private boolean scientific;

        /** Indicates that this is a percent format. */
        private boolean percent;

        /** Indicates that percent values should be scaled (multiplied up, then showing suffixed percent char). */
        private boolean percentScaling;

        /** The {@link DecimalFormat} instance. */
        private DecimalFormat decimalFormat;

        /** Pattern of the exponent part for scientific notation. */
        private String exponentPattern = null;

        /** Number of digits to keep after the decimal point. */
        private int fractionDigits = 0;

        /**
         * Initializes a new instance of DecimalPattern, which by default will scale percent values.
         *
         * @param format The decimal pattern.
         */
        public DecimalPattern(String format) {
            configure(format, true);
        }

        /**
         * Initializes a new instance of DecimalPattern.
         *
         * @param format         The decimal pattern.
         * @param percentScaling Indicates whether to scale decimal values for a percent values.
         */
        public DecimalPattern(String format, boolean percentScaling) {
            configure(format, percentScaling);
        }

        /**
         * Configures formatting of either percent values, or scientific notation format.
         *
         * @param format The decimal pattern.
         */
        private void configure(String format, boolean percentScaling) {
            // count the number of digits after the '.', used for rounding before formatting
            countFractionDigits(format);

            // A '%' makes DecimalFormat multiply by 100 unless the multiplier is reset below.
            percent = format.indexOf('%') != -1;
            int start = format.indexOf('E');
            scientific = start != -1;

            if (scientific) {
                // grab the exponent part, and reinitialize format to the non-exponent part
                exponentPattern = format.substring(start + 1);
                // DecimalFormat formats only the mantissa; the exponent part goes to a separate
                // DecimalFormat in formatScientific. For example, "0.00E00" splits into "0.00" and
                // "00".
                format = format.substring(0, start);
            }

            decimalFormat = new DecimalFormat(format);

            // set the field that controls whether percent values should be scaled (e.g. multiplied up, then showing suffixed percent char)
            this.percentScaling = percentScaling;
            // With scaling off, the value is shown as is: 50 under "0%" gives "50%".
            if (percentScaling == false)
                decimalFormat.setMultiplier(1);
        }

        /**
         * Count the number of digits after the '.' in the format string, which translates to the number of digits
         * required after the decimal point at runtime.
         *
         * @param format The decimal pattern.
         */
        private void countFractionDigits(String format) {
            // Counts only the '#' and '0' characters directly after the first '.', so "0.00%"
            // gives 2.
            int start = format.indexOf('.');
            if (start == -1)
                return;

            // count the number of digit placeholders after the decimal point
            for (int ix = start + 1; ix < format.length(); ix++) {
                char ch = format.charAt(ix);
                if (ch != '#' && ch != '0')
                    break;
                this.fractionDigits++;
            }
        }

        /**
         * Formats a number.
         *
         * @param value The value to format.
         * @return The formatted number.
         */
        public String format(double value) {
            if (scientific == false) {
                // under J#, a zero value is formatted as a one, which is then replaced by a zero
                boolean sharp = SystemWrapper.isJSharp();
                boolean sharpBug = sharp && value == 0.0f;
                // 0.01 and 1.0 are chosen so the formatted digit is 1 either way, including after
                // the x100 multiplier for scaled percents. Replacing "1" with "0" afterwards then
                // yields a zero label.
                if (sharpBug) {
                    if (percent) {
                        if (percentScaling)
                            value = 0.01;
                        else
                            value = 1.0;
                    }
                    else
                        value = 1.0;
                }

                // Rounding is applied to the displayed percent value, not to the fraction. For
                // example, 0.12345 with "0.0%" becomes 12.345, rounds to 12.3, returns to 0.123,
                // and DecimalFormat shows "12.3%".
                if (percent && percentScaling)
                    value *= 100.0;

                value = roundToDigits(value, fractionDigits);

                if (percent && percentScaling)
                    value = value / 100.0;

                String result = decimalFormat.format(value);

                // complete the J# workaround
                if (sharpBug) {
                    result = StringUtils2.replaceAll(result, "1", "0");
                }

                return result;
            }
            else {
                // format a value in scientific notation
                return formatScientific(value, fractionDigits, decimalFormat, new DecimalFormat(exponentPattern));
            }
        }

        /**
         * Formats the number in scientific notation, with rounding of the digit value.
         *
         * @param d              The value to format.
         * @param decimalDigits  Number of digits to keep after the decimal point of the mantissa.
         * @param decimalFormat  Format of the mantissa.
         * @param exponentFormat Format of the exponent.
         * @return The formatted number.
         */
        private static String formatScientific(double d, int decimalDigits, DecimalFormat decimalFormat,
                DecimalFormat exponentFormat) {
            // The sign is handled outside the logarithm, because the log of a negative is NaN.
            boolean negative = d < 0;
            if (negative)
                d = -1 * d;

            double e = d == 0 ? 0 : Math.log(d) / Math.log(10);
            // (int) truncates toward zero, so a negative logarithm with a fraction is stepped down
            // one to get its floor. For example, 5E-7 gives e = -6.3, so the exponent is -7 and
            // the mantissa 5.
            int exponent = e < 0 && e < (int) e ? ((int) e) - 1 : ((int) e);
            double absMantissa = d / Math.pow(10, exponent);
            absMantissa = roundToDigits(absMantissa, decimalDigits);

            // Rounding, or a log quotient falling just short of a whole number, can leave the
            // mantissa at 10 or more. Shifting it back keeps one digit before the point: 9.9996
            // rounded to 3 places is 10.0, which becomes 1.0 with the exponent raised by one.
            if (absMantissa >= 10.0) {
                absMantissa = absMantissa / 10.0;
                exponent = exponent + 1;
            }

            String mantissaStr = (negative ? "-" : "") + decimalFormat.format(absMantissa);
            String exponentStr = exponentFormat.format(exponent);
            return mantissaStr + "E" + exponentStr;
        }

        /**
         * Rounds {@code d} to the specified number of decimal places.
         *
         * @param d             The value to round.
         * @param decimalDigits Number of decimal places.
         * @return The rounded value.
         */
        private static double roundToDigits(double d, int decimalDigits) {
            // f becomes 10^decimalDigits; a count of zero or less leaves f at 1, which rounds to a
            // whole number.
            double f = 1.0;
            for (int ix = decimalDigits;; ix--) {
                if (ix <= 0)
                    break;
                f *= 10;
            }

            double value = d < 0 ? -1 : 1; // sign of d
            // The magnitude is rounded, so halves go away from zero: -2.5 with 0 digits becomes
            // -3, whereas Math.round on the signed value would give -2.
            return value * Math.round(value * d * f) / f;
        }

        public void setNegativePrefix(String prefix) {
            decimalFormat.setNegativePrefix(prefix);
        }

        public void setMinimumIntegerDigits(int minimumIntegerDigits) {
            decimalFormat.setMinimumIntegerDigits(minimumIntegerDigits);
        }

        public void setMinimumFractionDigits(int minimumFractionDigits) {
            decimalFormat.setMinimumFractionDigits(minimumFractionDigits);
        }
    }

    /** Represents a literal character in the Excel number format. */
    private static class Literal {
        /**
         * May hold several characters: a whole run of literal characters or quoted text.
         */
        String text;

        public Literal(String text) {
            this.text = text;
        }
    }

    /** Place-holders for digits; simply control representation of the digits. */
    private static class DigitPlaceholder {
    }

    /** Place-holders for spaces; simply control representation of the digits. */
    private static class SpacePlaceholder extends DigitPlaceholder {
    }

    /** The decimal point in the number format. */
    private static class DecimalPoint {
    }
}
