package net.evsavo.format.htm;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;

import net.evsavo.document.DequeList;
import net.evsavo.document.Document;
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
 * Convert document to HTML.
 */
public class HtmlWriter extends HtmlOutputBuilder {
    /**
     * True from the start of each paragraph until visitChar writes its first font tag. While true,
     * a new font tag is always written and no earlier tags are closed or reopened.
     */
    private boolean _assert = true;    // does this point at the first inserted char?

    /**
     * Creates the writer.
     *
     * @param doc documemt object for output (positon should be set to start).
     * @param os stream object for output.
     * @param processor Evsavo configuarion record.
     * @throws IOException on write error.
     */
    public HtmlWriter(final Document doc, final OutputStream os, final ProcessHtml processor) throws IOException, OutputLimitationException, TinyException {
        super(doc, os, processor);
        // This writer needs a CSS type of 1. start() is called only after this check and after the
        // superclass has been built.
        AssertException._assert(processor.getCssType() == 1);

        super.start();
    }

    @Override
    protected void writeBodyOpen(StringBuilder buf) throws IOException, OutputLimitationException, TinyException {
        super.writeBodyOpen(buf);

        // A header is written only for a full file with headers/footers enabled, and only header 0
        // of the section, after the superclass has opened the body.
        if (fullFile && (this.processor.getHeadersFooters())) {
            final PageHeader hdr = document.getHeader().getSection().getHeader(0);
            ElementWriter ew = new ElementWriter(hdr.getBody(), this, null);
            ew.writeBody(true);
        }
    }

    @Override
    protected void writeBodyAttributes(StringBuilder buf) throws IOException {
        if (fullFile && (document.getHeader().getBackground().isSet())) {
            // The colour value goes after a '#', so it must be bare hex digits. The closing quote
            // follows on the next line.
            buf.append(" bgcolor=\"#" + document.getHeader().getBackground().getColorBackground().getRgbColor().getValue());
            buf.append("\"");
        }
    }

    @Override
    protected void writeExtraBody(StringBuilder buf) throws IOException {
        // The base font size is fixed at 2. The face is the name of the document's default ASCII
        // font.
        buf.append("<basefont size=\"2\" face=\"" + document.getHeader().getFont(document.getHeader().getCharProps().getFont().getAscii().getValue()).getName() + "\">\r\n");
    }

    @Override
    public void visitCell(final ElementCell ele) throws IOException {
        // A cell merged into the one above it emits no td at all; the parent cell covers it
        // through its rowspan.
        if (ele.getVertMergeParent() != null)
            return;                    // don't write out anything here

        writer.write("\r\n");

        StringBuffer pre = new StringBuffer("<td ");
        // For width type 'p' the value is divided by 50 with integer division, e.g. 5000 gives
        // 100% and 2525 gives 50%. Any other type is written in pixels.
        if (ele.getProps().getWidth().getType().getValue() == 'p')
            pre.append("width=\"" + (ele.getProps().getWidth().getWidth().getValue() / 50) + "%\" ");
        else
            pre.append("width=\"" + toPixels(ele.getProps().getWidth().getWidthTwips()) + "\" ");
        // A row height that converts to 0 pixels writes no height attribute.
        if (toPixels(currentRow.getProps().getHeight().getValue()) != 0)
            pre.append("height=\"").append(toPixels(currentRow.getProps().getHeight().getValue())).append("\" ");
        // colspan is written only when the merge count differs from 1.
        if (ele.getNumHorzMerge() != 1)
            pre.append(" colspan=\"" + ele.getNumHorzMerge() + "\"");
        if (ele.getNumVertMerged() > 0)
            pre.append(" rowspan=\"" + ele.getNumVertMerged() + "\"");

        pre.append(" valign=\"");
        // An alignment other than 't', 'c' or 'b' leaves the attribute as valign="".
        switch (ele.getProps().getVerticalAlignment().getValue()) {
            case 't':
                pre.append("top");
                break;
            case 'c':
                pre.append("middle");
                break;
            case 'b':
                pre.append("bottom");
                break;
        }
        pre.append("\">");

        openTag(cellTag);
        writer.write(pre.toString());

        pendingNbsp = true;

        // cells of a top level table written with tags are buffered so they can be adjusted afterwards.
        if ((processor.getWriteTags() != 0) && (tableDepth() == 1)) {
            // The current writer is kept in cellWriter so output can go back to it. Until then
            // everything written for this cell lands in cellBuffer.
            cellWriter = writer;
            cellBuffer = new StringWriter();
            writer = new BufferedWriter(cellBuffer);
        }
    }

