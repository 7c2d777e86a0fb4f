package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

class GroupHandler extends ElementHandler {
    private int groupDepth;

    @Override
    public void startElement(PptxOutputBuilder2 builder, String name, XmlAttributeMap attributes){

        groupDepth++;
        builder.inGroup = true;
        Element2 newChild = builder.elementStack.getLast();
        // The group is attached to the first stack entry, not the element just below it.
        builder.elementStack.getFirst().addChild(newChild);
        builder.pushState(PptxOutputBuilder2.GROUP_HANDLER);
    }

    @Override
    void endElement(PptxOutputBuilder2 builder, String name) {
        // inGroup is a single flag, so it is cleared only when the outermost group ends.
        if (groupDepth > 0)
            groupDepth--;
        builder.inGroup = groupDepth > 0;
    }
}
