/*
 * Turns a document body into HTML whose look is carried by CSS, building on the tag stack, writer
 * and position state inherited from HtmlOutputBuilder. The constructor writes the style sheet
 * first, either embedded, linked, or linked and also written to a second stream, and then opens
 * the body. While writing rules, writeStyleSheet records which style names map to the plain and
 * heading tags in paraTypes, and handlePara later reads these to pick its start tag. The
 * handleTable, handleCell, handlePara and handleChar methods each write a start tag and push a
 * matching tag so it can be closed later through closeTagsUpTo by id. Paragraph and character
 * styling is written only where it differs from a baseline: the paragraph's style, or the lastChar
 * state.
 */
package net.evsavo.format.htm;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;

import net.evsavo.document.Border;
import net.evsavo.document.DocumentBody;
import net.evsavo.document.ElementCell;
import net.evsavo.document.ElementCellProps;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementPara;
import net.evsavo.document.ElementTable;
import net.evsavo.document.ElementTableProps;
import net.evsavo.document.FontInfo;
import net.evsavo.document.ListCounter;
import net.evsavo.document.ListLevel;
import net.evsavo.document.RgbColor;
import net.evsavo.document.Style;
import net.evsavo.env.DebugTrap;
import net.evsavo.util.AssertException;
import net.evsavo.xmlreport.ProcessHtml;

/**
 * Writes a document as html WITH formatting info.
 */
public class HtmlDocWriter extends HtmlOutputBuilder
{
    /**
     * Index 0 is the plain paragraph and index N (1 to 9) is heading N. Each styleName starts as
     * null and is filled only by writeStyleSheet, so until then only a paragraph whose style value
     * is null matches, and it matches index 0.
     */
    private ParaType[] paraTypes = {
        new ParaType(null, HtmlOutputBuilder.currentParaTag, "p"),
        new ParaType(null, HtmlOutputBuilder.heading1Tag, "h1"),
        new ParaType(null, HtmlOutputBuilder.heading2Tag, "h2"),
        new ParaType(null, HtmlOutputBuilder.heading3Tag, "h3"),
        new ParaType(null, HtmlOutputBuilder.heading4Tag, "h4"),
        new ParaType(null, HtmlOutputBuilder.heading5Tag, "h5"),
        new ParaType(null, HtmlOutputBuilder.heading6Tag, "h6"),
        new ParaType(null, HtmlOutputBuilder.heading7Tag, "h7"),
        new ParaType(null, HtmlOutputBuilder.heading8Tag, "h8"),
        new ParaType(null, HtmlOutputBuilder.heading9Tag, "h9")};


    public HtmlDocWriter(DocumentBody document, OutputStream outputStream, ProcessHtml settings)
        throws IOException
    {
        super(document, outputStream, settings);

        // Type 1 is rejected outright; the switch below handles 3 and 4, and every other value
        // embeds the sheet.
        AssertException._assert(settings.getCssType() != 1);

        // write style sheet
        if (FontRegistry.getCurrent().getStyles().size() > 0)
        {
            // Rules are written only when the registry holds at least one style. Otherwise no
            // sheet or link is written, and every styleName in paraTypes stays null.
            switch (settings.getCssType())
            {
                case 3:
                    // Type 3 links to the named file and also writes the full rules into the
                    // separate CSS stream, so the link and the file contents come from the same
                    // run.
                    writer.write("<link rel=stylesheet type=\"text/css\" href=\"" + settings.getCssFilename() + "\">\r\n");
                    OutputStreamWriter cssWriter = new OutputStreamWriter(settings.getCssStream());
                    writeStyleSheet(cssWriter);
                    // The OutputStreamWriter buffers, so it is flushed before the rules can reach
                    // the CSS stream. It is not closed, which leaves the stream itself open.
                    cssWriter.flush();
                    break;

                case 4:
                    // Type 4 writes only the link. No rules are generated, so paraTypes keeps null
                    // style names and headings fall back to class-based paragraphs.
                    writer.write("<link rel=stylesheet type=\"text/css\" href=\"" + settings.getCssFilename() + "\">\r\n");
                    break;

                default:
                    // The rules are wrapped in an HTML comment inside the style element.
                    writer.write("<style type=\"text/css\">\r\n<!--\r\n");
                    writeStyleSheet(writer);
                    writer.write("-->\r\n</style>\r\n");
                    break;
            }
        }

        // The head is closed and the body opened only if the base class reports the head as still
        // open.
        if (headerOpen)
            writer.write("</head>\r\n<body>\r\n");
    }


