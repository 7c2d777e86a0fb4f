/*
 * Attaches an effect list element to the properties element that its parent names: default, run or
 * end-paragraph run properties, shape properties, background properties, or an effect style. Under
 * any other parent it is not attached. It still becomes output.effectStyle, the container that
 * EffectListHandler adds effects to, and the effect list state is entered.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat;
import net.evsavo.util.xml.Element2;

/**
 * Effect list. Added to the properties element that holds it and made the current effect container.
 */
class ShapeStyleHandler extends ElementHandler {
    @Override
    public void startElement(PptxOutputBuilder2 output, String prefix, OpenXmlFormat.XmlAttributeMap attrs) {
        Element2 elem = output.elementStack.getLast();
        String myName = output.elementStack.getParent().getName();
        if (myName.equals("a:defRPr"))
            output.defRunProps.addChild(elem);
        else if (myName.equals("a:rPr"))
            output.currentRunProps.addChild(elem);
        else if (myName.equals("p:spPr"))
            output.currentStyleContext.getShapeProps().addChild(elem);
        else if (myName.equals("a:endParaRPr"))
            output.endRunProps.addChild(elem);
        else if (myName.equals("p:bgPr"))
            output.bgPr.addChild(elem);
        else if (myName.equals("a:effectStyle"))
            output.effectStyleList.addChild(elem);
        output.effectStyle = elem;
        output.enterState(PptxOutputBuilder2.STATE_EFFECT_LIST);
    }
}
