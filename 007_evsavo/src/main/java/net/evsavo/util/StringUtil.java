package net.evsavo.util;

import java.awt.Color;
import java.nio.charset.Charset;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evsavo.env.Checks;
import net.evsavo.env.MyParsePosition;
import net.evsavo.tags.BaseTag;

/**
 * Utility functions for manipulating strings.
 */
@SuppressWarnings({"ForLoopReplaceableByForEach", "UnusedReturnValue"})
public class StringUtil {

    /**
     * True if this char is a high surrogate.
     *
     * @param ch character to test.
     * @return true if this char is a high surrogate.
     */
    public static boolean isHighSurrogate(char ch) {
        return ch >= 0xd800 && ch <= 0xdbff;
    }

    /**
     * True if this char is a low surrogate.
     *
     * @param ch character to test.
     * @return true if this char is a low surrogate.
     */
    public static boolean isLowSurrogate(char ch) {
        return ch >= 0xdc00 && ch <= 0xdfff;
    }

    /**
     * True if the chars at this offset are a surogate pair.
     *
     * @param text  the string to check, not null.
     * @param index the start index of the possible surogate pair, must be valid.
     * @return true if this is a surogate pair.
     */
    public static boolean isSurrogatePairAt(String text, int index) {
        // An index out of range, or on the last char, returns false rather than throwing, because
        // a pair needs two chars.
        if (index < 0 || index > (text.length() - 2))
            return false;

        return isHighSurrogate(text.charAt(index)) &&
                isLowSurrogate(text.charAt(index + 1));
    }


    /**
     * Returns the code point at the given index of the {@code CharSequence}. If the char value at
     * {@code index} is a high-surrogate, the code point of the pair is returned.
     * Note this only works for valid surrogate pairs.
     *
     * @param text  the string to check, not null.
     * @param index the index to a Unicode character.
     * @return the code point at the given index of the {@code CharSequence}
     */
    public static int codePointAt(String text, int index) {
        // A pair decodes as (high - 0xD800) * 1024 + (low - 0xDC00) + 0x10000. 0xD83D, 0xDE00
        // gives 61 * 1024 + 512 + 65536 = 128512 (0x1F600). The low half is not checked, and a
        // high surrogate as the last char makes charAt throw.
        if (isHighSurrogate(text.charAt(index)))
            return ((text.charAt(index) - 0xd800) * 1024) + (text.charAt(index + 1) - 0xdc00) + 65536;
        else
            return text.charAt(index);
    }

    /**
     * Get the actual chars at this point. This is normally 1 char but if it is a surrogate (pair)
     * it will return the 1 or 2 chars.
     *
     * @param string the string to copy codepoint from, no null.
     * @param offset the index of the codepoint in the string.
     * @return the complete code point string (1 or 2 chars),
     */
    public static String codePointString(String string, int offset) {
        // A high surrogate is taken together with the next char without checking it, and one at
        // the end makes substring throw. A lone low surrogate counts as one char.
        if (isHighSurrogate(string.charAt(offset))) {
            return string.substring(offset, offset + 2);
        } else {
            return string.substring(offset, offset + 1);
        }
    }