    /**
     * Style 1 serves as the default: it styles both p and li, and its name goes into paraTypes[0]
     * so paragraphs of that style get a bare p tag.
     */
    private void writeStyleSheet(Writer writer)
        throws IOException
    {
        // default paragraph
        Style style = FontRegistry.getCurrent().getStyle(1);
        paraTypes[0].styleName = style.getName();
        writeStyleRule(writer, "p", style);
        writeStyleRule(writer, "li", style);

        // headers
        for (Iterator iter = FontRegistry.getCurrent().getStyles().iterator(); iter.hasNext();)
        {
            style = (Style) iter.next();
            // Style number 0 gets no rule.
            if (style.getNum() == 0)
                continue;

            String selector = null;
            // A name of the form "heading N" with N from 1 to 9 becomes an hN selector. For
            // example "heading 2" gives substring "2", so the selector is h2 and paraTypes[2]
            // takes that name. A non-numeric tail such as "heading x" throws, sets num to -1, and
            // falls through to a class selector.
            if (style.getName().startsWith("heading "))
            {
                int num;
                try
                {
                    num = Integer.parseInt(style.getName().substring(8));
                }
                catch (NumberFormatException e)
                {
                    num = -1;
                }
                if (0 < num && num < 10)
                {
                    selector = 'h' + Integer.toString(num);
                    paraTypes[num].styleName = style.getName();
                }
            }

            // Any other style gets the selector p.sN, matching the class 'sN' that handlePara
            // writes on a p tag for that style.
            if (selector == null)
                selector = "p.s" + Integer.toString(style.getNum());
            writeStyleRule(writer, selector, style);
        }

        // list item styles
        for (Iterator iter = FontRegistry.getCurrent().getLists().iterator(); iter.hasNext();)
        {
            // Each list gets one li.iN rule, taken from its level-0 definition (font name and left
            // indent only). handlePara writes the matching class=iN on every list item.
            ListCounter counter = (ListCounter) iter.next();
            DebugTrap.check();
            ListLevel listLevel = FontRegistry.getCurrent().getListLevel(counter.getIndex(), 0);

            writer.write("li.i" + Integer.toString(counter.getIndex()) + "{\r\n" +
                "font: " + escapeCss(FontRegistry.getCurrent().getFontInfo(listLevel.getChr().getFont(3).getValue()).getDisplayName()) + ";\r\n" +
                "margin-left:" + toPointString(listLevel.getLeftIndent().getValue()) + ";\r\n" +
                "}\r\n");
        }
    }


    /**
     * Writes one full rule for a style. The font size is multiplied by 10 before toPointString,
     * the same scaling handleChar uses, so span sizes stay comparable with the rule. Space before
     * and after are written as absolute values, so negative spacing never becomes a negative
     * margin.
     */
    private void writeStyleRule(Writer writer, String selector, Style style)
        throws IOException
    {
        ElementChar ec = style.getChr();
        FontInfo fontInfo = FontRegistry.getCurrent().getFontInfo(ec.getFont(3).getValue());
        ElementPara ep = style.getPara();
        writer.write(selector + "{\r\n" +
            "font: " + toPointString(ec.getFontSize(0).getValue() * 10) + ' ' + escapeCss(fontInfo.getDisplayName()) + ";\r\n" +
            "margin-top:" + toPointString(Math.abs(ep.getProps().getSpaceBefore().getValue())) + ";\r\n" +
            "margin-bottom:" + toPointString(Math.abs(ep.getProps().getSpaceAfter().getValue())) + ";\r\n" +
            "margin-left:" + toPointString(ep.getProps().getLeftIndent().getValue()) + ";\r\n" +
            "margin-right:" + toPointString(ep.getProps().getRightIndent().getValue()) + ";\r\n");
        // A line-height is written only when the spacing rule value is 1. It is computed as
        // space-between plus twice the font size value.
        if (ep.getProps().getSpaceRule().getValue() == 1)
            writer.write("line-height:" + toPointString(ep.getProps().getSpaceBetween().getValue() + ec.getFontSize(0).getValue() * 2) + ";\r\n");

        // Only 'c', 'j', 'l' and 'r' give a text-align. Any other value leaves alignment to the
        // browser default.
        switch (ep.getProps().getAlignment().getValue())
        {
            case 'c':
                writer.write("text-align: center;\r\n");
                break;
            case 'j':
                writer.write("text-align: justify;\r\n");
                break;
            case 'l':
                writer.write("text-align: left;\r\n");
                break;
            case 'r':
                writer.write("text-align: right;\r\n");
                break;
        }

        writer.write("}\r\n");
    }


