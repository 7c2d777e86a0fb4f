package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

/**
 * The handler for effects; children of a:effectLst are added to the effect list element.
 * </p>
 */

class EffectListHandler2 extends ElementHandler {

    @Override
    public void  startElement(PptxOutputBuilder2 builder, String name, XmlAttributeMap attributes) {

        Element2 newNode = builder.elementStack.getLast();

        // Only when the peeked stack entry is a:effectLst is the element added; every element
        // still becomes currentEffectNode.
        if (builder.elementStack.peek().getName().equals("a:effectLst")) {
            builder.effectListElement.addChild(newNode);
        }

        builder.currentEffectNode = newNode;

        builder.pushState(PptxOutputBuilder2.EFFECT_LIST_HANDLER);
    }
}
