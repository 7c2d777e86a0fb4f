/*
 * Adds the innermost stacked element to picNode when its parent element is a:sp3d. Under any other
 * parent the element is left unattached.
 */
package net.evsavo.format.pptx;

import net.evsavo.util.xml.XmlElement2;

class Sp3dChildHandler extends ElementHandler {
    @Override
    public void startElement(net.evsavo.format.pptx.PptxParser pptx, String name, net.evsavo.format.BaseParser.AttributeMap xmlAttributes) {
        XmlElement2 pElement2 = pptx.elementStack.getLast();
        if (pptx.elementStack.getParent().getTagName().equals("a:sp3d"))
            pptx.picNode.addChild(pElement2);
    }
}
