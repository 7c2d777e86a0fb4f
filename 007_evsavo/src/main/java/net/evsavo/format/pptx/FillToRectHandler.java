/*
 * Attaches an a:fillToRect element to the open path node when a:path is its parent.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Handles a a:fillToRect node.
 */
class FillToRectHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        //<a:fillToRect
        XmlElement2 ndFillToRect = parser.elementStack.getLast();

        String outerElement = parser.elementStack.getParentElement().getTagName();
        // pathNode must be set whenever this branch is taken; under any other parent the element
        // stays unattached.
        if (outerElement.equals("a:path"))
            parser.pathNode.addChild(ndFillToRect);
    }
}
