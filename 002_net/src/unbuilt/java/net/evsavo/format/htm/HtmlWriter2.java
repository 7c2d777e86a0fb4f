package net.evsavo.format.htm;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.LinkedList;

import net.evsavo.document.ElementCell;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementPara;
import net.evsavo.document.SubDocument;
import net.evsavo.document.ThemeColor;
import net.evsavo.util.AssertException;
import net.evsavo.xmlreport.ProcessHtml;

/** Writes a document as HTML. Character formatting is written with
 * <code>&lt;font&gt;</code> tags.
 */
public class HtmlWriter2 extends HtmlOutputBuilder {
	
	/**
	 * While set, the next writeChar writes a font tag; writePara sets it and the first writeChar
	 * clears it.
	 */
	private boolean _assert = true;

	/** Opens the HTML output. For a full file the head is closed and the body is opened,
	 * then a basefont tag with the document's default font is written.
	 */
	public HtmlWriter2(SubDocument subDoc, OutputStream stream, ProcessHtml settings) throws IOException {
		super(subDoc, stream, settings);
		AssertException._assert(settings.getCssType() == 1);
		
		if (fullFile) {
			writer.write("</head>\r\n<body>\r\n");
		}	
		// The basefont face is the document's default character font, looked up by name.
		String fontName = this.document.getSettings().findFontByName(document.getSettings().getCharProps().
				getFont(3).getValue()).getName();
		writer.write("<basefont size=\"2\" face=\"" + fontName + "\">\r\n");
	}

	/** Gets called each time a cell in the html document is encountered.
	 * Develops the text for the start tag of a cell in an HTML table. */
	public void writeCell(ElementCell cell) throws IOException {
		// Do not write out vertically merged cells
		if (cell.getVertMergeParent() != null)
			return;
		writer.write("\r\n");
		StringBuffer cellText = new StringBuffer("<td ");
		// When the width units are 2, the width is divided by 50 and written as a percent: 2500
		// becomes 50%.
		if (cell.getProps().getWidthUnits() == 2)
			cellText.append("width=\"" + cell.getProps().getWidth() / 50 + "%\" ");
		else
			cellText.append("width=\"" + scaleTwips(cell.getProps().getWidthTwips()) + "\" ");
		if (cell.getNumHorzMerge() != 1)
			cellText.append(" colspan=\"" + cell.getNumHorzMerge() + "\"");
		if (cell.getNumVertMerged() > 0)
		cellText.append(" rowspan=\"" + cell.getNumVertMerged() + "\"");
		cellText.append(" valign=\"");
		// Any other alignment value leaves valign empty.
		switch (cell.getProps().getVerticalAlignment().getValue()) {
			case 'b':
				cellText.append("bottom");
				break;
			case 'c':
				cellText.append("middle");
				break;
			case 't':
				cellText.append("top");
				break;
		}
		cellText.append("\">");
		pushTag(cellTag);
		writer.write(cellText.toString());
		cellEmpty = true;
		// When getWriteTags() is nonzero and the table depth is 1, the cell content goes to a
		// buffer and cellWriter keeps the real writer.
		if (htmlOptions.getWriteTags() != 0 && getTableDepth() == 1) {
			cellWriter = writer;
			cellBuffer = new StringWriter();
			writer = new BufferedWriter(cellBuffer);
		}
	}

	/** Gets called each time a character in the xml file is encountered.
	 * Develops the text to change to accomodate all character formatting attributes. */
	public void writeChar(ElementChar elementCharacter) throws IOException {
	    this.closeFormatting(elementCharacter);
		
		// If the font, size or colors changed, close back to the font tag, write a new font tag
		// and reopen the closed tags.
		if (_assert || 
			elementCharacter.getFont(3).getValue() != currentChar.getFont(3).getValue() ||
			(elementCharacter.getFontSize(0).getValue() != currentChar.getFontSize(0).getValue()
			|| (elementCharacter.getForeColor() != currentChar.getForeColor()) || (elementCharacter.getBackColor() != currentChar.getBackColor()))) {

			// On the first character nothing is closed; otherwise tags are closed back to the font
			// tag and reopened after the new one.
			LinkedList list = (_assert ? null : closeToTag(5, false));
			//Selects the correct font tag
			String fontInfo = "<font size=\"" + htmlFontSize(elementCharacter.getFontSize(0).getValue()) + "\" face=\"" +
					document.getSettings().findFontByName(elementCharacter.getFont(3).
					getValue()).getName() +	"\" color=\"";
			// Colors are written as # plus one hex byte per channel; an unset color is written as
			// black.
			if (elementCharacter.getForeColor().isSet()) {
				ThemeColor color = elementCharacter.getForeColor().getValue();
				fontInfo += "#" + toHexByte(color.getRed()) + toHexByte(color.getGreen()) + toHexByte(color.getBlue()) +
						"\">";
			}
			else
				fontInfo += "#000000\">";
			writer.write(fontInfo);
			pushTag(fontTag);
			if (list != null)
				this.reopenTags(list);
			_assert = false;
		}
		openFormatting(elementCharacter);
	}

	/** Closes the previous paragraph or list item and opens the tags for the new paragraph. */
	public void writePara(ElementPara para, ElementChar ec) throws IOException {
		// A paragraph with zero text height writes nothing and leaves the previous paragraph open.
		if (para.getTextHeight() == 0)
			return;
		if (currentPara != null) {
			// Outside tables, a paragraph that still has cellEmpty set gets a non-breaking space.
			if (cellEmpty && tableDepth == 0)
				writer.write("&nbsp;");
			// No font tag is open while _assert is still set, so there is nothing to close back
			// to.
			if (!_assert)
				closeToTag(5, true);
			if (currentPara.getListIndex().isSet()) {
				closeToTag(7, false);
				writer.write("</li>");
				// Close the list levels that end here
				int recurseLevel = -1;
				if (para.getListIndex().getValue() != -1 && currentPara.getListIndex().getValue() == para.getListIndex().getValue())
					recurseLevel = para.getListLevel().getValue();
				for (int i = currentPara.getListLevel().getValue(); i > recurseLevel; i--) {
					if (document.getSettings().getListSublist(currentPara.getListIndex().getValue(), i).isOrdered()) {
						closeToTag(8, false);
						writer.write("</ol>");
					}
					else {
						closeToTag(17, false);
						writer.write("</ul>");
					}
				}
			}
			else {
				closeToTag(9, false);
				writer.write(this.paraTag.closeText);
			}
			writer.write("\r\n");
		}
		if (para.getListIndex().isSet()) {
			// Same list at the same or a shallower level than the previous paragraph: only start a new list item
			if (currentPara != null && currentPara.getListIndex().isSet() &&
				currentPara.getListIndex().getValue() == para.getListIndex().getValue() &&
				currentPara.getListLevel().getValue() >= para.getListLevel().getValue()) {
				writer.write("<li>");
				pushTag(this.listItemTag);
			}
			else if (document.getSettings().getListSublist(para.getListIndex().getValue(), para.getListLevel().getValue()).isOrdered()) {
				writer.write("<ol><li>");
				pushTag(orderedListTag);
				pushTag(listItemTag);
			}
			else {
				writer.write("<ul><li>");
				pushTag(unorderedListTag);
				pushTag(listItemTag);
			}
		}
		else {
			pushTag(paraTag);
		}
		_assert = true;
		
		// Only centered alignment is written.
		if (para.getProps().getAlignment().getValue() == 'c') {
			writer.write("<center>");
			pushTag(centerTag);
		}
		currentPara = para;		
		cellEmpty = true;
	}
}
