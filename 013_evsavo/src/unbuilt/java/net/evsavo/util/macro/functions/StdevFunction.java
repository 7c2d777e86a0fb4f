/*
 * Computes the sample standard deviation of the numbers gathered by evaluateArguments: a first
 * pass finds the mean, a second sums squared deviations, and the sum is divided by n - 1 before
 * the square root.
 */
package net.evsavo.util.macro.functions;

import java.util.List;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

public class StdevFunction extends Function {

  /**
   * default constructor
   */
  public StdevFunction() {
    super(1);
    name = "STDEV";
    syntax = "STDEV(number,...)";
    description = "Returns the standard deviation of group of numbers.";
    parameterCount = -255;
    parameterNames = new String[] {"Number"};
    parameterDescriptions = new String[] {"is number, any real number."};
    parameterTypes = new String[] {"number"};
    category = "Math & Trig";
  }

  @Override
  public boolean isVolatile() {
    return true;
  }


  @Override
  Object evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
    Object data = evaluateArguments(topNode, nodeStack, locale, properties);
    // Anything other than a List is treated as an error value and handed back unchanged.
    if (!(data instanceof List))
      return data; // error value
    List<Number> nums = (List<Number>)data;
    double mean = 0;

    for(int i=0;i<nums.size();i++){
      mean += nums.get(i).doubleValue();
    }
    // With an empty list this divides by zero and gives NaN, but the size check below returns
    // #DIV/0! before that value is used.
    mean /= nums.size();

    double stdeva = 0;
    for(int i=0;i<nums.size();i++){
      stdeva+=Math.pow(nums.get(i).doubleValue()-mean,2.0);
    }

    // Values 1, 2, 3 have mean 2 and squared deviations summing to 2, so 2 / 2 = 1 and the result
    // is 1. A single value gives "#DIV/0!".
    if (nums.size() < 2)
      return "#DIV/0!";
    stdeva /=(nums.size()-1);
    return Math.sqrt(stdeva);
  }
}
