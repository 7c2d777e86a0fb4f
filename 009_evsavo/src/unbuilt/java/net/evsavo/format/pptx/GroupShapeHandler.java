package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

/**
 * Adds the element to the group shapes of the current style context.
 *
 */
class GroupShapeHandler extends ElementHandler {
	@Override
	public void startElement(PptxOutputBuilder2 builder, String name, XmlAttributeMap attributeMap){
		Element2 parent = builder.elementStack.getLast();
		builder.currentStyleContext.getGroupShapes().addChild(parent);
		builder.pushState(PptxOutputBuilder2.STATE_GROUP);
        // Stored as pendingGroup after the group state is entered.
        builder.pendingGroup = parent;
	}

}
