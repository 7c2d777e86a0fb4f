package net.evsavo.format.pptx;

/**
 * Handler for a child of a slide layout element.
 */
class SlideChildHandler extends ElementHandler {

	/**
	 * Hands the current element to the slide, whatever its parent.
	 */
	@Override
	public void startElement(PptxOutputBuilder2 output2, String ns, net.evsavo.format.OpenXmlFormat.XmlAttributeMap attr) {
		// pass the child element to the current slide
		output2.currentSlide.setChildElement(output2.elementStack.getLast());
	}

}
