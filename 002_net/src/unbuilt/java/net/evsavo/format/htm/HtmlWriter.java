/*
 * Turns a SubDocument into HTML by writing CSS rules for the document's styles and list indexes,
 * then answering callbacks for tables, cells, paragraphs and character runs. The constructor
 * writes the stylesheet inline, as a link, or to a separate stream. Writing it also fills in the
 * style names in paraTypes, which writePara later matches to choose between <p> and <hN>. Each
 * element opened is pushed onto the inherited tag stack and closed later through closeToTag.
 * currentPara and currentChar keep the previous paragraph and character state, so only differences
 * are written as style attributes.
 */
package net.evsavo.format.htm;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collection;

import net.evsavo.document.Border;
import net.evsavo.document.ElementCell;
import net.evsavo.document.ElementCellProps;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementPara;
import net.evsavo.document.ElementTable;
import net.evsavo.document.ElementTableProps;
import net.evsavo.document.FontInfo;
import net.evsavo.document.ListIndexEntry;
import net.evsavo.document.ListLevel;
import net.evsavo.document.Style;
import net.evsavo.document.SubDocument;
import net.evsavo.document.ThemeColor;
import net.evsavo.util.AssertException;
import net.evsavo.xmlreport.ProcessHtml;

/**
 * Generates an HTML file
 */
public class HtmlWriter extends HtmlOutputBuilder {
    /**
     * Entry 0 stands for ordinary paragraphs and entry i for the "heading i" style, i from 1 to 9.
     * Every style name starts null and is filled by writeStyleSheet, so when no stylesheet is
     * written only paragraphs with no style name match, always at entry 0.
     */
    private ParaType[]    paraTypes = {new ParaType(null, paraTag, "p"),
                                       new ParaType(null, heading1Tag, "h1"),
                                       new ParaType(null, heading2Tag, "h2"),
                                       new ParaType(null, heading3Tag, "h3"),
                                       new ParaType(null, heading4Tag, "h4"),
                                       new ParaType(null, heading5Tag, "h5"),
                                       new ParaType(null, heading6Tag, "h6"),
                                       new ParaType(null, heading7Tag, "h7"),
                                       new ParaType(null, heading8Tag, "h8"),
                                       new ParaType(null, heading9Tag, "h9")};

    /**
     * @param doc     doc to process
     * @param stream   stream to write html to
     * @param html the HTML options
     * @throws IOException
     */
    public HtmlWriter(SubDocument doc, OutputStream stream, ProcessHtml html) throws IOException {
        super(doc, stream, html);
        // Fails for CSS type 1 before anything more is written. In the switch below, types 3 and 4
        // link to a stylesheet and any other value embeds the rules in the page.
        AssertException._assert(html.getCssType() != 1);  // do not support this

        // With no styles the page gets neither a link nor a style block, and paraTypes keep their
        // null names.
        if (document.getHeader().getStyles().size() > 0) {
            switch (html.getCssType()) {
                case 3:
                    // link to the style sheet and write it to the css stream
                    writer.write("<link rel=stylesheet type=\"text/css\" href=\"" + html.getCssFilename() +
                        "\">\r\n");
                    // Case 3 writes the rules to the separate CSS stream. The flush pushes them
                    // through the wrapper to that stream, which is not closed here.
                    OutputStreamWriter fwriter = new OutputStreamWriter(html.getCssStream());
                    writeStyleSheet(fwriter);
                    fwriter.flush();
                    break;

                // Case 4 only links, so no rules are written and writeStyleSheet never fills the
                // heading names in paraTypes.
                case 4:
                    // link to the style sheet only
                    writer.write("<link rel=stylesheet type=\"text/css\" href=\"" + html.getCssFilename() +
                        "\">\r\n");
                    break;

                // The rules sit inside an HTML comment within the style element.
                default:    // style sheet inside the page
                    writer.write("<style type=\"text/css\">\r\n<!--\r\n");
                    writeStyleSheet(writer);
                    writer.write("-->\r\n</style>\r\n");
                    break;
            }
        }

        // The head is closed and the body opened only for a full file, after any style link or
        // block so those land in the head.
        if (fullFile)
            writer.write("</head>\r\n<body>\r\n");
    }

