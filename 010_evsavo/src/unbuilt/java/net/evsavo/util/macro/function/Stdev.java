/*
 * Computes the sample standard deviation of the numbers gathered from the call's arguments.
 * calculate gets the values from collectNumbers and hands back any non-List result unchanged. It
 * then makes one pass for the mean and a second pass for the sum of squared deviations, divides by
 * n - 1 and takes the square root.
 */
package net.evsavo.util.macro.function;

import java.util.List;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * STDEV macro function.
 */
public class Stdev extends MacroFunction {

    public Stdev() {
        super(1);
        name = "STDEV";
        syntax = name + "(number,...)";
        description = "Returns the standard deviation of group of numbers.";
        paramCount = -255;
        paramNames = new String[]{"Number",};
        paramDescriptions = new String[]{"is number, any real number.",};
        paramTypes = new String[]{"number",};
        category = "Math & Trig";
    }


    @Override
    public boolean acceptsList() {
        return true;
    }


    @Override
    Object calculate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale, ReportProperties properties) throws EquationException {
        Object data = collectNumbers(topNode, nodeStack, locale, properties);
        // A non-List from collectNumbers is returned as the result as it stands, with no
        // arithmetic done.
        if (!(data instanceof List))
            return data;
        List<Number> nums = (List<Number>) data;
        double mean = 0.0;
        for (int i = 0; i < nums.size(); i++)
            mean += nums.get(i).doubleValue();
        mean = mean / nums.size();

        double stdeva = 0.0;
        // This pass needs the finished mean, which is why it runs as a separate loop after the
        // first.
        for (int i = 0; i < nums.size(); i++)
            stdeva += Math.pow(nums.get(i).doubleValue() - mean, 2);

        // The sample form divides by n - 1. For 2,4,4,4,5,5,7,9 the squared deviations sum to 32,
        // and sqrt(32 / 7) is about 2.138. With a single number the result is "#DIV/0!".
        if (nums.size() < 2)
            return "#DIV/0!";
        stdeva = stdeva / (nums.size() - 1);
        stdeva = Math.sqrt(stdeva);
        return stdeva;
    }
}
