package net.evsavo.format.pptx;

/**
 * Handler for the start of a paragraph.
 */
class ParagraphStartHandler extends ElementHandler {

	/**
	 * paragraphPropsElement is set first because every branch below attaches it.
	 */
	@Override
	public void startElement(PptxOutputBuilder2 output2, String ns, net.evsavo.format.OpenXmlFormat.XmlAttributeMap attr) {
		output2.paragraphPropsElement = output2.elementStack.getLast();
		String elemName = output2.elementStack.getParent().getName();

		// add the child element to the current state depending on the parent of this
		// child
		if (output2.isLevelParaProps(elemName)) {
			// the parent is a list level, so add it to the current list style
			output2.listStyleElement.addChild(output2.paragraphPropsElement);
		}
		else if (elemName.equals("a:pPr")) {
			// add it to the paragraph properties of the current paragraph
			output2.paragraphOverrideElement.addChild(output2.paragraphPropsElement);
		}
		else if (elemName.equals("a:defRPr")) {
			// add it to the current default text properties
			output2.defaultRunPropsElement.addChild(output2.paragraphPropsElement);
		}

		// begin reading paragraph properties
		output2.setState(PptxOutputBuilder2.STATE_PARAGRAPH_START);
	}

}
