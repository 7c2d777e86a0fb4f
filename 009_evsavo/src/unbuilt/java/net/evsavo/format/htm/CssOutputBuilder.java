/*
 * Turns a document model into HTML with CSS styling. The style section is built from the
 * document's paragraph, heading, list and table styles as rules under selectors such as
 * p.s<order>, h3 and table.s<order>. The body is built by visit methods that an OutputDriver calls
 * for paragraphs, character runs, tables, cells and pictures. These methods write tags to the
 * inherited writer, push each opened tag on the inherited tag stack, and close earlier tags by id
 * before opening new ones. _currentPara and _currentChar carry state from one call to the next, so
 * what is written inline depends on the order of the visits. The names in paraTypes are filled in
 * only by writeCss; when it has not run, no entry matches and the p or span fallbacks are used.
 */
package net.evsavo.format.htm;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ListIterator;
import java.util.Objects;

import net.evsavo.document.Border;
import net.evsavo.document.BorderProperty;
import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.FontProperty;
import net.evsavo.document.IBorderProps;
import net.evsavo.document.PageHeader;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.RgbColor;
import net.evsavo.document.TableStyle;
import net.evsavo.document.TableStyleProps;
import net.evsavo.document.TableStyles;
import net.evsavo.document.UnderlineProperty;
import net.evsavo.document.element.Element;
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
import net.evsavo.format.OutputDriver;
import net.evsavo.util.AssertException;
import net.evsavo.xmlreport.ProcessHtml;

import org.apache.commons.io.output.StringBuilderWriter;

/**
 * Takes a document object and generates the corresponding HTML/CSS.
 */
public class CssOutputBuilder extends BaseOutputBuilder {
    /**
     * Dots per inch in the output file.
     */
    private int dpi = 96;

    private static final int[] LEVELS = {1, 5, 2};
    /**
     * The text we write for each paragraph type.
     */
    private ParaType[] paraTypes = {new ParaType(null, defaultParagraphTag, "p"), new ParaType(null, heading1Tag, "h1"),
            new ParaType(null, heading2Tag, "h2"), new ParaType(null, heading3Tag, "h3"),
            new ParaType(null, heading4Tag, "h4"), new ParaType(null, heading5Tag, "h5"),
            new ParaType(null, heading6Tag, "h6"), new ParaType(null, heading7Tag, "h7"),
            new ParaType(null, heading8Tag, "h8"), new ParaType(null, heading9Tag, "h9")};

    /**
     * Start constructing an output (html or text) from a document
     *
     * @param doc    the document from which to create the output
     * @param output the output stream
     * @param ph     the HTML processing settings
     * @throws IOException if an error occurs reading or writing
     */
    public CssOutputBuilder(Document doc, OutputStream output, ProcessHtml ph)
            throws IOException, OutputLimitationException, TinyException {
        super(doc, output, ph);
        // initialize runs only after the assertion passes, so a builder whose CSS type is 1 fails
        // before any setup is done.
        AssertException._assert(ph.getCssType() != 1);
        super.initialize();
    }

    /**
     * Write out the style section for the document.
     *
     * @param sb output for string being generated
     * @throws IOException on error writing
     */
    @Override
    protected void writePreamble(StringBuilder sb) throws IOException {
        // onDiv starts empty, so the scoped attribute is added exactly when the output is a
        // fragment rather than a full file, and every style element written below carries it.
        String onDiv = "";
        if (!fullFile && onDiv.length() == 0)
            onDiv += " scoped";

        // the style sheet is linked to a separate CSS file, imported, or embedded.
        if (doc.getHeader().getStyles().size() > 0) {
            // Types 3 and 4 both point at the external stylesheet: a link element in a full file,
            // or an @import inside a style element in a fragment. Only type 3 also generates the
            // rules into the stream supplied by processHtml. Any other type embeds the rules
            // directly in the page.
            switch (processHtml.getCssType()) {
                case 3:
                    if (fullFile)
                        sb.append("<link rel=stylesheet type=\"text/css\" href=\"" + processHtml.getCssFilename() + "\">\r\n");
                    else {
                        sb.append("<style type=\"text/css\""  + onDiv + ">\r\n" +
                                "@import url(\"" + processHtml.getCssFilename() + "\");\r\n" +
                                "</style>\r\n");
                    }
                    // The writer wraps the CSS stream with the platform default charset and is
                    // flushed but not closed, so the stream stays open for whoever supplied it.
                    OutputStreamWriter styleOut = new OutputStreamWriter(processHtml.getCssStream());
                    writeCss(styleOut);
                    styleOut.flush();
                    break;
                case 4:
                    if (fullFile)
                        sb.append("<link rel=stylesheet type=\"text/css\" href=\"" + processHtml.getCssFilename() + "\">\r\n");
                    else {
                        sb.append("<style type=\"text/css\""  + onDiv + ">\r\n" +
                                "@import url(\"" + processHtml.getCssFilename() + "\");\r\n" +
                                "</style>\r\n");
                    }
                    break;
                default:
                    sb.append("<style type=\"text/css\"" + onDiv + ">\r\n");
                    // The rules go through a Writer view over the same StringBuilder, so they land
                    // between the opening style tag and the container rules that follow.
                    writeCss(new StringBuilderWriter(sb));
                    // The container width is the page width minus the left and right margins,
                    // scaled with resolutionDpi; for example 12240 - 1440 - 1440 = 9360 before
                    // scaling. The IMG classes match the class attributes that visitPict writes
                    // for centered, right and left alignment.
                    sb.append("#container {\r\n" +
                            "width:" + CssUnits.scaleTwips(doc.getHeader().getPageSetup().getPageWidth().getValue() - doc.getHeader().getPageSetup().getMarginLeft() - doc.getHeader().getPageSetup().getMarginRight(), resolutionDpi) + "px;\r\n" +
                            "margin:0px auto;}\r\n" +
                            "IMG.centered" + "{\r\n" +
                            "display: block;\r\n" +
                            "margin-left: auto;\r\n" +
                            "margin-right: auto }\r\n" +
                            "IMG.right" + "{\r\n" +
                            "float:right;}\r\n" +
                            "IMG.left" + "{\r\n" +
                            "float:left;}\r\n" +
                            "</style>\r\n");
                    break;
            }
        } else {
            // Without document styles only the container rule is written, so the div opened by
            // writeTrailer still gets its width.
            sb.append("<style type=\"text/css\"" + onDiv + ">\r\n");
            sb.append("#container {\r\n" +
                    "width:" + CssUnits.scaleTwips(doc.getHeader().getPageSetup().getPageWidth().getValue() - doc.getHeader().getPageSetup().getMarginLeft() - doc.getHeader().getPageSetup().getMarginRight(), resolutionDpi) + "px;\r\n" +
                    "margin:0px auto;}\r\n" +
                    "</style>\r\n");
        }
    }

    /**
     * Write out the start of the body; for a full file with headers and footers, also writes the first page header.
     *
     * @param sb output for string being generated
     */
    @Override
    protected void writeBodyStart(StringBuilder sb)
            throws IOException, OutputLimitationException, TinyException {
        // The base body start is written first so that the page header content lands inside the
        // body.
        super.writeBodyStart(sb);

        if (fullFile && processHtml.getHeadersFooters()) {
            // output the header
            PageHeader header = doc.getHeader().getPageSetup().getPageHeader(0);
            // The body of the first page header is replayed through a new OutputDriver with this
            // builder as the visitor. Its elements therefore go through the same visit methods and
            // the same tag stack as the main text.
            OutputDriver driver = new OutputDriver(header.getBody(), this, null);
            driver.processDocument(true);
        }
    }

    /**
     * Write out the attributes of the BODY tag.
     *
     * @param sb output for string being generated
     */
    @Override
    protected void writeBodyAttributes(StringBuilder sb)
            throws IOException {
        // Only full files get a body background; the color is resolved against the document's
        // color theme and written as hex after '#'.
        if (fullFile && doc.getHeader().getDefaultBackground() != null) {
            sb.append(" style=\"background-color:#" + doc.getHeader().getDefaultBackground().resolveColor(doc.getHeader().getColorTheme()).getValue());
            sb.append("\"");
        }
    }

    /**
     * Opens the page width container when the template page width is used.
     */
    @Override
    protected void writeTrailer(StringBuilder sb)  throws IOException{
        // The id matches the #container rule from writePreamble, which fixes the div's width and
        // centres it with auto margins.
        if (fullFile && processHtml.getUseTemplatePageWidth()) {
            sb.append("<div id=\"container\">\r\n");
        }
    }

    /**
     * Write the header or footer.
     *
     * @throws java.io.IOException
     */
    @Override
    public void visitHeader(ElementHeader header) throws IOException, OutputLimitationException {
        super.visitHeader(header);
    }

