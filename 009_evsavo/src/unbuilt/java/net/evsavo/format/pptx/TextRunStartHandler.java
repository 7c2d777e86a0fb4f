package net.evsavo.format.pptx;

import net.evsavo.document.element.ElementChar;
import net.evsavo.util.xml.Element2;

/**
 * Handler for the start of a run element.
 */
class TextRunStartHandler extends ElementHandler {

	/**
	 * Sets up the textbox for runs on slides and on non-placeholder shapes of layouts and masters,
	 * then opens the run.
	 */
	@Override
	public void startElement(PptxOutputBuilder2 output2, String ns, net.evsavo.format.OpenXmlFormat.XmlAttributeMap attr) {
		// runs on slides, and on layouts and masters outside placeholders,
		// set up the textbox before the run is read
		if (output2.currentSlide instanceof Slide || ((output2.currentSlide instanceof LayoutSlide || output2.currentSlide instanceof MasterSlide) && !output2.currentShape.isPlaceholder())) {
			if (output2.currentSlide instanceof Slide) {
				// Section naming applies only to slides; layouts and masters skip it.
				String sectionName = output2.buildSectionName(output2.slideContext);
				output2.currentSection.getNameProperty().setValue(sectionName);
			}

			// load data for the textbox
			output2.loadTextBox();

			// update the tab count
			int tabCount = output2.getTabCount();
			output2.getTextState().updateTabCount(tabCount);
			output2.finishTextBoxSetup();

			// apply the size of the current shape to the textbox
			output2.computeTextBoxSize();
			output2.textBox.getWidthProperty().setValue(output2.currentShape.getWidth());
			output2.textBox.getHeightProperty().setValue(output2.currentShape.getHeight());

			// set default props of a character
			output2.getTextState().currentChar = new ElementChar(output2.getTextState().baseChar);
		}

		// the text run is the last element read
		output2.runElement = output2.elementStack.getLast();
		output2.setState(PptxOutputBuilder2.STATE_TEXT_RUN);

		// add this text run to the current paragraph
		output2.paragraphElement.addChild(output2.runElement);

		// create a new inner text element
		output2.textElement = new Element2("a:t");
	}

	/**
	 * Attaches the collected text, then clears runElement; the state returns to reading paragraph
	 * elements.
	 */
	@Override
	void endElement(PptxOutputBuilder2 output2, String ns) {
		// the text run has been read, so set the state to read a paragraph element
		output2.setState(PptxOutputBuilder2.STATE_PARAGRAPH_ELEMENT);

		// add the inner element to the outer text run
		output2.runElement.addChild(output2.textElement);

		// clear the current text run
		output2.runElement = null;
	}

}
