/*
 * Writes a document as HTML with presentational markup: font tags, a bgcolor body attribute,
 * basefont, center, and table cells sized in pixels. It works as a visitor: DocumentWalker calls
 * visitPara, visitChar and visitCell, which write to the inherited writer. The needsFontTag flag
 * is shared between visitPara, which sets it for each new paragraph, and visitChar, which writes a
 * font tag and clears the flag. After that, a character run writes a new font tag only when its
 * font name, size, color or highlight differs from prevChar. visitPara first closes the previous
 * paragraph or list levels and only then opens the new one.
 */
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
import net.evsavo.format.DocumentWalker;
import net.evsavo.format.TemplateParseException;
import net.evsavo.util.AssertException;
import net.evsavo.xmlreport.ProcessHtml;

/**
 * Builds the output HTM file.<br/>
 */
public class HtmOutputBuilder extends BaseOutputBuilder {
    /**
     * True at start and after each paragraph opens. While it is true, visitChar writes a font tag
     * unconditionally; once it is false, visitPara knows a font tag was opened in the previous
     * paragraph.
     */
    private boolean needsFontTag = true;

    public HtmOutputBuilder(Document doc, OutputStream os, ProcessHtml process) throws IOException, OutputLimitationException, TinyException, TemplateParseException {
        super(doc, os, process);
        // The process must have CSS type 1, and this is checked before the base class initialize
        // step runs.
        AssertException._assert(process.getCssType() == 1);
        super.initialize();
    }

    @Override
    protected void writeHeader(StringBuilder bldr) throws IOException, OutputLimitationException, TinyException, TemplateParseException {
        super.writeHeader(bldr);

        // Only the first page header (index 0) is walked. This builder is the visitor, so the
        // header content passes through the same visit methods as the body.
        if (writeHeaders && getProcess().getHeadersFooters()) {
            PageHeader header = document.getHeader().getPageHeaders().getPageHeader(0);
            DocumentWalker walker = new DocumentWalker(header.getContent(), this, null);
            walker.walk(true);
        }
    }

    @Override
    protected void writeBodyAttributes(StringBuilder bldr) throws IOException {
        if (writeHeaders && document.getHeader().getBackground() != null) {
            // The background is resolved against the document theme, and its value is written
            // after '#'.
            bldr.append(" bgcolor=\"#" + document.getHeader().getBackground().resolveBackground(document.getHeader().getTheme()).getValue());
            bldr.append("\"");
        }
    }


    @Override
    protected void writeFontBase(StringBuilder bldr) throws IOException {
        // The basefont size is fixed at 2. The face is the font table entry for the default
        // character's font.
        bldr.append("<basefont size=\"2\" face=\"" + document.getHeader().getFontEntry(document.getHeader().getDefaultChar().getFont().getName()).getFaceName() + "\">\r\n");
    }


    @Override
    public void visitCell(ElementCell elem) throws IOException {
        // A merged cell writes nothing at all: no td, no style element, and inCell is not set.
        if (elem.getMerge() != null)
            return;  // cells with a merge set are not written

        writer.write("\r\n");

        // The td attributes are built here and written only after the cellStyle element. For 'p'
        // widths, a value of 5000 gives 5000 / 50 = 100%.
        final StringBuffer rtn = new StringBuffer("<td ");

        // 'p' widths are given in fiftieths of a percent
        if (elem.getCellProps().getPreferredWidth().getUnit() == 'p')
            rtn.append("width=\"" + ((elem.getCellProps().getPreferredWidth().getValue().intValue() / 50)) + '%' + "\" ");
        else
            rtn.append("width=\"" + UnitConverter.twipsToPixels(elem.getCellProps().getWidth(), screenDpi) + "\" ");
        // twipsToPixels returns 0 only for 0 twips, so the height is left out only when the row
        // height is 0. Example: 300 twips at 96 dpi gives (28800 + 720) / 1440 = 20 pixels.
        if (UnitConverter.twipsToPixels(currentRow.getHeight().getValue(), screenDpi) != 0)
            rtn.append("height=\"").append(UnitConverter.twipsToPixels(currentRow.getHeight().getValue(), screenDpi)).append("\" ");

        // colspan is written only when it is not 1, and rowspan only when it is positive.
        if (elem.getColSpan() != 1)
            rtn.append(" colspan=\"" + elem.getColSpan() + "\"");

        if (elem.getRowSpan() > 0)
            rtn.append(" rowspan=\"" + elem.getRowSpan() + "\"");

        // A vertical alignment code other than 't', 'c' or 'b' leaves valign with an empty value.
        rtn.append(" valign=\"");
        switch (elem.getCellProps().getVerticalAlign().getCode()) {
            case 't':
                rtn.append("top");
                break;
            case 'c':
                rtn.append("middle");
                break;
            case 'b':
                rtn.append("bottom");
                break;
        }
        rtn.append("\">");
        writeElement(cellStyle);
        writer.write(rtn.toString());
        inCell = true;

        // When tags are written for report type 1, later cell output goes into stringWriter, and
        // the original writer is kept in savedWriter. Because the new writer is a BufferedWriter,
        // text reaches stringWriter only when it is flushed.
        if (process.getWriteTags() != 0 && getReportType() == 1) {
            savedWriter = writer;
            stringWriter = new StringWriter();
            writer = new BufferedWriter(stringWriter);
        }
    }


