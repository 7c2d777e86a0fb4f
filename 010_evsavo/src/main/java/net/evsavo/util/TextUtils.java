package net.evsavo.util;

import java.awt.Color;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evsavo.env.Checks;
import net.evsavo.tags.BaseTag;

/**
 * Static helpers for surrogates, query classification, names, colors and connection strings.
 */
public class TextUtils {
	/**
	 * Holds only the ASCII digits 0 to 9 and backs isDigitChar, so other Unicode digits are not
	 * counted.
	 */
	private static final ArrayList<Character> digits = new ArrayList<Character>();
	static {
		digits.add(0, '0');
		digits.add(1, '1');
		digits.add(2, '2');
		digits.add(3, '3');
		digits.add(4, '4');
		digits.add(5, '5');
		digits.add(6, '6');
		digits.add(7, '7');
		digits.add(8, '8');
		digits.add(9, '9');
	}
	private static final String nullValueMessage = "Value may not be null.";
	public static final int RESULT_LITERAL = 0;
	public static final int RESULT_PATH = 1;
	public static final int RESULT_EXPRESSION = 2;
	public static final int RESULT_SIMPLE = 3;
	public static final int RESULT_VALUE = 5;
	public static final int RESULT_OTHER = 6;
	private static String[] forbiddenKeywords = new String[]{"select",
							 								 "exec", "execute",
															 "count", "<listq>"};
	final static String[] relativePrefixes = new String[]{ "./", "//", "../"};
	final static String[] pathMarkers = new String[]{ "/", "[@", "()", "self:"};
	final static char[] pathMarkerChars = new char[]{ '/', '[', '@', '(' };
	private static String regexSpecialChars = "\\.?![]{}()<>*+-=^$|";

	public static boolean isHighSurrogate(char ch) {
		return ch >= 0xd800 && ch <= 0xdbff;
	}
	
	public static boolean isLowSurrogate(char ch) {
		return ch >= 0xdc00 && ch <= 0xdfff;
	}

	/**
	 * The offset must leave room for offset+1, so an empty string or the last index gives false.
	 */
	public static boolean isSurrogatePairAt(String text, int offset) {
		if (offset < 0 || offset > text.length() - 2)
			return false;
		return isHighSurrogate(text.charAt(offset)) && isLowSurrogate(text.charAt(offset + 1));
	}

	public static int codePointAt(String text, int offset) {
		return
			isHighSurrogate(text.charAt(offset))
				?
				(text.charAt(offset) - 0xd800) * 0x400 + (text.charAt(offset + 1) - 0xdc00) + 0x10000
				// otherwise codePoint == text.charAt(offset), which is not a surrogate
				: text.charAt(offset);
	}

	public static String codePointStringAt(String text, int offset) {
		return
			isHighSurrogate(text.charAt(offset))
				?
				text.substring(offset, offset + 2)
				: text.substring(offset, offset + 1);
	}

	public static int codePointLength(String text, int offset) {
		return isHighSurrogate(text.charAt(offset)) ? 2 : 1;
	}

	/**
	 * Checks whether the character belongs to CJK (Chinese, Japanese, Korean) character class
	 *
	 * @param ch character to check
	 * @return <code>true</code> if <code>ch</code> is a CJK character, whitespace or a hyphen
	 */
	public static boolean isCjkChar(char ch) {
		// This also accepts control chars below the space, not just whitespace.
		if (ch <= 0x20  ||  ch=='-'  ||  ch==0xAD)          // whitespace and hyphens also count
			return true;
		if (ch < 0x2E80)
			return false;

		return ch >= 0x2E80 && ch < 0xD7A0 ||       // CJK radicals, Japanese kana, CJK ideographs, Korean Hangul syllables
			   ch >= 0xF900 && ch < 0xFB00  ||       // CJK compatibility forms
			   ch >= 0xFE30 && ch < 0xFE50  ||      // CJK compatibility forms
			   ch >= 0xFF61 && ch < 0xFFA0;         // CJK compatibility forms
	}

