package net.evsavo.util.macro.function;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Extracts matching substrings according to a regular expression.
 */
public class RegexExtractFunction extends MacroFunction
{

	/**
	 * Constructs a RegexExtractFunction.
	 */
	public RegexExtractFunction()
	{
		super(1);
        this.name= "REGEXEXTRACT";
        this.syntax = "REGEXEXTRACT(text,text)";
        this.description = "Extracts matching substrings according to a regular expression.";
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
		// Only a minimum is checked; a third parameter is never read.
		if (parameters.size()< 2)
			throw new EquationException("Missing parameter for REGEXEXTRACT()", 1);

        Object objectStringArray = getToken(0).evaluate(topNode, nodeStack, locale, properties);
        // A null text or pattern gives the string "#N/A". Other values are converted with
        // toString, so numbers can be searched.
        if (objectStringArray == null)
            return "#N/A";
        String targetStr = objectStringArray.toString();

        objectStringArray = getToken(1).evaluate(topNode, nodeStack, locale, properties);
        if (objectStringArray == null)
            return "#N/A";

        String regExp = objectStringArray.toString();

        // The pattern is compiled on every call. Invalid syntax throws EquationException.
        Pattern pattern;
        try {
            pattern = Pattern.compile(regExp);
        } catch (PatternSyntaxException e) {
            throw new EquationException("Invalid regular expression for REGEXEXTRACT()", 1);
        }
        Matcher matcher = pattern.matcher(targetStr);

        // Only the first whole match is returned: ("ab12cd34", "\d+") gives "12". No match gives
        // "", which differs from "#N/A".
        if(matcher.find())
            return matcher.group();
        else
            return "";
    }


}
