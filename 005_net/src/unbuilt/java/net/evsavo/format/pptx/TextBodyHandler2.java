/*
 * Handles a run from its start tag to its end tag. The start tag copies the layout filename into
 * currentSection, clears linkPending, enters STATE_RUN, adds the run to paragraphElement and opens
 * an a:t element holding the run's attributes. The end tag attaches that a:t and sets size, bold,
 * italic, font and indents. It closes any pending hyperlink and returns to STATE_PARAGRAPH.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.element.ElementLinkEnd;
import net.evsavo.format.OfficeMLReader;
import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlAttribute;
import net.evsavo.util.xml.XmlElement;

/**
 * Handler for text runs
 */
class TextBodyHandler2 extends OfficeMLHandler
{
	@Override
	public void onStartTag(PptxImporter importer, String localName, OfficeMLAttributes attributes)
	{
		String noteFile = importer.getLayoutFilename();
		importer.currentSection.getLayoutFilename().setValue(noteFile);
		importer.getTextState().linkPending = false;
		importer.setState(PptxImporter.STATE_RUN);
		importer.runElement = importer.xmlStack.getLast();
		importer.paragraphElement.addChild(importer.runElement);
		importer.textElement = new XmlElement("a:t");
		PptxImporter.copyAttributes(attributes, importer.textElement);
	}

	@Override
	void onEndTag(PptxImporter importer, String localName)
	{
		importer.runElement.addChild(importer.textElement);
		// Size, bold and italic come from importer.runProperties, not from this run's children.
		// When runProperties is null, the default size applies and bold and italic stay as they
		// were.
		XmlElement rPr = importer.runProperties;
		XmlElement pPr = importer.currentParagraph.getFirstDescendent("a:pPr");
		XmlElement paraDefRPr = null;
		XmlElement lvlpPr = null;
		int size = 0;
		if (rPr != null)
		{
			XmlAttribute sz = rPr.getAttribute("sz");
			if (sz != null)
				size = Integer.parseInt(sz.getValue());
			else
			{
				size = importer.presentation.get_defaultTextStyle_lvl1pPr_defaultFontSize();
			}
			XmlAttribute b = rPr.getAttribute("b");
			XmlAttribute i = rPr.getAttribute("i");
			boolean bold = false;
			// Example: b="1" sets Bold and BoldCs to true, and b="0" leaves them untouched. A
			// value that is not a number, such as true, makes Integer.parseInt throw
			// NumberFormatException.
			if (b != null && Integer.parseInt(b.getValue()) == 1)
				bold = true;
			boolean italic = false;
			if (i != null && Integer.parseInt(i.getValue()) == 1)
				italic = true;
			if (bold)
			{
				importer.getTextState().runFormat.getBold().setValue(bold);
				importer.getTextState().runFormat.getBoldCs().setValue(bold);
			}
			if (italic)
			{
				importer.getTextState().runFormat.getItalic().setValue(italic);
				importer.getTextState().runFormat.getItalicCs().setValue(italic);
			}
		} else
			size = importer.presentation.get_defaultTextStyle_lvl1pPr_defaultFontSize();
		// Only the default latin font is used here, never the run's own a:latin, and it fills
		// slots 0 to 3.
		String fontName = importer.resolveFontName(importer.presentation.get_defaultTextStyle_lvl1pPr_font("latin"));
		importer.applyFontSize(size);
		for (int i = 0; i < 4; i++)
		{
			importer.getTextState().runFormat.getFont().getFont(i).setValue(fontName);
		}

		if (pPr != null)
		{
			XmlAttribute alignRef = pPr.getAttribute("algn");
			// Only the first character of algn is kept: ctr gives 'c', and a missing algn gives
			// 'l' from left.
			String align = alignRef != null ? alignRef.getValue() : "left";
			char alignFlag = align.charAt(0);
			importer.getTextState().paragraphFormat.getProps().getAlignment().setValue(alignFlag);
			XmlAttribute marLRef = pPr.getAttribute("marL");
			XmlAttribute indentRef = pPr.getAttribute("indent");
			// A missing marL falls back to the default style's marL, and a missing indent falls
			// back to the fixed -342900, both passed through toLength.
			int marL = marLRef != null ? OfficeMLReader.parseLength(marLRef.getValue()) : OfficeMLReader.toLength(importer.presentation.get_defaultTextStyle_lvl1pPr_marL());
			int indent = indentRef != null ? OfficeMLReader.parseLength(indentRef.getValue()) : OfficeMLReader.toLength(-342900.0F);
			// The first-line indent is indent plus marL. Example: marL 500 and indent -200 give
			// first 300 and left 500. The right indent is set only when marR is present.
			importer.getTextState().paragraphFormat.getProps().getIndent().getFirst().setValue(indent + marL);
			importer.getTextState().paragraphFormat.getProps().getIndent().getLeft().setValue(marL);
			XmlAttribute marRRef = pPr.getAttribute("marR");
			if (marRRef != null)
			{
				int marR = OfficeMLReader.parseLength(marRRef.getValue());
				importer.getTextState().paragraphFormat.getProps().getIndent().getRight().setValue(marR);
			}
		}

		if (importer.pendingHyperlink != null)
		{
			importer.pendingHyperlink = null;
			importer.getTextState().hyperlinks.addLink(new ElementLinkEnd());
		}
		importer.setState(PptxImporter.STATE_PARAGRAPH);
	}
}
