/*
 * Implements TRIM. It evaluates the first child and returns every element of the result as text
 * with leading and trailing whitespace removed, keeping the array length. Dates are first
 * formatted as yyyy-MM-dd'T'HH:mm:ss: a java.util.Date is read in UTC, and a DateTimeValue uses
 * its own format method. Other values use toString. Null elements become "#N/A" rather than being
 * skipped.
 */
package net.evsavo.util.macro.function;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;
import net.evsavo.util.datetime.JavaTimeConverter;
import net.evsavo.util.datetime.DateTimeValue;

/**
 * trim function.
 * <p>
 * &nbsp;&nbsp; Returns the text with the whitespace removed from the beginning and the end.
 *
 */
public class TrimFunction extends BaseFunction {
    public TrimFunction() {
        super(1);
        name = "TRIM";
        syntax = "TRIM(text)";
        description = "Returns the text with the whitespace removed from the beginning and the end.";
        paramCount = 1;
        paramNames   = new String[] {"Text"};
        paramDescriptions = new String[] {"is the text string from which you want to remove starting and ending whitespace."};
        paramTypes = new String[] {"text"};
        category = "Text";
    }

    /**
     * Format used to turn dates into text.
     */
    private static DateTimeFormatter dateTimeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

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
        // Only the first child is used; any children after it are ignored without error.
        if (children.size() == 0) {
            throw new EquationException("Missing parameter for " + "TRIM()", 1);
        }
        Object[] objectStringArray = getChild(0).evaluateNonEmpty(topNode, nodeStack, locale);
        if(objectStringArray == null) {
            return new Object[] {"#N/A"};
        }
        // The child's result array is modified in place and returned, so each slot is replaced by
        // its trimmed string.
        for (int i=0; i < objectStringArray.length; i++) {
            if(objectStringArray[i] ==null ) {
                // The placeholder then passes through the trim below, so a null element yields
                // "#N/A" in its slot.
                objectStringArray[i] = "#N/A";
            }
            if (objectStringArray[i] instanceof Date) {
                // Dates are converted in UTC.
                LocalDateTime ldt = JavaTimeConverter.toLocalDateTime((Date)objectStringArray[i], ZoneOffset.UTC);
                // The pattern has no zone or offset field, so the text carries no zone marker even
                // though it was computed in UTC.
                String formatText = ldt.format(dateTimeFormat);
                objectStringArray[i] = formatText;
            } else if (objectStringArray[i] instanceof DateTimeValue) {
                objectStringArray[i] = ((DateTimeValue)objectStringArray[i]).format("yyyy-MM-dd'T'HH:mm:ss");
            }
            // String.trim removes characters up to U+0020 at both ends, so tabs and newlines are
            // removed but non-breaking spaces stay.
            objectStringArray[i] = objectStringArray[i].toString().trim();
        }
        return objectStringArray;
    }


}
