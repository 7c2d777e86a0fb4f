package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat;

/**
 * Shape Text Body.
 * This element specifies the existence of text to be contained within the corresponding shape.
 */
class TextBodyHandler extends ElementHandler {
    @Override
    public void startElement(PptxOutputBuilder2 output, String prefix, OpenXmlFormat.XmlAttributeMap attrs) {
        // txBody must be set. textBodyElem is the current body until the end, when it is cleared.
        output.textBodyElem = output.elementStack.getLast();
        output.txBody.addChild(output.textBodyElem);
        output.enterState(PptxOutputBuilder2.STATE_TEXT_BODY);
    }

    @Override
    void endElement(PptxOutputBuilder2 output, String prefix) {
        output.textBodyElem = null;
    }
}
