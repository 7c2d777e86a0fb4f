/*
 * Formats a run when text arrives inside it. Font and size come from the run's a:rPr or from the
 * level-one default text style. The run style is applied, then the text or replacementText goes
 * into textElement. Text that arrives while inTextRun is false is ignored.
 */
package net.evsavo.format.pptx;

import net.evsavo.util.AssertException;
import net.evsavo.util.xml.XmlAttribute;
import net.evsavo.util.xml.XmlElement;

/**
 * Handler for run end
 */
class RunEndHandler extends OfficeMLHandler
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
			// A run with a:rPr takes its a:latin child, or the default latin font when that child
			// is missing. A run without a:rPr always uses the default latin font.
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
			// The one resolved name fills all four font slots, 0 to 3.
			for (int i = 0; i < 4; i++)
			{
				importer.getTextState().runFormat.getFont().getFont(i).setValue(fontName);
			}
			importer.applyRunStyle();

			// a run without run properties falls back to the default size
			XmlElement paraRunProps = importer.runElement.getFirstDescendent("a:rPr");
			XmlAttribute sz = paraRunProps != null ? paraRunProps.getAttribute("sz") : null;
			int size = -1;
			if (sz != null)
				size = Integer.parseInt(sz.getValue());
			else
				size = importer.presentation.get_defaultTextStyle_lvl1pPr_defaultFontSize();
			importer.applyFontSize(size);

			// Example: while replacing, bracketDepth 2 writes nothing for this text and ends
			// replacement. Text starting with [ resets the depth to 0, so replacementText is
			// written instead.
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
	}
}