    /**
     * Writes one rule for p and li from style number 1, one rule per remaining style, and one per
     * list index. Heading styles are recorded into paraTypes here as a side effect, which
     * writePara relies on.
     */
    private void writeStyleSheet(Writer writer) throws IOException {
        Style defStyle = document.getHeader().getStyleByNum(1);
        // The default style's name goes into entry 0, so paragraphs carrying it are written as a
        // plain <p> without a class.
        paraTypes[0].style = defStyle.getName();
        writeStyleRule(writer, "p", defStyle);
        writeStyleRule(writer, "li", defStyle);
        // Only style number 0 is skipped, so style 1 also gets its own rule here besides the p and
        // li rules above.
        for (Style style : (Collection<Style>) document.getHeader().getStyles()) {
            if (style.getNum() == 0)
                continue;
            String tag = null;
            if (style.getName().startsWith("heading ")) {
                int id;
                try {
                    // Eight characters is the length of "heading ", so "heading 3" yields 3 and
                    // tag h3. "heading x" fails to parse and becomes -1.
                    id = Integer.parseInt(style.getName().substring(8));
                }
                catch (NumberFormatException ex) {
                    id = -1;
                }
                // Only 1 through 9 map to a heading tag, matching the size of paraTypes; "heading
                // 12" falls through to a class rule.
                if (0 < id && id < 10) {
                    tag = "h" + Integer.toString(id);
                    paraTypes[id].style = style.getName();
                }
            }

            // A non-heading style 5 gets the selector p.s5, which is the class writePara gives
            // paragraphs of that style.
            if (tag == null)
                tag = "p.s" + Integer.toString(style.getNum());

            writeStyleRule(writer, tag, style);
        }

        // Each list index gets an li.iN rule taken from level 0 only, with its font and left
        // indent. Deeper levels get no rules here; writePara adds their indent on each item.
        for (ListIndexEntry index : (Collection<ListIndexEntry>) document.getHeader().getListIndexes()) {
            ListLevel level = document.getHeader().getListLevel(index.getIndex(), 0);
            writer.write("li.i" + Integer.toString(index.getIndex()) + "{\r\n" +
                    "font: " + document.getHeader().getFontInfo(level.getChar().getFont(3).getValue()).getDisplayName() + ";\r\n" +
                    "margin-left:" + formatPointSize(level.getLeftIndent().getValue()) + ";\r\n" +
                    "}\r\n");
        }
    }

    /**
     * Writes one CSS rule for the given selector from a style's character and paragraph
     * properties. Font and all four margins are always written; line-height and text-align only
     * when they apply.
     */
    private void writeStyleRule(Writer writer, String type, Style style) throws IOException {
        ElementChar cProps = style.getCharProps();
        FontInfo font = document.getHeader().getFontInfo(cProps.getFont(3).getValue());
        ElementPara pProps = style.getParaProps();
        // The font size is multiplied by ten before formatting. Space before and after are written
        // as absolute values, so a negative setting still gives a non-negative margin.
        writer.write(type + "{\r\n" +
                "font: " + formatPointSize(cProps.getFontSize(0).getValue() * 10) + ' ' + font.getDisplayName() + ";\r\n" +
                "margin-top:" + formatPointSize(Math.abs(pProps.getProps().getSpaceBefore().getValue())) + ";\r\n" +
                "margin-bottom:" + formatPointSize(Math.abs(pProps.getProps().getSpaceAfter().getValue())) + ";\r\n" +
                "margin-left:" + formatPointSize(pProps.getProps().getLeftIndent().getValue()) + ";\r\n" +
                "margin-right:" + formatPointSize(pProps.getProps().getRightIndent().getValue()) + ";\r\n");
        // Line height is fixed only when the spacing rule is 1; it is the spacing between lines
        // plus twice the font size.
        if (pProps.getProps().getSpaceRule().getValue() == 1)
            writer.write("line-height:" + formatPointSize(pProps.getProps().getSpaceBetween().getValue() + cProps.getFontSize(0).getValue() * 2) + ";\r\n");
        // Alignments other than l, c, r and j write no text-align, leaving the browser default.
        switch (pProps.getProps().getAlignment().getValue()) {
            case 'l':
                writer.write("text-align: left;\r\n");
                break;

            case 'c':
                writer.write("text-align: center;\r\n");
                break;

            case 'r':
                writer.write("text-align: right;\r\n");
                break;

            case 'j':
                writer.write("text-align: justify;\r\n");
                break;
        }
        writer.write("}\r\n");
    }

