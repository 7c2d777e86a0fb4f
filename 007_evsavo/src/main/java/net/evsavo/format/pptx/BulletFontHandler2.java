package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Bullet font (a:buFont).
 */
class BulletFontHandler2 extends ElementHandler {
    @Override
    public void startElement(PptxParser par, String qName, AttributeMap att) {
        //      <a:lstStyle>
        //          <a:lvl1pPr marL="342900" indent="-342900" algn="l" defTabSz="914400" ...
        //              <a:buFont typeface="Arial" panose="020B0604020202020204" pitchFamily="34" charset="0"/>
        //              <a:buChar char="•"/>
        //          </a:lvl1pPr>
        XmlElement2 ndBuFont = par.elementStack.getLast();
        // Added to pPrNode, the properties node most recently set, such as the a:pPr from
        // ParaPPrHandler. It must be non-null.
        par.pPrNode.addChild(ndBuFont);
    }
}