    /**
     * Write the header or footer end.
     *
     * @throws java.io.IOException
     */
    @Override
    public void visitHeaderEnd(ElementHeaderEnd headerEnd) throws IOException, OutputLimitationException {
        super.visitHeaderEnd(headerEnd);
    }

    /**
     * Write out the CSS for the document.
     *
     * @throws IOException on error writing results
     */
    private void writeCss(Writer out) throws IOException {
        // s holds the h1 to h9 selector of a heading style and is reset to null for each style.
        String s;

        // default html styles
        ParaStyle style = doc.getHeader().getStyleAt(1);
        // The style at index 1 supplies the defaults for the bare p, span, li, ol and ul
        // selectors. Its name becomes the name that paraTypes[0] matches.
        paraTypes[0].name = style.getName();
        out.write(writeParaRule(style, new StringBuilder(), "p"));
        out.write(writeParaRule(style, new StringBuilder(), "span"));
        out.write(writeListItemRule(style, new StringBuilder(), "li"));
        out.write(writeListRule(style, new StringBuilder(), "ol"));
        out.write(writeListRule(style, new StringBuilder(), "ul"));

        // write every used style
        for (ParaStyle ppStyle : doc.getHeader().getStyles()) {
            // A style of order zero gets no rule. For the others, the order is the number in
            // selectors such as p.s4, matching the s<order> classes that visitTable, visitChar,
            // visitPara and writeListItem put on tags.
            if (ppStyle.getOrder() == 0)     // skip ones not used
                continue;

            switch (ppStyle.getType()) {
                // A type 3 style gives a table, a row and a cell rule under its s<order> class. It
                // also gives band and corner rules when it is a TableStyle that has table styles
                // attached.
                case 3:
                    out.write(writeTableRule(ppStyle, new StringBuilder(), "table.s" + Integer.toString(ppStyle.getOrder())));
                    out.write(writeRowRule(ppStyle, new StringBuilder(), "tr.s" + Integer.toString(ppStyle.getOrder())));
                    out.write(writeCellRule(ppStyle, new StringBuilder(), "td.s" + Integer.toString(ppStyle.getOrder())));
                    if (ppStyle instanceof TableStyle && ((TableStyle) ppStyle).getTableStyles() != null)
                        out.write(writeTableStyles(((TableStyle) ppStyle).getTableStyles(), new StringBuilder(), "s" + Integer.toString(ppStyle.getOrder())));
                    break;
                default:
                    // heading styles are written as h1 - h9 rules
                    s = null;
                    // substring(8) takes the text after the eight-character "heading " prefix.
                    // "heading 3" gives level 3 and selector h3, and paraTypes[3].name becomes
                    // "heading 3" lowercased with " " replaced by "" through
                    // EvsavoWrapper.replace.
                    if (ppStyle.getName().startsWith("heading ")) {
                        int level;
                        try {
                            level = Integer.parseInt(ppStyle.getName().substring(8));
                        } catch (NumberFormatException ignored) {
                            // A suffix that is not a number gives -1, which fails the range check
                            // below.
                            level = -1;
                        }
                        // Only levels 1 to 9 have a paraTypes entry; index 0 belongs to the
                        // default paragraph.
                        if (0 < level && level < 10) {
                            s = 'h' + Integer.toString(level);
                            paraTypes[level].name = EvsavoWrapper.replace(ppStyle.getName().toLowerCase(), " ", "");
                        }
                        out.write(writeHeadingRule(ppStyle, new StringBuilder(), s));
                        // The second rule uses a descendant selector such as h3 *, so character
                        // formatting reaches every element inside the heading. The heading box
                        // itself gets only the indents from writeHeadingRule.
                        out.write(writeHeadingCharRule(ppStyle, new StringBuilder(), s + " *"));
                    } else {
                        // Other styles get identical p.s<order> and span.s<order> rules, so the
                        // same class works on paragraphs and on character spans.
                        String selector = "p.s" + Integer.toString(ppStyle.getOrder());
                        out.write(writeParaRule(ppStyle, new StringBuilder(), selector));
                        selector = "span.s" + Integer.toString(ppStyle.getOrder());
                        out.write(writeParaRule(ppStyle, new StringBuilder(), selector));
                    }
                    break;
            }
        }
    }

    private String writeListRule(ParaStyle ppStyle, StringBuilder sb, String selector) {
        // formattedOutput is fixed to true here, so declarations end in newlines. When the shared
        // helpers are called with false to build inline style attributes, declarations are
        // separated by spaces instead.
        boolean formattedOutput = true;
        String crlf = " ";
        if (formattedOutput)
            crlf = "\n";

        // Lists are reset to zero left margin and padding with markers inside. List indentation
        // then comes only from the per-item text-indent and the span margin written by
        // writeListItem.
        sb.append(selector).append(" {").append(crlf);
        sb.append("list-style-position:inside;").append(crlf);
        sb.append("margin-left:0;").append(crlf);
        sb.append("padding-left:0;").append(crlf);
        // Null defaults make writeSpacing write the margins, right margin and alignment
        // unconditionally.
        writeSpacing(ppStyle.getParaProps(), null, sb, formattedOutput);
        writeListProps(ppStyle.getParaProps(), sb, formattedOutput);
        sb.append("}\n");
        return sb.toString();
    }

    private void writeListProps(ElementParaProps props, StringBuilder sb, boolean formattedOutput) {
        String crlf = " ";
        if (formattedOutput)
            crlf = "\n";
    }

    /**
     * Builds list-style-type for an ol or ul tag. Ordered lists map the sub-list's number type;
     * bullet lists map the first character of the bullet text. A number type with no mapping
     * leaves numType empty, and then no declaration is written.
     */
    private void writeListType(ElementPara paraInfo, ParaSubList sub, StringBuilder sb, boolean ordered, boolean formattedOutput) {
        String crlf = " ";
        if (formattedOutput)
            crlf = "\n";

        String numType = "";
        if (ordered) {
            switch (sub.getNumber().getType()) {
                case 2:
                    numType = "decimal";
                    break;
                case 3:
                    numType = "decimal-leading-zero";
                    break;
                case 4:
                    numType = "lower-alpha";
                    break;
                case 5:
                    numType = "lower-roman";
                    break;
                case 6:
                    numType = "none";
                    break;
                case 7:
                    numType = "upper-alpha";
                    break;
                case 8:
                    numType = "upper-roman";
                    break;
            }
        } else {
            // An empty bullet text turns the marker off. A first character 'o' gives circle, the
            // character 0xf0a7 gives square, and any other character falls back to disc.
            String bulStart = sub.getBulletText(false);
            if (bulStart.isEmpty())
                numType = "none";
            else {
                switch (bulStart.charAt(0)) {
                    case 'o':
                        numType = "circle";
                        break;
                    case 0xf0a7:
                        numType = "square";
                        break;
                    default:
                        numType = "disc";
                        break;
                }
            }
        }
        if (!numType.isEmpty())
            sb.append("list-style-type:").append(numType).append(";").append(crlf);

        writeListProps(paraInfo.getProps(), sb, formattedOutput);
    }

    /**
     * The li rule carries only spacing; indents for list items are written inline for each item by
     * writeListItemIndent.
     */
    private String writeListItemRule(ParaStyle ppStyle, StringBuilder sb, String selector) {
        boolean formattedOutput = true;
        String crlf = " ";
        if (formattedOutput)
            crlf = "\n";

        sb.append(selector).append(" {").append(crlf);

        writeSpacing(ppStyle.getParaProps(), null, sb, formattedOutput);
        sb.append("}").append(crlf);
        return sb.toString();
    }

    private void writeListItemIndent(ElementPara paraInfo, ElementPara l1, ParaSubList sub, StringBuilder sb, boolean formattedOutput) {
        String crlf = " ";
        if (formattedOutput)
            crlf = "\n";

        writeSpacing(paraInfo.getProps(), l1.getProps(), sb, formattedOutput);

        sb.append("margin-left:0;").append(crlf);
        Integer indent = paraInfo.getProps().getIndent().getLeft();
        int firstLine = paraInfo.getProps().getIndent().getFirstLine();
        String sp = CssUnits.toPointString(indent - firstLine);
        sb.append("text-indent:").append(sp).append(";").append(crlf);
    }

    private void writeListMargin(ElementPara paraInfo, ParaSubList sub, StringBuilder sb, boolean formattedOutput) {
        String crlf = " ";
        if (formattedOutput)
            crlf = "\n";

        int firstLine = paraInfo.getProps().getIndent().getFirstLine();
        // use the tab stop at the first line position
        int pos = sub.getTabs().getTabAt(firstLine).getPosition();

        pos -= firstLine + 240;         // leave a gap between number and text
        String sp = CssUnits.toPointString(pos);
        sb.append("margin-left:").append(sp).append(";").append(crlf);
        sb.append("padding-left:0;").append(crlf);
    }

