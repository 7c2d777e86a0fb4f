package net.evsavo.format.pptx;

import net.evsavo.util.xml.Element2;

/**
 * Handler for a data section in a chart.
 */
class DataSectionHandler extends ElementHandler {

	/**
	 * Requires chartListChild from ListHandler; this section stays current until endElement clears
	 * it.
	 */
	@Override
	public void startElement(PptxOutputBuilder2 output2, String  ns, net.evsavo.format.OpenXmlFormat.XmlAttributeMap attr) {
		Element2 child = output2.elementStack.getLast();

		// add the child element to the current list
		output2.dataSectionElement = child;
		output2.chartListChild.addChild(child);
		output2.setState(PptxOutputBuilder2.STATE_DATA_SECTION);
	}

	@Override
	void endElement(PptxOutputBuilder2 output2, String ns) {
		output2.dataSectionElement = null;
	}

}
