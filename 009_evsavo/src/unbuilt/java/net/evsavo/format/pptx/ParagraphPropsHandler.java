package net.evsavo.format.pptx;

import net.evsavo.util.xml.Element2;

/// <summary>
/// Handler for paragraph properties.
/// </summary>
class ParagraphPropsHandler extends ElementHandler {

	/**
	 * Requires styleContent, which StyleNameHandler sets and clears; outside a style element it is
	 * null.
	 */
	@Override
	public void startElement(PptxOutputBuilder2 output2, String ns, net.evsavo.format.OpenXmlFormat.XmlAttributeMap attr) {
		// begin reading paragraph properties
		output2.setState(PptxOutputBuilder2.STATE_PARAGRAPH_PROPS);

		// add the child element to the style state
		Element2 child = output2.elementStack.getLast();
		output2.styleContent.addChild(child);
		output2.stylePropsElement = child;
	}

}
