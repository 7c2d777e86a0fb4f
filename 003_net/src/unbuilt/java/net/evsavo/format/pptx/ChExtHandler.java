/*
 * Passes the a:chExt element's attributes to the parser, which records them as a transform
 * element.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;

class ChExtHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser p, String raw, OfficeMLAttributes atts) {
        p.addXfrmElement("a:chExt", atts);
    }
}
