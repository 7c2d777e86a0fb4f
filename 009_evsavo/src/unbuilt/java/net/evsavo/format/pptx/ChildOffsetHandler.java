/*
 * Forwards every attribute to builder.applyAttributes under the fixed key a:chOff, ignoring the
 * data argument and pushing no state.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;

/**
 * Applies the attributes of a:chOff.
 *
 */
class ChildOffsetHandler extends ElementHandler {
	@Override
	public void startElement(PptxOutputBuilder2 builder, String data, XmlAttributeMap attributeMap){
		builder.applyAttributes("a:chOff", attributeMap);
	}

}
