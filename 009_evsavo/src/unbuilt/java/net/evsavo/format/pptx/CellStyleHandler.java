package net.evsavo.format.pptx;

import net.evsavo.util.xml.Element2;

/**
 * Handler for the table cell style reference of this style.
 */
class CellStyleHandler extends ElementHandler {

	/**
	 * Stores the element under cellStyleKey, which must be set before this element starts.
	 */
	@Override
	public void startElement(PptxOutputBuilder2 output2, String  ns, net.evsavo.format.OpenXmlFormat.XmlAttributeMap attr) {
		// add the child element to the style cell state
		Element2 child = output2.elementStack.getLast();
		output2.currentStyle.getCellStyles().put(output2.cellStyleKey, child);
	}

}