    /**
     * Called to write out TABLE.
     *
     * @param table TABLE
     * @throws IOException
     */
    @Override
    public void writeTable(ElementTable table) throws IOException {
        // An open paragraph is closed with the same tag type writePara uses for a non-list
        // paragraph. currentPara is cleared so the next writePara does not try to close it again.
        if (currentPara != null) {
            closeToTag(9, false);        // end the current paragraph
            writer.write("\r\n");
            currentPara = null;
        }

        StringBuffer start = new StringBuffer("<table ");
        // Width units 2 are divided by 50 into a percent, so a width of 5000 becomes width='100%'.
        // Any other unit uses the twip width scaled by scaleTwips.
        if (table.getProps().getWidthUnits() == 2) {
            // percent units of page width
            start.append("width='" + (table.getProps().getWidth() / 50) + "%' ");
        }
        else {
            // otherwise an absolute width in twips
            start.append("width='" + scaleTwips(table.getProps().getWidthTwips()) + "' ");
        }

        writer.write(start.toString());

        // For a table, cellStyle skips borders and text direction and adds border-collapse plus
        // any background; then padding is appended. The style attribute is written only if
        // anything was produced.
        StringBuffer style = cellStyle(table.getProps(), true);
        applyTablePadding(table.getProps(), style);
        if (style.length() > 0) {
            style.insert(0, "style='");
            style.append("'");
            writer.write(style.toString());
        }

        // The dir attribute is added only for a bidirectional document; otherwise the tag is
        // closed plainly.
        if (!document.getHeader().isBidi())
            writer.write(">");
        else {
            if (table.getProps().getLtr().getValue())
                writer.write(" dir='LTR'>");
            else
                writer.write(" dir='RTL'>");
        }

        pushTag(tableTag);
        // The depth is raised after the tag is pushed. writePara's &nbsp; check reads tableDepth.
        tableDepth++;
    }

    /**
     * When all four paddings match, a single padding shorthand is written, and nothing at all when
     * that value is 0. Otherwise each side is written separately and appendPadding drops any side
     * that is 0; for example left 0 with top, right and bottom 50 gives only the three nonzero
     * sides.
     */
    private void applyTablePadding(ElementTableProps pKey, StringBuffer start) {
        // padding
        if (pKey.getPadLeft().getValue() == pKey.getPadTop().getValue() &&
                pKey.getPadLeft().getValue() == pKey.getPadRight().getValue() &&
                pKey.getPadLeft().getValue() == pKey.getPadBottom().getValue()) {
            if (pKey.getPadLeft().getValue() != 0)
                appendPadding(start, "padding:", pKey.getPadLeft().getValue());
        }
        else {
            appendPadding(start, "padding-left:", pKey.getPadLeft().getValue());
            appendPadding(start, "padding-top:", pKey.getPadTop().getValue());
            appendPadding(start, "padding-right:", pKey.getPadRight().getValue());
            appendPadding(start, "padding-bottom:", pKey.getPadBottom().getValue());
        }
    }

    /**
     * Builds style declarations for a cell or, when table is true, for the table itself. Borders
     * and text direction apply only to cells and border-collapse only to tables; background color
     * applies to both.
     */
    private StringBuffer cellStyle(ElementCellProps pKey, boolean table) {
        StringBuffer buffer = new StringBuffer();

        if (!table) {
            // borders
            if (pKey.getLeftBorder().equals(pKey.getTopBorder()) &&
                    pKey.getLeftBorder().equals(pKey.getRightBorder()) &&
                    pKey.getLeftBorder().equals(pKey.getBottomBorder())) {
                // Four equal borders collapse into one border shorthand.
                appendBorder(buffer, "border:", pKey.getLeftBorder());
            }
            else {
                appendBorder(buffer, "border-left:", pKey.getLeftBorder());
                appendBorder(buffer, "border-top:", pKey.getTopBorder());
                appendBorder(buffer, "border-right:", pKey.getRightBorder());
                appendBorder(buffer, "border-bottom:", pKey.getBottomBorder());
            }

            // text direction
            if (pKey.getTextDirection().isSet()) {
                // An angle of 45 to 180 gives bt-rl, and 180 itself takes this first branch. From
                // 180 up to but not including 315 gives tb-rl with a flip filter, and angles under
                // 45 or from 315 add nothing. For example 90 gives bt-rl and 270 gives tb-rl.
                int ang = pKey.getTextDirection().getAngle();
                if ((45 <= ang) && (ang <= 180))
                    buffer.append("writing-mode: bt-rl; ");
                else if ((180 <= ang) && (ang < 315))
                    buffer.append("writing-mode: tb-rl; filter: flipv fliph; ");
            }
        }

        if (table) {
            buffer.append("border-collapse: collapse; ");
        }

        // background
        if (pKey.getBackground().getBackColor().isUseColor()) {
            // The color comes from getTrueBackgroundColor, while the check above reads the back
            // color's use flag; each channel becomes two hex digits.
            ThemeColor color = pKey.getBackground().getTrueBackgroundColor();
            buffer.append("background-color: #" + toHexByte(color.getRed()) +
                    toHexByte(color.getGreen()) +
                    toHexByte(color.getBlue()) + "; ");
        }

        return buffer;
    }

