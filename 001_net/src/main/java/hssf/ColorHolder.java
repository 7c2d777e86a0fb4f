/*
 * Holds a POI HSSFColor value and reads its palette index and RGB triplet; the Object constructor
 * needs an HSSFColor, or both getters fail on the cast.
 */
package hssf;

import base.TypedHolder;
import org.apache.poi.hssf.util.HSSFColor;

public class ColorHolder extends TypedHolder
{
    public ColorHolder()
    {
        super();

        setValue(new HSSFColor());
    }

   
    public short getIndex()
    {
        return getTriplet().getIndex();
    }


    public short[] getRgbTriplet()
    {
        return getTriplet().getTriplet();
    }


    public ColorHolder(Object triplet)
    {
        super();

        setValue(triplet);
    }


    private HSSFColor getTriplet()
    {
        return (HSSFColor) getValue();
    }
}
