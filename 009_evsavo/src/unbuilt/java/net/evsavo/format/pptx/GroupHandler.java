package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

class GroupHandler extends ElementHandler {
    @Override
    public void startElement(PptxOutputBuilder2 builder, String name, XmlAttributeMap attributes){

        builder.inGroup = true;
        Element2 newChild = builder.elementStack.getLast();
        // The group is attached to the first stack entry, not the element just below it.
        builder.elementStack.getFirst().addChild(newChild);
        builder.pushState(PptxOutputBuilder2.GROUP_HANDLER);
    }

    @Override
    void endElement(PptxOutputBuilder2 builder, String name) {
        // inGroup is a single flag, so a nested group's end clears it for the enclosing group too.
        builder.inGroup = false;
    }
}