    /**
     * Appends one border declaration as width, style keyword and color, ending in a semicolon. A
     * border that is not set becomes "0 none;".
     */
    private void appendBorder(StringBuffer buffer, String border, Border value) {
        if (!value.isNotNull()) {
            buffer.append(border + "0 none;");
            return;
        }
        
        // this is <border-width> <border-style> [ <border-color> | transparent ]
        // we ALWAYS have a border width.
        buffer.append(border + formatPointSize(value.getWidth()) + " ");

        // border style
        switch (value.getType()) {
            // Border types outside the listed cases add no style keyword, leaving just width and
            // color.
            case 1:
            case 2:
            case 5:
                buffer.append("solid ");
                break;
            case 4:
            case 8:
                buffer.append("double ");
                break;
            case 6:
                buffer.append("inset ");
                break;
            case 7:
                buffer.append("outset ");
                break;
            case 9:
                buffer.append("dotted ");
                break;
            case 10:
            case 11:
                buffer.append("dashed ");
                break;
        }

        // border color
        if (value.getColor().isUseColor()) {
            // Each channel of the border color is written as two hex digits. When the color is not
            // in use, the else branch writes black instead, so every set border ends with a color.
            ThemeColor color = value.getColor();
            buffer.append("#" + toHexByte(color.getRed()) + toHexByte(color.getGreen()) + toHexByte(color.getBlue()));
        }
        else
            buffer.append("#000000");
        buffer.append(";");
    }

    /**
     * Zero padding is omitted, so callers can pass each side without checking it.
     */
    private void appendPadding(StringBuffer buffer, String label, int value) {
        if (value != 0)
            buffer.append(label + formatPointSize(value) + ";");
    }

    /**
     * Called to write out a CELL.
     *
     * @param cell
     * @throws IOException
     */
    @Override
    public void writeCell(ElementCell cell) throws IOException {
        // A cell merged into a cell above is not written, since the parent cell covers it with its
        // rowspan.
        if (cell.getVertMergeParent() != null)
            return;

        writer.write("\r\n");

        StringBuffer start = new StringBuffer("<td ");
        // Same width rule as writeTable: units 2 are divided by 50 into a percent, and other units
        // use the scaled twip width.
        if (cell.getProps().getWidthUnits() == 2) {
            // percent units of page width
            start.append("width=\"" + (cell.getProps().getWidth() / 50) + "%\" ");
        }
        else {
            // otherwise an absolute width in twips
            start.append("width=\"" + scaleTwips(cell.getProps().getWidthTwips()) + "\" ");
        }

        // colspan is written for any merge count other than 1. rowspan is written only when a
        // positive count of merged rows is recorded.
        if (cell.getNumHorzMerge() != 1)
            start.append(" colspan=\"" + cell.getNumHorzMerge() + "\"");
        if (cell.getNumVertMerged() > 0) // numVertMerged
            start.append(" rowspan=\"" + cell.getNumVertMerged() + "\"");

        // borders
        start.append(" style='");
        // Cell borders, text direction and background come first, then the enclosing table's
        // padding, so each cell repeats the table padding.
        start.append(cellStyle(cell.getProps(), false));
        applyTablePadding(getTable().getProps(), start);
        start.append(" vertical-align:");
        // Vertical alignment b gives bottom and c gives middle; any other value, including unset,
        // gives top.
        switch (cell.getProps().getVerticalAlignment().getValue()) {
            case 'b':
                start.append("bottom; ");
                break;

            default:
                start.append("top; ");
                break;

            case 'c':
                start.append("middle; ");
                break;
        }

        // background
        if (cell.getProps().getBackground().getBackColor().isUseColor()) {
            // A cell with a background color gets it here; any other cell is forced to white by
            // the else branch.
            ThemeColor color = cell.getProps().getBackground().getTrueBackgroundColor();
            start.append("background-color: #" + toHexByte(color.getRed()) +
                    toHexByte(color.getGreen()) + toHexByte(color.getBlue()) + "; ");
        }
        else {
            // default to white
            start.append("background-color: #ffffff; ");
        }

        start.append("'>");  // close tag
        
        writer.write(start.toString());

        // The cell tag is pushed so later closeToTag calls can close it. cellEmpty is set so
        // writePara sees that nothing has been written into the cell yet.
        pushTag(cellTag);
        cellEmpty = true;

        // When tags are written and this is a cell of the outermost table, the current writer is
        // kept in cellWriter. Output is then redirected to a buffered writer over cellBuffer, so
        // the cell's content is collected as a string instead of going straight to the page.
        if (htmlOptions.getWriteTags() != 0) {
            if (getTableDepth() == 1) {
                // top-level cell content is collected in a string buffer
                cellWriter = writer;
                cellBuffer = new StringWriter();
                writer = new BufferedWriter(cellBuffer);
            }
        }
    }