    /**
     * Called when a new table starts. Writes the start tag with its styles.
     *
     * @param table table in question.
     * @throws IOException if issue writing.
     */
    public void handleTable(ElementTable table)
        throws IOException
    {
        // An open paragraph is closed (up to tag id 9, as for non-list paragraphs in handlePara)
        // and lastPara is cleared. This stops the next handlePara from closing it a second time or
        // comparing against it.
        if (lastPara != null)
        {
            closeTagsUpTo(9, false);
            writer.write("\r\n");
            lastPara = null;
        }

        StringBuffer sb = new StringBuffer("<table ");

        // Width units of 2 are treated as fiftieths of a percent, so 5000 gives width='100%'. Any
        // other unit uses the effective width converted by twipsToPixels.
        if (table.getProps().getWidthUnits() == 2)
            sb.append("width='").append(table.getProps().getWidth() / 50).append("%' ");
        else
            sb.append("width='").append(twipsToPixels(table.getProps().getEffectiveWidth())).append("' ");
        writer.write(sb.toString());

        // With table=true, styleOf skips borders and text direction and adds border-collapse.
        // Padding is appended to the same buffer.
        sb = styleOf(table.getProps(), true);
        writePadding(table.getProps(), sb);

        if (sb.length() > 0)
        {
            // The declarations are wrapped in a style attribute only when something was produced.
            sb.insert(0, "style='");
            sb.append("'");
            writer.write(sb.toString());
        }

        // A dir attribute appears only in a right-to-left document. There it follows the table's
        // own direction flag.
        if (!FontRegistry.getCurrent().isRtl())
            writer.write(">");
        else if (table.getProps().getLtr())
            writer.write(" dir='LTR'>");
        else
            writer.write(" dir='RTL'>");

        // The pushed table tag is what later closes the table through the tag stack.
        pushTag(tableTag);

        // A non-zero depth stops handlePara from writing &nbsp; when it closes a paragraph.
        tableDepth++;
    }


    /**
     * Appends padding declarations to the given buffer, despite the parameter's name. If all four
     * sides are equal, one shorthand is written, or nothing when they are 0. Otherwise each side
     * is written separately through appendProperty, which drops sides that are 0. For example,
     * left=top=right=bottom=100 gives a single "padding:" entry.
     */
    private void writePadding(ElementTableProps properties, StringBuffer border)
    {
        // if all the same, use handle simply, else have to write out differences
        if ((properties.getPadLeft().getValue() == properties.getPadTop().getValue()) &&
            (properties.getPadLeft().getValue() == properties.getPadRight().getValue()) &&
            (properties.getPadLeft().getValue() == properties.getPadBottom().getValue()))
        {
            if (properties.getPadLeft().getValue() != 0)
                appendProperty(border, "padding:", properties.getPadLeft().getValue());
        }
        else
        {
            appendProperty(border, "padding-left:", properties.getPadLeft().getValue());
            appendProperty(border, "padding-top:", properties.getPadTop().getValue());
            appendProperty(border, "padding-right:", properties.getPadRight().getValue());
            appendProperty(border, "padding-bottom:", properties.getPadBottom().getValue());
        }
    }


    /**
     * Builds bare CSS declarations without the style= wrapper. Callers add that themselves, or
     * embed the result inside an attribute they have already opened.
     */
    private StringBuffer styleOf(ElementCellProps properties, boolean table)
    {
        StringBuffer sb = new StringBuffer();
        if (!table)
        {
            // if all the same, use simple way, else have to write out differences
            if (properties.getLeftBorder().equals(properties.getTopBorder()) &&
                properties.getLeftBorder().equals(properties.getRightBorder()) &&
                properties.getLeftBorder().equals(properties.getBottomBorder()))
            {
                // Identical borders on all four sides collapse into one border shorthand, using
                // the left border as the source.
                appendBorder(sb, "border:", properties.getLeftBorder());
            }
            else
            {
                appendBorder(sb, "border-left:", properties.getLeftBorder());
                appendBorder(sb, "border-top:", properties.getTopBorder());
                appendBorder(sb, "border-right:", properties.getRightBorder());
                appendBorder(sb, "border-bottom:", properties.getBottomBorder());
            }

            if (properties.getTextDirection().isEnabled())
            {
                int angle = properties.getTextDirection().getAngle();
                // The first range includes 180, so angle 180 gets bt-rl. Angles below 45 or from
                // 315 up produce no writing-mode.
                if ((45 <= angle) && (angle <= 180))
                    sb.append("writing-mode: bt-rl; ");    // (vertical text, rotate left)
                else if ((180 <= angle) && (angle < 315))
                    sb.append("writing-mode: tb-rl; filter: flipv fliph; ");    // (vertical text, rotate right)
            }
        }

        if (table)
            sb.append("border-collapse: collapse; ");

        // A background colour is emitted only when the shading says to use a colour.
        if (properties.getBackground().getShading().isUseColor())
        {
            RgbColor color = properties.getBackground().getColor();
            sb.append("background-color: #").append(toHexByte(color.getRed())).append(toHexByte(color.getGreen())).append(toHexByte(color.getBlue())).append("; ");
        }

        return sb;
    }