    /**
     * Full paragraph rule: character formatting first, then indents with null defaults, which
     * writes spacing, text-indent and margin-left unconditionally.
     */
    private String writeParaRule(ParaStyle ppStyle, StringBuilder sb, String selector) {
        boolean formattedOutput = true;
        String crlf = " ";
        if (formattedOutput)
            crlf = "\n";

        sb.append(selector).append(" {").append(crlf);

        writeCharStyle(ppStyle.getCharProps(), sb, formattedOutput);

        writeIndents(ppStyle.getParaProps(), null, sb, formattedOutput);
        sb.append("}").append(crlf);
        return sb.toString();
    }

    /**
     * Heading boxes get only spacing and indents; their character formatting goes into the
     * separate descendant rule.
     */
    private String writeHeadingRule(ParaStyle ppStyle, StringBuilder sb, String selector) {
        boolean formattedOutput = true;
        String crlf = " ";
        if (formattedOutput)
            crlf = "\n";

        sb.append(selector).append(" {").append(crlf);

        writeIndents(ppStyle.getParaProps(), null, sb, formattedOutput);
        sb.append("}").append(crlf);
        return sb.toString();
    }

    private String writeHeadingCharRule(ParaStyle ppStyle, StringBuilder sb, String selector) {
        boolean formattedOutput = true;
        String crlf = " ";
        if (formattedOutput)
            crlf = "\n";

        sb.append(selector).append(" {").append(crlf);

        writeCharStyle(ppStyle.getCharProps(), sb, formattedOutput);
        sb.append("}").append(crlf);
        return sb.toString();
    }

    /**
     * Write out indents and margins from a paragraph, compared to default properties.
     *
     * @param props        paragraph properties to write
     * @param defaultProps default properties to compare against (can be null)
     * @param sb           String Builder to add our CSS text to
     */
    private void writeIndents(ElementParaProps props, ElementParaProps defaultProps, StringBuilder sb, boolean formattedOutput) {
        String crlf = " ";
        if (formattedOutput)
            crlf = "\n";

        // Spacing, borders, background and alignment come first, so one call produces the whole
        // box of a paragraph.
        writeSpacing(props, defaultProps, sb, formattedOutput);

        // left defaults to 0 when unset, and firstLine is made relative to it: left 720 with a
        // first-line start of 360 gives -360, a hanging indent of 360.
        int left = props.getIndent().getLeft() != null ? props.getIndent().getLeft() : 0;
        int firstLine = (props.getIndent().getFirstLineStart() != null ? props.getIndent().getFirstLineStart() : 0) - left;

        // the text indent is written only when it differs from the default
        boolean adjustIndent = false;
        // With defaults, the indent is written only when the default's relative first line (d2 -
        // d1) differs. The comparison uses firstLine before the zeroing below, so a paragraph can
        // write text-indent 0 when its raw value differs from the default.
        if (defaultProps == null)
            adjustIndent = true;
        else {
            int d1 = defaultProps.getIndent().getLeft() != null ? defaultProps.getIndent().getLeft() : 0;
            int d2 = defaultProps.getIndent().getFirstLineStart() != null ? defaultProps.getIndent().getFirstLineStart() : 0;
            adjustIndent = d2 - d1 != firstLine;
        }
        // A first line that exactly cancels the left indent, with no special indent set, is
        // written as 0. For example, left 720 with a first-line start of 0 gives -720; its
        // magnitude equals left, so text-indent is written from 0.
        if (Math.abs(firstLine) == left && props.getIndent().getSpecial() == null)
            firstLine = 0;
        if (adjustIndent) {
            String s = CssUnits.toPointString(firstLine);
            sb.append("text-indent:").append(s).append(";").append(crlf);
        }

        // margin-left is omitted only when defaults are given and left is 0.
        if (left != 0 || defaultProps == null) {
            String s = CssUnits.toPointString(left);
            sb.append("margin-left:").append(s).append(";").append(crlf);
        }
    }

    /**
     * Write out spacing (tops, bottoms, borders, backgrounds, justify) changes from default styles (if they differ).
     *
     * @param props        paragraph properties to write
     * @param defaultProps the default paragraph properties to compare with (can be null)
     * @param sb           StringBuilder to write to.
     */
    private void writeSpacing(ElementParaProps props, ElementParaProps defaultProps, StringBuilder sb,
                              boolean formattedOutput) {
        String crlf = " ";
        if (formattedOutput)
            crlf = "\n";

        // When isSuppressLineNumbersValue is set, the top and bottom margins are forced to zero
        // and the before and after spacing is ignored.
        if (props.isSuppressLineNumbersValue()) {
            sb.append("margin-top:0;").append(crlf);
            sb.append("margin-bottom:0;").append(crlf);
        } else {
            // && binds tighter than ||, so the margin is written when there are no defaults at
            // all, or when before-spacing differs from the default. Math.abs drops any negative
            // sign before conversion.
            if (defaultProps != null && props.getSpacing().getBefore().intValue() != defaultProps.getSpacing().getBefore().intValue() || defaultProps == null) {
                String s = CssUnits.toPointString(Math.abs(props.getSpacing().getBefore().intValue()));
                sb.append("margin-top:").append(s).append(";").append(crlf);
            }
            if (defaultProps != null && props.getSpacing().getAfter().intValue() != defaultProps.getSpacing().getAfter().intValue() || defaultProps == null) {
                String s = CssUnits.toPointString(Math.abs(props.getSpacing().getAfter().intValue()));
                sb.append("margin-bottom:").append(s).append(";").append(crlf);
            }
        }
        // The right indent follows the same rule but is converted without abs.
        if (defaultProps != null && props.getIndent().getRight().intValue() != defaultProps.getIndent().getRight().intValue() || defaultProps == null) {
            String s = CssUnits.toPointString(props.getIndent().getRight().intValue());
            sb.append("margin-right:").append(s).append(";").append(crlf);
        }

        // Borders are compared side by side against the default paragraph's borders; see
        // writeBorders.
        writeBorders(props, defaultProps, sb, formattedOutput);
        // With defaults, the background is written when the shading's border properties differ.
        // Without defaults, it is written only when the paragraph has a background. Either way the
        // color comes from the shading, resolved with the color theme.
        if (defaultProps != null && !props.getShading().getBorderProperty().equals(defaultProps.getShading().getBorderProperty())
                || defaultProps == null && props.getBackground() != null) {
            sb.append("background: #").append(props.getShading().resolveColor(doc.getHeader().getColorTheme()).getValue()).append(";").append(crlf);
        }

        // Alignment is compared by reference with the default's. 'd' and 'j' map to justify and
        // '*' and 'l' map to left; any other value writes nothing.
        if (defaultProps != null && props.getHorzAlign() != defaultProps.getHorzAlign() || defaultProps == null) {
            switch (props.getHorzAlign().getValue()) {
                case 'd':
                case 'j':
                    sb.append("text-align:justify;").append(crlf);
                    break;
                case 'c':
                    sb.append("text-align:center;").append(crlf);
                    break;
                case 'r':
                    sb.append("text-align:right;").append(crlf);
                    break;
                case '*':
                case 'l':
                    sb.append("text-align:left;").append(crlf);
                    break;
            }
        }
    }

    /**
     * Write the CSS rule for the table properties of a table style.
     */
    private String writeTableRule(ParaStyle ppStyle, StringBuilder sb, String selector) {
        boolean formattedOutput = true;
        String crlf = " ";
        if (formattedOutput)
            crlf = "\n";

        sb.append(selector).append(" {").append(crlf);

        // ppStyle must be a TableStyle; writeCss reaches this only for type 3 styles.
        ElementTableProps tableProps = ((TableStyle) ppStyle).getTableProps();
        writeTableProps(tableProps, sb, formattedOutput);

        sb.append("}").append(crlf);
        return sb.toString();
    }

    private void writeTableProps(ElementTableProps props, StringBuilder sb, boolean formattedOutput) {
        String crlf = " ";
        if (formattedOutput)
            crlf = "\n";
        // Width is written only when the value is positive. Unit 'd' is scaled from twips to px
        // with resolutionDpi. Unit 'p' is divided by 50 with integer division: 5000 gives 100% and
        // 2525 gives 50%. Any other unit writes no width.
        if (props.getWidthSpec().getValue() > 0) {
            if (props.getWidthSpec().getUnit() == 'd')
                sb.append("width:").append(CssUnits.scaleTwips(props.getWidthSpec().getTwips(), resolutionDpi)).append("px;").append(crlf);
            else if (props.getWidthSpec().getUnit() == 'p')
                sb.append("width:").append(props.getWidthSpec().getValue() / 50).append("%;").append(crlf);
        }

        if (props.getBackground() != null)
            sb.append("background-color:#").append(props.getBackground().resolveColor(doc.getHeader().getColorTheme()).getValue()).append(";").append(crlf);

        if (props.getLeftMargin() != 0)
            sb.append("margin-left:").append(CssUnits.toPointString(props.getLeftMargin())).append(";").append(crlf);

        // Zero cell spacing collapses adjacent cell borders; any other spacing keeps the borders
        // separate, with that spacing between cells.
        if (props.getCellSpacing() == 0)
            sb.append("border-collapse:collapse;").append(crlf);
        else {
            sb.append("border-collapse:separate;").append(crlf);
            sb.append("border-spacing:").append(CssUnits.toPointString(props.getCellSpacing())).append(";").append(crlf);
        }

        // Table borders are written in full, since there are no defaults to compare against.
        writeBorders(props, sb, formattedOutput);
    }

