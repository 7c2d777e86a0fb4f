/*
 * Keeps its element with the view properties. No handler set or parser field changes, so children
 * use the handlers already in force.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

class GridSpacingHandler extends ElementHandler {

    @Override
    public void startElement(final PptxParser parser, final String qName, final AttributeMap attrs) {

        // The grid spacing is appended to masterLookup's view properties.
        parser.masterLookup.getViewProps().addChild(parser.elementStack.getLast());

    }

}