    @Override
    public void visitChar(ElementChar elem) throws IOException {
        beginChar(elem);

        // beginChar and endChar bracket the whole method, whether or not a new font tag is
        // written.
        if (needsFontTag || !elem.getFont().getName().equals(prevChar.getFont().getName()) || (elem.getSize() != prevChar.getSize())
                || (elem.getColor() != prevChar.getColor()) || (elem.getHighlight() != prevChar.getHighlight())) {
            ListWrapper tags;
            // Tags from tagsFor(5, false) are collected only when a font tag is already open in
            // this paragraph, and they are written after the new font tag.
            if (!needsFontTag)
                tags = tagsFor(5, false);
            else
                tags = null;

            // The size goes through fontSize and the face through the font table. A null color
            // falls back to #000000.
            writer.write("<font size=\"" + fontSize(elem.getSize()) + "\" face=\"" + document.getHeader().getFontEntry(elem.getFont().getName()).getFaceName() + "\" color=\"");
            if (elem.getColor() != null)
                writer.write("#" + elem.getColor().resolve(document.getHeader().getTheme(), null).getValue() + "\">");
            else
                writer.write("#000000\">");
            writeElement(charCloseTag);
            if (tags != null)
                writeElements(tags);

            needsFontTag = false;
        }

        endChar(elem);
    }

    @Override
    public void visitPara(ElementPara elem, ElementChar charElement) throws IOException {
        // An empty paragraph writes nothing and leaves lastPara and needsFontTag unchanged, so the
        // next non-empty paragraph closes the one before it.
        if (elem.getLength() == 0)
            return;

        // The first paragraph has nothing to close.
        if (lastPara != null) {
            // The result of tagsFor(5, true) is not used here; the call happens only if a font tag
            // was written in the previous paragraph.
            if (!needsFontTag) {
                tagsFor(5, true);
            }

            if (lastPara.getProps().getList() != null) {
                tagsFor(7, false);
                writer.write("</li>");

                int endLevel = -1;
                // Within the same list, levels deeper than this paragraph's level are closed;
                // otherwise endLevel -1 closes every level down to 0. Example: previous
                // level 2, this level 0 in the same list gives endLevel 0, so levels 2 and 1 are
                // closed.
                if (elem.getProps().isInList() && (lastPara.getProps().getList() != null) && (lastPara.getProps().getList().getId() == elem.getProps().getList().getId()))
                    endLevel = elem.getProps().getLevel();

                // Closes one list per level, choosing </ol> or </ul> from each level's own list
                // format.
                for (int levelOn = lastPara.getProps().getLevel(); levelOn > endLevel; levelOn--) {
                    boolean ordered = document.getHeader().getListFormat(lastPara.getProps().getList().getId(), levelOn).isOrdered();
                    if (ordered) {
                        tagsFor(8, false);
                        writer.write("</ol>");
                    }
                    else {
                        tagsFor(17, false);
                        writer.write("</ul>");
                    }
                }

            }
            else {
                // A previous paragraph outside any list is closed with the end tag of paraTag.
                tagsFor(9, false);
                writer.write(paraTag.endTag);
            }
            writer.write("\r\n");
        }


        if (elem.getProps().getList() != null) {
            // Same list at the same or a shallower level continues with a new <li> only; any
            // other change opens a new list.
            if ((lastPara != null) && (lastPara.getProps().getList() != null) && (lastPara.getProps().getList().getId() == elem.getProps().getList().getId()) && (lastPara.getProps().getLevel() >= elem.getProps().getLevel())) {
                writer.write("<li>");
                writeElement(listItemTag);
            }
            else {
                // Number format types 4, 7, 5 and 8 select TYPE a, A, i and I. Any other ordered
                // type writes a plain <ol>.
                boolean ordered = document.getHeader().getListFormat(elem.getProps().getList().getId(), elem.getProps().getLevel()).isOrdered();
                if (ordered) {
                    switch (document.getHeader().getListFormat(elem.getProps().getList().getId(), elem.getProps().getLevel()).getNumberFormat().getType()) {
                        case 4:
                            writer.write("<ol TYPE=\"a\"><li>");
                            break;
                        case 7:
                            writer.write("<ol TYPE=\"A\"><li>");
                            break;
                        case 5:
                            writer.write("<ol TYPE=\"i\"><li>");
                            break;
                        case 8:
                            writer.write("<ol TYPE=\"I\"><li>");
                            break;
                        default:
                            writer.write("<ol><li>");
                            break;
                    }
                    writeElement(orderedListTag);
                    writeElement(listItemTag);
                }
                else {
                    writer.write("<ul><li>");
                    writeElement(unorderedListTag);
                    writeElement(listItemTag);
                }
            }
        }
        else
            writeElement(paraTag);
        // Resetting the flag here makes the first character run of this paragraph write a fresh
        // font tag.
        needsFontTag = true;

        // Only alignment code 'c' adds <center>; other alignments add no markup here.
        if (elem.getProps().getAlignment().getCode() == 'c') {
            writer.write("<center>");
            writeElement(centerTag);
        }

        // lastPara is kept so the next call can close this paragraph. inCell is also set true
        // here.
        lastPara = elem;
        inCell = true;
    }

}