    /**
     * Write the CSS rule for the row properties of a table style.
     */
    private String writeRowRule(ParaStyle ppStyle, StringBuilder sb, String selector) {
        boolean formattedOutput = true;
        String crlf = " ";
        if (formattedOutput)
            crlf = "\n";

        sb.append(selector).append(" {").append(crlf);

        ElementRowProps rowProps = ((TableStyle) ppStyle).getRowProps();
        writeRowProps(rowProps, sb, formattedOutput);

        sb.append("}").append(crlf);
        return sb.toString();
    }

    private void writeRowProps(ElementRowProps props, StringBuilder sb, boolean formattedOutput) {
        String crlf = " ";
        if (formattedOutput)
            crlf = "\n";

        // height goes in the cell
    }

    /**
     * Write the CSS rule for the cell properties of a table style.
     */
    private String writeCellRule(ParaStyle ppStyle, StringBuilder sb, String selector) {
        boolean formattedOutput = true;
        String crlf = " ";
        if (formattedOutput)
            crlf = "\n";

        sb.append(selector).append(" {").append(crlf);

        ElementCellProps cellProps = ((TableStyle) ppStyle).getCellProps();
        writeCellProps(cellProps, sb, formattedOutput);

        sb.append("}").append(crlf);
        return sb.toString();
    }

    private void writeCellProps(ElementCellProps props, StringBuilder sb, boolean formattedOutput) {
        String crlf = " ";
        if (formattedOutput)
            crlf = "\n";

        // height/width goes in the cell
        if (props.getWidthSpec().getUnit() == 'p')
            sb.append("width:").append(props.getWidthSpec().getValue() / 50).append("%;").append(crlf);
        else if (props.getWidthSpec().getUnit() == 'd') {
            if (props.getWidthSpec().getTwips() > 0)
                sb.append("width:").append(CssUnits.toPointString(
                        props.getWidthSpec().getTwips() - props.getEffectivePadding().getLeft() - props.getEffectivePadding().getRight())).append(";").append(crlf);
        }
        // Height comes from _currentRow, the row current at the time of the call; when no row is
        // current no height is written. Top and bottom padding are subtracted, as for width.
        if (_currentRow != null)
            sb.append("height:").append(CssUnits.toPointString(_currentRow.getProps().getHeight() -
                    props.getEffectivePadding().getTop() - props.getEffectivePadding().getBottom())).append(";").append(crlf);

        writeBorders(props, sb, formattedOutput);

        // A non-zero rotation is written three times: plain, then with the -ms- and -webkit-
        // prefixes, e.g. transform:rotate(90deg); followed by its two prefixed copies.
        if (props.getEffectiveTextDirection().getRotation() != 0) {
            int r = props.getEffectiveTextDirection().getRotation();
            String s = "transform:rotate(" + r + "deg);" + crlf;
            sb.append(s).append("-ms-").append(s).append("-webkit-").append(s);
        }

        // Equal padding on all four sides collapses into one padding shorthand, omitted when it is
        // zero. Otherwise each side is written separately, and writePadding drops the zero sides.
        if (props.getEffectivePadding().getLeft() == props.getEffectivePadding().getTop() &&
                props.getEffectivePadding().getLeft() == props.getEffectivePadding().getRight() &&
                props.getEffectivePadding().getLeft() == props.getEffectivePadding().getBottom()) {
            if (props.getEffectivePadding().getLeft() != 0)
                writePadding(sb, "padding:", props.getEffectivePadding().getLeft(), crlf);
        } else {
            writePadding(sb, "padding-left:", props.getEffectivePadding().getLeft(), crlf);
            writePadding(sb, "padding-top:", props.getEffectivePadding().getTop(), crlf);
            writePadding(sb, "padding-right:", props.getEffectivePadding().getRight(), crlf);
            writePadding(sb, "padding-bottom:", props.getEffectivePadding().getBottom(), crlf);
        }

        // vertical-align is always written: 'b' gives bottom, 'c' gives middle, and anything else
        // gives top.
        sb.append("vertical-align:");
        switch (props.getEffectiveVertAlignment().getValue()) {
            case 'b':
                sb.append("bottom;").append(crlf);
                break;
            case 'c':
                sb.append("middle;").append(crlf);
                break;
            default:
                sb.append("top;").append(crlf);
                break;
        }

        // Unlike vertical alignment, text-align is written only for 'c', 'j', 'l' and 'r'.
        switch (props.getEffectiveAlignment().getValue()) {
            case 'c':
                sb.append("text-align:center;").append(crlf);
                break;
            case 'j':
                sb.append("text-align:justify;").append(crlf);
                break;
            case 'l':
                sb.append("text-align:left;").append(crlf);
                break;
            case 'r':
                sb.append("text-align:right;").append(crlf);
                break;
        }

        // The background needs the cell itself, because the color is resolved against the cell's
        // first character. Props with no cell get no background here.
        if (props.getEffectiveBackground() != null && !props.getEffectiveBackground().isNone() && props.getCell() != null) {
            ElementChar ec = Element.getFirstChar(props.getCell());
            RgbColor next = props.getEffectiveBackground().resolveColor(doc.getHeader().getColorTheme(), ec);
            sb.append("background-color: #").append(next.getValue()).append(";").append(crlf);
        }
    }

