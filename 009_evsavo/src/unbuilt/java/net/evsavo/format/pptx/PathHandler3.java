package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

/**
 * The handler for path elements; children of a:path are added to the path element.
 * </p>
 */
class PathHandler3 extends ElementHandler {

    @Override
    public void startElement(PptxOutputBuilder2 builder, String name, XmlAttributeMap attributes){


        Element2 newNode = builder.elementStack.getLast();

        // Only when the peeked stack entry is a:path is the element added to pathElement; every
        // element still becomes pathNode.
        if (builder.elementStack.peek().getName().equals("a:path")) {
            builder.pathElement.addChild(newNode);
        }

        builder.pathNode = newNode;

        builder.pushState(PptxOutputBuilder2.PATH_HANDLER);
    }
}
