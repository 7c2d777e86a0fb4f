package net.evsavo.util;

import java.awt.Color;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import net.evsavo.env.MyParsePosition;
import net.evsavo.env.TraceException;
import net.evsavo.tags.BaseTag;

public class TextUtils {

    /**
     * Holds boxed '0' to '9' only, so isDigitChar and isDigits accept ASCII digits but not the
     * other Unicode digits that Character.isDigit allows.
     */
    private static final ArrayList digits = new ArrayList();

    static
    {
        digits.add(new Character('0'));
        digits.add(new Character('1'));
        digits.add(new Character('2'));
        digits.add(new Character('3'));
        digits.add(new Character('4'));
        digits.add(new Character('5'));
        digits.add(new Character('6'));
        digits.add(new Character('7'));
        digits.add(new Character('8'));
        digits.add(new Character('9'));
    }

    /**
     * Checks a part of the step to see if it is an expression, a query, or text.
     *
     * @param text The input step string.
     * @return -1 if text is null, otherwise the classification code (0, 1 or 2).
     */
	public static int classify(int fType, String text, BaseTag baseTag)
	{
		// Order matters: a leading quote, '=' or '!' decides the code before the tag or fType is
		// looked at, and tag types 6 and 11 decide it before fType.
		if (text == null)
			return -1;
		if (text.startsWith("'"))
			return 1;
		if (text.startsWith("="))
			return 2;
		if (text.startsWith("!"))
			return 0;
		if (baseTag != null)
		{
			switch (baseTag.getXmlType())
			{
			case 6:
			case 11:
				return 0;
			}
		}

		switch (fType)
		{
		case 1:
			// A single word counts as an expression here unless the tag has XML type 14.
			if (isExpression(text, baseTag == null || baseTag.getXmlType() != 14))
				return 0;
			break;
		case 2:
			if (isQuery(text))
				return 0;
			break;
		default:
			// nothing
		}

		if (baseTag != null)
		{
			switch (baseTag.getXmlType())
			{
			case 8:
			case 23:
				// Returns 0 only for one closed "${...]}" whose first '}' is the final character,
				// e.g. "${a[1]}"; "${a}x]}" fails this test and returns 2 below.
				if (text.startsWith("${") && text.endsWith("]}") && text.indexOf('}') == text.length() - 1)
					return 0;
				if (text.indexOf("${") != -1)
					return 2;
				// Text with no "${" still returns 2 if any character is a digit, e.g. "page1".
				for (int ix = 0; ix < text.length(); ix++)
				{
					if (Character.isDigit(text.charAt(ix)))
						return 2;
				}
				return 0;
			}
		}

		// Anything not decided above returns 1, including an fType other than 1 or 2.
		return 1;
	}

    /**
     * Checks a query to see if it is an expression or a query.
     * @param query The input step string.
     * @return true if this is a query.
     */
	public static boolean isQuery(String query) 
	{     
        // Lowercased and trimmed first, so " SELECT a" matches; each keyword needs a trailing
        // space, so "select" alone does not. A null query throws NullPointerException.
        query = query.toLowerCase().trim();
		boolean isQuery = query.startsWith("select ") || query.startsWith("exec ") || query.startsWith("count ") 
                            || query.startsWith("<listq>");
        
		return isQuery;
	}

    static final String[] RELATIVE_PREFIXES = {"./", "//", "../"};
	static final String[] PATH_MARKERS = {"/", "[@", "()", "self:"};
	static final char[] EXPRESSION_CHARS = {'/', '[', '@', '(' };