    /**
     * Write the CSS rules for the conditional formats (bands, first/last rows and columns, corners) of a table style.
     */
    private String writeTableStyles(TableStyles styles, StringBuilder sb, String selector) {
        boolean formattedOutput = true;
        String crlf = " ";
        if (formattedOutput)
            crlf = "\n";

        // Each conditional format becomes a rule under table.<selector>.<flag>. The flag is the
        // class that visitTable adds when a table turns that format on, so a rule applies only to
        // tables that use it.
        String rule;
        if (styles.getBand1HorzStyle() != null) {
            rule = "table." + selector + ".band1Horz" + ">tbody>tr:nth-child(";
            StringBuilder sb2 = new StringBuilder();
            // Row bands alternate in groups of getRowBandSize rows over a period of twice that
            // size. Size 1 gives nth-child(even) for band 1. Size 2 gives period 4 and the list
            // nth-child(4n+1), nth-child(4n+2).
            if (styles.getRowBandSize() == 1)
                sb2.append(rule + "even)");
            else {
                int period = styles.getRowBandSize() * 2;
                for (int ii = 1; ii <= styles.getRowBandSize(); ii++) {
                    sb2.append(rule).append(period).append("n+").append(ii).append(")");
                    if (ii < styles.getRowBandSize())
                        sb2.append(",").append(crlf);
                }
            }
            writeTableStyle(styles.getBand1HorzStyle(), sb, sb2.toString(), formattedOutput);
        }
        if (styles.getBand2HorzStyle() != null) {
            rule = "table." + selector + ".band2Horz" + ">tbody>tr:nth-child(";
            StringBuilder sb2 = new StringBuilder();
            // Band 2 takes the second half of each period: size 1 gives odd, and size 2 gives 4n+3
            // and 4n+4.
            if (styles.getRowBandSize() == 1)
                sb2.append(rule + "odd)");
            else {
                int period = styles.getRowBandSize() * 2;
                for (int ii = styles.getRowBandSize() + 1; ii <= styles.getRowBandSize() * 2; ii++) {
                    sb2.append(rule).append(period).append("n+").append(ii).append(")");
                    if (ii < styles.getRowBandSize() * 2)
                        sb2.append(",").append(crlf);
                }
            }
            writeTableStyle(styles.getBand2HorzStyle(), sb, sb2.toString(), formattedOutput);
        }
        // Column bands repeat the row band logic on td children, using the column band size.
        if (styles.getBand1VertStyle() != null) {
            rule = "table." + selector + ".band1Vert" + ">tbody>tr>td:nth-child(";
            StringBuilder sb2 = new StringBuilder();
            if (styles.getColumnBandSize() == 1)
                sb2.append(rule + "even)");
            else {
                int period = styles.getColumnBandSize() * 2;
                for (int ii = 1; ii <= styles.getColumnBandSize(); ii++) {
                    sb2.append(rule).append(period).append("n+").append(ii).append(")");
                    if (ii < styles.getColumnBandSize())
                        sb2.append(",").append(crlf);
                }
            }
            writeTableStyle(styles.getBand1VertStyle(), sb, sb2.toString(), formattedOutput);
        }
        if (styles.getBand2VertStyle() != null) {
            rule = "table." + selector + ".band2Vert" + ">tbody>tr>td:nth-child(";
            StringBuilder sb2 = new StringBuilder();
            if (styles.getColumnBandSize() == 1)
                sb2.append(rule + "odd)");
            else {
                int period = styles.getColumnBandSize() * 2;
                for (int ii = styles.getColumnBandSize() + 1; ii <= styles.getColumnBandSize() * 2; ii++) {
                    sb2.append(rule).append(period).append("n+").append(ii).append(")");
                    if (ii < styles.getColumnBandSize() * 2)
                        sb2.append(",").append(crlf);
                }
            }
            writeTableStyle(styles.getBand2VertStyle(), sb, sb2.toString(), formattedOutput);
        }
        // The first and last row and column rules pick td elements by first-child and last-child.
        // The corner rules combine a row position with a column position; neCell, for example, is
        // the last td of the first tr.
        if (styles.getFirstColumnStyle() != null) {
            rule = "table." + selector + ".firstCol" + ">tbody>tr>td:first-child";
            writeTableStyle(styles.getFirstColumnStyle(), sb, rule, formattedOutput);
        }
        if (styles.getLastColumnStyle() != null) {
            rule = "table." + selector + ".lastCol" + ">tbody>tr>td:last-child";
            writeTableStyle(styles.getLastColumnStyle(), sb, rule, formattedOutput);
        }
        if (styles.getFirstRowStyle() != null) {
            rule = "table." + selector + ".firstRow" + ">tbody>tr:first-child>td";
            writeTableStyle(styles.getFirstRowStyle(), sb, rule, formattedOutput);
        }
        if (styles.getLastRowStyle() != null) {
            rule = "table." + selector + ".lastRow" + ">tbody>tr:last-child>td";
            writeTableStyle(styles.getLastRowStyle(), sb, rule, formattedOutput);
        }
        if (styles.getNeCellStyle() != null) {
            rule = "table." + selector + ".neCell" + ">tbody>tr:first-child>td:last-child";
            writeTableStyle(styles.getNeCellStyle(), sb, rule, formattedOutput);
        }
        if (styles.getNwCellStyle() != null) {
            rule = "table." + selector + ".nwCell" + ">tbody>tr:first-child>td:first-child";
            writeTableStyle(styles.getNwCellStyle(), sb, rule, formattedOutput);
        }
        if (styles.getSeCellStyle() != null) {
            rule = "table." + selector + ".seCell" + ">tbody>tr:last-child>td:last-child";
            writeTableStyle(styles.getSeCellStyle(), sb, rule, formattedOutput);
        }
        if (styles.getSwCellStyle() != null) {
            rule = "table." + selector + ".swCell" + ">tbody>tr:last-child>td:first-child";
            writeTableStyle(styles.getSwCellStyle(), sb, rule, formattedOutput);
        }
        // The whole-table rule applies to every td of a table that has the wholeTable class.
        if (styles.getWholeTableStyle() != null) {
            rule = "table." + selector + ".wholeTable" + ">tbody>tr>td";
            writeTableStyle(styles.getWholeTableStyle(), sb, rule, formattedOutput);
        }
        return sb.toString();
    }

    /**
     * Writes one conditional format in two blocks. The first, for the matched cells, holds
     * background, full borders, character formatting and an optional text-align. The second
     * repeats the alignment for the p and li elements inside those cells.
     */
    private void writeTableStyle(TableStyle style, StringBuilder sb, String rule, boolean formattedOutput) {
        String crlf = " ";
        if (formattedOutput)
            crlf = "\n";

        sb.append(rule).append(" {").append(crlf);

        if (style.getBackground() != null)
            sb.append("background-color:#").append(style.getBackground().resolveColor(doc.getHeader().getColorTheme()).getValue()).append(";").append(crlf);

        writeBorders(style, sb, formattedOutput);

        writeCharStyle(style.getCharProps(), sb, formattedOutput);

        if (style.getParaProps().getHorzAlignProperty() != null)
            sb.append("text-align: ").append(style.getParaProps().getHorzAlign().getValueName()).append(";").append(crlf);
        sb.append("}").append(crlf);
        writeTableStyleText(style, sb, rule + " p," + rule + " li", formattedOutput);     // the paragraphs and list items in the table
    }

    /**
     * For the rule table.s5.firstRow>tbody>tr:first-child>td, the selector passed in is that rule
     * plus " p," followed by the rule plus " li". The block is written even when it has no
     * alignment.
     */
    private void writeTableStyleText(TableStyle style, StringBuilder sb, String rule, boolean formattedOutput) {
        String crlf = " ";
        if (formattedOutput)
            crlf = "\n";

        sb.append(rule).append(" {").append(crlf);

        if (style.getParaProps().getHorzAlignProperty() != null)
            sb.append("text-align: ").append(style.getParaProps().getHorzAlign().getValueName()).append(";").append(crlf);
        sb.append("}").append(crlf);
    }

    /**
     * Family, size and color come from appendCharStyle. After that only the flags that are set are
     * written, so nothing here resets an inherited value.
     */
    private void writeCharStyle(ElementChar ec, StringBuilder sb, boolean formattedOutput) {
        String crlf = " ";
        if (formattedOutput)
            crlf = "\n";

        appendCharStyle(ec, sb, formattedOutput);

        if (ec.isBold())
            sb.append("font-weight:bold;").append(crlf);
        if (ec.isItalic())
            sb.append("font-style:italic;").append(crlf);
        // Underline and strike-through share one text-decoration value; with both set it reads
        // text-decoration:underline line-through ;.
        StringBuilder sbd = new StringBuilder();

        if (ec.getUnderline() != null && ec.getUnderline().getType() != 0)
            sbd.append("underline ");

        if (ec.getStrikethrough() != null && ec.getStrikethrough() != 0)
            sbd.append("line-through ");
        if (sbd.length() > 0)
            sb.append("text-decoration:").append(sbd.toString()).append(";").append(crlf);

        if (ec.getHighlight() != null)
            sb.append("background-color:#").append(ec.getHighlight().resolveColor(doc.getHeader().getColorTheme(), null).getValue()).append(";").append(crlf);

        if (ec.isSmallCaps())
            sb.append("font-variant:small-caps;").append(crlf);

        if (ec.isAllCaps())
            sb.append("text-transform:uppercase;").append(crlf);

        if (ec.getLetterSpacing() != null)
            sb.append("letter-spacing:").append(CssUnits.toPointString(ec.getLetterSpacing())).append(";").append(crlf);

        // Font size and vertical offset are multiplied by 10 before toPointString; letter spacing
        // is passed as it is.
        if (ec.getVerticalOffset() != null)
            sb.append("vertical-align:").append(CssUnits.toPointString(ec.getVerticalOffset() * 10)).append(";").append(crlf);
    }

    @Override
    protected void appendCharStyle(ElementChar ec, StringBuilder sb, boolean formattedOutput, int skip) {

        String crlf = " ";
        if (formattedOutput)
            crlf = "\n";

        // skip is a bit mask: bit 1 omits font-family, bit 2 omits font-size and bit 4 omits
        // color. For example, skip 6 writes only font-family and skip 0 writes all three.
        if ((skip & 1) == 0) {
            sb.append("font-family:").append(ec.getFontFamily()).append(";").append(crlf);
        }

        if ((skip & 2) == 0) {
            String sp = CssUnits.toPointString(ec.getFontSize() * 10);
            sb.append("font-size:").append(sp).append(";").append(crlf);
        }

        if ((skip & 4) == 0) {
            sb.append("color:#").append(ec.getColor().getValue()).append(";").append(crlf);
        }

    }

    private void writeBorders(IBorderProps props, StringBuilder sb, boolean formattedOutput) {
        // Without defaults, each side is compared against null.
        writeBorders(props, null, sb, formattedOutput);
    }

    private void writeBorders(IBorderProps props, IBorderProps defaultProps, StringBuilder sb, boolean formattedOutput) {
        String crlf = " ";
        if (formattedOutput)
            crlf = "\n";

        BorderProperty b = props.getBorderProperty();
        BorderProperty bd = defaultProps != null ? defaultProps.getBorderProperty() : null;

        Border left = b.getLeft();
        Border top = b.getTop();
        Border right = b.getRight();
        Border bottom = b.getBottom();

        Border dleft = bd != null ? bd.getLeft() : null;
        Border dtop = bd != null ? bd.getTop() : null;
        Border dright = bd != null ? bd.getRight() : null;
        Border dbottom = bd != null ? bd.getBottom() : null;

        // Four equal sides collapse into one border shorthand, checked only against the default
        // left side. Otherwise each side is written when it differs from the matching default
        // side.
        if (left.equals(top) && left.equals(right) && left.equals(bottom)) {
            if (!left.equals(dleft))
                writeBorder(sb, "border:", left, crlf);
        } else {
            if (!left.equals(dleft))
                writeBorder(sb, "border-left:", left, crlf);
            if (!top.equals(dtop))
                writeBorder(sb, "border-top:", top, crlf);
            if (!right.equals(dright))
                writeBorder(sb, "border-right:", right, crlf);
            if (!bottom.equals(dbottom))
                writeBorder(sb, "border-bottom:", bottom, crlf);
        }
    }

