/*
 * When an element starts, adds the innermost stacked element to lt1Node, but only when its
 * parent's tag is a color element according to PptxUtil.isColorElement.
 */
package net.evsavo.format.pptx;

import net.evsavo.util.xml.XmlElement2;

class ParaLbChildHandler extends ElementHandler {
    @Override
    public void startElement(net.evsavo.format.pptx.PptxParser pptx, String name, net.evsavo.format.BaseParser.AttributeMap xmlAttributes) {
        XmlElement2 elem = pptx.elementStack.getLast();
        if (net.evsavo.format.pptx.PptxUtil.isColorElement(pptx.elementStack.getParent().getTagName())) {
            pptx.lt1Node.addChild(elem);
        }
    }
}
