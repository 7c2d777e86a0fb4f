/*
 * Handles the paragraph's end run properties in two steps. Start records the node, adds it to
 * paragraphNode and routes its children to endParaRPrHandlers. End, on slides only, converts the
 * filled node with toXmlElement and sets it on the current render state's paragraph.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

/**
 * Handles an a:endParaRPr node.
 */
class ParaEndRPrHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        //<a:endParaRPr lang="en-US" dirty="0"/>
        parser.endParaRPrNode = parser.elementStack.getLast();
        // Every node attaches to paragraphNode; on a slide the paragraph also keeps it, once its
        // children are read (see endElement).
        parser.paragraphNode.addChild(parser.endParaRPrNode);
        parser.setHandlers(parser.endParaRPrHandlers);
    }

    /**
     * On a slide, the paragraph keeps the node (a:endParaRPr, as registered) as its end-of-paragraph
     * run properties.
     */
    @Override
    void endElement(PptxParser parser, String qName) {
        if (parser.ownerContext instanceof Slide)
            parser.currentRenderState().para.setEndParaRPr(PptxParser.toXmlElement(parser.endParaRPrNode));
    }
}
