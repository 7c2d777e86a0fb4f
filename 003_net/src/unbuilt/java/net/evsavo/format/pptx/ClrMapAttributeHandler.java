/*
 * Attaches the color map element to the outermost stacked element and records it on the current
 * master. It then puts every attribute's name and value into themeColorMap.
 */
package net.evsavo.format.pptx;

import net.evsavo.util.xml.XmlElement;

/**
 * Retrieves color definition matches.
 */
class ClrMapAttributeHandler extends ElementHandler {
    @Override
    public void startElement(net.evsavo.format.pptx.PptxParser pptx, String name, net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes xmlAttributes) {
        ((XmlElement) pptx.elementStack.getFirst()).addChild((XmlElement) pptx.elementStack.getLast());
        pptx.currentMaster.setNdClrMap((XmlElement) pptx.elementStack.getLast());

        for (int lp = 0; lp < xmlAttributes.getCount(); lp++)
            pptx.themeColorMap.put(xmlAttributes.getName(lp), xmlAttributes.getValue(lp));
    }
}
