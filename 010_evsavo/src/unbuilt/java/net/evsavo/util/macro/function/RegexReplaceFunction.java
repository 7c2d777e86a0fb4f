/*
 * REGEXREPLACE evaluates three arguments, the text, a regular expression and a replacement, each
 * converted with toString. It replaces every match of the pattern in the text. A null argument
 * gives "#N/A", and text with no match is returned unchanged.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * Replaces part of a text string with a different text string using regular expression.
 */
public class RegexReplaceFunction extends MacroFunction
{

	/**
	 * Constructs a RegexReplaceFunction.
	 */
	public RegexReplaceFunction()
	{
		super(1);
        this.name= "REGEXREPLACE";
        this.syntax = "REGEXREPLACE(text,text,text)";
        this.description = "Replaces part of a text string with a different text string using regular expression.";
        this.paramCount = 3;
        this.paramNames = new String[] {"Text","Text","Text"};
        this.paramDescriptions = new String[] {"is the main text string", "is the regular expression text string.", "Replacing text string."};
        this.paramTypes = new String[] {"text", "text", "text"};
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
		// The guard requires only two arguments, while the third is still read further down.
		if (parameters.size()< 2)
			throw new EquationException("Missing parameter for REGEXMATCH()", 1);

        Object objectStringArray = getToken(0).evaluate(topNode, nodeStack, locale, properties);
        if (objectStringArray == null)
            return "#N/A";
        String targetStr = objectStringArray.toString();

        objectStringArray = getToken(1).evaluate(topNode, nodeStack, locale, properties);
        if (objectStringArray == null)
            return "#N/A";

        String regExp = objectStringArray.toString();

        objectStringArray = getToken(2).evaluate(topNode, nodeStack, locale, properties);
        if (objectStringArray == null)
            return "#N/A";

        // The replacement is passed to replaceAll without quoting, so $n refers to capture groups
        // and a backslash escapes the next character; for example, text "ab-cd", pattern
        // "(\w+)-(\w+)" and replacement "$2 $1" give "cd ab".
        String replStr = objectStringArray.toString();

        // The pattern is compiled on each call, so invalid syntax raises PatternSyntaxException
        // here.
        Pattern pattern = Pattern.compile(regExp);
        Matcher matcher = pattern.matcher(targetStr);

        // replaceAll resets the matcher before it scans, so the match found by find is replaced
        // too, along with all later matches.
        if(matcher.find())
            return matcher.replaceAll(replStr);
        else
            return targetStr;
    }
}
