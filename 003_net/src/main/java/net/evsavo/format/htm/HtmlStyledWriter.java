/*
 * Renders a document as HTML whose formatting sits in CSS rules. Named styles become class rules,
 * and each paragraph, run, list, table, cell and picture is written as a tag that carries only the
 * properties differing from its style. writeStyleRules emits the rules either into an inline style
 * block or to the processor's separate CSS stream, and it records heading styles in paraTypes so
 * later paragraphs pick the matching h tag. The visit methods then stream the body: each opened
 * tag is pushed on the inherited tagStack, and lists, list items and paragraphs are closed by tag
 * id before the next one opens. Inline style text comes from the same helpers as the stylesheet,
 * called with multLine false so declarations are separated by spaces.
 */
package net.evsavo.format.htm;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.ListIterator;

import net.evsavo.document.Border;
import net.evsavo.document.BorderProperty;
import net.evsavo.document.BorderProvider;
import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.IntProperty;
import net.evsavo.document.PageHeader;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.RgbColor;
import net.evsavo.document.TableStyle;
import net.evsavo.document.TableStyleProps;
import net.evsavo.document.TableStyles;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementHeader;
import net.evsavo.document.element.ElementHeaderEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaProps;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementRowProps;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableProps;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.ElementWriter;
import net.evsavo.util.AssertException;
import net.evsavo.xmlreport.ProcessHtml;

import org.apache.commons.io.output.StringBuilderWriter;

/**
 * Class to build an HTML output document in CSS=type styled HTML format.
 */
public class HtmlStyledWriter extends HtmlOutputBuilder {
    private int styleLimit = 96;

    private static final int[] bandOrder = new int[]{1, 5, 2};

    // List of the tag and style name for the various paragraph types (such as heading 1). Index 0 is a plain
    // paragraph, index n is heading n. The style names are set when writing the styles (so the tag used matches
    // the style name).
    private ParaType[] paraTypes =
            new ParaType[]{new ParaType(null, defaultParagraphTag, "p"), new ParaType(null, heading1Tag, "h1"),
                    new ParaType(null, heading2Tag, "h2"), new ParaType(null, heading3Tag, "h3"),
                    new ParaType(null, heading4Tag, "h4"), new ParaType(null, heading5Tag, "h5"),
                    new ParaType(null, heading6Tag, "h6"), new ParaType(null, heading7Tag, "h7"),
                    new ParaType(null, heading8Tag, "h8"), new ParaType(null, heading9Tag, "h9")};

    public HtmlStyledWriter(Document doc, OutputStream outStrm, ProcessHtml proc) throws IOException, OutputLimitationException, TinyException {
        super(doc, outStrm, proc);
        // Construction is refused through AssertException when the processor's CSS type is 1;
        // every other type is handled by the switch in writeExtraHead.
        AssertException._assert(proc.getCssType() != 1);

        // Java runs this class's field initializers, including paraTypes, only after super(...)
        // returns. Calling start() here, and not from the superclass constructor, means any output
        // it drives already sees paraTypes built.
        super.start();
    }

    @Override
    protected void writeExtraHead(StringBuilder str) throws IOException {
        // Outside a full file the style element gets the scoped attribute, so its rules are
        // limited to the enclosing element instead of applying to the whole host page.
        String scoped = "";
        if (!fullFile)
            scoped = " scoped";
        // Style rules are emitted only when the header holds named styles; otherwise the else
        // branch writes just the #container width rule.
        if (document.getHeader().styleValues().size() > 0) {
            switch (processor.getCssType()) {
                // CSS type 3 links to or imports the named stylesheet, and it also writes the
                // rules into the processor's CSS stream, so that stream receives the stylesheet
                // content from this writer.
                case 3:
                    if (fullFile)
                        str.append("<link rel=stylesheet type=\"text/css\" href=\"" + processor.getCssFilename() + "\">\r\n");
                    else
                        str.append("<style type=\"text/css\"" + scoped + ">\r\n" + "@import url(\"" + processor.getCssFilename() + "\");\r\n" + "</style>\r\n");
                    // No charset is passed, so the rules are encoded with the platform default
                    // charset.
                    OutputStreamWriter width = new OutputStreamWriter(processor.getCssStream());
                    writeStyleRules(width);
                    width.flush(); // flush only, the stream is not closed here
                    break;
                // CSS type 4 only references the stylesheet by name; no rules are written here for
                // this type.
                case 4:
                    if (fullFile)
                        str.append("<link rel=stylesheet type=\"text/css\" href=\"" + processor.getCssFilename() + "\">\r\n");
                    else
                        str.append("<style type=\"text/css\"" + scoped + ">\r\n" + "@import url(\"" + processor.getCssFilename() + "\");\r\n" + "</style>\r\n");
                    break;
                // Any other CSS type embeds the rules in the page. They are followed by the
                // #container width and by the IMG.centered, IMG.right and IMG.left classes that
                // visitPict puts on images.
                default:
                    str.append("<style type=\"text/css\"" + scoped + ">\r\n");
                    writeStyleRules(new StringBuilderWriter(str));
                    // The container width is the paper width less the right and left margins,
                    // passed through toPixels. For example, a paper width of 10000 with margins of
                    // 1000 each gives 8000 before conversion.
                    str.append("#container {\r\n" + "width:" + toPixels(document.getHeader().getSection().getPaperWidth().getValue() - document.getHeader().getSection().getMarginRight().getValue() - document.getHeader().getSection().getMarginLeft().getValue()) + "px;\r\n" + "margin:0px auto;}\r\n" + "IMG.centered" + "{\r\n" + "display: block;\r\n" + "margin-left: auto;\r\n" + "margin-right: auto }\r\n" + "IMG.right" + "{\r\n" + "float:right;}\r\n" + "IMG.left" + "{\r\n" + "float:left;}\r\n" + "</style>\r\n");
            }
        } else {
            str.append("<style type=\"text/css\"" + scoped + ">\r\n");
            str.append("#container {\r\n" + "width:" + toPixels(document.getHeader().getSection().getPaperWidth().getValue() - document.getHeader().getSection().getMarginRight().getValue() - document.getHeader().getSection().getMarginLeft().getValue()) + "px;\r\n" + "margin:0px auto;}\r\n" + "</style>\r\n");
        }
    }

    @Override
    protected void writeBodyOpen(StringBuilder str) throws IOException, OutputLimitationException, TinyException {
        // The superclass writes its part of the body opening first, so the page header below
        // follows it.
        super.writeBodyOpen(str);

        if (fullFile) {
            if (processor.getHeadersFooters()) {
                // Only header 0 of the section is written, and only for a full file with headers
                // and footers enabled. Its body is handed to an ElementWriter together with this
                // writer, so it is rendered after the body opening and before the main text.
                PageHeader ph = document.getHeader().getSection().getHeader(0);
                ElementWriter el = new ElementWriter(ph.getBody(), this, null);
                el.writeBody(true);
            }
        }
    }

    @Override
    protected void writeBodyAttributes(StringBuilder str) throws IOException {
        // Only a full file whose background is set gets the inline body style; otherwise no
        // attribute is appended.
        if (fullFile && document.getHeader().getBackground().isSet()) {
            str.append(" style=\"background-color:#" + document.getHeader().getBackground().getColorBackground().getRgbColor().getValue());
            str.append("\"");
        }
    }

    /**
     * The div opened here takes its width from the #container rule written by writeExtraHead.
     */
    @Override
    protected void writeExtraBody(StringBuilder str) throws IOException {
        // if this is a full file, write a container div to center the page.
        if (fullFile && processor.getUseTemplatePageWidth())
            str.append("<div id=\"container\">\r\n");
    }

    @Override
    public void visitHeader(ElementHeader eltHdr) throws IOException, OutputLimitationException {
        super.visitHeader(eltHdr);
    }

