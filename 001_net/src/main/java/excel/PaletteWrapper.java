/*
 * Wraps a workbook's HSSFPalette and hands colours back as ColorHolder objects, so callers see the
 * palette through that holder instead of raw HSSFColor values.
 */
package excel;

import base.TypedHolder;

import hssf.ColorHolder;

import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.util.HSSFColor;

public class PaletteWrapper extends TypedHolder {
    public PaletteWrapper(Object obj) {
        this.checkType(obj, HSSFPalette.class);
        this.setValue(obj);
    }

    private HSSFPalette getPalette() {
        return (HSSFPalette) this.getValue();
    }

    /**
     * A null from findColor is passed on as null, not wrapped in an empty holder.
     */
    public ColorHolder findColorWrapper(byte red, byte green, byte blue) {
        HSSFColor color = this.getPalette().findColor(red, green, blue);
        return color != null ? new ColorHolder(color) : null;
    }

    /**
     * Java bytes are signed, so colour components above 127 arrive as negatives, e.g. 200 is
     * passed as -56.
     */
    public void setColorAtIndex2(short index, byte r, byte g, byte b) {
        this.getPalette().setColorAtIndex(index, r, g, b);
    }

    /**
     * Returns null for an index the palette has no colour for, same as findColorWrapper.
     */
    public ColorHolder getColorWrapper(short index) {
        HSSFColor color = this.getPalette().getColor(index);
        return color != null ? new ColorHolder(color) : null;
    }
}
