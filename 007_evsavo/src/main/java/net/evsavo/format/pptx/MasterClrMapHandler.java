/*
 * Records a master's color map in three places, all from the same open element: under the stack's
 * first element, as masterRef's clrMap, and as name-to-value entries in colorMap.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

class MasterClrMapHandler extends ElementHandler {

    @Override
    public void startElement(final PptxParser parser, final String qName, final AttributeMap attrs) {

        // The node is hung under the bottom element of the stack and also handed to masterRef.
        parser.elementStack.getFirst().addChild(parser.elementStack.getLast());
        parser.masterRef.setClrMap(parser.elementStack.getLast());

        // Each attribute name and value is put into colorMap in document order.
        for (int k = 0; k < attrs.size(); k++) {
            parser.colorMap.put(attrs.nameAt(k), attrs.valueAt(k));
        }
    }

}