    @Override
    public void visitHeaderEnd(ElementHeaderEnd eltHdrEnd) throws IOException, OutputLimitationException {
        super.visitHeaderEnd(eltHdrEnd);
    }

    /**
     * Writes the whole stylesheet to str: first base rules for bare element selectors from default
     * style 1, then one rule set per numbered style. It also fills in the paraTypes style names,
     * and until it runs those names stay null, so visitChar and visitParaChar cannot choose a
     * heading tag.
     */
    private void writeStyleRules(Writer str) throws IOException {
        // first set the default para style to the normal style.
        ParaStyle defaultStyle = document.getHeader().getDefStyle(1);
        // Index 0 then matches any paragraph or run whose style value equals the default style's
        // name, compared case-insensitively, so those get the plain p tag.
        paraTypes[0].styleName = defaultStyle.getName();
        // The default style's rules go to the bare p, span, li, ol and ul selectors. The class
        // rules written later override them, because class selectors have higher CSS specificity.
        str.write(paraRule(defaultStyle, new StringBuilder(), "p"));
        str.write(paraRule(defaultStyle, new StringBuilder(), "span"));
        str.write(plainRule(defaultStyle, new StringBuilder(), "li"));
        str.write(listStyleRule(defaultStyle, new StringBuilder(), "ol"));
        str.write(listStyleRule(defaultStyle, new StringBuilder(), "ul"));

        for (ParaStyle style : (Collection<ParaStyle>) document.getHeader().styleValues()) {
            // Style number 0 gets no rule of its own.
            if (style.getNum() == 0)
                continue;

            switch (style.getStyleType()) {
                // Style type 3 is written as a table style: rules for table.sN, tr.sN and td.sN,
                // plus the conditional band and corner rules when table sub-styles are present.
                // For example, style 7 yields table.s7, tr.s7 and td.s7.
                case 3:
                    str.write(tableRule(style, new StringBuilder(), "table.s" + Integer.toString(style.getNum())));
                    str.write(rowRule(style, new StringBuilder(), "tr.s" + Integer.toString(style.getNum())));
                    str.write(cellRule(style, new StringBuilder(), "td.s" + Integer.toString(style.getNum())));
                    if (style.getTblStyles() != null)
                        str.write(writeTableStyleRules(style.getTblStyles(), new StringBuilder(), "s" + Integer.toString(style.getNum())));
                    break;
                default:
                    // Heading styles use their h# tag; all other styles get p.s# and span.s# classes.
                    String nameStyle = null;
                    // Only names beginning with lowercase "heading " are checked, and the rest
                    // must parse to 1 through 9. So "heading 3" gives selector h3 and stores
                    // "heading3" in paraTypes[3], while "heading x" or "heading 12" falls through
                    // to the class rules.
                    if (style.getName().startsWith("heading ")) {
                        int num;
                        try {
                            num = Integer.parseInt(style.getName().substring(8));
                        } catch (NumberFormatException ex) {
                            num = -1;
                        }
                        if (0 < num && num < 10) {
                            nameStyle = 'h' + Integer.toString(num);
                            // add these to our list of para types (so when written out, they get the right tag and style name).
                            paraTypes[num].styleName = EvsavoWrapper.replace(style.getName().toLowerCase(), " ", "");
                        }
                    }
                    // For a non-heading style, the p rule is written here and nameStyle is
                    // switched to the span selector, so the shared write below emits the span
                    // rule. Style 12, for example, yields p.s12 and then span.s12, while a heading
                    // emits only its single h rule.
                    if (nameStyle == null) {
                        nameStyle = "p.s" + Integer.toString(style.getNum());
                        str.write(paraRule(style, new StringBuilder(), nameStyle));
                        nameStyle = "span.s" + Integer.toString(style.getNum());
                    }

                    str.write(paraRule(style, new StringBuilder(), nameStyle));
            }
        }
    }

    /**
     * Write a CSS class designation to handle an <OL> or <UL>.
     */
    private String listStyleRule(ParaStyle style, StringBuilder str, String name) {
        // multLine is fixed to true in the rule builders, so their declarations are separated by
        // newlines. The inline callers pass false and get single spaces, which fit inside a style
        // attribute.
        boolean multLine = true;

        String brk = " ";
        if (multLine)
            brk = "\n";

        str.append(name).append(" {").append(brk);

        // Markers are placed inside the box and the default list indent is removed, so item
        // positions come from the margins and padding that openListItem writes inline.
        str.append("list-style-position:inside;").append(brk);

        str.append("margin-left:0;").append(brk);
        str.append("padding-left:0;").append(brk);

        ElementPara eltPara = style.getPara();
        // With no comparison paragraph, every spacing, border, background and alignment
        // declaration of the style's paragraph is written.
        writeSpacingRules(eltPara, null, str, multLine);
        writeParaListRules(eltPara, str, multLine);

        str.append("}\n");
        return str.toString();
    }

    private void writeParaListRules(ElementPara eltPara, StringBuilder str, boolean multLine) {
        String brk = " ";
        if (multLine)
            brk = "\n";
    }

    private void writeListStyleType(ElementPara eltPara, ParaSubList props, StringBuilder str, boolean numbered, boolean multLine) {
        String brk = " ";
        if (multLine)
            brk = "\n";

        String type = "";
        // A numbered level maps its number format code to a CSS list-style-type. A code outside 2
        // through 8 leaves type empty, no declaration is written, and the browser default applies.
        if (numbered)
            switch (props.getNumFmt().getValue()) {
                case 2:
                    type = "decimal";
                    break;
                case 3:
                    type = "decimal-leading-zero";
                    break;
                case 4:
                    type = "lower-alpha";
                    break;
                case 5:
                    type = "lower-roman";
                    break;
                case 6:
                    type = "none";
                    break;
                case 7:
                    type = "upper-alpha";
                    break;
                case 8:
                    type = "upper-roman";
                    break;
            }
        else {
            // A bullet level chooses by the first character of its bullet text: 'o' gives circle,
            // the box character gives square, and anything else gives disc. Empty bullet text
            // gives none.
            if (props.getBullet(false).isEmpty())
                type = "none";
            else {
                String bullStr = props.getBullet(false);
                switch (bullStr.charAt(0)) {
                    case 'o': // circle
                        type = "circle";
                        break;
                    case '\uf0a7': // box
                        type = "square";
                        break;
                    default:
                        type = "disc";
                        break;
                }
            }
        }
        if (!type.isEmpty())
            str.append("list-style-type:").append(type).append(";").append(brk);

        writeParaListRules(eltPara, str, multLine);
    }

    /**
     * Builds a rule from writeSpacingRules alone, with no font or indent declarations; the base li
     * rule is built this way.
     */
    private String plainRule(ParaStyle style, StringBuilder str, String name) {
        boolean multLine = true;

        String brk = " ";
        if (multLine)
            brk = "\n";

        str.append(name).append(" {").append(brk);
        writeSpacingRules(style.getPara(), null, str, multLine);
        str.append("}").append(brk);

        return str.toString();
    }

    /**
     * Builds a list item's inline style. Spacing is written only where it differs from paraMargin,
     * the margin is zeroed, and the paragraph's indents are then expressed as padding plus a text
     * indent.
     */
    private void writeListItemIndent(ElementPara para, ElementPara paraMargin, ParaSubList props, StringBuilder str, boolean multLine) {
        String brk = " ";
        if (multLine)
            brk = "\n";

        writeSpacingRules(para, paraMargin, str, multLine);

        str.append("margin-left:0;").append(brk);

        IntProperty eltLeft = para.getProps().getIndent().getLeft();
        IntProperty eltFirst = para.getProps().getIndent().getFirst();

        int left = eltLeft.getValue();
        int first = eltFirst.getValue();

        // first we indent, then we outdent the first line to the right point.
        str.append("padding-left:").append(twipsToPoints(left)).append(";").append(brk);
        // text-indent is first minus left, so a hanging item pulls its first line back out of the
        // padding. For example, left 720 and first 360 give padding-left from 720 and text-indent
        // from -360.
        str.append("text-indent:").append(twipsToPoints(first - left)).append(";").append(brk);
    }

