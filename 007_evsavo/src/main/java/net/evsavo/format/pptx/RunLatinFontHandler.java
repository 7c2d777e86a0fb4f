package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Adds a:latin to the enclosing run properties node.
 */
class RunLatinFontHandler extends ElementHandler {
    /**
     * Handle the starting of an element.
     *
     * @param parser the parser doing this processing.
     * @param eName  The element type name
     * @param atts   The attributes attached to the element, if any
     */
    @Override
    public void startElement(final PptxParser parser, final String eName, final AttributeMap atts) {
        XmlElement2 ndLatin = parser.elementStack.getLast();

        String outerElement = parser.elementStack.getOuter().getTagName();
        // The parent picks the target: a:rPr goes to rPrNode, a:defRPr to defRPrNode, a:endParaRPr to
        // endParaRPrNode. Any other parent leaves it unattached.
        if (outerElement.equals("a:rPr"))
            parser.rPrNode.addChild(ndLatin);
        else if (outerElement.equals("a:defRPr"))
            parser.defRPrNode.addChild(ndLatin);
        else if (outerElement.equals("a:endParaRPr"))
            parser.endParaRPrNode.addChild(ndLatin);
    }

}
