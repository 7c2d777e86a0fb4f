package net.evsavo.util.macro.functions;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * IndexOf('sub in all', 'in') function - returns index of second parman in first param.
 *
 */
public class IndexOfFunction extends MacroFunction {
    /**
     * macro constructor.
     */
    public IndexOfFunction() {
        super(1);

        name = "INDEXOF";
        syntax = "INDEXOF(within_text,find_text)";
        description = "Returns the first index of one text string within another text string.";
        paramCount2 = 2;
        paramNames = new String[]{"Within_text", "Find_text"};
        paramDescriptions = new String[]{"is the text containing the text you want to find.", "is the text you want to find the index of."};
        paramTypes = new String[]{"text", "text"};
        category = "Text";
    }


    @Override
    public boolean isVolatile() {
        return false;
    }


    @Override
    Object[] compute(DataSourceNode node, DataSourceNode[] extraNodes, Locale locale) throws EquationException {
        if (arguments.size() == 0)
            throw new EquationException("Missing parameter for indexof()", 1);

        // we only evalute the parameter we need - that way we can have null parameters etc without problems.
        Object[] parms = (Object[])this.getArgument(0).evaluate(node, extraNodes, locale);
        // The first argument is checked before the second is evaluated, so a null within_text
        // returns #N/A without evaluating find_text.
        if (parms == null || parms[0] == null)
            return new Object[]{"#N/A"};
        String val1 = parms[0].toString();

        parms = (Object[])this.getArgument(1).evaluate(node, extraNodes, locale);
        if (parms == null || parms[0] == null)
            return new Object[]{"#N/A"};
        String val2 = parms[0].toString();
        
        // String.indexOf is case-sensitive and returns -1 when the text is absent.
        // INDEXOF("banana","na") gives 2, INDEXOF("banana","x") gives -1, and an empty find_text
        // gives 0.
        return new Object[]{(long)val1.indexOf(val2)};
    }
}
