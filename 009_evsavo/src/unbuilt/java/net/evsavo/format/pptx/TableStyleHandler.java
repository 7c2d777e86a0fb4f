package net.evsavo.format.pptx;

import net.evsavo.util.xml.Element2;

/**
 * Handler for the table style read in from the document.
 */
class TableStyleHandler extends ElementHandler {

	/**
	 * Makes this element styleContainerElement, where LineStyleHandler attaches the children of
	 * a:lnStyleLst.
	 */
	@Override
	public void startElement(PptxOutputBuilder2 output2, String  ns, net.evsavo.format.OpenXmlFormat.XmlAttributeMap attr) {
		Element2 child = output2.elementStack.getLast();

		// read the entire table style XML element
		output2.currentStyle.getTableStyleElement().addChild(child);
		output2.styleContainerElement = child;
		output2.setState(PptxOutputBuilder2.STATE_TABLE_STYLE);
	}

}
