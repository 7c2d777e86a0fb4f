/*
 * Records an a:ext element, with its attributes, as part of the current transform.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;

class ExtHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, OfficeMLAttributes attr) {
        parser.addXfrmElement("a:ext", attr);
    }
}