    /**
     * Actually output an HtmTag.
     *
     * @param cd Character formatting attributes
     */
    @Override
    public void writeChar(ElementChar cd) throws IOException {
        // Formatting of the previous run is closed first. Then only properties that differ from
        // currentChar are written as a span, and openFormatting opens the new run's formatting
        // inside it.
        closeFormatting(cd);

        StringBuffer buffer = new StringBuffer();

        // set font size and family
        if (cd.getFontSize(0).getValue() != currentChar.getFontSize(0).getValue()) {
            // The font size is multiplied by ten before formatting, as in writeStyleRule.
            buffer.append("font-size:").append(formatPointSize(cd.getFontSize(0).getValue() * 10)).append("; ");
        }
        if (!cd.getFont(3).getValue().equals(currentChar.getFont(3).getValue())) {
            FontInfo fi = document.getHeader().getFontInfo(cd.getFont(3).getValue());
            String fontName = fi.getDisplayName();
            // The font name is quoted and followed by a generic family when the font's family code
            // has one. Codes without a case, such as 0, get no fallback.
            buffer.append("font-family:'").append(fontName).append("'");

            // generic family to fall back on
            String fallback;
            switch (fi.getFamily()) {
                case 3:
                    fallback = "monospace";
                    break;
                case 4:
                    fallback = "sans-serif";
                    break;
                case 5:
                    fallback = "cursive";
                    break;
                case 7:
                    fallback = "fantasy";
                    break;
                default:
                    fallback = null;
                    break;

                case 6:
                    fallback = "serif";
                    break;
            }
            if (fallback != null)
                buffer.append(", ").append(fallback);
            buffer.append("; ");
        }

        // set color
        if (!cd.getForeColor().getValue().equals(currentChar.getForeColor().getValue())) {
            // When the new run has no foreground color, a color is still written, black, because
            // it differs from the previous run's.
            if (cd.getForeColor().isSet()) {
                ThemeColor color = cd.getForeColor().getValue();
                buffer.append("color: #" + toHexByte(color.getRed()) + toHexByte(color.getGreen()) +
                        toHexByte(color.getBlue()) + "; ");
            }
            else {
                // revert to black.
                buffer.append("color: #000000; ");
            }
        }

        // set background color
        if (!cd.getBackColor().getValue().equals(currentChar.getBackColor().getValue())) {
            // An unset character background falls back to the current paragraph's background,
            // then, when tables are open, to the cell's, and otherwise to white.
            ThemeColor color = null;
            if (cd.getBackColor().isSet()) {
                color = cd.getBackColor().getValue();
            }
            else {
                // use the paragraph or cell color, if provided
                if (currentPara != null && currentPara.getProps().getBackground() != null &&
                        currentPara.getProps().getBackground().getBackColor().isUseColor())
                    color = currentPara.getProps().getBackground().getTrueBackgroundColor();
                else if (hasTables() && getCell2().getProps().getBackground().getBackColor().isUseColor())
                    color = getCell2().getProps().getBackground().getTrueBackgroundColor();
            }
            if (color != null) {
                buffer.append("background-color: #" + toHexByte(color.getRed()) + toHexByte(color.getGreen()) +
                        toHexByte(color.getBlue()) + "; ");
            }
            else {
                // revert to white.
                buffer.append("background-color: #ffffff; ");
            }
        }

        // set small caps
        if (cd.getSmallCaps().getValue() != currentChar.getSmallCaps().getValue()) {
            if (cd.getSmallCaps().getValue())
                buffer.append("font-variant: small-caps; ");
            else
                buffer.append("font-variant: normal; ");
        }

        // set all caps
        if (cd.getAllCaps().getValue() != currentChar.getAllCaps().getValue()) {
            if (cd.getAllCaps().getValue())
                buffer.append("text-transform: uppercase; ");
            else
                buffer.append("text-transform: none; ");
        }

        if (buffer.length() > 0) {
            // The collected declarations are wrapped as a style attribute with the trailing space
            // trimmed, so "color: #ff0000; " becomes <span style="color: #ff0000;". The closing >
            // is left off so a dir attribute can still follow.
            buffer = new StringBuffer(new StringBuffer("<span style=\"" + buffer.toString().trim()));
            buffer.append("\"");
        }
        // A run whose direction differs from its paragraph gets a dir attribute, opening a bare
        // span when no style was produced.
        if (currentPara != null && cd.getLtr().getValue() != currentPara.getLtr().getValue()) {
            if (buffer.length() == 0)
                buffer.append("<span");
            buffer.append(" dir='").append(cd.getLtr().getValue() ? "LTR" : "RTL").append("'");
        }

        if (buffer.length() > 0) {
            // The tag text is pushed without its >, which is added only when writing. When nothing
            // differs, no span is pushed or written.
            pushTag(new HtmTag(spanTag, buffer.toString()));
            writer.write(buffer.toString() + ">");
        }

        openFormatting(cd);
    }

