/*
 * Keeps the element just opened in cSldChildElem and appends it under cSldElem, which must already
 * be set, as ViewPropsHandler3 does. It then enters cSldChildProps.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;

class ViewRootHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser p, String raw, OfficeMLAttributes atts) {
        p.cSldChildElem = (net.evsavo.util.xml.XmlElement) p.elementStack.getLast();
        p.cSldElem.addChild(p.cSldChildElem);

        p.changeState(PptxParser.cSldChildProps);
    }

}
