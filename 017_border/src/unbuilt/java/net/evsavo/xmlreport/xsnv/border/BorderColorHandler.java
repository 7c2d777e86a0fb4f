/*
 * Sets a table cell's border color from the "bordercolor" property. The side given at construction
 * goes to the base handler, which decides whether every side changes at once or only one.
 */
package net.evsavo.xmlreport.xsnv.border;

import net.evsavo.document.BorderProperty;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.RgbColor;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.env.DataSourceException;
import net.evsavo.xmlreport.xsnv.ProcessState;

class BorderColorHandler extends BorderSideHandler {
    public BorderColorHandler(final String side) {
        super(side);
    }

    @Override
    protected String getPropertyName() {
        return "bordercolor";
    }

    @Override
    protected void apply(ProcessState state) throws DataSourceException {
        final ElementCell cell = state.cell;

        // replace the cell's border with a copy that carries the new color
        if (isAllSides()) {
            // When the change covers all sides, the value is read as a hex code and turned into an
            // RGB color first.
            RgbColor drawingColor = RgbColor.fromHexCode(getValue());
            BorderProperty bp = cell.getFormat().getBorder().copyWithStyle(null, null, null, new ColorProperty(drawingColor), true);
            cell.getFormat().setBorder(bp);

        } else {
            // A single side gets the raw value string passed straight to ColorProperty, without
            // hex parsing.
            cell.getFormat().setBorder(cell.getFormat().getBorder().copyWith(side, null, null, new ColorProperty(getValue())));
        }
    }
}
