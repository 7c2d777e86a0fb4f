package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat;
import net.evsavo.util.xml.Element2;

/**
 * Effect Style.
 * This element contains the effect properties for this particular effect style.
 */
class EffectStyleHandler extends ElementHandler {
    @Override
    public void startElement(PptxOutputBuilder2 output, String prefix, OpenXmlFormat.XmlAttributeMap attrs) {
        // Every element handled here is added to the format scheme as a style, whatever its
        // parent.
        Element2 elem = output.elementStack.getLast();
        // add the element
        output.theme.getFormatScheme().addStyle(elem);
        output.enterState(PptxOutputBuilder2.STATE_EFFECT_STYLE);
    }

    /**
     * Nothing to reset, since start sets no field.
     */
    @Override
    void endElement(PptxOutputBuilder2 output, String prefix) {
    }
}
