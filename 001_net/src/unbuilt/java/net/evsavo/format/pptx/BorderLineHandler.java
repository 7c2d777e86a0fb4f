/*
 * Attaches a line element to its holder, chosen by the tag of the enclosing element. The four side
 * lines and the two diagonals go under borderNode, and a plain a:ln goes under lineNode.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeML.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

/**
 * Element handler for lines on all four sides (and the two diagonals) of a shape.
 */
class BorderLineHandler extends ElementHandler {
    @Override
    public void handleStart(ParseContext context, String qName, OfficeMLAttributes atts) {
        XmlElement currentNode = (XmlElement) context.elementStack.getLast();
        // current() gives the enclosing element, while getLast() gave the element now starting. An
        // enclosing tag not in this chain leaves the element unattached.
        String pLast = context.elementStack.current().getTagName();
        if (pLast.equals("a:lnB"))
            context.borderNode.addChild(currentNode);
        else if (pLast.equals("a:lnT"))
            context.borderNode.addChild(currentNode);
        else if (pLast.equals("a:lnR"))
            context.borderNode.addChild(currentNode);
        else if (pLast.equals("a:lnL"))
            context.borderNode.addChild(currentNode);
        else if (pLast.equals("a:lnBlToTr"))
            context.borderNode.addChild(currentNode);

        else if (pLast.equals("a:lnTlToBr"))
            context.borderNode.addChild(currentNode);

        // add the line node.
        else if (pLast.equals("a:ln"))
            context.lineNode.addChild(currentNode);
    }
}
