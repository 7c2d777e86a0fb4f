package net.evsavo.util;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.evsavo.env.ColorDecoder;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.MyParsePosition;
import net.evsavo.tags.BaseTag;

/**
 * Various String handling methods.
 */
@SuppressWarnings("rawtypes")
public class TextUtil {
	/**
	 * Get chars that are always wide.
	 * 
	 * @param c char to test
	 * @return whether should treat as wide
	 */
	public static boolean isWideChar(char c)
	{
		// Control characters, space, hyphen and soft hyphen always count as wide, whatever script
		// surrounds them.
		if (c <= ' ' || c == '-' || c == '\u00AD') {
            return true;
        }
	    // Anything else below U+2E80 is narrow, so the range test below only runs for chars at or
	    // above U+2E80.
	    if (c < '\u2E80') {
            return false;
        }
	    // Wide ranges: U+2E80 up to the end of Hangul syllables, CJK compatibility ideographs, CJK
	    // compatibility forms, and U+FF61 to U+FF9F.
	    return (c >= '\u2E80' && c < '\uD7A0') ||
	    	(c >= '\uF900' && c < '\uFB00') ||
	    	(c >= '\uFE30' && c < '\uFE50') ||
	    	(c >= '\uFF61' && c < '\uFFA0');
	}
	
	// the standard base-10 digits used for number formatting
	private static final ArrayList digitChars = new ArrayList();
	static {
		digitChars.add(Character.valueOf('0'));
		digitChars.add(Character.valueOf('1'));
		digitChars.add(Character.valueOf('2'));
		digitChars.add(Character.valueOf('3'));
		digitChars.add(Character.valueOf('4'));
		digitChars.add(Character.valueOf('5'));
		digitChars.add(Character.valueOf('6'));
		digitChars.add(Character.valueOf('7'));
		digitChars.add(Character.valueOf('8'));
		digitChars.add(Character.valueOf('9'));
	}
	
	
	
	/**
	 * Markers that looksLikeExpression treats as signs of an XPath expression.
	 */
	final static String[] prefixes = {"./", "//", "../"};
	final static String[] substrings = {"/", "[@", "()", "self:"};
	final static char[] specialChars = {'/', '[', '@', '('};
	/**
     * Trivially determine if an attribute should be xpath or a literal.
     *
     * @param value value of the attr without the quotes
     * @return enum - -1 not a value, 0 expression, 1 literal, 2 unknown
     */
	public static int classifyValue(int type, String value, BaseTag tag) {
		// if null return not valued attribute
		if (value == null) {
            return -1;
        }

        // Trimmed first so leading whitespace does not hide a quote, '=' or '!' marker.
        value = value.trim();
        // Explicit markers win over every type and tag rule: a leading quote means literal (1),
        // '=' unknown (2), '!' expression (0).
        if (value.startsWith("'")) {
            return 1;
        }
        if (value.startsWith("=")) {
            return 2;
        }
        if (value.startsWith("!")) {
            return 0;
        }
        // Tag XML types 6 and 11 always give an expression, before any of the type tests run.
        if (tag != null) {
            switch (tag.getXmlType()) {
                // this should be a resource path
                case 6:
                case 11:
                    return 0;
            }
        }

        switch (type) {
            case 1:
                // Tags with XML type 14 or 26 turn off the partial-name test in
                // looksLikeExpression, so a bare word such as "name" stays a literal there.
                boolean tryPartial = (tag == null) || (tag.getXmlType() != 14 && tag.getXmlType() != 26);
                if (looksLikeExpression(value, tryPartial)) {
                    return 0;
                }
                break;

            case 2:
                if (TextUtil.isSelectQuery(value)) {
                    return 0;
                }
                break;
            case 3:
                // Type 3: text on both sides of an opening parenthesis, e.g. "f(x", is an
                // expression, and so is any '?' unless the value is wrapped as ${...}.
                if (value.matches("^(.)+\\((.)+")) {
                    return 0;
                }
                if (!((value.startsWith("${") && (value.endsWith("}")))) && (value.indexOf("?") != -1)) {
                    return 0;
                }
                break;
            case 4:
                if (TextUtil.isFindQuery(value)) {
                    return 0;
                }
            case 5:
                if (TextUtil.startsWithDollarPath(value)) {
                    return 0;
                }
            case 6:
                if (TextUtil.isSelectQuery(value)) {
                    return 0;
                }
                break;
            default:
                break;
        }

        // Tag XML types 8 and 23 are only checked after the type tests above found no expression.
        if (tag != null) {
            switch (tag.getXmlType()) {
                // these are var attribs, so text should be an expression
                case 8:
                case 23:
                    // check whether it is in the form ${...]}
                    if (value.startsWith("${") && (value.endsWith("]}")) && (value.indexOf('}') == value.length() - 1)) {
                        return 0;
                    }
                    if ((value.indexOf("${")) != -1) {
                        return 2;
                    }

                    // check that has a digit
                    boolean digits = false;
                    // A value with any digit, e.g. "x1" or "42", comes back unknown (2); a value
                    // with no digits is taken as an expression (0).
                    for (int ii = 0; ii < value.length(); ii++) {
                        if (Character.isDigit(value.charAt(ii))) {
                            digits = true;
                            break;
                        }
                    }
                    // no digits - assume type is var and is an expression,
                    // else unknown (looks like a number, could be expression).
                    return (digits)
                            ? 2
                            : 0;
            }
        }


        // else assume is string literal
        return 1;
	}


