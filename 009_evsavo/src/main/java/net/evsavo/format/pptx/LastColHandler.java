package net.evsavo.format.pptx;

import net.evsavo.document.TableStyle;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Handler for the last column handler in a table style.
 */
class LastColHandler extends ElementHandler {

	/**
	 * Starts a fresh TableStyle for this part so settings from an earlier part do not carry over.
	 */
	@Override
	public void startElement(PptxParser parser, String ns, AttributeMap attr) {
		// add the child element to the current list
		XmlElement2 child = parser.elementStack.getLast();

		parser.csNode = child;
		parser.eaNode.addChild(child);

		// initialize a new table cell style for this element
		parser.currentTableStyle = new TableStyle("lastCol");

		// set the current state to the new table style handler
		parser.setHandlers(PptxParser.tcStyleHandlers);
	}

	/**
	 * Stores the style under "lastCol" once child handlers have filled currentTableStyle.
	 */
	@Override
	public void endElement(PptxParser parser, String ns) throws TinyException {
		// add the table cell style to the current table style
		parser.tableStylesRoot.setTableStyle("lastCol", parser.currentTableStyle);
	}

}
