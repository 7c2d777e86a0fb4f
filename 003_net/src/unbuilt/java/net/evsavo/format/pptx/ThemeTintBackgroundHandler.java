/*
 * Collects a table-style fill. Start attaches the element under avListElem, sets inTableStyleFill
 * and switches to tableStyleFillProps, so the child handlers set fillColor. End tints that color
 * if a theme tint was given, makes it the table style's background color with pattern 0, and
 * clears the flag.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.ColorProperty;
import net.evsavo.document.HslColor;
import net.evsavo.env.xml.TinyException;
import net.evsavo.util.xml.XmlElement;

/**
 * Sets the background of the table style from the fill color.
 */
class ThemeTintBackgroundHandler extends ElementHandler {

    @Override
    public void startElement(net.evsavo.format.pptx.PptxParser pptx, String name, net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes xmlAttributes) {
        pptx.clrSchemeElem = (XmlElement) pptx.elementStack.getLast();
        pptx.avListElem.addChild(pptx.clrSchemeElem);
        pptx.inTableStyleFill = true;
        pptx.setHandlers(net.evsavo.format.pptx.PptxParser.tableStyleFillProps);
    }

    @Override
    public void endElement(net.evsavo.format.pptx.PptxParser pptx, String name) throws TinyException {
        // apply the theme tint to the fill color, if one is set.
        if (pptx.fillColor.isThemeTintSet())
        {
            HslColor hsl = new HslColor(pptx.fillColor.getRgbColor());
            hsl.tint(pptx.fillColor.getPptxThemeTintPct());
            // A new ColorProperty replaces fillColor before the tinted value is set, so setValue
            // does not change the object held before.
            pptx.fillColor = new ColorProperty(pptx.fillColor);
            pptx.fillColor.setValue(hsl.toRgbColor());
        }
        pptx.fillColor.setValue(pptx.fillColor.getRgbColor());
        pptx.tableStyle.getBackground().getColorBackground().assign(pptx.fillColor, 47);
        pptx.tableStyle.getBackground().setBackPattern(0);

        pptx.inTableStyleFill = false;
    }
}
