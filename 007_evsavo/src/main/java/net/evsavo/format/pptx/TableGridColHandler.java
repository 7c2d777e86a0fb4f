package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.Units;

/**
 * Handles a a:gridCol node.
 */
class TableGridColHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        // The column goes both to the a:tblGrid under tblNode and to the shape's table grid
        // column list.
        parser.tblNode.findDescendant("a:tblGrid").addChild(parser.elementStack.getLast());
        ((GraphicFrameShape) parser.currentShape).getGraphicContainer().getGraphicData().getLastItem().getGrid().addColumn(parser.elementStack.getLast());

        //<a:gridCol
        String wid = attrs.getAttribute("w");
        // Width is in EMU, and a missing or non-numeric w throws NumberFormatException; for
        // example 914400 EMU is 1440 twips.
        int cellWidth_EMU = Integer.parseInt(wid);
        int cellWidth_Twips = Units.emuToTwips((float) cellWidth_EMU);
        parser.currentRenderState().gridColWidths.add(cellWidth_Twips);

        parser.setHandlers(parser.gridColHandlers);
    }
}
