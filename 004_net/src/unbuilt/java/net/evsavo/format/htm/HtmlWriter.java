package net.evsavo.format.htm;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;

import net.evsavo.document.DocumentBody;
import net.evsavo.document.ElementCell;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementPara;
import net.evsavo.document.RgbColor;
import net.evsavo.util.AssertException;
import net.evsavo.xmlreport.ProcessHtml;

/**
 * Writes content (either a template or data driven) to an HTML document.
 * <p/>
 */

public class HtmlWriter extends HtmlOutputBuilder {

    /**
     * If no font currently open (or if the open one is no longer in effect).
     */
    private boolean noFontOpen = true;

    /**
     * Builds a HTML document from the given document.
     *
     * @param document document template to build from.
     * @param htmStream stream to output Html document to.
     * @param process settings for this format/process- specific stuff.
     * @throws IOException if cannot write the file.
     */
    public HtmlWriter(DocumentBody document, OutputStream htmStream, ProcessHtml process) throws IOException {
        super(document, htmStream, process);

        // Construction fails this assertion unless the process is set to CSS type 1.
        AssertException._assert(process.getCssType() == 1);

        // The head is closed and the body opened only for a full file, but the basefont below is
        // written in both cases.
        if (fullFile)
            writer.write("</head>\r\n<body>\r\n");

        // Default font for the body.
        writer.write("<basefont size=\"2\" face=\"" +
                this.document.getHeader().getFontEntry(this.document.getHeader().getDefaultCharProps().getFont(3).getValue()).getDisplayName() +
                "\">\r\n");
    }

    /**
     * Outputs the current table cell element (if not already consumed). The cell tag is pushed on the
     * tag stack.
     *
     * @param cell table cell element to write.
     * @throws IOException if cannot write the file.
     */
    public void handleCell(ElementCell cell) throws IOException {
        // A cell that is vertically merged into the cell above writes nothing, because the parent
        // cell carries the rowspan for it.
        if (cell.getVertMergeParent() != null)
            //if vertically merged and we are the child cell, ignore it.
            return;

        //	Output the <td...> tag.
        writer.write("\r\n");
        StringBuffer tag = new StringBuffer("<td ");
        // Width type 2 is a percentage scaled by 50, and integer division truncates it. For
        // example, 2500 becomes width="50%".
        if (cell.getProps().getWidthType() == 2)
            tag.append("width=\"" + cell.getProps().getPercentWidth() / 50 + "%\" ");
        else
            tag.append("width=\"" + twipsToPixels(cell.getProps().getWidth()) + "\" ");
        // A colspan is written whenever the merge count is not 1.
        if (cell.getNumHorzMerge() != 1)
            tag.append(" colspan=\"" + cell.getNumHorzMerge() + "\"");
        if (cell.getNumVertMerged() > 0)
            tag.append(" rowspan=\"" + cell.getNumVertMerged() + "\"");
        tag.append(" valign=\"");
        // Any alignment other than 'b', 'c' or 't' leaves the attribute as valign="".
        switch (cell.getProps().getVerticalAlignment().getValue()) {
            case 'b':
                tag.append("bottom");
                break;
            case 'c':
                tag.append("middle");
                break;
            case 't':
                tag.append("top");
                break;
        }
        tag.append("\">");

        // The cell stays marked as empty until content arrives, so handlePara can write "&nbsp;"
        // for a cell with no text.
        pushTag(cellTag);
        writer.write(tag.toString());
        emptyCell = true;
    }