	/**
     * Checks a query to see if it is an expression or a query.
     * @param query The input step string.
     * @param okDot true if a single word is treated as an expression.
     * @return true if this is an expression.
     */
	public static boolean isExpression(String query, boolean okDot) 
	{     
		// Empty text counts as an expression; this check also keeps charAt(0) below in range.
		if (query.length() == 0)
			return true;

        // if it a double embedded in an expression (ie "${for code item in PL/Items/@ProductCode="${code}">") then it is an expression
        int dollar = query.indexOf("${");
        // A "${" counts only when "}/" or "}[" follows it, as in the example, even when the text
        // starts with it.
        if (dollar != -1 && (query.indexOf("}/", dollar) != -1 || query.indexOf("}[", dollar) != -1))
            return true;

        // Otherwise text starting with "${" is never an expression.
        if (dollar == 0)
            return false;

        if (query.equals("."))
            return true;

        // if it contains characters that signify an expression then it is an expression
        for (int ix=0; ix < EXPRESSION_CHARS.length; ix++)
        {
            // Any of / [ @ ( anywhere makes it an expression, e.g. "a(b".
            if (query.indexOf(EXPRESSION_CHARS[ix]) != -1)
                return true;
        }

        // if it contains a relative specifier then it is an expression
        for (int ix=0; ix < RELATIVE_PREFIXES.length; ix++)
        {
             if (query.startsWith(RELATIVE_PREFIXES[ix]))
                return true;
        }

		for (int ix=0; ix < PATH_MARKERS.length; ix++)
		{
			if (query.indexOf(PATH_MARKERS[ix]) != -1)
				return true;
		}

		// is it a single word without a quote following (ie "and" or "home")
		if (okDot && Character.isLetter(query.charAt(0)))
		{
			int ix = 1;
            for (; ix < query.length() && Character.isLetterOrDigit(query.charAt(ix)); ix++)
				;
			if (ix >= query.length() || (query.charAt(ix) != '\'' && query.charAt(ix) != '\"'))
				return true;
		}

        return false;
    }

	/**
	 * Replaces matching pieces of text.
	 * @param text Base text.
	 * @param find Text to find.
	 * @param replace Replacement text.
	 * @return Converted text.
	 */
	public static String replaceAll(String text, String find, String replace)
	{
		// Literal match, not a regex; matches are taken left to right without overlap and inserted
		// text is not rescanned, e.g. replaceAll("aa", "a", "aa") gives "aaaa".
		StringBuffer sb = new StringBuffer();
		for (int ix=0; ix < text.length();)
		{
			if (find.length() > 0 && text.substring(ix).startsWith(find))
			{
				sb.append(replace);
				ix += find.length();
			}
			else
				sb.append(text.charAt(ix++));
		}
		return sb.toString();
	}

	/**
	 * Determines if a line of text is a number in the xml format (ie "1234.567").
	 * @param num The text to check.
	 * @return true if it is a decimal number.
	 */
	public static boolean isDecimal(String num)
	{
		// Allows one leading '-' and at most one '.', so ".5" and "12." pass.
		if (num == null || num.length() == 0)
			return false;

		boolean period = false;
		TraceException.traceIf(num.charAt(0) == '-');
		int iOff = (num.charAt(0) == '-') ? 1 : 0;
		for (int ix=iOff; ix < num.length(); ix++)
		{
			if (!Character.isDigit(num.charAt(ix)))
			{
				if (num.charAt(ix) != '.')
					return false;
				if (period)
					return false;
				period = true;
			}
		}
		return true;
	}

