package net.evsavo.format.htm;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;

import net.evsavo.document.Document;
import net.evsavo.document.ElementList;
import net.evsavo.document.PageHeader;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.ElementWriter;
import net.evsavo.util.AssertException;
import net.evsavo.xmlreport.ProcessHtml;

/**
 * Writes out an htm file from a Evsavo document, using font tags for the character formatting.
 */
public class HtmlDocumentWriter extends HtmlOutputBuilder {
	/**
	 * True when a new font tag must be written before the next characters.
	 */
	private boolean fontTagPending = true;

	/**
	 * Constructor.
	 @param document The document we are generating.
	 @param out The stream we write the .htm to.
	 @param htmlProcessor The top level HtmlProcessor for the current execution.
	 * @throws java.io.IOException
	 * @throws net.evsavo.env.OutputLimitationException
	 * @throws net.evsavo.env.xml.TinyException
	 */
	public HtmlDocumentWriter(Document document, OutputStream out, ProcessHtml htmlProcessor) throws IOException, OutputLimitationException, TinyException {
		super(document, out, htmlProcessor);

		// This writer is built only for CSS type 1. The check runs before start(), so nothing is
		// written for any other type.
		AssertException._assert(htmlProcessor.getCssType() == 1);
		super.start();
	}

	/**
	 * Write out the body tag. Should be called once we have written the head and any other head related stuff out.
	 @param styleBuf StringBuilder to write through.
	 * @throws java.io.IOException
	 * @throws net.evsavo.env.OutputLimitationException
	 * @throws net.evsavo.env.xml.TinyException
	 */
	@Override
	protected void writeBodyOpen(StringBuilder styleBuf) throws IOException, OutputLimitationException, TinyException {
		super.writeBodyOpen(styleBuf);

		// Output headers and footers if user has selected that
		if (fullFile && processor.getHeadersFooters()) {
			// Only header 0 of the section is written, at the top of the body, and only for a full
			// file with headers and footers enabled.
			PageHeader header = document.getHeader().getSection().getHeader(0);
			ElementWriter hw = new ElementWriter(header.getBody(), this, null);
			hw.writeContent(true);
		}
	}

	/**
	 * Write out any additional attributes for body tag. Nothing should be writing to the writer in this method.
	 @param styleBuf StringBuilder to write through.
	 * @throws java.io.IOException
	 */
	@Override
	protected void writeBodyAttributes(StringBuilder styleBuf) throws IOException {
		// The bgcolor attribute is added only for a full file whose background is set.
		if (!fullFile || !document.getHeader().getBackground().isSet())
			return;

		styleBuf.append(" bgcolor=\"#" + document.getHeader().getBackground().getColorBackground().getRgbColor().getValue());
		styleBuf.append("\"");
	}

	/**
	 * Write out the prefix (basefont tag) for body tag.
	 @param styleBuf StringBuilder to write through.
	 * @throws java.io.IOException
	 */
	@Override
	protected void writeBodyPrefix(StringBuilder styleBuf) throws IOException {
		// The basefont face comes from the document's default character font.
		styleBuf.append("<basefont size=\"2\" face=\"" + document.getHeader().getFont(document.getHeader().getCharProps().getFont().getAscii().getValue()).getName() + "\">\r\n");
	}

	/**
	 * Based on the cell, generate the correct html representation (td). Will add the close TD tag as the current tag.
	 @param cell The current cell we are writing out.
	 * @throws java.io.IOException
	 */
	@Override
	public void writeCell(ElementCell cell) throws IOException {
		// A cell covered by a vertical merge writes nothing. Its parent's rowspan spans it.
		if (cell.getVertMergeParent() != null) {
			return;
		}

		// Write the tag.
		writer.write("\r\n");
		StringBuffer buf = new StringBuffer("<td ");
		// For width type 'p' the value is divided by 50 to give a percent, so 2500 gives "50%".
		if (cell.getProps().getWidth().getType().getValue() == 'p') {
			buf.append("width=\"" + cell.getProps().getWidth().getWidth().getValue() / 50 + "%\" ");
		} else {
			// Any other width type is converted from twips to pixels at the output DPI.
			buf.append("width=\"" + HtmlUnits.scaleTwips(cell.getProps().getWidth().getWidthTwips(), dpi) + "\" ");
		}
		// scaleTwips returns 0 only for a zero height, so a row with no height set gets no height
		// attribute.
		if (HtmlUnits.scaleTwips(currentRow.getProps().getHeight().getValue(), dpi) != 0)
			buf.append("height=\"" + HtmlUnits.scaleTwips(currentRow.getProps().getHeight().getValue(), dpi) + "\" ");
		if (cell.getNumHorzMerge() != 1) {
			buf.append(" colspan=\"" + cell.getNumHorzMerge() + "\"");
		}
		if (cell.getNumVertMerged() > 0) {
			buf.append(" rowspan=\"" + cell.getNumVertMerged() + "\"");
		}
		// A vertical alignment other than t, c or b leaves valign empty.
		buf.append(" valign=\"");
		switch (cell.getProps().getVerticalAlignment().getValue()) {
			case 't':
				buf.append("top");
				break;
			case 'c':
				buf.append("middle");
				break;
			case 'b':
				buf.append("bottom");
				break;
		}
		buf.append("\">");

		// The pushed tag is what closes this td later.
		pushTag(cellTag);
		writer.write(buf.toString());

		// An empty cell still gets one character.
		nbspPending = true;		// cell always needs at least one char

		// Cell content goes into cellStringWriter until the writer is switched back. The outer
		// writer is kept in cellWriter.
		if (processor.getWriteTags() != 0 && getHtmlType() == 1) {
			// write the cell contents into a temporary string writer
			cellWriter = writer;
			cellStringWriter = new StringWriter();
			writer = new BufferedWriter(cellStringWriter);
		}
	}