	/**
	 * Returns the result this query should be treated as.
	 *
	 * @param mode    value mode
	 * @param query the query (text) to analyze
	 * @param tag   the BaseTag holding the query or null
	 * @return -1 if the query is null, else the "result" used to process the query, one of:
	 *         RESULT_LITERAL = query starts with "!" or is recognized as a select
	 *         RESULT_PATH = query starts with "'" or nothing else matched
	 *         RESULT_EXPRESSION = query starts with "="
	 */
	public static int classifyQuery(int mode, String query, BaseTag tag) {
		if (query == null)
			return -1;

		// Trimming first means leading blanks cannot hide the ' = or ! markers, and those markers
		// win over the tag type and the mode.
		query = query.trim();
		// query starting with ' is always a path
		if (query.startsWith("'"))
			return RESULT_PATH;

		// query starting with = is always an expression
		if (query.startsWith("="))
			return RESULT_EXPRESSION;

		// query starting with literal marker is always literal
		if (query.startsWith("!"))
			return RESULT_LITERAL;

		// these tag types are always literal
		if (tag != null) {
			switch (tag.getXmlType()) {
				case BaseTag.FOREACH:
				case BaseTag.QUERY:
					return RESULT_LITERAL;
			}
		}

		switch (mode) {
			case 1:
				// Tag types SET and BOOKMARK turn off the bare-name-is-a-node rule of isPathExpression.
				if (TextUtils.isPathExpression(query, (tag == null || (tag.getXmlType() != BaseTag.SET) && (tag.getXmlType() != BaseTag.BOOKMARK))))
					return RESULT_LITERAL;
				break;
			case 2:
				if (TextUtils.isSqlStatement(query))
					return RESULT_LITERAL;
				break;
			case 3:
				// matches() needs the whole string, so this means at least one char, then '(',
				// then at least one char, e.g. "fn(x".
				if (query.matches("^(.)+\\((.)+"))
					return RESULT_LITERAL;
				// Any '?' makes the query literal unless the whole query is wrapped in ${...}.
				if ((!(query.startsWith("${") && (query.endsWith("}")))) && (query.indexOf("?") != -1))
					return RESULT_LITERAL;
				break;
			// With no break, mode 5 also runs the SQL check of mode 6.
			case 5:
				if (TextUtils.isJsonPath(query))
					return RESULT_LITERAL;
			case 6:
				if (TextUtils.isSqlStatement(query))
					return RESULT_LITERAL;
				break;
		}

		if (tag != null) {
			int ind;
			switch (tag.getXmlType()) {
				case BaseTag.IF:
				case BaseTag.CASE:
					// a single ${...]} variable is literal
					if (query.startsWith("${") && query.endsWith("]}")) {
						// The first '}' must be the last char, so "${a]}" is literal but
						// "${a]}x${b]}" goes on to the variable check.
						if (query.indexOf('}') == query.length() - 1)
							return RESULT_LITERAL;
					}
					// if we have a variable, we make it an expression
					if (query.indexOf("${") != -1)
						return RESULT_EXPRESSION;
					
					// Any digit makes the query an expression, e.g. "a1" gives RESULT_EXPRESSION
					// and "abc" gives RESULT_LITERAL.
					for (ind = 0; ind < query.length(); ind++) {
						if (Character.isDigit(query.charAt(ind))) 
							return RESULT_EXPRESSION;
					}
					return RESULT_LITERAL;
			}
		}

		return RESULT_PATH;
	}

