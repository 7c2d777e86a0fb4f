package net.evsavo.format.pptx;

import net.evsavo.env.xml.TinyException;
import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.format.wordml.WordMLException;

/**
 * After the element is ended, add it to the current cell's properties node and clear it.
 */
class OutlineHandler extends ElementHandler {
    /**
     * Handle the starting of an element.
     *
     * @param parser the parser doing this processing.
     * @param eName  The element type name
     * @param atts   The attributes attached to the element, if any
     */
    @Override
    public void startElement(final PptxParser parser, final String eName, final AttributeMap atts) {
        // buFontNode holds this node while its children run. MiterHandler and TailEndHandler
        // attach to it.
        parser.buFontNode = parser.elementStack.getLast();
        parser.setHandlers(PptxParser.tcBorderLineHandlers);
    }


    /**
     * End the element.
     *
     * @param parser the parser doing this processing.
     * @param eName  The element type name
     * @throws TinyException if there is an error.
     */
    @Override
    void endElement(final PptxParser parser, final String eName) throws TinyException, WordMLException {
        // The node is attached only after the children are done. currentRenderState().tcPr
        // must be non-null.
        parser.currentRenderState().tcPr.addChild(parser.buFontNode);
        // Once cleared, a miter or tail end outside an outline finds buFontNode null.
        parser.buFontNode = null;
    }

}
