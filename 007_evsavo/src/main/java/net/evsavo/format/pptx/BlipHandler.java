package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

/**
 * Handles a a:blip node.
 */
class BlipHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        //<a:blip r:embed="rId2" cstate="print"/>
        parser.styleNode = parser.elementStack.getLast();
        // Only blips on a slide join the render state's shape group, but every blip attaches to
        // pPrNode.
        if ((parser.ownerContext instanceof Slide)) {
            parser.currentRenderState().shapeGroup.addNode(parser.styleNode);
        }
        parser.pPrNode.addChild(parser.styleNode);
        parser.setHandlers(parser.rPrFallbackHandlers);
    }
}
