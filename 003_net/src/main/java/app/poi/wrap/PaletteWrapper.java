/*
 * Finds and changes colors in the palette from WorkbookWrapper.getCustomPalette2 and returns them
 * as ColorWrapper objects, whose index feeds the style and font color setters.
 */
package app.poi.wrap;

import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.util.HSSFColor;

import app.holder.ValueHolder;
import app.poi.style.ColorWrapper;

/**
 * Wrapper for apache poi's org.apache.poi.hssf.usermodel.HSSFPalette class.
 */
public class PaletteWrapper extends ValueHolder {

    /**
     * Constructor.
     * @param hssfPaletteWrapper a set <code>HSSFPalette</code> instance.
     */
    public PaletteWrapper(Object hssfPaletteWrapper) {
        checkType(hssfPaletteWrapper, HSSFPalette.class);
        setValue(hssfPaletteWrapper);
    }

    /**
     * The components are signed Java bytes, so an intensity of 200 is passed as (byte) 200, which
     * is -56; null means that no palette entry matches exactly.
     */
    public ColorWrapper findColor2(byte r, byte g, byte b) {
        HSSFColor color = getPalette().findColor(r, g ,b);
        return color != null ? new ColorWrapper(color) : null;
    }

    public void setColorAtIndex2(short index, byte r, byte g, byte b) {
        getPalette().setColorAtIndex(index, r, g, b);
    }

    public ColorWrapper getColor2(short index) {
        HSSFColor color = getPalette().getColor(index);
        return color != null ? new ColorWrapper(color) : null;
    }

    private HSSFPalette getPalette() {
        return (HSSFPalette) getValue();
    }
}
