package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat;
import net.evsavo.util.xml.Element2;

/**
 * List of Effect Styles.
 * This element defines a list of effect styles, each consisting of effect properties.
 */
class EffectStyleListHandler extends ElementHandler {
    @Override
    public void startElement(PptxOutputBuilder2 output, String prefix, OpenXmlFormat.XmlAttributeMap attrs) {
        Element2 elem = output.elementStack.getLast();
        // Only a direct child of a:effectStyleLst is registered as a list. effectStyleList is set
        // for any parent, so ShapeStyleHandler can attach content under a:effectStyle.
        if (output.elementStack.getParent().getName().equals("a:effectStyleLst")) {
            output.theme.getFormatScheme().addList("a:effectStyleLst", elem);
        }
        output.enterState(PptxOutputBuilder2.STATE_EFFECT_STYLE_LIST);
        output.effectStyleList = elem;
    }

    @Override
    void endElement(PptxOutputBuilder2 output, String prefix) {
        // Cleared at the end, so effectStyleList is null outside the list.
        output.effectStyleList = null;
    }
}