    private void writeListItemMargin(ElementPara eltPara, ParaSubList props, StringBuilder str, boolean multLine) {
        // use the next tab setting after the first line indent for the margin.
        String brk = " ";
        if (multLine)
            brk = "\n";

        // The span's left margin runs from the first-line indent to the next tab stop after it,
        // less a fixed 240. For example, first 360 with the next tab at 1080 gives 1080 - 360 -
        // 240 = 480 before conversion; a tab closer than 240 gives a negative margin.
        int indentFirst = eltPara.getProps().getIndent().getFirst().getValue();
        int position = props.getTab().getNextTab(indentFirst).getPosition();
        str.append("margin-left:").append(twipsToPoints(position - indentFirst - 240)).append(";").append(brk);
        str.append("padding-left:0;").append(brk);
    }

    /**
     * Builds a full paragraph rule for a style: character declarations, then indent and spacing.
     * No comparison paragraph is passed, so every value is written.
     */
    private String paraRule(ParaStyle style, StringBuilder str, String name) {
        boolean multLine = true;

        String brk = " ";
        if (multLine)
            brk = "\n";

        str.append(name).append(" {").append(brk);
        writeCharProps(style.getChar(), str, multLine);
        writeIndentRules(style.getPara(), null, str, multLine);
        str.append("}").append(brk);

        return str.toString();
    }

    /**
     * When paraNext is given (for paragraphs, their style's paragraph), only declarations that
     * differ from it are written, which keeps inline styles short; when it is null, everything is
     * written. margin-left is written when the left indent is explicitly set or when there is no
     * paraNext.
     */
    private void writeIndentRules(ElementPara para, ElementPara paraNext, StringBuilder str, boolean multLine) {
        String brk = " ";
        if (multLine)
            brk = "\n";

        ElementParaProps props = para.getProps();
        ElementParaProps propsNext = (paraNext != null) ? paraNext.getProps() : null;

        writeSpacingRules(para, paraNext, str, multLine);

        boolean doSpecial = true;
        // The special indent is the first-line indent relative to the left indent. First 1080 with
        // left 720 gives 360; a hanging first 360 with left 720 gives -360.
        int firstSpec = props.getIndent().getFirst().getValue() - props.getIndent().getLeft().getValue();

        // Against a comparison paragraph, text-indent is written only when the special indents
        // differ. For example, 360 versus a style value of 360 writes nothing.
        if (propsNext != null) {
            doSpecial = false;
            int first2 = propsNext.getIndent().getFirst().getValue() - propsNext.getIndent().getLeft().getValue();
            if (first2 != firstSpec)
                doSpecial = true;
        }

        // if special indent, write it.
        if (doSpecial)
            str.append("text-indent:").append(twipsToPoints(firstSpec)).append(";").append(brk);

        // write left indent.
        if (para.getProps().getIndent().getLeft().isSet() || paraNext == null)
            str.append("margin-left:").append(twipsToPoints(para.getProps().getIndent().getLeft().getValue())).append(";").append(brk);
    }

    /**
     * Writes block spacing for para, and also its right indent, borders, background and alignment.
     * Each property is compared with paraNext and written only when it differs or when paraNext is
     * null.
     */
    private void writeSpacingRules(ElementPara para, ElementPara paraNext, StringBuilder str, boolean multLine) {
        String brk = " ";
        if (multLine)
            brk = "\n";

        ElementParaProps props = para.getProps();
        ElementParaProps propsNext = (paraNext != null) ? paraNext.getProps() : null;

        // Contextual spacing zeroes both vertical margins regardless of paraNext and of the
        // spacing values.
        if (props.getContextualSpacing().getValue()) {
            str.append("margin-top:0;").append(brk).append("margin-bottom:0;").append(brk);
        } else {
            // Math.abs drops the sign, so a negative before or after value still yields a positive
            // margin of the same size.
            if (propsNext == null ||
                    (props.getSpacing().getBefore().getValue() != propsNext.getSpacing().getBefore().getValue()))
                str.append("margin-top:").append(twipsToPoints(Math.abs(props.getSpacing().getBefore().getValue()))).append(";").append(brk);
            if (propsNext == null ||
                    (props.getSpacing().getAfter().getValue() != propsNext.getSpacing().getAfter().getValue()))
                str.append("margin-bottom:").append(twipsToPoints(Math.abs(props.getSpacing().getAfter().getValue()))).append(";").append(brk);
        }
        // Line spacing goes through Math.abs as well before becoming line-height.
        if (propsNext == null ||
                (props.getSpacing().getLine().getValue() != propsNext.getSpacing().getLine().getValue()))
            str.append("line-height:").append(twipsToPoints(Math.abs(props.getSpacing().getLine().getValue()))).append(";").append(brk);
        if (propsNext == null ||
                (props.getIndent().getRight().getValue() != propsNext.getIndent().getRight().getValue()))
            str.append("margin-right:").append(twipsToPoints(props.getIndent().getRight().getValue())).append(";").append(brk);

        writeBorderChanges(props, propsNext, str, multLine);

        // With a comparison paragraph, background is written whenever the two colors differ, even
        // if this one's is unset; without one, it is written only when set.
        if ((propsNext != null &&
                !props.getBackground().getColorBackground().equals(propsNext.getBackground().getColorBackground())) ||
                (propsNext == null && props.getBackground().isSet())) {
            str.append("background: #").append(props.getBackground().getColorBackground().getRgbColor().getValue()).append(";").append(brk);
        }

        // Alignment codes 'd' and 'j' both become justify. Any code other than l, r, c, d or j
        // writes no text-align.
        if ((propsNext != null && props.getAlignment().getValue() != propsNext.getAlignment().getValue()) || propsNext == null) {
            switch (para.getProps().getAlignment().getValue()) {
                case 'l':
                    str.append("text-align:left;").append(brk);
                    break;
                case 'r':
                    str.append("text-align:right;").append(brk);
                    break;
                case 'd':
                case 'j':
                    str.append("text-align:justify;").append(brk);
                    break;
                case 'c':
                    str.append("text-align:center;").append(brk);
                    break;
            }
        }
    }

    private String tableRule(ParaStyle style, StringBuilder str, String name) {
        boolean multLine = true;

        String brk = " ";
        if (multLine)
            brk = "\n";

        str.append(name).append(" {").append(brk);
        writeTableProps(style.getTableProps(), str, multLine);
        str.append("}").append(brk);

        return str.toString();
    }

    private void writeTableProps(ElementTableProps props, StringBuilder str, boolean multLine) {
        String brk = " ";
        if (multLine)
            brk = "\n";

        // width type 'd' is in twips, 'p' is in fiftieths of a percent.
        if (props.getWidth().getType().getValue() == 'd') {
            str.append("width:").append(toPixels(props.getWidth().getWidthTwips())).append("px;").append(brk);
        } else if (props.getWidth().getType().getValue() == 'p') {
            // Integer division truncates, so 5000 gives 100% and 2525 gives 50%.
            str.append("width:").append(props.getWidth().getWidth().getValue() / 50).append("%;").append(brk);
        }

        if (props.getBackground().isSet())
            str.append("background-color:#").append(props.getBackground().getColorBackground().getRgbColor().getValue()).append(";").append(brk);

        // The left margin uses the same two unit types: 'p' becomes a truncated percentage, and
        // 'd' goes through twipsToPoints.
        if (props.getLeftMargin().getType().getValue() == 'p') {
            str.append("margin-left:").append(props.getLeftMargin().getWidth().getValue() / 50).append("%;").append(brk);
        } else if (props.getLeftMargin().getType().getValue() == 'd') {
            str.append("margin-left:").append(twipsToPoints(props.getLeftMargin().getWidthTwips())).append(";").append(brk);
        }

        // note if we don't recognize, ignore.
        if (props.getCellSpacing().getType().getValue() == 'p' || props.getCellSpacing().getType().getValue() == 'd') {
            // Zero cell spacing collapses the borders; any other value keeps them separate with
            // that spacing. For both unit types the value is read through getWidthTwips.
            if (props.getCellSpacing().getWidthTwips() == 0)
                str.append("border-collapse:collapse;").append(brk);
            else {
                str.append("border-collapse:separate;").append(brk);
                str.append("border-spacing:").append(twipsToPoints(props.getCellSpacing().getWidthTwips())).append(";").append(brk);
            }
        }

        writeBorders(props, str, multLine);
    }

