package net.evsavo.format.htm;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;

import net.evsavo.document.Document;
import net.evsavo.document.ElementDeque;
import net.evsavo.document.PageHeader;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.ElementWalker;
import net.evsavo.util.AssertException;
import net.evsavo.xmlreport.ProcessHtml;

/*
 * This class writes html in document format (vs. just CSS viewer).
 */

public class HtmlDocumentWriter extends HtmlWriter {
    // true while no font tag is open
    private boolean fontClosed = true;

    /**
     * The document writer is only used with CSS type 1, which the assertion below enforces.
     */
    public HtmlDocumentWriter(Document doc, OutputStream os, ProcessHtml process)
            throws IOException, OutputLimitationException {
        super(doc, os, process);
        AssertException._assert(process.getCssType() == 1);

        // initialize runs here, after this class's field initializers, not during the superclass
        // constructor.
        super.initialize();
    }

    /**
     * Write out the header text for the current (sub)section if there is any.
     *
     * @param html File the header/footers are being written to.
     * @throws IOException thrown if we have trouble writing to the file.
     * @throws OutputLimitationException
     *          Thrown if there is an output limitation such as
     *          the software has expired or the functionality used is not in the license.
     */
    @Override
    protected void writeHeaderAndFooter(StringBuilder html)
            throws IOException, OutputLimitationException {
        super.writeHeaderAndFooter(html);

        // Only the first page gets the body of header 0 of the section, and only when headers and
        // footers are enabled.
        if (firstPage && processHtml.getHeadersFooters()) {
            PageHeader hed = document.getHeader().getSection().getHeader(0);
            new ElementWalker(hed.getBody(), this, null).walk();
        }
    }

    /**
     * Append the background color of our page to the body tag.
     *
     * @throws IOException thrown if we have trouble writing to the file.
     */
    @Override
    protected void appendBackground(StringBuilder html)
            throws IOException {
        // The page background goes on the body tag only for the first page and only when set.
        if (firstPage && document.getHeader().getBackground().isSet()) {
            html.append(" bgcolor=\"#" + document.getHeader().getBackground().getColorBackground().getRgbColor().getValue());
            html.append("\"");
        }
    }

    /**
     * Append the basefont tag.
     *
     * @throws IOException thrown if we have trouble writing to the file.
     */
    @Override
    protected void appendBaseFont(StringBuilder html)
            throws IOException {
        // basefont size is always 2; the face comes from the ASCII font of the document's default
        // character properties.
        html.append("<basefont size=\"2\" face=\""
                + document.getHeader().getFont(document.getHeader().getCharProps().getFont().getAscii().getValue()).getName() + "\">\r\n");
    }

    /**
     * Add the given cell to the html.
     *
     * @param cell Cell to be added to the html.
     * @throws IOException Thrown if we have problems writing the table to the file.
     */
    @Override
    public void writeCell(ElementCell cell)
            throws IOException {
        if (cell.getVertMergeParent() != null)
            return; // if this is a vertical merge and not the parent, ignore it!

        out.write("\r\n");

        StringBuffer s = new StringBuffer();
        // A percent width is divided by 50 with integer truncation: 2500 gives 50%, 49 gives 0%.
        s.append("<td ");
        // 'p' is a percentage width in fiftieths of a percent
        if (cell.getProps().getWidth().getType().getValue() == 'p')
            s.append("width=\"" + (cell.getProps().getWidth().getWidth().getValue() / 50) + "%\" ");
        else
            s.append("width=\"" + toPixels(cell.getProps().getWidth().getWidthTwips()) + "\" ");

        // The height attribute is left out when the row height comes to 0 pixels.
        if (toPixels(currentRow.getProps().getHeight().getValue()) != 0)
            s.append("height=\"").append(toPixels(currentRow.getProps().getHeight().getValue())).append("\" ");

        // colspan is only written when the cell spans other than exactly one column.
        if (cell.getNumHorzMerge() != 1)
            s.append(" colspan=\"" + cell.getNumHorzMerge() + "\"");

        if (cell.getNumVertMerged() > 0)
            s.append(" rowspan=\"" + cell.getNumVertMerged() + "\"");

        s.append(" valign=\"");
        // An alignment other than t, c or b leaves valign="" empty.
        switch (cell.getProps().getVerticalAlignment().getValue()) {
            case 't':
                s.append("top");
                break;
            case 'c':
                s.append("middle");
                break;
            case 'b':
                s.append("bottom");
                break;
        }

        s.append("\">");

// close off current level and open level for cell
        pushTag(cellTag);
        out.write(s.toString());

// set a flag so we know we are in a new cell
        atBlockStart = true;

        // when tags are written, buffer the contents of the cell
        if (processHtml.getWriteTags() != 0 && getTagMode() == 1) {
            // savedOut keeps the current writer; until it is put back, cell content goes to
            // tagBuffer.
            savedOut = out;
            tagBuffer = new StringWriter();
            // BufferedWriter holds text until flushed, so tagBuffer may lag behind what was
            // written.
            out = new BufferedWriter(tagBuffer);
        }
    }

