/*
 * Moves the most recently started element into the current shape's spPr, or into the shape tree's
 * grpSpPr when no shape is current. It then pushes the after-textbox state.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

class AddLastElementHandler extends ElementHandler {

    public void startElement(PptxOutputBuilder2 b, String localName, XmlAttributeMap attributes) {
        Element2 lastElement = b.elementStack.getLast();
        if (b.currentStyleContext != null) {
            Element2 spPr = b.currentStyleContext.getSpPr();
            spPr.addChild(lastElement);
        } else {
            Element2 grpSpPr = b.currentShapeTree.getGrpSpPr();
            grpSpPr.addChild(lastElement);
        }
        b.pushState(b.STATE_AFTER_TEXTBOX);
    }
}