    /**
     * Does this look like an SQL select query?
     * @param value string to test
     * @return is probably an SQL query
     */
    public static boolean isSelectQuery(String value)  {
        // Null and empty are never queries. The keyword must be followed by a space, so "select"
        // alone or "selector" do not match.
        if ((value == null) || (value.length() == 0)) {
            return false;
        }
        // Surrounding whitespace is trimmed so " select x" still matches.
        if ((Character.isWhitespace(value.charAt(0))) || (Character.isWhitespace(value.charAt(value.length() - 1)))) {
            DebugTrace.trace();
            value = value.trim();
        }

        return ((startsWithIgnoreCase(value, "select ")) || (startsWithIgnoreCase(value, "exec ")) || (startsWithIgnoreCase(value, "count "))
			|| (startsWithIgnoreCase(value, "<listq>")));
    }


    /**
     * Does string start with substring (caseless).
     * @param str str to test
     * @param subStr start string
     * @return starts with substring
     */
    public static boolean startsWithIgnoreCase(String str, String subStr) {
        // Compares char by char with Character.toLowerCase instead of lowering a copy of str. An
        // empty subStr always matches; neither argument may be null.
        int len = subStr.length();
        if (str.length() < len) {
            return false;
        }
        for (int ii = 0; ii < len; ii++) {
            if (Character.toLowerCase(str.charAt(ii)) != Character.toLowerCase(subStr.charAt(ii))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Does string end with substring (caseless).
     * @param str str to test
     * @param subStr end string
     * @return ends with substring
     */
    public static boolean endsWithIgnoreCase(String str, String subStr) {
        int len = subStr.length();
        return str.length() >= len && str.regionMatches(true, str.length() - len, subStr, 0, len);
    }



    /**
	 *  Does this string look like an expression? !!!!!!! Need to better differentiate from a literal.
	 *
	 *@param value    value without the { surrounding
	 *@return true if is valued attribs
	 */
	public static boolean looksLikeExpression(String value, boolean tryPartial)	{
		// An empty value counts as an expression.
		if (value.length() == 0)
        {
            return true;
        }
		int idx;
		// A ${...} later followed by "}/" or "}[" is a path built on a variable, e.g. "${a}/b"
		// gives true.
		if (((idx = value.indexOf("${")) != -1) && (((value.indexOf("}/", idx)) != -1) ||
	            ((value.indexOf("}[", idx)) != -1)))
		{
            return true;
        }
		// idx still holds the first ${ position, so a value starting with ${ and lacking "}/" or
		// "}[" is never an expression, e.g. "${a}".
		if (idx == 0)
        {
            return false;
        }
		if (value.equals("."))
        {
            return true;
        }
		// Any '/', '[', '@' or '(' anywhere makes it an expression.
		for (int ii = 0; ii < specialChars.length; ii++)
			if (value.indexOf(specialChars[ii]) != -1)
            {
                return true;
            }
		for (int ii = 0; ii < prefixes.length; ii++)
			if (value.startsWith(prefixes[ii]))
            {
                return true;
            }
		for (int ii = 0; ii < substrings.length; ii++)
			if (value.indexOf(substrings[ii]) != -1)
            {
                return true;
            }

        // assume this is a name with attributes if "x:..."
        // do NOT assume this is a name with attributes if "x text1' text2'"
		if (tryPartial && Character.isLetter(value.charAt(0)))  {
            idx = 1;
            while (idx < value.length()) {
                if (!Character.isLetterOrDigit(value.charAt(idx))) {
                    break;
                }
                idx++;
            }
            if ((idx < value.length()) &&
                ((value.charAt(idx) == '\'') ||
                 (value.charAt(idx) == '"'))) {
                return false;
            }

			return true;
		}

		// !!!! do we need to do something with $ section followed by text?
		return false;
	}


	/**
	 * Does value look too much like a http URL request?
	 */
	public static boolean isHttpUrl(String value) {
		value = value.toLowerCase().trim();
		return ((value.startsWith("http://")) &&
    		((value.indexOf("?") != -1) || value.matches("^http://.*\\(.+\\).*")));
	}

	/**
	 * Does value look like a find query?
	 */
	public static boolean isFindQuery(String value) {
		value = value.toLowerCase().trim();
		return ((value.contains("find") ) ||
    		(value.contains("findOne")));
	}

	/**
	 * Does value (ignoring whitespace) start with "$." or "$["?
	 */
	public static boolean startsWithDollarPath(String value) {
		// All whitespace is stripped before the check, so "$ .a" and " $[0]" both match.
		value = value.toLowerCase().trim();
		return ((value.replaceAll("\\s", "").indexOf("$.") == 0) ||
    		(value.replaceAll("\\s", "").indexOf("$[") == 0));
	}

  /**
   * Replaces each non-overlapping occurrence of from, left to right, with no regex meaning: "aaa"
   * with from "aa" and to "b" gives "ba". An empty from matches nothing.
   */
  public static String replaceAllLiteral(String input, String from, String to)
  {
      StringBuffer  result = new StringBuffer();
      int pos = 0;
      while(pos < input.length())  {
          if(from.length() > 0 && input.substring(pos).startsWith(from)) {
            result.append(to);
            pos += from.length();
          }  else  {
            result.append(input.charAt(pos));
            pos++;
          }
      }

      return result.toString();
  }


    /**
     * Does this look like a valid number?
     * @param value string to test
     * @return is a number
     */
    public static boolean isNumber(String value) {
        // Accepts an optional leading '-', digits and at most one '.', e.g. "-12.5" or ".5". No
        // digit is required, so "-" and "." also pass.
        if ((value == null) || (value.length() == 0)) {
            return false;
        }
        int ii = (value.charAt(0) == '-') ? 1 : 0;
        boolean foundDec = false;
        for (; ii < value.length(); ii++) {
            if (Character.isDigit(value.charAt(ii))) {
				// ignored
			} else {
                // An E followed by a digit, or an E and sign pair followed by a digit, e.g. "1e5"
                // or "2E-3", hands the whole string to Double.parseDouble. Any other E or sign is
                // rejected below.
                boolean isE = (value.charAt(ii) == 'E') || (value.charAt(ii) == 'e');
                boolean isNeg = (value.charAt(ii) == '-') || (value.charAt(ii) == '+');
                if (isE || isNeg) {
                    // Lookahead past the end yields char 0, which matches none of the tests.
                    char ch = ((ii + 1) > (value.length() - 1)) ? 0 : value.charAt(ii + 1);
                    boolean isE2 = (ch == 'E') || (ch == 'e');
                    boolean isNeg2 = (ch == '-') || (ch == '+');
                    boolean isDigit = Character.isDigit(ch);
                    char ch2 = ((ii + 2) > (value.length() - 1)) ? 0 : value.charAt(ii + 2);
                    if ((isE && isDigit) || (isNeg && isE2 && Character.isDigit(ch2)) || (isE && isNeg2 && Character.isDigit(ch2))) {
                        DebugTrace.traceIf(isE && isDigit);
                        DebugTrace.traceIf(isNeg && isE2 && Character.isDigit(ch2));
                        DebugTrace.traceIf(isE && isNeg2 && Character.isDigit(ch2));
                        try {
                            Double.parseDouble(value);
                            return true;
                        } catch (NumberFormatException ex) {
                            return false;
                        }
                    }
                }

                if (value.charAt(ii) == '.') {
                    if (foundDec) {
                        return false;
                    }
                    foundDec = true;
                } else {
                    return false;
                }
            }
        }
		return true;
	}

	/**
	 * Get the string representation of the leading integer portion of a string.  This
     * does not do any localization.
	 *
	 * @param str string to test
	 * @return string representation of the integer. Can apply Long.parseLong
	 */
	public static String leadingIntegerPart(String str)
	{
		if ((str == null) || (str.length() == 0))
        {
            return null;
        }
		// Optional '-' plus the digits after it: "-42abc" gives "-42", "abc" gives "", "-" gives
		// "-". Callers must handle an empty or bare-sign result before Long.parseLong.
		int ii = (str.charAt(0) == '-') ? 1 : 0;
		for (; (ii < str.length()) && Character.isDigit(str.charAt(ii)); ii++) {
            ;
        }
		return str.substring(0, ii);
	}

	/**
	 * Convert a number (in a string) to a Long or Double.
	 *
	 * @param value    string to convert
	 * @param locale   locale whose minus sign and separators are accepted
	 * @return number (Long or Double)
	 */
	public static Number parseNumber(String value, Locale locale) {
		if ((value == null) || (value.length() == 0)) {
            return null;
        }

		// Fast path for plain ASCII form with optional '-' and at most one '.': "12" gives Long
		// 12, "1.5" gives Double 1.5.
		boolean isNumber = true;
		int pt = 0;
		int ii = (value.charAt(0) == '-') ? 1 : 0;
		for (; ii < value.length(); ii++) {
			if (value.charAt(ii) == '.') {
				if (pt++ != 0) {
					isNumber = false;
					break;
				}
			} else if (!Character.isDigit(value.charAt(ii))) {
		    	isNumber = false;
				break;
		    }
		}

		if (isNumber) {
            // can quickly use simple functions
			try {
				// A digit run beyond long range, e.g. 20 digits, throws here and falls through to
				// the locale path.
				return ((pt == 0)
						? (Number) Long.valueOf(value)
						: (Number) Double.valueOf(value));
			}
			catch (NumberFormatException ex) {
				// ignore and continue - won't happen?
			}
		}

		// DecimalFormatSymbols are cached per locale in symbolCache.
		DecimalFormatSymbols dfs = (DecimalFormatSymbols) symbolCache.get(locale);
		if (dfs == null) {
            symbolCache.put(locale, (dfs = new DecimalFormatSymbols(locale)));
        }
		char negChar = dfs.getMinusSign();
		char groupChar = dfs.getGroupingSeparator();
		char decChar = dfs.getDecimalSeparator();
		// pt now counts the decimal separators still allowed: 1 means none seen yet. Only digits,
		// the locale's grouping and decimal separators and a leading minus sign pass, e.g.
		// "1,234.5" in Locale.US.
		pt = 1;
		ii = (value.charAt(0) == negChar) ? 1 : 0;
		for (; ii < value.length(); ii++) {
            if (value.charAt(ii) == decChar) {
				if (pt-- <= 0) {
					return null;
				}
			} else if ((value.charAt(ii) != groupChar) && (!Character.isDigit(value.charAt(ii)))) {
				return null;
			}
		}

		// this might be part localization. See if has only numbers. If only localized we have
		// problems as can't tell a 1,023thousands localized (#,###) from 1023 non-localized.
		if (pt == 1) {
			// No decimal separator: try a plain long first, then the locale parser, which accepts
			// grouping, e.g. "1,023" gives 1023 in Locale.US.
			try {
				return Long.valueOf(value);
			}
			catch (NumberFormatException ex2) {
				try {
					return NumberFormat.getNumberInstance(locale)
						.parse(value, new MyParsePosition(0));
				}
				catch (Exception ex3) {
					// ignore and continue - won't happen?
				}
			}
		}
		// Remaining cases: Double.valueOf for ASCII decimals, then the locale parser for localized
		// separators such as "1.234,5" in a German locale.
		try {
			return Double.valueOf(value);
		}
		catch (NumberFormatException ex) {
			// too much work for exception, ignore
		}

		try {
			return NumberFormat.getNumberInstance(locale).parse(value, new MyParsePosition(0));
		}
		catch (Exception ex) {
			return null;
		}
	}

	/**
	 *  Return whether this string only consists of simle name characters.
	 *
	 *@param  str  string to test
	 *@return      only simle name chars
	 */
	public static boolean isSimpleName(String str) {
		if ((str == null) || (str.length() == 0)) {
            return false;
        }
		// The first char may not be a digit or '-', but '_' is allowed: "_a-1" gives true, "1a"
		// gives false.
		if (Character.isDigit(str.charAt(0)) || (str.charAt(0) == '-')) {
            return false;
        }
		for (int ii = 0; ii < str.length(); ii++) {
			char ch = str.charAt(ii);
			if (!(Character.isLetterOrDigit(ch) ||
				(ch == '-') || (ch == '_'))) {
                return false;
            }
		}
		return true;
	}

	/**
	 * Return whether this is a valid XML name. XML names only allow letters, digits, hyphen and underscore as
	 * valid chars. The first char must be a letter.
	 *
	 * @param str string to test
	 * @return is a valid name
	 */
	public static boolean isValidXmlName(String str) {
		if ((str == null) || (str.length() == 0)) {
            return false;
        }
		for (int ii = 0; ii < str.length(); ii++) {
			char ch = str.charAt(ii);
			if ((ch == '<') || (ch == '>') || (ch == '&') || (ch == '"') || (ch == '\'')) {
                return false;
            }
			if (!(Character.isLetterOrDigit(ch) ||
					ch == '-' ||
					ch == '_')) {
                return false;
            }
		}
		if (!Character.isLetter(str.charAt(0))) {
            return false;
        }
		// Names starting with "xml" in any case are refused, e.g. "XMLdata".
		if (str.toLowerCase().startsWith("xml")) {
            return false;
        }
		return true;
	}


	/**
	 * Convert this to a valid XML name. XML names only allow letters, digits, hyphen and underscore as
	 * valid chars. The first char must be a letter.
	 *
	 * @param str string to convert
	 * @return a valid name
	 */
	public static String toXmlName(String str) {
		if ((str == null) || (str.length() == 0)) {
            return str;
        }
		if (isValidXmlName(str)) {
            return str;
        }
		// Keeps only letters, digits, '-' and '_', then strips leading non-letters and one leading
		// "xml": "12 my-name!" gives "my-name", "xmlfoo" gives "foo". The result may be empty,
		// e.g. "123" gives "".
		StringBuffer sb = new StringBuffer();
		for (int ii = 0; ii < str.length(); ii++) {
			char ch = str.charAt(ii);
			if ((ch == '<') || (ch == '>') || (ch == '&') || (ch == '"') || (ch == '\'')) {
                continue;
            }
			if (Character.isLetterOrDigit(ch) ||
					ch == '-' ||
					ch == '_') {
                sb.append(ch);
            }
		}
		while ((sb.length() > 0) && (!(Character.isLetter(sb.charAt(0))))) {
            sb.delete(0, 1);
        }
		if (sb.toString().toLowerCase().startsWith("xml")) {
            sb.delete(0, 3);
        }
		return sb.toString();
	}

	/**
	 *  Return whether this is all digits (and not empty).
	 *
	 *@param  str  string to test
	 *@return      is a number
	 */
	public static boolean isAllDigits(String str) {
		if ((str == null) || (str.length() < 1)) {
            return false;
        }
		for (int ii = 0; ii < str.length(); ii++) {
			char ch = str.charAt(ii);
			// ASCII 0 to 9 only, unlike Character.isDigit; other Unicode digits fail.
			if ((ch < '0') || ('9' < ch)) {
                return false;
            }
		}
		return true;
	}


	/**
	 * Splits text at any char in delimiters. The char after a backslash is never a split point,
	 * and the backslash stays in the token.
	 */
	public static class EscapeStringTokenizer {
		private String text;
		private String delimiters;
		private int position;

		public EscapeStringTokenizer(String text, String delimiters)
		{
			this.text = text;
			this.delimiters = delimiters;
		}

		  public boolean  hasMoreTokens()
		  {
		    return position < text.length();
		  }

		  public String  nextToken()
		  {
		    int   start = position;
		    boolean  found = false;

		    while(position < text.length())  {
		      char  ch = text.charAt(position++);

		      // position++ skips the escaped char, so "a\,b,c" with delimiter "," gives "a\,b" and
		      // then "c".
		      if (ch == '\\')  position++;
		      else if (delimiters.indexOf(ch) != -1)  {
		        found = true;
		        break;
		      }
		    }
		    // At the end of text a trailing delimiter is dropped from the last token, so "a,"
		    // gives "a" and then no more tokens.
		    if (position >= text.length())  {
		      char  ch = text.charAt(text.length() - 1);
		      DebugTrace.traceIf(delimiters.indexOf(ch) == -1);
		      if (!found || delimiters.indexOf(ch) == -1)
		        return(text.substring(start));
		      else return(text.substring(start, text.length() - 1));
		    }
		    return(text.substring(start, position - 1));
		  }
	}

  /**
	 *  Efficiently test if a value contains a substring.
	 *
	 *@param  str  string to test
	 *@param  val  possible substring
	 *@return      value contains this string
	 */
	public static boolean containsSubstring(String str, String val)	{
		// A null str throws, while a null val just gives false. An empty val is always contained.
		if (str == null)
		{
			throw new IllegalArgumentException("Value may not be null.");
		}
		if (val == null)
        {
			return false;
        }
		if (val.length() < 1)
        {
			return true;
        }

		if (str.indexOf(val) == -1)
        {
			return false;
        }
		return true;
	}

  /**
   * Create a hash map and prevent it from growing unbounded
   */
  private static Map symbolCache = new LinkedHashMap(101, 0.75F, true) {
    @Override
    public boolean removeEldestEntry(Map.Entry eldest) {
      // The map is access-ordered (third constructor argument true), so this drops the least
      // recently used locale once more than 100 are held.
      return size() > 100;
    }
  };

  /**
   * Is this a hex color string, ie "#999".
   * You don't have to use the leading #, and can pass any case.
   *
   * @param colour string to test
   * @return true if looks like a hex color
   */
  public static boolean isHexColor(String colour) {
    if (colour == null)
      return false;
    colour = colour.trim();
    // Everything up to the first '#' is dropped, so "color: #FFF" passes. A lone trailing '#' is
    // kept and then fails the length test.
    int iPos = colour.indexOf('#');
    if ((iPos != -1) && (iPos < colour.length() - 1))
      colour = colour.substring(iPos + 1).trim();

    // must be 3 or 6 hex digits
    if ((colour.length() != 3) && (colour.length() != 6))
      return false;
    String digits = "0123456789abcdefABCDEF";

    // try for FFR format
    for (int ii = 0; ii < colour.length(); ii++)
      if (digits.indexOf(colour.charAt(ii)) == -1)
        return false;
    return true;
  }


  /**
   * Parse hex color string, ie #999 or FF9999. You don't have to use the leading #.
   *
   * @param colour string to parse
   * @return Color or null if invalid
   */
  public static ColorDecoder parseHexColor(String colour) {
    if (colour == null)
      return null;
    colour = colour.trim();
    int iPos = colour.indexOf('#');
    if ((iPos != -1) && (iPos < colour.length() - 1))
      colour = colour.substring(iPos + 1).trim();

    // must be 3 or 6 hex digits
    if ((colour.length() != 3) && (colour.length() != 6))
      return null;
    String digits = "0123456789abcdefABCDEF";

    // try for FFR format
    for (int ii = 0; ii < colour.length(); ii++)
      if (digits.indexOf(colour.charAt(ii)) == -1)
        return null;

    // replace FFR format with FFRRBB
    if (colour.length() == 3) {
      // Each digit of the short form is doubled: "F9A" becomes "FF99AA".
      StringBuffer sb = new StringBuffer(6);
      for (int ii = 0; ii < 3; ii++) {
        sb.append(colour.charAt(ii));
        sb.append(colour.charAt(ii));
      }
      colour = sb.toString();
    }

    return ColorDecoder.decodeColor("0x" + colour);
  }


  /**
   * True if looks like a RGB color, ie "rgb(n, n, n)" (whitespace not required).
   *
   * @param colour string to test
   * @return true if looks like RGB color spec
   */
  public static boolean isRgbColor(String colour) {
    // The shortest accepted form, "rgb(1,2,3)", is 10 chars.
    if ((colour == null) || (colour.length() < 10))
      return false;
    colour = colour.trim().toLowerCase();
    // lastIndexOf must be 0, so "rgb(" may appear only once and only at the start.
    if (colour.lastIndexOf("rgb(") != 0)
      return false;
    if (colour.indexOf(')') != (colour.length() - 1))
      return false;

    // check that the commas are in plausible positions
    int ipos = colour.indexOf(',');
    // The first comma at index 5 or later leaves at least one char for red. The second comma must
    // be at least two chars further on and at index 7 or later.
    if (ipos < 5)
      return false;
    if (colour.indexOf(',', ipos + 2) < 7)
      return false;

    // check that any characters between commas are digits
    StringBuffer sb = new StringBuffer();
    // The text between "rgb(" and ')' is split at commas, and the char before ')' closes the last
    // segment. Each trimmed segment must be ASCII digits, so spaces are allowed but signs and
    // decimals are not.
    for (int ii = 4; ii < colour.length() - 1; ii++) {
      char ch = colour.charAt(ii);
      if ((ch == ',') || (ii == colour.length() - 2)) {
        if (ii == colour.length() - 2)
          sb.append(ch);
        if (!isAllDigits(sb.toString().trim()))
          return false;
        sb = new StringBuffer();
      } else
        sb.append(ch);
    }
    return true;
  }


  /**
   * Parse RGB color string, ie rgb(255,152,1).
   * You MUST use the trailing parenthasis.
   *
   * @param colour string to parse
   * @return Color or null if invalid
   */
  public static ColorDecoder parseRgbColor(String colour) {
    if (colour == null)
      return null;
    colour = colour.trim().toLowerCase();
    if (!isRgbColor(colour))
      return null;

    // collect the numbers between the commas
    ArrayList digits = new ArrayList();
    StringBuffer sb = new StringBuffer();
    for (int ii = 4; ii < colour.length() - 1; ii++) {
      char ch = colour.charAt(ii);
      if ((ch == ',') || (ii == colour.length() - 2)) {
        if (ii == colour.length() - 2)
          sb.append(ch);
        String str = sb.toString().trim();
        if (isAllDigits(str))
          digits.add(Integer.valueOf(str));
        sb = new StringBuffer();
      } else
        sb.append(ch);
    }

    // isRgbColor already required at least two commas with non-empty digit segments, so digits
    // holds at least three entries.
    int rr = ((Integer) digits.get(0)).intValue();
    int gg = ((Integer) digits.get(1)).intValue();
    int bb = ((Integer) digits.get(2)).intValue();
    return new ColorDecoder(rr, gg, bb);
  }

  /**
   * Puts a backslash before each char found in chars and before every backslash, so unescapeChars
   * restores the input: "a,b" with "," gives "a\,b".
   */
  public static String escapeChars(String str, String chars)
  {
    DebugTrace.traceIf(str.indexOf('\\') != -1);
    StringBuffer sb = new StringBuffer();
    for(int ii = 0; ii < str.length(); ii++)  {
      char ch = str.charAt(ii);
      if((chars.indexOf(ch) != -1) || (ch == '\\'))
        sb.append('\\');
      sb.append(ch);
    }

    return sb.toString();
  }

  /**
   * Remove escape characters (\) from a string (unescape).
   * @param str string to unescape
   * @return unescaped string
   */
  public static String unescapeChars(String str)  {
    StringBuffer sb = new StringBuffer();
    for(int ii = 0; ii < str.length(); ii++)  {
      char ch = str.charAt(ii);
      // A backslash is dropped and the next char kept as is, so two backslashes become one.
      if(ch == '\\')
        sb.append(str.charAt(++ii));
      else sb.append(ch);
    }

    return sb.toString();
  }

  public static int indexOfChar(StringBuffer sb, char ch)
  {
    for(int ii = 0; ii < sb.length(); ii++)
      if(sb.charAt(ii) == ch)
        return ii;
    return -1;
  }

}
