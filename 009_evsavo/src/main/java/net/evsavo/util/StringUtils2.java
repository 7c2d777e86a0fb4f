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

import net.evsavo.env.Diagnostics;
import net.evsavo.env.MyParsePosition;
import net.evsavo.tags.BaseTag;

/**
 * A suite of String utility methods to go with StringUtils
 */
public class StringUtils2 {

    // kinds of data source passed to classifyValue
    public static final int QUERY_NONE = 0;
    public static final int QUERY_TEXT = 1;
    public static final int QUERY_SQL = 2;
    public static final int QUERY_SP = 3;
    public static final int QUERY_MONGO = 4;
    public static final int QUERY_JSON = 5;
    public static final int QUERY_SPARQL = 6;
    public static final int QUERY_EJB = 7;

    public static boolean isHighSurrogate(char c) {
        return (c >= 0xD800 && c <= 0xDBFF);
    }

    public static boolean isLowSurrogate(char c) {
        return (c >= 0xDC00 && c <= 0xDFFF);
    }

    /**
     * The bound keeps pos + 1 inside the string, so an empty string, a negative pos or the last
     * index all give false.
     */
    public static boolean isSurrogatePairAt(String s, int pos) {
        if (pos < 0 || pos > s.length() - 2)
            return false;
        return isHighSurrogate(s.charAt(pos)) && isLowSurrogate(s.charAt(pos + 1));
    }

    /**
     * Reads a full code point when pos holds a high surrogate, so pos + 1 must exist; a high
     * surrogate in the last position throws. Example: 0xD83D, 0xDE00 gives 0x3D * 1024 + 0x200 +
     * 0x10000 = 0x1F600. A lone low surrogate comes back as its own value.
     */
    public static int codePointAt(String s, int pos) {
        if (isHighSurrogate(s.charAt(pos)))
            return (s.charAt(pos) - 0xD800) * 1024 + (s.charAt(pos + 1) - 0xDC00) + 0x10000;
        return s.charAt(pos);
    }

    public static String codePointStringAt(String s, int pos) {
        if (isHighSurrogate(s.charAt(pos)))
            return s.substring(pos, pos + 2);
        return s.substring(pos, pos + 1);
    }

    /**
     * The count is how far to advance pos past the code point there, matching codePointStringAt.
     */
    public static int charCountAt(String s, int pos) {
        return isHighSurrogate(s.charAt(pos)) ? 2 : 1;
    }

