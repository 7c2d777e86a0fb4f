/*
 * REGEXMATCH returns Boolean.TRUE when the pattern from the second argument is found anywhere in
 * the text of the first, and Boolean.FALSE otherwise. Both arguments are converted with toString,
 * and a null argument gives the text "#N/A" instead of a Boolean.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Whether a piece of text matches a regular expression.
 */
public class RegexMatchFunction extends MacroFunction
{

	/**
	 * Constructs a RegexMatchFunction.
	 */
	public RegexMatchFunction()
	{
		super(1);
        this.name= "REGEXMATCH";
        this.syntax = "REGEXMATCH(text,text)";
        this.description = "Whether a piece of text matches a regular expression.";
        this.paramCount = 2;
        this.paramNames = new String[] {"Text","Text"};
        this.paramDescriptions = new String[] {"is the main text string", "is the regular expression text string."};
        this.paramTypes = new String[] {"text", "text"};
        this.category = "Text";	}
	
	/**
	 * @return true if this function should be evaluated eagerly
	 * (ie call evaluate on all of it's parameters before calling
	 * evaluate on itself)
	 */
	@Override
	public boolean isEvaluatedEagerly()
	{
		return false;
	}

	@Override
	Object evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException
	{
		// Only a shortage of arguments is rejected; any beyond the second are not evaluated.
		if (parameters.size()< 2)
			throw new EquationException("Missing parameter for REGEXMATCH()", 1);

        Object objectStringArray = getToken(0).evaluate(topNode, nodeStack, locale, properties);
        // A null value gives the string "#N/A", so callers may get a String rather than a Boolean.
        if (objectStringArray == null)
            return "#N/A";
        String targetStr = objectStringArray.toString();

        objectStringArray = getToken(1).evaluate(topNode, nodeStack, locale, properties);
        if (objectStringArray == null)
            return "#N/A";

        String regExp = objectStringArray.toString();

        // The pattern is compiled on each call, and a PatternSyntaxException from invalid syntax
        // is unchecked, so it passes out of this method as it is.
        Pattern pattern = Pattern.compile(regExp);
        Matcher matcher = pattern.matcher(targetStr);

        // find searches for a match anywhere, so REGEXMATCH("abc","b") is TRUE; a whole-text test
        // needs ^ and $ in the pattern.
        if(matcher.find())
            return Boolean.TRUE;
        else
            return Boolean.FALSE;
    }


}
