/*
 * Formats a run when text arrives inside it. Font and size come from the run or an inherited or
 * default value, inherited bold is applied, and the text or replacementText is written into
 * textElement. Any pending hyperlink is then closed.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.element.ElementLinkEnd;
import net.evsavo.document.element.ppt.ShapeTreeElementNonTable;
import net.evsavo.util.AssertException;
import net.evsavo.util.xml.XmlAttribute;
import net.evsavo.util.xml.XmlElement;

class TextRunEndHandler extends OfficeMLHandler
{
	@Override
	void onText(PptxImporter importer, String localName, String text)
	{
		if (importer.inTextRun)
		{
			AssertException._assert(importer.getTextState().kind != 2);
			importer.beginRun();
			XmlElement latin = null;
			XmlElement cs = null;
			// A run with a:rPr takes its a:latin child, or the default latin font if that child is
			// missing. A run without a:rPr uses the default latin font.
			XmlElement cur = importer.runElement.getFirstDescendent("a:rPr");
			if (cur != null)
			{
				latin = cur.getFirstDescendent("a:latin");
				cs = cur.getFirstDescendent("a:cs");
				if (latin == null)
					latin = importer.presentation.get_defaultTextStyle_lvl1pPr_font("latin");
				if (cs == null)
					cs = importer.presentation.get_defaultTextStyle_lvl1pPr_font("cs");
			} else
				latin = importer.presentation.get_defaultTextStyle_lvl1pPr_font("latin");
			String fontName = importer.resolveFontName(latin);
			// The same font name fills all four slots, 0 to 3.
			for (int i = 0; i < 4; i++)
			{
				importer.getTextState().runFormat.getFont().getFont(i).setValue(fontName);
			}
			int size = -1;
			XmlAttribute sz = null;
			// The size comes from this run's a:rPr.
			XmlElement props = importer.runElement.getFirstDescendent("a:rPr");
			if (props != null)
				sz = props.getAttribute("sz");
			if (sz != null)
				size = Integer.parseInt(sz.getValue());
			else
			{
				// With no sz, a placeholder shape inherits a:defRPr sz from its placeholder
				// source when it has one, and otherwise the default font size is used.
				if (importer.currentShape.isPlaceholder())
				{
					XmlAttribute def = importer.findInheritedAttribute("a:defRPr", "sz", (ShapeTreeElementNonTable) importer.currentShape, PptxImporter.findPlaceholderSource(importer.paragraphElement), true);
					if (def != null)
						size = Integer.parseInt(def.getValue());
					else
						size = importer.presentation.get_defaultTextStyle_lvl1pPr_defaultFontSize();
				} else
					size = importer.presentation.get_defaultTextStyle_lvl1pPr_defaultFontSize();
			}
			importer.applyFontSize(size);
			XmlAttribute b = null;
			boolean bold = false;
			// Bold is looked up through findInheritedAttribute for b on a:defRPr, using the
			// current shape and the placeholder source of paragraphElement. It is not read from
			// this run's a:rPr.
			b = importer.findInheritedAttribute("a:defRPr", "b", (ShapeTreeElementNonTable) importer.currentShape, PptxImporter.findPlaceholderSource(importer.paragraphElement), true);
			// b counts as bold only when it is 1 or true.
			if (b != null && ("1".equals(b.getValue()) || "true".equals(b.getValue())))
				bold = true;
			// Example: b="0" sets Bold and BoldCs to false, b="true" sets them to true, and when
			// no b is found both stay as they were.
			if (b != null)
			{
				importer.getTextState().runFormat.getBold().setValue(bold);
				importer.getTextState().runFormat.getBoldCs().setValue(bold);
			}
			importer.applyRunStyle();
			// While replacing, bracketDepth 2 writes no text for this run and ends replacement.
			// Text starting with [ resets the depth to 0, so replacementText is written instead.
			// In every case replacingText ends false.
			if (text.startsWith("[") && importer.replacingText)
				importer.bracketDepth = 0;
			if (importer.replacingText == false)
			{
				importer.setRunText(text);
				importer.textElement.addText(text);
			} else
			{
				if (importer.bracketDepth > 0)
				{
					importer.replacingText = false;
				} else
				{
					importer.setRunText(importer.replacementText);
					importer.textElement.addText(importer.replacementText);
					importer.replacingText = false;
				}
			}
		}

		// This step runs whether or not inTextRun is set: a pending hyperlink gets an
		// ElementLinkEnd and pendingHyperlink is cleared.
		if (importer.pendingHyperlink != null)
		{
			importer.getTextState().hyperlinks.addLink(new ElementLinkEnd());
			importer.pendingHyperlink = null;
		}
	}
}
