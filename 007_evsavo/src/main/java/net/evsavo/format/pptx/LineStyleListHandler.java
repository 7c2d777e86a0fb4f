package net.evsavo.format.pptx;

import net.evsavo.env.xml.TinyException;
import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.xml.XmlElement2;

/**
 * Adds a:ln to its parent node and tracks it as the current line node until it ends.
 */
class LineStyleListHandler extends ElementHandler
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
        XmlElement2 ndLn = parser.elementStack.getLast();

        String outerElement = parser.elementStack.getOuter().getTagName();
        // Under a:lnStyleLst the node goes to lnStyleNode, under a:defRPr to defRPrNode. Any other
        // parent leaves it unattached, though it is still tracked.
        if (outerElement.equals("a:lnStyleLst"))
            parser.lnStyleNode.addChild(ndLn);
        else if (outerElement.equals("a:defRPr"))
            parser.defRPrNode.addChild(ndLn);

        parser.setHandlers(PptxParser.lnHandlers);

        // Children reach this a:ln through lnNode until endElement clears it.
        parser.lnNode = ndLn;
    }

    /**
     * End the element. Remember, endElement doesn't occur until after startElement in handling a child element.
     *
     * @param parser the parser doing this processing.
     * @param eName  The element type name
     * @throws TinyException if there is an error.
     */
    @Override
    void endElement(final PptxParser parser, final String eName) throws TinyException, WordMLException
    {
        // Cleared so that elements after this a:ln closes do not attach to it.
        parser.lnNode = null;
    }
}
