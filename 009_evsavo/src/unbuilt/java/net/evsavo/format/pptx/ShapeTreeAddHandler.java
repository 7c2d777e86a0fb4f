package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

/**
 * Adds the element to the shape tree of the current style context.
 *
 */
class ShapeTreeAddHandler extends ElementHandler {
	@Override
	public void startElement(PptxOutputBuilder2 builder, String data, XmlAttributeMap attributeMap) {
		Element2 parent = builder.elementStack.getLast();
		// Unlike ElementCollector, no state is pushed; the element is only added to the shape
		// tree.
		builder.currentStyleContext.getShapeTree().addChild(parent);
	}
}
