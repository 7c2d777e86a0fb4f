package app.poi.style;

import org.apache.poi.hssf.util.Region;

import app.holder.ValueHolder;

/**
 * Wrapper for apache poi's org.apache.poi.hssf.util.Region class.
 */
public class RegionWrapper extends ValueHolder {

    /**
     * Only constructor.
     */
    public RegionWrapper(int rowFrom, short colFrom, int rowTo, short colTo) {
        // Rows are ints and columns are shorts. The argument order is rowFrom, colFrom, rowTo,
        // colTo.
        setValue(new Region(rowFrom, colFrom, rowTo, colTo));
    }
}
