package net.evsavo.format.pptx;

import net.evsavo.util.xml.Element2;

/**
 * Handler for a drawing of a chart.
 */
class DrawingChildHandler extends ElementHandler {

	/**
	 * Every element reaching this handler is added to drawingElement, whatever its parent.
	 */
	@Override
	public void startElement(PptxOutputBuilder2 output2, String  ns, net.evsavo.format.OpenXmlFormat.XmlAttributeMap attr) {
		Element2 child = output2.elementStack.getLast();

		// add the child element to the current chart
		output2.drawingElement.addChild(child);
	}

}
