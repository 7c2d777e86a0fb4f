/*
 * Switches to themeElementsProps on start. The empty endElement skips whatever the base
 * ElementHandler does at the end.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;

class PassThroughHandler2 extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, OfficeMLAttributes attr) {
        parser.setState(PptxParser.themeElementsProps);
    }

    @Override
    void endElement(PptxParser parser, String qName) {
    }
}
