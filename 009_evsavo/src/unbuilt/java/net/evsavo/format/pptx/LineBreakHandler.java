/*
 * Pushes the line-break state, then appends the element at the end of elementStack to
 * lineContainer and keeps it as lineNode.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

class LineBreakHandler extends ElementHandler {
    @Override
    public void startElement(PptxOutputBuilder2 builder, String name, XmlAttributeMap attributes){

        builder.pushState(PptxOutputBuilder2.LINE_BREAK_HANDLER);
        Element2 newChild = builder.elementStack.getLast();
        builder.lineContainer.addChild(newChild);
        builder.lineNode = newChild;
    }
}
