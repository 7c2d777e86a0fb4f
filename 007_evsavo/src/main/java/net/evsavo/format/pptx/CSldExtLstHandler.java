/*
 * Appends the common slide data's extension list to the owner's colour map override node, without
 * changing the active handlers.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

class CSldExtLstHandler extends ElementHandler {

    @Override
    public void startElement(final PptxParser parser, final String qName, final AttributeMap attrs) {

        // The p:extLst element is appended to ownerContext's colour map override node.
        parser.ownerContext.getClrMapOvr().addChild(parser.elementStack.getLast());

    }

}
