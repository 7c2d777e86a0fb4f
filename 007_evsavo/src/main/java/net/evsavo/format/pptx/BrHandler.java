/*
 * Handles a line break inside a paragraph: the break element goes under the open paragraph's XML
 * node, and on slides a hard end of line is added to the render state's element list.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementPara;
import net.evsavo.format.BaseParser.AttributeMap;

class BrHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        parser.brNode = parser.elementStack.getLast();
        // paragraphNode must hold the open a:p at this point.
        parser.paragraphNode.addChild(parser.brNode);

        // Only slides build content. When the last item is a paragraph, a char with the render
        // state's char properties are added before the new line break.
        if (parser.ownerContext instanceof Slide) {
            if (parser.currentRenderState().listBody.getLastElement() instanceof ElementPara)
                parser.currentRenderState().listBody.add(new ElementChar(parser.currentRenderState().charProps));
            // Every break on a slide becomes a hard end of line, whatever came before it.
            parser.currentRenderState().listBody.add(new ElementEoln(ElementEoln.HARD));
        }

        parser.setHandlers(PptxParser.brHandlers);
    }
}
