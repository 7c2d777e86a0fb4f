package net.evsavo.format.pptx;

import net.evsavo.document.ParaStyle;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementText;
import net.evsavo.env.Diagnostics;
import net.evsavo.util.xml.Element2;

/**
 * Handler for a paragraph.
 */
class ParagraphHandler extends ElementHandler {

	/**
	 * The paragraph is appended before its base character is built, and initCharacter runs only
	 * once baseChar is ready.
	 */
	@Override
	public void startElement(PptxOutputBuilder2 output2, String ns, net.evsavo.format.OpenXmlFormat.XmlAttributeMap attr) {
		// create a new paragraph in the document with default props of a paragraph at
		// the current document location
		output2.getTextState().paragraph = new ElementPara();
		// Paragraph style 1 supplies both the paragraph and the character defaults; if it is
		// absent, both fall back.
		ParaStyle stylePara = output2.document.getStyles().getParaStyle(1);
		if (stylePara != null) {
			output2.getTextState().paragraph.getProperties().applyProps(stylePara.getParaProps());
		}
		output2.getTextState().container.append(output2.getTextState().paragraph);

		// set default props of a character in the document at default props of a paragraph
		// at the current document location
		output2.getTextState().baseChar = new ElementChar();
		if (stylePara != null) {
			output2.getTextState().baseChar.applyProps(stylePara.getCharProps());
		} else {
			Diagnostics.check(output2.getTextState().baseChar.getFontSize() != 20);
			// Without that style, the base character gets font size 20.
			output2.getTextState().baseChar.setFontSize(Integer.valueOf(20));
		}
		output2.getTextState().initCharacter();

		// add this paragraph to the current text list
		output2.paragraphElement = output2.elementStack.getLast();
		output2.textBodyElement.addChild(output2.paragraphElement);

		// begin reading paragraph
		output2.setState(PptxOutputBuilder2.STATE_PARAGRAPH);
	}

	/**
	 * Ensures the paragraph has a run: an empty a:r holding an empty a:t, plus a matching empty
	 * text in the document. It then applies any pending section break and clears the paragraph
	 * state.
	 */
	@Override
	void endElement(PptxOutputBuilder2 output2, String elemName) {
		// if this paragraph has no run, add an empty run to it
		if (output2.paragraphElement.getChild("a:r") == null) {
			// start the text run
			Element2 run = new Element2("a:r");
			output2.paragraphElement.addChild(run);

			// write empty text to the run
			Element2 text = new Element2("a:t");
			text.setText("");
			run.addChild(text);

			// add a new empty text run to the document state
			output2.getTextState().container.append(new ElementChar());
			ElementText outText = new ElementText("");
			output2.getTextState().container.append(outText);
		}

		// finish reading this paragraph
		output2.paragraphElement = null;
		// keepTogether must be set here, before the paragraph is cleared below.
		if (output2.sectionBreakPending) {
			output2.getTextState().paragraph.setKeepTogether(true);
		}

		// clear the current paragraph and character state
		output2.getTextState().paragraph = null;
		output2.getTextState().currentChar = null;
		output2.getTextState().baseChar = null;

		// check if a final section needs to be written for this textbox
		if (output2.sectionBreakPending) {
			// A new section follows the paragraph; resetting the flag gives one section per
			// pending break.
			output2.currentSection = new ElementSection(output2.document.getStyles());
			output2.getTextState().container.append(output2.currentSection);

			output2.sectionBreakPending = false;
		}

		// return to the text body state if the parent is the text body
		Element2 currentTxBody = output2.elementStack.getParent();
		// Under any other parent, the state stays as it is.
		if (currentTxBody.getName().equals("a:txBody")) {
			output2.setState(PptxOutputBuilder2.STATE_TEXT_BODY);
		}
	}

}