    private void writeBorder(StringBuilder sb, String type, Border border, String crlf) {
        sb.append(type);

        // A none border is written as 0 none, whatever its width or color.
        if (border.isNone()) {
            sb.append("0 none;").append(crlf);
            return;
        }

        String sp = CssUnits.toPointString(border.getWidth());
        sb.append(sp).append(" ");

        // Style codes map to CSS keywords; a code with no mapping leaves the style keyword out, so
        // the declaration has only width and color.
        switch (border.getStyle()) {
            case 1:
            case 2:
                sb.append("solid ");
                break;
            case 3:
            case 8:
                sb.append("double ");
                break;
            case 4:
                sb.append("dotted ");
                break;
            case 5:
            case 20:
                sb.append("dashed ");
                break;
            case 24:
                sb.append("outset ");
                break;
            case 25:
                sb.append("inset ");
                break;
            default:
                break;
        }

        // A border without a color is written in black.
        if (border.getColor() != null)
            sb.append("#").append(border.getColor().resolveColor(doc.getHeader().getColorTheme(), null).getValue());
        else
            sb.append("#000000");
        sb.append(";").append(crlf);
    }

    /**
     * Zero padding writes nothing.
     */
    private void writePadding(StringBuilder sb, String label, int value, String crlf) {
        if (value != 0) {
            String s = CssUnits.toPointString(value);
            sb.append(label).append(s).append(";").append(crlf);
        }
    }

    /**
     * Closes the innermost open span, unless it is the span around the text of a list item.
     */
    private void closeOpenListSpan() throws IOException {
        HtmTag topTag = ((TagChairPair) _tagStack.peek()).tag;
        // Walks the tag stack from the top down to the nearest tag with id 10. If that tag's
        // opening text contains lispan, the method returns without closing anything.
        ListIterator<TagChairPair> listIterator = _tagStack.listIterator(_tagStack.size());
        boolean foundSpan = false;
        while (listIterator.hasPrevious()) {
            TagChairPair pair = listIterator.previous();
            if (pair.tag.id != 10)
                continue;
            foundSpan = true;
            if (pair.tag.openHtml.contains("lispan"))
                return;
            else
                break;
        }

        // closeTags(10, false) runs only when a tag with id 10 was found and it was not the list
        // item span. The span around a list item's text therefore stays open while the item's runs
        // open and close their own spans.
        if (foundSpan)
            closeTags(10, false);
    }

    @Override
    public void visitTable(ElementTable table) throws IOException {
        StringBuilder sb;
        // The table style is looked up by name; when none matches, the table gets no class
        // attribute, only inline props.
        ParaStyle style = doc.getHeader().getStyleByName(table.getProps().getName2());

        // close any open paragraph (and list) before the table
        if (_currentPara != null) {
            // For a list paragraph, id 7 is closed first. Then one list level is closed per
            // outline level, from the paragraph's level down to 0: id 8 for sub-lists that have
            // positions, id 17 otherwise.
            if (_currentPara.getProps().hasListIndex()) {
                closeTags(7, false);
                int depth = -1;
                for (int ii = _currentPara.getProps().getOutlineLevelValue(); ii > depth; ii--) {
                    if (doc.getHeader().getListAt(_currentPara.getProps().getListIndexValue().getListId(), ii).hasPositions()) {
                        closeTags(8, false);
                    } else {
                        closeTags(17, false);
                    }
                }
            }

            closeTags(9, false);
            sb = new StringBuilder();
            sb.append("\r\n");
            writer.write(sb.toString());
            sb = null;
            // With _currentPara cleared, the next visitPara closes nothing and starts a fresh list
            // or paragraph.
            _currentPara = null;
        }

        sb = new StringBuilder();
        sb.append("<table ");
        if (style != null) {
            StringBuilder sbStyle = new StringBuilder();
            // The class list starts with s<order>, matching the table.s<order> rules, then adds
            // one class for each conditional format the table turns on.
            sbStyle.append("s").append(style.getOrder());

            TableStyleProps tableStyleProps = table.getProps().getStyleProps();
            if (tableStyleProps != null) {
                if (tableStyleProps.isBand1Horz())
                    sbStyle.append(" band1Horz");
                if (tableStyleProps.isBand1Vert())
                    sbStyle.append(" band1Vert");
                if (tableStyleProps.isBand2Horz())
                    sbStyle.append(" band2Horz");
                if (tableStyleProps.isBand2Vert())
                    sbStyle.append(" band2Vert");
                if (tableStyleProps.isFirstColumn())
                    sbStyle.append(" firstCol");
                if (tableStyleProps.isFirstRow())
                    sbStyle.append(" firstRow");
                if (tableStyleProps.isLastColumn())
                    sbStyle.append(" lastCol");
                if (tableStyleProps.isLastRow())
                    sbStyle.append(" lastRow");

                // Explicit corner flags take precedence. When none is set, corners are derived
                // from the row and column flags: firstRow with firstColumn adds nwCell, and
                // lastRow with lastColumn adds seCell.
                if ((tableStyleProps.isNeCell() || tableStyleProps.isNwCell() || tableStyleProps.isSeCell() || tableStyleProps.isSwCell())) {
                    if (tableStyleProps.isNeCell())
                        sbStyle.append(" neCell");
                    if (tableStyleProps.isNwCell())
                        sbStyle.append(" nwCell");
                    if (tableStyleProps.isSeCell())
                        sbStyle.append(" seCell");
                    if (tableStyleProps.isSwCell())
                        sbStyle.append(" swCell");

                } else {
                    if (tableStyleProps.isFirstRow() && tableStyleProps.isFirstColumn()) {
                        sbStyle.append(" nwCell");
                    }

                    if (tableStyleProps.isFirstRow() && tableStyleProps.isLastColumn()) {
                        sbStyle.append(" neCell");
                    }

                    if (tableStyleProps.isLastRow() && tableStyleProps.isFirstColumn()) {
                        sbStyle.append(" swCell");
                    }

                    if (tableStyleProps.isLastRow() && tableStyleProps.isLastColumn()) {
                        sbStyle.append(" seCell");
                    }

                }

                if (tableStyleProps.isWholeTable()) {
                    sbStyle.append(" wholeTable");
                }
            }

            sb.append("class='").append(sbStyle.toString()).append("'");
        }
        StringBuilder sb2 = new StringBuilder();
        // Table props are written with formattedOutput false, so declarations are separated by
        // spaces and fit in one attribute.
        writeTableProps(table.getProps(), sb2, false);
        if (sb2.length() > 0)
            sb.append("style=' ").append(sb2.toString()).append("'");
        // In a right-to-left document each table states its direction from its ltr flag; otherwise
        // no dir is written.
        if (!doc.getHeader().isRtl())
            sb.append(">");
        else {
            if (table.getProps().ltr)
                sb.append(" dir='LTR'>");
            else
                sb.append(" dir='RTL'>");
        }
        writer.write(sb.toString());
        // The pushed tag keeps the whole opening text. The table is also tracked in _tableDepth
        // and _tableStack.
        pushTag(new HtmTag(tableTag, sb.toString()));
        ++_tableDepth;
        _tableStack.push(table);
    }

    @Override
    public void visitCell(ElementCell cell) throws IOException {
        // A cell merged into another writes nothing and pushes no tag.
        if (cell.getMergeTarget() != null)
            return;

        writer.write("\r\n");
        StringBuilder sb = new StringBuilder();
        sb.append("<td ");
        // colspan is written for any span other than 1, rowspan only when it is positive.
        if (cell.getColSpan() != 1)
            sb.append(" colspan=\"").append(cell.getColSpan()).append("\"");
        if (cell.getRowSpan() > 0)
            sb.append(" rowspan=\"").append(cell.getRowSpan()).append("\"");

        StringBuilder sb2 = new StringBuilder();
        writeCellProps(cell.getProps(), sb2, false);
        if (sb2.length() > 0)
            sb.append("style='").append(sb2.toString()).append("'");

        sb.append(">");
        writer.write(sb.toString());
        pushTag(new HtmTag(cellTag, sb.toString()));
        // atPageStart is set at each cell start, as at each paragraph start in visitPara.
        atPageStart = true;
        // capture the text of top level cells
        if (processHtml.getWriteTags() != 0 && getTableDepth() == 1) {
            // When writeTags is non-zero at table depth 1, the current writer is kept in
            // savedWriter. Output then goes to a buffered writer over cellTextWriter until writer
            // is assigned again, so nested cells write into the same buffer.
            savedWriter = writer;
            cellTextWriter = new StringWriter();
            writer = new BufferedWriter(cellTextWriter);
        }
    }

