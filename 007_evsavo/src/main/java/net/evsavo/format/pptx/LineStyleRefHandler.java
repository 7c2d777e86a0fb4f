package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Adds a:lnRef to the enclosing p:style node.
 */
class LineStyleRefHandler extends ElementHandler
{
    /**
     * Handle the starting of an element.
     *
     * @param parser the parser doing this processing.
     * @param eName  The element type name
     * @param atts   The attributes attached to the element, if any
     */
    @Override
    public void startElement(final PptxParser parser, final String eName, final AttributeMap atts)
    {
        XmlElement2 ndLnRef = parser.elementStack.getLast();
        // styleRefNode is set for every a:lnRef. The node is attached to tcPrNode only under
        // p:style.
        parser.styleRefNode = ndLnRef;

        String outerElement = parser.elementStack.getOuter().getTagName();
        if (outerElement.equals("p:style"))
            parser.tcPrNode.addChild(ndLnRef);

        // The children of a:lnRef are dispatched as color choices.
        parser.setHandlers(PptxParser.colorChoiceHandlers);
    }
}