    private String rowRule(ParaStyle style, StringBuilder str, String name) {
        boolean multLine = true;

        String brk = " ";
        if (multLine)
            brk = "\n";

        str.append(name).append(" {").append(brk);
        writeRowProps(style.getRowProps(), str, multLine);
        str.append("}").append(brk);

        return str.toString();
    }

    private void writeRowProps(ElementRowProps props, StringBuilder str, boolean multLine) {
        String brk = " ";
        if (multLine)
            brk = "\n";
    }

    private String cellRule(ParaStyle style, StringBuilder str, String name) {
        boolean multLine = true;

        String brk = " ";
        if (multLine)
            brk = "\n";

        str.append(name).append(" {").append(brk);
        writeCellProps(style.getCellProps(), str, multLine);
        str.append("}").append(brk);

        return str.toString();
    }

    /**
     * Builds a cell's declarations. Used for td.sN rules in the stylesheet and, with multLine
     * false, for each cell's inline style in visitCell.
     */
    private void writeCellProps(ElementCellProps props, StringBuilder str, boolean multLine) {
        String brk = " ";
        if (multLine)
            brk = "\n";

        // A 'd' width is written only when positive, with the left and right padding removed,
        // because CSS width excludes padding. For example, 2880 with 108 on each side gives 2664
        // before conversion.
        if (props.getWidth().getType().getValue() == 'p')
            str.append("width:").append(props.getWidth().getWidth().getValue() / 50).append("%;").append(brk);
        else if (props.getWidth().getType().getValue() == 'd' && props.getWidth().getWidthTwips() > 0)
            str.append("width:").append(twipsToPoints(props.getWidth().getWidthTwips() - props.getPadding().getLeft() - props.getPadding().getRight())).append(";").append(brk);
        // Height comes from the inherited currentRow's height less the top and bottom padding, and
        // it is written only while currentRow is non-null.
        if (currentRow != null)
            str.append("height:").append(twipsToPoints(currentRow.getProps().getHeight().getValue() - props.getPadding().getTop() - props.getPadding().getBottom())).append(";").append(brk);

        writeBorders(props, str, multLine);

        // the rotation is written plain and with the browser prefixes.
        if (props.getTextDirection().isSet()) {
            // For example, an angle of 90 yields transform:rotate(90deg); followed by the same
            // declaration prefixed with -ms- and with -webkit-.
            final int imodulo = props.getTextDirection().getAngle();
            final String rotate = "transform:rotate(" + imodulo + "deg);" + brk;
            str.append(rotate).append(
                    "-ms-").append(rotate).append(
                    "-webkit-").append(rotate);
        }

        // support padding for each side (or just set all as needed).
        if (props.getPadding().getLeft() == props.getPadding().getTop() &&
                props.getPadding().getLeft() == props.getPadding().getRight() &&
                props.getPadding().getLeft() == props.getPadding().getBottom()) {
            // Four equal paddings collapse into the padding shorthand, which is skipped when zero.
            // Otherwise each side is written separately, and writePadding drops the zero sides.
            if (props.getPadding().getLeft() != 0) {
                writePadding(str, "padding:", props.getPadding().getLeft(), brk);
            }
        } else {
            writePadding(str, "padding-left:", props.getPadding().getLeft(), brk);
            writePadding(str, "padding-top:", props.getPadding().getTop(), brk);
            writePadding(str, "padding-right:", props.getPadding().getRight(), brk);
            writePadding(str, "padding-bottom:", props.getPadding().getBottom(), brk);
        }

        // vertical-align is always written; any code other than 'b' or 'c' becomes top.
        str.append("vertical-align:");
        switch (props.getVerticalAlignment().getValue()) {
            case 'b':
                str.append("bottom;").append(brk);
                break;
            case 'c':
                str.append("middle;").append(brk);
                break;
            default:
                str.append("top;").append(brk);
                break;
        }

        // An unrecognised alignment code writes no text-align. Here only 'j' maps to justify.
        switch (props.getAlignment().getValue()) {
            case 'l':
                str.append("text-align:left;").append(brk);
                break;
            case 'r':
                str.append("text-align:right;").append(brk);
                break;
            case 'j':
                str.append("text-align:justify;").append(brk);
                break;
            case 'c':
                str.append("text-align:center;").append(brk);
                break;
        }

        // The cell background is written from getAsSolidColor rather than from the color
        // background itself.
        if (props.getBackground().isSet())
            str.append("background-color: #").append(props.getBackground().getAsSolidColor().getValue()).append(";").append(brk);
    }

