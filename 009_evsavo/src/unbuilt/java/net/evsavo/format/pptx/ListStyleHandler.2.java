package net.evsavo.format.pptx;

import net.evsavo.util.xml.Element2;

/**
 * Handler for the list style of a chart.
 */
class ListStyleHandler extends ElementHandler {

	/**
	 * Adds to chartListElement without changing the state or chartListChild.
	 */
	@Override
	public void startElement(PptxOutputBuilder2 output2, String  ns, net.evsavo.format.OpenXmlFormat.XmlAttributeMap attr) {
		// add the child element to the current list
		Element2 child = output2.elementStack.getLast();
		output2.chartListElement.addChild(child);
	}

}
