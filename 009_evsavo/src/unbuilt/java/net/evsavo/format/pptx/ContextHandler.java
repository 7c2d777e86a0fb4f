/*
 * Pushes STATE_AFTER_CONTEXT, then hands the current top element to the current slide as its color
 * map override.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

/**
 * Sets the color map override of the current slide.
 *
 */
class ContextHandler extends ElementHandler {
	@Override
	public void startElement(PptxOutputBuilder2 builder, String data, XmlAttributeMap attributeMap) {
		builder.pushState(PptxOutputBuilder2.STATE_AFTER_CONTEXT);
		Element2 parent = builder.elementStack.getLast();
		builder.currentCommonSlide.setClrMapOvr(parent);
	}

}
