package net.evsavo.format.pptx;

/**
 * Handler for a group shape.
 */
class GroupShapeHandler extends ElementHandler {

	/**
	 * Pushes a nested group; endElement pops it, so every start must pair with an end.
	 */
	@Override
	public void startElement(PptxOutputBuilder2 output2, String  ns, net.evsavo.format.OpenXmlFormat.XmlAttributeMap attr) {
		// create a new group shape and add it to the parent group
		GroupShape2 shape = new GroupShape2(output2.currentGroup);
		output2.currentGroup.addShape(shape);

		// make the new group shape the current group
		output2.currentGroup = shape;
		output2.setState(PptxOutputBuilder2.STATE_GROUP_SHAPE);
	}

	@Override
	void endElement(PptxOutputBuilder2 output2, String ns) {
		// Restores the parent group; the cast holds because startElement installed a GroupShape2.
		output2.currentGroup = ((GroupShape2) output2.currentGroup).getGroup();
	}

}
