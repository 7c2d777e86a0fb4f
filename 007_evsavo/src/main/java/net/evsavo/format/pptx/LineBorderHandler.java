package net.evsavo.format.pptx;

import net.evsavo.document.Border;
import net.evsavo.document.ColorProperty;
import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.Units;

/**
 * Reads the width and compound type of an a:ln into the current border.
 */
class LineBorderHandler extends ElementHandler {
    /**
     * Handle the starting of a new child element.
     *
     * @param parser the parser doing this processing.
     * @param eName  The element type name
     * @param atts   The attributes attached to the element, if any
     */
    @Override
    public void startElement(final PptxParser parser, final String eName, final AttributeMap atts) {
        // lnNode points at this a:ln while its children run. hasBorder stays true until
        // endElement.
        parser.lnNode = parser.elementStack.getLast();

        parser.bdrSideNode.addChild(parser.lnNode);

        parser.hasBorder = true;

        // A missing w falls back to one twip converted to EMU. A non-numeric w throws
        // NumberFormatException.
        String atWidth = atts.getAttribute("w");
        int width;
        if (atWidth != null)
            width = Integer.parseInt(atWidth);
        else
            width = Units.twipsToEmu(1);

        // dbl, thickThin and thinThick all map to 3, sng maps to 1 and tri maps to 8. A missing or
        // unknown cmpd gives 0.
        int borderType = 0;
        String atCmpd = atts.getAttribute("cmpd");
        if (atCmpd != null) {
            if (atCmpd.equals("dbl"))  // Double
                borderType = 3;
            else if (atCmpd.equals("sng"))  // Single
                borderType = 1;
            else if (atCmpd.equals("thickThin"))  // Thick, Thin
                borderType = 3;
            else if (atCmpd.equals("thinThick"))  // Thin, Thick
                borderType = 3;
            else if (atCmpd.equals("tri"))  // Triple
                borderType = 8;
        }

        // endElement sets this border's colour from parser.currentColor after the lnHandlers children
        // have run.
        parser.currentBorder = new Border(borderType, width, ColorProperty.WHITE);
        parser.setHandlers(PptxParser.lnHandlers);
    }


    /**
     * End the element.
     *
     * @param parser the parser doing this processing.
     * @param eName  The element type name
     */
    @Override
    void endElement(final PptxParser parser, final String eName) {
        // This runs after all children, so currentColor holds the last value they set. currentColor
        // itself is not reset here.
        // A null colour keeps the border's colour.
        if (parser.currentColor != null)
            parser.currentBorder.getColor().assign(parser.currentColor, 47);
        parser.hasBorder = false;
    }
}