    /**
     * Emits one rule per table sub-style present. Each selector combines the style class with a
     * region class such as band1Horz, which visitTable adds to the table tag only when that region
     * is enabled. In CSS the later rule wins where selectors tie in specificity, so the order of
     * these blocks can decide which sub-style shows.
     */
    private String writeTableStyleRules(TableStyles tableStyles, StringBuilder str, String styleNum) {
        boolean multLine = true;

        String brk = " ";
        if (multLine)
            brk = "\n";

        if (tableStyles.band1Horz != null) {
            final String classHdr = "table." + styleNum + ".band1Horz>tbody>tr:nth-child(";
            StringBuilder classStr = new StringBuilder();
            // With a band size of 1, band 1 takes the even rows. For size n the pattern repeats
            // every 2n rows and band 1 takes offsets 1 through n; size 2 gives nth-child(4n+1) and
            // nth-child(4n+2), joined by commas.
            if (tableStyles.horzBandSize == 1) {
                classStr.append(classHdr + "even)");
            } else {
                final int size = 2 * tableStyles.horzBandSize;
                for (int col = 1; col <= tableStyles.horzBandSize; col++) {
                    classStr.append(classHdr).append(size).append("n+").append(col).append(")");
                    if (col < tableStyles.horzBandSize)
                        classStr.append(",").append(brk);
                }
            }
            writeConditionalRule(tableStyles.band1Horz, str, classStr.toString(), true);
        }

        if (tableStyles.band2Horz != null) {
            final String classHdr = "table." + styleNum + ".band2Horz>tbody>tr:nth-child(";
            StringBuilder classStr = new StringBuilder();
            // Band 2 takes the other half: the odd rows for size 1, otherwise offsets n+1 through
            // 2n, so 4n+3 and 4n+4 for size 2.
            if (tableStyles.horzBandSize == 1) {
                classStr.append(classHdr + "odd)");
            } else {
                final int size = 2 * tableStyles.horzBandSize;
                for (int col = 1 + tableStyles.horzBandSize; col <= tableStyles.horzBandSize * 2; col++) {
                    classStr.append(classHdr).append(size).append("n+").append(col).append(")");
                    if (col < tableStyles.horzBandSize * 2)
                        classStr.append(",").append(brk);
                }
            }
            writeConditionalRule(tableStyles.band2Horz, str, classStr.toString(), true);
        }

        // Vertical bands apply the same arithmetic with vertBandSize to the td positions within
        // each row.
        if (tableStyles.band1Vert != null) {
            final String classHdr = "table." + styleNum + ".band1Vert>tbody>tr>td:nth-child(";
            StringBuilder classStr = new StringBuilder();
            if (tableStyles.vertBandSize == 1) {
                classStr.append(classHdr + "even)");
            } else {
                final int size = 2 * tableStyles.vertBandSize;
                for (int col = 1; col <= tableStyles.vertBandSize; col++) {
                    classStr.append(classHdr).append(size).append("n+").append(col).append(")");
                    if (col < tableStyles.vertBandSize)
                        classStr.append(",").append(brk);
                }
            }
            writeConditionalRule(tableStyles.band1Vert, str, classStr.toString(), true);
        }


        if (tableStyles.band2Vert != null) {
            final String classHdr = "table." + styleNum + ".band2Vert>tbody>tr>td:nth-child(";
            StringBuilder classStr = new StringBuilder();
            if (tableStyles.vertBandSize == 1) {
                classStr.append(classHdr + "odd)");
            } else {
                final int size = 2 * tableStyles.vertBandSize;
                for (int col = 1 + tableStyles.vertBandSize; col <= tableStyles.vertBandSize * 2; col++) {
                    classStr.append(classHdr).append(size).append("n+").append(col).append(")");
                    if (col < tableStyles.vertBandSize * 2)
                        classStr.append(",").append(brk);
                }
            }
            writeConditionalRule(tableStyles.band2Vert, str, classStr.toString(), true);
        }


        // Edge and corner rules use first-child and last-child on rows and cells. For example,
        // neCell selects the last cell of the first row and swCell the first cell of the last row.
        if (tableStyles.firstCol != null) {
            final String s = "table." + styleNum + ".firstCol>tbody>tr>td:first-child";
            writeConditionalRule(tableStyles.firstCol, str, s, true);
        }

        if (tableStyles.lastCol != null) {
            final String s = "table." + styleNum + ".lastCol>tbody>tr>td:last-child";
            writeConditionalRule(tableStyles.lastCol, str, s, true);
        }

        if (tableStyles.firstRow != null) {
            final String s = "table." + styleNum + ".firstRow>tbody>tr:first-child>td";
            writeConditionalRule(tableStyles.firstRow, str, s, true);
        }

        if (tableStyles.lastRow != null) {
            final String s = "table." + styleNum + ".lastRow>tbody>tr:last-child>td";
            writeConditionalRule(tableStyles.lastRow, str, s, true);
        }

        if (tableStyles.neCell != null) {
            final String s = "table." + styleNum + ".neCell>tbody>tr:first-child>td:last-child";
            writeConditionalRule(tableStyles.neCell, str, s, true);
        }
        if (tableStyles.nwCell != null) {
            final String s = "table." + styleNum + ".nwCell>tbody>tr:first-child>td:first-child";
            writeConditionalRule(tableStyles.nwCell, str, s, true);
        }
        if (tableStyles.seCell != null) {
            final String s = "table." + styleNum + ".seCell>tbody>tr:last-child>td:last-child";
            writeConditionalRule(tableStyles.seCell, str, s, true);
        }
        if (tableStyles.swCell != null) {
            final String s = "table." + styleNum + ".swCell>tbody>tr:last-child>td:first-child";
            writeConditionalRule(tableStyles.swCell, str, s, true);
        }

        if (tableStyles.wholeTable != null) {
            final String s = "table." + styleNum + ".wholeTable>tbody>tr>td";
            writeConditionalRule(tableStyles.wholeTable, str, s, true);
        }

        return str.toString();
    }

    /**
     * Writes one selector block with the sub-style's background, borders and run properties.
     * writeCharProps always emits font-family, font-size and color, so every conditional rule sets
     * all three.
     */
    private void writeConditionalRule(TableStyle tableStyle, StringBuilder str, String name, boolean multLine) {
        String brk = " ";
        if (multLine)
            brk = "\n";

        str.append(name).append(" {").append(brk);
        if (tableStyle.getBackground().isSet())
            str.append("background-color:#").append(tableStyle.getBackground().getColorBackground().getRgbColor().getValue()).append(";").append(brk);

        writeBorders(tableStyle, str, multLine);
        writeCharProps(tableStyle.getRunProps(), str, multLine);
        str.append("}").append(brk);
    }

    private void writeCharProps(ElementChar props, StringBuilder str, boolean multLine) {
        String brk = " ";
        if (multLine)
            brk = "\n";

        // font-family, font-size and color are written unconditionally; each later declaration
        // appears only when its property is set and on or non-zero.
        str.append("font-family:").append(props.getFontName()).append(";").append(brk);
        // The font size is multiplied by 10 before twipsToPoints, the same scaling visitChar
        // applies to run sizes.
        str.append("font-size:").append(twipsToPoints(props.getFontSize().getValue() * 10)).append(";").append(brk);

        str.append("color:#").append(props.getForeColor().getRgbColor().getValue()).append(";").append(brk);
        if (props.getBold().isSet() && props.getBold().getValue())
            str.append("font-weight:bold;").append(brk);
        if (props.getItalic().isSet() && props.getItalic().getValue())
            str.append("font-style:italic;").append(brk);
        // Underline and strike-through share one text-decoration. Both together give "underline
        // line-through " with the trailing space kept before the semicolon.
        StringBuilder lines = new StringBuilder();
        if (props.getUnderline().getType().isSet() && props.getUnderline().getType().getValue() != 0)
            lines.append("underline ");
        if (props.getStrikeThrough().isSet() && props.getStrikeThrough().getValue() != 0)
            lines.append("line-through ");
        if (lines.length() > 0)
            str.append("text-decoration:").append(lines.toString()).append(";").append(brk);

        if (props.getBackColor().isSet())
            str.append("background-color:#").append(props.getBackColor().getRgbColor().getValue()).append(";").append(brk);
        if (props.getSmallCaps().isSet() && props.getSmallCaps().getValue())
            str.append("font-variant:small-caps;").append(brk);
        if (props.getAllCaps().isSet() && props.getAllCaps().getValue())
            str.append("text-transform:uppercase;").append(brk);
        if (props.getSpacing().isSet())
            str.append("letter-spacing:").append(twipsToPoints(props.getSpacing().getValue())).append(";").append(brk);
        // The vertical position uses the same times-10 scaling as the font size.
        if (props.getPosition().isSet())
            str.append("vertical-align:").append(twipsToPoints(props.getPosition().getValue() * 10)).append(";").append(brk);
    }

    /**
     * Writes all four borders of props, with no provider to compare against.
     */
    private void writeBorders(BorderProvider props, StringBuilder str, boolean multLine) {
        writeBorderChanges(props, null, str, multLine);
    }

    private void writeBorderChanges(BorderProvider props, BorderProvider propsNext, StringBuilder str, boolean multLine) {
        String brk = " ";
        if (multLine)
            brk = "\n";

        BorderProperty borders = props.getBorder();
        BorderProperty bordersNext = propsNext != null ? propsNext.getBorder() : null;

        Border bLeft = borders.getLeft();
        Border bTop = borders.getTop();
        Border bRight = borders.getRight();
        Border bBot = borders.getBottom();

        Border bLeft2 = bordersNext != null ? bordersNext.getLeft() : null;
        Border bTop2 = bordersNext != null ? bordersNext.getTop() : null;
        Border bRight2 = bordersNext != null ? bordersNext.getRight() : null;
        Border bBot2 = bordersNext != null ? bordersNext.getBottom() : null;

        // When all four sides are equal, one border shorthand is written, compared only with the
        // next provider's left side. Otherwise each side is compared with its own counterpart and
        // written separately.
        if (bLeft.equals(bTop) && bLeft.equals(bRight) && bLeft.equals(bBot)) {
            if (!bLeft.equals(bLeft2))
                writeBorder(str, "border:", bLeft, brk);
        } else {
            if (!bLeft.equals(bLeft2))
                writeBorder(str, "border-left:", bLeft, brk);
            if (!bTop.equals(bTop2))
                writeBorder(str, "border-top:", bTop, brk);
            if (!bRight.equals(bRight2))
                writeBorder(str, "border-right:", bRight, brk);
            if (!bBot.equals(bBot2))
                writeBorder(str, "border-bottom:", bBot, brk);
        }
    }

