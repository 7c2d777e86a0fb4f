package net.evsavo.format.pptx;

import net.evsavo.util.xml.Element2;

/**
 * Handler for the chart list property.
 */
class ListHandler extends ElementHandler {

	/**
	 * Sets chartListChild, which DataSectionHandler later adds its sections to.
	 */
	@Override
	public void startElement(PptxOutputBuilder2 output2, String  ns, net.evsavo.format.OpenXmlFormat.XmlAttributeMap attr) {
		Element2 child = output2.elementStack.getLast();

		// add the child element to the current list
		output2.chartListElement.addChild(child);

		// remember the child element as the current list child
		output2.chartListChild = child;
		output2.setState(PptxOutputBuilder2.STATE_LIST);
	}

}