    /**
     * Get the actual char count for this char. This is normally 1 char but if it is a surrogate (pair)
     * it will return how many chars are associated with this codepoint;
     *
     * @param string the string to read the codepoint from, no null.
     * @param offset the index of the codepoint in the string.
     * @return how many chars are associated with this codepoint.
     */
    public static int codePointLength(String string, int offset) {
        // Same rule as codePointString: 2 only for a high surrogate.
        if (isHighSurrogate(string.charAt(offset))) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * Return true if this char is a wide character.
     *
     * @param c the char to test
     * @return true if c is a wide character.
     */
    public static boolean isWideChar(char c) {
        // space or new line, hyphens, soft hyphen
        if (c <= ' ' || c == '-' || c == '\u00ad') return true;

        // Other chars below 0x2E80 are narrow. From 0x2E80 through 0xD79F every char is wide.
        if (c < 0x2E80)
            return false;

        // CJK
        if (c < 0xD7A0)
            return true;
        // japan.
        if ((c >= 0xF900 && c < 0xFB00) ||
                (c >= 0xFE30 && c < 0xFE50) ||
                (c >= 0xFF61 && c < 0xFFA0))
            return true;
        // Surrogates and chars outside the three ranges above are not wide.
        return false;
    }


    /**
     * the ten decimal digit characters.
     */
    private static final ArrayList<Character> DIGIT_CHARS;
    static {
        DIGIT_CHARS = new ArrayList<Character>();
        DIGIT_CHARS.add('0');
        DIGIT_CHARS.add('1');
        DIGIT_CHARS.add('2');
        DIGIT_CHARS.add('3');
        DIGIT_CHARS.add('4');
        DIGIT_CHARS.add('5');
        DIGIT_CHARS.add('6');
        DIGIT_CHARS.add('7');
        DIGIT_CHARS.add('8');
        DIGIT_CHARS.add('9');
    }

    private static final String NULL_VALUE_MESSAGE = "Value may not be null.";

    /** we keep at most this many DecimalFormatSymbols around. */
    private static Map<Locale, DecimalFormatSymbols> symbolCache =
            new LinkedHashMap<Locale, DecimalFormatSymbols>(101, .75f, true) {
                @Override
                public boolean removeEldestEntry(Map.Entry eldest) {
                    return size() > 100;
                }
            };

    /* Datasource types passed to classifyQuery. */
    public static final int DATA_NONE = 0;
    public static final int DATA_XML = 1;
    public static final int DATA_SQL = 2;
    public static final int DATA_JS = 3;
    public static final int DATA_HTTP = 4;
    public static final int DATA_JSON = 5;
    public static final int DATA_MONGO_DB = 6;
    public static final int DATA_MYSQL = 7;

    /**
     * Classifies a query expression.
     *
     * @param connType type of datasource - used to tease out strings as SQL.
     * @param query the test query expression to analyze
     * @param tag the tag the query belongs to, may be null.
     * @return 0 if the text is a query, 1 if it is a constant, 2 if it is an '=' constant, -1 if null.
     */
    public static int classifyQuery(int connType, String query, BaseTag tag ) {
        if (query == null) return -1;
        query = query.trim();

        // check for explicit overrides
        if (query.startsWith("'"))
            return 1;
        else if (query.startsWith("="))
            return 2;
        else if (query.startsWith("!")) // escape a query string
            return 0;

        // some parameters are always queries
        if (tag != null) {
            // Tags with XML type 6 or 11 are queries whatever the source type.
            switch (tag.getXmlType()) {
                case BaseTag.FOREACH:
                case BaseTag.QUERY:
                    return 0;
            }
        }

        // try the most subtle/accurate tests for all
        switch (connType) {
            case DATA_XML:
                // For XML sources a bare name counts as a node path, except for tags of XML type
                // 14 or 26. With no tag, names are nodes.
                if (isPathExpression(query, tag == null || (tag.getXmlType() != BaseTag.SET && tag.getXmlType() != BaseTag.BOOKMARK))) return 0;
                break;
            case DATA_SQL:
                if (isSelectStatement(query)) return 0;
                break;
            case DATA_JS:
                // matches() covers the whole string, so this needs a '(' with at least one char
                // before and after it. A '?' marks a query unless the text starts with "${" and
                // ends with "}".
                if (query.matches("^(.)+\\((.)+")) return 0;
                if ((!query.startsWith("${") || !query.endsWith("}")) && query.indexOf("?") != -1)  return 0;
                break;
            // No break from here down. An HTTP source also tries the JSON path, select statement
            // and select query tests, a JSON source tries the last two, and so on.
            case DATA_HTTP:
                if (containsFind(query)) return 0;
            case DATA_JSON:
                if (isJsonPath(query)) return 0;
            case DATA_MONGO_DB:
                if (isSelectStatement(query)) return 0;
            case DATA_MYSQL:
                if (isSelectQuery(query)) return 0;
        }

        if (tag != null) {
            switch (tag.getXmlType()) {
                case BaseTag.IF:
                case BaseTag.CASE:
                    // For XML types 8 and 23, a lone ${...]} expression whose only '}' is the last
                    // char is a query. Any other "${" or any digit makes it an '=' constant, and
                    // other text is a query.
                    if ((query.startsWith("${") && query.endsWith("]}")) && query.indexOf('}') == query.length() - 1)
                        return 0;
                    if (query.indexOf("${") != -1) return 2;
                    for (int ind = 0; ind < query.length(); ++ind) {
                        if (Character.isDigit (query.charAt(ind)))
                            return 2;
                    }

                    return 0;
            }
        }

        return 1;
    }

    /**
     * Determine whether a SQL SELECT statement is a valid query statement. A valid
     * select statement starts with " select " (followed by a space). The statement
     * must also contain "from" or " as ".
     *
     * @param select Statement to check.
     * @return true if statement appears to be a select statement.
     */
    public static boolean isSelectStatement(String select) {
        if (isNullOrEmpty(select)) return false;
        select = select.trim().toLowerCase();

        // "exec" is tried before "execute". For "execute x" the char after "exec" is 'u', not
        // whitespace, so the loop moves on and "execute" matches. "<listq>" needs nothing after
        // it.
        String []validSelectPrefixes = new String [] {"select", "exec", "execute", "count", "<listq>"};
        for (String stmt : validSelectPrefixes) {
            if (select.startsWith(stmt)) {
                if (stmt.equals("<listq>")) return true;
                if (select.length() <= stmt.length()) continue;
                if (!Character.isWhitespace(select.charAt(stmt.length()))) continue;

                if (stmt.equals("select")) {
                    // A select also needs "from" or " as " somewhere in the lowercased text, as a
                    // plain substring.
                    return select.contains("from") || select.contains(" as ");
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Determine whether a query is a valid query statement. A valid
     * select query does not have leading whitespace and starts with "SELECT "
     *
     * @param select Statement to check.
     * @return true if statement appears to be a select statement.
     */
    public static boolean isSelectQuery(String select) {
        if (select == null || select.length() == 0) return false;
        if (Character.isWhitespace(select.charAt(0)) || Character.isWhitespace(select.charAt(select.length() - 1))) {
            // the query should already be trimmed
            Checks.trap();
            select = select.trim();
        }

        // Case-sensitive, so "select x" is false here, unlike isSelectStatement.
        return select.startsWith("SELECT");
    }

    /**
     * Check if the string starts with a specific Case-Insensitive
     *
     * @param str - String to be searched for prefix
     * @param prefix - String value representing prefix
     * @return - True if String starts with the specified prefix
     */
    public static boolean startsWithIgnoreCase(String str, String prefix) {
        // Compares char by char with Character.toLowerCase and no locale. Null arguments throw.
        if (str.length() < prefix.length()) return false;
        for (int ind = 0; ind < prefix.length(); ind++) {
            if (Character.toLowerCase(str.charAt(ind)) != Character.toLowerCase(prefix.charAt(ind)))
                return false;
        }
        return true;
    }

    static final String[] RELATIVE_PREFIXES = {"./", "//", "../"};
    /* These are markers that must be at the start of the XPath expression. */
    static final String[] PATH_MARKERS = {"/", "[@", "()", "self:"};
    /* These characters mark an XPath expression wherever they appear in it. */
    static final char[] PATH_CHARS = {'/', '[', '@', '('};

    /**
     * Checks if the string contains an XPath expression. An XPath expression
     * is assumed if it starts with a '.' or '/' or '['.
     * <p/>
     * A '.' or a '/' can represent a selected node context, for example when
     * running a selected template function or resetting the current context
     * with a new template (via <LST>/<REPEAT> or <LINK>).
     *
     * @param select Statement to check.
     * @return true if statement appears to be an XPath expression.
     */
    static public boolean isPathExpression(String select, boolean textIsNode) {
        // An empty expression counts as a path.
        if (select.length() == 0) return true;
        if (select.startsWith("'")) return false;

        /* When EL is present is we are more constrained as to what is an XPath. */
        int indStart = select.indexOf("${");
        if (indStart != -1) {
            // With EL present, a '/' or '[' right after a closing brace marks a path. Text that
            // starts with "${" and has neither is not a path.
            if (select.indexOf("}/", indStart) != -1
                    || select.indexOf("}[", indStart) != -1) return true;
            if (indStart == 0) return false;

            // TODO - potentially we could walk through the expression and test any items in square brackets for digits, if true, XPath, else not XPath....
        }
        if (select.equals(".")) return true;

        // A '/', '[', '@' or '(' anywhere makes it a path.
        for (int ind = 0; ind < PATH_CHARS.length; ++ind) {
            if (select.indexOf(PATH_CHARS[ind]) != -1) return true;
        }
        for (int ind = 0; ind < RELATIVE_PREFIXES.length; ++ind) {
            if (select.startsWith(RELATIVE_PREFIXES[ind])) return true;
        }

        // starts with any of the path markers...
        for (int ind = 0; ind < PATH_MARKERS.length; ++ind) {
            if (select.indexOf(PATH_MARKERS[ind]) == 0) return true;
        }

        // When plain names are nodes, a leading run of letters and digits is a path if it reaches
        // the end or is followed by anything but a quote. "name" and "a b" are paths, "abc'x" is
        // not.
        if (textIsNode && Character.isLetter(select.charAt(0))) {
            int ind = 1;
            while (ind < select.length() && Character.isLetterOrDigit(select.charAt(ind))) ++ind;
            if (ind >= select.length()) return true;
            if (select.charAt(ind) != '\'' && select.charAt(ind) != '"') return true;
        }

        // These are substring tests, so "x-y", "a+b" and any text containing "div" or "mod" count
        // as paths.
        if (select.contains("div") || select.contains("mod")
                || select.contains("+") || select.contains("-")) return true;

        return false;
    }

    /**
     * Tests if the string starts with http:// and contains a '?' or a parenthesized part.
     *
     * @param select The string to test.
     * @return true if string potentially contains HTTP GET/POST string,  false if not.
     */
    public static boolean isHttpUrl(String select) {
        select = select.toLowerCase().trim();
        return select.startsWith("http://") &&
                (select.indexOf("?") != -1 || select.matches("^http://.*\\(.+\\).*"));
    }

    /**
     * Test if contains a find statement.
     *
     * @param select The string to test.
     * @return true if string is MongoDB, false if not.
     */
    public static boolean containsFind(String select) {
        select = select.toLowerCase().trim();
        return select.contains("find") || select.contains("findOne");
    }


    // True for text starting with "$." or "$[", or holding a filter "[?(@" anywhere. Surrounding
    // whitespace is ignored.
    public static boolean isJsonPath(String select) {
        select = select.trim();
        return select.indexOf("$.") == 0 || select.indexOf("$[") == 0 || select.contains("[?(@");
    }

    /**
     * True if the text looks like a path expression, a select statement,
     * a find statement, a JSON path or an HTTP query.
     *
     * @param select Statement to check.
     * @param textIsNode true if a plain name is treated as a node.
     * @return true if the text appears to be a query.
     */
    public static boolean isQueryLike(String select, boolean textIsNode) {
        // Tests run in this order and stop at the first hit. isPathExpression dereferences select,
        // so select must not be null.
        return isPathExpression(select, textIsNode) || isSelectStatement(select) ||
                containsFind(select) || isJsonPath(select) || isHttpUrl(select);
    }

    /**
     * Replace all occurrences of a string with plain text, not REGEXP.
     *
     * @param src     to replace occurrences in.
     * @param old     string to find.
     * @param replace the string to replace with.
     * @return a new string.
     */
    public static String replaceAllLiteral(String src, String old, String replace) {
        StringBuffer buf = new StringBuffer();
        // walk through the string, building the new buffer
        for (int ind = 0; ind < src.length(); ) {
            // Matches are taken left to right without overlap, and inserted text is not rescanned:
            // "aaa" with old "aa" and replace "b" gives "ba". An empty old matches nothing.
            if (old.length() > 0 && src.substring(ind).startsWith(old)) { // if this is the start of the replacement, add it and move the index past it
                buf.append(replace);
                ind += old.length();
            } else { // else just copy
                buf.append(src.charAt(ind));
                ++ind;
            }
        }
        return buf.toString();
    }


    /**
     * Replace all occurrences of a string in the buffer, in place.
     *
     * @param text   the buffer to replace occurrences in.
     * @param strOld string to find.
     * @param strNew the string to replace with.
     * @return the same buffer.
     */
    public static StringBuffer replaceAllInBuffer(StringBuffer text, String strOld, String strNew) {
        Checks.trap();

        int indSubStr = 0;
        int lenOld = strOld.length();
        int lenNew = strNew.length();

        while (true) {
            // The search resumes after the inserted text, so a strNew that contains strOld does
            // not loop. With both strings empty the index would never advance.
            indSubStr = text.toString().indexOf(strOld, indSubStr);
            if (indSubStr == -1) break;

            text.delete(indSubStr, indSubStr + lenOld);
            text.insert(indSubStr, strNew);
            indSubStr += lenNew;
        }

        return text;
    }

    // Changes the buffer in place and returns the same instance.
    public static StringBuffer replaceCharInBuffer(StringBuffer text,  char chOld, char chNew) {
        Checks.trap();

        for (int index = 0; index < text.length(); index++) {
            char ch = text.charAt(index);
            if (ch == chOld) {
                text.setCharAt(index, chNew);
            }
        }

        return text;
    }

    /**
     * This is a relatively fast way to determine is a string is considered numeric.
     * As a string contains many digits (it does not test if it in indisputably a
     * valid numeric value, such as a number of magnitude of a long).
     * <p/>
     * You can test this using something like... <p>
     * double test = 12345678901234567.0;
     * <p/>
     * for (int inc = 0; inc <= 32; ++inc)
     * System.out.println (inc+" is "+isNumeric(Double.toString(test+inc*.5)));
     *
     * @param str String to check
     * @return true if a valid integer of floating point number.
     */
    public static boolean isNumeric(String str) {
        if ((str == null) || (str.length() == 0))
            return false;

        char chStart = str.charAt(0);
        if (!Character.isDigit (chStart) && chStart != '-' && chStart != '.' && chStart != '+')
            return false;

        // no point tracking E's. Any character other than digit, both together. Only single '.' is OK.
        boolean hitPeriod = false;
        // A leading '-' is skipped. Any later non-digit must be a single '.', or an exponent or
        // sign that passes the test below.
        for (int ind = (str.charAt(0) == '-') ? 1 : 0; ind < str.length(); ++ind) {
            if (Character.isDigit(str.charAt(ind))) continue;

            // we have 3 possible formats for these - 10*10^10, 10E10, 10e10
            char ch = str.charAt(ind);
            boolean isE = (ch == 'E' || ch == 'e');
            boolean isSign = (ch == '-' || ch == '+');
            if (isE || isSign) {
                // must have something after the E or sign
                char chNext = ((ind + 1) > str.length() - 1) ? 0 : str.charAt(ind + 1);
                boolean isNextE = chNext == 'E' || chNext == 'e';
                boolean isNextSign = chNext == '-' || chNext == '+';
                boolean isNextDigit = Character.isDigit (chNext);

                // and must have something after that if next is the sign or E
                char chThird = ((ind + 2) > str.length() - 1) ? 0 : str.charAt(ind + 2);
                // now we use a crude test to try and verify that proper digit(s) follow.
                // still possible to miss something like '1E-' but that is not in the
                // spirit of the isNumeric() function.
                if ((isE && isNextDigit) || (isSign && isNextE && Character.isDigit(chThird)) || (isE && isNextSign && Character.isDigit(chThird))) {
                    Checks.check(isE && isNextDigit);
                    try {
                        //noinspection ResultOfMethodCallIgnored
                        Double.parseDouble(str);
                        return true;
                    } catch (NumberFormatException ex) {
                        return false;
                    }
                }
            }

            if (ch != '.') return false;

            // A second '.' outside an exponent rejects the string, so "1.2.3" is not numeric.
            if (hitPeriod) return false;
            hitPeriod = true;
        }
        return true;
    }

    /**
     * Given a String that is presumed to start with an integer, return the portion
     * at the start of the string that is numeric, for example, given "13/456.5", returns "13"
     *
     * @param str the string to return the Leading Integer Part For.
     * @return the leading integer part of the string, or null if the string is null or empty.
     */
    public static String leadingIntegerPart(String str) {
        if (str == null || str.length() == 0) return null;

        // A leading '-' is kept even with no digits after it. "-x" gives "-", and "abc" gives an
        // empty string, not null.
        int ind = (str.charAt(0) == '-') ? 1 : 0;
        while (ind < str.length() && Character.isDigit(str.charAt(ind))) ++ind;
        return str.substring(0, ind);
    }

    /**
     * Parse a number (in any locale), returns</p>
     * null = invalid number</p>
     * Double = a real number</p>
     * Long = an Integer</p>
     * <p/>
     * This is a relatively fast way to determine is a string is considered numeric.
     * As a string contains many digits (it does not test if it in indisputably a
     * valid numeric value, such as a number of magnitude of a long).
     * <p/>
     * You can test this using something like... <p>
     * double test = 12345678901234567.0;
     * <p/>
     * for (int inc = 0; inc <= 32; ++inc)
     * System.out.println (inc+" is "+isNumeric(Double.toString(test+inc*.5)));
     *
     * @param num    String to parse.
     * @param locale Locale to parse with (first we try english ("C") locale).
     * @return Long or Double with number or null if not a number.
     */
    public static Number parseNumber(String num, java.util.Locale locale) {
        if ((num == null) || (num.length() == 0))
            return null;

        int numPeriod = 0;
        boolean isOk = true;
        // Fast path: an optional leading '-', then digits with at most one '.'. It runs before any
        // locale is consulted, so "1.234" is always 1.234 even where '.' is the grouping
        // separator.
        int pos = (num.charAt(0) == '-') ? 1 : 0;
        while (pos < num.length()) {
            if (num.charAt(pos) == '.') {
                ++numPeriod;
                if (numPeriod > 1) {
                    isOk = false;
                    break;
                }
            } else if (!Character.isDigit(num.charAt(pos))) {
                isOk = false;
                break;
            }
            ++pos;
        }

        if (isOk) {
            try {
                if (numPeriod == 0)
                    return Long.valueOf(num);
                return Double.valueOf(num);
            } catch (NumberFormatException ex) {
                // ignore OK. Try with the locale.
            }
        }

        if (locale == null) locale = Locale.getDefault();

        DecimalFormatSymbols sym = symbolCache.get(locale);
        if (sym == null) {
            sym = new DecimalFormatSymbols(locale);
            symbolCache.put(locale, sym);
        }
        char neg = sym.getMinusSign();
        char sep = sym.getGroupingSeparator();
        char dec = sym.getDecimalSeparator();

        // Locale path: the locale's minus sign may appear only first, plus grouping separators and
        // at most one decimal separator. Anything else returns null before any parse is tried.
        // With Locale.GERMANY, "1,234.5" is rejected by the fast path, passes this scan and is
        // read by NumberFormat as 1234.5.
        boolean mayBeAnInt = true;
        pos = (num.charAt(0) == neg) ? 1 : 0;
        while (pos < num.length()) {
            if (num.charAt(pos) == dec) {
                if (!mayBeAnInt) return null;
                mayBeAnInt = false;
            } else if (!(num.charAt(pos) == sep || Character.isDigit(num.charAt(pos)))) {
                return null;
            }
            ++pos;
        }

        if (mayBeAnInt) {
            try {
                // Grouped integers such as "1,234" fail Long.valueOf and go to NumberFormat.
                return Long.valueOf(num);
            } catch (NumberFormatException ex) {
                // ignore OK. Try with the locale.
                try {
                    NumberFormat numFmt = NumberFormat.getNumberInstance(locale);
                    MyParsePosition pos2 = new MyParsePosition(0);
                    // The ParsePosition form of NumberFormat.parse returns null instead of
                    // throwing when nothing parses, so this can return null.
                    return numFmt.parse(num, pos2);
                } catch (Exception e) {
                    // ignore OK. Try as a real number.
                }
            }
        }
        try {
            return Double.valueOf(num);
        } catch (NumberFormatException nfe) {
            try {
                NumberFormat numFmt = NumberFormat.getNumberInstance(locale);
                MyParsePosition pos2 = new MyParsePosition(0);
                return numFmt.parse(num, pos2);
            } catch (Exception e) {
                // ignore OK. No more options.
            }
        }

        return null;
    }

    /**
     * Determine if a string is a valid identifier for a field. We allow
     * numbers, letters, dashes and '_'.
     *
     * @param name Statement to check.
     * @return true if statement appears to be an identifier. Empty string is false.
     */
    public static boolean isIdentifier(String name) {
        // The first char may not be a digit or '-'. Character.isLetterOrDigit also accepts
        // non-ASCII letters and digits.
        if ((name == null) || (name.length() == 0) || Character.isDigit(name.charAt(0)) || name.charAt(0) == '-')
            return false;

        for (int ind = 0; ind < name.length(); ind++) {
            char ch = name.charAt(ind);
            if (Character.isLetterOrDigit(ch)) continue;
            if (ch != '-' && ch != '_') return false;
        }
        return true;
    }

    /**
     * Determine if a string is a valid for an XML name.
     * Must start with a letter and may not contain '&lt;', '&gt;', '&amp;' or quotes.
     * Other than those, only letters and digits (unicode), '-' and '_' are allowed.
     *
     * @param name Statement to check.
     * @return true if statement appears to be a valid XML name. Empty string is false.
     */
    public static boolean isValidXmlName(String name) {
        if ((name == null) || (name.length() == 0)) return false;

        for (int ind = 0; ind < name.length(); ind++) {
            char ch = name.charAt(ind);
            if (ch == '<' || ch == '>' || ch == '&' || ch == '"' || ch == '\'') return false;
            if (!Character.isLetterOrDigit(ch) && ch != '-' && ch != '_') return false;
        }

        // Checked after the char scan: the name must start with a letter and may not begin with
        // "xml" in any case.
        if (!Character.isLetter(name.charAt(0))) return false;
        if (name.toLowerCase().startsWith("xml") )  return false;

        return true;
    }

    /**
     * Ensure string is a valid name value for a field. Characters other than letters, digits, - and _ are
     * removed, and leading characters are removed until it starts with a letter.
     *
     * @param name Statement to check.
     * @return name with the invalid characters removed.
     */
    public static String toValidXmlName(String name) {
        if ((name == null) || (name.length() == 0)) return name;
        if (isValidXmlName(name)) return name;

        StringBuffer buf = new StringBuffer();
        for (int ind = 0; ind < name.length(); ind++) {
            char ch = name.charAt(ind);
            if (ch != '<' && ch != '>' && ch != '&' && ch != '"' && ch != '\''
                    && (Character.isLetterOrDigit(ch) || ch == '-' || ch == '_'))
                buf.append(ch);
        }
        while (buf.length() > 0 && !Character.isLetter(buf.charAt(0))) buf.delete(0, 1);
        // XML names may not start with "xml".
        if (buf.toString().toLowerCase().startsWith("xml")) buf.delete(0, 3);

        return buf.toString();
    }


    /**
     * Determine if a character is a digit character.
     *
     * @param c a character to check.
     * @return true if character is a digit.
     */
    public static boolean isDigitCharacter(Character c) {
        // Only the ten ASCII digits count, unlike Character.isDigit. A null Character returns
        // false because the list holds no null.
        return DIGIT_CHARS.contains(c);
    }

    /**
     * Determine if a string contains all digit characters.
     *
     * @param str a string to check.
     * @return true if all characters are digits.
     */
    public static boolean isAllDigits(String str) {
        if (str == null || str.length() < 1)
            return false;

        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            // ASCII '0' to '9' only. An empty or null string is false.
            if (c < '0' || '9' < c) {
                return false;
            }
        }

        return true;
    }

    /**
     * Determine if a string contains some text.
     *
     * @param str    the main text to examine, not null.
     * @param target the text to be searched for.
     * @return true if target is found in str.
     */
    public static boolean containsText(final String str, final String target) {
        if (str == null)
            throw new IllegalArgumentException(StringUtil.NULL_VALUE_MESSAGE);

        if (target == null)
            return false;

        // An empty target is always found, as String.indexOf would also report.
        if (target.length() < 1)
            return true;

        return (str.indexOf(target) != -1);
    }

    /**
     * Determine if a string contains a vaild hexdecimal color
     * definition, e.g. 3ac, 3aff33 or #3ac.
     * <p/>
     * If there is an leading '#' it must be followed by 3 or 6 valid hex digits.
     * If there is no leading '#', there must be 3 or 6 digits.
     *
     * @param value The string to check.
     * @return true if the string is a hex color and false otherwise.
     */
    public static boolean isHexColor(String value) {
        if (value == null)
            return false;

        // trim leading and trailing spaces
        value = value.trim();

        // see if it starts with a '#'
        int indSharp = value.indexOf('#');
        // Only the text after the first '#' is checked. A '#' that is the last char stays in and
        // then fails the length test.
        if (indSharp != -1 && (indSharp < (value.length() - 1)))
            value = value.substring(indSharp + 1).trim();

        if (value.length() != 3 && value.length() != 6)
            return false;

        String hexDigets = "0123456789abcdefABCDEF";
        for (int i = 0; i < value.length(); i++) {
            if (hexDigets.indexOf(value.charAt(i)) == -1)
                return false;
        }

        return true;
    }

    /**
     * Parse a string to see if it contains a vaild hexdecimal color
     * definition, e.g. 3ac, 3aff33 or #3ac.
     * <p/>
     * If there is an leading '#' it must be followed by 3 or 6 valid hex digits.
     * If there is no leading '#', there must be 3 or 6 digits.
     *
     * @param value The string to convert to a color.
     * @return the color if the string had a valid hex color and null otherwise.
     */
    public static Color parseHexColor(String value) {
        if (value == null)
            return null;

        // trim leading and trailing spaces
        value = value.trim();

        // see if it starts with a '#'
        int indSharp = value.indexOf('#');
        if (indSharp != -1 && (indSharp < (value.length() - 1)))
            value = value.substring(indSharp + 1).trim();

        if (value.length() != 3 && value.length() != 6)
            return null;

        String hexDigets = "0123456789abcdefABCDEF";
        for (int i = 0; i < value.length(); i++) {
            if (hexDigets.indexOf(value.charAt(i)) == -1)
                return null;
        }

        // if 3 digits, convert to the 6 digit way
        if (value.length() == 3) {
            // Each digit is doubled, so "3ac" becomes "33aacc", which Color.decode reads as red
            // 51, green 170, blue 204.
            StringBuffer sb = new StringBuffer(6);
            for (int i = 0; i < 3; i++) {
                sb.append(value.charAt(i));
                sb.append(value.charAt(i));
            }
            value = sb.toString();
        }

        return Color.decode("0x" + value);
    }

    /**
     * Determine if a string contains a vaild RGB color
     * definition, e.g. RGB(20, 20, 20)
     *
     * @param value The string to check.
     * @return true if the string is an RGB color and false otherwise.
     */
    public static boolean isRgbColor(String value) {
        // The length floor uses the untrimmed text. "rgb(0,0,0)" is 10 chars, the shortest
        // possible form.
        if (value == null || value.length() < "rgb(0,0,0)".length())
            return false;

        // trim leading and trailing spaces
        value = value.trim().toLowerCase();

        // see if it starts with valid RGB format
        if (value.lastIndexOf("rgb(") != 0 || value.indexOf(")") != (value.length() - 1))
            return false;

        // The trimmed, lowercased text must start with its only "rgb(", and its first ')' must be
        // the last char. The first comma needs at least one char after "rgb(", and the second is
        // searched from two past the first, so a field lies between them.
        int comma1Ind = value.indexOf(',');
        if (comma1Ind < 5) return false;

        int comma2Ind = value.indexOf(',', comma1Ind + 2);
        if (comma2Ind < 7) return false;

        // grab the fields
        StringBuffer buf = new StringBuffer();

        // Fields run from index 4, just after "rgb(", up to the char before ')'. A comma closes a
        // field, and the last char before ')' is appended and then closes the final field. Each
        // field is trimmed and must be all ASCII digits, so "rgb(20, 20, 20)" passes.
        for (int i = 4; i < value.length() - 1; i++) {
            char c = value.charAt(i);
            if (c == ',' || i == (value.length() - 2)) {
                if (i == value.length() - 2)
                    buf.append(c);
                if (!isAllDigits(buf.toString().trim()))
                    return false;
                buf = new StringBuffer();
                continue;
            }
            buf.append(c);
        }

        return true;
    }

    /**
     * Parse a string to see if it contains a vaild RGB color
     * definition, e.g. rgb(20, 20, 20)
     *
     * @param value The string to convert to a color.
     * @return the color if the string had a valid RGB color and null otherwise.
     */
    public static Color parseRgbColor(String value) {
        if (value == null)
            return null;

        // trim leading and trailing spaces
        value = value.trim().toLowerCase();

        if (!(isRgbColor(value)))
            return null;

        ArrayList rgb = new ArrayList();

        // grab the fields
        StringBuffer buf = new StringBuffer();

        for (int i = 4; i < value.length() - 1; i++) {
            char c = value.charAt(i);
            if (c == ',' || i == (value.length() - 2)) {
                if (i == value.length() - 2)
                    buf.append(c);
                String rgbVal = buf.toString().trim();
                if (isAllDigits(rgbVal)) rgb.add(Integer.valueOf(rgbVal));
                buf = new StringBuffer();
                continue;
            }
            buf.append(c);
        }
        // Values are not range-checked here. new Color(int, int, int) throws
        // IllegalArgumentException for a component outside 0 to 255.
        int red = ((Integer) rgb.get(0)).intValue();
        int green = ((Integer) rgb.get(1)).intValue();
        int blue = ((Integer) rgb.get(2)).intValue();
        return new Color(red, green, blue);
    }

    /**
     * Returns the number of occurrences of the character in the string.
     *
     * @param str the string to check, not null.
     * @param ch  the character to count, not null
     * @return the number of occurrences of the character in the string.
     */
    public static int countChar(String str, char ch) {
        int count = 0;

        for (int inc = 0; inc < str.length(); ++inc) {
            if (str.charAt(inc) == ch) ++count;
        }

        return count;
    }

    /**
     * Escape all occurrences of any of the chars in <code>specialChars</code>.
     * Also escape any backslashes.
     *
     * @param str          the String to escape the characters of.
     * @param specialChars a list of all reserved characters to escape, not null.
     * @return the escaped string.
     */
    public static String escapeChars(String str, String specialChars) {
        Checks.check(str.indexOf('\\') != -1);

        StringBuffer buf = new StringBuffer();
        for (int ind = 0; ind < str.length(); ++ind) {
            char ch = str.charAt(ind);
            // Backslashes are always escaped too, so unescapeChars reverses the result: "a;b\"
            // with ";" becomes "a\;b\\".
            if (specialChars.indexOf(ch) != -1 || ch == '\\') buf.append('\\');
            buf.append(ch);
        }

        return buf.toString();
    }

    /**
     * Remove every instance that a character is preceded by "\" with just the chacter.
     *
     * @param str the string to remove the escaped characters from.
     * @return a string minus its escaped characters.
     */
    public static String unescapeChars(String str) {
        // walk through the string, building the new buffer
        StringBuffer rtn = new StringBuffer();
        for (int ind = 0; ind < str.length(); ++ind) {
            char ch = str.charAt(ind);
            // The char after a backslash is copied as is. A string ending in a single backslash
            // makes charAt throw StringIndexOutOfBoundsException.
            if (ch == '\\')
                rtn.append(str.charAt(++ind));
            else
                rtn.append(ch);
        }

        return rtn.toString();
    }

    /**
     * Return the index of the character in the string buffer.
     *
     * @param buf the text to search, not null.
     * @param ch  the character to look for.
     * @return the index of the character in the string buffer or -1 not found.
     */
    public static int indexOfChar(StringBuffer buf, char ch) {
        for (int i = 0; i < buf.length(); i++) {
            if (buf.charAt(i) == ch) return i;
        }
        return -1;
    }

    /**
     * Returns the value for the given connection string property.
     * Example: getConnectionProperty("a=3;b=4", "a");  //  --> "3"
     *
     * @param connectionString the full connection string with properties, no null.
     * @param propertyName     the name of the property to return, not null.
     * @return the value of the property or null if not found.
     */
    public static String getConnectionProperty(String connectionString, String propertyName) {
        // Null or empty input is returned unchanged, so an empty string gives "" rather than null.
        if (connectionString == null || connectionString.length() == 0)
            return connectionString;

        StringTokenizer tok = new StringTokenizer(connectionString, ";", false);
        // now walk through all the properties of the connection string
        while (tok.hasMoreTokens()) {
            String prop = tok.nextToken();
            // split drops trailing empty strings, so "a=" yields one part and an empty value reads
            // as absent. Names compare case-sensitively and untrimmed.
            String[] parts = prop.split("=");
            // must be at least a name=value
            if ((parts.length < 2) || (!parts[0].equals(propertyName)))
                continue;

            if (parts.length == 2) // case sensitive values
                return parts[1];

            // More than two parts means the value itself holds '='. Everything after the first '='
            // is returned, so "k=a=b" gives "a=b".
            int index = prop.indexOf('=');
            return prop.substring(index + 1); // case sensitive values
        }

        return null;
    }

    /**
     * Returns the connection string but without the specified property set.
     * Example: removeConnectionProperty("a=3;b=4", "a");  //  --> "b=4;"
     *
     * @param connectionString the full connection string with properties, no null.
     * @param propertyName     the name of the property to remove, not null.
     * @return the new connection string minus the property.
     */
    public static String removeConnectionProperty(String connectionString, String propertyName) {
        if (connectionString == null || connectionString.length() == 0)
            return connectionString;

        StringBuilder buf = new StringBuilder();
        StringTokenizer tok = new StringTokenizer(connectionString, ";", false);
        // now walk through all the properties of the connection string
        while (tok.hasMoreTokens()) {
            String prop = tok.nextToken();
            String[] parts = prop.split("=");
            // Entries match on the text before the first '=', so a bare "a" with no '=' also
            // matches "a". Each kept entry gets a trailing ';', and removing every entry yields
            // "".
            if (parts[0].equals(propertyName))
                continue;

            buf.append(prop).append(';');
        }

        return buf.toString();
    }

    /**
     * Returns the connection string but with the specified property set. If the property exists, it is replaced.
     * If the new value is null or empty, the property is removed.
     *
     * @param connectionString the full connection string with properties, no null.
     * @param propertyName     the name of the property to set, not null.
     * @param newValue         the value to replace the existing value (if any) with.
     * @return the new connection string with the property set.
     */
    public static String setConnectionProperty(String connectionString, String propertyName, String newValue) {
        // A null connection string is treated as empty, so removal then returns "" rather than
        // null.
        if (connectionString == null) connectionString = "";
        if (newValue == null || newValue.length() == 0)
            return removeConnectionProperty(connectionString, propertyName);

        StringBuilder buf = new StringBuilder();
        boolean replacedIt = false;
        StringTokenizer tok = new StringTokenizer(connectionString, ";", false);
        // now walk through all the properties of the connection string
        while (tok.hasMoreTokens()) {
            String prop = tok.nextToken();
            String[] parts = prop.split("=");
            // Every entry with this name is replaced, not only the first. If none exists the
            // property is appended: ("a=3;b=4", "c", "5") gives "a=3;b=4;c=5;".
            if (parts[0].equals(propertyName)) {
                buf.append(parts[0]).append('=').append(newValue).append(';');
                replacedIt = true;
            } else
                buf.append(prop).append(';');
        }
        if (!replacedIt)
            buf.append(propertyName).append('=').append(newValue).append(';');
        return buf.toString();
    }


    // Uppercase digits, indexed by a nibble value from 0 to 15.
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static String toHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF maps a negative byte into 0 to 255 before the nibbles are split,
            // so {0x0A, (byte) 0xF0} gives "0AF0".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_DIGITS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }

        return new String(hexChars);
    }

    /**
     * Splits a string at delimiter characters, skipping characters escaped with a backslash.
     */
    public static class EscapedTokenizer {
        private String source;
        private String delimiters;
        /**
         * Index of the next unread char. It starts at 0 and can pass the end when the source ends
         * in a backslash.
         */
        private int position;

        public EscapedTokenizer(String str, String delim) {
            source = str;
            delimiters = delim;
        }

        public boolean hasMore() {
            return position < source.length();
        }

        public String nextToken() {
            int start = position;
            boolean found = false;

            while (position < source.length()) {
                char ch = source.charAt(position);
                ++position;

                // A backslash skips the char after it, so an escaped delimiter does not end the
                // token, and the backslash stays in the returned text. Source "a\,b,c" with
                // delimiter "," gives "a\,b" and then "c".
                if (ch == '\\') {
                    ++position;
                    continue;
                }

                if (delimiters.indexOf(ch) != -1) {
                    found = true;
                    break;
                }
            }

            // the last character may be a delimiter
            if (position >= source.length()) {
                // The scan reached the end of the source instead of stopping on a delimiter, or
                // the delimiter was the final char. Only in the first case is the last char part
                // of the token, which substring(start, position - 1) below would cut off. Call
                // only while hasMore() is true, since an empty source would index -1 here.
                char ch = source.charAt(source.length() - 1);
                Checks.check(delimiters.indexOf(ch) == -1);
                if (found && delimiters.indexOf(ch) != -1)
                    return source.substring(start, source.length() - 1);
                else
                    return source.substring(start);
            }

            // The delimiter that stopped the scan sits at position - 1 and is left out of the
            // token.
            return source.substring(start, position - 1);
        }
    }


    /**
     * Pattern to match and replace "password=*?;" for redacting database password in Datasource names.
     */
    private static Pattern PASSWORD_SEMI_PATTERN = Pattern.compile("(.*)password=.*?;(.*)", Pattern.CASE_INSENSITIVE);

    /**
     * Pattern to match and replace "password=*" for redacting database password in Datasource names.
     */
    private static Pattern PASSWORD_PATTERN = Pattern.compile("(.*)password=.*", Pattern.CASE_INSENSITIVE);

    /**
     * Pattern to match and replace "pwd=*?;" for redacting database password in Datasource names.
     */
    private static Pattern PWD_SEMI_PATTERN = Pattern.compile("(.*)pwd=.*?;(.*)", Pattern.CASE_INSENSITIVE);

    /**
     * Pattern to match and replace "pwd=*" for redacting database password in Datasource names.
     */
    private static Pattern PWD_PATTERN = Pattern.compile("(.*)pwd=.*", Pattern.CASE_INSENSITIVE);

    /**
     * Convenience method to redact out the password from database connection strings.
     *
     * @param connStr the connection string to have the password redacted from
     * @return the connection string with the password redacted
     */
    public static String maskPasswords(String connStr) {
        if (StringUtil.isNullOrEmpty(connStr)) return connStr;

        // The lazy ".*?;" keeps whatever follows the value's ';'. The greedy first group settles
        // on the last "password=" that has a ';' after it, and without a ';' everything after
        // "password=" is masked. Matching ignores case but the key is written back lowercase:
        // "user=a;PASSWORD=x;db=b" gives "user=a;password=*****;db=b".
        Matcher matcher = PASSWORD_SEMI_PATTERN.matcher(connStr);
        if (matcher.matches()) {
            connStr = matcher.replaceAll("$1password=*****;$2");
        } else {
            matcher = PASSWORD_PATTERN.matcher(connStr);
            if (matcher.matches()) {
                connStr = matcher.replaceAll("$1password=*****");
            }
        }

        // "pwd=" is masked on the result of the password step, so both keys can be masked in one
        // string.
        matcher = PWD_SEMI_PATTERN.matcher(connStr);
        if (matcher.matches()) {
            connStr = matcher.replaceAll("$1pwd=*****;$2");
        } else {
            matcher = PWD_PATTERN.matcher(connStr);
            if (matcher.matches()) {
                connStr = matcher.replaceAll("$1pwd=*****");
            }
        }

        return connStr;
    }

    public static boolean isNullOrEmpty(String string) {
        return string == null || string.isEmpty();
    }

    // Only a String can count as empty. Any other non-null object returns false.
    public static boolean isNullOrEmptyObject(Object object) {
        return
            object == null ||
            (object instanceof String && ((String) object).isEmpty());
    }

    public static byte[] toUtf8Bytes(String string) {
        // "UTF8" is an alias that Charset.forName accepts for UTF-8. A null string throws
        // NullPointerException.
        return string.getBytes(Charset.forName("UTF8"));
    }
}
