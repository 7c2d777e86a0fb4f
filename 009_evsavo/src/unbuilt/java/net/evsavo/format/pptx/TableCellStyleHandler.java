package net.evsavo.format.pptx;

import net.evsavo.util.xml.Element2;

/**
 * Handler for a table cell style reference of a shape.
 */
class TableCellStyleHandler extends ElementHandler {

	/**
	 * Shares STATE_STYLE_REF with StyleRefHandler, and also accepts a:tcTxStyle as a parent,
	 * attaching to cellTextStyleElement.
	 */
	@Override
	public void startElement(PptxOutputBuilder2 output2, String  ns, net.evsavo.format.OpenXmlFormat.XmlAttributeMap attr) {
		// add the child element to the style state
		Element2 child = output2.elementStack.getLast();
		output2.styleRefElement = child;

		// check if the parent of this element is the shape style
		String parentName = output2.elementStack.getParent().getName();
		if (parentName.equals("p:style")) {
			output2.shapeStyleElement.addChild(child);
		}
		else if (parentName.equals("a:tcTxStyle")) {
			output2.cellTextStyleElement.addChild(child);
		}

		// begin reading the style reference
		output2.setState(PptxOutputBuilder2.STATE_STYLE_REF);
	}

}
