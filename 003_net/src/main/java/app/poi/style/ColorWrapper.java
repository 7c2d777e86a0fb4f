package app.poi.style;

import org.apache.poi.hssf.util.HSSFColor;

import app.holder.ValueHolder;

/**
 * Wrapper for apache poi's org.apache.poi.hssf.util.HSSFColor class.
 */
public class ColorWrapper extends ValueHolder {

    /**
     * Wraps a new HSSFColor.
     */
    public ColorWrapper() {
        // Starts with a default HSSFColor.
        setValue(new HSSFColor());
    }

    public short getIndex() {
        return getColor().getIndex();
    }

    public short[] getRgbTriplet() {
        // The triplet holds the red, green and blue components, in that order.
        return getColor().getTriplet();
    }

    /**
     * Wraps the passed in color.
     */
    public ColorWrapper(final Object hssfColorWrapper) {
        // No type check here. An object other than HSSFColor fails only when the getters cast it.
        setValue(hssfColorWrapper);
    }

    private HSSFColor getColor() {
        return (HSSFColor) getValue();
    }
}