	/**
	 * Parses a number that may or may not be locale specific.
	 * @param num The number to parse.
	 * @param loc The locale to use.
	 * @return The number if it parsed (Long or Double).
	 */
	public static Number parseNumber(String num, Locale loc)
	{
		// Null and empty return null, as does text that neither pass below can read.
		if (num == null || num.length() == 0)
			return null;

		// First pass: text of '-', digits and one '.' is read without the locale, so "1234.5"
		// means the same under every locale.
		boolean xml = true;
		int decs = 0;
		for (int ix=num.charAt(0)=='-'?1:0; ix < num.length(); ix++)
		{
			if (num.charAt(ix) == '.')
			{
				decs++;
				if (decs > 1)
				{
					xml = false;
					break;
				}
			}
			else if (!Character.isDigit(num.charAt(ix)))
			{
				xml = false;
				break;
			}
		}

		if (xml)
		{
			try
			{
				// A Long overflow such as "99999999999999999999" throws here and falls through to
				// the locale pass.
				if (decs == 0)
					return Long.valueOf(num);
				return Double.valueOf(num);
			}
			catch(NumberFormatException ex)
			{ // just fall thru to attempt again
			}
		}

		// Second pass uses the locale's own minus, grouping and decimal characters; grouping
		// characters are accepted at any position.
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(loc);
		char negChar = symbols.getMinusSign();
		char grpChar = symbols.getGroupingSeparator();
		char decChar = symbols.getDecimalSeparator();

		boolean isIntNum = true;
		int iOff = (num.charAt(0)==negChar)?1:0;
		for (int ix=iOff; ix < num.length(); ix++)
		{
			if (num.charAt(ix) == decChar)
			{
				if (!isIntNum)
					return null;
				isIntNum = false;
			}
			else if (num.charAt(ix) != grpChar && !Character.isDigit(num.charAt(ix)))
				return null;
		}
		// E.g. "1,234" under Locale.US: Long.valueOf rejects the comma, then NumberFormat returns
		// 1234.
		if (isIntNum)
		{
			try
			{ // try to make it w/o any loss
				return Long.valueOf(num);
			}
			catch(NumberFormatException ex)
			{ // fall thru and try again
				try
				{
					// Whatever parse returns, including null when it cannot parse, is returned as
					// is; the Double attempt below is reached only if it throws.
					return NumberFormat.getNumberInstance(loc).parse(num, new MyParsePosition(0));
				}
				catch(Exception exx)
				{
				}
			}
		}
		try
		{
			// E.g. "1.234,5" under Locale.GERMANY: Double.valueOf fails, then the locale parser
			// gives 1234.5.
			return Double.valueOf(num);
		}
		catch(NumberFormatException ex)
		{ // fall thru and try again
			try
			{
				return NumberFormat.getNumberInstance(loc).parse(num, new MyParsePosition(0));
			}
			catch(Exception exx)
			{
				return null;
			}
		}
	}

	/**
	 * Determines if a line of text is an identifier.
	 * @param num The text to check.
	 * @return true if it is an identifier.
	 */
	public static boolean isIdentifier(String num)
	{
		if (num == null || num.length() == 0)
			return false;

		// The first character may not be a digit or '-'; later ones may be letters, digits, '-' or
		// '_', so "_a-1" passes.
		if (Character.isDigit(num.charAt(0)) || num.charAt(0) == '-')
			return false;

		for (int ix=0; ix < num.length(); ix++)
		{
			char ch = num.charAt(ix);
			if (!Character.isLetterOrDigit(ch) && !(ch == '-') && !(ch == '_'))
				return false;
		}
		return true;
	}

	/**
	 * Determines if a character is a digit character.
	 * @param ch The character to check.
	 * @return true if it is a digit character.
	 */
	public static boolean isDigitChar(Character ch)
	{
		// Compares with Character.equals; a null character returns false.
		return digits.contains(ch);
	}

	/**
	 * Determines if a line of text is a number in the xml format (ie "34").
	 * @param num The text to check. Cannot be empty.
	 * @return true if it is a digit characters only.
	 */
	public static boolean isDigits(String num)
	{
		if (num == null || num.length() < 1)
			return false;

		for (int ix=0; ix < num.length(); ix++)
		{
			if (!TextUtils.isDigitChar(new Character(num.charAt(ix))))
				return false;
		}
		return true;
	}

	/**
	 * Determines if a line of text is a color in the Hex format (ie "#FF00FF").
	 * @param text The text to check.
	 * @return true if it is valid Hex color.
	 */
	public static boolean isHexColor(String text)
	{
		if (text == null || text.length() < 6 || text.length() > 7)
			return false;
		if (text.length() == 7 && text.charAt(0) != '#')
			return false;


		int ix = 0;
		// ixtop is the index of the last hex digit checked: 5 without the '#', 6 with it.
		int ixtop = 5;
		if(text.length()==7)
		{
			ix=1;
			ixtop=6;
		}
		String hexdigits = "0123456789abcdefABCDEF";
		for (; ix <= ixtop; ix++)
		{
			if (hexdigits.indexOf(text.charAt(ix)) == -1)
				return false;
		}
		return true;
	}