    /**
     * Write the given ElementChar to the html.
     *
     * @param e Element to be written to the html.
     * @throws IOException Thrown if we have problems writing to the file.
     */
    @Override
    public void writeChar(ElementChar e)
            throws IOException {
        prepareChar(e);

        // if the font has changed, we make the change tag.
        if (fontClosed ||
                !e.getFont().getAscii().getValue().equals(lastChar.getFont().getAscii().getValue())
                || e.getFontSizeByRegion(0).getValue() != lastChar.getFontSizeByRegion(0).getValue()
                || e.getForeColor() != lastChar.getForeColor()
                || e.getBackColor() != lastChar.getBackColor()) {
            ElementDeque rit = null;        // saved out-of-sequence object
            if (!fontClosed) {
// close the open font first
                rit = closeTag(5, false);
            }
// now the font
            out.write("<font size=\"" + toHtmlFontSize(e.getFontSizeByRegion(0).getValue())
                    + "\" face=\"" + document.getHeader().getFont(e.getFont().getAscii().getValue()).getName()
                    + "\" color=\"");
            // With no foreground color set, black is written.
            if (e.getForeColor().isSet())
                out.write("#" + e.getForeColor().getRgbColor().getValue() + "\">");
            else
                out.write("#000000\">");

            pushTag(fontTag);

            if (rit != null)
                pushTag(rit);

            fontClosed = false;
        }

        writeCharText(e);
    }

    /**
     * Write the start of a paragraph in the html.
     *
     * @param para Paragraph to be written to the html.
     * @param newSection Not used by this writer.
     * @throws IOException Thrown if we have problems writing to the file.
     */
    @Override
    public void writePara(ElementPara para, ElementChar newSection)
            throws IOException {
        // Paragraphs with no text height write nothing and do not become prevPara.
        if (para.getTextHeight() == 0)
            return;

        // The previous paragraph is only closed here, when the next one starts.
        if (prevPara != null) {
            // An empty block gets &nbsp; so it still takes up a line.
            if (atBlockStart && charsWritten == 0)
                out.write("&nbsp;");

            if (!fontClosed)
                closeTag(5, true);

// if the last para is a list, close it out
            if (prevPara.getListIndex().isSet()) {
                closeTag(7, false);
                out.write("</li>");
                // stay open down to the new level if it continues the same list
                int stopLevel = -1;
                // An index of -1 on the new para never counts as the same list.
                if ((para.getListIndex().getValue() != -1) && (prevPara.getListIndex().getValue() == para.getListIndex().getValue()))
                    stopLevel = para.getListLevel().getValue();
                for (int listLevel = prevPara.getListLevel().getValue(); listLevel > stopLevel; listLevel--) {
                    if (document.getHeader().getSubListByIndex(prevPara.getListIndex().getValue(), listLevel).isNumbers()) {
                        closeTag(8, false);
                        out.write("</ol>");
                    } else {
                        closeTag(17, false);
                        out.write("</ul>");
                    }
                }
            } else {
                closeTag(9, false);
                out.write(paraTag.endTag);
            }
            out.write("\r\n");
        }

        // Same list at the same or a shallower level only needs another <li>; anything else opens a new list.
        if (para.getListIndex().isSet()) {
// if got <li>, then still in same list; else a new one
            if ((prevPara != null) && prevPara.getListIndex().isSet() &&
                    (prevPara.getListIndex().getValue() == para.getListIndex().getValue()) &&
                    (prevPara.getListLevel().getValue() >= para.getListLevel().getValue())) {
                out.write("<li>");            // in between list of same type
                pushTag(listItemTag);
            } else {
                if (document.getHeader().getSubListByIndex(para.getListIndex().getValue(), para.getListLevel().getValue()).isNumbers()) {
                    switch (document.getHeader().getSubListByIndex(para.getListIndex().getValue(), para.getListLevel().getValue()).getNumFmt().getValue()) {
                        case 4:
                            out.write("<ol TYPE=\"a\"><li>");
                            break;
                        case 5:
                            out.write("<ol TYPE=\"i\"><li>");
                            break;
                        case 7:
                            out.write("<ol TYPE=\"A\"><li>");
                            break;
                        case 8:
                            out.write("<ol TYPE=\"I\"><li>");
                            break;
                        default:
                            out.write("<ol><li>");
                            break;
                    }
                    pushTag(orderedListTag);
                } else {
                    out.write("<ul><li>");
                    pushTag(unorderedListTag);
                }
                // The list tag is pushed before the item tag, so closeTag(7) and then 8 or 17
                // unwind them in reverse.
                pushTag(listItemTag);
            }
        } else {
            pushTag(paraTag);
        }
        // Each para starts with no font open, so its first char opens one.
        fontClosed = true;

// other basic para props
        if (para.getProps().getAlignment().getValue() == 'c') {
            out.write("<center>");
            pushTag(centerTag);
        }
        // prevPara is only set after the paragraph is opened; the next call uses it to close this
        // one.
        prevPara = para;
// set flag that we are at beginning of para so we need a &nbsp; if nothing else in para
        atBlockStart = true;
    }

}
