package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Handles a a:fillOverlay node.
 */
class FillOverlayHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        //<a:fillOverlay
        XmlElement2 ndFillOverlay = parser.elementStack.getLast();

        String outerElement = parser.elementStack.getParentElement().getTagName();
        if (outerElement.equals("a:effectLst"))
            parser.effectLstNode.addChild(ndFillOverlay);

        // fillOverlayNode points here so that a nested a:gradFill attaches to this overlay.
        parser.fillOverlayNode = ndFillOverlay;
        parser.setHandlers(parser.fillOverlayHandlers);
    }
}
