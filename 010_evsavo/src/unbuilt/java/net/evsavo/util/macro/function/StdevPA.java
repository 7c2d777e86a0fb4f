/*
 * Returns the population standard deviation of the numbers that collectNumbers gathers from the
 * arguments, passing back any non-List result from it unchanged. The mean comes from a first loop,
 * and the summed squared deviations come from a second loop that relies on that mean. The square
 * root of their average over n is returned.
 */
package net.evsavo.util.macro.function;

import java.util.List;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.xmlreport.ReportProperties;

/**
 * STDEVPA macro function.
 */
public class StdevPA extends MacroFunction {

    public StdevPA() {
        super(1);
        name = "STDEVPA";
        syntax = name + "(number,...)";
        description = "Calculates standard deviation of group of numbers based on the entire population.";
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
        if (!(data instanceof List))
            return data;
        List<Number> nums = (List<Number>) data;
        double mean = 0.0;
        for (int i = 0; i < nums.size(); i++)
            mean += nums.get(i).doubleValue();
        mean = mean / nums.size();

        double stdeva = 0.0;
        for (int i = 0; i < nums.size(); i++)
            stdeva += Math.pow(nums.get(i).doubleValue() - mean, 2);

        // Population form over n: for 2 and 4 the mean is 3 and the squared deviations sum to 2,
        // so 2 / 2 = 1, giving 1.0.
        stdeva = stdeva / nums.size();
        stdeva = Math.sqrt(stdeva);
        return stdeva;
    }
}
