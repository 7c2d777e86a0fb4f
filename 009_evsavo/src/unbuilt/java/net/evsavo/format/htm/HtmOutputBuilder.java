package net.evsavo.format.htm;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;

import net.evsavo.document.Document;
import net.evsavo.document.ListWrapper;
import net.evsavo.document.PageHeader;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OutputDriver;
import net.evsavo.util.AssertException;
import net.evsavo.xmlreport.ProcessHtml;

/**
 * This class generates documents using HTML for reports.
 */
public class HtmOutputBuilder extends BaseOutputBuilder {

	/**
	 * True if we are in a paragraph that's font is currently closed (sometimes when
	 * we start processing a paragraph we don't generate any text before hitting a new paragraph
	 * so we don't bother starting it).
	 */
	private boolean fontClosed = true;

	/**
	 * Only CSS type 1 is supported. The assertion runs before initialize, so a wrong type fails
	 * before initialize is called.
	 */
	public HtmOutputBuilder(Document doc, OutputStream outStr, ProcessHtml process) throws IOException, OutputLimitationException, TinyException {
		super(doc, outStr, process);
		AssertException._assert(process.getCssType() == 1);
        super.initialize();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void writeBodyStart(StringBuilder fileBuffer) throws IOException, OutputLimitationException, TinyException {
		super.writeBodyStart(fileBuffer);

		// if full file, output the first page header
		if ((fullFile) && (processHtml.getHeadersFooters())) {
			// Uses the first entry, so the header list must be non-empty whenever headers and
			// footers are on. The header body is rendered through this same builder.
			PageHeader header = document.getHeader().getHeaderList().get(0); 
			OutputDriver od = new OutputDriver(header.getBody(), this, null);
			od.processDocument(true);
		}

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void writeBodyAttributes(StringBuilder fileBuffer) throws IOException {

	    // if full file, specify the background on the body
		if ((fullFile) && (document.getHeader().getBackground() != null)) {
			// The background is resolved against the document color map. The closing quote is
			// appended on the next line.
			fileBuffer.append(" bgcolor=\"#" + document.getHeader().getBackground().resolveColor(document.getHeader().getColorMap()).getValue()); 
			fileBuffer.append("\"");
		} 

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void writeTrailer(StringBuilder fileBuffer) throws IOException {
		fileBuffer.append("<basefont size=\"2\" face=\"" + document.getHeader().getFontTable(document.getHeader().getDefaultFont().getFont().getName()).getName() + "\">\r\n");
	}

	/**
	 * Handles a table cell (ElementCell type ELEMENT_CELL) type.
	 * 
	 * @param elementCell
	 *            the table cell element to process.
	 * @throws IOException
	 *             Any exception that occurred while writing the output.
	 */
	@Override
	public void visitCell(ElementCell elementCell) throws IOException {
		// A cell covered by a merge emits no td at all, because its merge target spans it.
		if (elementCell.getMergeTarget() != null)
			return;

		writer.write("\r\n");

		StringBuffer sb = new StringBuffer();

		sb.append("<td ");
		// Unit 'p' is divided by 50 to get a percentage, with integer division: 5000 gives 100%
		// and 2475 gives 49%. Other units are twips scaled to pixels.
		if (elementCell.getProps().getWidthUnit().getUnitType() == 'p') {
			sb.append("width=\"" + (elementCell.getProps().getWidthUnit().getWidthValue() / 50) + "%\" ");
		} else
			sb.append("width=\"" + CssUnits.scaleTwips(elementCell.getProps().getWidthUnit().getWidth(), resolutionDpi) + "\" ");
		
		// The height attribute is written only when the row height scales to a non-zero pixel
		// value.
		if (CssUnits.scaleTwips(currentRow.getProps().getHeight(), resolutionDpi) != 0) { 
			sb.append("height=\"").append(CssUnits.scaleTwips(currentRow.getProps().getHeight(), resolutionDpi)).append("\" ");
		}

		if (elementCell.getColSpan() != 1)
			sb.append(" colspan=\"" + elementCell.getColSpan() + "\"");

		// A rowspan of zero or less is omitted.
		if (elementCell.getRowSpan() > 0)
			sb.append(" rowspan=\"" + elementCell.getRowSpan() + "\"");

		sb.append(" valign=\"");
		switch (elementCell.getProps().getVAlign().getCode()) {
		case 'b':
			sb.append("bottom");
			break;
		case 'c':
			sb.append("middle");
			break;
		case 't':
			sb.append("top");
			break;
		// Any other alignment code leaves the attribute as valign="".
		default:
			break;
		}
		sb.append("\">");

        pushTag(cellTag);

		writer.write(sb.toString());

		atPageStart = true;

		// for the outermost table, the cell content goes to a separate buffer
		if (processHtml.getWriteTags() != 0 && getTableDepth() == 1) {
			cellWriter = writer;
			cellBuffer = new StringWriter();
			writer = new BufferedWriter(cellBuffer);
		}

	}

	/**
	 * Handles a character (ElementChar type ELEMENT_CHAR) type.
	 * 
	 * @param ec
	 *            the character element to process.
	 * @throws IOException
	 *             Any exception that occurred while writing the output.
	 */
	@Override
	public void visitChar(ElementChar ec) throws IOException {

		// Character close tags are written before any font change, so the font tag is never closed
		// inside them.
		writeCharCloseTags(ec);

		// Create the proper html <font> and </font> tags only when required.
		if (fontClosed || !ec.getFont().getName().equals(currentChar.getFont().getName())
				|| ec.getFontSize() != currentChar.getFontSize() || ec.getColor() != currentChar.getColor()
				|| ec.getUnderline() != currentChar.getUnderline()) {
			
			// Tags that closeTags reports while closing the open font are handed to writeCloseTags
			// once the new font tag is pushed.
			ListWrapper ofts = null;
			if (!fontClosed) {
				ofts = closeTags(5, false);
			}
			
			writer.write("<font size=\"" + toHtmlSizeLevel(ec.getFontSize()) + "\" face=\"" + 
				document.getHeader().getFontTable(ec.getFont().getName()).getName() +
				"\" color=\"");

			// A character with no color is written as black.
			if (ec.getColor() != null) {
				writer.write("#" + ec.getColor().resolveColor(document.getHeader().getColorMap(), null).getValue() + "\">");
			} else
				writer.write("#000000\">");

            pushTag(fontTag);

			if (ofts != null) {
				writeCloseTags(ofts);
			}
			
			// The next character reuses this font tag unless its name, size, color or underline
			// differs.
			fontClosed = false;
		}

		writeCharOpenTags(ec);

	}

	/**
	 * Handles a new paragraph (ElementPara type ELEMENT_PARA) type.
	 * 
	 * @param elementPara
	 *            the para element to process.
	 * @param elementChar
	 *            the first character element inside the paragraph.
	 * @throws IOException
	 *             Any exception that occurred while writing the output.
	 */
	@Override
	public void visitPara(ElementPara elementPara, ElementChar elementChar) throws IOException {
		// We don't generate empty paragraphs.
		if (elementPara.getLength() == 0)
			return;

		// Closes out the previous paragraph first. Empty paragraphs returned above, so currentPara
		// may be older than the one just before this.
		if (currentPara != null) {
			if (!fontClosed)
				closeTags(5, true);

			if (currentPara.getProps().getListInfo() != null) {
				closeTags(7, false);
				writer.write("</li>");

				// -1 closes every level of the previous list. When the same list continues, levels
				// above the new level are closed: for current level 2 and new level 0 the limit is
				// 0, so levels 2 and 1 close.
				int newListLvl = -1;
				if (elementPara.getProps().isList() && currentPara.getProps().getListInfo() != null && 
					  currentPara.getProps().getListInfo().getIndex() == elementPara.getProps().getListInfo().getIndex())
					newListLvl = elementPara.getProps().getListLevel();
				for (int lvl = currentPara.getProps().getListLevel(); lvl > newListLvl; lvl--) {
					// Each level closes with ol or ul according to that level's own ordered flag.
					if (document.getHeader().getListLevel(currentPara.getProps().getListInfo().getIndex(), lvl).isOrdered()) {
						closeTags(8, false);
						writer.write("</ol>");
					} else {
						closeTags(17, false);
						writer.write("</ul>");
					}
				}
			} else {
				closeTags(9, false);
				writer.write(this.defaultParagraphTag.text);
			}

			// CRLF separates paragraphs in the output.
			writer.write("\r\n");
		} // end if (currentPara != null)

		if (elementPara.getProps().getListInfo() != null) {
			// If this paragraph is a list continued (has the same list index and the same or a shallower level than
			// the current para) just put in a "li" for this new paragraph, otherwise we create a new list.
			if (currentPara != null && currentPara.getProps().getListInfo() != null &&  
				currentPara.getProps().getListInfo().getIndex() == elementPara.getProps().getListInfo().getIndex() &&
				currentPara.getProps().getListLevel() >= elementPara.getProps().getListLevel()) {
				writer.write("<li>");
				pushTag(listItemTag);
			} else {
				// Number formats 4, 5, 7 and 8 pick HTML list types a, i, A and I. Any other
				// format uses the default numbering.
				if (document.getHeader().getListLevel(elementPara.getProps().getListInfo().getIndex(), elementPara.getProps().getListLevel()).isOrdered()) {
					switch (document.getHeader().getListLevel(elementPara.getProps().getListInfo().getIndex(), elementPara.getProps().getListLevel()).getNumberFormat().getType()) {
					case 4:
						writer.write("<ol TYPE=\"a\"><li>");
						break;
					case 5:
						writer.write("<ol TYPE=\"i\"><li>");
						break;
					case 7:
						writer.write("<ol TYPE=\"A\"><li>");
						break;
					case 8:
						writer.write("<ol TYPE=\"I\"><li>");
						break;
					default:
						writer.write("<ol><li>");
						break;
					}
					// ol is pushed before li so that li is closed first.
					pushTag(orderedListTag);
					pushTag(listItemTag);

				} else {
					writer.write("<ul><li>");
					pushTag(unorderedListTag);
					pushTag(listItemTag);
				}
			}
		} else {
			// A non-list paragraph only pushes the default tag here; nothing is written.
			pushTag(defaultParagraphTag);
		}
		// Each new paragraph requires the font name and size be reset.
		fontClosed = true;

		// Alignment code 'c' wraps the paragraph in center.
		if (elementPara.getProps().getAlignment().getCode() == 'c') {
			writer.write("<center>");
			pushTag(centerTag);
		}

		currentPara = elementPara;

		atPageStart = true;
	}

}
