/*
 * Routes the children of group shape properties to grpSpPrHandlers. Nothing is recorded or
 * attached, and there is no end action.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

class GroupSpPrHandler extends ElementHandler {

    @Override
    public void startElement(final PptxParser parser, final String qName, final AttributeMap attrs) {

        // This only switches dispatch; the element itself is not kept here.
        parser.setHandlers(PptxParser.grpSpPrHandlers);

    }

}