    /**
     * Write out an HtmlPara
     *
     * @param pd New paragraph data
     * @param cd Character format attributes
     */
    @Override
    public void writePara(ElementPara pd, ElementChar cd) throws IOException {
        // A paragraph with no text height is ignored completely, leaving currentPara and the open
        // tags as they were.
        if (pd.getTextHeight() == 0)
            return;

        // The style may not be found by name. In that case the paragraph is written without a
        // class and without style-based flushing.
        Style style = document.getHeader().getStyleByName(pd.getProps().getStyle().getValue());

        // handle paragraph change, if needed
        if (currentPara != null) {
            // While cellEmpty is still set and no table is open, a non-breaking space is written
            // into the previous paragraph before it closes.
            if (cellEmpty && tableDepth == 0) {
                writer.write("&nbsp;");
            }

            // A previous list item is closed back to tag type 7, then its list levels are unwound;
            // any other paragraph is closed with tag type 9.
            if (currentPara.getListIndex().getValue() != -1) {
                closeToTag(7, false);
                // close the open list levels above the stop level
                int stopLevel = -1;
                // Within the same list, levels down to the new level plus one stay open; for a
                // different list or a non-list paragraph, stopLevel -1 closes every level down to
                // 0. For example moving from level 3 to level 1 in the same list gives stopLevel
                // 2, so only level 3 is closed here.
                if (pd.getListIndex().getValue() != -1 &&
                        currentPara.getListIndex().getValue() == pd.getListIndex().getValue())
                    stopLevel = pd.getListLevel().getValue() + 1;
                for (int level = currentPara.getListLevel().getValue(); level > stopLevel; level--) {
                    // Levels with a number position are closed as type 8 and others as type 17,
                    // matching the ol and ul tags pushed for them below.
                    if (document.getHeader().getListLevel(currentPara.getListIndex().getValue(), level).hasNumPos())
                        closeToTag(8, false);
                    else
                        closeToTag(17, false);
                }
                writer.write("\r\n");
            }
            else
                closeToTag(9, false);
            writer.write("\r\n");
        }

        boolean writeNormalPara = false;
        boolean writePara = false;
        if (pd.getListIndex().getValue() != -1) {
            // close the levels of the previous list item that do not continue
            if (currentPara != null && currentPara.getListIndex().getValue() != -1) {
                // The levels of a different list, and those above the new level plus one within
                // the same list, were closed above. Only the new level plus one can remain.
                int numClose = 0;
                // Continuing the example, going from level 3 to level 1 leaves level 2 open, and
                // numClose 1 closes the innermost type 17 or 8 tag. That leaves level 1 open for
                // the new item. A different list was already fully closed above, so it needs 0.
                if (currentPara.getListIndex().getValue() != pd.getListIndex().getValue())
                    numClose = 0;
                else if (currentPara.getListLevel().getValue() > pd.getListLevel().getValue())
                    numClose = 1;
                // Each pass scans the stack from the top for the nearest list tag and closes back
                // to it; a pass that finds none closes nothing.
                while (0 < numClose && tagStack.size() > 0) {
                    for (int i = tagStack.size() - 1; i >= 0; i--) {
                        TagChairPair tag = (TagChairPair) tagStack.get(i);
                        if (tag.tag.type == 17) {
                            closeToTag(17, false);
                            break;
                        }
                        else if (tag.tag.type == 8) {
                            closeToTag(8, false);
                            break;
                        }
                    }
                    numClose--;
                }
            }

            // A new list is opened when there was no previous list item, the list changed, or the
            // new item is deeper than the previous one. An item at the same or a shallower level
            // of the same list reuses the open list, so level 1 after level 1 adds only an <li>.
            if (currentPara == null || currentPara.getListIndex().getValue() == -1 ||
                    currentPara.getListIndex().getValue() != pd.getListIndex().getValue() ||
                    currentPara.getListLevel().getValue() < pd.getListLevel().getValue()) {
                if (document.getHeader().getListLevel(pd.getListIndex().getValue(), pd.getListLevel().getValue()).hasNumPos()) {
                    writer.write("<ol>");
                    pushTag(orderedListTag);
                }
                else {
                    writer.write("<ul>");
                    pushTag(unorderedListTag);
                }
            }

            // The class iN ties the item to the li.iN rule written for its list index.
            writer.write("<li class=i" + Integer.toString(pd.getListIndex().getValue()));

            // Get the indentation for the list item by having a new ElementPara and flushing it.
            ElementPara para = new ElementPara(document.getHeader().getStyleByNum(1).getParaProps(), true);
            ListLevel level = document.getHeader().getListLevel(pd.getListIndex().getValue(), pd.getListLevel().getValue());
            para.getProps().getLeftIndent().setValue(level.getLeftIndent().getValue());

            flush(para, pd);
            writer.write(">\r\n");
            pushTag(listItemTag);
        }
        else
            writeNormalPara = true;

        // write the paragraph tag, if needed
        if (writeNormalPara || writePara) {
            // Index of the matching paraTypes entry, or -1 when none matches.
            int curOutline = -1;

            for (int i = 0; i < paraTypes.length; i++) {
                // A paragraph with no style name matches entry 0 at once and is written as <p>.
                // Otherwise the first entry whose recorded style name equals it wins, such as
                // "heading 2" giving <h2>. Entries with a null name never match a named style.
                if (pd.getProps().getStyle().getValue() == null || pd.getProps().getStyle().getValue().equals(paraTypes[i].style)) {
                    curOutline = i;

                    writer.write('<' + paraTypes[i].tagName);
                    break;
                }
            }

            // default to <p> if no <pN> was found
            if (curOutline == -1) {
                // An unmatched paragraph gets the s class of its style, the same p.sN selector
                // written in the stylesheet, or a bare <p> when the style was not found.
                writer.write(style != null ? "<p class='s" + style.getNum() + "'" : "<p");
            }

            // flush the paragraph-wide parameters
            if (style != null) {
                // Only differences from the style's own paragraph properties are written inline,
                // since the class rule supplies the rest. currentChar takes the style's font and
                // size so writeChar does not repeat them in a span.
                flush(style.getParaProps(), pd);
                currentChar.getFont(3).setValue(style.getCharProps().getFont(3).getValue());
                currentChar.getFontSize(0).setValue(style.getCharProps().getFontSize(0).getValue());
            }

            if (!document.getHeader().isBidi())
                writer.write(">");
            else {
                if (pd.getLtr().getValue())
                    writer.write(" dir='LTR'>");
                else
                    writer.write(" dir='RTL'>");
            }

            // The pushed tag matches what was opened: paraTag for a class paragraph, or the
            // matched entry's tag for <p> or <hN>.
            if (curOutline == -1)
                pushTag(paraTag);
            else
                pushTag(paraTypes[curOutline].tag);
        }

        // currentPara lets the next writePara close this paragraph, and writeChar reads its
        // direction and background.
        currentPara = pd;
        cellEmpty = true;
    }

