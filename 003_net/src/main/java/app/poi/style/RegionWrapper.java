package app.poi.style;

import org.apache.poi.ss.util.CellRangeAddress;

import app.holder.ValueHolder;

/**
 * Wrapper for apache poi's org.apache.poi.ss.util.CellRangeAddress class.
 */
public class RegionWrapper extends ValueHolder {

    /**
     * Only constructor.
     */
    public RegionWrapper(int rowFrom, short colFrom, int rowTo, short colTo) {
        // Rows are ints and columns are shorts. The argument order is rowFrom, colFrom, rowTo,
        // colTo.
        setValue(new CellRangeAddress(rowFrom, rowTo, colFrom, colTo));
    }
}
