/*
 * Attaches an a:round node to the line node that owns it, chosen by the tag of its enclosing
 * element. The six table cell border line tags all route to buFontNode, and a plain a:ln routes to
 * lnNode. Under any other parent the node stays unattached. No handler set is switched.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Handles the &lt;a:round&gt; element inside the table cell border lines and the &lt;a:ln&gt; element.
 */
class RoundHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser handler, String name, AttributeMap attrs) {
        XmlElement2 ndRound = handler.elementStack.getLast();
        // peek returns the enclosing element here. The comparisons are exact, so a tag with a
        // different prefix matches no branch.
        String outerElement = handler.elementStack.peek().getTagName();
        // All six cell border line elements share buFontNode as their parent. Only a plain a:ln
        // uses lnNode, and any other parent attaches nothing.
        if (outerElement.equals("a:lnB")) {
            handler.buFontNode.addChild(ndRound);
        } else if (outerElement.equals("a:lnT")) {
            handler.buFontNode.addChild(ndRound);
        } else if (outerElement.equals("a:lnR")) {
            handler.buFontNode.addChild(ndRound);
        } else if (outerElement.equals("a:lnL")) {
            handler.buFontNode.addChild(ndRound);
        } else if (outerElement.equals("a:lnBlToTr")) {
            handler.buFontNode.addChild(ndRound);
        } else if (outerElement.equals("a:lnTlToBr")) {
            handler.buFontNode.addChild(ndRound);
        } else if (outerElement.equals("a:ln")) {
            handler.lnNode.addChild(ndRound);
        }
    }
}