    /**
     * A border that is not legit, or whose type is 0, is written as "0 none;". Otherwise the
     * result is width, style keyword, then colour. Type values outside the switch get no keyword
     * and yield just the width and colour. If the border has no colour of its own, black is used.
     */
    private void appendBorder(StringBuffer sb, String prefix, Border border)
    {
        if (!border.isLegit() || (border.getType() == 0))
        {
            sb.append(prefix).append("0 none;");
            return;
        }

        sb.append(prefix).append(toPointString(border.getEffectiveWidth())).append(" ");
        switch (border.getType())
        {
            case 1:
            case 2:
            case 5:
                sb.append("solid ");
                break;
            case 4:
            case 8:
                sb.append("double ");
                break;
            case 6:
                sb.append("inset ");
                break;
            case 7:
                sb.append("outset ");
                break;
            case 9:
                sb.append("dotted ");
                break;
            case 10:
            case 11:
                sb.append("dashed ");
                break;
        }

        if (border.getColor().isUseColor())
        {
            RgbColor color = border.getColor();
            sb.append("#").append(toHexByte(color.getRed())).append(toHexByte(color.getGreen())).append(toHexByte(color.getBlue()));
        }
        else
            sb.append("#000000");
        sb.append(";");
    }


    /**
     * A null input is returned as null. Control characters, DEL and the characters that could end
     * a quoted value, a declaration or a rule are each replaced by a CSS hex escape followed by a
     * space. For example, a single quote (0x27) becomes "\27 ".
     */
    private static String escapeCss(String value)
    {
        if (value == null)
            return value;
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            if (c < 0x20 || c == 0x7f || "\\'\"<>&;{}".indexOf(c) >= 0)
                sb.append('\\').append(Integer.toHexString(c)).append(' ');
            else
                sb.append(c);
        }
        return sb.toString();
    }


    private void appendProperty(StringBuffer sb, String prefix, int value)
    {
        // A zero value writes nothing, which is what lets writePadding drop sides that are 0.
        if (value == 0)
            return;
        sb.append(prefix).append(toPointString(value)).append(";");
    }


    /**
     * Called when a new cell starts. Writes the start tag with its styles.
     *
     * @param cell cell in question.
     * @throws IOException if issue writing.
     */
    public void handleCell(ElementCell cell)
        throws IOException
    {
        // A cell merged vertically into a parent writes no tag and pushes nothing. The parent cell
        // covers it with rowspan.
        if (cell.getVertMergeParent() != null)
            return; // we don't show this cell

        writer.write("\r\n");

        StringBuffer sb = new StringBuffer("<td ");

        // Widths follow the same rule as in handleTable: unit 2 means fiftieths of a percent,
        // anything else is pixels from the effective width.
        if (cell.getProps().getWidthUnits() == 2)
            sb.append("width=\"").append(cell.getProps().getWidth() / 50).append("%\" ");
        else
            sb.append("width=\"").append(twipsToPixels(cell.getProps().getEffectiveWidth())).append("\" ");

        // colspan is written only when the horizontal merge count differs from 1. rowspan is
        // written only when the vertical merge count is positive.
        if (cell.getNumHorzMerge() != 1)
            sb.append(" colspan=\"").append(cell.getNumHorzMerge()).append("\"");
        if (cell.getNumVertMerged() > 0)
            sb.append(" rowspan=\"").append(cell.getNumVertMerged()).append("\"");

        sb.append(" style='");
        sb.append(styleOf(cell.getProps(), false));
        // Cell padding is taken from the enclosing table's properties, not from the cell's own.
        writePadding(getCurrentTable().getProps(), sb);
        sb.append(" vertical-align:");
        // Only 'b' and 'c' map to bottom and middle. Any other value aligns the content to the
        // top.
        switch (cell.getProps().getVerticalAlignment().getValue())
        {
            case 'b':
                sb.append("bottom; ");
                break;

            case 'c':
                sb.append("middle; ");
                break;

            default:
                sb.append("top; ");
                break;
        }

        // A cell with no shading colour is given an explicit white background.
        if (cell.getProps().getBackground().getShading().isUseColor())
        {
            RgbColor color = cell.getProps().getBackground().getColor();
            sb.append("background-color: #").append(toHexByte(color.getRed())).append(toHexByte(color.getGreen())).append(toHexByte(color.getBlue())).append("; ");
        }
        else
            sb.append("background-color: #ffffff; ");
        sb.append("'>");

        writer.write(sb.toString());

        // Pushing the cell tag lets later closes find the cell boundary. Setting inParagraph marks
        // the content as open text for handlePara.
        pushTag(cellTag);

        inParagraph = true;
    }


    /**
     * Closes inherited tags that this character run changes first. It then builds a span holding
     * only the properties that differ from lastChar, and reopens the changed tags last, so the
     * span nests outside them.
     */
    public void handleChar(ElementChar ec)
        throws IOException
    {
        closeChangedTags(ec);

        StringBuffer sb = new StringBuffer();

        // The font size is scaled by 10, matching the font rule in writeStyleRule.
        if (ec.getFontSize(0).getValue() != lastChar.getFontSize(0).getValue())
            sb.append("font-size:").append(toPointString(ec.getFontSize(0).getValue() * 10)).append("; ");

        if (!ec.getFont(3).getValue().equals(lastChar.getFont(3).getValue()))
        {
            FontInfo fontInfo = FontRegistry.getCurrent().getFontInfo(ec.getFont(3).getValue());
            sb.append("font-family:'").append(escapeCss(fontInfo.getDisplayName())).append("'");
            // the last one in the list is used if system does not have font, so try and have better default
            switch (fontInfo.getFamily())
            {
                case 7:
                    sb.append(", fantasy; ");
                    break;
                case 3:
                    sb.append(", monospace; ");
                    break;
                case 6:
                    sb.append(", serif; ");
                    break;
                case 5:
                    sb.append(", cursive; ");
                    break;
                case 4:
                    sb.append(", sans-serif; ");
                    break;
                default:
                    sb.append("; ");
            }
        }

        if (!ec.getForeColor().getValue().equals(lastChar.getForeColor().getValue()))
        {
            // A foreground colour that is not set is written as explicit black, so a change back
            // to unset still produces a colour entry.
            if (ec.getForeColor().isSet())
            {
                RgbColor color = ec.getForeColor().getValue();
                sb.append("color: #").append(toHexByte(color.getRed())).append(toHexByte(color.getGreen())).append(toHexByte(color.getBlue())).append("; ");
            }
            else
                sb.append("color: #000000; ");
        }

        if (!ec.getBackColor().getValue().equals(lastChar.getBackColor().getValue()))
        {
            // The background is chosen in order: the character's own colour, then the current
            // paragraph's shading colour, then the current table cell's shading colour. If none
            // applies, it falls back to white.
            RgbColor color = null;
            if (ec.getBackColor().isSet())
                color = ec.getBackColor().getValue();
            else if ((lastPara != null) && (lastPara.getProps().getBackground() != null) && lastPara.getProps().getBackground().getShading().isUseColor())
                color = lastPara.getProps().getBackground().getColor();
            else if (hasTable() && getCurrentCell().getProps().getBackground().getShading().isUseColor())
                color = getCurrentCell().getProps().getBackground().getColor();
            if (color != null)
                sb.append("background-color: #").append(toHexByte(color.getRed())).append(toHexByte(color.getGreen())).append(toHexByte(color.getBlue())).append("; ");
            else
                sb.append("background-color: #ffffff; ");
        }

        if (ec.getSmallCaps().getValue() != lastChar.getSmallCaps().getValue())
        {
            if (ec.getSmallCaps().getValue())
                sb.append("font-variant: small-caps; ");
            else
                sb.append("font-variant: normal; ");
        }

        if (ec.getAllCaps().getValue() != lastChar.getAllCaps().getValue())
        {
            if (ec.getAllCaps().getValue())
                sb.append("text-transform: uppercase; ");
            else
                sb.append("text-transform: none; ");
        }

        // The collected declarations are trimmed and wrapped into an opening span, with the
        // closing '>' not yet written.
        if (sb.length() > 0)
        {
            sb = new StringBuffer("<span style=\"" + sb.toString().trim());
            sb.append("\"");
        }

        // A dir attribute is added only when the character's direction differs from its
        // paragraph's. If no styles were collected, a bare span is started just to carry it.
        if ((lastPara != null) && (ec.getLtr().getValue() != lastPara.getLtr().getValue()))
        {
            if (sb.length() == 0)
                sb.append("<span");
            sb.append(" dir='").append(ec.getLtr().getValue() ? "LTR" : "RTL").append("'");
        }

        if (sb.length() > 0)
        {
            // The pushed tag holds the opening text without '>', which is written on the next
            // line.
            pushTag(new HtmTag(spanTag, sb.toString()));

            writer.write(sb.toString() + ">");
        }

        openChangedTags(ec);
    }


    /**
     * Called when a new paragraph starts. Closes the tags of the last paragraph,
     * then writes the start tag with its styles.
     *
     * @param para new paragraph.
     * @throws java.io.IOException if issue writing.
     */
    public void handlePara(ElementPara para, ElementChar lastChar)
        throws IOException
    {
        // Paragraphs with zero text height are ignored. Nothing is closed or written, and lastPara
        // keeps pointing to the previous paragraph.
        if (para.getTextHeight() == 0)
            return;

        // plainStyle is null when no style has the paragraph's style name. The paragraph then gets
        // a bare p tag and no style attribute.
        Style plainStyle = FontRegistry.getCurrent().getStyleByName(para.getProps().getStyle().getValue());

        if (lastPara != null)
        {
            // Outside tables, an &nbsp; is written into the paragraph that is about to be closed.
            if (inParagraph && (tableDepth == 0))
                writer.write("&nbsp;");

            // When the previous paragraph was a list item, its item is closed (id 7) and then
            // enclosing lists are closed level by level. Levels with a number position close id 8
            // and the others close id 17, matching the ol/ul choice made when the list was opened.
            if (lastPara.getListIndex().getValue() != -1)
            {
                closeTagsUpTo(7, false);

                // since html by nature, each li starts a new list,
                // we only want to end lists up to the one we want to
                // start (if a sub-list) or that's not where we are (if new list)
                int depth = -1;
                // Staying in the same list keeps the lists at or above the new level. Last level 2
                // and new level 0 give depth 1, so only level 2 is closed here. Leaving the list
                // sets depth to -1, so last level 1 closes levels 1 and 0.
                if ((para.getListIndex().getValue() != -1) && (lastPara.getListIndex().getValue() == para.getListIndex().getValue()))
                    depth = para.getListLevel().getValue() + 1;
                for (int level = lastPara.getListLevel().getValue(); level > depth; level--)
                {
                    if (FontRegistry.getCurrent().getListLevel(lastPara.getListIndex().getValue(), level).hasNumPos())
                        closeTagsUpTo(8, false);
                    else
                        closeTagsUpTo(17, false);
                }

                writer.write("\r\n");
            }
            else
                closeTagsUpTo(9, false);
            writer.write("\r\n");
        }

        // eNum stays 0, so the start tag further down depends only on 'list'. That flag is true
        // exactly when the paragraph has no list index.
        int eNum = 0;
        boolean list = false;
        if (para.getListIndex().getValue() != -1)
        {
            // end the lists of the last paragraph that this one does not continue
            if (lastPara != null && (lastPara.getListIndex().getValue() != -1))
            {
                // amt is the number of further list closes. Moving to a different list from level
                // 2 to level 0 gives 2-0+1=3. Going shallower in the same list from level 2 to
                // level 0 gives 2.
                int amt = 0;
                if (lastPara.getListIndex().getValue() != para.getListIndex().getValue())
                    amt = lastPara.getListLevel().getValue() - para.getListLevel().getValue() + 1;
                else if (lastPara.getListLevel().getValue() > para.getListLevel().getValue())
                    amt = lastPara.getListLevel().getValue() - para.getListLevel().getValue();   // end current 1 level and restart
                // Each pass closes up to the nearest list tag (id 17 or 8) on the stack. A pass
                // that finds none still uses up one count, and the loop also stops once the stack
                // is empty.
                while (amt > 0 && tagStack.size() > 0)
                {
                    for (int ii = tagStack.size() - 1; ii >= 0; ii--)
                    {
                        TagChairPair tcp = (TagChairPair) tagStack.get(ii);
                        if (tcp.tag.id == 17)
                        {
                            closeTagsUpTo(17, false);
                            break;
                        }
                        if (tcp.tag.id == 8)
                        {
                            closeTagsUpTo(8, false);
                            break;
                        }
                    }
                    amt--;
                }
            }

            // A new ol or ul is opened when there is no previous list paragraph, when the list
            // changes, or when the level goes deeper. It is ordered when the level definition has
            // a number position.
            if ((lastPara == null) || (lastPara.getListIndex().getValue() == -1) || (lastPara.getListIndex().getValue() != para.getListIndex().getValue()) ||
                (lastPara.getListLevel().getValue() < para.getListLevel().getValue()))
            {
                // we need to begin a list (if it's a new one)
                if (FontRegistry.getCurrent().getListLevel(para.getListIndex().getValue(), para.getListLevel().getValue()).hasNumPos())
                {
                    writer.write("<ol>");
                    pushTag(orderedListTag);
                }
                else
                {
                    writer.write("<ul>");
                    pushTag(unorderedListTag);
                }
            }

            // The class iN matches the li.iN rule written by writeStyleSheet.
            writer.write("<li class=i" + Integer.toString(para.getListIndex().getValue()));

            // just dummy up a style to pass in
            // go ahead and look up the key values in this list level, rather then tag on a class
            ElementPara ep = new ElementPara(FontRegistry.getCurrent().getStyle(1).getPara(), true);
            ListLevel ll = FontRegistry.getCurrent().getListLevel(para.getListIndex().getValue(), para.getListLevel().getValue());
            ep.getProps().getLeftIndent().setValue(ll.getLeftIndent().getValue());
            writeParaStyle(ep, para);

            writer.write(">\r\n");

            pushTag(listItemTag);
        }
        else
            list = true;

        // For a paragraph outside a list, a p or heading start tag follows.
        if (list || (eNum != 0))
        {
            int hnum = -1;
            // The first paraTypes entry whose style name matches wins. A paragraph with a null
            // style matches index 0 and becomes a plain p.
            for (int ii = 0; ii < paraTypes.length; ii++)
            {
                if ((para.getProps().getStyle().getValue() == null) ||
                    para.getProps().getStyle().getValue().equals(paraTypes[ii].styleName))
                {
                    hnum = ii;
                    writer.write("<" + paraTypes[ii].tagName);
                    break;
                }
            }
            // we need the default para style if we didn't write one of the other standard para headers
            if (hnum == -1)
                writer.write(plainStyle != null ? "<p class='s" + plainStyle.getNum() + "'" : "<p");

            // Differences are measured against the style's own paragraph props. lastChar's font
            // and size are reset to the style's values so that handleChar emits font changes only
            // relative to the style rule.
            if (plainStyle != null)
            {
                writeParaStyle(plainStyle.getPara(), para);
                this.lastChar.getFont(3).setValue(plainStyle.getChr().getFont(3).getValue());
                this.lastChar.getFontSize(0).setValue(plainStyle.getChr().getFontSize(0).getValue());
            }

            if (!FontRegistry.getCurrent().isRtl())
                writer.write(">");
            else
                writer.write(para.getLtr().getValue() ? " dir='LTR'>" : " dir='RTL'>");

            // The pushed tag is what the next paragraph, or handleTable, closes.
            if (hnum == -1)
                pushTag(currentParaTag);
            else
                pushTag(paraTypes[hnum].tag);
        }

        lastPara = para;

        inParagraph = true;
    }


    /**
     * The lastPara parameter hides the field of the same name and is the baseline here. Each
     * property is written from para only when it differs from that baseline.
     */
    private void writeParaStyle(ElementPara lastPara, ElementPara para)
        throws IOException
    {
        StringBuffer sb = new StringBuffer();

        if (lastPara.getProps().getSpaceBefore().getValue() != para.getProps().getSpaceBefore().getValue())
            sb.append("margin-top:").append(toPointString(Math.abs(para.getProps().getSpaceBefore().getValue()))).append("; ");
        if (lastPara.getProps().getSpaceAfter().getValue() != para.getProps().getSpaceAfter().getValue())
            sb.append("margin-bottom:").append(toPointString(Math.abs(para.getProps().getSpaceAfter().getValue()))).append("; ");
        // The line height is the absolute space-between plus the paragraph's ascent, descent and
        // leading.
        if (lastPara.getProps().getSpaceBetween().getValue() != para.getProps().getSpaceBetween().getValue())
            sb.append("line-height:").append(toPointString(Math.abs(para.getProps().getSpaceBetween().getValue()) + para.getAscent() + para.getDescent() + para.getLeading())).append("; ");

        // The first-line indent is relative to the left indent. First indent 720 with left indent
        // 360 gives 360, and it is written only when the baseline's relative indent differs.
        int amt1 = lastPara.getProps().getFirstIndent().getValue() - lastPara.getProps().getLeftIndent().getValue();
        int amt2 = para.getProps().getFirstIndent().getValue() - para.getProps().getLeftIndent().getValue();
        if (amt1 != amt2)
            sb.append("text-indent:").append(toPointString(amt2)).append("; ");

        if (lastPara.getProps().getLeftIndent().getValue() != para.getProps().getLeftIndent().getValue())
            sb.append("margin-left:").append(toPointString(para.getProps().getLeftIndent().getValue())).append("; ");
        if (lastPara.getProps().getRightIndent().getValue() != para.getProps().getRightIndent().getValue())
            sb.append("margin-right:").append(toPointString(para.getProps().getRightIndent().getValue())).append("; ");

        // When any side differs and all four sides of para are equal, one shorthand covers them.
        // Otherwise only the sides that changed are written.
        if (!lastPara.getProps().getLeftBorder().equals(para.getProps().getLeftBorder()) ||
            !lastPara.getProps().getTopBorder().equals(para.getProps().getTopBorder()) ||
            !lastPara.getProps().getRightBorder().equals(para.getProps().getRightBorder()) ||
            !lastPara.getProps().getBottomBorder().equals(para.getProps().getBottomBorder()))
        {
            // if all the same, use handle simply, else have to write out differences
            if (para.getProps().getLeftBorder().equals(para.getProps().getTopBorder()) &&
                para.getProps().getLeftBorder().equals(para.getProps().getRightBorder()) &&
                para.getProps().getLeftBorder().equals(para.getProps().getBottomBorder()))
            {
                appendBorder(sb, "border:", para.getProps().getLeftBorder());
            }
            else
            {
                if (!lastPara.getProps().getLeftBorder().equals(para.getProps().getLeftBorder()))
                    appendBorder(sb, "border-left:", para.getProps().getLeftBorder());
                if (!lastPara.getProps().getTopBorder().equals(para.getProps().getTopBorder()))
                    appendBorder(sb, "border-top:", para.getProps().getTopBorder());
                if (!lastPara.getProps().getRightBorder().equals(para.getProps().getRightBorder()))
                    appendBorder(sb, "border-right:", para.getProps().getRightBorder());
                if (!lastPara.getProps().getBottomBorder().equals(para.getProps().getBottomBorder()))
                    appendBorder(sb, "border-bottom:", para.getProps().getBottomBorder());
            }
        }

        // A change is detected by comparing the shading, but the colour written is the background
        // colour whether or not the shading uses it.
        if (!lastPara.getProps().getBackground().getShading().equals(para.getProps().getBackground().getShading()))
        {
            RgbColor color = para.getProps().getBackground().getColor();
            sb.append("background: #").append(toHexByte(color.getRed())).append(toHexByte(color.getGreen())).append(toHexByte(color.getBlue())).append("; ");
        }

        if (lastPara.getProps().getAlignment().getValue() != para.getProps().getAlignment().getValue())
        {
            switch (para.getProps().getAlignment().getValue())
            {
                case 'l':
                    sb.append("text-align:left; ");
                    break;
                case 'r':
                    sb.append("text-align:right; ");
                    break;
                case 'c':
                    sb.append("text-align:center; ");
                    break;
                case 'j':
                    sb.append("text-align:justify; ");
                    break;
            }
        }

        // The declarations go in a single-quoted style attribute. Nothing is written when no
        // property differed.
        if (sb.length() > 0)
            writer.write(" style='" + sb.toString() + "'");
    }


    /**
     * Util class to hold one paraType we can handle natively.
     */
    static private class ParaType
    {
        /**
         * Set by writeStyleSheet and compared in handlePara against each paragraph's style name.
         */
        String styleName;
        /**
         * Pushed on the tag stack when a paragraph of this type opens, so it can be closed later.
         */
        HtmTag tag;
        /**
         * Element name written after '<' in the start tag.
         */
        String tagName;


        ParaType(String styleName, HtmTag tag, String tagName)
        {
            this.styleName = styleName;
            this.tag = tag;
            this.tagName = tagName;
        }
    }
}
