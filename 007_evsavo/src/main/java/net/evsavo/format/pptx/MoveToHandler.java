package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Begins a path. We may have matching pt elements.
 */
class MoveToHandler extends ElementHandler {
    /**
     * Handle the starting of an element.
     *
     * @param parser the parser doing this processing.
     * @param eName  The element type name
     * @param atts   The attributes attached to the element, if any
     */
    @Override
    public void startElement(final PptxParser parser, final String eName, final AttributeMap atts) {
        XmlElement2 ndMoveTo = parser.elementStack.getLast();

        String outerElement = parser.elementStack.getOuter().getTagName();
        // The node is attached to pathNode only under a:path.
        if (outerElement.equals("a:path"))
            parser.pathNode.addChild(ndMoveTo);

        // pathCommandNode lets the pt children reached through pathCmdHandlers find this node.
        parser.pathCommandNode = ndMoveTo;
        parser.setHandlers(PptxParser.pathCmdHandlers);
    }

}
