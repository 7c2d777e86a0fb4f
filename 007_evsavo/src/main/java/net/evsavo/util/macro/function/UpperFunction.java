/*
 * Implements UPPER. It evaluates the first child, takes only its first value, converts it with
 * toString, and returns the upper-cased text as a one-element array. A null first value gives an
 * empty string rather than an error string.
 */
package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * UPPERCASE function.
 *
 */
public class UpperFunction extends BaseFunction {

    public UpperFunction() {
        super(1);
        name = "UPPER";
        syntax = "UPPER(text)";
        description = "Converts a text string to all uppercase letters.";
        paramCount = 1;
        paramNames   = new String[] {"Text"};
        paramDescriptions = new String[] {"is the text you want to convert to uppercase."};
        paramTypes = new String[] {"text"};
        category = "Text";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isConstant() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {
        // Only the absence of children is checked; children after the first are ignored.
        if (children.size() == 0) {
            throw new EquationException("Missing parameter for " + "contains()", 1);
        }

        Object[] objectStringArray = getChild(0).evaluateNonEmpty(topNode, nodeStack, locale);
        // A missing value maps to "" here, whereas TRIM and VALUE return "#N/A".
        if ((objectStringArray == null) || (objectStringArray[0] == null)) {
            return new Object[] {""};
        }

        String targetStr = objectStringArray[0].toString();
        // toUpperCase without a Locale uses the JVM default locale, not the locale passed to
        // evaluate. Results for letters such as i can therefore differ with that setting.
        return new Object[] {(targetStr != null ? targetStr.toUpperCase() : "")};
    }

}
