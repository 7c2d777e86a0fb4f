package net.evsavo.util.macro.functions;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * This implements an EXCEL function.
 */

public class SearchFunction extends BaseFunction
{
	/**
		 * Creates a new instance of SearchFunction
		 */
	public SearchFunction()
	{
		// SEARCH is case-insensitive because both texts are lowercased before matching. With no
		// start it gives the 1-based position of the first match, or #N/A when there is none.
		super(1);
		name = "SEARCH";
		syntax = "SEARCH(text,text,number)";
		description = "SEARCH returns the number of the character at which a specific character or text string is first found, beginning with start_num(optional).";
		paramCount = 3;
		paramNames = new String[] {"Text", "Text", "Number"};
		paramDescriptions = new String[] {"is the text string you want to find", "is the text in which you want to search for find first text.", "is number index to start searching from (optional)."};
		paramTypes = new String[] {"text", "text", "number"};
		category = "Text";
	}

	@Override
	public boolean isVariadic()
	{
		return false;
	}

	@Override
	Object[] computeValues(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException
	{
		// The find text and the text to search are required; the start index is optional.
		if (tokens.size() < 2)
			throw new EquationException("Missing parameter for SEARCH()", 1);
		StringBuffer buffer = new StringBuffer();

		// get first param
		Token tok = getToken(0);
		Object[] objectStringArray = evaluateToken(tok, topNode, nodeStack, locale, properties);
		// A missing or null first argument gives #N/A, not an exception.
		if (objectStringArray == null || objectStringArray[0] == null)
			return new Object[]{"#N/A"};
		// convert the value to a string
		if (!(objectStringArray[0] instanceof String))
			objectStringArray[0] = objectStringArray[0].toString();

		String findText = (String)objectStringArray[0];

		// Lowercasing both sides is what makes the match ignore case.
		if (!"".equals(findText))
			findText = findText.toLowerCase();

		tok = getToken(1);
		objectStringArray = evaluateToken(tok, topNode, nodeStack, locale, properties);
		if (objectStringArray == null || objectStringArray[0] == null)
			return new Object[]{"#N/A"};
		// convert the value to a string
		if (!(objectStringArray[0] instanceof String))
			objectStringArray[0] = objectStringArray[0].toString();

		String searchText = (String)objectStringArray[0];

		if (!"".equals(searchText))
			searchText = searchText.toLowerCase();

		// A 0-based match offset plus this value gives the 1-based position. With no start index
		// it is 1.
		int stIndex = 1;
		if (tokens.size() > 2)
		{
			tok = getToken(2);
			// The start index is evaluated directly, not through evaluateToken, so a literal
			// number stays a Number and passes the instanceof check below.
			Object[] objectEndIndexArray = tok.evaluate(topNode, nodeStack, locale, properties);
			if (objectEndIndexArray == null || objectEndIndexArray[0] == null
					|| !(objectEndIndexArray[0] instanceof Number))
				return new Object[]{"#N/A"};

			Number startIndex = (Number)objectEndIndexArray[0];
			// The start must lie in 1 .. length of the searched text. Otherwise the result is
			// #N/A.
			if (startIndex.intValue() <= 0 || startIndex.intValue() > searchText.length()) 
			{
				return new Object[]{"#N/A"};
			}

			// This drops the first startIndex-1 characters, and the +1 below restores 1-based
			// positions. Example: "abcabc", find "c", start 2 searches "bcabc", matches at 1, and
			// returns 1 + 2 = 3.
			searchText = searchText.substring(stIndex = startIndex.intValue() - 1);
			stIndex++;
		}

		// Quoting makes characters such as "." or "*" match only themselves. An empty find text
		// matches at offset 0, so it returns stIndex.
		Pattern pattern = Pattern.compile(Pattern.quote(findText));
		Matcher matcher =  pattern.matcher(searchText);
		if (matcher.find())
		{
			return new Object[]{matcher.start() + stIndex};
		}

		return new Object[]{"#N/A"};
	}

	/**
	 * Returns the source text of literal number tokens; any other token is evaluated.
	 */
	public static Object[] evaluateToken(Token tok, DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException
	{
		Object[] objectStringArray = null;
		if (tok instanceof NumberToken)
		{
			objectStringArray = new Object[] {((NumberToken)tok).text};
		}
		else if (tok instanceof NumericConstant)
		{
			objectStringArray = new Object[] {((NumericConstant)tok).source};
		}
		else if (tok instanceof NumberToken2)
		{
			objectStringArray = new Object[] {((NumberToken2)tok).text};
		}
		else
		{
			objectStringArray = tok.evaluate(topNode, nodeStack, locale, properties);
		}

		return objectStringArray;
	}
}