	/**
	 * Based on the <i>ElementChar</i>, write out the corresponding HTML.
	 @param ec The <i>ElementChar</i> we are writing out.
	 * @throws java.io.IOException
	 */
	@Override
	public void writeChars(ElementChar ec) throws IOException {
		// close off any current char attributes
		writeCharFormatClose(ec);

		// A new font tag is needed after a paragraph start, or when face, size, foreground or
		// background differs from the previous character.
		if (fontTagPending || !ec.getFont().getAscii().getValue().equals(previousChar.getFont().getAscii().getValue()) ||
				ec.getFontSizeByRegion(0).getValue() != previousChar.getFontSizeByRegion(0).getValue() ||
				ec.getForeColor() != previousChar.getForeColor() || ec.getBackColor() != previousChar.getBackColor()) {

			ElementList toclose = null;
			// Tags popped above the open font tag are handed to writeClosingTags once the new font
			// tag is pushed.
			if (!fontTagPending)
				toclose = popTagsTo(5, false);// close the old font and reopen the new one.

			writer.write("<font size=\"" + sizeBucket(ec.getFontSizeByRegion(0).getValue()) + "\" face=\"" + document.getHeader().getFont(ec.getFont().getAscii().getValue()).getName() + "\" color=\"");
			// An unset foreground colour is written as black.
			if (ec.getForeColor().isSet())
				writer.write("#" + ec.getForeColor().getRgbColor().getValue() + "\">");
			else
				writer.write("#000000\">");
			pushTag(fontTag);

			if (toclose != null) {
				writeClosingTags(toclose);
			}

			// Later characters with the same formatting reuse this tag.
			fontTagPending = false;
		}

		writeCharFormatOpen(ec);
	}

	/**
	 * Based on the <i>ElementPara</i>, write out the corresponding HTML.
	 @param epara The ElementPara we are writing out.
	 @param ec The <i>ElementChar</i> to use as default char formatting.
	 * @throws java.io.IOException
	 */
	@Override
	public void writeParagraph(ElementPara epara, ElementChar ec) throws IOException {
		// Don't write out an empty paragraph
		if (epara.getTextHeight() == 0)
			return;

		// See if anything current is open that needs to be closed.
		if (currentPara != null) {
			// Outside tables, an empty previous paragraph gets &nbsp; so it is not dropped.
			if (nbspPending && tableDepth == 0)
				writer.write("&nbsp;");
			// A font tag is open only when fontTagPending is false.
			if (!fontTagPending)
				popTagsTo(5, true);

			if (currentPara.getListIndex().isSet()) {
				popTagsTo(7, false);
				writer.write("</li>");

				// In the same list, current level 3 and new level 1 give stopListLevel 1, so levels
				// 3 and 2 are closed. Otherwise -1 closes every level down to 0.
				int stopListLevel = -1;
				if (epara.getListIndex().getValue() != -1 && currentPara.getListIndex().getValue() == epara.getListIndex().getValue())
					stopListLevel = epara.getListLevel().getValue();
				for (int i = currentPara.getListLevel().getValue(); i > stopListLevel; i--) {
					// The close tag follows each level's own list type: ol for numbered, ul for
					// bullets.
					if (document.getHeader().getSubListByIndex(currentPara.getListIndex().getValue(), i).isNumbers()) {
						popTagsTo(8, false);
						writer.write("</ol>");
					} else {
						popTagsTo(17, false);
						writer.write("</ul>");
					}
				}
			} else {
				popTagsTo(9, false);
				writer.write(currentParagraphTag.endTag);
			}
			writer.write("\r\n");
		}

		if (epara.getListIndex().isSet()) {
			// The same list at the same or a shallower level continues with a new li instead of opening a list.
			if (currentPara != null && currentPara.getListIndex().isSet() &&
					currentPara.getListIndex().getValue() == epara.getListIndex().getValue() &&
					currentPara.getListLevel().getValue() >= epara.getListLevel().getValue()) {
				writer.write("<li>");
				pushTag(listItemTag);
			} else {
				if (document.getHeader().getSubListByIndex(epara.getListIndex().getValue(), epara.getListLevel().getValue()).isNumbers()) {
					// Formats 4, 5, 7 and 8 give types a, i, A and I. Any other format writes a
					// plain ol.
					switch (document.getHeader().getSubListByIndex(epara.getListIndex().getValue(), epara.getListLevel().getValue()).getNumFmt().getValue()) {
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
					// The list tag is pushed under the li tag, so the li is popped first.
					pushTag(orderedListTag);
				} else {
					writer.write("<ul><li>");
					pushTag(unorderedListTag);
				}
				pushTag(listItemTag);
			}
		} else
			pushTag(currentParagraphTag);
		// Each paragraph forces a new font tag before its first characters.
		fontTagPending = true;

		// Only centre alignment writes a tag here.
		if (epara.getProps().getAlignment().getValue() == 'c') {
			writer.write("<center>");
			pushTag(centerTag);
		}
		currentPara = epara;
		nbspPending = true;
	}
}
