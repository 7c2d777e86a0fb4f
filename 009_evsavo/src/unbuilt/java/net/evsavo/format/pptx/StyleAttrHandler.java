package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;

/**
 * Handler for the style ID of a style.
 */
class StyleAttrHandler extends ElementHandler {

	/**
	 * Sets the style id and STATE_STYLE_ATTR; nothing is attached to the element tree.
	 */
	@Override
	public void startElement(PptxOutputBuilder2 output2, String elemName, XmlAttributeMap attr) {
		// begin reading style ID
		output2.setState(PptxOutputBuilder2.STATE_STYLE_ATTR);

		// set the style ID from the attr
		output2.currentStyle.setId(attr.get("name"));
	}

}