    /**
     * Write out the paragraph-level styling.
     *
     * @param p1 Base paragraph attributes
     * @param p2 Paragraph attributes to write where they differ from the base
     */
    private void flush(ElementPara p1, ElementPara p2) throws IOException {
        // Each property is written only when p2 differs from p1, using p2's value. The resulting
        // style attribute is appended to a tag whose > the caller has not yet written.
        StringBuffer buffer = new StringBuffer();

        // spacing before and after the paragraph
        if (p1.getProps().getSpaceBefore().getValue() != p2.getProps().getSpaceBefore().getValue())
            buffer.append("margin-top:").append(formatPointSize(Math.abs(p2.getProps().getSpaceBefore().getValue()))).append("; ");
        if (p1.getProps().getSpaceAfter().getValue() != p2.getProps().getSpaceAfter().getValue())
            buffer.append("margin-bottom:").append(formatPointSize(Math.abs(p2.getProps().getSpaceAfter().getValue()))).append("; ");

        // Line height is the absolute spacing between lines plus the paragraph's ascent, descent
        // and leading.
        if (p1.getProps().getSpaceBetween().getValue() != p2.getProps().getSpaceBetween().getValue())
            buffer.append("line-height:").append(formatPointSize(Math.abs(p2.getProps().getSpaceBetween().getValue()) + p2.getAscent() + p2.getDescent() + p2.getLeading())).append("; ");

        // Text indent is first indent minus left indent, compared between both paragraphs; for
        // example first 720 and left 360 give 360 for text-indent.
        int i1 = p1.getProps().getFirstIndent().getValue() - p1.getProps().getLeftIndent().getValue();
        int i2 = p2.getProps().getFirstIndent().getValue() - p2.getProps().getLeftIndent().getValue();
        if (i1 != i2)
            buffer.append("text-indent:").append(formatPointSize(i2)).append("; ");
        if (p1.getProps().getLeftIndent().getValue() != p2.getProps().getLeftIndent().getValue())
            buffer.append("margin-left:").append(formatPointSize(p2.getProps().getLeftIndent().getValue())).append("; ");
        if (p1.getProps().getRightIndent().getValue() != p2.getProps().getRightIndent().getValue())
            buffer.append("margin-right:").append(formatPointSize(p2.getProps().getRightIndent().getValue())).append("; ");

        // Borders are handled only when some side differs. Four equal p2 borders give one
        // shorthand; otherwise only the sides that changed are written.
        if (!p1.getProps().getLeftBorder().equals(p2.getProps().getLeftBorder()) || !p1.getProps().getTopBorder().equals(p2.getProps().getTopBorder()) ||
                !p1.getProps().getRightBorder().equals(p2.getProps().getRightBorder()) || !p1.getProps().getBottomBorder().equals(p2.getProps().getBottomBorder())) {
            if (p2.getProps().getLeftBorder().equals(p2.getProps().getTopBorder()) && p2.getProps().getLeftBorder().equals(p2.getProps().getRightBorder()) &&
                    p2.getProps().getLeftBorder().equals(p2.getProps().getBottomBorder())) {
                appendBorder(buffer, "border:", p2.getProps().getLeftBorder());
            }
            else {
                if (!p1.getProps().getLeftBorder().equals(p2.getProps().getLeftBorder()))
                    appendBorder(buffer, "border-left:", p2.getProps().getLeftBorder());
                if (!p1.getProps().getTopBorder().equals(p2.getProps().getTopBorder()))
                    appendBorder(buffer, "border-top:", p2.getProps().getTopBorder());
                if (!p1.getProps().getRightBorder().equals(p2.getProps().getRightBorder()))
                    appendBorder(buffer, "border-right:", p2.getProps().getRightBorder());
                if (!p1.getProps().getBottomBorder().equals(p2.getProps().getBottomBorder()))
                    appendBorder(buffer, "border-bottom:", p2.getProps().getBottomBorder());
            }
        }

        // The comparison uses the back color, but the written value is the true background color.
        if (!p1.getProps().getBackground().getBackColor().equals(p2.getProps().getBackground().getBackColor())) {
            ThemeColor color = p2.getProps().getBackground().getTrueBackgroundColor();
            buffer.append("background: #").append(toHexByte(color.getRed())).append(toHexByte(color.getGreen())).append(toHexByte(color.getBlue())).append("; ");
        }

        // Alignments other than l, c, r and j write nothing, even when they differ.
        if (p1.getProps().getAlignment().getValue() != p2.getProps().getAlignment().getValue())
            switch (p2.getProps().getAlignment().getValue()) {
                case 'l':
                    buffer.append("text-align:left; ");
                    break;

                case 'c':
                    buffer.append("text-align:center; ");
                    break;

                case 'r':
                    buffer.append("text-align:right; ");
                    break;

                case 'j':
                    buffer.append("text-align:justify; ");
                    break;
            }

        if (buffer.length() > 0)
            writer.write(new StringBuffer(" style='" + buffer.toString() + "'").toString());
    }
    
    /**
     * Links a paragraph style name to the tag pushed and the tag name written for it in writePara.
     */
    private static class ParaType {
        String        style;
        HtmTag        tag;
        String              tagName;

        /**
         * Constructor.
         *
         * @param style    Style name matched against the paragraph's style
         * @param tag Corresponding tag for this data
         * @param tagName Just the tag name, without the <>
         */
        ParaType(String style, HtmTag tag, String tagName) {
            this.style = style;
            this.tag = tag;
            this.tagName = tagName;
        }
    }
}
