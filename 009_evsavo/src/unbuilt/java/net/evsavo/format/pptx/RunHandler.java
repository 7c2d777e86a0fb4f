package net.evsavo.format.pptx;

import net.evsavo.document.element.ToggleProp;

/// <summary>
/// Handler for a text run.
/// </summary>
class RunHandler extends ElementHandler {

	/**
	 * Attaches a:rPr to its run, line break or field; character properties change only under a:r.
	 */
	@Override
	public void startElement(PptxOutputBuilder2 output2, String ns, net.evsavo.format.OpenXmlFormat.XmlAttributeMap attr) {
		// add the child element to the paragraph state
		output2.runPropsElement = output2.elementStack.getLast();
		String elemName = output2.elementStack.getParent().getName();

		if (elemName.equals("a:r")) {
			// this text run is a run of text, so add the text property to the slide
			// state
			output2.runElement.addChild(output2.runPropsElement);

			// check if the text character properties that are being modified need to be
			// updated
			if (output2.getTextState().currentChar != null) {
				// currentChar is null when TextRunStartHandler skipped setup, as for placeholder
				// runs on layouts and masters.
				output2.getTextState().currentChar.applyRunProps(output2.runPropsElement);
			}

			// bold the character if the property is on
			if (output2.getTextState().currentChar != null && output2.runPropsElement.hasAttribute("b") && output2.runPropsElement.getAttribute("b").getValue().equals("1")) {
				// Only b="1" sets bold; b="0" or no b leaves the value from applyRunProps.
				output2.getTextState().currentChar.setBold((ToggleProp.ON));
			}

			// italicize the character if the property is on
			if (output2.getTextState().currentChar != null && output2.runPropsElement.hasAttribute("i") && output2.runPropsElement.getAttribute("i").getValue().equals("1")) {
				output2.getTextState().currentChar.setItalic((ToggleProp.ON));
			}

			// update the strikethrough of the character if strikethrough exists
			if (output2.getTextState().currentChar != null && output2.runPropsElement.hasAttribute("strike")) {
				String strike = output2.runPropsElement.getAttribute("strike").getValue();
				// Any other value, such as noStrike, gives strikeout 0.
				int strikeout = 0;
				if (strike.equals("sngStrike")) {
					strikeout = 1;
				}
				else if (strike.equals("dblStrike")) {
					strikeout = 2;
				}
				output2.getTextState().currentChar.setStrikeout(strikeout);
			}

			// get the character size and apply it to the current character style
			if (output2.runPropsElement.hasAttribute("sz")) {
				// get the font size from the run
				int fontSize = Integer.parseInt(output2.runPropsElement.getAttribute("sz").getValue());

				// set the font size to the character properties
				output2.getTextState().applyFontSize(fontSize);
			}
			else {
				// set the default size to the character properties
				int size = output2.defaults.getFontSize();
				// With no sz, the default size is applied so a run never keeps the previous run's
				// size. sz is in hundredths of a point, e.g. 1800 for 18 pt.
				output2.getTextState().applyFontSize(size);
			}

		}
		else if (elemName.equals("a:br")) {
			// this text run is a child element of a line-break, so add the run element
			// of the line-break to the slide state
			output2.lineBreakElement.addChild(output2.runPropsElement);
		}
		else if (elemName.equals("a:fld")) {
			// this text run is a child element of a field, so add the run element
			// of the field to the slide state
			output2.runElement.addChild(output2.runPropsElement);
		}

		// a run flagged with err="1" sets the error state
		String mcError = attr.get("err");
		if (mcError != null && mcError.equals("1")) {
			output2.errorState = -1;
		}

		// begin reading characters of run
		output2.setState(PptxOutputBuilder2.STATE_RUN);
	}

}
