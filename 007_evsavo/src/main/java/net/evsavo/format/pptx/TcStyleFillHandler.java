/*
 * Turns the a:fill element of a table style into the current table style's solid background color.
 * On start it records the fill node, hangs it under lnStyleNode, raises hasCellBorder and switches
 * to cellFillHandlers so the child elements can set currentColor. On end it reads that color back
 * and writes it into the style's background.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.Background;
import net.evsavo.document.ColorProperty;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.BaseParser.AttributeMap;

/**
 * Handles the a:fill of a table style part; when it ends, the collected color becomes the
 * current table style's background.
 */
class TcStyleFillHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        parser.cellFillNode = parser.elementStack.getLast();

        parser.lnStyleNode.addChild(parser.cellFillNode);
        // hasCellBorder stays true only while this element is open.
        parser.hasCellBorder = true;
        parser.setHandlers(parser.cellFillHandlers);
    }

    @Override
    public void endElement(PptxParser parser, String qName) throws TinyException {
        // A theme tint is applied by scaling the luminance of the resolved theme color.
        if (parser.currentColor.isThemeTintSet()) {
            // Resolves against the document theme, which applies the tint, and keeps the result
            // as a fixed RGB color.
            parser.currentColor.calculateColor(parser.document.getHeader().getTheme());
            // The tinted result replaces currentColor as a plain RGB ColorProperty, so later users
            // see a fixed color that no longer depends on the theme.
            parser.currentColor = new ColorProperty(parser.currentColor.getRgbColor());
        }
        // The color becomes the style's background color, and the background pattern is set to
        // 0 (solid).
        parser.currentTableStyle.getBackground().getColorBackground().assign(parser.currentColor, 47);
        parser.currentTableStyle.getBackground().setBackPattern(Background.SOLID);
        parser.hasCellBorder = false;
    }
}
