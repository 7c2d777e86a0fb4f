package net.evsavo.format.pptx;

import net.evsavo.document.TableStyle;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

/**
 * Handler for the last row handler in a table style.
 */
class LastRowHandler extends ElementHandler {

	/**
	 * Starts a fresh TableStyle for this part so settings from an earlier part do not carry over.
	 */
	@Override
	public void startElement(PptxOutputBuilder2 output2, String ns, XmlAttributeMap attr) {
		// add the child element to the current list
		Element2 child = output2.elementStack.getLast();

		output2.tablePartElement = child;
		output2.tableStyleElement.addChild(child);

		// initialize a new table cell style for this element
		output2.currentTableStyle = new TableStyle(output2.document, "Normal");
		output2.currentTableStyle.setType("lastRow");

		// set the current state to the new table style handler
		output2.setState(PptxOutputBuilder2.STATE_TABLE_CELL_STYLE);
	}

	/**
	 * Stores the style under "lastRow" once child handlers have filled currentTableStyle.
	 */
	@Override
	public void endElement(PptxOutputBuilder2 output2, String ns) throws TinyException {
		// add the table cell style to the current table style
		output2.tablePartStyles.put("lastRow", output2.currentTableStyle);
	}

}