	// SQL statements look like "(select bla bla)* ..."
	// where 'bla bla' may be (a parentheses expression)
	public static boolean isSqlStatement(String select) {
		if (isNullOrEmpty(select))
			return false;
		// Lowercasing makes keyword matching case-insensitive.
		select = select.trim().toLowerCase();
		// This removes a leading '(' and its matching ')', even when that ')' is not at the end,
		// e.g. "(select a) union b" becomes "select a union b". The loop stops when no match is
		// found.
		while (select.startsWith("(")) {      // strip outer set of parentheses
			int parenDepth = 0;
			boolean removedParen = false;
			for (int i = 1; i < select.length(); i++) {
				if (select.charAt(i) == '(')
					parenDepth++;
				else if (select.charAt(i) == ')')
					if (parenDepth > 0)
						parenDepth--;
					else {
						StringBuilder builder = new StringBuilder(select.length() - 2);
						builder.append(select.substring(1, i));
						builder.append(select.substring(i + 1));
						select = builder.toString().trim();
						removedParen = true;
						break;
					}
			}
			if (!removedParen)
				break;
		}
		for (String stmt : forbiddenKeywords)
			if (select.startsWith(stmt)) {
				// "<listq>" counts as SQL without needing whitespace after it.
				if (stmt.equals("<listq>"))
					return stmt.length() > 0;
				
				// The keyword must be followed by whitespace, so "selection" fails. "execute x"
				// first fails on "exec", then matches the later "execute".
				if (select.length() > stmt.length()  &&  Character.isWhitespace(select.charAt(stmt.length()))) {
					if (stmt.equals("select")) {
						// These are plain substring tests. Without them, a paren pair is needed,
						// e.g. "select count(*)".
						if (select.contains("from")  ||  select.contains(" as "))
							return true;
						int start = select.indexOf('('), end = select.lastIndexOf (')');
						return start != -1  &&  start < end;
					}
					else
						return true;
				}
			}
		return false;
	}

	public static boolean startsWithIgnoreCase(String text, String prefix) {
		if (text.length() < prefix.length())
			return false;
		for (int i = 0; i < prefix.length(); i++) {
			if (Character.toLowerCase(text.charAt(i)) != Character.toLowerCase(prefix.charAt(i)))
				return false;
		}
		return true;
	}

	public static boolean isPathExpression(String select, boolean textIsNode) {
		// An empty select counts as a path. Past this point charAt(0) is safe.
		if (select.length() == 0)
			return true;

		if (select.startsWith("'"))
			return false;

		int indStart = select.indexOf("${");
		// A variable followed by '/' or '[' starts a path, e.g. "${a}/b".
		if ((indStart != -1)  &&
		    ((select.indexOf("}/", indStart) != -1) || (select.indexOf("}[", indStart) != -1)))
			return true;
		// e.g. the path ${$.Key}[@type='primary'] cannot do $.Key to get a node so it doesn't start with $ or $.
		if ((indStart == 0))
			return false;
		// not just ${xxx}, else (${xxx}) is true but ${xxx} is not
		if ((indStart == 1) && (select.charAt(0) == '('))
			return false;

		if (select.equals("."))
			return true;

		for (int ind = 0; ind < pathMarkerChars.length; ind++) {
			if (select.indexOf(pathMarkerChars[ind])!= -1)
				return true;
		}
		// Only a leading "self:" can still match from here. Every other prefix holds a char
		// already tested above.
		for (int i = 0; i < relativePrefixes.length; i++) {
			if (select.startsWith(relativePrefixes[i]))
				return true;
		}
		for (int i = 0; i < pathMarkers.length; i++) {
			if (select.indexOf(pathMarkers[i]) == 0)
				return true;
		}

		// A name of letters and digits that is not followed by a single or double quote is treated as a node.
		if (textIsNode && Character.isLetter(select.charAt(0))) {
			int ind = 1; int len = select.length();
			while (ind < len && Character.isLetterOrDigit(select.charAt(ind))) 
				ind++;
			// The name stops at the first non-letter-or-digit. "abc def" is a node, but "abc'"
			// falls through to the operator test.
			if (ind < select.length() && (select.charAt(ind) == '\'' || select.charAt(ind) == '"'))
				;
			else				
				return true;
		}

		if (select.contains("div") ||
			select.contains("mod") ||
			select.contains("+") || select.contains("-"))
			return true;
		return false;
	}

