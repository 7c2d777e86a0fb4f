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
	public void startElement(PptxParser output2, String ns, AttributeMap attr) {
		// add the child element to the current list
		XmlElement2 child = output2.elementStack.getLast();

		output2.csNode = child;
		output2.eaNode.addChild(child);

		// initialize a new table cell style for this element
		output2.currentTableStyle = new TableStyle("lastCol");

		// set the current state to the new table style handler
		output2.setHandlers(PptxParser.tcStyleHandlers);
	}

	/**
	 * Stores the style under "lastCol" once child handlers have filled currentTableStyle.
	 */
	@Override
	public void endElement(PptxParser output2, String ns) throws TinyException {
		// add the table cell style to the current table style
		output2.tableStylesRoot.setTableStyle("lastCol", output2.currentTableStyle);
	}

}
