/*
 * Follows the same steps as LineBreakHandler but pushes the line-start state: it appends the
 * element to lineContainer and keeps it as lineNode.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

class LineStartHandler extends ElementHandler {
    @Override
    public void startElement(PptxOutputBuilder2 builder, String name, XmlAttributeMap attributes){

        builder.pushState(PptxOutputBuilder2.LINE_START_HANDLER);
        Element2 newChild = builder.elementStack.getLast();
        builder.lineContainer.addChild(newChild);
        builder.lineNode = newChild;
    }
}
