/*
 * Keeps the element just opened in cSldElem, appends it to the presentation's view-properties
 * node, and enters cSldViewProps.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;

class ViewPropsHandler3 extends ElementHandler {

    @Override
    public void startElement(PptxParser p, String raw, OfficeMLAttributes atts) {
        p.cSldElem = (net.evsavo.util.xml.XmlElement) p.elementStack.getLast();
        p.presentation.getViewPr().addChild(p.cSldElem);

        p.changeState(PptxParser.cSldViewProps);
    }

}