    /**
     * Append one border declaration to the stylesheet.
     */
    private void writeBorder(StringBuilder str, String side, Border b, String brk) {
        str.append(side);
        if (b.isNil())
            str.append("0 none;").append(brk);
        else {
            // The width comes from getTrueWidth, and the type selects the CSS line style; type 4
            // or 8 gives double, for example. A type outside the listed cases adds no style
            // keyword.
            str.append(twipsToPoints(b.getTrueWidth())).append(" ");
            switch (b.getType()) {
                case 1:
                case 2:
                case 5:
                    str.append("solid ");
                    break;
                case 4:
                case 8:
                    str.append("double ");
                    break;

                case 6:
                    str.append("inset ");
                    break;
                case 7:
                    str.append("outset ");
                    break;

                case 9:
                    str.append("dotted ");
                    break;
                case 10:
                case 11:
                    str.append("dashed ");
                    break;
            }
            // An unset color falls back to black, so a drawn border always names a color.
            if (b.getColor().isSet())
                str.append("#").append(b.getColor().getRgbColor().getValue());
            else
                str.append("#000000");
            str.append(";").append(brk);
        }
    }

    /**
     * Zero padding writes nothing, so callers can pass every side without checking it first.
     */
    private void writePadding(StringBuilder str, String name, int padding, String brk) {
        if (padding != 0)
            str.append(name).append(twipsToPoints(padding)).append(";").append(brk);
    }

    /**
     * Holds one paraTypes entry. styleName is the style name to match (null until writeStyleRules
     * sets it), tag is the HtmTag pushed when the element opens, and tagName is the element name
     * written after '<'.
     */
    private static class ParaType {
        String styleName;
        HtmlOutputBuilder.HtmTag tag;
        String tagName;

        /**
         * The third argument becomes tagName, and the first becomes styleName.
         */
        ParaType(String s, HtmlOutputBuilder.HtmTag t, String style) {
            styleName = s;
            tag = t;
            tagName = style;
        }
    }

    /**
     * Close the open list span, so we can write text after the list again.
     */
    private void closeListSpan() throws IOException {
        HtmTag topTag = ((TagChairPair) tagStack.peek()).tag;
        // Walks tagStack from the top to the nearest tag with id 10. If its open text contains
        // lispan, it is the span opened by openListItem and is left open. Any other id 10 tag is
        // closed through closeTags(10, false). With no id 10 tag open, nothing is closed.
        ListIterator<TagChairPair> am = tagStack.listIterator(tagStack.size());
        boolean isSpan = false;
        while (am.hasPrevious()) {
            TagChairPair tc = am.previous();
            if (tc.tag.id != 10)
                continue;

            isSpan = true;
            if (tc.tag.openTag.contains("lispan"))
                return;
            break;
        }

        if (isSpan)
            closeTags(10, false);
    }

    @Override
    public void visitTable(ElementTable table) throws IOException {
        // When the lookup gives no style, no class attribute is written and only inline properties
        // style the table.
        ParaStyle outerStyle = document.getHeader().getStyle(table.getProps().getStyle().getValue());

        // An open paragraph is closed before the table starts. For a list paragraph this means the
        // item (id 7) and then every list level, numbered ones through id 8 and others through id
        // 17; the paragraph itself is closed through id 9 in every case.
        if (currentPara != null) {
            if (currentPara.getListIndex().getValue() != -1) {
                closeTags(7, false);
                int newLevel = -1;
                // newLevel -1 closes all levels of the list, so a paragraph at level 2 closes
                // levels 2, 1 and 0.
                for (int level = currentPara.getListLevel().getValue(); level > newLevel; level--) {
                    if (document.getHeader().getSubListByIndex(currentPara.getListIndex().getValue(), level).isNumbers()) {
                        closeTags(8, false);
                    } else {
                        closeTags(17, false);
                    }
                }
            }

            // close the open paragraph before the table
            closeTags(9, false);
            writer.write("\r\n");
            // With currentPara cleared, the next visitParaChar opens its paragraph without closing
            // anything first.
            currentPara = null;
        }

        StringBuilder str = new StringBuilder("<table ");
        if (outerStyle != null) {
            StringBuilder changes = new StringBuilder();
            // Classes are sN plus one name for each region flag set, and they match the selectors
            // from writeTableStyleRules. For example, "s7 band1Horz firstRow" enables the
            // table.s7.band1Horz and table.s7.firstRow rules.
            changes.append("s").append(outerStyle.getNum());
            TableStyleProps tSP = table.getProps().getTblStyleProps();
            if (tSP.band1Horz)
                changes.append(" band1Horz");
            if (tSP.band1Vert)
                changes.append(" band1Vert");
            if (tSP.band2Horz)
                changes.append(" band2Horz");
            if (tSP.band2Vert)
                changes.append(" band2Vert");

            if (tSP.firstCol)
                changes.append(" firstCol");
            if (tSP.firstRow)
                changes.append(" firstRow");
            if (tSP.lastCol)
                changes.append(" lastCol");
            if (tSP.lastRow)
                changes.append(" lastRow");

            if (tSP.neCell)
                changes.append(" neCell");
            if (tSP.nwCell)
                changes.append(" nwCell");
            if (tSP.seCell)
                changes.append(" seCell");
            if (tSP.swCell)
                changes.append(" swCell");

            if (tSP.wholeTable)
                changes.append(" wholeTable");

            str.append("class='").append(changes.toString()).append("'");
        }

        StringBuilder myStyles = new StringBuilder();

        // The table's own properties go inline with multLine false, so they stay on one line
        // inside the attribute.
        writeTableProps(table.getProps(), myStyles, false);
        if (myStyles.length() > 0)
            str.append("style=' ").append(myStyles.toString()).append("'");

        // dir is written only for bidirectional documents, taken from the table's LTR flag.
        if (!document.getHeader().isBidi())
            str.append(">");
        else if (table.getProps().getLtr().getValue())
            str.append(" dir='LTR'>");
        else
            str.append(" dir='RTL'>");

        writer.write(str.toString());
        // The tag is pushed with its full open text. tableDepth and tableStack each grow by one
        // for every table opened, nested ones included.
        openTag(new HtmTag(tableTag, str.toString()));
        ++tableDepth;
        tableStack.push(table);
    }

    @Override
    public void visitCell(ElementCell cell) throws IOException {
        // if this cell is part of a vertical merge (and this isn't the parent) don't write the cell.
        if (cell.getVertMergeParent() != null)
            return;

        writer.write("\r\n");

        StringBuilder str = new StringBuilder("<td");

        // colspan is written only when the horizontal merge count is not 1; rowspan is written
        // whenever the number of vertically merged cells is positive.
        if (cell.getNumHorzMerge() != 1)
            str.append(" colspan=\"").append(cell.getNumHorzMerge()).append("\"");
        if (cell.getNumVertMerged() > 0)
            str.append(" rowspan=\"").append(cell.getNumVertMerged()).append("\"");

        StringBuilder cellStyle = new StringBuilder();
        writeCellProps(cell.getProps(), cellStyle, false);
        if (cellStyle.length() > 0)
            str.append(" style='").append(cellStyle.toString()).append("'");

        str.append(">");

        writer.write(str.toString());

        openTag(new HtmTag(cellTag, str.toString()));
        // Sets pendingNbsp, the same flag visitParaChar sets after opening a paragraph.
        pendingNbsp = true;

        // If writing tags, buffer the contents of top level cells.
        if (processor.getWriteTags() != 0 && tableDepth() == 1) {
            // The real writer is kept in cellWriter while later output goes through a
            // BufferedWriter. Text reaches cellBuffer only when that BufferedWriter is flushed.
            // Nested cells keep writing to whatever writer is current.
            cellWriter = writer;
            cellBuffer = new StringWriter();
            writer = new BufferedWriter(cellBuffer);
        }
    }

