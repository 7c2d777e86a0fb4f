package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;

/**
 * Handler for the style name of a style.
 */
class StyleNameHandler extends ElementHandler {

	/**
	 * Requires currentStyle to be set; styleContent stays valid until endElement clears it.
	 */
	@Override
	public void startElement(PptxOutputBuilder2 output2, String elemName, XmlAttributeMap attr) {
		// begin reading style name
		output2.setState(PptxOutputBuilder2.STATE_STYLE);

		// set the style name from the attr
		output2.currentStyle.setName(attr.get("name"));

		// set the current style state to this style
		output2.styleContent = output2.currentStyle.getContent();
	}

	@Override
	void endElement(PptxOutputBuilder2 output2, String elemName) {
		// Cleared so the paragraph handlers that write into styleContent act only inside a style
		// element.
		output2.styleContent = null;
	}

}
