package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;

/**
 * Starts a new master element and adds it to the master list.
 *
 */
class ContainerHandler extends ElementHandler {
	@Override
	public void startElement(PptxOutputBuilder2 builder, String data, XmlAttributeMap attributeMap){
		builder.currentMasterElement = builder.elementStack.getLast();
		// Kept as the current master so that LayoutHandler can add layouts to it.
		builder.masterList.add(builder.currentMasterElement);
		builder.pushState(PptxOutputBuilder2.STATE_CONTAINER);
	}

}