	@SuppressWarnings("RedundantIfStatement")
	public static boolean isUrl(String select) {
		select = select.toLowerCase().trim();
		// to be a url it must start with http or https and have a '?' or a parenthesized part
		if ((select.startsWith("http://") && ((select.indexOf("?") != -1) || select.matches("^http://.*\\(.+\\).*"))) ||
			(select.startsWith("https://") && ((select.indexOf("?") != -1) || select.matches("^https://.*\\(.+\\).*"))))
			return true;
		return false;
	}

	// starts with $. or $[, or contains a [?(@ filter
	public static boolean isJsonPath(String select) {
		select = select.trim();
		return  ((select.indexOf("$.") == 0) || (select.indexOf("$[") == 0) || select.contains("[?(@"));
	}

	public static boolean isExpression(String select, boolean textIsNode) {
		return isPathExpression(select, textIsNode) || isSqlStatement(select) || isJsonPath(select) || isUrl(select);
	}

	/**
	 * An empty old matches nothing. Matches do not overlap and are taken left to right, e.g.
	 * "aaa" with "aa" to "b" gives "ba".
	 */
	public static String replaceAll(String src, String old, String replace) {
		StringBuffer buf = new StringBuffer();

		for (int ind = 0; ind < src.length(); ) {
			if (old.length() > 0 && src.substring(ind).startsWith(old)) {
				buf.append(replace);
				ind += old.length();
			}
			else {
				buf.append(src.charAt(ind));
				ind++;
			}
		}

		return buf.toString();
	}

	public static StringBuffer replaceAllInBuffer(StringBuffer text, String oldValue, String newValue) {
		Checks.trap();
		int indSubStr = 0, lenOld = oldValue.length(), lenNew = newValue.length();
		while (true) {
			indSubStr = text.toString().indexOf(oldValue, indSubStr);
			if (indSubStr == -1)
				break;
			text.delete(indSubStr, indSubStr + lenOld);
			text.insert(indSubStr, newValue);
			// The search goes on past the inserted text, so a newValue that contains oldValue is
			// not replaced again. The passed buffer is changed and returned.
			indSubStr += lenNew;
		}
		return text;
	}

	public static String escapeRegexChar(char ch) {
		if (regexSpecialChars.indexOf(ch) != -1)
			return "\\" + ch;
		else
			return "" + ch;
	}

