/*
 * Attaches the element just opened to the current shape's non-visual properties. A CxnShape takes
 * it under p:cNvCxnSpPr and any other shape takes it under p:cNvSpPr. currentShape must be set,
 * and its node must already contain that descendant.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;

class ConnectorNvHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser p, String raw, OfficeMLAttributes atts) {
        net.evsavo.util.xml.XmlElement xe = (net.evsavo.util.xml.XmlElement) p.elementStack.getLast();

        if (p.currentShape instanceof CxnShape)
            p.currentShape.getNdNvSpPr().getFirstDescendent("p:cNvCxnSpPr").addChild(xe);
        else
            p.currentShape.getNdNvSpPr().getFirstDescendent("p:cNvSpPr").addChild(xe);
    }

}