    @Override
    public void visitPict(ElementPict img) throws IOException{
        // An image with an XML node is written as inline markup, and a TinyException is rethrown
        // as an IOException with its cause kept.
        if (img.getXmlNode() != null) {
            try {
                String svgText = img.getXmlNode().toString(true);
                writer.write(svgText);
            } catch (TinyException tex) {
                throw new IOException("Error converting image SVG to XML to write out", tex);
            }

        } else {
            // Other images become an img tag between two line breaks. The class matches the IMG
            // rules from writePreamble, and other alignments get no class. Width and height are
            // scaled with CssUnits.scaleTwips at resolutionDpi.
            String file = resolveImageSource(img);
            writer.write("<br>");
            writer.write("<img src=\"");
            writer.write(file + "\"");

            switch (img.getAlignment().getValue()) {
                case 'c':
                    writer.write("class=\"centered\"");
                    break;
                case 'l':
                    writer.write("class=\"left\"");
                    break;
                case 'r':
                    writer.write("class=\"right\"");
                    break;
            }

            writer.write(" width=\"" + CssUnits.scaleTwips(img.getWidth(), resolutionDpi) + "\" height=\"" + CssUnits.scaleTwips(img.getHeight(), resolutionDpi) + "\" />");
            writer.write("<br>");
        }
    }

    @Override
    public void visitChar(ElementChar ec) throws IOException {
        // _currentChar takes the parent of the first run it sees; later runs leave it unchanged.
        if (_currentChar.getParent() == null) {
            _currentChar.setParent(ec.getParent());
        }
        writeCharCloseTags(ec);
        StringBuilder sb = new StringBuilder();
        StringBuilder sb2 = new StringBuilder();

        // Character tags are closed first, then any span that is not a list item span, before this
        // run opens its own tags.
        closeOpenListSpan();

        ParaStyle style = doc.getHeader().getStyleByName(ec.getStyleName());
        if(style != null){
            int styleIndex = -1;
            // A run whose style exists opens a tag. The first paraTypes entry whose name matches
            // the style name, ignoring case, gives a paragraph or heading tag; with a null style
            // name the first named entry is taken. Without a match, a span with class s<order> is
            // used.
            for (int ii = 0; ii < paraTypes.length; ii++) {
                if (paraTypes[ii].name != null && (ec.getStyleName() == null || ec.getStyleName().toLowerCase().equals(paraTypes[ii].name.toLowerCase()))) {
                    styleIndex = ii;
                    writer.write('<' + paraTypes[ii].tagName);
                    break;
                }
            }

            if(styleIndex == -1)
                writer.write("<span class='s" + style.getOrder() + "'");
            // _currentChar is reset to the style's font and size, so the comparisons below write
            // only what the run changes from its style.
            if (style != null) {
                 _currentChar.setFont(style.getCharProps().getFont().getAscii(), null, null, null, null, null, null, null, null);
                _currentChar.setFontSize(style.getCharProps().getFontSize());
            }

            // In RTL documents the opening tag gets the run's direction from its ltr flag.
            if(!doc.getHeader().isRtl()) {
                writer.write(">");
            } else {
                if(ec.ltr)
                    writer.write(" dir='LTR'>");
                else
                    writer.write(" dir='RTL'>");
            }

            if(styleIndex == -1)
                pushTag(spanTag);
            else
                pushTag(paraTypes[styleIndex].tag);
        }

        // Font size is written whenever the run has an explicit size; it is not compared with
        // _currentChar.
        if (ec.getSize() != null) {
            String sp = CssUnits.toPointString(ec.getFontSize() * 10);
            sb.append("font-size:").append(sp).append("; ");
        }

        if (ec.getUnderlineProperty() != UnderlineProperty.NONE)
            sb.append("text-decoration: underline; white-space: pre; ");

        FontProperty fp = ec.getFont();
        FontProperty fpp = _currentChar.getFont();
        // Font family is written only when the run's ASCII font differs from _currentChar's. The
        // generic family from the font attributes is appended as a fallback: family 4 gives
        // font-family:'Name', sans-serif; for a resolved name of Name.
        if (!fp.getAscii().equals(fpp.getAscii())) {
            // font face changed
            FontAttributes attributes = doc.getHeader().getFontAttributes(fp.getAscii());
            sb.append("font-family:'").append(attributes.getResolvedName()).append("'");
            // add the generic family if it is known
            switch (attributes.getFamily()) {
                case 3:
                    sb.append(", monospace; ");
                    break;
                case 4:
                    sb.append(", sans-serif; ");
                    break;
                case 5:
                    sb.append(", cursive; ");
                    break;
                case 6:
                    sb.append(", serif; ");
                    break;
                case 7:
                    sb.append(", fantasy; ");
                    break;
                default:
                    sb.append("; ");
                    break;
            }
        }

        if (ec.getColor() != null)
            sb.append("color: #").append(ec.getColor().getValue()).append("; ");

        // When shading changes, the color comes from the run's shading, else from the paragraph
        // shading, else from the current cell's background, checked in that order. It is written
        // from toHexByte of red, green and blue.
        if (!Objects.equals(ec.getShading(), _currentChar.getShading())) {
            RgbColor nextColor = null;
            if (ec.getShading() != null)
                nextColor = ec.getShading();
            else if (_currentPara != null && _currentPara.getProps().getShading() != null && _currentPara.getProps().getShading().getBorderProperty() != null)
                nextColor = _currentPara.getProps().getShading().resolveColor(doc.getHeader().getColorTheme(), ec);
            else if (isInCell() && getCurrentCell().getProps().getEffectiveBackground().getBorderProperty() != null)
                nextColor = getCurrentCell().getProps().getEffectiveBackground().resolveColor(doc.getHeader().getColorTheme(), ec);
            if (nextColor != null)
                sb.append("background-color: #").append(toHexByte(nextColor.getRed())).append(toHexByte(nextColor.getGreen())). append(toHexByte(nextColor.getBlue())).append("; ");
        }

        // Small caps, all caps, letter spacing and vertical offset are written when they differ
        // from _currentChar, with explicit normal and none values to switch a setting off.
        if (ec.isSmallCaps() != _currentChar.isSmallCaps()) {
            if (ec.isSmallCaps())
                sb.append("font-variant: small-caps; ");
            else
                sb.append("font-variant: normal; ");
        }
        if (ec.isAllCaps() != _currentChar.isAllCaps()) {
            if (ec.isAllCaps())
                sb.append("text-transform: uppercase; ");
            else
                sb.append("text-transform: none; ");
        }
        if (ec.getLetterSpacing() != _currentChar.getLetterSpacing())
            sb.append("letter-spacing: " + CssUnits.toPointString(ec.getLetterSpacing()) + "; ");
        if (ec.getVerticalOffset() != _currentChar.getVerticalOffset())
            sb.append("vertical-align: " + CssUnits.toPointString(ec.getVerticalOffset() * 10) + "; ");

        // Each declaration ends with "; ", and the trailing space is trimmed before the text goes
        // into the style attribute.
        if (sb.length() > 0)
            sb2.append("style=\"" + sb.toString().trim() + "\"");

        // dir is added when the run's ltr flag equals the paragraph's isKeepWithPrevious value.
        if(_currentPara != null && ec.ltr == _currentPara.getProps().isKeepWithPrevious())
            sb2.append(" dir='").append(ec.ltr ? "LTR" : "RTL" ).append("'");

        // A span is opened only when there is a style or a dir to write, and it is pushed so that
        // the closing logic can find it.
        if(sb2.length() > 0) {
            pushTag(new HtmTag(spanTag, "<span "  + sb2.toString() + ">"));
            writer.write("<span "  + sb2.toString() + ">");
        }

        // Character-level open tags come last, inside any span opened here.
        writeCharOpenTags(ec);
    }

