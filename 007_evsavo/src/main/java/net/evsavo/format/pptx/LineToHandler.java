package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Adds on this pt to the current path.
 */
class LineToHandler extends ElementHandler {
    /**
     * Handle the starting of an element.
     *
     * @param parser the parser doing this processing.
     * @param eName  The element type name
     * @param atts   The attributes attached to the element, if any
     */
    @Override
    public void startElement(final PptxParser parser, final String eName, final AttributeMap atts) {
        XmlElement2 ndLnTo = parser.elementStack.getLast();

        String outerElement = parser.elementStack.getOuter().getTagName();
        // The node is attached to pathNode only under a:path.
        if (outerElement.equals("a:path"))
            parser.pathNode.addChild(ndLnTo);

        // pathCommandNode lets the pt children reached through pathCmdHandlers find this node.
        parser.pathCommandNode = ndLnTo;
        parser.setHandlers(PptxParser.pathCmdHandlers);
    }

}
