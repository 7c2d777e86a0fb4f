package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * The target depends on whether buFontNode is set, not on the parent tag; otherwise lnNode is
 * used.
 */
class PresetDashHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser par, String qName, AttributeMap att) {
        XmlElement2 ndPrstDash = par.elementStack.getLast();
        if (par.buFontNode != null)
            // under a ln
            par.buFontNode.addChild(ndPrstDash);
        else
            par.lnNode.addChild(ndPrstDash);
    }
}
