/*
 * Wraps the workbook's custom HSSF colour palette, mapping RGB values to palette entries and back,
 * and returns a found colour as a PaletteColorHolder, or null when POI reports none.
 */
package app.poi;

import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.util.HSSFColor;

import app.attribute.AttributeHolder;
import app.format.PaletteColorHolder;

public class PaletteWrapper extends AttributeHolder {
    public PaletteWrapper(Object palette) {
        checkType(palette, HSSFPalette.class);
        setValue(palette);
    }

    private HSSFPalette getPalette() {
        return (HSSFPalette) getValue();
    }

    /**
     * Only an exact RGB match is found. Components are signed Java bytes, so 200 is passed as
     * (byte) 200, which is -56.
     */
    public PaletteColorHolder findColorByRgb(byte red, byte green, byte blue) {
        HSSFColor cr = getPalette().findColor(red, green, blue);
        if (cr == null)
            return null;
        return new PaletteColorHolder(cr);
    }

    public void setColorAtIndex2(short index, byte red, byte green, byte blue) {
        // Changing an index changes every style and font in the workbook that uses it.
        getPalette().setColorAtIndex(index, red, green, blue);
    }

    public PaletteColorHolder getColor2(short index) {
        HSSFColor cr = getPalette().getColor(index);
        if (cr == null)
            return null;
        return new PaletteColorHolder(cr);
    }
}
