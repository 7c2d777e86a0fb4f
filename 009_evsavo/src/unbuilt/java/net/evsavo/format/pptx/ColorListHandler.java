/*
 * Adds the current element under colorListParent and makes it builder.recentColors, the list
 * ColorHandler appends to for colors inside p:clrMru. Then pushes STATE_COLOR_LIST.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

/**
 * Starts the list of recently used colors.
 *
 */
class ColorListHandler extends ElementHandler {
	@Override
	public void startElement(PptxOutputBuilder2 builder, String name, XmlAttributeMap attributeMap){
        Element2 parent = builder.elementStack.getLast();
        builder.colorListParent.addChild(parent);
        builder.recentColors = parent;
		builder.pushState(PptxOutputBuilder2.STATE_COLOR_LIST);
	}

}
