/*
 * Implements the StartsWith formula function, which evaluates two arguments, turns each into text
 * with toString and answers whether the first begins with the second.
 */
package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * StartsWithFunction checks to see if the given initial_text is at the start of within_text.
 * <p>
 * Usage: str = StartsWith(within_text,initial_text)<br>
 * Returns: Boolean
 */
public class StartsWithFunction extends Function {

  /**
   * default constructor
   */
  public StartsWithFunction() {
    super(1);
    name = "StartsWith";
    syntax = "StartsWith(within_text,initial_text)";
    description = "Returns whether one text string starts with another text string.";

    parameterCount = 2;
    parameterNames = new String[] {"Within_text", "Initial_text"};
    parameterDescriptions = new String[] {"is the full text that is checked.", "is the text you verify is at the start."};
    parameterTypes = new String[] {"text", "text"};
    category = "Text";
  }

  @Override
  public boolean isVolatile() {
    return false;
  }

  @Override
  Object evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
    // Fewer than two arguments is a formula error raised as an exception rather than returned as
    // an error value.
    if (arguments.size() < 2)
      throw new EquationException("Missing parameter for contains()", 1);

    Object objectStringArray = this.getArgument(0).calculate(topNode, nodeStack, locale, properties);
    // A null from either argument yields the text #N/A instead of a Boolean.
    if (objectStringArray == null) {
      return "#N/A";
    }
    String targetString = objectStringArray.toString();

    Object objectStartIndexArray = this.getArgument(1).calculate(topNode, nodeStack, locale, properties);
    if (objectStartIndexArray == null) {
      return "#N/A";
    }else {
      String secondaryString = objectStartIndexArray.toString();
      // The test is case-sensitive and exact: "Invoice" with "Inv" gives TRUE but with "inv" gives
      // FALSE, and an empty second argument always gives TRUE. Numbers compare by their toString
      // form.
      return targetString.startsWith(secondaryString) ? Boolean.TRUE:Boolean.FALSE;


    }
  }
}