    @Override
    public void visitPict(ElementPict pict) throws IOException {
        // The image sits between two br tags. Its class comes from the horizontal position and
        // matches the IMG rules written inline by writeExtraHead; other positions get no class.
        String pictFile = imageSource(pict);
        writer.write("<br>");
        writer.write("<img src=\"");
        writer.write(pictFile + "\"");
        switch (pict.getPositionHorizontal().getValue()) {
            case 'c':
                writer.write("class=\"centered\"");
                break;
            case 'l':
                writer.write("class=\"left\"");
                break;
            case 'r':
                writer.write("class=\"right\"");
                break;
            default:
                break;
        }
        // Width and height are passed through toPixels and written as plain attribute values.
        writer.write(" width=\"" + toPixels((pict.getWidth()).getValue()) + "\" height=\"" + toPixels((pict.getHeight()).getValue()) + "\" />");
        writer.write("<br>");
    }

    @Override
    public void visitChar(ElementChar character) throws IOException {

        // The previous run's format tags are closed first. closeListSpan then closes its span,
        // unless that span is the list item's own span.
        writeCharFormatClose(character);

        StringBuilder strOpen = new StringBuilder();
        StringBuilder strAttr = new StringBuilder();

        closeListSpan();

        // A run with a known style opens either the matching paraTypes tag or a span with class
        // sN, and that style then becomes the baseline for the comparisons below.
        ParaStyle runStyle = document.getHeader().getStyle(character.getStyle().getValue());
        if (runStyle != null) {
            int type = -1;
            for (int i = 0; i < paraTypes.length; i++) {
                // A null style value matches the first entry whose styleName is set. Otherwise the
                // names are compared case-insensitively, so a run styled "heading2" opens h2.
                if (paraTypes[i].styleName != null && (character.getStyle().getValue() == null || character.getStyle().getValue().toLowerCase().equals(paraTypes[i].styleName.toLowerCase()))) {
                    type = i;
                    writer.write('<' + paraTypes[i].tagName);
                    break;
                }
            }
            if (type == -1)
                writer.write("<span class='s" + runStyle.getNum() + "'");

            // take the font and size of the run style as the current ones.
            if (runStyle != null) {
                // Copying the run style's font and size into currentChar means only the properties
                // that differ from that style are written inline.
                currentChar.getFont().getAscii().setValue(runStyle.getChar().getFont().getAscii().getValue());
                currentChar.getFontSizeByRegion(0).setValue(runStyle.getChar().getFontSizeByRegion(0).getValue());
            }
            if (!document.getHeader().isBidi())
                writer.write(">");
            else {
                if (character.getLtr().getValue())
                    writer.write(" dir='LTR'>");
                else
                    writer.write(" dir='RTL'>");
            }

            if (type == -1)
                openTag(spanTag);
            else
                openTag(paraTypes[type].tag);
        }

        // Each property below is compared with currentChar and written only when different. For
        // example, a size of 24 against a current 22 writes font-size from 240 through
        // twipsToPoints.
        if (character.getFontSizeByRegion(0).getValue() != currentChar.getFontSizeByRegion(0).getValue())
            strAttr.append("font-size:").append(twipsToPoints(character.getFontSizeByRegion(0).getValue() * 10)).append("; ");

        if (!character.getFont().getAscii().getValue().equals(currentChar.getFont().getAscii().getValue())) {
            FontAttributes font = document.getHeader().getFont(character.getFont().getAscii().getValue());
            strAttr.append("font-family:'").append(font.getName()).append("'");

            // The font family code adds a generic fallback after the quoted name; code 4, for
            // example, gives "'Name', sans-serif;". Other codes end the declaration with no
            // fallback.
            switch (font.getFamily()) {
                case 3:
                    strAttr.append(", monospace; ");
                    break;
                case 4:
                    strAttr.append(", sans-serif; ");
                    break;
                case 5:
                    strAttr.append(", cursive; ");
                    break;
                case 6:
                    strAttr.append(", serif; ");
                    break;
                case 7:
                    strAttr.append(", fantasy; ");
                    break;
                default:
                    strAttr.append("; ");
                    break;
            }
        }

        // The fore color is written only when it differs from currentChar and is set.
        if (!character.getForeColor().equals(currentChar.getForeColor()) && character.getForeColor().isSet())
            strAttr.append("color: #").append(character.getForeColor().getRgbColor().getValue()).append("; ");

        if (!character.getBackColor().equals(currentChar.getBackColor())) {
            // use the run's back color, else the paragraph's, else the cell's.
            RgbColor color = null;
            if (character.getBackColor().isSet())
                color = character.getBackColor().getRgbColor();
            else if (currentPara != null && currentPara.getProps().getBackground() != null && currentPara.getProps().getBackground().getColorBackground().isSet())
                color = currentPara.getProps().getBackground().getAsSolidColor();
            else if (hasTable() && currentCell().getProps().getBackground().getColorBackground().isSet())
                color = currentCell().getProps().getBackground().getAsSolidColor();

            // The color is written from its red, green and blue parts, each formatted by
            // toHexByte.
            if (color != null)
                strAttr.append("background-color: #").append(toHexByte(color.getRed())).append(toHexByte(color.getGreen())).append(toHexByte(color.getBlue())).append("; ");

        }

        if (character.getSmallCaps().getValue() != currentChar.getSmallCaps().getValue()) {
            if (character.getSmallCaps().getValue())
                strAttr.append("font-variant: small-caps; ");
            else
                strAttr.append("font-variant: normal; ");
        }

        if (character.getAllCaps().getValue() != currentChar.getAllCaps().getValue()) {
            if (character.getAllCaps().getValue())
                strAttr.append("text-transform: uppercase; ");
            else
                strAttr.append("text-transform: none; ");
        }

        if (character.getSpacing().getValue() != currentChar.getSpacing().getValue())
            strAttr.append("letter-spacing: " + twipsToPoints(character.getSpacing().getValue()) + "; ");

        if (character.getPosition().getValue() != currentChar.getPosition().getValue())
            strAttr.append("vertical-align: " + twipsToPoints(character.getPosition().getValue() * 10) + "; ");

        // trim removes the trailing space left by the last declaration.
        if (strAttr.length() > 0)
            strOpen.append("style=\"" + strAttr.toString().trim() + "\"");

        // write the direction if the run's direction differs from the paragraph's.
        if (currentPara != null)
            if (character.getLtr().getValue() == currentPara.getProps().getBidi().getValue())
                strOpen.append(" dir='").append(character.getLtr().getValue() ? "LTR" : "RTL").append("'");


        // dir is added when the run's LTR flag equals the paragraph's bidi flag, that is when
        // their directions disagree; an LTR run in an RTL paragraph gets dir='LTR'. A span opens
        // only when there is a style or a dir to carry, and it is pushed with its open text.
        if (strOpen.length() > 0) {
            openTag(new HtmTag(spanTag, "<span " + strOpen.toString() + ">"));
            writer.write("<span " + strOpen.toString() + ">");
        }

        writeCharFormatOpen(character);
    }

