/*
 * Keeps the element just opened in timingElem, appends it under txStylesElem and switches the
 * parser to listChildProps.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;

class ListChildHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser p, String raw, OfficeMLAttributes atts) {
        p.timingElem = (net.evsavo.util.xml.XmlElement) p.elementStack.getLast();
        p.txStylesElem.addChild(p.timingElem);

        p.changeState(PptxParser.listChildProps);
    }

}