    @Override
    public void visitChar(final ElementChar ele) throws IOException {
        // Character formatting from the previous run is closed before deciding whether a new font
        // tag is needed.
        writeCharFormatClose(ele);

        // The open font tag is kept when the font name, the size in region 0 and both colour
        // objects match the current char. Colours are compared by reference.
        if ((!_assert)
                && (ele.getFont().getAscii().getValue().equals(currentChar.getFont().getAscii().getValue()))
                && (ele.getFontSizeByRegion(0).getValue() == currentChar.getFontSizeByRegion(0).getValue())
                && (ele.getForeColor() == currentChar.getForeColor())
                && (ele.getBackColor() == currentChar.getBackColor())) {
        } else {
            // close the open font tags and reopen the nested ones after the new font tag.
            DequeList startTags = null;
            // The tags closed here come back as a list and are reopened after the new font tag,
            // which keeps them nested inside it.
            if (!_assert)
                startTags = closeTags(5, false);

            writer.write("<font size=\"" + htmlFontSize(ele.getFontSizeByRegion(0).getValue()) + "\" face=\"" + document.getHeader().getFont(ele.getFont().getAscii().getValue()).getName() + "\" color=\"");
            // An unset foreground colour is written as black.
            if (ele.getForeColor().isSet())
                writer.write(("#" + ele.getForeColor().getRgbColor().getValue()) + "\">");
            else
                writer.write("#000000\">");
            openTag(fontTag);

            if (startTags != null)
                writeTags(startTags);

            _assert = false;
        }

        // put out any attributes, new and old.
        writeCharFormatOpen(ele);
    }

    @Override
    public void visitParaChar(final ElementPara ele, final ElementChar ele2) throws IOException {
        // A paragraph with zero text height writes nothing and does not become currentPara, so the
        // previous paragraph stays open.
        if (ele.getNaturalHeight() == 0)
            return;                // we write out no paragraphs w/o real text.

        if (currentPara != null) {
            // &nbsp; at the end of every para that is not contained in a table
            if (pendingNbsp && (tableDepth == 0))
                writer.write("&nbsp;");

            // Character tags are closed only if a font tag was written in this paragraph.
            if (!_assert)
                closeTags(5, true);
            if (currentPara.getListIndex().isSet()) {
                // close list item tag first.
                closeTags(7, false);

                // close the lists nested deeper than the new para; its own level stays open and gets a new li tag.
                int level = -1;
                // For a different list or a non-list paragraph, level stays -1, so every level
                // from the current one down to 0 is closed.
                if ((ele.getListIndex().getValue() != -1) && (currentPara.getListIndex().getValue() == ele.getListIndex().getValue()))
                    level = ele.getListLevel().getValue();
                for (int depth = currentPara.getListLevel().getValue(); depth > level; depth--) {
                    // Each level's own sublist decides whether it closes with </ol> or </ul>.
                    if (document.getHeader().getSubListByIndex(currentPara.getListIndex().getValue(), depth).isNumbers()) {
                        closeTags(8, false);
                    } else {
                        closeTags(17, false);
                    }
                }
            } else {
                closeTags(9, false);
                writer.write(defaultParagraphTag.closeTag);
            }

            writer.write("\r\n");
        }

        if (ele.getListIndex().isSet()) {
            // The same list at the same or a shallower level continues with a bare <li>; any other
            // change opens a new list element.
            if ((currentPara != null)
                    && (currentPara.getListIndex().isSet())
                    && (currentPara.getListIndex().getValue() == ele.getListIndex().getValue())
                    && (currentPara.getListLevel().getValue() >= ele.getListLevel().getValue())) {
                // still in the same list, at the same or a shallower level - we do <li>.
                writer.write("<li>");
                openTag(listItemTag);
            } else if (document.getHeader().getSubListByIndex(ele.getListIndex().getValue(), ele.getListLevel().getValue()).isNumbers()) {
                // Number formats 4, 5, 7 and 8 give list types a, i, A and I. Every other format
                // gives a plain <ol>.
                switch (document.getHeader().getSubListByIndex(ele.getListIndex().getValue(), ele.getListLevel().getValue()).getNumFmt().getValue()) {
                    case 4:
                        writer.write("<ol TYPE=\"a\">");
                        writer.write("<li>");
                        break;
                    case 5:
                        writer.write("<ol TYPE=\"i\">");
                        writer.write("<li>");
                        break;
                    case 7:
                        writer.write("<ol TYPE=\"A\">");
                        writer.write("<li>");
                        break;
                    case 8:
                        writer.write("<ol TYPE=\"I\">");
                        writer.write("<li>");
                        break;
                    default:
                        writer.write("<ol>");
                        writer.write("<li>");
                        break;
                }
                openTag(orderedListTag);
                openTag(listItemTag);
            } else {
                writer.write("<ul>");
                writer.write("<li>");
                openTag(unorderedListTag);
                openTag(listItemTag);
            }
        } else {
            openTag(defaultParagraphTag);
        }

        // Makes the first character of the new paragraph open a fresh font tag.
        _assert = true;

        // Only centre alignment is written, as a <center> element; other alignments produce no
        // markup.
        if (ele.getProps().getAlignment().getValue() == 'c') {
            writer.write("<center>");
            openTag(centerTag);
        }

        // Remember this line's para so we know how things compare next line.
        currentPara = ele;

        pendingNbsp = true;
    }
}