    /**
     * Handles one paragraph. It closes the previous paragraph or list item, opens or closes list
     * levels as needed, then opens either a list item or a p or heading tag and makes the
     * paragraph current.
     */
    @Override
    public void visitParaChar(ElementPara para, ElementChar run) throws IOException {
        if (para.getNaturalHeight() == 0)
            return; // eat if no text (empty line)

        ParaStyle outerStyle = document.getHeader().getStyle(para.getProps().getStyle().getValue());

        // close the prior paragraph or list item.
        if (currentPara != null) {
            // Outside tables, &nbsp; is written into the previous paragraph while pendingNbsp is
            // still set.
            if (pendingNbsp && tableDepth == 0)
                writer.write("&nbsp;");
            if (currentPara.getListIndex().getValue() != -1) {
                closeTags(7, false);
                int newLevel = -1;

                // In the same list, only the levels above newLevel close here. Moving from level 3
                // to level 1 sets newLevel 2, so level 3 closes now and level 2 is closed by the
                // entries loop below; in a different list every level closes.
                if (para.getListIndex().getValue() != -1 && currentPara.getListIndex().getValue() == para.getListIndex().getValue())
                    newLevel = para.getListLevel().getValue() + 1;

                for (int level = currentPara.getListLevel().getValue(); level > newLevel; level--) {
                    if (document.getHeader().getSubListByIndex(currentPara.getListIndex().getValue(), level).isNumbers())
                        closeTags(8, false);
                    else
                        closeTags(17, false);
                }
                writer.write("\r\n");
            } else
                closeTags(9, false);
            writer.write("\r\n");
        }

        int bulletFlag = 0;
        boolean plainFlag = false;

        if (para.getListIndex().getValue() != -1) {
            /* force close conflicting lists */
            if (currentPara != null && currentPara.getListIndex().getValue() != -1) {
                // The levels of a different list, and those above the new level plus one within
                // the same list, were closed above. Only the new level plus one can remain. Each
                // pass closes the nearest list tag (id 17 or 8) found from the top of tagStack.
                int entries = 0;
                /* same list, moving up: close the new level plus one */
                if (currentPara.getListIndex().getValue() == para.getListIndex().getValue()
                        && currentPara.getListLevel().getValue() > para.getListLevel().getValue())
                    entries = 1;
                while (entries > 0 && tagStack.size() > 0) {

                    for (int i = tagStack.size() - 1; i >= 0; i--) {
                        TagChairPair am = (TagChairPair) tagStack.get(i);
                        if (am.tag.id == 17) {
                            closeTags(am.tag.id, false);
                            break;
                        }
                        if (am.tag.id == 8) {
                            closeTags(8, false);
                            break;
                        }
                    }

                    entries--;
                }
            }

            // open a new list when the list or the level changes.
            if (currentPara == null || currentPara.getListIndex().getValue() == -1
                    || currentPara.getListIndex().getValue() != para.getListIndex().getValue()
                    || currentPara.getListLevel().getValue() < para.getListLevel().getValue()) {
                // A new list tag opens for the first list paragraph, for a different list, or for
                // a deeper level; the same or a shallower level reuses the open list. Going from
                // level 1 to level 3 opens a single list, for level 3.
                ParaSubList props = document.getHeader().getSubListByIndex(para.getListIndex().getValue(), para.getListLevel().getValue());
                boolean numbers = props.isNumbers();

                StringBuilder strOpen = new StringBuilder();

                HtmTag tag;
                if (numbers) {
                    strOpen.append("<ol");
                    tag = orderedListTag;
                } else {
                    strOpen.append("<ul");
                    tag = unorderedListTag;
                }
                StringBuilder props2 = new StringBuilder();
                // The list style type is built with multLine false so it fits inside the style
                // attribute.
                writeListStyleType(para, props, props2, numbers, false);
                if (props2.length() > 0)
                    strOpen.append(" style=\"" + props2.toString() + "\"");

                strOpen.append(">");
                writer.write(strOpen.toString());
                openTag(new HtmTag(tag, strOpen.toString()));
            }

            // paraMargin is built from default style 1's paragraph with its left indent set to the
            // sub-list's. It is passed as the comparison paragraph, so the item writes only its
            // spacing differences from it.
            ElementPara paraMargin = new ElementPara(document.getHeader().getDefStyle(1).getPara(), true);

            ParaSubList props = document.getHeader().getSubListByIndex(para.getListIndex().getValue(), para.getListLevel().getValue());
            paraMargin.getProps().getIndent().getLeft().setValue(props.getIndent().getLeft().getValue());
            openListItem(paraMargin, para, props);
        } else {
            plainFlag = true;
        }

        // Only plain paragraphs reach this block; list paragraphs already have their li and span
        // from openListItem.
        if (plainFlag || bulletFlag != 0) {
            int paraType = -1;
            for (int i = 0; i < paraTypes.length; i++) {
                if (paraTypes[i].styleName != null && (para.getProps().getStyle().getValue() == null || para.getProps().getStyle().getValue().toLowerCase().equals(paraTypes[i].styleName.toLowerCase()))) {
                    paraType = i;
                    writer.write('<' + paraTypes[i].tagName);
                    break;
                }
            }
            if (paraType == -1) {
                // With no paraTypes match, a p tag is written, with class sN when the paragraph
                // has a known style. When the header's template flag is set, no tag text is
                // written at this point.
                if (!document.getHeader().isPowerPointTemplate())
                    writer.write(outerStyle != null ? "<p class='s" + outerStyle.getNum() + "'" : "<p");
            }

            // write the changes against the paragraph style and take its font and size as the current ones.
            if (outerStyle != null) {
                StringBuilder paraStyle = new StringBuilder();
                // The inline style holds only the indents, spacing, borders, background and
                // alignment that differ from the paragraph's style.
                writeIndentRules(para, outerStyle.getPara(), paraStyle, false);
                if (paraStyle.length() > 0)
                    writer.write(" style='" + paraStyle.toString() + "'");

                // The style's font and size become currentChar, so runs in this paragraph are
                // compared against them in visitChar.
                currentChar.getFont().getAscii().setValue(outerStyle.getChar().getFont().getAscii().getValue());
                currentChar.getFontSizeByRegion(0).setValue(outerStyle.getChar().getFontSizeByRegion(0).getValue());
            }

            if (!document.getHeader().isBidi())
                writer.write(">");
            else
            {
                // For paragraphs, a true bidi flag means RTL; visitChar uses the same flag for its
                // dir test.
                if (para.getProps().getBidi().getValue())
                    writer.write(" dir='RTL'>");
                else
                    writer.write(" dir='LTR'>");
            }

            if (paraType == -1)
                openTag(defaultParagraphTag);
            else
                openTag(paraTypes[paraType].tag);
        }

        // currentPara drives the closing step of the next call, visitTable's closing step, and the
        // dir and background choices in visitChar.
        currentPara = para;
        pendingNbsp = true;
    }

    /**
     * Open a list item and the span inside it.
     */
    private void openListItem(ElementPara paraMargin, ElementPara para, ParaSubList props) throws IOException {
        // outer is looked up from paraMargin's style value, so the span's sN class follows that
        // style rather than the list paragraph's own style.
        ParaStyle outer = document.getHeader().getStyle(paraMargin.getProps().getStyle().getValue());

        StringBuilder str = new StringBuilder();
        // The li gets class iN from the list index (i3 for list 3, for example) and an inline
        // style from writeListItemIndent.
        str.append("<li class=i" + Integer.toString(para.getListIndex().getValue()));

        StringBuilder props2 = new StringBuilder();
        writeListItemIndent(para, paraMargin, props, props2, false);

        if (props2.length() > 0)
            str.append(" style='" + props2.toString() + "'");
        str.append(">\r\n");

        writer.write(str.toString());
        openTag(new HtmTag(listItemTag, str.toString()));

        str = new StringBuilder();
        str.append("<span class='lispan s").append(Integer.toString(outer.getNum())).append("' ");

        props2 = new StringBuilder();
        writeListItemMargin(para, props, props2, false);
        if (props2.length() > 0)
            str.append(" style='" + props2.toString() + "'");
        str.append(">\r\n");

        writer.write(str.toString());
        // Both tags are pushed with their full open text; the lispan class in the span's text is
        // what closeListSpan looks for to keep this span open across runs.
        openTag(new HtmTag(spanTag, str.toString()));
    }
}