    @Override
    public void visitPara(ElementPara paraInfo, ElementChar ec) throws IOException {
        // Empty paragraphs are skipped entirely: no tags are closed and _currentPara stays on the
        // previous paragraph.
        if (paraInfo.getLength() == 0)
            return;

        ParaStyle style = doc.getHeader().getStyleByName(paraInfo.getProps().getName2());
        if (_currentPara != null) {
            // A previous list paragraph closes id 7, then list levels above depth. depth -1 closes
            // every level. Within the same list, depth is the new level plus one: previous level 2
            // and new level 0 give depth 1, so only level 2 is closed in this loop.
            if (_currentPara.getProps().hasListIndex()){
                closeTags(7, false);
                int depth = -1;
                if (paraInfo.getProps().hasListIndex() && _currentPara.getProps().getListIndexValue().getListId() == paraInfo.getProps().getListIndexValue().getListId())
                    depth = paraInfo.getProps().getOutlineLevelValue() + 1;
                for (int ii = _currentPara.getProps().getOutlineLevelValue(); ii > depth; ii--) {
                    if (doc.getHeader().getListAt(_currentPara.getProps().getListIndexValue().getListId(), ii).hasPositions()) {
                        closeTags(8, false);
                    } else {
                        closeTags(17, false);
                    }
                }

                writer.write("\r\n");
            } else {
                // A previous plain paragraph closes only id 9.
                closeTags(9, false);
            }

            writer.write("\r\n");
        }

        boolean writeParagraph = false;
        boolean inBulletStart = false;
        if (paraInfo.getProps().hasListIndex()){
                if (_currentPara != null && _currentPara.getProps().hasListIndex()) {
                    // A further count of levels is closed here. A different list gives previous
                    // level minus new level plus one (1 - 0 + 1 = 2), and the same list at a
                    // shallower level gives the difference. Each pass scans from the top of the
                    // stack and closes the nearest id 17 or id 8.
                    int close = 0;
                    if(_currentPara.getProps().getListIndexValue().getListId()!= paraInfo.getProps().getListIndexValue().getListId()){
                        close = _currentPara.getProps().getOutlineLevelValue() - paraInfo.getProps().getOutlineLevelValue() + 1;
                    }else if(_currentPara.getProps().getOutlineLevelValue() > paraInfo.getProps().getOutlineLevelValue())
                        close = _currentPara.getProps().getOutlineLevelValue() - paraInfo.getProps().getOutlineLevelValue();

                    while (close > 0 && _tagStack.size() > 0)
                    {
                        for (int ii = _tagStack.size() - 1; ii >= 0; ii--) {
                            TagChairPair tpair = (TagChairPair) _tagStack.get(ii);
                            if (tpair.tag.id == 17) {
                                closeTags(17, false);
                                break;
                            } else if (tpair.tag.id == 8) {
                                closeTags(8, false);
                                break;
                            }
                        }
                    	close--;
                    }
                }

                int lcurrentlistid = -1;
                if(_currentPara != null && _currentPara.getProps().hasListIndex())
                    lcurrentlistid = _currentPara.getProps().getListIndexValue().getListId();
                int lnextlistid = -1;
                if(paraInfo.getProps().hasListIndex())
                    lnextlistid = paraInfo.getProps().getListIndexValue().getListId();

                // A new ol or ul is opened when there was no previous paragraph, it was not in a
                // list, it was in another list, or the new paragraph is deeper. A sub-list that
                // has positions becomes ol.
                if(_currentPara == null || lcurrentlistid == -1 || lcurrentlistid != lnextlistid || _currentPara.getProps().getOutlineLevelValue() < paraInfo.getProps().getOutlineLevelValue()) {
                    ParaSubList pSubList = doc.getHeader().getListAt(paraInfo.getProps().getListIndexValue().getListId(), paraInfo.getProps().getOutlineLevelValue());
                    boolean ordered = pSubList.hasPositions();
                    StringBuilder sb = new StringBuilder();
                    HtmTag liType = null;
                    StringBuilder listTagText = new StringBuilder();
                    if (ordered) {
                        sb.append("<ol");
                        liType = orderedListTag;
                    } else {
                        sb.append("<ul");
                        liType = unorderedListTag;
                    }

                    // The list style is built with formattedOutput false so that it fits in one
                    // style attribute.
                    writeListType(paraInfo, pSubList, listTagText, ordered, false);

                    if (listTagText.length() > 0)
                        sb.append(" style=\"").append(listTagText.toString()).append("\"");
                    sb.append(">");
                    writer.write(sb.toString());
                    pushTag(new HtmTag(liType, sb.toString()));
                }

                // p1 carries the default style's paragraph props, with the left indent taken from
                // the sub-list. It is the baseline that the item's spacing is compared against.
                ElementPara p1 = new ElementPara(doc.getHeader().getStyleAt(1).getParaProps());
                ParaSubList pSubList = doc.getHeader().getListAt(paraInfo.getProps().getListIndexValue().getListId(), paraInfo.getProps().getOutlineLevelValue());
                p1.getProps().setIndentValues(pSubList.getIndent().getLeft(), null, null, null);
                writeListItem(p1, paraInfo, pSubList);
        } else
            writeParagraph = true;


        if (writeParagraph || inBulletStart) {
            int styleIndex = -1;
            for (int ii = 0; ii < paraTypes.length; ii++) {
                if (paraTypes[ii].name != null && (paraInfo.getProps().getStyleName() == null || paraInfo.getProps().getStyleName().toLowerCase().equals(paraTypes[ii].name.toLowerCase()))) {
                    styleIndex = ii;
                    writer.write('<' + paraTypes[ii].tagName);
                    break;
                }
            }

            // Without a paraTypes match, a bare p is written when there is no style or the
            // document uses simple styles; otherwise p gets class s<order>.
            if (styleIndex == -1 && (style == null || doc.getHeader().isSimpleStyles()))
                writer.write("<p");
            if (style != null) {
                if (styleIndex == -1 && !doc.getHeader().isSimpleStyles())
                    writer.write("<p class='s" + style.getOrder() + "'");
                StringBuilder sb = new StringBuilder();
                // The inline style holds only what differs from the style's own paragraph props,
                // since the class rule already carries those.
                writeIndents(paraInfo.getProps(), style.getParaProps(), sb, false);
                if (sb.length() > 0) {
                    writer.write(" style='" + sb.toString() + "'");
                }
                 // _currentChar is reset to the style's font and size so that visitChar writes
                 // font changes relative to the paragraph style.
                 _currentChar.setFont(new FontProperty(style.getCharProps().getFont().getAscii(), null, null, null, null, null, null, null, null));
                _currentChar.setFontSize(style.getCharProps().getFontSize());
            }

            if(!doc.getHeader().isRtl()) {
                writer.write(">");
            } else {
                // Direction here comes from isKeepWithPrevious: true gives RTL, false gives LTR.
                if(paraInfo.getProps().isKeepWithPrevious())
                    writer.write(" dir='RTL'>");
                else
                    writer.write(" dir='LTR'>");
            }

            if(styleIndex == -1)
                pushTag(defaultParagraphTag);
            else
                pushTag(paraTypes[styleIndex].tag);
        }

        // _currentPara and atPageStart are set for list paragraphs too, so the next call knows
        // which list and level to close.
        _currentPara = paraInfo;
        atPageStart = true;

    }

    /**
     * Opens an li and an inner span for one list item. Here paraInfo is the synthetic default
     * paragraph and l1 is the real one, so the style lookup and the list id come from l1.
     */
    private void writeListItem(ElementPara paraInfo, ElementPara l1, ParaSubList pSubList) throws IOException {
        ParaStyle style = doc.getHeader().getStyleByName(l1.getProps().getName2());
        StringBuilder sb = new StringBuilder();
        // The li class is i followed by the list id.
        sb.append("<li class=i" + Integer.toString(l1.getProps().getListIndexValue().getListId()));
        StringBuilder se = new StringBuilder();
        // writeListItemIndent gets the real paragraph first and the defaults second, so spacing is
        // written only where the item differs from them.
        writeListItemIndent(l1, paraInfo, pSubList, se, false);
        if (se.length() > 0)
            sb.append(" style='" + se.toString() + "'");
        sb.append(">\r\n");
        writer.write(sb.toString());
        pushTag(new HtmTag(listItemTag, sb.toString()));

        sb = new StringBuilder();
        // The lispan class marks this span so that closeOpenListSpan leaves it open for the item's
        // runs. The style's s<order> class is added when the paragraph's style exists.
        sb.append("<span class='lispan").append(style != null ? " s" + Integer.toString(style.getOrder()) : "").append("' ");
        se = new StringBuilder();
        // The span's margin places the item text relative to the sub-list's tab stop; see
        // writeListMargin.
        writeListMargin(l1, pSubList, se, false);
        if (se.length() > 0)
            sb.append(" style='" + se.toString() + "'");
        sb.append(">\r\n");
        writer.write(sb.toString());
        pushTag(new HtmTag(spanTag, sb.toString()));
    }

    /**
     * A paragraph type and the HTML tag written for it.
     */
    private static class ParaType {
        /**
         * The name of the paragraph style.
         */
        String name;

        /**
         * The tag pushed when this paragraph type is opened.
         */
        HtmTag tag;

        /**
         * tagName is the element name written after '<', such as p or h3.
         */
        String tagName;

        ParaType(String name, HtmTag tag, String tagName) {
            this.name = name;
            this.tag = tag;
            this.tagName = tagName;
        }
    }
}
