package net.evsavo.format.pptx;

import net.evsavo.document.HorzAlignProperty;
import net.evsavo.document.IndentProperty;
import net.evsavo.document.element.ElementChar;
import net.evsavo.util.LengthUnits;
import net.evsavo.util.xml.Attribute2;
import net.evsavo.util.xml.Element2;

/**
 * Handler for processing paragraph ends.
 */
class ParagraphEndHandler extends ElementHandler {

	/**
	 * a:endParaRPr is handled like a run: it gets its own a:t, and its attributes are copied onto
	 * that a:t.
	 */
	@Override
	public void startElement(PptxOutputBuilder2 output2, String ns, net.evsavo.format.OpenXmlFormat.XmlAttributeMap attr) {
		if (output2.currentSlide instanceof Slide) {
			String sectionName = output2.buildSectionName(output2.slideContext);
			output2.currentSection.getNameProperty().setValue(sectionName);
		}

		// set default props of a character
		output2.getTextState().currentChar = new ElementChar(output2.getTextState().baseChar);

		// add a new text element to the current text element list
		output2.runElement = output2.elementStack.getLast();
		// Requires paragraphElement, so this element must sit inside an a:p.
		output2.paragraphElement.addChild(output2.runElement);

		// create a new inner text element
		output2.textElement = new Element2("a:t");

		// add the attribute collection to this element
		output2.textElement.addAttributes(attr);

		// set the state to read the paragraph end
		output2.setState(PptxOutputBuilder2.STATE_PARAGRAPH_END);
	}

	/**
	 * Runs before ParagraphHandler.endElement, while paragraph is still set; alignment and indents
	 * come from the a:pPr.
	 */
	@Override
	void endElement(PptxOutputBuilder2 output2, String ns) {
		// add the inner element to the outer text element
		output2.runElement.addChild(output2.textElement);

		// clear the tag flag
		if (output2.inDirective) {
			output2.inDirective = false;
		}

		// apply the end paragraph properties, and use the default font size
		// when no run properties exist
		output2.applyEndParagraphProps();
		// Without run properties, the default font size is applied after the end paragraph
		// properties.
		if (output2.runPropsElement == null) {
			output2.getTextState().applyFontSize(output2.defaults.getFontSize());
		}

		// add paragraph format properties to the current paragraph
		Element2 alignElem = output2.paragraphElement.findDescendant("a:pPr");
		if (alignElem != null) {
			// get the alignment of this paragraph
			Attribute2 alignAttr = alignElem.getAttribute("algn");
			// A missing algn counts as left, and only the first letter is kept, so "ctr" gives
			// 'c'. An empty value throws.
			String alignValue = (alignAttr != null) ? alignAttr.getValue() : "left";
			char align = alignValue.charAt(0);

			output2.getTextState().paragraph.getProperties().setHorzAlign(new HorzAlignProperty(align));

			// Stays null when marR is absent, leaving the right margin unset.
			Integer marginRight = null;

			Attribute2 rAttr = alignElem.getAttribute("marR");
			if (rAttr != null) {
				marginRight = LengthUnits.parseEmuToTwips(rAttr.getValue());
			}

			Attribute2 marAttr = alignElem.getAttribute("marL");
			Attribute2 indentAttr = alignElem.getAttribute("indent");
			int marginLeft = (marAttr != null) ? LengthUnits.parseEmuToTwips(marAttr.getValue()) : LengthUnits.emuToTwips((float) output2.defaults.getMarginLeft());
			// Defaults: marL comes from the builder defaults, and indent is -342900 EMU, which is
			// -540 twips at 635 EMU per twip.
			int indentLeft = (indentAttr != null) ? LengthUnits.parseEmuToTwips(indentAttr.getValue()) : LengthUnits.emuToTwips(-342900.0f);
			output2.getTextState().paragraph.getProperties().setIndent(new IndentProperty(marginLeft, marginRight, indentLeft, null));
		}

		// revert the state back to read a paragraph
		output2.setState(PptxOutputBuilder2.STATE_PARAGRAPH);
	}

}
