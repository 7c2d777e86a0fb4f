package net.evsavo.format.pptx;

import net.evsavo.document.ColorProperty;
import net.evsavo.document.HSLColor;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.BaseParser.AttributeMap;

/**
 * Handles a table style color element; when it ends, the collected color is applied to the
 * current table style's text properties.
 */
class ColorAdjustHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        parser.nvGrpNode = parser.elementStack.getLast();

        parser.lnStyleNode.addChild(parser.nvGrpNode);
        // hasCellBorder stays true only while this element is open.
        parser.hasCellBorder = true;
        parser.setHandlers(parser.fillOnlyHandlers);
    }

    @Override
    public void endElement(PptxParser parser, String qName) throws TinyException {
        // A theme tint is applied by scaling the luminance of the resolved theme color.
        if (parser.satOffNode.getThemeTint() != null) {
            // Resolves against the document theme palette, scales luminance by the tint ratio, and
            // keeps the result as a fixed RGB color.
            HSLColor colorAdjusted = new HSLColor(parser.satOffNode.resolve(parser.document.getTheme().getPalette(), null));
            colorAdjusted.scaleLuminance(parser.satOffNode.getTintRatio());
            parser.satOffNode = new ColorProperty(colorAdjusted.toRgb());
        }
        // Two separate setProps calls: the first sets the color, and the second sets only the
        // fifth property, to zero.
        parser.currentTableStyle.getTextProps().setProps(parser.currentTableStyle.getTextProps().getDefaults().withAll(null, parser.satOffNode, null, null, null, null));
        parser.currentTableStyle.getTextProps().setProps(parser.currentTableStyle.getTextProps().getDefaults().withAll(null, null, null, null, 0, null));
        parser.hasCellBorder = false;
    }
}
