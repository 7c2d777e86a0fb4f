package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Bullet character (a:buChar).
 */
class BulletCharHandler2 extends ElementHandler {
    @Override
    public void startElement(PptxParser par, String qName, AttributeMap att) {
        //     <a:buChar char="•"/>
        //     <a:buSzPct val="90000"/>
        //     <a:defRPr sz="1600" kern="1200">
        XmlElement2 ndBuChar = par.elementStack.getLast();
        // pPrNode must hold the enclosing paragraph properties node, as ParaPPrHandler sets it.
        par.pPrNode.addChild(ndBuChar);
    }
}
