/*
 * Records a default text style element and attaches it to the list styles only when it is under
 * p:defaultTextStyle or p:otherStyle. It stays current for child handlers until its end clears it.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat;

class DefaultTextStyleHandler extends ElementHandler {
    @Override
    public void startElement(PptxOutputBuilder2 output, String prefix, OpenXmlFormat.XmlAttributeMap attrs) {
        output.defaultTextStyle = output.elementStack.getLast();
        String myName = output.elementStack.getParent().getName();
        if (myName.equals("p:defaultTextStyle") || myName.equals("p:otherStyle"))
            output.listStyles.addChild(output.defaultTextStyle);
        output.enterState(PptxOutputBuilder2.STATE_DEFAULT_TEXT_STYLE);
    }

    @Override
    void endElement(PptxOutputBuilder2 output, String prefix) {
        output.defaultTextStyle = null;
    }
}
