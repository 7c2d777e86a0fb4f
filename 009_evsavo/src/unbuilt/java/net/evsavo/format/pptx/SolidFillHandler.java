/*
 * Tracks a solid fill's color element and the inSolidFill flag while its children are read. On end
 * it stores output.colorValue in the current shape style's fill.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.ColorProperty;
import net.evsavo.document.HSLColor;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OpenXmlFormat;

/**
 * A Solid Color Fill.
 * This element specifies that a shape is filled with one solid color.
 */
class SolidFillHandler extends ElementHandler {
    @Override
    public void startElement(PptxOutputBuilder2 output, String prefix, OpenXmlFormat.XmlAttributeMap attrs) {
        output.colorElement = output.elementStack.getLast();
        output.solidFill.addChild(output.colorElement);
        output.inSolidFill = true;
        output.enterState(PptxOutputBuilder2.STATE_SOLID_FILL);
    }

    @Override
    public void endElement(PptxOutputBuilder2 output, String prefix) throws TinyException {
        // When a luminance modifier is present, the color is resolved against the document color
        // scheme, its HSL lightness is scaled by the modifier value, and it is replaced by a plain
        // RGB color.
        if (output.colorValue.getLumMod() != null) {
            HSLColor rgb = new HSLColor(output.colorValue.resolve(output.document.getStyles().getColorScheme(), null));
            rgb.scaleLightness(output.colorValue.getLumModValue());
            output.colorValue = new ColorProperty(rgb.toRgb());
        }
        // The first copyWith sets only the color slot. The second sets the image slot to 0 so that
        // a solid fill carries no image.
        output.shapeStyle.getFill().setProperties(output.shapeStyle.getFill().getProperties().copyWith(null, output.colorValue, null, null, null, null));
        output.shapeStyle.getFill().setProperties(output.shapeStyle.getFill().getProperties().copyWith(null, null, null, null, 0, null)); // no image for solid fill
        output.inSolidFill = false;
    }
}
