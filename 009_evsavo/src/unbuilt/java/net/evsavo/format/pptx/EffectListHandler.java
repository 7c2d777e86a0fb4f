package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat;
import net.evsavo.util.xml.Element2;

/**
 * An effect. Added to the effect container when directly under a:effectLst and made the current effect.
 */
class EffectListHandler extends ElementHandler {
    @Override
    public void startElement(PptxOutputBuilder2 output, String prefix, OpenXmlFormat.XmlAttributeMap attrs) {
        Element2 elem = output.elementStack.getLast();

        // add the element
        if (output.elementStack.getParent().getName().equals("a:effectLst"))
            output.effectStyle.addChild(elem);
        // Made the current effect for any parent. Only a direct child of a:effectLst joins
        // effectStyle, which ShapeStyleHandler sets.
        output.effectList = elem;
        output.enterState(PptxOutputBuilder2.STATE_EFFECT);
    }
}