	/**
	 * Converts a hex string to a color.
	 * @param text The text to convert. Cannot be null.
	 * @return The color.
	 */
	public static Color toColor(String text)
	{
		int iOff = 0;
		// Drops the '#' of a 7-character input, e.g. "#FF00FF" decodes as 0xFF00FF.
		if (text.length() == 7)
			iOff++;
		return Color.decode("0x" + text.substring(iOff));
	}

	/**
	 * Determines if a line of text is a color in the RBG format (ie "rgb(250,251,247)").
	 * @param text The text to check.
	 * @return true if it is valid RBG color.
	 */
	public static boolean isRgbColor(String text)
	{
		// 10 is the length of the shortest accepted form, "rgb(1,2,3)".
		if (text == null || text.length() < 10)
			return false;

		// "rgb(" must occur only at the start, and the first ')' must be the last character.
		if (text.lastIndexOf("rgb(") != 0 || text.indexOf(")") != text.length() - 1)
			return false;

		int c1 = text.indexOf(',');
		// At least one character must precede the first comma and one must sit between the commas,
		// since the second search starts at c1 + 2.
		if (c1 < 5)
			return false;
		int c2 = text.indexOf(',', c1 + 2);
		if (c2 < 7)
			return false;

		StringBuffer sb = new StringBuffer();
		// Splits the text inside the parentheses on commas; the character before ')' joins the
		// final piece before it is checked. Pieces are trimmed, so spaces around numbers are
		// allowed.
		for (int ix=4; ix < text.length() - 1; ix++)
		{
			char ch = text.charAt(ix);
			if (ch != ',' && ix != text.length() - 2)
				sb.append(ch);
			else
			{
				if (ix == text.length() - 2)
					sb.append(ch);
				if (!isDigits(sb.toString().trim()))
					return false;
				sb = new StringBuffer();
			}
		}
		return true;
	}

	/**
	 * Parses a RBG color (ie "rgb(250,251,247)").
	 * @param text The text to check.
	 * @return color.
	 */
	public static Color parseRgbColor(String text)
	{
		ArrayList clrs = new ArrayList();
		StringBuffer sb = new StringBuffer();
		// Same split as isRgbColor; pieces that are not digits are skipped, so the input should
		// have passed isRgbColor first.
		for (int ix=4; ix < text.length() - 1; ix++)
		{
			char ch = text.charAt(ix);
			if (ch != ',' && ix != text.length() - 2)
				sb.append(ch);
			else
			{
				if (ix == text.length() - 2)
					sb.append(ch);
				String clr = sb.toString().trim();
				if (isDigits(clr))
					clrs.add(Integer.valueOf(clr));
				sb = new StringBuffer();
			}
		}

		int r = ( Integer ) clrs.get(0);
		int g = ( Integer ) clrs.get(1);
		int b = ( Integer ) clrs.get(2);
		// Color throws IllegalArgumentException for a component outside 0 to 255.
		return new Color(r, g, b);
	}


	/**
	 * StringTokenizer that handles escaped delimiters.
	 */
	public static class EscapeStringTokenizer
	{
		private String input;
		private String delimiters;
		private int position;

		public EscapeStringTokenizer(String input, String delimiters)
		{
			this.input = input;
			this.delimiters = delimiters;
		}

		public boolean hasMoreTokens()
		{
			return position < input.length();
		}

		/**
		 * A backslash puts the next character into the token and is itself kept; consecutive
		 * delimiters give an empty token. E.g. "a\,b,,c" with "," yields "a\,b", "" and "c".
		 */
		public String nextToken()
		{
			int top = position;
			boolean found = false;
			for (; position < input.length(); )
			{
				char ch = input.charAt(position++);
				if (ch == '\\')
				{
					position++;
					continue;
				}
				if (delimiters.indexOf(ch) != -1)
				{
					found = true;
					break;
				}
			}
			// At the end of input the last character is dropped only if it is a delimiter, so "a,"
			// yields "a" and then no more tokens.
			if (position >= input.length())
			{
				char ch = input.charAt(input.length()-1);
				TraceException.traceIf(delimiters.indexOf(ch) == -1);
				if (!found || delimiters.indexOf(ch) == -1)
					return input.substring(top);
				return input.substring(top, input.length()-1);
			}
			return input.substring(top, position-1);
		}
	}
}
