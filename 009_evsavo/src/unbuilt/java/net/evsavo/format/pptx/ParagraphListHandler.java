package net.evsavo.format.pptx;

import net.evsavo.util.xml.Element2;

/// <summary>
/// Handler for paragraph style props.
/// </summary>
class ParagraphListHandler extends ElementHandler {

	/**
	 * Same precondition as ParagraphPropsHandler: styleContent must be set by StyleNameHandler.
	 */
	@Override
	public void startElement(PptxOutputBuilder2 output2, String ns, net.evsavo.format.OpenXmlFormat.XmlAttributeMap attr) {
		// begin reading style props
		output2.setState(PptxOutputBuilder2.STATE_PARAGRAPH_LIST);

		// add the child element to the style state
		Element2 child = output2.elementStack.getLast();
		output2.styleContent.addChild(child);
		output2.stylePropsElement = child;
	}

}
