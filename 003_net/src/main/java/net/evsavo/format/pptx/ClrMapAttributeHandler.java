package net.evsavo.format.pptx;

import net.evsavo.util.xml.XmlElement2;

/**
 * Retrieves color definition matches.
 */
class ClrMapAttributeHandler extends ElementHandler {
    @Override
    public void startElement(net.evsavo.format.pptx.PptxParser pptx, String name, net.evsavo.format.BaseParser.AttributeMap xmlAttributes) {
        ((XmlElement2) pptx.elementStack.getFirst()).addChild((XmlElement2) pptx.elementStack.getLast());
        pptx.masterRef.setClrMap((XmlElement2) pptx.elementStack.getLast());

        // Every attribute is copied into colorMap as a name/value pair.
        for (int lp = 0; lp < xmlAttributes.size(); lp++)
            pptx.colorMap.put(xmlAttributes.nameAt(lp), xmlAttributes.valueAt(lp));
    }
}
