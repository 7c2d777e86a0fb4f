/*
 * Attaches the current element beneath the bottom of the element stack and sets it as the current
 * master slide's clrMap. It then copies each of the element's attributes into builder.colorMapping
 * by key.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;

/**
 * Records the color map of the master slide.
 *
 */
class AttributeMapHandler extends ElementHandler {
	@Override
	public void startElement(PptxOutputBuilder2 builder, String name, XmlAttributeMap attributeMap){
		builder.elementStack.getFirst().addChild(builder.elementStack.getLast());
		builder.currentMasterSlide.setClrMap(builder.elementStack.getLast());
		for (int i = 0; i < attributeMap.size(); i++) {
			builder.colorMapping.put(attributeMap.getKeyAt(i), attributeMap.getValueAt(i));
		}
	}

}
