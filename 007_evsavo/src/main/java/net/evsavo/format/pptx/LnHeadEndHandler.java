/*
 * Attaches its element to the current line node and keeps no state, so children use the handlers
 * already in force.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

class LnHeadEndHandler extends ElementHandler {

    @Override
    public void startElement(final PptxParser parser, final String qName, final AttributeMap attrs) {

        // The node is appended to lnNode, which LnHandler sets to the current line element.
        parser.lnNode.addChild(parser.elementStack.getLast());

    }

}
