package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;

/**
 * Handler for the style name of a table style.
 */
class TableStyleNameHandler extends ElementHandler {

	/**
	 * Only records the table name; styleContent is left untouched.
	 */
	@Override
	public void startElement(PptxOutputBuilder2 output2, String elemName, XmlAttributeMap attr) {
		// begin reading style name
		output2.setState(PptxOutputBuilder2.STATE_TABLE_STYLE_NAME);

		// set the table name from the attr
		output2.currentStyle.setTableName(attr.get("name"));
	}

}
