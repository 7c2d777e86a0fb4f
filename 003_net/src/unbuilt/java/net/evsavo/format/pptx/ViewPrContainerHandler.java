/*
 * Appends the element just opened to the presentation's view-properties node, keeps it in
 * spTreeElem, and switches the parser to viewPrChildProps.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;

class ViewPrContainerHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser p, String raw, OfficeMLAttributes atts) {
        net.evsavo.util.xml.XmlElement e = (net.evsavo.util.xml.XmlElement) p.elementStack.getLast();
        p.presentation.getViewPr().addChild(e);
        p.spTreeElem = e;

        p.changeState(PptxParser.viewPrChildProps);
    }
}
