/*
 * Places a font element under the current default run properties. Inside a major or minor font it
 * is instead stored in the theme text styles under output.fontKey. Under any other parent it is
 * not attached.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat;
import net.evsavo.util.xml.Element2;

class FontDefaultsHandler extends ElementHandler {
    @Override
    public void startElement(PptxOutputBuilder2 output, String prefix, OpenXmlFormat.XmlAttributeMap attrs) {
        Element2 elem = output.elementStack.getLast();
        String myName = output.elementStack.getParent().getName();
        if (myName.equals("a:defRPr"))
            output.defRunProps.addChild(elem);
        else if (myName.equals("a:majorFont") || myName.equals("a:minorFont"))
            output.theme.getTextStyles().put(output.fontKey, elem);
    }
}
