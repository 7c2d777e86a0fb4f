package app.format;

import org.apache.poi.hssf.util.HSSFColor;

import app.attribute.AttributeHolder;

/**
 * Encapsulates a POI represented palette color attribute.
 */
public class PaletteColorHolder
    extends AttributeHolder
{

    /**
     * Constructs a new palette color.
     */
    public PaletteColorHolder()
    {
        // The value starts as a default HSSFColor, so getIndex and getRgbTriplet work before any
        // other value is supplied.
        setValue(new HSSFColor());
    }

    /**
     * @return The index of the color within the palette.
     */
    public short getIndex()
    {
        return(getTriplet().getIndex());
    }

    /**
     * @return An array of 3 shorts representing the RGB components of the color.
     */
    public short[] getRgbTriplet()
    {
        return(getTriplet().getTriplet());
    }

    /**
     * Creates a new attribute holder instance. No type checking is performed
     * on the provided value.
     *
     * @param newValue The contained attribute.
     */
    public PaletteColorHolder(Object newValue)
    {
        setValue(newValue);
    }


    /**
     * @return The contained attribute as an HSSFColor.
     */
    private HSSFColor getTriplet()
    {
        // Throws ClassCastException if the Object constructor was given anything other than an
        // HSSFColor.
        return((HSSFColor)getValue());
    }
}
