/*
 * Attaches a pattern fill to the node that matches its parent tag. It keeps no state and leaves
 * the handler set as it is, so the fill's own child elements are dispatched by whatever handlers
 * are already in force.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Pattern fill used on borders, lines or the background.
 */
class PattFillHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser par, String qName, AttributeMap att) {
        XmlElement2 ndPattFill = par.elementStack.getLast();
        // The six line parents a:lnB, a:lnT, a:lnR, a:lnL, a:lnBlToTr and a:lnTlToBr all add to
        // buFontNode. p:bgPr adds to bgPrNode. Other parents leave the fill unattached.
        String outerElement = par.elementStack.getParent().getTagName();
        // At most one branch runs. Because all six line tags go to the same node, their order does
        // not change the result, and buFontNode must be non-null whenever one of them matches.
        if (outerElement.equals("a:lnB"))
            par.buFontNode.addChild(ndPattFill);
        else if (outerElement.equals("a:lnT"))
            par.buFontNode.addChild(ndPattFill);
        else if (outerElement.equals("a:lnR"))
            par.buFontNode.addChild(ndPattFill);
        else if (outerElement.equals("a:lnL"))
            par.buFontNode.addChild(ndPattFill);
        else if (outerElement.equals("a:lnBlToTr"))
            par.buFontNode.addChild(ndPattFill);
        else if (outerElement.equals("a:lnTlToBr"))
            par.buFontNode.addChild(ndPattFill);
        else if (outerElement.equals("p:bgPr"))
            par.bgPrNode.addChild(ndPattFill);
    }
}