    /**
     * Write the given character data.
     *
     * @param ec text to print with associated char properties.
     * @throws IOException if cannot write the file.
     */
    public void handleChar(ElementChar ec) throws IOException {
        closeChangedTags(ec);

        LinkedList origList = null;
        // A new font tag is needed when none is open, or when the face, size, foreground or
        // background color differs from the last character.
        if (noFontOpen || ((ec.getFont(3).getValue() != lastChar.getFont(3).getValue())
                || (ec.getFontSize(0).getValue() != lastChar.getFontSize(0).getValue())
                || (ec.getForeColor() != lastChar.getForeColor())
                || (ec.getBackColor() != lastChar.getBackColor()))) {
            //if there is an open one we need to close it and following tags, reopen tags then open the new font.
            if (!noFontOpen)
                origList = closeTagsUpTo(5, false);

            StringBuffer tag = new StringBuffer("<font size=\"" + toHtmlFontSize(ec.getFontSize(0).getValue())
                    + "\" face=\"" + document.getHeader().getFontEntry(ec.getFont(3).getValue()).getDisplayName()
                    + "\" color=\"");
            // An unset foreground color is written as black.
            if (ec.getForeColor().isSet()) {
                RgbColor col = ec.getForeColor().getValue();
                tag.append("#" + toHexByte(col.getRed()) + toHexByte(col.getGreen()) + toHexByte(col.getBlue()) + "\">");
            } else
                tag.append("#000000\">");
            writer.write(tag.toString());
            pushTag(fontTag);
            if (origList != null)
                writeTagEnds(origList);
            noFontOpen = false;
        }

        openChangedTags(ec);
    }

    /**
     * Start a new paragraph.
     *
     * @param para paragraph props.
     * @param ec   current char props.
     * @throws IOException if cannot write the file.
     */
    public void handlePara(ElementPara para, ElementChar ec) throws IOException {
        if (para.getTextHeight() == 0)
            //Paragraphs with no text height are skipped.
            return;

        if (currentPara != null) {
            //If an empty cell (or table)- we need the "&nbsp;" to make sure the cell is not zero width.
            if (emptyCell && tableDepth == 0)
                writer.write("&nbsp;");

            // A paragraph's font never stays open into the next paragraph.
            if (!noFontOpen)
                //close the open font.
                closeTagsUpTo(5, true);

            //close all lists deeper than new list.
            if (currentPara.getListIndex().isSet()) {
                //we also need to make sure we have closed off any open tags (font, b, i, u, s, center, etc).
                closeTagsUpTo(7, false);
                writer.write("</li>");

                // A value of -1 closes every open level of the old list. If the new paragraph is
                // in the same list, levels are closed only while above the new level + 1. For
                // example, old level 3 and new level 1 give maxLevel 2, so only level 3 is closed.
                int maxLevel = -1;
                if ((para.getListIndex().getValue() != -1) &&
                        (currentPara.getListIndex().getValue() == para.getListIndex().getValue()))
                    maxLevel = para.getListLevel().getValue() + 1;
                for (int level = currentPara.getListLevel().getValue(); level > maxLevel; level--) {
                    //We need to see if it was an ordered or unordered list.
                    if (document.getHeader().getListLevelInfo(currentPara.getListIndex().getValue(), level).isOrdered()) {
                        closeTagsUpTo(8, false);
                        writer.write("</ol>");
                    } else {
                        closeTagsUpTo(17, false);
                        writer.write("</ul>");
                    }
                }
            } else {
                closeTagsUpTo(9, false);
                writer.write(currentParaTag.endTag);
            }

            writer.write("\r\n");
        }

        if (para.getListIndex().isSet()) {
            // A new <ol> or <ul> is opened when the previous paragraph was not a list item or had
            // a different list index or level. Otherwise only a new <li> is started.
            if ((currentPara == null) || !currentPara.getListIndex().isSet() ||
                    (currentPara.getListIndex().getValue() != para.getListIndex().getValue()) ||
                    (currentPara.getListLevel().getValue() != para.getListLevel().getValue())) {
                //We need to see if it was an ordered or unordered list.
                if (document.getHeader().getListLevelInfo(para.getListIndex().getValue(), para.getListLevel().getValue()).isOrdered()) {
                    writer.write("<ol><li>");
                    pushTag(orderedListTag);
                    pushTag(listItemTag);
                } else {
                    writer.write("<ul><li>");
                    pushTag(unorderedListTag);
                    pushTag(listItemTag);
                }
            } else {
                writer.write("<li>");
                pushTag(listItemTag);
            }
        } else
        {
            pushTag(currentParaTag);
        }
        // The previous font was closed above, so the next handleChar must open a font of its own.
        noFontOpen = true;

        // Only centered alignment adds markup.
        if (para.getProps().getAlignment().getValue() == 'c') {
            writer.write("<center>");
            pushTag(centerTag);
        }

        currentPara = para;
        emptyCell = true;
    }

}
