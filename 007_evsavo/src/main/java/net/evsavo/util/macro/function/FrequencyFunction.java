package net.evsavo.util.macro.function;

import java.util.Locale;

import net.evsavo.datasource.DataSourceNode;
import net.evsavo.env.EquationException;

/**
 * Calculates how often values occur within a range of values.
 * <p/>
 * Returns a vertical array of numbers having one more element than bin_array.
 */
public class FrequencyFunction extends BaseFunction {
    public FrequencyFunction() {
        super(1);
        name = "FREQUENCY";
        syntax = "FREQUENCY(data_range,bin_range)";
        description = "Calculates how often values occur within a range of values.";
        paramCount = 2;
        paramNames = new String[]{"Data_range", "Bin_range"};
        paramDescriptions = new String[]{"A range of a set of values for which you want to count frequencies.", "A range to intervals into which you want to group the values in data_range."};
        paramTypes = new String[]{"Range", "Range"};
        category = "Statistical";
    }

    /**
     * Is the isVariable the same for every subclass type? If so, then we should cache that data. Note that the database
     * value variables will be ignored.
     * <p/>
     * If false then no child can return isVariable as true, and we can cache the value returned from evaluate.
     */
    @Override
    public boolean isConstant() {
        return true;
    }

    /**
     * Evaluate the function and return the result.
     *
     * @param topNode   the node in the data source we are currently "pointing" to at the top-most level (-1).
     * @param nodeStack the node in the data source we are currently "pointing" to, for each level.
     * @param locale    the local for the translated text.
     * @return the value. A Object[] is returned as some return sets (i.e. for a database).
     * @throws EquationException
     */
    @Override
    Object[] evaluate(DataSourceNode topNode, DataSourceNode[] nodeStack, Locale locale) throws EquationException {
        // Exactly two ranges are required: data first, then bins.
        if (children.size() != 2) {
            throw new EquationException("Invalid number of parameters for Freqeuncy() (need 2; found " + children.size() + ")", 1);
        }

        Object[][] array = new Object[2][];
        for (int index = 0; index < children.size(); index++) {
            Token tok = children.get(index);
            // An EmptyToken leaves its slot null, which is treated differently below from a range
            // with no values.
            if (!(tok instanceof EmptyToken)) {
                Object[] values = tok.evaluateNonEmpty(topNode, nodeStack, locale);
                // A single null value is treated as an empty range.
                if ((values.length == 1) && (values[0] == null))
                    values = new Object[0];
                Number[] subArray = new Number[values.length];
                for (int valueIndex = 0; valueIndex < values.length; valueIndex++) {
                    Object value = values[valueIndex];
                    // Any non-numeric entry in either range makes the whole result "#NUM!".
                    if (!(value instanceof Number))
                        return new Object[]{"#NUM!"};
                    subArray[valueIndex] = (Number) value;
                }
                array[index] = subArray;
            }
        }
        // A missing data range gives "#N/A".
        if (array[0] == null)
            return new Object[]{"#N/A"};

        // With no bins, the result is one slot holding the count of all data values.
        if ((array[1] == null) || (array[1].length == 0)) {
            // everything goes into the greater than max slot.
            return new Object[]{new Long[]{(long) array[0].length}};
        }

        // For each bin, count the data values that are > the bin value and <= the next bin value (for the
        // last bin, the values > it). The zeroth slot counts the data values <= the first bin.
        Long[] ans = new Long[array[1].length + 1];
        // The result has one more slot than there are bins. Bins are used in the given order and
        // are not sorted.
        long count0 = 0;
        for (int i = 0; i < ans.length - 1; i++) {
            long count = 0;
            for (int j = 0; j < array[0].length; j++) {
                double x = ((Number) array[0][j]).doubleValue();
                double bin1 = ((Number) array[1][i]).doubleValue();
                // This if has no braces, so it governs only the nested count0 test below. count0
                // is filled only on the first bin pass.
                if (i == 0)
                    // if we are on the 0 slot, everything <= the 0 value is added. This isn't inside the if below as we
                    // need to process for all 0 values regardless of the number of bins.
                    if (x <= bin1)
                        count0++;

                if (i == array[1].length - 1) {
                    if (x > bin1)
                        count++;
                } else {
                    double bin2 = ((Number) array[1][i + 1]).doubleValue();
                    // Slot i+1 runs from above bin[i] up to bin[i+1]. With bins {10, 20} and data
                    // {5, 10, 10.5, 15, 20, 25}, the result is {2, 3, 1}.
                    if ((x > bin1) && (x <= bin2))
                        count++;
                }
            }
            ans[i + 1] = count;
        }
        ans[0] = count0;

        // The Long[] is wrapped as a single value, so callers receive one element that is itself
        // an array.
        return new Object[]{ans};
    }
}