	public static StringBuffer replaceChars(StringBuffer text, char chOld, char chNew) {
		Checks.trap();
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (ch == chOld)
				text.setCharAt(i, chNew);
		}
		return text;
	}

	// returns just the integer portion of a value, e.g. "119 inches" returns "119"; null for a null or empty value
	public static String leadingIntegerPart(String value) {
		// A lone "-" returns "-" and "abc" returns "". "-12.5" returns "-12".
		if (value == null || value.length() == 0)
			return null;
		int ind = 0;
		if (value.charAt(0) == '-')             // allow first char to be (-)
			ind++;
		while (ind < value.length() && Character.isDigit(value.charAt(ind)))
			ind++;
		return value.substring(0, ind);
	}

	// a valid name must not start with a digit or a - and only have letters, digits, _ and -
	public static boolean isValidName(String name) {
		if (name == null || name.length() == 0)             // make sure we don't say "" is valid
			return false;
		// first char may not be a digit or -
		if (Character.isDigit(name.charAt(0)) || (name.charAt(0) == '-'))
			return false;

		for (int ind = 0; ind < name.length(); ind++) {
			char ch = name.charAt(ind);
			// isLetterOrDigit accepts Unicode letters and digits, not just ASCII.
			if (!Character.isLetterOrDigit(ch) && !(('-' == ch)) && !('_' == ch))
				return false;
		}
		return true;
	}

	// may not contain < > ' & or ", must start with a letter and cannot begin with xml
	public static boolean isValidXmlName(String name) {
		if (name == null || name.length() == 0)
			return false;
		for (int ind = 0; ind < name.length(); ind++) {
			char ch = name.charAt(ind);
			if ((ch == '<') || (ch == '>') || (ch == '&') || (ch == '"') || (ch == '\'') ||
							   (!Character.isLetterOrDigit(ch) && (('-' != ch)) && ('_' != ch))) 
				return false;
		}

		if (!Character.isLetter(name.charAt(0)))
			return false;
		if (name.toLowerCase().startsWith("xml"))
			return false;
		
		return true;
	}

	// convert a name into one that meets xml name rules by removing invalid chars
	public static String toXmlName(String name) {
		// A name that is already valid is returned as it is.
		if (null == name || 0 == name.length() || isValidXmlName(name))
			return name;

		StringBuffer buf = new StringBuffer();

		// character to be stripped
		for (int ind = 0; ind < name.length(); ind++) {
			char ch = name.charAt(ind);
			if ((ch == '<') || (ch == '>') || (ch == '&') || (ch == '"') || (ch == '\'')) 
				continue;
			if ((!Character.isLetterOrDigit(ch) && (('-' != ch)) && ('_' != ch))) 
				continue;
			buf.append(ch);
		}
		
		// remove any stray heading number or -, _ etc chars
		while (buf.length() > 0 && !Character.isLetter(buf.charAt(0)))
			buf.delete (0, 1);

		if (buf.toString().toLowerCase().startsWith("xml"))
			buf.delete (0, 3);

		return buf.toString();
	}

	public static boolean isDigitChar(Character c) {
		return digits.contains(c);
	}

	public static boolean isNumeric(String value) {
		if ((null == value) || (value.length() < 1))
			return false;
		
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// This allows ASCII digits only, with no sign, point or blanks, so "-1" and "" are
			// false.
			if (c < 0x30 || 0x39 < c)     // 0 to 9 only
				return false;
		}
		return true;
	}

	public static boolean contains(String value, String target)
	{
		// A null value throws. A null target gives false and an empty target gives true.
		if (null == value)
			throw new IllegalArgumentException(nullValueMessage);
	
		if ((null == target))
			return false;
	
		if (target.length() < 1)
			return true;
	
		if (value.indexOf(target) != -1)
			return true;
	
		return false;
	}

	public static boolean isHexColor(String value) {
		if (null == value)
			return false;
		value = value.trim();
		
		int indSharp = value.indexOf('#');
		// A '#' that is the last char is kept, so "#" alone fails the length test. "color:
		// #a1b2c3" becomes "a1b2c3".
		if ((-1 != indSharp)  &&  indSharp < value.length()-1)		// strip everything up to and including the #
			value = value.substring(indSharp+1).trim();
		
		if ((3 != value.length())  &&  (6 != value.length()))
			return false;

		final String hexDigits = "0123456789abcdefABCDEF";
		for (int i = 0; i < value.length(); i++) {
			if (-1 ==  hexDigits.indexOf(value.charAt(i)))
				return false;
		}
		return true;
	}
	
	/**
	 * Converts a hex RGB string to a java color object.
	 * @param value The string to convert.
	 * @return An equivalent color object or null if the string is invalid.
	 */
	public static Color parseHexColor(String value) {
		if (null == value)
			return null;
		value = value.trim();
		
		int indSharp = value.indexOf('#');
		if ((-1 != indSharp)  &&  indSharp < value.length()-1)		// strip everything up to and including the #
			value = value.substring(indSharp+1).trim();
		
		if ((3 != value.length())  &&  (6 != value.length()))
			return null;

		final String hexDigits = "0123456789abcdefABCDEF";
		for (int i = 0; i < value.length(); i++) {
			if (-1 ==  hexDigits.indexOf(value.charAt(i)))
				return null;
		}
		
		if (value.length() == 3) {	
			// expand the short form, e.g. "abc" becomes "aabbcc"
			final StringBuffer sb = new StringBuffer(6);
			for (int i = 0; i < 3; i++) {
				sb.append(value.charAt(i));
				sb.append(value.charAt(i));
			}
			value = sb.toString();
		}

		// The "0x" prefix makes Color.decode read the six digits as hex.
		return Color.decode("0x" + value);
	}

	public static boolean isRgbColor(String value) {
		// 10 is the length of the shortest form, "rgb(0,0,0)". The length is checked before
		// trimming.
		if (null == value  ||  value.length() < 10)
			return false;
		value = value.trim().toLowerCase();
		// "rgb(" must occur only at the start, and the first ')' must be the last char.
		if (value.lastIndexOf("rgb(") != 0 || value.indexOf(")") != value.length() - 1)
			return false;
		int comma1Ind = value.indexOf(',');
		if (comma1Ind < 5)
			return false;
		// Starting at comma1Ind+2 leaves at least one char for green.
		int comma2Ind = value.indexOf(',', comma1Ind + 2);
		if (comma2Ind < 7)
			return false;

		StringBuffer buf = new StringBuffer();
		for (int i = 4; i < value.length() - 1; i++) {
			char c = value.charAt(i);
			// The last part ends at the char before ')', so that char is appended before the
			// check. Each part only needs to be ASCII digits, so values above 255 pass.
			if (c == ',' || i == value.length() - 2) {
				if (i == value.length() - 2)
					buf.append(c);
				if (!isNumeric(buf.toString().trim()))
					return false;

				buf = new StringBuffer();
			}
			else
				buf.append(c);
		}
		return true;
	}

	public static Color parseRgbColor(String value) {
		if (value == null)
			return null;
		value = value.trim().toLowerCase();

		if (!isRgbColor(value))
			return null;

		ArrayList<Integer> rgb = new ArrayList<Integer>();
		StringBuffer buf = new StringBuffer();
		for (int i = 4; i < value.length()-1; i++) {
			char c = value.charAt(i);
			if (c == ',' || i == value.length()-2) {
				if (i == value.length()-2)
					buf.append(c);
				final String rgbVal = buf.toString().trim();
				if (isNumeric(rgbVal)) 
					rgb.add(Integer.valueOf(rgbVal, 10));
				buf = new StringBuffer();
			}
			else
				buf.append(c);
		}
		// isRgbColor guarantees at least three parts. Any parts after the third are ignored.
		int red = rgb.get(0);
		int green = rgb.get(1);
		int blue = rgb.get(2);
		// Color throws IllegalArgumentException for a part above 255.
		return new Color(red, green, blue);
	}

	public static int countChar(String text, char ch) {
		int count = 0;
		for (int i = 0; i < text.length(); i++) 
			if (text.charAt(i) == ch)
				count++;
		return count;
	}

	/** Escapes the special characters in a string by inserting a backslash in front of each of them. */
	public static String escapeChars(String text, String specialChars) {
		Checks.check(text.indexOf('\\') != -1);
		StringBuffer buf = new StringBuffer();
		for (int ind = 0; ind < text.length(); ind++) {
			char ch = text.charAt(ind);
			// The backslash itself is always escaped, along with the listed chars.
			if ((specialChars.indexOf(ch) != -1) || ('\\' == ch))
				buf.append('\\');
			buf.append(ch);
		}
		return buf.toString();
	}

	/** Replaces all escaped characters with their literal value. */
	public static String unescape(String text) {
		StringBuffer rtn = new StringBuffer();
		for (int ind = 0; ind < text.length(); ind++) {
			char ch = text.charAt(ind);
			if ('\\' != ch)
				rtn.append(ch);
			else
				rtn.append(text.charAt(++ind));
		}

		return rtn.toString();
	}

	// find the index of the first occurrence of c in a buffer (returns -1 if not found)
	public static int indexOfChar(StringBuffer buf, char  c) {
		for (int i = 0; i < buf.length(); i++) 
			if (buf.charAt(i) == c)
				return i;
		return -1;
	}

	/** Given a connection/etc string, get value of the named property, e.g. "password" from a Connection string
	 * @param connectionString - the conn string
	 * @param propertyName     - the property to get
	 * @return the property value, null if not found
	 */
	@SuppressWarnings("unused")
	public static String  getProperty(String connectionString, String propertyName) {
		if (connectionString == null  ||  connectionString.length () == 0)
			return connectionString;
		// Empty tokens are skipped, so ";;" adds nothing. Names are matched case-sensitively and
		// without trimming.
		StringTokenizer tok = new StringTokenizer (connectionString, ";",false);
		while (tok.hasMoreTokens()) {
			String prop = tok.nextToken();
			// split drops trailing empty strings, so "pwd=" gives one part and is treated as not
			// found.
			String [] parts = prop.split("=");
			if (parts.length >= 2 && parts   [0].equals (propertyName)) {
				if (parts.length == 2)   // very short form
					return parts [1];
				else {   // the value itself contains an =
					// For example "pwd=a=b" returns "a=b".
					int ind = prop.indexOf('=');
					return prop.substring(ind+1);			     // minus our =
				}
			}
		}
		return null;
	}

	/** Given a connection/etc string, remove any property nodes matching the cited property name e.g. "password=" from a Connection string
	 * @param connectionString - the conn string
	 * @param propertyName     - the property to be deleted
	 * @return the connection string without the property
	 */
	public static String  removeProperty(String connectionString, String propertyName) {
		if (connectionString == null  ||  connectionString.length () == 0)
			return connectionString;
		StringBuilder buf = new StringBuilder();
		StringTokenizer tok = new StringTokenizer (connectionString, ";",false);
		while (tok.hasMoreTokens()) {
			String prop = tok.nextToken();
			String [] parts = prop.split("=");
			// Every kept property ends with ';', and a bare "pwd" token with no '=' is removed
			// too.
			if (!parts   [0].equals (propertyName))
				buf.append(prop).append(';');
		}
		return buf.toString();
	}

	/** Given a connection/etc string,  replace or add the named property, e.g. "password" from a Connection string with the cited new value
	 * @param connectionString - the conn string
	 * @param propertyName     - the property to set
	 * @param newValue         - value to set. Pass null or empty to delete the property
	 * @return the updated connection string
	 */
	public static String  setProperty(String connectionString, String propertyName, String newValue) {
		if (connectionString == null)
			connectionString = "";
		if (newValue == null  ||  newValue.length() == 0)
			return  removeProperty(connectionString, propertyName);
		StringBuilder buf = new StringBuilder();
		boolean replacedIt = false;
		StringTokenizer tok = new StringTokenizer (connectionString, ";",false);
		while (tok.hasMoreTokens()) {
			String prop = tok.nextToken();
			String [] parts = prop.split("=");
			// Every matching token is replaced. The property is appended only if none matched.
			if (parts   [0].equals (propertyName)) {
				buf.append(parts[0]).append('=').append(newValue).append(';');
				replacedIt = true;
			}
			else
				buf.append(prop).append(';');
		}
		if (!replacedIt)
			buf.append(propertyName).append('=').append(newValue).append(';');
		return buf.toString();
	}

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/** Convert a byte[] array to readable hex string format.
	 * @return the bytes as upper-case hex digits
	 */
	public static String toHex(final byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			// Masking stops negative bytes from sign-extending, e.g. -1 gives 0xFF and then "FF".
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = HEX_DIGITS[v >>> 4];
			hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
		}
		return new String(hexChars);
	}

	/**
	 * matches() needs the whole string. The greedy first group picks the last "password=", and .*?
	 * stops at the next ';'.
	 */
	private static Pattern passwordSemicolonPattern = Pattern.compile("(.*)password=.*?;(.*)", Pattern.CASE_INSENSITIVE);
	private static Pattern passwordPattern = Pattern.compile("(.*)password=.*", Pattern.CASE_INSENSITIVE);
	private static Pattern pwdSemicolonPattern = Pattern.compile("(.*)pwd=.*?;(.*)", Pattern.CASE_INSENSITIVE);
	private static Pattern pwdPattern = Pattern.compile("(.*)pwd=.*", Pattern.CASE_INSENSITIVE);
	public static String maskPassword(String connStr) {
		if (isNullOrEmpty(connStr))
			return connStr;

		Matcher matcher = passwordSemicolonPattern.matcher(connStr);
		// "Server=x;Password=abc;Db=y" becomes "Server=x;password=*****;Db=y". The key is written
		// in lowercase.
		if (matcher.matches())
			connStr = matcher.replaceAll("$1password=*****;$2");
		else {
			matcher = passwordPattern.matcher(connStr);
			if (matcher.matches())
				connStr = matcher.replaceAll("$1password=*****");
		}

		// pwd runs after password, so a string may have both masked.
		matcher = pwdSemicolonPattern.matcher(connStr);
		if (matcher.matches())
			connStr = matcher.replaceAll("$1pwd=*****;$2");
		else {
			matcher = pwdPattern.matcher(connStr);
			if (matcher.matches())
				connStr = matcher.replaceAll("$1pwd=*****");
		}

		return connStr;
	}

	public static String join(List list, String seperator) {
		StringBuilder buf = new StringBuilder();
		for (Object item : list) {
			// Null items are skipped and give no separator.
			if (item != null)
				buf.append(item.toString()).append(seperator);
		}
		// The trailing separator is removed only when buf is longer than it.
		if (buf.length() > seperator.length())
			buf.delete(buf.length() - seperator.length(), buf.length());
		return buf.toString();
	}

	public static int commonSuffixLength(String str1, String str2) {
		// Chars are compared from the end, e.g. "testing" and "running" give 3.
		int index1 = str1.length() - 1;
		int index2 = str2.length() - 1;
		int num = 0;

		while (index1 >= 0 && index2 >= 0 &&
			   str1.charAt(index1) == str2.charAt(index2)) {
			--index1;
			--index2;
			++num;
		}

		return num;
	}

	/**
	 * Splits text at delimiter chars. A backslash keeps the next char in the token and does not
	 * unescape it.
	 */
	public static class Tokenizer {
		private String text;
		private String delimiters;
		private int position;

		public Tokenizer(String text, String delimiters) {
			this.text = text;
			this.delimiters = delimiters;
		}

		public boolean hasMore() {
			return position < text.length();
		}

		/**
		 * Call only while hasMore is true. On empty text, charAt(-1) throws.
		 */
		public String next() {
			int start = position;
			while (position < text.length()) {
				char ch = text.charAt(position);
				position++;
				// Skipping the escaped char means an escaped delimiter does not end the token.
				if (ch == '\\')
					position++;
				else if (delimiters.indexOf(ch) != -1)
					break;		// the delimiter is excluded from the returned token
			}
			if (position >= text.length()) {
				char ch = text.charAt(text.length() - 1);
				Checks.check(delimiters.indexOf(ch) == -1);
				if (delimiters.indexOf(ch) == -1)
					return text.substring(start);
				else
					return text.substring(start, text.length() - 1);
			}
			else
				return text.substring(start, position - 1);
		}
		
	}

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/**
	 * null and "" count as equal.
	 */
	public static boolean equalsOrBothEmpty(String str1, String str2) {
		if (isNullOrEmpty(str1) && isNullOrEmpty(str2))
			return true;
		if (isNullOrEmpty(str1))
			return false;
		return str1.equals(str2);
	}

	public static boolean isEmptyValue(Object value) {
		// Only a String can be empty here. Other objects count only when null.
		return value == null || value instanceof String && ((String)value).isEmpty();
	}

	public static byte[] toUtf8Bytes(String s)
	{
		return s.getBytes(StandardCharsets.UTF_8);
	}

	public static int compareVersions (String version1, String version2) {
		Checks.trap ();
		// Segments are compared as numbers, so "1.10" is newer than "1.9". A non-numeric segment
		// throws NumberFormatException.
		String [] nums1 = version1.split ("\\.");
		String [] nums2 = version2.split ("\\.");
		int numBoth = Math.min (nums1.length, nums2.length);
		for (int ind = 0; ind < numBoth; ind++) {
			int diff = Integer.parseInt (nums1 [ind]) - Integer.parseInt (nums2 [ind]);
			if (diff < 0)
				return -1;
			if (diff > 0)
				return 1;
		}

		// if not same number, then longer version is newer
		if (nums1.length > numBoth)
			return 1;
		if (nums2.length > numBoth)
			return -1;
		return 0;
	}
}