    /**
     * Return true if we can legally put a line break after this character.
     *
     * @param c the character in question.
     * @return true if we can legally put a line break after this character.
     */
    public static boolean isBreakChar(char c) {

        // allow for some word breaks, including spaces and control characters
        if (c <= ' ' || c == 0x00ad || c == 0x002d) {
            return true;
        }

        // CJK - allow almost any break
        if (c >= 0x2e80) {
            // Everything from 0x2E80 up to, but not including, 0xD7A0 breaks; surrogates and the
            // private use area break only if listed below.
            if (c < 0xd7a0) {
                return true;
            }
            // compatibility ideographs, CJK compatibility forms and halfwidth Katakana also allow breaks
            if ((c >= 0xf900 && c < 0xfb00) || (c >= 0xfe30 && c < 0xfe50) || (c >= 0xff61 && c < 0xffa0)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Look at a string and determine if it is probably an expression, sql query, etc.
     * <p/>
     * This analyzes the string to determine if it is mostly likely an expression, sql query, etc. We use the tag to start
     * our guesses but we also verify the value against the likely type determined and fix cases where the wrong type
     * was specified. We can't differentiate some types as sql queries and sp queries using a prefix sow the type is the
     * best we can do.
     *
     * @param reportKind the kind of data source, one of the QUERY_ constants.
     * @param value      the source string
     * @param tag        the BaseTag for this
     * @return -1 for a null value, 0 for none, 1 for expression, 2 for query.
     */
    public static int classifyValue(int reportKind, String value, BaseTag tag) {
        if (value == null) return -1;

        // Trimming comes before the prefix checks, so leading whitespace does not hide a ', = or !
        // marker. An explicit marker wins over both the tag and reportKind.
        value = value.trim();

        // if kind is given in the value, use it
        if (value.startsWith("'"))
            return 1;
        if (value.startsWith("="))
            return 2;
        if (value.startsWith("!"))      // not for a tag
            return 0;

        // Checked before reportKind, so these tag types give 0 whatever the source kind.
        if (tag != null) {
            // some things are obviously not a formula or query, so leave those alone.
            switch (tag.getXmlType()) {
                case BaseTag.FOREACH:
                case BaseTag.QUERY:
                    return 0;
            }
        }

        // sanity check the kind based on the data
        switch (reportKind) {
            case QUERY_TEXT:
                // Tag types SET and BOOKMARK turn off the bare-name rule in needsEvaluation; any other
                // tag, or no tag, allows it.
                if (needsEvaluation(value, tag == null || BaseTag.SET != tag.getXmlType() && BaseTag.BOOKMARK != tag.getXmlType()))
                    return 0;
                break;
            case QUERY_SQL:
                if (isSqlQuery(value))
                    return 0;
                break;
            // A value with text, an opening parenthesis and more text, such as proc(1), or a '?'
            // anywhere outside one whole ${...} parameter, gives 0.
            case QUERY_SP:
                // it is not possible to differentiate these
                if (value.matches("^(.)+\\((.)+"))
                    return 0;
                if (!(value.startsWith("${") && value.endsWith("}")) && -1 != value.indexOf("?"))
                    return 0;
                break;
            // No break follows this case or the next two, so a Mongo kind is also tested as a JSON
            // path, a SQL query and a SELECT statement; JSON also gets the SQL and SELECT tests,
            // and SPARQL the SELECT test.
            case QUERY_MONGO:
                if (isFindQuery(value)) {
                    return 0;
                }
            case QUERY_JSON:
                if (isJsonPath(value)) {
                    return 0;
                }
            case QUERY_SPARQL:
                if (isSqlQuery(value)) {
                    return 0;
                }
            case QUERY_EJB:
                if (isSelectStatement(value)) {
                    return 0;
                }
                break;
        }

        // if not explicitly given, set the kind based on some more heuristics
        if (tag != null) {
            // Tag types IF and CASE: a value that is one ${...]} parameter is none, any other ${
            // makes it a query, and otherwise a single digit anywhere makes it a query. Example:
            // "${Sales[]}" gives 0, "x ${a}" gives 2, "Top 10" gives 2, "Total" gives 0.
            switch (tag.getXmlType()) {
                case BaseTag.IF:
                case BaseTag.CASE:
                    // if tag is started and ended with curly braces, we're probably dealing with an excel file column in a dataset chart-type tag. 'value'
                    // could look like "$ {"Census (Ranked)[]"}"
                    if (value.startsWith("${") && (value.endsWith("]}")) && value.indexOf('}') == value.length()-1) {
                        return 0;
                    } else if (value.indexOf("${") != -1) {
                        return 2;
                    } else {
                        // any digit makes it a query
                        for (int ii = 0; ii < value.length(); ii++) {
                            if (Character.isDigit(value.charAt(ii))) {
                                return 2;
                            }
                        }
                        return 0;
                    }
            }
        }

        // Anything not settled above, including QUERY_NONE and kinds with no case, falls back to
        // expression.
        return 1;
    }

    /**
     * Return true if this looks like a SQL query;
     * otherwise returns false.
     */
    public static boolean isSqlQuery(String s) {
        if (s == null || s.isEmpty())
            return false;
        // Trimmed and lowercased, so keyword case and outer whitespace don't matter; "from" and "
        // as " are substring tests anywhere in the value. A select with neither returns false.
        String lowerS = s.trim().toLowerCase();
        if (lowerS.startsWith("select ")) {
            if (lowerS.contains("from"))
                return true;
            if (lowerS.contains(" as "))
                return true;
        }
        if (lowerS.startsWith("exec "))
            return true;
        if (lowerS.startsWith("execute "))
            return true;
        if (lowerS.startsWith("count "))
            return true;
        if (lowerS.startsWith("<listq>"))
            return true;
        return false;
    }


    public static boolean isSelectStatement(String s) {
        if (s == null || s.length() == 0)
            return false;

        if (Character.isWhitespace(s.charAt(0)) || Character.isWhitespace(s.charAt(s.length()-1))) {
            Diagnostics.throwIfDebug();
            s = s.trim();
        }

        // Case-sensitive: only an uppercase SELECT prefix matches.
        return s.startsWith("SELECT");
    }


    /**
     * Utility function to see if a string starts with a value in a case insensitive manner.
     *
     * @param s The string to work with
     * @return True or false
     */
    public static boolean startsWithIgnoreCase(String s, String relative) {
        // Keeps charAt inside s; an empty relative always matches.
        if (s.length() < relative.length())
            return false;

        for (int ii = 0; ii < relative.length(); ii++) {
            if (Character.toLowerCase(s.charAt(ii)) != Character.toLowerCase(relative.charAt(ii)))
                return false;
        }

        return true;
    }

    /**
     * list of prefixes that indicate a relative path. These are checked at the beginning of the string.
     */
    final static String[] relativePathPrefixes = new String[]{"./", "//", "../"};

    /**
     * List of prefixes that indicate a path. These must also be at the start of the string.
     */
    final static String[] pathPrefixes = new String[]{"/", "[@", "()", "self:"};

    /**
     * List of characters indicating that something is an expression. Checked anywhere within the string.
     */
    final static char[] pathChars = new char[]{'/', '[', '@', '('};

    /**
     * Given an html field, return true if it looks like it must be an evaluated expression as opposed to a constant.
     * Remember that names with a bunch of alphabet letters typically have a single quote before them to indicate that
     * they are plain constants.
     * <p/>
     * (The point of this is it is expensive, so we don't want to do it on strings that don't have an expression once
     * the tags themselves are replaced).
     */
    public static boolean needsEvaluation(String html, boolean allowNames) {
        // zero length strings are treated as needing evaluation.
        if (html.length() == 0)
            return true;

        // quoted strings are constant.
        if (html.startsWith("'"))
            return false;

        // it is a parameter followed by a path, certainly need to evaluate
        int dollarBrace = html.indexOf("${");
        // This path check runs before the dollarBrace == 0 test, so "${a}/b" and "${a}[1]" need
        // evaluation while "${a}" and "${a} + 1" do not.
        if (dollarBrace != -1) {
            if (html.indexOf("}/", dollarBrace) != -1 || html.indexOf("}[", dollarBrace) != -1) {
                return true;
            }
        }

        // a plain parameter at the start does not need evaluation here.
        if (dollarBrace == 0)
            return false;

        // path expressions
        if (html.equals("."))
            return true;

        // Any of / [ @ ( anywhere in the string is enough, e.g. "a/b" or "f(x)".
        for (int ii = 0; ii < pathChars.length; ii++) {
            if (html.indexOf(pathChars[ii]) != -1)
                return true;
        }

        // deal with relatives that start the string
        for (int ii = 0; ii < relativePathPrefixes.length; ii++) {
            if (html.startsWith(relativePathPrefixes[ii]))
                return true;
        }

        for (int ii = 0; ii < pathPrefixes.length; ii++) {
            if (html.indexOf(pathPrefixes[ii]) == 0)
                return true;
        }

        // assume a plain string of letters is a table name rather than a field in a cell.
        if (allowNames && Character.isLetter(html.charAt(0))) {
            // A bare name is a letter, then letters or digits, that ends the string or is followed
            // by anything but a quote: "Orders" and "Orders.total" need evaluation.
            int ii = 1;
            while (ii < html.length() && Character.isLetterOrDigit(html.charAt(ii))) {
                ii++;
            }
            // either we are done or the name is not followed by a quote
            if (ii >= html.length() || html.charAt(ii) != '\'' && html.charAt(ii) != '"')
                return true;
        }

        // some operations indicate this is an expression
        if (html.contains("div") || html.contains("mod") || html.contains("+") || html.contains("-"))
            return true;

        // Text with none of the markers above is constant, e.g. "12 34".
        return false;
    }

    /**
     * Return true if this looks like an HTTP query;
     * otherwise returns false.
     */
    public static boolean isHttpQuery(String s) {

        s = s.toLowerCase().trim();
        if (!s.startsWith("http://"))
            return false;

        // a url with parameters is treated as a query.
        if (s.indexOf("?") != -1)
            return true;

        // if this looks like a web service call, presume it is an intended query.
        return s.matches("^http://.*\\(.+\\).*");
    }

    /**
     * Return true if this looks like an Mongo find query;
     * otherwise returns false.
     */
    public static boolean isFindQuery(String query) {
        // Lowercased first, so find in any case, anywhere in the string, counts.
        query = query.toLowerCase().trim();
        return query.contains("find") || query.contains("findOne");
    }

    /**
     * Returns true if this looks like a JSON Path expression. Simplitic.
     */
    public static boolean isJsonPath(String query) {
        query = query.trim();
        // $. or $[ must start the string, while a [?(@ filter counts anywhere.
        return query.indexOf("$.") == 0 || query.indexOf("$[") == 0 || query.contains("[?(@");
    }



    /**
     * Returns true if for sure this is a fully qualified query (i.e. not a simple lookup);
     * otherwise returns false.
     */
    public static boolean isDynamicValue(String s, boolean allowNames) {
        // s must not be null: needsEvaluation dereferences it before any other test runs.
        return needsEvaluation(s, allowNames) || isSqlQuery(s) || isFindQuery(s) || isJsonPath(s) || isHttpQuery(s) ;
    }


    public static String replaceAll(String inString, String replaceWhat, String replaceWithWhat) {
        StringBuffer outStringBuffer = new StringBuffer();

        // After a match pos skips the whole match, so replacement text is never rescanned and
        // matches don't overlap: replacing "aa" with "b" in "aaa" gives "ba". An empty replaceWhat
        // matches nothing.
        for (int pos = 0; pos < inString.length(); ) {
            if (replaceWhat.length() > 0 && inString.substring(pos).startsWith(replaceWhat)) {
                outStringBuffer.append(replaceWithWhat);
                pos += replaceWhat.length();
            } else {
                outStringBuffer.append(inString.charAt(pos));
                pos += 1;
            }
        }

        return outStringBuffer.toString();
    }

    /**
     * Edits the given buffer in place and returns that same object.
     */
    public static StringBuffer replaceAllIn(StringBuffer inStringBuffer, String replaceWhat, String replaceWithWhat) {
        Diagnostics.throwIfDebug();

        int pos = 0;
        int whatLen = replaceWhat.length();
        int withLen = replaceWithWhat.length();

        for (; ; ) {
            if ((pos = inStringBuffer.toString().indexOf(replaceWhat, pos)) == -1) break;
            inStringBuffer.delete(pos, pos + whatLen);
            inStringBuffer.insert(pos, replaceWithWhat);
            // Skipping past the inserted text keeps it from being searched again, so replacing "a"
            // with "aa" still ends.
            pos += withLen;
        }

        return inStringBuffer;
    }

    /**
     * Edits the given buffer in place and returns that same object.
     */
    public static StringBuffer replaceChars(StringBuffer inStringBuffer, char replaceWhat, char replaceWithWhat) {
        Diagnostics.throwIfDebug();

        for (int pos = 0; pos < inStringBuffer.length(); pos++) {
            if (inStringBuffer.charAt(pos) == replaceWhat)
                inStringBuffer.setCharAt(pos, replaceWithWhat);
        }

        return inStringBuffer;
    }

    /**
     * Check if a string represents a number that can be formatted with a localized DecNumberFormat.
     *
     * @param value the string to check for numberhood
     * @return true if the given string represents a number, false otherwise
     */
    public static boolean isNumeric(String value) {
        if (value == null || (value.length() == 0))
            return false;

        // quick and dirty check that it looks like a number to come into this routine.
        char val0 = value.charAt(0);
        if (!(Character.isDigit(val0) || (val0 == '-' || val0 == '.' || val0 == '+')))
            return false;

        boolean hasdot = false;
        int pos = 0;
        if (value.charAt(0) == '-')     // negative number
            pos++;

        for (; pos < value.length(); pos++) {
            if (!Character.isDigit(value.charAt(pos))) {
                // might be a trailing decimal point, an e-format number,
                // something invalid, or something that causes a valid "number".
                // note that a single "." is legal (syntactically) and converts to a number equal to zero
                if (value.charAt(pos) == '.') {
                    if (hasdot)
                        return false;
                    else
                        hasdot = true;
                    continue;   // this is legal syntactically
                }
                // On e or E followed by a digit, or by a sign and a digit, the whole string goes
                // to Double.parseDouble and its outcome is the answer: "1.5e3" is true, "1e5x" is
                // false. Any other character returns false at once.
                boolean eFormat = (value.charAt(pos) == 'E' || value.charAt(pos) == 'e');
                // e format may appear with +/-
                boolean posnegFormat = (value.charAt(pos) == '-' || value.charAt(pos) == '+');
                if (eFormat || posnegFormat) {
                    // A missing next character reads as 0, which is no digit, sign or e, so a
                    // trailing e or sign fails.
                    char nextChar = (pos + 1) > (value.length() - 1) ? 0 : value.charAt(pos + 1);

                    boolean nextIsePos = (nextChar == 'E' || nextChar == 'e');
                    boolean nextIsPosPos = (nextChar == '-' || nextChar == '+');
                    boolean nextIsDigit = Character.isDigit(nextChar);
                    char twoIsChar = (pos + 2) > (value.length() - 1) ? 0 : value.charAt(pos + 2);

                    if ((eFormat && nextIsDigit)
                            || (posnegFormat && nextIsePos && Character.isDigit(twoIsChar))
                            || (eFormat && nextIsPosPos && Character.isDigit(twoIsChar))) {
                        Diagnostics.throwIfDebugWhen(eFormat && nextIsDigit);
                        Diagnostics.throwIfDebugWhen(posnegFormat && nextIsePos && Character.isDigit(twoIsChar));
                        Diagnostics.throwIfDebugWhen(eFormat && nextIsPosPos && Character.isDigit(twoIsChar));

                        try {
                            Double.parseDouble(value);
                            return true;
                        } catch(NumberFormatException numberFormatEx) {
                            return false;
                        }
                    }
                }
                return false;
            }
        }

        // Reaching here means only digits with at most one '.', so "." and "-" both count as
        // numeric.
        return true;
    }

    /**
     * Check if a string starts with an integer value.
     *
     * @param value the string to check for a starting integer
     * @return the number at the start of the string or null if we do not find one
     */
    public static String getIntegerPrefix(String value) {
        if (value == null || (value.length() == 0))
            return null;

        int pos = 0;
        if (value.charAt(0) == '-')     // negative number
            pos++;

        while (pos < value.length() && Character.isDigit(value.charAt(pos)))
            pos++;

        // Null only for null or empty input: "abc" gives "", "-x" gives "-", "-12ab" gives "-12".
        return value.substring(0, pos);
    }

    /**
     * Parse a string as a number, using the given locale if it is not a plain number.
     *
     * @param value the string to parse
     * @return the number, or null if the string does not represent a number
     */
    public static Number parseNumber(String value, java.util.Locale locale) {
        if (value == null || (value.length() == 0))
            return null;

        int dotCount = 0;
        boolean ok = true;
        // The fast path accepts an optional leading '-', digits and at most one '.'; anything
        // else, such as a grouping separator, goes to the locale path.
        for (int pos = value.charAt(0) == '-' ? 1 : 0; pos < value.length(); pos++) {
            if (value.charAt(pos) == '.') {
                if (++dotCount > 1) {
                    ok = false;
                    break;      // quick exit
                }
            } else {
                if (!Character.isDigit(value.charAt(pos))) {
                    ok = false;
                    break;      // quick exit
                }
            }
        }

        // quick first check using routines built in to VM and OS
        if (ok) {
            // much faster
            try {
                // Long.valueOf throws beyond the long range, e.g. for 20 digits, and
                // Double.valueOf throws on a lone "."; both fall through to the locale path.
                if (dotCount == 0)
                    return Long.valueOf(value);
                else
                    return Double.valueOf(value);
            } catch (NumberFormatException ex) {
            }
        }

        // very expensive
        DecimalFormatSymbols symbols = symbolsCache.get(locale);
        // Building DecimalFormatSymbols is the costly step, so one instance per locale is kept in
        // symbolsCache.
        if (symbols == null) {
            symbols = new DecimalFormatSymbols(locale);
            symbolsCache.put(locale, symbols);
        }

        // quick and dirty check that it looks like a number to come into this routine.
        char minus = symbols.getMinusSign();
        char thou = symbols.getGroupingSeparator();
        char dp = symbols.getDecimalSeparator();
        boolean noDot = true;

        // Only digits and the locale's minus, grouping and decimal characters pass; grouping
        // separators are accepted anywhere and in any count. For a locale with '.' for grouping
        // and ',' for decimals, "1.234,5" passes and NumberFormat parses it as 1234.5.
        for (int pos = value.charAt(0) == minus ? 1 : 0; pos < value.length(); pos++) {
            if (value.charAt(pos) == dp) {
                if (noDot)
                    noDot = false;
                else
                    return null;
            } else {
                if (value.charAt(pos) == thou)
                    continue;
                if (!Character.isDigit(value.charAt(pos)))
                    return null;
            }
        }

        if (noDot) {
            try {
                return Long.valueOf(value);
            } catch (NumberFormatException ex) {
                // now we have to try to parse it.
                try {
                    // NumberFormat.parse with a ParsePosition signals failure by returning null
                    // rather than throwing, and that null is returned as is.
                    return NumberFormat.getNumberInstance(locale).parse(value, new MyParsePosition(0));
                } catch (Exception ex2) {
                }
            }
        }
        try {
            return Double.valueOf(value);
        } catch (NumberFormatException ex) {
            // now we have to try to parse it.
            try {
                return NumberFormat.getNumberInstance(locale).parse(value, new MyParsePosition(0));
            } catch (Exception ex2) {
            }
        }

        // if we cannot parse it, bail
        return null;
    }

    /**
     * Access-ordered (third argument true): when a 101st locale is added, the least recently used
     * one is evicted, so at most 100 entries stay.
     */
    static private Map<Locale, DecimalFormatSymbols> symbolsCache = new LinkedHashMap<Locale, DecimalFormatSymbols>(101, 0.75f, true) {
        @Override
        public boolean removeEldestEntry(Map.Entry eldest) {
            return size() > 100;
        }

    };

    /**
     * Determines whether a string is a type of 'name' and can be used as a property value, s.a. color
     *
     * @param value
     * @return
     */
    public static boolean isSimpleName(String value) {
        if (value == null || (value.length() == 0))
            return false;

        // A leading underscore is allowed; only a leading digit or '-' is rejected, so "_a-1"
        // passes and "-a" does not.
        if (Character.isDigit(value.charAt(0)) || value.charAt(0) == '-')      // if it starts with a number or minus, then no way it's a (simple) name
            return false;

        // quick check
        for (int ii = 0; ii < value.length(); ii++) {
            char c = value.charAt(ii);

            if (Character.isLetterOrDigit(c) || c == '-' || c == '_') {
                // fine
            } else
                return false;
        }

        return true;
    }

    /**
     * Ensures a string can be used as a safe xml node name, e.g. xml tag, attribute or namespace
     *
     * @param xmlName
     * @return
     */
    public static boolean isValidXmlName(String xmlName) {
        if (xmlName == null || (xmlName.length() == 0))
            return false;

        // quick check
        for (int ii = 0; ii < xmlName.length(); ii++) {
            char c = xmlName.charAt(ii);

            if (c == '<' || c == '>' || c == '&' || c == '"' || c == '\'') {
                return false;
            }

            // Only letters, digits, '-' and '_' are allowed, so a ':' or '.' also makes the name
            // invalid.
            if (Character.isLetterOrDigit(c) || c == '-' || c == '_') {
                // fine
            } else
                return false;
        }

        // cannot start with a digit
        if (!Character.isLetter(xmlName.charAt(0)))
            return false;

        // A name starting with xml in any case, e.g. "XmlData", is rejected.
        if (xmlName.toLowerCase().startsWith("xml")) {
            return false;
        }

        return true;
    }

    /**
     * Ensures that a string can be used as an xml node name (tag, namespace, attribute)
     * <p/>
     * Illegal characters, including < > & " ' will be removed.
     * First character must be a letter, not digit.
     *
     * @param xmlName
     * @return
     */
    public static String makeXmlName(String xmlName) {
        if (xmlName == null || (xmlName.length() == 0))
            return xmlName;

        if (isValidXmlName(xmlName))
            return xmlName;

        // Cleanup runs in three steps: drop disallowed characters, drop leading non-letters, then
        // drop one leading xml in any case. Example: "1<xmlFoo>" becomes "1xmlFoo", then "xmlFoo",
        // then "Foo".
        StringBuffer ret = new StringBuffer();

        for (int ii = 0; ii < xmlName.length(); ii++) {
            char ch = xmlName.charAt(ii);

            if (ch == '<' || ch == '>' || ch == '&' || ch == '"' || ch == '\'') {
                continue;
            }

            if (Character.isLetterOrDigit(ch) || ch == '-' || ch == '_') {
                // fine
            } else
                continue;

            ret.append(ch);
        }

        // only letters allowed as the first character
        while (ret.length() > 0 && !Character.isLetter(ret.charAt(0))) {
            ret.delete(0, 1);
        }

        if( ret.toString().toLowerCase().startsWith("xml") ) {
            ret.delete(0, 3);
        }
        // The result can be empty, e.g. for "123" or "<>".
        return ret.toString();
    }


    /**
     * Determine whether a character is a digit in the latin script
     *
     * @param c
     * @return
     */
    public static boolean isDigitChar(Character c) {
        return StringUtils2.digits.contains(c);
    }
    static final private ArrayList<Character> digits;

    static {
        digits = new ArrayList<Character>();
        StringUtils2.digits.add((char) 0x30);
        StringUtils2.digits.add((char) 0x31);
        StringUtils2.digits.add((char) 0x32);
        StringUtils2.digits.add((char) 0x33);
        StringUtils2.digits.add((char) 0x34);
        StringUtils2.digits.add((char) 0x35);
        StringUtils2.digits.add((char) 0x36);
        StringUtils2.digits.add((char) 0x37);
        StringUtils2.digits.add((char) 0x38);
        StringUtils2.digits.add((char) 0x39);
    }

    /**
     * Return true if this string contains only (latin) digits with no additional spaces, signs, etc.
     *
     * @param str
     * @return true if this string contains only digits, false if it is empty or contains any other character.
     */
    public static boolean isAllDigits(String str) {
        if (str == null || str.length() < 1)
            return false;

        for (int ii = 0; ii < str.length(); ii++) {
            char ch = str.charAt(ii);
            // Only ASCII 0 to 9; other Unicode digits that Character.isDigit accepts are rejected.
            if (ch < '0' || '9' < ch)
                return false;
        }

        return true;
    }

    /**
     * Tells whether or not this string contains a desired substring.
     * <p/>
     * It throws IAE instead of NPE on null source strings.
     *
     * @param source the source string we might be looking in (must not be null)
     * @param target the substring we are looking for (may be null)
     * @return true if this string contains substring.
     * @throws IllegalArgumentException if source is null
     */
    public static boolean containsSubstring(String source, String target) {
        if (source == null)
            throw new IllegalArgumentException(NULL_VALUE_MESSAGE);

        // A null target is never contained, while an empty one always is.
        if (target == null)
            return false;

        else if (target.length() < 1)
            return true;

        if (source.indexOf(target) != -1)
            return true;

        return false;
    }
    static final private String NULL_VALUE_MESSAGE = "Value may not be null.";


    /**
     * Determine if a string is a hex color value, optionally preceded by a "#"
     *
     * @param color
     * @return
     */
    public static boolean isHexColor(String color) {
        if (color == null)
            return false;

        color = color.trim();

        // Text before the first '#' is ignored; a '#' in the last position is kept, and the length
        // or character test then rejects it. Example: " #fFf " checks "fFf".
        int ii = color.indexOf('#');
        if (ii != -1 && ii < color.length() - 1)
            color = color.substring(ii + 1).trim();

        // Only the three-digit shorthand and the six-digit form pass.
        if (color.length() != 3 && color.length() != 6)
            return false;

        String allowed = "0123456789abcdefABCDEF";

        for (ii = 0; ii < color.length(); ii++) {
            if (allowed.indexOf(color.charAt(ii)) == -1)
                return false;
        }

        return true;
    }

    /**
     * Converts a string to a java color if it looks like a color
     *
     * @param color
     * @return
     */
    public static Color parseHexColor(String color) {
        if (color == null)
            return null;

        color = color.trim();

        int ii = color.indexOf('#');

        if (ii != -1 && ii < color.length() - 1)
            color = color.substring(ii + 1).trim();

        if (color.length() != 3 && color.length() != 6)
            return null;

        String allowed = "0123456789abcdefABCDEF";

        for (ii = 0; ii < color.length(); ii++) {
            if (allowed.indexOf(color.charAt(ii)) == -1)
                return null;
        }

        // Each shorthand digit is doubled: "f0a" becomes "ff00aa", which is red 255, green 0, blue
        // 170.
        if (color.length() == 3) {
            // convert shorthand to longhand color values
            StringBuffer longhand = new StringBuffer(6);

            for (ii = 0; ii < 3; ii++) {
                longhand.append(color.charAt(ii));
                longhand.append(color.charAt(ii));
            }

            color = longhand.toString();
        }

        return Color.decode("0x" + color);
    }

    /**
     * Determine whether a value looks like an RGB function, e.g. rgb(255, 0, 30) or rgb(255,255,255)
     * <p/>
     * TODO: support percentage values such as rgb(20%, 123%, 50%)
     *
     * @param value
     * @return true if valid
     */
    public static boolean isRgbFunction(String value) {
        // The length check runs on the untrimmed value; "rgb(0,0,0)" is the shortest accepted form
        // at ten characters.
        if (value == null || value.length() < 10)
            return false;

        value = value.trim().toLowerCase();

        // must start with rgb( and end with )

        if (value.lastIndexOf("rgb(") != 0 || value.indexOf(")") != value.length() - 1)
            return false;

        // must have at least three numeric values, separated by commas

        int ii = value.indexOf(',');

        // The first comma needs at least one character after "rgb(", and a second comma must exist
        // at least two characters further on.
        if (ii < 5)
            return false;
        if (value.indexOf(',', ii + 2) < 7)
            return false;

        StringBuffer buf = new StringBuffer();

        // Splits the text between "rgb(" and ")" on commas; the character before ")" is added to
        // the last field before it is checked. Each trimmed field must be all digits, with no
        // range check and no limit of three fields. Example: "rgb(255, 0, 30)" gives "255", "0"
        // and "30".
        for (ii = 4; ii < value.length() - 1; ii++) {
            char ch = value.charAt(ii);

            if (ch == ',' || ii == value.length() - 2) {
                if (ii == value.length() - 2)
                    buf.append(ch);

                String num = buf.toString().trim();

                if (!StringUtils2.isAllDigits(num))
                    return false;

                buf = new StringBuffer();
            } else
                buf.append(ch);
        }

        return true;
    }

    /**
     * Converts a string to a java color if it looks like a color
     *
     * @param color
     * @return
     */
    public static Color parseRgbColor(String color) {
        if (color == null)
            return null;

        color = color.trim().toLowerCase();

        if (!StringUtils2.isRgbFunction(color))
            return null;

        // isRgbFunction has already required at least three all-digit fields, so indexes 0 to 2
        // exist; any further fields are ignored.
        ArrayList values = new ArrayList();
        StringBuffer buf = new StringBuffer();

        for (int ii = 4; ii < color.length() - 1; ii++) {
            char ch = color.charAt(ii);

            if (ch == ',' || ii == color.length() - 2) {
                if (ii == color.length() - 2)
                    buf.append(ch);

                String num = buf.toString().trim();

                if (StringUtils2.isAllDigits(num))
                    values.add(Integer.valueOf(num, 10));

                buf = new StringBuffer();
            } else
                buf.append(ch);
        }

        Integer r = (Integer) values.get(0);
        Integer g = (Integer) values.get(1);
        Integer b = (Integer) values.get(2);

        // A component above 255 passes isRgbFunction but makes the Color constructor throw
        // IllegalArgumentException.
        return new Color(r.intValue(), g.intValue(), b.intValue());
    }

    /**
     * Utility function to count the number of a single character in a string.
     *
     * @param s     The string to work with
     * @param match The character to look for
     * @return The number of occurrences
     */
    public static int countChar(String s, char match) {
        int ret = 0;
        for (int ii = 0; ii < s.length(); ii++) {
            if (s.charAt(ii) == match)
                ret++;
        }
        return ret;
    }

    /**
     * Escape a set of characters by adding a '\' prior to the character.
     *
     * @param s     the string to escape
     * @param chars array of characters to escape
     * @return a string with \ prior to the listed characters
     */
    public static String escapeChars(String s, String chars) {
        Diagnostics.throwIfDebugWhen(s.indexOf('\\') != -1);

        StringBuffer ret = new StringBuffer();
        for (int ii = 0; ii < s.length(); ii++) {
            char c = s.charAt(ii);

            // The backslash itself is always escaped with the listed characters, so unescapeChars
            // gets the input back. Example: "a;b\c" with chars ";" becomes "a\;b\\c".
            if (chars.indexOf(c) != -1 || c == '\\')
                ret.append('\\');

            ret.append(c);
        }
        return ret.toString();
    }

    /**
     * Remove the escaping from characters by dropping a '\'.
     *
     * @param s the string to unescape
     * @return a string without any \
     */
    public static String unescapeChars(String s) {
        StringBuffer ret = new StringBuffer();
        for (int ii = 0; ii < s.length(); ii++) {
            char c = s.charAt(ii);

            if (c != '\\') {
                ret.append(c);
            } else {
                // The character after each backslash is kept as is, so "\\" gives one backslash; a
                // string ending in a single backslash throws StringIndexOutOfBoundsException.
                ret.append(s.charAt(++ii));
            }
        }
        return ret.toString();
    }

    /**
     * Return the first position within the string that contains the character or -1 if not found.
     *
     * @param sb   the StringBuffer to look in for the character
     * @param find the character to look for
     * @return the 0 based index position within the string or -1 if not found
     */
    public static int indexOfChar(StringBuffer sb, char find) {
        for (int ii = 0; ii < sb.length(); ii++) {
            char c = sb.charAt(ii);
            if (c == find) {
                return ii;
            }
        }
        return -1;
    }

    /**
     * Strips out a value (where substring before equals sign matches searched name) from a CSS-like style string
     *
     * @param style
     * @param name
     * @return
     */
    public static String getStyleValue(String style, String name) {
        if (style == null || (style.length() == 0)) {
            return style;
        }
        // Entries are name=value pairs split on ';' with no trimming, so " b=2" has the name " b".
        // Returns null when name is absent.
        StringTokenizer tz = new StringTokenizer(style, ";", false);
        while (tz.hasMoreTokens()) {
            String token = tz.nextToken();

            // split drops trailing empty fields, so an entry like "b=" has one field and is never
            // matched.
            String[] split = token.split("=");

            if (split.length >= 2) {
                String curExpr = split[0];

                if (curExpr.equals(name)) {
                    if (split.length == 2) {
                        return split[1];
                    } else { // name=this=should=always=work=regardless=of=the=equals=in=the=value
                        // More than one '=' means the value contains '=', so everything after the
                        // first one is returned: "b=x=y" gives "x=y".
                        return token.substring(token.indexOf('=') + 1);
                    }
                }
            }
        }

        return null;
    }

    /**
     * Removes a value from a CSS-like style string
     *
     * @param style
     * @param name
     * @return
     */
    public static String removeStyleValue(String style, String name) {
        if (style == null || (style.length() == 0)) {
            return style;
        }
        StringBuilder output = new StringBuilder();
        // Every entry with the matching name is dropped, empty entries between ';' disappear, and
        // each kept entry gets a trailing ';': "a=1;;b=2" without b becomes "a=1;".
        StringTokenizer tz = new StringTokenizer(style, ";", false);
        while (tz.hasMoreTokens()) {
            String token = tz.nextToken();

            String[] split = token.split("=");

            String curExpr = split[0];

            if (curExpr.equals(name)) {
                continue; // drop
            }

            output.append(token).append(';');
        }

        return output.toString();
    }

    /**
     * Sets name and value to a new given value and returns the new style, or erases the name if no value or empty
     *
     * @param style
     * @param name
     * @param value
     * @return
     */
    public static String setStyleValue(String style, String name, String value) {
        if (style == null) {
            style = "";
        }
        // An empty value removes the entry rather than writing "name=".
        if (value == null || (value.length() == 0)) {
            return removeStyleValue(style, name);
        }

        StringBuilder output = new StringBuilder();

        boolean found = false;

        // Each matching entry is rewritten in place, keeping entry order, and name=value is
        // appended at the end when none matched. Example: "a=1;b=2" with a set to 3 gives
        // "a=3;b=2;".
        StringTokenizer tz = new StringTokenizer(style, ";", false);
        while (tz.hasMoreTokens()) {
            String token = tz.nextToken();

            String[] split = token.split("=");
            String curExpr = split[0];

            if (curExpr.equals(name)) {
                found = true;
                output.append(split[0]).append('=').append(value).append(';');
            } else {
                output.append(token).append(';');
            }
        }

        if (!found) {
            output.append(name).append('=').append(value).append(';');
        }

        return output.toString();
    }

    /**
     * Splits src on any character in delim, with a backslash as an escape: the character after it
     * never ends a token, and the backslash stays in the token. Example: src "a\,b,c" with delim
     * "," gives "a\,b" and then "c".
     */
    public static class Tokenizer {

        private String src;
        private String delim;
        private int pos;

        public Tokenizer(String src, String delim) {
            this.src = src;
            this.delim = delim;
        }

        /**
         * An empty src has no tokens; nextToken reads the last character of src, so it must not be
         * called on an empty src.
         */
        public boolean hasMore() {
            return pos < src.length();
        }

        public String nextToken() {
            int startPos = pos;

            while (pos < src.length()) {
                char c = src.charAt(pos++);

                if (c == '\\') { // escaping
                    // Skips the escaped character; after a trailing backslash pos ends one past
                    // the length, which the check below treats as the end.
                    pos++;
                    continue;
                }

                if (delim.indexOf(c) != -1)
                    break;
            }

            // At the end either the last token ran to the end of src, or the loop stopped on a
            // delimiter that is the final character, and that delimiter is cut off. Example:
            // "a,b," yields "a" and then "b".
            if (pos >= src.length()) {
                char n = src.charAt(src.length() - 1);

                Diagnostics.throwIfDebugWhen(delim.indexOf(n) == -1);

                if (delim.indexOf(n) == -1) {
                    return src.substring(startPos);
                } else {
                    // we've hit the end and it ended with a delimiter
                    return src.substring(startPos, src.length() - 1);
                }
            } else {
                // pos is one past the delimiter, so pos - 1 leaves it out.
                return src.substring(startPos, pos - 1);
            }
        }

    }

    /**
     * Utility method to check if a string is null or empty.<br>
     *
     * @param value String value to check
     * @return true if the value is null or length is zero
     */

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Synonym for @value.getBytes("UTF8").
     * @param value The string value to convert.
     * @return The string value in UTF8 format.
     */
    public static byte[] toUtf8Bytes(String value) {
        // "UTF8" is an accepted alias of UTF-8, which every Java platform supports.
        return value.getBytes(Charset.forName("UTF8"));
    }
}
