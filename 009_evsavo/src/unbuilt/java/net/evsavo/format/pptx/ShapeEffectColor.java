/*
 * On start, adds the element at the top of handler.elementStack to handler.colorSink, but only
 * when StyleUtil.isColorChoice accepts its parent's name.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

class ShapeEffectColor extends ElementHandler
{
	@Override
	public void startElement(PptxOutputBuilder2 handler, String qName, XmlAttributeMap attributes) {
        Element2 e = handler.elementStack.getLast();
        if (StyleUtil.isColorChoice(handler.elementStack.getParent().getElementName()))
            handler.colorSink.addChild(e);
	}
}
